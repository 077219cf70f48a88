/*
 * Concrete VarDomain whose newDomain override builds another SimpleVarDomain from a count, a
 * persistent map of variable domains and a persistent may-alias set. VarDomain code that calls
 * newDomain therefore gets this subtype back.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.PersistentHashMap;
import com.github.krukow.clj_lang.PersistentHashSet;

import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.scanner.IName;

public final class SimpleVarDomain extends VarDomain<SimpleVarDomain> {

	private SimpleVarDomain(int count,
	                        PersistentHashMap<IVariableTerm, VarTermDomain> counts,
	                        PersistentHashSet<IName> mayAlias)
	{
		super(count, counts, mayAlias);
	}
	
	@Override
	public SimpleVarDomain
	newDomain(final int count,
	          final PersistentHashMap<IVariableTerm, VarTermDomain> counts,
	          final PersistentHashSet<IName> mayAlias)
	{
		return new SimpleVarDomain(count, counts, mayAlias);
	}

	/**
	 * Starting domain: count 0, no variable entries, and a may-alias set holding only name.
	 */
	public static SimpleVarDomain createDomain(IName name)
	{
		return new SimpleVarDomain(0,
		                           PersistentHashMap.<IVariableTerm, VarTermDomain>emptyMap(),
		                           singletonMayAlias(name));
	}

	protected static PersistentHashSet<IName> singletonMayAlias(IName name) {
		return PersistentHashSet.<IName>emptySet().cons(name);
	}
}
