package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.launching.IPrologProcess;

/**
 * Defines a toplevel console.
 * 
 * @sicstus.exclude end-user ReferenceManual
 */
public class ToplevelConsole implements IToplevelConsole {
	
	/**
	 * Creates a toplevel console associated to the process
	 * 
	 * @param prologProcess the process associated with this toplevel console.
	 */
	public ToplevelConsole( IPrologProcess prologProcess ) {
		this.process= prologProcess;
	}
	
	/**
	 * @see IToplevelConsole#getProcess()
	 */
	@Override
	public IPrologProcess getProcess() {
		return this.process;
	}
	
    @Override
    public boolean isRemote() {
        // This console always runs locally.
        return false;
    }

	@Override
	public boolean isTerminated() {
		IPrologProcess p = getProcess();
		if(p != null && p.isTerminated() == false)
			return false;
		// A missing process counts as terminated; only a live, non-terminated process returns
		// false.
		return true;
	}

	private final IPrologProcess process; 

}
