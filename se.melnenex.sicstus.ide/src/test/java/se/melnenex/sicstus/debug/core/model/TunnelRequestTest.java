package se.melnenex.sicstus.debug.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.utils.TunnelInputStream;

class TunnelRequestTest {

	private static String readAll(Reader reader) throws Exception {
		StringBuilder buf = new StringBuilder();
		for (int c; (c = reader.read()) != -1;)
			buf.append((char) c);
		return buf.toString();
	}

	@Test
	void appendAndCloseRequestsRoundTripThroughTheTunnelReader() throws Exception {
		String data = "foo(X).\nbar\r\u0001\u0000end";
		String append = TunnelRequest.appendRequest("user_input", data).getRequestBytes(true);
		String close = TunnelRequest.closeRequest("user_input").getRequestBytes(true);
		assertEquals("APPEND user_input foo(X).\u0000bar\u0001\u0003\u0001\u0001\u0001\u0002end", append);
		assertEquals("CLOSE user_input ", close);
		assertFalse(append.contains("\n"));

		// The same framing read back as the IDE reads Prolog's tunnel lines.
		String wire = "TUNNEL " + append + "\nTUNNEL " + close + "\n";
		TunnelInputStream tunnel = new TunnelInputStream(new ByteArrayInputStream(wire.getBytes(StandardCharsets.UTF_8)));
		Reader reader = tunnel.getReader("user_input");
		tunnel.start();
		assertEquals(data, readAll(reader));
	}

	@Test
	void closingTheTunnelReturnsAtOnceAndClosesItsStreamAfterThePendingLine() throws Exception {
		PipedOutputStream prolog = new PipedOutputStream();
		CountDownLatch streamClosed = new CountDownLatch(1);
		TunnelInputStream tunnel = new TunnelInputStream(new FilterInputStream(new PipedInputStream(prolog)) {
			@Override
			public void close() throws IOException {
				super.close();
				streamClosed.countDown();
			}
		});
		Reader events = tunnel.getReader("debugEvents");
		tunnel.start();
		prolog.write("TUNNEL APPEND debugEvents terminated\n".getBytes(StandardCharsets.UTF_8));
		prolog.flush();
		assertEquals('t', events.read());
		Thread.sleep(200);
		// The debug target closes the tunnel on "terminated" while Prolog's side is still open.
		assertTimeoutPreemptively(Duration.ofSeconds(5), tunnel::close);
		prolog.write("TUNNEL APPEND user_output bye\n".getBytes(StandardCharsets.UTF_8));
		prolog.flush();
		assertTrue(streamClosed.await(5, TimeUnit.SECONDS));
	}
}
