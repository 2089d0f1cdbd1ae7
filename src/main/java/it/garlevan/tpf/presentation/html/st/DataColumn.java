package it.garlevan.tpf.presentation.html.st;

/**
 * The format of a SmartTable column: what it holds and how it is aligned.
 */
public class DataColumn {

	public final Cell.Contents contents;
	public Cell.Alignment alignment = Cell.Alignment.LEFT;

	private DataColumn(Cell.Contents contents) {
		this.contents = contents;
	}

	public static DataColumn as(Cell.Contents contents) {
		return new DataColumn(contents);
	}

	public DataColumn align(Cell.Alignment alignment) {
		this.alignment = alignment;
		return this;
	}
}
