/*
 * The stop request that ends WatchdogThread's receive loop; instances come only from build, since
 * the constructor is private.
 */
package ch.garlevan.oss.slicedbread.messages.common;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

/**
 * Asks a task to end.
 */
public class MsgPleaseStop extends Msg {

	private MsgPleaseStop(PID from, PID to) {
		super(from, to);
	}

	public static MsgPleaseStop build(PID from, PID to) {
		return new MsgPleaseStop(from, to);
	}
}
