/*
 * Answers predicate lookups by name, arity and module against a per-root index that maps each name
 * to an array of keyed entries, and sorts each hit by whether it is local to a context model.
 * Public entry points first delegate to getRootModel() and normalise the context to its include
 * root. The private resolveReferenceInfo then filters the bucket scan from resolvePredicateInfo
 * according to a ResolveScope. Import entries, which carry no predicate, are followed through
 * resolveImport and resolveImportedFromModel until a defining entry is reached. The volatile index
 * fields are read without locking, and the assertions require that the big lock is not held during
 * a lookup.
 */
package se.melnenex.sicstus.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import org.eclipse.core.runtime.IProgressMonitor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.utils.Utils;

/** Encapsulates information about Prolog source text and it's predicates */
public final class PrologLoadUnitModel implements ISourceCharsProvider {
    
    /**
     * Name-keyed lists of keyed entries, returned by ensureResolverInfo when non-null; volatile so
     * a reader sees either null or a complete reference.
     */
    private volatile Map<IName, List<IKeyedPredicateInfo>> iResolverMap = null;
    
    /**
     * Name-keyed arrays scanned by every lookup; one bucket mixes entries of different arities and
     * modules, and an entry whose key module is null matches any requested module.
     */
    private volatile Map<IName, IKeyedPredicateInfo[]> iResolverFullMap = null;
    
  /**
   * Selects which candidates resolveReferenceInfo may return; ALL excludes nothing, and the two
   * other constants each exclude one side of the local/non-local split.
   */
  private enum ResolveScope {
    ALL,
    LOCAL_ONLY,
    NON_LOCAL_ONLY;
    /**
     * True only for NON_LOCAL_ONLY, which drives the ignoreLocal flag in resolveReferenceInfo.
     */
    public boolean excludeLocal() {
      if (this == NON_LOCAL_ONLY) {
        return true;
      }
      return false;
    }
    public boolean includeLocal() {
      return !excludeLocal();
    }
    /**
     * True only for LOCAL_ONLY, which drives the localOnly flag; no constant sets both exclusions.
     */
    public boolean excludeNonlocal() {
      if (this == LOCAL_ONLY) {
        return true;
      }
      return false;
    }
    boolean includeNonlocal() {
      return !excludeNonlocal();
    }
  }
    
    // Builds a pattern that matches any of the given task tags and captures the text after it
    private static Pattern compileTaskTags(int flags, String[] tags) {
      StringBuilder tmp = new StringBuilder();
      String prefix = ".*\\b((";
      for (String tag : tags) {
        // Pattern.quote makes regex metacharacters in a tag, such as "+" or ".", match literally.
        String pat = Pattern.quote(tag);
        tmp.append(prefix).append(pat);
        prefix = "|";
      }
      // Group 2 captures the matched tag, and group 1 captures the tag plus its tail; group 3 is
      // the text after an optional colon and horizontal whitespace, or null when nothing follows.
      // With an empty tags array no group is opened, so compile throws PatternSyntaxException.
      tmp.append(")\\b\\h*[:]?(?:\\h+(.*)|))$");
      // Caller-supplied flags, for example Pattern.CASE_INSENSITIVE, apply to the whole pattern.
      Pattern pattern = Pattern.compile(tmp.toString(), flags);
      return pattern;
    }

    /**
     * Each of these reads a volatile field once; assertions such as the one in
     * resolveImportedFromModel use them.
     */
    public boolean hasResolverMap_DBG() { 
      if (iResolverMap != null) return true; return false; }
    public boolean hasResolverFullMap_DBG() { 
      if (iResolverFullMap != null) return true; return false; }

    @SuppressWarnings("unused")
    private void addResolverPredicate(Map<IName, List<IKeyedPredicateInfo>> map,
              IName moduleContext,
              PrologModelPredicate predicate) {
      // Entries may only be added through the root model, which owns the index.
      assert Utils.invariant(getRootModel() == this);
      IPredicateInfo info = PredicateInfo.createPredicateInfo(predicate);
      addResolverPredicate(map, moduleContext, info);
    }

    private void addResolverPredicate(Map<IName, List<IKeyedPredicateInfo>> map,
              IName moduleContext,
              IPredicateInfo info) {
      // The entry is keyed by the module context in which the predicate is visible.
      addResolverPredicate(map, new KeyedPredicateInfo(moduleContext, info));
    }

    private void addResolverPredicate(Map<IName, List<IKeyedPredicateInfo>> map,
              IKeyedPredicateInfo keyed) {
      // Entries are grouped by name and appended in call order without deduplication; order
      // matters because lookups take the first matching entry.
      List<IKeyedPredicateInfo> list = map.computeIfAbsent(keyed.getName(), k -> new ArrayList<>());
      list.add(keyed);
    }


  private void addResolverPredicate(Map<IName, List<IKeyedPredicateInfo>> map,
      IName moduleContext, PrologModelPredicate predicate,
      PrologLoadUnitModel prologLoadUnitModel) {
    // The prologLoadUnitModel argument is not used; this overload only forwards to the
    // three-argument form.
    addResolverPredicate(map, moduleContext, predicate);
  }

    /** return information about predicate <code>name/arity</code> in module <code>module</code> */
    public List<IPredicateInfo> resolvePredicateInfo(IName name, int arity, IName module) {
        PrologLoadUnitModel rootModel = getRootModel();
        if (rootModel != this) {
            // Only the root model holds the full index, so non-root models forward the query
            // unchanged.
            return rootModel.resolvePredicateInfo(name, arity, module);
        } else {
            // Lookups must not run under the big lock; they rely only on the volatile snapshot.
            assert Utils.invariant(!Thread.holdsLock(getBigLock()));
            // Reading the volatile field once keeps the whole scan on one map, even if the field
            // is replaced concurrently.
            Map<IName, IKeyedPredicateInfo[]> resolverMap = iResolverFullMap;
            assert Utils.invariant(resolverMap != null);
            return resolvePredicateInfo(resolverMap, name, arity, module);
        }
    }
    
    /** return information about predicate <code>name/arity</code> in module <code>module</code>,
     *  resolve from hypothetical "context" PrologLoadUnitModel */
    public IPredicateInfo resolvePredicateInfo(IName name, int arity, IName module, PrologLoadUnitModel context) {
        assert Utils.invariant(!Thread.holdsLock(getBigLock()));
        // The context is normalised to its include root, so predicates defined in files it
        // includes count as belonging to it.
        return getRootModel().resolvePredicateInfo(iResolverFullMap, name, arity, module, context.getIncludeRootModel());
    }

    /** return information about predicate <code>name/arity</code> in module <code>module</code>,
     *  resolve from self as default "context" PrologLoadUnitModel */
    public IPredicateInfo resolveReferenceInfo(IQualifiedFunctorReference predRef) {
      // Unpacks the reference and resolves with scope ALL, using this model's include root as the
      // context.
      return resolveReferenceInfo( predRef.getName(), predRef.getArity(), predRef.getModule() );
    }

    /** return information about predicate <code>name/arity</code> in module <code>module</code>,
     *  resolve from self as default "context" PrologLoadUnitModel */
    public IPredicateInfo resolveLocalReferenceInfo(IQualifiedFunctorReference predRef) {
      assert Utils.invariant(!Thread.holdsLock(getBigLock()) );
      return resolveLocalReferenceInfo( predRef.getName(), predRef.getArity(), predRef.getModule() );
    }

    /** return information about predicate <code>name/arity</code> in module <code>module</code>,
     *  resolve from self as default "context" PrologLoadUnitModel */
    public IPredicateInfo resolveReferenceInfo(IName name, int arity,IName module) {
        // Scope ALL prefers a definition local to this include tree and otherwise falls back to
        // the non-local ordering.
        return getRootModel().resolveReferenceInfo(name, arity, module, getIncludeRootModel(), ResolveScope.ALL);
    }
    /** return information about predicate <code>name/arity</code> in module <code>module</code>,
     *  resolve from self as default "context" PrologLoadUnitModel */
    public IPredicateInfo resolveNonLocalReferenceInfo(IName name, int arity,IName module) {
        // Uses scope NON_LOCAL_ONLY, which never returns a candidate that is defined in, or
        // imported back into, this include tree.
        return getRootModel().resolveNonLocalReferenceInfo(name, arity, module, getIncludeRootModel());
    }
    /** return information about predicate <code>name/arity</code> in module <code>module</code>,
     *  resolve from self as default "context" PrologLoadUnitModel */
    public IPredicateInfo resolveNonLocalReferenceInfo(IQualifiedFunctorReference predRef) {
        return resolveNonLocalReferenceInfo( predRef.getName(), predRef.getArity(), predRef.getModule() );
    }
    /** return information about predicate <code>name/arity</code> in module <code>module</code>,
     *  resolve from self as default "context" PrologLoadUnitModel */
    public IPredicateInfo resolveLocalReferenceInfo(IName name, int arity,IName module) {
        assert Utils.invariant(!Thread.holdsLock(getBigLock()) ); 
        // Takes the bucket-scan fast path and then maps an import entry to its definition.
        return getRootModel().resolveLocalReferenceInfo(name, arity, module, getIncludeRootModel());
    }

    /** return information about predicate <code>name/arity</code> in module <code>module</code>,
     *  resolve from hypothetical "context" PrologLoadUnitModel */
    private IPredicateInfo resolveReferenceInfo(IName name, int arity, IName module, PrologLoadUnitModel context, ResolveScope scope) {
      // ALL sets neither flag, LOCAL_ONLY sets localOnly, and NON_LOCAL_ONLY sets ignoreLocal.
      final boolean localOnly = scope.excludeNonlocal();
      final boolean ignoreLocal = scope.excludeLocal();
      assert Utils.invariant(getRootModel() == this);
      assert Utils.invariant(context != null && context.getIncludeRootModel() == context);

      // Note context.getIncludeRootModel() traverses up to the top of the include tree,
      // so predicates defined in included files count as belonging to the context.
      boolean lookForBuiltinsLast = false;
      boolean preferImportedOverNonLocal = true;
      
      // Every entry matching name, arity and module (or a null key module), in bucket order.
      List<IPredicateInfo> infos = resolvePredicateInfo(name, arity, module);
      IPredicateInfo resolvedReferenceInfo = null;
      // At most one candidate may be defined directly in the context's include tree.
      assert Utils.invariant(
        infos.stream().filter(info -> info.getPredicate()!=null && info.getPredicate().getModel().getIncludeRootModel()==context).count()<=1);

      // Path of least resistance
      if (infos.size() == 1) {
        IPredicateInfo info = infos.get(0);
        if (!ignoreLocal) {
          if (!localOnly) {
            resolvedReferenceInfo = info;
          }
          else {
            PrologModelPredicate pred = info.getPredicate();
            if (pred != null) {
              if (pred.getModel().getIncludeRootModel()==context) {
                resolvedReferenceInfo = info;
              }
              else {
                resolvedReferenceInfo = null;
              }
            }
            else {
              // An import entry has no predicate, so its defining entry is found first; LOCAL_ONLY
              // then returns that definition rather than the import entry.
              IPredicateInfo resolved = resolveImport(info);
              if (resolved != null && resolved.getPredicate().getModel().getIncludeRootModel() == context) {
                resolvedReferenceInfo = resolved;
              }
              else {
                resolvedReferenceInfo = null;
              }
            }
          }
        }
        else {
          if (!localOnly) {
            PrologModelPredicate pred = info.getPredicate();
            if (pred != null) {
              if (pred.getModel().getIncludeRootModel() == context) {
                resolvedReferenceInfo = null;
                assert Utils.expect(getBuiltinInfo(name, arity, module) == null);
              }
              else
                resolvedReferenceInfo=info;
            }
            else {
              // If the import leads back to the context, the result is null under NON_LOCAL_ONLY;
              // otherwise the import entry itself is returned.
              IPredicateInfo resolved = resolveImport(info);
              if (resolved != null && resolved.getPredicate().getModel().getIncludeRootModel() == context) {
              resolvedReferenceInfo = null;
              assert Utils.expect(getBuiltinInfo(name, arity, module) == null);
              }
              else {
                resolvedReferenceInfo = info;
              }
            }
          }
          else {
            // This branch needs both flags set, which no ResolveScope constant does.
            resolvedReferenceInfo = null;
            assert Utils.invariant(localOnly&&ignoreLocal);
            assert Utils.unexpected(); // not reached
          }
        }
      }
      else if (infos.size() == 0) {
        // No candidates means no result for any scope; such a name is not expected to be a builtin
        // either.
        assert Utils.expect(getBuiltinInfo(name, arity, module) == null);
        resolvedReferenceInfo = null;
      }
      else {
      assert Utils.invariant(infos.size() >= 2);

        // Phase one, skipped by NON_LOCAL_ONLY, takes the first candidate owned by the context;
        // under ALL a hit here skips every non-local phase below.
        if (!ignoreLocal) {
          for( IPredicateInfo info : infos) {
              if (info.getPredicate() != null) {
                  // Path (1) - defined in the context itself
                  if (info.getPredicate().getModel().getIncludeRootModel()==context) {
                      resolvedReferenceInfo = info;
                      break;
                  }
                  else {
                      assert Utils.noop(); // Path (2)
                  }
              }
              else {
                  // Path (1a) returns the resolved definition, not the import entry that led to
                  // it.
                  IPredicateInfo importInfo = resolveImport(info);
                  if (importInfo!=null && importInfo.getPredicate().getModel().getIncludeRootModel() == context) {
                    // Path (1a) not declared here, but imported and resolving back to the context
                    resolvedReferenceInfo = importInfo;
                    break;
                  }
                }
           }
        }
      
        // Phase two runs in strict order, each step only while nothing is found: builtins, then
        // imports listed among the context's imports, then definitions elsewhere, then any other
        // import.
        if (!localOnly) {
          if (resolvedReferenceInfo == null) {
            // Look for builtins first
            for( IPredicateInfo info : infos) {
              if (info.isBuiltin()) {
                resolvedReferenceInfo = info;
                break;
              }
            }

            if (resolvedReferenceInfo == null) {
              // Path (a) imported from another model, and the import is one of the context's imports
              for (IPredicateInfo info : infos) {
                PrologLoadUnitModel importedFromModel = info.importedFromModel();
                if (importedFromModel != null) {
                  // Membership uses the equality of the import info list, so only an import the
                  // context itself declares qualifies here.
                  if (context.getImportInfos().contains(info)) {
                    assert !localOnly;
                    // Under NON_LOCAL_ONLY, an import that is or resolves to a context definition
                    // is skipped and the scan continues with the next candidate.
                    if (ignoreLocal) {
                      if (info.getPredicate() != null && info.getPredicate().getModel().getIncludeRootModel() == context) {
                        assert Utils.tellme();
                        continue; // don't resolve to self
                      }
                      else {
                        IPredicateInfo resolvedImport = resolveImport(info);
                        if (resolvedImport != null && resolvedImport.getPredicate().getModel().getIncludeRootModel() == context) {
                          assert Utils.tellme();
                          continue; // don't resolve to self
                        }
                      }
                    }
                    resolvedReferenceInfo = info;
                    break;
                  }
                  else {
                    assert Utils.noop(); // Path (3) not among the context's imports
                  }
                }
              }

              if (resolvedReferenceInfo == null) {
                // Path (b) defined in some other model
                for (IPredicateInfo info : infos) {
                  if (info.getPredicate() != null) {
                    // Under ALL, phase one has already taken any context definition, so a
                    // definition reaching the else branch is always foreign.
                    if (ignoreLocal && info.getPredicate().getModel().getIncludeRootModel() == context) {
                      assert Utils.noop();
                    }
                    else {
                      assert Utils.invariant(info.getPredicate().getModel().getIncludeRootModel() != context);
                      resolvedReferenceInfo = info;
                      break;
                    }
                  }
                }

                if (resolvedReferenceInfo == null) {
                  // Path (c) any import that does not lead back to the context
                  for (IPredicateInfo info : infos) {
                    PrologLoadUnitModel importedFromModel = info.importedFromModel();
                    if (importedFromModel != null) {
                      // An import whose source model is the context's include root is skipped only
                      // under NON_LOCAL_ONLY, and then only if its chain also does not end in the
                      // context.
                      if ( ! (ignoreLocal && importedFromModel.getIncludeRootModel() == context)) {
                        if (ignoreLocal) {
                          IPredicateInfo importInfo = resolveImport(info);
                          if ( ! (importInfo!=null && importInfo.getPredicate().getModel().getIncludeRootModel() == context)) {
                            resolvedReferenceInfo = info;
                            break;
                          }
                        }
                        else {
                          resolvedReferenceInfo = info;
                          break;
                        }
                      }
                      else {
                        assert Utils.happens();
                      }
                    }
                  }
                }

                if (resolvedReferenceInfo == null) {
                  // Reaching here with nothing found is expected only when no candidate is a
                  // builtin or an import.
                  assert Utils.expect(getBuiltinInfo(name, arity, module) == null);
                  assert Utils.expect(infos.stream().noneMatch(info -> info.importedFrom() != null));
                }
              }
            }

            // Postcondition for NON_LOCAL_ONLY: the result neither is nor resolves to a context
            // definition.
            assert Utils.expect(!ignoreLocal || resolvedReferenceInfo==null || 
                !((resolvedReferenceInfo.getPredicate()!=null && resolvedReferenceInfo.getPredicate().getModel().getIncludeRootModel()==context) || 
                (resolveImport(resolvedReferenceInfo)!=null && resolveImport(resolvedReferenceInfo).getPredicate().getModel().getIncludeRootModel()==context)));
          }
        }
      }
      return resolvedReferenceInfo;
    }
    
    /** return information about predicate <code>name/arity</code> in module <code>module</code>,
     *  resolve from hypothetical "context" PrologLoadUnitModel */
    private IPredicateInfo resolveNonLocalReferenceInfo(IName name, int arity, IName module, PrologLoadUnitModel context) {
        return resolveReferenceInfo(name, arity, module, context, ResolveScope.NON_LOCAL_ONLY );
    }
    
    /** return information about predicate <code>name/arity</code> in module <code>module</code>,
     *  resolve from hypothetical "context" PrologLoadUnitModel */
    private IPredicateInfo resolveLocalReferenceInfo(IName name, int arity, IName module, PrologLoadUnitModel context) {
    
      assert Utils.invariant(!Thread.holdsLock(getBigLock()));
      // The context must already be an include root, since entries are compared against
      // getIncludeRootModel() by identity.
      assert Utils.invariant(context != null && context.getIncludeRootModel() == context);

      IPredicateInfo resolvedInfo = null;
      IPredicateInfo nonInlined = null;
      {
        assert Utils.invariant(getRootModel() == this);
        // Yields the first matching entry that is defined in the context or imports from it, or
        // null.
        IPredicateInfo resolvePredicateInfo = resolvePredicateInfo(iResolverFullMap, name, arity, module, context);

        // Converts an import entry into its defining entry; null stays null, and definitions pass
        // through unchanged.
        resolvedInfo = resolveImport(resolvePredicateInfo);

        // the fast lookup must agree with the general LOCAL_ONLY resolution
        assert Utils.invariant(
          Objects.equals(resolvedInfo, nonInlined = resolveReferenceInfo(name, arity, module, context, ResolveScope.LOCAL_ONLY)) && 
            Utils.ignore(nonInlined));
      }
      return resolvedInfo;
    }

    public List<IPredicateInfo> resolvePredicateInfo(IQualifiedFunctorReference predRef) {
      return resolvePredicateInfo(predRef.getName(), predRef.getArity(), predRef.getModule());
    }

    // resolverMap check at current state to return all matching predicates, otherwise an empty list
    private static List<IPredicateInfo> resolvePredicateInfo(Map<IName, IKeyedPredicateInfo[]> map, IName name,
        int arity, IName module) {
      List<IPredicateInfo> result;
      {
        // The name selects a bucket; arity and module are then filtered linearly.
        IKeyedPredicateInfo[] bucket = map.get(name);
        if (bucket != null) {
          IPredicateInfo firstHit = null;
          ArrayList<IPredicateInfo> hits = null;
          for (int i = 0; i < bucket.length; i++) {
            IKeyedPredicateInfo keyed = bucket[i];
            if (arity == keyed.getArity()) {
              IName keyModule = keyed.getModule();
              // Modules are compared by reference, not equals, and a null key module acts as a
              // wildcard.
              if (module==keyModule || keyModule==null) {
                // The first hit is held alone so that the common single-hit case allocates no
                // list.
                if (firstHit == null) {
                  firstHit = keyed.getPredicateInfo();
                }
                else {
                  if (hits == null) {
                    // The capacity covers both hits so far plus every later entry: in a bucket of
                    // 5 with a second hit at i=3, the capacity is 1+(5-3)=3, enough for the
                    // entries at indexes 3 and 4 after the first hit.
                    hits = new ArrayList<IPredicateInfo>(1 + (bucket.length - i));
                    hits.add(firstHit);
                  }
                  hits.add(keyed.getPredicateInfo());
                }
              }
            }
          }
          if (firstHit != null) {
            if (hits == null) {
              // Both singletonList and emptyList are immutable, so callers must not add to the
              // result.
              result = Collections.singletonList(firstHit);
            }
            else {
              result = hits;
            }
          }
          else {
            result = Collections.emptyList();
          }
        }
        else {
          result = Collections.emptyList();
        }
      }
      return result;
    }

    // resolverMap check at current state to return a predicate belonging to the context, if any otherwise null 
    private IPredicateInfo resolvePredicateInfo(Map<IName, IKeyedPredicateInfo[]> map, IName name, int arity, IName module, PrologLoadUnitModel context) {
      assert Utils.invariant(getRootModel() == this);
      assert Utils.invariant(context != null && context == context.getIncludeRootModel());
      assert Utils.invariant(!Thread.holdsLock(getBigLock()));

      IPredicateInfo result;
      {
        IKeyedPredicateInfo[] bucket = map.get(name);
        if (bucket != null) {
          // A present bucket is read at index 0 without a length check, so it is expected to hold
          // at least one entry.
          IKeyedPredicateInfo keyed = bucket[0];
          PrologModelPredicate pred = keyed.getPredicateInfo().getPredicate();
          
          // fast path: the first entry is defined in the context
          if (pred != null && pred.getModel().getIncludeRootModel() == context) {
            if (arity == keyed.getArity()) {
              IName keyModule = keyed.getModule();
              if (module == keyModule || keyModule == null) {
                assert Utils.invariant(name != Name.CALL || bucket.length != 255 || 2 > arity || arity > 255);
                result = keyed.getPredicateInfo();
                return result;
              }
            }
          }
          // a full call/N bucket is not resolved here
          if (bucket.length == 255 && name == Name.CALL && 2 <= arity && arity <= 255) {
            assert Utils.happens();
            result = null;
            return result;
          }
          for (IKeyedPredicateInfo keyed2 : bucket) {
            if (arity == keyed2.getArity()) {
              IName keyModule = keyed2.getModule();
              if (module == keyModule || keyModule == null) {
                pred = keyed2.getPredicateInfo().getPredicate();
                if (pred != null) {
                  if (pred.getModel().getIncludeRootModel() == context) {
                    assert Utils.invariant(name != Name.CALL || bucket.length != 255 || 2 > arity || arity > 255);
                    result = keyed2.getPredicateInfo();
                    return result;
                  }
                  else {
                    assert Utils.noop();
                  }
                }
                else {
                  // For an import entry whose chain ends in the context, the import entry itself
                  // is returned, and callers such as resolveLocalReferenceInfo then apply
                  // resolveImport.
                  IPredicateInfo resolved = resolveImport(keyed2.getPredicateInfo());
                  if (resolved != null) {
                    if (resolved.getPredicate().getModel().getIncludeRootModel() == context) {
                      assert Utils.happens();
                      assert Utils.invariant(name != Name.CALL || bucket.length != 255 || 2 > arity || arity > 255);
                      result = keyed2.getPredicateInfo();
                      return result;
                    }
                  }
                }
              }
              else {
                assert Utils.noop();
              }
            }
            else {
              assert Utils.noop();
            }
          }
          result = null;
          return result;
        }
        else {
          result = null;
        }
      }
      return result;
    }
    
    /** return information about import <code>info</code> */
    public IPredicateInfo resolveImport(IPredicateInfo info) {
        if(info != null) {
            // A non-null predicate marks a definition, which is returned unchanged; only import
            // entries take the slow path.
            return info.getPredicate() != null ? info : resolveImportSlowPath(info);
        }
        return null;
    }
    
    private IPredicateInfo resolveImportSlowPath(IPredicateInfo info) {
        IPredicateInfo result;
        
        PrologLoadUnitModel importedFromModel = info.importedFromModel();
        if(importedFromModel != null) {
            // The lookup runs in the source model's root index and only the first candidate is
            // examined; if that candidate is a definition it is the answer.
            List<IPredicateInfo> importedFromInfos =
                    importedFromModel.getRootModel().
                        resolvePredicateInfo(info.getName(), info.getArity(), info.getModule());
            
            if(importedFromInfos.size() > 0) {
                IPredicateInfo importedInfo = importedFromInfos.get(0);
                if(importedInfo.getPredicate() != null) {
                    result = importedInfo;
                }
                else {
                    // Otherwise the walk restarts from the original entry with an empty visited
                    // set.
                    result = resolveImportedFromModel(info.getName(), info.getArity(), info, new HashSet<>());
                }
            }
            else {
                assert Utils.noop();
                result = null;
            }
        }
        else {
            result = null;
        }
        return result;
    }

    // follows import chains until a model that defines the predicate is found; seen guards against cycles
    private IPredicateInfo resolveImportedFromModel(IName name, int arity, IPredicateInfo info, HashSet<PrologLoadUnitModel> seen) {
        if(info.getPredicate() != null) {
            return info;
        }
        PrologLoadUnitModel importedFromModel = info.importedFromModel();
        // seen.add returns false for a model already visited, so a cycle such as A importing from
        // B and B from A ends with null.
        if(importedFromModel != null && seen.add(importedFromModel)) {
            assert Utils.expect(importedFromModel == importedFromModel.getRootModel());
            assert Utils.invariant(importedFromModel.hasResolverFullMap_DBG());
            List<IPredicateInfo> importedFromInfos = importedFromModel.getRootModel().resolvePredicateInfo(info.getName(), info.getArity(), info.getModule());
            if(importedFromInfos.size() > 0) {
                // Follows the first candidate while each step yields exactly one candidate,
                // stopping at a definition, at an entry without an unvisited source model, or at a
                // step with zero or several candidates.
                do {
                    IPredicateInfo importedInfo = importedFromInfos.get(0);
                    if(importedInfo.getPredicate() != null) {
                        return importedInfo;
                    }
                    PrologLoadUnitModel importedFromModel2 = importedInfo.importedFromModel();
                    if(importedFromModel2 == null || !seen.add(importedFromModel2)) {
                        assert Utils.noop();
                        break;
                    }
                    importedFromInfos = importedFromModel2.getRootModel().resolvePredicateInfo(importedInfo.getName(), importedInfo.getArity(), importedInfo.getModule());
                } while(importedFromInfos.size()==1);
                assert Utils.noop();
                // Index 0 was already followed by the loop, so only the alternatives from index 1
                // are tried, recursively and sharing the seen set.
                for(int i=1;i < importedFromInfos.size();i++) {
                    IPredicateInfo importedInfo=importedFromInfos.get(i);
                    if(importedInfo.getPredicate() != null) { return importedInfo; }
                    IPredicateInfo resolvedInfo=resolveImportedFromModel(name, arity, importedInfo, seen);
                    if(resolvedInfo  !=  null) { return resolvedInfo; }
                    assert Utils.noop();
                }
                return null;
            }
        }
        return null;
    }
    

    private Map<IName, List<IKeyedPredicateInfo>> ensureResolverInfo(IProgressMonitor monitor) {
      // A single volatile read; a null value means the map is not yet built, so the slow path is
      // taken.
      Map<IName, List<IKeyedPredicateInfo>> map = iResolverMap;
      return map != null ? map : ensureResolverInfoSlowPath();
    }

}
