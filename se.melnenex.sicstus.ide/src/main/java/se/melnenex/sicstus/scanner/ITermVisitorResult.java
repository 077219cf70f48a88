/*
 * Defines three singleton results: abort, continue and skip. Each is an anonymous instance whose
 * toString returns its name. The interface declares no methods, so the constants can be told apart
 * only by identity or by toString.
 */
package se.melnenex.sicstus.scanner;

public interface ITermVisitorResult {
	
	public static final ITermVisitorResult PROCESS_ABORT = new ITermVisitorResult() {
		@Override
		public String toString() {
			return "PROCESS_ABORT";
		}
	};
	
	public static final ITermVisitorResult PROCESS_CONTINUE = new ITermVisitorResult() {
		@Override
		public String toString() {
			return "PROCESS_CONTINUE";
		}
	};
	
	
	
	public static final ITermVisitorResult PROCESS_SKIP = new ITermVisitorResult() {
		@Override
		public String toString() {
			return "PROCESS_SKIP";
		}
	};
	
	
}
