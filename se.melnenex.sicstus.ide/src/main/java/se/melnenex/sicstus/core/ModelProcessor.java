/*
 * Runs one indexing pass over a project's Prolog load units, feeding each rooted unit to the
 * subclass's process method under a single progress monitor. collect gets the self-contained and
 * non-self-contained rooted units from the abstract getters and sorts copies of both. It may
 * process one early unit first (the preferred unit, or a rooted parent of it) and then walks the
 * combined list twice: first the preferred unit and units from its project, then everything left.
 * The same processed set and load context are passed to every process call.
 */
package se.melnenex.sicstus.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.indexer.PrologIndexerJob;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.utils.Utils;

public abstract class ModelProcessor
{
    private final PrologModelManager prologModelManager = PrologModelManager.getPrologModelManager();

    protected abstract void process(IPrologLoadUnitHandle seedUnit, LoadContext loadContext,
            Set <IPrologLoadUnitHandle> processed, SubMonitor processSubMonitor);

    protected abstract IPrologLoadUnitHandle[] getSelfContainedRootedUnits();

    protected abstract IPrologLoadUnitHandle[] getNonSelfContainedRootedUnits();

    protected abstract IPrologModelParent[] getSeenParents(IPrologLoadUnitHandle unit);

    protected abstract IPrologLoadUnitHandle getPreferredUnit();

    protected abstract boolean isPreferredUnit(IPrologLoadUnitHandle u);

    protected abstract String getDescription();

    /**
     * Lets long-running subclass code abort between steps: a null monitor is accepted and ignored,
     * and a cancelled one turns into OperationCanceledException.
     */
    protected void checkCancelled(IProgressMonitor monitor)
    {
        if (monitor == null)
            return;
        if (monitor.isCanceled())
            throw new OperationCanceledException();
    }

    public void collect(IProgressMonitor monitor)
    {
        IPrologLoadUnitHandle[] nonSelfContainedRootedUnitsOrig = getNonSelfContainedRootedUnits();
        IPrologLoadUnitHandle[] selfContainedRootedUnitsOrig = getSelfContainedRootedUnits();
        // Without either list there is nothing to index; this returns before the monitor is
        // converted, so done is not called on it in this case.
        if (nonSelfContainedRootedUnitsOrig == null || selfContainedRootedUnitsOrig == null)
        {
            Utils.noop();
            return;
        }

        // One tick of work per rooted unit across both lists; the early unit's tick is charged
        // through its own child monitor.
        int workRemaining = 0;
        workRemaining += nonSelfContainedRootedUnitsOrig.length;
        workRemaining += selfContainedRootedUnitsOrig.length;

        SubMonitor sm = SubMonitor.convert(monitor, "Scanning index", workRemaining);
        checkCancelled(sm);

        try
        {
            long startTime, endTime, totalTime;
            startTime = System.nanoTime();

            // A single load context, built once, serves every unit processed in this run.
            final LoadContext DEFAULT_LOAD_CONTEXT = new LoadContext(new Operators(1));

            Set<IPrologLoadUnitHandle> processed;
            IPrologLoadUnitHandle[] nonSelfContainedSortedOrig;
            IPrologLoadUnitHandle[] selfContainedSortedOrig;

            IPrologLoadUnitHandle preferredUnit = getPreferredUnit();
            IPrologLoadUnitHandle earlyUnit = null;
            // The preferred project comes from the preferred unit's Prolog project, falling back
            // to the project of its file, or stays null; the first pass compares other units
            // against it.
            IPrologProject preferredPrologProject = preferredUnit != null ? preferredUnit.getProject() : null;
            org.eclipse.core.resources.IProject preferredProject = (preferredPrologProject != null ?
                    preferredPrologProject.getProject()
                    : (preferredUnit != null && preferredUnit.getFile() != null ? preferredUnit.getFile()
                            .getProject() : null));

            processed = new HashSet<IPrologLoadUnitHandle>();
            // The getters' arrays are cloned before sorting, so the heuristic ordering is applied
            // only to these local copies.
            nonSelfContainedSortedOrig = nonSelfContainedRootedUnitsOrig.clone();
            prologModelManager.heuristicSortUnits(nonSelfContainedSortedOrig);
            selfContainedSortedOrig = selfContainedRootedUnitsOrig.clone();
            prologModelManager.heuristicSortUnits(selfContainedSortedOrig);
            // getEarlyUnit only returns an element of one of these arrays, so the early unit is
            // always present in units and is retired there in the first pass.
            earlyUnit = getEarlyUnit(selfContainedSortedOrig, nonSelfContainedSortedOrig, preferredUnit);
            if (earlyUnit != null)
            {
                process(earlyUnit, DEFAULT_LOAD_CONTEXT, processed, sm.newChild(1));
                --workRemaining;
            }

            ArrayList<IPrologLoadUnitHandle> units = new ArrayList<IPrologLoadUnitHandle>(selfContainedSortedOrig.length
                    + nonSelfContainedSortedOrig.length);
            // Self-contained units come first, so in each pass they are processed before the
            // non-self-contained ones, each group in its heuristic order.
            Collections.addAll(units, selfContainedSortedOrig);
            Collections.addAll(units, nonSelfContainedSortedOrig);
            workRemaining = units.size();
            sm.setWorkRemaining(workRemaining);

            /*
             * We scan the two units lists in two passes. In the first pass we
             * only process the preferred unit and files from the same project
             * as the preferred unit (if any). In the second pass, the rest of
             * the files.
             */
            for (int i = 0; i < 2; i++)
            {
                assert workRemaining >= units.size();
                for (ListIterator<IPrologLoadUnitHandle> iter = units
                        .listIterator(); iter.hasNext();)
                {
                    // Units handled in a pass are removed from the list, so the second pass sees
                    // only what the first pass skipped and every remaining unit there is
                    // processed.
                    IPrologLoadUnitHandle u = iter.next();
                    if (sm.isCanceled())
                        throw new OperationCanceledException();
                    // The early unit is dropped without a second process call, and the monitor's
                    // remaining work is cut by its tick.
                    if (u.equals(earlyUnit))
                    {
                        /*
                         * Already processed before, now being retired from the
                         * processing list of 'units'.
                         */
                        assert Utils.noop();
                        iter.remove();
                        assert workRemaining > 0;
                        --workRemaining;
                        sm.setWorkRemaining(workRemaining);
                        continue;
                    }
                    boolean processIt = false;
                    // Example: with preferred unit P in project A and units Q in A and R in B, the
                    // first pass processes P and Q and the second processes R. If there is no
                    // preferred project, the first pass handles only the preferred unit.
                    if (i > 0)
                    {
                        processIt = true;
                    } else
                    {
                        if (isPreferredUnit(u))
                        {
                            processIt = true;
                        } else
                        {
                            if (preferredProject != null)
                            {
                                IPrologProject uPrologProject = u.getProject();
                                // A unit's project is found the same way as the preferred project,
                                // so both sides of the equals compare the same kind of value.
                                org.eclipse.core.resources.IProject uProject = (uPrologProject != null ? uPrologProject
                                        .getProject() : (u.getFile() != null ? u.getFile()
                                        .getProject() : null));
                                if (preferredProject.equals(uProject))
                                    processIt = true;
                            }
                        }
                    }
                    if (processIt)
                    {
                        process(u, DEFAULT_LOAD_CONTEXT, processed, sm.newChild(1));
                        iter.remove();
                        assert workRemaining > 0;
                        --workRemaining;
                    }
                }
            }
            assert units.isEmpty(); // all units have been processed

            endTime = System.nanoTime();
            // The elapsed time is printed in whole seconds because of integer division, so a run
            // under one second prints 0s.
            totalTime = endTime - startTime;
            if (PrologIndexerJob.TIME_PROFILING)
            {
                System.err.print(getDescription() + ": " + totalTime / 1000000000 + "s total" + "\n");
            }
        } finally
        {
            // Runs on the caller's monitor on every path past the conversion, including
            // cancellation, so the caller's progress is closed even when
            // OperationCanceledException propagates.
            if (monitor != null)
                monitor.done();
        }
    }

    /**
     * Returns a load unit to load first.
     */
    private IPrologLoadUnitHandle getEarlyUnit(IPrologLoadUnitHandle[] selfContainedRootedUnits,
            IPrologLoadUnitHandle[] nonSelfContainedRootedUnits, IPrologLoadUnitHandle preferredUnit)
    {
        // Candidates are tried in order of preference: the preferred unit as a self-contained
        // root, then as a non-self-contained root, then the first unit of one of its seen parents,
        // again trying self-contained roots before non-self-contained ones. Returns null when
        // there is no preferred unit or no candidate matches.
        IPrologLoadUnitHandle earlyUnit = null;
        if (earlyUnit == null && preferredUnit != null)
        {
            // Can we process the preferred unit first?
            for (IPrologLoadUnitHandle u : selfContainedRootedUnits)
            {
                if (u.equals(preferredUnit))
                {
                    earlyUnit = preferredUnit;
                    break;
                }
            }
        }
        if (earlyUnit == null && preferredUnit != null)
        {
            // Can we process the preferred unit first?
            for (IPrologLoadUnitHandle u : nonSelfContainedRootedUnits)
            {
                if (u.equals(preferredUnit))
                {
                    earlyUnit = preferredUnit;
                    break;
                }
            }
        }
        if (earlyUnit == null && preferredUnit != null)
        {
            // can we process a parent of the preferred unit first?
            IPrologModelParent[] parents = getSeenParents(preferredUnit);
            if (parents != null)
            {
                if (earlyUnit == null)
                {
                    // process parents in a self-containing rooted unit
                    outer: for (IPrologModelParent parent : parents)
                    {
                        // A parent's first unit is taken as the root to load; a parent counts only
                        // if that root is one of the rooted units passed in.
                        final IPrologLoadUnitHandle rootUnit = parent.getUnits()[0];
                        assert Utils.noop();
                        for (IPrologLoadUnitHandle u : selfContainedRootedUnits)
                        {
                            if (u.equals(rootUnit))
                            {
                                earlyUnit = rootUnit;
                                // Breaking out of the outer loop keeps the first matching parent
                                // in the order getSeenParents returned them.
                                break outer;
                            }
                        }
                    }
                }
                if (earlyUnit == null)
                {
                    // process parents in a non-self-containing rooted unit
                    outer: for (IPrologModelParent parent : parents)
                    {
                        final IPrologLoadUnitHandle rootUnit = parent.getUnits()[0];
                        assert Utils.noop();
                        for (IPrologLoadUnitHandle u : nonSelfContainedRootedUnits)
                        {
                            if (u.equals(rootUnit))
                            {
                                earlyUnit = rootUnit;
                                break outer;
                            }
                        }
                    }
                }
            }
        }
        assert earlyUnit != null || preferredUnit == null || Utils.noop();
        return earlyUnit;
    }

}
