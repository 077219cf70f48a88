package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.utils.Utils;

/**
 * Helper class for information about a variable.
 * 
 * At the moment this contains information whether the variable
 * is a singleton, is being used for the first time, appears in
 * the head and whether it is a variable at runtime.
 * 
 * TODO optionally add more information about variables like DontCare etc. 
 */
public class VarInfo {

	/**
	 * Flag to mark variables, which are found for the first time
	 * in the clause. These should be initialized by runtime code
	 */
	private static final int FLAG_TERM_IS_FIRST_OCCURRENCE = 1;

	/**
	 * Marker Flag to indicate, that this variable is only
	 * found once in the clause. The flag is calculated at 
	 * creation of this object.
	 */
	private static final int FLAG_NAME_IS_SINGLETON = 4;

	/**
	 * a marker that this is a variable in the head
	 */
	private static final int FLAG_TERM_IS_IN_HEAD = 16;

	/**
	 * Flag to mark variables, which are being created from runtime code.
	 * This is derived from the other flags: it is set for the first 
	 * occurrence or a singleton, unless this variable is in the head.  
	 */
	private static final int FLAG_TERM_IS_VARIABLE_AT_RUNTIME = 32;


	/**
	 * Set this to all the flags dependant on other flags ...
	 */
	private static final int DERIVED_FLAGS = FLAG_TERM_IS_VARIABLE_AT_RUNTIME;

	/**
	 * holds all the flags pertaining to this variable
	 */
	final int iFlags;

	/**
	 * holds the count of references to the variable 
	 */
	final int iCount;

	/**
	 * Constructs the information for a variable from its reference count
	 * and its position.
	 * 
	 * @param iCount
	 * @param isFirstOccurrence
	 * @param inHead
	 */
	VarInfo(int iCount, boolean isFirstOccurrence, boolean inHead) {
		this.iCount = iCount;

		// The flag values are distinct bits (1, 4, 16, 32), so OR-ing them never mixes two flags.
		int flags = 0;
		if(isFirstOccurrence){
			flags |= FLAG_TERM_IS_FIRST_OCCURRENCE; 
		}
		
		if(inHead){
			flags |= FLAG_TERM_IS_IN_HEAD;
		}
		
		// set the singleton flag - regardless of where the variable is
		if(iCount <= 1){
			// A count of zero also sets the singleton flag.
			flags |= FLAG_NAME_IS_SINGLETON;
		}

		// the derived flags
		flags |= derivedFlags(flags);

		// set to final
		this.iFlags = flags;
	}

	/**
	 * Constructs the information directly from the given flags; the
	 * count is only known for singletons.
	 * 
	 * @param flags
	 */
	protected VarInfo(int flags) {
		assert Utils.invariant((flags & FLAG_TERM_IS_VARIABLE_AT_RUNTIME) == 0); // derived flags must not be handed in

		// set the derived flags
		flags = flags | derivedFlags(flags);

		// set to final
		iFlags = flags;

		// The flags carry no count, so only a singleton's count can be restored exactly.
		if(hasFlag(FLAG_NAME_IS_SINGLETON)){
			iCount = 1;
		}else{
			iCount = 42;
		}
	}

	/**
	 * Works only on the given flags, never on iFlags, so the constructors can call it before
	 * iFlags is assigned. Example: first occurrence alone, 1, gives 32 (total 33); first
	 * occurrence in the head, 1|16 = 17, gives nothing.
	 */
	public int derivedFlags(int flags){
		// calculate the derived_from
		int derivedFlags = 0;
		if((hasFlag(flags, FLAG_TERM_IS_FIRST_OCCURRENCE) || hasFlag(flags, FLAG_NAME_IS_SINGLETON))
				&& !hasFlag(flags, FLAG_TERM_IS_IN_HEAD)){
			// a variable in the head will always be bound from outside so
			// does not need to be set.
			derivedFlags |= FLAG_TERM_IS_VARIABLE_AT_RUNTIME;
		}
		return derivedFlags;
	}

	// helper method for static to see if the flag
	private static boolean hasFlag(int flags, int flagToCheck){
		if((flags & flagToCheck) != 0 ){
			return true;
		}
		return false;
	}

	private int clearFlag(int flags, int toClear){
		return flags & ~toClear;
	}

	/**
	 * Factory method to create a new instance of a 
	 * <code>VarInfo</code> from this Flag where
	 * the variable was being encountered for the 
	 * first time.
	 * 
	 * @return a <code>VarInfo</code>
	 */
	public VarInfo withSubsequentOccurrence(){		
		if(isFirstOccurrence()){
			int flags = iFlags;

			// The constructor asserts that no derived flag is passed in, so the runtime flag must
			// be cleared here. It is then recomputed from the remaining flags. With first
			// occurrence and singleton cleared it is never set again, so later occurrences are
			// never variables at runtime.
			flags = clearFlag(flags, FLAG_TERM_IS_VARIABLE_AT_RUNTIME);
			flags = clearFlag(flags, FLAG_TERM_IS_FIRST_OCCURRENCE);

			// a singleton at a later occurrence is an error
			assert Utils.expect(!hasFlag(flags, FLAG_NAME_IS_SINGLETON)); // singleton faulty
			// just in any case remove the flag
			flags = clearFlag(flags, FLAG_NAME_IS_SINGLETON);

			// Returns a new instance; this one keeps its flags because both fields are final.
			return create( flags );
		}else{
			// TODO consider maybe just throw an error here as it doesnt really make sense ...
			// solve differently ... 
			assert Utils.invariant(! isSingleton()); // a singleton has no subsequent occurrence
			// The same instance is returned unchanged, so callers must not rely on getting a new
			// object.
			return this;
		}
	}


	/**
	 * Internal factory method to create an instance
	 * from the given flags.
	 * 
	 * @param flags
	 * @return new instance
	 */
	private static VarInfo create(int flags){
		return new VarInfo(flags);
	}


	private boolean hasFlag(int flagToCheck) {
		return hasFlag(iFlags, flagToCheck);
	}

	/**
	 * Returns true if this is a singleton.
	 * 
	 * @return true if the singleton flag is set
	 */
	public boolean isSingleton(){
		assert Utils.expect(iCount >= 1);
		return hasFlag(FLAG_NAME_IS_SINGLETON);
	}

	/**
	 * Returns true if this is a first occurrence
	 * 
	 * @return
	 */
	public boolean isFirstOccurrence(){
		return hasFlag(FLAG_TERM_IS_FIRST_OCCURRENCE);
	}

	public boolean isVariableAtRuntime() {
		return hasFlag(FLAG_TERM_IS_VARIABLE_AT_RUNTIME);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("VarInfo [iCount=");
		builder.append(iCount);
		builder.append(", isFirstOccurrence=");
		builder.append(isFirstOccurrence());
		builder.append(", isVariableAtRuntime=");
		builder.append(isVariableAtRuntime());
		builder.append("]");
		return builder.toString();
	}
}
