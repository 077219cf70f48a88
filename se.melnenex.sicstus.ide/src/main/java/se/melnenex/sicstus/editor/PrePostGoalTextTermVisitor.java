/*
 * Records, during a pre-order walk of Prolog text, which terms were visited as iterators, general
 * goals, DCG terminals, modules, heads and caret terms, each mapped to its parent. Every pre-visit
 * callback ignores a null term and otherwise replaces the matching map field with one that also
 * holds the term. The getters expose these maps through SemanticHighlightings.IGoalInfo.
 */
package se.melnenex.sicstus.editor;

import com.github.krukow.clj_lang.PersistentHashMap;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.AbstractPrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.Parent;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

public final class PrePostGoalTextTermVisitor extends AbstractPrePostOrderPrologTextTermVisitor
    implements SemanticHighlightings.IGoalInfo
{
    /**
     * Every map starts as the shared empty map, and each update reassigns the field with the
     * result of assoc, so a map a getter already handed out keeps the entries it had then.
     */
    private PersistentHashMap<ITerm, Parent> iIterators = SemanticHighlightings.EMPTY_TERM_PARENT_MAP;
    private PersistentHashMap<ITerm, Parent> iGoals = SemanticHighlightings.EMPTY_TERM_PARENT_MAP;
    private PersistentHashMap<ITerm, Parent> iTerminals = SemanticHighlightings.EMPTY_TERM_PARENT_MAP;
    private PersistentHashMap<ITerm, Parent> iModules = SemanticHighlightings.EMPTY_TERM_PARENT_MAP;
    private PersistentHashMap<ITerm, Parent> iHeads = SemanticHighlightings.EMPTY_TERM_PARENT_MAP;
    private PersistentHashMap<ITerm, Parent> iCarets = SemanticHighlightings.EMPTY_TERM_PARENT_MAP;

   // Pre-order visit methods
    @Override
    public void preDoIterator(ITerm term, Parent p) {
	if (term != null) {
	    iIterators = PersistentUtils.assoc(iIterators, term, p);
	}
    }
    @Override
    public void preGeneralGoal(ITerm term, Parent p) {
	if (term != null) {
	    iGoals = PersistentUtils.assoc(iGoals, term, p);
	}
    }
    @Override
    public void preDCGTerminals(ITerm term, Parent p) {
	if (term != null) {
	    iTerminals = PersistentUtils.assoc(iTerminals, term, p);
	}
    }
    @Override
    public void preModule(ITerm term, Parent p) {
	if (term != null) {
	    iModules = PersistentUtils.assoc(iModules, term, p);
	}
    }
    @Override
    public void preHead(ITerm term, Parent p) {
	if (term != null) {
	    // At most one head is expected, so a second non-null head breaks this invariant; one
	    // instance therefore serves a single clause.
	    assert Utils.invariant(iHeads.isEmpty());
	    iHeads = PersistentUtils.assoc(iHeads, term, p);
	}
    }
    @Override
    public void preCaretTerm(ITerm term, Parent p) {
	if (term != null) {
	    iCarets = PersistentUtils.assoc(iCarets, term, p);
	}
    }

    @Override
    public PersistentHashMap<ITerm, Parent> getIterators() {
	return iIterators;
    }
    @Override
    public PersistentHashMap<ITerm, Parent> getGoals() {
	return iGoals;
    }
    @Override
    public PersistentHashMap<ITerm, Parent> getTerminals() {
	return iTerminals;
    }
    @Override
    public PersistentHashMap<ITerm, Parent> getModules() {
	return iModules;
    }
    @Override
    public PersistentHashMap<ITerm, Parent> getHeads() {
	return iHeads;
    }
    @Override
    public PersistentHashMap<ITerm, Parent> getCarets() {
	return iCarets;
    }

}
