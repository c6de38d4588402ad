// Small stand-in for the missing FS framework class com.fs.dev.risk.ExpressThreading:
// evaluates one alert expression for each card.
package com.fs.dev.risk;

import com.fs.bean.misc.Trace;
import com.fs.dev.parse.CardInterface;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.Operator;
import com.fs.dev.risk.bean.ExpressionBean;
import com.fs.dev.risk.monitor.MonitorException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressThreading extends Thread {
	private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?|[A-Za-z_][A-Za-z0-9_]*|>=|<=|<>|[-+*/()<>=,])");
	private static final List<List<String>> LEVELS = List.of(List.of("or"), List.of("and"),
			List.of(">", ">=", "<", "<=", "=", "<>"), List.of("+", "-"), List.of("*", "/"));

	protected RiskMonitor monitor;
	private final ExpressionBean bean;
	private final Collection<CardInterface> cards;
	private boolean error;
	private boolean finished;
	private List<String> tokens;
	private int position;

	public ExpressThreading(RiskMonitor monitor, ExpressionBean bean, Collection<CardInterface> cards) {
		super("Expression#" + bean.getItem());
		this.monitor = monitor;
		this.bean = bean;
		this.cards = cards;
	}

	public void run() {
		try {
			execute();
		} catch (Exception ex) {
			setError(true);
			Trace.error(this, ex);
		}
		setFinished(true);
	}

	/** Evaluates the expression once for each card and logs its result and references. */
	public void execute() throws Exception {
		for (CardInterface card : cards) {
			RiskPerson person = new RiskPerson(card.getCard());
			Map transientVar = new HashMap();
			transientVar.put("card", card.getCard());
			transientVar.put("person", person);
			transientVar.put("expression", bean);
			transientVar.put("itemno", bean.getItem());
			transientVar.put("properties", monitor.getProperties());
			transientVar.put("RiskMonitor", monitor);
			Object result = evaluate(bean.getExpression(), transientVar);
			Trace.info(this, "#" + bean.getItem() + " " + bean.getExpression() + " card=" + card.getCard() + " result=" + result);
			Trace.info(this, "#" + bean.getItem() + " card=" + card.getCard() + " references=" + person.getReferences());
		}
	}

	private Object evaluate(String expression, Map transientVar) throws Exception {
		tokens = new ArrayList<>();
		Matcher matcher = TOKEN.matcher(expression);
		int end = 0;
		while (matcher.find() && matcher.start() == end) {
			tokens.add(matcher.group(1));
			end = matcher.end();
		}
		if (!expression.substring(end).isBlank()) throw new MonitorException("Syntax error at '" + expression.substring(end).trim() + "' in " + expression);
		position = 0;
		Object result = level(0, transientVar);
		if (position < tokens.size()) throw new MonitorException("Syntax error at '" + tokens.get(position) + "' in " + expression);
		return result;
	}

	private Object level(int level, Map transientVar) throws Exception {
		if (level == LEVELS.size()) return primary(transientVar);
		Object left = level(level + 1, transientVar);
		while (position < tokens.size() && LEVELS.get(level).contains(tokens.get(position).toLowerCase())) {
			String operator = tokens.get(position++).toLowerCase();
			left = operate(operator, left, level(level + 1, transientVar));
		}
		return left;
	}

	private Object primary(Map transientVar) throws Exception {
		String token = next();
		if (token.equals("(")) {
			Object value = level(0, transientVar);
			expect(")");
			return value;
		}
		if (Character.isDigit(token.charAt(0))) return new BigDecimal(token);
		if (!Character.isLetter(token.charAt(0)) && token.charAt(0) != '_') throw new MonitorException("Syntax error at '" + token + "'");
		expect("(");
		Map<Integer, Object> args = new LinkedHashMap<>();
		if (!accept(")")) {
			do {
				args.put(args.size(), level(0, transientVar));
			} while (accept(","));
			expect(")");
		}
		return call(token, args, transientVar);
	}

	private Object call(String name, Map args, Map transientVar) throws Exception {
		for (MonitorTable table : monitor.monitors) {
			for (String function : table.getFunctions()) {
				if (function.equalsIgnoreCase(name)) return table.evaluate(new Function(function), args, transientVar);
			}
		}
		throw new MonitorException(name + " function not found");
	}

	private String next() throws MonitorException {
		if (position >= tokens.size()) throw new MonitorException("Unexpected end of expression " + bean.getExpression());
		return tokens.get(position++);
	}

	private boolean accept(String token) {
		if (position >= tokens.size() || !tokens.get(position).equals(token)) return false;
		position++;
		return true;
	}

	private void expect(String token) throws MonitorException {
		String found = next();
		if (!found.equals(token)) throw new MonitorException("'" + token + "' expected instead of '" + found + "'");
	}

	/** A null operand (a function that skipped the card) makes the result null. */
	private static Object operate(String operator, Object left, Object right) {
		if (left == null || right == null) return null;
		if (left instanceof Operator) {
			Operator operand = (Operator) left;
			switch (operator) {
				case "+": return operand.add(right);
				case "-": return operand.subtract(right);
				case "*": return operand.multiply(right);
				case "/": return operand.divide(right);
				case "and": return operand.and(right);
				case "or": return operand.or(right);
				case "=": return operand.equal(right);
				case "<>": return operand.notEqual(right);
				case ">": return operand.greaterThan(right);
				case ">=": return operand.greaterOrEqual(right);
				case "<": return operand.lesserThan(right);
				default: return operand.lesserOrEqual(right);
			}
		}
		if (operator.equals("and")) return (Boolean) left && (Boolean) right;
		if (operator.equals("or")) return (Boolean) left || (Boolean) right;
		if (!(left instanceof Number && right instanceof Number)) {
			if (operator.equals("=")) return left.equals(right);
			if (operator.equals("<>")) return !left.equals(right);
		}
		BigDecimal a = new BigDecimal(left.toString());
		BigDecimal b = new BigDecimal(right.toString());
		switch (operator) {
			case "+": return a.add(b);
			case "-": return a.subtract(b);
			case "*": return a.multiply(b);
			case "/": return a.divide(b, MathContext.DECIMAL64);
			case "=": return a.compareTo(b) == 0;
			case "<>": return a.compareTo(b) != 0;
			case ">": return a.compareTo(b) > 0;
			case ">=": return a.compareTo(b) >= 0;
			case "<": return a.compareTo(b) < 0;
			default: return a.compareTo(b) <= 0;
		}
	}

	public boolean isCancel() {
		return isInterrupted();
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public ExpressionBean getBean() {
		return bean;
	}

	/** Clears the error state so the expression may be evaluated again. */
	public void reset() {
		error = false;
	}
}
