package ch.garlevan.oss.slicedbread.messages.common;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

/**
 * Sent by the console to a task's parent when the task has ended.
 */
public class MsgProcessEnded extends Msg {

	public MsgProcessEnded(PID from, PID to) {
		super(from, to);
	}
}
