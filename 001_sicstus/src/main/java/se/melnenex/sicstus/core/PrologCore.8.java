package se.melnenex.sicstus.core;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

import se.melnenex.sicstus.core.model.DCGExpanderVisitor;
import se.melnenex.sicstus.core.model.IKeyedPredicateInfo;
import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.VariableNameGenerator;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.preferences.IVMInstall;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * Holds various common SICStus-specific structures.
 *
 */

public final class PrologCore {

    /**
     * Scope descriptor returned for iterators that are not specifically handled.
     */
    public static final int[]    DO_ITERATOR_UNHANDLED_SCOPE;

    /**
     * Scope descriptor returned for terms that cannot be iterators.
     */
    public static final int[]    DO_ITERATOR_MALFORMED_SCOPE;

    /**
     * Scope descriptor for param iterators.
     */
    public static final int[]    DO_ITERATOR_PARAM_SCOPE;

    private static final int[]   DO_ITERATOR_COUNT_SCOPE;
    
    private static final int[]   DO_ITERATOR_FOR_SCOPE;

    private static final int[]   DO_ITERATOR_FOREACHARG3_SCOPE;

    private static final int[]   DO_ITERATOR_FOREACHARG2_SCOPE;

    private static final int[]   DO_ITERATOR_FOREACH_SCOPE;
    
    private static final int[]   DO_ITERATOR_FROMTO_SCOPE;
    
    
    public static final class DevSysInfo {

        private final Map<IQualifiedFunctorReference, IQualifiedFunctorReference>       iBipsMap;

        private final Set<IName>                                                        iBipsNames;

        private final Map<IQualifiedFunctorReference, IQualifiedFunctorReference>       autoImportsMap;

        private final Map<IQualifiedFunctorReference, MetaInfo[]>                       iMetaInfos;

        private final Set<IQualifiedFunctorReference>                                   autoImportsSet;

        private final Set<IQualifiedFunctorReference>                                   inlinedBips;

        private final Set<IName>                                                        predefinesModules;

        private final Map<IQualifiedFunctorReference, ModeDet[]>                               determinismInfos;

        private final Map<IQualifiedFunctorReference, ITerm[]>                               iTypeInfos;

        private final Set<IQualifiedFunctorReference>                              iHookInfos;

        private final Set<IName>                                                   iHookNames;
        
        private final Map<IQualifiedFunctorReference, IName[]>                               iAttributeInfos;
        
        private final Set<IName>                                                   iAttributeNames;

        private final int[] iVersionInfo;

        private final Set<IName>									  iPossiblyMeta;


        private static final IKeyedPredicateInfo[]	NO_IKEYED_PRED_INFO = new IKeyedPredicateInfo[0];


        private DevSysInfo(Set<IQualifiedFunctorReference> iBips,
                           Map<IQualifiedFunctorReference, IQualifiedFunctorReference> autoImportIBips,
                           Map<IQualifiedFunctorReference, MetaInfo[]> iMetaInfos,
                           Set<IQualifiedFunctorReference> inlinedBips,
                           Map<IQualifiedFunctorReference, ModeDet[]> determinismInfos,
                           Map<IQualifiedFunctorReference, ITerm[]> iTypeInfos,
                           Set<IQualifiedFunctorReference> iHookInfos,
                           Map<IQualifiedFunctorReference, IName[]> iAttributeInfos,
                           int[] iVersionInfo) {
            // Delegates with null as the first argument, leaving that field unset.
            this(null, iBips, autoImportIBips, iMetaInfos, inlinedBips, determinismInfos, iTypeInfos, iHookInfos, iAttributeInfos, iVersionInfo);
        }

    }




    /**
     * Pairs the devsys_info URI with the info loaded from it. Reads and writes go through the
     * PrologCore.class lock.
     */
    private static Pair<URI, DevSysInfo>  cDevSysInfoCache = null;

    private static final ListenerList<IDevSysInfoListener> cDevSysInfoChangedListeners;


    public static void addElementChangedListener(IDevSysInfoListener listener) {
        cDevSysInfoChangedListeners.add(listener);
    }

    public static void removeElementChangedListener(IDevSysInfoListener listener) {
        cDevSysInfoChangedListeners.remove(listener);
    }

    /**
     * Listeners run synchronously on the thread that detected the change.
     */
    private static final void fireDevSysInfoChanged() {
        for (IDevSysInfoListener devSysInfoListener : cDevSysInfoChangedListeners) {
            devSysInfoListener.devSysInfoChanged();
        }
    }


    private static URI getDevSysInfoURI() {
        // Registers for VM changes on every lookup, so a later change of the default VM can
        // refresh the cached info.
        Plugin.getDefault().addVerifiedDefaultVMChangedListener(VERIFIED_VM_CHANGE_LISTENER);

        IVMInstall verifiedDefaultVM =  Plugin.getDefault().getVerifiedDefaultVM();
        if (verifiedDefaultVM != null) {
            File libDir = verifiedDefaultVM.getLibraryDir();
            if (libDir != null) {
                return getDevSysInfoURI(Name.makeName(libDir.getAbsolutePath()));
            }
        }
        return null;
    }


    // This is the URI of the 'doc' directory next to the library directory
    public static URI getDevsysDocURI() {
        Plugin.getDefault().addVerifiedDefaultVMChangedListener(VERIFIED_VM_CHANGE_LISTENER);

        IVMInstall verifiedDefaultVM =  Plugin.getDefault().getVerifiedDefaultVM();
        if (verifiedDefaultVM != null) {
            File libDir = verifiedDefaultVM.getLibraryDir();
            if (libDir != null) {
                File parent = libDir.getParentFile();
                if (parent != null) {
                    File docDir = new File(parent, "doc");
                    return docDir.toURI();
                }
            }
        }
        return null;
    }

    private static final Plugin.IVerifiedVMsChangedListener VERIFIED_VM_CHANGE_LISTENER;

    /**
     * Runs when the verified default VM changes. If nothing has been cached yet, there is nothing
     * to refresh, and the next lookup builds the entry anyway.
     */
    private static void devSysInfoURIVMChanged() {
        final Pair<URI, DevSysInfo> myCache;
        synchronized(PrologCore.class) {
            myCache = cDevSysInfoCache;
        }
        final boolean didChange;
        if (myCache == null) {
            // nothing cached
            assert Utils.tellme();
            didChange = false;
        } else {
            // The new entry is built outside the lock, so a slow load does not block other readers
            // of cDevSysInfoCache.
            final Pair<URI, DevSysInfo> newCache = getUncachedDevSysInfoCacheEntry();
            final URI myURI = myCache.getA();
            final URI newURI = newCache.getA();
            // Entries are compared by URI only. A VM change that keeps the same devsys_info
            // location does not replace the cache or notify listeners.
            if (!Utils.eq(myURI, newURI)) {
                // changed
                synchronized(PrologCore.class)
                {
                    // This is a compare-and-set. The cache is replaced only if it still holds the
                    // entry read earlier. If another thread already swapped it, this call neither
                    // overwrites that entry nor fires a second notification.
                    if (cDevSysInfoCache == myCache) {
                        cDevSysInfoCache = newCache;
                        didChange = true;
                    } else {
                        // someone else have done it for us
                        assert Utils.tellme();
                        didChange = false;
                    }
                }
                assert Utils.happens();
            } else {
                // not changed
                assert Utils.happens();
                didChange = false;
            }
        }
        // Listeners are notified after the lock is released, and only when this call actually
        // installed a new entry.
        if (didChange) {
            fireDevSysInfoChanged();
        }
    }

    /**
     * The doc URI is not cached here. Any VM change simply drops the cached VM docs.
     */
    private static void devsysDocURIVMChanged() {
        clearCachedVMDocs();
    }

    public static URI getDevSysInfoURI(IName libPath) {
        final String libPathStr = libPath.toString();
        URI devSysInfoURI = null;
        if (libPathStr != null) {
                // The location is the library directory plus "devsys_info". For example, a library
                // directory of /x/lib gives /x/lib/devsys_info.
                final IPath vmDevPath = new Path(libPathStr).addTrailingSeparator().append("devsys_info");
                assert vmDevPath.isAbsolute();
                try {
                    devSysInfoURI = URIUtil.toURI(vmDevPath);
                    assert devSysInfoURI.isAbsolute();
                    // A relative URI is never returned. The caller gets null instead.
                    if (!devSysInfoURI.isAbsolute()) {
                        devSysInfoURI = null;
                    }
                } catch (Exception e) {
                    PluginLog.logError(e);
                }
        }
        return devSysInfoURI;
    }

    /**
     * Holds the determinism information of a predicate. A simple mode has no argument specs, while
     * a PlDoc-style mode carries one spec per argument.
     */
    public abstract static class ModeDet {
        private final IQualifiedFunctorReference predRef;
        private final IName determinismInfo;
        private static final ArgSpec[] NO_ARGINFO = new ArgSpec[0];

        private static final class PlDocModeDef extends ModeDet {
            private final ArgSpec[] argSpecs;

            public PlDocModeDef(final IQualifiedFunctorReference predRef,
                                final ArgSpec[] argSpecs,
                                final IName determinismInfo) {
                super(predRef, determinismInfo);
                this.argSpecs = argSpecs;
            }

            @Override
            public ArgSpec[] getArgSpecs() {
                return argSpecs;
            }

            @Override
            public boolean isSimple() {
                return false;
            }
        }

        private static final class SimpleModeDef extends ModeDet {
            private SimpleModeDef(final IQualifiedFunctorReference predRef,
                                  final IName determinismInfo) {
                super(predRef, determinismInfo);
            }

            @Override
            public boolean isSimple() {
                return true;
            }

            @Override
            public ArgSpec[] getArgSpecs() {
                // All simple modes share one empty array instead of returning null.
                return ModeDet.NO_ARGINFO;
            }
        }

        private ModeDet(final IQualifiedFunctorReference predRef,
                       final IName determinismInfo) {
            this.predRef = predRef;
            this.determinismInfo = determinismInfo;
        }

        public IQualifiedFunctorReference getPredRef() {
            return predRef;
        }

        public IName getDeterminismInfo() {
            return determinismInfo;
        }

        public abstract boolean isSimple();

        public abstract ArgSpec[] getArgSpecs();

        public static ModeDet makeSimpleModeDet(final IQualifiedFunctorReference predRef,
                                                final IName determinismInfo) {
            return new SimpleModeDef(predRef, determinismInfo);
        }

        public static ModeDet makePlDocModeDet(final IQualifiedFunctorReference predRef,
                                               final ArgSpec[] argSpecs,
                                               final IName determinismInfo) {
            return new PlDocModeDef(predRef, argSpecs, determinismInfo);
        }

        @Override
        public String toString() {
            // At most 10 argument specs are printed, so long arities do not flood the output.
            int maxLen = 10;
            StringBuilder builder = new StringBuilder();
            builder.append("ModeDet [");
            if (predRef != null) {
                builder.append(predRef);
                builder.append(", ");
            }
            if (getArgSpecs() != null) {
                builder.append(Arrays.asList(getArgSpecs()).subList(0,
                        Math.min(getArgSpecs().length, maxLen)));
                builder.append(", ");
            }
            if (determinismInfo != null) {
                builder.append(determinismInfo);
            }
            builder.append("]");
            return builder.toString();
        }

    }

    public final static class ArgSpec {
        private final IName argName;
        /**
         * Instantiation information.
         */
        private final IName instantiation;
        /**
         * A type.
         */
        private final ITerm type;

        /**
         * The name must not be null. The instantiation and type may be null.
         */
        public ArgSpec(IName name, IName instantiation, ITerm type) {
            assert name != null;
            this.argName = name;
            this.instantiation = instantiation;
            this.type = type;

        }

        /**
         * @return the argName
         */
        public IName getArgName() {
            return argName;
        }

        /**
         * @return the instantiation
         */
        public IName getInstantiation() {
            return instantiation;
        }

        /**
         * @return the type
         */
        public ITerm getType() {
            return type;
        }

        /**
         * An argument is input only when its instantiation is exactly PLUS. A null instantiation
         * gives false.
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
            if (getArgName() != null) {
                builder.append(getArgName());
            }
            if (getType() != null) {
                builder.append(":"); builder.append(getType());
            }

            builder.append("]");
            return builder.toString();
        }
    }


    /**
     * Maps an iterator functor to its scope descriptor. The last entry equals the arity, or the
     * descriptor is a single negative entry. Arity 0 is treated as malformed, and any other
     * unknown functor as unhandled.
     */
    public static int[] getDoIteratorScope(IName name, int arity) { 
        final int[] scopeDescriptor;
        if (arity == 4 && Name.FROMTO.equals(name)) {
            scopeDescriptor = DO_ITERATOR_FROMTO_SCOPE;
        } else if (arity == 2 && Name.FOREACH.equals(name)) {
            scopeDescriptor = DO_ITERATOR_FOREACH_SCOPE;
        } else if (arity == 2 && Name.FOREACHARG.equals(name)) {
            scopeDescriptor = DO_ITERATOR_FOREACHARG2_SCOPE;
        } else if (arity == 3 && Name.FOREACHARG.equals(name)) {
            scopeDescriptor = DO_ITERATOR_FOREACHARG3_SCOPE;
        } else if (arity == 3 && Name.FOR.equals(name)) {
            scopeDescriptor = DO_ITERATOR_FOR_SCOPE;
        } else if (arity == 3 && Name.COUNT.equals(name)) {
            scopeDescriptor = DO_ITERATOR_COUNT_SCOPE;
        } else if (arity == 1 && Name.PARAM.equals(name)) {
            scopeDescriptor = DO_ITERATOR_PARAM_SCOPE;
        } else if (Name.PARAM.equals(name)) {
            /* param with any other arity */
            scopeDescriptor = DO_ITERATOR_PARAM_SCOPE;
        } else if (arity > 0) {
            /* Unknown iterators are treated as unhandled */
            assert Utils.invariant(name != null);
            /* 
             * Only iterators known to be unsupported are expected here */
            assert Name.FROMUPTO.equals(name) && arity == 3 ||
                    Name.FULL_STOP.equals(name) && arity == 2 ||
                    Utils.happens();
            scopeDescriptor = DO_ITERATOR_UNHANDLED_SCOPE;
        } else {
            /* cannot be an iterator, malformed */
            scopeDescriptor = DO_ITERATOR_MALFORMED_SCOPE;
        }
        /* The last entry is the arity, or a single negative entry is used */
        assert scopeDescriptor.length > 0 && (scopeDescriptor[scopeDescriptor.length-1] == arity || scopeDescriptor.length == 1 && scopeDescriptor[0] < 0);
        return scopeDescriptor;
    }
    
    
    /** Checks if given list of iterators are valid 
    */
    public static boolean isValidDoIterators(ITerm it)
    {
        // Walks a comma list of iterators. A nested comma on the left is rotated right, so
        // ((a,b),c) becomes (a,(b,c)), and every iterator is then checked one by one.
        while ((Term.isCompound(it, Name.COMMA, 2))) {
            ITerm iterator = it.getArg(0);
            if (Term.isCompound(iterator, Name.COMMA, 2)) {
                // Right-normalize them.
                it = CallableTerm.create(Name.COMMA, iterator.getArg(0), CallableTerm.create(Name.COMMA, iterator.getArg(1), it.getArg(1)));
            } else if (!Term.isCallable(iterator) || PrologCore.getDoIteratorScope(iterator.getName(), iterator.getArity())[0] < -1) {
                return false;
            } else {
                it = it.getArg(1);
            }
        }
        // The last element of the list is never a comma pair, so it is checked here. A
        // non-callable term, such as a variable, makes the list invalid.
        return Term.isCallable(it) && PrologCore.getDoIteratorScope(it.getName(), it.getArity())[0] >= -1;
    }
    


    public static interface IDevSysInfoListener {

        void devSysInfoChanged();

    }


    /**
     * Returns null when cls is not a DCG rule. Otherwise the clause is walked with a visitor that
     * builds the expanded clause.
     */
    public static PrePostOrderPrologTextTermVisitor.TermExpansion expandDCG(ITerm cls,
            PrologLoadUnitModel model, IName module) {
        if (!isDCGRule(cls)) {
            return null;
        }
        // The two state variables get names not already used in the clause, so the expansion
        // cannot capture a user variable. s0 is generated first, then s.
        VariableNameGenerator gen = new VariableNameGenerator(Term.variableNames(cls));
        IName s0 = gen.generateName();
        IName s = gen.generateName();
        final DCGExpanderVisitor vis = new DCGExpanderVisitor(gen, s0, s);

        PrePostOrderPrologTextTermVisitor v = new PrePostOrderPrologTextTermVisitor(model, cls, vis) {

            @Override
            protected IProgressMonitor getProgressMonitor() {
                // A fresh null monitor is used, so the expansion reports no progress and cannot be
                // cancelled.
                return new NullProgressMonitor();
            }

        };
        v.process(module);
        PrePostOrderPrologTextTermVisitor.TermExpansion expansion = vis.getExpansion();
        return expansion;
    }
 
    /**
     * Module qualifiers of the form M:Rule are stepped through before the check.
     */
    public static boolean isDCGRule(ITerm t)
    {
        ITerm t2 = t;
        while (Term.isCompound(t2, Name.COLON, 2)) {
            t2 = t2.getArg(1);
        }
        return Term.isCompound(t, Name.MINUS_MINUS_GT, 2);
    }
    
    

    // A binary term whose name is a finite domain clause neck
    public static boolean isFiniteDomainClause(ITerm t)
    {
        ITerm t2 = t;
        while (Term.isCompound(t2, Name.COLON, 2)) {
            t2 = t2.getArg(1);
        }
        // Only binary terms qualify, and their name must be a finite domain clause neck.
        if (Term.isCompound(t,2) && PrologCore.isFiniteDomainClauseNeckName(t.getName())) {
            return true;
        } else {
            return false;
        }
    }
    


    /**
     * Maps workspace paths to files. Any post-change resource event empties the whole map, so
     * entries never outlive a workspace change. nCalls and nHits count lookups and hits.
     */
    static class PathFileCache {

        private final Map<IPath, IFile> map = new HashMap<IPath, IFile>();

        long nCalls = 0;

        long nHits = 0;

        private IResourceChangeListener resourceChangeListener = new IResourceChangeListener() {

                @Override
                public void resourceChanged(IResourceChangeEvent event) {
                    clearMap();
                }
        };

        public PathFileCache() {
        }

        /**
         * Each init must be matched by deinit, or the listener stays registered with the
         * workspace.
         */
        void init() {
            ResourcesPlugin.getWorkspace().addResourceChangeListener(
                    resourceChangeListener, IResourceChangeEvent.POST_CHANGE);
         }

        void deinit() {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
        }

        protected void clearMap() {
            synchronized(this) {
                 this.map.clear();
            }
        }
        
        /**
         * A null result means a miss. The counters are updated under the same lock as the lookup.
         */
        public IFile get(IPath path) {
            synchronized (this) {
                ++this.nCalls;
                IFile file = this.map.get(path);
                if (file != null) {
                    ++this.nHits;
                }
                return file;
            }
        }

        /**
         * Null paths and null files are not allowed. A null value would look the same as a miss in
         * get.
         */
        public void put(IPath path, IFile file) {
            assert path != null;
            assert file != null;
            synchronized (this) {
                this.map.put(path, file);
            }
        }
    }

}
