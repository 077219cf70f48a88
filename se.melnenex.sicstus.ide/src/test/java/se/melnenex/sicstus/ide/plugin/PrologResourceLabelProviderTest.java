/*
 * Checks that PrologResourceLabelProvider puts the error overlay on a file holding an error marker
 * of the indexer problem type, and on the project holding that file. A file without markers gets
 * none. The decoration is a dynamic proxy that records the image of each two-argument addOverlay
 * call, so the test sees exactly which overlays decorate adds.
 */
package se.melnenex.sicstus.ide.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.osgitest.InWorkspace;

/** The error overlay of a file with an indexer error, and of the project that holds it. */
@InWorkspace
class PrologResourceLabelProviderTest {

    @Test
    void fileWithErrorMarkerAndItsProjectGetTheErrorOverlay() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("overlaytest");
        project.create(null);
        project.open(null);
        IFile file = project.getFile("e.pl");
        file.create(new ByteArrayInputStream("p :- q.\n".getBytes(StandardCharsets.UTF_8)), true, null);
        IFile clean = project.getFile("ok.pl");
        clean.create(new ByteArrayInputStream("q.\n".getBytes(StandardCharsets.UTF_8)), true, null);
        // Only e.pl gets a marker, with error severity. ok.pl is left without one.
        file.createMarker("se.melnenex.sicstus.ide.indexerProblem").setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);

        // The expected overlay is taken from the plug-in's image registry, so it has to be
        // registered there under this key.
        ImageDescriptor error = Plugin.getDefault().getImageRegistry().getDescriptor(Plugin.IMG_OVR_OBJ_ERROR);
        assertNotNull(error);
        PrologResourceLabelProvider provider = new PrologResourceLabelProvider();
        assertEquals(List.of(error), overlays(provider, file));
        // The project carries no marker of its own, so its overlay comes from the file inside it.
        assertEquals(List.of(error), overlays(provider, project));
        // A file in the same project with no marker gets an empty list.
        assertEquals(List.of(), overlays(provider, clean));
    }

    /** The overlays that decorate adds, each at the bottom left. */
    private static List<ImageDescriptor> overlays(PrologResourceLabelProvider provider, Object element) {
        List<ImageDescriptor> added = new ArrayList<>();
        IDecoration decoration = (IDecoration) Proxy.newProxyInstance(IDecoration.class.getClassLoader(),
            new Class<?>[] { IDecoration.class }, (proxy, method, args) -> {
                // Other IDecoration calls, and a one-argument addOverlay, are not recorded. Each
                // recorded overlay must have been placed at the bottom left.
                if (method.getName().equals("addOverlay") && args.length == 2) {
                    assertEquals(IDecoration.BOTTOM_LEFT, args[1]);
                    added.add((ImageDescriptor) args[0]);
                }
                return null;
            });
        provider.decorate(element, decoration);
        return added;
    }
}
