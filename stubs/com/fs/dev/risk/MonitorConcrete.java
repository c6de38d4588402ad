// Small stand-in for the missing FS framework class com.fs.dev.risk.MonitorConcrete:
// the database sections and connections that a monitor works with.
package com.fs.dev.risk;

import java.sql.Connection;

public class MonitorConcrete {
	private String section;
	private String centerSection;
	private String globalSection;
	private Connection connection;
	private Connection centerConnection;
	private Connection globalConnection;

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getCenterSection() {
		return centerSection;
	}

	public void setCenterSection(String centerSection) {
		this.centerSection = centerSection;
	}

	public String getGlobalSection() {
		return globalSection;
	}

	public void setGlobalSection(String globalSection) {
		this.globalSection = globalSection;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public Connection getCenterConnection() {
		return centerConnection;
	}

	public void setCenterConnection(Connection centerConnection) {
		this.centerConnection = centerConnection;
	}

	public Connection getGlobalConnection() {
		return globalConnection;
	}

	public void setGlobalConnection(Connection globalConnection) {
		this.globalConnection = globalConnection;
	}
}
