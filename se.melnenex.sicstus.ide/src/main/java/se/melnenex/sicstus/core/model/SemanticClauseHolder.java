/*
 * Wraps a model clause so that hashCode and equals use SemanticHashing instead of identity.
 * Clauses that SemanticHashing judges equal then share one key in hash-based collections.
 */
package se.melnenex.sicstus.core.model;

public class SemanticClauseHolder
{
	/**
	 * Cached semantic hash. The value 0 means not yet computed, so a clause whose semantic hash is
	 * 0, which includes every recovered clause, is rehashed on each call.
	 */
	private int iHashCode;
	private final PrologModelClause iClause;

	public static SemanticClauseHolder valueOf(PrologModelClause clause) {
		return new SemanticClauseHolder(clause);
	}
	
	private SemanticClauseHolder(PrologModelClause clause) {
		this.iClause = clause;
	}

	@Override
	public int hashCode()
	{
		int hashCode = iHashCode;
		if (hashCode != 0) {
			return hashCode;
		}
		hashCode = SemanticHashing.semanticHashCode(this.iClause);
		this.iHashCode = hashCode;
		return hashCode;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		SemanticClauseHolder other = (SemanticClauseHolder) obj;
		// Differing hashes reject the pair before the costlier semantic comparison runs.
		if (this.hashCode() != other.hashCode()) return false;
		if (this.iClause == null) {
			if (other.iClause != null)
				return false;
		} else if (!SemanticHashing.semanticEquals(this.iClause, other.iClause))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SemanticClauseHolder [iHashCode=");
		// Shows 0 until hashCode has been called at least once.
		builder.append(iHashCode);
		builder.append(", ");
		if (iClause != null) {
			builder.append("iClause=");
			builder.append(iClause);
		}
		builder.append("]");
		return builder.toString();
	}

	public PrologModelClause getClause() {
		return this.iClause;
	}
}
