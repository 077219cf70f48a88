/*
 * Defines the semantic highlighting rules of the Prolog editor. Each rule decides, for one
 * SemanticToken, whether it colors that token, and it may narrow the colored regions to part of
 * the token. The rules read per-clause analyses: term contexts, goal info, variable info, the neck
 * functor and a directive flag. Each analysis is computed lazily and stored in the token's cache
 * under a string key, so later lookups reuse it instead of recomputing it. Static initialization
 * registers one instance of each rule in REGISTERED_HIGHLIGHTINGS. getSemanticHighlightings
 * returns them in a fixed order, with specific rules listed ahead of their fallbacks.
 */
package se.melnenex.sicstus.editor;

import com.github.krukow.clj_lang.PersistentHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.graphics.RGB;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologCore.DevSysInfo;
import se.melnenex.sicstus.core.model.DeterminismAnalyzer;
import se.melnenex.sicstus.core.model.DeterminismAnalyzer.NumberOfSolutionsDomain;
import se.melnenex.sicstus.core.model.ITermVarInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.SingletonVariableTermProcessor;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AbstractPrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor.Context;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.CSTNodeAtom;
import se.melnenex.sicstus.scanner.CSTNodeCompound;
import se.melnenex.sicstus.scanner.CSTNodeDoubleQuotedEmptyList;
import se.melnenex.sicstus.scanner.CSTNodeDoubleQuotedList;
import se.melnenex.sicstus.scanner.CSTNodeNumber;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.CSTNodeTokenComment;
import se.melnenex.sicstus.scanner.CSTNodeTokenEnd;
import se.melnenex.sicstus.scanner.CSTNodeVariable;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.Parent;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * The rawtypes suppression covers the raw Iterator used when getCallerPred walks the heads map.
 */
@SuppressWarnings("rawtypes")
public class SemanticHighlightings {

    /************************************************************************************************
     * 
     * Highlighting
     * 
     ************************************************************************************************/
    private static final class AnonymousVariableHighlighting extends DefaultHighlighting {
        @Override
        public boolean isEnabledByDefault() {
            return true;
        }

        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_ANONYMOUS_VARIABLE";
        }

        @Override
        public RGB getDefaultDefaultForegroundTextColor() {
            return new RGB(0x80, 0x80, 0x80);
        }

        /**
         * Accepts only variable nodes whose name is anonymous; such tokens get the gray default
         * color from the override above.
         */
        @Override
        public boolean consumes(SemanticToken token) {
            if (token.getNode() instanceof CSTNodeVariable == false) {
                return false;
            }
            CSTNodeVariable variable = (CSTNodeVariable)token.getNode();
            return variable.hasAnonymousName();
        }

        @Override
        public String getDisplayName() {
            return "Anonymous Variable HighlightingStyle";
        }

    }

    /**
     * Catch-all for variables: it accepts any variable node, so getSemanticHighlightings lists it
     * after the anonymous, singleton, named-singleton and first-occurrence rules.
     */
    private static final class VariableHighlighting extends DefaultHighlighting {
        @Override
        public boolean isEnabledByDefault() {
            return true;
        }

        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_VARIABLE";
        }

        @Override
        public boolean consumes(SemanticToken token) {
            if (token.getNode() instanceof CSTNodeVariable == false) {
                return false;
            }
            return true; // the rest has higher priority
        }

        @Override
        public String getDisplayName() {
            return "Variable HighlightingStyle";
        }
    }

    /**
     * Bolds a variable at its first occurrence in the clause, as the cached term variable info
     * reports it. Anonymous variables never qualify.
     */
    private static final class FirstOccurrenceVariableHighlighting extends DefaultHighlighting {
        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_FIRST_OCCURRENCE_VARIABLE";
        }

        @Override
        public boolean isBoldByDefault() {
            return true;
        }

        @Override
        public boolean consumes(SemanticToken token) {
            if (token.getNode() instanceof CSTNodeVariable == false) {
                return false;
            }
            CSTNodeVariable variable = (CSTNodeVariable)token.getNode();
            if (variable.hasAnonymousName()) {
                return false;
            }
            // A nameless variable or a missing outermost term is logged and treated as no match
            // rather than thrown, because getTermVarInfo reads the outermost term without checking
            // it.
            if (variable.getName() == null) {
                PluginLog.logError(variable + ".getName()==null, in" + this);
                return false;
            }
            CSTNodeTerm outer = token.getOutermostTerm();
            if (outer == null) {
                PluginLog.logError(token + ".getOutermostTerm()==null");
                return false;
            }

            // The answer comes from the variable info of the whole outer term, which is computed
            // once and cached on the token.
            return SemanticHighlightings.isFirstOccurrence(token, variable);
        }

        @Override
        public String getDisplayName() {
            return "First Occurrence Variable HighlightingStyle";
        }
    }

    /**
     * Colors variables red when their occurrence count contradicts their name. The checks run in
     * order: variable, not anonymous, named, has an outer term, not recovered, not suppressed by a
     * directive.
     */
    private static final class SingletonVariableHighlighting extends DefaultHighlighting {
        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_SINGLETON_VARIABLE";
        }

        @Override
        public RGB getDefaultDefaultForegroundTextColor() {
            return new RGB(255, 0, 0);
        }

        @Override
        public boolean consumes(SemanticToken token) {
            if (token.getNode() instanceof CSTNodeVariable == false) {
                return false;
            }
            CSTNodeVariable variable = (CSTNodeVariable)token.getNode();
            if (variable.hasAnonymousName()) {
                return false;
            }
            if (variable.getName() == null) {
                PluginLog.logError(variable + ".getName()==null, in" + this);
                return false;
            }
            CSTNodeTerm outer = token.getOutermostTerm();
            if (outer == null) {
                PluginLog.logError(token + ".getOutermostTerm()==null");
                return false;
            }
            // Tokens inside terms marked as recovered are never flagged as singletons.
            if (outer.isRecovered()) {
                return false;
            }
            // singleton warnings may be suppressed by the enclosing directive
            if (isInDirective(token)
                    && PrologCore.isSuppressedSingletonWarningDirective(outer.getTerm(), token.getModule())) {
                return false;
            }

            // named singleton variables are flagged when they occur more than once
            boolean isSingleton = SemanticHighlightings.isSingletonVariable(token, variable);
            // Named singleton variables invert the test: one that occurs twice gets isSingleton
            // false, so this returns true and the token is flagged. A plain variable is flagged
            // only when isSingleton is true.
            if (variable.hasNamedSingletonName()) {
                return !isSingleton;
            }
            return isSingleton;
        }

        /**
         * Cache key under which the directive flag of the token's outer term is stored as a
         * Boolean.
         */
        private static final String IS_IN_DIRECTIVE_CACHE_KEY = "isInDirective";

        /**
         * Computes the flag once and stores it as a Boolean. Any entry under the key that is not a
         * Boolean is expected to be absent, and is then overwritten.
         */
        private boolean isInDirective(SemanticToken token) {
            // see getGoalInfo
            Object cached = token.getCache().get(IS_IN_DIRECTIVE_CACHE_KEY);
            Boolean isInDirective;
            if (cached instanceof Boolean) {
                isInDirective = (Boolean)cached;
            } else {
                assert Utils.expect(cached == null);
                isInDirective = computeIsInDirective(token);
                token.getCache().put(IS_IN_DIRECTIVE_CACHE_KEY, isInDirective);
            }
            return isInDirective;
        }

        /**
         * Called only after consumes has checked the outermost term; the null branch is a guard
         * that the assertion reports.
         */
        private boolean computeIsInDirective(SemanticToken token) {
            CSTNodeTerm outer = token.getOutermostTerm();
            if (outer == null) {
                assert Utils.unexpected(); // we have checked it above
                return false;
            }
            Term outerTerm = outer.getTerm();
            assert outerTerm != null;
            Term term = outerTerm;

            // Prefixes nest to the right, so a:b:(:- G) is a:(b:(:- G)); taking argument 1 twice
            // reaches the directive :- G.
            while (term.isCompound(Name.COLON, 2)) {
                term = term.getArg(1); // skip module prefix
            }

            // Only :-/1 and ?-/1 count as directives; a clause H :- B is :-/2, falls through and
            // returns false.
            if (term.isCompound(Name.COLON_MINUS, 1)) {
                // :- goal
                return true;
            }
            if (term.isCompound(Name.QUESTIONMARK_MINUS, 1)) {
                // ?- goal
                return true;
            }
            // not a directive
            return false;
        }

        @Override
        public String getDisplayName() {
            return "Singleton Variable HighlightingStyle";
        }
    }

    /**
     * Grays every variable whose name marks it as a named singleton, however often it occurs.
     * SingletonVariableHighlighting separately flags those that occur more than once.
     */
    private static final class NamedSingletonVariableHighlighting extends DefaultHighlighting {
        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_NAMED_SINGLETON_VARIABLE";
        }

        @Override
        public RGB getDefaultDefaultForegroundTextColor() {
            return new RGB(0x80, 0x80, 0x80);
        }

        @Override
        public boolean consumes(SemanticToken token) {
            if (token.getNode() instanceof CSTNodeVariable == false) {
                return false;
            }
            CSTNodeVariable variable = (CSTNodeVariable)token.getNode();
            return variable.hasNamedSingletonName();
        }

        @Override
        public String getDisplayName() {
            return "Named Singleton Variable HighlightingStyle";
        }
    }

    private static final class NumberHighlighting extends DefaultHighlighting {
        @Override
        public boolean isEnabledByDefault() {
            return true;
        }

        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_NUMBER";
        }

        @Override
        public boolean isItalicByDefault() {
            return true;
        }

        @Override
        public boolean consumes(SemanticToken token) {
            CSTNode node = token.getNode();
            if (node instanceof CSTNodeNumber) {
                // The regions are replaced by all tokens of the number node, so the whole number
                // is colored rather than only the starting token.
                token.setRegions(((CSTNodeNumber)node).getTokens());
                return true;
            }
            return false;
        }

        @Override
        public String getDisplayName() {
            return "Number HighlightingStyle";
        }
    }

    private static final class CommentHighlighting extends DefaultHighlighting {
        @Override
        public boolean isEnabledByDefault() {
            return true;
        }

        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_COMMENT";
        }

        @Override
        public boolean isItalicByDefault() {
            return true;
        }

        @Override
        public RGB getDefaultDefaultForegroundTextColor() {
            return new RGB(90, 90, 90);
        }

        /**
         * Comment tokens have no outermost term, so the type test is the only condition.
         */
        @Override
        public boolean consumes(SemanticToken token) {
            if (token.getNode() instanceof CSTNodeTokenComment == false) {
                return false;
            }
            return true;
        }

        @Override
        public String getDisplayName() {
            return "Comment HighlightingStyle";
        }
    }

    private static final class FullStopHighlighting extends DefaultHighlighting {
        @Override
        public boolean isEnabledByDefault() {
            return true;
        }

        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_END";
        }

        @Override
        public boolean isBoldByDefault() {
            return true;
        }

        @Override
        public boolean consumes(SemanticToken token) {
            // Matches the clause-ending token by node type alone.
            if (token.getNode() instanceof CSTNodeTokenEnd == false) {
                return false;
            }
            return true;
        }

        @Override
        public String getDisplayName() {
            return "Full Stop HighlightingStyle";
        }
    }

    /**
     * Bolds the neck operator of a clause, directive, query, grammar rule or finite domain clause.
     */
    private static final class NeckHighlighting extends DefaultHighlighting {
        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_NECK";
        }

        @Override
        public boolean isBoldByDefault() {
            return true;
        }

        @Override
        public boolean consumes(SemanticToken token) {

            // Only skipped tokens, comments and full stops are expected to have no outermost term,
            // and none of them can be a neck.
            if (token.getOutermostTerm() == null) {
                assert Utils.expect(token.isSkipped() ||
                        token.getNode() instanceof CSTNodeTokenComment
                        || token.getNode() instanceof CSTNodeTokenEnd);
                return false;
            }
            CSTNodeAtom neckFunctor = getNeckFunctor(token);
            assert Utils.expect(token.getNode() != null);
            // Compared by identity, so only the functor atom of the neck compound is colored, not
            // another :- atom somewhere else in the clause.
            if (neckFunctor != null && neckFunctor == token.getNode()) {
                return true;
            }
            return false;
        }

        private static final String NECK_FUNCTOR_CACHE_KEY = "neckFunctor";

        /**
         * Returns the neck functor if the current term has one.
         * 
         * @param token
         * @return the neck functor (:- or ?-) if the current term has one.
         */
        protected CSTNodeAtom getNeckFunctor(SemanticToken token) {
            // see getGoalInfo
            CSTNodeAtom neckFunctor = null;
            // The cache holds either the neck atom or this highlighting instance, which marks
            // "computed, none found". Any other value leaves neckFunctor null without recomputing
            // it.
            Object cached = token.getCache().get(NECK_FUNCTOR_CACHE_KEY);
            if (cached instanceof CSTNodeAtom) {
                neckFunctor = (CSTNodeAtom)cached;
            } else if (cached == null) {

                CSTNode neckNode = computeNeckNode(token);
                if (neckNode instanceof CSTNodeCompound) {
                    CSTNodeCompound compound = (CSTNodeCompound)neckNode;
                    neckFunctor = compound.getFunctor();
                }
                // cache a non-null marker when there is no neck functor
                if (neckFunctor != null) {
                    cached = neckFunctor;
                } else {
                    // A non-null marker is needed because a null from the cache means "not yet
                    // computed", which would trigger recomputation for every lookup.
                    cached = this;
                }
                token.getCache().put(NECK_FUNCTOR_CACHE_KEY, cached);
            }
            return neckFunctor;
        }

        /**
         * Returns the CST of the neck compound after stripping module prefixes. The accepted necks
         * are :-/2 clauses, :-/1 directives, ?-/1 queries, -->/2 grammar rules, and two-argument
         * finite domain necks when the model enables finite domain predicates. Atoms, plain facts
         * and anything else give null.
         */
        private CSTNode computeNeckNode(SemanticToken token) {
            CSTNodeTerm outer = token.getOutermostTerm();
            if (outer == null) {
                assert Utils.unexpected(); // we have checked it above
                return null;
            }
            Term outerTerm = outer.getTerm();
            assert outerTerm != null;
            Term term = outerTerm;

            while (term.isCompound(Name.COLON, 2)) {
                term = term.getArg(1); // skip module prefix
            }

            Term neckTerm = null;
            // A fact such as foo(a) is compound but matches no neck name, so neckTerm stays null
            // and null is returned.
            boolean isCompound = term.isCompound();
            if (isCompound) {
                IName name = term.getName();
                int arity = term.getArity();
                if (name == Name.COLON_MINUS) {
                    if (arity == 2) {
                        neckTerm = term;
                    } else if (arity == 1) { // directive
                        neckTerm = term;
                    }
                } else if (name == Name.QUESTIONMARK_MINUS && arity == 1) {
                    // ?- goal
                    neckTerm = term;
                } else if (name == Name.MINUS_MINUS_GT && arity == 2) {
                    // DCG rule
                    neckTerm = term;
                } else if (arity == 2 && PrologCore.isFiniteDomainClauseNeckName(name)
                        && token.getModel().isFiniteDomainPredicatesEnabled()) {
                    neckTerm = term;
                }

                if (neckTerm != null) {
                    return neckTerm.getCST();
                }
            }
            return null;
        }

        @Override
        public String getDisplayName() {
            return "Neck HighlightingStyle";
        }
    }

    /**
     * Template for head rules. The shared consumes finds the head of the token through the cached
     * term contexts and then asks the subclass whether to color it. When a token is consumed, the
     * colored region is only the head's name region.
     */
    private static abstract class AbstractHeadHighlighting extends DefaultHighlighting {

        protected abstract boolean consumes(SemanticToken token, CSTNodeTerm head, Context context);

        /**
         * {@inheritDoc}
         * 
         * Uses the cached contexts of all terms; the subclasses decide which heads to color.
         */
        @Override
        public boolean consumes(SemanticToken token) {
            if (token.getOutermostTerm() == null) {
                assert Utils.expect(token.isSkipped() ||
                        token.getNode() instanceof CSTNodeTokenComment
                        || token.getNode() instanceof CSTNodeTokenEnd);
                return false; // we should not attempt to compute the outermost term again
            }
            Term term = token.getTerm();
            if (term != null) {
                Map<ITerm, Context> infos = getNodeContexts(token);
                // The context is looked up by the token's term; no entry, or an entry without the
                // HEAD flag, means the term is not a head.
                Context context = infos.get(term);
                if (context != null && context.hasContext(Context.CONTEXT_HEAD)) {

                    CSTNodeTerm node = token.getTermNode();
                    if (node != null) {
                        CSTNodeTerm cstNodeHeadTerm;
                        // In a grammar rule, a head with a pushback list such as a, [x] is a ','/2
                        // term. Its first argument is the real head, so the name region of a is
                        // colored.
                        if (context.hasContext(Context.CONTEXT_DCG)) {
                            if (Term.isCompound(node.getTerm(), Name.COMMA, 2)) {
                                // DCG rule looks like a,b etc
                                Term headTerm = node.getTerm().getArg(0);
                                if (headTerm == null) {
                                    return false;
                                }
                                cstNodeHeadTerm = headTerm.getCST();
                            } else {
                                cstNodeHeadTerm = node;
                            }
                        } else {
                            cstNodeHeadTerm = node;
                        }

                        if (consumes(token, cstNodeHeadTerm, context)) {
                            // If the subclass accepts but the head has no name region, the token
                            // is not consumed, and later rules may still claim it.
                            IRegion r = cstNodeHeadTerm.getNameRegion();
                            if (r != null) {
                                token.setRegions(new IRegion[] { r });
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

    }

    /**
     * Default Head highlighter. Colors all head terms.
     *
     */
    private static final class HeadHighlighting extends AbstractHeadHighlighting {

        /**
         * Accepts every head that the shared logic found, which makes this the fallback after the
         * exported and unreachable head rules.
         */
        @Override
        protected boolean consumes(SemanticToken token, CSTNodeTerm cstNodeTerm, Context context) {
            return true; // all heads
        }

        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_HEAD";
        }

        @Override
        public String getDisplayName() {
            return "Head HighlightingStyle";
        }
    }

    /**
     * Grays heads of predicates that the load unit model reports as unreachable;
     * PredHeadHighlighting resolves the predicate before this test runs.
     */
    private static final class UnreachableHeadHighlighting extends PredHeadHighlighting {

        @Override
        protected boolean consumes(SemanticToken token, PrologModelPredicate pred) {
            return token.getModel().isUnreachable(pred.getPredRef());
        }

        @Override
        public RGB getDefaultDefaultForegroundTextColor() {
            return new RGB(0x80, 0x80, 0x80);
        }

        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_UNREACHABLE_HEAD";
        }

        @Override
        public String getDisplayName() {
            return "Unreachable Head HighlightingStyle";
        }
    }

    private static final class ExportedHeadHighlighting extends PredHeadHighlighting {

        /**
         * True when the model marks the local predicate as exported.
         */
        @Override
        protected boolean consumes(SemanticToken token, PrologModelPredicate pred) {
            return pred.isExported();
        }

        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_EXPORTED_HEAD";
        }

        @Override
        public String getDisplayName() {
            return "Exported Head HighlightingStyle";
        }
    }

    /**
     * Resolves the head to a local predicate of the model, using its name, the arity as adjusted
     * by the context and the context module, then delegates to the predicate-level test.
     */
    private static abstract class PredHeadHighlighting extends AbstractHeadHighlighting {

        @Override
        protected boolean consumes(SemanticToken token, CSTNodeTerm cstNodeHeadTerm, Context context) {
            assert cstNodeHeadTerm != null && context != null;
            int arity = context.adjustArity(cstNodeHeadTerm.getArity());
            IName name = cstNodeHeadTerm.getName();
            IName module = context.getModule();
            // A nameless head or a negative adjusted arity cannot form a predicate key, so nothing
            // is colored.
            if (name == null || arity < 0) {
                return false;
            }
            IQualifiedFunctorReference predRef = PrologLoadUnitModelManager.makePredicateKey(name, arity, module);
            PrologModelPredicate pred = token.getModel().getLocalPredicate(predRef);
            // may be pred is not available yet
            if (pred != null) {
                return consumes(token, pred);
            }
            return false;
        }

        protected abstract boolean consumes(SemanticToken token, PrologModelPredicate pred);
    }

    /**
     * Returns the term-to-context map for the token's outermost term and computes it on first use.
     * A null result is cached as an immutable empty map so it is not retried. The map is shared
     * through the cache, so callers must only read it.
     */
    static protected Map<ITerm, Context> getNodeContexts(SemanticToken token) {
        // see getGoalInfo
        Object cached = token.getCache().get(NODE_CONTEXT_CACHE_KEY);

        Map<ITerm, Context> infos;
        if (cached instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<ITerm, Context> map = (Map<ITerm, Context>)cached;
            return map;
        } else if (cached == null) {
            Map<ITerm, Context> contexts = computeNodeContexts(token);
            if (contexts != null) {
                infos = contexts;
            } else {
                infos = Collections.emptyMap();
            }
            token.getCache().put(NODE_CONTEXT_CACHE_KEY, infos);
        } else {
            // Any other cached type under this key is unexpected; an empty map is returned without
            // overwriting the entry.
            assert Utils.unexpected();
            infos = Collections.emptyMap(); // fallback
        }
        assert infos instanceof Map;
        return infos;
    }

    /**
     * Cache key shared by the head, connective and caller lookups, so the context traversal runs
     * once per token cache.
     */
    static private final String NODE_CONTEXT_CACHE_KEY = "nodeContext";

    /**
     * Builds the context map for the whole outer term. Finite domain clauses are special-cased,
     * and everything else goes through termContexts.
     */
    private static Map<ITerm, Context> computeNodeContexts(SemanticToken token) {
        CSTNodeTerm outer = token.getOutermostTerm();
        if (outer == null) {
            assert Utils.unexpected(); // we have checked it above
            return null;
        }
        Term outerTerm = outer.getTerm();
        assert outer != null;

        IName module = token.getModule();
        PrologLoadUnitModel model = token.getModel();
        if (model.isFiniteDomainPredicatesEnabled()) {
            Term term = outerTerm;
            {
                // Each prefix updates module to its atom name, so for a:b:Clause the module ends
                // as b and term as Clause.
                while (Term.isCompound(term, Name.COLON, 2)) {
                    module = Term.getAtomName(term.getArg(0));
                    term = term.getArg(1); // skip module prefix
                }
            }
            // For a finite domain clause such as m:(Head N Body), where N is a finite domain neck
            // name, the map gets exactly one entry: Head with the HEAD and CLAUSE flags in module
            // m, under a root context with no flags, module or parent.
            if (Term.isCompound(term, 2) && PrologCore.isFiniteDomainClauseNeckName(term.getName())) {
                // finite domain clause: only the head gets a context
                Map<ITerm, Context> termContexts = new HashMap<ITerm, Context>();
                Term head = term.getArg(0);
                termContexts.put(head,
                        AbstractPrologTextTermVisitor.newContext(Context.CONTEXT_HEAD | Context.CONTEXT_CLAUSE, module,
                                AbstractPrologTextTermVisitor.newContext(0L, null, null)));
                return termContexts;
            }
        }
        // The whole outer term is traversed. When the finite domain branch ran without matching,
        // module already holds the innermost prefix name here.
        return termContexts(outerTerm, module, model);
    }

    /**
     * Walks the term with PrePostOrderPrologTextTermVisitor from the given module. It records the
     * parent context of each general goal, module term, head, conjunct, disjunct and if-then-else
     * term, and a later visit of an equal term overwrites the earlier entry.
     */
    static protected Map<ITerm, Context> termContexts(final ITerm term, final IName module, PrologLoadUnitModel model) {
        final Map<ITerm, Context> termContexts = new HashMap<ITerm, Context>();

        new PrePostOrderPrologTextTermVisitor(model, term, new AbstractPrePostOrderPrologTextTermVisitor() {

            @Override
            public void preGeneralGoal(ITerm term, Parent p) {
                // fallback rule, may recover missed details
                termContexts.put(term, p.getContext());
            }

            @Override
            public boolean prePseudoClosureArgument(ITerm term, Parent p) {
                // Delegates unchanged, so closure arguments are handled by the default visitor
                // behavior.
                return super.prePseudoClosureArgument(term, p);
            }

            @Override
            public void preModule(ITerm term, Parent p) {
                termContexts.put(term, p.getContext());
                // Each recording hook then calls the superclass, so the default traversal
                // continues into the subterms after the entry is made.
                super.preModule(term, p);
            }

            @Override
            public void preHead(ITerm term, Parent p) {
                termContexts.put(term, p.getContext());
                super.preHead(term, p);
            }

            @Override
            public void preConjunct(ITerm term, Parent p) {
                termContexts.put(term, p.getContext());
                super.preConjunct(term, p);
            }

            @Override
            public void preDisjunct(ITerm term, Parent p) {
                termContexts.put(term, p.getContext());
                super.preDisjunct(term, p);
            }

            @Override
            public ITerm preIf3(ITerm term, ITerm ifTerm, ITerm thenTerm, ITerm elseTerm, Parent p) {
                termContexts.put(term, p.getContext());
                return super.preIf3(term, ifTerm, thenTerm, elseTerm, p);
            }

        }).process(module);
        return termContexts;
    }

    /**
     * Adds a predicate lookup on top of GoalPredRefHighlighting. The reference is resolved through
     * the model with the token's progress monitor, and subclasses receive a null predicate when it
     * is found in neither local nor remote scope.
     */
    private abstract static class GoalPredicateHighlighting extends GoalPredRefHighlighting {

        /**
         * Looks up the predicate of the referenced goal and delegates to the subclass.
         */
        @Override
        public final boolean consumes(IQualifiedFunctorReference predRef, SemanticToken token, IGoalInfo info) {
            // Final, so every subclass sees the same lookup; the customization points are the two
            // protected overloads below.
            PrologModelPredicate pred = token.getModel().getPredicate(predRef, token.getProgressMonitor());
            return consumes(predRef, pred, token, info);
        }

        /**
         * Implementation for subclasses
         * 
         * @param pred
         *            is null if this Predicate is missing in the local (and remote) scope.
         * @param token
         * @param info
         * @return true to accept color region, false if test failed.
         */
        protected boolean consumes(IQualifiedFunctorReference predRef, PrologModelPredicate pred, SemanticToken token, IGoalInfo info) {

            // By default unknown predicates are ignored; DeprecatedHighlighting overrides this
            // level so it can also inspect built-ins.
            if (pred != null) {
                // in local or remote scope
                return consumes(pred, token, info);
            }

            return false;
        }

        /**
         * Implementation for subclasses
         * 
         * @param pred
         * @param token
         * @param info
         * @return true to accept color region, false if test failed.
         */
        protected boolean consumes(PrologModelPredicate pred, SemanticToken token, IGoalInfo info) {
            // Default rejects every predicate; subclasses override the level they need.
            return false;
        }

    }

    /**
     * Turns the token's term into a qualified predicate reference through the goal info, and
     * colors the goal's name region when the subclass accepts.
     */
    private abstract static class GoalPredRefHighlighting extends GoalInfoHighlighting {

        /**
         * Calls the reference consumes method.
         * 
         * @param token
         * @param info
         * @return true if the token has regions to color or if we could compute a region
         */
        @Override
        public final boolean consumes(SemanticToken token, IGoalInfo info) {

            Term term = token.getTerm();
            // A null reference means the term is not a recorded goal, for example any term of a
            // finite domain clause, whose goal info is empty.
            IQualifiedFunctorReference predRef = getGoalPredRef(term, info);
            if (predRef != null) {
                if (consumes(predRef, token, info)) {
                    // Regions already set by the subclass take precedence over the name region.
                    if (token.getRegions() != null) {
                        return true;
                    }
                    IRegion r = term.getNameRegion();
                    if (r != null) {
                        token.setRegions(new IRegion[] { r });
                        return true;
                    }
                }
            }
            return false;
        }

        abstract protected boolean consumes(IQualifiedFunctorReference predRef, SemanticToken token, IGoalInfo info);

    }

    /**
     * Colors calls to deprecated predicates, unless the calling predicate is itself declared
     * deprecated.
     */
    static private final class DeprecatedHighlighting extends GoalPredicateHighlighting {
        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_DEPRECATED";
        }

        @Override
        public String getDisplayName() {
            return "Deprecated HighlightingStyle";
        }

        @SuppressWarnings("deprecation")
        @Override
        protected boolean consumes(IQualifiedFunctorReference predRef, PrologModelPredicate pred,
                SemanticToken token, IGoalInfo info) {
            boolean deprecated = false;
            // For a predicate the model knows, only its deprecated declaration counts.
            if (pred != null) {
                deprecated = pred.isDeclaredDeprecated();
            } else {
                // For a predicate the model does not know, built-in attributes are consulted, but
                // only if the name appears among the attribute names. The reference is mapped to
                // its built-in reference before the attribute list is looked up.
                DevSysInfo devSysInfo = PrologCore.getDevSysInfo();
                if (devSysInfo.getAttributeNames().contains(predRef.getName())) {
                    // builtins with attributes
                    IQualifiedFunctorReference builtinRef = devSysInfo.getBuiltinReference(predRef);
                    Map<IQualifiedFunctorReference, IName[]> attributeInfo = devSysInfo.getAttributeInfos();
                    IName[] attributes = attributeInfo.get(builtinRef);
                    if (attributes != null) {
                        for (IName attribute : attributes) {
                            // Names are compared by identity, as everywhere else in this class.
                            if (Name.DEPRECATED == attribute) {
                                deprecated = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (deprecated) {
                // if we are in a deprecated caller ignore the deprecated callee red color
                PrologModelPredicate callerPred = getCallerPred(token, info);
                // getCallerPred yields null when the clause does not have exactly one head, and
                // the deprecated callee is then colored.
                if (callerPred != null && callerPred.isDeclaredDeprecated()) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Marks goals whose number-of-solutions domain equals ZERO, as determined by
     * DeterminismHighlighting.
     */
    static private final class NonSuccessHighlighting extends DeterminismHighlighting {

        @Override
        protected boolean consumes(NumberOfSolutionsDomain det, PrologModelPredicate pred, SemanticToken token,
                IGoalInfo info) {
            if (NumberOfSolutionsDomain.ZERO.equals(det)) {
                return true;
            }
            return false;
        }

        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_TEST";
        }

        @Override
        public String getDisplayName() {
            return "Non-success HighlightingStyle";
        }
    }

    /**
     * Finds the goal's number-of-solutions domain. A found predicate's inferred domain wins over
     * its declared one. For a predicate not found, the model resolves the reference and only its
     * declared domain is used. A null domain means no color.
     */
    static private abstract class DeterminismHighlighting extends GoalPredRefHighlighting {

        @Override
        protected boolean consumes(IQualifiedFunctorReference predRef, SemanticToken token, IGoalInfo info) {
            // Same lookup with the progress monitor as in GoalPredicateHighlighting; the predicate
            // is passed to subclasses and may be null.
            PrologModelPredicate pred = token.getModel().getPredicate(predRef, token.getProgressMonitor());

            NumberOfSolutionsDomain det;
            if (pred != null) {
                NumberOfSolutionsDomain inferredDeterminism = DeterminismAnalyzer.getPredicateDomain(pred);
                if (inferredDeterminism != null) {
                    det = inferredDeterminism;
                } else {
                    NumberOfSolutionsDomain declaredDeterminism = DeterminismAnalyzer.getDeclaredDomain(pred);
                    det = declaredDeterminism;
                }
            } else {
                // not in local or remote scope, use the declared domain of the resolved reference
                IQualifiedFunctorReference resolvedPredRef = token.getModel().resolveReference(predRef);
                det = DeterminismAnalyzer.getDeclaredDomain(resolvedPredRef);
            }

            if (det == null) {
                return false;
            }

            // pred may be null here when the domain came from the resolved reference.
            return consumes(det, pred, token, info);
        }

        /**
         * Implementation for subclasses
         * 
         * @param det
         * @param pred
         *            null if not available in local (or remote) scope
         * @param token
         * @param goalInfo
         * @return true to accept color region, false if test failed.
         */
        abstract protected boolean consumes(NumberOfSolutionsDomain det, PrologModelPredicate pred, SemanticToken token,
                IGoalInfo goalInfo);
    }

    /**
     * Base of all goal rules. Its consumes is final, so the outermost-term and callable checks
     * always run before getGoalInfo, which traverses the clause once per token cache.
     */
    static private abstract class GoalInfoHighlighting extends DefaultHighlighting {

        @Override
        final public boolean consumes(SemanticToken token) {
            // regular goals
            if (token.getOutermostTerm() == null) {
                assert Utils.expect(token.isSkipped() ||
                        token.getNode() instanceof CSTNodeTokenComment
                        || token.getNode() instanceof CSTNodeTokenEnd);
                return false;
            }
            CSTNodeTerm node = token.getTermNode();
            if (node != null) {
                Term term = token.getTerm();
                assert Utils.expect(term != null);
                // Only callable terms, atoms and compounds, can be goals; variables and numbers
                // stop here without traversing the clause.
                if (Term.isCallable(term)) {

                    IGoalInfo info = getGoalInfo(token);
                    return consumes(token, info);
                }
            }
            return false;
        }

        /**
         * Implementation for subclasses
         * 
         * @param token
         * @param goalInfo
         * @return true to accect color region, false if test failed.
         */
        abstract protected boolean consumes(SemanticToken token, IGoalInfo goalInfo);

        /**
         * The Parent recorded for the term supplies the module, and its context adjusts the arity.
         * A term with no Parent in the goals map is not a goal and yields null.
         */
        protected IQualifiedFunctorReference getGoalPredRef(Term term, IGoalInfo info) {
            Parent parent = info.getGoals().valAt(term);
            if (parent != null) {
                IName module = parent.getModule();
                IName name = term.getName();
                int arity = parent.getContext().adjustArity(term.getArity());
                IQualifiedFunctorReference predRef = PrologLoadUnitModelManager.makePredicateKey(name, arity, module);
                return predRef;
            }
            return null;
        }

        /**
         * Finds the predicate whose clause contains the goal. It takes the single head recorded in
         * the goal info, looks up that head's context, unwraps a pushback head of a grammar rule,
         * and returns the local predicate for the name, adjusted arity and context module. It
         * returns null for zero or several heads, a missing context, or an unusable name or arity.
         */
        protected PrologModelPredicate getCallerPred(SemanticToken token, IGoalInfo info) {
            PersistentHashMap<ITerm, Parent> heads = info.getHeads();
            assert Utils.expect(heads.size() <= 1);
            if (heads.size() == 1) {
                ITerm head = null;
                // Only the first entry is taken; the assertion above expects at most one.
                for (Iterator iterator = heads.entrySet().iterator(); iterator.hasNext();) {
                    @SuppressWarnings("unchecked")
                    Entry<ITerm, Parent> e = (Entry<ITerm, Parent>)iterator.next();
                    head = e.getKey();
                    break;
                }
                Context context = getNodeContexts(token).get(head);
                if (context != null) {
                    if (context.hasContext(Context.CONTEXT_DCG) && Term.isCompound(head, Name.COMMA, 2)) {
                        // DCG rule looks like a,b.
                        head = head.getArg(0);
                        if (Term.isCallable(head) == false) {
                            assert Utils.unexpected();
                            return null;
                        }
                    }

                    int arity = context.adjustArity(head.getArity());
                    IName name = head.getName();
                    IName module = context.getModule();

                    if (name == null || arity < 0) {
                        return null;
                    }

                    IQualifiedFunctorReference callerRef = PrologLoadUnitModelManager.makePredicateKey(name, arity, module);
                    return token.getModel().getLocalPredicate(callerRef);
                }
            }

            return null;
        }

    }

    /**
     * Bolds the name region of any term whose recorded context carries the CONTROL flag.
     */
    static private final class ConnectiveHighlighting extends DefaultHighlighting {

        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_CONNECTIVE";
        }

        @Override
        public boolean isBoldByDefault() {
            return true;
        }

        @Override
        public boolean consumes(SemanticToken token) {
            // control constructs colored as keywords
            if (token.getOutermostTerm() == null) {
                assert Utils.expect(token.isSkipped() ||
                        token.getNode() instanceof CSTNodeTokenComment
                        || token.getNode() instanceof CSTNodeTokenEnd);
                return false;
            }
            assert Utils.expect(token.getNode() != null);
            assert Utils.expect(token.getTerm() != null);
            // The guard repeats the assertion so that a run without assertions still avoids a null
            // map key.
            if (token.getTerm() != null) {
                Map<ITerm, Context> infos = getNodeContexts(token);
                Context context = infos.get(token.getTerm());
                if (context != null) {
                    if (context.hasContext(Context.CONTEXT_CONTROL))
                    {
                        CSTNodeTerm node = token.getTermNode();
                        if (node != null) {
                            IRegion r = node.getNameRegion();
                            if (r != null) {
                                token.setRegions(new IRegion[] { r });
                                return true;
                            }
                        }
                        // A control term without a node or name region is unexpected and stays
                        // uncolored.
                        assert Utils.unexpected();
                        return false;
                    }
                }
            }

            return false;
        }

        @Override
        public String getDisplayName() {
            return "Connective HighlightingStyle";
        }
    }

    /**
     * Colors double-quoted lists, including the empty form, by the type of their starting node.
     */
    static private final class DoubleQuotedListHighlighting extends DefaultHighlighting {
        @Override
        public boolean isEnabledByDefault() {
            return true;
        }

        @Override
        public String getPreferenceKey() {
            return "P_SYNTAX_ATTR_STRING";
        }

        @Override
        public boolean consumes(SemanticToken token) {
            CSTNode cstNode = token.getNode(); // starting token

            if (cstNode instanceof CSTNodeDoubleQuotedList) {
                return true;
            } else if (cstNode instanceof CSTNodeDoubleQuotedEmptyList) {
                return true;
            }
            return false;
        }

        @Override
        public String getDisplayName() {
            return "Double Quoted List HighlightingStyle";
        }
    }

    /**
     * Defaults shared by all rules: no foreground color, plain style, and enabled. Subclasses
     * override only what differs.
     */
    static private abstract class DefaultHighlighting extends SemanticHighlighting {

        @Override
        public RGB getDefaultDefaultForegroundTextColor() {
            return null;
        }

        @Override
        public boolean isBoldByDefault() {
            return false;
        }

        @Override
        public boolean isEnabledByDefault() {
            return true;
        }

        @Override
        public boolean isItalicByDefault() {
            return false;
        }
    }

    /**
     * Private constructor: the class is only a static holder for the rules and their shared
     * helpers.
     */
    private SemanticHighlightings() {
    }

    /**
     * Must stay declared before the registering fields below. Static fields initialize in textual
     * order, so otherwise registerHighlighting would add to a null list and class initialization
     * would fail. Iterating this synchronized list still needs a lock on the list itself.
     */
    public static final Collection<SemanticHighlighting> REGISTERED_HIGHLIGHTINGS = Collections
            .synchronizedList(new LinkedList<SemanticHighlighting>());

    /**
     * Registration follows field order, which differs from the order of the array in
     * getSemanticHighlightings.
     */
    private static final FullStopHighlighting FULL_STOP_HIGHLIGHTING = registerHighlighting(new FullStopHighlighting());

    private static final FirstOccurrenceVariableHighlighting FIRST_OCCURRENCE_VARIABLE_HIGHLIGHTING = registerHighlighting(new FirstOccurrenceVariableHighlighting());

    private static final NamedSingletonVariableHighlighting NAMED_SINGLETON_VARIABLE_HIGHLIGHTING = registerHighlighting(new NamedSingletonVariableHighlighting());

    private static final SingletonVariableHighlighting SINGLETON_VARIABLE_HIGHLIGHTING = registerHighlighting(new SingletonVariableHighlighting());

    private static final AnonymousVariableHighlighting ANONYMOUS_VARIABLE_HIGHLIGHTING = registerHighlighting(new AnonymousVariableHighlighting());

    private static final VariableHighlighting VARIABLE_HIGHLIGHTING = registerHighlighting(new VariableHighlighting());

    private static final NeckHighlighting NECK_HIGHLIGHTING = registerHighlighting(new NeckHighlighting());

    private static final AbstractHeadHighlighting EXPORTED_HEAD_HIGHLIGHTING = registerHighlighting(new ExportedHeadHighlighting());

    private static final AbstractHeadHighlighting UNREACHABLE_HEAD_HIGHLIGHTING = registerHighlighting(
            new UnreachableHeadHighlighting());

    private static final AbstractHeadHighlighting HEAD_HIGHLIGHTING = registerHighlighting(new HeadHighlighting());

    private static final NumberHighlighting NUMBER_HIGHLIGHTING = registerHighlighting(new NumberHighlighting());
    private static final CommentHighlighting COMMENT_HIGHLIGHTING = registerHighlighting(new CommentHighlighting());
    private static final DoubleQuotedListHighlighting DOUBLE_QUOTED_LIST_HIGHLIGHTING = registerHighlighting(
            new DoubleQuotedListHighlighting());
    private static final ConnectiveHighlighting CONNECTIVE_HIGHLIGHTING = registerHighlighting(new ConnectiveHighlighting());

    private static final DeprecatedHighlighting DEPRECATED_HIGHLIGHTING = registerHighlighting(new DeprecatedHighlighting());
    private static final SemanticHighlighting TEST_HIGHLIGHTING = registerHighlighting(new NonSuccessHighlighting());

    /**
     * Adds the instance to the registry and returns it unchanged, so each field keeps its exact
     * type.
     */
    private static <H extends SemanticHighlighting> H registerHighlighting(H highlighting) {
        REGISTERED_HIGHLIGHTINGS.add(highlighting);
        return highlighting;
    }

    /**
     * Cache key for the variable info that the singleton and first-occurrence checks share.
     */
    private static final String SINGLETON_VARIABLE_TERM_VAR_INFO_CACHE_KEY = "singletonVariableTermProcessorTermVarInfo";

    /**
     * Public preference key names, distinct from the keys that the highlightings return from
     * getPreferenceKey.
     */
    public static final String PREF_KEY_TEST = "PREF_KEY_TEST";

    public static final String PREF_KEY_ANONYMOUS_VARIABLE = "PREF_KEY_ANONYMOUS_VARIABLE";

    public static final String PREF_KEY_NAMED_SINGLETON_VARIABLE = "PREF_KEY_NAMED_SINGLETON_VARIABLE";

    public static final String PREF_KEY_SINGLETON_VARIABLE = "PREF_KEY_SINGLETON_VARIABLE";

    public static final String PREF_KEY_FIRST_OCCURRENCE_VARIABLE = "PREF_KEY_FIRST_OCCURRENCE_VARIABLE";

    public static final String PREF_KEY_COMMENT = "PREF_KEY_COMMENT";

    public static final String PREF_KEY_NECK = "PREF_KEY_NECK";

    public static final String PREF_KEY_NUMBER = "PREF_KEY_NUMBER";

    public static final String PREF_KEY_FULL_STOP = "PREF_KEY_FULL_STOP";

    public static final long SINGLETON_TIMEOUT = 500;

    /**
     * Builds the ordered array on the first call and returns the same array afterwards. The order
     * places each specific rule before its fallback: exported and unreachable heads before
     * HeadHighlighting, and the anonymous, singleton, named-singleton and first-occurrence rules
     * before VariableHighlighting.
     */
    public static SemanticHighlighting[] getSemanticHighlightings() {
        if (semanticHighlightings == null) {
            semanticHighlightings = new SemanticHighlighting[] {

                    COMMENT_HIGHLIGHTING,
                    NUMBER_HIGHLIGHTING,

                    TEST_HIGHLIGHTING,
                    DEPRECATED_HIGHLIGHTING,

                    NECK_HIGHLIGHTING,
                    EXPORTED_HEAD_HIGHLIGHTING,
                    UNREACHABLE_HEAD_HIGHLIGHTING,
                    HEAD_HIGHLIGHTING, // fallback

                    ANONYMOUS_VARIABLE_HIGHLIGHTING,
                    SINGLETON_VARIABLE_HIGHLIGHTING,
                    NAMED_SINGLETON_VARIABLE_HIGHLIGHTING,
                    FIRST_OCCURRENCE_VARIABLE_HIGHLIGHTING,
                    VARIABLE_HIGHLIGHTING,

                    DOUBLE_QUOTED_LIST_HIGHLIGHTING,

                    CONNECTIVE_HIGHLIGHTING,

                    FULL_STOP_HIGHLIGHTING,

                   };

        }

        return semanticHighlightings;
    }

    /**
     * Precondition: the token has an outermost term, which each caller checks first. The info is
     * computed by SingletonVariableTermProcessor for the whole outer term in the token's module,
     * then cached.
     */
    protected static ITermVarInfo getTermVarInfo(SemanticToken token) {
        Object cached = token.getCache().get(SINGLETON_VARIABLE_TERM_VAR_INFO_CACHE_KEY);
        ITermVarInfo termVarInfo;
        if (cached instanceof ITermVarInfo) {
            termVarInfo = (ITermVarInfo)cached;
        } else {
            Term outerTerm = token.getOutermostTerm().getTerm();
            IName moduleContext = token.getModule();
            PrologLoadUnitModel model = token.getModel();

            termVarInfo = SingletonVariableTermProcessor.getTermVarInfo(outerTerm,
                    moduleContext, model);
            token.getCache().put(SINGLETON_VARIABLE_TERM_VAR_INFO_CACHE_KEY, termVarInfo);
        }
        assert termVarInfo != null;
        return termVarInfo;
    }

    /**
     * Computes the goal info once per token cache, and like getTermVarInfo it needs a non-null
     * outermost term. GoalInfoHighlighting checks this before calling it.
     */
    protected static IGoalInfo getGoalInfo(SemanticToken token) {
        final String cacheKey = GOAL_CACHE_KEY;

        Object cached = token.getCache().get(GOAL_CACHE_KEY);
        IGoalInfo goalInfo;
        if (cached instanceof IGoalInfo) {
            goalInfo = (IGoalInfo)cached;
        } else {
            Term outerTerm = token.getOutermostTerm().getTerm();
            IName moduleContext = token.getModule();
            PrologLoadUnitModel model = token.getModel();

            boolean isFiniteDomainPredicatesEnabled = model.isFiniteDomainPredicatesEnabled();
            // Finite domain clauses get an empty goal info, so getGoalPredRef returns null for
            // each of their terms and no goal rule colors them.
            if (isFiniteDomainPredicatesEnabled && PrologCore.isFiniteDomainClause(outerTerm)) {
                // goals are not collected for finite domain predicates
                goalInfo = (IGoalInfo)new DummyGoalInfo();
            } else {

                PrePostGoalTextTermVisitor visitor = new PrePostGoalTextTermVisitor();

                // The anonymous subclass supplies the token's progress monitor to the traversal.
                new PrePostOrderPrologTextTermVisitor(model, outerTerm, visitor) {
                    @Override
                    protected IProgressMonitor getProgressMonitor() {
                        return token.getProgressMonitor();
                    }
                }.process(moduleContext);

                // The visitor itself serves as the goal info; process has filled its maps by this
                // point.
                goalInfo = visitor;
            }

            // Both kinds of result are cached, so the finite domain test also runs only once per
            // token cache.
            token.getCache().put(cacheKey, goalInfo);
        }
        assert goalInfo != null;
        return goalInfo;
    }

    /**
     * Empty goal info: every one of its six maps is the shared empty persistent map.
     */
    private static final class DummyGoalInfo implements IGoalInfo {
        @Override
        public PersistentHashMap<ITerm, Parent> getTerminals() {
            return EMPTY_TERM_PARENT_MAP;
        }

        @Override
        public PersistentHashMap<ITerm, Parent> getModules() {
            return EMPTY_TERM_PARENT_MAP;
        }

        @Override
        public PersistentHashMap<ITerm, Parent> getIterators() {
            return EMPTY_TERM_PARENT_MAP;
        }

        @Override
        public PersistentHashMap<ITerm, Parent> getHeads() {
            return EMPTY_TERM_PARENT_MAP;
        }

        @Override
        public PersistentHashMap<ITerm, Parent> getGoals() {

            return EMPTY_TERM_PARENT_MAP;
        }

        @Override
        public PersistentHashMap<ITerm, Parent> getCarets() {
            return EMPTY_TERM_PARENT_MAP;
        }
    }

    /**
     * One immutable empty map shared by every DummyGoalInfo method.
     */
    static final PersistentHashMap<ITerm, Parent> EMPTY_TERM_PARENT_MAP = PersistentHashMap.<ITerm, Parent> emptyMap();

    /**
     * Decided by looking up the token's term in the cached variable info of the whole clause.
     */
    protected static final boolean isSingletonVariable(SemanticToken token, CSTNodeVariable variable) {
        return getTermVarInfo(token).isSingleton(token.getTerm());
    }

    /**
     * Uses the same cached variable info as isSingletonVariable, so only one of the two checks
     * pays for the computation.
     */
    protected static final boolean isFirstOccurrence(SemanticToken token, CSTNodeVariable variable) {
        return getTermVarInfo(token).isFirstOccurrence(token.getTerm());
    }

    /***********************************************************************
     * Cache
     ***********************************************************************/
    private static final String GOAL_CACHE_KEY = "goalInfo";

    /**
     * Counters exposed through getHits and getMisses.
     */
    private static int singletonTermProcessorVariableInfoCacheHits = 0;
    private static int singletonTermProcessorVariableInfoCacheMisses = 0;
    /**
     * Filled lazily by getSemanticHighlightings.
     */
    private static SemanticHighlighting[] semanticHighlightings;

    public static int getHits() {
        return singletonTermProcessorVariableInfoCacheHits;
    }

    public static int getMisses() {
        return singletonTermProcessorVariableInfoCacheMisses;
    }

    /**
     * Per-clause goal analysis: each method maps terms of one kind to the Parent they were visited
     * under. getGoals feeds getGoalPredRef, and getHeads feeds getCallerPred.
     */
    interface IGoalInfo {
        PersistentHashMap<ITerm, Parent> getIterators();

        PersistentHashMap<ITerm, Parent> getGoals();

        PersistentHashMap<ITerm, Parent> getTerminals();

        PersistentHashMap<ITerm, Parent> getModules();

        PersistentHashMap<ITerm, Parent> getHeads();

        PersistentHashMap<ITerm, Parent> getCarets();
    }

}
