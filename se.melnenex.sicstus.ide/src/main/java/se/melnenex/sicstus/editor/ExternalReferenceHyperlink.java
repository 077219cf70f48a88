/*
 * Hyperlink to an external symbol, opened through PrologEditor.openExternalSymbolInEditor. open()
 * wraps that call in a runnable and shows a busy cursor when called on a UI thread. Failures are
 * logged rather than passed to the caller.
 */
package se.melnenex.sicstus.editor;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IExternalSymbolReference;

public class ExternalReferenceHyperlink
extends ElementReferenceHyperlink<IExternalSymbolReference> {

    private
    ExternalReferenceHyperlink(IRegion linkRegion,
                                IExternalSymbolReference symRef,
                                IPrologLoadUnitHandle referringUnit,
                                PrologLoadUnitModel   referringModel) {
        super(linkRegion, symRef, referringUnit, referringModel);
    }

    public ExternalReferenceHyperlink(IRegion linkRegion,
            IExternalSymbolReference symRef,
            IPrologLoadUnitHandle referringUnit) {
        this(linkRegion, symRef, referringUnit, null);
    }

    public ExternalReferenceHyperlink(IRegion linkRegion,
                                               IExternalSymbolReference symRef,
                                               PrologLoadUnitModel referringModel) {
        this(linkRegion, symRef, null, referringModel);
    }

    public void
    open() {
        // The monitor is never used inside run, so the direct call with null below does not
        // dereference it.
        IRunnableWithProgress operation = new IRunnableWithProgress() {
            public void
            run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                IExternalSymbolReference symbolRef = getElementRef();

                PrologEditor.openExternalSymbolInEditor(symbolRef);
            }
        };

        try {
            // Display.getCurrent is non-null only on a thread that owns a display. Only there is
            // the busy cursor shown through the workbench progress service.
            boolean useBusyCursor = Display.getCurrent() != null;
            try {
                if (useBusyCursor) {
                    PlatformUI.getWorkbench().getProgressService().busyCursorWhile(operation);
                }else {
                    operation.run(null);
                }
            }
            catch (InvocationTargetException e) {
                PluginLog.logError(e);
                // A PrologModelException cause is rethrown to the outer catch, which logs it in
                // addition to the wrapper already logged here. Other causes are logged only as the
                // wrapper.
                Throwable cause = e.getCause();
                if (cause instanceof PrologModelException) {
                    throw (PrologModelException)cause;
                }
            }
            catch (InterruptedException e) {
                PluginLog.logError(e);
            }
        }
        catch (PrologModelException e) {
            PluginLog.logError(e);
        }
    }

    @Override
    public String
    getHyperlinkText() {
        // Built from the element's toString.
        return "Hyperlink text for " + getElementRef();
    }
}
