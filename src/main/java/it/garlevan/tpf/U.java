package it.garlevan.tpf;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * General utilities.
 */
public class U {

	private U() {

	}

	/**
	 * The text as an int; 0 when it is no number.
	 */
	public static int cint(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch ( Exception e ) {
			return 0;
		}
	}

	/**
	 * The full stack trace of the throwable as text.
	 */
	public static String stringifyException(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
