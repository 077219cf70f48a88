/*
 * Keeps the breakability state of Prolog breakpoints in step with what running Prolog debug
 * targets report. The constructor builds three listeners. initialize registers them with the
 * platform breakpoint manager and debug plugin, and shutdown removes them again, so no event is
 * handled before initialize or after shutdown. Only the debug event listener acts. It collects the
 * breakpoints_info terms of one event batch into BreakpointInfo records keyed by id, plus a set of
 * reported file names. Then, inside one workspace operation, it sets each breakpoint from
 * getBreakpoints to TRUE, FALSE or UNKNOWN for the reporting target.
 */
package se.melnenex.sicstus.core.breakpoints;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IBreakpointManagerListener;
import org.eclipse.debug.core.IBreakpointsListener;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IBreakpoint;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Sicstus Prolog Breakpoint Manager
 * Handles platform events and syncronise them with the Prolog Debug Model
 */
public class PrologBreakpointManager {
    private final IBreakpointManager iPlatformBreakpointManager;
    private final DebugPlugin iDebugPlugin;

    /**
     * The breakpoint and enablement listeners are registered like the event listener, but their
     * callbacks do nothing.
     */
    private final IBreakpointsListener iBreakpointsListener;
    private final IBreakpointManagerListener iBreakpointManagerListener;
    private final IDebugEventSetListener iDebugEventListener;

    /**
     * Throws NullPointerException if the plugin or its breakpoint manager is null; registering the
     * listeners is left to initialize.
     */
    public PrologBreakpointManager(DebugPlugin platformDebugPlugin) {
        iDebugPlugin = Objects.requireNonNull(platformDebugPlugin);
        iPlatformBreakpointManager = Objects.requireNonNull(platformDebugPlugin.getBreakpointManager());

        iBreakpointsListener = new IBreakpointsListener() {
            @Override
            public void breakpointsAdded(IBreakpoint[] breakpoints) {
                assert Utils.noop();
            }
            @Override
            public void breakpointsRemoved(IBreakpoint[] breakpoints, IMarkerDelta[] deltas) {
                assert Utils.noop();
            }
            @Override
            public void breakpointsChanged(IBreakpoint[] breakpoints, IMarkerDelta[] deltas) {
                assert Utils.noop();
            }
        };

        iBreakpointManagerListener = new IBreakpointManagerListener() {
            @Override
            public void breakpointManagerEnablementChanged(boolean enabled) {
                assert Utils.noop();
            }
        };

        iDebugEventListener = new IDebugEventSetListener() {
            @Override
            public void handleDebugEvents(DebugEvent[] events) {
                // Look over all debug events to read in 'breakpoints_info'.
                // Note that there might be many such events, if many things have been added rapidly.
                // A later event for the same id replaces the info from an earlier one.
                Map<Long,BreakpointInfo> infos = new HashMap<Long,BreakpointInfo>();
                // Sometimes we get events for files but not for ids.
                Set<String> files = new HashSet<String>();
                // Debug targets that reported breakpoint info.
                Set<PrologDebugTarget> debugTargets = new HashSet<PrologDebugTarget>();
                for (DebugEvent event : events) {
                    // Only model-specific events whose detail marks a Prolog term carry breakpoint
                    // info, and their event data is taken to be an ITerm.
                    if (event.getKind() == DebugEvent.MODEL_SPECIFIC && event.getDetail() == PrologDebugTarget.DETAIL_DEBUG_EVENT_TERM) {
                        Object eventSource = event.getSource();
                        PrologDebugTarget prologDebugTarget;
                        // An event from another source still has its info read, but with a null
                        // target: such info is skipped when applied, and the source is not added
                        // to debugTargets.
                        if (eventSource instanceof PrologDebugTarget) {
                            prologDebugTarget = (PrologDebugTarget) eventSource;
                            debugTargets.add(prologDebugTarget);
                        } else {
                            prologDebugTarget = null;
                        }
                        final ITerm term = (ITerm) event.getData();
                        // Expects breakpoints_info(Files, KeyLists), where argument 0 is a list of
                        // file atoms and argument 1 is a list of key-value lists, one per
                        // breakpoint.
                        if (Term.isCompound(term, Name.BREAKPOINTS_INFO, 2)) {
                            List<ITerm> fileNamesList;
                            fileNamesList = Term.asList(Term.getArg(term, 0));
                            if (fileNamesList != null) {
                                for (ITerm name : fileNamesList) {
                                    String file = Term.getAtomString(name);
                                    if (file != null) {
                                        files.add(file);
                                    }
                                }
                            }
                            List<ITerm> keyLists = Term.asList(Term.getArg(term, 1));
                            if (keyLists != null) {
                                for (ITerm keyList : keyLists) {
                                    Map<IName,ITerm> properties;
                                    properties = Term.asMap(keyList);
                                    // -1 marks an entry with no usable id: id('12') parses to 12
                                    // and is stored, while a missing or non-numeric id leaves -1
                                    // and the entry is dropped by the check below.
                                    long id = -1L;
                                    String idString;
                                    if ((idString = Term.getAtomString(properties.get(Name.ID))) != null) {
                                        try {
                                            id = Long.parseLong(idString);
                                        } catch (NumberFormatException e) {
                                            assert Utils.unexpected();
                                        }
                                    }
                                    if (id >= 0) {
                                        infos.put(id, new BreakpointInfo(id, properties, prologDebugTarget));
                                    }
                                }
                            }
                        }
                    }
                }
                if (! infos.isEmpty() || ! files.isEmpty()) {
                    try {
                        // Runs all updates as one workspace operation with AVOID_UPDATE, so the
                        // marker changes made by setBreakable are batched instead of being
                        // notified one by one.
                        ResourcesPlugin.getWorkspace().run(monitor -> {
                            boolean changed = false;
                            for (PrologBreakpoint prologBreakPoint : getBreakpoints()) {
                                BreakpointInfo info;
                                // Matches on the id the breakpoint was installed with. An
                                // uninstalled breakpoint has -1, which never matches, because only
                                // ids >= 0 were stored.
                                if ((info = infos.get((long) prologBreakPoint.getInstalledId())) != null) {
                                    PrologDebugTarget prologDebugTarget;
                                    if ((prologDebugTarget = info.getPrologDebugTarget()) != null) {
                                        // The acked property decides the state: the atom true
                                        // gives TRUE, the atom false gives FALSE, and anything
                                        // else, including an absent property, gives UNKNOWN.
                                        if (Term.isAtom(info.getProperty(Name.ACKED), Name.TRUE)) {
                                            changed |= prologBreakPoint.setBreakable(info.getPrologDebugTarget(), PrologBreakpoint.Breakable.TRUE);
                                        } else if (Term.isAtom(info.getProperty(Name.ACKED), Name.FALSE)){
                                            changed |= prologBreakPoint.setBreakable(info.getPrologDebugTarget(), PrologBreakpoint.Breakable.FALSE);
                                        } else {
                                            changed |= prologBreakPoint.setBreakable(info.getPrologDebugTarget(), PrologBreakpoint.Breakable.UNKNOWN);
                                        }
                                    }
                                } else if (files.contains(prologBreakPoint.getFileString())) {
                                    for (PrologDebugTarget d : debugTargets) {
                                        changed |= prologBreakPoint.setBreakable(d, PrologBreakpoint.Breakable.UNKNOWN);
                                    }
                                }
                            }
                            // The trigger point display is refreshed only when at least one
                            // setBreakable call reported a change.
                            if (changed) {
                                iPlatformBreakpointManager.refreshTriggerpointDisplay();
                            }
                        }, null, IWorkspace.AVOID_UPDATE, null);
                    } catch (CoreException e) {
                        DebugPlugin.log(e);
                    }
                }
            }
        };
    }

    public void initialize() {
        iPlatformBreakpointManager.addBreakpointListener(iBreakpointsListener);
        iPlatformBreakpointManager.addBreakpointManagerListener(iBreakpointManagerListener);
        iDebugPlugin.addDebugEventListener(iDebugEventListener);
    }

    public void shutdown() {
        iDebugPlugin.removeDebugEventListener(iDebugEventListener);
        iPlatformBreakpointManager.removeBreakpointManagerListener(iBreakpointManagerListener);
        iPlatformBreakpointManager.removeBreakpointListener(iBreakpointsListener);
    }

    /**
     * Returns the breakpoints the platform holds for the Prolog debug model identifier, keeping
     * only PrologBreakpoint instances. For example, 3 registered breakpoints of which 2 are
     * PrologBreakpoint give a trimmed array of 2.
     */
    public PrologBreakpoint[] getBreakpoints() {
        IBreakpoint[] breakpoints
                = DebugPlugin.getDefault()
                    .getBreakpointManager()
                    .getBreakpoints("se.melnenex.sicstus.id.debugModel");
        PrologBreakpoint[] prologBreakpoints;
        prologBreakpoints = new PrologBreakpoint[breakpoints.length];
        int i = 0;
        for (IBreakpoint bp : breakpoints) {
            if (bp instanceof PrologBreakpoint) {
                prologBreakpoints[i++] = (PrologBreakpoint) bp;
            }
        }
        if (i < prologBreakpoints.length) {
            assert Utils.unexpected();
            prologBreakpoints = Arrays.copyOf(prologBreakpoints, i);
        }
        return prologBreakpoints;
    }

    /**
     * Properties of one breakpoint as reported in a breakpoints_info term, together with the debug
     * target that reported it, or null.
     */
    public static class BreakpointInfo {
        private final Map<IName,ITerm> iProperties;
        private final long iId;
        private final long iLine;
        private final IName iType;
        private final boolean iInstalled;
        private final PrologDebugTarget iPrologDebugTarget;

        /**
         * line is the LINE property when it is an integer from 0 to Long.MAX_VALUE, else -1. type
         * is the TYPE atom, else Name.UNKNOWN. installed is true only when the INSTALLED entry is
         * the very object Name.TRUE.
         */
        BreakpointInfo(long id, Map<IName,ITerm> properties, PrologDebugTarget prologDebugTarget) {
            iId = id;
            iProperties = Objects.requireNonNull(properties);
            Long line;
            if ((line = Term.asLong(properties.get(Name.LINE), 0L, Long.MAX_VALUE)) != null) {
                iLine = line;
            } else {
                iLine = -1L;
            }
            IName type;
            if ((type = Term.getAtomName(properties.get(Name.TYPE))) != null) {
                iType = type;
            } else {
                iType = Name.UNKNOWN;
            }
            iInstalled = Name.TRUE == properties.get(Name.INSTALLED);
            iPrologDebugTarget = prologDebugTarget;
        }

        public ITerm getProperty(IName key) {
            return iProperties.get(key);
        }

        /**
         * The default is returned only when the key is absent from the property map.
         */
        public ITerm getProperty(IName key, ITerm defaultValue) {
            return iProperties.getOrDefault(key, defaultValue);
        }

        public long getId() {
            return iId;
        }

        public long getLine() {
            return iLine;
        }

        public IName getType() {
            return iType;
        }

        public boolean isInstalled() {
            return iInstalled;
        }

        public PrologDebugTarget getPrologDebugTarget() {
            return iPrologDebugTarget;
        }
    }
}
