package it.garlevan.tpf.common.exceptions;

/**
 * A technical failure, such as a database error.
 */
public class TechException extends Exception {

	public TechException(Throwable cause) {
		super(cause);
	}
}
