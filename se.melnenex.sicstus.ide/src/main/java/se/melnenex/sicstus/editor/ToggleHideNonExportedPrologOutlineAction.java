package se.melnenex.sicstus.editor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

import se.melnenex.sicstus.ide.plugin.Plugin;

/**
 * Outline tool bar toggle that hides the predicates that are not exported; its state is kept in
 * the given preference.
 */
public class ToggleHideNonExportedPrologOutlineAction extends Action {

    private final PrologEditorOutlinePage iPage;

    public ToggleHideNonExportedPrologOutlineAction(PrologEditorOutlinePage page, String prefKey) {
        super("Hide Non-Exported Predicates", IAction.AS_CHECK_BOX); //$NON-NLS-1$
        iPage = page;
        setToolTipText("Hide Non-Exported Predicates"); //$NON-NLS-1$
        setImageDescriptor(Plugin.getDefault().getImageRegistry().getDescriptor(Plugin.IMG_ELCL_FILTER_NON_EXPORTED));
        setDisabledImageDescriptor(Plugin.getDefault().getImageRegistry().getDescriptor(Plugin.IMG_DLCL_FILTER_NON_EXPORTED));
        setChecked(Plugin.getDefault().getPreferenceStore().getBoolean(prefKey));
    }

    @Override
    public void run() {
        iPage.setFilterNonPublic(isChecked());
    }
}
