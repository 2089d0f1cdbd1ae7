package it.garlevan.tpf.common.containers;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Rows and columns of strings that grow on put; unset cells read as "".
 */
public class LTable {

	private final List<List<String>> rows = new ArrayList<>();

	public int numRows() {
		return rows.size();
	}

	/**
	 * The number of columns of the widest row.
	 */
	public int numCols() {
		int n = 0;
		for ( List<String> row: rows ) {
			n = Math.max(n, row.size());
		}
		return n;
	}

	public void putS(int row, int col, String value) {
		while ( rows.size() <= row ) {
			rows.add(new ArrayList<>());
		}
		List<String> r = rows.get(row);
		while ( r.size() <= col ) {
			r.add("");
		}
		r.set(col, value);
	}

	public void putI(int row, int col, int value) {
		putS(row, col, "" + value);
	}

	public String getS(int row, int col) {
		if ( row >= rows.size() || col >= rows.get(row).size() ) return "";
		return rows.get(row).get(col);
	}

	public int getI(int row, int col) {
		return U.cint(getS(row, col));
	}

	/**
	 * Sorts the rows by the whole number in column col, smallest first.
	 */
	public void sortByInt(int col) {
		rows.sort(Comparator.comparingInt(row -> U.cint(row.size() > col ? row.get(col) : "")));
	}

	/**
	 * The first row whose column col holds value, or -1.
	 */
	public int find(int col, String value) {
		for ( int i = 0; i < rows.size(); i++ ) {
			if ( getS(i, col).equals(value) ) return i;
		}
		return -1;
	}
}
