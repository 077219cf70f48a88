package se.melnenex.sicstus.epl.org.eclipse.debug.internal.ui.views.console;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;

import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.launching.IPrologProcess;
import se.melnenex.sicstus.ui.toplevel.IToplevelConsole;
import se.melnenex.sicstus.ui.toplevel.ToplevelConsole;
import se.melnenex.sicstus.utils.Utils;
import se.melnenex.sicstus.views.toplevel.Toplevel;

/**
 * <code>ProcessToplevelConsoleManager</code> keeps track of the toplevel
 * consoles that currently exist and follows the changes in processes in a
 * launch.
 * <p>
 * A toplevel console is created for each <code>IPrologProcess</code> of a
 * launch that does not yet have one. Listeners are notified when Prolog
 * processes are added to or removed from a launch.
 */
public class ProcessToplevelConsoleManager implements ILaunchListener {

    public interface IPrologProcessListener {
        void added(IPrologProcess p);
        void removed(IPrologProcess p);
    }
    /**
     * IDENTITY compares listeners with ==, so adding the same instance twice registers it once.
     * Notification iterates a copied array, so a listener may add or remove listeners while being
     * notified.
     */
    private ListenerList listeners = new ListenerList(ListenerList.IDENTITY);
    private void notifyListenersProcessAdded (IPrologProcess p) {
        for (Object o : this.listeners.getListeners()) {
            ((IPrologProcessListener) o).added(p);
        }
    }
    private void notifyListenersProcessRemoved (IPrologProcess p) {
        for (Object o : this.listeners.getListeners()) {
            ((IPrologProcessListener) o).removed(p);
        }
    }
    public void addListener(IPrologProcessListener listener) {
        this.listeners.add(listener);
    }
    public void removeListener(IPrologProcessListener listener) {
        this.listeners.remove(listener);
    }


    /**
     * Internal console manager.
     */
    private IConsoleManager fConsoleManager;

    public interface IConsoleManager {

        void removeConsoles(IToplevelConsole[] consoles);

        /**
         * @return All currently registered consoles.
         */
        public IToplevelConsole[] getConsoles();

        /**
         * Returns the console associated with the given process or
         * <code>null</code>
         * if none.
         * 
         * @param process
         *            the process for which to return the associated console
         * @return the console associated with the given process or
         *         <code>null</code> if none
         */
        IToplevelConsole getConsole(IProcess process);

        /**
         * Adds the given consoles to the consoles viewable by the user. This
         * method has no effect on consoles that have already been added.
         * 
         * @param console
         *            consoles to add
         */
        void addConsoles(IToplevelConsole[] console);

        /**
         * Adds the specified listener to this console manager.
         * 
         * @param listener
         *            listener
         */
        void addListener(IConsoleManagerListener listener);

        /**
         * Removes the specified listener from this console manager.
         * 
         * @param listener
         *            listener
         */
        void removeListener(IConsoleManagerListener listener);
        
        interface IConsoleManagerListener {
            /**
             * Notification that the specified console has been added to the console
             * manager.
             * 
             * @param consoles
             *            the console that has been added
             */
            void added(IToplevelConsole consoles);
            void removed(IToplevelConsole consoles);
        }
    }

    public class ConsoleManager implements IConsoleManager {
        
        /**
         * Consoles currently registered with the console manager.
         */        
        Set<IToplevelConsole> consoles = Collections.synchronizedSet(new HashSet<IToplevelConsole>());
                
        private Set<IToplevelConsole> getConsolesSet () {
            return this.consoles;
        }

        /**
         * Only consoles not already in the set are reported, and only after the loop. Duplicates
         * and an empty array produce no notification.
         */
        public void addConsoles(IToplevelConsole[] toplevelConsoles) {
            List<IToplevelConsole> added = null;
            for (IToplevelConsole c : toplevelConsoles) {
                if (getConsolesSet().add(c)) {
                    if (added == null) {
                        added = new ArrayList<IToplevelConsole>(toplevelConsoles.length);
                    }
                    added.add(c);
                }
            }
            if (added != null) {
                for (IToplevelConsole c : added) {
                    notifyListenersAdded(c);
                }
            }
        }
        /**
         * Only consoles that were actually present are reported, after the loop.
         */
        public void removeConsoles(IToplevelConsole[] toplevelConsoles) {
            List<IToplevelConsole> removed = null;
            for (IToplevelConsole c : toplevelConsoles) {
                if (getConsolesSet().remove(c)) {
                    if (removed == null) {
                        removed = new ArrayList<IToplevelConsole>(toplevelConsoles.length);
                    }
                    removed.add(c);
                }
            }
            if (removed != null) {
                for (IToplevelConsole c : removed) {
                    notifyListenersRemoved(c);
                }
            }
        }
        
        private ListenerList listeners = new ListenerList(ListenerList.IDENTITY);
        
        private void notifyListenersAdded (IToplevelConsole c) {
            for (Object o : this.listeners.getListeners()) {
                ((IConsoleManagerListener) o).added(c);
            }
        }
        private void notifyListenersRemoved (IToplevelConsole c) {
            for (Object o : this.listeners.getListeners()) {
                ((IConsoleManagerListener) o).removed(c);
            }
        }
        public void addListener(IConsoleManagerListener listener) {
            this.listeners.add(listener);
        }
        public void removeListener(IConsoleManagerListener listener) {
            this.listeners.remove(listener);
        }
        
        /**
         * The array is a snapshot, so iterating it is unaffected by later adds or removes.
         */
        public IToplevelConsole[] getConsoles() {
            return getConsolesSet().toArray(new IToplevelConsole[consoles.size()]);
        }
        
        /**
         * Linear search by process equality, returning the first match or null.
         */
        public IToplevelConsole getConsole(IProcess process) {
            assert (process != null);
            
            for (IToplevelConsole console : getConsoleManager().getConsoles()) {
                if (process.equals(console.getProcess())) {
                    return console;
                }
            }
            return null;
        }
    }
    
    /**
     * The console manager is created lazily, once, under this object's lock.
     */
    public synchronized IConsoleManager getConsoleManager() {
        if (this.fConsoleManager == null) {
            this.fConsoleManager = new ConsoleManager();
        }
        return this.fConsoleManager;
    }

    /**
     * Maps <code>ILaunch</code> to their associated <code>IProcess</code>es.
     * 
     * Used to detect processes that have been removed from a launch.
     */
    private Map<ILaunch, IProcess[]> fProcesses;

    public void launchRemoved(final ILaunch launch) {
        removeLaunch(launch);
    }

    /**
     * Listeners are told of every Prolog process in the launch. Consoles stay registered with the
     * console manager here. The snapshot is dropped so that a re-added launch starts fresh.
     */
    protected void removeLaunch(final ILaunch launch) {
        IProcess[] processes = launch.getProcesses();
        for (int i = 0; i < processes.length; i++) {
            IProcess iProcess = processes[i];
            removeProcess(iProcess);
        }
        synchronized (this) {
            if (fProcesses != null) {
                fProcesses.remove(launch);
            }
        }
    }

    private void removeProcess(IProcess iProcess) {
        if (iProcess instanceof IPrologProcess) {
            notifyListenersProcessRemoved((IPrologProcess) iProcess);
        }
    }

    public void launchAdded(ILaunch launch) {
        launchChanged(launch);
    }

    /**
     * Runs for every launch add or change event, and is synchronized so that the "has a console?"
     * checks and the console creation for one process are not interleaved with another call here.
     * A Prolog process that already has a console is skipped. Repeated change events therefore
     * neither duplicate consoles nor re-notify listeners.
     */
    public synchronized void launchChanged(final ILaunch launch) {
        IProcess[] processes = launch.getProcesses();
        for (IProcess process : processes) {
            if (process instanceof IPrologProcess && getConsoleManager().getConsole(process) == null) {
                IPrologProcess prologProcess = (IPrologProcess) process;
                // Listeners hear about the process before the default console is made, so a
                // listener can supply its own console and suppress the default one.
                notifyListenersProcessAdded (prologProcess);
                // A listener may already have created a console for the process
                if (getConsoleManager().getConsole(process) == null) {
                    // Defaults to a plain ToplevelConsole when there is no launch configuration,
                    // the attribute is absent, or reading it fails.
                    boolean createToplevel = false;
                    ILaunchConfiguration configuration = launch.getLaunchConfiguration();
                    try {
                        createToplevel = configuration != null &&
                            configuration.getAttribute("ATTR_ATTACH_TOPLEVEL", false);
                    } catch (CoreException e) {
                        // A configuration read error is logged and never propagated; the process
                        // still gets a console.
                        PluginLog.logError(e);
                        createToplevel = false;
                    }
                    // The attribute chooses the console type: true gives a Toplevel and false
                    // gives a ToplevelConsole.
                    IToplevelConsole console = createToplevel ? new Toplevel(prologProcess) : new ToplevelConsole(prologProcess);
                    getConsoleManager().addConsoles(new IToplevelConsole[]{console});
                } else {
                    Utils.noop();
                }
            }
        }
        // Computed after the additions because it also replaces the stored process snapshot for
        // this launch.
        List<IProcess> removed = getRemovedProcesses(launch);
        if (removed != null) {
            for (IProcess p : removed) {
                removeProcess (p);
            }
        }   
    }

    /**
     * Startup this manager component.
     */
    public synchronized void startup() {
        // The listener is registered before existing launches are replayed, so launches added in
        // between are still seen. If one is seen twice, it is harmless because processes that
        // already have a console are skipped.
        DebugPlugin debugPlugin = DebugPlugin.getDefault();
        assert (Utils.expect (debugPlugin != null));
        ILaunchManager launchManager =
                        debugPlugin.getLaunchManager();
        assert (Utils.expect (launchManager != null));
        launchManager.
                addLaunchListener(this);
        ILaunch[] launches =
                launchManager.getLaunches();
        for (int i = 0; i < launches.length; i++) {
            launchAdded(launches[i]);
        }
    }

    /**
     * Shutdown this manager component.
     */
    public synchronized void shutdown() {
        // Every current launch is reported as removed before the listener is detached, so
        // listeners see a removal for each Prolog process.
        ILaunchManager launchManager = DebugPlugin.getDefault()
                .getLaunchManager();
        ILaunch[] launches = launchManager.getLaunches();
        for (int i = 0; i < launches.length; i++) {
            ILaunch launch = launches[i];
            removeLaunch(launch);
        }
        launchManager.removeLaunchListener(this);
        if (fProcesses != null) {
            fProcesses.clear();
        }
    }

    /**
     * Returns the process(es) that have been removed from the given launch
     * or <code>null</code> if none.
     * 
     * @param launch
     *                launch
     * @return process(es) that have been removed from the given launch
     *         or <code>null</code> if none
     */
    private List<IProcess> getRemovedProcesses(ILaunch launch) {
        // The first call for a launch only records a snapshot and returns null, because there is
        // nothing to compare against. Later calls report each process in the previous snapshot
        // that is no longer equal to any current process. For example, old {a, b} and current {b,
        // c} returns [a]. The snapshot is always replaced.
        List<IProcess> removed = null;
        if (fProcesses == null) {
            fProcesses = new HashMap<ILaunch, IProcess[]>();
        }
        IProcess[] old = fProcesses.get(launch);
        IProcess[] curr = launch.getProcesses();
        if (old != null) {
            for (IProcess process : old) {
                if (!contains(curr, process)) {
                    if (removed == null) {
                        removed = new ArrayList<IProcess>();
                    }
                    removed.add(process);
                }
            }
        }
        fProcesses.put(launch, curr);
        return removed;
    }

    private boolean contains(Object[] list, Object object) {
        for (int i = 0; i < list.length; i++) {
            Object item = list[i];
            if (item.equals(object)) {
                return true;
            }
        }
        return false;
    }
}
