/*
 * Wizard that creates a Prolog project at the page's name and location, opens it, adds the Prolog
 * nature, and creates a src folder holding a README copied from a bundled template. performFinish
 * drives createNewProject, which runs createProject inside a WorkspaceModifyOperation on the
 * wizard container. newProject is set only when every step succeeds, so a null result makes
 * performFinish return false. On success the project joins the selected working sets, the
 * perspective is updated from the element stored by setInitializationData, and the project is
 * revealed. init must run first, as it supplies the workbench.
 */
package se.melnenex.sicstus.wizards;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.ide.undo.CreateProjectOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;
import org.eclipse.ui.statushandlers.IStatusAdapterConstants;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class NewPrologProjectWizard extends Wizard implements INewWizard, IExecutableExtension {
	private final static String DEFAULT_SOURCE_DIR = "src";

	private WizardNewProjectCreationPage mainPage;
	/**
	 * Set only after creation fully succeeds; once non-null, both creation methods return it
	 * instead of creating again.
	 */
	private IProject newProject = null;
	private IConfigurationElement configElement;
	private IWorkbench workbench;

	@Override public boolean performFinish() {
		IProject proj = createNewProject();
		if (proj == null)
			return false;

		// add to workingsets
        IWorkingSet[] workingSets = mainPage.getSelectedWorkingSets();
        // An empty working-set selection skips the working-set manager entirely.
        if (workingSets.length > 0) {
            getWorkbench().getWorkingSetManager()
				.addToWorkingSets(newProject, workingSets);
        }

        BasicNewProjectResourceWizard.updatePerspective(configElement);
        selectAndReveal(newProject);
		return true;
	}

	/**
	 * Returns the workbench given to init; it is null before init runs.
	 */
	private IWorkbench getWorkbench() {
		return workbench;
	}

	/**
     * Selects and reveals the newly added resource in all parts
     * of the active workbench window's active page.
     */
    protected void selectAndReveal(IResource newResource) {
    	BasicNewResourceWizard.selectAndReveal(newResource, workbench.getActiveWorkbenchWindow());
    }

	/**
	 * Alternative creation path that runs an undoable CreateProjectOperation through the workbench
	 * operation history, forked off the UI thread and cancellable. Cancellation and failures both
	 * return null, with failures shown through the status manager; a case-variant name clash
	 * becomes a warning, and other core failures keep their own severity.
	 */
	private IProject createNewProject2() {
		if (newProject != null) {
			return newProject;
		}

		final IProject newProjectHandle = mainPage.getProjectHandle();
		URI location = null;
		if (!mainPage.useDefaults()) {
			location = mainPage.getLocationURI();
		}

		IWorkspace workspace = ResourcesPlugin.getWorkspace();

        final IProjectDescription description = workspace.newProjectDescription(newProjectHandle.getName());
        // When the page uses defaults, location stays null, which the project description treats
        // as the default workspace location.
        description.setLocationURI(location);

		IRunnableWithProgress op = new IRunnableWithProgress() {
	        @Override public void run(IProgressMonitor monitor) throws InvocationTargetException {
	            CreateProjectOperation op =
	                new CreateProjectOperation(
	                    description, "New Project"); //$NON-NLS-1$
	            try {
	            	PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().
	            	execute(op, monitor, WorkspaceUndoUtil.getUIInfoAdapter(getShell()));
	            } catch (ExecutionException e) {
	                // Wrapped so the failure reaches the container.run handler below, which
	                // unwraps it via getTargetException.
	                throw new InvocationTargetException(e);
	            }
	        }
		};
        // run the new project creation operation
        try {
            getContainer().run(true, true, op);
        } catch (InterruptedException e) {
        	// ok; user cancelled
            return null;
        } catch (InvocationTargetException e) {
        	Throwable t = e.getTargetException();
        	if (t instanceof ExecutionException &&
        		t.getCause() instanceof CoreException) {
        		CoreException cause = (CoreException)t.getCause();
                StatusAdapter status;
                if (cause.getStatus().getCode() ==  IResourceStatus.CASE_VARIANT_EXISTS) {
                    status = new StatusAdapter(new Status(
                            IStatus.WARNING,
                            "se.melnenex.sicstus.ide",
                            0,
                            "There already exists something with the same nameString but different case as "
                                    + newProjectHandle.getName(),
                            cause));
                } else {
                    status = new StatusAdapter(new Status(
                            cause.getStatus().getSeverity(),
                            "se.melnenex.sicstus.ide",
                            0,
                            "There was an error creating the project",
                            cause));
                }
                status.setProperty(IStatusAdapterConstants.TITLE_PROPERTY,
                        "Error creating project");
                StatusManager.getManager().handle(status, StatusManager.BLOCK);

            } else {
                StatusAdapter status = new StatusAdapter(new Status(
                        IStatus.WARNING,
                        "se.melnenex.sicstus.ide",
                        0,
                        "Internal error: " + t.getMessage(),
                        t));
                status.setProperty(IStatusAdapterConstants.TITLE_PROPERTY,
                        "Error creating project");
                // Failures that are not core exceptions are logged as well as shown.
                StatusManager.getManager().handle(status, StatusManager.BLOCK | StatusManager.LOG);
            }
        	return null;
        }
		newProject = newProjectHandle;
		return newProject;
	}

	/**
	 * Runs createProject on the UI thread (fork false) but cancellable, inside a
	 * WorkspaceModifyOperation that batches the resource changes; exceptions from the run are
	 * shown in an error dialog. The returned newProject stays null if createProject failed.
	 */
	private IProject createNewProject() {
		if (newProject != null) {
			return newProject;
		}
		try {
			getContainer().run(false, true, new WorkspaceModifyOperation() {
				@Override protected void execute(IProgressMonitor monitor) {
					// The container may pass a null monitor, and createProject needs a real one to
					// convert and call done on.
					createProject(monitor != null ? monitor : new NullProgressMonitor());
				}
			});
		} catch (InvocationTargetException x) {
			reportError(x);
		} catch (InterruptedException x) {
			reportError(x);
		}
		return newProject;
	}

	/**
	 * Reports progress in five units: create, open, add nature, folders, files. The step counter
	 * must equal stepMax at the end; adding or removing a step without updating stepMax makes
	 * Assert.isTrue throw an unchecked AssertionFailedException, which the CoreException handler
	 * does not catch. A CoreException from any step is reported and leaves newProject unset.
	 */
	protected void createProject(IProgressMonitor parentMonitor) {
		try {
			final int stepMax = 5;
			int step = 0;
			final SubMonitor monitor = SubMonitor.convert(parentMonitor, "Creating project", stepMax);

			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			monitor.subTask("Creating project");
			// The helper consumes one unit of this monitor for the create call.
			IProject project = createProject(mainPage.getProjectName(), mainPage.getLocationPath(), monitor);
			step++;
			project.open(monitor.newChild(1));
			step++;
			addNature(project, "se.melnenex.sicstus.ide.prologNature", monitor.newChild(1));
			step++;

			monitor.subTask("Creating Folders");
			IPath projectPath = project.getFullPath();
			IPath sourceFolderPath = projectPath.append(NewPrologProjectWizard.DEFAULT_SOURCE_DIR);
			int nFolders = 0;
			IFolder sourceFolder = root.getFolder(sourceFolderPath);
			nFolders++;
			SubMonitor foldersMonitor = monitor.newChild(1);
			step++;
			foldersMonitor.beginTask("Creating Folders", nFolders);
			// Missing parent folders are created first, though src sits directly under the
			// project.
			createFolderHelper(sourceFolder, foldersMonitor.newChild(1));
			foldersMonitor.done();

			monitor.subTask("Creating Files");
			SubMonitor filesMonitor = monitor.newChild(1);
			step++;
			int nFiles = 0;
			// The README goes under src, not the project root, since its path is built from
			// sourceFolderPath.
			IFile readmeFile = root.getFile(sourceFolderPath.append("README"));
			nFiles++;
			filesMonitor.beginTask("Creating Files", nFiles);
			InputStream readmeTemplateStream = getClass().getResourceAsStream("/templates/README");
			readmeFile.create(readmeTemplateStream, false, filesMonitor.newChild(1));
			filesMonitor.done();
			monitor.done();
			Assert.isTrue(step == stepMax);

			newProject = project;
		} catch (CoreException x) {
			reportError(x);
		} finally {
			// Called even on failure so the parent monitor is always finished.
			parentMonitor.done();
		}
	}

	private IProject createProject(String projectName, IPath locationPath, SubMonitor monitor)
	throws CoreException {
		IProject projectHandle = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(projectHandle.getName());

		// A location equal to the workspace root leaves the description's location unset, so the
		// project gets the default location; any other path is set explicitly.
		if(!Platform.getLocation().equals(locationPath)) {
			description.setLocation(locationPath);
		}
		projectHandle.create(description, monitor.newChild(1));

		return projectHandle;
	}

	private void reportError(Exception x) {
		ErrorDialog.openError(getShell(), "Error", "Could not create project", new Status(IStatus.WARNING, "se.melnenex.sicstus.ide", 0, "Error during project creation", x));
	}

	/**
	 * Creates parents before the folder by recursing up while the parent is a missing folder; e.g.
	 * for missing a/b/c under a project, a then b then c are created. Existing folders are left
	 * untouched, and the project itself is never created here.
	 */
	private void createFolderHelper(IFolder folder, IProgressMonitor monitor) throws CoreException {
		if (!folder.exists()) {
			IContainer parent = folder.getParent();
			if (parent instanceof IFolder && !((IFolder) parent).exists()) {
				createFolderHelper((IFolder) parent, monitor);
			}
			folder.create(false, true, monitor);
		}
	}

	@Override public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		setNeedsProgressMonitor(true);
	}

	@Override public void addPages() {
		super.addPages();
		mainPage = new WizardNewProjectCreationPage("projectWizardPage");
		mainPage.setTitle("Prolog Project");
		mainPage.setDescription("Create a Prolog project.");
		addPage(mainPage);
	}

	/**
	 * Accepts any name; no check is made.
	 */
	public IStatus isValidName(String projectName) {
		return Status.OK_STATUS;
	}

	public IStatus isValidLocation(String name) {
		return Status.OK_STATUS;
	}

	/**
	 * The element is kept for updatePerspective in performFinish.
	 */
	@Override public void setInitializationData(IConfigurationElement configElement, String propertyName, Object data) throws CoreException {
		this.configElement = configElement;
	}

	/**
	 * Adds a new nature to an already existing project.
	 */
	private void addNature(IProject proj, String natureId,	IProgressMonitor monitor) throws CoreException {
		IProjectDescription description = proj.getDescription();

		// Existing nature ids keep their order and the new id is appended last; setDescription
		// then applies the whole list.
		List<String> newNatures = new ArrayList<String>();
		Collections.addAll(newNatures, description.getNatureIds());
		newNatures.add(natureId);
		description.setNatureIds(newNatures.toArray(new String[newNatures.size()]));

		proj.setDescription(description, monitor);
	}
}
