package se.melnenex.sicstus.launching;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.preferences.IVMInstall;
import se.melnenex.sicstus.preferences.VMInstall;
import se.melnenex.sicstus.scanner.Writer;

/**
 * Finding, checking and starting SICStus executables. An install is its executable,
 * &lt;root&gt;/bin/sicstus (sicstus.exe on Windows).
 */
public class PrologProcessUtils {

	private static final long QUERY_TIMEOUT_MILLIS = 30000L;

	private PrologProcessUtils() {
	}

	private static boolean isWindows() {
		return File.separatorChar == '\\';
	}

	public static String getPlatformSpecificDefaultFilename() {
		return isWindows() ? "sicstus.exe" : "sicstus";
	}

	public static String[] getPlatformSpecificExecutableExtensionsFilters() {
		return isWindows() ? new String[] { "*.exe", "*.*" } : new String[] { "*" };
	}

	public static String[] getPlatformSpecificExecutableExtensionsFiltersNames() {
		return isWindows() ? new String[] { "Executables (*.exe)", "All Files (*.*)" } : new String[] { "All Files" };
	}

	/**
	 * The SICStus executable of an install folder: the default name in &lt;dir&gt;/bin if it is an
	 * executable file, else the first executable file there whose name matches
	 * Plugin.SICSTUS_EXE_PATTERN (in name order). Null if there is none. Nothing is run.
	 */
	public static File validateInstallLocation(File dir) {
		File binDir = new File(dir, "bin");
		File preferred = new File(binDir, getPlatformSpecificDefaultFilename());
		if (isExecutableFile(preferred))
			return preferred;
		File[] children = binDir.listFiles();
		if (children == null)
			return null;
		Arrays.sort(children);
		for (File child : children) {
			if (Plugin.SICSTUS_EXE_PATTERN.matcher(child.getName()).matches() && isExecutableFile(child)
					&& (!isWindows() || child.getName().toLowerCase().endsWith(".exe")))
				return child;
		}
		return null;
	}

	private static boolean isExecutableFile(File f) {
		return f.isFile() && f.canExecute();
	}

	/**
	 * Runs the executable to find its library directory. Returns the directory path, or null if the
	 * file is not executable, could not be run or gave no answer.
	 */
	public static String validateSICStusExecutable(File exe) {
		if (exe == null || !isExecutableFile(exe))
			return null;
		try {
			return queryPrologPathVariable(exe, "SP_LIBRARY_DIR");
		} catch (CoreException e) {
			return null;
		}
	}

	/**
	 * Asks the executable for the value of a system property such as SP_LIBRARY_DIR. It runs
	 * <pre>exe --noinfo --nologo --goal "&lt;goal&gt;"</pre> with stdin closed, where the goal
	 * (one argument, ending in a full stop) is
	 * <pre>(catch((use_module(library(system)), environ('VAR',V), write('VAR='), write(V), nl), _, true) -&gt; true ; true), halt.</pre>
	 * and takes the value from the last stdout line that starts with "VAR=". Returns null when no
	 * such line (or only an empty value) appears within 30 seconds.
	 *
	 * @throws CoreException if the executable cannot be started
	 */
	public static String queryPrologPathVariable(File exe, String variable) throws CoreException {
		final String prefix = variable + "=";
		String goal = "(catch((use_module(library(system)), environ('" + variable + "',V), write('" + prefix
				+ "'), write(V), nl), _, true) -> true ; true), halt.";
		ProcessBuilder pb = new ProcessBuilder(exe.getAbsolutePath(), "--noinfo", "--nologo", "--goal", goal);
		final String[] value = new String[1];
		Process process;
		try {
			process = pb.start();
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, Plugin.getUniqueIdentifier(), 0,
					"Could not start " + exe, e));
		}
		try {
			process.getOutputStream().close();
			ProcessUtil.grabOutput(process, new ProcessUtil.ProcessOutputListener() {
				@Override
				public void handleLine(String line) {
					if (line != null && line.startsWith(prefix)) {
						value[0] = line.substring(prefix.length()).trim();
					}
				}

				@Override
				public Charset charset() {
					return StandardCharsets.UTF_8;
				}
			}, null, QUERY_TIMEOUT_MILLIS);
		} catch (IOException | TimeoutException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} finally {
			process.destroy();
		}
		return value[0] == null || value[0].isEmpty() ? null : value[0];
	}

	/**
	 * The command that starts SICStus: the executable, the VM arguments, then "--goal" and the goal
	 * (written portably, with a full stop) if there is one, then "-a" and the program arguments if
	 * there are any.
	 */
	public static ProcessBuilder createPrologProcess(String executable, ITerm goal, List<String> vmArgs,
			List<String> programArgs) {
		List<String> command = new ArrayList<String>();
		command.add(executable);
		command.addAll(vmArgs);
		if (goal != null) {
			command.add("--goal");
			command.add(Writer.writePortably(goal) + ".");
		}
		if (!programArgs.isEmpty()) {
			command.add("-a");
			command.addAll(programArgs);
		}
		return new ProcessBuilder(command);
	}

	/**
	 * Installs found in the usual places: the folders on PATH that hold a SICStus executable, and
	 * sicstus* folders in /usr/local, /opt and the Applications folder (on Windows the SICStus*
	 * folders of Program Files). Each is trusted and not yet verified.
	 */
	public static List<IVMInstall> findSICStusCandidates() {
		Set<File> roots = new LinkedHashSet<File>();
		String path = System.getenv("PATH");
		if (path != null) {
			for (String dir : path.split(File.pathSeparator)) {
				File binDir = new File(dir);
				if (!dir.isEmpty() && "bin".equals(binDir.getName()) && binDir.getParentFile() != null)
					roots.add(binDir.getParentFile());
			}
		}
		List<File> parents = new ArrayList<File>();
		if (isWindows()) {
			for (String var : new String[] { "ProgramFiles", "ProgramFiles(x86)", "ProgramW6432" }) {
				String dir = System.getenv(var);
				if (dir != null)
					parents.add(new File(dir));
			}
		} else {
			parents.add(new File("/usr/local"));
			parents.add(new File("/opt"));
			parents.add(new File("/Applications"));
		}
		for (File parent : parents) {
			File[] children = parent.listFiles();
			if (children == null)
				continue;
			Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory() && child.getName().toLowerCase().startsWith("sicstus"))
					roots.add(child);
			}
		}
		List<IVMInstall> candidates = new ArrayList<IVMInstall>();
		Set<File> seen = new LinkedHashSet<File>();
		for (File root : roots) {
			File exe = validateInstallLocation(root);
			if (exe != null && seen.add(exe.getAbsoluteFile()))
				candidates.add(new VMInstall(exe.getAbsoluteFile()));
		}
		return candidates;
	}
}
