package ch.garlevan.oss.slicedbread;

import ch.garlevan.oss.slicedbread.containers.PID;

/**
 * A task that the MessagingConsole runs on a thread of its own.
 */
public abstract class SbTask {

	/** Set by MessagingConsole.register before the task runs. */
	protected PID myPid;

	public abstract void run();
}
