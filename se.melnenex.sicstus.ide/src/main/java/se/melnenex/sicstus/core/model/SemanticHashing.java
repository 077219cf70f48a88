/*
 * Decides whether two model clauses mean the same clause, and computes a hash code to go with that
 * test for SemanticClauseHolder. Both paths take the clause term and type and treat recovered
 * terms specially. They split a plain clause into head and body, with a fact getting the body
 * true, and number variables through the head so the body is judged against that numbering. The
 * body is then normalized: nested conjunctions are flattened into one right-nested chain, and
 * symmetric or transposable binary goals have their arguments put in a fixed order. Normalization
 * runs only when the preference read at class load enables it.
 */
package se.melnenex.sicstus.core.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class SemanticHashing
{
	/**
	 * Read once when the class loads, so changing the preference later does not change this value
	 * in a running session.
	 */
	private static final boolean DO_SEMANTIC_NORMALIZATION =
		Plugin.getDefault()
		.getPreferenceStore()
		.getBoolean("P_SEMANTIC_NORMALIZATION");

	/**
	 * Binary goals whose two arguments can be swapped with the operator unchanged; they are
	 * reordered by variable number.
	 */
	private static HashSet<IName> cSymmetricBinaryGoals;
	/**
	 * Maps each comparison to its mirror in both directions; it supplies the new operator when
	 * arguments are swapped.
	 */
	private static HashMap<IName, IName> cTransposableBinaryGoals;
	/**
	 * Holds only the four original keys and their mirrors, which tells which operator of a
	 * mirrored pair is the canonical one.
	 */
	private static HashMap<IName, IName> cTransposableBinaryGoalsCanonical;
	
	static {
		{
			HashSet<IName> set = new HashSet<IName>();
			set.addAll(Arrays.asList(new IName[] {Name.EQUALSIGN,
			                                      Name.EQUAL_BACKSLASH_EQUAL,
			                                      Name.EQUAL_COLON_EQUAL,
			                                      Name.EQUALSIGN_EQUALSIGN,
			                                      Name.BACKSLASH_EQUAL,
			                                      Name.BACKSLASH_EQUAL_EQUAL}));
			SemanticHashing.cSymmetricBinaryGoals = set;
		}
		{
			HashMap<IName, IName> map = new HashMap<IName, IName>();

			// Arithmetic comparisons.
			map.put(Name.GT_EQUAL, Name.EQUAL_LT);
			map.put(Name.GT, Name.LT);

			// Standard order comparisons.
			map.put(Name.ATSIGN_GT_EQUAL, Name.ATSIGN_EQUAL_LT);
			map.put(Name.ATSIGN_GT, Name.ATSIGN_LT);
			// The loop iterates this copy while adding reverse entries to map; iterating map
			// itself while changing it would throw ConcurrentModificationException. Afterwards map
			// has eight entries and canonical has four.
			HashMap<IName, IName> canonical = new HashMap<IName, IName>(map);
			for (Map.Entry<IName, IName> e : canonical.entrySet()) {
				map.put(e.getValue(), e.getKey());
			}
			SemanticHashing.cTransposableBinaryGoalsCanonical = canonical;
			SemanticHashing.cTransposableBinaryGoals = map;
		}
	}
	
	private SemanticHashing() {	}

	static boolean semanticEquals(PrologModelClause clause,
	                               PrologModelClause other)
	{
		if (clause == other) {
			return true;
		}
		PrologModelTerm t1 = clause.getTerm();
		ClauseType type1 = clause.getClauseType();
		PrologModelTerm t2 = other.getTerm();
		ClauseType type2 = other.getClauseType();
		return semanticEquals(t1, type1, t2, type2);
	}

	private static boolean semanticEquals(PrologModelTerm t1, ClauseType type1,
	                                      PrologModelTerm t2, ClauseType type2)
	{
		Term clause1 = t1.getTerm();
		Term clause2 = t2.getTerm();

		if (clause1 == clause2) {
			return true;
		}
		if (clause1.isRecovered()) {
			return false;
		}
		if (clause2.isRecovered()) {
			return false;
		}
		return semanticEquals(clause1,
		                      t1.getModuleContext(), type1,
		                      clause2,
		                      t2.getModuleContext(), type2);
	}

	private static boolean semanticEquals(Term clause1, IName moduleContext1, ClauseType type1,
	                                      Term clause2, IName moduleContext2, ClauseType type2)
	{
		// Module contexts are compared by reference, so clauses from different contexts are never
		// equal here.
		if (moduleContext1 != moduleContext2) {
			// TODO: Module qualified goals!!!
			return false;
		}
		return semanticEquals(clause1, type1, clause2, type2, moduleContext1);
	}

	private static boolean semanticEquals(Term clause1, ClauseType type1, Term clause2,
	                                      ClauseType type2, IName moduleContext)
	{
		if (type1 != type2) {
			return false;
		}
		// Anything other than a plain clause is compared whole, with fresh variable maps and no
		// normalization.
		if (type1 != ClauseType.CLAUSE) {
			return TermUtils.equivalent(clause1, new HashMap<Object, Integer>(), clause2, new HashMap<Object, Integer>());
		}
		final ITerm head1;
		final ITerm head2;
		final ITerm body1;
		final ITerm body2;
		{
			// A COLON_MINUS/2 term splits into head and body. A MINUS_MINUS_GT/2 term makes the
			// clauses unequal. Anything else is a fact, and its body is taken as the atom true.
			if (Term.isCompound(clause1, Name.COLON_MINUS, 2)) {
				head1 = clause1.getArg(0);
				body1 = clause1.getArg(1);
			} else if (Term.isCompound(clause1, Name.MINUS_MINUS_GT, 2)) {
				assert Utils.unexpected();
				// What should we do here?
				return false;
			} else {
				assert Utils.invariant(!Term.isCompound(clause1, Name.COLON_MINUS, 1));
				assert Utils.invariant(!Term.isCompound(clause1, Name.QUESTIONMARK_MINUS, 1));
				head1 = clause1;
				body1 = CallableTerm.create(Name.TRUE);
			}
		}
		{
			if (Term.isCompound(clause2, Name.COLON_MINUS, 2)) {
				head2 = clause2.getArg(0);
				body2 = clause2.getArg(1);
			} else if (Term.isCompound(clause2, Name.MINUS_MINUS_GT, 2)) {
				assert Utils.unexpected();
				// What should we do here?
				return false;
			} else {
				assert Utils.invariant(!Term.isCompound(clause2, Name.COLON_MINUS, 1));
				assert Utils.invariant(!Term.isCompound(clause2, Name.QUESTIONMARK_MINUS, 1));
				head2 = clause2;
				body2 = CallableTerm.create(Name.TRUE);
			}
		}
		return semanticEquals(head1, body1, head2, body2, moduleContext);
	}

	private static boolean semanticEquals(ITerm head1, ITerm body1, ITerm head2,
	                                      ITerm body2, IName moduleContext)
	{
		// The same two maps are passed on to the body comparison, so body variables are matched
		// against the numbering the head comparison built.
		Map<Object, Integer> numberVars1 = new HashMap<Object, Integer>();
		Map<Object, Integer> numberVars2 = new HashMap<Object, Integer>();
		if (!TermUtils.equivalent(head1, numberVars1, head2, numberVars2)) {
			return false;
		}
		// The normalized comparison is tried first; if it fails, the plain structural test below
		// can still accept the bodies.
		if (semanticEquals(body1, numberVars1, body2, numberVars2)) {
			return true;
		}
		// Fall back to plain structural equivalence of the bodies.
		if (TermUtils.equivalent(body1, new HashMap<Object, Integer>(numberVars1), body2, new HashMap<Object, Integer>(numberVars2))) {
			return true;
		}
		return false;
	}

	private static boolean semanticEquals(ITerm body1, Map<Object, Integer> numberVars1,
	                                      ITerm body2, Map<Object, Integer> numberVars2)
	{
		boolean assertionsEnabled = false;
		// The assignment inside assert runs only when assertions are enabled, so this flag tells
		// whether -ea is on.
		assert assertionsEnabled = true;
		
		// Plain equivalence is only computed to cross-check the normalized comparison.
		final boolean b0;
		if (assertionsEnabled) {
			b0 = TermUtils.equivalent(body1, new HashMap<Object, Integer>(numberVars1), body2, new HashMap<Object, Integer>(numberVars2));
		} else {
			b0 = false;
		}
		ITerm sn1 = semanticNormalize(body1, numberVars1);
		ITerm sn2 = semanticNormalize(body2, numberVars2);
		if (TermUtils.equivalent(sn1, numberVars1, sn2, numberVars2)) {
			assert b0 || Utils.noop();
			return true;
		}
		// Cross-check: if the plain bodies were equivalent, normalization must not have made them
		// differ.
		assert Utils.invariant(!b0);
		return false;
	}

	// FIXME: Must avoid calling this in situations where we only search or read, otherwise
	//        we will mess up with the variable numbers.
	private static ITerm semanticNormalize(ITerm body, Map<Object, Integer> numberVars)
	{
		// With normalization off the body is returned as is, so comparison and hashing reduce to
		// structural equivalence.
		if (!DO_SEMANTIC_NORMALIZATION) {
			return body;
		}
		
		return semanticNormalizeSlowPath(body, numberVars);
	}
	
	private static ITerm semanticNormalizeSlowPath(ITerm body,
	                                               Map<Object, Integer> numberVars)
	{
		// Phase 1: w1 is the list of goals. Each pass walks the right spine of COMMA/2 and splits
		// off the left operands. A left operand that is itself a conjunction forces another pass
		// and marks the body as not already right-nested. Example: ((a,b),c) gives [(a,b), c],
		// then [a, b, c].
		ArrayList<ITerm> w1 = new ArrayList<ITerm>();
		w1.add(body);
		boolean isNormalized = true;
		while (true) {
			ArrayList<ITerm> w2 = new ArrayList<ITerm>();
			boolean isFlattened = false;
			for (ITerm t : w1) {
				ITerm conj = t;
				while (Term.isCompound(conj, Name.COMMA, 2)) {
					ITerm left = conj.getArg(0);
					if (Term.isCompound(left, Name.COMMA, 2)) {
						isFlattened = true;
						isNormalized = false;
					}
					w2.add(left);
					conj = conj.getArg(1);
				}
				w2.add(conj);
			}
			w1 = w2;
			if (!isFlattened) {
				break;
			}
		}
		// The final tail of each spine is always added, so the list cannot be empty.
		assert w1.size() > 0;

		boolean reorder = false;
		// Phase 2: each goal is normalized. Getting a different object back means the goal changed
		// and the body must be rebuilt.
		for (ListIterator<ITerm> li = w1.listIterator(); li.hasNext();) {
			ITerm term = li.next();
			ITerm normalizedTerm = semanticNormalizeGoal(term, numberVars);
			if (term != normalizedTerm) {
				reorder = true;
				li.set(normalizedTerm);
			}
		}

		// If nothing changed and the body was already right-nested, the original object is
		// returned and no new term is built.
		if (!reorder) {
			if (isNormalized) {
				return body;
			}
		}
		assert Utils.noop();
		// Phase 3: rebuild a right-nested chain from the end, e.g. [a, b, c] gives (a, (b, c)).
		int i = w1.size() - 1;
		ITerm t = w1.get(i);
		while (i > 0) {
			t = CallableTerm.create(Name.COMMA, w1.get(--i), t);
		}
		return t;
	}

	private static ITerm semanticNormalizeGoal(ITerm term, Map<Object, Integer> numberVars)
	{
		IName fun = term.getName();
		if (Term.isCompound(term, 2) && SemanticHashing.isSymmetricBinaryGoal(fun)) {
			// A = B ; B = A for example.
			ITerm left = term.getArg(0);
			ITerm right = term.getArg(1);
			IVariableTerm var1 = Term.asVariable(left);
			IVariableTerm var2 = Term.asVariable(right);
			// With both arguments variables, they are swapped when the right one has the lower
			// number: with X numbered 0 and Y numbered 1, Y = X becomes X = Y. With only the right
			// argument a variable, they are swapped so the variable comes first, and a = X becomes
			// X = a. With no variable the goal is left unchanged.
			if (var1 != null) {
				if (var2 != null) {
					// Either we should guarantee that the first variable appearing
					// has the lowest numbering or do this and ensure that
					// we are consistent. Actually I would like to do for any
					// binary goal L F R where F is commutative.
					int varN1 = TermUtils.varNumber(var1, numberVars);
					int varN2 = TermUtils.varNumber(var2, numberVars);
					if (varN2 < varN1) {
						return CallableTerm.create(fun, right, left);
					}
				} else {
					// The number is discarded; only what varNumber does to numberVars matters
					// here.
					TermUtils.varNumber(var1, numberVars);
					assert Utils.noop();
				}
			} else {
				if (var2 != null) {
					TermUtils.varNumber(var2, numberVars);
					return CallableTerm.create(fun, right, left);
				}
			}
		} else if (Term.isCompound(term, 2) && SemanticHashing.isTransposableBinaryGoal(fun)) {
			// Same ordering rule as the symmetric case, but a swap also replaces the operator with
			// its mirror. With X numbered 1 and Y numbered 0, X < Y becomes Y > X, and 3 < X
			// becomes X > 3.
			ITerm left = term.getArg(0);
			ITerm right = term.getArg(1);
			IVariableTerm var1 = Term.asVariable(left);
			IVariableTerm var2 = Term.asVariable(right);
			if (var1 != null) {
				if (var2 != null) {
					// Hmm, do we really need this?
					if (!SemanticHashing.cTransposableBinaryGoalsCanonical.containsKey(fun)) {
						TermUtils.varNumber(var2, numberVars);
						TermUtils.varNumber(var1, numberVars);
					}
					
					int varN1 = TermUtils.varNumber(var1, numberVars);
					int varN2 = TermUtils.varNumber(var2, numberVars);
					if (varN2 < varN1) {
						IName newFun = SemanticHashing.cTransposableBinaryGoals.get(fun);
						return CallableTerm.create(newFun, right, left);
					}
				} else {
					TermUtils.varNumber(var1, numberVars);
					assert Utils.noop();
				}
			} else {
				if (var2 != null) {
					TermUtils.varNumber(var2, numberVars);
					// FIXME: What about the module context?
					// Swapping the arguments requires the transposed comparison.
					IName newFun = SemanticHashing.cTransposableBinaryGoals.get(fun);
					return CallableTerm.create(newFun, right, left);
				}
			}
		}
		return term;
	}
	
	private static boolean isSymmetricBinaryGoal(IName fun) {
		return SemanticHashing.cSymmetricBinaryGoals.contains(fun);
	}
	
	/**
	 * Uses the two-way map, so both an operator and its mirror count as transposable.
	 */
	private static boolean isTransposableBinaryGoal(IName fun) {
		return SemanticHashing.cTransposableBinaryGoals.containsKey(fun);
	}
	
	static int semanticHashCode(PrologModelClause clause) {
		return semanticHashCode(clause.getTerm(), clause.getClauseType());
	}

	private static int semanticHashCode(PrologModelTerm t1, ClauseType type1)
	{
		final Term clause1 = t1.getTerm();
		// Every recovered clause hashes to 0; semanticEquals never matches two distinct recovered
		// terms, so they only collide.
		if (clause1.isRecovered()) {
			return 0;
		}
		return semanticHashCode(clause1, t1.getModuleContext(), type1);
	}

	private static int semanticHashCode(ITerm clause, IName moduleContext, ClauseType type)
	{
		if (type != ClauseType.CLAUSE) {
			// A non-clause is hashed with a fresh variable map, and the 64-bit value is folded
			// into an int by xoring its halves, as Long.hashCode does.
			long hashCode = TermUtils.termHashCode(clause, new HashMap<Object, Integer>());
			return (int) (hashCode ^ (hashCode >>> 32));
		}

		if (Term.isCompound(clause, Name.COLON_MINUS, 2)) {
			return clauseSemanticHashCode(clause.getArg(0), clause.getArg(1), moduleContext);
		} else if (Term.isCompound(clause, Name.MINUS_MINUS_GT, 2)) {
			// Same split as in semanticEquals: MINUS_MINUS_GT/2 hashes to 0, and a fact is hashed
			// with the body true.
			assert Utils.unexpected();
			return 0;
		} else {
			assert Utils.invariant(!Term.isCompound(clause, Name.COLON_MINUS, 1));
			assert Utils.invariant(!Term.isCompound(clause, Name.QUESTIONMARK_MINUS, 1));
			return clauseSemanticHashCode(clause, CallableTerm.create(Name.TRUE), moduleContext);
		}
	}

	private static int clauseSemanticHashCode(ITerm head, ITerm body, IName moduleContext)
	{
		// Variables are numbered from the head, and the body is normalized with that same map
		// before hashing, so bodies that normalize alike give equal hashes.
		Map<Object, Integer> numberVars = TermUtils.numberVars(head);
		long hashCode1 = TermUtils.termHashCode(head, numberVars);
		ITerm newBody = semanticNormalize(body, numberVars);
		long hashCode2 = TermUtils.termHashCode(newBody, numberVars);
		long hashCode = hashCode1;
		// The two hashes are combined as h1 * 31 + h2 in 64 bits, then folded to an int.
		hashCode = hashCode * 31 + hashCode2;
		return (int)(hashCode ^ (hashCode >>> 32));
	}
}
