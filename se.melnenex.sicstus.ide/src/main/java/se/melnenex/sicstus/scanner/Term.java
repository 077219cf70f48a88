package se.melnenex.sicstus.scanner;

import com.github.krukow.clj_lang.PersistentHashSet;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.core.IFloatTerm;
import se.melnenex.sicstus.core.IIntegerTerm;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.model.TermIterator;
import se.melnenex.sicstus.core.model.TermNamedVariablesIterator;
import se.melnenex.sicstus.core.model.TermVariablesIterator;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

public abstract class Term implements ITerm, INamedTextLocated {

	private final CSTNodeTerm iCSTNode_;
	
	public Term(CSTNodeTerm cstNode)
	{
		assert(cstNode!=null);
		this.iCSTNode_ = cstNode;
	}
	
	/** Get the CST without the parens */
	public final CSTNodeTerm getCST()
	{
		// unbracket strips every CSTNodeBracketed wrapper. Region, offset and name are therefore
		// measured without the parentheses.
		CSTNodeTerm tmp;
		tmp = this.iCSTNode_;
		tmp = tmp.unbracket();
		assert(Utils.invariant( tmp!=null &&
									!(tmp instanceof CSTNodeBracketed) ));
		return tmp;
	}

	/** Get the CST including any parens */
	public final CSTNodeTerm getBracketedCST()
	{
		return this.iCSTNode_;
	}

	/** Does the Term have parenthesis around it? */
	public boolean isBracketed()
	{
		return iCSTNode_ instanceof CSTNodeBracketed;
	}
	
    @Override public String toString() {
    	return getBracketedCST().toString();
    }
    
    public final String writeq() {
		return writeq(this);
    }
    
    public final static String writeq(ITerm term) {
    	assert(Utils.invariant(term!=null));
    	// The assert only fires when assertions are enabled. Without them, a null term writes a
    	// marker string instead of throwing.
    	if (term==null) return "$$INVALID$$";
    	return new Writer().writeq(term,false);
    }

    public abstract Term[] getChildren();

	// -- Lists --

	/** The elements of a proper list, or null if this is not a list. */
	protected List<Term> listElements()
	{
		// The base type is only a list when it is the atom []. Subclasses that hold list cells
		// override this.
		if (isAtom(Name.EMPTY_LIST))
			return Collections.emptyList();
		else
			return null;
	}

	public final List<Term> commaListElements()
	{
		return commaListElements(false);
	}

	public List<Term> commaListElements(boolean flatten)
	{
		return Collections.singletonList(this);
	}

	/**
	 * Append the elements of a comma sequence to l.
	 * If flatten is set, left arguments that are comma sequences are expanded too.
	 */
	public static <TTerm extends ITerm> List<TTerm> commaListElements(TTerm t, List<TTerm> l, boolean flatten)
	{
		TTerm tmp;
		tmp = t;
		// This walks the right spine of ','/2. With flatten set, a left argument that is itself a
		// comma sequence is expanded recursively, so ((a,b),c) gives [a,b,c]; without it, the
		// result is [(a,b),c]. The final non-comma tail is always appended.
		while (isCompound(tmp, Name.COMMA, 2))
			{
				TTerm leftArg = (TTerm)tmp.getArg(0);
				if (flatten)
					commaListElements(leftArg, l, true);
				else
					l.add(leftArg);
				tmp = (TTerm)tmp.getArg(1);
			}
		if (tmp!=null)
			l.add(tmp);
		return l;
	}

	/**
	 * Append the elements of a list to l.
	 * Returns null if the list is not terminated by [].
	 */
	public static <TTerm extends ITerm> List<TTerm> listElements(TTerm t, List<TTerm> l)
	{
		TTerm tmp;
		tmp = t;
		// The list is read through '.'/2 cells. The elements already appended to l stay there even
		// when the tail turns out not to be [] and null is returned.
		while (isCompound(tmp, Name.FULL_STOP, 2))
			{
				TTerm leftArg = (TTerm)tmp.getArg(0);
				l.add(leftArg);
				tmp = (TTerm)tmp.getArg(1);
			}
		if (isAtom(tmp, Name.EMPTY_LIST))
			return l;
		else
			return null;
	}

	protected List<Term> commaListElements(List<Term> list, boolean flatten)
	{
		list.add(this);
		return list;
	}

	public static <TTerm extends ITerm> List<TTerm> asList(TTerm term, boolean nonListAsSingleton,
			boolean allowCommaSequence, boolean allowList)
	{
		return asList(term, nonListAsSingleton, allowCommaSequence, allowList, false);
	}

	public static <TTerm extends ITerm> List<TTerm> asList(TTerm term, boolean nonListAsSingleton,
			boolean allowCommaSequence, boolean allowList, boolean ignoreNonNilTail)
	{
		// The checks run in this order: [] first, then a proper or partial list, then a comma
		// sequence, then the singleton fallback. So with allowList false, a list gives null, never
		// a singleton, even if nonListAsSingleton is set. ignoreNonNilTail is accepted but not
		// read.
		if (term==null)
			return null;
		if (term.isAtom(Name.EMPTY_LIST))
			{
				if (allowList)
					return Collections.emptyList();
				else
					return null;
			}
		if (term.isCompound())
			{
				if (term.isCompound(Name.FULL_STOP, 2))
					{
						if (allowList)
							return listElements(term, new ArrayList<TTerm>());
						else
							return null;
					}
				if (allowCommaSequence && term.isCompound(Name.COMMA, 2))
					return commaListElements(term, new ArrayList<TTerm>(), false);
			}
		if (nonListAsSingleton)
			return Collections.singletonList(term);
		else
			return null;
	}

	public static <TTerm extends ITerm> List<TTerm> asList(TTerm term, boolean nonListAsSingleton)
	{
		return asList(term, nonListAsSingleton, false, true);
	}

	public static <TTerm extends ITerm> List<TTerm> asList(TTerm list)
	{
		return asList(list, false);
	}

	/**
	 * Collect the Key-Value pairs of a list with atom keys into map.
	 * Other elements are ignored.
	 */
	public static <TTerm extends ITerm> Map<IName, TTerm> asMap(TTerm keyList, Map<IName, TTerm> map)
	{
		TTerm tail;
		tail = keyList;
		// Elements that are not Key-Value terms, and keys that are not atoms, are skipped. With
		// duplicate keys, the last one wins. The list tail is not checked, so a partial list
		// yields the pairs seen so far.
		while (isCompound(tail, Name.FULL_STOP, 2))
			{
				TTerm kv = (TTerm)getArg(tail, 0);
				tail = (TTerm)getArg(tail, 1);
				if (kv.isCompound(Name.MINUS, 2))
					{
						ITerm k = getArg(kv, 0);
						ITerm v = getArg(kv, 1);
						IName key = getAtomName(k);
						if (key!=null && v!=null)
							map.put(key, (TTerm)v);
					}
			}
		return map;
	}

	public static <TTerm extends ITerm> Map<IName, TTerm> asMap(TTerm keyList)
	{
		return asMap(keyList, new HashMap<IName, TTerm>());
	}
	
	// -- Properties --

	/** Has the Term been recovered by the Scanner? */
	public boolean isRecovered() {
		return getCST().isRecovered();
	}

	/**
	 * @return The region of the name, as described by the CST.
	*/
	public IRegion getNameRegion() {
		return this.getCST().getNameRegion();
	}

	/** 
	 * @return The region that represents the term. 
	 */
	public IRegion getRegion() {
		return this.getCST().getRegion();
	}

	/** The start of the term. */
	public int getOffset() {
		return this.getCST().getOffset();
	}
	
	/** The length of the Term in characters. */
	public int getLength() {
		return this.getCST().getLength();
	}

	/** The exclusive end of the Term region. */
	public int getExclusiveEnd() {
		return this.getCST().getExclusiveEnd();
	}
	
	/** The number of arguments. 
	 * @return number of args, 0 unless overridden
	 */
	public int getArity() {
		return 0;
	}
	
	public boolean isAtom() {
		return false;
	}
	
	public boolean isAtomic() {
		return this.isAtom() || this.isNumber();
	}
	
	public boolean isAtom(IName name) {
		assert(name != null);
		if (this.isAtom()) {
			if (name.equals(this.getName()))
				return true;
		}
		return false;
	}
	
	public boolean isNumber() {
		return false;
	}
	
	public boolean isInteger() {
		return false;
	}

	public IIntegerTerm asIntegerTerm()
	{
		return null;
	}

	/** Not a Float unless overridden. */   
	public boolean isFloat() {
		return false;
	}

	public IFloatTerm asFloatTerm()
	{
		return null;
	}

	public boolean isVariable() {
		return false;
	}
	
	/** Is this term a Variable with name.
	 *  Doesn't work correctly for anonymous variables.
	 * @param name The name of the variable
	 * @return true if this is a variable, w/ the given name.
	 */
	public final boolean isVariable(IName name) {
		if (this.isVariable()) {
			if ((name != null) && (name.equals(this.getName())))
				return true;
		}
		
		return false;
	}
	
	public boolean isCompound() {
		return false;
	}
	
	public boolean isCompound(IName name, int arity) {
		assert((name != null) && (arity >= 0));
		if (this.isCompound()) {
			if (name.equals(this.getName())) {				
				if (this.getArity() == arity) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isCompound(IName name) {
		assert(name != null);
		if (this.isCompound()) {
			if (name.equals(this.getName())) {				
				if (this.getArity() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isCompound(int arity) {
		assert(arity >= 0);
		if (this.isCompound()) {			
			if (this.getArity() == arity) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A callable is an atom or a compound.
	 * e.g. foo(a); is callable
	 * e.g. foo; is callable
	 * e.g. 1.5; is not callable 
	 */
	public boolean isCallable() {
		if (this.isAtom() || this.isCompound())
				return true;
		else 
			return false;
	}

	/** Get an argument; this Term has none, so always throws.
	 */
	public Term getArg(int i) {
		// Only compounds have arguments; callers must check isCompound first or use the static
		// getArg, which returns null instead.
		throw new IllegalArgumentException("");
	}

	// -- Other            --
	
	public IName getName() {
		IName name = this.getCST().getName();
		assert(Utils.expect(name != null));
		return name;
	}
	
	// -- Visiting         --

	public final <P> boolean accept(AbstractTermVisitor<P> visitor, P p)
	{
		if (visitor==null)
			throw new IllegalArgumentException();
		return doAccept(visitor, p);
	}

	private final <P> boolean doAccept(AbstractTermVisitor<P> visitor, P p)
	{
		return accept0(visitor, p);
	}

	abstract <P> boolean accept0(AbstractTermVisitor<P> visitor, P p);
	
	protected abstract boolean isGroundImpl();
	
	public final boolean isGround() {
		return isGroundImpl();
	}

	//-- ITerm interface util

	/**
	 * Get name of any type.
	 * <br>Returns null if Term is null.
	 */
	public static IName getName( Term term ) {
		if( term!=null)
			return term.getName();
		else 
			return null;
	}

	/**
	 * Get a compound arg.
	 * <br>null if the item is not a compound or OOR index.
	 */
	public static ITerm getArg( ITerm term, int argNo ) {
		if( isCompound(term) && argNo>=0 && argNo<term.getArity() )
			return term.getArg(argNo);
		else
			return null;
	}

	/**
	 * Get a compound arg.
	 * <br>null if the item is not a compound or OOR index.
	 */
	public static Term getArg( Term term, int argNo ) {
		if( isCompound(term) && argNo>=0 && argNo<term.getArity() )
			return term.getArg(argNo);
		else
			return null;
	}

	/**
	 * Get the atom name of a term only if it is an atom
	 * otherwise returns null.
	 */
	public static IName getAtomName( ITerm term )
	{
		if (isAtom(term))
			return term.getName();
		else
			return null;
	}

	public static String getAtomString( ITerm term )
	{
		if (isAtom(term))
			return term.getName().getString();
		else
			return null;
	}


	public static boolean isAtom( ITerm term ) 
	{
		if( term!=null && term.isAtom() )
			return true;
		else 
			return false;
	}

	public static boolean isAtom( ITerm term, IName name ) 
	{
		if( term!=null && term.isAtom(name) )
			return true;
		else
			return false;
	}

	public static boolean isAtomic( Term term )
	{
		if( term!=null && term.isAtomic() )
			return true;
		else
			return false;
	}

	public static boolean isAtomic( ITerm term )
	{
		if( term!=null && term.isAtomic() )
			return true;
		else
			return false;
	}

	
	public static boolean isCompound( ITerm term ) 
	{
		if( term!=null && term.isCompound() )
			return true;
		else
			return false;
	}

	public static boolean isNumber( ITerm term ) {
		if( term!=null && term.isNumber() )
			return true;
		else 
			return false;
	}
	public static boolean isFloat( ITerm term ) {
		if( term!=null && term.isFloat() )
			return true;
		else 
			return false;
	}
	

	public static IFloatTerm asFloatTerm( ITerm term )
	{
		return term!=null ? term.asFloatTerm() : null;
	}

	public static boolean isCompound( ITerm term, IName functor ) 
	{
		if( term!=null && term.isCompound(functor) )
			return true;
		else
			return false;
	}

	public static boolean isCompound( ITerm term, int arity )
	{
		if( term!=null && term.isCompound(arity) )
			return true;
		else
			return false;
	}


	public static boolean isCompound( ITerm term, IName functor, int arity ) 
	{
		if( term!=null && term.isCompound(functor, arity) )
			return true;
		else
			return false;
	}

	/**
	 * A callable is an atom or a compound.
	 * The opposite of an atomic non-callable such as a number.
	 */
	public static boolean isCallable( ITerm term ) 
	{
		if( term!=null && term.isCallable() )
			return true;
		else
			return false;
	}

	/**
	 * A callable is either a compound (f/*) or an atom.
	 * The opposite of an atomic non-callable such as a number.
	 */
	public static boolean isCallable( ITerm term, IName immediateFunctor ) 
	{
		assert(immediateFunctor!=null);
		if( term!=null 
			&&
			term.isCallable()
			&&
			immediateFunctor.equals( term.getName() ))
			return true;
		else
			return false;
	}

	/**
	 * A callable is either a compound (f/arity), arity>0
	 * or an atom(f/0).
	 */
	public static boolean isCallable( ITerm term, IName immediateFunctor, int arity )
	{
		assert(immediateFunctor!=null);
		if (term!=null )
			{
				// Arity 0 means an atom, and any other arity means a compound with exactly that
				// arity, so a zero-argument compound never matches.
				if (arity!=0)
					return term.isCompound(immediateFunctor, arity);
				else
					return term.isAtom(immediateFunctor);	
			}
		else
			return false;
	}
	
	public static boolean isInteger(ITerm term) {
		if( term!=null && term.isInteger() )
			return true;
		else
			return false;
	}

	public static IIntegerTerm asIntegerTerm( ITerm term )
	{
		return term!=null ? term.asIntegerTerm() : null;
	}

	/**
	 * Value for failure is defaultValue.
	 */
	public static int intValue( ITerm term, int defaultValue )
	{
		IIntegerTerm intTerm;
		// The range check keeps intValue from silently truncating. For example, 2^31 is outside
		// the range, so defaultValue is returned instead of a wrapped value.
		intTerm = asIntegerTerm( term, Integer.MIN_VALUE, Integer.MAX_VALUE );
		if (intTerm!=null)
			return intTerm.getBigInteger().intValue();
		else
			return defaultValue;
	}

	/**
	 * Value for failure is null.
	 */
	public static IIntegerTerm asIntegerTerm( ITerm term, long lowInclusiveLimit, long highInclusiveLimit )
	{
		IIntegerTerm intTerm;
		intTerm =  asIntegerTerm( term );
		if (intTerm!=null)
			{
				BigInteger bigInt = intTerm.getBigInteger();
				// BigInteger comparison avoids overflow when testing the inclusive limits. A term
				// whose value is null counts as a failure.
				if (bigInt!=null
					&&
					bigInt.compareTo( BigInteger.valueOf(lowInclusiveLimit) ) >=0
					&&
					bigInt.compareTo( BigInteger.valueOf(highInclusiveLimit) ) <=0 )
					return intTerm;
				else
					return null;

			}
		else
			return null;
	}

	public static Long asLong( ITerm term, long lowInclusiveLimit, long highInclusiveLimit )
	{
		IIntegerTerm intTerm;
		intTerm =  asIntegerTerm( term );
		if (intTerm!=null)
			{
				BigInteger bigInt = intTerm.getBigInteger();
				if (bigInt!=null
					&&
					bigInt.compareTo( BigInteger.valueOf(lowInclusiveLimit) ) >=0
					&&
					bigInt.compareTo( BigInteger.valueOf(highInclusiveLimit) ) <=0 )
					return bigInt.longValue();
				else
					return null;

			}
		else
			return null;
	}

	public static boolean isVariable( ITerm term ) 
	{
		// This checks that the instanceof test agrees with isVariable(); null is not a variable.
		assert(Utils.invariant( (term instanceof IVariableTerm)==
								(term!=null && term.isVariable())) );
		if( term instanceof IVariableTerm )
			return true;
		else
			return false;
	}

	public static boolean isVariable( ITerm term, IName name )
	{
		// Here name must be non-null, since equals is called on it.
		if( term!=null && term.isVariable() && name.equals(term.getName()) )
			return true;
		else
			return false;
	}

	public static boolean isNonAnonymousVariable( ITerm term )
	{
		IVariableTerm var = asVariable(term);
		if (var!=null && !var.hasAnonymousName())
			return true;
		else
			return false;
	}

	public static boolean isAnonymousVariable( ITerm term )
	{
		IVariableTerm var = asVariable(term);
		if (var!=null && var.hasAnonymousName())
			return true;
		else
			return false;
	}

	public static IVariableTerm asVariable( ITerm term )
	{
		if (term instanceof IVariableTerm)
			return (IVariableTerm)term;
		else
			return null;
	}
	
	public static boolean isRecovered(ITerm term) {
		if( term instanceof Term )
			return ((Term)term).isRecovered();
		else
			return false;
	}

    //-- Unification

	/** Are the terms variants, i.e. equal up to renaming of variables?
    */
	public boolean isVariant(Term other)
	{
		if (other==null)
			return false;

		// varMap1 maps this term's variable names to other's names, and varMap2 maps the reverse.
		// Keeping both makes the renaming a bijection: X-Y against A-A fails because Y would need
		// A, but A is already bound to X.
		Map<IName,IName> varMap1;
		Map<IName,IName> varMap2;	
		varMap1 = new HashMap<IName,IName>();
		varMap2 = new HashMap<IName,IName>();
		
		LinkedList<Pair<Term,Term>> todo;
		todo = new LinkedList<Pair<Term,Term>>();
		todo.push(new Pair<Term,Term>(this, other));
		do
			{
				Pair<Term,Term> p=todo.pop();
				if (!isVariant(p.getA(), p.getB(), todo, varMap1, varMap2))
					return false;
			}
		while (!todo.isEmpty());
		
		return true;
	}

	/**
	 * If the terms are compound, push the subterms on todo, otherwise
	 * if they are variant return true.
	 */
	private boolean
		isVariant(Term t1,
				  Term t2,
				  LinkedList<Pair<Term,Term>> todo,
				  Map<IName,IName> varMap1,
				  Map<IName,IName> varMap2)
	{
			
		if (t1 instanceof CompoundTerm)
			{
				if (t2 instanceof CompoundTerm)
					{
						// Both Compound
						CompoundTerm thisCompound, otherCompound;
						thisCompound = (CompoundTerm)t1;
						otherCompound = (CompoundTerm)t2;

						if (!Utils.equals(thisCompound.getName(),
										  otherCompound.getName())
							||
							!(thisCompound.getArity()==t2.getArity()))
							{
								return false;
							}
						for (int i=0; i<t1.getArity(); i++)
							{
								Term arg1, arg2;
								arg1 = t1.getArg(i);
								arg2 = t2.getArg(i);

								if (arg1 instanceof CompoundTerm) 
									{
										todo.push(new Pair<Term,Term>(arg1, arg2));
									}
								else							
									if (!isVariantNonCompound(arg1, arg2, varMap1, varMap2))
										return false;
							}
					}
				else
					// Compound but not other
					return false;
			}
		else
			if (!isVariantNonCompound(t1, t2, varMap1, varMap2))
				{
					return false;
				}
		return true;
	}

	/**
	 * Check if two non-compound terms are equivalent inc Integer and Float equivalence.
	 *
	 * @param t1 This guy
	 * @param t2 Other
	 * @param varMap1
	 *
	 *            This objects names -> other names
	 *
	 * @param varMap2
	 *  
	 *            Other names -> this objects names
	 **/
	private boolean
		isVariantNonCompound(Term t1,
							 Term t2,
							 Map<IName,IName> varMap1,
							 Map<IName,IName> varMap2)
	{
		if (t1 instanceof VariableTerm)
			{
				if (t2 instanceof VariableTerm)
					{
						VariableTerm thisVariable, otherVariable;
						thisVariable = (VariableTerm)t1;
						otherVariable = (VariableTerm)t2;

						IName otherName;
						otherName = otherVariable.getName();
						// An anonymous variable matches any anonymous variable. Against a named
						// variable, it only matches if that name has no mapping yet, and
						// isVariantAnonymous then claims the name.
						if (thisVariable.hasAnonymousName())
							{
								if (otherVariable.hasAnonymousName())
									return true;
								else
									return isVariantAnonymous(otherName, varMap2);
							}
						else
							{
								IName thisName;
								thisName = thisVariable.getName();
								if (otherVariable.hasAnonymousName())
									return isVariantAnonymous(thisName, varMap1);
								else
									{
										IName otherMappedName, thisMappedName;
										
										otherMappedName = varMap1.get(thisName);
										thisMappedName = varMap2.get(otherName);
									
										// On the first meeting of two named variables, both
										// directions are recorded. If exactly one side is already
										// mapped, the pair can't be a renaming, and the code falls
										// through to return false.
										if (otherMappedName==null && thisMappedName == null)
											{
												// Record the first time we map non anonymous vars!
												varMap1.put(thisName, otherName);
												varMap2.put(otherName, thisName);
												return true;
											}
										else
											if (otherMappedName!=null && thisMappedName!=null)
												{
													// Both are mapped, so the result is true only when
													// each maps to the other. For example, if X was
													// paired with A earlier, X against B fails.
													if (otherMappedName.equals(otherName)
														&& thisMappedName.equals(thisName))
														return true;
													assert(Utils.noop());
												}
									}
							}
					}
			}
		else
			{
				if (t1.isAtom())
					{
						if (t2.isAtom())
							{
								IName thisName;
								thisName = t1.getName();
								return Utils.equals(thisName,
													t2.getName());
							}
					}
				else
					if (t1 instanceof IntegerTerm)
						{
							// Integers compare by BigInteger value, so differently written
							// integers with the same value are variants. A null value on either
							// side is never a match.
							if (t2 instanceof IntegerTerm) 
								{
									BigInteger thisInteger, otherInteger;
									thisInteger = ((IntegerTerm)t1).getBigInteger();
									otherInteger = ((IntegerTerm)t2).getBigInteger();
									return (thisInteger!=null && 
											otherInteger!=null &&
											thisInteger.equals(otherInteger));
								}
						}
					else if (t1 instanceof FloatTerm)
						{
							// For a float, t2 is not type-checked here. The comparison is left
							// entirely to TermUtils.isFloatEquivalent.
							return TermUtils.isFloatEquivalent(t1, t2);
						}
					else
						assert(Utils.invariant(false));
			}
		return false;
	}

	private boolean isVariantAnonymous(IName varName, Map<IName,IName> varMap)
	{
		IName mappedName;
		mappedName = varMap.get(varName);
		if (mappedName!=null)
			{
				return false;
			}
		else
			{
				// Once claimed, the name is bound to UNDERSCORE. A later non-null lookup makes any
				// reuse of the name fail, whether the second meeting is with an anonymous or a
				// named variable.
				varMap.put(varName, Name.UNDERSCORE);
				return true;
			}
	}

	public static Term[] toArray(Collection<? extends Term> terms)
	{
		return terms.toArray(new Term[ terms.size()]);
	}

	public static final boolean PRESERVE_BRACKETS = true;
	public static final Term[] NO_TERMS = new Term[0];
	
    protected static final Term[] NO_CHILDREN = NO_TERMS;

    public static TermIterator<Term> subTerms(Term term)
    {
    	if (term!=null) 
    		return term.subTerms();
    	else
    		return TermIterator.emptyIterator();
    }

	public TermIterator<Term> subTerms()
	{
		return new TermIterator<Term>(this);
	}

	public TermIterator<IVariableTerm> variables(boolean skipAnonymous)
	{
		return skipAnonymous ? namedVariables() : variables();
	}

	public TermIterator<IVariableTerm> variables()
	{
		if (isGround())
			return TermIterator.emptyIterator();
		else
			return new TermVariablesIterator(this);
	}

	public TermIterator<IVariableTerm> namedVariables()
	{
		if (isGround())
			return TermIterator.emptyIterator();
		else
			return new TermNamedVariablesIterator(this);
	}

    public static TermIterator<ITerm> subTerms(ITerm term)
    {
		if (term!=null)
			return new TermIterator<ITerm>(term);
		else
			return TermIterator.emptyIterator();
    }
	public static Set<ITerm> subTermsSet(ITerm term)
	{
		Set<ITerm> subTerms;
		subTerms = new HashSet<ITerm>();
		for (ITerm subTerm : subTerms(term))
			{
				// A sub-term that the iterator reports twice is unexpected. The set still keeps
				// one copy.
				if (!subTerms.add(subTerm))
					assert(Utils.unexpected());
			}
		return subTerms;
	}

	public static Set<Term> subTermsSet(Term term)
	{
		Set<Term> subTerms;
		subTerms = new HashSet<Term>();
		for (Term subTerm : subTerms(term))
			{
				if (!subTerms.add(subTerm))
					assert(Utils.unexpected());
			}
		return subTerms;
	}
    
    /**
     * Optimised in the case of ground.
     *
     * @param term The term to unwind into its subterms.
     * @param skipAnonymous Should anonymous variables be skipped.
     */
    public static TermIterator<IVariableTerm>
		variables(ITerm term, boolean skipAnonymous )
    {
		if (term!=null)
			return termIterator(term, skipAnonymous);
		else
			return TermIterator.emptyIterator();
    }

	private static TermIterator<IVariableTerm>
		termIterator(ITerm term, boolean skipAnonymous )
    {
		if (skipAnonymous)
			{
				// A term reported as definitely ground has no variables, so creating an iterator
				// is skipped.
				if (term.isDefinitelyGround())
					return TermIterator.emptyIterator();
				else
					return new TermNamedVariablesIterator( term );
			}
		else
			{
				if (term.isDefinitelyGround())
					return TermIterator.emptyIterator();
				else
					return new TermVariablesIterator( term );
			}
    }

	/** All variables, including anonymous ones. */
    public static TermIterator<IVariableTerm>
		variables(Term term)
    {
		return variables(term, false/*skipAnonymous*/);
	}

	/** Never returns anonymous vars. */
    public static TermIterator<IVariableTerm>
		namedVariables(Term term)
    {
		return variables(term, true/*skipAnonymous*/);
	}
	
	/** Please use {@link #variables(boolean)} if you want to control 
	 * anonymity.
     */
    public static TermIterator<IVariableTerm> variables( ITerm term)
    {
		if (term!=null && !term.isDefinitelyGround())
			return new TermVariablesIterator( term );
		else
			return TermIterator.emptyIterator();
	}

	/** Only named variables. @see variables(ITerm). */
    public static TermIterator<IVariableTerm> namedVariables( ITerm term)
    {
		if (term!=null && !term.isDefinitelyGround())
			return new TermNamedVariablesIterator( term );
		else
			return TermIterator.emptyIterator();
	}

	public PersistentHashSet<IName> variableNames()
	{
		return variableNames(this);
	}
	public static PersistentHashSet<IName> variableNames( ITerm term)
	{
		PersistentHashSet<IName> variableNames;
		variableNames = PersistentHashSet.emptySet();
		// Anonymous variables are left out. Repeated names collapse because the result is a set.
		for (IVariableTerm v : namedVariables(term)) 
			{
				variableNames = PersistentUtils.cons(variableNames, v.getName());
			}
		return variableNames;
	}
	
	/**
	 * A callable is either a term (f/arity), arity>0
	 * or an atom(f/0). 
	 * The opposite of 
	 * <ul>
	 * <li> Atomic non-atom term -- number.
	 * <li> Variable -- unknown functor.
	 * </ul>
	 */
	public static IName callableName(ITerm term)
	{
		if (isCallable(term))
			return term.getName();
		else
			return null;
	}
}
