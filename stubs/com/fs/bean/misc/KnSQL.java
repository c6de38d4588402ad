// Small stand-in for the missing FS framework class com.fs.bean.misc.KnSQL.
package com.fs.bean.misc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class KnSQL {
	private final Object owner;
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> parameters = new ArrayList<>();

	public KnSQL(Object owner) {
		this.owner = owner;
	}

	public void clear() {
		sql.setLength(0);
		parameters.clear();
	}

	public void append(String text) {
		sql.append(text);
	}

	/** The value of the next ? in the text. */
	public void addParameter(Object value) {
		parameters.add(value);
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
		PreparedStatement statement = connection.prepareStatement(getSQL());
		for (int i = 0; i < parameters.size(); i++) statement.setObject(i + 1, parameters.get(i));
		return statement.executeQuery();
	}
}
