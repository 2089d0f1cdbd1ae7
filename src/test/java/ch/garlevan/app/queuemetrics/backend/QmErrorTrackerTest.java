package ch.garlevan.app.queuemetrics.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.exceptions.UserException;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class QmErrorTrackerTest {

	@After
	public void clearFlags() {
		System.clearProperty("qm.client");
		System.clearProperty("qm.errorTrackerUrl");
	}

	@Test
	public void relaysARealErrorWithItsLicenseeButNotAnExpectedOne() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			received.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		System.setProperty("qm.errorTrackerUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/notify-error/");
		System.setProperty("qm.client", "x");
		LContext oC = new LContext();
		oC.putS("SYS_LIC_user", "u");
		oC.putS("SYS_LIC_keys", "K");
		oC.putS("SYS_LIC_scad", "S");
		try {
			QmErrorTracker.notifyError(new UserException("expected"), oC);
			QmErrorTracker.notifyError(new IllegalStateException("boom"), "test", oC);

			// Waits up to 10 s for the report instead of reading the queue at once.
			String relayed = received.poll(10, TimeUnit.SECONDS);
			assertTrue(relayed, relayed.startsWith("/notify-error/ D_A=QueueMetrics%2FSvc&D_V=26.01.1+29"));
			// D_L is "x@u/K/S" URL-encoded: the client, then the user, keys and scad values from
			// the context.
			assertTrue(relayed, relayed.contains("&D_L=x%40u%2FK%2FS&D_E=java.lang.IllegalStateException%3A+boom"));
			// A further 500 ms with nothing queued shows the UserException sent no report.
			assertNull(received.poll(500, TimeUnit.MILLISECONDS));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void textsComeOutAsTheirCommentsSay() {
		System.setProperty("qm.client", "x");
		assertEquals("https://licence.vendor.example/licence/notify-error/?D_A=QueueMetrics&D_V=26.01.1&D_L=x%40u&D_P=p+1&D_E=an+error",
				QmErrorTracker.urlErrorNotification("u", "p 1", "an error"));
		System.clearProperty("qm.client");
		// With qm.client cleared and all inputs empty, D_L falls back to "?".
		assertTrue(QmErrorTracker.urlErrorNotification("", "", "").contains("&D_L=%3F&"));

		LDecoder decoder = new LDecoder();
		assertEquals("Cannot save: err.noRights", QmErrorTracker.errorAsMessage(decoder, "Cannot save", new Exception("#err.noRights")));
		assertEquals("Cannot save: java.lang.Exception", QmErrorTracker.errorAsMessage(decoder, "Cannot save", new Exception()));
	}
}
