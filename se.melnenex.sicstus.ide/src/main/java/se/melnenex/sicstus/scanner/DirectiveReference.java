/*
 * A fixed set of directive functor references, each holding a name, an arity and a flag marking it
 * as conditional. The constructors are private, so only the shared constants exist: IS/2 is
 * unconditional, and IF/1, ELIF/1, ELSE/0 and ENDIF/0 are conditional. Documentation is looked up
 * from PrologCore using the reference itself.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.core.PrologCore;

public final class DirectiveReference extends OtherReference implements
        IDirectiveReference {
    private final boolean iIsConditional;

    /**
     * Named value passed as the third constructor argument so that the conditional constants read
     * clearly.
     */
    private static final boolean IS_CONDITIONAL = true;

    public static final DirectiveReference IS_2_DIRECTIVE_REFERENCE = new DirectiveReference(
            Name.IS, 2);

    public static final DirectiveReference IF_1_DIRECTIVE_REFERENCE = new DirectiveReference(
            Name.IF, 1, IS_CONDITIONAL);

    public static final DirectiveReference ELIF_1_DIRECTIVE_REFERENCE = new DirectiveReference(
            Name.ELIF, 1, IS_CONDITIONAL);

    public static final DirectiveReference ELSE_0_DIRECTIVE_REFERENCE = new DirectiveReference(
            Name.ELSE, 0, IS_CONDITIONAL);

    public static final DirectiveReference ENDIF_0_DIRECTIVE_REFERENCE = new DirectiveReference(
            Name.ENDIF, 0, IS_CONDITIONAL);

    /**
     * The two-argument form marks the reference as not conditional.
     */
    private DirectiveReference(final IName name, final int arity) {
        this(name, arity, false);
    }

    private DirectiveReference(final IName name, final int arity,
            final boolean isConditional) {
        super(name, arity);
        iIsConditional = isConditional;
    }

    @Override
    public String getDocumentation() {
        return PrologCore.getDocumentation(this);
    }

    public boolean isConditional() {
        return iIsConditional;
    }

}
