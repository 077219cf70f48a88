/*
 * Represents one diagnostic in Prolog source: an IError kind plus a character offset and length.
 * Severity, message, error/warning/task classification and quick-fix proposals all come from that
 * error kind. When the TRACK_ERRORS system property is set, each constructor call increments a
 * shared per-name counter. reportErrors later compares those counters against
 * IProblemRequestor.REGISTERED_ERRORS and prints the result to standard error.
 */
package se.melnenex.sicstus.scanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.Severity;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.ProposalUtils;
import se.melnenex.sicstus.utils.Utils;

public class Problem {

	/**
	 * Enables collection of statistics for errors reported by the parser.
	 * The statistics are reported by {@link #reportErrors()}.
	 */
	public static final boolean TRACK_ERRORS = Boolean.getBoolean("se.melnenex.spider.Problem.TRACK_ERRORS");

	// A map from error names to the number of times a problem with that
	// error has been created, see {@link #TRACK_ERRORS}.
	static final Map<String, AtomicInteger> SEEN_ERROR_NAMES = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Prints statistics only when TRACK_ERRORS is set and returns true either way, so it can be
	 * called inside an assert statement.
	 */
	public static boolean reportErrors() {
		if (TRACK_ERRORS) {
			// Count looked up for registered names that no Problem has used yet, so those names
			// print as 0.
			final AtomicInteger ZERO = new AtomicInteger();
			final Map<String, AtomicInteger> seenNames = new HashMap<>();
			// Iterating a Collections.synchronizedMap requires holding its lock, so the counters
			// are copied into a private map before any printing happens.
			synchronized (SEEN_ERROR_NAMES) {
				for (Map.Entry<String, AtomicInteger> e : SEEN_ERROR_NAMES.entrySet()) {
					seenNames.computeIfAbsent(e.getKey(), k -> new AtomicInteger()).addAndGet(e.getValue().intValue());
				}
			}
			// Copies the registered errors into a list sorted by name, which makes the printed
			// report alphabetical; a null element compares as equal to anything.
			final List<IError> registeredErrors = Arrays.asList(IProblemRequestor.REGISTERED_ERRORS.toArray(new IError[0]));
			registeredErrors.sort((a, b) -> {
				return (a == null || b == null) ? 0 : a.getName().compareTo(b.getName());
			});
			final Set<String> registeredNames = new LinkedHashSet<>();
			for (IError e : registeredErrors) {
				registeredNames.add(e.getName());
			}
			// Not read again below; the unseen-names section recomputes the same set by testing
			// for a count of zero.
			final Set<String> unseenNames = new HashSet<>(registeredNames);
			unseenNames.removeAll(seenNames.keySet());
			// The percentage uses integer division with the denominator clamped to at least 1,
			// e.g. 3 seen of 8 registered prints 37%, and 0 registered prints 0% without dividing
			// by zero.
			System.err.println(new StringBuilder("IError statistics: ")
					.append(registeredNames.size())
					.append(" registered errors, ")
					.append(seenNames.size())
					.append(" reported (")
					.append(seenNames.size() * 100 / Math.max(registeredNames.size(), 1))
					.append("%)")
					.toString());
			// One line per registered name in sorted order; names counted but never registered do
			// not appear here.
			for (String name : registeredNames) {
				int count = seenNames.getOrDefault(name, ZERO).get();
				System.err.println(new StringBuilder().append(count).append(" ").append(name).toString());
			}
			System.err.println("Unseen errors:");
			for (String name : registeredNames) {
				int count = seenNames.getOrDefault(name, ZERO).get();
				if (count == 0) {
					System.err.println(name);
				}
			}
			System.err.println(new StringBuilder("IError statistics: ")
					.append(registeredNames.size())
					.append(" registered errors, ")
					.append(seenNames.size())
					.append(" reported (")
					.append(seenNames.size() * 100 / Math.max(registeredNames.size(), 1))
					.append("%)")
					.toString());
			return true;
		}
		return true;
	}

	private final IError iErrorType;
	private final int offset, length;

	/**
	 * The asserts require a non-negative start and a length of at least -1. When tracking is on,
	 * errorType must be non-null because its name is read.
	 */
	public Problem(IError errorType, int startPos, int length) {
		assert Utils.invariant(startPos >= 0);
		assert Utils.invariant(length >= -1);

		iErrorType = errorType;
		offset = startPos;
		this.length = length;

		if (TRACK_ERRORS) {
			SEEN_ERROR_NAMES.computeIfAbsent(errorType.getName(), k -> new AtomicInteger()).incrementAndGet();
		}
	}

	public IError getErrorType() {
		return iErrorType;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	@Override
	public String toString() {
		return new StringBuilder("Problem [iErrorType=")
				.append(iErrorType)
				.append(", [")
				.append(offset)
				.append("+")
				.append(length)
				.append("]")
				.toString();
	}

	public boolean isError() {
		return iErrorType.isError();
	}

	public boolean isWarning() {
		return iErrorType.isWarning();
	}

	public boolean isTask() {
		return iErrorType.isTask();
	}

	public Severity getSeverity() {
		return iErrorType.getDefaultSeverity();
	}

	public String getMessage() {
		return iErrorType.getMessage();
	}

	/**
	 * Gathers the error kind's proposals for the assist context into a sorted array; with none,
	 * the shared IError.NO_PROPOSALS is returned.
	 */
	public ICompletionProposal[] getProposals(PrologSourceViewerConfiguration.PrologAssistContext context) {
		final List<ICompletionProposal> proposals = new ArrayList<>();
		Collections.addAll(proposals, getErrorType().collectProposals(context));
		if (!proposals.isEmpty()) {
			final ICompletionProposal[] orderedProposals = proposals.toArray(IError.NO_PROPOSALS);
			ProposalUtils.sortProposals(orderedProposals);
			return orderedProposals;
		}
		return IError.NO_PROPOSALS;
	}

	public boolean isQuickFixable() {
		return this.getErrorType().isQuickFixable();
	}

	/**
	 * Returns this instance unchanged; the model and monitor are not used here.
	 */
	public Problem getFinalizedProblem(PrologLoadUnitModel model, IProgressMonitor monitor) {
		return this;
	}

}
