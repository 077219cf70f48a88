/*
 * Runs Toplevel against a proxy IPrologProcess inside a DebugPlugin, which each test creates if
 * none exists. The first test sends three lines from the user area and checks what was written,
 * what was echoed to the result area and how the history is walked. The second fires two TERMINATE
 * debug event sets for the process and checks that the toplevel reports one status change.
 * TestPlugin.install() is called before any Toplevel is built.
 */
package se.melnenex.sicstus.views.toplevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.ide.plugin.TestPlugin;
import se.melnenex.sicstus.launching.IPrologProcess;
import se.melnenex.sicstus.ui.toplevel.ISplitDocument;

/** Input sent from the toplevel's user area is echoed, written to the process and kept in the history that previous/next walk. */
class ToplevelTest {

	@Test
	void sentLinesAreEchoedWrittenAndWalkedByTheHistory() throws Exception {
		if (DebugPlugin.getDefault() == null) {
			// Creating the plug-in gives DebugPlugin.getDefault() an instance, which the Toplevel
			// code and the second test's listener calls depend on.
			new DebugPlugin();
		}
		TestPlugin.install();
		StringBuilder written = new StringBuilder();
		// The proxy records only the first argument of sendText and returns null for every call,
		// so the text in written is exactly what the toplevel sent.
		IPrologProcess process = (IPrologProcess) Proxy.newProxyInstance(IPrologProcess.class.getClassLoader(),
				new Class<?>[] { IPrologProcess.class }, (p, method, args) -> {
					if ("sendText".equals(method.getName())) {
						written.append(args[0]);
					}
					return null;
				});
		Toplevel toplevel = new Toplevel(process);
		ISplitDocument document = toplevel.getSplitDocument();
		// The third line repeats the first, to show that a duplicate is moved in the history
		// instead of being added twice.
		for (String line : new String[] { "a(1).", "b.", "a(1)." }) {
			document.append(line, ISplitDocument.USER_AREA);
			toplevel.sendText(true, null);
		}
		assertEquals("a(1).\nb.\na(1).\n", written.toString());
		assertEquals("a(1).\nb.\na(1).\n", document.getText(ISplitDocument.RESULT_AREA));
		// After each send the user area is left empty, ready for the next line.
		assertEquals("", document.getText(ISplitDocument.USER_AREA));

		// The repeated line moved to the end: the history is b., a(1). A filter skips what it doesn't match.
		assertEquals("b.", toplevel.getHistory("previous", "b.*"));
		// b. is the oldest entry, so another previous returns null.
		assertNull(toplevel.getHistory("previous", null));
		assertEquals("a(1).", toplevel.getHistory("next", null));
		assertNull(toplevel.getHistory("next", null));
		// A null at either end leaves the position unchanged: after the failed next the position
		// is still at a(1)., so previous returns b.
		assertEquals("b.", toplevel.getHistory("previous", null));
	}

	@Test
	void terminatedToplevelStopsFollowingDebugEvents() throws Exception {
		if (DebugPlugin.getDefault() == null) {
			new DebugPlugin();
		}
		TestPlugin.install();
		IPrologProcess process = (IPrologProcess) Proxy.newProxyInstance(IPrologProcess.class.getClassLoader(),
				new Class<?>[] { IPrologProcess.class }, (p, method, args) -> null);
		Toplevel toplevel = new Toplevel(process);
		AtomicInteger changes = new AtomicInteger();
		// Each status change increments the counter, which the final assertion checks.
		toplevel.addStatusListener(t -> changes.incrementAndGet());
		// Listeners get each event set in the order they were added, so this one sees it after the toplevel.
		CountDownLatch delivered = new CountDownLatch(2);
		IDebugEventSetListener after = events -> delivered.countDown();
		DebugPlugin.getDefault().addDebugEventListener(after);
		try {
			// Two identical TERMINATE sets are fired for the same process; only the first may
			// change the toplevel's status.
			DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(process, DebugEvent.TERMINATE) });
			DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(process, DebugEvent.TERMINATE) });
			// Once both count-downs have happened, the toplevel's listener has already handled
			// both sets, so reading the counter afterwards cannot race with it.
			assertTrue(delivered.await(10, TimeUnit.SECONDS));
		} finally {
			// The listener is removed even when the wait fails, so it does not outlive this test
			// in the shared DebugPlugin.
			DebugPlugin.getDefault().removeDebugEventListener(after);
		}
		assertEquals(1, changes.get());
	}
}
