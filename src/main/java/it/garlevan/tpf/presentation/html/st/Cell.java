package it.garlevan.tpf.presentation.html.st;

/**
 * What a table cell holds and how it is aligned.
 */
public class Cell {

	public enum Contents { NUMBER, TEXT }

	public enum Alignment { LEFT, RIGHT }
}
