/*
 * A base visitor for a pre/post-order walk over Prolog text terms, in which nearly every callback
 * is an empty hook for subclasses to override. The callbacks for conjunction, if-then and
 * if-then-else all lead into one shared set of conjunct and disjunct helper hooks, so a subclass
 * that overrides those helpers covers all three constructs. The callbacks for once/1, \+/1 and
 * if/3 instead return a replacement term in if-then-else form, and each result passes through
 * recordExpansion. The if-then part of an if-then-else keeps a sub-context in a map between its
 * pre and post callbacks, so those two calls must come in matched pairs.
 */
package se.melnenex.sicstus.scanner;

import java.util.HashMap;
import java.util.Map;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.Parent;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.TermExpansion;
import se.melnenex.sicstus.utils.Utils;

/**
 * The <code>AbstractPrePostOrderPrologTextTermVisitor</code> is an
 * implementation of the {@link IPrePostOrderPrologTextTermVisitor}
 * upon which you may want to base your visitor. Most callbacks do nothing;
 * <code>once/1</code>, <code>\+/1</code> and <code>if/3</code> are expanded
 * into if-then-else form.
 */

public class AbstractPrePostOrderPrologTextTermVisitor implements IPrePostOrderPrologTextTermVisitor
{
	/**
	 * Returns null, so by default no TermExpansion is offered for the raw text term.
	 */
	@Override
	public TermExpansion preTextRaw( ITerm term, Parent parent)
	{
		return null;
	}

	@Override
	public void postTextRaw( ITerm term, Parent parent)
	{
	}

	@Override
	public void preTextColon( ITerm term, Parent parent)
	{
		// The check runs only when Java assertions are enabled; it requires a compound with
		// functor COLON and exactly two arguments.
		assert Term.isCompound( term, Name.COLON, 2);
	}

	@Override
	public void postTextColon( ITerm term, Parent parent)
	{
		assert Term.isCompound( term, Name.COLON, 2);
	}
	
	@Override
	public void preGoalRaw( ITerm term, Parent parent) 
	{
	}
	
	@Override
	public void postGoalRaw( ITerm term, Parent parent)
	{
	}
	
	@Override
	public void preGoalColon( ITerm term, Parent parent)
	{
		// Unlike the text and head variants, only the name COLON is checked, with any arity, so a
		// one-argument ':' goal passes.
		assert Term.isCallable( term, Name.COLON); // could be ':'(1)
	}

	@Override
	public void postGoalColon( ITerm term, Parent parent) 
	{
		assert Term.isCallable( term, Name.COLON); // could be ':'(1) 
	}

	@Override
	public void preGoalCaret( ITerm term, Parent parent)
	{
	}

	@Override
	public void postGoalCaret( ITerm term, Parent parent)
	{
	}

	@Override
	public void preClause( ITerm term, Parent parent)
	{
		// Clauses and facts both go to the same helper pair, so one override handles both.
		preClauseHelper( term, parent);
	}

	@Override
	public void postClause( ITerm term, Parent parent)
	{
		postClauseHelper( term, parent);
	}

	@Override
	public void preFact( ITerm term, Parent parent)
	{
		preClauseHelper( term, parent);
	}
	
	@Override
	public void postFact( ITerm term, Parent parent)
	{
		postClauseHelper( term, parent);
	}
	
	/**
	 * Public hook reached from both preClause and preFact; empty by default.
	 */
	public void preClauseHelper( ITerm term, Parent parent)
	{
	}
	
	public void postClauseHelper( ITerm term, Parent parent)
	{
	}
	
	@Override
	public void preDirective( ITerm term, Parent parent)
	{
	}

	@Override
	public void postDirective( ITerm term, Parent parent) 
	{
	}

	@Override
	public void preConditional( ITerm term, Parent parent)
	{
	}
	
	@Override
	public void postConditional( ITerm term, Parent parent)
	{
	}

	@Override
	public void preHeadRaw( ITerm term, Parent parent)
	{
	}

	@Override
	public void postHeadRaw( ITerm term, Parent parent)
	{
	}

	@Override
	public void preHeadColon( ITerm term, Parent parent)
	{
		assert (Term.isCompound( term, Name.COLON, 2));
	}

	@Override
	public void postHeadColon( ITerm term, Parent parent)
	{
		assert (Term.isCompound( term, Name.COLON, 2));
	}

	@Override
	public void preHead( ITerm term, Parent parent)
	{
	}
	
	@Override
	public void postHead( ITerm term, Parent parent)
	{
	}
	
	@Override
	public void preBodyRaw( ITerm term, Parent parent)
	{
	}
	
	@Override
	public void postBodyRaw( ITerm term, Parent parent)
	{
	}

	@Override
	public void preGeneralGoal( ITerm term, Parent parent)
	{
	}

	@Override
	public void postGeneralGoal( ITerm term, Parent parent)
	{
	}

	/**
	 * The conjunct helpers are shared by plain conjunctions, if-then, and the if-then part of
	 * if-then-else; the A helpers get the first part (the condition, for if-then) and the B
	 * helpers the second part.
	 */
	protected void preConjunctHelper( ITerm term, Parent parent)
	{
	}

	protected void postConjunctHelper( ITerm term, Parent parent)
	{
	}

	protected void preConjunctAHelper( ITerm term, Parent parent)
	{
	}

	protected void postConjunctAHelper( ITerm term, Parent parent)
	{
	}
	
	protected void preConjunctBHelper( ITerm term, Parent parent)
	{
	}

	protected void postConjunctBHelper( ITerm term, Parent parent)
	{
	}
	
	@Override
	public void preConjunct( ITerm term, Parent parent)
	{
		preConjunctHelper( term, parent);
	}
	
	@Override
	public void postConjunct( ITerm term, Parent parent)
	{
		postConjunctHelper( term, parent);
	}
	
	@Override
	public void preConjunctA( ITerm term, Parent parent)
	{
		preConjunctAHelper( term, parent);
	}
	
	@Override
	public void postConjunctA( ITerm term, Parent parent)
	{
		postConjunctAHelper( term, parent);
	}
	
	@Override
	public void preConjunctB( ITerm term, Parent parent)
	{
		preConjunctBHelper( term, parent);
	}
	
	@Override
	public void postConjunctB( ITerm term, Parent parent)
	{
		postConjunctBHelper( term, parent);
	}

	/**
	 * The disjunct helpers are shared by plain disjunctions and if-then-else: the whole term goes
	 * to the plain helper, the if-then part to A and the else branch to B.
	 */
	protected void preDisjunctHelper( ITerm term, Parent parent)
	{
	}

	protected void postDisjunctHelper( ITerm term, Parent parent)
	{
	}

	protected void preDisjunctAHelper( ITerm term, Parent parent)
	{
	}

	protected void postDisjunctAHelper( ITerm term, Parent parent)
	{
	}
	
	protected void preDisjunctBHelper( ITerm term, Parent parent)
	{
	}

	protected void postDisjunctBHelper( ITerm term, Parent parent)
	{
	}
	
	@Override
	public void preDisjunct( ITerm term, Parent parent)
	{
		preDisjunctHelper( term, parent);
	}

	@Override
	public void postDisjunct( ITerm term, Parent parent)
	{
		postDisjunctHelper( term, parent);
	}

	@Override
	public void preDisjunctA( ITerm term, Parent parent)
	{
		preDisjunctAHelper( term, parent);
	}

	@Override
	public void postDisjunctA( ITerm term, Parent parent)
	{
		postDisjunctAHelper( term, parent);
	}
	
	@Override
	public void preDisjunctB( ITerm term, Parent parent)
	{
		preDisjunctBHelper( term, parent);
	}

	@Override
	public void postDisjunctB( ITerm term, Parent parent)
	{
		postDisjunctBHelper( term, parent);
	}
	
	@Override
	public void preIfThen( ITerm term, Parent parent)
	{
		// An if-then (C -> T) is reported like a conjunction, with C as its A part and T as its B
		// part.
		preConjunctHelper( term, parent);
	}
	
	@Override
	public void postIfThen( ITerm term, Parent parent)
	{
		postConjunctHelper( term, parent);
	}

	@Override
	public void preIfThenIf( ITerm term, Parent parent)
	{
		preConjunctAHelper( term, parent);
	}

	@Override
	public void postIfThenIf( ITerm term, Parent parent)
	{
		postConjunctAHelper( term, parent);
	}

	@Override
	public void preIfThenThen( ITerm term, Parent parent)
	{
		preConjunctBHelper( term, parent);
	}

	@Override
	public void postIfThenThen( ITerm term, Parent parent)
	{
		postConjunctBHelper( term, parent);
	}
	
	@Override
	public void preModule( ITerm term, Parent parent) {
	}

	@Override
	public void postModule( ITerm term, Parent parent) {
	}

	@Override
	public void preCaretTerm( ITerm term, Parent parent) {
	}

	@Override
	public void postCaretTerm( ITerm term, Parent parent) {
	}

	@Override
	public void preIfThenElse( ITerm term, ITerm ifTerm, ITerm thenTerm, ITerm elseTerm, Parent parent) {
		// The whole (C -> T ; E) is reported like a disjunction; its parts arrive through the
		// IfThenElseIfThen and IfThenElseElse callbacks.
		preDisjunctHelper( term, parent);
	}

	@Override
	public void postIfThenElse( ITerm term, ITerm ifTerm, ITerm thenTerm, ITerm elseTerm, Parent parent) {
		postDisjunctHelper( term, parent);
	}

	/**
	 * Stores subContext under p and returns it; the assertion rejects a second push for an equal
	 * Parent before that entry is popped.
	 */
	private Parent pushContext( Parent p, Parent subContext) {
		assert Utils.invariant( !iSubContext.containsKey( p));
		iSubContext.put( p, subContext);
		return subContext;
	}

	/**
	 * Removes and returns the entry that pushContext stored, so the post callback gets the same
	 * sub-context object the pre callback used.
	 */
	private Parent popContext( Parent p) {
		assert Utils.invariant( iSubContext.containsKey( p));
		return iSubContext.remove( p);
	}

	@Override
	public void preIfThenElseIfThen( ITerm term, Parent parent) {
		// The (C -> T) part is both the A side of the disjunction and a conjunction of its own;
		// parent.subContext() is computed once here and saved, so postIfThenElseIfThen passes that
		// same object on without calling subContext() again.
		preDisjunctAHelper( term, parent);
		preConjunctHelper( term, pushContext( parent, parent.subContext()));
	}

	@Override
	public void postIfThenElseIfThen( ITerm term, Parent parent) {
		// The order here is the reverse of the pre callback: the inner conjunct closes before the
		// outer disjunct A, so the helper calls nest properly.
		postConjunctHelper( term, popContext( parent));
		postDisjunctAHelper( term, parent);
	}

	@Override
	public void preIfThenElseIf( ITerm term, Parent parent) {
		// Inside an if-then-else, the condition and the then-branch map onto conjunct A and B,
		// just as in a plain if-then.
		preConjunctAHelper( term, parent);
	}

	@Override
	public void postIfThenElseIf( ITerm term, Parent parent) {
		postConjunctAHelper( term, parent);
	}

	@Override
	public void preIfThenElseThen( ITerm term, Parent parent) {
		preConjunctBHelper( term, parent);
	}

	@Override
	public void postIfThenElseThen( ITerm term, Parent parent) {
		postConjunctBHelper( term, parent);
	}

	@Override
	public void preIfThenElseElse( ITerm term, Parent parent) {
		preDisjunctBHelper( term, parent);
	}

	@Override
	public void postIfThenElseElse( ITerm term, Parent parent) {
		postDisjunctBHelper( term, parent);
	}

	@Override
	public void preDCGBrace( ITerm term, Parent parent) {
	}

	@Override
	public void postDCGBrace( ITerm term, Parent parent) {
	}

	@Override
	public void preDo( ITerm term, ITerm iteratorsTerm, ITerm bodyTerm, Parent parent) {
	}

	@Override
	public void postDo( ITerm term, ITerm iteratorsTerm, ITerm bodyTerm, Parent parent) {
		}

	@Override
	public void preDoIteratorsRaw( ITerm term, Parent parent) {
	}

	@Override
	public void postDoIteratorsRaw( ITerm term, Parent parent) {
	}

	@Override
	public void preDoBody( ITerm term, Parent parent) {
	}

	@Override
	public void postDoBody( ITerm term, Parent parent) {
	}

	@Override
	public void preDoIterator( ITerm term, Parent parent) {
	}

	@Override
	public void postDoIterator( ITerm term, Parent parent) {
	}


	@Override
	public ITerm preClosurePred( ITerm term, Parent parent) {
		return null;
	}
	
	@Override
	public void postClosurePred( ITerm term, Parent parent) {
	}
	
	@Override
	public boolean preClosureArgument( ITerm term, Parent parent) {
		return false;
	}

	@Override
	public void postClosureArgument( ITerm term, Parent parent) {
	}

	@Override
	public boolean prePseudoClosureArgument( ITerm term, Parent parent) {
		return false;
	}

	@Override
	public void postPseudoClosureArgument( ITerm term, Parent parent) {
	}


	@Override
	public void preCall( ITerm term, Parent parent) {
	}

	@Override
	public void postCall( ITerm term, Parent parent) {
	}

	@Override
	public ITerm preOnce( ITerm term, Parent parent) {
		// The expansion is made only when the context reports zero suppressed arguments; otherwise
		// the method asserts tellme and returns null, so no expansion is made.
		if (parent.getContext().getSuppressedArgs() == 0) {
			// The arity is checked before getArg(0); a non-compound term or a null argument leads
			// to the null return.
			if (Term.isCompound( term, 1)) {
				assert Utils.invariant( Term.isCompound( term, Name.ONCE, 1));
				// once( G) ==> (call( G) -> true ; false)
				ITerm goal = term.getArg( 0);
				if (goal != null) {
					// For example, outside a DCG context once(p(X)) becomes ;(->(call(p(X)),
					// true), false).
					return recordExpansion( term, ifThenElseWrap( goal, Name.TRUE, Name.FALSE, parent));
				} else
					assert Utils.unexpected();
			} else 
				assert Utils.unexpected();
		}
		else 
			assert Utils.tellme();
		return null;
	}

	/**
	 * Hook, default is to return <code>expandedTerm</code>.
	 * @param term the term in the original text
	 * @param expandedTerm the term that is to be expanded to
	 * @return the term that the expansion will result in
	 */

	protected <T extends ITerm> T recordExpansion( ITerm term, T expandedTerm)
	{
		return expandedTerm;
	}

	@Override
	public void postOnce( ITerm term, Parent parent) {
	}

	@Override
	public ITerm preCannotProve( ITerm term, Parent parent) 
	{
		if (parent.getContext().getSuppressedArgs() == 0) {
			if (Term.isCompound( term, 1)) {
				assert Utils.invariant( Term.isCompound( term, Name.BACKSLASH_PLUS, 1));
				// \+ G ==> (call( G) -> false ; true)
				ITerm goal = term.getArg( 0);
				if (goal != null) {
					// The then and else atoms are swapped compared with once, so \+ p becomes
					// (call(p) -> false ; true), which succeeds only when p fails.
					return recordExpansion( term, ifThenElseWrap( goal, Name.FALSE, Name.TRUE, parent));
				} else 
					assert Utils.unexpected();
			} else
				assert Utils.unexpected();
		}
		else 
			assert Utils.tellme();
		return null;
	}

	/**
	 * Builds (call(G) -> thenCase ; elseCase). In a DCG context the goal is wrapped in PHRASE
	 * instead of CALL, and each of the two atoms is wrapped in EMPTY_CURLY, so it is not taken as
	 * a nonterminal.
	 */
	protected CallableTerm ifThenElseWrap( ITerm ifGoal, IName thenCase, IName elseCase, Parent parent) {
		if (parent.hasContext( AbstractPrologTextTermVisitor.Context.CONTEXT_DCG)) {
			return CallableTerm.create( Name.SEMICOLON,    // ;
										CallableTerm.create( Name.MINUS_GT,      // ->
															 CallableTerm.create( Name.PHRASE, ifGoal),
															 CallableTerm.create( Name.EMPTY_CURLY,
																				  CallableTerm.create( thenCase))),
										CallableTerm.create( Name.EMPTY_CURLY,
															 CallableTerm.create( elseCase)));
		}
		return CallableTerm.create( Name.SEMICOLON,    // ;
									CallableTerm.create( Name.MINUS_GT,      // ->
														 CallableTerm.create( Name.CALL, ifGoal),
														 CallableTerm.create( thenCase)),
									CallableTerm.create( elseCase));
	}
	
	@Override
	public void postCannotProve( ITerm term, Parent parent) {
	}

	@Override
	public ITerm preIf3( ITerm term, ITerm ifTerm, ITerm thenTerm, ITerm elseTerm, Parent parent) 
	{
		if (parent.getContext().getSuppressedArgs() == 0) {
			// If any of the three parts is null, no expansion is made and the method returns null
			// after asserting.
			if (ifTerm != null && thenTerm != null && elseTerm != null) {
				// All three parts use the same wrapper; for example, if(a,b,c) becomes (call(a) ->
				// call(b) ; call(c)) outside a DCG context, and uses phrase for each part inside
				// one.
				IName callOrPhrase = parent.hasContext( AbstractPrologTextTermVisitor.Context.CONTEXT_DCG) ? Name.PHRASE : Name.CALL;
				CallableTerm ifCallTerm = CallableTerm.create( callOrPhrase, ifTerm);
				CallableTerm thenCallTerm = CallableTerm.create( callOrPhrase, thenTerm);
				CallableTerm elseCallTerm = CallableTerm.create( callOrPhrase, elseTerm);
				// if(C,T,E) ==> (call(C) -> call(T) ; call(E))
				return recordExpansion( term, CallableTerm.create( Name.SEMICOLON,    // ;
											CallableTerm.create( Name.MINUS_GT,      // ->
																 ifCallTerm,              // C
																 thenCallTerm)             // T
											, elseCallTerm));          // E
			} else
				assert Utils.unexpected();
		}
		else 
			assert Utils.tellme();
		return null;
	}
	
	@Override
	public void postIf3( ITerm term, ITerm ifTerm, ITerm thenTerm, ITerm elseTerm, Parent parent) {
	}

	/**
	 * The DCG terminal and cut callbacks below are empty hooks with no default behaviour.
	 */
	@Override
	public void preDCGTerminals(ITerm term, Parent parent) {
	}

	@Override
	public void postDCGTerminals(ITerm term, Parent parent) {
	}

	@Override
	public void preCut( ITerm term, Parent parent) {
	}

	@Override
	public void postCut( ITerm term, Parent parent) {
	}

	/**
	 * Maps an outer Parent to the sub-context pushed for its if-then part. Keys are matched with
	 * Parent's equals and hashCode, and each pop removes its entry, so the map holds entries only
	 * between paired pre and post calls.
	 */
	private final Map<Parent,Parent> iSubContext = new HashMap<Parent,Parent>();

}
