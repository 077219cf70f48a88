/*
 * Eclipse "new project" wizard that creates a Prolog reference project for the library folder of
 * the verified default VM. Its single page asks for a project name and is prefilled with a name no
 * workspace project uses yet. performFinish rejects an empty or duplicate name, a missing library
 * folder, and a library folder that a workspace container already maps. Only then does it run
 * doFinish in a forked WorkspaceModifyOperation through the wizard container. Each failure is
 * shown in an ExceptionDetailsDialog and keeps the wizard open by returning false.
 */
package se.melnenex.sicstus.wizards;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.PrologResourceProperties;
import se.melnenex.sicstus.epl.com.instantiations.tools.dialogs.ExceptionDetailsDialog;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.preferences.IVMInstall;
import se.melnenex.sicstus.utils.ResourceUtils;
import se.melnenex.sicstus.utils.Utils;

public class NewReferenceProjectWizard extends Wizard implements INewWizard
{
	/**
	 * Created in addPages and read in performFinish, so performFinish relies on addPages having
	 * run first.
	 */
	private WizardNewProjectCreationPage page;

	/**
	 * Constructor for NewReferenceProjectWizard.
	 */

	public NewReferenceProjectWizard()
	{
		super();
		// Lets the wizard container show the progress reported by the operation that performFinish
		// runs.
		setNeedsProgressMonitor(true);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
	}

	/**
	 * Adding the page to the wizard.
	 */

	@Override
	public void addPages()
	{
		page = new WizardNewProjectCreationPage("basicNewProjectPage"); //$NON-NLS-1$
		page.setTitle("Prolog Reference Project");
		page.setDescription("Create a new reference project.");
		page.setInitialProjectName(newProjectName("Prolog Reference"));
		addPage(page);
	}

	/**
	 * Tries the trimmed base name, then the base name with 1, 2 and so on appended, until no
	 * project matches. For example, if "Prolog Reference" and "Prolog Reference1" exist, the
	 * result is "Prolog Reference2".
	 */
	private String newProjectName(final String baseName)
	{
		String name = baseName.trim();
		int index = 1;
		while (getProjectNamed(name) != null) {
			name = (baseName + index).trim();
			index++;
		}
		return name;
	}

	/**
	 * Scans every workspace project linearly and compares names with equals, so matching is
	 * case-sensitive. Returns null when nothing matches, which also happens for a null name.
	 */
	public static IProject getProjectNamed(final String name)
	{
		final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		final IProject[] projects = root.getProjects();
		for (int i = 0; i < projects.length; i++) {
			if (projects[i].getName().equals(name)) {
				return projects[i];
			}
		}
		return null;
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. We
	 * will create an operation and run it using wizard as execution context.
	 */

	@Override
	public boolean performFinish()
	{
		final String projName = page.getProjectName();

		IVMInstall defaultVM = Plugin.getDefault().getVerifiedDefaultVM();
		// libraryDir is null when there is no verified default VM, and that case leads to the
		// "library folder" error below.
		final File libraryDir = defaultVM!=null ? defaultVM.getLibraryDir() : null;

		// A null or empty name returns false without a dialog. Only the duplicate-name case
		// explains itself to the user.
		if (projName == null || projName.isEmpty()
				|| getProjectNamed(projName) != null)
		{
			if (getProjectNamed(projName) != null)
			{
				ExceptionDetailsDialog dialog = new ExceptionDetailsDialog(getShell(),
						"Creation Failure",
						getShell().getDisplay().getSystemImage(SWT.ICON_ERROR),
						"Failed to create reference project",
						"Project already exists");
				dialog.open();
			}
			return false;
		}
		if (libraryDir == null || (! libraryDir.isDirectory()))
		{
			ExceptionDetailsDialog dialog = new ExceptionDetailsDialog(getShell(),
					"Creation Failure",
					getShell().getDisplay().getSystemImage(SWT.ICON_ERROR),
					"Failed to create reference project",
					"Could not find Prolog library folder");
			dialog.open();
			return false;
		}
		// findContainersForLocationURI reports any project or linked folder already located at
		// this path. Creation is refused in that case, so the library folder is never mapped into
		// the workspace twice.
		final URI libraryURI = URIUtil.toURI(libraryDir.getAbsolutePath());
		final IContainer[] preExisting = ResourcesPlugin.getWorkspace()
				.getRoot().findContainersForLocationURI(libraryURI);
		if (preExisting.length > 0)
		{
			ExceptionDetailsDialog dialog = new ExceptionDetailsDialog(getShell(),
					"Creation Failure",
					getShell().getDisplay().getSystemImage(SWT.ICON_ERROR),
					"Failed to create reference project.",
					"There is already a reference to the Prolog library folder ("
							+ libraryURI + ")");
			dialog.open();
			return false;
		}
		try {
			// The operation is forked off the UI thread and cannot be cancelled. Any CoreException
			// from doFinish reaches this method wrapped in an InvocationTargetException.
			getContainer().run(true, false, new WorkspaceModifyOperation() {
				@Override
				protected void execute(IProgressMonitor monitor)
						throws CoreException, InvocationTargetException,
						InterruptedException
				{
					doFinish(projName, libraryURI, monitor);
				}
			});
		} catch (InterruptedException e) {
			// Interruption closes nothing: it returns false, so the wizard stays open, and shows
			// no dialog.
			return false;
		} catch (InvocationTargetException e) {
			// The wrapped cause is unwrapped so that the log entry and the dialog show the real
			// error rather than the wrapper.
			final Throwable realException = e.getTargetException();

			PluginLog.logError(realException);

			ExceptionDetailsDialog dialog = new ExceptionDetailsDialog(getShell(),
					"Creation Failure",
					getShell().getDisplay().getSystemImage(SWT.ICON_ERROR),
					"Failed to create reference project",
					realException);
			dialog.open();

			return false;
		}
		// Returning true tells the wizard framework to close the dialog.
		return true;
	}

	/**
	 * Runs on the forked worker thread and splits progress into four units under a SubMonitor.
	 */
	private void doFinish(String projName, URI absoluteLibraryURI, IProgressMonitor parentMonitor)
			throws CoreException
	{
		final int totalWork = 4;
		final SubMonitor monitor = SubMonitor.convert(parentMonitor, "Creating reference project", totalWork);
		try {
			int worked = 0;
			monitor.subTask("Creating project");
			final boolean foo = true;
			if (foo) {
				// Project creation is delegated to the plugin; the steps below are not reached
				Plugin.createNewReferenceProject(projName, monitor);
				assert Utils.noop();
				return;
			}

			final IProject proj = ResourceUtils.createProject(projName, monitor.newChild(1));
			worked++;
			final URI uri = absoluteLibraryURI;
			proj.open(monitor.newChild(1));

			final PrologModelManager prologModelManager = PrologModelManager.getPrologModelManager();
			final boolean preferred = false;
			final boolean ignored = false;
			final boolean indexed = true;
			final boolean reference = true;
			final PrologResourceProperties newProperties = PrologResourceProperties.create(preferred, ignored, indexed, reference);
			prologModelManager.setResourceProperties(proj, newProperties);
			worked++;

			ResourceUtils.addNature(proj, "se.melnenex.sicstus.ide.prologNature", monitor.newChild(1));
			worked++;

			final IStatus status = createLinkedFolder(proj, "library", uri, monitor.newChild(1));
			if (status.isOK()) {
				worked++;
				assert worked==totalWork;
			} else {
				reportFailure(status);
			}
		} finally {
			// Runs in finally, so the parent monitor is marked done even when project creation
			// throws.
			if (parentMonitor != null) {
				parentMonitor.done();
			}
		}
	}

	/** Set up the project link by creating a linked folder named "library".
	 * Returns the status of validating the link location; the link is only
	 * created if that status is OK.
	 *
	 * @throws CoreException
	 */
	private static IStatus createLinkedFolder(IProject proj, String folderName, URI location, IProgressMonitor parentMonitor)
			throws CoreException
	{
		final int totalWork = 1;
		final SubMonitor monitor = SubMonitor.convert(parentMonitor, "Creating project", totalWork);
		IStatus status;
		try {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IFolder libraryDir = proj.getFolder("library");
			// The link is validated before creation; a non-OK status is returned to the caller
			// without creating anything.
			status = workspace.validateLinkLocationURI(libraryDir, location);
			if (status.isOK()) {
				libraryDir.createLink(location, IResource.NONE, monitor);
			}
		} finally {
			// Called in finally, so the monitor ends whether or not validation or link creation
			// throws.
			parentMonitor.done();
		}
		return status;
	}

	private void reportFailure(final IStatus status)
	{
		// The dialog is opened through syncExec because this method is reached from the forked
		// worker thread, while SWT widgets must be created on the UI thread. syncExec blocks the
		// worker until the dialog is closed.
		getShell().getDisplay().syncExec(new Runnable() {
			public void run() {
				ExceptionDetailsDialog dialog = new ExceptionDetailsDialog(getShell(),
						"Creation Failure",
						getShell().getDisplay().getSystemImage(SWT.ICON_ERROR),
						"Failed to create reference project",
						status);
				dialog.open();
			}
		});
	}

}
