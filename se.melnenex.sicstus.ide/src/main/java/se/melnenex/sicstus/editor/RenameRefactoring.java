/*
 * Abstract base for Prolog rename refactorings; each subclass must report whether its wizard must
 * force a preview.
 */
package se.melnenex.sicstus.editor;

public abstract class RenameRefactoring extends PrologRefactoring implements INameRefactoring {

    @Override
    public abstract boolean getForcePreview();

}
