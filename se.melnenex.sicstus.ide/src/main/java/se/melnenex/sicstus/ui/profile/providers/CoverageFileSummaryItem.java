/*
 * Holds one file's coverage totals as built by the summary provider: the file name, how many
 * predicates and clauses it has, and how many of each were hit. All fields are final and set once
 * by the constructor. Its parameters put each hit count right after its total.
 */
package se.melnenex.sicstus.ui.profile.providers;

import se.melnenex.sicstus.scanner.IName;

public class CoverageFileSummaryItem {
	private final IName file;
	private final long predicates;
	private final long clauses;
	private final long predicatesHit;
	private final long clausesHit;

	public CoverageFileSummaryItem(IName file, long predicates, long predicatesHit, long clauses, long clausesHit) {
		super();
		this.file = file;
		this.predicates = predicates;
		this.clauses = clauses;
		this.predicatesHit = predicatesHit;
		this.clausesHit = clausesHit;
	}

	public IName getFile() {
		return file;
	}

	public long getPredicates() {
		return predicates;
	}

	public long getClauses() {
		return clauses;
	}

	public long getPredicatesHit() {
		return predicatesHit;
	}

	public long getClausesHit() {
		return clausesHit;
	}

	@Override
	public String toString() {
		return "CoverageSummaryItem [file=" + file + ", predicates=" + predicates + ", clauses=" + clauses
				+ ", predicatesHit=" + predicatesHit + ", clausesHit=" + clausesHit + "]";
	}
}
