package com.fs.dev.risk.alert.monitor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** The test database that scripts/setup-db.sh prepares, and the program's output. */
final class Database {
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
			for (String sql : statements) statement.execute(sql);
		}
	}

	/** The command-line options that connect to the test database, followed by more. */
	static String[] args(String... more) {
		List<String> args = new ArrayList<>(List.of("-url", URL, "-u", USER, "-p", PASSWORD));
		args.addAll(List.of(more));
		return args.toArray(new String[0]);
	}

	/** What the job prints on standard output. */
	static String output(Job job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}
}
