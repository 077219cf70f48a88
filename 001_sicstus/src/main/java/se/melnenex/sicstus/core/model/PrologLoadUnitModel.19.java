/*
 * Builds the model of one Prolog load unit from the terms it reads. Conditional compilation
 * directives (:-if, :-elif, :-else, :-endif) are tracked on a caller-owned stack of
 * ConditionalState entries. Operator directives are validated and merged into the shared
 * LoadContext, and predicates and modules are registered in the unit's maps. Each handler updates
 * that state and also appends a model element, so a directive appears in the model even when its
 * test fails or is skipped. The conditional handlers must see directives in source order, because
 * each one reads the stack entry that the previous one pushed.
 */
package se.melnenex.sicstus.core.model;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.AtomTerm;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.CompoundTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IPrologModelListener;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IntegerTerm;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {

	/**
	 * Shared operator table for the load: addOperator merges each new operator into it and
	 * getOperatorDelta reads it back.
	 */
	LoadContext loadContext;
	/**
	 * Requestor used by every directive handler here for errors found while reading terms; each
	 * handler copies it into a local at its start.
	 */
	private IProblemRequestor earlyProblemRequestor;

	private static final Operator[] NO_OPERATORS;

	private static volatile int[] $SWITCH_TABLE$se$sics$sicstus$core$model$PrologLoadUnitModel$EvaluationResult;


	/**
	 * Gives a location to problems that have no arguments. Each problem is pinned to the CST node
	 * derived from the inner and outer terms, and it is dropped when there is no such node or the
	 * node came from error recovery, so recovered text raises no follow-up errors.
	 */
	private final class WrappingProblemReqestorWithDefaultCulprit extends WrappingProblemReqestor {

		// may be null
		private final CSTNodeTerm culprit;

		private WrappingProblemReqestorWithDefaultCulprit(IProblemRequestor parent, Term innerTerm, Term outerTerm) {
			super(parent);
			// culpritCST may return null; acceptProblem checks for that before using it.
			this.culprit = PrologLoadUnitModel.this.culpritCST(innerTerm, outerTerm);
		}

		@Override
		public void acceptProblem(IError errorType) {
			if (culprit != null && !culprit.isRecovered()) {
				// The problem is built from the error type alone, with the culprit as its
				// location, so error types that need message arguments cannot pass through here.
				assert Utils.invariant(errorType.getNumberOfMessageArguments() == 0);
				acceptProblem(IError.createProblem(errorType, PrologLoadUnitModel.this, culprit));
			}
		}

	}


	/**
	 * One entry per open :-if block, with the head of the stack describing the innermost block.
	 * The head is replaced, not mutated, when :-elif or :-else is seen.
	 */
	private final class ConditionalState {

		/**
		 * True while the terms of the current branch are to be ignored.
		 */
		final boolean skipping;
		/**
		 * True once a branch of this block has been taken, or when the whole block sits inside a
		 * skipped region; any later :-elif or :-else in the block then skips.
		 */
		final boolean seenTrue;
		private final Term matchingDirective;
		/**
		 * Set by :-else, so that a further :-elif or :-else in the same block is reported.
		 */
		private final boolean seenElse;


		public ConditionalState(boolean skip, boolean seenTrue, boolean seenElse, Term rawTerm) {
			this.skipping = skip;
			this.seenTrue = seenTrue;
			this.seenElse = seenElse;
			this.matchingDirective = rawTerm;
		}


		public boolean isSkipping()
		{
			return this.skipping;
		}


		public boolean isSeenTrue()
		{
			return this.seenTrue;
		}


		public Term getMatchingDirective()
		{
			return this.matchingDirective;
		}


		public boolean isSeenElse() {
			return seenElse;
		}


	}


	/**
	 * Pushes a new entry for an :-if. Inside a skipped region the entry is (skip, seenTrue), so
	 * every later branch of the nested block also skips without its test being evaluated.
	 * Otherwise the test is evaluated: cases 1, 5 and 6 take the branch; case 2 skips without an
	 * error; cases 3, 4 and any other report that the test cannot be evaluated and then skip.
	 * Example: under a skipped outer block, an inner :-if pushes (true, true, false), and its
	 * :-else then reads seenTrue and keeps skipping.
	 */
	private void addIfDirective(Term test, Term rawTerm, IName module, LinkedList<ConditionalState> conditionalStack) {
		IProblemRequestor problemRequestor = earlyProblemRequestor;

		if (inConditionalSkip(conditionalStack)) {
			// Skip, but add directive to model
			conditionalStack.addFirst(new ConditionalState(true, true, false, rawTerm));
		} else {
			// Case labels are the switch table indices of the evaluation result
			switch ($SWITCH_TABLE$se$sics$sicstus$core$model$PrologLoadUnitModel$EvaluationResult()[evaluateConditionalTest_(test,
					module, problemRequestor).ordinal()]) {
			case 1:
			case 5:
			case 6:
				// Don't skip, add directive to model
				conditionalStack.addFirst(new ConditionalState(false, true, false, rawTerm));
				addConditionalDirective(test, rawTerm, module, PrologModelConditionalDirective.ConditionalDirectiveType.IF);
				// The taken branch has already added its directive, so returning here keeps the
				// shared call at the end from adding it a second time.
				return;
			case 2:
				break;
			default:
				assert false;
				// flow through
			case 3:
			case 4:
				reportEarlyError(IProblemRequestor.E_CANNOT_EVALUATE_CONDITIONAL_DIRECTIVE_TEST, test, rawTerm, problemRequestor);
				break;
			}
			// The conditional directive is added to the model in every case.
			// Otherwise => Skip
			conditionalStack.addFirst (new ConditionalState(true, false, false, rawTerm));
		}
		// Reached by both skipping paths; the taken path returned earlier.
		addConditionalDirective(test, rawTerm, module, PrologModelConditionalDirective.ConditionalDirectiveType.IF);
		return;
	}


	/**
	 * Replaces the head entry for an :-elif. If the block already took a branch, the new entry
	 * skips without the test being evaluated; otherwise the test is evaluated with the same case
	 * handling as :-if. An :-elif after :-else is reported and then handled as a nested :-if on
	 * top of the kept entry. With an empty stack, only the error is reported.
	 */
	private void addElIfDirective (Term test, Term rawTerm, IName module, LinkedList<ConditionalState> conditionalStack)
    {
    	IProblemRequestor problemRequestor = earlyProblemRequestor;

		if (!conditionalStack.isEmpty ()) {
			// The entry is popped so that the state for this branch can take its place, which
			// keeps the block's nesting depth unchanged.
			ConditionalState first = conditionalStack.removeFirst();
			if (first.isSeenElse()) {
				// Report an error (an :-elif directive after an :-else directive).
				reportEarlyError(IProblemRequestor.E_NO_MATCHING_IF_DIRECTIVE, rawTerm, problemRequestor);
				// Pretend an :-if seen instead ...
				conditionalStack.addFirst(first);
				addIfDirective(test, rawTerm, module, conditionalStack);
			} else if (first.isSeenTrue()) {
				// A true conditional directive was seen, skip
				conditionalStack.addFirst (new ConditionalState(true, true, false, rawTerm));
			} else {
				// Case labels are the switch table indices of the evaluation result
				switch ($SWITCH_TABLE$se$sics$sicstus$core$model$PrologLoadUnitModel$EvaluationResult()[evaluateConditionalTest_(test,
						module, problemRequestor).ordinal()]) {
				case 1:
				case 5:
				case 6:
					// Don't skip, add directive to model
					conditionalStack.addFirst(new ConditionalState(false, true, false, rawTerm));
					addConditionalDirective(test, rawTerm, module, PrologModelConditionalDirective.ConditionalDirectiveType.ELIF);
					// The ELIF directive was added just above, so the final add is skipped on this
					// path.
					return;
				case 2:
					break;
				default:
					assert false;
					// flow through
				case 3:
				case 4:
					reportEarlyError(IProblemRequestor.E_CANNOT_EVALUATE_CONDITIONAL_DIRECTIVE_TEST, test, rawTerm, problemRequestor);
					break;
				}
				// The conditional directive is added to the model in every case.
				// Otherwise => Skip
				conditionalStack.addFirst (new ConditionalState(true, false, false, rawTerm));
			}
		} else {
			reportEarlyError(IProblemRequestor.E_NO_MATCHING_IF_DIRECTIVE, rawTerm, problemRequestor);
		}
		// Every path except the taken branch adds the ELIF directive here.
		addConditionalDirective(test, rawTerm, module, PrologModelConditionalDirective.ConditionalDirectiveType.ELIF);
    }


	/**
	 * Replaces the head entry with one marked seenElse. The else branch is read only if no earlier
	 * branch of the block was taken, and a second :-else is reported and forced to skip. Example:
	 * an :-if that skipped with seenTrue false leaves (true, false, false); :-else then pushes
	 * (false, true, true), so the terms that follow are read until :-endif.
	 */
	private void addElseDirective(Term rawTerm, IName module, LinkedList<ConditionalState> conditionalStack) {
		IProblemRequestor problemRequestor = earlyProblemRequestor;

		if (!conditionalStack.isEmpty ()) {
			ConditionalState first = conditionalStack.removeFirst();
			boolean skip = first.isSeenTrue();
			if (first.isSeenElse()) {
				// Report an error (an :-else directive after an :-else directive).
				reportEarlyError(IProblemRequestor.E_NO_MATCHING_IF_DIRECTIVE, rawTerm, problemRequestor);
				skip = true;
			}
            // Don't skip if the conditional test has NOT been evaluated to true before.
			if (skip) {
				// Both pushed entries set seenTrue, so no later branch of this block can be taken.
				conditionalStack.addFirst (new ConditionalState(true, true, true, rawTerm));
			} else {
				conditionalStack.addFirst (new ConditionalState(false, true, true, rawTerm));
			}
		} else {
		    // Can not have an :-else directive without the matching :-if directive ...
			reportEarlyError(IProblemRequestor.E_NO_MATCHING_IF_DIRECTIVE, rawTerm, problemRequestor);
		}
      	addConditionalDirective(rawTerm, module, PrologModelConditionalDirective.ConditionalDirectiveType.ELSE);
	}


	/**
	 * Closes the innermost block. An unmatched :-endif is reported and leaves the stack unchanged.
	 */
	private void addEndIfDirective(Term rawTerm, IName module, LinkedList<ConditionalState> conditionalStack) {
		IProblemRequestor problemRequestor = earlyProblemRequestor;

		if (!conditionalStack.isEmpty ()) {
			// An :-endif directive was seen: pop the conditional stack
			conditionalStack.removeFirst();
		} else {
			// Can not have an :-endif directive without the matching :-if directive ...
			reportEarlyError(IProblemRequestor.E_NO_MATCHING_IF_DIRECTIVE, rawTerm, problemRequestor);
		}
		// *always* add :-endif directive to build the model 
		addConditionalDirective(rawTerm, module, PrologModelConditionalDirective.ConditionalDirectiveType.ENDIF);
	}

	/**
	 * ELSE and ENDIF directives carry no test, so they are passed on with a null test.
	 */
	private void addConditionalDirective(Term rawTerm,
			IName modContext, PrologModelConditionalDirective.ConditionalDirectiveType type) {
		addConditionalDirective(null, rawTerm, modContext, type);
	}

	private void addConditionalDirective(Term test, Term rawTerm,
			IName modContext, PrologModelConditionalDirective.ConditionalDirectiveType type) {
		PrologModelConditionalDirective directive = new PrologModelConditionalDirective(test, rawTerm, modContext, type, this);
		// Conditional directives never become the last element (setLast is false); the recovered
		// flag is taken from the raw term.
		addModelElement(directive, false, rawTerm.isRecovered());
		return;
	}

	private void addFact(Term term, IName explicitModule, Term rawTerm, IName module) {
		addClause(term, explicitModule, null, null, rawTerm, module);
	}

	/**
	 * Listeners are registered with the manager per load unit, so they are keyed by getUnit() and
	 * not by this model instance.
	 */
	public void addModelChangedListener(IPrologModelListener listener) {
	    PrologLoadUnitModelManager.addModelChangedListener(getUnit(), listener);
	}

	public void removeModelChangedListener(IPrologModelListener listener) {
	    PrologLoadUnitModelManager.removeModelChangedListener(getUnit(), listener);
	}

	  /**
	   * Predicates go only into the elements list, and the assertion expects each one to be added
	   * once.
	   */
	  private void addModelElement(PrologModelPredicate predicate, boolean setLast, boolean recovered)
	    {
	      assert Utils.expect(!getElementsList().contains(predicate));
              getElementsList().add(predicate);
	      assert ! setLast || Utils.tellme();
	      if (setLast) setNextLastElement(predicate, recovered);
	    }

	  /**
	   * Directives go into both the elements list and the text elements list, and they must belong
	   * to this model. When setLast is true they also become the next last element, with recovered
	   * passed along.
	   */
	  private void addModelElement(PrologModelDirective directive, boolean setLast, boolean recovered)
	  {
	      assert Utils.invariant(directive.getModel() == this);
              assert Utils.expect(!getElementsList().contains(directive));

              getElementsList().add(directive);

              if (setLast) setNextLastElement(directive, recovered);

              assert Utils.expect(!getTextElementsList().contains(directive));
              getTextElementsList().add(directive);
	      }

	  /**
	   * Local modules are keyed by name, so a second module with the same name replaces the first
	   * in the map. Modules may be added only while the model is initializing.
	   */
	  private void addModule(PrologModelModule modelModule) {
		  assert modelModule != null;
		  assert isInitializing();
		  getLocalModulesMap().put(modelModule.getName(), modelModule);
	  }

	  /**
	 * @param spec Bitwise-or of operator type flags.
	 */
	private Operator addOperator(IName name, int spec, int prio, IProblemRequestor problemRequestor) {
		    // 0x537 is the union of the seven flags that addOperatorDirective assigns (1, 2, 4,
		    // 16, 32, 256, 1024), so the assertion requires at least one of those type bits.
		    assert Utils.invariant((spec & 0x537) != 0);
		    Operator operator = new Operator(name, prio, spec);

		    // Merge the new operator into the load context.
		    loadContext.mergeOperator(operator, problemRequestor);
		    return operator;
	}


	/**
	 * @return The operator delta of the load context.
	 */
	  public Operator[] getOperatorDelta() {
	return this.loadContext.getOperatorDelta();
	  }

	// Returns the Operator objects that have been merged into the load context
	private Operator[] addOperators(int spec, int prec, Term names, Term rawTerm, IName module, ITermVarInfoExtension termVarInfo, IProblemRequestor problemRequestor) {
		// p stays null and is passed as the context to isDefinitelyUnboundVariableAtRuntime.
		AbstractPrologTextTermVisitor.Context p = null;
		Operator operator;
		ArrayList<Operator> operators;

		if (names instanceof AtomTerm) {
			operator = addAndValidateOperator((AtomTerm)names, spec, prec, rawTerm, problemRequestor);
			if (operator != null) {
				return new Operator[] {operator};
			} else {
				return NO_OPERATORS;
			}
		} else if (names instanceof CompoundTerm) {
			List<Term> elements;
			// Limits reports to the first bad element, so one malformed list produces one error.
			boolean hasWarned;

			hasWarned = false;
			elements = Term.asList(names);
			if (elements != null) {
				operators = new ArrayList<Operator>(elements.size());
				for (Term t: elements) {
					if (t instanceof AtomTerm) {
						operator = addAndValidateOperator((AtomTerm)t, spec, prec, rawTerm, problemRequestor);
						if (operator != null) {
							operators.add(operator);
						}
					} else {
						if ((termVarInfo != null) &&
							isDefinitelyUnboundVariableAtRuntime(t, p, termVarInfo)) {
							// atom(Name) && (Name==_G) hits this branch
							if (!hasWarned) {
								hasWarned = true;
								// Unbound-variable reports go to earlyProblemRequestor rather than
								// the parameter, so they do not depend on whether the caller
								// passed null.
								reportEarlyError(IProblemRequestor.E_IS_UNBOUND, t, rawTerm, earlyProblemRequestor);
							}
						} else if ((t == null) || t.isVariable()) {
							// ignore vars
						} else {
							if (!hasWarned) {
								hasWarned = true;
								reportEarlyError(IProblemRequestor.E_INVALID_OPERATOR, t, rawTerm, problemRequestor);
							}
						}
					}
				}
			} else {
				elements = new ArrayList<Term>();
				// parseImproperList collects the leading elements and returns the non-list tail.
				// The tail is reported if it is definitely unbound or is not a variable at all.
				Term tail = parseImproperList(names, elements);
				if (tail.isVariable()) {
					if ((termVarInfo != null) &&
						this.isDefinitelyUnboundVariableAtRuntime(tail, p, termVarInfo)) {
						reportLateError(IProblemRequestor.E_IS_UNBOUND, tail, problemRequestor);
						assert Utils.expect(elements.isEmpty());
					} else {
						assert Utils.noop();
					}
				} else {
					reportLateError(IProblemRequestor.E_INVALID_OPERATOR_LIST, tail, problemRequestor);
					assert Utils.expect(elements.isEmpty());
				}
				// Elements that precede the bad tail are not merged.
				return NO_OPERATORS;
			}
			return operators.toArray(NO_OPERATORS);
		} else {
			if ((termVarInfo != null) &&
				this.isDefinitelyUnboundVariableAtRuntime(names, p, termVarInfo)) {
				// X==_G, atom(X) hits this branch
				reportEarlyError(IProblemRequestor.E_IS_UNBOUND, names, rawTerm, earlyProblemRequestor);
			} else if ((names == null) || names.isVariable()) {
				// ignore vars
				assert Utils.noop();
			} else {
				reportEarlyError(IProblemRequestor.E_INVALID_OPERATOR, names, rawTerm, problemRequestor);
			}
			return NO_OPERATORS;
		}
	}


	/**
	 * Returns null and merges nothing when validateOperator rejects the name. Otherwise it merges
	 * through addOperator, wrapping the requestor so that merge problems are located at the
	 * culprit derived from the name term and the raw term. A null requestor stays null.
	 */
	private Operator addAndValidateOperator(AtomTerm nameTerm, int spec, int prio, Term rawTerm, IProblemRequestor problemRequestor) {
		assert Utils.invariant(spec != 0);
		if (!validateOperator(nameTerm, spec, prio, rawTerm, problemRequestor)) {
			return null;
		}
		IName name = nameTerm.getName();
		IProblemRequestor wrappedRequestor;
		if (problemRequestor != null) {
			wrappedRequestor = new WrappingProblemReqestorWithDefaultCulprit(problemRequestor, nameTerm, rawTerm);
		} else {
			wrappedRequestor = null;
		}
		Operator operator = this.addOperator(name, spec, prio, wrappedRequestor);
		return operator;
	}
	
	/**
	 * Runs the checks in order and stops at the first failure, so each name reports at most one
	 * error. The empty-list and empty-curly names are always rejected, and the HTSEP name is
	 * accepted only as an infix operator with a priority above 1000.
	 */
	private boolean validateOperator(AtomTerm nameTerm, int spec, int prio, Term rawTerm, IProblemRequestor problemRequestor) {
		IName name = nameTerm.getName();

		boolean skip = false;
		if (!skip) {
		    if (Name.EMPTY_LIST.equals(name)) {
			    reportEarlyError(IProblemRequestor.E_OPERATOR_EMPTY_LIST, nameTerm, rawTerm, problemRequestor);
			    skip = true;
			}
		}
		
		if (! skip) {
			if (Name.EMPTY_CURLY.equals(name)) {
				reportEarlyError(IProblemRequestor.E_OPERATOR_EMPTY_CURLY, nameTerm, rawTerm, problemRequestor);
				skip = true;
			}
		}

		if (! skip) {
			if (Name.HTSEP.equals(name)) {
				// must be an infix operator of priority above 1000
				if ((spec & 7) == 0) {
					reportEarlyError(IProblemRequestor.E_OPERATOR_HTSEP_NOT_INFIX, nameTerm, rawTerm, problemRequestor);
					skip = true;
				} else if (prio < 1001) {
					reportEarlyError(IProblemRequestor.E_OPERATOR_HTSEP_WRONG_PRIORITY, nameTerm, rawTerm, problemRequestor);
					skip = true;
				}
			}
		}

		return ! skip;
	}
	

	/**
	 * Add an operator directive to this model.
	 */
	private void addOperatorDirective(Term prioTerm, Term specTerm, Term names, Term rawTerm, IName module) {
		// Turns op(Prio, Spec, Names) into a PrologModelOperatorDirective. The priority must be an
		// integer from 0 to 1200, and the spec must be one of the known atoms, each mapped to one
		// type flag. The names are merged only when both are valid; otherwise the directive
		// records no operators. Example: op(700, xfx, [a,b]) gives prec 700 and spec 1, and merges
		// a and b.
		AbstractPrologTextTermVisitor.Context p = null;
		ITermVarInfoExtension termVarInfo = null;
		int prec;
		boolean hasWarned = false;
	    boolean MAY_USE_TERM_VAR_INFO = false;

	    // The operator context is copied before any merge, so the directive can record the table
	    // as it was before the directive took effect.
	    Operators operatorsBefore = this.copyOperatorContext();

	    hasWarned = true;
	    IProblemRequestor problemRequestor = earlyProblemRequestor;

	    // Prec

	    if (prioTerm instanceof IntegerTerm) {
	    	BigInteger i = ((IntegerTerm)prioTerm).getBigInteger();
	    	if (i != null) {
	    		// Comparing as a BigInteger keeps very large literals from wrapping, and intValue
	    		// below is exact because the value is at most 1200. Example: 1300 fails this check
	    		// and gives prec -1.
	    		if (i.signum() >= 0 && i.compareTo(BigInteger.valueOf(1200))<=0) {
	    			prec = i.intValue();
	    		} else {
	    			if (! hasWarned) {
	    				hasWarned = true;
	    				reportEarlyError(IProblemRequestor.E_INVALID_OPERATOR_PRIORITY, prioTerm, rawTerm, problemRequestor);
	    			}
	    			// A prec of -1 marks an unusable priority; the merge below requires prec >= 0.
	    			prec = -1;
	    		}
	    	} else {
	    		prec = -1;
	    	}
	    } else {
	      prec = -1;
	      if (! hasWarned) {
	        if (termVarInfo == null)
                termVarInfo = SingletonVariableTermProcessor.getTermVarInfoExtension(rawTerm, module, this);

	        if (prioTerm == null || prioTerm.isVariable()) {
	          // ignore vars
	        } else {
	          if (! hasWarned) {
	            hasWarned = true;
	            reportEarlyError(IProblemRequestor.E_INVALID_OPERATOR_PRIORITY, prioTerm, rawTerm, problemRequestor);
	          }
	        }
	      }
	    }


		// Spec

		final int spec;
		if (specTerm instanceof AtomTerm) {
			IName specName = ((AtomTerm)specTerm).getName();
			if (Name.XFX.equals(specName)) {
				// Each spec atom maps to its own bit, and addOperator's assertion accepts exactly
				// these bits.
				spec = 1;
			} else if (Name.XFY.equals(specName)) {
				spec = 2;
			} else if (Name.YFX.equals(specName)) {
				spec = 4;
			} else if (Name.FX.equals(specName)) {
				spec = 16;
			} else if (Name.FY.equals(specName)) {
				spec = 32;
			} else if (Name.XF.equals(specName)) {
				spec = 256;
			} else if (Name.YF.equals(specName)) {
				spec = 1024;
			} else {
				// A spec of 0 marks an unknown spec and prevents any merge below.
				spec = 0;
				if (! hasWarned) {
					hasWarned = true;
					reportEarlyError(IProblemRequestor.E_INVALID_OPERATOR_SPEC, specTerm, rawTerm, problemRequestor);
				}
			}
		} else {
			spec = 0;
			if (! hasWarned) {
				if ((termVarInfo != null) &&
					this.isDefinitelyUnboundVariableAtRuntime(specTerm, p, termVarInfo)) {
					// op(1200,xfx,X),atom(X) hits this branch
					if (! hasWarned) {
						hasWarned = true;
						reportEarlyError(IProblemRequestor.E_IS_UNBOUND, specTerm, rawTerm, problemRequestor);
					}
				} else if (specTerm == null || specTerm.isVariable()) {
					// ignore vars
				} else {
					if (! hasWarned) {
						hasWarned = true;
						reportEarlyError(IProblemRequestor.E_INVALID_OPERATOR_SPEC, specTerm, rawTerm, problemRequestor);
					}
				}
			}
		}

		final Operator[] operators;
		if (prec >= 0 && spec != 0) {
			// When a warning was already issued, a null requestor is passed on, so errors in the
			// names are not reported on top of it.
			operators = addOperators(spec, prec, names, rawTerm, module, termVarInfo,
									 hasWarned ? null : problemRequestor);
		} else {
			assert Utils.expect(hasWarned);
			operators = NO_OPERATORS;
		}
		// Operator directives become the next last element (setLast is true), unlike conditional
		// directives. The directive is added even when no operators were merged.
		addModelElement(new PrologModelOperatorDirective(rawTerm,  module, operators, operatorsBefore, this), true, rawTerm.isRecovered());
	}

	/**
	 * Registers a predicate under a key built from its name, arity and module. A duplicate key
	 * overwrites the previous entry, which the assertions flag when they are enabled. Any non-null
	 * module is also recorded as implicitly defined.
	 */
	private void addPredicate(PrologModelPredicate predicate) {
	    IName module = predicate.getModule();
            IQualifiedFunctorReference predicateKey = PrologLoadUnitModelManager.makePredicateKey(predicate.getName(), predicate.getArity(), module);
	    assert Utils.invariant(true);
	    assert Utils.invariant(! getPredicateMap().containsKey(predicateKey) ||
				    getPredicateMap().get(predicateKey) == predicate);
            assert Utils.expect(! getPredicateMap().containsKey(predicateKey));

	    getPredicateMap().put(predicateKey, predicate);
	    if (module != null)
		getImplicitlyDefinedModulesSet().add(module);
	}

}
