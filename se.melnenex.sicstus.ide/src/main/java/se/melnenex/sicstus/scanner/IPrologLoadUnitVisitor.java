/*
 * Declares the per-unit callback of a load-unit walk, which gets the unit, its load context, the
 * set of units already processed and a progress monitor.
 */
package se.melnenex.sicstus.scanner;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.model.LoadContext;

public interface IPrologLoadUnitVisitor {
	 
	public abstract boolean visitUnit (IPrologLoadUnitHandle unit, LoadContext loadContext, Set<IPrologLoadUnitHandle> processed, IProgressMonitor monitor);
	
}
