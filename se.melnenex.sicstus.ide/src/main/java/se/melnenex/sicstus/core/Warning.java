/*
 * Error kind flagged as a warning, built from a name and a message, with an optional description.
 */
package se.melnenex.sicstus.core;

public class Warning extends AbstractError {

    Warning(String name, String description, String message) {
        super(name, description, message);
    }

    Warning(String name, String message) {
        super(name, message);
    }

    @Override
    public boolean isWarning() {
        return true;
    }

}
