/*
 * Immutable description of a predicate by name, arity and module. It can also be tied to a model
 * predicate, a module info, a load-unit model and per-argument meta info. Four static factories
 * pick private constructors that all end in the main constructor. That constructor copies name,
 * arity and module out of the functor reference and computes the hash once. Whether the predicate
 * is builtin lives only in the sign of that cached hash, which isBuiltin reads back.
 */
package se.melnenex.sicstus.core.model;

import com.google.common.base.Objects;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.utils.Utils;

public class PredicateInfo
	implements IPredicateInfo {
    
  private static final boolean BUILTIN = true;
    
  private final IQualifiedFunctorReference iPredRef;

    private final IName iName;
    
    private final int iArity;

	private final IName iModule;	

    private final PrologLoadUnitModel iImportedFromModel;

	private final IModuleInfo iImportedFrom;

	private final MetaInfo[] iMetaInfo;

	private final PrologModelPredicate iPredicate;
	
	final private int iHashCode;


	/**
	 * Non-builtin entry keyed by name, arity and module that remembers the load-unit model it came
	 * from; model predicate, module info and meta info stay null.
	 */
	public static PredicateInfo createPredicateInfo(IName aName, int aPredArity, IName aPredModule, PrologLoadUnitModel aModel) {
		return new PredicateInfo(aName, aPredArity, aPredModule, aModel);
	}

    /**
     * Builtin entries carry module info or a name/arity/module key plus meta info, but never a
     * model predicate or load-unit model.
     */
    public static PredicateInfo createBuiltinInfo(IQualifiedFunctorReference aRef, IModuleInfo aModuleInfo, MetaInfo[] mi) {
		return new PredicateInfo(aRef, aModuleInfo, mi, BUILTIN);
	}

	public static PredicateInfo createBuiltinInfo(IName aPredName, int aPredArity, IName aPredModule, MetaInfo[] mi) {
		return new PredicateInfo(aPredName, aPredArity, aPredModule, mi, BUILTIN);
	}

	/**
	 * Reference and meta info come from the model predicate itself, while module info and
	 * load-unit model stay null.
	 */
	public static PredicateInfo createPredicateInfo(final PrologModelPredicate aPredicate) {
		return new PredicateInfo(aPredicate);
	}

	private PredicateInfo(IName aPredName, int aPredArity, IName aPredModule, MetaInfo[] mi, boolean aBuiltin) {
		this (
 		PrologLoadUnitModelManager.makePredicateKey (
  		aPredName, aPredArity, aPredModule),
 		null,
 		null,
 		null,
 		mi,
 		aBuiltin
		);
	}

    private PredicateInfo(IQualifiedFunctorReference aPredRef, IModuleInfo aModuleInfo, MetaInfo[] mi, boolean aBuiltin) {
		this(
		 aPredRef,
		 null,
		 aModuleInfo,
		 null,
		 mi,
		 aBuiltin
		);
	}

	private PredicateInfo(IName aPredName, int aPredArity, IName aPredModule, PrologLoadUnitModel aModel) {
		this(
		 PrologLoadUnitModelManager.makePredicateKey (
  		aPredName, aPredArity, aPredModule),
		 null,
		 null,
		 aModel,
		 null,
		 !BUILTIN
		);
	}

	private PredicateInfo(final IQualifiedFunctorReference aPredRef,
						  final PrologModelPredicate aPredicate,
						  final IModuleInfo aModuleInfo,
						  final PrologLoadUnitModel aModel,
						  final MetaInfo[] aMetaInfo,
						  final boolean     aBuiltin
	){
		// Requires a non-null reference with a name and a non-negative arity; the module may be
		// null, which toString handles.
		assert Utils.invariant(aPredRef != null&& aPredRef.getName() != null && aPredRef.getArity() >= 0);
        iPredRef = aPredRef;
		iName    = aPredRef.getName();
		iArity   = aPredRef.getArity();
        // The module is always taken from the reference, so the module info argument never affects
        // getModule.
        iModule  = aPredRef.getModule();
		iPredicate=aPredicate;
		iImportedFrom=aModuleInfo;
		iImportedFromModel=aModel;
		iMetaInfo = aMetaInfo;
		// Must stay last, because computeHashCode reads the fields assigned above and would
		// otherwise see nulls and zero.
		iHashCode = computeHashCode(aBuiltin);
	}

	private PredicateInfo(final PrologModelPredicate aPredicate) {
		this(
			aPredicate.getPredRef(),
			aPredicate,					 
			null,
			        null,
			aPredicate.getMetaInfo(),
			!BUILTIN
		);
	}
	
    @Override
	public IName getName() {
		return iName;
	}

	@Override
	public IName getModule() {
        return iModule;
	}

	@Override
    public int getArity() {
		return iArity;
	}

	@Override
    public PrologModelPredicate getPredicate() {
		return iPredicate;
	}

     @Override
     public IModuleInfo importedFrom() {
		return iImportedFrom;
	}

    @Override
	 public PrologLoadUnitModel importedFromModel() {
	    return iImportedFromModel;
	}
      
    @Override
    public MetaInfo[] getMetaInfo() {
		return iMetaInfo;
	}

    @Override
	public String toString() {
		// Produces, for example, PredicateInfo [lists:append/3], or PredicateInfo [append/3] when
		// the module is null.
		return new StringBuilder("PredicateInfo [").
			append(iModule == null ? "" : iModule + ":").
			append(iName).append("/").append(iArity).
			append("]").toString();
    }

    @Override
    public int hashCode() {
        return iHashCode;
    }

    // The sign of the hash code encodes whether this is a builtin (negative) or not.
    private int computeHashCode(final boolean aIsBuitin) {
		// Usual 31-multiplier combination over arity, module info, load-unit model, module, name
		// and model predicate; meta info is not hashed, and equals compares it by content.
		final int prime = 31;
		int result = 1;
		result = prime * result + iArity;
		result = prime * result
 				+ (iImportedFrom == null ? 0 : iImportedFrom.hashCode());
		result = prime * result
				+ (iImportedFromModel == null ? 0 : iImportedFromModel.hashCode());
		result = prime * result + (iModule == null ? 0 : iModule.hashCode());
		result = prime * result + (iName == null ? 0 : iName.hashCode());
 		result = prime * result
				+ (iPredicate == null ? 0 : iPredicate.hashCode());

		// When the sign disagrees with the flag, the value is negated, so a builtin whose
		// combination is 12345 gets -12345. Negating 0 or Integer.MIN_VALUE leaves the sign
		// unchanged, so those two get a fixed constant of the right sign.
		if ((aIsBuitin) != (result < 0)) {
			result = -result;
			if ((aIsBuitin) != (result < 0)) {
				assert Utils.invariant(result == 0|| result == Integer.MIN_VALUE);
				result = (aIsBuitin) ? -0x99dc7 : 0x99dc7;
			}
		}
		assert Utils.invariant((aIsBuitin) == (result < 0));  
		return result;
    }

    @Override
    public boolean equals(Object obj) {
    	if (this == obj)
    		return true;
    	if (obj == null)
    		return false;
    	if (getClass() != obj.getClass())
    		return false;
    	PredicateInfo other = (PredicateInfo) obj;
    	// Every field except meta info is compared with !=, that is, by identity, so infos built
    	// from distinct but equal-valued names or modules are unequal.
    	if (iArity != other.iArity)
    		return false;
    	if (iImportedFrom!= other.iImportedFrom)
    		return false;
    	if (iImportedFromModel != other.iImportedFromModel)
    		return false;
    	if (iModule != other.iModule)
    		return false;
    	if (iName != other.iName)
    		return false;           
    	if (iPredicate != other.iPredicate)
    		return false;
    	// Arrays that are different objects must both be non-null and at least iArity long. Only
    	// their first iArity entries are compared, with Guava Objects.equal treating two nulls as
    	// equal.
    	if (iMetaInfo != other.iMetaInfo) {
			assert Utils.invariant(iMetaInfo != null && iMetaInfo.length >= iArity);
			assert Utils.invariant(other.iMetaInfo != null && other.iMetaInfo.length >= iArity);
			for (int i = 0; i < iArity; i++)
				if (!Objects.equal(iMetaInfo[i], other.iMetaInfo[i]))
					return false;
		}

		assert Utils.expect(iImportedFromModel != null);
		
    	return true;
    }

    @Override
    public IQualifiedFunctorReference getRef() {
		return iPredRef;
	}

    @Override
    public boolean isBuiltin() {
		return iHashCode < 0;
	}
}
