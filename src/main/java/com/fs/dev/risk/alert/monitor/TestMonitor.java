/*
 * Test entry point for the risk monitor. On loading it registers a TestFunction and a
 * MultiplexMonitor, and it runs each expression on a TestThreading.
 */
package com.fs.dev.risk.alert.monitor;

import com.fs.dev.parse.CardInterface;
import com.fs.dev.risk.ExpressThreading;
import com.fs.dev.risk.MonitorConcrete;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.bean.ExpressionBean;

import java.net.URL;
import java.sql.ResultSet;
import java.util.Collection;

public class TestMonitor extends RiskMonitor {
	public static void main(String []args) {
		try {
			TestMonitor monitor = new TestMonitor();
			// Trace output goes under c:\trace before the application starts; any startup
			// exception is only printed.
			monitor.setDirectory("c:\\trace");
			monitor.runApplication(args);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void assignedConnection(MonitorConcrete monitor) throws Exception {
		if(monitor==null) return;
		monitor.setSection(getSection());
		monitor.setCenterSection(getCenterSection());
		monitor.setGlobalSection(getGlobalSection());
		// When new connections are forced, only the section settings are copied and the three
		// connections are not handed over.
		if(!isForceNewConnection()) {
			monitor.setConnection(getConnection());
			monitor.setCenterConnection(getCenterConnection());
			monitor.setGlobalConnection(getGlobalConnection());
		}
	}

	public void checking() throws Exception {
	}
	
	protected ExpressionBean fetchExpression(ResultSet rs) throws Exception {
		if(rs == null) return null;
		ExpressionBean bean = super.fetchExpression(rs);
		// An expression counts as active only when its active column holds exactly the string 1;
		// null or any other value leaves it inactive.
		bean.setActive("1".equals(rs.getString("active")));
		return bean;
	}

	public void loading(URL url) throws Exception {
		addMonitor(new TestFunction());
		addMonitor(new MultiplexMonitor());
	}
	
	protected ExpressThreading createExpressThreading(ExpressionBean bean,Collection<CardInterface> cards) {
		return new TestThreading(this,bean,cards);
	}
}
