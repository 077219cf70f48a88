/*
 * Declares paired pre- and post-order callbacks for walking Prolog sentences, one pair per
 * construct: text and goal wrappers, clauses, facts, directives, conditionals, heads, bodies,
 * general goals, call, once, conjunction, disjunction, if-then-else, module terms, caret terms,
 * DCG parts, do constructs, closures and cut. Each pre method has a post method of the same name
 * that takes the same arguments. Most pre hooks return nothing. The few that return a
 * TermExpansion or an ITerm hand back the term whose subterms are then visited, and the
 * closure-argument hooks answer with a boolean.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.Parent;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.TermExpansion;

/**
 * Term visitor responsible for visiting the top-level term of each sentence in a load unit.
 * In order to visit subterms of modified terms correctly, some of the term visit methods return
 * the (possibly modified) sentence. The returned sentence is then used as input for the
 * term visitor in order to visit subterms of the sentence.
 */
public interface IPrePostOrderPrologTextTermVisitor {
	
	/**
	 * The only hook whose result is a TermExpansion. By the contract above, that result carries
	 * the possibly modified sentence, which is then used to visit the sentence's subterms.
	 */
	TermExpansion preTextRaw (ITerm term, Parent parent);
	
	void postTextRaw (ITerm term, Parent parent);
	
	void preTextColon (ITerm term, Parent parent);
	
	void postTextColon (ITerm term, Parent parent);
	
	void preGoalRaw (ITerm term, Parent parent);
	
	void postGoalRaw (ITerm term, Parent parent);
	
	void preGoalColon (ITerm term, Parent parent);
	
	void postGoalColon (ITerm term, Parent parent);
	
	void preGoalCaret (ITerm term, Parent parent);
	
	void postGoalCaret (ITerm term, Parent parent);
	
	void preClause (ITerm term, Parent parent);
	
	void postClause (ITerm term, Parent parent);
	
	void preFact (ITerm term, Parent parent);
	
	void postFact (ITerm term, Parent parent);
	
	void preDirective (ITerm term, Parent parent);
	
	void postDirective (ITerm term, Parent parent);
	
	void preConditional (ITerm term, Parent parent);
	
	void postConditional (ITerm term, Parent parent);
	
	void preHeadRaw (ITerm term, Parent parent);
	
	void postHeadRaw (ITerm term, Parent parent);
	
	void preHeadColon (ITerm term, Parent parent);
	
	void postHeadColon (ITerm term, Parent parent);
	
	void preHead (ITerm term, Parent parent);
	
	void postHead (ITerm term, Parent parent);
	
	void preBodyRaw (ITerm term, Parent parent);
	
	void postBodyRaw (ITerm term, Parent parent);
	
	void preGeneralGoal (ITerm term, Parent parent);
	
	void postGeneralGoal (ITerm term, Parent parent);
	
	void preCall (ITerm term, Parent parent);
	
	void postCall (ITerm term, Parent parent);
	
	/**
	 * Returns an ITerm. By the interface contract, that term, possibly modified, is the one whose
	 * subterms are visited next.
	 */
	ITerm preOnce (ITerm term, Parent parent);
	
	void postOnce (ITerm term, Parent parent);
	
	/**
	 * Like preOnce, this hook returns the term to be walked next instead of returning nothing.
	 */
	ITerm preCannotProve(ITerm term, Parent parent);

	void postCannotProve(ITerm term, Parent parent);

	void preConjunct (ITerm term, Parent parent);
	
	void postConjunct (ITerm term, Parent parent);
	
	void preConjunctA (ITerm term, Parent parent);
	
	void postConjunctA (ITerm term, Parent parent);
	
	void preConjunctB (ITerm term, Parent parent);
	
	void postConjunctB (ITerm term, Parent parent);
	
	void preDisjunct (ITerm term, Parent parent);
	
	void postDisjunct (ITerm term, Parent parent);
	
	void preDisjunctA (ITerm term, Parent parent);
	
	void postDisjunctA (ITerm term, Parent parent);
	
	void preDisjunctB (ITerm term, Parent parent);
	
	void postDisjunctB (ITerm term, Parent parent);
	
	/**
	 * Gets the condition, the then part and the else part already split out, as well as the whole
	 * term. The finer IfThenElse hooks below get one part each.
	 */
	void preIfThenElse (ITerm condition, ITerm thenClause, ITerm elseClause, ITerm term, Parent parent);
	
	void postIfThenElse (ITerm condition, ITerm thenClause, ITerm elseClause, ITerm term, Parent parent);
	
	void preIfThenElseIfThen (ITerm term, Parent parent);
	
	void postIfThenElseIfThen (ITerm term, Parent parent);
	
	void preIfThenElseIf (ITerm term, Parent parent);
	
	void postIfThenElseIf (ITerm term, Parent parent);
	
	void preIfThenElseThen (ITerm term, Parent parent);
	
	void postIfThenElseThen (ITerm term, Parent parent);
	
	void preIfThenElseElse (ITerm term, Parent parent);
	
	void postIfThenElseElse (ITerm term, Parent parent);
	
	void preIfThen (ITerm term, Parent parent);
	
	void postIfThen (ITerm term, Parent parent);
	
	void preIfThenIf (ITerm term, Parent parent);
	
	void postIfThenIf (ITerm term, Parent parent);
	
	void preIfThenThen (ITerm term, Parent parent);
	
	void postIfThenThen (ITerm term, Parent parent);
	
	/**
	 * Takes the same split arguments as preIfThenElse, but also returns an ITerm, which is the
	 * term walked next under the interface contract.
	 */
	ITerm preIf3 (ITerm condition, ITerm thenClause, ITerm elseClause, ITerm term, Parent parent);
	
	void postIf3 (ITerm condition, ITerm thenClause, ITerm elseClause, ITerm term, Parent parent);
	
	void preModule (ITerm term, Parent parent);
	
	void postModule (ITerm term, Parent parent);
	
	void preCaretTerm(ITerm term, Parent parent); // for existential quantification with ^/2
	
	void postCaretTerm(ITerm term, Parent parent);
	
	void preDCGBrace(ITerm term, Parent parent);
	
	void postDCGBrace(ITerm term, Parent parent);
	
	void preDCGTerminals(ITerm term, Parent parent);
	
	void postDCGTerminals(ITerm term, Parent parent);
	
	/**
	 * Gets the iterators and the body split out of the whole term. preDoIteratorsRaw,
	 * preDoIterator and preDoBody receive those parts separately.
	 */
	void preDo(ITerm term, ITerm iterators, ITerm body, Parent parent);
	
	void postDo(ITerm term, ITerm iterators, ITerm body, Parent parent);
	
	void preDoIteratorsRaw(ITerm term, Parent parent);
	
	void postDoIteratorsRaw(ITerm term, Parent parent);
	
	void preDoBody(ITerm term, Parent parent);
	
	void postDoBody(ITerm term, Parent parent);
	
	void preDoIterator(ITerm term, Parent parent);
	
	void postDoIterator(ITerm term, Parent parent);
	
	/**
	 * Returns an ITerm, so the closure's predicate term may be replaced before its subterms are
	 * visited.
	 */
	ITerm preClosurePred(ITerm term, Parent parent);
	
	void postClosurePred(ITerm term, Parent parent);
	
	/**
	 * Unlike its post counterpart, this hook answers with a boolean.
	 */
	boolean preClosureArgument(ITerm term, Parent parent);
	
	void postClosureArgument(ITerm term, Parent parent);
	
	boolean prePseudoClosureArgument(ITerm term, Parent parent);
	
	void postPseudoClosureArgument(ITerm term, Parent parent);
	
	void preCut(ITerm term, Parent parent);
	
	void postCut(ITerm term, Parent parent);
	
}
