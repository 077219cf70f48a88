package se.melnenex.sicstus.preferences;

import java.util.Collection;

/**
 * An immutable list of SICStus installs and the default one, which may be null.
 */
public class VMInstalls {

	private final IVMInstall[] vmInstalls;
	private final IVMInstall defaultVM;

	public VMInstalls(IVMInstall[] vmInstalls, IVMInstall defaultVM) {
		this.vmInstalls = vmInstalls.clone();
		this.defaultVM = defaultVM;
	}

	public VMInstalls(Collection<? extends IVMInstall> vmInstalls, IVMInstall defaultVM) {
		this(vmInstalls.toArray(new IVMInstall[vmInstalls.size()]), defaultVM);
	}

	public IVMInstall getDefaultVM() {
		return defaultVM;
	}

	public IVMInstall[] getVMInstalls() {
		return vmInstalls.clone();
	}
}
