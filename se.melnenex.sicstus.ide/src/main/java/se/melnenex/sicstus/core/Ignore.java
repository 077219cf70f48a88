/*
 * Warning kind whose default severity is IGNORE. Its constructors are package-private, so only
 * this package creates instances.
 */
package se.melnenex.sicstus.core;

public class Ignore extends Warning {
    Ignore(String id, String name, String messagePattern) {
	super(id, name, messagePattern);
    }

    Ignore(String id, String messagePattern) {
	super(id, messagePattern);
    }

    @Override
    public Severity getDefaultSeverity() {
	return Severity.IGNORE;
    }
}
