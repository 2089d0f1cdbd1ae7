package ch.garlevan.oss.slicedbread.messages.error;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

/**
 * Sent back to a sender whose message's destination is not registered.
 */
public class MsgErrUndeliverable extends Msg {

	public MsgErrUndeliverable(PID from, PID to) {
		super(from, to);
	}
}
