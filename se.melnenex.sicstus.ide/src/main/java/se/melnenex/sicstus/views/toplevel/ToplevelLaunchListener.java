/*
 * Waits for the watched launch to gain a Prolog process, then hands that process to the runner on
 * the display's UI thread. Both changed and done swap the token out under the object's lock, so
 * whichever runs first takes it and the other sees null. The token is then released once: by the
 * scheduled runnable, by the error path, or when listening ends.
 */
package se.melnenex.sicstus.views.toplevel;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.launching.IPrologProcess;
import se.melnenex.sicstus.utils.TokenHolder.Token;
import se.melnenex.sicstus.utils.Utils;
import se.melnenex.sicstus.views.toplevel.ToplevelView.IPrologProcessRunner;

class ToplevelLaunchListener extends LaunchesListener2 {

	private final ILaunch toplevelLaunch;
	private final Display display;
	private final IPrologProcessRunner processRunner;
	// released exactly once, either by the scheduled runner or when listening ends
	private Token toplevelToken;

	ToplevelLaunchListener(ILaunch pLaunch,
						   ILaunchManager launchesListener,
						   Token toplevelToken,
						   ILaunch toplevelLaunch,
						   Display display,
						   IPrologProcessRunner processRunner)
	{
		super(pLaunch, launchesListener);
		this.toplevelToken = toplevelToken;
		this.toplevelLaunch = toplevelLaunch;
		this.display = display;
		this.processRunner = processRunner;
	}

	@Override
	protected void changed(ILaunch launch) {
		assert launch == toplevelLaunch || Utils.unexpected();

		for (final IProcess p : launch.getProcesses()) {
			if (!(p instanceof IPrologProcess)) continue;
			Token token;
			synchronized (this) {
				token = toplevelToken;
				toplevelToken = null;
			}
			try {
				stopListening();
				final IPrologProcess prologProcess = (IPrologProcess)p;
				final Token runnableToken = token;
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							processRunner.run(prologProcess);
						}
						finally {
							if (runnableToken != null)
								runnableToken.release();
						}
					}
				});
				// Once asyncExec accepts the runnable, the runnable owns the token; clearing the
				// local stops the finally block from releasing it a second time, while a throwing
				// asyncExec leaves it set so finally releases it.
				token = null;
			}
			catch (SWTException e) {
				if (display.isDisposed()) { /* ignore */ }
				else PluginLog.logError(e);
			}
			finally {
				if (token != null)
					token.release();
			}
			break;
		}
	}

	@Override protected void done() {
		Token token;
		synchronized (this) {
			token = toplevelToken;
			toplevelToken = null;
		}
		if (token != null)
			token.release();
	}

}
