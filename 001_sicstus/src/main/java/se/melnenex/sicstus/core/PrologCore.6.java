package se.melnenex.sicstus.core;

import java.lang.reflect.Array;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.MetaPredicateIndicator;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

public final class PrologCore {

    /**
     * Represents the definition of an argument from a mode specification.
     *
     */
    public static final class ArgSpec {
        private final IName argName;
        private final IName instantiation;
        private final ITerm type;

        /**
         * Construct a new argspec.
         *
         * @param argName
         *            The mode argument of this argspec, may NOT be null.
         * @param instantiation
         *            The instantiation of this argspec. May be null.
         * @param type
         *            The type definition of this argspec. May be null.
         */
        public ArgSpec(final IName argName, final IName instantiation,
                final ITerm type) {
            assert argName != null;
            this.argName = argName;
            this.instantiation = instantiation;
            this.type = type;
        }

        /**
         * Retrieves the name of the argument of this argspec.
         *
         * @return the name of the argument
         */
        public IName getArgName() {
            return argName;
        }

        /**
         * Retrieves the name of the instantiation of this argument.
         *
         * @return the mode indicator or null if none
         */
        public IName getInstantiation() {
            return instantiation;
        }

        /**
         * Gets the argument type definition of this arg spec, e.g. "list(pred)"
         * in "+ Arg : list(pred)". Returns null if the argument does not have a
         * type specification.
         *
         * @return an argument type definition or null
         */
        public ITerm getType() {
            return type;
        }

        /**
         * Yields whether this ArgSpec represents an input mode (+).
         *
         * @return true iff this is an input mode.
         */
        public boolean isInput() {
            return Name.PLUS.equals(getInstantiation());
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("ArgSpec ["); //$NON-NLS-1$
            if (getInstantiation() != null) {
                b.append(getInstantiation());
            }
            if (getArgName() != null) {
                b.append(getArgName());
            }
            if (getType() != null) {
                b.append(":"); //$NON-NLS-1$
                b.append(getType());
            }
            b.append("]"); //$NON-NLS-1$
            return b.toString();
        }
    } // class argspec

    /**
     * <p>
     * Collect the type information (the part after ':') from the argument
     * descriptions in <code>template</code>.
     * </p>
     * @param template The template to be analyzed.
     * @return the type of each argument (atom where none is given), or null
     *         if no argument has a type
     */
    public static ITerm[] parseTypeSpec(final ITerm template) {
        ITerm[] typeSpecs = null;
        if (Term.isCallable(template)) {
            final ITerm headSpec;
            final boolean isDCG;
            if (template.isCompound(Name.SLASHSLASH, 1)) {
                headSpec = template.getArg(0);
                isDCG = true;
            } else {
                headSpec = template;
                isDCG = false;
            }

            final int specArity = headSpec.getArity();
            // A DCG template Head//0 stands for a predicate two arguments longer than written;
            // this arity is computed but not used below, so the result array has only the written
            // arguments.
            final int arity = specArity + (isDCG ? 2 : 0);
            for (int i = 0; i < specArity; ++i) {
                final ITerm argSpecTerm = headSpec.getArg(i);
                final ArgSpec argSpec = parseModeDefArgSpec(argSpecTerm);
                assert argSpec != null || Utils.happens();
                ITerm typeSpec;
                // Only Arg:Type where Type is callable counts; Arg:Var or Arg:42 is skipped as
                // untyped.
                if (Term.isCompound(argSpecTerm, Name.COLON, 2)
                        && Term.isCallable(typeSpec = argSpecTerm.getArg(1))) {
                    assert Utils.noop();
                } else {
                    continue;
                }
                // The array is created lazily on the first typed argument, so a template with no
                // typed argument yields null rather than an array of atoms.
                if (typeSpecs == null) {
                     typeSpecs = new ITerm[specArity];
                     // Untyped arguments default to the atom type; for example, p(+A:list, -B)
                     // gives {list, atom}.
                     Arrays.fill(typeSpecs, TERM_ATOM);
                 }
                typeSpecs[i] = typeSpec;
             }
        }
        return typeSpecs;
    }
    
    private static final CallableTerm TERM_ATOM;

    /**
     * Merges a mode/determinism declaration into the per-predicate array, dropping it when an
     * equivalent or weaker entry is already present.
     */
    private static void adjoin(IQualifiedFunctorReference nameArity,
            PrologCore.ModeDet s,
            Map<IQualifiedFunctorReference, ModeDet[]> determinismInfos) {

        ModeDet[] modeDets;
        final ModeDet[] old = determinismInfos.get(nameArity);
        if (old != null) {
            final ArgSpec[] argSpec = s.getArgSpecs();
            final IName determinismInfo = s.getDeterminismInfo(); // may be null!
            for( ModeDet o : old ) {
                final ArgSpec[] oArgSpec = o.getArgSpecs();

                final IName oDeterminismInfo = o.getDeterminismInfo(); // may be null!

                // Objects.equals is needed because either determinism may be null; two absent
                // annotations compare equal.
                if( Objects.equals(determinismInfo, oDeterminismInfo) ) {
                    // same determinism annotations
                    if( Arrays.equals(argSpec, oArgSpec) ) {
                        // clause info moot: no action needed
                        assert Utils.happens();
                        return;
                    } else {
                        // A new declaration with no argument specs adds nothing over an existing
                        // entry of the same determinism, so it is discarded.
                        if( argSpec.length == 0 ) {
                            // the new info is weak; don't change it
                            assert Utils.happens();
                            return;
                        } else {
                            assert Utils.noop();
                        }
                    }
                } // determinismInfo, oDeterminismInfo
            } // for o==old[i]

            // no equivalent entry; add the new one
            final ModeDet[] tmp = Utils.append(old, s);
            modeDets = tmp;

        } else {
            // first mode declaration for this predicate
            modeDets = new ModeDet[] { s };
        }

        determinismInfos.put(nameArity, modeDets);
    }

    /**
     * The element class is passed in because a generic T[] cannot be created directly; the
     * unchecked cast is sound since Array.newInstance builds an array of exactly taClass.
     */
    @SuppressWarnings("unchecked")
    private static <T> void adjoin(final Class<T> taClass, 
    		IQualifiedFunctorReference nameArity,
            T clauseInfo,
            Map<IQualifiedFunctorReference,T[]> clauseInfos) {
        // Duplicates are kept; every call appends one more element for the predicate key.
        final T[] old = clauseInfos.get(nameArity);
        final T[] tmp;
        if( old != null ) {
            tmp = Utils.append(old, clauseInfo);
        } else {
            final T[] tmp2 = (T[]) Array.newInstance(taClass, 1);
            tmp2[0] = clauseInfo;
            tmp = tmp2;
        }
		clauseInfos.put(nameArity, tmp);
    }

    /**
     * Attempts to pick apart an ArgSpec from a term like --, -, ?, + (all with
     * and without surrounding brackets and :types).
     *
     * @param arg
     *            the argument specification part of the modes directive
     * @return an ArgSpec instance, or null if arg is not an argument specification
     */
    private static ArgSpec parseModeDefArgSpec(final ITerm arg) {
        IName instantiation = null; // (-, ?, +)
        IName argName;
        ITerm tmp = arg;

        if( tmp == null) {
            return null;
        }

        final ITerm type;
        if (tmp.isCompound(Name.COLON, 2)) { // Contains type info
            type = tmp.getArg(1);
            tmp = tmp.getArg(0);
        } else {
            type = null;
        }
        // A bare integer (as in a meta_predicate-style spec) is recorded with COLON as its
        // instantiation and has no argument name.
        if( Term.isInteger(tmp) ) {
            instantiation = Name.COLON;
            tmp = null;
        } else if( Term.isAtom(tmp) ) {
            instantiation = tmp.getName();
            tmp = null;
        } else if( Term.isCompound(tmp, 1) ) {
            instantiation = tmp.getName();
            tmp = tmp.getArg(0);
        }
        // Only a real, user-named variable becomes the argument name; _, _Named singletons and
        // generated names are treated as absent.
        if( Term.isVariable(tmp)
            && !Name.isAnonymousName(tmp.getName())
            && !Name.isNamedSingletonName(tmp.getName())
            && !Name.isGeneratedVariableName(tmp
                .getName()) )
        {
            argName = tmp.getName();
        } else {
            argName = null;
        }

        // A term that yields no name, mode or type, such as a compound of arity two without a
        // colon, is not an argument spec.
        if (argName == null && instantiation == null && type == null) {
            // Not an ArgSpec
            return null;
        }

        // Argument name must never be null for the ArgSpec constructor, so an unnamed but moded or
        // typed argument gets the placeholder _.
        if( argName == null ) {
            argName = Name.UNDERSCORE;
        }

        return new ArgSpec(argName, instantiation, type);
    }

    private static IName parseDeterminism(final Term term) {
        final IName name = Term.getAtomName(term);
        return isDeterminismAttributeName(name) ? name : null;
    }

    /**
     * Yields true iff the given name is the name of a determinism clause
     * attribute, e.g. det.
     *
     * @param name
     *            the atom name of the determinism attribute to check
     * @return true iff the given name is a determinism attribute name
     */
    public static boolean isDeterminismAttributeName(final IName name) {
        final boolean rc;
        // Identity comparison relies on names being interned constants; an equal but distinct
        // IName would not match.
        if( name == Name.NONDET
            || name == Name.MULTI
            || name == Name.SEMIDET
            || name == Name.DET
            || name == Name.FAILING
            || name == Name.THROWING
        ) {
            rc = true;
        } else {
            rc = false;
        }
        return rc;
    }

    /**
     * Parses Module:Name/Arity or Name/Arity into a predicate key; returns null for a
     * non-indicator or a negative or non-integer arity.
     */
    public static IQualifiedFunctorReference parseHookReference(final ITerm target, final IName context) {
        final ITerm moduleTerm;
        final ITerm refTerm;

        if( !Term.isCompound(target, Name.COLON, 2) ) {
            moduleTerm = null;
            refTerm = target;
        } else {
            moduleTerm = target.getArg(0);
            refTerm = target.getArg(1);
        }
        // An unqualified reference needs a non-null context; a qualified one needs an atom or
        // variable module.
        if( !( moduleTerm == null && context != null
               || Term.isAtom(moduleTerm) || Term.isVariable(moduleTerm) ) ) {
            return null;
        }
        // A variable module yields a null module in the key, meaning any module; with no qualifier
        // the context is used.
        final IName module =
            Term.isAtom(moduleTerm)
            ? moduleTerm.getName()
            : Term.isVariable(moduleTerm)
              ? null
              : context;
        if( !Term.isCompound(refTerm,Name.SLASH,2) ) {
            return null;
        }
        final IName name = Term.getAtomName(refTerm.getArg(0));
        final int arity = Term.intValue(refTerm.getArg(1), -1);
        if (arity < 0) {
            return null;
        }
        return PrologLoadUnitModelManager
            .makePredicateKey(name, arity, module);
    }

    //-- property pred indicators

    public static List<IQualifiedFunctorReference> parsePredicateIndicators(
        final List<Term> terms,
        final IName ambientModuleName, final Term propertyDirective,
        final IProblemRequestor probs,
        final boolean strictSingleArg,
        final PrologLoadUnitModel model)
    {
        return PrologCore.parsePredicateIndicators(terms,
            ambientModuleName, propertyDirective,
            probs, strictSingleArg, true /* unwrapParts */,
            model);
    }
    public static List<IQualifiedFunctorReference> parsePredicateIndicators(
        final List<Term> terms,
        final IName ambientModuleName, final Term propertyDirective,
        final IProblemRequestor probs,
        final boolean strictSingleArg,
        final boolean unwrapParts,
        final PrologLoadUnitModel model)
    {
        // Invalid indicators count as both errors and warnings, while arity above 255 counts only
        // as a warning; only the first warning is reported, so one bad directive does not flood
        // the problem sink.
        int errors = 0;
        int warnings = 0;
        assert terms != null;

        List<IQualifiedFunctorReference> propList =
            new ArrayList<IQualifiedFunctorReference>(terms.size());

        for( Term prop : terms ) {
            final IQualifiedFunctorReference property =
                PrologLoadUnitModel.parsePredicateIndicator(
                    unwrapParts
                    ? PrologLoadUnitModelManager.getModule(prop, ambientModuleName)
                    : new PrologLoadUnitModelManager.Parts(prop, ambientModuleName),
                    strictSingleArg);
            if (property == null) {
                ++warnings;
                ++errors;
                if( warnings == 1 && probs != null && model != null ) {
                    model.reportEarlyError(
                    		IProblemRequestor.E_INVALID_PREDICATE_INDICATOR, prop, propertyDirective, probs);
                }
            } else if( strictSingleArg && property.getArity() > 255 ) {
                // warn
                ++warnings;
                if( warnings == 1 && probs != null && model != null ) {
                    model.reportEarlyError(IProblemRequestor.E_INVALID_PREDICATE_INDICATOR, prop, propertyDirective, probs);
                }
                propList.add(property);
            } else {
                propList.add(property);
            }
        }
        // Any invalid entry makes the whole list null, so callers cannot act on a partial set.
        if( errors > 0 ) {
            // Propagate error
            return null;
        }
        // With no errors every term contributed exactly one entry.
        assert Utils.invariant(propList.size() == terms.size());
        return propList;
    }


    /**
     * Parses a list of meta predicate indicators.
     *
     * @param terms the indicator terms
     * @param ambientModuleName Ambient module -- (declared, or otherwise)
     * @param descriptionDirective Describing term
     * @param probs Problem requestor sink (may be null!)
     * @param model
     * @return a list of parsed meta indicators, or null if any of them is invalid
     */

    public static List<MetaPredicateIndicator> parseMetaPredicateIndicators(
        final List<Term> terms,
        final IName ambientModuleName, final Term descriptionDirective,
        final IProblemRequestor probs,
        final PrologLoadUnitModel model)
    {
        return PrologCore.parseModeIndicators(
            terms,
            ambientModuleName, descriptionDirective, probs,
            model, MetaPredicateIndicator.Type.META);
    }
    public static List<MetaPredicateIndicator> parsePseudoMetaPredicateIndicators(
        final List<Term> terms,
        final IName ambientModuleName, final Term descriptionDirective,
        final IProblemRequestor probs,
        final PrologLoadUnitModel model)
    {
        return PrologCore.parseModeIndicators(
            terms,
            ambientModuleName, descriptionDirective, probs,
            model, MetaPredicateIndicator.Type.PSEUDO_META);
    }
    public static List<MetaPredicateIndicator> parseBlockIndicators(
        final List<Term> terms,
        final IName ambientModuleName, final Term descriptionDirective,
        final IProblemRequestor probs,
        final PrologLoadUnitModel model)
    {
        return PrologCore.parseModeIndicators(
            terms,
            ambientModuleName, descriptionDirective, probs,
            model, MetaPredicateIndicator.Type.BLOCK);
    }
    public static List<MetaPredicateIndicator> parseModeIndicators(
        final List<Term> terms,
        final IName ambientModuleName, final Term descriptionDirective,
        final IProblemRequestor probs,
        final PrologLoadUnitModel model)
    {
        return PrologCore.parseModeIndicators(
            terms,
            ambientModuleName, descriptionDirective, probs,
            model, MetaPredicateIndicator.Type.MODE);
    }
    /**
     * Shared parser for meta, pseudo-meta, block and mode declarations; the type selects the error
     * code and enables Module:Closure arguments for pseudo-meta only.
     */
    public static List<MetaPredicateIndicator> parseModeIndicators(
        final List<Term> terms,
        final IName ambientModuleName, final Term descriptionDirective,
        final IProblemRequestor probs,
        final PrologLoadUnitModel model,
        final MetaPredicateIndicator.Type indicatorType)
    {
        int errors = 0;
        int warnings = 0;
        assert terms != null;

        final List<MetaPredicateIndicator> indicators =
            new ArrayList<MetaPredicateIndicator>(terms.size());

        final IError invalidIndicatorError;
        switch(indicatorType) {
        case META: invalidIndicatorError = IProblemRequestor.E_INVALID_META_INDICATOR; break;
        case MODE: invalidIndicatorError = IProblemRequestor.E_INVALID_MODE_INDICATOR; break;
        case BLOCK: invalidIndicatorError = IProblemRequestor.E_INVALID_BLOCK_INDICATOR; break;
        case PSEUDO_META:  invalidIndicatorError = IProblemRequestor.E_INVALID_PSEUDO_META_INDICATOR; break;
        // Unreachable for the four known types; with a null error code nothing is reported, yet
        // null is still returned on failure.
        default: invalidIndicatorError = null; assert false;
        }

        for( Term indicator : terms ) {
            final MetaPredicateIndicator modeIndicator =
                PrologCore.parseModeIndicator(indicator,
                    ambientModuleName, indicatorType,
                    probs, model);
            if( modeIndicator == null ) {
                ++warnings;
                ++errors;
                if( warnings == 1 && probs != null && model != null && invalidIndicatorError != null) {
                    model.reportEarlyError(
                        invalidIndicatorError, indicator, descriptionDirective, probs);
                }
            } else {
                // Large arities only warn; the indicator is still added.
                if( modeIndicator.getPredRef()
                    .getArity() > 255 ) {
                    // Warn, but don't expect to fail
                    ++warnings;
                    if( warnings == 1 && probs != null && model != null && invalidIndicatorError != null) {
                        model.reportEarlyError(
                            invalidIndicatorError, indicator, descriptionDirective, probs);
                    }
                }
                indicators.add(modeIndicator);
            }
        }
        if( errors > 0 ) {
            return null;
        } else {
            return indicators;
        }
    }

    public static List<MetaPredicateIndicator> parseMetaPredicateIndicators(
        final List<Term> terms,
        final IName context)
    {
        return PrologCore
            .parseMetaPredicateIndicators(terms, context, null, null, null);
    }

    /**
     * Parse one "mode indicator".
     * @param indicator
     * @param ambientModuleName
     * @param indicatorType
     * @param probs
     * @return the parsed indicator, or null if it is invalid
     */
    public static MetaPredicateIndicator parseModeIndicator(
            final Term indicator,
            final IName ambientModuleName,
            MetaPredicateIndicator.Type indicatorType,
            @SuppressWarnings("unused") final IProblemRequestor probs,
            @SuppressWarnings("unused") PrologLoadUnitModel extraLookupModel)
    {
        MetaInfo[] indicators;
        IName context;

        final PrologLoadUnitModelManager.Parts parts =
            PrologLoadUnitModelManager
                .getModule(indicator, ambientModuleName);
        if( parts == null ) {
            return null;
        }
        final Term indicatorWithoutModule = parts.getTerm();
        context = parts.getModule();

        if (indicatorWithoutModule != null) {
            final IName name = indicatorWithoutModule.getName();
            int arity = indicatorWithoutModule.getArity();
            // Each argument gets a MetaInfo; an argument that is none of the handled forms stays
            // NON_META.
            if( arity > 0 ) {
                indicators = new MetaInfo[arity];
                for(int i = 0; i < arity; i++) {
                    MetaInfo newMeta = MetaInfo.NON_META ;
                    final Term argument =
                        indicatorWithoutModule.getArg(i);
                    if( argument != null ) {
                        if( !argument.isCallable() ) {
                            if( Term.isInteger(argument) ) {
                                // An integer too large for int reads as -1 and so is treated as a
                                // colon meta argument rather than a closure arity.
                                final int val = Term.intValue(argument, -1);
                                if( val >= 0 ) {
                                    newMeta = MetaInfo.create(val);
                                } else {
                                    // val < 0
                                    newMeta = MetaInfo.COLON_META;
                                }
                            }
                        } else if (Name.COLON.equals(argument.getName())) {
                            if( argument.isAtom() ) {
                                newMeta = MetaInfo.COLON_META;
                            } else if( indicatorType == MetaPredicateIndicator.Type.PSEUDO_META
                                && argument.getArity() == 2)
                            {
                                // Module:Closure
                                final Term closureArg = argument.getArg(1);
                                assert Utils.expect(Term.intValue(closureArg, -1) == 0);
                                final ITerm moduleArg = argument.getArg(0);
                                IName moduleName = Term.getAtomName(moduleArg);
                                // A module position of 0 means the context module applies
                                // implicitly.
                                if( moduleName == null
                                    && Term.intValue(moduleArg, -1) == 0 ) {
                                    moduleName = context;
                                }
                                if( moduleName != null ) {
                                    newMeta = MetaInfo.createClosureWithImplicitModule(moduleName);
                                } else {
                                    int moduleIndex;
                                    // A positive module index from 1 to 255 names another argument
                                    // that carries the module; other values leave the argument
                                    // non-meta.
                                    if( (moduleIndex = Term.intValue(moduleArg, -1)) > 0 &&
                                        moduleIndex <= 255 ) {
                                        newMeta = MetaInfo.createClosureWithSeparateModuleArgument(moduleIndex);
                                    } else {
                                        assert Utils.unexpected();
                                    }
                                }
                            }
                        } else if( Term.isAtom(argument, Name.SLASHSLASH) ) {
                            newMeta = MetaInfo.DCG_PHRASE;
                        } else {
                            // Symbolic meta argument
                            final MetaInfo info = MetaInfo.create(argument.getName());
                            assert !info.isMeta();
                            newMeta = info;
                        }
                    }                   // argument != null
                    indicators[i] = newMeta;
                }
            } else {
                // A zero-arity indicator is valid only as an atom; any other arity-zero term is
                // rejected.
                if( !indicatorWithoutModule.isAtom() ) {
                    return null;
                }
                indicators = MetaInfo.EMPTY_META_INFO;
            }

            return new MetaPredicateIndicator(
                    PrologLoadUnitModelManager.makePredicateKey(name,
                        arity,
                        context), indicators);
        } else {
            assert Utils.tellme();
            return null;
        }

    }
    
    /**
     * Written once and never cleared; reads and the single write both hold the class lock.
     */
    private static Pair<URI, DevSysInfo> cDevSysInfoCache;
    
    /** Yields the development system info, computing and caching it on
     * first use.
     * @return the global dev sys
     */
    public static DevSysInfo getDevSysInfo()
    {
    	// The lookup runs outside the lock so a slow computation does not block other callers; two
    	// threads may both compute, but only the first result is stored and both return it.
    	final Pair<URI,DevSysInfo> oldCache;
    	synchronized (PrologCore.class) {
    		oldCache = cDevSysInfoCache;
    	}
    	final Pair<URI,DevSysInfo> cache;
    	if( oldCache != null ) {
    		cache = oldCache;
    	} else {
    		// Cache miss
    		Pair<URI,DevSysInfo> tryCache = getUncachedDevSysInfoCacheEntry();
    		synchronized (PrologCore.class) {
    			if( cDevSysInfoCache == null ) {
    				// The cache is written to just once.
    				cDevSysInfoCache = tryCache;
    				cache = cDevSysInfoCache;
    			} else {
    				// Another thread raced us into putting into the cache.
    				cache = cDevSysInfoCache;
    			}
    		}
    		assert cache != null;
    	}
    	final DevSysInfo devSysInfo = cache.getB();
    	assert Utils.invariant(devSysInfo != null);
    	return devSysInfo;
    }

}
