/*
 * Renders Prolog debug model elements in the Eclipse debug UI: labels and icons for debug targets,
 * threads, stack frames, breakpoints and variables, value details, the editor to open for a source
 * element, and the instruction pointer's image and hover text. Frame labels and pointer
 * decorations are driven by the frame's port string, looked up in maps filled by the constructor.
 * Breakpoint icons with overlays are built on demand and cached until dispose releases them.
 */
package se.melnenex.sicstus.ui.presentation;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IInstructionPointerPresentation;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;

import se.melnenex.sicstus.core.breakpoints.PrologBreakpoint;
import se.melnenex.sicstus.core.breakpoints.PrologLineBreakpoint;
import se.melnenex.sicstus.core.breakpoints.PrologSpyBreakpoint;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.debug.core.model.PrologTargetThread;
import se.melnenex.sicstus.debug.core.model.PrologVariable;
import se.melnenex.sicstus.debug.core.model.StackFrame;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.utils.Utils;

public class PrologModelPresentation extends LabelProvider
			implements IInstructionPointerPresentation, IDebugModelPresentation
{

    ////////// FIELDS //////////
    private final Map<String,String> portImages = new HashMap<String,String>();
    /**
     * Short port labels prefixed to the top stack frame's text; ports not listed are shown by
     * their raw name.
     */
    private final Map<String,String> portNames = new HashMap<String,String>();
    /**
     * Longer port labels for the instruction pointer hover; unlisted ports show their raw name.
     */
    private final Map<String, String> iIPPortNames;
    /**
     * Image keys for the instruction pointer; a key ending in "_top" applies only to the top frame
     * and takes precedence over the plain port key.
     */
    private final Map<String, String> iIPPortImages;
    /**
     * Decorated breakpoint images keyed by their overlay descriptor, created lazily with the first
     * decorated icon and disposed together in dispose; the images here belong to this
     * presentation.
     */
    private Map<ImageDescriptor, Image> fgImageCache;

    ////////// CONSTRUCTORS //////////

    public PrologModelPresentation() {
        portNames.put("exit_det","exit");
        portNames.put("exit_nondet","exit?");
        portNames.put("exception","!");

        iIPPortImages = new HashMap<String, String>();
        iIPPortImages.put("call_top", Plugin.IMG_OBJS_INSTRUCTION_POINTER_CALL_TOP);
        iIPPortImages.put("call", Plugin.IMG_OBJS_INSTRUCTION_POINTER_CALL);
        iIPPortImages.put("exit_det", Plugin.IMG_OBJS_INSTRUCTION_POINTER_EXIT_DET);
        iIPPortImages.put("fail", Plugin.IMG_OBJS_INSTRUCTION_POINTER_FAIL);
        iIPPortImages.put("redo", Plugin.IMG_OBJS_INSTRUCTION_POINTER_REDO);
        iIPPortImages.put("exit_nondet", Plugin.IMG_OBJS_INSTRUCTION_POINTER_EXIT_NONDET);
        iIPPortImages.put("exception", Plugin.IMG_OBJS_INSTRUCTION_POINTER_EXCEPTION);
        iIPPortImages.put("block", Plugin.IMG_OBJS_INSTRUCTION_POINTER_BLOCK);
        iIPPortImages.put("unblock", Plugin.IMG_OBJS_INSTRUCTION_POINTER_UNBLOCK);

        iIPPortNames = new HashMap<String, String>();
        iIPPortNames.put("exit_det", "exit (determinate)");
        iIPPortNames.put("exit_nondet", "exit (nondeterminate)");
    }


    ////////////////////
    // Methods in IDebugModelPresentation
    ////////////////////

    public void setAttribute(String attribute, Object value)
    {
        // As we have no handling of attributes do nothing.
        Utils.noop();
    }

    /**
     * Dispatches on element type; variables, values and any other element get null.
     */
    @Override
	public String getText(Object element) {
        if (element instanceof PrologDebugTarget)
            { return getTargetText((PrologDebugTarget) element); }

        if (element instanceof PrologTargetThread)
            { return getThreadText((PrologTargetThread) element); }

        if (element instanceof StackFrame)
            { return getStackFrameText((StackFrame) element); }

        if (element instanceof PrologBreakpoint)
            { return getBreakpointText((PrologBreakpoint) element); }

        if (element instanceof IVariable)
            { Utils.noop(); }
        else if (element instanceof IValue)
            { Utils.noop(); }

        return null;
    }

    private String getBreakpointText(IBreakpoint breakpoint) {
        StringBuilder label = new StringBuilder();

        if (breakpoint instanceof PrologLineBreakpoint) {
            PrologLineBreakpoint prologLineBreakpoint =
                    (PrologLineBreakpoint)breakpoint;
            URI uri = prologLineBreakpoint.getURI();

            if (uri != null) {
                label.append((new File(uri)).getPath());
            }
            else {
                // Without a URI the label falls back to the bare name of the marker's resource, so
                // the directory part is lost.
                IResource resource = breakpoint.getMarker().getResource();
                if (resource != null) {
                    label.append(resource.getName());
                }
            }
        }

        else if (breakpoint instanceof PrologSpyBreakpoint) {
            PrologSpyBreakpoint prologSpyBreakpoint =
                (PrologSpyBreakpoint)breakpoint;

            // All three getters run before anything is appended, so if one throws the label is
            // just "spy " rather than a partial predicate indicator.
            try {
                IName module = prologSpyBreakpoint.getModule();
                IName name = prologSpyBreakpoint.getName();
                int arity = prologSpyBreakpoint.getArity();

                label.append("spy breakpoint ");
                if (module != null) {
                    label.append(module.toString());
                    label.append(":");
                }

                if (name != null) {
                    label.append(name.toString());
                }
                else {
                    label.append("<<UNKNOWN>>");
                }

                label.append("/");
                label.append(arity);
            }

            catch (DebugException e) {
                PluginLog.logError(e);
                label.append("spy ");
            }
        }

        // Tested separately from the branches above, so any breakpoint implementing
        // ILineBreakpoint, spy breakpoints included, gets the suffix; if the line cannot be read
        // the suffix is omitted.
        if (breakpoint instanceof ILineBreakpoint) {
            // Show our line regardless of the anchoring
            try {
                int lineNumber = ((ILineBreakpoint) breakpoint).getLineNumber();
				label.append("[line: " + lineNumber + "]");
            }
            catch(CoreException e) {
                assert Utils.tellme();
            }
        }

        return label.toString();
    }

    /**
     * With a program attribute in the launch configuration, the label names the program file:
     * "/work/queens.pl" gives "Prolog [queens.pl]", plus " <terminated>" once the target ends.
     * Without it the label is "Prolog Target" followed by the thread state, with interrupted
     * taking precedence over suspended and suspended over terminated. Any CoreException yields the
     * plain "Prolog Target".
     */
    private String getTargetText(PrologDebugTarget target) {
        String label;
        assert Utils.invariant(target != null);
        try {
            PrologTargetThread thread = target.getThread();

            ILaunch launch = target.getLaunch();
            assert Utils.invariant(launch != null);
            ILaunchConfiguration launchConfiguration =
                launch.getLaunchConfiguration();
            assert Utils.invariant(launchConfiguration != null);
            String pgmPath = launchConfiguration.getAttribute(
                            "se.melnenex.sicstus.id.debugModel.ATTR_PDA_PROGRAM",
                            (String) null);

            if (pgmPath != null) {
                IPath path = new Path(pgmPath);
                label = "Prolog [" + path.lastSegment() + "]";
                if (target.isTerminated()) { label += " <terminated>"; }
            } else {
                label = "Prolog Target";
                if (thread != null) {
                    if (thread.isNativeSuspended())
                        { label += " (interrupted)"; }
                    else if (thread.isTraceSuspended())
                        { label += " (suspended)"; }
                    else if (thread.isTerminated()) {
                        assert Utils.tellme();
                        label += " (terminated)";
                    }
                }
            }
        } catch (CoreException e) {
            assert Utils.tellme();
            label = "Prolog Target";
        }
        return label;
    }


    /**
     * Frames flagged by isElipses render as "...". Only the top frame carries a port prefix, so a
     * top frame at port exit_nondet reads "exit?: " followed by the frame name, while a lower
     * frame shows just its name. A DebugException gives null.
     */
    private String getStackFrameText(StackFrame frame) {
        try {
            if (frame.isElipses()) { return "..."; }
            StringBuilder buf = new StringBuilder();
            String port = frame.getPort();


            if (frame.isTopFrame()) {
                String portName = portNames.get(port);

                if (portName == null) {
                    portName = port;
                }

                buf.append(portName).append(": ");
            }

            buf.append(frame.getName());

            return buf.toString();
        }
        catch(DebugException e) {
            assert Utils.tellme();
            return null;
        }
    }

    /**
     * Checks states in a fixed order (stepping, interrupted, trace suspended, terminated) and
     * applies only the first that holds; termination is the one case written as a prefix. A trace
     * suspension without a breakpoint shows the thread's error text if there is one. With a line
     * breakpoint it tells a run-to-line stop from a breakpoint hit; other breakpoint types add no
     * suffix.
     */
    private String getThreadText(PrologTargetThread thread) {
        String label = thread.getName();

        if (thread.isStepping())
            { label += " (stepping)"; }
        else if (thread.isNativeSuspended())
            { label += " (interrupted)"; }
        else if (thread.isTraceSuspended()) {
            // Only the first breakpoint is inspected; at most one is expected.
            IBreakpoint[] breakpoints = thread.getBreakpoints();
            assert Utils.expect(breakpoints.length <= 1);

            if (breakpoints.length == 0) {
                if (thread.getError() == null)
                    { label += " (suspended)"; }
                else
                    { label += " (" + thread.getError() + ")"; }
            }
            else {
                IBreakpoint breakpoint = breakpoints[0];

                if (breakpoint instanceof PrologLineBreakpoint) {
                    PrologLineBreakpoint prologBreakpoint =
                        (PrologLineBreakpoint) breakpoint;

                    if (prologBreakpoint.isRunToLineBreakpoint())
                        { label += " (run to line)"; }
                    else
                        { label += " (suspended at line breakpoint)"; }
                }
            }
        }

        else if (thread.isTerminated())
            { label = "<terminated> " + label; }

        return label;
    }

    /**
     * On failure the listener is still notified, with an empty detail, so every request gets an
     * answer.
     */
    @Override
	public void computeDetail(IValue value, IValueDetailListener listener) {
        String detail = "";
        try {
            detail = value.getValueString();
        } catch (DebugException e) {
            assert Utils.tellme();
        }
        listener.detailComputed(value, detail);
    }

    /**
     * Tries sources in order: a workspace IFile, then a breakpoint whose marker resource adapts to
     * IFile, then the URI of a Prolog breakpoint, then a LocalFileStorage file. Workspace files
     * get a FileEditorInput and URIs a FileStoreEditorInput; anything else, or a URI that cannot
     * be opened, gives null.
     */
    @Override
	public IEditorInput getEditorInput(Object element) {
        URI uri = null;

        if (element instanceof IFile) {
            return new FileEditorInput((IFile)element);
        }

        if ((uri == null) && (element instanceof IBreakpoint)) {
            IMarker m = ((IBreakpoint)element).getMarker();

            if (m != null) {
                IFile f = m.getResource().getAdapter(IFile.class);

                if (f != null) {
                    return new FileEditorInput(f);
                }
            }

            if (element instanceof PrologBreakpoint) {
                uri = ((PrologBreakpoint)element).getURI();
            }
        }

        if (uri == null) {
            boolean isStackFrame = (element instanceof StackFrame);
        }

        if ((uri == null) &&
                (element instanceof LocalFileStorage)) {
            File file = ((LocalFileStorage) element).getFile();
            uri = file.toURI();
        }

        if (uri != null) {
            try {
                // EFS.getStore throws CoreException when no file system handles the URI's scheme;
                // that is logged and null returned.
                return new FileStoreEditorInput(EFS.getStore(uri));
            }

            catch (CoreException e) {
                PluginLog.logError(e);
                return null;
            }
        }

        return null;
    }

    /**
     * Every element opens in the Prolog editor, whatever the input or element.
     */
    @Override
	public String getEditorId(IEditorInput input, Object element) {
        return "se.melnenex.sicstus.editor.PrologEditor";
    }

    ////////////////////
    // Methods in ILabelProvider
    ////////////////////

    /** Returns an appropriate Image for this element */
    @Override
	public Image getImage(Object element) {
        // Stack frames get their port image. Prolog breakpoints get the standard enabled or
        // disabled breakpoint icon, decorated for spy and breakable breakpoints. Prolog variables
        // get a heuristic or plain variable icon, and everything else gets the LabelProvider
        // default.
        if (element instanceof StackFrame) {
            return getStackImage((StackFrame) element);
        }

        if (element instanceof PrologBreakpoint) {
            PrologBreakpoint breakpoint = (PrologBreakpoint)element;

            // Defaults used if reading the breakpoint state fails: the breakpoint is drawn as
            // enabled and without the installed overlay.
            boolean enabled = true;
            boolean isBreakable = false;

            try {
                enabled = breakpoint.isEnabled();
                isBreakable = breakpoint.isBreakable();
            }

            catch (CoreException e) {
                PluginLog.logError(e);
            }

            Image baseImage = DebugUITools.getImage((enabled) ?
                                                        "IMG_OBJS_BREAKPOINT" :
                                                        "IMG_OBJS_BREAKPOINT_DISABLED");
            if (baseImage != null) {
                // The array follows DecorationOverlayIcon's quadrant order, so slot 0 puts the spy
                // entry marker at top left and slot 2 puts the installed marker at bottom left;
                // empty slots draw nothing.
                ImageDescriptor[] overlayImages = new ImageDescriptor[5];
                boolean hasOverlay = false;

                if (element instanceof PrologSpyBreakpoint) {
                    ImageDescriptor overlayDescriptor =
                        Plugin.getDefault().getImageRegistry().getDescriptor((enabled) ?
                                "IMG_OVR_OBJ_ENTRY" :
                                "IMG_OVR_OBJ_ENTRY_DISABLED");

                    if (overlayDescriptor != null) {
                        overlayImages[0] = overlayDescriptor;
                        hasOverlay = true;
                    }
                }

                if (isBreakable) {
                    ImageDescriptor overlayDescriptor =
                        Plugin.getDefault().getImageRegistry().getDescriptor("IMG_OVR_INSTALLED");

                    if (overlayDescriptor != null) {
                        overlayImages[2] = overlayDescriptor;
                        hasOverlay = true;
                    }
                }

                // The overlay is given the base image's size so the decorated icon matches
                // undecorated ones.
                if (hasOverlay) {
                    ImageDescriptor overlay =
                        new DecorationOverlayIcon(baseImage, overlayImages,
                                new Point(baseImage.getBounds().width,
                                        baseImage.getBounds().height));

                    if (fgImageCache == null) {
                        fgImageCache = new HashMap<ImageDescriptor, Image>(10);
                    }

                    // Descriptors built for the same base and overlays are looked up here, so each
                    // distinct combination is turned into an Image once rather than on every call.
                    Image decoratedBreakpointImage = fgImageCache.get(overlay);
                    if (decoratedBreakpointImage == null) {
                        decoratedBreakpointImage = overlay.createImage();
                        fgImageCache.put(overlay, decoratedBreakpointImage);
                    }

                    return decoratedBreakpointImage;
                }

                return baseImage;
            }
        }

        // Falls through to the default image when the plugin has no image for the key.
        if (element instanceof PrologVariable) {
            PrologVariable variable = (PrologVariable)element;
            Image baseImage = Plugin.getDefault().getImage(variable.isHeuristic() ?
                                                           "IMG_OBJS_HEURISTIC_VARIABLE" : "IMG_OBJS_VARIABLE");

            if (baseImage != null) { return baseImage; }
        }


        return super.getImage(element);
    }


    /**
     * Only the top frame gets an icon, chosen by its port through portImages; other frames and
     * unmapped ports get null.
     */
    private Image getStackImage(StackFrame frame) {
        if (!frame.isTopFrame()) { return null; }
        String imgKey = portImages.get(frame.getPort());

        if (imgKey == null) { return null; }
        return Plugin.getDefault().getImage(imgKey);
    }

    /**
     * Disposes only the decorated images this class created; base and overlay images come from
     * shared registries and are left to them. Nulling the map lets a later getImage start a fresh
     * cache.
     */
    @Override
	public void dispose() {
        if (fgImageCache != null) {
            for (Image image : fgImageCache.values()) {
                image.dispose();
            }

            fgImageCache = null;
        }

        super.dispose();
    }

    ////////////////////
    // Methods in IInstructionPointerPresentation
    ////////////////////

    @Override
	public Annotation getInstructionPointerAnnotation(IEditorPart editorPart,
                                                   IStackFrame frame)
    {
        // Returning null lets the debug platform create its default annotation, drawn with the
        // image and text supplied below.
        return null;
    }

    @Override
	public String getInstructionPointerAnnotationType(IEditorPart editorPart,
                                                   IStackFrame frame)
    {
        return null;
    }

    /**
     * The top frame at port call uses the call_top image and a lower frame at call uses the call
     * image. A top frame at fail has no fail_top key and falls back to the fail image; unknown
     * ports give null.
     */
    @Override
	public Image getInstructionPointerImage(IEditorPart editorPart,
                                                 IStackFrame frame)
    {
        if (frame instanceof StackFrame){
            StackFrame stackFrame = (StackFrame) frame;
            String port = stackFrame.getPort();
            String imgKey = null;

            if (stackFrame.isTopFrame())
                { imgKey = iIPPortImages.get(port + "_top"); }

            if (imgKey == null)
                { imgKey = iIPPortImages.get(port); }

            if (imgKey == null) { return null; }
            return Plugin.getDefault().getImage(imgKey);
        }
        return null;
    }

    @Override
	public String getInstructionPointerText(IEditorPart editorPart,
                                                 IStackFrame frame)
    {
        if (frame instanceof StackFrame){
            StackFrame stackFrame = (StackFrame) frame;
            String port = stackFrame.getPort();
            // Gives, for instance, "Port: exit (determinate)" for exit_det and "Port: redo" for
            // redo.
            String portName = iIPPortNames.get(port);

            if (portName == null) {
                portName = port;
            }

            return "Port: " + portName;
        }
        return null;
    }

}
