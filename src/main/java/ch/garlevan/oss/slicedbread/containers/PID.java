package ch.garlevan.oss.slicedbread.containers;

/**
 * The identity of a thread registered on the MessagingConsole.
 */
public final class PID {

	public final int id;
	public final String name;

	public PID(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return name + "#" + id;
	}
}
