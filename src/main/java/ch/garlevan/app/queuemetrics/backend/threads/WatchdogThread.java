/*
 * Runs as a console task that logs its start, then polls its own queue in one-second waits until a
 * MsgPleaseStop arrives or the thread is interrupted, and logs its end either way.
 */
package ch.garlevan.app.queuemetrics.backend.threads;

import ch.garlevan.app.queuemetrics.backend.sbread.BaseTask;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.common.MsgPleaseStop;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The supervisor: it runs until it receives MsgPleaseStop.
 */
public class WatchdogThread extends BaseTask {

	static Logger logger = LoggerFactory.getLogger(WatchdogThread.class);

	@Override
	public void run() {
		logger.error("Watchdog " + myPid + " running.");
		try {
			Msg msg;
			do {
				// A null from a timeout, or any other kind of message, just loops again.
				msg = MessagingConsole.getConsole().receive(myPid, 1000);
			} while ( !(msg instanceof MsgPleaseStop) );
		} catch ( InterruptedException e ) {
			logger.error("Watchdog interrupted");
		}
		logger.error("Watchdog " + myPid + " ending.");
	}
}
