/*
 * Builds the initial window layout of the Prolog debug perspective. A bottom folder holds the
 * Prolog toplevel, task and problem views, and a top folder holds the Debug view. A tools folder
 * is split off to the top folder's right for variables and breakpoints, and an outline folder sits
 * on the right of the editor. It also enables the launch and debug action sets and adds view and
 * perspective shortcuts.
 */
package se.melnenex.sicstus.ui.perspectives;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

public class PrologDebugPerspectiveFactory implements IPerspectiveFactory {

	/** The perspective's unique ID. */
	public static final String ID = "se.melnenex.sicstus.perspective.id.prologDebug";

	////////// CONSTANTS //////////

	private static final String ID_OUTLINE_FOLDER_VIEW =
		"IInternalDebugUIConstants.ID_OUTLINE_FOLDER_VIEW";

	/**
	 * These three strings serve only as folder IDs within this layout; the navigator one is also
	 * the reference part that the tools folder is placed against.
	 */
	private static final String ID_TOOLS_FOLDER_VIEW =
		"IInternalDebugUIConstants.ID_TOOLS_FOLDER_VIEW";

	private static final String ID_NAVIGATOR_FOLDER_VIEW =
		"IInternalDebugUIConstants.ID_NAVIGATOR_FOLDER_VIEW";

	private static final String TOPLEVEL_VIEW_ID = "se.melnenex.sicstus.views.id.toplevel";

	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();

		IFolderLayout noteFolder =
			layout.createFolder("bottom", IPageLayout.BOTTOM, 0.75f,
					editorArea);
		noteFolder.addView(TOPLEVEL_VIEW_ID);
		// The console view is only added as a placeholder.
		noteFolder.addPlaceholder(IConsoleConstants.ID_CONSOLE_VIEW);
		noteFolder.addView("org.eclipse.ui.views.TaskList");
		noteFolder.addView("org.eclipse.ui.views.ProblemView");
		noteFolder.addPlaceholder("org.eclipse.ui.views.BookmarkView");
		noteFolder.addPlaceholder("org.eclipse.ui.views.PropertySheet");

		// Must be created before the tools folder, because that folder is positioned relative to
		// this folder's ID rather than to the editor area.
		IFolderLayout structureFolder =
			layout.createFolder(ID_NAVIGATOR_FOLDER_VIEW, IPageLayout.TOP, 0.45f,
					layout.getEditorArea());
		structureFolder.addView(IDebugUIConstants.ID_DEBUG_VIEW);
		structureFolder.addPlaceholder("org.eclipse.ui.navigator.ProjectExplorer");

		IFolderLayout memoryFolder =
			layout.createFolder(ID_TOOLS_FOLDER_VIEW, IPageLayout.RIGHT, 0.5f,
					ID_NAVIGATOR_FOLDER_VIEW);

		memoryFolder.addView(IDebugUIConstants.ID_VARIABLE_VIEW);
		memoryFolder.addView(IDebugUIConstants.ID_BREAKPOINT_VIEW);
		memoryFolder.addPlaceholder(IDebugUIConstants.ID_EXPRESSION_VIEW);
		memoryFolder.addPlaceholder(IDebugUIConstants.ID_REGISTER_VIEW);

		// Splits whatever editor area remains after the top and bottom folders have taken their
		// share.
		IFolderLayout outlineFolder =
			layout.createFolder(ID_OUTLINE_FOLDER_VIEW, IPageLayout.RIGHT, 0.75f,
					layout.getEditorArea());
		outlineFolder.addView(IPageLayout.ID_OUTLINE);

		layout.addActionSet(IDebugUIConstants.LAUNCH_ACTION_SET);
		layout.addActionSet(IDebugUIConstants.DEBUG_ACTION_SET);

		layout.addShowViewShortcut(TOPLEVEL_VIEW_ID);
		layout.addShowViewShortcut(IDebugUIConstants.ID_DEBUG_VIEW);
		layout.addShowViewShortcut(IDebugUIConstants.ID_BREAKPOINT_VIEW);
		layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);
		layout.addShowViewShortcut(IConsoleConstants.ID_CONSOLE_VIEW);
		layout.addShowViewShortcut("org.eclipse.ui.views.TaskList");
		layout.addShowViewShortcut("org.eclipse.ui.views.ProblemView");
		// Adds a perspective-switcher shortcut to the perspective with this ID.
		layout.addPerspectiveShortcut("se.melnenex.sicstus.perspective.id.prolog");
	}
}
