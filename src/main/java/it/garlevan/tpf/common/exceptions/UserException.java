package it.garlevan.tpf.common.exceptions;

/**
 * An expected error caused by the user's input; it is shown, not relayed.
 */
public class UserException extends Exception {

	public UserException(String message) {
		super(message);
	}
}
