// Small stand-in for the missing FS framework class com.fs.dev.risk.MonitorTable:
// a table of functions that the alert expressions call.
package com.fs.dev.risk;

import com.fs.dev.parse.Function;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MonitorTable extends MonitorConcrete {
	protected static BigDecimal ZERO = BigDecimal.ZERO;
	/** The functions of this monitor, name to Structure, once collected. */
	protected Map records;
	protected boolean alwaysEvaluated;
	private String identifier;
	private String url;
	private String user;
	private String password;
	private String driver;
	private String directory;
	private String date;
	private boolean executed;
	private Map properties;

	public MonitorTable() {
	}

	public MonitorTable(String identifier) {
		this.identifier = identifier;
	}

	public abstract String[] getFunctions();

	public abstract Object evaluate(Function function, Map args, Map transientVar) throws Exception;

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return identifier != null ? identifier : getClass().getName();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setExecuted(boolean executed) {
		this.executed = executed;
	}

	public Map getProperties() {
		return properties;
	}

	public void setProperties(Map properties) {
		this.properties = properties;
	}

	public boolean isAlwaysEvaluated() {
		return alwaysEvaluated;
	}

	public Connection getPrivateConnection() throws Exception {
		return connect(url, driver, user, password);
	}

	/** A connection from the section's settings: system properties section.url, .driver, .user, .password. */
	public static Connection getNewConnection(String section) throws Exception {
		return connect(System.getProperty(section + ".url"), System.getProperty(section + ".driver"),
				System.getProperty(section + ".user"), System.getProperty(section + ".password"));
	}

	static Connection connect(String url, String driver, String user, String password) throws Exception {
		if (url == null) return null;
		if (driver != null) Class.forName(driver);
		return DriverManager.getConnection(url, user, password);
	}

	/** Gives each function of this monitor its Structure and registers it. */
	public void collect(Connection main, Connection center, Connection global, Map transientVar) throws Exception {
		Map collected = new LinkedHashMap();
		for (String name : getFunctions()) {
			Structure structure = new Structure(name);
			collected.put(name, structure);
			StructureManager.register(structure);
		}
		records = collected;
	}

	public void execute(Connection main, Connection center, Connection global, Map transientVar) throws Exception {
		if (records == null) collect(main, center, global, transientVar);
	}

	public String fetchVersion() {
		return MonitorTable.class + "=$Revision$\n";
	}

	public void close(ResultSet rs) throws SQLException {
		if (rs == null) return;
		Statement statement = rs.getStatement();
		rs.close();
		if (statement != null) statement.close();
	}
}
