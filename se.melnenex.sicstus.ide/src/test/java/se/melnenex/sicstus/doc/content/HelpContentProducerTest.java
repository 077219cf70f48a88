/*
 * Checks that the help system serves manual pages from the default SICStus install. A temporary
 * install is laid out with doc/html beside its library directory and made the only verified
 * install, so sicstushtml paths resolve against it. The previous installs are put back afterwards.
 */
package se.melnenex.sicstus.doc.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.help.HelpSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.osgitest.InWorkspace;
import se.melnenex.sicstus.preferences.IVMInstall;
import se.melnenex.sicstus.preferences.VMInstall;
import se.melnenex.sicstus.preferences.VMInstalls;

/** The manual's pages of the default install, as the help system fetches them from se.melnenex.sicstus.doc.content's producer. */
@InWorkspace
class HelpContentProducerTest {

    @Test
    void servesPagesOfTheInstallsDocHtml(@TempDir Path install) throws Exception {
        // The doc directory sits at lib/sicstus-4/doc/html, next to the library folder given to
        // the VMInstall.
        Path html = Files.createDirectories(install.resolve("lib/sicstus-4/doc/html"));
        Files.writeString(html.resolve("index.html"), "<html><body>Manual</body></html>");
        // Only the directory layout is created; the bin/sicstus file itself is never written.
        IVMInstall vm = new VMInstall("temp", install.resolve("bin/sicstus").toFile(),
                install.resolve("lib/sicstus-4/library").toFile(), null, true, true);
        Plugin plugin = Plugin.getDefault();
        VMInstalls old = plugin.getVerifiedVMs();
        // The one install is both the whole list and the default.
        plugin.setVerifiedVMs(new VMInstalls(List.of(vm), vm));
        // The workbench's help UI starts the lazy help.base, which serves help content.
        Platform.getBundle("org.eclipse.help.base").start(Bundle.START_TRANSIENT);
        try (InputStream in = HelpSystem.getHelpContent("/se.melnenex.sicstus.doc.content/sicstushtml/index.html")) {
            // The page's bytes come back unchanged.
            assertEquals("<html><body>Manual</body></html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A page that does not exist gives null rather than an exception.
            assertNull(HelpSystem.getHelpContent("/se.melnenex.sicstus.doc.content/sicstushtml/missing.html"));
        } finally {
            plugin.setVerifiedVMs(old);
        }
    }
}
