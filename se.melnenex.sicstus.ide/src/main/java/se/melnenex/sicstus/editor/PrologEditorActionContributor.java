/*
 * Builds one content-assist retarget action, adds it to the edit menu's additions group, and
 * points it at the "ContentAssistProposal" action of whichever text editor is active. The
 * constructor creates the action. Both setActiveEditor and dispose go through doSetEditor, which
 * rebinds the action; dispose passes null before the superclass disposes.
 */
package se.melnenex.sicstus.editor;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.RetargetTextEditorAction;

/**
 * Contributes the content assist action to the edit menu and redirects it to
 * the active text editor.
 */
public class PrologEditorActionContributor extends TextEditorActionContributor {
		
	private RetargetTextEditorAction fContentAssistProposal;

	/**
	 * An empty resource bundle, used when creating the retarget action.
	 */
    private static final ResourceBundle EMPTY_BUNDLE = new ResourceBundle() {

        @Override
        public Enumeration<String> getKeys() {
            return Collections.emptyEnumeration();
        }

        @Override
        protected Object handleGetObject (String key) {
            return null;
        }
        
        @Override
        public String toString() {
        	return "EMPTY_BUNDLE";
        }
    };
    
	/**
	 * Creates the contributor.
	 */
	public PrologEditorActionContributor()
	{
        ResourceBundle bundle = EMPTY_BUNDLE;
		fContentAssistProposal = new RetargetTextEditorAction(bundle, "ContentAssistProposal.");
		// This definition id ties the action to the workbench content-assist command, so that
		// command's key binding reaches it.
		fContentAssistProposal.setActionDefinitionId("org.eclipse.ui.edit.text.contentAssist.proposals");
	}

	/*
	 * @see IEditorActionBarContributor#contributeToMenu(IMenuManager)
	 */
	public void contributeToMenu(IMenuManager menu) {
		super.contributeToMenu(menu);
		IMenuManager editMenu= menu.findMenuUsingPath("edit");
		// If there is no menu at the path "edit", the action is not added anywhere.
		if (editMenu != null) {
			editMenu.appendToGroup("additions", fContentAssistProposal);
		}
	}

	/*
	 * @see IEditorActionBarContributor#setActiveEditor(IEditorPart)
	 */
	public void setActiveEditor(IEditorPart part) {
		doSetEditor(part);
	}
	
	private void doSetEditor(IEditorPart part)
	{
		super.setActiveEditor(part);
		
		ITextEditor editor= null;
		// A part that is not a text editor leaves editor null, so getAction is asked for the
		// action with no editor.
		if (part instanceof ITextEditor)
			editor= (ITextEditor) part;
		
		// Rebinding on every editor switch makes the menu item run the current editor's action
		// registered as "ContentAssistProposal".
		fContentAssistProposal.setAction(getAction(editor, "ContentAssistProposal"));
	}
	

    public void init(IActionBars bars) {
        super.init(bars);
    }

	public void dispose() {
		doSetEditor(null);
		super.dispose();
	}
}
