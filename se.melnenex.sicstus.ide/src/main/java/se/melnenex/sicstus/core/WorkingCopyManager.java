/*
 * Gives access to the working copies behind Prolog editors, looked up by editor input or by URI.
 * Each lookup is delegated to the PrologDocumentProvider given at construction; no other state is
 * kept.
 */
package se.melnenex.sicstus.core;

import java.net.URI;

import org.eclipse.ui.IEditorInput;

import se.melnenex.sicstus.editor.PrologDocumentProvider;

/** Access to the Working Copies for the editors
 * 
 */
public class WorkingCopyManager {

    private final PrologDocumentProvider documentProvider;

    public WorkingCopyManager(PrologDocumentProvider documentProvider) {
        this.documentProvider = documentProvider;
    }

    public IPrologLoadUnitHandle getWorkingCopy(IEditorInput editorInput) {
        return documentProvider.getWorkingCopy(editorInput);
    }

    public IPrologLoadUnitHandle getWorkingCopy(URI uri) {
        return documentProvider.getWorkingCopy(uri);
    }
}
