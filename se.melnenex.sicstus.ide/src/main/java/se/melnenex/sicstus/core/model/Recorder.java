/*
 * Collects, during a pass over Prolog text, where each kind of item occurs. Every record call
 * pairs a term with the load unit it came from and files that pair under a key in one of five
 * maps: callees, modules, other elements, references and foreign symbols. A map given as null
 * switches its category off, so the matching record call does nothing and the matching isRecording
 * query returns false. The maps are the caller's own objects, stored and returned without copying,
 * so recorded entries show up directly in them. The clause, directive and similar hooks do nothing
 * here, and a subclass may override them.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.IPersistentList;

import java.util.Map;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

public class Recorder
{
	/**
	 * Each map below is keyed by the item found and holds, per key, the list of (term, load unit)
	 * pairs where it was found; a null map means that category is not recorded.
	 */
	private final Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> iCallees;
	private final Map<IPrologElement, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> iOthers;
	private final Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> iReferences;
	private final Map<IName, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> iModules;
	private final Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> iForeignSymbols;

	public Recorder(Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> callees,
	                Map<IPrologElement, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> others,
	                Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> references,
	                Map<IName, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> modules,
	                Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> foreignSymbols)
	{
		this.iCallees = callees;
		this.iOthers = others;
		this.iReferences = references;
		this.iModules = modules;
		this.iForeignSymbols = foreignSymbols;
	}

	/**
	 * Leaves foreign-symbol recording off: iForeignSymbols is null, so recordForeignSymbol does
	 * nothing and isRecordingForeignSymbols returns false.
	 */
	public Recorder(Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> callees,
	                Map<IPrologElement, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> others,
	                Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> references,
	                Map<IName, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> modules)
	{
		this(callees, others, references, modules, null);
	}
	
	/**
	 * Shared by every recordX method. K1 extends K lets a key of the map's key type, or of a
	 * subtype, be filed. A null map returns at once, which is how disabled categories are skipped.
	 */
	protected <K, K1 extends K> void record(K1 key, ITerm term,
	                                        IPrologLoadUnitHandle unit, 
	                                        PrePostOrderPrologTextTermVisitor.Parent p,
	                                        Map<K, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> map)
	{
		if (map != null) {
			Pair<ITerm, IPrologLoadUnitHandle> entry = Pair.create(term, unit);
			Utils.putMultiMap(key, entry, map);
			// The parent p is only handed to Utils.ignore inside an assert, so it never affects
			// the maps and is not evaluated at all when assertions are disabled.
			assert Utils.ignore(p);
		}
	}

	/**
	 * Returns the stored map itself, or null when callees are not recorded; the other getters
	 * behave the same way for their maps.
	 */
	public Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> getCallees() {
		return iCallees;
	}

	public Map<IPrologElement, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> getOthers() {
		return iOthers;
	}

	public Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> getReferences() {
		return iReferences;
	}

	public Map<IName, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> getModules() {
		return iModules;
	}

	public void recordCallee(IQualifiedFunctorReference predRef,
	                         ITerm goal,
	                         PrePostOrderPrologTextTermVisitor.Parent p,
	                         IPrologLoadUnitHandle unit)
	{
		record(predRef, goal, unit, p, iCallees);
	}

	public void recordModule(IName moduleArgName,
	                         ITerm term,
	                         PrePostOrderPrologTextTermVisitor.Parent p,
	                         IPrologLoadUnitHandle unit)
	{
		record(moduleArgName, term, unit, p, iModules);
	}

	public void recordOther(IPrologElement element,
	                        ITerm goal,
	                        PrePostOrderPrologTextTermVisitor.Parent p,
	                        IPrologLoadUnitHandle unit)
	{
		record(element, goal, unit, p, iOthers);
	}
	
	public void recordReference(IQualifiedFunctorReference ref,
	                            ITerm term,
	                            PrePostOrderPrologTextTermVisitor.Parent p,
	                            IPrologLoadUnitHandle unit)
	{
		record(ref, term, unit, p, iReferences);
	}

	/**
	 * Each isRecording query is true only when the matching map was given as non-null. Checking
	 * first avoids building a key or pair that record would drop anyway.
	 */
	public boolean isRecordingModules() {
		if (iModules != null) {
			return true;
		}
		return false;
	}

	public boolean isRecordingCallees() {
		if (iCallees != null) {
			return true;
		}
		return false;
	}

	public boolean isRecordingOthers()
	{
		if (iOthers != null) {
			return true;
		}
		return false;
	}

	public void recordForeignSymbol(IQualifiedFunctorReference symbolRef,
	                                ITerm symbolTerm,
	                                PrePostOrderPrologTextTermVisitor.Parent p,
	                                IPrologLoadUnitHandle unit)
	{
		record(symbolRef, symbolTerm, unit, p, iForeignSymbols);
	}

	public boolean isRecordingForeignSymbols() {
		if (iForeignSymbols != null) {
			return true;
		}
		return false;
	}

	/**
	 * Hooks for clauses, directives, conditionals, colon text and DCG terminals: each body is only
	 * an assert of Utils.noop(), so nothing is recorded here.
	 */
	public void recordClause(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p) {
		assert Utils.noop();
	}
	
	public void recordDirective(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p) {
		assert Utils.noop();
	}
	
	public void recordConditional(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p) {
		assert Utils.noop();
	}

	public void recordTextColon(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p)
	{
		assert Utils.noop();
	}

	public void recordDCGTerminals(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p) {
		assert Utils.noop();
	}

	/**
	 * Returns true for any element, so by default no element is filtered out.
	 */
	public boolean isRecordingElement(PrologModelTextElement element) {
		return true;
	}
}
