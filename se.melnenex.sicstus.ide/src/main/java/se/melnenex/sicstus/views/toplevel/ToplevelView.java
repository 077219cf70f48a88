/*
 * Hosts a Prolog toplevel console inside an Eclipse view. A SourceViewer shows the split document
 * of the attached Toplevel, and key presses, history, completion and toolbar commands are routed
 * to that Toplevel. The view holds at most one Toplevel at a time. attachToplevel and
 * detachToplevel keep the viewer document, the split-document listener, the scroll handler and the
 * status and property listeners in step, and a console-manager listener swaps toplevels as
 * consoles come and go. With no live Prolog process, the run-in-process methods claim the shared
 * auto-start token and launch or reset a toplevel, then hand the token to a launch listener whose
 * done callback releases it. Command handlers are created lazily by getAdapter, and a static
 * most-recently-used list lets getDefault pick the view to use in a page.
 */
package se.melnenex.sicstus.views.toplevel;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetectorExtension;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetectorExtension2;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.internal.texteditor.CompoundEditExitStrategy;
import org.eclipse.ui.internal.texteditor.HippieCompletionEngine;
import org.eclipse.ui.internal.texteditor.ICompoundEditListener;
import org.eclipse.ui.texteditor.FindReplaceAction;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.IUpdate;

import se.melnenex.sicstus.core.CreateTermUtils;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.editor.CommandOpenPredicate;
import se.melnenex.sicstus.editor.PrologCompletionProcessor;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.epl.org.eclipse.debug.internal.ui.views.console.ProcessToplevelConsoleManager;
import org.eclipse.ui.console.actions.TextViewerAction;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.launching.IPrologProcess;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.toplevel.ISplitDocument;
import se.melnenex.sicstus.ui.toplevel.IToplevelConsole;
import se.melnenex.sicstus.ui.toplevel.SplitDocumentProtector;
import se.melnenex.sicstus.ui.utils.SPIDERUIJob;
import se.melnenex.sicstus.utils.TokenHolder;
import se.melnenex.sicstus.utils.TokenHolder.Token;
import se.melnenex.sicstus.utils.Utils;

/**
 * The Prolog Toplevel View
 */
public class ToplevelView extends ViewPart implements IAdaptable,
		Toplevel.IStatusListener {
    
    private static final boolean BUILD=true;
    
    /**
     * Common shape of the per-view command handlers that getAdapter hands out; run carries out the
     * command against the owning view.
     */
    public static interface ToplevelViewCommandHandler {
        static interface IModelListener {
            void changed(ToplevelViewCommandHandler handler);
        }
        
        void run();
    }
    
    /**
     * The empty sub-interfaces serve only as keys: getAdapterInternal compares the requested class
     * against each one and returns the matching handler, created on first request.
     */
    public static interface INewToplevelCommandHandler extends ToplevelViewCommandHandler {
    }

    public static interface IInterruptToplevelCommandHandler extends ToplevelViewCommandHandler {
    }

    public static interface IBacktraceToplevelCommandHandler extends ToplevelViewCommandHandler {
    }

    public static interface INativeStackToplevelCommandHandler extends ToplevelViewCommandHandler {
    }

    public static interface IChangeDirectoryToplevelCommandHandler extends ToplevelViewCommandHandler {
    }

    public static interface IClearCommandHandler extends ToplevelViewCommandHandler {
    }

    public static interface ITopLevelContentAssistHandler extends ToplevelViewCommandHandler {
    }

    public static interface IOpenPredicateCommandHandler extends ToplevelViewCommandHandler {
    }

    /**
     * Adds toggle state to the handler. isHardWrap reports the effective mode, and changed
     * refreshes the toolbar element; changed is called from updateToolbarCommands and from both
     * property listeners.
     */
    public static interface IHardWrapCommandHandler extends ToplevelViewCommandHandler {
	public boolean isHardWrap();
	public void changed();
    }
    
    public static interface ILineStartCommandHandler extends ToplevelViewCommandHandler {
    }

    public static interface ILineEndCommandHandler extends ToplevelViewCommandHandler {
    }
    
    public static interface IRestartToplevelCommandHandler extends ToplevelViewCommandHandler {
    }

    /**
     * isScrollLock reports the toggle that scrollHandler consults before revealing new output.
     */
    public static interface IScrollLockCommandHandler extends ToplevelViewCommandHandler {
	public boolean isScrollLock();
    }

    public static interface IHistoryPreviousHandler extends ToplevelViewCommandHandler {
    }
    public static interface IHistoryNextHandler extends ToplevelViewCommandHandler {
    }
    public static interface IHippieCompletionCommandHandler extends ToplevelViewCommandHandler {
    }

    public static final boolean USE_AUTOSTART_UI_JOB = true;

    /**
     * Plugin preference store captured in the constructor. It is read for the auto-start and
     * hard-wrap settings and is watched by preferencesPropertyChangeListener from init until
     * dispose.
     */
    private final IPreferenceStore preferenceStore;

    private static final boolean USE_AUTO_START_TOKEN = true;

    /**
     * One static holder shared by every view, so launches started from any view compete for the
     * same token. Each path that claims a token must either release it or pass it on: to
     * SPIDERUIJobExtension, then to doLaunchInProcessInUIThread, then to the launch listener's
     * done.
     */
    public static final TokenHolder AUTO_START_TOKEN_HOLDER = new TokenHolder();
    /**
     * UI-thread job scheduled after a token has been claimed. It checks again for a live process,
     * since one may have appeared while the claim was waiting, and runs the runner if it finds
     * one. Otherwise it asks the prompter and launches. It owns initialToken from construction and
     * releases it unless ownership moves on to doLaunchInProcessInUIThread.
     */
    private static final class SPIDERUIJobExtension extends SPIDERUIJob
    {
        private final IBooleanPrompter launchPrompter;
        private final Token initialToken;
        private final IPrologProcessRunner processRunner;
        private final Toplevel toplevel;
        private final boolean allowRemote;
        private final ToplevelView view;

        private SPIDERUIJobExtension(String name,
                final IBooleanPrompter launchPrompter, final Token initialToken,
                final IPrologProcessRunner processRunner,
                final Toplevel toplevel, boolean allowRemote,
                final ToplevelView view)
        {
            super(name);
            // Shares AUTOSTART_RULE with the auto-start jobs, so this job never runs at the same
            // time as them or as another instance of itself.
            setRule(AUTOSTART_RULE);
            this.launchPrompter = launchPrompter;
            this.initialToken = initialToken;
            this.processRunner = processRunner;
            this.toplevel = toplevel;
            this.allowRemote = allowRemote;
            this.view = view;
        }

        @Override
        public
        IStatus runInUIThread(IProgressMonitor monitor)
        {
            Token token = initialToken;
            try {
                // Passes the view's current toplevel as the default. A remote one is dropped when
                // allowRemote is false; failing that, non-terminated consoles are tried first and
                // terminated ones second.
                Toplevel toplevel =view.
                        tryEnsureAttachedToExistingSuitableToplevelInUIThread(allowRemote, view, view.getToplevel());

                assert Utils.invariant(toplevel==null || !toplevel.isRemote() || allowRemote );

                IPrologProcess prologProcess = view.getNonTerminatedPrologProcessInUIThread( toplevel );
                boolean done;
                if (prologProcess != null) {
                    processRunner.run(prologProcess);
                    done = true;
                } else {
                    done = false;
                }
                if ( ! done ) {
                    IWorkbenchPartSite site = view.getSite();
                    // A site without a part is treated as a disposed view. No prompt is shown
                    // then, and the token is released in the finally block.
                    boolean isDisposed = (site==null) || (site.getPart()==null);
                    boolean doLaunch = !isDisposed && launchPrompter.prompt(site.getShell());
                    if ( doLaunch ) {
                        try {
                            // Clearing the local token before the call hands ownership to
                            // doLaunchInProcessInUIThread, which releases it on its own failure
                            // path or through the launch listener. The finally block below
                            // therefore releases nothing, even if the launch throws.
                            Token passedToken = token;
                            token = null; // doLaunch will release
                            // Passes the toplevel captured when the job was built, not the one
                            // just looked up. A non-null toplevel is reset; a null one leads to a
                            // fresh launch through runOnView.
                            doLaunchInProcessInUIThread(processRunner, view, this.toplevel, passedToken);
                        } catch ( CoreException e ) {
                            PluginLog.logError(e);
                        }
                    }
                } else {
                    assert Utils.noop();
                }
            } finally {
                // Releases the token on every path that did not hand it to the launch: a process
                // was found, the prompt was declined, the view was disposed, or an unchecked
                // exception was thrown.
                if ( token != null ) {
                    token.release();
                    token = null;
                }
            }
            return Status.OK_STATUS;
        }
    }
    /**
     * Conflicts with and contains only itself. The job manager therefore runs jobs carrying this
     * rule one at a time, and the rule orders no other jobs.
     */
    public static final ISchedulingRule AUTOSTART_RULE = new ISchedulingRule() {
        @Override
        public
        boolean isConflicting(ISchedulingRule rule)
        {
            if ( rule == this ) {
                return true;
            } else {
                return false;
            }
        }
        
        @Override
        public
        boolean contains(ISchedulingRule rule)
        {
            if ( rule == this ) {
                return true;
            } else {
                return false;
            }
        }
    };
    /**
     * Background variant of the auto-start. run blocks its worker thread in syncExec until
     * autoStartJobInUIThread has finished on the UI thread. As a system job it stays out of the
     * progress UI.
     */
    private final class AutoStartJob extends Job
    {
        private AutoStartJob(String name) {
            super(name);
            setSystem(true);
            setPriority(Job.LONG);
            setRule(AUTOSTART_RULE);
        }
    
        @Override
        public
        IStatus run(final IProgressMonitor monitor)
        {
            PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable(){
                @Override
                public
                void run()
                {
                    autoStartJobInUIThread(monitor);
                }
            });
            return Status.OK_STATUS;
        }
    }
    /**
     * Asks whether a launch should go ahead. It is called on the UI thread with the view's shell,
     * and a false answer makes the caller release the token without launching.
     */
    public interface IBooleanPrompter
    {
        public static final IBooleanPrompter ALWAYS_TRUE = new IBooleanPrompter() {
            @Override
            public
            boolean prompt(Shell shell)
            {
                return true;
            }};

        public
        boolean prompt(Shell shell);
    }
    /**
     * UI-job variant of the auto-start, used by iAutoStartJob. It has the same system flag, LONG
     * priority and AUTOSTART_RULE as AutoStartJob, but runs directly on the UI thread.
     */
    private final class AutoStartUIJob extends SPIDERUIJob
    {
        private AutoStartUIJob(String name)
        {
            super(name);
            setSystem(true);
            setPriority(LONG);
            setRule(AUTOSTART_RULE);
        }

        @Override
        public
        IStatus runInUIThread(final IProgressMonitor monitor)
        {
            return autoStartJobInUIThread(monitor);
        }
    }

    /**
     * Does nothing unless the P_TOPLEVEL_AUTO_START preference is set. When it is set, the method
     * runs in a process with remote toplevels excluded: it either attaches to a suitable local
     * toplevel or starts the launch path with an always-true prompter. A CoreException is only
     * logged and the job still reports OK, so a failed auto-start never shows up as a job failure.
     */
    private IStatus autoStartJobInUIThread(final IProgressMonitor monitor)
    {
        assert Utils.invariant(Display.getCurrent()!=null): "Must be called from UI thread";
        final boolean autoStart = getPreferenceStore().
                getBoolean(PreferenceConstants.P_TOPLEVEL_AUTO_START);
        if ( autoStart ) {
            boolean allowRemote = false;

            try {
                // The log call sits inside an assert statement, so it runs only when assertions
                // are enabled.
                assert PluginLog.logInfo("Attempting to auto-start Prolog process");
                runInProcessInUIThread(allowRemote);
            } catch (CoreException e) {
                PluginLog.logError(e);
            }
        }
        return Status.OK_STATUS;
    }

    /**
     * A single job instance per view. It is scheduled from createPartControl when nothing could be
     * attached, and again by iVerifiedVMListener.
     */
    private final Job iAutoStartJob = new AutoStartUIJob("Auto-start Prolog top-level"); // NB system job
    /**
     * Registered only when createPartControl found no toplevel to attach. Each change of the
     * verified default VM schedules the auto-start again, and dispose unregisters the listener.
     */
    private final Plugin.IVerifiedVMsChangedListener iVerifiedVMListener = new Plugin.IVerifiedVMsChangedListener() {
        @Override
        public
        void run()
        {
            iAutoStartJob.schedule();
        }
    };

    /**
     * View extension ID. createPartControl asserts that the site uses it, and both the MRU lookup
     * and the secondary-ID scan compare view references against it.
     */
    public static final String ID = "se.melnenex.sicstus.views.id.toplevel"; //$NON-NLS-1$
    
    /**
     * Command names accepted by doCommand. COMMAND_SEND_INPUT_PARAM_AS_CR_KEY is the map key whose
     * value "true" tells sendText that the input came from the Enter key.
     */
    public static final String COMMAND_SEND_INPUT = "COMMAND_SEND_INPUT";
    public static final String COMMAND_SEND_INPUT_PARAM_AS_CR_KEY = "COMMAND_SEND_INPUT_PARAM_AS_CR_KEY";
    public static final String COMMAND_HISTORY_PREVIOUS = "COMMAND_HISTORY_PREVIOUS";
    public static final String COMMAND_HISTORY_NEXT = "COMMAND_HISTORY_NEXT";


    /**
     * When true, SWT.WRAP is added to the viewer style. With false, long lines scroll horizontally
     * instead of wrapping.
     */
    private static boolean doWrap = false; 

    /**
     * Views in most-recently-used order, most recent at the head. partUsed moves a view to the
     * head and partClosed removes it. Every access synchronizes on the list itself.
     */
    private static final LinkedList<ToplevelView> mruToplevelViews
            = new LinkedList<ToplevelView>();

    /**
     * Highest secondary-ID number handed out so far. It is shared by all views and updated only
     * under the ToplevelView.class lock in newSecondaryId.
     */
    private static int secondaryIDCounter = 0;

    /**
     * Work to run once a live Prolog process exists. The run-in-process methods call it either
     * immediately or later from the launch listener on the UI thread.
     */
    public interface IPrologProcessRunner
    {
        public void run(IPrologProcess prologProcess);
    }

    /**
     * Global action handlers registered with the view's action bars, keyed by action ID. They are
     * looked up to refresh FIND on text changes and the selection actions on selection changes.
     */
    protected Map<String, IAction> fGlobalActions = new HashMap<String, IAction>();
    /**
     * IDs of the actions whose enablement depends on the selection: cut, copy and paste, added by
     * createActions.
     */
    protected ArrayList<String> fSelectionActions = new ArrayList<String>();

    /**
     * Built on first request by getFindReplaceTarget and then kept for the life of the view.
     */
    private IFindReplaceTarget _findReplaceTarget;

    /**
     * Each handler field stays null until getAdapter first asks for that interface. It is then
     * created under synchronized(this) and reused for later requests.
     */
    private IClearCommandHandler iClearCommandHandler;
    private ITopLevelContentAssistHandler iTopLevelContentAssistHandler;
    private INewToplevelCommandHandler iNewToplevelCommandHandler;
    private IInterruptToplevelCommandHandler iInterruptToplevelCommandHandler;
    private IBacktraceToplevelCommandHandler iBacktraceToplevelCommandHandler;
    private INativeStackToplevelCommandHandler iNativeStackToplevelCommandHandler;
    private IChangeDirectoryToplevelCommandHandler iChangeDirectoryToplevelCommandHandler;
    private IRestartToplevelCommandHandler iRestartToplevelCommandHandler;
    private IScrollLockCommandHandler iScrollLockCommandHandler;
    private IHardWrapCommandHandler iHardWrapCommandHandler;
    private IHistoryNextHandler iHistoryNextHandler;
    private IHistoryPreviousHandler iHistoryPreviousHandler;
    private IHippieCompletionCommandHandler iHippieCompletionCommandHandler;
    private IOpenPredicateCommandHandler iOpenPredicateCommandHandler;
    private ILineStartCommandHandler iLineStartCommandHandler;
    private ILineEndCommandHandler iLineEndCommandHandler;

    /**
     * The attached toplevel, or null. It changes only through attachToplevel and detachToplevel,
     * which keep it in step with iSplitDocument.
     */
    private Toplevel iToplevel;
    private SourceViewer iSourceViewer;
    /**
     * The attached toplevel's split document. It is non-null exactly while iToplevel is non-null,
     * which detachToplevel relies on when it removes splitListener.
     */
    private ISplitDocument iSplitDocument;
    /**
     * Attached to the viewer together with the split document in attachSplitDocument, and detached
     * from it in detachToplevel.
     */
    private final SplitDocumentProtector protector = new SplitDocumentProtector();

    /**
     * When true, new output does not reveal the user area. Toggled by the scroll-lock handler.
     */
    private boolean scrollLock;

    /**
     * Registered with the attached toplevel. With selectEnd, the caret is moved to the end even
     * under scroll lock. Without it, and unless scroll lock is on, the view only reveals
     * getUserStart and leaves the selection alone. Integer.MAX_VALUE serves as an offset beyond
     * any document end.
     */
    private final Toplevel.IScrollHandler scrollHandler = new Toplevel.IScrollHandler() {
        public void scroll(boolean selectEnd) {
            if (selectEnd || !isScrollLock()) {
                if (getSplitDocument() != null) {
                    SourceViewer viewer = getSourceViewer();
                    if (viewer != null) {
                        if (selectEnd) {
                            viewer.setSelection(
                                                new TextSelection(
                                                                  Integer.MAX_VALUE,
                                                                  0), true);
                        } else {
                            viewer.revealRange(getSplitDocument()
                                    .getUserStart(), 0);
                        }
                    }
                }
            }
        }
    };
    /**
     * Repositions a caret that sits at the user start when the split document changes.
     * aboutToChange records the selection and user start; hasChanged compares them with the
     * post-change selection and moves the caret only when needed. Both methods ignore events from
     * any other split document.
     */
    private final ISplitDocument.IListener splitListener = new ISplitDocument.IListener() {
	Point oldSelectedRange;
	int oldUserStart;
	@Override
	public void aboutToChange(ISplitDocument doc) {
	    if ( doc == getSplitDocument() ) {
		oldSelectedRange = getSelectedRange();
		// oldUserStart is recorded only when a selection exists; hasChanged returns at once while
		// oldSelectedRange is null.
		if ( oldSelectedRange != null ) {
		    oldUserStart = doc.getUserStart();
		}
	    }
	}
	@Override
	public void hasChanged(ISplitDocument doc, int where, int oldResultLength,
			int oldUserLength) {
	    if ( doc == getSplitDocument() &&
		 oldSelectedRange != null ) {
		int oldSelectionStart = oldSelectedRange.x;
		int oldSelectionEnd = oldSelectionStart + oldSelectedRange.y;
		// Leaves the selection alone unless the old range reached the old user start, that is,
		// oldSelectionStart <= oldUserStart <= oldSelectionEnd. For example, a selection from 30
		// to 35 with the user start at 40 returns here.
		if ( oldUserStart < oldSelectionStart ||
		     oldSelectionEnd < oldUserStart )
		    return;
		Point postRange = getSelectedRange();
		int postSelectionStart = postRange.x;
		int postSelectionEnd = postSelectionStart + postRange.y;
		int newSelectionStart = postSelectionStart;
		int newSelectionEnd = postSelectionEnd;


		// Only an empty caret exactly at the old user start is moved. For any other range the new
		// values equal postRange and nothing is set below. Example: the caret was at 40, the old
		// user start; after the change getCharCount(2) is 55 and getCharCount(1) is 3. The caret
		// then goes to 58 if bit 1 of where is set, and to 55 otherwise.
		if ( (oldSelectionStart == oldUserStart) &&
		     (oldSelectionStart == oldSelectionEnd) ) {
		    int newUserStart = doc.getCharCount(2);
		    if ( (where & 1) != 0) {
			// before
			int newUserLength = doc.getCharCount(1);
			newSelectionStart = newUserStart + newUserLength;
			newSelectionEnd = newSelectionStart;
		    } else {
			// after
			newSelectionStart = newUserStart;
			newSelectionEnd = newSelectionStart;
		    }
		}

		// Sets the range only when it actually differs from what the viewer already has after the
		// change.
		if ( (newSelectionStart != postSelectionStart) ||
		     (newSelectionEnd != postSelectionEnd)) {
		    getSourceViewer().setSelectedRange(newSelectionStart,
			    newSelectionEnd - newSelectionStart);
		}
	    }
	}
	    // Returns null once the viewer has been cleared, for example during dispose.
	    private Point getSelectedRange() {
		ITextViewer viewer = getSourceViewer();
		if ( viewer != null )
		    return viewer.getSelectedRange();
		else
		    return null;
	    }
    };

    /**
     * Empty document shown while no split document is attached. It is created on first use and
     * reused afterwards.
     */
    private Document dummyDocument;
    /**
     * Set in addPartListener; removed from the page and cleared in dispose.
     */
    private IPartListener2 partListener;

    /**
     * The constructor.
     */
    public ToplevelView() {
        // Only captures the preference store. Widgets, listeners and toplevel attachment wait for
        // init and createPartControl.
        preferenceStore = Plugin.getDefault().getPreferenceStore();
    }
	  
	  /**
	   * Try to return a model offset (offset in the document) from the widget offset
	   * 
	   * If the widget doesn't support this, the assumption is made that the widget
	   * shows the document from the beginning
	   * 
	   * @param widgetOffset offset of the element in the widget (editing space)
	   * @return offset in the document
         * @see ITextViewerExtension5#widgetOffset2ModelOffset(int)
	   */
	  protected final static int widgetOffset2ModelOffset (final ISourceViewer viewer, final int widgetOffset) {
	    // Example without ITextViewerExtension5: a visible region at offset 100 and widget offset
	    // 5 give model offset 105.
	    int retVal = widgetOffset;
	    
	    if (viewer instanceof ITextViewerExtension5) {
	      ITextViewerExtension5 extension = (ITextViewerExtension5) viewer;
	      retVal = extension.widgetOffset2ModelOffset(widgetOffset);
	      
	    } else {
	      IRegion visible = viewer.getVisibleRegion();
	      retVal = widgetOffset + visible.getOffset();

	    }
	    return retVal;
	  }
	  
	  /**
	   * Try to return an offset in the widget from the offset in the document
	   * 
	   * If the widget doesn't support this, the assumption is made that the widget
	   * shows the document from the beginning
	   * 
	   * @param modelOffset offset of the element in the document
	   * @return offset in the widget (editing space)
         * @see ITextViewerExtension5#modelOffset2WidgetOffset(int)
	   */
	  protected final static int modelOffset2WidgetOffset (final ISourceViewer viewer, final int modelOffset) {
	    // Without the extension, offsets outside the visible region map to -1. With visible offset
	    // 100 and length 50, model offset 105 gives 5, 150 gives 50 because the end is inclusive,
	    // and 151 or 90 give -1.
	    int retVal = modelOffset;
	    
	    if (viewer instanceof ITextViewerExtension5) {
	      ITextViewerExtension5 extension = (ITextViewerExtension5) viewer;
	      retVal = extension.modelOffset2WidgetOffset(modelOffset);
	      
	    } else {
	      IRegion visible = viewer.getVisibleRegion();
	      retVal = modelOffset - visible.getOffset();
              if ( !((retVal >= 0) && (visible.getLength() >= retVal)) )
                  retVal = -1;

	    }
	    
	    return retVal;
	  }
	  
    /**
     * Local launch, the same as runOnView(view, false).
     */
    static ILaunch runOnView(ToplevelView view) throws CoreException {
        return runOnView(view, false);
    }

    static ILaunch runOnView(ToplevelView view, boolean remoteAttach)
            throws CoreException {
        // A null configuration means no launch configuration could be built. The view, if one is
        // given, shows the reason before the exception is thrown.
        ILaunchConfiguration configuration = Toplevel.newLaunchConfiguration();
        if (configuration == null) {
            if (view != null) {
                view.setContentDescription("Error while launching toplevel. Check the path to Prolog in the preferences.");
            }
            throw new CoreException(new Status(Status.ERROR, Plugin.getPluginId(), "Error while launching toplevel"));
        }
        // All changes go to a working copy and reach the stored configuration only through doSave
        // below.
        ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();
        wc.setAttribute("ATTR_ATTACH_TOPLEVEL", true);
        // Only local launches get a working directory, and only when
        // Toplevel.defaultWorkingDirectory names an existing directory. Any exception while
        // checking counts as not a directory.
        if ( ! remoteAttach ) {
            IPath localFileSystemPath = Toplevel.defaultWorkingDirectory();
            if (localFileSystemPath != null) {
                boolean isDirectory;
                try {
                    isDirectory = localFileSystemPath.toFile().isDirectory();
                } catch ( Exception e ) {
                    isDirectory = false;
                }
                if ( isDirectory )
                    wc.setAttribute("ATTR_WORKING_DIRECTORY", localFileSystemPath.toOSString());
                else
                    assert Utils.unexpected();
            } else {
                assert Utils.noop(); // uninteresting
            }
        }
        wc.setAttribute("REMOTE_ATTACH", remoteAttach);
        
        // doSave returns the saved configuration, and that is the one launched. The launch runs in
        // debug mode with no progress monitor and with build false, so no workspace build happens
        // first.
        configuration = wc.doSave();
	    ILaunch launch = configuration.launch(ILaunchManager.DEBUG_MODE, null, false);
	    return launch;
    }

    /** NOTE: May return null */
    private static ToplevelView findMRUToplevelView(IWorkbenchPage page)
    {
        boolean viewFoundInPage = false;

        final ToplevelView[] views;
        // Copies the list under its lock, so the loop below can call into the workbench without
        // holding the lock and without racing partUsed or partClosed.
        synchronized (mruToplevelViews) {
            views = mruToplevelViews.toArray(new ToplevelView[mruToplevelViews.size()]);
        }

        /* Try most-recently used toplevel in this page first */
        for (ToplevelView view : views) {
            // The first view in MRU order that belongs to this page is returned.
            if ( page.equals(view.getSite().getPage()) ) {
                return view;
            }
        }

        if ( ! viewFoundInPage ) {
            // Fallback for views not in the MRU list: returns the first reference in the page with
            // this view ID. getView(true) may restore the view to get its part.
            IViewReference[] viewReferences = page.getViewReferences();
            for (int j=0;j<viewReferences.length;j++) {
                IViewReference curr = viewReferences[j];
                if ( ID.equals(curr.getId()) &&
                     page.equals(curr.getPage()) ) {
                    ToplevelView view = (ToplevelView) curr.getView(true);
                    if (view != null)
                        return view;
                }
            }
        }
        return null;
    }

	  /* (non-Javadoc)
	   * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	   */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
	    // Delegates to getAdapterInternal and casts the result to the requested type.
	    return adapter.cast(getAdapterInternal(adapter));
	    }
	/**
	 * Matches the requested class exactly, not by subtype, so a request for
	 * ToplevelViewCommandHandler itself falls through to super. Each handler is created once per
	 * view under synchronized(this) and returned on every later request.
	 */
	private Object getAdapterInternal(Class required) {
	    if (IFindReplaceTarget.class.equals(required)) {
		return getFindReplaceTarget();
	    } else if (Widget.class.equals(required)) {
		// With assertions enabled this branch fails; without them it returns the viewer's text
		// widget.
		assert false : "Unexpected call to getAdapter(Widget)";
		return getSourceViewer().getTextWidget();
	    } else if ( IHardWrapCommandHandler.class.equals(required)) {
                synchronized (this) {
                    if ( iHardWrapCommandHandler == null ) {
                        iHardWrapCommandHandler = new IHardWrapCommandHandler() {
                            @Override
                            public void run() {
                                // Flips the effective mode: the toplevel's mode if one is
                                // attached, otherwise the preference.
                                setHardWrap(!isHardWrap());
                            }
                            @Override
                            public boolean isHardWrap() {
                                return ToplevelView.this.isHardWrap();
                            }
                            @Override
                            public void changed() {
                                refreshHardWrapCommandElement();
                            }
                        };
                    }
                }
                return iHardWrapCommandHandler;
	    } else if ( IScrollLockCommandHandler.class.equals(required)) {
                synchronized (this) {
                    if ( iScrollLockCommandHandler == null ) {
                        iScrollLockCommandHandler = new IScrollLockCommandHandler() {
                            @Override
                            public void run() {
                                setScrollLock(!isScrollLock());
                            }
                            @Override
                            public boolean isScrollLock() {
                                return ToplevelView.this.isScrollLock();
                            }
                        };
                    }
                    return iScrollLockCommandHandler;
                }
	    } else if ( IClearCommandHandler.class.equals(required)) {
                synchronized (this) {
                    if ( iClearCommandHandler == null ) {
                        iClearCommandHandler = new IClearCommandHandler() {
                            @Override
                            public void run() {
                                // Delegates to the split document's clear(6). Without an attached
                                // split document, nothing happens.
                                if ( getSplitDocument() != null )
                                    getSplitDocument().clear(6);
                            }
                        };
                    }
                    return iClearCommandHandler;
                }
	    } else if ( ITopLevelContentAssistHandler.class.equals(required) ) {
                synchronized (this) {
                    if ( iTopLevelContentAssistHandler == null ) {
                        iTopLevelContentAssistHandler = new ITopLevelContentAssistHandler() {
                            @Override
                            public void run() {
                                assert Utils.noop();
                                final SourceViewer fOperationTarget = getSourceViewer();
                                if (fOperationTarget != null) {
                                    // display stays null when the shell is gone.
                                    // BusyIndicator.showWhile then uses the current thread's
                                    // display, or runs the operation without feedback if there is
                                    // none.
                                    Display display = null;
                                    IWorkbenchPartSite site = getSite();
                                    assert Utils.expect(site!=null);
                                    if (site != null) {
                                        Shell shell = site.getShell();
                                        if (shell != null && !shell.isDisposed())
                                            display = shell.getDisplay();
                                    }
                                    BusyIndicator.showWhile(display, new Runnable() {
                                                public void run() {
                                                    fOperationTarget.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
                                                }
                                            });
                                }
                            }
                        };
                    }
                    return iTopLevelContentAssistHandler;
                }
            } else if ( IOpenPredicateCommandHandler.class.equals(required) ) {
                synchronized (this) {
                    if ( iOpenPredicateCommandHandler == null ) {
                        iOpenPredicateCommandHandler = new IOpenPredicateCommandHandler() {
                            @Override
                            public void run() {
                                final Shell shell = getSite().getShell();
                                final IActionBars actionBars = getViewSite().getActionBars();
                                // Uses the active Prolog editor's model. It is null when the
                                // active editor is not a PrologEditor or its model fails to load,
                                // and CommandOpenPredicate receives that null as it is.
                                PrologLoadUnitModel model = getActiveEditorModel();
                                CommandOpenPredicate.execute(shell, actionBars, model);
                            }
                        };
                    }
                    return iOpenPredicateCommandHandler;
                }
	    } else if ( INewToplevelCommandHandler.class.equals(required) ) {
                synchronized (this) {
                    if ( iNewToplevelCommandHandler == null ) {
                        iNewToplevelCommandHandler = new INewToplevelCommandHandler() {
                            @Override
                            public void run() {
                                try {
                                    // Opens another instance of this view with a fresh secondary
                                    // ID, activates it and launches a new toplevel into it. Any
                                    // failure is only logged.
                                    IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                                    IViewPart view = page.showView(getSite().getId(),
                                                                   ToplevelView.newSecondaryId(),
                                                                   IWorkbenchPage.VIEW_ACTIVATE);
                                    ToplevelView.runOnView((ToplevelView)view);
                                } catch (Exception e) {
                                    PluginLog.logError(e);
                                }
                            }
                        };
                    }
                }
                return iNewToplevelCommandHandler;
            } else if ( IInterruptToplevelCommandHandler.class.equals(required) ) {
                synchronized (this) {
                    if ( iInterruptToplevelCommandHandler == null ) {
                        iInterruptToplevelCommandHandler = new IInterruptToplevelCommandHandler() {
                            @Override
                            public void run() {
                                final Toplevel tl = getToplevel();
                                if ( tl != null ) {
                                    tl.interrupt();
                                }
                            }
                        };
                    }
                    return iInterruptToplevelCommandHandler;
                }
            } else if ( IBacktraceToplevelCommandHandler.class.equals(required) ) {
                synchronized (this) {
                    if ( iBacktraceToplevelCommandHandler == null ) {
                        iBacktraceToplevelCommandHandler = new IBacktraceToplevelCommandHandler() {
                            @Override
                            public void run() {
                                final Toplevel tl = getToplevel();
                                if ( tl != null ) {
                                    tl.backtrace();
                                }
                            }
                        };
                    }
                }
                return iBacktraceToplevelCommandHandler;
            } else if ( INativeStackToplevelCommandHandler.class.equals(required) ) {
                synchronized (this) {
                    if ( iNativeStackToplevelCommandHandler == null ) {
                        iNativeStackToplevelCommandHandler = new INativeStackToplevelCommandHandler() {
                            @Override
                            public void run() {
                                final Toplevel tl = getToplevel();
                                if ( tl != null ) {
                                    // maxDepth -1 and excludeInternals false are passed to
                                    // Toplevel.nativeStack unchanged.
                                    int maxDepth = -1;
                                    boolean excludeInternals = false;
                                    tl.nativeStack(maxDepth, excludeInternals);
                                }
                            }
                        };
                    }
                    return iNativeStackToplevelCommandHandler;
                }
            } else if ( IChangeDirectoryToplevelCommandHandler.class.equals(required) ) {
                synchronized (this) {
                    if ( iChangeDirectoryToplevelCommandHandler == null ) {
                        iChangeDirectoryToplevelCommandHandler = new IChangeDirectoryToplevelCommandHandler() {

                            @Override
                            public void run() {
                                final Toplevel tl = getToplevel();
                                if ( tl != null ) {
                                    // The directory dialog is shown only when the toplevel has a
                                    // Prolog process; without one, nothing happens.
                                    final IPrologProcess process = tl.getPrologProcess();
                                    final IPath currentWD = tl.getWorkingDirectory();
                                    if ( process != null ) {
                                        String path = null;
                                        assert Utils.expect(Display.getCurrent()!=null);
                                        Shell shell = getSite().getShell();
                                        final DirectoryDialog dialog = new DirectoryDialog(shell, SWT.SHEET);
                                        dialog.setMessage("Select a working directory for the Prolog process");

                                        // The dialog starts in the default working directory if
                                        // there is one, otherwise in the toplevel's current one,
                                        // otherwise in no particular folder.
                                        String defaultWD = null;
                                        boolean foo = true;
                                        if ( foo ) {
                                            IPath defaultWDPath = Toplevel.defaultWorkingDirectory();
                                            if ( defaultWDPath != null )
                                                defaultWD = defaultWDPath.toOSString();
                                        }
                                        if ( defaultWD == null )
                                            defaultWD = (currentWD != null) ? currentWD.toOSString() : null;

                                        dialog.setFilterPath(defaultWD);
                                        String res = dialog.open();

                                        // A cancelled dialog returns null and nothing is sent.
                                        // Otherwise the chosen folder is made absolute.
                                        if( res != null )
                                            path = (new Path(res)).makeAbsolute().toString();

		if(path != null) {
		// Builds a ':' term with module prolog around a $unix_cd call whose arguments are a fresh
		// variable and the path. The term is written portably and sent to the process as a goal.
		ITerm goal = CreateTermUtils.t(":", CreateTermUtils.t("prolog"), CreateTermUtils.t("$unix_cd", CreateTermUtils.v(),CreateTermUtils.t(path)));
		String goalString = Writer.writePortably(goal, true);
		process.sendGoal(goalString);
	}

                                    }
                                }
                            }
                        };
                    }
                    return iChangeDirectoryToplevelCommandHandler;
                }
            } else if ( IRestartToplevelCommandHandler.class.equals(required) ) {
                synchronized (this) {
                    if ( iRestartToplevelCommandHandler == null ) {
                        iRestartToplevelCommandHandler = new IRestartToplevelCommandHandler() {
                            @Override
                            public void run() {
                                // An attached toplevel is reset in place; with none attached, a
                                // fresh one is launched into this view.
                                Toplevel tl = getToplevel();
                                if ( tl != null ) {
                                    tl.reset();
                                } else {
                                    try {
                                        runOnView(ToplevelView.this);
                                    } catch (Exception e) {
                                        PluginLog.logError(e);
                                    }

                                }
                            }
                        };
                    }
                    return iRestartToplevelCommandHandler;
                }
            } else if ( IHistoryPreviousHandler.class.equals(required) ) {
                synchronized (this) {
                    if ( iHistoryPreviousHandler == null ) {
                        iHistoryPreviousHandler = new IHistoryPreviousHandler() {
                            @Override
                            public void run() {
                                doCommand(COMMAND_HISTORY_PREVIOUS);
                            }
                        };
                    }
                    return iHistoryPreviousHandler;
                }
            } else if ( IHistoryNextHandler.class.equals(required) ) {
                synchronized (this) {
                    if ( iHistoryNextHandler == null ) {
                        iHistoryNextHandler = new IHistoryNextHandler() {
                            @Override
                            public void run() {
                                doCommand(COMMAND_HISTORY_NEXT);
                            }
                        };
                    }
                    return iHistoryNextHandler;
                }
            } else if ( IHippieCompletionCommandHandler.class.equals(required) ) {
                synchronized (this) {
                    if ( iHippieCompletionCommandHandler == null ) {
                        // The hippie completion command ID is handed to the handler's
                        // CompoundEditExitStrategy.
                        iHippieCompletionCommandHandler = new HippieCompletionCommandHandlerImplementation(ITextEditorActionDefinitionIds.HIPPIE_COMPLETION);
                    }
                    return iHippieCompletionCommandHandler;
                }
            } else if ( ILineStartCommandHandler.class.equals(required) ) {
                synchronized (this) {
                    if ( iLineStartCommandHandler == null ) {
                        iLineStartCommandHandler = new LineStartCommandHandlerImplementation();
                    }
                    return iLineStartCommandHandler;
                }
            } else if ( ILineEndCommandHandler.class.equals(required) ) {
                synchronized (this) {
                    if ( iLineEndCommandHandler == null ) {
                        iLineEndCommandHandler = new LineEndCommandHandlerImplementation();
                    }
                    return iLineEndCommandHandler;
                }
            }
			
			return super.getAdapter(required);
	}

    /**
     * The attached toplevel's mode takes priority. With none attached, the P_TOPLEVEL_HARD_WRAP
     * preference is reported.
     */
    protected boolean isHardWrap() {
	Toplevel tl = getToplevel();
	if ( tl != null )
	    return tl.isHardWrap();
	else
	    return getPreferenceStore().getBoolean("P_TOPLEVEL_HARD_WRAP");
    }

    /**
     * With a toplevel attached, reWrap changes its mode. Without one, nothing is stored and only
     * the toolbar element is refreshed, so the toggle goes back to showing the preference.
     */
    protected void setHardWrap(boolean on) {
	Toplevel tl = getToplevel();
	if ( tl != null )
	    tl.reWrap(on);
	else
	    refreshHardWrapCommandElement();
    }
    
    /**
     * Activates and un-minimizes the window, then shows this same instance by its view ID and
     * secondary ID with VIEW_ACTIVATE. A PartInitException is only logged.
     */
    public void bringToFront() {
       Shell shell = getSite().getShell();
       shell.setActive();
       shell.setMinimized(false);
       boolean useShowView = true;
       IWorkbenchPage activePage = getSite().getWorkbenchWindow().getActivePage();
       if (useShowView) {
           IViewPart view = this;
           IViewSite site = view.getViewSite();
           try {
               int mode = IWorkbenchPage.VIEW_ACTIVATE;
               activePage.showView(site.getId(), site.getSecondaryId(), mode);
           } catch (PartInitException e) {
               PluginLog.logError(e);
           }
       } else
           activePage.activate(this);
    }

    /**
     * Defers bringToFront to the UI thread. asyncExec on a disposed display throws SWTException,
     * which is logged only if the display is still alive. The queued runnable checks for disposal
     * again before acting.
     */
    public void bringToFrontAsync() {
       final Display display = getSite().getWorkbenchWindow().getWorkbench().getDisplay();
       try {
           display.asyncExec(new Runnable() {
               @Override
               public void run() {
                   if ( ! display.isDisposed() ) {
                       bringToFront();
                   }
               }
           });
       } catch (SWTException e) {
           if ( ! display.isDisposed() ) {
               PluginLog.logError(e);
           }
       }
    }

    public void setTabTitle(String title) {
       setPartName(title);
    }

    /**
     * Throws a CoreException unless a toplevel with a non-terminated process is attached;
     * otherwise it forwards the goal text to that toplevel.
     */
    public void sendGoal(String goal) throws CoreException {
       final boolean isRunning;
       final Toplevel topLevel = getToplevel();
       isRunning = topLevel != null &&
               topLevel.getPrologProcess() != null &&
               !topLevel.getPrologProcess().isTerminated();
       if (!isRunning) {
           throw new CoreException(new Status(Status.ERROR, Plugin.getPluginId(), "Prolog is not running"));
       }
       topLevel.sendGoal(goal);
    }

    /**
     * Reads under the same lock that getAdapter uses to create the handler. A null result means no
     * caller has asked for the hard-wrap handler yet.
     */
    private IHardWrapCommandHandler getHardWrapCommandHandler() {
	synchronized (this) {
	    return iHardWrapCommandHandler;
	}
    }

    /**
     * This is a callback that will allow us to create the viewer and initialize
     * it.
     */
    @Override
	public void createPartControl(Composite parent) {
	  // Builds the viewer first, then actions, listeners and the menu, and only then attaches a
	  // toplevel. attachSplitDocument and the attach paths need the viewer to exist.
	  assert ID.equals(getSite().getId());
	  Composite composite = new Composite(parent, SWT.BORDER);
	  composite.setLayout(new FillLayout());
      // The style flags are added with +, which equals | here because the bits do not overlap.
      setSourceViewer(new SourceViewer(composite, null, SWT.V_SCROLL + SWT.H_SCROLL +
                                       (doWrap? SWT.WRAP: 0)));
      SourceViewer sourceViewer = getSourceViewer();
        ToplevelSourceViewerConfiguration sourceViewerConfiguration = new ToplevelSourceViewerConfiguration(
                Plugin.getDefault().getCombinedPreferenceStore());
        // Installs completion, hover and hyperlink support from ToplevelSourceViewerConfiguration
        // before any document is set.
        sourceViewer.configure(sourceViewerConfiguration);
        sourceViewer.getTextWidget().setFont(JFaceResources.getTextFont());
        assert getSite().getSelectionProvider() == null;
      // Makes the viewer the site's selection provider, which createContextMenu registers against.
      getSite().setSelectionProvider(sourceViewer);

      createActions(sourceViewer);

      sourceViewer.getSelectionProvider().addSelectionChangedListener(selectionChangedListener);
      sourceViewer.addTextListener(textListener);
      IContextService contextService = getSite().getService(IContextService.class);
      // Activates the toplevel key-binding context for this part, so commands bound in that
      // context are enabled while the view is active.
      contextService.activateContext("se.melnenex.sicstus.editor.context.id.toplevel");
      createContextMenu(sourceViewer);

      boolean foo=false;
      assert Utils.noop();
      assert Utils.noop();

      // A plain Enter, with no modifiers and not already vetoed by an earlier listener, sends the
      // input instead of inserting a newline; setting doit to false keeps the widget from handling
      // the key. An Enter with any modifier reaches the widget normally.
      sourceViewer.appendVerifyKeyListener(new VerifyKeyListener() {
              @Override
                  public void verifyKey(VerifyEvent event) {
                  if ( (event.character == SWT.CR) && (event.stateMask == 0) && event.doit ) {
                      HashMap<String, String> map = new HashMap<String, String>();
                      map.put(COMMAND_SEND_INPUT_PARAM_AS_CR_KEY, "true");
                      doCommand(COMMAND_SEND_INPUT, map);
                      event.doit = false;
                  }
              }});

      // No toplevel is attached yet, so this shows the empty, read-only document.
      attachSplitDocument();

        // added attaches only when this view is the active part, so a new console is not pulled
        // into every open toplevel view. removed reacts only to this view's own toplevel and
        // defers the swap to the UI thread.
        consoleManagerListener = new ProcessToplevelConsoleManager.IConsoleManager.IConsoleManagerListener() {
            @Override
            public void added(IToplevelConsole c) {
                IWorkbenchPart activePart = getSite().getPage().getActivePart();
                if (  ToplevelView.this != activePart ) {
                    return;
                }
                tryAttachToplevel(c);
            }
            @Override
            public void removed(final IToplevelConsole c) {
                if (
                    (c instanceof Toplevel) &&
                    (getToplevel() == c )
                    ) {
                    final Toplevel topLevel = (Toplevel)c;
                    final Display display = PlatformUI.getWorkbench().getDisplay();
                    try {
                        display.asyncExec( new Runnable() {
                                public
                                    void run() {
                                    if ( ! display.isDisposed() ) {
                                        handleRemovedToplevel(topLevel);
                                    }
                                }
                            });
                    } catch (SWTException e) {
                        if ( ! display.isDisposed() ) {
                            PluginLog.logError(e);
                        }
                    }
                }
            }
        };
        // Stays registered until dispose removes it.
        Plugin.getDefault().getProcessConsoleManager().getConsoleManager().addListener(consoleManagerListener);

            // Replays the consoles that existed before the listener was added, through the same
            // active-part check.
            for ( IToplevelConsole c : Plugin.getDefault().getProcessConsoleManager().getConsoleManager().getConsoles() ) {
                consoleManagerListener.added(c);
            }

      // Attachments from the replay above are queued with asyncExec, so this check sees only a
      // toplevel set earlier. A non-null result from tryAttachToplevel below counts as attached,
      // even though that attach is also still queued.
      boolean didAttach = getToplevel() != null;

      if ( !didAttach ) {
          // Looks for any non-terminated console, local or remote.
          didAttach = tryAttachToplevel(false, true) != null;
      }

      // With nothing to attach, the view waits for a verified default VM and also schedules the
      // auto-start right away.
      if ( ! didAttach ) {
          Plugin.getDefault().addVerifiedDefaultVMChangedListener(iVerifiedVMListener);
          iAutoStartJob.schedule();
      }

      if ( ! didAttach ) {
          updateDescription();
      }

      addPartListener();
}

    /**
     * Moves this view to the head of the MRU list. Removing it first keeps each view in the list
     * at most once.
     */
    private void partUsed()
    {
        synchronized (mruToplevelViews)
        {
            mruToplevelViews.remove(this);
            mruToplevelViews.addFirst(this);
        }
    }

    /**
     * Drops the view, so findMRUToplevelView no longer returns it.
     */
    private void partClosed()
    {
        synchronized (mruToplevelViews)
        {
            mruToplevelViews.remove(this);
        }
    }

    /**
     * Tracks this view's use for the MRU list: activation, being brought to the top and being
     * opened all count as use.
     */
    private void addPartListener() {
        partListener = new IPartListener2() {
            @Override
            public void partActivated(IWorkbenchPartReference partRef) {
                if ( isMe(partRef) )
                    partUsed();
            }

            private boolean isMe(IWorkbenchPartReference partRef) {
                // getPart(false) avoids restoring parts just to compare them. An unrestored
                // reference yields null and so never matches.
                return ToplevelView.this.equals(partRef.getPart(false /* restore */ ));
            }

            @Override
            public void partBroughtToTop(IWorkbenchPartReference partRef) {
                if ( isMe(partRef) )
                    partUsed();
            }
            @Override
            public void partClosed(IWorkbenchPartReference partRef) {
                if ( isMe(partRef) )
                    ToplevelView.this.partClosed();
            }
            @Override
            public void partDeactivated(IWorkbenchPartReference partRef) {
                Utils.noop();
            }
            @Override
            public void partOpened(IWorkbenchPartReference partRef) {
                if ( isMe(partRef) )
                    partUsed();
            }
            @Override
            public void partHidden(IWorkbenchPartReference partRef) {
                Utils.noop();
            }
            @Override
            public void partVisible(IWorkbenchPartReference partRef) {
                // When the view becomes visible without a toplevel, it tries every console,
                // terminated and remote ones included; the result is not used further.
                if (isMe(partRef)) {
                    boolean hasToplevel= getToplevel() != null;
                    if (!hasToplevel) {
                        boolean allowRemote = true;
                        boolean allowTerminated = true;
                        if (tryAttachToplevel(true, true) != null )
                            Utils.noop();
                        else
                            Utils.noop();
                    }
                }
            }

            @Override
            public void partInputChanged(IWorkbenchPartReference partRef) {
            }
        };
        getViewSite().getPage().addPartListener(partListener);
    }

    private ProcessToplevelConsoleManager.IConsoleManager.IConsoleManagerListener consoleManagerListener;

    /**
     * Secondary IDs are this prefix followed by a number, for example TopLevelView3.
     * newSecondaryId parses the number from the text after the prefix's 12 characters.
     */
    static final String SECONDARY_ID_PREFIX = "TopLevelView";

    /**
     * UI thread only. Attaching the toplevel that is already attached does nothing. Otherwise the
     * old one is fully detached first, so listeners are never registered on two toplevels at once.
     */
    public void attachToplevel( Toplevel topLevel ) {
        assert Display.getCurrent() != null;
        assert topLevel != null;

        if ( getToplevel() == topLevel )
            // Nothing to do
            return;

        detachToplevel(getToplevel());

        assert getToplevel() == null;
        setToplevel(topLevel);
        topLevel.addStatusListener(this);
	// Takes the split document from the new toplevel. splitListener, the property listener and the
	// scroll handler are added before attachSplitDocument puts that document into the viewer.
	setSplitDocument(getToplevel().getSplitDocument());
	getSplitDocument().addListener(splitListener);
        topLevel.addPropertyChangeListener(toplevelPropertyChangeListener);
	topLevel.addScroller(scrollHandler);
	attachSplitDocument();
        SourceViewer viewer = getSourceViewer();
        assert viewer != null;
        // Places the caret at getUserStart plus getCharCount(1) of the new split document and
        // reveals it.
        viewer.setSelection(new TextSelection(
                            getSplitDocument().getUserStart()+getSplitDocument().getCharCount(1), 0
            ), true);

        updateDescription();
        updateToolbarCommands();
    }

    /**
     * Refreshes the hard-wrap toggle, if that handler exists, so it reflects the toplevel just
     * attached or detached.
     */
    private void updateToolbarCommands()
    {
        // Now, refresh all toolbar buttons.
        // We currently only have one.
        IHardWrapCommandHandler commandHandler = getHardWrapCommandHandler();
        if ( commandHandler != null ) {
            commandHandler.changed();
        }
    }

    /**
     * The content description comes from the toplevel, or is a fixed message when none is
     * attached.
     */
    private void updateDescription()
    {
        final String description;
        Toplevel topLevel = getToplevel();
        if ( topLevel != null ) {
            description = topLevel.getDescription();
        } else {
            description = "No Prolog is running in this toplevel.";
        }
        setContentDescription(description);
    }

    /**
     * Returns false and does nothing unless oldToplevel is the attached one, so stale removal
     * events have no effect. The viewer switches to the empty read-only document before the
     * protector is detached. All listeners come off before the fields are cleared, so
     * getSplitDocument is still non-null when splitListener is removed.
     */
    private boolean detachToplevel(Toplevel oldToplevel) {
        if ( (oldToplevel != null) && (getToplevel() == oldToplevel) ) {
            SourceViewer viewer = getSourceViewer();
            if ( viewer != null ) {
                viewer.setEditable(false);
                viewer.setDocument(getDummyDocument());
                if ( protector != null )
                    protector.detach(viewer);
            }
            if ( scrollHandler != null )
                oldToplevel.removeScroller(scrollHandler);
            oldToplevel.removeStatusListener(this);
            oldToplevel.removePropertyChangeListener(toplevelPropertyChangeListener);
            getSplitDocument().removeListener(splitListener);
            setSplitDocument(null);
            setToplevel(null);

            return true;
        } else {
            return false;
        }
    }

       /**
        * Runs on the UI thread after a console is removed. If it was this view's toplevel, the
        * view switches to the first remaining Toplevel console, or shows the no-Prolog description
        * when none is left.
        */
       private void handleRemovedToplevel(final Toplevel removedToplevel)
    {
        boolean didDetach = detachToplevel(removedToplevel);
        if ( ! didDetach )
            // Nothing to do
            return;

        // postcondition assertion
        for ( IToplevelConsole c : Plugin.getDefault().getProcessConsoleManager().getConsoleManager().getConsoles() ) {
            assert c != removedToplevel;
        }

        // take next toplevel
        for ( IToplevelConsole c : Plugin.getDefault().getProcessConsoleManager().getConsoleManager().getConsoles() ) {
            if ( c instanceof Toplevel ) {
                // We take the first one regardless of it being remote or terminated
                attachToplevel((Toplevel)c);
                return;
            }
        }

        // At this point, getToplevel() == null

        updateDescription();
        updateToolbarCommands();
    }

    /**
     * Shows the attached split document, editable and with a fresh AnnotationModel, or the empty
     * document read-only. Before the viewer exists it does nothing.
     */
    private void attachSplitDocument() {
	SourceViewer viewer = getSourceViewer();
	if (viewer != null) {
	    if (getSplitDocument() != null) {
                protector.attach(viewer, getSplitDocument());
                viewer.setDocument(getSplitDocument().getDocument(),
                                   new AnnotationModel());
                viewer.setEditable(true);
	    } else {
	      viewer.setEditable(false);
	      viewer.setDocument(getDummyDocument());
	    }
	}
    }

    private Document getDummyDocument() {
      if (dummyDocument == null) {
        dummyDocument = new Document();
      }
      return dummyDocument;
    }

	  
	/**
	 * Registers an empty menu manager with the site, so contributions for this view's selection
	 * provider fill the context menu.
	 */
	private void createContextMenu(Viewer viewer) {
		ISelectionProvider selectionProvider = viewer;
		org.eclipse.swt.widgets.Control control = viewer.getControl();
		MenuManager menuMgr = new MenuManager();
		Menu menu = menuMgr.createContextMenu(control);
		control.setMenu(menu);
		getSite().registerContextMenu(menuMgr, selectionProvider);
	}
	/**
	 * Only actions that implement IUpdate are refreshed. An unknown ID gives null, which the
	 * instanceof test skips.
	 */
	protected void updateAction(String actionId) {
		IAction action = fGlobalActions.get(actionId);
		if (action instanceof IUpdate) {
			((IUpdate) action).update();
		}
	}


	protected void updateSelectionDependentActions() {
		Iterator<String> iterator = fSelectionActions.iterator();
		while (iterator.hasNext())
			updateAction(iterator.next());
	}


	/**
	 * Keeps the action in fGlobalActions so later updates can find it, and installs it as the
	 * handler for the workbench action with that ID.
	 */
	protected void setGlobalAction(IActionBars actionBars, String actionID,
	      IAction action) {
	    fGlobalActions.put(actionID, action);
	    actionBars.setGlobalActionHandler(actionID, action);
	}

	/**
	 * Wires select-all, cut, copy, paste and find into the view's action bars. Each
	 * TextViewerAction forwards its operation to the viewer and carries the matching editor
	 * command ID, so key bindings for those commands reach it.
	 */
	protected void createActions(ITextViewer viewer) {
	    IActionBars actionBars = getViewSite().getActionBars();
        TextViewerAction action = new TextViewerAction(viewer, ITextOperationTarget.SELECT_ALL);
        action.configureAction("ConsoleMessages.TextConsolePage_SelectAllText",//$NON-NLS-1$
            "ConsoleMessages.TextConsolePage_SelectAllDescrip", //$NON-NLS-1$
            "ConsoleMessages.TextConsolePage_SelectAllDescrip"); //$NON-NLS-1$
        action.setActionDefinitionId(ITextEditorActionDefinitionIds.SELECT_ALL);
	    setGlobalAction(actionBars, ActionFactory.SELECT_ALL.getId(), action);

        action = new TextViewerAction(viewer, ITextOperationTarget.CUT);
        action.configureAction("ConsoleMessages.TextConsolePage_CutText",//$NON-NLS-1$
            "ConsoleMessages.TextConsolePage_CutDescrip", //$NON-NLS-1$
            "ConsoleMessages.TextConsolePage_CutDescrip"); //$NON-NLS-1$
        action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
        action.setActionDefinitionId(ITextEditorActionDefinitionIds.CUT);
	    setGlobalAction(actionBars, ActionFactory.CUT.getId(), action);

        action = new TextViewerAction(viewer, ITextOperationTarget.COPY);
        action.configureAction("ConsoleMessages.TextConsolePage_CopyText",//$NON-NLS-1$
            "ConsoleMessages.TextConsolePage_CopyDescrip", //$NON-NLS-1$
            "ConsoleMessages.TextConsolePage_CopyDescrip"); //$NON-NLS-1$
        action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
        action.setActionDefinitionId(ITextEditorActionDefinitionIds.COPY);
	    setGlobalAction(actionBars, ActionFactory.COPY.getId(), action);

        action = new TextViewerAction(viewer, ITextOperationTarget.PASTE);
        action.configureAction("ConsoleMessages.TextConsolePage_PasteText",//$NON-NLS-1$
            "ConsoleMessages.TextConsolePage_PasteDescrip", //$NON-NLS-1$
            "ConsoleMessages.TextConsolePage_PasteDescrip"); //$NON-NLS-1$
        action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
        action.setActionDefinitionId(ITextEditorActionDefinitionIds.PASTE);
	    setGlobalAction(actionBars, ActionFactory.PASTE.getId(), action);

      // Resource bundle with no keys: getKeys is empty, and handleGetObject returns null for every
      // key. FindReplaceAction reads its labels from it under the find_replace_action_ prefix.
      final ResourceBundle EMPTY_BUNDLE = new ResourceBundle() {
          @Override
          public
          Enumeration<String> getKeys()
          {
              return Collections.<String>emptyEnumeration();
          }
          @Override
          protected
          Object
          handleGetObject(String key)
          {
              return null;
          }
          @Override
          public
          String toString()
          {
              return "EMPTY_BUNDLE";
          }
      };
	    // The view itself is the part, and FindReplaceAction gets its target by adapting the part
	    // to IFindReplaceTarget, which getAdapterInternal serves.
	    FindReplaceAction frAction = new FindReplaceAction(EMPTY_BUNDLE, 
            "find_replace_action_", this); //$NON-NLS-1$ 
	    setGlobalAction(actionBars, ActionFactory.FIND.getId(), frAction);
	    
        // Cut, copy and paste are refreshed on every selection change through
        // selectionChangedListener.
        fSelectionActions.add(ActionFactory.CUT.getId());
        fSelectionActions.add(ActionFactory.COPY.getId());
        fSelectionActions.add(ActionFactory.PASTE.getId());
	    
	    actionBars.updateActionBars();
	}

	  /**
	   * Returns null until the viewer exists; later calls reuse the first wrapper built.
	   */
	  private IFindReplaceTarget getFindReplaceTarget() {
	    if (_findReplaceTarget == null) {
		SourceViewer viewer = getSourceViewer();
		if (viewer != null) {
		    // Wraps the viewer's own target but reports it as not editable, so the find/replace
		    // dialog offers find only. The replace overrides do nothing but assert.
		    _findReplaceTarget = new FindReplaceTargetWrapper(viewer,
			    viewer.getFindReplaceTarget()) {

			    @Override
				public boolean isEditable() {
				return false;
			    }

			    @Override
				public void replaceSelection(String text) {
				assert false : "Should not have been called since isEditable() is false";
			    }

			    @Override
				public void replaceSelection(String text,
							     boolean regExReplace) {
				assert false : "Should not have been called since isEditable() is false";
			    }

			};
		}
	    }
	    return _findReplaceTarget;
	  }
    /**
     * Listens on the attached toplevel. A hard-wrap property change refreshes the toggle directly
     * on the calling thread.
     */
    private IPropertyChangeListener toplevelPropertyChangeListener = new IPropertyChangeListener() {
            @Override
            public
            void propertyChange(PropertyChangeEvent event)
            {
                if ( "se.melnenex.sicstus.views.toplevel.PROPERTY_HARD_WRAP".equals(event.getProperty()) ) {
                    IHardWrapCommandHandler commandHandler = getHardWrapCommandHandler();
                    if ( commandHandler != null ) {
                        commandHandler.changed();
                    }
                }
            }
    };
    /**
     * Changes to P_TOPLEVEL_HARD_WRAP refresh the toggle, posted to the UI thread with asyncExec.
     * Nothing happens before the hard-wrap handler exists or when there is no site.
     */
    private IPropertyChangeListener preferencesPropertyChangeListener = new IPropertyChangeListener() {
            @Override
            public
            void propertyChange(PropertyChangeEvent event)
            {
                if ( "P_TOPLEVEL_HARD_WRAP".equals(event.getProperty()) ) {
                    final IHardWrapCommandHandler commandHandler = getHardWrapCommandHandler();
                    if ( commandHandler != null ) {
                        final IWorkbenchPartSite site = getSite();
                        if ( site != null ) {
                            final Display display = site.getWorkbenchWindow().getWorkbench().getDisplay();
                            try {
                                display.asyncExec(new Runnable(){
                                        @Override
                                        public void run() {
                                            if ( ! display.isDisposed() ) {
                                                commandHandler.changed();
                                            }
                                        }
                                    });
                            } catch ( SWTException e ) {
                                if ( ! display.isDisposed() ) {
                                    PluginLog.logError(e);
                                }
                            }
                        }
                    }
                }
            }
    };
	  /**
	   * Used for updating selection dependent editor actions
	   */
	  private ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {
		  /* (non-Javadoc)
		   * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
		   */
		  public void selectionChanged(SelectionChangedEvent event) {
		      // Keeps the enablement of cut, copy and paste in step with the viewer selection.
		      updateSelectionDependentActions();
		  }
	  };
		
	  /**
	   * Text listener added to the Prolog console viewer.
	   */
	  private ITextListener textListener = new ITextListener() {
		  /* (non-Javadoc)
		   * @see org.eclipse.jface.text.ITextListener#textChanged(org.eclipse.jface.text.TextEvent)
		   */
		  public void textChanged(TextEvent event) {
		      // Every text change refreshes the find action. The cast relies on FindReplaceAction
		      // implementing IUpdate.
		      IUpdate findReplace= (IUpdate)fGlobalActions.get(ActionFactory.FIND.getId());
		      if (findReplace != null) {
			  findReplace.update();	
		      }
		  }
	  };

    @Override
    public void init(IViewSite site) throws PartInitException {
        // Starts watching preferences as soon as the view has a site; dispose removes the listener
        // again.
        super.init(site);
        getPreferenceStore().addPropertyChangeListener(preferencesPropertyChangeListener);
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    @Override
	public void setFocus() {
    	// Does nothing before the viewer exists or after dispose has cleared it.
    	SourceViewer viewer = getSourceViewer();
    	if (viewer != null) {
    		viewer.getControl().setFocus();
    	}
    }
	  

	/**
	 * @see ViewPart#dispose()
	 */
	@Override
	public void dispose() {
		// Tears down roughly in reverse order of creation: the console-manager listener, the
		// actions, the viewer listeners, the attached toplevel, the part listener, the VM listener
		// and the preference listener, then super.dispose.
		if ( consoleManagerListener != null ) {
		    Plugin.getDefault().getProcessConsoleManager().getConsoleManager().removeListener(consoleManagerListener);
		}
		fSelectionActions.clear();
		fGlobalActions.clear();
		SourceViewer viewer = getSourceViewer();
		if (viewer != null) {
		    viewer.getSelectionProvider().removeSelectionChangedListener(selectionChangedListener);
		    viewer.removeTextListener(textListener);
		    // The viewer field is cleared before detachToplevel runs, so detach skips its viewer
		    // steps and only removes the toplevel listeners.
		    setSourceViewer(null);
		} else {
		    Utils.noop();
		}
		detachToplevel(getToplevel());
		if ( partListener != null ) {
		    getViewSite().getPage().removePartListener(partListener);
		    partListener = null;
		}

		// Removal is unconditional, even when createPartControl never registered the listener.
		Plugin.getDefault().removeVerifiedDefaultVMChangedListener(iVerifiedVMListener);
		getPreferenceStore().removePropertyChangeListener(preferencesPropertyChangeListener);
		super.dispose();
	}

	/**
	 * Returns null when the view is registered without allowMultiple, which makes showView reuse
	 * the single instance. Otherwise the new number is one above both the counter and every
	 * numeric suffix in the active page. For example, counter 2 with views TopLevelView3 and
	 * TopLevelView7 gives TopLevelView8.
	 */
	public static String newSecondaryId() {

                boolean allowMultiple = PlatformUI.getWorkbench().getViewRegistry().
                        find(ID).getAllowMultiple();

		if (allowMultiple) {
		    synchronized ( ToplevelView.class ) {
			int maxCounter = secondaryIDCounter;
			for ( IViewReference r : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences() ) {
			    if ( ID.equals(r.getId()) ) {
				String secondaryID = r.getSecondaryId();
				if ( secondaryID != null ) {
				    try {
					// Suffixes that are not integers are skipped.
					int counter = Integer.parseInt(secondaryID.substring(SECONDARY_ID_PREFIX.length()));
					if ( counter > maxCounter )
					    maxCounter = counter;
				    } catch ( NumberFormatException e ) {
					// ignore
				    }
				}
			    }
			}
			secondaryIDCounter = maxCounter + 1;
			return SECONDARY_ID_PREFIX + secondaryIDCounter;
		    }
		}
		else return null;
	}

    private void setToplevel(Toplevel toplevel)
    {
        iToplevel = toplevel;
    }

    /** Returns null if no toplevel is attached */
    public Toplevel getToplevel()
    {
        return iToplevel;
    }
	  
    /**
     * Replaces the user input with the toplevel's previous or next history item. When the caret is
     * in the user area with non-blank text before it, that text becomes a prefix filter. Example:
     * user start 100, caret 105 and getText(1) returning "  foo(bar)" give the prefix "  foo",
     * stripped to "foo". The regexp is then ^(?s)\p{Space}*\Qfoo\E.*. A blank prefix, or a caret
     * before the user start, keeps the regexp passed in.
     */
    private void doHistoryCommand(String directionName, String regexp)
    {
        Toplevel toplevel = getToplevel();
        if ( toplevel != null ) {
            {
                // Use the user input before the cursor as a prefix filter
                ISplitDocument splitDocument = getSplitDocument();
                final int userStart = splitDocument.getUserStart();
                SourceViewer sourceViewer = getSourceViewer();
                Point selectedRange = sourceViewer.getSelectedRange();
                int cursor = selectedRange.x;
                if ( userStart <= cursor ) {
                    String userText = splitDocument.getText(1);
                    // Math.min keeps the substring inside the text when the caret lies beyond its
                    // end.
                    String prefix = userText.substring(0, Math.min(cursor-userStart,userText.length()));
                    prefix = prefix.replaceAll("^"+"\\p{Space}*", "");
                    if (!prefix.isEmpty()) {
                        // (?s) lets .* span line breaks, so multi-line history entries still
                        // match, and Pattern.quote keeps characters in the prefix from acting as
                        // regex syntax.
                        regexp = "^"+"(?s)"+"\\p{Space}*"+Pattern.quote(prefix)+".*";
                    }
                }
            }
            final String item = toplevel.getHistory(directionName, regexp);
            // A null item means no match in that direction and leaves the input as it is;
            // otherwise replace(item, 1) swaps the item in.
            if ( item != null ) {
                ISplitDocument splitDocument = getSplitDocument();
                splitDocument.replace(item, 1);
            }
        }
    }
    /**
     * True when a toplevel is attached and the selection start is at or after getUserStart. Only
     * the start of the selection is checked.
     */
    private boolean isCursorInUserArea()
    {
        Toplevel toplevel = getToplevel();
        if ( toplevel != null ) {
            ISplitDocument splitDocument = getSplitDocument();
            int userStart = splitDocument.getUserStart();
            SourceViewer sourceViewer = getSourceViewer();
            Point selectedRange = sourceViewer.getSelectedRange();
            int cursor = selectedRange.x;
            if ( userStart <= cursor ) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
	  
    /**
     * Returns -1 without an attached toplevel; otherwise the selection start as a document offset.
     */
    private int getSelectionOffset() {
        Toplevel toplevel = getToplevel();
        if ( toplevel != null ) {
            SourceViewer sourceViewer = getSourceViewer();
            Point selectedRange = sourceViewer.getSelectedRange();
            return selectedRange.x;
        } else {
            return -1;
        }
    }

    /**
     * The selection as a TextSelection over the viewer's document, or null without an attached
     * toplevel.
     */
    private ITextSelection getSelection() {
        Toplevel toplevel = getToplevel();
        if ( toplevel != null ) {
            SourceViewer sourceViewer = getSourceViewer();
            Point selectedRange = sourceViewer.getSelectedRange();
            ITextSelection selection = new TextSelection(sourceViewer.getDocument(), selectedRange.x, selectedRange.y);
            return selection;
        } else {
            return null;
        }
    }


	public void doCommand( String commandName ) {
		doCommand(commandName, null);
	}

	/**
	 * Handles three command names and ignores any other. Send input passes the current selected
	 * range to sendText. asCRKey is true only when the map holds "true" under
	 * COMMAND_SEND_INPUT_PARAM_AS_CR_KEY, which the Enter verify listener supplies.
	 */
	public void doCommand( String commandName, HashMap<String,String> map) {
		if(COMMAND_SEND_INPUT.equals(commandName)) {
			if(getToplevel() != null) {
			    boolean asCRKey = map != null && Boolean.parseBoolean(map.get(ToplevelView.COMMAND_SEND_INPUT_PARAM_AS_CR_KEY));
			    getToplevel().sendText( asCRKey, getSourceViewer().getSelectedRange() );
			}
			return;
		}

		if(COMMAND_HISTORY_PREVIOUS.equals(commandName)) {
                    String regexp = null;
                    // A null regexp leaves doHistoryCommand to build a prefix filter, or to pass
                    // null on when no prefix applies.
                    doHistoryCommand("previous", regexp);
                    return;
		}

		if(COMMAND_HISTORY_NEXT.equals(commandName)) {
                    String regexp = null;
                    doHistoryCommand("next", regexp);
                    return;
		}
	}

    public IPreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    private void setSourceViewer(SourceViewer sourceViewer) {
      iSourceViewer = sourceViewer;
    }
    
    protected SourceViewer getSourceViewer() {
      return iSourceViewer;
    }

    private void setSplitDocument(ISplitDocument splitDocument) {
	this.iSplitDocument = splitDocument;
    }

    private ISplitDocument getSplitDocument() {
      return iSplitDocument;
    }

    private void setScrollLock(boolean scrollLock) {
        this.scrollLock = scrollLock;
    }

    private boolean isScrollLock() {
        return this.scrollLock;
    }

    /**
     * Returns true once an attach has been queued, not once it has happened; attachToplevel runs
     * later on the UI thread. Non-Toplevel consoles are refused, and so is any console while the
     * current toplevel still has a live process.
     */
    private boolean tryAttachToplevel(IToplevelConsole c)
    {
        if ( ! (c instanceof Toplevel ) ) {
            return false;
        }

        if ( getToplevel() != null &&
             getToplevel().getPrologProcess() != null &&
             ! getToplevel().getPrologProcess().isTerminated() ) {
            // We already have a ready toplevel
            return false;
        }

        final Toplevel topLevel = (Toplevel)c;
        final Display display = getSite().getWorkbenchWindow().getWorkbench().getDisplay();
        try {
            display.asyncExec(new Runnable() {
                    @Override
                    public void run()
                    {
                        if ( ! display.isDisposed() ) {
                            attachToplevel(topLevel);
                        }
                    }
                });
        } catch (SWTException e) {
            if ( ! display.isDisposed() ) {
                PluginLog.logError(e);
            }
        }
        return true;
    }

    @Override
    public void statusChanged(Toplevel toplevel)
    {
        // Status changes may arrive on any thread, so the description update is posted with
        // asyncExec. Without a site or window, nothing is updated.
        final IWorkbenchPartSite site = getSite();
        final IWorkbenchWindow workbenchWindow =
                (site==null) ? null :
                site.getWorkbenchWindow();
        if ( workbenchWindow != null ) {
            final Display display = workbenchWindow.getWorkbench().getDisplay();
            try {
                display.asyncExec(new Runnable() {
                        @Override
                        public void run()
                        {
                            if ( ! display.isDisposed() ) {
                                updateDescription();
                            }
                        }
                    });
            } catch (SWTException e) {
                if ( ! display.isDisposed() ) {
                    PluginLog.logError(e);
                }
            }
        }
    }

    
    /**
     * Try to attach to the toplevel console of the given Prolog process.
     * 
     * Returns the console, or null if none could be attached.
     */
    public IToplevelConsole tryAttachProcess(IPrologProcess process) {
        // Returns the attached toplevel as it is when it owns this process. Otherwise it looks up
        // the process's console in the manager and queues its attachment. Null means there is no
        // such console or the attach was refused.
        IToplevelConsole console;

        // the toplevel exists?
        console = getToplevel();

        if (console != null && process.equals(console.getProcess())) {
            return console;
        }

        // try to find the console in the list of consoles
        console = Plugin.getDefault().getProcessConsoleManager().getConsoleManager().getConsole(process);

        if (console != null && tryAttachToplevel(console)) {
            return console;
        }

        return null;
    }

    /**
     * Returns the first console that passes the terminated and remote filters and accepts a queued
     * attach. It returns null if there is none, which includes the case where this view already
     * has a live toplevel.
     */
    public IToplevelConsole tryAttachToplevel( boolean allowTerminated, boolean allowRemote ) {
        for ( IToplevelConsole c : Plugin.getDefault().getProcessConsoleManager().getConsoleManager().getConsoles() ) {
            if ( (allowTerminated || ! c.isTerminated()) &&
                 (allowRemote || ! c.isRemote()) &&
                 tryAttachToplevel(c) )
                return c;
        }
        return null;
    }
    /**
     * 
     * @param window    the workbench window to work in
     * @param needsProlog   will ensure that the toplevel console is ready, creating it if needed. Set to false if prolog is not needed.
     * 
     * @throws CoreException    if the view cannot be shown or a new toplevel cannot be launched
     */
    public static ToplevelView getDefault( IWorkbenchWindow window, boolean needsProlog) throws CoreException {
        // A null window gives no page and no view, so the method returns null.
        final IWorkbenchPage page = (window != null ? window.getActivePage() : null);


        IViewPart view = (page != null ? findMRUToplevelView(page) : null);

        ToplevelView toplevelView = null;

        // With no toplevel view in the page, a new instance is created with VIEW_CREATE, which
        // builds the view without activating it.
        if ( ! (view instanceof ToplevelView) ) {
            assert view == null;
            if (window != null) {
                view = window.getActivePage().showView(ID, ToplevelView.newSecondaryId(), IWorkbenchPage.VIEW_CREATE);
            }
        }

        if ( view instanceof ToplevelView ) {
            toplevelView = (ToplevelView)view;
        } else {
            assert Utils.expect(view==null);
        }
        
        if ( needsProlog && (toplevelView != null) ) {
            Toplevel tl;
            tl = toplevelView.getToplevel();

            // only if the process is ready we are done (i.e. don't run launch on terminated toplevel)
            if (tl == null || tl.isTerminated()) {
                boolean allowRemote = true;
                boolean allowTerminated = false;
                if (toplevelView.tryAttachToplevel(allowTerminated, allowRemote) != null ) {
                    // we have a toplevel console ready
                    Utils.noop();
                } else {
                    runOnView (toplevelView);
                }
            } else {
                Utils.noop();
            }
        }
        
        return toplevelView;
    }

		   /**
		    * Returns true when the runner ran at once on a live process. It returns false when the
		    * work was handed to the launch path, where the runner may still run later, or never if
		    * the prompt says no.
		    */
		   public boolean runInProcessInUIThread(final IPrologProcessRunner processRunner, IBooleanPrompter launchPrompter, boolean allowRemote)
		   throws CoreException
		   {
		       return runInProcessInUIThreadNew(processRunner, launchPrompter, allowRemote);
		   }
	  /**
	   * UI thread only. Fast path: a suitable attached or attachable toplevel with a live process
	   * runs the runner immediately. Slow path: a background job claims the auto-start token,
	   * waiting up to five minutes (300,000,000,000 ns). A UI job then checks again, prompts and
	   * launches. The token travels from job to UI job to launch listener, and each either hands
	   * it on or releases it.
	   */
	  public boolean runInProcessInUIThreadNew(final IPrologProcessRunner processRunner, final IBooleanPrompter launchPrompter, final boolean allowRemote)
	  throws CoreException
	  {
	      assert Utils.invariant(Display.getCurrent()!=null): "Must be called in UI thread";

              Toplevel toplevel =
                      tryEnsureAttachedToExistingSuitableToplevelInUIThread(
                              allowRemote,
                              this, // view
                              getToplevel() // defaultToplevel
                              );
              assert Utils.invariant(toplevel==null || !toplevel.isRemote() || allowRemote);

              IPrologProcess prologProcess = getNonTerminatedPrologProcessInUIThread(toplevel);
              if (prologProcess != null ) {
                  processRunner.run(prologProcess);
                  return true;
              }

            assert Utils.invariant(true) : "Must run auto-start things in UI job";
            // The claim waits in a worker thread, so the UI thread is not blocked while another
            // launch holds the token.
            Job job = new Job("runInProcessInUIThread Job") {
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    Token token=null;
                    try {
                        token = AUTO_START_TOKEN_HOLDER.claim(TimeUnit.MINUTES.toNanos(5));
                    } catch (InterruptedException e) {
                        PluginLog.logError(e);
                        return Status.CANCEL_STATUS;
                    }
                    // If the token was not claimed within the wait, or the wait was interrupted,
                    // the job cancels and the runner never runs.
                    if (token==null) {
                        assert Utils.tellme();
                        return Status.CANCEL_STATUS;
                    }
                    if (token != null) {
                        try {
                            // The UI job receives the toplevel found above, which may be null,
                            // together with the token. Once it is scheduled it owns the token, so
                            // the local is cleared, and the finally block releases only if
                            // construction or scheduling threw.
                            SPIDERUIJob uiJob = new SPIDERUIJobExtension("runInProcessInUIThread UI Job",
                                    launchPrompter, token, processRunner, toplevel, allowRemote, ToplevelView.this);
                            uiJob.schedule();
                            // uiJob will release token
                            token = null;
                        } finally {
                            if ( token != null ) {
                                token.release();
                                token = null;
                            }
                        }
                    }
                    return Status.OK_STATUS;
                }
            };
            job.schedule();
            return false;
        }
        /**
         * Returns the toplevel's process only while it has not terminated. No toplevel, no process
         * or a finished process all give null.
         */
        private IPrologProcess getNonTerminatedPrologProcessInUIThread(
                Toplevel toplevel)
        {
            assert Utils.invariant(Display.getCurrent()!=null): "Must be called in UI thread";
            if (toplevel != null ) {
                  IPrologProcess prologProcess = toplevel.getPrologProcess();
                  if (prologProcess != null && !prologProcess.isTerminated() ) {
                      return prologProcess;
                  }
              }
            return null;
        }
        /**
         * Keeps the given default unless it is remote and remote is not allowed. Otherwise it
         * queues the attachment of a non-terminated console, then of any console, and takes the
         * first Toplevel found. Because attachment is queued, the returned toplevel may not yet be
         * the view's attached one.
         */
        private Toplevel tryEnsureAttachedToExistingSuitableToplevelInUIThread(
                final boolean allowRemote,
                ToplevelView view, Toplevel defaultToplevel)
        {
            assert Utils.invariant(Display.getCurrent()!=null): "Must be called in UI thread";
            Toplevel toplevel = defaultToplevel;
            if (toplevel != null && toplevel.isRemote() && !allowRemote) {
                toplevel = null;
            }
	      if (toplevel == null) {
                  for (boolean allowTerminated : new boolean[] {false, true}) {
                      IToplevelConsole console = view.tryAttachToplevel(allowTerminated, allowRemote);
                      if (console instanceof Toplevel) {
                          toplevel = (Toplevel)console;
                          assert Utils.invariant(!toplevel.isRemote() || allowRemote);
                          break;
                      } else if (console != null) {
                          assert Utils.tellme();
                      } else {
                          assert Utils.noop();
                      }
                  }
              }
            assert Utils.invariant(toplevel==null || !toplevel.isRemote() || allowRemote);
            return toplevel;
        }
	  /**
	   * Blocking UI-thread path. The loop first looks for a live process. If there is none, it
	   * claims the token under a busy cursor, polling every 100 ms (100,000,000 ns) until it
	   * succeeds or is cancelled. It then loops once more, since a process may have appeared while
	   * waiting. Still holding the token without a process, it prompts, then either launches and
	   * hands the token on, or releases it.
	   */
	  public boolean runInProcessInUIThreadOld(final IPrologProcessRunner processRunner, IBooleanPrompter launchPrompter, boolean allowRemote)
	  throws CoreException
	  {
	      assert Utils.invariant(Display.getCurrent()!=null): "Must be called in UI thread";

	      TokenHolder.Token token = null;
	      boolean holdsToken = false;
	      try {

		  ToplevelView view;
		  Toplevel toplevel;
		  while (true) {
		      view = this;
		      toplevel = view.getToplevel();
		      if ( toplevel == null ) {
			  for (boolean allowTerminated : new boolean[] {false, true}) {
			      IToplevelConsole console = view.tryAttachToplevel(allowTerminated, allowRemote);
			      if (console instanceof Toplevel) {
				  toplevel = (Toplevel)console;
				  break;
			      } else if (console != null) {
				  assert Utils.tellme();
			      } else {
				  assert Utils.noop();
			      }
			  }
		      }

		      {
			  IPrologProcess prologProcess = null;
			  if (toplevel != null ) {
			      // A remote toplevel is dropped when remote is not allowed, which leads to a new
			      // launch instead of using it.
			      if (toplevel.isRemote() && !allowRemote) {
				  toplevel = null;
			      } else {
				  prologProcess = getNonTerminatedPrologProcessInUIThread(toplevel);
			      }
			  }else {
			      assert Utils.noop();
			  }

			  if (prologProcess != null ) {
			      processRunner.run(prologProcess);
			      return true;
			  }
		      }

		      // On the second pass the token is already held, so the loop stops retrying and goes
		      // on to the prompt.
		      if ( holdsToken ) {
			  break;
		      }

		      assert Utils.invariant(Display.getCurrent()!=null): "Must be called from UI thread";
		      // We are in UI thread.
		      final Token[] tokenHolder = new Token[1];
		      IProgressService progressService = view.getSite().getService(IProgressService.class);
		      final long pollNanos = TimeUnit.MILLISECONDS.toNanos(100);
		      try {
			  // busyCursorWhile runs the polling off the UI thread with busy feedback. Cancelling
			  // the monitor ends the wait with an InterruptedException, which is logged, and the
			  // method returns false.
			  progressService.busyCursorWhile(new IRunnableWithProgress() {
				  public
				  void run(IProgressMonitor monitor)
				  throws InvocationTargetException,
				  InterruptedException
				  {
				      Token token = null;
				      do {
					  if ( monitor != null && monitor.isCanceled() ) {
					      throw new InterruptedException();
					  }
					  token = AUTO_START_TOKEN_HOLDER.claim(pollNanos);
				      } while (token == null);
				      tokenHolder[0] = token;
				  }
			      });
		      } catch ( InterruptedException e ) {
			  PluginLog.logError(e);
			  return false;
		      } catch ( InvocationTargetException e ) {
			  PluginLog.logError(e);
			  return false;
		      }
		      token = tokenHolder[0];
		      assert Utils.invariant(token != null);
		      holdsToken = true;
		  }

		  boolean doLaunch = launchPrompter.prompt(getSite().getShell());
		  if ( doLaunch ) {
		      holdsToken = false;
		      doLaunchInProcessInUIThread(processRunner, view, toplevel, token);
		      token = null;
		  } else {
		      token.release();
		      holdsToken = false;
		      token = null;
		  }
		  return false;
	      } finally {
		  // Releases the token on any exit that still holds it, including exceptions from the
		  // runner or from the launch.
		  if ( holdsToken ) {
		      assert Utils.invariant(token != null);
		      if ( token != null ) {
			  token.release();
			  token = null;
		      }
		  }
	      }
	  }



	  /**
	   * Launches a toplevel, resetting the given one or starting a new one through runOnView, and
	   * runs the runner once the launch has a Prolog process. The token is released here if
	   * anything throws before the listener is registered; after that, the listener's done
	   * releases it exactly once.
	   */
	  private static
	  void doLaunchInProcessInUIThread(final IPrologProcessRunner processRunner,
					   ToplevelView view, Toplevel toplevel, final Token token_)
	  throws CoreException
	  {
	      Token token = token_;
	      boolean holdsToken = false;
	      holdsToken = (token != null);
	      try {
		  assert Utils.invariant(Display.getCurrent()!=null): "Must be called in UI thread";
		  final ILaunchManager launchManager = DebugPlugin.getDefault().
		      getLaunchManager();
		  
		  final ILaunch targetLaunch;
		  final Display display = view.getSite().
		      getWorkbenchWindow().getWorkbench().getDisplay();
		  if ( toplevel != null ) {
		      // reset returns the launch that will carry the restarted process. runOnView may
		      // throw before the listener exists, and the finally block then releases the token.
		      targetLaunch = toplevel.reset();
		  } else {
		      targetLaunch = runOnView(view);
		  }
		  
		  LaunchesListener2 listener;
		  listener = new LaunchesListener2(targetLaunch, launchManager) {
			  // The listener's own copy of the token. done swaps it for null under the listener's
			  // lock, so concurrent calls release it at most once.
			  private Token heldToken = token_;
			  private boolean scheduled = false;

			  @Override
			  protected
			  void done()
			      {
				  Token toRelease;
				  synchronized (this) {
				      toRelease = heldToken;
				      heldToken = null;
				  }
				  if (toRelease != null ) {
				      toRelease.release();
				  }
			      }
			  // Waits until the launch lists an IPrologProcess. The scheduled flag lets only the
			  // first such change post the runner, and stopListening follows the runner even if it
			  // throws.
			  @Override
			  protected
			      void changed(final ILaunch launch)
			  {
			      IPrologProcess prologProcess = null;
			      for (IProcess process : launch.getProcesses()) {
				  if ( process instanceof IPrologProcess ) {
				      prologProcess = (IPrologProcess)process;
				      break;
				  }
			      }
			      if ( prologProcess == null ) {
				  // wait for a later change that adds the Prolog process
				  return;
			      }
			      synchronized (this) {
				  if ( scheduled ) {
				      return;
				  }
				  scheduled = true;
			      }
			      final IPrologProcess foundProcess = prologProcess;
			      try {
				  display.asyncExec(new Runnable()
				  {
				      public
				      void run()
				      {
					  try {
					      if ( ! display.isDisposed() ) {
						  processRunner.run(foundProcess);
					      }
					  } finally {
					      stopListening();
					  }
				      }
				  });
			      } catch ( SWTException e ) {
				  if ( ! display.isDisposed() ) {
				      PluginLog.logError(e);
				  }
				  // If posting fails, listening stops anyway, so the listener does not stay
				  // registered.
				  stopListening();
			      }
			  }
		      };

		  // Once the listener is registered it owns the token; clearing the locals keeps the
		  // finally block from releasing it.
		  launchManager.addLaunchListener(listener);
		  token = null;
		  holdsToken = false;
		  // The launch may already have its process before registration, so the existing launches
		  // are passed to the listener once by hand.
		  ILaunch[] launches = launchManager.getLaunches();
		  listener.changed(launches);
	      } finally {
		  if ( holdsToken ) {
		      if ( token != null ) {
			  token.release();
			  token = null;
		      }
		  }
	      }
	  }



    /**
     * Entry used by the auto-start: it launches without asking and, once a process exists,
     * attaches that process's console to this view.
     */
    public void runInProcessInUIThread( boolean allowRemote )
    throws CoreException
    {
        IPrologProcessRunner processRunner = new IPrologProcessRunner()
        {
            @Override
            public
            void run(IPrologProcess prologProcess)
            {
                if (prologProcess != null) {
				tryAttachProcess(prologProcess);
                }
            }
        };
        IBooleanPrompter launchPrompter = IBooleanPrompter.ALWAYS_TRUE;
        runInProcessInUIThread(processRunner, launchPrompter, allowRemote);
    }

    /**
     * Asks the command service to refresh the UI elements of the hard-wrap command, so their state
     * reflects the current mode.
     */
    private void refreshHardWrapCommandElement() {
        IWorkbenchSite site = getSite();
        if ( site != null ) {
            ICommandService commandService = site.getService(ICommandService.class);
            if ( commandService != null ) {
                commandService.refreshElements("se.melnenex.sicstus.editor.command.id.hardWrap", null);
            }
        }
    }

    /**
     * Returns the active PrologEditor's cached model when editor models are in use, and otherwise
     * loads one from the editor input. Any other active editor, or a load error (which is logged),
     * gives null.
     */
    private PrologLoadUnitModel getActiveEditorModel() {
        PrologLoadUnitModel model = null;
        IEditorPart activeEditor = getSite().getPage().getActiveEditor();
        if ( activeEditor instanceof PrologEditor ) {
            PrologEditor prologEditor = (PrologEditor) activeEditor;
            if ( PrologEditor.useEditorModels() ) {
                model = prologEditor.getCachedModel();
            }
            if ( model == null ) {
                try {
                    model = PrologLoadUnitModelManager.getModel(activeEditor.getEditorInput(), null);
                } catch (PrologModelException e) {
                    PluginLog.logError(e);
                    return null;
                }
            }
        } else {
            model = null;
        }
        return model;
    }

    /**
     * The Prolog editor configuration adapted to the console: no editor is passed, completion is
     * limited to the user area, no presentation reconciler is installed, and toplevel annotations
     * supply hyperlinks and hovers.
     */
    private final class ToplevelSourceViewerConfiguration extends
	    PrologSourceViewerConfiguration {
	public ToplevelSourceViewerConfiguration( IPreferenceStore preferenceStore ) {
	    super( null, preferenceStore, null );
	}

	/**
	 * Completes only within the user area. The text from getUserStart to the document end is
	 * handed to the shared completion code as the source, with offsets shifted by the user start.
	 * Example: document length 120, user start 100 and offset 104 give a 20-character source,
	 * sourceOffset 4, and the code point at index 4 as codePointAfter. Offset 120 gives
	 * codePointAfter -1.
	 */
	private final class ToplevelCompletionProcessor extends PrologCompletionProcessor {
	    @Override
	    protected ICompletionProposal[] computeCompletionProposalsImplementation(
									     final ITextViewer viewer, final int documentOffset)
	    throws PrologModelException, BadLocationException 
	    {

		final ISplitDocument splitDocument = getSplitDocument();
		if ( splitDocument==null ) {
		  assert Utils.unexpected();
		  return NO_COMPLETIONS;
		}
		// The viewer's document must be the split document's own document; any other document
		// yields no completions.
		final IDocument document_DONOTUSE = viewer.getDocument(); // must be the text widget document
		if ( splitDocument.getDocument() != document_DONOTUSE ) {
		  assert Utils.unexpected();
		  return NO_COMPLETIONS;
		}
		final PrologLoadUnitModel model = getActiveEditorModel();
		// Completion needs a model from the active Prolog editor; without one, nothing is
		// proposed.
		if (model == null) {
		  return NO_COMPLETIONS;
		}

		final int startOffset = splitDocument.getUserStart(); // starting from the user region
		final int docLength = document_DONOTUSE.getLength();
		// An empty user area, or a document that ends before the user start, yields no
		// completions.
		if (docLength <= startOffset) {
		  // user region is empty
		  return NO_COMPLETIONS;
		}
		final String source = document_DONOTUSE.get(startOffset, docLength - startOffset); // only user region
		final int sourceOffset = documentOffset - startOffset;
		final int modelOffset = Integer.MAX_VALUE;
		final int codePointAfter;
		if (0 <= sourceOffset && sourceOffset < source.length()) {
		  codePointAfter = Character.codePointAt(source, sourceOffset);
		} else {
		  codePointAfter = -1;
		}

		final IDocument sourceDocument = new Document(source);

		return computeCompletionProposals(
						  null,  // editor
						  documentOffset, // offset,
						  modelOffset, // modelOffset,
						  sourceOffset, // sourceOffset,
						  model, source, sourceDocument,
						  codePointAfter );
	    }
	}
	@Override
	protected PrologCompletionProcessor getCompletionProcessor() {
	    return new ToplevelCompletionProcessor();
	}

	/**
	 * Returning null installs no presentation reconciler, so this configuration applies no syntax
	 * colouring to the console text.
	 */
	@Override
	public IPresentationReconciler getPresentationReconciler(
			ISourceViewer sourceViewer) {
	    return null;
	}

	/**
	 * Links come from the first ToplevelAnnotation not marked deleted whose position contains the
	 * region start. The result is null when there is none or when the viewer has no annotation
	 * model.
	 */
	private final class ToplevelAnnotationLinkDetector implements IHyperlinkDetector, IHyperlinkDetectorExtension, IHyperlinkDetectorExtension2 {

	    @Override
	    public IHyperlink[] detectHyperlinks(ITextViewer textViewer,
						 IRegion region,
						 boolean canShowMultipleHyperlinks) {
		if ( textViewer instanceof ISourceViewer ) 
		{
		    ISourceViewer sourceViewer = (ISourceViewer)textViewer;
		    IAnnotationModel annModel = sourceViewer.getAnnotationModel();
		    if ( annModel != null )
		    {
			Iterator<?> iter = annModel.getAnnotationIterator();
			while ( iter.hasNext() ) 
			{
			    Annotation annotation = (Annotation)iter.next();
			    if ( annotation.isMarkedDeleted() || ! ( annotation instanceof ToplevelAnnotation ) ) {
				continue;
			    }
			    ToplevelAnnotation toplevelAnnotation = (ToplevelAnnotation)annotation;
			    Position annPos = annModel.getPosition(toplevelAnnotation);
			    if ( annPos.includes(region.getOffset()) )
			    {
	    return toplevelAnnotation.getHyperLinks( sourceViewer, annPos );
			    }
	    }
	    }
	    }
	    return null;
	    }

	    @Override
	    public void dispose() { }

		/**
		 * A state mask of 0 means no modifier key is needed to show these links.
		 */
		@Override
		public int getStateMask() {
			return 0;
	    }
	}

	/**
	 * The toplevel annotation detector comes first, followed by whatever the superclass supplies.
	 * Two inherited detectors give an array of three; a null superclass result gives an array of
	 * one.
	 */
	@Override
	public IHyperlinkDetector[] getHyperlinkDetectors( ISourceViewer sourceViewer ) {
	    final IHyperlinkDetector[] superResult = super.getHyperlinkDetectors(sourceViewer);
	    final int superN = (superResult!=null) ? superResult.length : 0;
	    final IHyperlinkDetector[] hyperlinkDetectors = new IHyperlinkDetector[superN+1];
	    hyperlinkDetectors[0] = new ToplevelAnnotationLinkDetector();
	    for ( int i=0;i<superN;i++ ) {
		hyperlinkDetectors[i+1] = superResult[i];
	    }
	    return hyperlinkDetectors;
	    }
	@Override
	public ITextHover getTextHover(ISourceViewer viewer, String contentType) {
	    // The hover region is the position of the first ToplevelAnnotation, not marked deleted,
	    // that contains the offset. Hover text comes from that annotation, otherwise from the
	    // region's own text, with one literal mapped to a fixed label. A BadLocationException
	    // yields "EMPTY SELECTION".
	    return new ITextHover() {

		    @Override
		    public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
			if ( textViewer instanceof ISourceViewer ) {
			    ISourceViewer sourceViewer = (ISourceViewer)textViewer;
			    IAnnotationModel annModel = sourceViewer.getAnnotationModel();
			    if ( annModel != null ) {
				Iterator<Annotation> iter = annModel.getAnnotationIterator();
				while ( iter.hasNext() ) {
				    Annotation annotation = iter.next();
				    if ( annotation.isMarkedDeleted() || ! ( annotation instanceof ToplevelAnnotation ) ) {
					continue;
				    }
				    ToplevelAnnotation toplevelAnnotation = (ToplevelAnnotation)annotation;
				    Position annPos = annModel.getPosition(toplevelAnnotation);
				    if ( annPos.includes(offset) ) {
					return new Region(annPos.getOffset(), annPos.getLength());
				    }
				}
				return null;
			    }
			}
			return null;
		    }

		    @Override
		    public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
			try {
			    if (hoverRegion != null && hoverRegion.getLength() > -1) {
				if ( textViewer instanceof ISourceViewer ) {
				    ISourceViewer sourceViewer = (ISourceViewer)textViewer;
				    IAnnotationModel annModel = sourceViewer.getAnnotationModel();
				    if ( annModel != null ) {
					Iterator<?> iter = annModel.getAnnotationIterator();
					while ( iter.hasNext() ) {
					    Annotation annotation = (Annotation)iter.next();
					    if ( annotation.isMarkedDeleted() || ! ( annotation instanceof ToplevelAnnotation ) ) {
						continue;
					    }
					    ToplevelAnnotation toplevelAnnotation = (ToplevelAnnotation)annotation;
					    Position annPos = annModel.getPosition(toplevelAnnotation);
					    if ( annPos.includes(hoverRegion.getOffset()) )
						return toplevelAnnotation.getHoverInfo( textViewer, hoverRegion ); 
					}
				    }
				}
				String regionText = textViewer.getDocument().get(hoverRegion.getOffset(), hoverRegion.getLength());
				if(regionText.equals("http://www.vendor.example/"))
				    return "Vendor Home-page";
				else return regionText;
			    }
			} catch (BadLocationException ex) {
			}
			return "EMPTY SELECTION";
		}
	    };
	}
    }
   
/**
 * Line-start command for the console. On the line that holds the user start, the caret jumps to
 * the user start, or to the line start if it is already at the user start. On any other line it
 * goes to the line start. Widget and model offsets are converted, since the viewer may show only
 * part of the document.
 */
private final class LineStartCommandHandlerImplementation implements
   ILineStartCommandHandler
{
   protected
      void run(boolean doSelect)
   {
      final SourceViewer sourceViewer = getSourceViewer();
      if ( sourceViewer==null ) {
	  return;
      }
      final StyledText st = sourceViewer.getTextWidget();
      if ( (st==null) ||  st.isDisposed() ) {
          assert Utils.tellme(); // We are disposing the view or other anomalies
          return;
      }
      // StyledText works in widget offsets; widgetOffset2ModelOffset converts the caret offset
      // before any document lookup.
      int stCaretOffset = st.getCaretOffset(); // text widget offset (maybe folded)
      final int stCaretLineNumber = st.getLineAtOffset(stCaretOffset);
      final int stCaretLineOffset = st.getOffsetAtLine(stCaretLineNumber);
      
      IDocument document = sourceViewer.getDocument();
      final int docUserStart = getSplitDocument().getUserStart();
      int docCaretOffset;
      final IRegion docCaretLineInformation;
      final IRegion docUserLineInformation;

      try {
          docCaretOffset = widgetOffset2ModelOffset(sourceViewer, stCaretOffset);
          docCaretLineInformation = document.getLineInformationOfOffset(docCaretOffset);
          docUserLineInformation = document.getLineInformationOfOffset(docUserStart);
      } catch ( BadLocationException ex ) {
          assert Utils.tellme();
          return;
      }
      final int docCaretLineOffset = docCaretLineInformation.getOffset();
      
      Point oldSelection = st.getSelection(); // widget!

      int newSTCaretOffset = -1;
      final boolean isSmartHomeEndEnabled = true;
      if ( isSmartHomeEndEnabled ) {
          // Example: user start at model offset 40 on a line that starts at 35. A caret at 45 goes
          // to 40, and a caret at 40 goes to 35.
          if ( docCaretLineOffset == docUserLineInformation.getOffset() ) {
              if( docCaretOffset == docUserStart ) {
                  // already at the start of the user area: go to the line start
                  assert Utils.happens();
                  newSTCaretOffset = stCaretLineOffset;
              } else {
                  // go to the start of the user area
		  newSTCaretOffset = modelOffset2WidgetOffset(sourceViewer, getSplitDocument().getUserStart());
                  assert Utils.happens();
                  assert Utils.expect( newSTCaretOffset > -1 );
              }
          } else {
              // go before the first char
              assert Utils.happens();
              newSTCaretOffset = stCaretLineOffset;
          }
          
      } else {
          if ( stCaretOffset > stCaretLineOffset ) {
              assert Utils.tellme();
              newSTCaretOffset = stCaretLineOffset;
          } else {
              assert Utils.tellme();
          }
      }
      // In this case the caret stays put, but the selection is still collapsed onto it below.
      if ( newSTCaretOffset == -1 ) {
          // Anomaly
          assert Utils.tellme();
          newSTCaretOffset = stCaretOffset;
      } else {
          assert Utils.happens();
          st.setCaretOffset(newSTCaretOffset);
      }
      // doSelect extends the selection instead of collapsing it. With the caret before the old
      // selection end, the anchor stays at that end; otherwise it stays at the start.
      // StyledText.getSelection gives the start in x and the end in y.
      if ( doSelect ) {
          if ( stCaretOffset < oldSelection.y ) {
              // anchor at the old selection end
              st.setSelection(oldSelection.y, newSTCaretOffset);
          } else {
              // anchor at the old selection start
              st.setSelection(oldSelection.x, newSTCaretOffset);
          }
      } else {
          st.setSelection(newSTCaretOffset);
      }
   }

    /**
     * The command itself always moves without selecting.
     */
    @Override
    public
    void run()
    {
        run(false);
    }
}

private 
final class LineEndCommandHandlerImplementation implements
   ILineEndCommandHandler
{
   /** Moves the caret to the end of its line. */
   @Override
   public void run()
   {
      final SourceViewer sourceViewer = getSourceViewer();
      if ( sourceViewer==null ) {
	  return;
      }
      final StyledText st = sourceViewer.getTextWidget();
      if ( (st==null) ||  st.isDisposed() ) {
          assert Utils.tellme(); // We are disposing the view or other anomalies
          return;
      }
      // Line offset plus the getLine length, which excludes the line delimiter, puts the caret
      // just before the line break. For example, a line starting at 50 with 12 characters gives
      // 62. Everything here stays in widget offsets.
      final int stCaretLineNumber = st.getLineAtOffset(st.getCaretOffset());
      st.setSelection(st.getOffsetAtLine(stCaretLineNumber) + st.getLine(stCaretLineNumber).length());
   }
}
    
    /**
     * Cycles word completions from the viewer's document for the prefix before the caret. State is
     * kept between invocations: fDocument and fLastCompletion stay set while the caret sits at the
     * end of the last inserted suggestion. Any other caret position, a document change, or the end
     * of the compound edit resets the state.
     */
    private final class HippieCompletionCommandHandlerImplementation implements IHippieCompletionCommandHandler {
	private HippieCompletionState fLastCompletion = null;
	/**
	 * Armed after each completion; its endCompoundEdit callback clears the state, which also
	 * closes the grouped edit.
	 */
	private final CompoundEditExitStrategy fExitStrategy;
	private final HippieCompletionEngine fEngine = new HippieCompletionEngine();
	private IDocument fDocument;

        public HippieCompletionCommandHandlerImplementation(String commandId)
        {
            this.fExitStrategy = new CompoundEditExitStrategy(commandId);
            fExitStrategy.addCompoundListener(new ICompoundEditListener() {
                    @Override
                    public void endCompoundEdit() {
                        clearState();
                    }
                });
        }

          @Override
          public
          void run()
          {
	  // Works only when a toplevel is attached and the caret is in its user area.
	  if ( ! isCursorInUserArea() ) {
		return;
          }
          final boolean isStateValid = isStateValid();
          if ( ! isStateValid ) {
              prepareState();
          }
          // Checks again after prepareState, which leaves the state invalid when there is no
          // prefix, only an empty suggestion, or an error.
          if ( isStateValid() ) {
              completeNext();
          }
      }

      private
      IDocument getCurrentDocument()
      {
	    final SourceViewer sourceViewer = getSourceViewer();
	    if ( sourceViewer != null ) {
			return sourceViewer.getDocument();
		} else {
			return null;
		}
	}

      private boolean isStateValid()
      {
          // Example: the last completion started at 100 with length 5, so the state stays valid
          // only while the selection offset is 105.
          boolean valid = (fDocument != null) && fDocument.equals(getCurrentDocument()) && (fLastCompletion != null) && (((fLastCompletion.startOffset+fLastCompletion.length) == getSelectionOffset()));
			if (valid)
				return true;
			else
				return false;
      }

      private void notifyUser() {
	  final Display display = PlatformUI.getWorkbench().getDisplay();
	  display.beep();
      }

      /**
       * When a rewrite target exists, disarms the exit strategy and ends the compound change
       * opened in prepareState, so the undo grouping is closed.
       */
      private void clearState()
      {
	  fLastCompletion = null;
	  final IRewriteTarget target = getRewriteTarget();
	  if ( target != null ) {
	      fExitStrategy.disarm();
	      target.endCompoundChange();
	  }
	  fDocument = null;
      }

          private void completeNext() {
		try {
                  // Replaces the span of the previous suggestion with the next one.
                  fDocument.replace(fLastCompletion.startOffset,
                                    fLastCompletion.length,
                                    fLastCompletion.next());
		} catch (BadLocationException e) {
                  PluginLog.log(e);
                  assert Utils.unexpected();
			clearState();
			return;
		}
        // Putting the caret after the inserted text keeps isStateValid true for the next
        // invocation. Arming the exit strategy lets any other edit end the compound change.
        getSourceViewer().setSelectedRange(
			fLastCompletion.startOffset+fLastCompletion.length, 0);
        getSourceViewer().revealRange(
			fLastCompletion.startOffset, fLastCompletion.length);
        fExitStrategy.arm(getSourceViewer());
    }

    /**
     * Starts a new cycle. It clears the old state, takes the viewer's document as the completion
     * source and asks the engine for suggestions for the current prefix. It then opens a compound
     * change so that all suggestions undo as one step. It beeps when there is no prefix or only
     * one empty suggestion.
     */
    private void prepareState() {
        Assert.isNotNull(getSourceViewer());
        clearState();
        final List<IDocument> documents = computeDocuments(getSourceViewer());
        if(documents.size() > 0) {
          // Removing the first document leaves the list of other documents, empty here, for the
          // engine.
          IDocument currentDocument = documents.remove(0); // must match getCurrentDocument
          fDocument = currentDocument;
          final Iterator<String> iterator;
          try {
              final String prefix = getCurrentPrefix();
              if (prefix==null)
              {
                  notifyUser();
                  return;
              }
              iterator = fEngine.getMultipleDocumentsIterator(currentDocument, documents, prefix, getSelectionOffset());
          } catch (BadLocationException e) {
		  PluginLog.log(e);
		  return;
		}
		HippieCompletionState completionState = new HippieCompletionState(iterator, getSelectionOffset());
		if(completionState.hasOnly1EmptySuggestion) {
			notifyUser();
			return;
		}
	final IRewriteTarget target = getRewriteTarget();
		if(target != null) {
			target.beginCompoundChange();
		}
		fLastCompletion = completionState;
      }
    }

    /** The documents to complete from: the viewer's own document, first. */
    private List<IDocument> computeDocuments(SourceViewer viewer) {
        List<IDocument> documents = new ArrayList<IDocument>();
        documents.add(viewer.getDocument());
        return documents;
    }

    private IRewriteTarget getRewriteTarget() {
	final SourceViewer sourceViewer = getSourceViewer();
	if ( sourceViewer != null ) {
            return sourceViewer.getRewriteTarget();
        } else {
            return null;
        }
    }

      // Only an empty selection yields a prefix
      private String getCurrentPrefix() throws BadLocationException {
	  final ITextSelection selection = (getSelection());
          // Without an attached toplevel the selection is null, so there is no prefix either.
          if (selection==null || selection.getLength() > 0)
              return null;
	  final String currentPrefix = fEngine.getPrefixString(fDocument, selection.getOffset());
        return currentPrefix;
      }

  }


}
