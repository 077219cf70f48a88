/*
 * Static helpers that connect editor inputs and documents to Prolog load-unit models and extract
 * cross-reference facts from parsed terms. getMetaArgGoalParts takes one goal and reports modules,
 * callees and references to a Recorder. It tries the builtin-specific handler first, then
 * template_declaration attribute directives, then the MetaInfo of meta-arguments. Clause-like
 * arguments are walked by a pre/post-order visitor whose callbacks call back into the private
 * getMetaArgGoalParts, so nested meta-calls recurse. Other members parse op/3 directives, keep
 * per-unit listener lists guarded by synchronizing on listenerMap, compare terms conservatively,
 * format locations, and find a predicate by heuristics over cached models.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.IPersistentList;
import com.github.krukow.clj_lang.IPersistentSet;
import com.github.krukow.clj_lang.PersistentHashSet;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.IFloatTerm;
import se.melnenex.sicstus.core.IIntegerTerm;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.VariableTerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement.CalleesOption;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.indexer.PostIndexChangedEvent;
import se.melnenex.sicstus.scanner.AbstractPrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.ArithmeticOperationReference;
import se.melnenex.sicstus.scanner.AtomTerm;
import se.melnenex.sicstus.scanner.CompoundTerm;
import se.melnenex.sicstus.scanner.IArithmeticOperationReference;
import se.melnenex.sicstus.scanner.IFunctorReference;
import se.melnenex.sicstus.scanner.IIndexicalReference;
import se.melnenex.sicstus.scanner.IIteratorReference;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IPrologModelListener;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IVariableReference;
import se.melnenex.sicstus.scanner.IndexicalReference;
import se.melnenex.sicstus.scanner.IntegerTerm;
import se.melnenex.sicstus.scanner.IteratorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.PredicateReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * Every member is static; the nested Parts class is the only type with instance state.
 */
public class PrologLoadUnitModelManager {

	/**
	 * Kinds of term comparison result; compareTerms below only ever returns NOT_EQUAL or null.
	 */
	public static enum TermComparisonResult {
		LT, LT_OR_EQUAL, GT, GT_OR_EQUAL, EQUAL, NOT_EQUAL
	}

	/**
	 * Shared model manager, used by getMetaArgGoalParts to fetch the MetaInfo of the called
	 * predicate.
	 */
	private static final PrologModelManager iModelManager = PrologModelManager.getPrologModelManager();

    /**
     * Model keys associated with documents.
     */
    private static final Map<IDocument, Object> modelKeys = Collections.synchronizedMap(new HashMap<IDocument, Object>());
    /**
     * One ListenerList per load unit. Lookups and inserts synchronize on the map itself; adding,
     * removing and notifying listeners then happens on the ListenerList outside that lock.
     */
    private static Map<IPrologLoadUnitHandle, ListenerList> listenerMap = new HashMap<IPrologLoadUnitHandle, ListenerList>();

    /**
     * Returns the key stored for the document, or null when none was stored.
     */
    protected static Object getModelKey(IDocument document) {
        return modelKeys.get(document);
    }

    /**
     * The key is the normalized URI, so a URI with "." segments such as file:/x/./y.pl and
     * file:/x/y.pl give equal keys.
     */
    protected static Object getModelKey(URI uri) {
        return uri.normalize();
    }

    /**
     * PrologCore maps the input to a Prolog element. Only a load unit yields a model, computed or
     * fetched through the unit with pm; any other element gives null.
     */
    public static PrologLoadUnitModel getModel(IEditorInput editorInput, IProgressMonitor pm) throws PrologModelException {
        assert(editorInput != null);
        IPrologLoadUnitHandle unit = getLoadUnitHandle(editorInput);
        if (unit != null) {
        	return unit.getModel(pm);
        }
        return null;
    }

    /**
     * Same mapping as getModel, but it asks the unit for its cached model instead of passing a
     * progress monitor.
     */
    public static PrologLoadUnitModel getCachedModel(IDocument document) throws PrologModelException {
        assert(document != null);
        IPrologLoadUnitHandle unit = getLoadUnitHandle(document);
        if (unit != null) {
        	return unit.getCachedModel();
        }
        return null;
    }
    
    /**
     * Null-tolerant variant: a null document gives null, and a PrologModelException is logged and
     * also gives null.
     */
    public static PrologLoadUnitModel tryGetCachedModel(IDocument document) {
    	if (document != null) {
    		try {
				return PrologLoadUnitModelManager.getCachedModel(document);
			} catch (PrologModelException e) {
				PluginLog.logError(e);
			}
    	}
    	return null;
    }

    /**
     * Returns null when PrologCore does not turn the document into a load unit.
     */
    private static IPrologLoadUnitHandle getLoadUnitHandle(IDocument document) {
        IPrologElement element = PrologCore.create(document);
        if (element instanceof IPrologLoadUnitHandle) {
        	return (IPrologLoadUnitHandle)element;
        }
        return null;
    }

    /**
     * Returns null when PrologCore does not turn the editor input into a load unit.
     */
    public static IPrologLoadUnitHandle getLoadUnitHandle(IEditorInput editorInput) {
        IPrologElement element = PrologCore.create(editorInput);
        if (element instanceof IPrologLoadUnitHandle) {
        	return (IPrologLoadUnitHandle)element;
        }
        return null;
    }
        
	/**
	 * Goal names that getMetaArgGoalPartsSpecials knows. Membership gates that call and also keeps
	 * such goals out of the early exit in getMetaArgGoalParts. Only the name is checked here; the
	 * arity is checked in the special handler itself.
	 */
	private static final IPersistentSet<IName> cMetaArgGoalPartsSpecials 
		= PersistentHashSet.createWithCheck(new IName[] {
			Name.ASSERT,
			Name.ASSERTA,
			Name.ASSERTZ,
			Name.RETRACT,
			Name.RETRACTALL,
			Name.CLAUSE,
			Name.PREDICATE_PROPERTY,
			Name.CURRENT_PREDICATE,
			Name.DOLLAR_PREDICATE_PROPERTY,
			Name.MODULE,
			Name.META_PREDICATE,
			Name.MODE,
			Name.PUBLIC,
			Name.USE_MODULE,
			Name.LOAD_FILES,
			Name.MULTIFILE,
			Name.ABOLISH,
			Name.VOLATILE,
			Name.DYNAMIC,
			Name.DISCONTIGUOUS,
			Name.BLOCK,
			Name.IS,
			Name.GOAL_EXPANSION,
			Name.FOREIGN,
			Name.DEFMULTIFILE,
			Name.CLAUSE_INTERNAL,
			Name.ASSERTA_INTERNAL,
			Name.ASSERTZ_INTERNAL,
			Name.DOLLAR_CURRENT_CLAUSES,
			Name.RETRACTALL_INTERNAL,
			Name.LT,
		});

	/**
	 * Passed as IS_TEMPLATE or !IS_TEMPLATE for the isTemplate argument of
	 * getMetaArgGoalPartsClauseLike.
	 */
	private static final boolean IS_TEMPLATE = true;


    /**
     * Strips a chain of M:T qualifiers; the innermost qualifier wins. For example a:b:foo(X) gives
     * Parts(foo(X), b), and an unqualified term keeps the given module. The result is null when
     * the inner term is null or the last stripped qualifier is not an atom.
     */
    public static Parts getModule(Term term, IName module) {
        boolean invalidModule = false;
        while (Term.isCompound(term, Name.COLON, 2)) {
            Term moduleTerm = term.getArg(0);
            term = term.getArg(1);
            invalidModule = !Term.isAtom(moduleTerm);
            module = moduleTerm.getName();
        }

        Parts parts;
        if (term == null) {
            parts = null;
        } else if (invalidModule) {
            parts = null;
        } else {
            parts = new Parts(term, module);
        }

        return parts;
    }

    /**
     * Return the Prolog model predicate for <code>predRef</code>, looked up in
     * <code>defaultModel</code> or, if that is <code>null</code>, in the model of <code>defaultUnit</code>.
     *  
     * @param defaultUnit The unit whose model to use if <code>defaultModel</code> is <code>null</code>
     * @param defaultModel The model to use if it has already been computed
     * @return the matching predicate, or <code>null</code>.
     */
    public static PrologModelPredicate getPredicate(IQualifiedFunctorReference predRef, IPrologLoadUnitHandle defaultUnit, PrologLoadUnitModel defaultModel, IProgressMonitor pm) throws PrologModelException {
    	// Two work units: one for computing the model when only a unit is given, one for the
    	// lookup. setWorkRemaining(1) drops the first unit when no computation happens.
    	SubMonitor sm = SubMonitor.convert(pm, 2);
        PrologModelPredicate predicate = null;
        
        // An already computed model takes precedence over defaultUnit.
        if (defaultModel == null) {
	        if (defaultUnit != null) {
	        	defaultModel = defaultUnit.getModel(sm.newChild(1));
	        } else {
	        	sm.setWorkRemaining(1);
	        }
        } else {
        	sm.setWorkRemaining(1);
        }
        
        // With neither a model nor a unit, the result stays null.
        if (defaultModel != null) {
           	predicate = defaultModel.getPredicate(predRef, sm.newChild(1));
        }

        return predicate;
    }

    /**
     * Return the Prolog model predicate from an already computed model.
     *  
     * @param defaultModel The model to look in
     * @return the matching predicate, or <code>null</code>.
     */
    public static PrologModelPredicate getPredicate(IQualifiedFunctorReference predRef, PrologLoadUnitModel defaultModel, IProgressMonitor pm) throws PrologModelException {
        // The casts pick the four-argument overload and not one of these three-argument ones.
        return getPredicate(predRef, (IPrologLoadUnitHandle)null, defaultModel, pm);
    }

    /**
     * Return the Prolog model predicate from the model of <code>defaultUnit</code>.
     * 
     * @return the matching predicate, or <code>null</code>.
     */
    public static PrologModelPredicate getPredicate(IQualifiedFunctorReference predRef, IPrologLoadUnitHandle defaultUnit, IProgressMonitor pm) throws PrologModelException {
        return getPredicate(predRef, defaultUnit, (PrologLoadUnitModel)null, pm);
    }
    
    /**
     * Builds the predicate key from name, arity and module; a null module leaves the key
     * unqualified.
     */
    public static IQualifiedFunctorReference makePredicateKey(IName name, int arity, IName module) {
        return new PredicateReference(name, arity, module);
    }

    /**
     * Only callable terms with a name and non-negative arity give a key. For example, foo(a,b) in
     * module m gives name foo, arity 2, module m; anything else gives null.
     */
    public static IQualifiedFunctorReference makePredicateKey(ITerm callable, IName module) {
        if (Term.isCallable(callable)) {
                IName name = callable.getName();
                int arity = callable.getArity();
                if (name != null && arity >= 0) {
                    return makePredicateKey(name, arity, module);
                }
        }
        return null;
    }

    /**
     * Same checks as makePredicateKey, but builds an indexical key with no module.
     */
    public static IIndexicalReference makeIndexicalKey(ITerm callable) {
        if (Term.isCallable(callable)) {
                IName name = callable.getName();
                int arity = callable.getArity();
                if (name != null && arity >= 0) {
                    return makeIndexicalKey(name, arity);
                }
        }
        return null;
    }

    /**
     * Same checks, building an iterator key; used by processIterator.
     */
    private static IIteratorReference makeIteratorKey(ITerm iteratorTerm) {
        if (Term.isCallable(iteratorTerm)) {
                IName name = iteratorTerm.getName();
                int arity = iteratorTerm.getArity();
                if (name != null && arity >= 0) {
                    return makeIteratorKey(name, arity);
                }
        }
        return null;
    }

    /**
     * Same checks, building an arithmetic operation key for one node of an expression; used by
     * addEvaluables.
     */
    public static IArithmeticOperationReference makeArithmeticOperationKey(ITerm evaluableTerm) {
        if (Term.isCallable(evaluableTerm)) {
                IName name = evaluableTerm.getName();
                int arity = evaluableTerm.getArity();
                if (name != null && arity >= 0) {
                    return makeArithmeticOperationKey(name, arity);
                }
        }
        return null;
    }

    /**
     * Key from a plain string name, with no module.
     */
    public static IQualifiedFunctorReference makePredicateKey(String name, int arity) {
        return new PredicateReference(name, arity, (IName)null);
    }

    public static IQualifiedFunctorReference makePredicateKey(IFunctorReference functor, IName module) {
        return new PredicateReference(functor, module);
    }

    /**
     * Indexical key of name and arity, with no module.
     */
    public static IIndexicalReference makeIndexicalKey(IName name, int arity) {
        return new IndexicalReference(name, arity);
    }

    public static IIteratorReference makeIteratorKey(IName name, int arity) {
        return new IteratorReference(name, arity);
    }
    
    public static IArithmeticOperationReference makeArithmeticOperationKey(IName name, int arity) {
        return new ArithmeticOperationReference(name, arity);
    }

    /**
     * Recognizes ':- op(P,T,N)' and '?- op(P,T,N)', optionally module-qualified around the clause
     * and around the directive. Recovered terms and every other shape give null.
     */
    public static Operator[] parseOperatorDirective(Term term) {
        if (term != null && term.isRecovered()) {
            return null;
        }
        Parts parts = PrologLoadUnitModelManager.getModule(term, null);
        if (parts == null) {
            return null;
        }
        term = parts.getTerm();
        // getModule has stripped every top-level ':'/2, so the term can no longer be such a
        // qualification.
        assert(!(term instanceof CompoundTerm) 
                        || !Name.COLON.equals(((CompoundTerm)term).getName()) 
                                        || ((CompoundTerm)term).getArity() != 2);
        // The directive must have exactly one argument, and that argument, after its own
        // qualifiers are stripped, must be op/3.
        if ((term instanceof CompoundTerm)) {
            CompoundTerm ct = (CompoundTerm)term;
            if ((Name.COLON_MINUS.equals(ct.getName()) || Name.QUESTIONMARK_MINUS.equals(ct.getName())) && ct.getArity() == 1) {
                Term directive = ct.getArg(0);
                parts = PrologLoadUnitModelManager.getModule(directive, null);
                if (parts == null) {
                    return null;
                }
                directive = parts.getTerm();
                if ((directive instanceof CompoundTerm)) {
                    ct = (CompoundTerm)directive;
                    if (Name.OP.equals(ct.getName()) && ct.getArity() == 3) {
                        return parseOperatorDirective(ct.getArg(0), ct.getArg(1), ct.getArg(2));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only an integer priority in 0..1200 is accepted. Each specifier atom maps to its own integer
     * code, which is passed to Operators.makeOperator. An unknown specifier or a non-atom
     * specifier gives null.
     */
    private static Operator[] parseOperatorDirective(Term precTerm, Term specTerm, Term names) {
    	if ((precTerm instanceof IntegerTerm)) {
	        BigInteger i = ((IntegerTerm)precTerm).getBigInteger();
	        // The range check guarantees that intValue loses nothing.
	        if (i != null && i.signum() >= 0 && i.compareTo(BigInteger.valueOf(1200)) <= 0) {
	            int prec = i.intValue();
	            if ((specTerm instanceof AtomTerm)) {
	                IName specName = ((AtomTerm)specTerm).getName();
	                int spec;
	                if (Name.XFX.equals(specName)) {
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
	                    return null;
	                }
	                return parseOperators(spec, prec, names);
	            }
	        }
    	}
        return null;
    }

    /**
     * An atom gives one operator. A list gives one operator per atom element, and non-atom
     * elements are skipped. Names that are neither atom nor compound, or that Term.asList cannot
     * turn into a list, give null.
     */
    private static Operator[] parseOperators(final int spec, final int prec, final Term names) {
        boolean representRemovals = true;
        Operator[] newOps = null;
        if ((names instanceof AtomTerm)) {
            // Single operator declaration
            IName name = names.getName();
            Operator newOp = Operators.makeOperator(name, prec, spec, representRemovals);
            if (newOp == null) {
                newOps = new Operator[0];
            } else {
                newOps = new Operator[] { newOp };
            }
        } else if ((names instanceof CompoundTerm)) {
            // Multiple operator declaration
            List<Term> elements = Term.asList(names);
            // For example, op(700, xfx, [foo, 1, bar]) counts 2 atoms and allocates 2 slots. If
            // makeOperator returns null for bar, only one slot is filled and the array is trimmed
            // to length 1.
            if (elements != null) {
                // Count only those elements that are atoms
                int length = 0;
                for (Term t : elements) {
                    if ((t instanceof AtomTerm)) {
                        length++;
                    }
                }
                newOps = new Operator[length];
                int i = 0;
                for (Term t : elements) {
                    if ((t instanceof AtomTerm)) {
                        IName name = ((AtomTerm)t).getName();
                        Operator newOp = Operators.makeOperator(name, prec, spec, representRemovals);
                        if (newOp != null) {
                            newOps[i++] = newOp;
                        }
                    }
                }
                // Trimming keeps the array free of null slots when makeOperator rejected a name.
                if (i < newOps.length) {
                    newOps = Arrays.copyOf(newOps, i);
                }
            }
        }
        return newOps;
    }
    
    /**
     * The list for a unit is created on first registration. ListenerList.IDENTITY compares
     * listeners by identity, so adding the same object twice keeps one entry.
     */
    public static void addModelChangedListener(IPrologLoadUnitHandle unit, IPrologModelListener listener) {
        ListenerList listeners;
        synchronized (listenerMap) {
	        listeners = listenerMap.get(unit);
	        if (listeners == null) {
	            // Creating and inserting happen under the map lock, so two threads cannot each
	            // create a list for the same unit.
	            listeners = new ListenerList(ListenerList.IDENTITY);
	            listenerMap.put(unit, listeners);
	        }
        }
        listeners.add(listener);
    }

    /**
     * Removing from a unit that has no list does nothing.
     */
    public static void removeModelChangedListener(IPrologLoadUnitHandle unit, IPrologModelListener listener) {
        ListenerList listeners;
        synchronized (listenerMap) {
	        listeners = listenerMap.get(unit);
	        if (listeners == null) {
	            return;
	        }
        }
        listeners.remove(listener);
    }

    /**
     * models must be non-empty, and every element must belong to the same unit, because only the
     * first model's unit selects the listeners.
     */
    public static void fireModelChangedListeners(PrologLoadUnitModel[] models) {
    	/* 
    	 * Assume that the array is homogeneous, i.e. that all elements represent 
    	 * the same unit.
    	 */
        PrologLoadUnitModel model = models[0];
        // The unit is the key under which listeners were registered by addModelChangedListener.
        IPrologLoadUnitHandle unit = model.getUnit();
        ListenerList listeners;
        synchronized (listenerMap) {
	        listeners = listenerMap.get(unit);
	        if (listeners == null) {
	            return;
	        }
        }
        // getListeners returns a snapshot array, so listeners may register or unregister during
        // notification without disturbing this loop.
        for (Object o : listeners.getListeners()) {
            ((IPrologModelListener)o).modelsChanged(models);
        }
    }

    /**
     * How the private getMetaArgGoalParts reads an argument. MODULE is a module name and PI a
     * Name/Arity indicator. PI_LIST and PI_FOREST are lists or sequences of indicators, and
     * MODE_LIKE is a callable template. GOAL is a called goal. HEAD, BODY and CLAUSE are clause
     * parts. The _TEMPLATE variants pass isTemplate to the clause visitor, and PI_OR_MODE_LIKE
     * picks PI or MODE_LIKE by the term's shape.
     */
    private static enum ArgType {
    	MODULE,
    	PI,
    	PI_LIST,
    	PI_FOREST,
    	GOAL,
    	MODE_LIKE,
    	MODE_LIKE_FOREST,
    	HEAD,
    	HEAD_TEMPLATE,
    	BODY,
    	BODY_TEMPLATE,
    	CLAUSE,
    	CLAUSE_TEMPLATE,
    	PI_OR_MODE_LIKE,
    }

	/**
	 * Handles one goal in three stages: the builtin-specific handler, then template_declaration
	 * directives, then module recording for meta-arguments. When the first stage reports the goal
	 * as processed, the other two are skipped.
	 */
	public static void getMetaArgGoalParts(final ITerm goal,
			final PrologLoadUnitModel model,
			final PrologModelElement prologModelElement,
			final PrePostOrderPrologTextTermVisitor.Parent p, 
			final IQualifiedFunctorReference predRef,
			final Recorder recorder,
			final EnumSet<CalleesOption> options
			) {
		// The context supplies the current module and the flags (head, directive body, control and
		// so on) tested below.
		final AbstractPrologTextTermVisitor.Context pc =  p.getContext();
		assert(Utils.invariant(recorder != null));
		
		assert(goal != null);
		
		// When both database reads and references are excluded, modules are not recorded, the goal
		// is no hardwired builtin and no template declaration applies, no step below can record
		// anything, so the goal is skipped early.
		if (options != null
				&&
				options.contains(CalleesOption.EXCLUDE_DATABASE_READS)
				&&
				options.contains(CalleesOption.EXCLUDE_DATABASE_REFERENCES)
				&&
				!recorder.isRecordingModules()
				&&
				!cMetaArgGoalPartsSpecials.contains(goal.getName())
				&&
				!(model.HANDLE_TEMPLATE_DECLARATION
						&&
						pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY))
				) {
			return;
		}
		
		// A goal without arguments has no meta-arguments to inspect.
		if (goal.getArity() < 1) {
			return;
		}

		// Set only by getMetaArgGoalPartsSpecials; a true value suppresses the template and
		// MetaInfo stages.
		boolean processed = false;
	
		final IName goalName = goal.getName();

		/*
		 * Check for meta-calls to hardwired builtins.
		 */
		if (goalName.isStatic() && cMetaArgGoalPartsSpecials.contains(goalName)) {
			processed = getMetaArgGoalPartsSpecials(goal, model, prologModelElement, p, predRef,
					recorder, options);
		}
		
		/*
		 * Check whether there is a template_declaration for the predicate
		 * called by this caller. If so, check whether the PredicateReference
		 * derived from the indicator in the template_declaration, 
		 * plus the arity difference specified in the template_declaration, 
		 * refers to an existing model predicate, i.e.
		 * one that is defined in the model or a builtin.
		 * 
		 * If this is the case, create a callee reference for the model predicate
		 * derived from the template_declaration.
		 * 
		 */
		if (model.HANDLE_TEMPLATE_DECLARATION
				&&
				!processed
				&&
				pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY)) {
			// Template declarations are attribute directives on the predicate that the goal's
			// predRef names.
			PrologModelPredicate attributeDirectivePredicate = model.getPredicate(predRef, null);
			if (attributeDirectivePredicate != null) {
				for (AbstractPrologModelPredicateAttributeDirective attributeDirective
						: attributeDirectivePredicate.getAttributeDirectives()
						) {
					final Term attributeTerm = attributeDirective.getAttribute();
					if (Name.TEMPLATE_DECLARATION.equals(Term.getAtomName(attributeTerm))) {
						for (Term indicator : attributeDirective.getIndicators()) {
							assert(Utils.noop()); // for breakpoints
							// A Name/Arity indicator is not expected here. The indicator must be a
							// callable whose arguments mark template positions with integers.
							if (Term.isCallable(indicator, Name.SLASH, 2)) {
								assert(Utils.unexpected());
				            } else if (Term.isCallable(indicator)) {
				            	assert(Utils.noop()); // for breakpoints
				                final IName indicatorName = indicator.getName();
				                final int indicatorArity = indicator.getArity();
				                final IName directiveModuleContext = pc.getModule();
				                /*
				                 * An integer argument of the indicator gives the arity
				                 * difference for the corresponding goal argument.
				                 */
								if (indicatorName.equals(goalName)
										&&
										indicatorArity == goal.getArity()) {
									assert(Utils.noop()); // for breakpoints
									for (int i = 0; i < indicatorArity; ++i) {
										Term indicatorArg = indicator.getArg(i);
										if (!Term.isInteger(indicatorArg)) {
											assert(Utils.noop()); // for breakpoints
											continue;
										}
										ITerm templateArg = goal.getArg(i);
										assert(Utils.expect(Term.isCallable(templateArg)));
										// Worked example: indicator p(1,_) and goal p(q(X),Y).
										// Argument 0 of the indicator is the integer 1, so
										// template q(X) of arity 1 plus 1 gives q/2, looked up in
										// the directive's module.
										int arityDelta = Term.intValue(indicatorArg, Integer.MIN_VALUE);
										assert(Utils.expect(arityDelta != Integer.MIN_VALUE));
										if ( arityDelta != Integer.MIN_VALUE) {
											final IName templateName = templateArg.getName();
											final int templateArity = templateArg.getArity();
											final int effectiveArity = templateArity+arityDelta;
											// Arities outside 0..255 are not looked up; the code
											// treats 255 as the highest arity.
											if (effectiveArity < 0 || effectiveArity > 255) {
												assert(Utils.unexpected());
											} else {
												PrologModelPredicate templatePred =
													model.getPredicate(
															makePredicateKey(templateName, templateArity+arityDelta, directiveModuleContext),
															null);
												if (templatePred != null) {
													IQualifiedFunctorReference recordedPredRef = templatePred.getPredRef();
													
													// Resolve the reference if asked to do so.
													if (options != null
															&&											
															options.contains(CalleesOption.RESOLVE_REFERENCES)) {
														IQualifiedFunctorReference resolvedHeadRef = 
																model.resolveReference(recordedPredRef, null);
														if (resolvedHeadRef != null) {
															recordedPredRef = resolvedHeadRef;
														}
													}

													// The template argument is recorded as a callee in
													// template context, attributed to this model's unit.
													if (recordedPredRef != null && Term.isCallable(goal)) {
														recorder.recordCallee(
																recordedPredRef, 
																templateArg, 
																p.subContext(AbstractPrologTextTermVisitor.Context.CONTEXT_TEMPLATE),
																model.getUnit());
													}
												} else {
													assert(Utils.happens());
												}
											}
										}
										/* 
										 * Only the first integer argument is used.
										 */
										break;
									}
									assert(Utils.noop()); // for breakpoints
								} else {
									assert(Utils.unexpected());
								}
				            } else {
								assert(Utils.unexpected());
				            }
						}
					}
				}
			}
		}
		
		// Module recording runs only when the recorder collects modules and the context does not
		// include CONTEXT_CONTROL.
		if (!processed
				&&
				recorder.isRecordingModules()
				&&
				!pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_CONTROL)
				) {
			// inHead is computed but not read in the shown code.
			final boolean inHead = pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_HEAD);
			
			MetaInfo[] infos = null;
			if (pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_CONDITIONAL_DIRECTIVE)) {
				assert(!inHead);
				/*
				 * if(Condition), elif(Condition): one argument.
				 * else, endif: no arguments.
				 */
				if (predRef.getArity() == 1) {
					assert(Utils.expect((Name.IF.equals(predRef.getName()) || Name.ELIF.equals(predRef.getName()))
							&& predRef.getArity() == 1));
					infos = new MetaInfo[] { MetaInfo.create(0) };
				} else {
					assert(Utils.expect((Name.ELSE.equals(predRef.getName()) || Name.ENDIF.equals(predRef.getName()))
							&& predRef.getArity() == 0));
					infos = MetaInfo.getGenericMetaInfo(predRef.getArity());
				}
			} else {
				// Outside conditional directives, the meta info comes from the model manager for
				// the called predicate.
				infos = iModelManager.getMetaInfo(predRef, model, null);
			}
			if (infos == null || infos == MetaInfo.getGenericMetaInfo(0)) {
				/* No meta info or zero-arity call */
				return;
			}
			// piTypes is read once per argument index. Where piTypes is true, the argument is
			// walked as a sequence or list of indicators; otherwise only its outermost qualifier
			// is recorded.
			boolean[] piTypes = getPITypes(predRef, pc);
			final int n = goal.getArity();
			for (int i = 0; i < n; ++i) {
				MetaInfo info = infos[i];
				if (!info.isMeta()) {
					continue;
				}
				ITerm arg = goal.getArg(i);
				if (!Term.isCompound(arg)) {
					continue;
				} 
				if (piTypes[i]) {
					/*
					 * Record the explicit modules of each element of a
					 * sequence or list of predicate indicators.
					 */
					LinkedList<ITerm> todo = new LinkedList<ITerm>();
					todo.add(arg);
					do {
						ITerm tmp = todo.removeFirst();
						// Split foo,bar and [foo|bar] terms, queueing the tails
						while (Term.isCompound(tmp, Name.COMMA, 2)
								||
								Term.isCompound(tmp, Name.FULL_STOP, 2)) {
							todo.add(tmp.getArg(1));
							tmp = tmp.getArg(0);
						}
						if (Term.isCompound(tmp, Name.COLON, 2)) {
							final ITerm moduleTerm = tmp.getArg(0);
							IName explicitModule = Term.getAtomName(moduleTerm);
							if (explicitModule != null) {
								recorder.recordModule(explicitModule, moduleTerm, p, model.getUnit());
							}
						}
					} while (!todo.isEmpty());
				} else {
					// Outside indicator positions, only the outermost qualifier of a meta-argument
					// is recorded, and only when that qualifier is an atom.
					if (Term.isCompound(arg, Name.COLON, 2)) {
						final ITerm moduleTerm = arg.getArg(0); 
						IName explicitModule = Term.getAtomName(moduleTerm);
						if (explicitModule != null) {
							recorder.recordModule(explicitModule, moduleTerm, p, model.getUnit());
						}
					} 
				}
			}
		}
	}

	/**
	 * Returns a boolean array indicating, per argument index, whether the
	 * argument denotes predicate indicators.
	 * 
	 * @param predRef The predicate reference to an indicator.
	 * @param p The parent context of the indicator.
	 */
	private static boolean[] getPITypes(IQualifiedFunctorReference predRef,
			AbstractPrologTextTermVisitor.Context p) {
		// Only the directives mode, public, volatile, dynamic, multifile and discontiguous with
		// arity 1, inside a directive body, mark their single argument as indicators. Every other
		// case gets the shared all-false array.
		IName name = predRef.getName();
		int arity = predRef.getArity();
		// Declarations whose single argument denotes predicate indicators
		if (arity == 1 &&
			(Name.MODE.equals(name)
			|| Name.PUBLIC.equals(name)
			|| Name.VOLATILE.equals(name)
			|| Name.DYNAMIC.equals(name)
			|| Name.MULTIFILE.equals(name)
			||
			Name.DISCONTIGUOUS.equals(name))
			) {
			if (p.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY)) {
				return new boolean[] { true };
			} else {
				assert(Utils.tellme());
			}
		}
		return GENERIC_PI_TYPES;
	}

	/**
	 * Every entry is false by Java default, with one slot per argument index up to 255. The array
	 * is shared by all callers, so it must not be written.
	 */
	private static final boolean[] GENERIC_PI_TYPES = new boolean[256];
	
	/**
	 * Passed as explicitModule so that the private getMetaArgGoalParts strips qualifiers from the
	 * argument itself and starts from defaultModule.
	 */
	protected static final IName NO_EXPLICIT_MODULE = null;
	
	/**
	 * Interprets arg according to type and reports what it finds to recorder. Non-callable
	 * arguments such as variables or numbers are ignored. The module that applies is settled
	 * first, then the switch dispatches; several cases recurse with a narrower type.
	 */
	private static void getMetaArgGoalParts(final ITerm arg,
			final ArgType type,
			final PrologLoadUnitModel model,
			IName explicitModule,
			final PrePostOrderPrologTextTermVisitor.Parent p,
			final IName defaultModule,
			final Recorder recorder,
			EnumSet<PrologModelTextElement.CalleesOption> options
			) {
		
		if (!Term.isCallable(arg)) {
			return;
		}
		
		final ITerm term;
		final IName module;
        
		// With an explicit module, or for a MODULE argument, the term is taken as it stands.
		// Otherwise each atom qualifier is recorded and the innermost one replaces defaultModule.
		if (explicitModule != null
				||
				type == ArgType.MODULE) {
			term = arg;
			module = explicitModule;
		} else {
	        // A non-atom qualifier makes getModule return null. In that case the argument is kept
	        // whole under defaultModule.
	        final Pair<IName, ITerm> parts = getModule(arg, defaultModule, model, recorder, p);
	        if (parts != null) {
				term = parts.b;
				module = parts.a;
				if (!Term.isCallable(term)) {
					/* E.g. :p */
					return;
				}
	        } else {
	        	term = arg;
	        	module = defaultModule;
	        }
		}
		
		assert(Term.isCallable(term));
	
		switch(type) {
		case MODULE:
			// The module can be zero-arity.
			IName moduleArgName = Term.getAtomName(term);
			if (moduleArgName != null) {
				recorder.recordModule(moduleArgName, term, p, model.getUnit());
			}
			break;
		case PI_FOREST:
		case PI_LIST:
		case MODE_LIKE_FOREST:
			final boolean isTemplate = type == ArgType.MODE_LIKE_FOREST;
			// Qualifiers inside the forest are stripped only when no explicit module was given.
			// With an explicit module, as for module/2 export lists, elements keep it as they are.
			final boolean unwrapFurther = explicitModule == null;
			final boolean allowList = true;
			final boolean allowSequence = type != ArgType.PI_LIST;
			final LinkedList<Pair<IName,ITerm>> todo = new LinkedList<Pair<IName,ITerm>>();
			assert(term != null);
			todo.addFirst(new Pair<IName,ITerm>(module, term));
			do {
				final Pair<IName,ITerm> pair = todo.removeFirst();
				final IName indicatorModule = pair.a;
				final ITerm indicatorTerm = pair.b;
				// Worked example, module u: (a/1, m:b/2) splits into a/1 under u and b/2 under m,
				// with m recorded. Non-callable elements are dropped, and so are elements whose
				// qualifier is not an atom.
				if ((allowList && indicatorTerm.isCompound(Name.FULL_STOP, 2))
					||
					(allowSequence && indicatorTerm.isCompound(Name.COMMA, 2))) {
					final ITerm car = indicatorTerm.getArg(0);
					final ITerm cdr = indicatorTerm.getArg(1);
					if (Term.isCallable(car)) {
						if (unwrapFurther) {
							final Pair<IName,ITerm> parts = getModule(car,
									indicatorModule,
									model,
									recorder, p);
							if (parts != null) {
								todo.addFirst(new Pair<IName,ITerm>(parts.a,parts.b));
							}
						} else {
							todo.addFirst(new Pair<IName,ITerm>(indicatorModule, car));
						}
					}
					if (Term.isCallable(cdr)) {
						if (unwrapFurther) {
							final Pair<IName,ITerm> parts = getModule(cdr,
									indicatorModule,
									model,
									recorder, p);
							if (parts != null) {
								todo.addFirst(parts);
							}
						} else {
							todo.addFirst(new Pair<IName,ITerm>(indicatorModule, cdr));
						}
					}
				} else if (!allowList || !indicatorTerm.isAtom(Name.EMPTY_LIST)) {
					getMetaArgGoalParts(
							indicatorTerm, 
							isTemplate ? ArgType.MODE_LIKE : ArgType.PI, 
							model, 
							indicatorModule, 
							p.subContext(isTemplate ? AbstractPrologTextTermVisitor.Context.CONTEXT_TEMPLATE : AbstractPrologTextTermVisitor.Context.CONTEXT_PI), 
							indicatorModule, 
							recorder, 
							options);
				}
			} while (!todo.isEmpty());
			
			break;
		// A predicate indicator such as foo/2 is recorded as a reference in PI context. It is
		// resolved first when RESOLVE_REFERENCES is set.
		case PI:
			IQualifiedFunctorReference predRef = parsePredicateIndicator(term, false, options, module, model);
			if (predRef != null && Term.isCallable(term)) {
				final PrePostOrderPrologTextTermVisitor.Parent calleeParent = p.subContext(AbstractPrologTextTermVisitor.Context.CONTEXT_PI);
				recorder.recordReference(predRef, term, calleeParent, model.getUnit());
			}
			break;
		// Templates are parsed with templateIndicator set, so foo(+,-) names foo/2, and they are
		// recorded as callees in template context.
		case MODE_LIKE:
			// This includes meta_predicate and block declarations
			predRef = parsePredicateIndicator(term, true, options, module, model);
			if (predRef != null && Term.isCallable(term)) {
				recorder.recordCallee(predRef, term, p.subContext(AbstractPrologTextTermVisitor.Context.CONTEXT_TEMPLATE), model.getUnit());
			}
			break;
		// Same parsing as MODE_LIKE, but the callee is recorded in CONTEXT_GOAL_EPHEMERAL.
		case GOAL:
			predRef = parsePredicateIndicator(term, true, options, module, model);
			if (predRef != null && Term.isCallable(term)) {
				recorder.recordCallee(predRef, term, p.subContext(AbstractPrologTextTermVisitor.Context.CONTEXT_GOAL_EPHEMERAL), model.getUnit());
			}
			break;
		// A head is treated as a mode-like template callee, with its own module as both explicit
		// and default module.
		case HEAD:
			getMetaArgGoalParts(term, ArgType.MODE_LIKE, model, module, p, module, recorder, options);
			break;
		case HEAD_TEMPLATE:
			getMetaArgGoalParts(term, ArgType.MODE_LIKE, model, module, p, module, recorder, options);
			break;
		// The body is wrapped as (V :- Body) so that the clause visitor sees a clause. The
		// variable head then stops at the isCallable check if preHead is reached.
		case BODY:
			ITerm fakeClause = CallableTerm.create(Name.COLON_MINUS, VariableTerm.create(), term);
			getMetaArgGoalPartsClauseLike(fakeClause, model, module, !IS_TEMPLATE, options, recorder);
			break;
		case BODY_TEMPLATE:
			fakeClause = CallableTerm.create(Name.COLON_MINUS, VariableTerm.create(), term);
			getMetaArgGoalPartsClauseLike(fakeClause, model, module, IS_TEMPLATE, options, recorder);
			break;
		case CLAUSE:
			getMetaArgGoalPartsClauseLike(term, model, module, !IS_TEMPLATE, options, recorder);
			break;
		case CLAUSE_TEMPLATE:
			getMetaArgGoalPartsClauseLike(term, model, module, IS_TEMPLATE, options, recorder);
			break;
		// Atom/Integer, such as foo/2, is read as an indicator; anything else, such as foo(+,-),
		// is read as a template.
		case PI_OR_MODE_LIKE:
			final boolean looksLikePI = Term.isCompound(term, Name.SLASH, 2)
				&&
				Term.isAtom(term.getArg(0))
				&&
				Term.isInteger(term.getArg(1))
				;
			getMetaArgGoalParts(term, 
					looksLikePI ? ArgType.PI : ArgType.MODE_LIKE, 
					model, module, p, module, 
					recorder, options);
		}
	}

	/**
	 * Resolution applies only with RESOLVE_REFERENCES. When resolution gives null, the unresolved
	 * reference is kept.
	 */
	private static IQualifiedFunctorReference parsePredicateIndicator(
			ITerm term,
			boolean templateIndicator,
			EnumSet<CalleesOption> options, IName module, PrologLoadUnitModel model) {
		
		IQualifiedFunctorReference predRef = PrologLoadUnitModel.parsePredicateIndicator(term, module, templateIndicator);
		if (predRef != null && options != null
				&&											
				options.contains(CalleesOption.RESOLVE_REFERENCES)) {
			IQualifiedFunctorReference resolvedHeadRef = 
					model.resolveReference(predRef, null);
			if (resolvedHeadRef != null) {
				predRef = resolvedHeadRef;
			}
		}
		
		return predRef;
	}

	/**
	 * Runs a pre/post-order visitor over a clause under defaultModule. Its callbacks call back
	 * into getMetaArgGoalParts, so meta-calls nested in asserted or retracted clauses are handled
	 * recursively.
	 */
	private static void getMetaArgGoalPartsClauseLike(final ITerm term,
			final PrologLoadUnitModel model, final IName defaultModule,
			final boolean isTemplate,
			final EnumSet<PrologModelTextElement.CalleesOption> options,
			final Recorder recorder) {
		// A bare directive (:- G or ?- G of arity 1) is not clause-like and is skipped.
		if (Term.isCompound(term, Name.COLON_MINUS, 1) 
				||
				Term.isCompound(term, Name.QUESTIONMARK_MINUS, 1)) {
			assert(Utils.unexpected());
			return;
		}
		// The visitor extension carries options, isTemplate, recorder and model into each
		// callback.
		final AbstractPrePostOrderPrologTextTermVisitor tmp = 
			new AbstractPrePostOrderPrologTextTermVisitorExtension(options,
					isTemplate, recorder, model);
		new PrePostOrderPrologTextTermVisitor(model, term, tmp).process(defaultModule);
	}

	/**
	 * Visitor callbacks for getMetaArgGoalPartsClauseLike. Heads become HEAD or HEAD_TEMPLATE,
	 * general goals become GOAL plus their evaluable arguments, and module terms become MODULE.
	 * Each callback then calls the superclass method.
	 */
	private final static class AbstractPrePostOrderPrologTextTermVisitorExtension extends AbstractPrePostOrderPrologTextTermVisitor {
		
		private final EnumSet<CalleesOption> options;
		private final boolean isTemplate;
		private final PrologLoadUnitModel model;
		private Recorder iRecorder;

		private AbstractPrePostOrderPrologTextTermVisitorExtension(
				EnumSet<CalleesOption> options, boolean isTemplate, 
				Recorder recorder, PrologLoadUnitModel model) {
			this.options = options;
			this.isTemplate = isTemplate;
			this.model = model;
			this.iRecorder = recorder;
		}
		
		/**
		 * The head module is the visitor's current module, taken from the parent context.
		 */
		@Override
		public void preHead(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p) {
			assert(Utils.expect(p.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_HEAD)));
			getMetaArgGoalParts(
					term, 
					isTemplate ? ArgType.HEAD_TEMPLATE : ArgType.HEAD, 
					model, NO_EXPLICIT_MODULE, p, p.getModule(), 
					iRecorder, options);
			super.preHead(term, p);
		}

		/**
		 * Besides recording the goal as a callee, arguments typed as expressions are walked for
		 * arithmetic operations and variables.
		 */
		@Override
		public void preGeneralGoal(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p) {
			getMetaArgGoalParts(
					term, 
					ArgType.GOAL, 
					model, 
					NO_EXPLICIT_MODULE, 
					p, 
					p.getModule(), 
					iRecorder, options);			
			// General goals are not expected in head context, and evaluable arguments are
			// processed only outside it.
			final boolean isHead =  p.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_HEAD);
			assert(Utils.expect(!isHead));
			if (!isHead) {
				if (Term.isCompound(term)) {
					// The key uses the visitor's current module, so processEvaluableArgs looks up
					// type info for the module-qualified predicate.
					IQualifiedFunctorReference predRef = PrologLoadUnitModelManager.makePredicateKey(term, p.getModule());
					if (predRef != null) {
						PrologLoadUnitModelManager.processEvaluableArgs(term, predRef, p, model, iRecorder);
					} else {
						assert(Utils.tellme());
					}
				} else {
					assert(Utils.happens());
				}
			}
			super.preGeneralGoal(term, p);
		}

		/**
		 * Module terms seen by the visitor are recorded when they are atoms.
		 */
		@Override
		public void preModule(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p) {
			getMetaArgGoalParts(
					term, 
					ArgType.MODULE, 
					model, 
					NO_EXPLICIT_MODULE, 
					p, 
					p.getModule(), 
					iRecorder, options);			
			super.preModule(term, p);
		}

		

	}
	
	/**
	 * Handles the builtins in cMetaArgGoalPartsSpecials by name and arity. It returns true when
	 * the goal matched a case, even if options suppressed all recording, and false otherwise so
	 * that the caller goes on to templates and MetaInfo. Body goals are handled outside head
	 * context; goal_expansion, foreign and defmultifile are handled only in head context.
	 */
	private static boolean getMetaArgGoalPartsSpecials(final ITerm goal,
			final PrologLoadUnitModel model,
			final PrologModelElement prologModelElement,
			final PrePostOrderPrologTextTermVisitor.Parent p, 
			final IQualifiedFunctorReference predRef,
			final Recorder recorder,
			final EnumSet<CalleesOption> options
			) {

		final AbstractPrologTextTermVisitor.Context pc =  p.getContext();
		
		final IName name = predRef.getName();
		final int arity = predRef.getArity();

		// Both flags default to true. EXCLUDE_DATABASE_READS turns off retract, clause and
		// $current_clauses handling. EXCLUDE_DATABASE_REFERENCES turns off assert, abolish,
		// retractall and the internal assert variants.
		boolean includeClauseDatabaseReads = true;
		boolean includeClauseDatabaseReferences = true;
		if (options != null) {
			includeClauseDatabaseReads = !options.contains(CalleesOption.EXCLUDE_DATABASE_READS);
			includeClauseDatabaseReferences = !options.contains(CalleesOption.EXCLUDE_DATABASE_REFERENCES);
		}

		assert(Utils.happens(prologModelElement instanceof PrologModelUseModuleDirective));
		// The cases below cover goals that appear outside clause heads.
		if (!pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_HEAD)) {
			if ((Name.ASSERT.equals(name) || Name.ASSERTA.equals(name) || Name.ASSERTZ.equals(name))
					&& (arity == 1 || arity == 2) ) {
				// The first argument of assert/1,2 is a whole clause and is walked with the clause
				// visitor.
				if (includeClauseDatabaseReferences && goal.getArity() >= 1) {
					ITerm clauseArg = goal.getArg(0);
					getMetaArgGoalParts(clauseArg, ArgType.CLAUSE, model, NO_EXPLICIT_MODULE, p, pc.getModule(), recorder, options);
				}
				return true;
			} else if (Name.ABOLISH.equals(name)
					&& (arity == 1 || arity == 2) ) {
				if (includeClauseDatabaseReferences && goal.getArity() >= 1) {
					ITerm arg = goal.getArg(0);
					ArgType argType;
					PrePostOrderPrologTextTermVisitor.Parent argParent;
					// abolish/1 takes one indicator. For abolish/2, a first argument that is a
					// slash, comma or list compound goes through the forest walk, and any other
					// term is taken as one indicator.
					if (arity == 1) {
						argType = ArgType.PI;
						argParent = p.subContext(AbstractPrologTextTermVisitor.Context.CONTEXT_PI, goal);
					} else {
						// For example, abolish(foo/1, Opts) takes the forest path with one leaf,
						// foo/1, which still ends up as a PI.
						if (!Term.isCompound(arg, Name.SLASH, 2)
								&&
								!Term.isCompound(arg, Name.COMMA, 2)
								&&
								!Term.isCompound(arg, Name.FULL_STOP, 2)
								) {
							argType = ArgType.PI;
							argParent = p.subContext(AbstractPrologTextTermVisitor.Context.CONTEXT_PI, goal);
						} else {
							argType = ArgType.PI_FOREST;
							argParent = p.subContext(AbstractPrologTextTermVisitor.Context.CONTEXT_PI_FOREST, goal);
						}
					}
					getMetaArgGoalParts(arg, argType, 
							model, NO_EXPLICIT_MODULE, 
							argParent, pc.getModule(),
							recorder, options);
				}
				return true;
			} else if (Name.RETRACT.equals(name)
					&& (arity == 1) ) {
				// retract/1 reads clauses, so its argument is walked as a clause template and only
				// when reads are included.
				if (includeClauseDatabaseReads && goal.getArity() >= 1) {
					getMetaArgGoalParts(goal.getArg(0), ArgType.CLAUSE_TEMPLATE, model, 
							NO_EXPLICIT_MODULE, p, pc.getModule(), recorder, options);
				}
				return true;
			} else if (Name.RETRACTALL.equals(name)
					&& (arity == 1) ) {
				// retractall/1 takes a head pattern, recorded as a mode-like template.
				if (includeClauseDatabaseReferences && goal.getArity() >= 1) {
					getMetaArgGoalParts(goal.getArg(0), ArgType.HEAD_TEMPLATE, model,
							NO_EXPLICIT_MODULE, p, pc.getModule(), recorder, options);
				}
				return true;
			} else if (Name.RETRACTALL_INTERNAL.equals(name)
					&& (arity == 1) 
					&& Name.PROLOG.equals(pc.getModule())) {
				// The internal variants are handled only when the current module is prolog.
				if (includeClauseDatabaseReferences && goal.getArity() >= 1) {
					getMetaArgGoalParts(goal.getArg(0), 
							ArgType.HEAD_TEMPLATE, model, NO_EXPLICIT_MODULE, 
							p, pc.getModule(), recorder, options);
				}
				return true;
			} else if (Name.CLAUSE.equals(name)
					&& (arity == 2 || arity == 3) ) {
				// clause/2,3 reads the database: argument 0 is a head template and argument 1 a
				// body template.
				if (includeClauseDatabaseReads) {
					if (goal.getArity() >= 1) {
						getMetaArgGoalParts(goal.getArg(0), ArgType.HEAD_TEMPLATE, model, 
								NO_EXPLICIT_MODULE, p, pc.getModule(), recorder, options);
					}
					if (goal.getArity() >= 2) {
						getMetaArgGoalParts(goal.getArg(1), ArgType.BODY_TEMPLATE, model, 
								NO_EXPLICIT_MODULE, p, pc.getModule(), recorder, options);
					}
				}
				return true;
			} else if (Name.CLAUSE_INTERNAL.equals(name)
					&& (arity == 2 || arity == 3) 
					&& Name.PROLOG.equals(pc.getModule())) {
				if (includeClauseDatabaseReads) {
					if (goal.getArity() >= 1) {
						assert(Utils.expect(p.getParentTerm() ==  goal));
						getMetaArgGoalParts(goal.getArg(0), ArgType.HEAD_TEMPLATE, model, 
								NO_EXPLICIT_MODULE, p, pc.getModule(), recorder, options);
					}
					if (arity == 3 && goal.getArity() >= 2) {
						getMetaArgGoalParts(goal.getArg(1), ArgType.BODY_TEMPLATE, model, 
								NO_EXPLICIT_MODULE, p, pc.getModule(), recorder, options);
					}
				}
				return true;
			} else if (Name.ASSERTA_INTERNAL.equals(name)
					&& (arity == 2 || arity == 3) 
					&& Name.PROLOG.equals(pc.getModule())) {
				if (includeClauseDatabaseReferences) {
					if (goal.getArity() >= 1) {
						getMetaArgGoalParts(goal.getArg(0), ArgType.HEAD, model, 
								NO_EXPLICIT_MODULE, p, pc.getModule(), recorder, options);
					}
					if (arity == 3 && goal.getArity() >= 2) {
						getMetaArgGoalParts(goal.getArg(1), ArgType.BODY, model, 
								NO_EXPLICIT_MODULE, p, pc.getModule(), recorder, options);
					}
				}
				return true;
			} else if (Name.ASSERTZ_INTERNAL.equals(name)
					&& (arity == 2)  
					&& Name.PROLOG.equals(pc.getModule())
					) {
				if (includeClauseDatabaseReferences && goal.getArity() >= 1) {
					getMetaArgGoalParts(goal.getArg(0), ArgType.HEAD, model, 
							NO_EXPLICIT_MODULE, p, pc.getModule(), recorder, options);
				}
				return true;
			} else if (Name.DOLLAR_CURRENT_CLAUSES.equals(name)
					&& arity == 3
					&& Name.PROLOG.equals(pc.getModule())) {
				// Argument 2 names the head module explicitly; a non-atom there skips recording.
				if (includeClauseDatabaseReads && goal.getArity() >= 3) {
					IName headModule = Term.getAtomName(goal.getArg(2));
					if (headModule != null) {
						assert(Utils.expect(p.getParentTerm() ==  goal));
						getMetaArgGoalParts(goal.getArg(0), 
								ArgType.HEAD,
								model, headModule, p, pc.getModule(), recorder, options);
					}
				}
				return true;
			} else if (Name.CURRENT_PREDICATE.equals(name)
					&& (arity == 1) ) {
				// current_predicate/1 takes an indicator in argument 0.
				if (goal.getArity() >= 1) {
					assert(Utils.expect(p.getParentTerm() ==  goal));
					getMetaArgGoalParts(goal.getArg(0), ArgType.PI, 
							model, NO_EXPLICIT_MODULE,
							p, pc.getModule(), recorder, options);
				}
				return true;
			} else if (Name.USE_MODULE.equals(name)
					&& 
					(arity == 1 || arity == 2 || arity == 3)) {

				// For use_module/2 and /3, the last argument is the import list and the one before
				// it is the paths; for /3, argument 0 names the module. use_module/1 only has its
				// paths walked for qualifiers.
				ITerm importArg = null;
				IName moduleName = null;
				ITerm moduleTerm = null;
				
				if (arity == 1) {
					importArg = null;
					if (goal.getArity() >= 1) {
						recordLoadPathsModules(goal.getArg(0), 
								model, p, recorder);
					}
					moduleName = null;
				} else {
					assert(arity == 2 || arity == 3);
					// For example, with arity 3 the import list is argument 2, the paths are
					// argument 1 and the module is argument 0.
					if (goal.getArity() >= arity-1) {
						importArg = goal.getArg(arity-1);
					}
					if (goal.getArity() >= arity-2) {
						recordLoadPathsModules(goal.getArg(arity-2),
								model, p, recorder);
					}
					if (arity == 3 && goal.getArity() >= 1) {
						moduleTerm = goal.getArg(0);
						moduleName = Term.getAtomName(moduleTerm);
					}
					if (moduleName == null) {
						moduleTerm = null;
					}
					// Without an atom module argument, the module comes from the directive
					// element, and only when that element imports exactly one module.
					if (moduleName == null &&
							(arity == 2 || arity == 3)) {
						/*
						 * Get the module from the corresponding directive.
						 */
						if (prologModelElement instanceof PrologModelUseModuleDirective) {
							final PrologModelUseModuleDirective useModuleDirective = (PrologModelUseModuleDirective)prologModelElement;
							IModuleInfo[] imported = useModuleDirective.getImportedModules();
							if (imported.length == 1) {
								final IModuleInfo moduleInfo = imported[0];
								moduleName = moduleInfo.getName();
								assert(moduleTerm == null);
							} else {
								assert(Utils.happens());
							}
						}
					}
					if (moduleName != null) {
						// The import list all names no predicates, so there is nothing to record
						// for it.
						if (Term.isAtom(importArg,Name.ALL)) {
							assert(Utils.noop()); // for breakpoints
							/* No explicit import list to record */
						} else {
							// Imports are recorded as indicators in the imported module. options
							// is null here, so neither resolution nor exclusion applies.
							getMetaArgGoalParts(importArg, ArgType.PI_LIST, 
									model, moduleName,
									p, moduleName, recorder, null);
						}
						if (moduleTerm != null) {
							getMetaArgGoalParts(moduleTerm, ArgType.MODULE, 
									model, moduleName,
									p.subContext(AbstractPrologTextTermVisitor.Context.CONTEXT_MODULE), 
									moduleName, recorder, null);
						}
					}
				}
				return true;

			} else if (Name.LOAD_FILES.equals(name)
					&&
					(arity == 2)) {

				ITerm importArg = null;
				// The labeled block lets the first imports(_) option found in the options list end
				// the search from inside the nested loop.
				optionsSearch: {
					if (goal.getArity() >= 2) {
						ITerm optionsArg = goal.getArg(1);
						List<ITerm> optionsList;
						optionsList = Term.asList(optionsArg);
						if (optionsList != null) {
							for (ITerm optionTerm : optionsList) {
								if (Term.isCallable(optionTerm, Name.IMPORTS,1)) {
									importArg = optionTerm.getArg(0);
									break optionsSearch;
								}
							}
						}
					} 
				}
				// Module qualifiers in the file argument are recorded whether or not an import
				// list was found.
				if (goal.getArity() >= 1) {
					recordLoadPathsModules(goal.getArg(0),
							model, p, recorder);
				}
				// The import module is the module of the directive's first path info; without any
				// path info nothing is recorded.
				if (prologModelElement instanceof PrologModelUseModuleDirective) {
					final PrologModelUseModuleDirective useModuleDirective = (PrologModelUseModuleDirective)prologModelElement;
					final AbstractPrologModelLoadFilesDirective.PathInfo[] pathInfos = useModuleDirective.getPathInfos();
					if (pathInfos.length != 0) {
						final AbstractPrologModelLoadFilesDirective.PathInfo pathInfo = pathInfos[0];
						final IName pathInfoModule = pathInfo.iModule;
						if (Term.isAtom(importArg,Name.ALL)) {
							assert(Utils.noop()); // for breakpoints
							/* No explicit import list to record */
						} else {
							getMetaArgGoalParts(importArg, ArgType.PI_LIST, 
									model, pathInfoModule,
									p, pathInfoModule, recorder, null);
						}
					}
				} else {
					assert(Utils.happens());
				}
				return true;
				
			} else if (Name.MODULE.equals(name)
					&& 
					(arity == 2 || arity == 3)) {
				// module/2,3 is handled only as a directive. The declared module is recorded, and
				// the export list is recorded as indicators in that module.
				if (pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY)) {
					if (goal.getArity() >= 2) {
						ITerm moduleArg = goal.getArg(0);
						IName declaredModule = Term.getAtomName(moduleArg);
						ITerm exportsArg = goal.getArg(1);
						if (declaredModule != null) {
							getMetaArgGoalParts(moduleArg, ArgType.MODULE, 
									model, declaredModule,
									p, declaredModule, recorder, null);
							getMetaArgGoalParts(exportsArg, ArgType.PI_LIST, 
									model, declaredModule,
									p, declaredModule, recorder, null);
						}
					}
				} else {
					assert(Utils.unexpected()); 
				}
				return true;
			} else if (Name.PUBLIC.equals(name)
					&& (arity == 1)
					&& pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY)
					) {
				if (goal.getArity() >= 1) {
					assert(Utils.expect(p.getParentTerm() ==  goal));
					// The forest walk runs under a PI_FOREST sub-context whose parent term is the
					// goal.
					getMetaArgGoalParts(goal.getArg(0), ArgType.PI_FOREST, 
							model, NO_EXPLICIT_MODULE,
							p.subContext(AbstractPrologTextTermVisitor.Context.CONTEXT_PI_FOREST, goal),
							pc.getModule(), recorder, options);
				} else {
					assert(Utils.unexpected());
				}
				return true;
			} else if (Name.MULTIFILE.equals(name)
					&& (arity == 1)
					) {
				if (pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY)) {
					if (goal.getArity() >= 1) {
						getMetaArgGoalParts(goal.getArg(0), ArgType.PI_FOREST, 
								model, NO_EXPLICIT_MODULE,
								p, pc.getModule(), recorder, options);
					}
				} else {
					assert(String.valueOf(model).contains("SWI") || Utils.unexpected());
				}
				return true;
			} else if (Name.DYNAMIC.equals(name)
					&& (arity == 1)
					) {
				if (pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY)) {
					if (goal.getArity() >= 1) {
						getMetaArgGoalParts(goal.getArg(0), ArgType.PI_FOREST, 
								model, NO_EXPLICIT_MODULE,
								p, pc.getModule(), recorder, options);
					}
				} else {
					assert(Utils.happens());
				}
				return true;
			} else if (Name.VOLATILE.equals(name)
					&& (arity == 1)
					) {
				if (pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY)) {
					if (goal.getArity() >= 1) {
						getMetaArgGoalParts(goal.getArg(0), ArgType.PI_FOREST, 
								model, NO_EXPLICIT_MODULE,
								p, pc.getModule(), recorder, options);
					}
				} else {
					assert(Utils.happens());
				}
				return true;
			} else if (Name.DISCONTIGUOUS.equals(name)
					&& (arity == 1)
					) {
				if (pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY)) {
					if (goal.getArity() >= 1) {
						getMetaArgGoalParts(goal.getArg(0), ArgType.PI_FOREST, 
								model, NO_EXPLICIT_MODULE,
								p, pc.getModule(), recorder, options);
					}
				} else {
					Utils.happens();
				}
				return true;
			} else if (Name.MODE.equals(name)
					&& (arity == 1)
					) {
				if (pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY)) {
					if (goal.getArity() >= 1) {
						// mode, meta_predicate and block declarations list templates such as
						// foo(+,-), so they use the mode-like forest.
						getMetaArgGoalParts(goal.getArg(0), ArgType.MODE_LIKE_FOREST, 
								model, NO_EXPLICIT_MODULE,
								p, pc.getModule(), recorder, options);
					}
				} else {
					assert(Utils.happens());
				}
				return true;
			} else if (Name.META_PREDICATE.equals(name)
					&& (arity == 1)
					) {
				if (pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY)) {
					if (goal.getArity() >= 1) {
						getMetaArgGoalParts(goal.getArg(0), ArgType.MODE_LIKE_FOREST, 
								model, NO_EXPLICIT_MODULE,
								p, pc.getModule(), recorder, options);
					}
				} else {
					assert(Utils.happens());
				}
				return true;
			} else if (Name.BLOCK.equals(name)
						&& (arity == 1)
						) {
				if (pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY)) {
					if (goal.getArity() >= 1) {
						getMetaArgGoalParts(goal.getArg(0), ArgType.MODE_LIKE_FOREST, 
								model, NO_EXPLICIT_MODULE,
								p, pc.getModule(), recorder, options);
					}
				} else {
					assert(Utils.unexpected());
				}
				return true;
			} else if (Name.PREDICATE_PROPERTY.equals(name) 
					&& arity == 2) {
				if (goal.getArity() >= 1) {
					assert(Utils.expect(p.getParentTerm() ==  goal));
					getMetaArgGoalParts(goal.getArg(0), ArgType.HEAD_TEMPLATE, 
							model, NO_EXPLICIT_MODULE,
							p, pc.getModule(), recorder, options);
				}
				return true;
			} else if (Name.DOLLAR_PREDICATE_PROPERTY.equals(name) 
					&& arity == 5
					&& Name.PROLOG.equals(pc.getModule())) {
				if (goal.getArity() >= 4) {
					// Argument 3 gives the explicit module for the head template in argument 0; a
					// non-atom there skips recording.
					IName explicitModule = Term.getAtomName(goal.getArg(3));
					if (explicitModule != null) {
						assert(Utils.expect(p.getParentTerm() ==  goal));
						getMetaArgGoalParts(goal.getArg(0), ArgType.HEAD_TEMPLATE, 
								model, explicitModule,
								p, pc.getModule(), recorder, options);
					}
				}
				return true;
			} else if (Name.CURRENT_PREDICATE.equals(name) && arity == 2) {
				if (goal.getArity() >= 2) {
					assert(Utils.expect(p.getParentTerm() ==  goal));
					getMetaArgGoalParts(goal.getArg(1), ArgType.HEAD_TEMPLATE, 
							model, NO_EXPLICIT_MODULE,
							p, pc.getModule(), recorder, options);
				}
				return true;
			} else if (Name.IS.equals(name) && arity == 2) {
				// In a directive, the left side of is/2 is either an indicator or a template.
				// Outside directives this case falls through and the method returns false.
				if (pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE)) {
					if (goal.getArity() == 2) {
						getMetaArgGoalParts(goal.getArg(0), ArgType.PI_OR_MODE_LIKE, 
								model, NO_EXPLICIT_MODULE,
								p, pc.getModule(), recorder, options);
					}  
					return true;
				} else {
					assert(Utils.happens());
				}
			} 
		} else {
			/* 
			 * Predicates whose arguments are recorded in head context
			 */
			if (pc.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_HEAD)) {
				// goal_expansion/5 in a clause head: argument 0 is a head in the current module,
				// and argument 2 is recorded as a module.
				if (Name.GOAL_EXPANSION.equals(name)
						&& arity == 5) {
					if (includeClauseDatabaseReferences) {
						if (goal.getArity() >= 1) {
							IName headModule = pc.getModule();
							getMetaArgGoalParts(goal.getArg(0), ArgType.HEAD, 
									model, headModule, p, headModule,
									recorder, options);
						}
						if (goal.getArity() >= 3) {
							getMetaArgGoalParts(goal.getArg(2), ArgType.MODULE,
									model, NO_EXPLICIT_MODULE, 
									p, pc.getModule(), recorder, options);
						}
					}
					return true;
				} else if (Name.FOREIGN.equals(name)
						&& (arity == 2 || arity == 3)) {
					if (includeClauseDatabaseReferences) {
						// The last argument of foreign/2,3 is the predicate's head; for example,
						// in foreign(f, c, p(+integer)) that is p(+integer).
						if (goal.getArity() >= arity) {
							IName headModule = pc.getModule();
							getMetaArgGoalParts(goal.getArg(arity-1), ArgType.HEAD, 
									model, headModule, p, headModule,
									recorder, options);
						}
					}
					return true;
				} else if (Name.DEFMULTIFILE.equals(name)
						&& arity == 1 
						&& model.HANDLE_DEFMULTIFILE
						) {
					// Handled only when the model sets HANDLE_DEFMULTIFILE; the argument is an
					// indicator list in the current module.
					if (includeClauseDatabaseReferences) {
						if (goal.getArity() >= arity) {
							IName headModule = pc.getModule();
							getMetaArgGoalParts(goal.getArg(arity-1), ArgType.PI_LIST, 
									model, headModule, p, headModule,
									recorder, options);
						}
					}
					return true;
				}
			}
		}
		// No special case matched, so the caller continues with the template and MetaInfo stages.
		return false;
	}

	/**
	 * Records module qualifiers only, first around the whole paths argument and then around each
	 * element. Qualifiers on the whole argument replace the context module for the elements.
	 */
	private static void recordLoadPathsModules(ITerm pathsArg,
			PrologLoadUnitModel model,
			PrePostOrderPrologTextTermVisitor.Parent p, Recorder recorder) {
		final AbstractPrologTextTermVisitor.Context pc =  p.getContext();
		IName moduleContext = pc.getModule();
		// A non-atom qualifier makes getModule return null, so the argument and the module context
		// stay as they were.
		Pair<IName,ITerm> parts = getModule(pathsArg, moduleContext, model, recorder, p);
		if (parts != null) {
			moduleContext = parts.getA();
			pathsArg = parts.getB();
		}
		// A paths argument that Term.asList cannot turn into a list is ignored.
		List<ITerm> pathsList = Term.asList(pathsArg, true);
		if (pathsList == null) {
			return;
		}
		for (ITerm pathArg : pathsList) {
			// The returned pair is discarded; the call is made for the recordModule side effect of
			// getModule.
			getModule(pathArg, moduleContext, model, recorder, p);
		}
	}

	/**
	 * Records an iterator reference for a callable term; other terms record nothing.
	 */
	public static void processIterator(ITerm iteratorTerm,
			PrePostOrderPrologTextTermVisitor.Parent p, PrologLoadUnitModel model, Recorder recorder)  {
		IIteratorReference ref = makeIteratorKey(iteratorTerm);
		if (ref != null) {
			recorder.recordOther(ref, iteratorTerm, p, model.getUnit());
		}
	}

	/**
	 * Type info comes from the model predicate when it is defined, and otherwise from the
	 * development-system table, keyed by the builtin reference or by predRef itself. The result is
	 * true in both branches.
	 */
	static boolean processEvaluableArgs(ITerm goal, IQualifiedFunctorReference predRef, 
			PrePostOrderPrologTextTermVisitor.Parent p, PrologLoadUnitModel model, Recorder recorder) {
		PrologModelPredicate pred = model.getPredicate(predRef, null);
		assert(Utils.expect(p != null));
		ITerm[] typeInfo;
		if (pred != null) {
			assert(Utils.noop()); // for breakpoints
			typeInfo = pred.getTypeInfo();
		} else {
			Map<IQualifiedFunctorReference, ITerm[]> typeInfos = model.getDevSysInfo().getTypeInfos();
			IQualifiedFunctorReference builtinPredRef = model.getBuiltinReference(predRef);
			IQualifiedFunctorReference key = builtinPredRef != null ? builtinPredRef : predRef;
			typeInfo = typeInfos.get(key);
		}
		// Each argument whose declared type is the atom expression is walked by addEvaluables.
		// typeInfo is indexed by argument, so it needs at least as many entries as the goal has
		// arguments.
		if (typeInfo != null) {
			final int n = goal.getArity();
			for (int i = 0; i < n; ++i) {
				final ITerm typeTerm = typeInfo[i];
				if (Term.isAtom(typeTerm, Name.EXPRESSION)) {
					assert(Utils.expect(p != null && p.getParentTerm() ==  goal));
					addEvaluables(goal.getArg(i), p, model, recorder);
				}
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Walks an arithmetic expression without recursion. Callable nodes are recorded as arithmetic
	 * operation references, with their children queued; variables are recorded as variable
	 * references; other constants are ignored.
	 */
	private static void addEvaluables(ITerm expressionTerm,
			PrePostOrderPrologTextTermVisitor.Parent parent,
			PrologLoadUnitModel model, Recorder recorder) {
		
		// The root gets a CONTEXT_EVALUABLE sub-context, and each child's parent context is its
		// enclosing node.
		PrePostOrderPrologTextTermVisitor.Parent p = parent.subContext(AbstractPrologTextTermVisitor.Context.CONTEXT_EVALUABLE, expressionTerm);
		// Iterative traversal using a stack
		final ArrayDeque<Pair<ITerm,PrePostOrderPrologTextTermVisitor.Parent>> todo = new ArrayDeque<Pair<ITerm,PrePostOrderPrologTextTermVisitor.Parent>>();
		Pair<ITerm, PrePostOrderPrologTextTermVisitor.Parent> next = Pair.create(expressionTerm, p);
		do {
			final ITerm expression = next.getA();
			final PrePostOrderPrologTextTermVisitor.Parent expressionParent = next.getB();
			if (Term.isCallable(expression)) {
				IArithmeticOperationReference ref = makeArithmeticOperationKey(expression);
				assert(Utils.expect(ref != null));
				if (ref != null) {
					recorder.recordOther(ref, expression, expressionParent, model.getUnit());
					final PrePostOrderPrologTextTermVisitor.Parent argContext = 
						expressionParent.subContext(expression);
					for (int i = 0; i < expression.getArity(); ++i) {
						todo.addLast(Pair.create(expression.getArg(i), argContext));
					}
				}
			} else if (Term.isVariable(expression)) {
				final IName varName = expression.getName();
				// The variable reference carries only the variable's name.
				recorder.recordOther(new IVariableReference() {
					
					@Override
					public IName getName() {
						return varName;
					}
				}, expression, expressionParent, model.getUnit());
			} else {
				assert(Utils.noop()); // for breakpoints
				// Constants are ignored
			}
		} while ((next = todo.pollLast()) != null);
	}

    /**
     * Same stripping as the public getModule, but every atom qualifier is recorded and the result
     * is a pair of module and term. A non-atom qualifier gives null even though earlier atom
     * qualifiers have already been recorded; for example a:B:foo records a, then returns null.
     */
    private static Pair<IName, ITerm> getModule(ITerm term, IName module,
    		PrologLoadUnitModel model, Recorder recorder,
    		PrePostOrderPrologTextTermVisitor.Parent p) {
        boolean invalidModule = false; 
        // Only the last qualifier decides validity, as in the public getModule.
        while (Term.isCompound(term, Name.COLON, 2)) {
            ITerm moduleTerm = term.getArg(0);
            term = term.getArg(1);
            invalidModule = !Term.isAtom(moduleTerm);
            IName explicitModule = Term.getAtomName(moduleTerm);
            if (explicitModule != null) {
            	recorder.recordModule(explicitModule, moduleTerm, p, model.getUnit());
            }
            module = explicitModule;
        }

        Pair<IName, ITerm> parts;
        if (term == null) {
            parts = null;
		} else if (invalidModule) {
			parts = null;
        } else {
            parts = new Pair<IName, ITerm>(module, term); 
        }

        return parts;
    }

	/**
	 * List form: only proper lists are accepted, and a non-list is not treated as a singleton.
	 */
	private static boolean addIndicatorsListReferences(Term refsArg, boolean unwrapParts, boolean resolveReferences,
			IName moduleContext, PrologLoadUnitModel model,
			Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> indicatorsMap) {
		final boolean isIndicator = true;
		final boolean nonListAsSingleton = false;
		final boolean allowCommaSequence = false;
		final boolean allowList = true;
		List<Term> refTerms = Term.asList(refsArg, nonListAsSingleton, allowCommaSequence, allowList);
		return addIndicatorsReferences(refTerms, isIndicator, unwrapParts, resolveReferences, moduleContext, model,
				indicatorsMap);
	}

	/**
	 * Sequence form: a comma sequence or a single term is accepted, and lists are not.
	 */
	private static boolean addIndicatorsSequenceReferences(Term refsArg, boolean unwrapParts, boolean resolveReferences,
			IName moduleContext, PrologLoadUnitModel model,
			Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> indicatorsMap) {
		final boolean isIndicator = true;
		final boolean nonListAsSingleton = true;
		final boolean allowCommaSequence = true;
		final boolean allowList = false;
		List<Term> refTerms = Term.asList(refsArg, nonListAsSingleton, allowCommaSequence, allowList);
		return addIndicatorsReferences(refTerms, isIndicator, unwrapParts, resolveReferences, moduleContext, model,
				indicatorsMap);
	}

	/**
	 * Like the sequence form, but elements are parsed as templates (foo(+,-)) rather than
	 * indicators.
	 */
	private static boolean addTemplatesSequenceReferences(Term refsArg, boolean unwrapParts, boolean resolveReferences,
			IName moduleContext, PrologLoadUnitModel model,
			Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> indicatorsMap) {
		final boolean isIndicator = false;
		final boolean nonListAsSingleton = true;
		final boolean allowCommaSequence = true;
		final boolean allowList = false;
		List<Term> refTerms = Term.asList(refsArg, nonListAsSingleton, allowCommaSequence, allowList);
		return addIndicatorsReferences(refTerms, isIndicator, unwrapParts, resolveReferences, moduleContext, model,
				indicatorsMap);
	}

	/**
	 * Parses all terms in one batch, then pairs each result with its source term by position,
	 * which relies on equal sizes. Each key is optionally resolved and its term added to the
	 * multimap. Returns false when refTerms is null or the whole parse fails.
	 */
	private static boolean addIndicatorsReferences(List<Term> refTerms, boolean isIndicator, boolean unwrapParts,
			boolean resolveReferences, IName moduleContext, PrologLoadUnitModel model,
			Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> pairMap) {
		if (refTerms == null) {
			return false;
		}
		final boolean modeIndicator = !isIndicator;
		// The modeIndicator flag is set for templates, so PrologCore reads foo(+,-) rather than
		// foo/2.
		List<IQualifiedFunctorReference> predRefs = PrologCore.parsePredicateIndicators(refTerms, moduleContext,
				null, null, modeIndicator, unwrapParts, null);
		if (predRefs == null) {
			return false;
		}
		assert(predRefs.size() == refTerms.size());
		// termIterator advances in step with predRefs, so each key is stored against the term it
		// came from.
		Iterator<Term> termIterator = refTerms.iterator();
		for (IQualifiedFunctorReference predRef : predRefs) {
			Term indicatorTerm = termIterator.next();
			Parts parts = unwrapParts ? getModule(indicatorTerm, moduleContext)
					: new Parts(indicatorTerm, moduleContext);
			assert(Utils.invariant(!isIndicator || parts == null
					|| Term.isCompound(parts.getTerm(), Name.SLASH, 2)));
			// A null key is passed on unchanged; addPartsReference then adds nothing for it.
			if (resolveReferences && predRef != null) {
				IQualifiedFunctorReference resolvedHeadRef = model.resolveReference(predRef, null);
				if (resolvedHeadRef != null) {
					predRef = resolvedHeadRef;
				}
			}
			addPartsReference(predRef, parts, model, pairMap);
		}
		return true;
	}

	private static boolean addPartReference(Parts parts, boolean isIndicator, PrologLoadUnitModel model,
			boolean resolveReferences,
			Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> pairMap) {
		IQualifiedFunctorReference predRef = partsReference(parts, isIndicator);
		if (resolveReferences && predRef != null) {
			IQualifiedFunctorReference resolvedHeadRef = model.resolveReference(predRef, null);
			if (resolvedHeadRef != null) {
				predRef = resolvedHeadRef;
			}
		}
		return addPartsReference(predRef, parts, model, pairMap);
	}

	private static boolean addPartsReference(IQualifiedFunctorReference key, Parts parts, PrologLoadUnitModel model,
			Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> pairMap) {
		if (parts != null) {
			return addPartsReference(key, parts.getTerm(), model, pairMap);
		}
		return false;
	}

	/**
	 * Only callable terms with a non-null key are added, and the return value tells whether an
	 * entry was made.
	 */
	private static boolean addPartsReference(IQualifiedFunctorReference key, Term term, PrologLoadUnitModel model,
			Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> pairMap) {
		if (Term.isCallable(term) && key != null) {
			addMultiMapPair(key, term, model, pairMap);
			return true;
		}
		return false;
	}

	/**
	 * Each entry pairs the source term with the unit of the model it came from.
	 */
	public static <K> void addMultiMapPair(K key, Term term, PrologLoadUnitModel model,
			Map<K, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> pairMap) {
		Pair<ITerm, IPrologLoadUnitHandle> entry = new Pair<ITerm, IPrologLoadUnitHandle>(term, model.getUnit());
		putMultiMapPair(key, entry, pairMap);
	}

	public static <K> void putMultiMapPair(K key, Pair<ITerm, IPrologLoadUnitHandle> entry,
			Map<K, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> pairMap) {
		Utils.putMultiMap(key, entry, pairMap);
	}

	/**
	 * Puts a new one-element array first and, when an array was already there, replaces it with
	 * Utils.append(old, value); with no old array the one-element array stays.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> void putMultiMap(K key, V value, Map<K, V[]> pairMap) {
		V[] old = pairMap.put(key, (V[]) new Object[] { value });
		if (old != null) {
			pairMap.put(key, Utils.append(old, value));
		}
	}

	/**
	 * For indicators, the term must be Name/Arity with an atom name and a non-negative integer
	 * arity; for templates, the term's own functor is used. For example, Parts(foo/2, m) as an
	 * indicator and Parts(foo(a,b), m) as a template both give foo, 2, m.
	 */
	private static IQualifiedFunctorReference partsReference(Parts parts, boolean isIndicator) {
		if (parts == null) {
			return null;
		}
		Term term = parts.getTerm();
		IName indicatorModule = parts.getModule();
		IName indicatorName = null;
		int indicatorArity = -1;
		if (!Term.isCallable(term)) {
			return null;
		}
		// Term.asLong with bounds 0..Long.MAX_VALUE rejects negative or non-integer arities by
		// returning null.
		if (isIndicator) {
			Term nameTerm = term.getArg(0);
			Long longArity = Term.asLong(term.getArg(1), 0L, Long.MAX_VALUE);
			if (Term.isAtom(nameTerm) && longArity != null) {
				indicatorArity = longArity.intValue();
				indicatorName = nameTerm.getName();
			}
		} else {
			indicatorArity = term.getArity();
			indicatorName = term.getName();
		}
		if (indicatorName != null && indicatorArity >= 0) {
			return makePredicateKey(indicatorName, indicatorArity, indicatorModule);
		}
		return null;
	}
	
	/**
	 * Uses a {@link ITermVarInfo} to look for vars which are provably variables.
	 * 
	 * @param t1 A non-null term
	 * @param t2 A non-null term
	 * @param depth Number of recursive levels to descend.
	 * @return <code>true</code> iff it is definitely not possible that 
	 * <code>t1 = t2</code> succeeds.
	 */
	public static boolean notUnifiable(Term t1, Term t2,
			ITermVarInfo termVarInfo, HashMap<IName, MetaInfo> headMetaMap, int depth) {

		/*
		 * This is something of a hack to keep iterative depth down.
		 */
		while (depth > 0) {

			// A null on either side means the answer is not known, which is reported as false.
			if (t1 == null | t2 == null) {
				return false;
			}

			// A variable gives false unless headMetaMap marks it as a meta argument.
			boolean t1IsMeta = false;
			boolean t2IsMeta = false;
			if (t1.isVariable()) {
				t1IsMeta = isMetaArgumentVariable(t1, headMetaMap);
				if (!t1IsMeta) {
					return false;
				}
			}
			if (t2.isVariable()) {
				t2IsMeta = isMetaArgumentVariable(t2, headMetaMap);
				if (!t2IsMeta) {
					return false;
				}
			}

			assert(Utils.invariant(t1IsMeta == t1.isVariable()));
			assert(Utils.invariant(t2IsMeta == t2.isVariable()));

			// A meta-argument variable is treated as if it were an M:G term, that is ':'/2, for
			// the arity and name tests.
			int t1Arity = t1IsMeta ? 2 : t1.getArity();
			int t2Arity = t2IsMeta ? 2 : t2.getArity();

			IName n1 = t1IsMeta ? Name.COLON : t1.getName();
			IName n2 = t2IsMeta ? Name.COLON : t2.getName();

			// Different arities can never unify.
			if (t1Arity != t2Arity) {
				return true;
			} else if (t1Arity == 0) {
				assert(Utils.invariant(t2Arity == 0));
				if (t1.isAtom()) {
					if (t2.isAtom()) {
						if (n1 == null || n2 == null) {
							// These shouldn't happen, but let's be on the
							// safe side
							return false; // "I don't know"
						}
						return !n1.equals(n2);
					} else {
						return true;
					}
				} else if (t1.isNumber()) {
					// Integers compare by BigInteger value, so 1 and 2 give true and 3 and 3 give
					// false.
					IIntegerTerm it1 = t1.asIntegerTerm();
					if (it1 != null) {
						IIntegerTerm it2 = t2.asIntegerTerm();
						if (it2 != null) {
							BigInteger b1 = it1.getBigInteger();
							BigInteger b2 = it2.getBigInteger();
							if (b1 == null || b2 == null) {
								// These shouldn't happen either, but let's be on the
								// safe side
								assert(Utils.unexpected());
								return false;
							}
							return !b1.equals(b2);
						} else {
							return true;
						}
					} else {
						// Floats compare through TermUtils.isFloatEquivalent; a float against a
						// non-float gives true.
						IFloatTerm ft1 = t1.asFloatTerm();
						if (ft1 != null) {
							IFloatTerm ft2 = t2.asFloatTerm();
							if (ft2 != null) {
								final BigDecimal t1BigDecimal = ft1.getBigDecimal();
								final BigDecimal t2BigDecimal = ft2.getBigDecimal();
								if (t1BigDecimal == null
										||
										t2BigDecimal == null) {
									// These shouldn't happen either, but let's be on the
									// safe side
									assert(Utils.unexpected());
									return false;
								}
								return !TermUtils.isFloatEquivalent(t1, t2);
							} else {
								return true;
							}
						} else {
							assert(Utils.unexpected());
							return false;
						}
					}
				} else {
					// Other arity-0 terms are only known to differ from numbers.
					assert(Utils.invariant(! t1.isNumber()));
					if (t2.isNumber()){
						return true;
					} 
					return false;
				}
			}
			assert(Utils.invariant(t1Arity == t2Arity && t1Arity > 0));
			final boolean t1IsCompound = t1IsMeta || t1.isCompound();
			final boolean t2IsCompound = t2IsMeta || t2.isCompound();
			assert(Utils.invariant(t1IsCompound && t2IsCompound && t1Arity == t2Arity));
			// Missing names give the "don't know" answer, false.
			if (n1 == null || n2 == null) {
				// These shouldn't happen either, but let's be on the
				// safe side
				return false; // "I don't know"
			}
			// Same arity but a different functor name, such as f(_) against g(_), is never
			// unifiable.
			if (!n1.equals(n2)) {
				return true;
			}
			// With depth 1 only the top functor is compared. Worked example: f(a) against f(b) at
			// depth 2 compares a with b at depth 1 and returns true, but at depth 1 it returns
			// false.
			if (depth <= 1) {
				return false;
			} else {
				int arity = t1.getArity();
				if (arity > 0 && t2.getArity() == arity) {
					final int n = arity-1;
					for (int i = 0; i < n; ++i) {
						if (notUnifiable(t1.getArg(i), t2.getArg(i), termVarInfo, headMetaMap, depth-1)) {
							return true;
						}
					}
					/* Tail optimized: Reuse the stack frame by setting t1 and t2. */
					t1 = t1.getArg(arity-1);
					// The last argument is compared by looping instead of recursing, so a list
					// tail uses up one level of depth per cell.
					t2 = t2.getArg(arity-1);
					depth -= 1; // This would typically mean looking into lists.
				} else {
					return false;
				}
			}
		} /* while (depth > 0) */
		return false;
	}
	
	/**
	 * A variable counts as a meta argument when headMetaMap maps its name to a MetaInfo whose
	 * isMeta() is true.
	 */
	private static boolean isMetaArgumentVariable(Term term,
			HashMap<IName, MetaInfo> headMetaMap) {
		if (Term.isVariable(term)) {
			if (headMetaMap != null) {
				MetaInfo metaInfo = headMetaMap.get(term.getName());
				if (metaInfo != null && metaInfo.isMeta()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses a {@link ITermVarInfo} to look for vars which are provably variables.
	 * 
	 * @param t1 A non-null term
	 * @param t2 A non-null term
	 * @param depth Number of recursive levels to descend.
	 * @return {@link TermComparisonResult#NOT_EQUAL} if the terms are definitely
	 * not identical, otherwise <code>null</code>.
	 */
	public static TermComparisonResult compareTerms(Term t1, Term t2,
			ITermVarInfo termVarInfo, HashMap<IName, MetaInfo> headMetaMap, int depth) {

		// Only NOT_EQUAL or null (unknown) is returned; the other TermComparisonResult values are
		// never produced here.
		if (isDefinitelyNotIdentical(t1, t2, termVarInfo, headMetaMap, depth)) {
			return TermComparisonResult.NOT_EQUAL;
		}
		return null;
	}

	/**
	 * Uses a {@link ITermVarInfo} to look for vars which are provably variables.
	 */
	public static boolean isDefinitelyNotIdentical(Term t1, Term t2,
			ITermVarInfo termVarInfo, HashMap<IName, MetaInfo> headMetaMap, int depth) {
		// Checks run in order. A top-functor mismatch at depth 1 gives true and the same object
		// gives false. A term that termVarInfo reports as singleton gives true. Variables and
		// compounds are then handled separately. A false result means only that identity could not
		// be ruled out.
		assert(Utils.invariant(termVarInfo != null));
		/*
		 * This is something of a hack to keep iterative depth down.
		 */
		while (depth > 0) {
			// null on either side gives false, the unknown answer.
			if (t1 == null | t2 == null) {
				return false;
			} else if (notUnifiable(t1, t2, termVarInfo, headMetaMap, 1)) {
				return true;
			} else if (t1 == t2) {
				return false;
			} else if (termVarInfo.isSingleton(t1)) {
				return true;
			} else if (termVarInfo.isSingleton(t2)) {
				return true;
			} else {
				// Two variables. If exactly one is a first occurrence, different names give true
				// and equal names false. If both are first occurrences, the result is true.
				final IVariableTerm t1Variable = Term.asVariable(t1);
				if (t1Variable != null) {
					final IVariableTerm t2Variable = Term.asVariable(t2);
					if (t2Variable != null) {
						if (termVarInfo.isFirstOccurrence(t1Variable) 
							|| termVarInfo.isFirstOccurrence(t2Variable)) {
							/*
							 * At least one is a first occurrence
							 */
							if (termVarInfo.isFirstOccurrence(t1Variable) 
								&& termVarInfo.isFirstOccurrence(t2Variable)) {
								/*
								 * Both vars have single occurrence
								 */
								return true;
							} else {
								/*
								 * But not both of them.
								 */
								assert(Utils.invariant(termVarInfo.isFirstOccurrence(t1Variable)
										^ termVarInfo.isFirstOccurrence(t2Variable)));
								/*
								 * But that doesn't mean that their names can't be the same.
								 */
								IName v1Name = t1Variable.getName();
								// When names are missing, the head-meta checks below can still
								// prove a difference.
								if (v1Name != null) {
									IName v2Name = t2Variable.getName();
									if (v2Name != null) {
										return !v1Name.equals(v2Name);
									} 
								}
								if (headMetaMap != null) {
									assert(Utils.invariant(
											!termVarInfo.isDefinitelyVariableAtRuntime(t1Variable)
											||
											!isHeadMetaVariable(headMetaMap, t1Variable)
											));
									assert(Utils.invariant(
											!termVarInfo.isDefinitelyVariableAtRuntime(t2Variable) 
											||
											!isHeadMetaVariable(headMetaMap, t2Variable)
											));
									// A head meta-argument variable against one known to be a
									// variable at runtime gives true.
									if (isHeadMetaVariable(headMetaMap, t2Variable)
										&&
										termVarInfo.isDefinitelyVariableAtRuntime(t1Variable)
										) {
										return true;
									}
									if (isHeadMetaVariable(headMetaMap, t1Variable)
										&&
										termVarInfo.isDefinitelyVariableAtRuntime(t2Variable)
										) {
										return true;
									}
								}
							}
						} else {
							/*
							 * Neither is a first occurrence.
							 */
							if (termVarInfo.isDefinitelyNonVariableAtRuntime(t1Variable)) {
								// When neither is a first occurrence, one definitely non-variable
								// and the other definitely variable gives true.
								if (termVarInfo.isDefinitelyVariableAtRuntime(t2)) {
									return true;
								}
							} else if (termVarInfo.isDefinitelyVariableAtRuntime(t1Variable)
									&& termVarInfo.isDefinitelyNonVariableAtRuntime(t2)) {
								return true;
							}
						}
						return false;
					} else if (isDefinitelyNotIdenticalVariableNonVariable(t1Variable, t2, termVarInfo, headMetaMap)) {
						return true;
					}
					return false;
				} else {
					// A non-variable on the left with a variable on the right uses the same
					// variable-versus-term test with the sides swapped.
					final IVariableTerm t2Variable = Term.asVariable(t2);
					if (t2Variable != null) {
						if (isDefinitelyNotIdenticalVariableNonVariable(t2Variable, t1, termVarInfo, headMetaMap)) {
							return true;
						}
						return false;
					}
					// Compound arguments are looked into only while depth is above 1.
					if (depth <= 1) {
						return false;
					} else {
						// Arities that differ give true.
						int arity = t1.getArity();
						if (arity == t2.getArity()) {
							if (Term.isCallable(t1)) {
								IName t1Name = t1.getName();
								IName t2Name = t2.getName();
								if (t1Name == null || t2Name == null) {
									/* Terms may e.g. be RecoveredTerms */
									assert(Utils.noop()); // for breakpoints
									return false;
								}
								// Same name and arity: all but the last argument are checked
								// recursively, and the last by looping. Worked example: [a|T]
								// against [b|T] at depth 2 finds a and b not unifiable and returns
								// true, provided termVarInfo reports neither side as singleton.
								if (!t1Name.equals(t2Name)) {
									assert(Utils.noop()); // for breakpoints
									return true;
								} else if (arity <= 0) {
									return false;
								}
								// n excludes the last argument, which is handled by the loop
								// reassigning t1 and t2.
								final int n = arity-1;
								for (int i = 0; i < n; ++i) {
									if (isDefinitelyNotIdentical(t1.getArg(i), t2.getArg(i), termVarInfo, headMetaMap, depth-1)) {
										return true;
									}
								}
								t1 = t1.getArg(arity-1);
								t2 = t2.getArg(arity-1);
								depth -= 1; // Hack for lists 
							} else {
								// Non-callable terms with equal arity are numbers. Callable
								// against non-callable, integer against non-integer, or float
								// against non-float gives true.
								assert(Utils.invariant(!Term.isCallable(t1)));
								if (Term.isCallable(t2)) {
									assert(Utils.noop()); // for breakpoints
									return true;
								}
								assert(Utils.invariant(!Term.isCallable(t2)));
								// Integers differ when their BigInteger values differ; a missing
								// value gives false.
								if (Term.isInteger(t1)) {
									if (!Term.isInteger(t2)) {
										assert(Utils.noop()); // for breakpoints
										return true;
									}
									IIntegerTerm t1Integer = Term.asIntegerTerm(t1);
									IIntegerTerm t2Integer = Term.asIntegerTerm(t2);
									if (t2Integer != null && t1Integer != null) {
										BigInteger t1BigInteger = t1Integer.getBigInteger();
										BigInteger t2BigInteger = t2Integer.getBigInteger();
										if (t1BigInteger != null && t2BigInteger != null) {
											if (!t1BigInteger.equals(t2BigInteger)) {
												assert(Utils.noop());
												return true;
											}
										}
									}
									return false;
								} else if (Term.isFloat(t1)) {
									if (!Term.isFloat(t2)) {
										assert(Utils.noop()); // for breakpoints
										return true;
									}
									IFloatTerm t1Float = Term.asFloatTerm(t1);
									IFloatTerm t2Float = Term.asFloatTerm(t2);
									if (t2Float != null && t1Float != null) {
										BigDecimal t1BigDecimal = t1Float.getBigDecimal();
										BigDecimal t2BigDecimal = t2Float.getBigDecimal();
										if (t1BigDecimal != null && t2BigDecimal != null) {
											return !TermUtils.isFloatEquivalent(t1, t2);
										}
									}
									return false;
								} else {
									assert(Utils.unexpected());
									return false;
								}
							}
						} else {
							assert(Utils.noop()); // for breakpoints
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Same test as isMetaArgumentVariable, on a variable already known as one.
	 */
	private static boolean isHeadMetaVariable(HashMap<IName, MetaInfo> headMetaMap,
			IVariableTerm t1Variable) {
		if (headMetaMap != null) {
			final MetaInfo v1MetaInfo = headMetaMap.get(t1Variable.getName());
			final boolean v1IsMeta = 
				v1MetaInfo !=  null && v1MetaInfo.isMeta();
			return v1IsMeta;
		}
		return false;
	}
	
	private static boolean isDefinitelyNotIdenticalVariableNonVariable(
			IVariableTerm variable, Term term, ITermVarInfo termVarInfo,
			HashMap<IName, MetaInfo> headMetaMap) {
		// A variable that is certainly unbound at runtime cannot be identical to a non-variable
		// term.
		if (termVarInfo.isDefinitelyVariableAtRuntime(variable)) {
			return true;
		}
		assert(Utils.expect(!variable.hasAnonymousName()));
		assert(Utils.invariant(variable.isVariable() && !Term.isVariable(term)));
		// A head meta-argument variable is taken to differ from any term that is not ':'/2.
		if (isHeadMetaVariable(headMetaMap, variable)
				&&
				!term.isCompound(Name.COLON, 2)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if it is <em>certain</em> that <code>t1</code> and <code>t2</code>
	 * are identical for all variable assignments of <code>t1</code> and <code>t2</code>.
	 * 
	 * @param t1 non-<code>null</code>
	 * @param t2 non-<code>null</code>
	 */
	public static boolean isDefinitelyIdentical(Term t1, Term t2, ITermVarInfo termVarInfo,
			HashMap<IName, MetaInfo> headMetaMap, int depth) {
		// Conservative in the other direction: true only when identity is proven. A null term
		// gives false, and so does running out of depth.
		assert(Utils.expect(termVarInfo != null));
		/*
		 * This is something of a hack to keep iterative depth down.
		 */
		while (depth > 0) {
			// The same object is identical to itself.
			if (t1 == null | t2 == null) {
				return false;
			} else if (t1 == t2) {
				return true;
			} else {
				// Two variables are identical only when they share a non-null name that is not
				// anonymous. A variable against a non-variable gives false.
				final IVariableTerm t1Variable = Term.asVariable(t1);
				if (t1Variable != null) {
					final IVariableTerm t2Variable = Term.asVariable(t2);
					if (t2Variable != null) {
						IName v1Name = t1.getName();
						IName v2Name = t2.getName();
						if (v1Name != null && v1Name.equals(v2Name)) {
							/*
							 * Two named vars with same name
							 */
							if (t1Variable.hasAnonymousName()) {
								// Anonymous variables never count as the same variable, even with
								// equal names.
								return false;
							}
							assert(Utils.expect(!termVarInfo.isSingleton(t1Variable)));
							assert(Utils.expect(!termVarInfo.isSingleton(t2Variable)));
							return true;
						}
					} 
					return false;
				} else if (Term.isVariable(t2)) {
					return false;
				}
				// Past the top level, arguments are compared only while depth is above 1.
				if (depth <= 1) {
					return false;
				} else {
					// Worked example: f(X) against a different f(X) object at depth 2. The names
					// and arity match and n is 0, so the loop compares X with X at depth 1, and
					// equal names give true.
					final int arity = t1.getArity();
					if (arity == t2.getArity()) {
						if (Term.isCallable(t1)) {
							final IName t1Name = t1.getName();
							final IName t2Name = t2.getName();
							// A missing name, a different name or a different arity gives false;
							// arity 0 with an equal name gives true.
							if (t1Name == null || !t1Name.equals(t2Name)) {
								return false;
							} else if (arity <= 0) {
								return true;
							}
							assert(Utils.invariant(t2.getArity() == arity));
							final int n = arity-1;
							for (int i = 0; i < n; ++i) {
								if (!isDefinitelyIdentical(t1.getArg(i), t2.getArg(i), termVarInfo, headMetaMap, depth-1)) {
									return false;
								}
							}
							/* 
							 * Tail optimized: Reuse stack frame by setting t1 and t2.
							 */
							t1 = t1.getArg(arity-1);
							t2 = t2.getArg(arity-1);
							depth -= 1; 
							continue;
						} else {
							// Non-callable terms of equal arity are expected to be numbers and
							// compare through TermUtils by integer or float equivalence.
							assert(Utils.invariant(Term.isNumber(t1)));
							if (Term.isInteger(t1)) {
								return TermUtils.isIntegerEquivalent(t1, t2);
							} else if (Term.isFloat(t1)) {
								return TermUtils.isFloatEquivalent(t1, t2);
							} else {
								return false;
							}
						}
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Prefers the file name, then the last URI segment, then the unit's toString.
	 */
	public static String getTerseText(IPrologLoadUnitHandle unit) {
		assert(unit != null);
		String terseText = null;
		if (unit.getFile() != null) {
			terseText = unit.getFile().getName();
		} else if (unit.getURI() != null) {
			terseText = URIUtil.lastSegment(unit.getURI());
		}
		if (terseText == null) {
			terseText = unit.toString();
		}
		return terseText;
	}

	/**
	 * A workspace file gives its workspace-relative path. Otherwise the URI is turned into a
	 * filesystem path when URIUtil can do so, and the unit's string is used when it cannot.
	 */
	public static String getPrettyLocationString(IPrologLoadUnitHandle unit) {
		Object location;
		if (unit.getFile() != null) {
			IPath path = unit.getFile().getFullPath().makeRelative();
			location = path;
		} else {
			location = unit.getURI();
			IPath path = org.eclipse.core.filesystem.URIUtil.toPath(unit.getURI());
			if (path != null) {
				location = path;
			} else {
				location = unit;
			}
		}		
		return location.toString();
	}
	
	public static String getPrettyLocationString(String path) {
		return PrologLoadUnitModelManager.getPrettyLocationString(new Path(path));
	}

	/**
	 * A path found in the workspace is shown relative to the workspace; other paths are shown as
	 * given.
	 */
	public static String getPrettyLocationString(IPath path) {
		IFile workspaceFile = PrologCore.findFileInWorkspace(path);
		Object location;
		if (workspaceFile != null) {
			location = workspaceFile.getFullPath().makeRelative();
		} else { 
			location = path;
		}		
		return location.toString();
	}
	
	public static PrologModelPredicate heuristicFindPredicate(
			IQualifiedFunctorReference lookedForPredRef,
			IPrologLoadUnitHandle referringUnit,
			PrologLoadUnitModel referringModel,
			IProgressMonitor pm) {

		// The monitor has 100 units, advanced by one per stage, with children of 1 or 10. Each
		// stage checks for cancellation and returns null if cancelled. Models are taken from
		// caches, and referringUnit must be non-null whenever referringModel is null.
		SubMonitor sm = SubMonitor.convert(pm, 100);
		
		// Without a cached model nothing is searched, and null is returned at the end.
		if (referringModel == null) {
			referringModel = referringUnit.getCachedModel();
		}
			
		final List<PrologModelPredicate> foundLocalWithSameName = new ArrayList<PrologModelPredicate>();
		final List<PrologModelPredicate> foundNonLocalWithSameName = new ArrayList<PrologModelPredicate>();
		final List<PrologModelPredicate> foundInExplicitModules = new ArrayList<PrologModelPredicate>();
		final List<PrologModelPredicate> foundInModules = new ArrayList<PrologModelPredicate>();
		final List<PrologModelPredicate> foundInProject = new ArrayList<PrologModelPredicate>();

		sm.worked(1);
		if (sm.isCanceled()) {
			return null;
		}

		/**
		 * Orders predicates with the looked-for arity first.
		 */
		final Comparator<PrologModelPredicate> preferSameArityComparator 
			= new Comparator<PrologModelPredicate>() {
				// Candidates with the looked-for arity sort first. Two candidates with other
				// arities compare equal, so Collections.sort, being stable, keeps their collected
				// order.
				@Override
				public int compare(PrologModelPredicate o1, PrologModelPredicate o2) {
					if (o1.getArity() != o2.getArity()) {
						if (o1.getArity() == lookedForPredRef.getArity()) {
							return -1;
						} else if (o2.getArity() == lookedForPredRef.getArity()) {
							return 1;
						}
					}
					return 0;
				}
			};
			
		// Candidates are collected by name in stages. The first same-arity candidate in stage
		// order wins, with its module required to match when a module is explicit. After that the
		// project stage is tried, and finally any candidate with the same name.
		if (referringModel != null && lookedForPredRef.getName() != null) {
			final IName name = lookedForPredRef.getName();
			final int arity = lookedForPredRef.getArity();
			final IName lookedForModule = lookedForPredRef.getModule();
			// A module counts as explicit only when it differs from the model's default context.
			// For example, m:foo/1 looked up from a model in user gives m, while user:foo/1 gives
			// null.
			final IName explicitModule 
				= lookedForModule != null && !lookedForModule.equals(referringModel.getDefaultModuleContext()) ? lookedForModule : null;
			
			{
				// Local
				IQualifiedFunctorReference[] localPredRefs = 
					referringModel.getLocalPredicateReferences();
				SubMonitor localMonitor = sm.newChild(1);
				// Local predicates come first; only the name is matched here, and the arity is
				// used only for ordering.
				for (final IQualifiedFunctorReference predRef : localPredRefs) {
					if (predRef.getName().equals(name)) {
						PrologModelPredicate tmp = referringModel.getPredicate(predRef, localMonitor);
						assert(Utils.expect(tmp != null));
						if (tmp != null) {
							foundLocalWithSameName.add(tmp);
						}
					} 
				}
				Collections.sort(foundLocalWithSameName, preferSameArityComparator);
				
				sm.worked(1);
				if (sm.isCanceled()) {
					return null;
				}

				// Non-local
				IQualifiedFunctorReference[] nonLocalPredRefs = 
					referringModel.getPredicateReferences(true);
				// Predicates visible to the model but not local are the second stage; entries
				// already found locally are skipped by equals.
				SubMonitor nonLocalMonitor = sm.newChild(1);
				for (final IQualifiedFunctorReference predRef : nonLocalPredRefs) {
					if (predRef.getName().equals(name)) {
						PrologModelPredicate tmp = referringModel.getPredicate(predRef, nonLocalMonitor);
						if (tmp != null) {
							if (!foundLocalWithSameName.contains(tmp)) {
								foundNonLocalWithSameName.add(tmp);
							} else {
								assert(Utils.noop()); // for breakpoints
							}
						}
					} 
				}
				Collections.sort(foundNonLocalWithSameName, preferSameArityComparator);

			}
			
			sm.worked(1);
			if (sm.isCanceled()) {
				return null;
			}

			// Use module info
			// 	1. Qualified.

			// Collect the module infos of the referring model and its models.
			LinkedHashMap<IName, IModuleInfo> moduleInfosHash = new LinkedHashMap<IName, IModuleInfo>();
			
			// The LinkedHashMap keeps insertion order. Within the referring model a later info
			// with the same name replaces an earlier one, while infos from its models are added
			// only for names not yet present.
			for (final IModuleInfo mi : referringModel.getModuleInfos()) {
					moduleInfosHash.put(mi.getName(), mi);
			}
			
			for (final PrologLoadUnitModel m : referringModel.getModels()) {
				for (final IModuleInfo mi : m.getModuleInfos()) {
					IName mName = mi.getName();
					if (mName != null) {
						if (!moduleInfosHash.containsKey(mName)) {
							moduleInfosHash.put(mName, mi);
						}
					} else {
						assert(Utils.tellme());
					}
				}
			}
			
			// The array fixes the order in which module infos are scanned below.
			final IModuleInfo[] heuristicModuleInfos = 
				moduleInfosHash.values().toArray(new IModuleInfo[moduleInfosHash.values().size()]);

			sm.worked(1);
			if (sm.isCanceled()) {
				return null;
			}

			// With an explicit module, only the first module info of that name is used. From its
			// unit's cached model, the first predicate with the looked-for name, of any arity, is
			// taken.
			if (explicitModule != null) {
				SubMonitor explicitMonitor = sm.newChild(1);
				for (IModuleInfo moduleInfo : heuristicModuleInfos) {
					if (explicitModule.equals(moduleInfo.getName())) {
						final IPrologLoadUnitHandle u = moduleInfo.getUnit();
						if (u != null) {
							final PrologLoadUnitModel m = u.getCachedModel();
							if (m != null) {
								for (IQualifiedFunctorReference ref : m.getPredicateReferences(false, false)) {
									if (name.equals(ref.getName())) {
										PrologModelPredicate tmp 
											= m.getPredicate(ref, explicitMonitor); 
										if (tmp != null) {
											foundInExplicitModules.add(tmp);
										}
										break;
									}
								}
							} else {
								assert(Utils.tellme());
							}
						}
						break;
					}
					Collections.sort(foundInExplicitModules, preferSameArityComparator);
				}
			} else {
				// 2. Scan module exports
				SubMonitor exportMonitor = sm.newChild(1);
				// Without an explicit module, each module that exports exactly name/arity
				// contributes the predicate behind its first matching export.
				for (final IModuleInfo moduleInfo : heuristicModuleInfos) {
					for (final IQualifiedFunctorReference export : moduleInfo.getExports()) {
						if (export.getArity() == arity && name.equals(export.getName())) {
							IPrologLoadUnitHandle u = moduleInfo.getUnit();
							if (u != null) {
								PrologLoadUnitModel m = u.getCachedModel();
								if (m != null) {
									PrologModelPredicate p = m.getPredicate(export, exportMonitor);
									if (p != null) {
										foundInModules.add(p);
									}
								}
							}
							break;
						}
					}
				}
				Collections.sort(foundInModules, preferSameArityComparator);
			}

			sm.worked(1);
			if (sm.isCanceled()) {
				return null;
			}
			
				// found holds the candidates in stage order: local, non-local, explicit module,
				// exporting modules.
				List<PrologModelPredicate> found = new ArrayList<PrologModelPredicate>();
				found.addAll(foundLocalWithSameName);
				found.addAll(foundNonLocalWithSameName);
				found.addAll(foundInExplicitModules);
				found.addAll(foundInModules);
				
				// The first exact-arity match wins; with an explicit module, the candidate's
				// module must also match.
				for (PrologModelPredicate p : found) {
					if (p.getArity() == arity) {
						assert(Utils.invariant(name.equals(p.getName())));
						if (explicitModule != null) {
							if (!explicitModule.equals(p.getModule())) {
								continue;
							}
						} 
						assert(Utils.noop());
						return p;
					}
				}

				sm.worked(1);
				if (sm.isCanceled()) {
					return null;
				}

				/*
				 * Use cross-project information to resolve the module.
				 */
				final IQualifiedFunctorReference bipsRef = 
					referringModel.getBuiltinReference(lookedForPredRef);
				// The builtin reference is preferred when the model knows one, so its module names
				// where to look across projects.
				final IQualifiedFunctorReference lastEffortBips = bipsRef != null ? bipsRef : lookedForPredRef;
				final IName lastEffortModule = lastEffortBips.getModule();
				if (lastEffortModule != null) {
					// Cross-project search needs the last post-index event; without one this stage
					// is skipped.
					PostIndexChangedEvent idx = PrologModelManager.getPrologModelManager()
					.getLastPostIndexedEvent();
					if (idx != null) {
						final List<IModuleInfo> candidateInfos = new ArrayList<IModuleInfo>();

						// Modules named lastEffortModule are collected from the cached models of
						// self-contained rooted units.
						IPrologLoadUnitHandle[] selfContainedRootedUnits = 
							idx.getSelfContainedRootedUnits()
							.toArray(new IPrologLoadUnitHandle[0]);
						SubMonitor candidateMonitor = sm.newChild(10);
						candidateMonitor.setWorkRemaining(selfContainedRootedUnits.length);
						for (final IPrologLoadUnitHandle unit : selfContainedRootedUnits) {
							// The returned child is not kept; the call only advances the candidate
							// monitor by one unit per unit scanned.
							candidateMonitor.newChild(1);
							final PrologLoadUnitModel m = unit.getCachedModel();
							if (m != null) {
								final IModuleInfo[] mInfos = m.getDefinedModules();
								if (mInfos != null) {
									for (final IModuleInfo mInfo : mInfos) {
										if (lastEffortModule.equals(mInfo.getName())) {
											candidateInfos.add(mInfo);
										}
									}
								}
							}
						}

						sm.worked(1);
						if (sm.isCanceled()) {
							return null;
						}

						// Only the first candidate module is searched, for a predicate with the
						// exact name and arity.
						if (!candidateInfos.isEmpty()) {

							SubMonitor candidateInfoMonitor = sm.newChild(10);
							candidateInfoMonitor.setWorkRemaining(candidateInfos.size());
							for (final IModuleInfo moduleInfo : candidateInfos) {
								SubMonitor candidateRefMonitor = candidateInfoMonitor.newChild(1);
								/*
								 * We pick only the first candidate.
								 */
								final IPrologLoadUnitHandle u = moduleInfo.getUnit();
								if (u != null) {
									final PrologLoadUnitModel m = u.getCachedModel();
									if (m != null) {
										for (final IQualifiedFunctorReference ref 
												: m.getPredicateReferences(false, false)) {
											if (ref.getArity() == arity && name.equals(ref.getName())) {
												PrologModelPredicate tmp 
												= m.getPredicate(ref, candidateRefMonitor);
												if (tmp != null) {
													foundInProject.add(tmp);
												}
												break;
											}
										}
									} else {
										assert(Utils.tellme());
									}
								}
								break;
							}
						}
					}
				}

			// The remaining work is cut to one unit for the final selection.
			sm.setWorkRemaining(1);

			// Project candidates already have the looked-for arity, so this loop only applies the
			// explicit-module filter.
			for (PrologModelPredicate p : foundInProject) {
				if (p.getArity() == arity) {
					assert(Utils.invariant(name.equals(p.getName())));
					if (explicitModule != null) {
						if (!explicitModule.equals(p.getModule())) {
							continue;
						}
					} 
					assert(Utils.noop());
					return p;
				}
			}
			found.addAll(foundInProject);

			// With an explicit module, a project candidate in that module is returned.
			if (explicitModule != null) {
				for (PrologModelPredicate p : foundInProject) {
					assert(Utils.invariant(name.equals(p.getName())));
					if (explicitModule.equals(p.getModule())) {
						assert(Utils.noop());
						return p;
					} 
				}

			}

			// When no exact match was found, the first collected candidate of any arity is
			// returned, local candidates first.
			if (!found.isEmpty()) {
				return found.get(0);
			} 
		}

		assert(Utils.noop());
			
		return null;
	}

	/**
	 * Immutable pair of a term with its qualifiers stripped and the module that applies to it. The
	 * term must be non-null; the module may be null.
	 */
	public static final class Parts {
		  private final IName module;
		  private final Term term;

		  /**
		   * The assertion enforces the non-null term only when assertions are enabled.
		   */
		  public Parts(Term term, IName module) {
		    assert(term != null);
			this.term = term;
			this.module = module;
		  }
		  
		  public Term getTerm() {
			return term;
		  }
		  
		  public IName getModule() {
			return module;
		  }

		  /**
		   * Renders module:term, with a null part written as "null"; for example, m:foo(X).
		   */
		  @SuppressWarnings("nls")
		  @Override
		  public String toString() {
			  StringBuilder builder = new StringBuilder();
			  
			  if (module != null) {
				builder.append(module);
			  } else {
				builder.append("null");
			  }
			  
			  builder.append(":");
			  
			  if (term != null) {
				builder.append(term);
			  } else {
				builder.append("null");
			  }
			  return builder.toString();
		  }
	}

}
