/*
 * Callback that is given a Parser and one of its elements on which to perform recovery.
 */
package se.melnenex.sicstus.scanner;

public interface IRecoveryProcessor {
	
	void recovery(Parser parser, Parser.Element e);
}
