package it.garlevan.tpf.common.containers;

/**
 * Turns message keys into text in the user's language. No translations are loaded here,
 * so every key stands for its own text.
 */
public class LDecoder {

	public String k(String key) {
		return key;
	}
}
