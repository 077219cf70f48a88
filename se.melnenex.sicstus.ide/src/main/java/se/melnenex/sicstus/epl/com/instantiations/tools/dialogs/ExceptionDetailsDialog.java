package se.melnenex.sicstus.epl.com.instantiations.tools.dialogs;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog showing a message with an image, and the details (a text, an exception with its stack
 * trace, or a status) in JFace's expandable details area.
 */
public class ExceptionDetailsDialog extends ErrorDialog {

    private static final String PLUGIN_ID = "se.melnenex.sicstus.ide";
    private static final int ALL = IStatus.OK | IStatus.INFO | IStatus.WARNING | IStatus.ERROR | IStatus.CANCEL;

    private final Image iImage;

    public ExceptionDetailsDialog(Shell parentShell, String title, Image image, String message, String details) {
        this(parentShell, title, image, message, new Status(IStatus.ERROR, PLUGIN_ID, details));
    }

    public ExceptionDetailsDialog(Shell parentShell, String title, Image image, String message, Throwable details) {
        this(parentShell, title, image, message, toStatus(details));
    }

    public ExceptionDetailsDialog(Shell parentShell, String title, Image image, String message, IStatus details) {
        super(parentShell, title, message, details, ALL);
        iImage = image;
    }

    /**
     * The exception's text is the message; each line of its stack trace is a child shown as
     * details.
     */
    private static IStatus toStatus(Throwable throwable) {
        final StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        final MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.ERROR, String.valueOf(throwable), throwable);
        for (String line : trace.toString().split("\\R")) {
            status.add(new Status(IStatus.ERROR, PLUGIN_ID, line.replace("\t", "    ")));
        }
        return status;
    }

    @Override
    public Image getImage() {
        return (iImage != null ? iImage : super.getImage());
    }
}
