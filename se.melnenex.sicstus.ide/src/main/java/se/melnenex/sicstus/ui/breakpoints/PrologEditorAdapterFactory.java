/*
 * Exposes breakpoint-toggle and run-to-line targets for the Prolog editor through the Eclipse
 * adapter mechanism. getAdapterList advertises the two target interfaces. getAdapter builds a new
 * target object on each matching request and returns null for any other object or adapter type.
 */
package se.melnenex.sicstus.ui.breakpoints;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.actions.IRunToLineTarget;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.editor.PrologEditor;

/**
 * Implementation of IAdapterFactory to map breakpoint "adapters"
 * onto the PrologEditor.
 * See also {@link IAdapterFactory}
 */

public class PrologEditorAdapterFactory implements IAdapterFactory {


    /*
    ** Methods in class IAdapterFactory
    */

    /** Returns either a IToggleBreakpointsTarget or a IRunToLineTarget
     */
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        if (adaptableObject instanceof PrologEditor) {
            ITextEditor editorPart = (ITextEditor) adaptableObject;
            IResource resource =
                editorPart.getEditorInput().getAdapter(IResource.class);

            // An editor input that does not adapt to IResource, such as a file opened from outside
            // the workspace, falls back to the workspace root so that such editors are still
            // offered both targets.
            if (resource == null) {
                resource = ResourcesPlugin.getWorkspace().getRoot();
            }

            if (resource != null) {
                if (adapterType.equals(IToggleBreakpointsTarget.class)) {
                    // The adapter is created without the editor or resource, so it must find what
                    // it needs from the arguments it is later called with.
                    return (T)new PrologBreakpointAdapter();
                }
                if (adapterType.equals(IRunToLineTarget.class)) {
                    return (T)new PrologRunToLineAdapter();
                }
            }
        }
        return null;
    }

    /**
     * Must list exactly the interfaces getAdapter can produce, or the platform will not ask this
     * factory for them.
     */
    public Class<?>[] getAdapterList() {
        return new Class[] {
            IToggleBreakpointsTarget.class,
            IRunToLineTarget.class
        };
    }

} // PrologEditorAdapterFactory
