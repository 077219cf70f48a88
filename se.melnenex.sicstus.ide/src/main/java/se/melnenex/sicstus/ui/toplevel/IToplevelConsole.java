package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.launching.IPrologProcess;

/**
 * Denotes a toplevel console.
 */
public interface IToplevelConsole {

	/**
	 * Returns a handle to the underlying process.
	 * 
	 * @return the process
	 */
	public IPrologProcess getProcess();

	/**
	 * Remote and terminated state of the console.
	 */
	public boolean isRemote();
	
	public boolean isTerminated();
}
