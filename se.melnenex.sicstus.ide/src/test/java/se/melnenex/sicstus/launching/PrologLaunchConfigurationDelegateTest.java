/*
 * Runs full debug launches through PrologLaunchConfigurationDelegate against the install found
 * under stubs/sicstus, outside a running workbench. Each test gets a Launch from launch(), whose
 * proxy configuration answers only the executable attribute. connected() then waits until the
 * target reports a client version. Tests send DO requests over the debug connection, write goals
 * to the process's input, and poll the thread's stack frames with topFrame() until the expected
 * goal is on top. Each test ends its launch in a finally block.
 */
package se.melnenex.sicstus.launching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IMarker;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStackFrame;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.melnenex.sicstus.core.breakpoints.PrologBreakpoint;
import se.melnenex.sicstus.core.breakpoints.PrologLineBreakpoint;
import se.melnenex.sicstus.core.breakpoints.PrologSpyBreakpoint;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget.PrologStatus;
import se.melnenex.sicstus.debug.core.model.Request;
import se.melnenex.sicstus.debug.core.model.StackFrame;
import se.melnenex.sicstus.ide.plugin.TestPlugin;

/** A debug launch, as the delegate joins it, against the SICStus stand-in of stubs/ (it needs SWI-Prolog, swipl). */
class PrologLaunchConfigurationDelegateTest {

	@BeforeAll
	static void installPlugins() throws Exception {
		// Creating a DebugPlugin supplies the default instance that later DebugPlugin.getDefault()
		// calls rely on, such as the listener registration in the coverage test; one is created
		// only when none exists.
		if (DebugPlugin.getDefault() == null) {
			new DebugPlugin();
		}
		// Runs once before all tests, so every launch below sees the installed plug-in.
		TestPlugin.install();
	}

	/** The stand-in install, stubs/sicstus, found from the working directory up. */
	private static File standIn() {
		// Walks from the absolute working directory up to the filesystem root, so stubs/sicstus is
		// found from the module folder or any folder below its parent; validateInstallLocation
		// returns null for a folder that does not qualify, and the nearest match wins.
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File exe = PrologProcessUtils.validateInstallLocation(new File(dir, "stubs/sicstus"));
			if (exe != null) {
				return exe;
			}
		}
		// Null when no ancestor holds a qualifying install; launch() turns that into an assertion
		// failure.
		return null;
	}

	/**
	 * Every call on the returned object, including hashCode and equals, goes to the handler; a
	 * null answer for a method with a primitive return type would throw.
	 */
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/** A launch configuration that names only the executable; every other attribute has its default. */
	private static ILaunchConfiguration configuration(String executable) {
		// The method name is tested first, so calls without arguments, whose args array is null,
		// never reach args.length; e.g. getAttribute(ATTR_EXECUTABLE, "") yields the path,
		// getAttribute(other, true) yields true, and anything else yields null.
		return proxy(ILaunchConfiguration.class, (p, method, args) -> "getAttribute".equals(method.getName()) && args.length == 2
				? (PrologLaunchConfigurationDelegate.ATTR_EXECUTABLE.equals(args[0]) ? executable : args[1])
				: null);
	}

	/** A debug launch of the stand-in, as the delegate joins it. */
	private static Launch launch() throws Exception {
		File exe = standIn();
		assertNotNull(exe, "stubs/sicstus/bin/sicstus");
		ILaunchConfiguration configuration = configuration(exe.getPath());
		// Outside the platform the launch reports its changes to no launch manager.
		Launch launch = new Launch(configuration, ILaunchManager.DEBUG_MODE, null) {
			@Override
			protected ILaunchManager getLaunchManager() {
				// Answers every call with null, so the launch's lookups come back empty instead of
				// reaching a platform launch manager.
				return proxy(ILaunchManager.class, (p, method, args) -> null);
			}

			@Override
			protected void fireChanged() {
			}

			@Override
			protected void fireTerminate() {
			}
		};
		// The delegate starts the process and attaches the debug target to this launch, with a
		// null progress monitor; the target may connect after this returns, which is why
		// connected() polls.
		new PrologLaunchConfigurationDelegate().launch(configuration, ILaunchManager.DEBUG_MODE, launch, null);
		return launch;
	}

	/**
	 * Polls every 50 ms for up to 200 rounds, about 10 seconds, until the launch has a target
	 * whose client version is nonzero; it asserts only that a target appeared.
	 */
	private static PrologDebugTarget connected(Launch launch) throws Exception {
		PrologDebugTarget target = null;
		for (int i = 0; i < 200 && (target == null || target.getClientVersion() == 0); i++) {
			Thread.sleep(50);
			target = (PrologDebugTarget) launch.getDebugTarget();
		}
		assertNotNull(target, "no connection");
		return target;
	}

	@Test
	void debugLaunchConnectsRunsAGoalAndExits() throws Exception {
		Launch launch = launch();
		try {
			PrologDebugTarget target = connected(launch);
			// The launched install must report client version 5.
			assertEquals(5, target.getClientVersion(), "started 1 5");

			// Reply is bound to X, so the product 6*7 comes back as the reply text "42".
			Request request = new Request("DO Actions=[show(silent),command(ask)], X is 6*7, Reply = X.");
			// The reply is read right after this call, so sendRequest must have received it within
			// the 5000 timeout.
			target.sendRequest(request, 5000);
			assertEquals("42", request.getReply());

			// Taken before terminate so the process can still be polled after the target ends.
			IProcess process = target.getProcess();
			// The exit code 3 given here must come back as the process's exit value; the loop
			// below waits up to about 10 seconds for it.
			target.terminate(3);
			for (int i = 0; i < 200 && !process.isTerminated(); i++) {
				Thread.sleep(50);
			}
			assertTrue(target.isTerminated());
			assertEquals(3, process.getExitValue());
		} finally {
			// Ends the launched process even when an assertion fails.
			launch.terminate();
		}
	}

	private static final String FAM = "parent(tom, bob).\nparent(tom, liz).\nparent(bob, ann).\nparent(bob, pat).\n"
			+ "grandparent(X, Z) :-\n    parent(X, Y),\n    parent(Y, Z).\n"
			+ "count_to(N, N).\ncount_to(I, N) :-\n    I < N,\n    I1 is I + 1,\n    count_to(I1, N).\n";

	/** Consults fam.pl, adds a breakpoint as the IDE's request does (FILE: the file) and runs a goal at the toplevel. */
	private static PrologDebugTarget run(Launch launch, Path dir, String breakpoint, String goal) throws Exception {
		// The steps run in order and each request is awaited: the file is consulted, then the
		// breakpoint is added, and only then is the goal written to the process's standard input;
		// FILE in the spec becomes the written path, so line(10),file('FILE') names fam.pl.
		PrologDebugTarget target = connected(launch);
		Path fam = Files.writeString(dir.resolve("fam.pl"), FAM);
		target.sendRequest(new Request("DO Actions=[show(silent),command(ask)], consult('" + fam + "')."), 5000);
		target.sendRequest(new Request("DO Actions=[show(silent),command(ask)], ide_do(add_breakpoint(["
				+ breakpoint.replace("FILE", fam.toString()) + ",id('1')], Reply),Reply,_)."), 5000);
		// The newline ends the goal line so the toplevel reads it.
		target.getProcess().getStreamsProxy().write(goal + "\n");
		return target;
	}

	/** The top frame, once the thread has stopped at a goal that starts so. */
	private static StackFrame topFrame(PrologDebugTarget target, String goal) throws Exception {
		IStackFrame[] frames = {};
		// Polls every 50 ms, up to 200 times, comparing only the top frame's name prefix, such as
		// "0<2" for the goal I < N with I = 0 and N = 2.
		for (int i = 0; i < 200 && (frames.length == 0 || !frames[0].getName().startsWith(goal)); i++) {
			Thread.sleep(50);
			frames = target.getThread().getStackFrames();
		}
		// Two asserts, so an empty stack and a stop at the wrong goal give different messages; the
		// second shows the actual frame name.
		assertTrue(frames.length > 0, "not stopped");
		assertTrue(frames[0].getName().startsWith(goal), frames[0].getName());
		return (StackFrame) frames[0];
	}

	@Test
	void stepIntoStopsAtTheCallOfTheNextGoal(@TempDir Path dir) throws Exception {
		Launch launch = launch();
		try {
			PrologDebugTarget target = run(launch, dir, "test([pred(:(user, /(grandparent, 2)))])", "grandparent(tom, W).");
			topFrame(target, "grandparent(tom,");
			target.getThread().stepInto();
			StackFrame frame = topFrame(target, "parent(tom,");
			assertEquals("call", frame.getPort());
			assertEquals(6, frame.getLineNumber());
		} finally {
			launch.terminate();
		}
	}

	@Test
	void lineBreakpointStopsAtTheGoalOfItsLine(@TempDir Path dir) throws Exception {
		Launch launch = launch();
		try {
			// With count_to(0, 2) the first clause fails, since 0 and 2 differ, so the second
			// clause runs and its line-10 goal shows as 0<2 at the call port.
			StackFrame frame = topFrame(run(launch, dir, "line(10),file('FILE')", "count_to(0, 2)."), "0<2");
			assertEquals("call", frame.getPort());
			assertEquals(10, frame.getLineNumber());
		} finally {
			launch.terminate();
		}
	}

	/** A breakpoint of the IDE on a marker with these attributes, installed in the target. */
	private static void install(PrologBreakpoint breakpoint, Map<String, Object> attributes, PrologDebugTarget target) throws Exception {
		// The marker answers exists with true and getAttribute from the map, with the caller's
		// default when one is given; hashCode and equals use identity so the marker works as a key
		// in hash-based collections, and any other call returns null.
		breakpoint.setMarker(proxy(IMarker.class, (p, method, args) -> switch (method.getName()) {
			case "exists" -> true;
			case "getAttribute" -> args.length == 2 ? attributes.getOrDefault(args[0], args[1]) : attributes.get(args[0]);
			case "hashCode" -> System.identityHashCode(p);
			case "equals" -> p == args[0];
			default -> null;
		}));
		// The marker is set first because install reads the breakpoint's attributes from it.
		breakpoint.install(target);
	}

	@Test
	void breakpointsInAFileWhosePathOrPredicateNeedsQuotesStop(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(Files.createDirectory(dir.resolve("bob's")).resolve("fam.pl"), FAM
				+ "'Grandparent'(X, Z) :-\n    grandparent(X, Z).\n");
		PrologBreakpoint line = new PrologLineBreakpoint(), spy = new PrologSpyBreakpoint();
		Launch launch = launch();
		PrologDebugTarget target = connected(launch);
		try {
			// Each single quote is doubled, as Prolog quoted atoms require, so the path stays one
			// atom.
			target.sendRequest(new Request("DO Actions=[show(silent),command(ask)], consult('" + file.toString().replace("'", "''") + "')."), 5000);
			install(line, Map.of(IMarker.LINE_NUMBER, 10, "se.melnenex.sicstus.core.attribute.breakpoint_id", 1,
					"se.melnenex.sicstus.core.attribute.uri", file.toUri().toString()), target);
			install(spy, Map.of("se.melnenex.sicstus.core.attribute.breakpoint_id", 2, "se.melnenex.sicstus.core.attribute.module", "user",
					"se.melnenex.sicstus.core.attribute.name", "Grandparent", "se.melnenex.sicstus.core.attribute.arity", 2), target);
			// The breakpoints' requests do not wait for their replies; one that does comes after them.
			target.sendRequest(new Request("DO Actions=[show(silent),command(ask)], true."), 5000);
			target.getProcess().getStreamsProxy().write("count_to(1, 2), 'Grandparent'(tom, W).\n");
			assertEquals(10, topFrame(target, "1<2").getLineNumber());
			target.getThread().resume();
			assertEquals("call", topFrame(target, "'Grandparent'(tom,").getPort());
		} finally {
			// Outside the workbench a breakpoint that hears of the end of its target fails (no workspace).
			line.remove(target);
			spy.remove(target);
			launch.terminate();
		}
	}

	@Test
	void coverageDataHasAClauseThatNeverRanWithCountZero(@TempDir Path dir) throws Exception {
		Launch launch = launch();
		// The queue lets the test wait with a timeout for the status delivered to the listener.
		LinkedBlockingQueue<PrologStatus> statuses = new LinkedBlockingQueue<>();
		// Keeps only events whose data is a PrologStatus named coverage_data; other debug events
		// are ignored.
		IDebugEventSetListener listener = events -> Arrays.stream(events).map(e -> e.getData())
				.filter(d -> d instanceof PrologStatus s && "coverage_data".equals(s.getName())).forEach(d -> statuses.add((PrologStatus) d));
		// Registered before the coverage request is sent, so its status cannot arrive unheard.
		DebugPlugin.getDefault().addDebugEventListener(listener);
		try {
			PrologDebugTarget target = connected(launch);
			Path fam = Files.writeString(dir.resolve("fam.pl"), FAM);
			// grandparent(tom, ann) succeeds with its first choice Y = bob followed by parent(bob,
			// ann), so the second parent/2 fact is never reached.
			target.sendRequest(new Request("DO Actions=[show(silent),command(ask)], consult('" + fam + "'), grandparent(tom, ann)."), 5000);
			// The goal of the IDE's coverage fetch (PrologRuntimeProcess.sendGoal), answered by a STATUS event.
			target.sendRequest(new Request("DO Actions=[show(silent),command(ask)], " + PrologRuntimeProcess.COVERAGE_REQUEST_GOAL), 5000);
			// Waits at most 10 seconds; poll returns null on timeout, which the next assertion
			// reports.
			PrologStatus status = statuses.poll(10, TimeUnit.SECONDS);
			assertNotNull(status, "no coverage_data status");
			// Clause 2 of parent/2, on line 2, never ran.
			assertTrue(status.getData().contains("counter('" + fam + "',:(user,/(parent,2)),2,2),0)"), status.getData());
		} finally {
			// Removed so the listener does not go on collecting events from later tests.
			DebugPlugin.getDefault().removeDebugEventListener(listener);
			launch.terminate();
		}
	}
}
