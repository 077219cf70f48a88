/*
 * Drives a PrologDebugTarget over a loopback socket while the test plays the Prolog side: it reads
 * the IDE's requests line by line and answers on the debugEvents tunnel. After a suspend event the
 * thread first has no frames and sends a stack request. The reply is turned into frames with the
 * top frame first, and the test polls until they appear.
 */
package se.melnenex.sicstus.debug.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IStackFrame;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.ide.plugin.TestPlugin;

class StackFrameTest {

	/** Outside the workbench: the plug-in with an in-memory store, and a stand-alone debug plug-in. */
	@BeforeAll
	static void installPlugins() throws Exception {
		new DebugPlugin();
		TestPlugin.install();
	}

	/** Sends one line as the Prolog side does: on the debugEvents tunnel, newline encoded as NUL. */
	private static void event(Writer out, String line) throws Exception {
		out.write("TUNNEL APPEND debugEvents " + line + "\0\n");
		out.flush();
	}

	private static IStackFrame[] framesWithin(PrologTargetThread thread, int length) throws Exception {
		IStackFrame[] frames = thread.getStackFrames();
		// Polls at most 100 times, 50 ms apart, which is about five seconds. It returns the last
		// result even if the length never matched, leaving the caller's assertion to fail.
		for (int i = 0; i < 100 && frames.length != length; i++) {
			Thread.sleep(50);
			frames = thread.getStackFrames();
		}
		return frames;
	}

	@Test
	void stackReplyBecomesFramesTopFirst() throws Exception {
		// Port 0 lets the system pick a free port. The IDE end connects to it, and the accepted
		// socket becomes the Prolog end.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket ide = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket prolog = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(prolog.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(prolog.getOutputStream(), StandardCharsets.UTF_8);
			// The target starts sending as soon as it is made, and its first request carries
			// number 1.
			PrologTargetThread thread = new PrologDebugTarget(null, null, ide).getThread();
			assertTrue(in.readLine().startsWith("REQUEST 1 DO "));
			event(out, "DEBUGGEREVENT suspend");
			// Waits up to about five seconds for the suspend event to take effect on the thread.
			for (int i = 0; i < 100 && !thread.isSuspended(); i++) {
				Thread.sleep(50);
			}
			// No frames are known before the stack reply arrives; the target asks for them with
			// request 2.
			assertEquals(0, thread.getStackFrames().length);
			assertEquals("REQUEST 2 stack", in.readLine());
			// The reply answers request 2 and lists a call frame, then an exit_det frame. Frames
			// come out top first, so the exit_det frame becomes frames[0], the call frame
			// frames[1], and the leading ... becomes the ellipsis frame at frames[2].
			event(out, "REPLY 2 ...#frame(call,user:main,'/p/a.pl',3,[])#frame(exit_det,foo(1,bar),[],0,['X'=1,'Y'=bar])");

			IStackFrame[] frames = framesWithin(thread, 3);
			assertEquals(3, frames.length);
			StackFrame top = (StackFrame) frames[0];
			assertTrue(top.isTopFrame());
			assertEquals("exit_det", top.getPort());
			assertEquals("foo(1,bar)", top.getName());
			// The exit_det frame gives [] as its file and 0 as its line, which read back as no
			// source name and line -1.
			assertNull(top.getSourceName());
			assertEquals(-1, top.getLineNumber());
			assertEquals(2, top.getVariables().length);
			// Bindings keep their order from the reply, so X comes first and Y second.
			assertEquals("Y", top.getVariables()[1].getName());
			StackFrame caller = (StackFrame) frames[1];
			assertFalse(caller.isTopFrame());
			assertEquals("call", caller.getPort());
			assertEquals("/p/a.pl", caller.getSourceName());
			assertEquals(3, caller.getLineNumber());
			// The call frame's binding list is empty, so it has no variables.
			assertFalse(caller.hasVariables());
			assertTrue(((StackFrame) frames[2]).isElipses());
		}
	}
}
