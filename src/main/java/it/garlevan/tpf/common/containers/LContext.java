package it.garlevan.tpf.common.containers;

import it.garlevan.tpf.U;

import java.util.HashMap;
import java.util.Map;

/**
 * The context of a user's session: named values kept as text.
 */
public class LContext {

	private final Map<String, String> values = new HashMap<>();

	/**
	 * The value, or "" when unset.
	 */
	public String getS(String key) {
		return values.getOrDefault(key, "");
	}

	public int getI(String key) {
		return U.cint(getS(key));
	}

	public void putS(String key, String value) {
		values.put(key, value);
	}

	public void putI(String key, int value) {
		putS(key, "" + value);
	}
}
