// Small stand-in for the missing FS framework class com.fs.dev.risk.RiskMonitor: the engine that
// loads the monitors, reads the alert expressions and evaluates each active one for the cards.
package com.fs.dev.risk;

import com.fs.bean.misc.Trace;
import com.fs.dev.parse.CardInterface;
import com.fs.dev.risk.bean.ExpressionBean;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RiskMonitor extends MonitorConcrete {
	/** The table of alert expressions: itemno, expression, active. */
	public static final String EXPRESSION_TABLE = "RMTALERT";

	public long starttime = System.currentTimeMillis();
	protected final List<MonitorTable> monitors = new ArrayList<>();
	protected final List<ExpressionBean> expressions = new ArrayList<>();
	private final List<ExpressThreading> threads = new ArrayList<>();
	private String directory;
	private Map properties = new HashMap();

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public boolean isForceNewConnection() {
		return false;
	}

	public void addMonitor(MonitorTable monitor) {
		monitors.add(monitor);
	}

	public Map getProperties() {
		return properties;
	}

	/** Adds the monitors of this program. */
	public void loading(URL url) throws Exception {
	}

	/** Hands this engine's connections to a monitor. */
	public void assignedConnection(MonitorConcrete monitor) throws Exception {
		monitor.setConnection(getConnection());
		monitor.setCenterConnection(getCenterConnection());
		monitor.setGlobalConnection(getGlobalConnection());
	}

	public void checking() throws Exception {
	}

	protected ExpressionBean fetchExpression(ResultSet rs) throws Exception {
		ExpressionBean bean = new ExpressionBean();
		bean.setItem(rs.getInt("itemno"));
		bean.setExpression(rs.getString("expression"));
		bean.setActive("1".equals(rs.getString("active")));
		return bean;
	}

	protected ExpressThreading createExpressThreading(ExpressionBean bean, Collection<CardInterface> cards) {
		return new ExpressThreading(this, bean, cards);
	}

	/** Registers a monitor that is already set up and works with its connections, sections and properties. */
	public void obtain(MonitorTable monitor) {
		addMonitor(monitor);
		setSection(monitor.getSection());
		setCenterSection(monitor.getCenterSection());
		setGlobalSection(monitor.getGlobalSection());
		setConnection(monitor.getConnection());
		setCenterConnection(monitor.getCenterConnection());
		setGlobalConnection(monitor.getGlobalConnection());
		if (monitor.getProperties() != null) properties = monitor.getProperties();
	}

	/** Reads the alert expressions. */
	public void reading() throws Exception {
		expressions.clear();
		try (Statement statement = getConnection().createStatement();
				ResultSet rs = statement.executeQuery("select * from " + EXPRESSION_TABLE + " order by itemno")) {
			while (rs.next()) {
				ExpressionBean bean = fetchExpression(rs);
				if (bean != null) expressions.add(bean);
			}
		}
	}

	/** Collects every monitor, so that each function has its Structure. */
	public void building() throws Exception {
		for (MonitorTable monitor : monitors) {
			monitor.collect(monitor.getConnection(), monitor.getCenterConnection(), monitor.getGlobalConnection(), null);
		}
	}

	/** Closes the connections once every expression thread has finished. */
	public synchronized void clean() {
		for (ExpressThreading thread : threads) {
			if (!thread.isFinished()) return;
		}
		for (Connection connection : new Connection[] {getConnection(), getCenterConnection(), getGlobalConnection()}) {
			try {
				if (connection != null) connection.close();
			} catch (Exception ex) {
				Trace.error(this, ex);
			}
		}
	}

	public void runApplication(String[] args) throws Exception {
		String url = null, driver = null, user = null, password = null;
		List<CardInterface> cards = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			String para = args[i];
			String value = i + 1 < args.length ? args[i + 1] : null;
			if (value == null) continue;
			if (para.equalsIgnoreCase("-url")) url = value;
			else if (para.equalsIgnoreCase("-d")) driver = value;
			else if (para.equalsIgnoreCase("-u")) user = value;
			else if (para.equalsIgnoreCase("-p")) password = value;
			else if (para.equalsIgnoreCase("-ms")) setSection(value);
			else if (para.equalsIgnoreCase("-cs")) setCenterSection(value);
			else if (para.equalsIgnoreCase("-gs")) setGlobalSection(value);
			else if (para.equalsIgnoreCase("-dir")) setDirectory(value);
			else if (para.equalsIgnoreCase("-pp") && value.indexOf('=') > 0) {
				properties.put(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
			} else if (para.equalsIgnoreCase("-cid")) {
				for (String card : value.split(",")) cards.add(new RiskPerson(card.trim()));
			}
		}
		Connection main = getSection() != null ? MonitorTable.getNewConnection(getSection()) : MonitorTable.connect(url, driver, user, password);
		if (main == null) {
			Trace.info(this, "Connection is undefined");
			return;
		}
		setConnection(main);
		setCenterConnection(getCenterSection() != null ? MonitorTable.getNewConnection(getCenterSection()) : main);
		setGlobalConnection(getGlobalSection() != null ? MonitorTable.getNewConnection(getGlobalSection()) : main);
		starttime = System.currentTimeMillis();
		loading(directory == null ? null : new File(directory).toURI().toURL());
		for (MonitorTable monitor : monitors) {
			assignedConnection(monitor);
			monitor.setProperties(properties);
		}
		checking();
		reading();
		building();
		for (ExpressionBean bean : expressions) {
			if (!bean.isActive()) continue;
			ExpressThreading thread = createExpressThreading(bean, cards);
			threads.add(thread);
			thread.start();
		}
		for (ExpressThreading thread : threads) thread.join();
	}
}
