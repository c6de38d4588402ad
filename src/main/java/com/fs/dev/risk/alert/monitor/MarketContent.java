/*
 * Holds one account's market value in one share so an alert evaluation can compare, match and
 * print it. Records order and match on the joined key account-share, and mktval is the number that
 * getBigDecimal, getComparable and setBigDecimal hand to the parent type. Because isCombined
 * returns true, a partner set matches on this record's own identifier. The to* methods render the
 * same three fields as HTML, JSON, text or XML.
 */
package com.fs.dev.risk.alert.monitor;

import com.fs.bean.util.BeanFormat;

import java.math.BigDecimal;

public class MarketContent extends EvaluateContent implements Comparable {
	public String     account=null;
	public String     share  =null;
	public BigDecimal mktval =null;
	private BeanFormat format;

	public MarketContent() {
		format = new BeanFormat();
	}

	public MarketContent(String account, String share, BigDecimal mktval) {
		format = new BeanFormat();
		this.account = account;
		this.share = share;
		this.mktval = mktval;
	}

	/**
	 * Orders first by the string account-share, where a null field becomes the text null, so
	 * account A1 with no share gives A1-null. Ties fall to mktval: if only one side has a value,
	 * that side sorts higher, and if both are null the result is -1. A BigDecimal argument is
	 * compared with mktval directly; a null mktval or any other argument type gives -1.
	 */
	public int compareTo(Object object) {
		if (this == object)
			return 0;
		if (object instanceof MarketContent) {
			MarketContent ref = (MarketContent) object;
			String k1 = account + "-" + share;
			String k2 = ref.account + "-" + ref.share;
			int result = k1.compareTo(k2);
			if (result == 0) {
				if (mktval == null || ref.mktval == null) {
					if (mktval != null)
						return 1;
					else
						return -1;
				} else {
					return mktval.compareTo(ref.mktval);
				}
			} else
				return result;
		} else if (object instanceof BigDecimal) {
			if (mktval != null)
				return mktval.compareTo((BigDecimal) object);
			else
				return -1;
		} else {
			return -1;
		}
	}

	/**
	 * All three fields must match, with two nulls counting as a match, so records with the same
	 * key but different values are not equal.
	 */
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object instanceof MarketContent) {
			MarketContent ref = (MarketContent) object;
			boolean b1 = ((share == null && ref.share == null) || (share != null && share
					.equals(ref.share)));
			boolean b2 = ((account == null && ref.account == null) || (account != null && account
					.equals(ref.account)));
			boolean b3 = ((mktval == null && ref.mktval == null) || (mktval != null && mktval
					.equals(ref.mktval)));
			if (b1 && b2 && b3)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	public BigDecimal getBigDecimal() {
		return mktval;
	}

	public Comparable getComparable() {
		return mktval;
	}

	public Object[] getContents() {
		return (new Object[] { account, share, mktval });
	}

	public String getIdentifier() {
		return "account-share";
	}

	/**
	 * Any identifier other than account or share, including null, resolves to the joined key, for
	 * example A1-PTT.
	 */
	public Object getResolver(String identifier) {
		if ("account".equals(identifier))
			return account;
		if ("share".equals(identifier))
			return share;
		if ("account-share".equals(identifier))
			return account + "-" + share;
		else
			return account + "-" + share;
	}

	public String[] getTitles() {
		return (new String[] { "Account", "Symbol", "Value" });
	}

	public boolean isCombined() {
		return true;
	}

	public void setBigDecimal(BigDecimal value) {
		mktval = value;
	}

	/**
	 * A null mktval prints as 0 here, not as null.
	 */
	public String toHTML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<pre>");
		buf.append(account);
		buf.append("\t\t");
		buf.append(share);
		buf.append("\t\t");
		buf.append(mktval == null ? "0" : format.formatDecimal(mktval,
				"#,##0.00"));
		buf.append("</pre>");
		return buf.toString();
	}

	public String toJSON() {
		// Null fields are written as the quoted text null, for example ["A1","null","null"].
		return "[\"" + account + "\",\"" + share + "\",\"" + mktval + "\"]";
	}

	public String toString() {
		return super.toString() + "{" + account + "," + share + "," + mktval
				+ "}";
	}

	public String toTEXT() {
		return account + "," + share + "," + mktval;
	}

	public String toXML() {
		StringBuffer buf = new StringBuffer();
		// Null fields become empty elements here, while toTEXT prints null.
		buf.append("<account>" + (account == null ? "" : account) + "</account>");
		buf.append("<share>" + (share == null ? "" : share) + "</share>");
		buf.append("<mktval>" + (mktval == null ? "" : mktval + "") + "</mktval>");
		return buf.toString();
	}
}
