/*
 * Resolves a qualified predicate reference to a model predicate and opens it in the editor. open
 * runs the lookup through PrologLoadUnitModelManager, falling back to a heuristic search, and
 * shows a busy cursor when it is called on the UI thread. If the predicate may be a proxy and the
 * P_PREFER_EXTERNAL_SYMBOL preference is set, it tries the symbol from the predicate's external
 * directive first. Otherwise, or when that symbol cannot be opened, it opens the predicate's
 * definition.
 */
package se.melnenex.sicstus.editor;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.IPrologLoadUnitModelReference;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.AbstractPrologModelPredicateAttributeDirective;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelExternalDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IExternalSymbolReference;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class PredicateReferenceHyperlink extends ElementReferenceHyperlink<IQualifiedFunctorReference> {

    /**
     * Each public constructor supplies either the referring unit or the referring model and passes
     * null for the other.
     */
    private PredicateReferenceHyperlink(IRegion linkRegion,
			      IQualifiedFunctorReference elementRef,
			      IPrologLoadUnitHandle referringUnit,
			      PrologLoadUnitModel referringModel) {
	super(linkRegion, elementRef, referringUnit, referringModel);
    }

    public PredicateReferenceHyperlink(IRegion linkRegion,
			      IQualifiedFunctorReference elementRef,
			      IPrologLoadUnitHandle referringUnit) {
	this(linkRegion, elementRef, referringUnit, null);
    } 

    public PredicateReferenceHyperlink(IRegion linkRegion,
			      IQualifiedFunctorReference elementRef,
			      PrologLoadUnitModel referringModel) {
	this(linkRegion, elementRef, null, referringModel);
    } 

    public void open() {
	// The one-element array lets the anonymous runnable hand back its result, because it can
	// capture only effectively final locals.
	final PrologModelPredicate[] tmpPred = new PrologModelPredicate[1];
	IRunnableWithProgress operation = new IRunnableWithProgress() {
		public void run (IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	        {
		    try {
			IPrologLoadUnitModelReference referringModelReference =
			    getReferringModelReference();
			PrologLoadUnitModel referringModel =
			    referringModelReference != null
			    ? referringModelReference.get()
			    : null;
			IQualifiedFunctorReference lookedForPredRef = getElementRef(); 
			// The exact lookup runs first, and the heuristic search runs only when it finds
			// nothing.
			PrologModelPredicate foundPred = PrologLoadUnitModelManager
			    .getPredicate(lookedForPredRef,
					  getReferringUnit(),
					  referringModel,
					  monitor);
			if (foundPred == null) {
			    foundPred = PrologLoadUnitModelManager
				.heuristicFindPredicate(lookedForPredRef, 
							getReferringUnit(),
							referringModel,
							monitor);
			}
			tmpPred[0] = foundPred;
		    } catch (PrologModelException e) {
			// Wrapped because run may throw only InvocationTargetException or
			// InterruptedException; it is unwrapped again below.
			throw new InvocationTargetException(e);
		    }
		}
	    };

	PrologModelPredicate pred;
	try {
	    // On the UI thread the lookup runs under a busy cursor, and on any other thread it runs
	    // directly with a null monitor.
	    boolean useBusyCursor = Display.getCurrent() != null;
	    try {
		if (useBusyCursor) {
		    PlatformUI.getWorkbench()
			.getProgressService()
			.busyCursorWhile(operation);
		} else {
		    operation.run(null);
		}
	    } catch (InvocationTargetException e) {
		PluginLog.logError(e);
		Throwable cause = e.getCause();
		// A wrapped model error is rethrown to the outer catch, which logs it a second time and
		// leaves pred null. Any other cause falls through and reads tmpPred, which stays null if
		// run failed before storing.
		if (cause instanceof PrologModelException) {
		    throw (PrologModelException)cause;
		}
	    } catch (InterruptedException e) {
		PluginLog.logError(e);
	    }
	    pred = tmpPred[0];
	} catch (PrologModelException e) {
	    PluginLog.logError(e);
	    pred = null;
	}
					
	if (pred != null) {
	    IExternalSymbolReference externalSymbol = null;
	    // A predicate with no clauses, or with one bodiless clause whose head is null or linear,
	    // may be a proxy for an external symbol; two or more clauses rule that out.
	    if (pred.getClausesCount() > 1) {
		// more than one clause: not a proxy
	    } else {
		boolean maybeProxy;
		if (pred.getClausesCount() == 0) {
		    maybeProxy = true;
		} else if (pred.getClausesCount() == 1) {
		    PrologModelClause clause = pred.getClauses()[0];
		    Term head = clause.getHead();
		    Term body = clause.getBody();
		    if (body != null) {
			maybeProxy = false;
		    } else if (head == null || PrologModelClause.isLinear(head)) {
			maybeProxy = true;
		    } else {
			maybeProxy = false;
		    }
		} else {
		    maybeProxy = false;
		}
		if (maybeProxy) {
		    boolean preferExternalSymbol =
			Plugin
			.getDefault()
			.getCombinedPreferenceStore()
			.getBoolean("P_PREFER_EXTERNAL_SYMBOL");
		    // With the preference set, the first external directive found supplies the symbol and
		    // any later ones are ignored.
		    if (preferExternalSymbol) {
			for (AbstractPrologModelPredicateAttributeDirective e : pred.getAttributeDirectives()) {
			    if (e instanceof PrologModelExternalDirective) {
				PrologModelExternalDirective externalDirective = (PrologModelExternalDirective)e;
				externalSymbol = externalDirective.getExternalSymbol();
				break;
			    } else {
				assert Utils.noop();
			    }
			}
		    }
		}
	    }
	    // The definition opens whenever no external symbol was chosen or the external symbol fails
	    // to open.
	    if (externalSymbol == null || !PrologEditor.openExternalSymbolInEditor(externalSymbol)) {
		//Open something
		PrologEditor.openPredicateDefinitionInEditor(pred);
	    }
	}
    }

    public String getHyperlinkText() {
	// For module lists, name append and arity 3 the spec is lists:append/3. A null module drops
	// the prefix, and a negative arity drops the slash part.
	if (predRef != null) {
	    String spec = ((predRef.getModule() != null ? (predRef.getModule() + ":") : "")
			   + predRef.getName()
			   + (predRef.getArity() >= 0 ? ("/" + predRef.getArity()) : ""));
	    return "Hyperlink text for " + spec;
	} else {
	    return "Hyperlink text for " + getElementRef();
	}
    }
}
