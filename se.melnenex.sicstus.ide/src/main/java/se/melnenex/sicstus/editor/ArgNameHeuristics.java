/*
 * Guesses a name for each argument position of the predicate Name/Arity from the variable names
 * written in that position across the load unit's local clauses. init must run before
 * getArgPositionName, and it collects usages only once. It walks the callees of each local clause
 * with two recorders: the predicate's own clauses feed clause heads and recursive calls, and all
 * other clauses feed body calls. getArgPositionName tries heads, then self calls, then other
 * calls, taking the most frequent stripped variable name, and falls back to the given default.
 */
package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.Recorder;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class ArgNameHeuristics {
    // Term :Name/:Arity
    private final List<ITerm> iClauseHeads = new ArrayList<>();
    /**
     * Calls to the predicate found in the bodies of other predicates' clauses.
     */
    private final List<ITerm> iOtherCalls = new ArrayList<>();
    /**
     * Occurrences in the predicate's own clauses that are not in a head context.
     */
    private final List<ITerm> iSelfCalls = new ArrayList<>();
    private final PrologLoadUnitModel iModel;
    private final IName iName;
    private final int iArity;
    private final IName iModule;
    /**
     * Set by init; later calls to init return early, and getArgPositionName asserts it is set.
     */
    private boolean iHasCallTemplates = false;

    public ArgNameHeuristics(IName name, int arity, IName module, PrologLoadUnitModel model) {
      assert Utils.invariant(name != null && arity >= 0);
      assert Utils.invariant(model != null);
      this.iName = name;
      this.iArity = arity;
      this.iModule = module;
      this.iModel = model;
    }

    public ArgNameHeuristics init(IProgressMonitor monitor) {
      assert Utils.expect(!this.iHasCallTemplates);
      // Returning early keeps the lists from being filled a second time with duplicate entries.
      if (this.iHasCallTemplates != false) {
        return this;
      }
      PrologModelClause[] clauses = this.iModel.getLocalClauses();
      // One work unit per local clause.
      SubMonitor sm = SubMonitor.convert(monitor, clauses.length);
      Recorder otherRecorder = new Recorder(null, null, null,null) {
        @Override
        public void recordCallee(IQualifiedFunctorReference predRef, ITerm term, PrePostOrderPrologTextTermVisitor.Parent p, IPrologLoadUnitHandle  unit) {
          if (iName == predRef.getName() && iArity == predRef.getArity()) {
            // Only occurrences in a body context are kept; any other occurrence of the predicate
            // in an unrelated clause is ignored.
            if (p != null && p.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_BODY)) {
              iOtherCalls.add(term);
            }
          }
        }
        
        @Override public boolean isRecordingCallees() { return true; }
      };
      
      Recorder selfRecorder = new Recorder(null, null, null, null) {
        @Override
        public void recordCallee(IQualifiedFunctorReference predRef, ITerm term, PrePostOrderPrologTextTermVisitor.Parent p,  IPrologLoadUnitHandle  unit) {
          if (iName == predRef.getName() && iArity == predRef.getArity()) {
            // In the predicate's own clauses a head occurrence counts as a head; every other
            // occurrence, including one with a null parent, counts as a self call.
            if (p != null && p.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_HEAD)) {
              iClauseHeads.add(term);
            } else {
              iSelfCalls.add(term);
            }
          }
        }
        
        @Override public boolean isRecordingCallees() { return true; }
      };
      for (PrologModelClause clause : clauses) {
        // Clauses are split by name and arity, which selects the recorder that sorts each
        // occurrence.
        if (clause.getName() == this.iName && clause.getArity() == this.iArity) {
          clause.getCallees(sm.newChild(1), selfRecorder, null);
        } else {
          clause.getCallees(sm.newChild(1), otherRecorder, null);
        }
      }
      
      this.iHasCallTemplates = true;
      return this;
    }
    
    public IName getArgPositionName(int argNo, IName defaultName) {
      assert Utils.invariant(this.iHasCallTemplates);
      // Each source is asked in order, and the first one that yields any name wins, even if a
      // later source has higher counts.
      IName name  = getHeuristicArgName(argNo, this.iClauseHeads);
      if (name != null) return name;
      IName selfCallName = getHeuristicArgName(argNo, this.iSelfCalls);
      if (selfCallName != null) return selfCallName;
      IName otherCallName = getHeuristicArgName(argNo, this.iOtherCalls);
      if (otherCallName != null) return otherCallName;
      return defaultName;
    }


    /**
     * Counts the stripped variable names at argNo over the given templates and returns the winner,
     * or null if none are found.
     */
    public IName getHeuristicArgName(int argNo, List<ITerm> callTemplates) {
      Map<IName, Integer> names = new HashMap<>();
      recordArgPositionNames(argNo, callTemplates, names);

      return getHighestName(names);
    }


    public static void recordArgPositionNames(int argNo, List<ITerm> callTemplates, Map<IName, Integer> names) {
      for (ITerm headTerm : callTemplates) {
        // A template is skipped if it is not callable or has no argument at argNo. Non-variable
        // and anonymous arguments, and names that strip to null, add nothing.
        if (Term.isCallable(headTerm) && headTerm.getArity() > argNo) {
            ITerm arg = headTerm.getArg(argNo);
            if (Term.isNonAnonymousVariable(arg)) {
              IName argBaseName = RefactoringCommandUtil.stripVariableName(arg.getName());
              if (argBaseName != null) {
                Integer count = names.get(argBaseName);
                // Adds one to the count for this base name, starting from 0 when it is first seen.
                names.put(argBaseName, 1+(count !=null ? count : 0));
              }
            }
        }
      }
    }


    /**
     * Returns the name with the highest count, and the longest name among equal counts; an empty
     * map gives null. For example, {X:2, Item:2, L:1} gives Item. Among names of equal count and
     * length, HashMap iteration order decides.
     */
    public static IName getHighestName(Map<IName, Integer> names) {
      int highestCount = 0;
      IName highestName = null;
      for (Map.Entry<IName, Integer> e : names.entrySet()) {
        IName name = e.getKey();
        int count = e.getValue();
        if (   count   > highestCount ) {
          highestName = name;
          highestCount = count;
        } else if (count == highestCount) {
          if (highestName.codePointCount() < name.codePointCount()) {
            // Always pick the longest name for a given count
            highestName = name;
            highestCount = count;
          }
        }
      }
      
      final IName baseName;
      if (highestName != null) {
        baseName = highestName;
      } else {
        // use existing name
        baseName = null;
      }
      return baseName;
    }
    
    
    
    /**
     * Groups variable terms by name in argNameInstances, creating each list on first use, and adds
     * the name to argPositionVariableNames.
     */
    private static void addArgVar(ITerm arg, Map<IName, List<ITerm>> argNameInstances, Set<IName> argPositionVariableNames) {
      IName argVarName = arg.getName();
      List<ITerm> instances = argNameInstances.get(argVarName);
      if (instances == null) {
        instances = new ArrayList<>();
        argNameInstances.put(argVarName, instances);
      }
      instances.add(arg);
      argPositionVariableNames.add(argVarName);
    }
 }
