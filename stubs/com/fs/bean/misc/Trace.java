// Small stand-in for the missing FS framework class com.fs.bean.misc.Trace.
package com.fs.bean.misc;

public class Trace {
	public static void info(String message) {
		System.out.println("[INFO] " + message);
	}

	public static void info(Object source, String message) {
		System.out.println("[INFO] " + name(source) + " : " + message);
	}

	public static void debug(Object source, String message) {
		System.out.println("[DEBUG] " + name(source) + " : " + message);
	}

	public static void error(Object source, Throwable error) {
		System.err.println("[ERROR] " + name(source) + " : " + error);
	}

	private static String name(Object source) {
		return source == null ? "" : source.getClass().getSimpleName();
	}
}
