package se.melnenex.sicstus.core;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import se.melnenex.sicstus.core.model.IKeyedPredicateInfo;
import se.melnenex.sicstus.core.model.IModuleInfo;
import se.melnenex.sicstus.core.model.IPredicateInfo;
import se.melnenex.sicstus.core.model.KeyedPredicateInfo;
import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.PredicateInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelModule;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.utils.Utils;

public final class PrologCore
{

    /**
     * Provides access to SICStus meta-data about built-in predicates and their auto-imports.
     */
    public static final class DevSysInfo 
    {

        /**
         * Shared empty array used only to give toArray its element type.
         */
        private static final IKeyedPredicateInfo[] NO_IKEYED_PRED_INFO = new IKeyedPredicateInfo[]{};

        /**
         * bipsMap
         */
        private final Map<IQualifiedFunctorReference, IQualifiedFunctorReference> iBipsMap;
        private final Set<IName> iBipsNames;
        /**
         * autoImports
         */
        private final Map<IQualifiedFunctorReference, IQualifiedFunctorReference> autoImportsMap;

        /**
         * metaInfos
         */
        private final Map<IQualifiedFunctorReference, MetaInfo[]> iMetaInfos;


        /**
         * autoImports.values()
         */
        private final Set<IQualifiedFunctorReference> autoImportsSet;

        /**
         * inlinedBips
         */
        private final Set<IQualifiedFunctorReference> inlinedBips;
    		
        private final Set<IName> predefinesModules;
    		
        private final Map<IQualifiedFunctorReference, ModeDet[]> determinismInfos;

				
    		
        private final Map<IQualifiedFunctorReference, ITerm[]> iTypeInfos;		
				
        private final Set<IQualifiedFunctorReference> iHookInfos;
        private final Set<IName> iHookNames;	
        private final Map<IQualifiedFunctorReference, IName[]> iAttributeInfos;
        private final Set<IName> iAttributeNames;
        private final int[] iVersionInfo;

        private final Set<IName> iPossiblyMeta;

        private DevSysInfo(
            DevSysInfo defaultsFrom,
            Set<IQualifiedFunctorReference> bips,
            Map<IQualifiedFunctorReference, IQualifiedFunctorReference> autoImportsMap,
            Map<IQualifiedFunctorReference, MetaInfo[]> metaInfos,
            Set<IQualifiedFunctorReference> inlinedBips,
            Map<IQualifiedFunctorReference, ModeDet[]> determinismInfos,
            Map<IQualifiedFunctorReference, ITerm[]> typeInfos,
            Set<IQualifiedFunctorReference> hookInfos, 
            Map<IQualifiedFunctorReference, IName[]> attributeInfos,
						int[] versionInfo
        )
        {
          assert bips != null && autoImportsMap != null && metaInfos != null && inlinedBips != null;
            // A non-empty bips set, or having no defaults, builds a new bips map and module set;
            // otherwise both are shared with the defaults.
            if (!bips.isEmpty() || defaultsFrom == null) {
            	this.iBipsMap = Collections.unmodifiableMap(identityMap(bips));
            	Set<IName> bipsModules = new HashSet<>();
            	for (IQualifiedFunctorReference bip : bips)
            	{
            		IName bm = bip.getModule();
                assert Utils.expect(bm != null);
            		bipsModules.add(bm);
            	}
            	// Module user is always treated as predefined, even when no built-in lives in it.
            	bipsModules.add(Name.USER);
            	predefinesModules = Collections.unmodifiableSet(bipsModules);
            } else {
            	iBipsMap = defaultsFrom.getBipsMap();
            	predefinesModules = defaultsFrom.getPredefinedModules();
            }
            
            // Built-in names are always rebuilt from the final bips map, inherited or not, and
            // call is always added, so getBuiltinReference never rejects call/N by name.
            HashSet<IName> bipsNames = new HashSet<>(iBipsMap.size() * 2);
            for (IQualifiedFunctorReference q : iBipsMap.keySet()) {
            	bipsNames.add(q.getName());
            }
            bipsNames.add(Name.CALL);
            this.iBipsNames = Collections.unmodifiableSet(bipsNames);
            
            // An empty collection inherits the defaults without copying; otherwise the
            // given collection is copied.
            if (autoImportsMap.isEmpty() && defaultsFrom != null) {
            	this.autoImportsMap = defaultsFrom.getAutoImports();
            	this.autoImportsSet = defaultsFrom.getAutoImportsSet();
            } else {
            	this.autoImportsMap = Collections.unmodifiableMap(new HashMap<>(autoImportsMap));
            	this.autoImportsSet = Collections.unmodifiableSet(new HashSet<>(autoImportsMap.values()));
            }
            // Each auto-import must map to a distinct target; two keys sharing a value would make
            // the value set smaller than the map.
            assert this.autoImportsMap.size() == this.autoImportsSet.size();

            if (metaInfos.isEmpty() && defaultsFrom != null) {
            	this.iMetaInfos = defaultsFrom.getMetaInfos();
            } else {
            	this.iMetaInfos = Collections.unmodifiableMap(new HashMap<>(metaInfos));
            }

            Set<IName> possiblyMeta = new HashSet<IName>();
            for (Map.Entry<IQualifiedFunctorReference, MetaInfo[]> e : this.iMetaInfos.entrySet()) {
            	// Only entries that are not definitely generic add their name, so a name covers
            	// every arity that has such an entry.
            	if (!MetaInfo.isDefinitelyGeneric(e.getValue(), e.getKey().getArity())) {
            		possiblyMeta.add(e.getKey().getName());
            	} else {
                    assert Utils.unexpected();
            	}
            }
            // call is always possibly meta, so getMetaInfos can synthesize call/1..255 without a
            // stored entry.
            possiblyMeta.add(Name.CALL);
            this.iPossiblyMeta = possiblyMeta;
            
            if (inlinedBips.isEmpty() && defaultsFrom != null) {
            	this.inlinedBips = defaultsFrom.getInlinedBips();
            } else {
            	this.inlinedBips = Collections.unmodifiableSet(new HashSet<>(inlinedBips));
            }
            
            if (determinismInfos.isEmpty() && defaultsFrom != null) {
            	this.determinismInfos = defaultsFrom.getDeterminismInfos();
            } else {
            	this.determinismInfos = Collections.unmodifiableMap(new HashMap<>(determinismInfos));
            }

            if (typeInfos.isEmpty() && defaultsFrom != null) {
            	this.iTypeInfos = defaultsFrom.getTypeInfos();
            } else {
            	this.iTypeInfos = Collections.unmodifiableMap(new HashMap<>(typeInfos));
            }
            if (hookInfos.isEmpty() && defaultsFrom != null) {
              this.iHookInfos = defaultsFrom.getHookInfos();
            } else {
            	this.iHookInfos = Collections.unmodifiableSet(new HashSet<>(hookInfos));
            }
            // Hook names are derived from the final hook set, so inherited hooks also populate the
            // name set.
            HashSet<IName> names = new HashSet<>(iHookInfos.size() * 2);
            for (IQualifiedFunctorReference e : this.iHookInfos) {
            	names.add(e.getName());
            }
            this.iHookNames = Collections.unmodifiableSet(names);
            if (attributeInfos.isEmpty() && attributeInfos != null && defaultsFrom != null) {
                this.iAttributeInfos = defaultsFrom.getAttributeInfos();
            } else {
                this.iAttributeInfos = Collections.unmodifiableMap(new HashMap<>(attributeInfos));
            }
            // Attribute names are derived from the final attribute map in the same way.
            HashSet<IName> names1 = new HashSet<>(iAttributeInfos.size() * 2);
            for (IQualifiedFunctorReference q : this.iAttributeInfos.keySet()) {
            	names1.add(q.getName());
            }
            this.iAttributeNames = Collections.unmodifiableSet(names1);
						this.iVersionInfo = versionInfo;
        }

        /**
         * Maps each reference to itself so that a lookup with an equal key returns the stored
         * canonical instance.
         */
        private Map<IQualifiedFunctorReference, IQualifiedFunctorReference> identityMap(
            Set<IQualifiedFunctorReference> predRefs
        )
        {
            HashMap<IQualifiedFunctorReference, IQualifiedFunctorReference> set = new HashMap<>();
            for (IQualifiedFunctorReference predRef : predRefs) {
            	set.put(predRef, predRef);
            }
            return set;
        }

        public Map<IQualifiedFunctorReference, IQualifiedFunctorReference> getAutoImports() {
            return autoImportsMap;
        }

        private Map<IQualifiedFunctorReference, MetaInfo[]> getMetaInfos() {
            return iMetaInfos;
        }

        public Set<IQualifiedFunctorReference> getAutoImportsSet() {
            return autoImportsSet;
        }

        /**
         * Returns the meta info of predRef as declared in module prolog, or null if its
         * name is not possibly meta (see {@link #getPossiblyMeta}). For call/1..255 the
         * first argument is meta and the others are not.
         */
        public MetaInfo[] getMetaInfos(IQualifiedFunctorReference predRef) {
        	// Only names in the possibly-meta set are looked up, so a predicate whose meta info is
        	// definitely generic returns null here even if the meta map holds an entry for it.
        	if (getPossiblyMeta().contains(predRef.getName())) {
        		if (Name.CALL.equals(predRef.getName()) && predRef.getArity() >= 1 && predRef.getArity() <= 255) {
        			MetaInfo[] res = new MetaInfo[predRef.getArity()];
        			Arrays.fill(res, MetaInfo.NON_META);
        			// For call/N the goal argument takes N-1 extra arguments; call/3 gives a goal
        			// meta spec of 2 followed by two non-meta entries.
        			res[0] = MetaInfo.create(predRef.getArity()-1);
        			return res;
        		} else {
                    // Meta info is keyed by module prolog whatever module predRef names, so a
                    // built-in reached through any module shares the prolog entry.
                    IQualifiedFunctorReference prologPredRef = PrologLoadUnitModelManager.makePredicateKey(predRef.getName(), predRef.getArity(), Name.PROLOG);
        			return getMetaInfos().get(prologPredRef);
        		}
        	} else {
        		return null;
        	}
        }



        /*
         * If this predicate is a built-in (possibly auto-imported), return the version
         * of predRef that has getModule() != null. Null otherwise.
         */
        public IQualifiedFunctorReference getBuiltinReference(final IQualifiedFunctorReference predRef) {
          // The name set is a cheap filter; only names of built-ins or call reach the map lookups.
          if (iBipsNames.contains(predRef.getName())) {
            return getBuiltinReferenceSlowPath(predRef);
          } else {
            return null;
          }
        }

        private IQualifiedFunctorReference getBuiltinReferenceSlowPath(final IQualifiedFunctorReference predRef) {
        	// An exact match on name, arity and module is tried first.
        	IQualifiedFunctorReference bipsRef = getBipsMap().get(predRef);
            if (bipsRef == null) {
            	// check whether it is an auto-imported predicate.
            	IQualifiedFunctorReference genericPredRef = PrologLoadUnitModelManager.makePredicateKey(predRef.getName(), predRef.getArity(), null);
            	bipsRef = getAutoImports().get(genericPredRef);
            }
            if (bipsRef == null && Name.CALL.equals(predRef.getName())) { // call/1..255 are taken from module prolog
              // Arities outside 1..255 give null, so call/0 or call/256 are not built-ins here.
              if (predRef.getArity() >= 1 && predRef.getArity() <= 255) {
            	bipsRef = PrologLoadUnitModelManager.makePredicateKey(predRef.getName(), predRef.getArity(), Name.PROLOG);
              }
            }
            return bipsRef;
        }

        /**
         * Each bucket is copied into a new list so callers can change the result without touching
         * the shared cache.
         */
        public Map<IName, List<IKeyedPredicateInfo> > getBipsInfos() {
            // Returns a mutable copy of the cached template.
            Map<IName, IKeyedPredicateInfo[]> template = getBipsInfosTemplate();
            Map<IName, List<IKeyedPredicateInfo>> map = new HashMap<>(template.size()*2);
            for (Map.Entry<IName, IKeyedPredicateInfo[]> e : template.entrySet()) {
            	map.put(e.getKey(), new ArrayList<>(Arrays.asList(e.getValue())));
            }
            return map;
        }
        
        /**
         * Returns the first built-in info matching the name, arity and module of predRef.
         */
        public IPredicateInfo getBipsInfo(IQualifiedFunctorReference predRef) {
            assert Utils.invariant(predRef != null);
        	IName name = predRef.getName();
        	int arity = predRef.getArity();
        	IName module = predRef.getModule();
        	return getBipsInfo(name, arity, module);
        }
        
        /**
         * Returns the first built-in info with the given name and arity whose module is
         * the wildcard module (null) or the given module.
         */
        public IPredicateInfo getBipsInfo(IName name, int arity, IName module) {
          // A null bucket means no built-in has this name, at any arity.
          IKeyedPredicateInfo[] infos = getBipsInfosTemplate().get(name);
          if (infos != null) {
            return getBipsInfoSlowPath(arity, module, infos);
          }
          return null;
        }

        private IPredicateInfo getBipsInfoSlowPath(int arity, IName module, IKeyedPredicateInfo[] infos) {
          for (IKeyedPredicateInfo keyedInfo : infos) {
            if (keyedInfo.getArity() == arity) {
              // An entry of the wildcard module matches any module, otherwise the module must match.
              if (keyedInfo.getModule() == null || keyedInfo.getModule() == module) {
                // The first match wins, and buckets are sorted by arity, so the lowest matching
                // position in a bucket is returned.
                return keyedInfo.getPredicateInfo();
              }              
            } else {
              assert Utils.noop();
              }
          }
          return null;
        }

        /*
         * NOTE: This directly returns a cached object so must not modify in any way.
         *
         */
        private Map<IName, IKeyedPredicateInfo[]> getBipsInfosTemplate() {
          // The cache is static and shared by every DevSysInfo, so whichever instance fills it
          // first decides the built-in infos that all instances see.
          Map<IName, IKeyedPredicateInfo[]> template = cDevSysPredicateInfoCache;
          if (template != null) {
            return template;
          } else {
            return getBipsInfosTemplateSlowPath();
          }
                
        }

      private Map<IName, IKeyedPredicateInfo[]> getBipsInfosTemplateSlowPath() {
        Map<IName, IKeyedPredicateInfo[]> template;
        template = computeBipsInfos();
        // the first template published wins.
        synchronized (PrologCore.class) {
          Map<IName, IKeyedPredicateInfo[]> current = cDevSysPredicateInfoCache;
          if (current == null) {
          cDevSysPredicateInfoCache = template;
          } else {
            // Returning the stored template rather than the freshly computed one keeps every
            // caller on the same cached object.
            return current;
          }
        }
        return template;
      }
        
        /*
         * NOTE: The result is cached, so it must not be modified in any way.
         *
         * When publishing this function to users (clients of PrologCore) the lists must be copied
         * into a private data structure.
         */
        private Map<IName, IKeyedPredicateInfo[]> computeBipsInfos() {
          Map<IName, List<IKeyedPredicateInfo> > map = new HashMap<>();

          boolean addCallArities = true;
          IPrologLoadUnitHandle prologModelUnit = null;
  			  Map<IQualifiedFunctorReference, IQualifiedFunctorReference> autoImports = getAutoImports();
  			  // Capacity reserves room for the auto-import targets plus the 255 call arities.
  			  List<IQualifiedFunctorReference> exportPreds = new ArrayList<>(autoImports.size() + (addCallArities ? 255 :0)); // call/1..255 are always exported 
          for (Map.Entry<IQualifiedFunctorReference,IQualifiedFunctorReference> e : autoImports.entrySet()) {
              IQualifiedFunctorReference specific = e.getValue();
              exportPreds.add(specific);
            } 
          if (addCallArities) {
            for (int i = 1; i <= 255; i++) {
              IQualifiedFunctorReference specific = PrologLoadUnitModelManager.makePredicateKey(Name.CALL, i, Name.PROLOG);
              exportPreds.add(specific);
            }
          }
          // One shared prolog module info is built from the exported predicates and used as the
          // import source of every auto-imported info.
          IModuleInfo prologModuleInfo = new PrologModelModule(Name.PROLOG, exportPreds, prologModelUnit);
          
          for (Map.Entry<IQualifiedFunctorReference,IQualifiedFunctorReference> e : autoImports.entrySet()) {
            IQualifiedFunctorReference specific = e.getValue();
            IKeyedPredicateInfo specificInfo = makeBipsInfo(specific, prologModuleInfo);
            // Buckets are keyed by name only, so all arities of one name share a bucket.
            List<IKeyedPredicateInfo> bucket = map.computeIfAbsent(specific.getName(), (key) -> new ArrayList<>(1));
            bucket.add(specificInfo);
          } 
          if (addCallArities) {
            // call/N for 1 <= N <= 255.
            ArrayList<IKeyedPredicateInfo> bucket = new ArrayList<>(510);
            for (int i = 1; i <= 255; i++) {
              IQualifiedFunctorReference specific = PrologLoadUnitModelManager.makePredicateKey(Name.CALL, i, Name.PROLOG);
              IKeyedPredicateInfo specificInfo = makeBipsInfo(specific, prologModuleInfo);
              bucket.add(specificInfo);            
            }
            // This replaces any bucket for call built from the auto-imports, so the call bucket
            // holds exactly call/1..255.
            map.put(Name.CALL, bucket);
          }
          // map contains the auto-imports, now add the built-ins of modules other than prolog,
          // grouped by module.
          Map<IName, List<IQualifiedFunctorReference> > modules = new HashMap<>();
          for (IQualifiedFunctorReference ref : getBipsMap().keySet()) {
              // Built-ins of module prolog are left out because they are reached through the
              // auto-imports and the call arities above.
              if (!Name.PROLOG.equals(ref.getModule())) {
                  assert Utils.invariant(ref.getModule() != null);
                  modules.computeIfAbsent(ref.getModule(), (k) -> new ArrayList<IQualifiedFunctorReference>()).add(ref);
              }
          }

          for (Map.Entry<IName, List<IQualifiedFunctorReference> > e : modules.entrySet()) {
            IName moduleName = e.getKey();
            List<IQualifiedFunctorReference> refs = e.getValue();
            for (IQualifiedFunctorReference predRef : refs) {
              // Built-ins outside prolog are expected to have no meta info; getMetaInfos looks
              // them up under module prolog.
              MetaInfo[] predMetaInfos = getMetaInfos(predRef);
              assert Utils.expect(predMetaInfos == null);

              PredicateInfo predicateInfo = PredicateInfo.createBuiltinInfo(predRef.getName(),
              		predRef.getArity(),
              		predRef.getModule(),
              		predMetaInfos);
              // Keyed by their own module, so these entries match only that module, unlike the
              // wildcard entries of the auto-imports.
              KeyedPredicateInfo keyedInfo = new KeyedPredicateInfo(moduleName, predicateInfo);
              List<IKeyedPredicateInfo> bucket = map.computeIfAbsent(keyedInfo.getName(), (key) -> new ArrayList<>(1));
              bucket.add(keyedInfo);
            }
          }
          
          // copy the map to use arrays instead of lists.
          Map<IName, IKeyedPredicateInfo[]> mapA = new HashMap<>(map.size() * 2);
          for (Map.Entry<IName, List<IKeyedPredicateInfo>> e : map.entrySet()) {
            // The shared empty array only fixes the element type; toArray allocates a new array
            // whenever a bucket has entries.
            mapA.put(e.getKey(), e.getValue().toArray(NO_IKEYED_PRED_INFO));
          }
          heuristicSortBipsInfos(mapA);
          return mapA;
        }
        
        /*
         * Sorts each bucket with more than one entry in increasing order of arity.
         */
        private void heuristicSortBipsInfos(Map<IName, IKeyedPredicateInfo[]> map) {
          for (Map.Entry<IName, IKeyedPredicateInfo[]> e : map.entrySet()) {
            if (e.getValue().length > 1) {
              // Two distinct entries with the same arity in one bucket are not expected; if
              // present they compare equal and keep no defined order.
              Arrays.sort(e.getValue(), (a, b) -> {
                if (a == b) {
                  return 0;
                }
                int cmp = Integer.compare(a.getArity(), b.getArity());
                if (cmp == 0) {
                  assert Utils.unexpected();
                }
                return cmp;                
              });
            }
          }        
        }

        private IKeyedPredicateInfo makeBipsInfo(IQualifiedFunctorReference predRef,
            IModuleInfo importedFrom) {
          assert Utils.invariant(predRef.getModule() != null);
          
          PredicateInfo predicateInfo = PredicateInfo.createBuiltinInfo(predRef,
              importedFrom,
              getMetaInfos(predRef));
          // A null key module marks the entry as matching any module in getBipsInfoSlowPath.
          IName wildCardModule = null;
          return new KeyedPredicateInfo(wildCardModule, predicateInfo);
        }

            
        /**
         * Identity map of the built-in predicate references.
         */
        public Map<IQualifiedFunctorReference, IQualifiedFunctorReference> getBipsMap() {
            return iBipsMap;
        }

        public Set<IName> getBipsNames() {
            return iBipsNames;
        }
            
        public Set<IQualifiedFunctorReference> getInlinedBips() {
            return inlinedBips;
        }
    		
        public Set<IName> getPredefinedModules() {
    			return predefinesModules;
    		}

        public Map<IQualifiedFunctorReference, ModeDet[]> getDeterminismInfos() {
    			return determinismInfos;
    		}

            /**
             * The new info takes this instance as its defaults, so empty arguments inherit the
             * current values.
             */
            public DevSysInfo make(
            Set<IQualifiedFunctorReference> bips,
            Map<IQualifiedFunctorReference, IQualifiedFunctorReference> autoImports,
            Map<IQualifiedFunctorReference, MetaInfo[]> metaInfos,
            Set<IQualifiedFunctorReference> inlinedBips,
            Map<IQualifiedFunctorReference, ModeDet[]> determinismInfos,
            Map<IQualifiedFunctorReference, ITerm[]> typeInfos,
            Set<IQualifiedFunctorReference> hookInfos, 
            Map<IQualifiedFunctorReference, IName[]> attributeInfos, 
						int[] versionInfo
            ) {
                return new DevSysInfo(this, bips, autoImports, metaInfos, inlinedBips, determinismInfos, typeInfos, hookInfos, attributeInfos, versionInfo);
            }

      public Map<IQualifiedFunctorReference, ITerm[]> getTypeInfos() {
            return iTypeInfos;
        }

      public Set<IQualifiedFunctorReference> getHookInfos() {
            return iHookInfos;
        }

      public Set<IName> getHookNames() {
            return iHookNames;
        }

      public Map<IQualifiedFunctorReference, IName[]> getAttributeInfos() {
            return iAttributeInfos;
        }

      public Set<IName> getAttributeNames() {
            return iAttributeNames;
        }

		  public int[] getVersionInfo() {
  			  return iVersionInfo;
		  }

      /**
       * @return The names of predicates whose meta info is not definitely generic,
       * plus the name call.
       */
      public Set<IName> getPossiblyMeta() {
        return iPossiblyMeta;
      }
    }
    

    public static final class ArgSpec
    {
        private final IName argName;
        private final IName instantiation;
        private final ITerm type;

        /**
         * Creates new ArgSpec
         */
        public ArgSpec(IName name, IName instantiation, ITerm type)
        {
            assert name != null;
            this.argName = name;
            this.instantiation = instantiation;
            this.type = type;
        }

        /**
         * returns the argument name
         */
        public IName getArgName()
        {
            return argName;
        }

        /**
         * returns the instantiation pattern for the argument
         */
        public IName getInstantiation()
        {
            return instantiation;
        }

        /**
         * returns the argument type
         */
        public ITerm getType()
        {
            return type;
        }

        /**
         * whether the argument is an input (instantiation +)
         */
        public boolean isInput() {
            // Only the instantiation + counts as input; a null instantiation is not input.
            return Name.PLUS.equals(getInstantiation());
        }

        public String toString(){
            StringBuilder builder = new StringBuilder();
            builder.append("ArgSpec [");
            if(getInstantiation() != null){
                builder.append( getInstantiation());
            }
            if(getArgName() != null){
                builder.append(getArgName());
            }
            if(getType() != null){
                builder.append(":");
                builder.append( getType());
            }
            builder.append("]");
            return builder.toString();
        }

    }

    /**
     * Volatile so that the unsynchronized read in getBipsInfosTemplate sees a fully published map
     * once it is non-null.
     */
    private static volatile Map<IName, IKeyedPredicateInfo[]> cDevSysPredicateInfoCache = null;

    public static class AllowForceCreateHolder {
        /**
         * Read once when the holder class is first loaded, so later changes to the preference are
         * not seen.
         */
        public static final boolean OK = !Plugin.getDefault().getCombinedPreferenceStore().getBoolean("P_PREVENT_FORCE_CREATE_UNIT");
    }
}
