package se.melnenex.sicstus.core;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>An enumeration of message severity levels.</p>
 * <p> The semantics of the various severities are defined as follows:
 * <ul>
 * <li> {@link #ERROR} -- the message indicates something significant
 * and highly likely to cause actual problems while running.  For compiler
 * messages, this often means that the program text is ill-formed.
 * <li> {@link #WARNING} -- the message points to something questionable
 * that might need attention but probably will not cause any problems.
 * <li> {@link #INFO} -- the message contains additional information,
 * for example about how to implement some construct/predicates in SICStus,
 * or about something which is likely to cause performance problems.
 * <li> {@link #IGNORE} -- do not mark any annotations for this error.
 * Effectively like not reporting the error at all.
 * </ul>
 * </p>
 */
public enum Severity {
	
	/**
	 * The message indicates something significant
     * and highly likely to cause actual problems while running.  For compiler
     * messages, this often means that the program text is ill-formed.
	 */
	ERROR, 
	
	/** 
	 * The message points to something questionable
     * that might need attention but probably will not cause any problems.
	 */
	WARNING, 
	
	/**
	 * The message contains additional information,
     * for example about how to implement some construct/predicates in SICStus,
     * or about something which is likely to cause performance problems.
	 */
	INFO, 
	
	/**
	 * do not mark any annotations for this error.
     * Effectively like not reporting the error at all.
	 */
	IGNORE;
	
	/**
	 * Filled once by the static block, keyed by the exact constant name, for example "WARNING".
	 * Lookup is case-sensitive.
	 */
	private final static Map<String, Severity> lookup = new HashMap<String, Severity>();

	static {
		for (Severity s : Severity.values()) {
			lookup.put(s.getName(), s);
		}
	}
	
	/**
	 * @return The name of the severity.
	 */
	public String getName() {
	    // Returns the declared identifier, so it always matches the lookup keys.
	    return name();
	}

	/**
	 * Tells whether {@code this} {@link Severity} is strictly more severe than
	 * the {@code other} severity. For example {@link #ERROR} is more severe
	 * than {@link #WARNING}.
	 * @param other
	 * @return Whether {@code this} is severer than {@code other}.
	 */
	public boolean isMoreSevereThan(Severity other) {
		// Null counts as least severe, so every severity, including IGNORE, beats null.
		if (other == null) { // Then this is more severe.
			return true;
		} else if (compareTo(other) < 0) { // Then this in fact is more severe.
			return true;
		}
		return false;
	}

	/**
	 * Returns the cached {@link Severity} instance that matches the given
	 * <code>String</code>.
	 * 
	 * @param name
	 * @return The {@link Severity} instance matching the name, or
	 *         <code>null</code> there is no such {@link Severity}.
	 */
	public static Severity get(String name) {
		// An unknown name, a differently cased name or null gives null.
		Severity severity;
		synchronized (lookup) {
			severity = lookup.get(name);
		}
		return severity;
	}
}
