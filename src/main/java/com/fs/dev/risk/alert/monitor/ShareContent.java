/*
 * Holds one symbol with a decimal amount as an evaluation result and renders that pair as HTML,
 * JSON, plain text, XML or a two-element array. compareTo orders by symbol and then by amount, and
 * it can also compare against a bare BigDecimal. equals matches both fields exactly. The amount is
 * read through getBigDecimal and getComparable and replaced through setBigDecimal, so every
 * rendering shows the latest amount.
 */
package com.fs.dev.risk.alert.monitor;

import com.fs.bean.util.BeanFormat;

import java.math.BigDecimal;

public class ShareContent extends EvaluateContent implements Comparable {
	public String share	= null;
	public BigDecimal value = null;
	private BeanFormat format = new BeanFormat();

	public ShareContent () {
		
	}

	public ShareContent(String share,BigDecimal value) {
		this.share = share;
		this.value = value;
	}

	/**
	 * A null symbol sorts below a non-null one. When the symbols are equal, the amounts decide,
	 * with a null amount below a non-null one. For example, (A,5) against (A,7) gives -1, and
	 * (B,1) against (A,9) gives the positive result of String.compareTo.
	 */
	public int compareTo(Object object) {
		if(this == object) return 0;
		if(object instanceof ShareContent) {
			ShareContent ref = (ShareContent)object;
			if(this.share != null && ref.share != null) {
				int result = this.share.compareTo(ref.share); 
				if(result == 0) {
					if(this.value != null && ref.value != null) {
						return this.value.compareTo(ref.value);
					} else {
						if(this.value != null) {
							return 1;
						}
						return -1;
					}
				} else {
					return result;
				}
			} else {
				if(this.share != null) {
					return 1;
				}
				if(ref.share != null) {
					return -1;
				}
				if(this.value != null && ref.value != null) {
					return this.value.compareTo(ref.value);
				} else {
					if(this.value != null) {
						return 1;
					}
					return -1;
				}
			}
		} else if(object instanceof BigDecimal) {
			if(value != null) {
				return value.compareTo((BigDecimal)object);
			}
		}
		return -1;
	}

	public boolean equals(Object object) {
		if(this == object) return true;
		if(object instanceof ShareContent) {
			ShareContent ref = (ShareContent)object;
			boolean b1 = (share == null && ref.share == null) || (share != null && share.equals(ref.share));
			// BigDecimal.equals also checks scale, so 1.0 and 1.00 count as different here even
			// though compareTo returns 0 for them.
			boolean b2 = (value == null && ref.value == null) || (value != null && value.equals(ref.value));
			if(b1 && b2) {
				return true;
			}
		}
		return false;
	}

	public BigDecimal getBigDecimal() {
		return value;
	}
	public Comparable getComparable() {
		return value;
	}
	public String getIdentifier() {
		return "share";
	}
	/**
	 * The identifier argument is not consulted; the symbol is returned whatever key is asked for.
	 */
	public Object getResolver(String identifier) {
		return share;
	}
 
	public String[] getTitles() {
		return new String[] {"Symbol","Value"};
	} 
  
	public void setBigDecimal(BigDecimal value) {
		this.value = value;
	}

	public String toHTML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<pre>");
		buf.append(share);
		buf.append("\t\t");
		// A null amount prints as 0 instead of being passed to the formatter.
		buf.append(value==null?"0":format.formatDecimal(value, "#,##0.00"));
		buf.append("</pre>");
		return buf.toString();
	}
	
	public String toJSON() {
		// Null fields are appended as the text null inside the quotes; share ABC with value 12.5
		// gives ["ABC","12.5"].
		return new StringBuilder("[\"").append(share).append("\",\"").append(value).append("\"]").toString();
	}

	public String toString() {
		return new StringBuilder(super.toString()).append("{").append(share).append(",").append(value).append("}").toString();
	}
	public String toTEXT() {
		return new StringBuilder().append(this.share).append(",").append(this.value).toString();
	}
	public String toXML() {
		StringBuffer buf = new StringBuffer();
		buf.append(
				new StringBuilder().append("<share>").append(
						share == null ? "" : share).append("</share>").toString());
		// Null fields become empty elements here, unlike toTEXT and toJSON, which print null.
		buf.append(
				new StringBuilder().append("<value>").append(
						value == null ? "" : value).append("</value>").toString());
		return buf.toString();
	}
	@Override
	public Object[] getContents() {
		return new Object[] {share,value};
	}
}
