package it.garlevan.tpf.presentation.html.st;

/**
 * Turns the raw value of a SmartTable cell into the text shown.
 */
public interface Decorator {

	String decorate(String value);
}
