/*
 * Acts as the bundle activator and process-wide singleton for the Prolog IDE. start records the
 * instance, starts the process, breakpoint and console managers and registers the listeners that
 * maintain a reference project; stop removes them and shuts the managers down before clearing the
 * instance. Verified installs flow from setVerifiedVMs through verifiedVMsChanged into background
 * jobs that publish the default install's library directory as the SP_LIBRARY_DIR path variable
 * and notify registered listeners. A change to that variable, or turning on the auto-create
 * preference, schedules MAYBE_UPDATE_REFERENCE_PROJECT_JOB, which goes through
 * tryCreateReferenceProject and ensureReferenceProject to create or update a project whose library
 * folder links through the variable. Lazily built shared objects are guarded either by this
 * instance's monitor or by iLock, and the class also serves icons from its image registry and
 * keeps mementos under the bundle state location.
 */
package se.melnenex.sicstus.ide.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.FileInfoMatcherDescription;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IPathVariableChangeEvent;
import org.eclipse.core.resources.IPathVariableChangeListener;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceFilterDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;
import org.osgi.framework.BundleContext;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.PrologResourceProperties;
import se.melnenex.sicstus.core.WorkingCopyManager;
import se.melnenex.sicstus.core.breakpoints.PrologBreakpointManager;
import se.melnenex.sicstus.core.coverage.DelegatingCoverageProvider;
import se.melnenex.sicstus.core.coverage.DelegatingProfileProvider;
import se.melnenex.sicstus.core.coverage.ICoverageProvider;
import se.melnenex.sicstus.core.coverage.IProfileProvider;
import se.melnenex.sicstus.core.model.PrologModelElementImageEssentials;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.editor.PrologDocumentProvider;
import se.melnenex.sicstus.epl.org.eclipse.debug.internal.ui.views.console.ProcessToplevelConsoleManager;
import se.melnenex.sicstus.ide.PrologContentTypeDescriber;
import se.melnenex.sicstus.indexer.PrologIndexerJob;
import se.melnenex.sicstus.launching.IPrologProcess;
import se.melnenex.sicstus.launching.PrologProcessManager;
import se.melnenex.sicstus.preferences.IVMInstall;
import se.melnenex.sicstus.preferences.IVersion;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.preferences.VMInstalls;
import se.melnenex.sicstus.preferences.VMInstallsUtils;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Problem;
import se.melnenex.sicstus.ui.adapters.DebugUIViwersAdapterFactory;
import se.melnenex.sicstus.ui.adapters.EditorInputAdapterFactory;
import se.melnenex.sicstus.utils.ResourceUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * One instance is expected per bundle lifetime: start publishes it in the static field and stop
 * clears it, so getDefault() throws outside that window unless the caller passes nullIsOK.
 */
@SuppressWarnings("deprecation")
public class Plugin extends AbstractUIPlugin
{

    /**
     * Anchored at the start and case-insensitive, so any executable name beginning with the
     * literal prefix matches whatever its letter case, while a name that merely contains the
     * prefix later on does not.
     */
    public static final Pattern SICSTUS_EXE_PATTERN = Pattern.compile("^sicstus.*", Pattern.CASE_INSENSITIVE);

    /**
     * Kept in static fields because stop must pass the very same factory instances to
     * unregisterAdapters that initializeUIAfterLoad passed to registerAdapters.
     */
    private static final IAdapterFactory DEBUGUI_ADAPTER_FACTORY = new DebugUIViwersAdapterFactory();
    private static final IAdapterFactory EDITOR_INPUT_ADAPTER_FACTORY = new EditorInputAdapterFactory();

    /**
     * Registered on this plugin's preference store in startReferenceProjectMaintenance; only a new
     * value equal to Boolean.TRUE for the auto-setup key schedules the initial install setup, and
     * switching it off does nothing.
     */
    private static final IPropertyChangeListener PATHS_PREFERENCE_CHANGE_LISTENER = new IPropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            String property = event.getProperty();
            if (PreferenceConstants.P_SICSTUS_PATH_AUTO_SETUP.equals(property)){
                if (Boolean.TRUE.equals(event.getNewValue())){
                    VMInstallsUtils.InitialInstallSetup.scheduleInitialInstallSetup();
                } else {
                    assert Utils.noop();
                }
            }
        }
    };

    /**
     * Turning the auto-create preference on schedules the reference project update job; the job
     * field is declared further down, which is fine because this body only runs when an event
     * arrives, long after class initialisation has assigned it.
     */
    private static final IPropertyChangeListener PREFERENCE_CHANGE_LISTENER = new IPropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            String property = event.getProperty();
            if (PreferenceConstants.P_REFERENCE_PROJECT_AUTO_CREATE.equals(property)){
                if (Boolean.TRUE.equals(event.getNewValue())){
                    // Scheduling a job that is already waiting does not queue a second run, so
                    // rapid toggling collapses into one update.
                    MAYBE_UPDATE_REFERENCE_PROJECT_JOB.schedule();
                } else {
                    assert Utils.noop();
                }
            }
        }
    };

    // When set, the Prolog model is not created while the bundle is starting
    private static final boolean AVOID_BUNDLE_STARTUP_DEADLOCK = !Boolean.getBoolean("se.melnenex.sicstus.ide.legacyStartup");

    /**
     * Registered with the POST_CHANGE mask only; it finds projects removed from the workspace,
     * keeps those the model manager marks as reference projects, cancels any pending reference
     * update and closes their open editors.
     */
    private static final IResourceChangeListener PROJECT_REMOVED_LISTENER = new IResourceChangeListener()
    {
        @Override
        public void resourceChanged(IResourceChangeEvent event)
        {
            // Cannot normally trigger given the registration mask; the early return keeps other
            // event types from being treated as deltas.
            if (event.getType() != IResourceChangeEvent.POST_CHANGE){
                assert Utils.tellme();
                return;
            }
            IResourceDelta delta = event.getDelta();
            // Some POST_CHANGE events carry no delta, so there is nothing to inspect.
            if (delta == null){
                return;
            }
            List<IProject> removed = getRemovedProjects(delta);
            if (removed.isEmpty()){
                assert Utils.happens();
                return;
            }

            PrologModelManager manager = PrologModelManager.getPrologModelManager();
            // Sized for a single project, the usual case, but any number of removed reference
            // projects is collected.
            final List<IProject> removedReferenceProjects = new ArrayList<IProject>(1);
            for(IProject project: removed){
                if (manager.isReferenceProject(project)){
                    removedReferenceProjects.add(project);
                } else {
                    assert Utils.noop();
                }
            }

            if (removedReferenceProjects.isEmpty()){
                assert Utils.happens();
            } else {
                // Cancels a queued run of the update job so it does not go on to work with the
                // project that has just been removed by name.
                MAYBE_UPDATE_REFERENCE_PROJECT_JOB.cancel();
                // Without a running workbench there are no editors, so nothing is closed; the work
                // is posted to the UI thread and runs later, after this listener returns.
                if (PlatformUI.isWorkbenchRunning()){
                    // Editors can only be closed from the UI thread
                    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
                        @Override
                        public void run() { closeEditors(removedReferenceProjects); }});
                }
            }
        }

        // Looks only at the active page of the active workbench window; editors in other windows
        // or pages are left open. Returns quietly when there is no active window or page, which
        // happens during shutdown.
        private void closeEditors(List<IProject> removedReferenceProjects)
        {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (window == null){
                return;
            }
            IWorkbenchPage page = window.getActivePage();
            if (page == null){
                return;
            }
            for (IEditorReference aref: page.getEditorReferences()){
                IEditorInput input;
                try {
                    // Restoring a lazily created editor reference can fail; such an editor is
                    // skipped rather than aborting the whole loop.
                    input = aref.getEditorInput();
                } catch (PartInitException e) {
                    assert Utils.unexpected();
                    continue;
                }
                // Returns null when the input cannot be adapted to a workspace file, for example
                // an external file.
                IFile file = Adapters.adapt(input, IFile.class);
                if (file == null){
                    // In particular plain text files does not have this
                    continue;
                }
                if (removedReferenceProjects.contains(file.getProject())){
                    // The false argument closes without prompting to save, so unsaved edits in
                    // files of the removed project are discarded.
                    page.closeEditors(new IEditorReference[]{aref}, false);
                } else {
                    assert Utils.happens();
                }
            }
        }

        // Walks the delta from the workspace root: each project node is checked for REMOVED and
        // its subtree is skipped by returning false, so the cost is one visit per changed project.
        // A CoreException is logged and yields an empty list, which makes the listener return
        // without acting.
        private List<IProject> getRemovedProjects(IResourceDelta delta)
        {
            final List<IProject> removed = new ArrayList<IProject>();
            try {
                delta.accept(new IResourceDeltaVisitor()
                {
                    @Override
                    public boolean visit(IResourceDelta child) throws CoreException
                    {
                        IResource resource = child.getResource();
                        if (resource instanceof IProject){
                            if (child.getKind() == IResourceDelta.REMOVED){
                                removed.add((IProject) resource);
                            }
                            // No need to look inside projects
                            return false;
                        }
                        return true;
                    }
                });
            } catch(CoreException e){
                PluginLog.logError(e);
                return Collections.emptyList();
            }
            return removed;
        }
    };

    /**
     * Volatile so the unsynchronised first read in getProcessConsoleManager sees a fully started
     * manager; stop sets it back to null after shutdown.
     */
    private volatile ProcessToplevelConsoleManager fProcessConsoleManager;
    /**
     * Created on first use under this instance's monitor by getDocumentProvider and shared by the
     * working copy manager.
     */
    private PrologDocumentProvider fDocumentProvider;
    private WorkingCopyManager workingCopyManager;
    /**
     * Assigned only when the legacy startup system property is true, so stop shuts down the model
     * manager only in that mode.
     */
    private PrologModelManager modelManager;
    /**
     * The delegating wrappers are final and handed out by the getters, so callers may keep them;
     * switching the default process only changes the delegate inside them.
     */
    private final DelegatingCoverageProvider coverageProvider = new DelegatingCoverageProvider();
    private final DelegatingProfileProvider profileProvider = new DelegatingProfileProvider();

    /*
     * @TODO What if processes are created using another process manager?
     */
    private PrologProcessManager prologProcessManager;
    /**
     * Called by the process manager when a process becomes the default; each of the coverage and
     * profile roles is switched only when the process adapts to it, otherwise the earlier delegate
     * stays in place.
     */
    private final PrologProcessManager.IPrologProcessManagerListener prologProcessManagerListener = new PrologProcessManager.IPrologProcessManagerListener()
    {

        @Override
        public void newDefaultProcess(PrologProcessManager prologProcessManager, IPrologProcess process)
        {
            ICoverageProvider coverageProvider = PrologCore.adaptTo(process, ICoverageProvider.class);
            if (coverageProvider != null){
                setCoverageProvider(coverageProvider);
            } else {
                Utils.noop();
            }

            // For profiling
            IProfileProvider profileProvider = PrologCore.adaptTo(process, IProfileProvider.class);
            if (profileProvider != null){
                setProfileProvider(profileProvider);
            } else {
                Utils.noop();
            }
        }

    };
    /**
     * Must equal the bundle's symbolic name; getPluginId asserts this and getUniqueIdentifier
     * returns this constant for status objects and image lookup.
     */
    public static final String ID_PLUGIN = "se.melnenex.sicstus.ide";
    public static final String PLUGIN_NAME = "SICStus Prolog";
    public static final String ID_PROLOG_DEBUG_MODEL = "se.melnenex.sicstus.id.debugModel";
    /**
     * Created and initialised in start and shut down in stop.
     */
    private PrologBreakpointManager iPrologBreakpointManager;
    /**
     * iVMInstalls holds installs set explicitly through setVerifiedVMs, iEffectiveVMInstalls a
     * computed fallback; both are read and written only while holding iLock.
     */
    private VMInstalls iVMInstalls;
    private VMInstalls iEffectiveVMInstalls;

    /**
     * Volatile so getCombinedPreferenceStore can return it without taking the lock once it has
     * been published.
     */
    private volatile IPreferenceStore iCombinedPreferenceStore;

    public Plugin()
    {
        // Only an assertion, so with assertions disabled a second construction is not caught here;
        // start repeats the check with Assert, which is always enforced.
        assert plugin == null;
    }

    public void start(BundleContext context) throws Exception
    {
        // The superclass must start first; plugin is published afterwards so that everything
        // called later in this method can use getDefault().
        super.start(context);
        assert plugin == null;
        // Eclipse's Assert throws regardless of JVM assertion settings, so a second start without
        // an intervening stop fails here.
        Assert.isTrue(plugin == null);
        plugin = this;
        Assert.isNotNull(this.getBundle());
        Assert.isNotNull(context.getBundle());
        Assert.isTrue(this.getBundle() == context.getBundle());

        // The preference key is read as a literal string; when it is true the content type
        // describer is told not to assume a default charset, and when absent or false the
        // describer keeps its default behaviour.
        if (getPreferenceStore().getBoolean("P_DISABLE_DEFAULT_CHARSET_ISO_8859_1")) {
            PrologContentTypeDescriber.setPretendDefaultCharset(false);
        }
        // AVOID_BUNDLE_STARTUP_DEADLOCK is true unless the legacy startup system property is set
        // to true; in legacy mode the model manager is created eagerly here.
        if (!AVOID_BUNDLE_STARTUP_DEADLOCK) {
            modelManager = PrologModelManager.getPrologModelManager();
        }
        prologProcessManager = getPrologProcessManager();
        // The manager is started before the listener is added, so the listener sees
        // default-process changes that happen after startup.
        prologProcessManager.startup();
        prologProcessManager.addListener(prologProcessManagerListener);

        iPrologBreakpointManager = new PrologBreakpointManager(DebugPlugin.getDefault());
        // Initialised against the debug plugin's breakpoint infrastructure; stop calls shutdown on
        // it.
        iPrologBreakpointManager.initialize();

        getProcessConsoleManager(); // Load here to add listener as soon as possible 

        startReferenceProjectMaintenance();

        // In a headless start no job is scheduled, so the UI-dependent setup done with this
        // instance, such as adapter registration, is skipped.
        if (PlatformUI.isWorkbenchRunning()){
            new InitializeAfterLoadJob(this).schedule();
        }
    }

    /**
     * Registers four listeners: the path variable listener, both preference listeners and the
     * project removal listener; stopReferenceProjectMaintenance removes exactly these four.
     */
    private void startReferenceProjectMaintenance(){
        ResourcesPlugin.getWorkspace().getPathVariableManager().addChangeListener(iPathVariableChangeListener);
        getPreferenceStore().addPropertyChangeListener(PATHS_PREFERENCE_CHANGE_LISTENER);
        getPreferenceStore().addPropertyChangeListener(PREFERENCE_CHANGE_LISTENER);
        ResourcesPlugin.getWorkspace().addResourceChangeListener(PROJECT_REMOVED_LISTENER, IResourceChangeEvent.POST_CHANGE);
    }

    /**
     * Each removal is wrapped on its own so that a failure, for example a workspace already shut
     * down, does not stop the remaining listeners from being removed.
     */
    private void stopReferenceProjectMaintenance(){
        try {
            getPreferenceStore().removePropertyChangeListener(PATHS_PREFERENCE_CHANGE_LISTENER);
        } catch(Exception e){
            assert Utils.unexpected();
        }
        try {
            getPreferenceStore().removePropertyChangeListener(PREFERENCE_CHANGE_LISTENER);
        } catch(Exception e){
            assert Utils.unexpected();
        }
        try {
            ResourcesPlugin.getWorkspace().getPathVariableManager().removeChangeListener(iPathVariableChangeListener);
        } catch(Exception e){
            assert Utils.unexpected();
        }
        try {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(PROJECT_REMOVED_LISTENER);
        } catch(Exception e){
            assert Utils.unexpected();
        }
    }

    /**
     * Always returns the shared default manager; processes run through any other manager do not
     * reach prologProcessManagerListener.
     */
    private PrologProcessManager getPrologProcessManager()
    {
        return PrologProcessManager.getDefault();
    }

    /**
     * Returns the delegating wrapper, not the current delegate, so the reference stays valid when
     * the default process changes.
     */
    public ICoverageProvider getCoverageProvider()
    {
        return coverageProvider;
    }

    public IProfileProvider getProfileProvider()
    {
        return profileProvider;
    }

    /**
     * The delegate is replaced before install runs, so install acts on the new delegate; profile
     * providers are handled the same way below.
     */
    public void setCoverageProvider(ICoverageProvider coverageProvider)
    {
        this.coverageProvider.setDelegateProvider(coverageProvider);
        this.coverageProvider.install();
    }

    public void setProfileProvider(IProfileProvider profileProvider)
    {
        this.profileProvider.setDelegateProvider(profileProvider);
        this.profileProvider.install();
    }

    /**
     * For every launch configuration type whose identifier starts with the bundle prefix, sets the
     * launch perspective for both the debug and run modes, passing null as the delegate. With
     * usePrologDebugPerspective fixed to true, the Prolog debug perspective id is the one chosen.
     */
    public void setLaunchPerspective() {
        ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfigurationType[] types = launchManager.getLaunchConfigurationTypes();
        final boolean usePrologDebugPerspective = true;
        final String id = usePrologDebugPerspective
                ? "se.melnenex.sicstus.perspective.id.prologDebug"
                    : "org.eclipse.debug.ui.DebugPerspective";
        Set<String> modes = new HashSet<String>(Arrays.asList("debug", "run"));
        ResourcesPlugin.getWorkspace();
        for (ILaunchConfigurationType type: types){
            if (type.getIdentifier().startsWith("se.melnenex.sicstus.")){
                if (usePrologDebugPerspective) {
                    DebugUITools.setLaunchPerspective(type, null, modes, id);
                } else {
                    DebugUITools.setLaunchPerspective(type, null, modes, id);
                }
            }
        }
    }

    /**
     * Returns the ProcessConsoleManager instance.
     * 
     * @return ProcessConsoleManager
     */
    public ProcessToplevelConsoleManager getProcessConsoleManager() {
        // Double-checked locking. It is correct only because the field is volatile. startup runs
        // before the instance becomes visible to any thread, because the field is assigned only
        // after startup has returned.
        if (fProcessConsoleManager == null) {
            // Both start and external callers may race here; the monitor ensures startup runs at
            // most once per manager instance.
            synchronized (this) {
                if (fProcessConsoleManager == null) {
                    ProcessToplevelConsoleManager manager = new ProcessToplevelConsoleManager();
                    manager.startup();
                    fProcessConsoleManager = manager;
                }
            }
        }
        return fProcessConsoleManager;
    }

    public void stop(BundleContext context) throws Exception
    {
        // Unregisters the same static factory instances that initializeUIAfterLoad registered.
        IAdapterManager adapterManager = Platform.getAdapterManager();
        adapterManager.unregisterAdapters(DEBUGUI_ADAPTER_FACTORY, PrologDebugTarget.class);
        adapterManager.unregisterAdapters(EDITOR_INPUT_ADAPTER_FACTORY, IEditorInput.class);

        // Listeners are removed before the managers shut down so that no workspace or preference
        // event reaches a half-stopped plugin.
        stopReferenceProjectMaintenance();

        if (iPrologBreakpointManager != null) {
            iPrologBreakpointManager.shutdown();
        }
        // Clearing the field means a later getProcessConsoleManager call would build and start a
        // new manager.
        if (fProcessConsoleManager != null) {
            fProcessConsoleManager.shutdown();
            fProcessConsoleManager = null;
        }
        // Non-null only in legacy startup mode, since otherwise start never assigns it.
        if (modelManager != null) {
            modelManager.shutdown();
        }
        if (prologProcessManager != null) {
            prologProcessManager.shutdown();
        }
        // Cleared before super.stop, so from here on getDefault() throws and getDefault(true)
        // returns null, including inside background jobs that are still running.
        plugin = null;

        if (Problem.TRACK_ERRORS) {
            Problem.reportErrors();
        }

        super.stop(context);
    }

    /**
     * Not volatile; written in start and stop and read by getDefault from any thread.
     */
    static private Plugin plugin;

    static public Plugin getDefault()
    {
        return getDefault(false);
    }

    /**
     * With nullIsOK true the caller gets null instead of an IllegalStateException when the plugin
     * is not running, e.g. getDefault(true) after stop returns null.
     */
    public static Plugin getDefault(boolean nullIsOK)
    {
        if (plugin == null && ! nullIsOK) {
            throw new IllegalStateException("plug-in has not yet been started or has already been shutdown");
        }
        return plugin;
    }

    public static String getUniqueIdentifier()
    {
        return ID_PLUGIN;
    }

    /**
     * Reads the symbolic name from the running bundle and asserts it matches ID_PLUGIN; it throws
     * through getDefault() when the plugin is not running.
     */
    public static String getPluginId(){
        String id = getDefault().getBundle().getSymbolicName();
        assert getUniqueIdentifier().equals(id): "These should be the same";
        // It is safer to use the run-time "id" in case
        // the bundle may be renamed/renumbered
        return id;
    }

    /**
     * Resolves the path inside this bundle; the $nl$ segment in ICONS_PATH is the platform's
     * locale substitution variable, and a path that does not exist yields null.
     */
    public static ImageDescriptor getImageDescriptor(String path)
    {
        return imageDescriptorFromPlugin(getUniqueIdentifier(), path);
    }
    

    /**
     * A path that does not resolve is logged and replaced by the standard missing-image
     * descriptor, so every declared key still resolves to a placeholder image instead of null.
     */
    private final static void declareRegistryImage(ImageRegistry reg, String key, String path) {
        assert key != null;
        assert path != null;
        ImageDescriptor desc = getImageDescriptor(path);
        if(desc == null) {
            PluginLog.logError(new StringBuilder("Missing image for \"").append(path).append("\"").toString());
            desc = ImageDescriptor.getMissingImageDescriptor();
        }
        reg.put(key, desc);
    }
    
    /**
     * Not final, but the other icon paths are concatenated from it during class initialisation, so
     * they keep the value it had then.
     */
    private static String ICONS_PATH = "$nl$/icons/full/";
    /**
     * Holds the same value as PATH_OBJECT; both point at the obj16 folder.
     */
    private static final String OBJECT = ICONS_PATH + "obj16/";
    
    public static final String IMG_PRED_PUB_OBJ = "IMG_PRED_PUB_OBJ";
    public static final String IMG_PRED_PRI_OBJ = "IMG_PRED_PRI_OBJ";

    public static final String ID_PROLOG_LAUNCH_CONFIGURATION_TYPE = "se.melnenex.sicstus.launching.launchConfigurationType1";
    /**
     * Built from the debug model id, giving the debug model identifier followed by
     * ".ATTR_PDA_PROGRAM".
     */
    public static final String ATTR_PROLOG_PROGRAM = ID_PROLOG_DEBUG_MODEL+".ATTR_PDA_PROGRAM";

    private static final String PATH_OBJECT_OVERLAY = ICONS_PATH + "ovr16/";
    private static final String PATH_OBJECT = ICONS_PATH + "obj16/";
    private static final String PATH_ELOCALTOOL = ICONS_PATH + "elcl16/";
    private static final String PATH_DLOCALTOOL = ICONS_PATH + "dlcl16/";
    
    public static final String IMG_ELCL_POP = "IMG_ELCL_POP";
    public static final String IMG_DLCL_POP = "IMG_DLCL_POP";
    public static final String IMG_ELCL_PUSH = "IMG_ELCL_PUSH";
    public static final String IMG_DLCL_PUSH = "IMG_DLCL_PUSH";
    public static final String IMG_ELCL_SORT_OUTLINE = "IMG_ELCL_SORT_OUTLINE";
    public static final String IMG_DLCL_SORT_OUTLINE = "IMG_DLCL_SORT_OUTLINE";
    
    public static final String IMG_ELCL_FILTER_NON_EXPORTED = "IMG_ELCL_FILTER_NON_EXPORTED";
    public static final String IMG_DLCL_FILTER_NON_EXPORTED = "IMG_DLCL_FILTER_NON_EXPORTED";

    public static final String IMG_OBJ_PORT_CALL = "IMG_OBJ_PORT_CALL";
    public static final String IMG_OBJ_PORT_EXIT = "IMG_OBJ_PORT_EXIT";
    public static final String IMG_OBJ_PORT_FAIL = "IMG_OBJ_PORT_FAIL";
    public static final String IMG_OBJ_PORT_REDO = "IMG_OBJ_PORT_REDO";
    public static final String IMG_OBJ_PORT_NONDET_EXIT = "IMG_OBJ_PORT_NONDET_EXIT";
    public static final String IMG_OBJ_PORT_EXCEPTION = "IMG_OBJ_PORT_EXCEPTION";
    public static final String IMG_OBJ_PORT_BLOCK = "IMG_OBJ_PORT_BLOCK";
    public static final String IMG_OBJ_PORT_UNBLOCK = "IMG_OBJ_PORT_UNBLOCK";

    public static final String IMG_OBJS_VARIABLE = "IMG_OBJS_VARIABLE";
    public static final String IMG_OBJS_HEURISTIC_VARIABLE = "IMG_OBJS_HEURISTIC_VARIABLE";

    public static final String IMG_OVR_OBJ_ENTRY = "IMG_OVR_OBJ_ENTRY";
    public static final String IMG_OVR_OBJ_ENTRY_DISABLED = "IMG_OVR_OBJ_ENTRY_DISABLED";
    public static final String IMG_OVR_OBJ_RECURSIVE = "IMG_OVR_OBJ_RECURSIVE";

    public static final String IMG_OVR_OBJ_WARNING = "IMG_OVR_OBJ_WARNING";
    public static final String IMG_OVR_OBJ_ERROR = "IMG_OVR_OBJ_ERROR";// E.g., error log
    
    public static final String IMG_OVR_INSTALLED = "IMG_OVR_INSTALLED";
    public static final String IMG_OVR_INSTALLED_DISABLED = "IMG_OVR_INSTALLED_DISABLED";

    /**
     * Unlike the IMG_ keys above, these hold full icon paths rather than registry keys; getImage
     * loads a path on its first request and then caches it under the path itself.
     */
    public static final String IMG_OBJS_INSTRUCTION_POINTER_CALL_TOP;
    public static final String IMG_OBJS_INSTRUCTION_POINTER_CALL;
    public static final String IMG_OBJS_INSTRUCTION_POINTER_EXIT_DET;
    public static final String IMG_OBJS_INSTRUCTION_POINTER_FAIL;
    public static final String IMG_OBJS_INSTRUCTION_POINTER_REDO;
    public static final String IMG_OBJS_INSTRUCTION_POINTER_EXIT_NONDET;
    public static final String IMG_OBJS_INSTRUCTION_POINTER_EXCEPTION;
    public static final String IMG_OBJS_INSTRUCTION_POINTER_BLOCK;
    public static final String IMG_OBJS_INSTRUCTION_POINTER_UNBLOCK;
    static {
        IMG_OBJS_INSTRUCTION_POINTER_CALL_TOP = OBJECT+"inst_ptr_top.png";
        IMG_OBJS_INSTRUCTION_POINTER_CALL = OBJECT+"inst_ptr.png";
        IMG_OBJS_INSTRUCTION_POINTER_EXIT_DET = OBJECT+"inst_ptr_exit_top.png";
        IMG_OBJS_INSTRUCTION_POINTER_FAIL = OBJECT+"inst_ptr_exit_top.png";
        IMG_OBJS_INSTRUCTION_POINTER_REDO = OBJECT+"inst_ptr_top.png";
        IMG_OBJS_INSTRUCTION_POINTER_EXIT_NONDET = OBJECT+"inst_ptr_exit_top.png";
        IMG_OBJS_INSTRUCTION_POINTER_EXCEPTION = OBJECT+"inst_ptr_exit_top.png";
        IMG_OBJS_INSTRUCTION_POINTER_BLOCK = OBJECT+"inst_ptr_top.png";
        IMG_OBJS_INSTRUCTION_POINTER_UNBLOCK = OBJECT+"inst_ptr_top.png";
    }

    /**
     * Called by AbstractUIPlugin the first time the image registry is requested; it maps each key
     * constant to a bundle path, so images are created only when first looked up.
     */
    protected void initializeImageRegistry(ImageRegistry reg) {
        declareRegistryImage(reg, IMG_PRED_PUB_OBJ, OBJECT+"pred_pub_obj.gif");
        declareRegistryImage(reg, IMG_PRED_PRI_OBJ, OBJECT+"pred_pri_obj.gif");
        
        declareRegistryImage(reg, IMG_ELCL_POP, PATH_ELOCALTOOL+"pop.gif");
        declareRegistryImage(reg, IMG_DLCL_POP, PATH_DLOCALTOOL+"pop.gif");
        declareRegistryImage(reg, IMG_ELCL_PUSH, PATH_ELOCALTOOL+"push.gif");
        declareRegistryImage(reg, IMG_DLCL_PUSH, PATH_DLOCALTOOL+"push.gif");
        declareRegistryImage(reg, IMG_ELCL_SORT_OUTLINE, PATH_ELOCALTOOL+"alphab_sort_co.gif");
        declareRegistryImage(reg, IMG_DLCL_SORT_OUTLINE, PATH_DLOCALTOOL+"alphab_sort_co.gif");
        declareRegistryImage(reg, IMG_ELCL_FILTER_NON_EXPORTED, PATH_ELOCALTOOL+"public_co.gif");
        declareRegistryImage(reg, IMG_DLCL_FILTER_NON_EXPORTED, PATH_DLOCALTOOL+"public_co.gif");

        // All eight port keys point at the same generic icon, so distinct keys currently render
        // identically.
        declareRegistryImage(reg, IMG_OBJ_PORT_CALL, PATH_OBJECT+"port_generic.gif");
        declareRegistryImage(reg, IMG_OBJ_PORT_EXIT, PATH_OBJECT+"port_generic.gif");
        declareRegistryImage(reg, IMG_OBJ_PORT_FAIL, PATH_OBJECT+"port_generic.gif");
        declareRegistryImage(reg, IMG_OBJ_PORT_REDO, PATH_OBJECT+"port_generic.gif");
        declareRegistryImage(reg, IMG_OBJ_PORT_NONDET_EXIT, PATH_OBJECT+"port_generic.gif");
        declareRegistryImage(reg, IMG_OBJ_PORT_EXCEPTION, PATH_OBJECT+"port_generic.gif");
        declareRegistryImage(reg, IMG_OBJ_PORT_BLOCK, PATH_OBJECT+"port_generic.gif");
        declareRegistryImage(reg, IMG_OBJ_PORT_UNBLOCK, PATH_OBJECT+"port_generic.gif");

        declareRegistryImage(reg, IMG_OBJS_VARIABLE, PATH_OBJECT+"genericvariable_obj.png");
        declareRegistryImage(reg, IMG_OBJS_HEURISTIC_VARIABLE, PATH_OBJECT+"heuristicvariable_obj.png");

        declareRegistryImage(reg, IMG_OVR_OBJ_ENTRY, PATH_OBJECT_OVERLAY+"entry_ovr.png");
        declareRegistryImage(reg, IMG_OVR_OBJ_RECURSIVE, PATH_OBJECT_OVERLAY+"recursive_co.gif");
        declareRegistryImage(reg, IMG_OVR_OBJ_ENTRY_DISABLED, PATH_OBJECT_OVERLAY+"entry_ovr_disabled.png");
        declareRegistryImage(reg, IMG_OVR_INSTALLED, PATH_OBJECT_OVERLAY+"installed_ovr.png");
        declareRegistryImage(reg, IMG_OVR_INSTALLED_DISABLED, PATH_OBJECT_OVERLAY+"installed_ovr_disabled.png");
        declareRegistryImage(reg, IMG_OVR_OBJ_WARNING, PATH_OBJECT_OVERLAY+"warning_co.gif");
        declareRegistryImage(reg, IMG_OVR_OBJ_ERROR, PATH_OBJECT_OVERLAY+"error_co.gif");
    }

    /**
     * A key already in the registry is returned directly; otherwise the key is treated as a
     * bundle-relative path, the image is created and stored under that key so later calls hit the
     * registry, which also disposes it when the plugin goes away.
     */
    public Image getImage(String key)
    {
        ImageRegistry imageRegistry = getImageRegistry();
        Image image = imageRegistry.get(key);
        if (image != null) {
            return image;
        }
        ImageDescriptor d = getImageDescriptor(key);
        image = d.createImage();   
        imageRegistry.put(key, image);
        return image;
    }

    /**
     * A null essentials object yields null; otherwise lookup goes through the essentials' key, as
     * a registry key or a path.
     */
    public Image getImage(PrologModelElementImageEssentials imageEssential) {
        if(imageEssential != null) {
            return getImage(imageEssential.getKey());
        }
        return null;
    }

    /**
     * The color registry is consulted only while the workbench runs; an unknown id or a headless
     * run returns defaultRBG unchanged.
     */
    public RGB findRGB(final String colorId, RGB defaultRBG){
        if (PlatformUI.isWorkbenchRunning()){
            ColorRegistry colorRegistry = getColorRegistry();
            RGB rgb = colorRegistry.getRGB(colorId);
            if (rgb != null){
                return rgb;
            }
        }
        return defaultRBG;
    }

    public ColorRegistry getColorRegistry(){
        return JFaceResources.getColorRegistry();
    }

    /**
     * Return the preference store for this plugin.
     * <p>
     * Only preferences specific to the SICStus Prolog plugin should be saved here.
     * </p>
     * @return the preference store for this plugin
     * 
     * @see #getCombinedPreferenceStore()
     */
    public IPreferenceStore getPreferenceStore()
    {
        return super.getPreferenceStore();
    }

    File getStateFile(IPath path) {
        // Resolves a relative path under the bundle's state location; the file itself is not
        // created.
        return getStateLocation().append(path).toFile();
    }
    File getStateFile(String filename) {
        return getStateFile(new Path(filename));
    }

    public void deleteStateFile(String fileName){
        // The boolean result of File.delete is ignored, so deleting a file that does not exist is
        // silently a no-op.
        getStateFile(fileName).delete();
    }

    /**
     * Save the memento to a file.
     * 
     * @return the outcome of the save
     */
    public IStatus saveMemento(XMLMemento memento, Path path)
    {
        // Writes the memento as UTF-8; closing the writer also closes the underlying stream. On an
        // IOException the error is logged, the possibly partial file is deleted and an ERROR
        // status naming the file is returned; otherwise the OK status is returned.
        File stateFile = getStateFile(path);
        FileOutputStream out;
        try {
            out = new FileOutputStream(stateFile);
            OutputStreamWriter writer = new OutputStreamWriter(out, "utf-8");
            try {
                memento.save(writer);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            PluginLog.logError(e);
            stateFile.delete();
            return new Status(IStatus.ERROR, getUniqueIdentifier(), "Could not save "+stateFile, e);
        }
        return Status.OK_STATUS;
    }

    /**
     * Reads UTF-8 from the state location and returns the parsed root, or null: a missing file is
     * expected and returns null without logging, while any other failure is logged first.
     */
    public XMLMemento readMemento(IPath path) {
        XMLMemento memento = null;
        try {
            File stateFile = getStateFile(path);
            FileInputStream in = new FileInputStream(stateFile);
            InputStreamReader inputStreamReader = null;
            try {
                inputStreamReader = new InputStreamReader(in, "utf-8");
                memento = XMLMemento.createReadRoot(inputStreamReader);
            } finally {
                inputStreamReader.close();
                in.close();
            }
        } catch(FileNotFoundException e) {
            memento = null;
        } catch(Exception e) {
            PluginLog.logError(e);
            memento = null;
        }
        return memento;
    }

    /**
     * Return the preference store for this plugin combined with predefined sources.
     * 
     * <p>
     * The {@link EditorsUI} and {@link PlatformUI} stores are also defined. SICStus plugin preferences are preferred over the
     * generic plugins, e.g., the ordering is {@link #getPreferenceStore()}, {@link EditorsUI#getPreferenceStore()},
     * {@link PlatformUI#getPreferenceStore()}.
     * </p>
     * 
     * @return the combined preference store
     */
    public IPreferenceStore getCombinedPreferenceStore()
    {
        // The fast path reads the volatile field once into a local so the null check and the
        // return refer to the same value.
        IPreferenceStore preferenceStore = iCombinedPreferenceStore;
        if (preferenceStore != null) {
            return preferenceStore;
        } else {
            // We (very likely) have to create it.
            return getCombinedPreferenceStoreSlowPath();
        }
    }

    /**
     * The chained store is built outside the lock and published only if no other thread got there
     * first, so every caller ends up sharing one instance and a losing candidate is simply
     * dropped. Store order decides lookup priority: this plugin first, then the editors store,
     * then the workbench store.
     */
    private IPreferenceStore getCombinedPreferenceStoreSlowPath()
    {
        // Order since we prefer our own values.
        IPreferenceStore[] stores = new IPreferenceStore[] {
                getPreferenceStore(),
                EditorsUI.getPreferenceStore(),
                PlatformUI.getPreferenceStore(),
        };
        final ChainedPreferenceStore tmp = new ChainedPreferenceStore(stores);
        synchronized (getLock()) {
            // check if a value has been created
            IPreferenceStore current = iCombinedPreferenceStore;
            if (current != null) {
                // A value has already been set -- keep it.
                return current;
            } else {
                iCombinedPreferenceStore = tmp;
                return tmp;
            }
        }
    }

    /**
     * <p>
     * Get the Prolog document provider.
     * </p>
     */
    public PrologDocumentProvider getDocumentProvider() {
        // Shares this instance's monitor with getWorkingCopyManager and the console manager
        // initialisation; the provider is created once and reused by all editors.
        synchronized (this) {
            if (fDocumentProvider == null) {
                fDocumentProvider = new PrologDocumentProvider();
            }
        }
        return fDocumentProvider;
    }

    public WorkingCopyManager getWorkingCopyManager()
    {
        synchronized (this) {
            // getDocumentProvider is called while this monitor is already held; Java monitors are
            // reentrant, so this does not block.
            if (workingCopyManager == null) {
                workingCopyManager = new WorkingCopyManager(getDocumentProvider());
            }
        }
        return workingCopyManager;
    }

    /**
     * Registers the adapter factories and the launch perspectives once the workbench has been loaded.
     */
    public void initializeUIAfterLoad(SubMonitor subMonitor) throws CoreException
    {
        // Registered here rather than in start because this runs once the workbench has loaded;
        // stop unregisters them.
        final IAdapterManager adapterManager = Platform.getAdapterManager();
        adapterManager.registerAdapters(DEBUGUI_ADAPTER_FACTORY, PrologDebugTarget.class);
        adapterManager.registerAdapters(EDITOR_INPUT_ADAPTER_FACTORY, IEditorInput.class);
        setLaunchPerspective();
        
        // stdio is true when a boolean system property is set or the language server preference is
        // "stdio"; socket is true only when stdio is false and the preference is "socket".
        boolean stdio = Boolean.getBoolean("SPIDER_LSP")
        		|| "stdio".equals(getDefault().getPreferenceStore().getString("P_START_LANGUAGE_SERVER"));
		boolean socket = !stdio
				&& "socket".equals(getDefault().getPreferenceStore().getString("P_START_LANGUAGE_SERVER"));
    }

    public IName getDefaultDefaultModuleContext(){
        // The user module name serves as the default module context.
        return Name.USER;
    }

    /**
     * A null or empty string is a no-op. Otherwise the path is made absolute, converted to a URI
     * and, if the workspace accepts it, stored as SP_LIBRARY_DIR; an invalid value is silently
     * skipped. Storing it fires iPathVariableChangeListener, which schedules the reference project
     * update.
     */
    protected void maybeUpdatePathVariable_LibraryPath(String libraryString) throws CoreException
    {
        if (libraryString == null || libraryString.isEmpty()) return;
        IPath libraryPath = new Path(libraryString).makeAbsolute();
        URI absoluteLibraryURI = URIUtil.toURI(libraryPath);
        IPathVariableManager pathVariableManager = ResourcesPlugin.getWorkspace().getPathVariableManager();
        IStatus status = pathVariableManager.validateValue(absoluteLibraryURI);
        if (!status.isOK()) return;
        pathVariableManager.setURIValue(Plugin.PATH_VARIABLE_SP_LIBRARY_DIR, absoluteLibraryURI);
    }

    /** Create a new reference project.
     * 
     * <p>
     * The created project links the Prolog library directory as its <code>library</code> folder.
     * </p>
     * 
     * @param projectName
     * @param parentMonitor
     */
    public static void createNewReferenceProject(String projectName, IProgressMonitor parentMonitor) throws CoreException {
        // Five units of work: create project, add filter, open, link library, add nature, each
        // taking one child monitor; worked counts the same five steps (after filter, open, link,
        // properties and nature) so the final invariant holds.
        int totalWork = 5;
        SubMonitor monitor = SubMonitor.convert(parentMonitor, "Creating reference project", totalWork);
        try {
            int worked = 0;
            monitor.subTask("Creating project");
            IProject project = ResourceUtils.createProject(projectName, monitor.newChild(1));
            // The link target is the path variable name, not an absolute path, so changing
            // SP_LIBRARY_DIR moves the link without touching the project.
            IPath location = new Path(Plugin.PATH_VARIABLE_SP_LIBRARY_DIR);
            
            {
                // Hide the .po files
                int typeMask = IResourceFilterDescription.EXCLUDE_ALL|IResourceFilterDescription.INHERITABLE|IResourceFilterDescription.FILES;
                // The filter excludes every file whose name matches the regular expression, and
                // INHERITABLE carries the rule into all subfolders of the linked library.
                FileInfoMatcherDescription matcherDescription = new FileInfoMatcherDescription("org.eclipse.core.resources.regexFilterMatcher", ".*\\.po$");
                int matchMask = 128;
                project.createFilter(typeMask , matcherDescription, matchMask, monitor.newChild(1));
            }
            
            ++worked;
            project.open(monitor.newChild(1));
            ++worked;
            
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IFolder libraryDir = project.getFolder("library");
            // force is fixed to false, so any non-OK status, warnings included, aborts creation;
            // the update path below tolerates warnings.
            IStatus status = workspace.validateLinkLocation(libraryDir, location);
            boolean force = false;
            if (!status.isOK() && !force) {
                assert Utils.happens();
                throw new CoreException(status);
            }
            libraryDir.createLink(location, IResource.NONE, monitor.newChild(1));
            ++worked;
            PrologModelManager prologModelManager = PrologModelManager.getPrologModelManager();
            // These are the same properties updateExistingReferenceProject later requires:
            // reference, indexed and not ignored; isEdit is false.
            boolean isEdit = false, isIgnored = false, isIndexed = true, isReference = true;
            PrologResourceProperties newProperties = PrologResourceProperties.create(isEdit, isIgnored, isIndexed, isReference);
            prologModelManager.setResourceProperties(project, newProperties);
            ++worked;
            // The nature is added last
            ResourceUtils.addNature(project, "se.melnenex.sicstus.ide.prologNature", monitor.newChild(1));
            ++worked;
            assert Utils.invariant(worked == totalWork);
        } finally {
            // done is called on the parent in every case, including when a step above throws.
            if(parentMonitor != null) {
                parentMonitor.done();
            }
        }
    }

    /**
     * Runs the creation as a workspace operation with no progress monitor and returns true on
     * success. A CoreException thrown by execute arrives wrapped in an InvocationTargetException
     * and, like an interruption, turns into a false result.
     */
    public static boolean createNewReferenceProject(final String projectName) {
        try {
            IProgressMonitor monitor = null;
            WorkspaceModifyOperation op = new WorkspaceModifyOperation(){
                @Override
                protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException {
                    createNewReferenceProject(projectName, monitor);
                } };
            op.run(monitor);
            return true;
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }
    }

    /**
     * Same wrapping as createNewReferenceProject: true on success, false when the update throws or
     * is interrupted.
     */
    public static boolean updateExistingReferenceProject(final IProject existingProject){
        try {
            IProgressMonitor monitor = null;
            WorkspaceModifyOperation op = new WorkspaceModifyOperation(){
                @Override
                protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException {
                    updateExistingReferenceProject(existingProject, monitor);
                } };
            op.run(monitor);
            return true;
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }
    }

    /**
     * Acts only when auto-create is enabled and uses the fixed project name "Prolog Reference".
     */
    private void maybeCreateReferenceProject(IPath libraryPath)
    {
        if (getPreferenceStore().getBoolean(PreferenceConstants.P_REFERENCE_PROJECT_AUTO_CREATE)){
            ensureReferenceProject(libraryPath, "Prolog Reference");
        }
    }

    /**
     * Entry point of MAYBE_UPDATE_REFERENCE_PROJECT_JOB; the auto-create preference is read at run
     * time, so a change to it before the job runs is honoured.
     */
    private void maybeEnsureReferenceProject() {
        if (getPreferenceStore().getBoolean(PreferenceConstants.P_REFERENCE_PROJECT_AUTO_CREATE)){
            tryCreateReferenceProject("Prolog Reference");
        }
    }

    /**
     * Returns false when there is no verified default install or it has no library directory;
     * otherwise passes the absolute library path to ensureReferenceProject and returns its result.
     */
    public boolean tryCreateReferenceProject(final String projectName) {
        IVMInstall verifiedDefaultVM = getVerifiedDefaultVM();
        if (verifiedDefaultVM != null){
            File libraryDir = verifiedDefaultVM.getLibraryDir();
            if (libraryDir != null){
                IPath libraryPath = new Path(libraryDir.getAbsolutePath());
                return ensureReferenceProject(libraryPath, projectName);
            } else {
                // No library dir
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * <p>
     * This method has some many preconditions that it really should be private.
     * </p>
     * @param libraryDir
     */
    public static boolean ensureReferenceProject(IPath libraryDir, final String projectName){
        // Returns false for a null path, a path that is not a directory or a directory that cannot
        // be read. It then finds accessible, non-ignored containers already located at the
        // library: with none, it creates or updates the named project; with exactly one inside the
        // named project, it updates; otherwise it returns false. Example: the library already
        // linked from another project's folder, with no named project present, gives one relevant
        // container and existingProject null, so the result is false.
        if (libraryDir == null) {
            assert Utils.tellme();
            return false;
        }
        File libraryPathFile = libraryDir.toFile();
        assert Utils.expect(libraryPathFile.isAbsolute());
        if (!libraryPathFile.isDirectory()){
            assert Utils.tellme();
            return false;
        }
        if (!libraryPathFile.canRead()){
            assert Utils.tellme();
            return false;
        }
        // normalize
        libraryDir = new Path(libraryPathFile.getAbsolutePath());
        URI libraryURI = URIUtil.toURI(libraryDir);
        IProject pdtReferenceProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        IProject existingProject = pdtReferenceProject.exists() ? pdtReferenceProject : null;
        // Finds every workspace container whose location resolves to the library, including linked
        // folders such as an existing library link.
        IContainer[] preExisting = ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(libraryURI);
        List<IContainer> relevant = new ArrayList<IContainer>(preExisting.length);
        for (IContainer container: preExisting){
            if (PrologModelManager.getPrologModelManager().isIgnored(container)) continue;
            if (!container.isAccessible()) continue;
            relevant.add(container);
        }
        if (relevant.size() > 0) {
            if (existingProject == null) {
                // The library is already linked from some other (accessible) resource
                assert Utils.tellme();
                return false;
            } else {
                if (relevant.size() != 1){
                    assert Utils.tellme();
                    return false;
                } else {
                    IProject preExistingProject = relevant.get(0).getProject();
                    if (!existingProject.equals(preExistingProject)){
                        assert Utils.tellme();
                        return false;
                    } else {
                        // TODO: Check that the preexisting are correctly set as reference
                        assert Utils.happens();
                    }
                }
            }
        }
        if (existingProject != null){
            return updateExistingReferenceProject(existingProject);
        } else {
            return createNewReferenceProject(projectName);
        }
    }

    /**
     * Five units of work, counted after: resolving the link target, the property checks, the
     * nature check, the link step and the refresh. It throws a CoreException when the project is
     * inaccessible, not marked as reference, not indexed, ignored, lacks the Prolog nature, has an
     * invalid link location or an unlinked library folder.
     */
    public static void updateExistingReferenceProject(IProject existingProject,
                                                      IProgressMonitor parentMonitor)
        throws CoreException
    {
        int totalWork = 5;
        SubMonitor monitor = SubMonitor.convert(parentMonitor, "Updating reference project", totalWork);
        try {
            int worked = 0;
            IPath location = new Path(Plugin.PATH_VARIABLE_SP_LIBRARY_DIR);
            ++worked;
            if (!existingProject.isAccessible()){
                assert !existingProject.isOpen() || Utils.tellme();
                String pluginId = Plugin.getUniqueIdentifier();
                Status cause = new Status(IStatus.ERROR, pluginId, "Existing reference project is not accessible");
                throw new CoreException(cause);
            }
            PrologModelManager prologModelManager = PrologModelManager.getPrologModelManager();
            if (!prologModelManager.isReferenceProject(existingProject)){
                assert Utils.happens();
                String pluginId = Plugin.getUniqueIdentifier();
                Status cause = new Status(IStatus.ERROR, pluginId, "Existing reference project is not marked as reference");
                throw new CoreException(cause);
            }
            if (!prologModelManager.isIndexed(existingProject)){
                assert Utils.tellme();
                String pluginId = Plugin.getUniqueIdentifier();
                Status cause = new Status(IStatus.ERROR, pluginId, "Existing reference project is not marked as indexed");
                throw new CoreException(cause);
            }
            if (prologModelManager.isIgnored(existingProject)){
                assert Utils.tellme();
                String pluginId = Plugin.getUniqueIdentifier();
                Status cause = new Status(IStatus.ERROR, pluginId, "Existing reference project is marked as ignored");
                throw new CoreException(cause);
            }
            ++worked;
            if (!existingProject.hasNature("se.melnenex.sicstus.ide.prologNature")){
                assert Utils.tellme();
                String pluginId = Plugin.getUniqueIdentifier();
                Status cause = new Status(IStatus.ERROR, pluginId, "Existing reference project is not a Prolog project");
                throw new CoreException(cause);
            }
            ++worked;
            IFolder libraryDir = existingProject.getFolder("library");
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            final IStatus status = workspace.validateLinkLocation(libraryDir, location);
            // A WARNING status passes here; an ERROR status, or any other non-OK severity, throws.
            if (!status.isOK() && !status.matches(IStatus.WARNING)) {
                assert Utils.tellme();
                throw new CoreException(status);
            }
            if (!libraryDir.isLinked()) {
                assert Utils.tellme();
                String pluginId = Plugin.getUniqueIdentifier();
                Status cause = new Status(IStatus.ERROR, pluginId, "Existing reference project has a library folder that is not linked");
                throw new CoreException(cause);
            }
            // getRawLocation returns the unresolved path, so a folder already linked through the
            // SP_LIBRARY_DIR variable is left alone, while one linked to a literal directory is
            // relinked through the variable with REPLACE.
            if (!location.equals(libraryDir.getRawLocation())){
                libraryDir.createLink(location, IResource.REPLACE, monitor.newChild(1));
                ++worked;
            } else {
                // Already linked to the right location
                ++worked;
                // Drops the unit that the relink would have used so the progress bar still reaches
                // its end.
                monitor.setWorkRemaining(totalWork - worked);
            }
            /* The linked resource is not always synchronized. */
            libraryDir.refreshLocal(IResource.DEPTH_INFINITE, monitor.newChild(1));
            ++worked;
            assert worked == totalWork;
        } finally {
            if(parentMonitor != null) {
                parentMonitor.done();
            }
        }
    }

    public static Shell getShell()
    {
        // Prefers the active window's shell, falls back to the first open window, and returns null
        // when no window exists; PlatformUI.getWorkbench throws if the workbench is not running.
        IWorkbenchWindow windwo = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (windwo == null){
            IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
            if (windows.length > 0){
                return windows[0].getShell();
            } else {
                return null;
            }
        } else {
            return windwo.getShell();
        }
    }

    /**
     * Does nothing when the install has no library directory. Otherwise it sets the "library" file
     * search path to that directory and then updates SP_LIBRARY_DIR, which in turn schedules the
     * reference project update through the path variable listener.
     */
    static private void ensurePathVariables(IVMInstall verifiedDefaultVM) throws CoreException {
        File libraryPath = verifiedDefaultVM.getLibraryDir();
        if (libraryPath != null){
            String absolutePath = libraryPath.getAbsolutePath();
            // This may trigger indexing of files
            PrologModelManager.getPrologModelManager().getFileSearchPathVariableManager()
                    .setPredefinedValues(Collections.singletonMap("library", new String[]{absolutePath}));
            getDefault().maybeUpdatePathVariable_LibraryPath(absolutePath);
        }
    }

    /**
     * Holder class, so the job is created on first access to JOB rather than when Plugin loads.
     * Scheduling a job that is already waiting adds no second run, so bursts of install changes
     * collapse into one notification.
     */
    private static final class VM_CHANGE_LISTENERS_JOB_HOLDER {
        private static final Job JOB;
        static {
            Job job = new Job("Notifying Prolog Install Listeners"){
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    Throwable err = null;
                    try {
                        assert PluginLog.logInfo("VM Change Listeners Job started");
                        // Listeners run on the job's worker thread, not the UI thread.
                        getDefault().runVerifiedDefaultVMChangedListeners();
                        return Status.OK_STATUS;
                    } finally {
                        assert PluginLog.logInfo("VM Change Listeners Job exited"+(err != null ? " (with error)" : ""));
                    }
                }};
            job.setPriority(Job.BUILD);
            // The job is passed to the indexer's rule setup before it is ever scheduled.
            PrologIndexerJob.setIndexingRule(job);
            boolean debug = false;
            // The assignment inside the assert runs only with assertions enabled, so debug becomes
            // true only then and the job stays a user-visible, non-system job.
            assert (debug = true) && Utils.ignore(true);
            if (!debug){
                // Only visible to the user when assertions are enabled
                job.setSystem(true);
            }
            JOB = job;
        }
    }

    /**
     * With newWay fixed to true, a run only schedules the path variable job and then the listener
     * job, each of which re-reads the verified default install when it runs.
     */
    private static final class VERIFIED_DEFAULT_VM_CHANGED_JOB_HOLDER {
        private static final Job JOB;
        static {
            Job job = new Job("Processing Prolog Install Information"){
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    Throwable err = null;
                    try {
                        assert PluginLog.logInfo("VM Changed Job started");
                        IVMInstall verifiedDefaultVM = getDefault().getVerifiedDefaultVM();
                        boolean newWay = true;
                        if (newWay){
                            ENSURE_PATH_VARIABLES_JOB_HOLDER.JOB.schedule();
                            VM_CHANGE_LISTENERS_JOB_HOLDER.JOB.schedule();
                        } else {
                            if (verifiedDefaultVM != null){
                                try {
                                    ensurePathVariables(verifiedDefaultVM);
                                } catch (CoreException e) {
                                    err = e;
                                    PluginLog.logError(e);
                                    return e.getStatus();
                                }
                            }
                            getDefault().runVerifiedDefaultVMChangedListeners();
                        }
                        return Status.OK_STATUS;
                    } finally {
                        assert PluginLog.logInfo("VM Changed Job exited"+(err != null ? " (with error)" : ""));
                    }
                }};
            job.setPriority(Job.BUILD);
            PrologIndexerJob.setIndexingRule(job);
            boolean debug = false;
            assert (debug = true) && Utils.ignore(true);
            if (!debug){
                // Only visible to the user when assertions are enabled
                job.setSystem(true);
            }
            JOB = job;
        }
    }

    /**
     * Re-reads the verified default install when it runs, so it uses the latest one even if
     * several changes happened before it started; no default install means no change. A
     * CoreException is logged and returned as the job's status.
     */
    private static final class ENSURE_PATH_VARIABLES_JOB_HOLDER {
        private static final Job JOB;
        static {
            Job job = new Job("Processing Prolog Paths Information"){
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    Throwable err = null;
                    try {
                        assert PluginLog.logInfo("VM Paths Job started");
                        IVMInstall verifiedDefaultVM = getDefault().getVerifiedDefaultVM();
                        if (verifiedDefaultVM != null){
                            try {
                                ensurePathVariables(verifiedDefaultVM);
                            } catch (CoreException e) {
                                err = e;
                                PluginLog.logError(e);
                                return e.getStatus();
                            }
                        }
                        return Status.OK_STATUS;
                    } finally {
                        assert PluginLog.logInfo("VM Paths Job exited"+(err != null ? " (with error)" : ""));
                    }
                }};
            job.setPriority(Job.BUILD);
            PrologIndexerJob.setIndexingRule(job);
            boolean debug = false;
            assert (debug = true) && Utils.ignore(true);
            if (!debug){
                // Only visible to the user when assertions are enabled
                job.setSystem(true);
            }
            JOB = job;
        }
    }

    /**
     * An explicitly set value wins, then a cached effective value. Otherwise the effective
     * installs are computed outside the lock and published only if neither field was set
     * meanwhile; a result from another thread is returned instead, so all callers see one value.
     */
    public VMInstalls getVerifiedVMs(){
        VMInstalls rval;
        VMInstalls effectiveVMInstalls;
        synchronized(getLock()){
            rval = iVMInstalls;
            effectiveVMInstalls = iEffectiveVMInstalls;
        }
        if (rval == null) {
            synchronized(getLock()){
                // Rechecked under the lock because another thread may have published a value since
                // the unlocked snapshot above.
                if (iVMInstalls != null) return iVMInstalls;
                if (iEffectiveVMInstalls != null) return iEffectiveVMInstalls;
            }
            final VMInstalls effectiveInstalls = VMInstallsUtils.getEffectiveVMInstalls();
            assert effectiveInstalls != null;
            synchronized(getLock()){
                if (iVMInstalls != null) return iVMInstalls;
                if (iEffectiveVMInstalls != null) return iEffectiveVMInstalls;
                iEffectiveVMInstalls = effectiveInstalls;
            }
            return effectiveInstalls;
        } else {
            return rval;
        }
    }

    /**
     * Swaps the value and captures the old ones under the lock, then reacts outside it so the
     * scheduling does not hold iLock. iEffectiveVMInstalls is kept, so setting null makes
     * getVerifiedVMs fall back to it.
     */
    public void setVerifiedVMs(VMInstalls updatedVMs)
    {
        VMInstalls old;
        VMInstalls oldEffective;
        synchronized (getLock()) {
            old = iVMInstalls;
            oldEffective = iEffectiveVMInstalls;
            iVMInstalls = updatedVMs;
        }
        verifiedVMsChanged(old, oldEffective, updatedVMs);
    }

    /**
     * Startup, where no previous value existed, and a change equivalent to the previous explicit
     * or effective value count as not visible and only refresh path variables. A visible change
     * schedules the combined job, which also notifies listeners. Example: a new default install
     * with the same version, name, locations and flags as the old one is equivalent, so listeners
     * are not notified.
     */
    private void verifiedVMsChanged(VMInstalls oldVMs, VMInstalls oldEffective, VMInstalls updatedVMs)
    {
        assert oldVMs != updatedVMs || Utils.tellme();
        assert oldVMs == null || updatedVMs == null || oldVMs.getDefaultVM() != updatedVMs.getDefaultVM() || Utils.happens();
        boolean visibleChange = true;
        boolean avoid_notify = true;
        if (avoid_notify && oldVMs == null && oldEffective == null){
            // Set on startup
            assert Utils.happens();
            visibleChange = false;
        } else if (avoid_notify && equivalent(oldVMs != null ? oldVMs : oldEffective, updatedVMs)){
            // NOP
            assert Utils.happens();
            visibleChange = false;
        }
        if (visibleChange){
            boolean newWay = false;
            if (newWay){
                ENSURE_PATH_VARIABLES_JOB_HOLDER.JOB.schedule();
                VM_CHANGE_LISTENERS_JOB_HOLDER.JOB.schedule();
            } else {
                VERIFIED_DEFAULT_VM_CHANGED_JOB_HOLDER.JOB.schedule();
            }
        } else {
            ENSURE_PATH_VARIABLES_JOB_HOLDER.JOB.schedule();
        }
    }

    /**
     * Only the default installs are compared, so adding or removing a non-default install counts
     * as equivalent.
     */
    private boolean equivalent(VMInstalls oldInstalls, VMInstalls newInstalls)
    {
        if (oldInstalls == newInstalls) return true;
        if (oldInstalls == null || newInstalls == null) return false;
        IVMInstall oldDefault = oldInstalls.getDefaultVM();
        IVMInstall newDefault = newInstalls.getDefaultVM();
        boolean defaultEquivalent =  equivalent(oldDefault, newDefault);
        if (defaultEquivalent){
            assert Utils.happens();
            return true;
        } else {
            assert Utils.happens();
            return false;
        }
    }

    /**
     * Identical or equal installs match immediately; one null side does not match. Otherwise
     * version, name, absolute install location, absolute library directory and the three status
     * flags must all agree, e.g. two separate objects describing the same directory and version
     * are equivalent.
     */
    private boolean equivalent(IVMInstall oldInstall, IVMInstall newInstall)
    {
        if (oldInstall == newInstall) return true;
        if (oldInstall == null || newInstall == null) return false;
        if (oldInstall.equals(newInstall)) return true;
        String oldInstallLocation = absolutePathOrNull(oldInstall.getInstallLocation());
        String oldLibraryDir = absolutePathOrNull(oldInstall.getLibraryDir());
        IVersion oldVersion = oldInstall.getVersion();
        String oldName = oldInstall.getName();

        String newInstallLocation = absolutePathOrNull(newInstall.getInstallLocation());
        String newLibraryDir = absolutePathOrNull(newInstall.getLibraryDir());
        IVersion newVersion = newInstall.getVersion();
        String newName = newInstall.getName();
        if (Utils.eq(oldVersion, newVersion) &&
                Utils.eq(oldName, newName) &&
                Utils.eq(oldInstallLocation, newInstallLocation) &&
                Utils.eq(oldLibraryDir, newLibraryDir) &&
                Utils.eq(oldInstall.isBad(), newInstall.isBad()) &&
                Utils.eq(oldInstall.isTrusted(), newInstall.isTrusted()) &&
                Utils.eq(oldInstall.isVerified(), newInstall.isVerified())
                ){
            return true;
        } else {
            return false;
        }
    }

    private String absolutePathOrNull(File file)
    {
        if (file != null){
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Name of the workspace path variable that the reference project's library link goes through.
     */
    public final static String PATH_VARIABLE_SP_LIBRARY_DIR = "SP_LIBRARY_DIR";

    /**
     * Creating or changing SP_LIBRARY_DIR schedules the reference project update; deleting it does
     * nothing, and changes to other variables are ignored.
     */
    private final IPathVariableChangeListener iPathVariableChangeListener = new IPathVariableChangeListener() {

        @Override
        public void pathVariableChanged(IPathVariableChangeEvent event) {
            if (PATH_VARIABLE_SP_LIBRARY_DIR.equals(event.getVariableName())){
                assert Utils.noop();
                switch(event.getType()){
                case IPathVariableChangeEvent.VARIABLE_CREATED:
                case IPathVariableChangeEvent.VARIABLE_CHANGED:
                    MAYBE_UPDATE_REFERENCE_PROJECT_JOB.schedule();
                    break;
                case IPathVariableChangeEvent.VARIABLE_DELETED:
                    // TODO: indicate problems
                    assert Utils.noop();
                    break;
                default:
                    assert Utils.unexpected();
                    break;
                }
            }
        }
    };

    /**
     * new String yields a distinct object, unlike an interned literal that other code could also
     * lock on.
     */
    private final Object iLock = new String("Plugin lock");

    /**
     * Runs as a system job at BUILD priority; getDefault() throws IllegalStateException if it runs
     * after stop, and that fails the run.
     */
    static final Job MAYBE_UPDATE_REFERENCE_PROJECT_JOB;
    static {
        Job job = new Job("Update Prolog Reference Project"){
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                getDefault().maybeEnsureReferenceProject();
                return Status.OK_STATUS;
            }
        };
        job.setPriority(Job.BUILD);
        job.setSystem(true);
        MAYBE_UPDATE_REFERENCE_PROJECT_JOB = job;
    }

    /**
     * IDENTITY mode compares listeners with ==, so adding the same listener twice keeps one entry.
     */
    private final ListenerList iVerifiedDefaultVMChangedListeners = new ListenerList(ListenerList.IDENTITY);

    public void addVerifiedDefaultVMChangedListener(IVerifiedVMsChangedListener listener){
        iVerifiedDefaultVMChangedListeners.add(listener);
    }

    public void removeVerifiedDefaultVMChangedListener(IVerifiedVMsChangedListener listener){
        iVerifiedDefaultVMChangedListeners.remove(listener);
    }

    /**
     * Iterates over a snapshot array, so listeners added or removed during notification do not
     * affect this pass; each runs under SafeRunner, so a failing listener is logged and the rest
     * still run.
     */
    private void runVerifiedDefaultVMChangedListeners(){
        Object[] listeners = iVerifiedDefaultVMChangedListeners.getListeners();
        for(final Object listener: listeners){
            SafeRunner.run(new ISafeRunnable(){
                @Override
                public void run() throws Exception {
                    ((IVerifiedVMsChangedListener)listener).run();
                }
                @Override
                public void handleException(Throwable e) {
                    PluginLog.logError(e);
                }});
        }
    }

    public static interface IVerifiedVMsChangedListener{
        void run();
    }

    /**
     * Null when no installs are known; otherwise whatever default the installs report, which may
     * itself be null.
     */
    public IVMInstall getVerifiedDefaultVM(){
        VMInstalls verifiedVMs = getVerifiedVMs();
        if (verifiedVMs != null){
            return verifiedVMs.getDefaultVM();
        } else {
            return null;
        }
    }

    private Object getLock()
    {
        return iLock;
    }

    public void saveVMsToPreferences(VMInstalls vmsInstalls)
    {
        // Uses the fixed install list and default path keys of this plugin's store.
        saveVMsToPreferences(vmsInstalls, getPreferenceStore(), "P_SICSTUS_INSTALLS", "P_SICSTUS_PATH");
    }

    public void saveVMsToPreferences(VMInstalls vmsInstalls,
                                     final IPreferenceStore preferenceStore,
                                     final String preferenceName,
                                     final String defaultPathPreferenceName)
    {
        // A null serialisation leaves both preferences untouched. The default install is captured
        // here, before any thread switch, so the UI thread writes the same snapshot.
        final String s = VMInstallsUtils.createList(vmsInstalls);
        final IVMInstall defaultVM = vmsInstalls.getDefaultVM();
        if (s == null){
            return;
        }
        // Expected for typical use
        if (Display.getCurrent() != null){
            // On the UI thread the write happens directly; from any other thread syncExec blocks
            // the caller until the UI thread has written it.
            saveVMsToPreferences(preferenceStore, preferenceName, s, defaultPathPreferenceName, defaultVM);
        } else {
            // Not called from the UI thread
            PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable(){
                @Override
                public void run()
                {
                    saveVMsToPreferences(preferenceStore, preferenceName, s, defaultPathPreferenceName, defaultVM);
                }});
        }
    }

    private void saveVMsToPreferences(IPreferenceStore preferenceStore,
                                      String preferenceName,
                                      String vmsInstallsText,
                                      String defaultPathPreferenceName,
                                      IVMInstall defaultVM)
    {
        // Writes the list first, then the default path: an empty string when there is no default
        // install, and nothing when defaultPathPreferenceName is null.
        preferenceStore.setValue(preferenceName, vmsInstallsText);
        if (defaultPathPreferenceName != null){
            if (defaultVM == null){
                preferenceStore.setValue(defaultPathPreferenceName, "");
            } else {
                preferenceStore.setValue(defaultPathPreferenceName, defaultVM.getInstallLocation().getAbsolutePath());
            }
        }
    }

}
