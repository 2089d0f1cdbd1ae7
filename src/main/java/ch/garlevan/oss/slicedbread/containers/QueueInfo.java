package ch.garlevan.oss.slicedbread.containers;

/**
 * A registered PID and how many messages wait in its queue.
 */
public class QueueInfo {

	public final PID pid;
	public final int waiting;

	public QueueInfo(PID pid, int waiting) {
		this.pid = pid;
		this.waiting = waiting;
	}

	@Override
	public String toString() {
		return pid + " (" + waiting + " msgs waiting)";
	}
}
