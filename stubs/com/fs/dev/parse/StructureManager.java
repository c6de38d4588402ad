// Small stand-in for the missing FS framework class com.fs.dev.parse.StructureManager.
package com.fs.dev.parse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StructureManager {
	private static final Map<String, Structure> structures = new ConcurrentHashMap<>();

	public static Structure get(String name) {
		return name == null ? null : structures.get(name.toUpperCase());
	}

	public static void register(Structure structure) {
		structures.put(structure.getName().toUpperCase(), structure);
	}
}
