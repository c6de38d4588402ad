// Small stand-in for the missing FS framework class com.fs.dev.parse.Reference.
package com.fs.dev.parse;

public class Reference implements ReferenceInterface {
	private final Long reference;
	private final String relation;
	private final Object variant;
	private final String symbol;

	public Reference(Long reference, String relation, Object variant) {
		this(reference, relation, variant, null);
	}

	public Reference(Long reference, String relation, Object variant, String symbol) {
		this.reference = reference;
		this.relation = relation;
		this.variant = variant;
		this.symbol = symbol;
	}

	public Long getReference() {
		return reference;
	}

	public String getRelation() {
		return relation;
	}

	public Object getVariant() {
		return variant;
	}

	public String toString() {
		return relation + (symbol == null ? "" : "/" + symbol) + "=" + variant;
	}
}
