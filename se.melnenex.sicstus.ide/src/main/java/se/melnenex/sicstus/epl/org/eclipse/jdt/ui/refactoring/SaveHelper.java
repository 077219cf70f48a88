package se.melnenex.sicstus.epl.org.eclipse.jdt.ui.refactoring;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import se.melnenex.sicstus.editor.RefactoringSavePreferences;

/**
 * Saves the dirty editors before an operation that reads the files, after the pattern of the
 * refactoring save helper of the Java tools. Written on platform API only.
 */
public class SaveHelper {

    /**
     * Which editors are saved and whether the user is asked. The numbers are those of the
     * int constructor.
     */
    public enum SaveMode {
        /** Ask before saving all dirty editors, every time. */
        SAVE_ALL_ALWAYS_ASK(1),
        /** Save all dirty editors without asking. */
        SAVE_ALL(2),
        /** Save nothing. */
        SAVE_NOTHING(3),
        /**
         * Save all dirty editors before a refactoring: without asking if the user chose so
         * (RefactoringSavePreferences), else asking with the option to stop asking.
         */
        SAVE_REFACTORING(4);

        private final int iValue;

        SaveMode(int value) {
            iValue = value;
        }

        public int getValue() {
            return iValue;
        }

        public static SaveMode valueOf(int value) {
            for (SaveMode mode : values()) {
                if (mode.iValue == value) {
                    return mode;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    private final SaveMode iSaveMode;

    public SaveHelper(SaveMode saveMode) {
        iSaveMode = saveMode;
    }

    /**
     * @param saveMode 1 always ask, 2 all, 3 nothing, 4 refactoring (see {@link SaveMode})
     */
    public SaveHelper(int saveMode) {
        this(SaveMode.valueOf(saveMode));
    }

    /**
     * Saves the editors as the mode says.
     *
     * @return true if it is ok to go on, false if the user cancelled or saving failed
     */
    public boolean saveEditors(Shell shell) {
        if (iSaveMode == SaveMode.SAVE_NOTHING) {
            return true;
        }
        final List<IEditorPart> dirtyEditors = getDirtyEditors();
        if (dirtyEditors.isEmpty()) {
            return true;
        }
        switch (iSaveMode) {
        case SAVE_ALL_ALWAYS_ASK:
            return PlatformUI.getWorkbench().saveAllEditors(true);
        case SAVE_ALL:
            return PlatformUI.getWorkbench().saveAllEditors(false);
        case SAVE_REFACTORING:
        default:
            if (!RefactoringSavePreferences.getSaveAllEditors()) {
                if (!askSaveAll(shell, dirtyEditors)) {
                    return false;
                }
            }
            return PlatformUI.getWorkbench().saveAllEditors(false);
        }
    }

    private static boolean askSaveAll(Shell shell, List<IEditorPart> dirtyEditors) {
        final StringBuilder message = new StringBuilder("These resources are modified and will be saved:\n"); //$NON-NLS-1$
        for (IEditorPart editor : dirtyEditors) {
            message.append("\n  ").append(editor.getTitle()); //$NON-NLS-1$
        }
        final MessageDialogWithToggle dialog = MessageDialogWithToggle.openOkCancelConfirm(
                shell, "Save Modified Resources", message.toString(), //$NON-NLS-1$
                "Always save all modified resources automatically prior to refactoring", //$NON-NLS-1$
                false, null, null);
        if (dialog.getReturnCode() != IDialogConstants.OK_ID) {
            return false;
        }
        if (dialog.getToggleState()) {
            RefactoringSavePreferences.setSaveAllEditors(true);
        }
        return true;
    }

    private static List<IEditorPart> getDirtyEditors() {
        final List<IEditorPart> result = new ArrayList<IEditorPart>();
        for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            for (IWorkbenchPage page : window.getPages()) {
                for (IEditorPart editor : page.getDirtyEditors()) {
                    result.add(editor);
                }
            }
        }
        return result;
    }
}
