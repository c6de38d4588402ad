package com.fs.dev.risk.alert.monitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The test database that scripts/setup-db.sh prepares, and the program's output. */
final class Database {
	/**
	 * System properties override these defaults.
	 */
	static final String URL = System.getProperty("db.url", "jdbc:mariadb://localhost:3306/riskalert");
	static final String USER = System.getProperty("db.user", "risk");
	static final String PASSWORD = System.getProperty("db.password", "risk");

	interface Job {
		void run() throws Exception;
	}

	static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL, USER, PASSWORD);
	}

	static void run(String... statements) throws SQLException {
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			// Statements run in order on one connection. The first failure throws and the rest are
			// not run.
			for (String sql : statements) statement.execute(sql);
		}
	}

	/** Runs the statements of a script in the test resources, separated by ';'. */
	static void load(String resource) throws Exception {
		try (InputStream in = Database.class.getResourceAsStream("/" + resource)) {
			// Every ';' splits, including one inside a quoted value. The blank piece after the
			// last ';' is skipped. A missing resource gives a null stream.
			run(Arrays.stream(new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")).filter(sql -> !sql.isBlank()).toArray(String[]::new));
		}
	}

	/** The command-line options that connect to the test database, followed by more. */
	static String[] args(String... more) {
		List<String> args = new ArrayList<>(List.of("-url", URL, "-u", USER, "-p", PASSWORD));
		args.addAll(List.of(more));
		return args.toArray(new String[0]);
	}

	/** What the job prints on standard output and standard error. */
	static String output(Job job) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// A single buffer keeps standard output and standard error interleaved in the order they
		// were printed.
		PrintStream both = new PrintStream(buffer, true);
		System.setOut(both);
		System.setErr(both);
		try {
			job.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString();
	}

	/** The job's output without package names and hash codes. */
	static String plain(Job job) throws Exception {
		// "com.fs.dev.risk.alert.monitor.MonitorException" becomes "MonitorException", and
		// "Object@1a2b" becomes "Object".
		return output(job).replaceAll("com\\.fs\\.dev\\.risk\\.alert\\.monitor\\.|@[0-9a-f]+", "");
	}
}
