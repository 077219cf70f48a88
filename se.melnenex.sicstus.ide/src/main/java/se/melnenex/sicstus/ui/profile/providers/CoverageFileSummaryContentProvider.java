/*
 * Turns coverage data into one summary row per file for a structured viewer. getElements adapts
 * the input to CoverageData and hands it to summarize. summarize walks the data's by-file map,
 * totals hits per predicate and clause number, and folds those totals into predicate and clause
 * counts for each file. Each file yields a CoverageFileSummaryItem, and an input that doesn't
 * adapt yields an empty array. The provider keeps no state between calls, so every refresh
 * recomputes the summary.
 */
package se.melnenex.sicstus.ui.profile.providers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.coverage.CoverageData;
import se.melnenex.sicstus.core.coverage.CoverageItem;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.utils.Utils;

public class CoverageFileSummaryContentProvider implements IStructuredContentProvider {

	public CoverageFileSummaryContentProvider() {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		CoverageData data = PrologCore.adaptTo(inputElement, CoverageData.class);
		if (data != null) {
			return summarize(data);
		}
		return new Object[]{};
	}

	/**
	 * For each file, the clause count is the sum over its predicates of the highest clause number
	 * seen. A clause counts as hit when the summed hits for its clause number are above zero.
	 */
	private Object[] summarize(CoverageData data) {
		List<CoverageFileSummaryItem> summaryItems = new ArrayList<>();

		for (Map.Entry<IName, Map<Long, CoverageItem[]>> lineEntry : data.getByFileMap().entrySet()) {
			IName file = lineEntry.getKey();
			Map<Long, CoverageItem[]> fileLineMap = lineEntry.getValue();

			// Maps each predicate to its clause numbers, and each clause number to the hits summed
			// over all items of this file. The map is rebuilt per file, so counts never carry over
			// from one file to the next.
			HashMap<IQualifiedFunctorReference, Map<Long, Long>> predClauseHitsMap = new HashMap<>();
			Map<Long, Long> countsMap = null;
			Long accumulatedCount;
			CoverageItem fooItem = null;

			for (CoverageItem[] items : fileLineMap.values()) {
				for(CoverageItem item : items) {

					IQualifiedFunctorReference predRef = item.getPredRef();
					Long clauseNo = item.getClauseNo();

					countsMap = predClauseHitsMap.get(predRef);
					if(countsMap == null) {
						countsMap = new HashMap<>();
						predClauseHitsMap.put(predRef, countsMap);
					}

					// sum up the hits of all items for the same clause
					Long clauseCount = countsMap.get(clauseNo);
					if(clauseCount == null) {
						// The first item for a clause seeds the total and later items add to it.
						// Two items with hits 2 and 4 for the same clause store 6.
						accumulatedCount = item.getHits();
					}
					else {
						accumulatedCount = clauseCount + item.getHits();
					}
					countsMap.put(clauseNo, accumulatedCount);
					fooItem = item;
				}
			}

			assert Utils.expect(fooItem != null);

			// The name comes from the last item processed. A file whose line map holds no items
			// falls back to the map key.
			IName rawFile = fooItem != null ? fooItem.getFile() : file;

			// counters in here: "file" level
			long filePredicateCount = predClauseHitsMap.size();

			long filePredicatesHit = 0;
			long clauseCountInFile = 0;
			long fileClausesHit = 0;
			long predClausesHit;
			int clausesEntries;
			long highestClauseNumber;

			for (Map.Entry<IQualifiedFunctorReference, Map<Long, Long>> predClauseCountEntry : predClauseHitsMap.entrySet()) {

				Map<Long, Long> clauseCountsMap = predClauseCountEntry.getValue();

				// Starts at -1, so a predicate whose clause numbers are all zero or less adds
				// nothing to the file's clause count.
				highestClauseNumber = -1;
				predClausesHit = 0;
				clausesEntries = clauseCountsMap.size();

				for (Map.Entry<Long, Long> ce : clauseCountsMap.entrySet()) {
					Long clauseNo = ce.getKey();
					Long clauseCount = ce.getValue();
					highestClauseNumber = Math.max(highestClauseNumber, clauseNo);

					// clauseCount here is the summed hits, so a clause counts once no matter how
					// many items or hits it had.
					if (clauseCount > 0) {
						predClausesHit++;
					}
				}


				// counters here: "predicate" level
				if(clausesEntries > 0) {
					if(clausesEntries < highestClauseNumber) {
						// fewer clause entries than the highest clause number
						Utils.noop();
					} else if(clausesEntries > highestClauseNumber) {
						// more clause entries than the highest clause number
						Utils.noop();
					} else {
						// one entry per clause number
						Utils.noop();
					}
				}
				else {
					// no clause entries for this predicate
					Utils.noop();
				}

				// the highest clause number is taken as the predicate's clause count
				if(highestClauseNumber > 0) {
					// A predicate with entries for clauses 1 and 3, hit 0 and 5 times, adds 3
					// clauses and 1 clause hit, and counts as one predicate hit.
					clauseCountInFile += highestClauseNumber;
				}
				else {
					Utils.noop();
				}

				if(predClausesHit > 0) {
					filePredicatesHit++;
					fileClausesHit += predClausesHit;
				}
			}

			boolean foo = true;
			IName summaryFileName;
			if(foo) {
				summaryFileName = rawFile; // the file name as given by the coverage item
			}
			else {
				summaryFileName = file;
			}

			// The arguments follow the constructor's order: predicates, predicates hit, clauses,
			// clauses hit.
			summaryItems.add(new CoverageFileSummaryItem(summaryFileName, filePredicateCount, filePredicatesHit, clauseCountInFile, fileClausesHit));
		}

		return summaryItems.toArray(new CoverageFileSummaryItem[summaryItems.size()]);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
