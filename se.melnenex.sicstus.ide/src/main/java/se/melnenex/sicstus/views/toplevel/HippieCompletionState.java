package se.melnenex.sicstus.views.toplevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The state of a cycle of hippie completions: the suggestions (suffixes to insert at startOffset)
 * taken lazily from the engine's iterator, and the length of the suggestion inserted last.
 */
class HippieCompletionState {

	final int startOffset;
	int length = 0;
	final boolean hasOnly1EmptySuggestion;

	private final Iterator<String> suggestions;
	private final List<String> seen = new ArrayList<String>();
	private int next = 0;

	HippieCompletionState(Iterator<String> suggestions, int startOffset) {
		this.suggestions = suggestions;
		this.startOffset = startOffset;
		if (suggestions.hasNext())
			seen.add(suggestions.next());
		hasOnly1EmptySuggestion = seen.isEmpty() || (seen.get(0).isEmpty() && !suggestions.hasNext());
	}

	/** The next suggestion, starting over after the last one. */
	String next() {
		if (next == seen.size() && suggestions.hasNext())
			seen.add(suggestions.next());
		if (next >= seen.size())
			next = 0;
		String s = seen.isEmpty() ? "" : seen.get(next++);
		length = s.length();
		return s;
	}
}
