// Small stand-in for the missing FS framework class com.fs.bean.util.BeanUtility.
package com.fs.bean.util;

import java.math.BigDecimal;

public class BeanUtility {
	/** The number in the text, 0 for null or blank. */
	public BigDecimal parseBigDecimal(String text) {
		if (text == null || text.trim().isEmpty()) return BigDecimal.ZERO;
		return new BigDecimal(text.trim());
	}
}
