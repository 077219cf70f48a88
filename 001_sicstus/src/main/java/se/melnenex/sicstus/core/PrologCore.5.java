package se.melnenex.sicstus.core;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PlatformObject;
import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.MetaPredicateIndicator;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public final class PrologCore {

    private static final CallableTerm TERM_ATOM;

    /**
     * Describes one argument of a mode declaration: its name (required), its instantiation marker
     * such as "+" (optional) and its type term (optional).
     */
    public final static class ArgSpec {

        private final IName argName; // must be non-null

        private final ITerm  type; // may be null

        private final IName instantiation; // may be null

        public ArgSpec(IName argName, IName instantiation, ITerm type) {
            assert(argName != null);
            this.argName = argName;
            this.instantiation = instantiation;
            this.type = type;
        }

        public IName getArgName() {
            return argName;
        }

        public IName getInstantiation() {
            return instantiation;
        }

        public ITerm getType() {
            return type;
        }

        /**
         * An argument counts as input only when its instantiation is exactly the "+" marker; a
         * missing marker (null) is not input.
         */
        public boolean isInput() {
            return Name.PLUS.equals(getInstantiation());
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("ArgSpec [");
            if (getInstantiation() != null) {
                builder.append(getInstantiation());
            }
            // argName is never null after construction, so this guard only matters if the
            // constructor's assertion is disabled and a null is passed.
            if (getArgName() != null) {
                builder.append(getArgName());
            }
            if (getType() != null) {
                builder.append(":");
                builder.append(getType());
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Returns o adapted to clazz, or null when no adapter exists. Because useAdapters is fixed to
     * true, only the Adapters.adapt branch ever runs, and everything after that branch is
     * unreachable.
     */
    public static <T> T adaptTo(Object o, Class<T> clazz) {
        Object tmp = null;

        boolean useAdapters = true;

        if (useAdapters) {
            tmp = Adapters.adapt(o, clazz);
            if (tmp != null) {
                return (T) tmp;
            }
            return null;
        }

        if (o == null) return null;

        if (clazz.isInstance(o))
            return (T) o;

        if (tmp == null && o instanceof IAdaptable) {
            tmp = ((IAdaptable) o).getAdapter(clazz);
            assert tmp == null || clazz.isInstance(tmp);
        }

        if (tmp == null) {
            if (o instanceof PlatformObject) {
                // PlatformObject.getAdapter already consults the adapter manager, so a null result
                // here means the manager has no adapter either and asking it again would repeat
                // the lookup.
                tmp = null; // adapter will already be set by *previous* PlatformObject.getAdapter implementation
            } else {
                tmp = Platform.getAdapterManager().getAdapter(o, clazz);
                assert tmp == null || clazz.isInstance(tmp);
            }
        }

        assert tmp == null || clazz.isInstance(tmp);

        return (T) tmp;
    }

    /**
     * Reads the file at uri as UTF-8. Returns null when no parser can be created or when the file
     * declares no module exports.
     */
    public static DevSysInfo readDevSysInfo(URI uri,
                                            DevSysInfo defaultsFrom)
    {
        Parser parser = parser(uri, "UTF-8"); //$NON-NLS-1$
        if (parser != null) {
            return readDevSysInfo(parser, defaultsFrom);
        }

        return null;
    }

    /**
     * Parses the given text with no defaults to fall back on. Returns null under the same
     * conditions as the URI variant.
     */
    public static DevSysInfo readDevSysInfo(String text)
    {
        Parser parser = parser(text);
        if (parser != null) {
            return readDevSysInfo(parser, null);
        }

        return null;
    }

    /**
     * Builds the development system description from a sequence of directives. The directives are
     * module/2,3, meta_predicate/1, inlined bip/1, version/3+ and "Target is Attribute"
     * annotations. Every declaration after the first is attributed to the module most recently
     * declared with module/2,3, so the order of terms in the input matters.
     */
    private static DevSysInfo readDevSysInfo(Parser parser,
                                             DevSysInfo defaultsFrom)
    {
        final Set<IQualifiedFunctorReference> bips = new HashSet<IQualifiedFunctorReference>();
        final Map<IQualifiedFunctorReference, IQualifiedFunctorReference> autoImports = new HashMap<IQualifiedFunctorReference, IQualifiedFunctorReference>();
        final Map<IQualifiedFunctorReference, MetaInfo[]> metaInfos = new HashMap<IQualifiedFunctorReference, MetaInfo[]>();
        final Set<IQualifiedFunctorReference> inlinedBips = new HashSet<IQualifiedFunctorReference>();
        final Map<IQualifiedFunctorReference, ModeDet[]> determinismInfos = new HashMap<IQualifiedFunctorReference, ModeDet[]>();
        final Map<IQualifiedFunctorReference, ITerm[]> typeInfos = new HashMap<IQualifiedFunctorReference, ITerm[]>();
        final Set<IQualifiedFunctorReference> hookInfos = new HashSet<IQualifiedFunctorReference>();
        final Map<IQualifiedFunctorReference, IName[]> attributeInfos = new HashMap<IQualifiedFunctorReference, IName[]>();
        // Set only by a version directive whose major part is positive and whose minor and
        // revision parts are non-negative. When several such directives appear, the last one wins.
        int[] versionInfo = null; // major, minor, revision

        if (parser != null) {
            IName lastDeclaredModule = null;

            Term term;
            termLoop: while( (term = parser.nextTerm(false) ) != null )
            {
                PrologLoadUnitModelManager.Parts parts = PrologLoadUnitModelManager.getModule(term, null);
                if (parts != null) {
                    term = parts.getTerm();
                    // FILL: at this point we know the "surrounding" module of this term
                    // we should check "term" for type annotations.
                } else {
                    assert(Utils.unexpected());
                    continue termLoop;
                }

                // Only directives of the form ":- Body" are processed; plain clauses and facts are
                // skipped.
                if (term == null || !term.isCompound(Name.COLON_MINUS, 1)) {
                    assert(Utils.happens());
                    continue termLoop;
                }

                term = term.getArg(0);
                // The export list has to be a proper list. If it is not, lastDeclaredModule stays
                // unchanged, so later declarations keep going to the previous module.
                if (term.isCompound(Name.MODULE)
                        && (term.getArity() == 2 || term.getArity() == 3)
                        && term.getArg(0).isAtom())
                {
                    IName moduleName = term.getArg(0).getName();

                    List<Term> exports = Term.asList(term.getArg(1));
                    if (exports != null) {
                        List<IQualifiedFunctorReference> modulePredicates = parsePredicateIndicators(exports, moduleName, term, null, false, null);
                        lastDeclaredModule = moduleName;
                        bips.addAll(modulePredicates);

                        // Exports of module prolog are auto-imported. Each one is keyed by a
                        // module-less name/arity template, which lets an unqualified call be
                        // resolved to the prolog version.
                        if (Name.PROLOG.equals(lastDeclaredModule)) {
                            for (IQualifiedFunctorReference ref : modulePredicates) {
                                IQualifiedFunctorReference template = PrologLoadUnitModelManager.makePredicateKey(ref.getName(), ref.getArity(), null);
                                assert(Utils.expect(ref.getModule() == Name.PROLOG));
                                autoImports.put(template, ref);
                            }
                        }
                    }
                } else if (term.isCompound(Name.META_PREDICATE, 1)) {
                        // meta_predicate, inlined bip and "is" directives are ignored until some
                        // module has been declared, because they need a module to qualify their
                        // predicates with.
                        if (lastDeclaredModule != null) {
                            List<Term> piList = Term.asList(term.getArg(0), true, true, false);
                            if (piList != null) {
                                List<MetaPredicateIndicator> predIndicators = parseMetaPredicateIndicators(piList, lastDeclaredModule);
                                if (predIndicators != null) {
                                        for (MetaPredicateIndicator mpi : predIndicators) {
                                            IQualifiedFunctorReference predRef = mpi.getPredRef();
                                            MetaInfo[] indicator = mpi.getArgIndicators();

                                            // mark the meta first argument of phrase/2,3 as a DCG body
                                            if (Name.PHRASE.equals(predRef.getName())) {
                                                int arity = predRef.getArity();
                                                if ((arity == 2 || arity == 3) && Name.PROLOG.equals(predRef.getModule())
                                                        && indicator.length == arity
                                                        && indicator[0].isMeta())
                                                {
                                                    // The indicator array is cloned before it is
                                                    // changed, so the array returned by the parser is
                                                    // never modified in place. For phrase/2 or phrase/3
                                                    // in prolog, whose first argument is meta, that
                                                    // first argument is turned into a DCG body.
                                                    if (!indicator[0].isPhrase()) {
                                                        indicator = indicator.clone();
                                                        indicator[0] = MetaInfo.DCG_PHRASE;
                                                    } else {
                                                        assert(Utils.happens());
                                                    }
                                                }
                                            }

                                            assert(predRef.getModule() == lastDeclaredModule);
                                            assert(Utils.expect(!metaInfos.containsKey(predRef)
                                                    || Arrays.equals(metaInfos.get(predRef), indicator)));

                                            // A later declaration for the same predicate
                                            // overwrites the earlier one. In debug builds the
                                            // assertion expects both to be equal.
                                            metaInfos.put(predRef, indicator);
                                        }
                                }
                            }
                        }
                    } else if (term.isCompound(Name.INLINED_BIP, 1)) {
                        if (lastDeclaredModule != null) {
                            List<Term> inlineRefs = Term.asList(term.getArg(0), true);
                            if (inlineRefs != null) {
                                List<IQualifiedFunctorReference> refs = parsePredicateIndicators(inlineRefs, lastDeclaredModule, term, null, false, null);
                                if (refs != null) {
                                    inlinedBips.addAll(refs);
                                } else {
                                    assert(Utils.unexpected());
                                }
                            } else {
                                assert(Utils.unexpected());
                            }
                        }
                    } else if (term.isCompound(Name.VERSION) && term.getArity() >= 3) {
                        int major = Term.intValue(term.getArg(0), -1);
                        int minor = Term.intValue(term.getArg(1), -1);
                        int revision = Term.intValue(term.getArg(2), -1);

                        // major must be greater than 0, while minor and revision may be 0. A
                        // missing or non-integer part reads as -1 and is rejected. For example,
                        // version(4,9,0) gives {4,9,0}, and version(0,1,2) is ignored.
                        if (major > 0 && minor >= 0 && revision >= 0) {
                            versionInfo = new int[] { major, minor, revision };
                        } else {
                            assert(Utils.unexpected());
                        }
                    } else if (term.isCompound(Name.IS, 2)) {
                        if (lastDeclaredModule != null) {
                            // These handlers are tried in a fixed order, and the first one that
                            // accepts the directive stops the chain. Determinism attributes are
                            // checked before hook, deprecated, not_steadfast and pseudo-meta
                            // attributes, so a target matching more than one of them is recorded
                            // only once.
                            boolean handled = false;

                            if (!handled) {
                                handled = processDeterminacyAttributeDirective(term.getArg(0),
                                                                               term.getArg(1),
                                                                               term,
                                                                               lastDeclaredModule,
                                                                               determinismInfos,
                                                                               typeInfos);
                            }
                            if (!handled) {
                                handled = processHookAttributeDirective(term.getArg(0),
                                                                        term.getArg(1),
                                                                        term,
                                                                        lastDeclaredModule,
                                                                        hookInfos);
                                assert(!handled || Utils.noop());
                            }

                            if (!handled) {
                                handled = processAnnotatioAttributeDirective(Name.DEPRECATED, term.getArg(0), term.getArg(1), term, lastDeclaredModule, attributeInfos);
                            }

                            if (!handled) {
                                handled = processAnnotatioAttributeDirective(Name.NOT_STEADFAST, term.getArg(0), term.getArg(1), term, lastDeclaredModule, attributeInfos);
                            }

                            if (!handled) {
                                handled = processPseudoMetaAttributeDirective(term.getArg(0),
                                                                              term.getArg(1),
                                                                              term,
                                                                              lastDeclaredModule,
                                                                              metaInfos);
                            }

                            if (!handled) {
                                // documented_as annotations are accepted but not stored. They only
                                // stop the assertion below from reporting an unhandled directive.
                                if (Term.isCompound(term.getArg(1), Name.DOCUMENTED_AS, 1)) {
                                    handled = true;
                                    // nothing to do: SICStus documentation declaration
                                }
                            }

                            assert(Utils.expect(handled));
                        } else {
                            assert(Utils.unexpected());
                        }
                    }
                }

        }

        // An input that exports nothing counts as not a development system description, and null
        // is returned even if other directives were read.
        if (bips.size() > 0) {
            if (defaultsFrom == null) {
                return new DevSysInfo(bips, autoImports, metaInfos, inlinedBips, determinismInfos, typeInfos, hookInfos, attributeInfos, versionInfo);
            } else {
                // The presence of type info for prolog:>/2 is the signal that the arithmetic
                // comparison and is/2 types were declared. When it is absent, each of those
                // predicates that still has no types takes its types from defaultsFrom, and types
                // declared in this input are never overwritten.
                if (typeInfos.get(PrologLoadUnitModelManager.makePredicateKey(Name.GT, 2, Name.PROLOG)) == null) {
                    // Type info for the arithmetic predicates is missing; inherit it from defaultsFrom.
                    IQualifiedFunctorReference[] ARITHMETIC_PREDICATE_KEYS = { PrologLoadUnitModelManager.makePredicateKey(Name.LT, 2, Name.PROLOG), PrologLoadUnitModelManager.makePredicateKey(Name.EQUAL_LT, 2, Name.PROLOG), PrologLoadUnitModelManager.makePredicateKey(Name.GT, 2, Name.PROLOG),
                                    PrologLoadUnitModelManager.makePredicateKey(Name.GT_EQUAL, 2, Name.PROLOG), PrologLoadUnitModelManager.makePredicateKey(Name.EQUAL_COLON_EQUAL, 2, Name.PROLOG),
                                    PrologLoadUnitModelManager.makePredicateKey(Name.EQUAL_BACKSLASH_EQUAL, 2, Name.PROLOG),
                                    PrologLoadUnitModelManager.makePredicateKey(Name.IS, 2, Name.PROLOG) };
                    for (IQualifiedFunctorReference ref : ARITHMETIC_PREDICATE_KEYS) {
                        ITerm[] oldTypes = typeInfos.get(ref);
                        if (oldTypes == null) {
                            ITerm[] legacyTypes = defaultsFrom.getTypeInfos().get(ref);
                            if (legacyTypes != null) {
                                typeInfos.put(ref, legacyTypes);
                            }
                        } else {
                            assert (Utils.noop());
                        }
                    }
                }

                return defaultsFrom.make(bips, autoImports, metaInfos, inlinedBips, determinismInfos, typeInfos, hookInfos, attributeInfos, versionInfo);
            }
        } else {
            return null;
        }
    }

    /**
     * Handles "Target is hook". Returns false when the attribute is not the hook atom, so the
     * caller can try the next handler. It also returns false when the target cannot be read as a
     * hook reference.
     */
    public static boolean processHookAttributeDirective(Term target,
                                                        Term attribute,
                                                        Term rawTerm,
                                                        IName moduleContext,
                                                        Set<IQualifiedFunctorReference> hookInfos)
    {
        if (Term.getAtomName(attribute) != Name.HOOK) {
            return false;
        }

        final IQualifiedFunctorReference hookReference;
        hookReference = parseHookReference(target, moduleContext);
        if (hookReference != null) {
            hookInfos.add(hookReference);
            return true;
        } else {
            assert(Utils.unexpected());
            return false;
        }
    }

    /**
     * Handles "Target is Annotation" for the given annotation atom. Target is either a possibly
     * module-qualified Name/Arity with an integer arity, or a hook reference. The annotation name
     * is added to the predicate's existing list of annotations.
     */
    public static boolean processAnnotatioAttributeDirective(IName annotationName,
                                                             Term target,
                                                             Term attribute,
                                                             Term rawTerm,
                                                             IName moduleContext,
                                                             Map<IQualifiedFunctorReference, IName[]> annotationInfos)
    {
        IQualifiedFunctorReference ref;

        Term arg0 = target;
        if (Term.getAtomName(attribute) != annotationName) {
            return false;
        }

        PrologLoadUnitModelManager.Parts headParts = PrologLoadUnitModelManager.getModule(arg0, moduleContext);
        ref = null;
        if (headParts != null) {
            Term head = headParts.getTerm();
            IName module = headParts.getModule();

            // The arity has to be an integer. For example, foo/N with a variable N is rejected
            // here and ends up as unexpected.
            if (head != null && head.isCompound(Name.SLASH, 2) && Term.isInteger(head.getArg(1))) {
                List<IQualifiedFunctorReference> refs = parsePredicateIndicators(Collections.singletonList(head), module, rawTerm, null, false, null);
                if (refs != null) {
                    assert(Utils.expect(refs.size() == 1));
                    ref = refs.get(0);
                }
            }
        } else {
            ref = parseHookReference(arg0, moduleContext);
        }

        if (ref != null) {
            adjoin(IName.class, ref, annotationName, annotationInfos);
            return true;
        } else {
            assert(Utils.unexpected());
            return false;
        }
    }

    /**
     * Handles "Target is Det". Target can be a Name/Arity indicator or hook reference, which
     * records a plain determinism. It can also be a mode head such as foo(+A:integer, -B), which
     * records per-argument modes and, when at least one argument is typed, type info.
     */
    public static boolean processDeterminacyAttributeDirective(Term target,
                                                               Term attribute,
                                                               Term rawTerm,
                                                               IName module_,
                                                               Map<IQualifiedFunctorReference, ModeDet[]> determinismInfos,
                                                               Map<IQualifiedFunctorReference, ITerm[]> typeInfos)
    {
        Term arg0 = target;
        IName determinismInfo = parseDeterminism(attribute);
        if (determinismInfo == null) {
            return false;
        }

        PrologLoadUnitModelManager.Parts headParts = PrologLoadUnitModelManager.getModule(arg0, module_);
        Term head;
        IName module;
        IQualifiedFunctorReference hookReference = null;
        if (headParts != null) {
            head = headParts.getTerm();
            module = headParts.getModule();
        } else {
            hookReference = parseHookReference(arg0, module_);
            head = arg0;
            module = module_;
        }

        if (head != null) {
            // Hook references are tried first. They are only looked for when getModule could not
            // split off a module.
            if (hookReference != null || (Term.isCompound(head, Name.SLASH, 2) && head.getArg(1) != null && head.getArg(1).isInteger()))
            {
                IQualifiedFunctorReference ref = hookReference;
                if (ref == null) {
                    List<IQualifiedFunctorReference> refs = parsePredicateIndicators(Collections.singletonList(head), module, rawTerm, null, false, null);
                    ref = refs != null ? refs.get(0) : null;
                }

                if (ref != null) {
                    ModeDet modeDet = ModeDet.makeSimpleModeDet(ref, determinismInfo);
                    adjoin(ref, modeDet, determinismInfos);
                    return true;
                } else {
                    assert(Utils.unexpected());
                }
            } else if (head.isCallable()) {
                boolean isDCG;
                Term headSpec;
                if (head.isCompound(Name.SLASHSLASH, 1)) {
                    isDCG = true;
                    headSpec = head.getArg(0);
                } else {
                    isDCG = false;
                    headSpec = head;
                }
                int specArity = headSpec.getArity();
                // A DCG mode head //(Head) describes a nonterminal, and the predicate takes two
                // more hidden list arguments. For example, //(digits(-L)) is keyed as digits/3.
                int arity = specArity + (isDCG ? 2 : 0);
                ArgSpec[] argSpecs = new ArgSpec[specArity];
                ITerm[] typeSpecs = null;

                // i is advanced only on success. A single argument spec that cannot be read throws
                // away the whole mode declaration.
                for (int i=0; i<specArity;) {
                    Term argSpecTerm = headSpec.getArg(i);
                    ArgSpec argSpec = parseModeDefArgSpec(argSpecTerm);
                    if (argSpec != null) {
                        argSpecs[i] = argSpec;
                        if (Term.isCompound(argSpecTerm, Name.COLON, 2)
                                && Term.isCallable(argSpecTerm.getArg(1))) {
                            assert(Utils.noop());
                            // Created lazily, so a head with no typed argument stores no type info
                            // at all. Untyped positions in a partly typed head default to
                            // TERM_ATOM. For example, foo(+A:integer, -B) gives types {integer,
                            // TERM_ATOM}.
                            if (typeSpecs == null) {
                                typeSpecs = new ITerm[specArity];
                                Arrays.fill(typeSpecs, TERM_ATOM);
                            }
                            assert(Utils.expect(argSpecTerm.getArg(1) == argSpec.getType()));
                            typeSpecs[i] = argSpecTerm.getArg(1);
                        }
                        ++i;
                    } else {
                        assert(Utils.unexpected());
                        argSpecs = null;
                        break;
                    }
                }

                if (argSpecs != null) {
                    IQualifiedFunctorReference ref = PrologLoadUnitModelManager.makePredicateKey(headSpec.getName(),
                                                                                                 arity,
                                                                                                 module);

                    ModeDet modeDef = ModeDet.makePlDocModeDet(ref, argSpecs, determinismInfo);
                    adjoin(ref, modeDef, determinismInfos);

                    if (typeSpecs != null) {
                        // A second typed mode declaration for the same predicate replaces the
                        // types of the first one.
                        ITerm[] oldTypeSpec = typeInfos.put(ref, typeSpecs);
                        assert(Utils.happens(oldTypeSpec == null));
                    }

                    return true;
                } else {
                    assert(Utils.unexpected());
                }
            } else {
                assert(Utils.unexpected());
            }
        }
        assert(Utils.unexpected());
        return false;
    }

    /**
     * Handles "Target is pseudo_meta_predicate". Returns false when the attribute does not match,
     * when the target is not recognized, or when parsing does not produce exactly one indicator. A
     * null metaInfos map still reports that the directive was accepted, but nothing is stored.
     */
    public static boolean processPseudoMetaAttributeDirective(Term target,
                                                              Term attribute,
                                                              Term rawTerm,
                                                              IName module_,
                                                              Map<IQualifiedFunctorReference, MetaInfo[]> metaInfos)
    {
        Term arg0 = target;

        if (Name.PSEUDO_META_PREDICATE.equals(Term.getAtomName(attribute))) {
            PrologLoadUnitModelManager.Parts headParts = PrologLoadUnitModelManager.getModule(arg0, module_);

            Term head;
            IName module;
            IQualifiedFunctorReference hookReference = null;
            if (headParts != null) {
                head = headParts.getTerm();
                module = headParts.getModule();
            } else {
                assert(Utils.unexpected());
                hookReference = parseHookReference(arg0, module_);
                if (hookReference != null) {
                    head = arg0;
                    // A hook reference carries its own module, which takes priority over the
                    // context module.
                    module = hookReference.getModule();
                } else {
                    assert(Utils.unexpected());
                    return false;
                }
            }

            if (head != null) {
                List<MetaPredicateIndicator> tmp = parsePseudoMetaPredicateIndicators(Collections.singletonList(head), module, rawTerm, null, /*model*/null);
                if (tmp != null && tmp.size() == 1) {
                    if (metaInfos != null) {
                        MetaPredicateIndicator metaPredicateIndicator = tmp.get(0);
                        assert(Utils.expect(!metaInfos.containsKey(metaPredicateIndicator.getPredRef())));
                        metaInfos.put(metaPredicateIndicator.getPredRef(), metaPredicateIndicator.getArgIndicators());
                    }
                    return true;
                }
            }
        } else {
            return false;
        }
        assert(Utils.unexpected());
        return false;
    }

}
