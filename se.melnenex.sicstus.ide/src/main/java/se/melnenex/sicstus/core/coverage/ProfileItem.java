package se.melnenex.sicstus.core.coverage;

import java.util.Arrays;
import java.util.Map;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.utils.Utils;

public class ProfileItem {

	/**
	 * One caller-to-callee edge; count and total use -1, like the item counters, when a value is
	 * unknown.
	 */
	public static class CountedCall {

		private final ProfileItem item;
		private final long count;
		private final boolean det;
		private final long total;
		
		public CountedCall(ProfileItem item, long count, boolean det, long total) {
			super();
			assert item != null;
			this.item = item;
			assert count >= -1;
			this.count = count;
			this.det = det;
			assert total >= -1;
			this.total = total;
		}

		/**
		 * Returns the callee Item.
		 */
		public ProfileItem getItem() {
			return item;
		}
		
		/**
		 * Returns the call count from the caller to the callee.
		 * 
		 */
		public long getCount() {
			return count;
		}
		
		/**
		 * Returns true if the calling predicate is determinate.
		 */		
		public boolean isDet() {
			return det;
		}

		/**
		 * Returns the total number of calls to the callee from all callers.
		 * TODO: To counters belong to the items, or caller or callee?
		 */
		public long getTotal() {
			return total;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("CountedCall [");
			if (item != null && item.getPredRef() != null) {
				builder.append("item.predRef=");
				builder.append(item.getPredRef());
				builder.append(", ");
			}
			builder.append("count=");
			builder.append(count);
			builder.append(", det=");
			builder.append(det);
			builder.append(", total=");
			builder.append(total);
			builder.append("]");
			return builder.toString();
		}

		public IQualifiedFunctorReference getPredRef() {
			return getItem().getPredRef();
		}
	}

	public static final CountedCall[] NO_COUNTS = new CountedCall[0];
	private static final IName[] NO_FILES = new IName[0];
	private final IQualifiedFunctorReference predRef;
	private final PrologModelPredicate iPredicate;
	// All counts are -1 for dummy items.
	private final long calls;
	private final boolean det;
	private final long choicePoints;
	private final long instructions;
	private final IName[] files;
	private final Map<IName,PrologLoadUnitModel> iModels;
	private CountedCall[] callers;
	private CountedCall[] callees;

	//Declared determinate in PD file
	private static final boolean IS_DECLARED_DETERMINATE = true;
	//Declared nondeterminate in PD file
	private static final boolean IS_DECLARED_NON_DETERMINATE = true;
	//Predicate is defined in Prolog profile (unknown or dynamic)
	private static final boolean IS_DUMMY = true;
	
	private static final boolean IS_DET = true;
	
	/**
	 * Each flag takes its own bit in iBits; the determinate flag is 1, the non-determinate flag is
	 * 2 and the dummy flag is 4.
	 */
	private static final int IS_DECLARED_DETERMINATE_BIT = 1;
	private static final int IS_DECLARED_NON_DETERMINATE_BIT = 1 << 1;
	private static final int IS_DUMMY_BIT = 1 << 2;

	private final int iBits;

	public ProfileItem(IQualifiedFunctorReference predRef, PrologModelPredicate predicate, boolean det, long calls,
			long choicePoints, long instructions, IName[] files,
			Map<IName,PrologLoadUnitModel> models,
			CountedCall[] callers, CountedCall[] callees, boolean isDeclaredDeterminate, boolean isDeclaredNonDeterminate) {
		// Public items are never dummies; only the two-argument constructor creates a dummy.
		this(predRef, predicate, det, calls, choicePoints, instructions, files, models, callers, callees, isDeclaredDeterminate, isDeclaredNonDeterminate, !IS_DUMMY);
	}

	protected ProfileItem(IQualifiedFunctorReference predRef, PrologModelPredicate predicate, boolean det, long calls, long choicePoints, long instructions,
			IName[] files, Map<IName,PrologLoadUnitModel> models, CountedCall[] callers, CountedCall[] callees, boolean isDeclaredDeterminate,
			boolean isDeclaredNonDeterminate, boolean isDummy) {
		super();
		assert predRef != null;
		this.predRef = predRef;
		assert calls >= -1 && choicePoints >= -1 && instructions >= -1;
		this.calls = calls;
		this.det = det;
		this.choicePoints = choicePoints;
		this.instructions = instructions;
		
		// A null file array becomes the shared empty array, so getFiles never returns null.
		this.files = files != null ? files : NO_FILES;
		// Callers and callees may be null here; they can be set later through the setters.
		this.callers = callers;
		this.callees = callees;
		this.iModels = models;
		this.iPredicate = predicate;
		// The three counters must be -1 exactly when isDummy is set, and at no other time.
		assert Utils.expect((calls==-1 && choicePoints==-1 && instructions==-1)==isDummy);
		// Example: declared determinate and dummy gives 1 | 4 = 5.
		this.iBits = bits(isDeclaredDeterminate, isDeclaredNonDeterminate, isDummy);
	}

	private int bits(boolean isDeclaredDeterminate, boolean isDeclaredNonDeterminate, boolean isDummy) {
		int bits = 0;
		if (isDeclaredDeterminate)
			bits |= IS_DECLARED_DETERMINATE_BIT;
		if (isDeclaredNonDeterminate)
			bits |= IS_DECLARED_NON_DETERMINATE_BIT;
		if (isDummy)
			bits |= IS_DUMMY_BIT;
		return bits;
	}

	public ProfileItem(IQualifiedFunctorReference predRef, long calls, long choicePoints, long instructions,
			IName[] files) {
		// Item with counts but no model data or call edges, reported as det and without either
		// determinacy declaration.
		this(predRef, null, IS_DET, calls, choicePoints, instructions, files, null, null, null, !IS_DECLARED_DETERMINATE, !IS_DECLARED_NON_DETERMINATE, !IS_DUMMY);
	}

	public ProfileItem(IQualifiedFunctorReference predRef, IName[] files) {
		// Dummy item: every counter is -1, and there is no predicate, no models and no call edges.
		this(predRef, null, IS_DET, -1, -1, -1, files, null, null, null, !IS_DECLARED_DETERMINATE, !IS_DECLARED_NON_DETERMINATE, IS_DUMMY);
		assert Utils.invariant(isDummy());
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProfileItem [");
		if (predRef != null) {
			builder.append("predRef=");
			builder.append(predRef);
			builder.append(", ");
		}
		if (isDeclaredDeterminate()) builder.append("declared det, ");
		if (isDeclaredNonDeterminate()) builder.append("declared non-det, ");
		builder.append("calls=");
		builder.append(calls);
		builder.append(", det=");
		builder.append(det);
		builder.append(", choicePoints=");
		builder.append(choicePoints);
		builder.append(", instructions=");
		builder.append(instructions);
		builder.append(", ");
		if (files != null) {
			builder.append("files=");
			builder.append(Arrays.toString(files));
			builder.append(", ");
		}
		if (callers != null) {
			builder.append("callers=");
			builder.append(Arrays.toString(callers));
			builder.append(", ");
		}
		if (callees != null) {
			builder.append("callees=");
			builder.append(Arrays.toString(callees));
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Declared as non-determinate in PD file. May still be determinate.
	 */
	public boolean isDeclaredNonDeterminate() {
		return (iBits & IS_DECLARED_NON_DETERMINATE_BIT) != 0;
	}
	
	/**
	 * Declared as determinate in PD file. May still be non-determinate (?)
	 */
	public boolean isDeclaredDeterminate() {
		return (iBits & IS_DECLARED_DETERMINATE_BIT) != 0;
	}
	
	/**
	 * Declared in prof only.
	 */
	public boolean isDummy() {
		return (iBits & IS_DUMMY_BIT) != 0;
	}
	
	public long getCalls() {
		return calls;
	}

	/**
	 * Returns -1 if no choice point count is available. 
	 */
	public long getChoicePoints() {
		return choicePoints;
	}

	/**
	 * Returns -1 if no instructions count is available. 
	 */
	public long getInstructions() {
		return instructions;
	}

	/**
	 * @return The name of this predicate item.
	 */
	public IName getName() {
		return getPredRef().getName();
	}
	
	/**
	 * @return The arity of this predicate item.
	 */
	public int getArity() {
		return getPredRef().getArity();
	}

	/**
	 * @return The runtime module of this predicate item.
	 */
	public IName getModule() {
		return getPredRef().getModule();
	}

	public boolean isDet() {
		return det;
	}

	public boolean isNondet() {
		return !isDet();
	}

	public IQualifiedFunctorReference getPredRef() {
		return predRef;
	}

	public IName[] getFiles() {
		return files;
	}

	/**
	 * Returns null if there is no call count data on callers.
	 */
	public CountedCall[] getCallers() {
		return callers;
	}

	/**
	 * Returns null if there is no call count data on callees.
	 */
	public CountedCall[] getCallees() {
		return callees;
	}

	/**
	 * The caller/callee arrays must be set after the profile items
	 * have been created.
	 */
	public void setCallers(CountedCall[] callers) {
		this.callers = callers;
	}

	public void setCallees(CountedCall[] callees) {
		this.callees = callees;
	}

	public PrologModelPredicate getPredicate() {
	    return iPredicate;
	}

	public Map<IName,PrologLoadUnitModel> getModels() {
	    return iModels;
	}
}
