package se.melnenex.sicstus.debug.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IStackFrame;
import org.junit.jupiter.api.Test;

class StackFrameTest {

	@Test
	void stackReplyBecomesFramesTopFirst() throws Exception {
		new DebugPlugin(); // stand-alone debug plug-in, whose breakpoint manager the target joins
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket ide = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket prolog = server.accept()) {
			PrologTargetThread thread = new PrologDebugTarget(null, null, ide).getThread();
			IStackFrame[] frames;
			synchronized (thread) {
				Request stack = new Request("stack", thread);
				thread.setPendingRequest(stack);
				stack.setReply("...#frame(call,user:main,'/p/a.pl',3,[])#frame(exit_det,foo(1,bar),[],0,['X'=1,'Y'=bar])");
				thread.handleReply(stack);
				frames = thread.getCachedStack();
			}
			assertEquals(3, frames.length);
			StackFrame top = (StackFrame) frames[0];
			assertTrue(top.isTopFrame());
			assertEquals("exit_det", top.getPort());
			assertEquals("foo(1,bar)", top.getName());
			assertNull(top.getSourceName());
			assertEquals(-1, top.getLineNumber());
			assertEquals(2, top.getVariables().length);
			assertEquals("Y", top.getVariables()[1].getName());
			StackFrame caller = (StackFrame) frames[1];
			assertFalse(caller.isTopFrame());
			assertEquals("call", caller.getPort());
			assertEquals("/p/a.pl", caller.getSourceName());
			assertEquals(3, caller.getLineNumber());
			assertFalse(caller.hasVariables());
			assertTrue(((StackFrame) frames[2]).isElipses());
		}
	}
}
