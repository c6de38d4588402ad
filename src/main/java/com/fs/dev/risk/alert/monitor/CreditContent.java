/*
 * Pairs an account with a decimal value and supplies the ordering, equality and the HTML, XML,
 * TEXT and JSON forms that EvaluateContent requires. The value is both the comparable and the
 * number that the inherited arithmetic rewrites through setBigDecimal. The account serves as the
 * resolver for every identifier.
 */
package com.fs.dev.risk.alert.monitor;

import com.fs.bean.util.BeanFormat;

import java.math.BigDecimal;

/** A value of an account, such as its credit limit or its loan. */
public class CreditContent extends EvaluateContent implements Comparable {
	public String account = null;
	public BigDecimal value = null;
	/**
	 * Used only by toHTML for number formatting, and shared with any clone because clone copies
	 * fields shallowly.
	 */
	private BeanFormat format = new BeanFormat();

	public CreditContent(String account, BigDecimal value) {
		this.account = account;
		this.value = value;
	}

	/**
	 * Orders by account first, with a null account before any non-null one, and then by value.
	 * Against a bare BigDecimal only the value is compared, and a null value or any other argument
	 * type gives -1.
	 */
	public int compareTo(Object object) {
		if (this == object) return 0;
		if (object instanceof CreditContent) {
			CreditContent ref = (CreditContent) object;
			if (account == null || ref.account == null) {
				if (account != null) return 1;
				if (ref.account != null) return -1;
			} else if (account.compareTo(ref.account) != 0) {
				return account.compareTo(ref.account);
			}
			if (value != null && ref.value != null) return value.compareTo(ref.value);
			// Reached when at least one value is null: a non-null value ranks higher, otherwise
			// the result is -1.
			return value != null ? 1 : -1;
		} else if (object instanceof BigDecimal) {
			if (value != null) return value.compareTo((BigDecimal) object);
		}
		return -1;
	}

	public boolean equals(Object object) {
		if (this == object) return true;
		if (object instanceof CreditContent) {
			CreditContent ref = (CreditContent) object;
			boolean b1 = (account == null && ref.account == null) || (account != null && account.equals(ref.account));
			boolean b2 = (value == null && ref.value == null) || (value != null && value.equals(ref.value));
			return b1 && b2;
		}
		return false;
	}

	public BigDecimal getBigDecimal() {
		return value;
	}

	public Comparable getComparable() {
		return value;
	}

	public Object[] getContents() {
		return new Object[] {account, value};
	}

	public String getIdentifier() {
		return "account";
	}

	/**
	 * The identifier is ignored and the account is returned.
	 */
	public Object getResolver(String identifier) {
		return account;
	}

	public String[] getTitles() {
		return new String[] {"Account", "Value"};
	}

	public void setBigDecimal(BigDecimal value) {
		this.value = value;
	}

	public String toHTML() {
		// A null value is shown as 0. Account and value are separated by two tabs, the same
		// separator serializeToTitles puts between the titles.
		return "<pre>" + account + "\t\t" + (value == null ? "0" : format.formatDecimal(value, "#,##0.00")) + "</pre>";
	}

	public String toJSON() {
		// Nulls are written as the text null inside the quotes, so account A1 with value 5 gives
		// ["A1","5"] and a missing value gives "null".
		return "[\"" + account + "\",\"" + value + "\"]";
	}

	public String toString() {
		return super.toString() + "{" + account + "," + value + "}";
	}

	public String toTEXT() {
		return account + "," + value;
	}

	public String toXML() {
		// Null fields become empty elements rather than the word null.
		return "<account>" + (account == null ? "" : account) + "</account>" + "<value>" + (value == null ? "" : value) + "</value>";
	}
}
