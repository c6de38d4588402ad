// Small stand-in for the missing FS framework class com.fs.dev.risk.bean.ExpressionBean:
// one alert expression as stored in the expression table.
package com.fs.dev.risk.bean;

import com.fs.dev.parse.ExpressionInterface;

import java.util.Map;

public class ExpressionBean implements ExpressionInterface {
	private int item;
	private String expression;
	private boolean active;

	public int getItem() {
		return item;
	}

	public void setItem(int item) {
		this.item = item;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** The bean carries no filter of its own: the functions read theirs from the filter table. */
	public Map getFilter(String function) {
		return null;
	}

	public String toString() {
		return "#" + item + " " + expression;
	}
}
