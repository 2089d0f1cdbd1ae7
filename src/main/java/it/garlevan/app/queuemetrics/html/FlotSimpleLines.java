package it.garlevan.app.queuemetrics.html;

import it.garlevan.tpf.common.containers.LTable;

/**
 * A line chart drawn in the browser by jQuery Flot: one line per table row.
 */
public class FlotSimpleLines {

	private static int lastId = 0;

	private int width = 400;
	private int height = 200;
	private LTable table = new LTable();
	private int labelCol, firstValueCol, firstRow;

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Each row from firstRow on is one line, labelled by its labelCol; its values are the
	 * columns from firstValueCol on.
	 */
	public void setDataTable(LTable table, int labelCol, int firstValueCol, int firstRow) {
		this.table = table;
		this.labelCol = labelCol;
		this.firstValueCol = firstValueCol;
		this.firstRow = firstRow;
	}

	/**
	 * A div of the chart's size, and the script that draws the lines in it.
	 */
	public String getHtml() {
		String id = "flot" + nextId();
		StringBuilder data = new StringBuilder();
		int numCols = table.numCols();
		for ( int row = firstRow; row < table.numRows(); row++ ) {
			data.append(row > firstRow ? "," : "").append("{label:").append(jsString(table.getS(row, labelCol))).append(",data:[");
			for ( int col = firstValueCol; col < numCols; col++ ) {
				data.append(col > firstValueCol ? "," : "").append("[").append(col - firstValueCol).append(",").append(table.getI(row, col)).append("]");
			}
			data.append("]}");
		}
		return "<div id=\"" + id + "\" style=\"width:" + width + "px;height:" + height + "px\"></div>\n"
				+ "<script>$.plot($(\"#" + id + "\"), [" + data + "]);</script>\n";
	}

	private static synchronized int nextId() {
		return ++lastId;
	}

	private static String jsString(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for ( char c: s.toCharArray() ) {
			sb.append(Character.isLetterOrDigit(c) || c == ' ' ? "" + c : String.format("\\u%04x", (int) c));
		}
		return sb.append("\"").toString();
	}
}
