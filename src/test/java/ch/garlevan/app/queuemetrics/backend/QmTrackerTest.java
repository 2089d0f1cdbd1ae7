/*
 * Starts the test webapp and checks that a QM/SUPERVISOR entry shows in QmTracker.currentState. It
 * then stops the Jetty server and checks that the entry is gone in under 3 s.
 */
package ch.garlevan.app.queuemetrics.backend;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.garlevan.app.queuemetrics.TestWebapp;
import ch.garlevan.oss.slicedbread.MessagingConsole;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

public class QmTrackerTest {

	@Test
	public void listenerStartsAndStopsTheSupervisor() throws Exception {
		Server server = TestWebapp.start();
		assertTrue(QmTracker.currentState().toString().contains("QM/SUPERVISOR"));

		long t0 = System.currentTimeMillis();
		server.stop();
		// stopThread gives up only at its 3 s deadline
		assertTrue(System.currentTimeMillis() - t0 < 3000);
		assertFalse(QmTracker.currentState().toString().contains("QM/SUPERVISOR"));

		// Nothing left to stop counts as stopped
		assertTrue(QmTracker.stopThread(MessagingConsole.getConsole().registerExistingThread("test"), "QM/SUPERVISOR", 3000));
	}
}
