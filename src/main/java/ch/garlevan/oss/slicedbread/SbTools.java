package ch.garlevan.oss.slicedbread;

/**
 * Tools for tasks on the MessagingConsole.
 */
public class SbTools {

	private SbTools() {

	}

	/**
	 * Waits until a condition becomes true.
	 */
	public abstract static class BlockUntil {

		public abstract boolean stopIfTrue();

		/**
		 * Calls stopIfTrue until it is true (then true) or ms have passed (then false).
		 */
		public boolean sync(long ms) {
			long deadline = System.currentTimeMillis() + ms;
			do {
				if ( stopIfTrue() ) return true;
			} while ( System.currentTimeMillis() < deadline );
			return false;
		}
	}
}
