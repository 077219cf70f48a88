/*
 * Turns messages and exceptions into IStatus objects tagged with the plug-in id and writes them to
 * the plug-in's log. Every public entry point ends in log(IStatus). That method first sorts the
 * status: FileSizeException, resource status codes, info, and other statuses. The sorting only
 * feeds assertion checks and a Utils.expect call, and then it logs the status.
 */
package se.melnenex.sicstus.ide.plugin;

import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import se.melnenex.sicstus.core.FileSizeException;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.utils.Utils;

public class PluginLog {

    /**
     * Log an informative message.
     * 
     * @param message
     * @return true
     */
    public static boolean logInfo(String message) {
        // Info entries carry code 0 and no exception.
        log(IStatus.INFO, 0, message, null);
        return true;
    }

    public static void logError(Throwable e) {
        log(e);
    }

    public static void log(Throwable e) {
        // Any exception passed without a message is logged at ERROR with this fixed text.
        logError("Unexpected Exception", e); //$NON-NLS-1$
    }

    public static void logError(String message, Throwable e) {
        log(IStatus.ERROR, 0, message, e);
    }

    public static void logError(String message) {
        logError(message, null);
    }

    public static void log(int severity, int code, String message, Throwable exception) {
        log(createStatus(severity, code, message, exception));
    }

    public static IStatus createStatus(int severity, int code, String message, Throwable exception) {
        // The plug-in id marks which plug-in each entry came from.
        return new Status(severity, Plugin.getPluginId(), code, message, exception);
    }

    public static void log(IStatus status) {
        assert status != null;

        // When assertions are disabled, a null status still returns here without logging.
        if (status == null) {
            assert Utils.unexpected();
            return;
        }

        if (status.isOK()) {
            assert Utils.unexpected();
        }

        // A FileSizeException skips the classification entirely and goes straight to the log.
        if (status.getException() instanceof FileSizeException) {
            /* FileSizeException skips the checks below. */
            assert Utils.noop();
        }
        else {
            IResourceStatus resourceStatus = null;
            // A resource status is taken either from the status itself or from a
            // PrologModelException wrapped inside it.
            if (status instanceof IResourceStatus) {
                resourceStatus = (IResourceStatus) status;
            }
            else {
                Throwable exception = status.getException();
                if (exception instanceof CoreException) {
                    CoreException ce = (CoreException) exception;
                    if (ce.getStatus().isOK()) {
                        assert Utils.unexpected();
                    }
                    else if (ce instanceof PrologModelException) {
                        PrologModelException pme = (PrologModelException) ce;
                        IStatus pms = pme.getStatus();
                        if (pms instanceof IResourceStatus) {
                            resourceStatus = (IResourceStatus) pms;
                        }
                    }
                }
            }

            if (resourceStatus != null) {
                // The code only selects which assertion runs; every case breaks and then reaches
                // the log call below.
                switch (resourceStatus.getCode()) {
                case IResourceStatus.OUT_OF_SYNC_LOCAL:
                    assert Utils.happens();
                    break;
                case IResourceStatus.RESOURCE_NOT_FOUND:
                    assert Utils.unexpected();
                    break;
                case IResourceStatus.FAILED_DESCRIBING_CONTENTS:
                    assert Utils.unexpected();
                    break;
                default:
                    assert Utils.unexpected();
                    break;
                }
            }
            else if (status.matches(IStatus.INFO)) {
                /* not for us */
            }
            else {
                boolean printdown = false;
                // Checks the status text for two known messages. Utils.expect sits outside an
                // assert, so it is called whether or not assertions are enabled.
                printdown |= status.toString().contains("Maximum recursion depth exceeded");
                printdown |= status.toString().contains("BadLocationException");

                Utils.expect(printdown);
            }
        }

        // Every non-null status reaches the plug-in log here unless an assertion above stops it.
        Plugin.getDefault().getLog().log(status);
    }

    public static void logError(IStatus status) {
        PluginLog.log(status);
    }

}
