// Small stand-in for the missing FS framework class com.fs.dev.parse.Function.
package com.fs.dev.parse;

public class Function {
	private final String name;

	public Function(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
