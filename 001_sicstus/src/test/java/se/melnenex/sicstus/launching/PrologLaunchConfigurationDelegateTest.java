package se.melnenex.sicstus.launching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.debug.core.model.Request;
import se.melnenex.sicstus.ide.plugin.TestPlugin;

/** A debug launch, as the delegate joins it, against the SICStus stand-in of stubs/ (it needs SWI-Prolog, swipl). */
class PrologLaunchConfigurationDelegateTest {

	@BeforeAll
	static void installPlugins() throws Exception {
		if (DebugPlugin.getDefault() == null) {
			new DebugPlugin();
		}
		TestPlugin.install();
	}

	/** The stand-in install, stubs/sicstus, found from the working directory up. */
	private static File standIn() {
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File exe = PrologProcessUtils.validateInstallLocation(new File(dir, "stubs/sicstus"));
			if (exe != null) {
				return exe;
			}
		}
		return null;
	}

	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/** A launch configuration that names only the executable; every other attribute has its default. */
	private static ILaunchConfiguration configuration(String executable) {
		return proxy(ILaunchConfiguration.class, (p, method, args) -> "getAttribute".equals(method.getName()) && args.length == 2
				? (PrologLaunchConfigurationDelegate.ATTR_EXECUTABLE.equals(args[0]) ? executable : args[1])
				: null);
	}

	@Test
	void debugLaunchConnectsRunsAGoalAndExits() throws Exception {
		File exe = standIn();
		assertNotNull(exe, "stubs/sicstus/bin/sicstus");
		ILaunchConfiguration configuration = configuration(exe.getPath());
		// Outside the platform the launch reports its changes to no launch manager.
		Launch launch = new Launch(configuration, ILaunchManager.DEBUG_MODE, null) {
			@Override
			protected ILaunchManager getLaunchManager() {
				return proxy(ILaunchManager.class, (p, method, args) -> null);
			}

			@Override
			protected void fireChanged() {
			}

			@Override
			protected void fireTerminate() {
			}
		};
		new PrologLaunchConfigurationDelegate().launch(configuration, ILaunchManager.DEBUG_MODE, launch, null);
		try {
			PrologDebugTarget target = null;
			for (int i = 0; i < 200 && (target == null || target.getClientVersion() == 0); i++) {
				Thread.sleep(50);
				target = (PrologDebugTarget) launch.getDebugTarget();
			}
			assertNotNull(target, "no connection");
			assertEquals(5, target.getClientVersion(), "started 1 5");

			Request request = new Request("DO Actions=[show(silent),command(ask)], X is 6*7, Reply = X.");
			target.sendRequest(request, 5000);
			assertEquals("42", request.getReply());

			IProcess process = target.getProcess();
			target.terminate(3);
			for (int i = 0; i < 200 && !process.isTerminated(); i++) {
				Thread.sleep(50);
			}
			assertTrue(target.isTerminated());
			assertEquals(3, process.getExitValue());
		} finally {
			launch.terminate();
		}
	}
}
