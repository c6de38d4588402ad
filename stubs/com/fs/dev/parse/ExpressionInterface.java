// Small stand-in for the missing FS framework interface com.fs.dev.parse.ExpressionInterface.
package com.fs.dev.parse;

import java.util.Map;

public interface ExpressionInterface {
	/** The filter that this expression gives the function, or null. */
	Map getFilter(String function);

	int getItem();
}
