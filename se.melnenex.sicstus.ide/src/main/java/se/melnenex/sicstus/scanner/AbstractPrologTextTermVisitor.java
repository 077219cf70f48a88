package se.melnenex.sicstus.scanner;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.utils.Utils;

/**
 * Base for visitors that walk a Prolog text term while keeping track of
 * the static context, i.e. the {@link IName} module and the context flags,
 * and that look up {@link MetaInfo} in the model.
 */
public abstract class AbstractPrologTextTermVisitor {

    /** Immutable context (flags and module) used while visiting terms. */
    public final static class Context {

	/** Default Context with a module name of NULL and all flags 0 */
	public final static Context NULL_CONTEXT = new Context();

	/**
	 * The low 8 bits of the flags hold a suppressed-argument count (0 to 255), so named flags
	 * start at bit 8.
	 */
	public final static long CONTEXT_SUPPRESSED_ARGS_WIDTH = 8;

	/**
	 * Next free flag index; the static block sets it to -1 after allocation so that any later call
	 * trips the assertion in nextBit().
	 */
	private static long cNextBit = 0;

	/**
	 * Number of flag bits allocated, recorded once in the static block.
	 */
	private static long cFirstUnusedBitPositon;

	/** Allocates the next free flag bit above the suppressed-arguments field. */
	private static long nextBit() {
	    // Fails once the static block has closed allocation by setting cNextBit to -1.
	    assert cNextBit >= 0;
	    // Index 0 yields 1L << 8; the shift is done in long, so an int shift would wrap past bit
	    // 31.
	    assert Utils.invariant (cNextBit < 63) : "cNextBit overlow";

	    final long next = cNextBit;
	    cNextBit++;
	    return 1L << (next + CONTEXT_SUPPRESSED_ARGS_WIDTH);
	}

	/**
	 * Evaluates to 255 (0xFF); the int shift is fine here because the width is only 8.
	 */
	public final static long CONTEXT_SUPPRESSED_ARGS_MASK = (1 << CONTEXT_SUPPRESSED_ARGS_WIDTH) - 1;

	/**
	 * The flags below take successive bits in declaration order, so moving a line changes every
	 * later value; CONTEXT_BODY is 1L << 8, CONTEXT_CLAUSE is 1L << 9, and so on.
	 */
	public final static long CONTEXT_NONE			= 0;
	public final static long CONTEXT_BODY			= nextBit();
	public final static long CONTEXT_CLAUSE			= nextBit();
	public final static long CONTEXT_CONTROL			= nextBit();
	public final static long CONTEXT_DCG			= nextBit();
	public final static long CONTEXT_DCG_SPECIAL		= nextBit();

	/** A bit shared by several flags; its meaning depends on the flags it is combined with. */
	private final static long CONTEXT_MULTIPURPOSE_1	= nextBit();
	/** Meaningful together with {@link #CONTEXT_DCG}. */
	public final static long CONTEXT_DCG_TERMINALS = CONTEXT_MULTIPURPOSE_1;
	/** Meaningful together with {@link #CONTEXT_DIRECTIVE_BODY}. */
	public final static long CONTEXT_INITIALIZATION = CONTEXT_MULTIPURPOSE_1;

	/**
	 * Declared after CONTEXT_MULTIPURPOSE_1, so the shared bit sits before it in the allocation
	 * order.
	 */
	public final static long CONTEXT_DIRECTIVE_BODY		= nextBit();
	public final static long CONTEXT_DIRECTIVE		= nextBit();
	public final static long CONTEXT_EXISTENTIAL		= nextBit();
	public final static long CONTEXT_GOAL			= nextBit();
	public final static long CONTEXT_GOAL_EPHEMERAL		= nextBit();
	public final static long CONTEXT_PI			= nextBit();
	public final static long CONTEXT_PI_LIST		= nextBit();
	public final static long CONTEXT_PI_FOREST		= nextBit();
	public final static long CONTEXT_TEMPLATE		= nextBit();
	public final static long CONTEXT_FOREIGN_SYMBOL_EPHEMERAL = nextBit();
	public final static long CONTEXT_HEAD			= nextBit();
	public final static long CONTEXT_HEAD_EPHEMERAL		= nextBit();
	public final static long CONTEXT_LOCAL_CUT		= nextBit();
	public final static long CONTEXT_MODULE			= nextBit();
	public final static long CONTEXT_MODULE_EXPLICIT	= nextBit();
	public final static long CONTEXT_MODULE_UNKNOWN		= nextBit();
	public final static long CONTEXT_MODULE_INVALID		= nextBit();
	public final static long CONTEXT_TERM			= nextBit();

	public final static long CONTEXT_DO_BODY                = nextBit();
	public final static long CONTEXT_DO_ITERATOR            = nextBit();

	public final static long CONTEXT_DYNAMIC_CALL		= nextBit();
	public final static long CONTEXT_META			= nextBit();
	public final static long CONTEXT_META_CLOSURE		= nextBit();
	public final static long CONTEXT_META_CLOSURE_GOAL	= nextBit();
	public final static long CONTEXT_PSEUDO_CLOSURE		= nextBit();

	public final static long CONTEXT_CONDITIONAL_DIRECTIVE       = nextBit(); // if, elif, else, and endif
	public final static long CONTEXT_CONDITIONAL_DIRECTIVE_BODY  = nextBit(); // if, elif, else, and endif

	public final static long CONTEXT_IMPLIED_BODY		= nextBit();
	public final static long CONTEXT_IMPLIED_CALL		= nextBit();
	public final static long CONTEXT_DCG_ARGS		= nextBit();
	public final static long CONTEXT_LOCAL_CUT_BORDER	= nextBit();
        public final static long CONTEXT_IF_THEN_ELSE           = nextBit();
	public final static long CONTEXT_IF_THEN_ELSE_IF_THEN	= nextBit();
	public final static long CONTEXT_IF_THEN_ELSE_IF	= nextBit();
	public final static long CONTEXT_IF_THEN_ELSE_THEN	= nextBit();
	public final static long CONTEXT_IF_THEN_ELSE_ELSE	= nextBit();
        public final static long CONTEXT_IF_THEN                = nextBit();
	public final static long CONTEXT_IF_THEN_IF	        = nextBit();
	public final static long CONTEXT_IF_THEN_THEN	        = nextBit();

        public final static long CONTEXT_TEXT                          = nextBit();
	public final static long CONTEXT_TEXT_CLAUSE	               = nextBit();
	public final static long CONTEXT_TEXT_DCG                      = nextBit();
	public final static long CONTEXT_TEXT_DIRECTIVE                = nextBit();
        public final static long CONTEXT_TEXT_CONDITIONAL              = nextBit(); // if, elif, else, and endif
	public final static long CONTEXT_TEXT_COLON                    = nextBit();

        public final static long CONTEXT_EVALUABLE                     = nextBit();
        /**
         * Allocated bits that are not named in toString() or in either mask.
         */
        public final static long CONTEXT_7                             = nextBit();
        public final static long CONTEXT_8                             = nextBit();
        public final static long CONTEXT_9                             = nextBit();

	// Inheritable flags but don't expose to :/2
	public final static long CONTEXT_COLON_EPHEMERAL_MASK = (0
                                                          | CONTEXT_DIRECTIVE
                                                          | CONTEXT_META_CLOSURE
                                                          | CONTEXT_SUPPRESSED_ARGS_MASK
                                                          );

        /** Don't inherit these flags. */
	public final static long CONTEXT_EPHEMERAL_MASK = (0
                                                    | CONTEXT_COLON_EPHEMERAL_MASK
                                                    | CONTEXT_SUPPRESSED_ARGS_MASK
                                                    | CONTEXT_CONTROL

                                                    | CONTEXT_DCG_SPECIAL
                                                    | CONTEXT_MODULE
                                                    | CONTEXT_DO_BODY

                                                    // META
                                                    | CONTEXT_META
                                                    | CONTEXT_META_CLOSURE
                                                    | CONTEXT_PSEUDO_CLOSURE

                                                    | CONTEXT_IMPLIED_CALL
                                                    | CONTEXT_CONDITIONAL_DIRECTIVE

                                                    | CONTEXT_IMPLIED_BODY
                                                    | CONTEXT_DCG_ARGS
                                                    | CONTEXT_LOCAL_CUT_BORDER

                                                    // If-then-else
                                                    | CONTEXT_IF_THEN_ELSE
                                                    | CONTEXT_IF_THEN_ELSE_IF_THEN
                                                    | CONTEXT_IF_THEN_ELSE_IF
                                                    | CONTEXT_IF_THEN_ELSE_THEN
                                                    | CONTEXT_IF_THEN_ELSE_ELSE
                                                    | CONTEXT_IF_THEN
                                                    | CONTEXT_IF_THEN_IF
                                                    | CONTEXT_IF_THEN_THEN

                                                    | CONTEXT_HEAD_EPHEMERAL
                                                    | CONTEXT_GOAL_EPHEMERAL
                                                    | CONTEXT_TEMPLATE
                                                    | CONTEXT_PI
                                                    | CONTEXT_PI_LIST
                                                    | CONTEXT_PI_FOREST
                                                    | CONTEXT_FOREIGN_SYMBOL_EPHEMERAL

                                                    | CONTEXT_TEXT
                                                    | CONTEXT_TEXT_CLAUSE
                                                    | CONTEXT_TEXT_DIRECTIVE
                                                    | CONTEXT_TEXT_DCG
                                                    | CONTEXT_TEXT_CONDITIONAL 
                                                    | CONTEXT_TEXT_COLON 
                                                    );

	// All flag bits are allocated; further calls to nextBit() fail.
	static {
	    // Runs after every static initializer above, because static fields initialize in textual
	    // order; a flag declared below this block would trip the assertion.
	    cFirstUnusedBitPositon = cNextBit;
	    cNextBit = -1;
	    // Bounds the allocated count; the nextBit() assertion already keeps every shift below bit
	    // 63 + 8.
	    assert cFirstUnusedBitPositon > 0;
	    assert cFirstUnusedBitPositon <= 64;
	}


	private final IName module;
	private final long flags;
	/**
	 * Recorded at construction; no method here reads it.
	 */
	private final Context iParentContext;

	private Context (long flags, IName module, Context parentContext) {
	    this.module = module;
	    this.flags = flags;
	    this.iParentContext = parentContext;
	}
	/**
	 * Used only for NULL_CONTEXT: module null, no flags and no parent.
	 */
	private Context () {
	    this(0, null, null);
	}
	public IName getModule() {
	    return this.module;
	}
	public long getFullFlags() {
	    return this.flags;
	}
        public long getFlags() {      
            // The full flags with ephemeral bits removed, and with them the suppressed-argument
            // count, which is part of the ephemeral mask.
            return getFullFlags() & ~getEphemeralFlagMask();
        }

        /** Get the context flags that should be made available from inside a qualified invocation. */
        public long getColonFlags () {
            final long flags = getFlags();
            // The directive and meta-closure bits and the suppressed-argument count are dropped by
            // getFlags() but brought back here for a qualified Module:Goal.
            final long moduleEphemeralFlags = (getFullFlags() 
                                               & getColonEphemeralFlagMask());
            final long colonFullFlags = (0 
                                         | flags
                                         | moduleEphemeralFlags
                                         );
            return colonFullFlags;
        }

        /**
         * Overridable so that subclasses can change which bits are inherited.
         */
        protected long getEphemeralFlagMask() {
            return CONTEXT_EPHEMERAL_MASK;
        }
        protected long getColonEphemeralFlagMask() {
            return CONTEXT_COLON_EPHEMERAL_MASK;
        }

	/* @param mask
	    bitmask of flags to test
	*/
	public boolean
	hasContext(final long mask) {
	    // Every bit of the mask must be set, so a mask of 0 always matches, and a combined mask
	    // such as CONTEXT_DCG | CONTEXT_DCG_TERMINALS needs both bits.
	    if ((getFullFlags() & mask) == mask)
		return true;
	    return false;
	}

        /** Get a new IContext with the same inherited flags and module as this.
         * <p>
         * This signals that the parsing is now in a new context stack frame.
         */
        public Context subContext() { 
            return subContext(CONTEXT_NONE);
        }
        /** Get a new IContext with the same module as this.
         *
         * @param setFlags the flags that should be additionally set
         */
        public Context subContext(final long setFlags) {
            // Passing the flags with no clear mask still drops the ephemeral bits of this context.
            return subContext(CONTEXT_NONE, setFlags);
        }
        /** Get a new IContext with the same flags as this.
         *
         * @param module the new module
         */
        public Context subContext (IName module) {
            // The flags go in as setFlags, so they are kept as given.
            return subContext(getFlags(), module);
        }
	/* @param clearedFlags
	    flags to clear  (in addition to {@link #CONTEXT_EPHEMERAL_MASK})
	 * @param setFlags
	    bitmask of flags to set
	*/
	public Context
	subContext(final long clearedFlags,
		   final long setFlags) {
            return subContext(clearedFlags, setFlags, getModule());
	}

        /** Get a new IContext with the given module.
         * <p>
         * Hmm, no way to clear a flag.
         *
         * @param setFlags the flags that should be additionally set
         */
        public Context subContext(final long setFlags, IName module) {
            return subContext(CONTEXT_NONE, setFlags, module);
        }

	/* @param clearedFlags
	    flags to clear  (in addition to {@link #CONTEXT_EPHEMERAL_MASK})
	 * @param setFlags
	    bitmask of flags to set
           @param module new module
	*/
	public Context
	subContext(final long clearedFlags,
		   final long setFlags,
                   IName module) {
            // Ephemeral bits are always cleared, whatever the caller passes.
            final long myClearedFlags = clearedFlags | getEphemeralFlagMask();
            final long inheritedFlags = getFlags() & ~ myClearedFlags;
            final long newFlags = (0
                                   | setFlags
                                   | inheritedFlags 
                                   );
            // Reuses this instance when nothing changes, which keeps the parent chain from growing
            // with identical frames; the module is compared by reference.
            if (newFlags == getFullFlags() && module == getModule()) {
                return this;
            }

	    return newContext(newFlags, module, this);
	}
        /**
         * @return CONTEXT_SUPPRESSED_ARGS_MASK bits of getFullFlags()
         */
        public int getSuppressedArgs () {
            final long flags = getFullFlags();
            // The low 8 bits give the count, for example flags 0x103 yields 3.
            int result = (int) (CONTEXT_SUPPRESSED_ARGS_MASK & flags);
            return result;
        }

        /** Adjust the arity for contexts wherein the effective arity of the term we're visiting differs from the syntactic one.
         *<p>
         * For DCG-nonterminals will return +2 unless in a DCG special context; in a meta closure context
         * the suppressed arguments are added.
         *
         * @param arity the syntactic arity 
         *
         * @return the adjusted arity
         */
        public int adjustArity(int arity) {
            // A negative arity is passed through unchanged.
            if (arity < 0) {
                return arity;
            }

            if (hasContext(CONTEXT_DCG)) {
                // DCG and meta-closure argument counts are not expected to combine.
                assert Utils.invariant (getSuppressedArgs() == 0);
                if (hasContext(CONTEXT_DCG_SPECIAL)) {
                    return arity;
                } else {
                    // A DCG nonterminal of syntactic arity 1 becomes a predicate of arity 3
                    // because of the two extra list arguments.
                    return arity + 2;
                }
            } else if (hasContext(CONTEXT_META_CLOSURE)) {
                // A closure of arity 1 with 2 suppressed arguments is called at arity 3.
                arity += getSuppressedArgs();
                return arity;
            } else {
                return arity;
            }
        }


        /** Reduces to {@link #subContext(long,long)} with all current flags plus extraFlags.
         */
        public Context extendContext(long extraFlags) {
            // The current full flags go in as setFlags, so even ephemeral bits of this context are
            // kept.
            return subContext(CONTEXT_NONE, getFullFlags() | extraFlags);
        }
        /** Reduces to {@link #subContext(long,long,IName)} with all current flags plus extraFlags.
         */
        public Context extendContext(long extraFlags, IName module) {
            return subContext(CONTEXT_NONE, getFullFlags() | extraFlags, module);
        }

        // This is a utility predicate.
        private Context extendMetaContext(boolean closure, int suppressedArguments) {

            // Non-closure meta calls get META plus the local cut bits; closures also carry the
            // suppressed count, masked to 8 bits so a large count cannot spill into the flag bits.
            return 
                extendContext
                (0
                 | (CONTEXT_META)
                 | (CONTEXT_LOCAL_CUT
                    | CONTEXT_LOCAL_CUT_BORDER
                    )
                 | (closure
                    ? ( 0
                        | CONTEXT_META_CLOSURE
                        | CONTEXT_META_CLOSURE_GOAL
                        | suppressedArguments & CONTEXT_SUPPRESSED_ARGS_MASK
                        )
                    : 0)
                 );
        }

        /** Construct a subContext that reflects a pseudo call in which one or more
         * arguments of parentGoal are keywords that look like procedures (e.g.
         * -, /, //), but is not really a procedure call.
         *
         * @param newModule typically from the new parentGoal, otherwise the
         * current module context.
         */
        public Context subPseudoClosureContext(IName newModule) {

            // Pseudo closures never take extra arguments.
            final int suppressedArguments = 0;

            return extendContext(0
                                 | CONTEXT_PSEUDO_CLOSURE 
                                 | (CONTEXT_LOCAL_CUT
                                    | CONTEXT_LOCAL_CUT_BORDER
                                    )
                                 | (0
                                    | CONTEXT_META_CLOSURE
                                    | CONTEXT_META_CLOSURE_GOAL
                                    | suppressedArguments & CONTEXT_SUPPRESSED_ARGS_MASK
                                    )
                                 , newModule
                                 );
        }

        /** Construct a subContext that a meta closure goal inherits from a def goal.
         *
         * @param suppressedArguments
         *        the number of suppressed closure arguments (>= 0)
         */
        public Context subClosureContext(final int suppressedArguments) {
            // A negative int would set every bit once masked, so the assertion guards it.
            assert suppressedArguments >= 0;
            return extendMetaContext(true, suppressedArguments);
        }

        /** Construct a subContext that a meta call inherits from a parent clause.
         * @return an appropriately flagged sub context
         */
        public Context subMetaContext() {
            return extendMetaContext(false, 0);
        }


	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    appendFlagName(CONTEXT_BODY, "BODY", sb);
	    appendFlagName(CONTEXT_CLAUSE, "CLAUSE", sb);
	    appendFlagName(CONTEXT_CONTROL, "CONTROL", sb);
	    appendFlagName(CONTEXT_DCG, "DCG", sb);
	    appendFlagName(CONTEXT_DCG_SPECIAL, "DCG_SPECIAL", sb);
	    // Shared bit: it is printed as DCG_TERMINALS only when CONTEXT_DCG is also set.
	    appendFlagName(CONTEXT_DCG | CONTEXT_DCG_TERMINALS, "DCG_TERMINALS", sb);
	    appendFlagName(CONTEXT_DIRECTIVE, "DIRECTIVE", sb);
	    appendFlagName(CONTEXT_DIRECTIVE_BODY, "DIRECTIVE_BODY", sb);
            // The same shared bit is printed as INITIALIZATION only together with DIRECTIVE_BODY.
            appendFlagName(CONTEXT_DIRECTIVE_BODY | CONTEXT_INITIALIZATION, 
                           "INITIALIZATION", sb);
	    appendFlagName(CONTEXT_EXISTENTIAL, "EXISTENTIAL", sb);
	    appendFlagName(CONTEXT_GOAL, "GOAL", sb);
	    appendFlagName(CONTEXT_EVALUABLE, "EVALUABLE", sb);
	    appendFlagName(CONTEXT_HEAD, "HEAD", sb);
	    appendFlagName(CONTEXT_HEAD_EPHEMERAL, "HEAD_EPHEMERAL", sb);
	    appendFlagName(CONTEXT_LOCAL_CUT, "LOCAL_CUT", sb);
	    appendFlagName(CONTEXT_LOCAL_CUT_BORDER, "LOCAL_CUT_BORDER", sb);
	    appendFlagName(CONTEXT_IF_THEN_ELSE, "CONTEXT_IF_THEN_ELSE", sb);
	    appendFlagName(CONTEXT_IF_THEN_ELSE_IF_THEN, "CONTEXT_IF_THEN_ELSE_IF_THEN", sb);
	    appendFlagName(CONTEXT_IF_THEN_ELSE_IF, "CONTEXT_IF_THEN_ELSE_IF", sb);
	    appendFlagName(CONTEXT_IF_THEN_ELSE_THEN, "CONTEXT_IF_THEN_ELSE_THEN", sb);
	    appendFlagName(CONTEXT_IF_THEN_ELSE_ELSE, "CONTEXT_IF_THEN_ELSE_ELSE", sb);
	    appendFlagName(CONTEXT_IF_THEN, "CONTEXT_IF_THEN", sb);
	    appendFlagName(CONTEXT_IF_THEN_IF, "CONTEXT_IF_THEN_IF", sb);
	    appendFlagName(CONTEXT_IF_THEN_THEN, "CONTEXT_IF_THEN_THEN", sb);
	    appendFlagName(CONTEXT_MODULE, "MODULE", sb);
	    appendFlagName(CONTEXT_MODULE_EXPLICIT, "MODULE_EXPLICIT", sb);
	    appendFlagName(CONTEXT_MODULE_UNKNOWN, "MODULE_UNKNOWN", sb);
	    appendFlagName(CONTEXT_MODULE_INVALID, "MODULE_INVALID", sb);
	    appendFlagName(CONTEXT_TERM, "TERM", sb);
	    appendFlagName(CONTEXT_DO_BODY, "DO_BODY", sb);
	    appendFlagName(CONTEXT_DO_ITERATOR, "DO_ITERATOR", sb);

	    appendFlagName(CONTEXT_DYNAMIC_CALL, "DYNAMIC_CALL", sb);
	    appendFlagName(CONTEXT_META, "META", sb);
	    // Printed by hand so the suppressed count appears, for example META_CLOSURE(2).
	    if (hasContext(CONTEXT_META_CLOSURE)) {
		if (sb.length() > 0) {
		    sb.append(",");
		}
		sb.append("META_CLOSURE(");
		sb.append(getSuppressedArgs());
		sb.append(")");
	    }
	    appendFlagName(CONTEXT_META_CLOSURE_GOAL, "META_CLOSURE_GOAL", sb);
	    appendFlagName(CONTEXT_PSEUDO_CLOSURE, "PSEUDO_CLOSURE", sb);
	    appendFlagName(CONTEXT_CONDITIONAL_DIRECTIVE, "CONDITIONAL_DIRECTIVE", sb);
	    appendFlagName(CONTEXT_CONDITIONAL_DIRECTIVE_BODY, "CONDITIONAL_DIRECTIVE_BODY", sb);

	    appendFlagName(CONTEXT_IMPLIED_BODY, "IMPLIED_BODY", sb);
	    appendFlagName(CONTEXT_IMPLIED_CALL, "IMPLIED_CALL", sb);


	    appendFlagName(CONTEXT_GOAL_EPHEMERAL, "GOAL_EPHEMERAL", sb);
	    appendFlagName(CONTEXT_TEMPLATE, "TEMPLATE", sb);
	    appendFlagName(CONTEXT_PI, "PI", sb);
	    appendFlagName(CONTEXT_PI_LIST, "PI_LIST", sb);
	    appendFlagName(CONTEXT_PI_FOREST, "PI_FOREST", sb);
	    appendFlagName(CONTEXT_FOREIGN_SYMBOL_EPHEMERAL, "FOREIGN_SYMBOL_EPHEMERAL", sb);

	    appendFlagName(CONTEXT_TEXT, "TEXT", sb);
	    appendFlagName(CONTEXT_TEXT_CLAUSE, "TEXT_CLAUSE", sb);
	    appendFlagName(CONTEXT_TEXT_DCG, "TEXT_DCG", sb);
	    appendFlagName(CONTEXT_TEXT_DIRECTIVE, "TEXT_DIRECTIVE", sb);
	    appendFlagName(CONTEXT_TEXT_CONDITIONAL, "TEXT_CONDITIONAL", sb);
            appendFlagName(CONTEXT_TEXT_COLON, "TEXT_COLON", sb);

	    // Prefixes are inserted at index 0 in reverse order, giving "<object module:flags>".
	    sb.append(">");
	    sb.insert(0, ':');
	    sb.insert(0, String.valueOf(this.module));
	    sb.insert(0, " ");
	    sb.insert(0, super.toString());
	    sb.insert(0, "<");
	    return sb.toString();
	}// toString

	private StringBuilder
	appendFlagName(final long flag,
		       final String name,
		       final StringBuilder sb) {
            if (hasContext(flag)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(name);
            }
            return sb;
	}// appendFlagName

    }// inner class Context

    /** Get a new context.
     *
     * @param flags the initial context flags
     * @param module the module
     * @param parentContext the enclosing context
     */
    public static Context newContext(long flags, IName module, Context parentContext) {
	return new Context(flags, module, parentContext);
    }

    /**
     * Shared by every visitor instance; fetched once when the class loads.
     */
    private final static PrologModelManager modelManager = PrologModelManager.getPrologModelManager();

    private final PrologLoadUnitModel model;

    public AbstractPrologTextTermVisitor(final PrologLoadUnitModel model) {
        assert model != null;
        this.model = model;
    }

    protected IProgressMonitor getProgressMonitor() {
        // A null monitor is passed on to the model manager unless a subclass overrides this.
        return null;
    }

    public final PrologLoadUnitModel getModel() {
	return this.model;
    }

    public final IPrologLoadUnitHandle getUnit() {
	return getModel().getUnit();
    }

    /** @return meta info for the given name and arity.
     */
    protected MetaInfo[] getMetaInfo(IName name, int arity, Context context) {
        // Conditional compilation directives are answered here, without consulting the model
        // manager.
        if (context.hasContext(Context.CONTEXT_CONDITIONAL_DIRECTIVE)) {
            // Special case for the conditional compilation directives.
            if (arity == 1) {
                assert Utils.expect((Name.IF.equals(name)
                                     ||
                                     Name.ELIF.equals(name)
                                     )
                                    &&
                                    arity == 1);
                // if/1 and elif/1 take a single argument, marked with MetaInfo.create(0).
                return new MetaInfo[] { MetaInfo.create(0) };
            }
            // Any other arity is expected to be else/0 or endif/0; Utils.expect only checks this,
            // and every arity still falls through to the generic info.
            assert Utils.expect((Name.ELSE.equals(name)
                                 ||
                                 Name.ENDIF.equals(name)
                                 )
                                &&
                                arity == 0);

            return MetaInfo.getGenericMetaInfo(arity);
        }

	assert getModel() != null;

        // The lookup is resolved against the context's module, so the same name can give different
        // info in different modules.
        final MetaInfo[] metaInfo = modelManager.getMetaInfo(name, arity, context.getModule(), getModel(), this.getProgressMonitor());
	return metaInfo;
    }
}// class AbstractPrologTextTermVisitor
