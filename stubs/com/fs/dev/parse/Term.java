// Small stand-in for the missing FS framework class com.fs.dev.parse.Term.
package com.fs.dev.parse;

public abstract class Term {
	protected Object object;

	public Object getObject() {
		return object;
	}
}
