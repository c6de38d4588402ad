/*
 * Defines one result value that the expression operators combine. Subclasses expose a BigDecimal
 * through the getBigDecimal and setBigDecimal pair, and the arithmetic methods here update that
 * value in place through the pair. Output form is chosen by ContentType in serialize, and
 * serializeToTitles gives the matching header row.
 */
package com.fs.dev.risk.alert.monitor;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * One result of a function (for a share, a sector, an account ...) that MultipleContent carries
 * through the expression operators.
 */
public abstract class EvaluateContent implements Cloneable, Comparable {

	/** Whether the content is keyed by more than one identifier (so the other side's key is used). */
	public boolean isCombined() {
		// Default for content keyed by a single identifier.
		return false;
	}

	public abstract String getIdentifier();

	public abstract Object getResolver(String identifier);

	public abstract Comparable getComparable();

	public abstract BigDecimal getBigDecimal();

	public abstract void setBigDecimal(BigDecimal value);

	public abstract int compareTo(Object object);

	public abstract String[] getTitles();

	public abstract Object[] getContents();

	public abstract String toHTML();

	public abstract String toXML();

	public abstract String toTEXT();

	public abstract String toJSON();

	/**
	 * Each arithmetic operation does nothing when the current value or the argument is null, so a
	 * missing value stays missing.
	 */
	public void add(Number number) {
		if (getBigDecimal() != null && number != null) setBigDecimal(getBigDecimal().add(toBigDecimal(number)));
	}

	public void subtract(Number number) {
		if (getBigDecimal() != null && number != null) setBigDecimal(getBigDecimal().subtract(toBigDecimal(number)));
	}

	public void multiply(Number number) {
		if (getBigDecimal() != null && number != null) setBigDecimal(getBigDecimal().multiply(toBigDecimal(number)));
	}

	public void divide(Number number) {
		// DECIMAL64 rounds to 16 significant digits, so 1 divided by 3 gives 0.3333333333333333
		// instead of throwing for a non-terminating quotient. Dividing by zero still throws
		// ArithmeticException.
		if (getBigDecimal() != null && number != null) setBigDecimal(getBigDecimal().divide(toBigDecimal(number), MathContext.DECIMAL64));
	}

	private static BigDecimal toBigDecimal(Number number) {
		// Other Number types go through toString, so a Double 0.1 becomes exactly 0.1 rather than
		// its binary expansion.
		return number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
	}

	public Object clone() {
		try {
			// A shallow copy, so a clone shares its field objects with its source.
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public String serialize(ContentType type) {
		switch (type) {
		case HTML:
			return toHTML();
		case XML:
			return toXML();
		case TEXT:
			return toTEXT();
		case JSON:
			return toJSON();
		// STRING falls back to toString.
		default:
			return toString();
		}
	}

	public String serializeToTitles() {
		// For titles Account and Value this gives Account, two tabs, then Value.
		return String.join("\t\t", getTitles());
	}
}
