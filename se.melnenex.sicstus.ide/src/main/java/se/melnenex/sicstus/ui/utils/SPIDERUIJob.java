/*
 * Abstract UIJob base that only passes a job name, and optionally the display to run on, to UIJob.
 */
package se.melnenex.sicstus.ui.utils;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

public abstract class SPIDERUIJob extends UIJob {
    
    public SPIDERUIJob(String name) { super(name); }
    
    public SPIDERUIJob(Display jobDisplay, String name) { super(jobDisplay, name); }
    
}
