/*
 * Reports found terms as ElementTerm arrays split into templates and references. Each entry
 * bundles a term, its qualified functor reference and its model text element, and a predicate-only
 * overload is also provided.
 */
package se.melnenex.sicstus.scanner;

import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTextElement;

public interface IReferenceVisitor2 {
	
	public static class ElementTerm {
		private final ITerm iTerm;
		private final IQualifiedFunctorReference iReference;
		private final PrologModelTextElement iElement;
		
		public ElementTerm(ITerm term, IQualifiedFunctorReference reference, PrologModelTextElement element) {
			// requireNonNull throws NullPointerException on any null argument, so all three
			// getters always return non-null values.
			iTerm = Objects.requireNonNull(term);
			iReference = Objects.requireNonNull(reference);
			iElement = Objects.requireNonNull(element);
		}
		
		public ITerm getTerm() {
			return iTerm;
		}

		public IQualifiedFunctorReference getReference() {
			return iReference;
		}

		public PrologModelTextElement getElement() {
			return iElement;
		}
	}
	
	/**
	 * Adds no state. Its constructor is protected, so only the nested types or subclasses can
	 * create one. Only the runtime type separates templates from references.
	 */
	public static class TemplateTerm extends ElementTerm {
		protected TemplateTerm(ITerm term, IQualifiedFunctorReference reference, PrologModelTextElement element) {
			super(term, reference, element);
		}
	}
	
	public static class ReferenceTerm extends ElementTerm {
		protected ReferenceTerm(ITerm term, IQualifiedFunctorReference reference, PrologModelTextElement element) {
			super(term, reference, element);
		}
	}

	/**
	 * Both arrays are typed as ElementTerm, so a receiver that needs the TemplateTerm or
	 * ReferenceTerm distinction must check the runtime type.
	 */
	void found (ElementTerm[] templates, ElementTerm[] references, IProgressMonitor monitor);

	void found (PrologModelPredicate info, IProgressMonitor monitor);

}
