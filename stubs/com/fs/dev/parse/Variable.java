// Small stand-in for the missing FS framework class com.fs.dev.parse.Variable.
package com.fs.dev.parse;

public class Variable extends Term {
	private final String name;

	public Variable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	void bind(Object value) {
		object = value;
	}

	/** The bound value once bound, the name before. */
	public String toString() {
		return object == null ? name : object.toString();
	}
}
