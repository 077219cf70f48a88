package se.melnenex.sicstus.scanner;

/**
 * Supplies tokens one at a time to the reader.
 */
public abstract class AbstractTokenStream {
    /**
     * @return the next token
     */
    public abstract Token getNext ();
    /**
        @return whether we are operating in strict ISO mode
    */
    public abstract boolean isStrict();
}
