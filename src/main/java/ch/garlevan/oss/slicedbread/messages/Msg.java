/*
 * A message carries only its sender and destination PIDs; MessagingConsole.send routes it by to
 * and reports undeliverable ones back to from.
 */
package ch.garlevan.oss.slicedbread.messages;

import ch.garlevan.oss.slicedbread.containers.PID;

/**
 * A message from one PID to another.
 */
public class Msg {

	public final PID from;
	public final PID to;

	public Msg(PID from, PID to) {
		this.from = from;
		this.to = to;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + from + " -> " + to;
	}
}
