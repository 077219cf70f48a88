/*
 * Warning kind whose default severity is INFO, built through package-private constructors only.
 */
package se.melnenex.sicstus.core;

public class Info extends Warning {
    Info(String id, String name, String messagePattern) {
	super(id, name, messagePattern);
    }

    Info(String id, String messagePattern) {
	super(id, messagePattern);
    }

    @Override
    public Severity getDefaultSeverity() {
	return Severity.INFO;
    }
}
