/*
 * Turns an incomplete-reduction syntax error into a problem that suggests loading files that
 * define a missing operator. createProblem hands out a ProblemExtension. Once getFinalizedProblem
 * runs with the unit's model, it takes the atom at the problem offset and the atom just before it.
 * It then walks indexed root models in the searched projects with ModelVisitor and drops names the
 * unit already defines or knows. The resulting name-to-units map drives getMessage, isQuickFixable
 * and getProposals; before finalization they fall back to the plain error behaviour.
 */
package se.melnenex.sicstus.core;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelOperatorDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.editor.CommandOpenPredicate;
import se.melnenex.sicstus.editor.PrologRefactoring;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration.PrologAssistContext;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.CSTNodeAtom;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.CreateDirectiveProposal;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IPrologLoadUnitModelVisitor;
import se.melnenex.sicstus.scanner.IndexModelProcessor;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Problem;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * Outer overrides mostly delegate to WrappedError; the operator-aware message and proposals live
 * in ProblemExtension, so direct calls to getMessage() or getNumberOfMessageArguments() here are
 * flagged by assertion.
 */
public class ErrorIncompleteReduction extends WrappedError
{
	private final static boolean SEARCH_ALL_PROJECTS = true;

	/**
	 * Collects root models that declare, through an operator directive in one of their sub-models,
	 * the operator at the problem (taking a left argument) or the one before it (taking a right
	 * argument); results go into the two sets the caller passes in and reads afterwards.
	 */
	private final static class ModelVisitor implements IPrologLoadUnitModelVisitor {
			
			private final IName iFollowingOperatorName;
			private final Set<PrologLoadUnitModel> iDefinesFollowingOperator;
			private final IName iPrecedingOperatorName;
			private final Set<PrologLoadUnitModel> iDefinesPrecedingOperator;

			private ModelVisitor(IName followingOperatorName, Set<PrologLoadUnitModel> definesFollowingOperator, IName precedingOperatorName, Set<PrologLoadUnitModel> definesPrecedingOperator) {
				this.iFollowingOperatorName = followingOperatorName;
				this.iDefinesFollowingOperator = definesFollowingOperator;
				this.iPrecedingOperatorName = precedingOperatorName;
				this.iDefinesPrecedingOperator = definesPrecedingOperator;
			}

			@Override
			public int visitModel(PrologLoadUnitModel model, IProgressMonitor monitor) {
				// Non-root models are skipped; a root model is screened first through its operator
				// delta, and its sub-models' directives are scanned only if that delta matches.
				if (model.isRootModel()) {	
					boolean isCandidateModel = false;
					for (Operator op:model.getOperatorDelta()) {
						assert Utils.noop();
						
						op = op.getEffectiveOp(); // only the effective operator is considered
						if (op != null) {
							// Names compare by reference: the atom at the offset must be able to
							// follow an operand, so it needs a left argument, while the preceding
							// atom must take a right argument.
							if (op.getName() == iFollowingOperatorName && op.takesLeftArg()) {
								isCandidateModel = true;
							}
							if (op.getName() == iPrecedingOperatorName && op.takesRightArg()) {
								isCandidateModel = true;
							}
						}
					}
					if (isCandidateModel) {
						for (PrologLoadUnitModel subModel:model.getModels()) {
							for (PrologModelDirective dir:subModel.getDirectives()) {
								if (dir instanceof PrologModelOperatorDirective) {
									PrologModelOperatorDirective operatorDirective = (PrologModelOperatorDirective)dir;
									for (Operator op:operatorDirective.getOperators()) {
										if (op.getName() == iFollowingOperatorName && op.takesLeftArg()) {
											// The root model, not the sub-model holding the
											// directive, is recorded, so the root's unit is what
											// later gets proposed for loading.
											iDefinesFollowingOperator.add(model);
										}
										if (op.getName() == iPrecedingOperatorName && op.takesRightArg()) {
											iDefinesPrecedingOperator.add(model);
										}
									}
								}
							}
						}
						assert Utils.noop();
					}
					return 0;
				} else {
					assert Utils.noop();
					return 0;
				}
			}

			@Override
			public void leaveModel(PrologLoadUnitModel model, IProgressMonitor monitor) {
			}

			@Override
			public boolean visitPredicate(PrologModelPredicate predicate, PrologLoadUnitModel model, IProgressMonitor monitor) {
				// Predicate and directive callbacks are flagged by assertion as not expected for
				// this visitor; both return false.
				assert Utils.unexpected();
				return false;
			}

			@Override
			public boolean visitDirective(PrologModelDirective directive, PrologLoadUnitModel model, IProgressMonitor monitor) {
				assert Utils.unexpected();
				return false;
			}
		}

	/**
	 * Problem whose message and quick fixes depend on iFilteredOperatorDefiningModels, which
	 * getFinalizedProblem fills once.
	 */
	final class ProblemExtension extends Problem
	{
		private ProblemExtension(final IError errorType, final int startPos, final int length) {
			super(errorType, startPos, length);
		}

		/**
		 * Maps operator name to pairs of (defining unit, whether that unit's model defines
		 * modules); null until getFinalizedProblem runs, and volatile so readers on other threads
		 * see the single write.
		 */
		private volatile Map<IName,List<Pair<IPrologLoadUnitHandle,Boolean>>> iFilteredOperatorDefiningModels = null;

		@Override
		public Problem getFinalizedProblem(PrologLoadUnitModel model,IProgressMonitor monitor) {
			assert Utils.expect(this.iFilteredOperatorDefiningModels == null);
			if (this.iFilteredOperatorDefiningModels == null) {
				// The model is used twice: first to locate candidates and search the index, then
				// to drop operators the unit itself already has.
				final Map<IName, List<Pair<IPrologLoadUnitHandle, Boolean>>> filtredOperatorDefiningModels = filterOutUnitOperators(model, precomputeOperatorDefiningModels(model, getOffset(), monitor));
				this.iFilteredOperatorDefiningModels = filtredOperatorDefiningModels;
			}
			return this;
		}

		@Override
		public boolean isQuickFixable()
		{
			final Map<IName,List<Pair<IPrologLoadUnitHandle,Boolean>>> operatorDefiningModels = this.iFilteredOperatorDefiningModels;
			assert Utils.expect(operatorDefiningModels != null);
			// An empty map after filtering means there is nothing to load, so the plain problem
			// decides.
			if (operatorDefiningModels != null && !operatorDefiningModels.isEmpty())
			{
				return true;
			}
			else
			{
				return super.isQuickFixable();
			}
		}

		@Override
		public ICompletionProposal[] getProposals(final PrologAssistContext context)
		{
			// Proposals are offered only when the cursor lies within the problem, the exclusive
			// end included, so a cursor just after the last character still qualifies.
			if (this.getOffset() <= context.getOffset() && context.getOffset() <= RegionUtils.exclusiveEnd(this.getOffset(), this.getLength()))
			{
				final Map<IName,List<Pair<IPrologLoadUnitHandle,Boolean>>> operatorDefiningModels = this.iFilteredOperatorDefiningModels;
				assert Utils.expect(operatorDefiningModels != null);
				final List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
				if (operatorDefiningModels != null)
				{
					proposals.addAll(this.collectOperatorDefiningProposals(context, operatorDefiningModels));
				}
				final ICompletionProposal[] superProposals = ErrorIncompleteReduction.this.collectProposals(context);
				// Outer proposals are expected to be empty but are still appended after the
				// operator proposals.
				assert Utils.expect(superProposals != null && superProposals.length == 0);
				Collections.addAll(proposals, superProposals);
				return proposals.toArray(ErrorIncompleteReduction.NO_PROPOSALS);
			}
			else
			{
				assert Utils.unexpected();
				return ErrorIncompleteReduction.NO_PROPOSALS;
			}
		}

		/**
		 * Returns an empty map when the model is null, no item or node covers the offset, neither
		 * candidate is a plain atom, or no root model declares a matching operator. If both
		 * candidates share a name, both sets land under one key, so the map has at most two keys.
		 */
		private Map<IName,List<Pair<IPrologLoadUnitHandle,Boolean>>> precomputeOperatorDefiningModels(final PrologLoadUnitModel model, final int offset, final IProgressMonitor monitor) {
			// Of 100 progress units, only 10 are handed to the index walk.
			final SubMonitor sm = SubMonitor.convert(monitor, 100);
			final Map<IName,List<Pair<IPrologLoadUnitHandle,Boolean>>> operatorDefiningModelsMap = new HashMap<IName,List<Pair<IPrologLoadUnitHandle,Boolean>>>();
			if (model != null)
			{
				CSTNodeAtom operatorCandidate = null;
				CSTNodeAtom precedingOperatorCandidate = null;
				final Set<PrologLoadUnitModel> definesOperator = new LinkedHashSet<PrologLoadUnitModel>();
				final Set<PrologLoadUnitModel> definesPrecedingOperator = new LinkedHashSet<PrologLoadUnitModel>();
				PrologTextItem surroundingItem = null;
				for (final PrologTextItem item:model.getItems())
				{
					// Item ranges are half-open: an item at offset 5 with end 12 covers offsets 5
					// to 11, so offset 12 belongs to no part of it.
					if (item.getOffset() <= offset && offset < item.getEnd())
					{
						surroundingItem = item;
						break;
					}
				}
				if (surroundingItem != null)
				{
					final CSTNode[] nodes = surroundingItem.getNodes();
					int surroundingNodeIndex = -1;
					for (int i = 0; i < nodes.length; i++)
					{
						if (containsOffset(nodes[i], offset))
						{
							surroundingNodeIndex = i;
							break;
						}
					}
					if (surroundingNodeIndex >= 0)
					{
						operatorCandidate = this.asOperatorCandidate(nodes[surroundingNodeIndex]);
						// The node just before the offending one is the second candidate; at index
						// 0 there is none.
						precedingOperatorCandidate = surroundingNodeIndex > 0 ? this.asOperatorCandidate(nodes[surroundingNodeIndex -1]) : null;
						if (operatorCandidate != null || precedingOperatorCandidate != null)
						{
							final IName operatorName = operatorCandidate != null ? operatorCandidate.getName() : null;
							final IName precedingOperatorName = precedingOperatorCandidate != null ? precedingOperatorCandidate.getName() : null;
							final IPrologLoadUnitModelVisitor collector = new ModelVisitor(operatorName, definesOperator, precedingOperatorName, definesPrecedingOperator);
							final IndexModelProcessor processor = new IndexModelProcessor(projectsToSearch(model));
							processor.visitModels(collector, sm.split(10));
							assert Utils.noop();
						}
						else
						{
							assert Utils.noop();
						}
						assert Utils.noop();
					}
				}
				else
				{
					// A problem offset outside every item is flagged by assertion and yields an
					// empty map.
					assert Utils.unexpected();
				}
				if (operatorCandidate != null && definesOperator != null && !definesOperator.isEmpty())
				{
					final Set<Pair<IPrologLoadUnitHandle,Boolean>> pairs = new LinkedHashSet<Pair<IPrologLoadUnitHandle,Boolean>>();
					for (final PrologLoadUnitModel m:definesOperator)
					{
						// The Boolean records whether the defining model declares any modules; the
						// LinkedHashSet keeps discovery order and drops pairs that Pair.equals
						// treats as equal.
						pairs.add(Pair.create(m.getUnit(), m.getDefinedModules().length > 0));
					}
					operatorDefiningModelsMap.computeIfAbsent(operatorCandidate.getName(), key -> new ArrayList<Pair<IPrologLoadUnitHandle,Boolean>>()).addAll(pairs);
				}
				if (precedingOperatorCandidate != null && definesPrecedingOperator != null && !definesPrecedingOperator.isEmpty())
				{
					final Set<Pair<IPrologLoadUnitHandle,Boolean>> pairs = new LinkedHashSet<Pair<IPrologLoadUnitHandle,Boolean>>();
					for (final PrologLoadUnitModel m:definesPrecedingOperator)
					{
						pairs.add(Pair.create(m.getUnit(), m.getDefinedModules().length > 0));
					}
					operatorDefiningModelsMap.computeIfAbsent(precedingOperatorCandidate.getName(), key -> new ArrayList<Pair<IPrologLoadUnitHandle,Boolean>>()).addAll(pairs);
					return operatorDefiningModelsMap;
				}
				else
				{
					return operatorDefiningModelsMap;
				}
			}
			else
			{
				return operatorDefiningModelsMap;
			}
		}
		
		/**
		 * Builds one CreateDirectiveProposal per defining unit, with relevance 200, whose
		 * refactoring adds a load directive for that unit to the context model. A unit whose
		 * symbolic path throws (logged) or comes back null gets no proposal.
		 */
		List<ICompletionProposal> collectOperatorDefiningProposals(final PrologAssistContext prologAssistContext, Map<IName,List<Pair<IPrologLoadUnitHandle,Boolean>>> operatorDefiningModels)
		{
			final List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
			final PrologLoadUnitModel proposalModel = prologAssistContext.getModel();
			for (final Entry<IName,List <Pair<IPrologLoadUnitHandle,Boolean>>> p:operatorDefiningModels.entrySet())
			{
				final IName candidateName = p.getKey();
				final List<Pair<IPrologLoadUnitHandle,Boolean>> definesCandidate  = p.getValue();
				if (candidateName != null && definesCandidate != null && !definesCandidate.isEmpty())
				{
					// The operator name is written portably once and reused in the label of every
					// proposal under that name.
					final String portableOperatorName = Writer.writePortably(CallableTerm.create(candidateName));
					PrologLoadUnitModel importerModel = proposalModel;
					for (final Pair<IPrologLoadUnitHandle,Boolean> exporterPair:definesCandidate)
					{
						final IPrologLoadUnitHandle exporterUnit = exporterPair.getA();
						final boolean definesModule = exporterPair.getB();
						ITerm symbolicPathTerm;
						try
						{
							// The path is computed relative to the model the assist runs in.
							symbolicPathTerm = CreateImportDirectiveRefactoring.createSymbolicPathTerm(importerModel, exporterUnit);
						}
						catch (final CoreException e)
						{
							assert Utils.unexpected();
							PluginLog.logError(e);
							continue;
						}
						if (symbolicPathTerm != null)
						{
							final String additionalProposalInfo = null;
							final PrologRefactoring refactoring = new CreateImportDirectiveRefactoring(proposalModel, prologAssistContext.getEditor(), exporterUnit);
							proposals.add(new CreateDirectiveProposal("Load " + Writer.writePortably(symbolicPathTerm,false) + ", that defines the operator " + portableOperatorName, refactoring, 200, additionalProposalInfo));
						}
						else
						{
							assert Utils.noop();
						}
					}
				}
			}
			return proposals;
		}

		/**
		 * Accepts only an unbracketed atom term that is neither [] nor {} and whose node is a
		 * CSTNodeAtom; anything else, including null, yields null.
		 */
		private CSTNodeAtom asOperatorCandidate(final CSTNode node) {
			CSTNodeAtom operatorCandidate;
			if (node instanceof CSTNodeTerm && node != null && !node.getTerm().isBracketed() && Term.isAtom(node.getTerm()))
			{
				if (Name.EMPTY_LIST != node.getTerm().getName() && Name.EMPTY_CURLY != node.getTerm().getName())
				{
					if (node instanceof CSTNodeAtom)
					{
						operatorCandidate = (CSTNodeAtom) node;
					}
					else
					{
						operatorCandidate = null;
					}
				}
				else
				{
					operatorCandidate = null;
				}
			}
			else
			{
				operatorCandidate = null;
			}
			return operatorCandidate;
		}

		/**
		 * Searches the projects addProjectsToSearch adds with false, plus those it adds with true
		 * that the model manager marks as reference projects; LinkedHashSet keeps order and avoids
		 * duplicates.
		 */
		private Set<IProject> projectsToSearch(final PrologLoadUnitModel model)
		{
			final Set<IProject> searchedProjects = new LinkedHashSet<IProject>();
			

			final Set<IProject> allProjects = new LinkedHashSet<IProject>();
	    	CommandOpenPredicate.addProjectsToSearch(model, true, allProjects);
	    	CommandOpenPredicate.addProjectsToSearch(model, false, searchedProjects);
	    	for (IProject p:allProjects) {
	    		if (PrologModelManager.getPrologModelManager().isReferenceProject(p)) {
	    			searchedProjects.add(p);
	    		}
	    	}
			return searchedProjects;
		}        

				        
		/**
		 * Half-open test from the node's offset to its exclusive end; a CSTNodeTerm is measured by
		 * its term length rather than its node length.
		 */
		private boolean containsOffset(final CSTNode node, final int offset)
		{
			if (node.getOffset() <= offset)
			{
				int length;
				if (node instanceof CSTNodeTerm)
				{
					length = ((CSTNodeTerm) node).getTermLength();
				}
				else
				{
					length = node.getLength();
				}
				if (offset < RegionUtils.exclusiveEnd(node.getOffset(), length))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}

		@Override
		public String getMessage() {
			final Map<IName,List <Pair<IPrologLoadUnitHandle,Boolean>>> operatorDefiningModels = this.iFilteredOperatorDefiningModels;
			assert Utils.expect(operatorDefiningModels != null);
			if (operatorDefiningModels != null && !operatorDefiningModels.isEmpty())
			{
				final List<IName> uniqueNames = new ArrayList<IName>(operatorDefiningModels.keySet());
				uniqueNames.sort(Name::compareNames);
				if (uniqueNames.size() == 1)
				{
					final String message =  "Syntax error " +
											"(possibly missing operator definition for <tt>{0}</tt>).";		
					final Object[] args = {PrologCore.htmlQuote(String.valueOf(uniqueNames.get(0)), false)};
					return MessageFormat.format(message, args);
				}
				else
				{
					// Two names is the most precomputeOperatorDefiningModels can produce.
					assert Utils.invariant(uniqueNames.size() == 2);
					final String message =  "Syntax error " +
											"(possibly missing operator definitions for <tt>{0}</tt> or <tt>{1}</tt>).";	
					final Object[] args = {
							PrologCore.htmlQuote(String.valueOf(uniqueNames.get(0)), false),
							PrologCore.htmlQuote(String.valueOf(uniqueNames.get(1)), false)
					};
					return MessageFormat.format(message, args);
				}
			}
			else
			{
				return getErrorType().getMessage(IProblemRequestor.EMPTY_FORMAT_ARGS);
			}
		}

		/**
		 * Keeps, in input order, only entries where no unit is the problem's own unit and the
		 * model does not already know the name through the operators it reports at
		 * Integer.MAX_VALUE. If fetching those operators fails, the error is logged and only the
		 * unit test applies.
		 */
		private Map<IName, List<Pair<IPrologLoadUnitHandle, Boolean>>> filterOutUnitOperators(final PrologLoadUnitModel model, Map<IName,List <Pair<IPrologLoadUnitHandle,Boolean>>> operatorDefiningModels) {
			final IPrologLoadUnitHandle unit = model.getUnit();
			final Map<IName, List<Pair<IPrologLoadUnitHandle, Boolean>>> filtered = new LinkedHashMap<IName, List<Pair<IPrologLoadUnitHandle, Boolean>>>();		
			
			Operators modelOperators = null;
			
			try {
				modelOperators = model.getOperatorsAt(Integer.MAX_VALUE);
			} catch (CoreException e) {
				PluginLog.logError(e);
			}
			for (Entry<IName,List <Pair<IPrologLoadUnitHandle,Boolean>>> e:operatorDefiningModels.entrySet()) {
				List <Pair<IPrologLoadUnitHandle,Boolean>> pairs = e.getValue();
				IName key = e.getKey();
				// skip operators defined by the unit itself or already known to the model
				boolean alreadyDefined = false;
				for (Pair<IPrologLoadUnitHandle,Boolean> pair:pairs) {
					// The modelOperators test does not depend on the pair, so a name the model
					// already knows drops the whole entry at its first pair.
					if (pair.getA().equals(unit) || (modelOperators != null && modelOperators.get(key) != null)) {
						alreadyDefined = true;
						break;
					}
				}
				if (!alreadyDefined) {
					assert(Utils.invariant(!e.getValue().isEmpty()));
					filtered.put(key, e.getValue());
				}
			}
			return filtered;
		}
	}
	
	@Override
	public Problem createProblem(IError errorType, PrologLoadUnitModel model, int startPos, int length) {
		// The model is not used here; it is supplied later to getFinalizedProblem.
		return new ProblemExtension(errorType, startPos, length);
	}

	@Override
	public Problem createProblem(PrologLoadUnitModel model, int startPos, int length) {
		// Uses this error itself as the error type, so the problem reports through this class.
		return createProblem(this, model, startPos, length);
	}

	public ErrorIncompleteReduction(final IError parent)
	{
		super(parent);
	}
	
	@Override
	public boolean isQuickFixable() {
		return super.isQuickFixable();
	}
	
	@Override
	public ICompletionProposal[] collectProposals(final PrologAssistContext prologAssistContext)
	{
		return super.collectProposals(prologAssistContext);
	}

	@Override
	public String getMessage() {
		// Messages come from ProblemExtension.getMessage, so calls here are flagged by assertion.
		assert(Utils.unexpected());
		return super.getMessage();
	}

	@Override
	public String getMessage(Object[] formatArgs) {
		// Callers are expected to pass an empty argument array.
		assert Utils.expect(formatArgs != null && formatArgs.length == 0);
		return super.getMessage(formatArgs);
	}

	@Override
	public int getNumberOfMessageArguments() {
		assert Utils.unexpected();
		return super.getNumberOfMessageArguments();
	}
	
}
