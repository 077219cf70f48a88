/*
 * Walks the load units recorded by the most recent post-index event and hands each newly seen unit
 * to a visitor, optionally keeping only units whose workspace project is in a given set.
 * visitUnits gets the model manager's last indexed event; if it is a PostIndexChangedEvent, an
 * anonymous ModelProcessor reads rooted units and seen parents from that event, and collect sends
 * each unit back through processUnit. processUnit checks for cancellation, then uses the shared
 * processed set to skip units already handed off. When no such event exists, nothing is visited.
 */
package se.melnenex.sicstus.scanner;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.IPrologModelParent;
import se.melnenex.sicstus.core.IndexChangedEvent;
import se.melnenex.sicstus.core.ModelProcessor;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.indexer.PostIndexChangedEvent;

public class IndexUnitProcessor
{
  private final static DebugTracer DEBUG = new DebugTracer(true);
  private final PrologModelManager iPrologModelManager;
  private boolean iIgnoreCancel = false;

  /**
   * Null means no project filter; otherwise it is this object's own copy of the caller's projects.
   */
  private Set<IProject> iSearchedProjects;

  public IndexUnitProcessor(Collection<IProject> searchedProjects)
  {
    iPrologModelManager = PrologModelManager.getPrologModelManager();
    iSearchedProjects = searchedProjects != null ? new HashSet<IProject>(searchedProjects) : null;
  }

  public void visitUnits(final IPrologLoadUnitVisitor collector,
                         IProgressMonitor monitor)
  {
    // The DEBUG entry and exit calls sit in asserts, so they run only when assertions are enabled.
    assert DEBUG.ENTER("Visiting units");
    try {
      // If the last indexed event is missing or of another kind, pice is null and the visitor is
      // never called.
      PostIndexChangedEvent pice = getPostIndexChangedEvent();
      if (pice != null) {
	final Map<IPrologLoadUnitHandle, IPrologModelParent[]> seenParents = pice.getSeenParents();
	ModelProcessor mp = new ModelProcessor() {
	  @Override
	  protected void process(IPrologLoadUnitHandle unit, LoadContext instance,
				 Set<IPrologLoadUnitHandle> processed, SubMonitor sm)
	  {
	    IndexUnitProcessor.this.processUnit(collector, unit, instance, processed, sm);
	  }
	  @Override
	  protected IPrologLoadUnitHandle getPreferredUnit()
	  {
	    return null;
	  }
	  @Override
	  protected boolean isPreferredUnit(IPrologLoadUnitHandle unit)
	  {
	    // getPreferredUnit always returns null here, so this method always answers false.
	    IPrologLoadUnitHandle preferredUnit = getPreferredUnit();
	    if (preferredUnit != null && preferredUnit.equals(unit)) {
	      // Preferred unit
	      return true;
	    }
	    return false;
	  }
	  @Override
	  protected String getDescription()
	  {
	    return String.valueOf(this);
	  }
	  @Override
	  protected IPrologLoadUnitHandle[] getSelfContainedRootedUnits()
	  {
	    return filterUnits(pice.getSelfContainedRootedUnits(),
			       iSearchedProjects);
	  }
	  @Override
	  protected IPrologLoadUnitHandle[] getNonSelfContainedRootedUnits()
	  {
	    return filterUnits(pice.getNonSelfContainedRootedUnits(),
			       iSearchedProjects);
	  }
	  // With projects null, every unit passes. Otherwise a unit is kept only if its workspace
	  // project is non-null and in the set. For example, units a in P1, b in P2 and c with no
	  // project, filtered by {P1}, give just [a].
	  private IPrologLoadUnitHandle[] filterUnits(Set<IPrologLoadUnitHandle> units,
						      Set<IProject> projects)
	  {
	    Set<IPrologLoadUnitHandle> tmp;
	    if (projects != null) {
	      tmp = new HashSet<IPrologLoadUnitHandle>(units.size()*2);
	      for (IPrologLoadUnitHandle unit : units) {
		IProject proj = PrologCore.getUnitWorkspaceProject(unit);
		if (proj != null && projects.contains(proj)) {
		  tmp.add(unit);
		}
	      }
	    } else {
	      tmp = units;
	    }
	    return tmp.toArray(new IPrologLoadUnitHandle[tmp.size()]);
	  }
	  @Override
	  protected IPrologModelParent[] getSeenParents(IPrologLoadUnitHandle unit)
	  {
	    // Units missing from the event's map get null.
	    return seenParents.get(unit);
	  }
	};
	mp.collect(monitor);
      }
    } finally {
      assert DEBUG.EXIT("Visited units");
    }
  }

  private PostIndexChangedEvent getPostIndexChangedEvent()
  {
    IndexChangedEvent lastPostIndexedEvent = iPrologModelManager.getLastPostIndexedEvent();
    if (lastPostIndexedEvent instanceof PostIndexChangedEvent) {
      return (PostIndexChangedEvent) lastPostIndexedEvent;
    }
    return null;
  }

  private void processUnit(IPrologLoadUnitVisitor pluv, IPrologLoadUnitHandle unit,
                           LoadContext instance, Set<IPrologLoadUnitHandle> processed, SubMonitor sm)
  {
    checkCancelled(sm);
    // Set.add returns false for a unit already present, so each unit reaches the visitor at most
    // once per processed set. A null set turns this check off.
    if (processed == null || processed.add(unit)) {
      // Just hand this off.
      pluv.visitUnit(unit, instance, processed, sm);
    }
  }

  private void checkCancelled(IProgressMonitor monitor)
  {
    if (monitor != null && monitor.isCanceled()) {
      if (iIgnoreCancel) {
	return;
      }
      // The exception unwinds out of collect and visitUnits; the finally block there still logs
      // the exit.
      throw new OperationCanceledException();
    }
  }
}
