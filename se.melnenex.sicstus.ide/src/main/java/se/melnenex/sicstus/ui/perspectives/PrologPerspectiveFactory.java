package se.melnenex.sicstus.ui.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Initial layout of the Prolog perspective: the project explorer to the left of the editor, the
 * outline to the right, and the toplevel, problems, tasks and call hierarchy views below it.
 */
public class PrologPerspectiveFactory implements IPerspectiveFactory {

	/** The perspective's unique ID. */
	public static final String ID = "se.melnenex.sicstus.perspective.id.prolog";

	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();

		IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT, 0.25f, editorArea);
		left.addView("org.eclipse.ui.navigator.ProjectExplorer");

		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.7f, editorArea);
		bottom.addView("se.melnenex.sicstus.views.id.toplevel");
		bottom.addView(IPageLayout.ID_PROBLEM_VIEW);
		bottom.addView(IPageLayout.ID_TASK_LIST);
		bottom.addPlaceholder("se.melnenex.sicstus.views.id.callhierarchy");

		layout.addView(IPageLayout.ID_OUTLINE, IPageLayout.RIGHT, 0.75f, editorArea);

		layout.addPerspectiveShortcut(PrologDebugPerspectiveFactory.ID);
	}
}
