package it.garlevan.tpf;

import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * SQL utilities for MariaDB.
 */
public class SQL {

	private SQL() {

	}

	/**
	 * Escapes a value for use inside a quoted MariaDB literal.
	 */
	public static String quoteString(String s) {
		StringBuilder sb = new StringBuilder();
		for ( char c: s.toCharArray() ) {
			switch ( c ) {
				case '\0': sb.append("\\0"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\032': sb.append("\\Z"); break;
				case '\\': case '\'': case '"': sb.append('\\').append(c); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The value as a quoted MariaDB literal.
	 */
	public static String qq(String s) {
		return "'" + quoteString(s) + "'";
	}

	/**
	 * Runs the query and returns every row as strings; SQL NULL becomes "".
	 */
	public static LTable selectLt(Connection connection, String query) throws TechException {
		LTable lt = new LTable();
		try ( Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(query) ) {
			int cols = rs.getMetaData().getColumnCount();
			for ( int row = 0; rs.next(); row++ ) {
				for ( int col = 0; col < cols; col++ ) {
					String v = rs.getString(col + 1);
					lt.putS(row, col, v == null ? "" : v);
				}
			}
		} catch ( SQLException e ) {
			throw new TechException(e);
		}
		return lt;
	}
}
