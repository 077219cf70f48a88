/*
 * Holds no state; its constructor takes a parser element and keeps nothing of it.
 */
package se.melnenex.sicstus.scanner;

public class ParseStackElement
{
    public ParseStackElement(Parser.Element e)
    {
    }
}
