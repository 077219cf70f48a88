package se.melnenex.sicstus.ide.plugin;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageRegistry;

/**
 * Central registry for image resources used in this plug-in.
 *
 */
public class Images {

    private static ImageRegistry imageRegistry;

    /**
     * $nl$ lets the platform pick a locale-specific icon folder.
     */
    private static final IPath ICONS_PATH = new Path("$nl$/icons/full"); //$NON-NLS-1$

}
