/*
 * Gives every launch the same two source containers: the workspace first, then a container that
 * resolves absolute file paths, so files outside the workspace can still be found. The launch
 * configuration and the progress monitor are never consulted.
 */
package se.melnenex.sicstus.core.sourceLookup;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;
import org.eclipse.debug.core.sourcelookup.containers.WorkspaceSourceContainer;

import se.melnenex.sicstus.epl.org.eclipse.cdt.debug.core.AbsolutePathSourceContainer;

public class PrologSourcePathComputerDelegate implements ISourcePathComputerDelegate {

	public ISourceContainer[] computeSourceContainers(ILaunchConfiguration configuration, IProgressMonitor monitor)
			throws CoreException {
		ISourceContainer sourceContainer = new WorkspaceSourceContainer();
		return new ISourceContainer[] { sourceContainer, new AbsolutePathSourceContainer() };
	}

}
