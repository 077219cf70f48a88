/*
 * Checks install discovery and validation with /bin/sh scripts written into bin/ of a temporary
 * folder. validateInstallLocation returns the executable script found there, or null when none is
 * executable; validateSICStusExecutable returns the library folder the script prints, or null when
 * it prints none.
 */
package se.melnenex.sicstus.launching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrologProcessUtilsTest {

	/**
	 * Writes the script under bin/ and marks it executable; the tests rely on a Unix shell.
	 */
	private static File script(Path dir, String name, String body) throws Exception {
		Path bin = Files.createDirectories(dir.resolve("bin"));
		File exe = bin.resolve(name).toFile();
		Files.writeString(exe.toPath(), "#!/bin/sh\n" + body);
		exe.setExecutable(true);
		return exe;
	}

	@Test
	void findsAndValidatesAnInstallFolder(@TempDir Path root) throws Exception {
		Path lib = Files.createDirectories(root.resolve("lib/sicstus/library"));
		// Answers the path variable query only when it is asked with --goal.
		File exe = script(root, "sicstus", "for a; do [ \"$a\" = --goal ] && echo 'banner'"
				+ " && echo 'SP_LIBRARY_DIR=" + lib + "'; done\n");
		// The folder is found through bin/sicstus, and the library path comes from the
		// SP_LIBRARY_DIR= line, not the banner line printed before it.
		assertEquals(exe, PrologProcessUtils.validateInstallLocation(root.toFile()));
		assertEquals(lib.toString(), PrologProcessUtils.validateSICStusExecutable(exe));
	}

	@Test
	void rejectsFoldersAndExecutablesThatDoNotQualify(@TempDir Path root) throws Exception {
		assertNull(PrologProcessUtils.validateInstallLocation(root.toFile()));
		// A script printing no SP_LIBRARY_DIR line still counts as an install location but not as
		// a valid executable; once it is no longer executable, the folder no longer qualifies.
		File silent = script(root, "sicstus-4.9", "echo nothing here\n");
		assertEquals(silent, PrologProcessUtils.validateInstallLocation(root.toFile()));
		assertNull(PrologProcessUtils.validateSICStusExecutable(silent));
		silent.setExecutable(false);
		assertNull(PrologProcessUtils.validateInstallLocation(root.toFile()));
	}
}
