package se.melnenex.sicstus.editor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

import se.melnenex.sicstus.ide.plugin.Plugin;

/**
 * Outline tool bar toggle that sorts the outline; its state is kept in the given preference.
 */
public class ToggleSortPrologOutlineAction extends Action {

    private final PrologEditorOutlinePage iPage;

    public ToggleSortPrologOutlineAction(PrologEditorOutlinePage page, String prefKey) {
        super("Sort", IAction.AS_CHECK_BOX); //$NON-NLS-1$
        iPage = page;
        setToolTipText("Sort"); //$NON-NLS-1$
        setImageDescriptor(Plugin.getDefault().getImageRegistry().getDescriptor(Plugin.IMG_ELCL_SORT_OUTLINE));
        setDisabledImageDescriptor(Plugin.getDefault().getImageRegistry().getDescriptor(Plugin.IMG_DLCL_SORT_OUTLINE));
        setChecked(Plugin.getDefault().getPreferenceStore().getBoolean(prefKey));
    }

    @Override
    public void run() {
        iPage.setSort(isChecked());
    }
}
