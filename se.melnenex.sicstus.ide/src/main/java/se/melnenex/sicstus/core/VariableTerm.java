/*
 * Prolog variable term in two forms: an anonymous variable named by the underscore, or a named
 * variable, depending on which create overload is called. Both report type VAR and always count as
 * variables that are non-ground.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.utils.Utils;

public abstract class VariableTerm
extends AbstractTerm
implements IVariableTerm
{
    /**
     * Each create() call builds a distinct instance, so two anonymous variables are never the same
     * object.
     */
    private static final class AnonymousVariableTerm extends VariableTerm {
        protected AnonymousVariableTerm() {}
        @Override
        public IName getName() {
            return Name.UNDERSCORE;
        }
        @Override
        public boolean hasAnonymousName() {
            return true;
        }
        
    }
    private static final class NamedVariableTerm extends VariableTerm {
        private final IName iName;
        protected NamedVariableTerm(IName name) {
            assert Utils.invariant(name != null);
            iName = name;
        }
        @Override
        public IName getName() {
            return iName;
        }
        @Override
        public boolean hasAnonymousName() {
            return false;
        }
    }
    public static VariableTerm create(IName name) {
        return new NamedVariableTerm(name);
    }
    /**
     * Converts the string with Name.makeName, then builds a named variable.
     */
    public static VariableTerm create(String name) {
        return create(Name.makeName(name));
    }
    public static VariableTerm create() {
        return new AnonymousVariableTerm();
    }
    @Override
    public ITerm.Type getType() {
        return ITerm.Type.VAR;
    }
    /**
     * Final, so no subclass can report a variable as possibly ground.
     */
    @Override
	public final boolean isDefinitelyGround() {
        return false;
    }
    @Override
	public final boolean isDefinitelyNonGround() {
        return true;
    }
    @Override
    public final boolean isVariable() {
        return true;
    }

}
