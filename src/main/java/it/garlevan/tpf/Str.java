package it.garlevan.tpf;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * String utilities.
 */
public class Str {

	private Str() {

	}

	public static String str(String... parts) {
		StringBuilder sb = new StringBuilder();
		for ( String part: parts ) {
			sb.append(part);
		}
		return sb.toString();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	public static String urlencode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * A substring whose ends are clamped to the text, e.g. sub("#key", 1, 9999) is "key".
	 */
	public static String sub(String s, int from, int to) {
		int end = Math.max(0, Math.min(to, s.length()));
		return s.substring(Math.max(0, Math.min(from, end)), end);
	}

	/**
	 * The text escaped for HTML content and attribute values.
	 */
	public static String htmlEncode(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
