// Small stand-in for the missing FS framework class com.fs.bean.util.BeanFormat.
package com.fs.bean.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class BeanFormat {
	public String formatDecimal(BigDecimal value, String pattern) {
		return new DecimalFormat(pattern).format(value);
	}
}
