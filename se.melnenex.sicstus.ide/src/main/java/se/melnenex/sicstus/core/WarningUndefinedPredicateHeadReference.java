/*
 * Subclass of WarningUndefinedPredicateReference with no behavior of its own; it takes a
 * headIndicator term and forwards it with the other arguments. The shorter constructor passes
 * IProblemRequestor.EMPTY_FORMAT_ARGS as the message arguments.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;

public class WarningUndefinedPredicateHeadReference extends WarningUndefinedPredicateReference {

    public WarningUndefinedPredicateHeadReference(IError parent,
                                                  IQualifiedFunctorReference predRef,
                                                  Term headIndicator,
                                                  PrologModelTextElement callerModelElement) {
        this(parent, predRef, headIndicator, callerModelElement, IProblemRequestor.EMPTY_FORMAT_ARGS);
    }

    public WarningUndefinedPredicateHeadReference(IError parent,
                                                  IQualifiedFunctorReference predRef,
                                                  Term headIndicator,
                                                  PrologModelTextElement callerModelElement,
                                                  Object[] formatArgs) {
        super(parent, predRef, headIndicator, callerModelElement, formatArgs);
    }
}
