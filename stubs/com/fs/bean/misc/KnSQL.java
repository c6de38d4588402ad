// Small stand-in for the missing FS framework class com.fs.bean.misc.KnSQL.
package com.fs.bean.misc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class KnSQL {
	private final Object owner;
	private final StringBuilder sql = new StringBuilder();

	public KnSQL(Object owner) {
		this.owner = owner;
	}

	public void clear() {
		sql.setLength(0);
	}

	public void append(String text) {
		sql.append(text);
	}

	public String getSQL() {
		return sql.toString();
	}

	public String toString() {
		return getSQL();
	}

	/** Runs the query; the caller closes the result set and its statement. */
	public ResultSet executeQuery(Connection connection) throws SQLException {
		Trace.debug(owner, getSQL());
		return connection.createStatement().executeQuery(getSQL());
	}
}
