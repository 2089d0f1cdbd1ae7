/*
 * Builds an HTML table from an LTable. Columns are configured in order through addColumn or
 * withCol. render then writes one header per column and, for each table row, one cell per column
 * read from that column's source index. Titles go through the LDecoder, and cell values go through
 * an optional Decorator. Ids, classes, widths, titles and values are all HTML-encoded.
 */
package it.garlevan.tpf.presentation.html;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.presentation.html.st.DataColumn;
import it.garlevan.tpf.presentation.html.st.Decorator;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders an LTable as an HTML table: one header per column, one row per table row.
 */
public class SmartTable {

	/**
	 * One output column; col is the LTable column it reads, so one source column may be shown more
	 * than once.
	 */
	private static class Column {
		String id, title, width;
		int col;
		DataColumn format;
		Decorator decorator;
	}

	private final String uid;
	private final LTable lt;
	private final List<Column> columns = new ArrayList<>();
	private LDecoder decoder = new LDecoder();
	private String tableClass = "";

	public SmartTable(String uid, LTable lt) {
		this.uid = uid;
		this.lt = lt;
	}

	public void setDecoder(LDecoder decoder) {
		this.decoder = decoder;
	}

	public SmartTable withTableClass(String tableClass) {
		this.tableClass = tableClass;
		return this;
	}

	public SmartTable addColumn(String title, int col, String width) {
		return addColumn(title, col, width, null);
	}

	public SmartTable addColumn(String title, int col, String width, Decorator decorator) {
		// The id defaults to the column's position; with uid "a", the second column's header id is
		// a_1.
		return withCol("" + columns.size(), title, col, width, null, decorator);
	}

	/**
	 * Adds a column showing column col of the table; its title is translated by the LDecoder.
	 */
	public SmartTable withCol(String id, String title, int col, String width, DataColumn format, Decorator decorator) {
		Column c = new Column();
		c.id = id;
		c.title = title;
		c.col = col;
		c.width = width;
		c.format = format;
		c.decorator = decorator;
		columns.add(c);
		return this;
	}

	public String render() {
		StringBuilder sb = new StringBuilder();
		sb.append("<table id=\"").append(Str.htmlEncode(uid)).append("\" class=\"").append(Str.htmlEncode(tableClass)).append("\">\n<tr>");
		for ( Column c: columns ) {
			sb.append("<th id=\"").append(Str.htmlEncode(uid + "_" + c.id)).append("\" width=\"").append(Str.htmlEncode(c.width)).append("\">")
				.append(Str.htmlEncode(decoder.k(c.title))).append("</th>");
		}
		sb.append("</tr>\n");
		for ( int row = 0; row < lt.numRows(); row++ ) {
			sb.append("<tr>");
			for ( Column c: columns ) {
				// A row shorter than col yields "", which still passes through the decorator.
				String value = lt.getS(row, c.col);
				// Decorated output is still encoded, so a decorator must return plain text, not
				// markup.
				if ( c.decorator != null ) value = c.decorator.decorate(value);
				sb.append("<td");
				// The lower-cased alignment name is the CSS value, e.g. RIGHT becomes
				// text-align:right.
				if ( c.format != null ) sb.append(" style=\"text-align:").append(c.format.alignment.name().toLowerCase()).append("\"");
				sb.append(">").append(Str.htmlEncode(value)).append("</td>");
			}
			sb.append("</tr>\n");
		}
		return sb.append("</table>\n").toString();
	}
}
