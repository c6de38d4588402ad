// Small stand-in for the missing FS framework class com.fs.dev.parse.Structure.
package com.fs.dev.parse;

import java.util.Map;

public class Structure {
	private final String name;

	public Structure(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Binds each variable to the argument of its name, else to the argument at its position (key 0, 1, ...). */
	public void unify(Map args, Term[] vars) {
		for (int i = 0; i < vars.length; i++) {
			Variable var = (Variable) vars[i];
			Object value = args.get(var.getName());
			var.bind(value != null ? value : args.get(i));
		}
	}
}
