/*
 * Walks the model tree of every load unit found by an IndexUnitProcessor over the searched
 * projects and feeds it to an IPrologLoadUnitModelVisitor. visitModels wraps the caller's visitor
 * in a UnitVisitor. For each unit, UnitVisitor loads the model and passes root models to
 * ModelTreeVisitor. ModelTreeVisitor recurses into submodels first, then visits the model's
 * predicates and directives according to the flags returned by visitModel, and calls leaveModel
 * last. Progress is divided through nested SubMonitors at each level.
 */
package se.melnenex.sicstus.scanner;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Utils;

public class IndexModelProcessor {
	
	public static final class ModelTreeVisitor {
		private final IPrologLoadUnitModelVisitor iVisitor;
		
		public ModelTreeVisitor(IPrologLoadUnitModelVisitor visitor) {
			iVisitor = visitor;
		}
		
		public void visitModelTree(PrologLoadUnitModel model, IProgressMonitor monitor) {
			// Plans 40 units of work in four blocks of 10: visitModel, submodels, elements and
			// leaveModel.
			final SubMonitor sm = SubMonitor.convert(monitor, 40);
			
			int visitFlags = iVisitor.visitModel(model, sm.split(10));
			// VISIT_SUBMODELS gates both the submodel recursion and the element visits. With flags
			// of VISIT_PREDICATES or VISIT_DIRECTIVES alone, no predicate or directive is visited,
			// and leaveModel is still called.
			if ((visitFlags & IPrologLoadUnitModelVisitor.VISIT_SUBMODELS) != 0) {
				final PrologLoadUnitModel[] subModels = model.getSubModels();
				if (subModels.length > 0) {
					final SubMonitor subModelsMonitor = sm.split(10);
					subModelsMonitor.setWorkRemaining(subModels.length);
					for (PrologLoadUnitModel subModel : subModels) {
						visitModelTree(subModel, subModelsMonitor.split(1));
					}
				}
				visitModelElements(model, visitFlags, sm.split(10));
			}
			
			// Resets the remaining work so that leaveModel gets the rest whichever branches ran.
			// For example, with flags 0 only 10 units have been used, and the last 10 still go to
			// leaveModel.
			sm.setWorkRemaining(10);
			iVisitor.leaveModel(model, sm.split(10));
		}

		private void visitModelElements(PrologLoadUnitModel model, int visitFlags, SubMonitor monitor) {
			final SubMonitor sm = SubMonitor.convert(monitor, 1);
			final boolean visitPredicates = (visitFlags & IPrologLoadUnitModelVisitor.VISIT_PREDICATES) != 0;
			final boolean visitDirectives = (visitFlags & IPrologLoadUnitModelVisitor.VISIT_DIRECTIVES) != 0;
			// The shared empty arrays stand in for kinds that are not requested, so their getters
			// are not called and the loops below do nothing.
			final PrologModelPredicate[] preds = visitPredicates ? model.getLocalPredicates() : NO_PREDICATES;
			final PrologModelDirective[] directives = visitDirectives ? model.getDirectives() : NO_DIRECTIVES;
			
			// For example, 3 predicates and 2 directives give 5 units. Each predicate visit takes
			// one of them.
			sm.setWorkRemaining(preds.length + directives.length);
			
			for (PrologModelPredicate predicate : preds) {
				iVisitor.visitPredicate(predicate, model, sm.split(1));
			}
			
			// Recomputes the remaining work before the directive loop, so the directives share
			// whatever progress the predicate loop left.
			sm.setWorkRemaining(directives.length);
			for (PrologModelDirective directive : directives) {
				iVisitor.visitDirective(directive, model, sm.split(1));
			}
		}
	}
	
	private final class UnitVisitor implements IPrologLoadUnitVisitor {
		private final ModelTreeVisitor iModelVisitor;
		
		private UnitVisitor(IPrologLoadUnitModelVisitor visitor) {
			iModelVisitor = new ModelTreeVisitor(visitor);
		}
		
		@Override
		public boolean visitUnit(IPrologLoadUnitHandle unit, LoadContext loadContext, Set<IPrologLoadUnitHandle> processed, IProgressMonitor monitor) {
			// Allots 90 units to loading the unit's model and 10 to walking it.
			final SubMonitor sm = SubMonitor.convert(monitor, 100);
			
			try {
				final PrologLoadUnitModel model = unit.getModel(loadContext, sm.split(90));
				// Only models with no super model are walked here. Submodels are reached through
				// the recursion in visitModelTree.
				if (model.getSuperModel() == null) {
					iModelVisitor.visitModelTree(model, sm.split(10));
				} else {
					assert Utils.unexpected();
				}
			} catch (PrologModelException e) {
				PluginLog.logError(e);
			}

			return true;
		}
	}
	
	private static final DebugTracer DEBUG = new DebugTracer(true);
	
	/**
	 * Shared zero-length arrays, used in place of fetched arrays when nothing applies.
	 */
	protected static final IQualifiedFunctorReference[] NO_PRED_REFS = new IQualifiedFunctorReference[0];

	protected static final PrologModelDirective[] NO_DIRECTIVES = new PrologModelDirective[0];

	protected static final PrologModelPredicate[] NO_PREDICATES = new PrologModelPredicate[0];
	
	private Set<IProject> iSearchedProjects;
	
	public IndexModelProcessor (Collection<IProject> searchedProjects) {
		// Copies the given collection into its own set, so later changes to the caller's
		// collection have no effect. Null stays null and is passed as is to IndexUnitProcessor.
		iSearchedProjects = searchedProjects != null ? new HashSet<>(searchedProjects) : null;
	}
	
	public void visitModels(IPrologLoadUnitModelVisitor visitor, IProgressMonitor monitor) {
		// The DEBUG trace calls are inside asserts, so they run only when assertions are enabled.
		assert DEBUG.ENTER("Visiting models");
		
		try {
			// Creates a fresh IndexUnitProcessor and UnitVisitor on every call, so no walk state
			// carries over between calls.
			new IndexUnitProcessor(iSearchedProjects).visitUnits(new UnitVisitor(visitor), monitor);
		} finally {
			assert DEBUG.EXIT("Visited models");
		}
	}

}
