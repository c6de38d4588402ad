package com.fs.dev.risk.alert.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

/**
 * Queries that the alert functions share: the filter of an alert item, account types, credit
 * balances and trader groups. The result sets returned are closed, with their statements, by the caller.
 */
public class RiskAlertUtility {
	/** The table of alert item filters: one row a function (table_name) and alert item (itemno). */
	public static final String FILTER_TABLE = "RMTFILTER";

	/** The filter row of the function for the alert item, or null without a connection. */
	public ResultSet getFilter(String function, int itemno, Connection conn) throws SQLException {
		if (conn == null) return null;
		// Only the table name is joined into the text, and it is a constant; function and itemno
		// are bound as parameters. The statement stays open with the result set, for the caller to
		// close.
		PreparedStatement statement = conn.prepareStatement("select * from " + FILTER_TABLE + " where table_name = ? and itemno = ?");
		statement.setString(1, function);
		statement.setInt(2, itemno);
		return statement.executeQuery();
	}

	/** "A, B" gives 'A','B': each value trimmed and quoted, its quotes doubled. */
	public String fillSingleQuote(String values) {
		StringBuilder buf = new StringBuilder();
		// split drops trailing empty pieces, so "A,B," gives 'A','B', but "A,,B" keeps an empty ''
		// in the middle. A null values throws NullPointerException.
		for (String value : values.split(",")) {
			if (buf.length() > 0) buf.append(",");
			buf.append("'").append(value.trim().replace("'", "''")).append("'");
		}
		return buf.toString();
	}

	/** The account type of the account, or null. */
	public String getAccType(String accountno, Connection conn) throws SQLException {
		try (PreparedStatement statement = conn.prepareStatement("select acctype from RMTCM where accountno = ?")) {
			statement.setString(1, accountno);
			try (ResultSet rs = statement.executeQuery()) {
				// Only the first matching row is read.
				return rs.next() ? rs.getString("acctype") : null;
			}
		}
	}

	/** The credit balance rows (accountno, LMV, SMV, equity) of the accounts, comma-separated. */
	public ResultSet getRMTCCBByAcct(String accounts, Connection conn) throws SQLException {
		String[] values = accounts.split(",");
		PreparedStatement statement = conn.prepareStatement(
				"select accountno, LMV, SMV, equity from RMTCCB where accountno in (" + String.join(",", Collections.nCopies(values.length, "?")) + ")");
		for (int i = 0; i < values.length; i++) statement.setString(i + 1, values[i].trim());
		return statement.executeQuery();
	}

	/** Whether the trader mktid belongs to the group. */
	public boolean chkTraderGroupByMktid(String mktid, String marketing, String group, Connection conn) throws SQLException {
		try (PreparedStatement statement = conn.prepareStatement("select traderid from RMTTRD where traderid = ? and tradergroup = ?")) {
			statement.setString(1, mktid);
			statement.setString(2, group);
			try (ResultSet rs = statement.executeQuery()) {
				// True when at least one trader row matches both the id and the group.
				return rs.next();
			}
		}
	}
}
