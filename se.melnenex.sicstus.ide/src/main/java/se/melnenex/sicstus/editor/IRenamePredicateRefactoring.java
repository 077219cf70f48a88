/*
 * Adds to INameRefactoring getter and setter pairs for two boolean options, RenameallArities and
 * RenameLocalOnly.
 */
package se.melnenex.sicstus.editor;

public interface IRenamePredicateRefactoring extends INameRefactoring {

    public boolean getRenameallArities();
    public void setRenameallArities(boolean value);

    public boolean getRenameLocalOnly();
    public void setRenameLocalOnly(boolean value);
}
