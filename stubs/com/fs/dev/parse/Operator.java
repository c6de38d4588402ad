// Small stand-in for the missing FS framework class com.fs.dev.parse.Operator:
// an operand that carries out the expression operators itself.
package com.fs.dev.parse;

public abstract class Operator implements Cloneable {
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public abstract Object add(Object operand);

	public abstract Object subtract(Object operand);

	public abstract Object multiply(Object operand);

	public abstract Object divide(Object operand);

	public abstract Object and(Object operand);

	public abstract Object or(Object operand);

	public abstract Object equal(Object operand);

	public abstract Object notEqual(Object operand);

	public abstract Object greaterThan(Object operand);

	public abstract Object greaterOrEqual(Object operand);

	public abstract Object lesserThan(Object operand);

	public abstract Object lesserOrEqual(Object operand);
}
