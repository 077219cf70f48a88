package se.melnenex.sicstus.preferences;

import java.util.Comparator;

/**
 * Orders installs by install location path, then newest version first, so a saved list does not
 * depend on the order it was built in.
 */
public class VMInstallComparator {

	public static final Comparator<IVMInstall> VMINSTALL_COMPARATOR = new Comparator<IVMInstall>() {
		@Override
		public int compare(IVMInstall i1, IVMInstall i2) {
			int cmp = i1.getInstallLocation().getAbsolutePath().compareTo(i2.getInstallLocation().getAbsolutePath());
			if (cmp == 0)
				cmp = Version.decreasingVersionCompare(i1.getVersion(), i2.getVersion());
			return cmp;
		}
	};

	private VMInstallComparator() {
	}
}
