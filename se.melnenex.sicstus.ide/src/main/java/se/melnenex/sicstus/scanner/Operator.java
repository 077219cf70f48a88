/*
 * Describes one operator name with separate priorities for its prefix, infix and postfix roles,
 * plus a bitmask of the associativity types it allows. Infix types sit in the low three bits,
 * prefix types at 0x10 and 0x20, and postfix types at 0x100 and 0x400, so ZFZ, FZ and ZF each mask
 * a whole role. Instances are immutable: mergedOperator builds a new operator from one role
 * update, reporting through an IProblemRequestor when infix and postfix clash. The displaced role
 * can be kept as the alternative operator. getEffectiveOp and the get*Op methods build trimmed
 * copies through the same constructors.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.utils.Utils;

public class Operator {
    public static final int NONE = 0;    
    /**
     * Infix types take the low three bits, so ZFZ matches any of them and ZFX matches xfx or yfx
     * but not xfy.
     */
    public static final int XFX = 0x01;
    public static final int XFY = 0x02;
    public static final int YFX = 0x04;
    public static final int ZFZ = 0x07; // XFX | XFY | YFX

    public static final int ZFX = 0x05; // XFX | YFX
    
    /**
     * Prefix types; FZ is their union and selects the prepri slot in the single-priority
     * constructors.
     */
    public static final int FX = 0x10;
    public static final int FY = 0x20;
    public static final int FZ = 0x30; // FX|FY

    /**
     * Postfix types; ZF is their union and selects the postpri slot.
     */
    public static final int XF = 0x100;
    public static final int YF = 0x400;
    public static final int ZF = 0x500; // XF | YF

    // All types
    public static final int ALL = 0x537; // FY | FX | ZFZ | ZF

    /**
     * Infix-only operator: xfy with priority 1100, and zero prefix and postfix priorities.
     */
    public static final Operator STANDARD_SEMICOLON_OPERATOR = new Operator(Name.SEMICOLON,0,1100,0,XFY);
    
    private final IName name;
    private final int prepri;
    private final int inpri;
    private final int postpri;
    private final int spec;
    /**
     * Operator for a role that mergedOperator took away from this one. Only the private
     * constructor sets it, and equals compares it while hashCode leaves it out.
     */
    private final Operator iAlternative;
    
    public Operator(IName aName, int aPrepri, int anInpri, int aPostpri, int aSpec) {
    	this(aName, aPrepri, anInpri, aPostpri, aSpec, null);
    }
    
    /**
     * The asserts require non-negative priorities and never both an infix and a postfix priority.
     * They only run when assertions are enabled.
     */
    private Operator(IName aName, int aPrepri, int anInpri, int aPostpri, int aSpec, Operator anAlternative) {
    		assert Utils.invariant(aPostpri==0 || anInpri==0);
    		assert aPrepri>=0 && anInpri >= 0 && aPostpri >= 0;
    		
        name = aName;
        prepri = aPrepri;
        inpri = anInpri;
        postpri = aPostpri;
        spec = aSpec;
        iAlternative = anAlternative;
    }

    /**
     * Copies aPri into each role whose bits appear in aSpec; e.g. aSpec FY|XFY with priority 200
     * gives prepri 200, inpri 200, postpri 0.
     */
    public Operator(IName aName, int aPri, int aSpec) {
        this(aName, (aSpec & FZ)!=0? aPri : 0, (aSpec & ZFZ)!=0? aPri : 0, (aSpec & ZF)!=0? aPri : 0, aSpec);
    }

    Operator(String aName, int aPrepri, int anInpri, int aPostpri, int aSpec) {
        this(Name.makeName(aName), aPrepri, anInpri, aPostpri, aSpec);
    }

    /**
     * Same derivation as the IName form, with the priority and spec before the name string.
     */
    Operator(int aPri, int aSpec, String aName) {
        this(Name.makeName(aName), (aSpec & FZ)!=0? aPri : 0, (aSpec & ZFZ)!=0? aPri : 0, (aSpec & ZF)!=0? aPri : 0, aSpec);
    }

    public IName getName() {
        return name;
    }

    public int getPrepri() {
        return prepri;
    }

    public int getInpri() {
        return inpri;
    }

    public int getPostpri() {
        return postpri;
    }

    /**
     * Looks only at the three priorities, not at the spec bits, so a role with priority 0 does not
     * count.
     */
    public boolean isPri() {
        if (getPrepri() <= 0 && getInpri() <= 0 && getPostpri() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    public int getSpec() {
        return spec;
    }
    
    /**
     * True when any type bit is set, even if every priority is 0.
     */
    public boolean isOP() {
        if ((spec & ALL) != 0)
            return true;
        else
            return false;
    }

    public boolean isInfix() {
        if ((spec & ZFZ) != 0)
            return true;
        else
            return false;
    }

    public boolean isPrefix() {
        if ((spec & FZ) != 0)
            return true;
        else
            return false;
    }

    
    public boolean isPostfix() {
        if ((spec & ZF) != 0)
            return true;
        else
            return false;
    }

    /**
     * Infix and postfix operators both have an operand on their left.
     */
    public boolean takesLeftArg() {
        if ((spec & (ZFZ | ZF)) != 0)
            return true;
        else
            return false;
    }

    /**
     * Infix and prefix operators both have an operand on their right.
     */
    public boolean takesRightArg() {
        if ((spec & (ZFZ | FZ)) != 0)
            return true;
        else
            return false;
    }
    
    public boolean isXFX() {
        if ((spec & XFX) != 0)
            return true;
        else
            return false;
    }

    public boolean isYFX() {
        if ((spec & YFX) != 0)
            return true;
        else
            return false;
    }

    public boolean isZFX() {
        if ((spec & ZFX) != 0)
            return true;
        else
            return false;
    }

    public boolean isXFY() {
        if ((spec & XFY) != 0)
            return true;
        else
            return false;
    }

    public boolean isFY() {
        if ((spec & FY) != 0)
            return true;
        else
            return false;
    }

    public boolean isFX() {
        if ((spec & FX) != 0)
            return true;
        else
            return false;
    }

    public boolean isYF() {
        if ((spec & YF) != 0)
            return true;
        else
            return false;
    }

    public boolean isXF() {
        if ((spec & XF) != 0)
            return true;
        else
            return false;
    }
    
    /**
     * A y on the left (yfx, yf) makes it left-associative. xfx, fx and xf are neither left- nor
     * right-associative.
     */
    public boolean isLeftAssociative() {
        if (isYFX() || isYF())
            return true;
        else
            return false;
    }

    public boolean isRightAssociative() {
        if (isXFY() || isFY())
            return true;
        else
            return false;
    }

    /**
     * Applies one role update: newSpec must hold bits of exactly one role, and newPrio 0 removes
     * that role. When representRemovals is set, the type bit is kept with priority 0. A non-zero
     * infix priority drops any postfix role and a non-zero postfix priority drops any infix role;
     * the dropped role is reported when problemRequestor is non-null. Returns null when no type
     * bits remain.
     */
    public Operator mergedOperator(int newPrio, int newSpec, boolean representRemovals, IProblemRequestor problemRequestor) {
        assert newPrio >= 0;
        
        int prepri = this.getPrepri();
        int inpri = this.getInpri();
        int postpri = this.getPostpri();
        int spec = this.getSpec();

        int newZFZ = newSpec & ZFZ;
        boolean isZFZ = newZFZ != 0;
        
        int newFZ = newSpec & FZ;
        boolean isFZ = newFZ != 0;
        
        int newZF  = newSpec & ZF;
        boolean isZF  = newZF != 0;

        // Infix bits exclude the other roles, and otherwise exactly one of prefix or postfix must
        // be given.
        assert isZFZ ? !(isFZ|isZF) : isFZ != isZF;
        
        int alternativePostSpec=0; // spec bits of the incompatible postfix operator
        int alternativeInSpec=0; // spec bits of the incompatible infix operator
        int alternativePostPri=0; // priority of the incompatible postfix operator
        int alternativeInPri=0; // priority of the incompatible infix operator
        
        // Example: this is xf(200), merged with 500 and XFX. The postfix role is reported and
        // remembered as alternativePostPri 200 with XF, spec and postpri are cleared, then spec
        // becomes XFX with inpri 500.
        if (isZFZ) {
        	if (newPrio != 0) {
        		if ((spec&ZF)!=0) {
        			// lose ability to be postfix
        			
        			if (problemRequestor!=null) {
        				problemRequestor.
        				acceptProblem(new ErrorWithFormatArgs(
        						IProblemRequestor.E_INFIX_OVERRIDES_POSTFIX_OPERATOR,
        						this.getName()));
        			}
        			alternativePostPri = postpri;
        			alternativePostSpec = spec&ZF;
        		}

        		spec = spec & ~ZF;
        		postpri=0;
        	}
        	
        	// Old infix bits are cleared first, so a new xfx replaces an earlier xfy instead of
        	// adding to it.
        	spec = spec & ~ZFZ;
        	inpri = newPrio;
        	if (inpri != 0 || representRemovals) 
        		spec = spec | newZFZ;
        	
        }

        // Mirror of the infix branch: a non-zero postfix priority displaces any infix role and
        // records it as alternativeIn*.
        if (isZF) {
        	if (newPrio != 0) {
        		if ((spec&ZFZ ) !=0) {
        			// lose ability to be infix
        			
        			if (problemRequestor!=null) {
        				problemRequestor.acceptProblem(new ErrorWithFormatArgs(
        						IProblemRequestor.E_POSTFIX_OVERRIDES_INFIX_OPERATOR,
        						this.getName()));
        			}
        			
        			alternativeInPri = inpri;
        			alternativeInSpec = spec&ZFZ;
        		}

        		spec = spec & ~ZFZ;
        		inpri=0;
        	}
        	
        	spec = spec & ~ZF;
        	postpri = newPrio;
        	if (postpri != 0 || representRemovals) 
        		spec = spec | newZF;
        	
        }

        // Prefix can sit alongside infix or postfix, so setting it never displaces anything or
        // creates an alternative.
        if (isFZ) {
        	spec = spec & ~FZ;
        	prepri = newPrio;
        	if (prepri != 0 || representRemovals) 
        		spec = spec | newFZ;
        	
        }
        
        if ((spec & this.ALL) == 0) {
            return null;
        }  else {
	        	// Only one role was updated, so at most one of the two alternative priorities can
	        	// be non-zero.
	        	if ((alternativePostPri != 0 || alternativeInPri != 0) && useRelaxedSyntax()) {
	        		assert Utils.invariant(alternativePostPri != 0 ^ alternativeInPri != 0); // xor
	        		
		        	// Create alternative
        		
	        	int newPostPri;
	        	int newPostSpec;
	        	int newInSpec;
	        	int newInPri;
	        	
	        	// baseSpec keeps the prefix bits so that they reach the spec of both operators
	        	// built below.
	        	final int mask = ~(Operator.ZFZ | Operator.ZF); // ie all but infix and postfix
	        	final int baseSpec = spec&mask;
	        	// baseSpec: bits of spec that are neither infix nor postfix
	        	
	        	if (alternativePostPri != 0) {
	        		assert Utils.invariant(alternativeInSpec ==0);
	        		// Continuing the example: newPostPri 200, newPostSpec XF, newInSpec XFX,
	        		// newInPri 500.
	        		newPostPri = alternativePostPri;
	        		newPostSpec = baseSpec | alternativePostSpec;
	        		newInSpec = baseSpec | (spec & ~ZF);
	        		newInPri = inpri;
	        	}
	        	else /* (alternativeInPri != 0) */ {
	        		assert Utils.invariant(alternativeInSpec != 0);
	        		// Symmetric case: the kept postfix update becomes postOp, and the displaced
	        		// infix role, with its old priority, becomes inOp.
	        		newInSpec = baseSpec| alternativeInSpec;
	        		newPostSpec = baseSpec | (spec & ~ZFZ);
	        		newInPri = alternativeInPri;
	        		newPostPri = postpri;
	        	}
	        	
	        	// make the operators...
	
	        	/*
	        	 * Strip any prefix bits from newPostSpec now!
	        	 */
				int nonPrefixSpec = (newPostSpec & ~Operator.FZ);
				// The prefix role stays only on inOp, so postOp carries its postfix role alone.
				assert Utils.invariant((nonPrefixSpec&(Operator.ZFZ | Operator.FZ))==0);
				final Operator postOp = newOperator(this.getName(), 0, 
						0, newPostPri, nonPrefixSpec);

				// Postfix:
				assert Utils.invariant(postOp.isPostfix() && postOp.getPostpri() > 0);
				assert Utils.invariant(!postOp.isPrefix());
		        	// At this point, postOp is ready, except for prefix-part
		        
		        	// now make inOp -- including prefix - and using this one as alternative	
		        final Operator inOp = newOperator(this.getName(), prepri, newInPri, 
		        		0, newInSpec, postOp);
				assert Utils.invariant(inOp.isInfix() && inOp.getInpri() > 0);
	        		
	        	// The returned operator is always the infix one, holding the prefix priority and
	        	// pointing to postOp. The example yields xfx(500) with alternative xf(200).
	        	return inOp;
	        }
	    	else
	        	return newOperator(this.getName(), prepri, inpri, postpri, spec);
        }
    }
    
	/*
	 * Whether an overridden infix or postfix role is kept as an alternative operator.
	 */
	private boolean useRelaxedSyntax() {
		// Always true, so a displaced role is always kept as an alternative.
		final boolean useRelaxedSyntax = true;
		return useRelaxedSyntax;
	}

	private Operator newOperator(IName aName, int aPrepri, int anInpri, int aPostpri, int aSpec) {
		return newOperator(aName, aPrepri, anInpri, aPostpri, aSpec, null);
	}
	
	/**
	 * aTestAlt becomes iAlternative of the new operator; the two-argument overload passes null.
	 */
	private Operator newOperator(IName aName, int aPrepri, int anInpri, int aPostpri, int aSpec, Operator aTestAlt) {
		assert aPrepri>=0 && anInpri >= 0 && aPostpri >= 0;
    		return new Operator(aName, aPrepri, anInpri, aPostpri, aSpec, aTestAlt);
	}

	/**
	 * iAlternative is left out, which stays consistent with equals because equals compares a
	 * superset of these fields.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + inpri;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + postpri;
		result = prime * result + prepri;
		result = prime * result + spec;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Operator other = (Operator) obj;
		if (inpri != other.inpri)
			return false;
		if (prepri != other.prepri)
			return false;
		if (spec != other.spec)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (postpri != other.postpri)
			return false;
		// Compares the alternatives recursively through their own equals, treating two nulls as
		// equal.
		if (!eq(iAlternative, other.iAlternative))
			return false;
		return true;
	}

	/**
	 * Null-safe equality: identical references, including both null, match; otherwise a null o1
	 * fails and o1.equals decides.
	 */
	private boolean eq(Object o1, Object o2) {
		if (o1==o2) return true;
		if (o1==null) return false;
		
		return o1.equals(o2);
	}

	/**
	 * Emits the name, then each set type with its role's priority in the order fx, fy, xfx, xfy,
	 * yfx, xf, yf. The first entry follows a space and later ones a comma. The alternative is
	 * printed only when spec is non-zero.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Operator [");
		if (name!=null) {
			builder.append(name);
		}
		if (spec!=0) {
			String prefix = " ";
			if ((spec&FX)!=0) {
				builder.append(prefix);
				builder.append("fx(");
				builder.append(prepri);
				builder.append(")");
				prefix = ",";
			}
			if ((spec&FY)!=0) {
				builder.append(prefix);
				builder.append("fy(");
				builder.append(prepri);
				builder.append(")");
				prefix = ",";
			}
			if ((spec&XFX)!=0) {
				builder.append(prefix);
				builder.append("xfx(");
				builder.append(inpri);
				builder.append(")");
				prefix = ",";
			}
			if ((spec&XFY)!=0) {
				builder.append(prefix);
				builder.append("xfy(");
				builder.append(inpri);
				builder.append(")");
				prefix = ",";
			}
			if ((spec&YFX)!=0) {
				builder.append(prefix);
				builder.append("yfx(");
				builder.append(inpri);
				builder.append(")");
				prefix = ",";
			}
			if ((spec&XF)!=0) {
				builder.append(prefix);
				builder.append("xf(");
				builder.append(postpri);
				builder.append(")");
				prefix = ",";
			}
			if ((spec&YF)!=0) {
				builder.append(prefix);
				builder.append("yf(");
				builder.append(postpri);
				builder.append(")");
				prefix = ",";
			}
			if (iAlternative!=null) {
				builder.append(prefix);
				builder.append("alternative=");
				builder.append(iAlternative);
				prefix = ",";
			}
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * If has a prefix operator, return only that.
	 */
	public Operator getPrefixOp() {
		if (isPrefix()) {
			// Built with the single-priority constructor, so the copy has only prepri set and no
			// alternative.
			return new Operator(getName(), getPrepri(),
					getSpec()&Operator.FZ);
		}
		return null;
	}
	
	/**
	 * If has a postfix operator, return only that.
	 */
	public Operator getPostfixOp() {
		if (isPostfix()) {
			return new Operator(getName(), getPostpri(),
					getSpec()&Operator.ZF);
		}
		return null;
	}
	
	/**
	 * If has an infix operator, return only that.
	 */
	public Operator getInfixOp() {
		if (isInfix()) {
			return new Operator(getName(), getInpri(),
					getSpec()&Operator.ZFZ);
		}
		return null;
	}
	
	/**
	 * If some of the prefix/infix/postfix specs are covered by a priority==0 element, return
	 * this operator merged with a priority 0 postfix spec (null if no spec remains);
	 * otherwise return this operator.
	 */
	public Operator getEffectiveOp() {
		// Checks the roles in the order prefix, infix, postfix and stops at the first present role
		// whose priority is 0.
		boolean clearing = false;
		if (isPrefix() && getPrepri()==0) {
			clearing = true;
		}
		else if (isInfix() && getInpri()==0) {
			clearing = true;
		}
		else if (isPostfix() && getPostpri()==0) {
			clearing = true;
		}
		
		if (clearing) {
			// Removes the postfix role without representing the removal. Prefix and infix bits
			// pass through unchanged, so fy(0) plus xf(300) becomes fy with priority 0, and the
			// result never has an alternative.
			return mergedOperator(0, Operator.ZF, false, null);
		}
		
		return this;
	}

	public Operator getAlternative() {
		// Non-null only on operators returned by mergedOperator after one role displaced another.
		return this.iAlternative;
	}
}
