package se.melnenex.sicstus.editor;

import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/**
 * A rename property - contributed to a rename processor - that has a single String argument.
 * The argument should be renderable in the UI.
 *
 */
public interface INameRefactoring {

    /**
     *
     * @param newName The new name to be used for refactoring: used to populate the user interface.
     */
    RefactoringStatus setNewName(String newName);

    /**
     *
     * @return The value of the property that is provided by this object.
     * The user can edit this value in UI, so as to change the refactoring operation.
     * See {@link INameRefactoring#setNewName(String)}
     */
    String getNameText();

}
