/*
 * Keeps a list of evaluation records and applies each expression operator to the whole list at
 * once, mostly changing the list in place and returning itself. With a number operand, the
 * arithmetic methods change every record, and the comparison methods keep only records whose
 * comparable value passes, returning Boolean.FALSE when none remain. With another MultipleContent
 * operand, records are paired by a resolved key, and the method either combines their values or
 * keeps the left records that pass against some partner. The serialize methods render the
 * remaining records as HTML, XML, text, JSON or plain strings.
 */
package com.fs.dev.risk.alert.monitor;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanFormat;
import com.fs.dev.parse.Operator;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class MultipleContent<T extends EvaluateContent> extends Operator {
	protected BeanFormat format;
	/**
	 * Methods recreate this Vector when it is null; addAll, addElement and the serialize methods
	 * lock it while using it, and the operator methods do not.
	 */
	protected List<T>          lists;

	public MultipleContent() {
		format = new BeanFormat();
		lists = new Vector<T>();
	}

	/**
	 * With another set, each pair whose keys match adds the right record's BigDecimal into the
	 * left record, so a left record matching two right records receives both values. The key is
	 * the left record's identifier when the right record is combined, and the right record's
	 * otherwise; for two MarketContent sets, A1-PTT pairs only with A1-PTT. Pairs with a null key
	 * or a null comparable on either side are skipped. A Number is added to every record.
	 */
	public Object add(Object operand) {
		if (operand == null)
			return this;
		if (lists == null)
			lists = new Vector<T>();
		if (operand instanceof MultipleContent) {
			MultipleContent<EvaluateContent> ms = (MultipleContent) operand;
			for (EvaluateContent e : lists) {
				if (e == null)
					continue;
				for (EvaluateContent o : ms.lists) {
					if (o == null)
						continue;
					String key = o.isCombined() ? e.getIdentifier() : o
							.getIdentifier();
					Object resolver = e.getResolver(key);
					if (resolver == null
							|| !resolver.equals(o.getResolver(key))
							|| e.getComparable() == null
							|| o.getComparable() == null)
						continue;
					Trace.info(e.getResolver(key) + " (+) : [" + e.getComparable() + " + "
							+ o.getComparable() + "]");
					e.add(o.getBigDecimal());
				}
			}
			return this;
		}
		if (operand instanceof Number) {
			Number n = (Number) operand;
			for (T e : lists) {
				if (e == null)
					continue;
				e.add(n);
			}
			return this;
		} else {
			return this;
		}
	}

	public void addAll(Collection<T> collection) {
		if (collection == null)
			return;
		if (lists == null)
			lists = new Vector<T>();
		synchronized (lists) {
			lists.addAll(collection);
		}
	}

	public void addElement(T object) {
		if (object == null)
			return;
		if (lists == null)
			lists = new Vector<T>();
		synchronized (lists) {
			lists.add(object);
		}
	}

	/**
	 * A set operand keeps only the records equal to one in that set, using the records' equals. A
	 * Boolean operand keeps the non-null records when its text is true in any case, and otherwise
	 * empties the list and returns Boolean.FALSE.
	 */
	public Object and(Object operand) {
		if (operand == null)
			return this;
		if (lists == null)
			lists = new Vector<T>();
		if (operand instanceof MultipleContent) {
			MultipleContent ms = (MultipleContent) operand;
			if (ms.lists == null)
				return this;
			lists.retainAll(ms.lists);
			return this;
		}
		if (operand instanceof Boolean) {
			List<T> temp = new Vector<T>();
			for (T e : lists) {
				if (e != null && operand.toString().equalsIgnoreCase("true")) {
					temp.add(e);
				}
			}
			// Contents are replaced in place instead of reassigning lists, so the list returned by
			// getList reflects the filtered result.
			lists.clear();
			lists.addAll(temp);
			temp.clear();
			temp = null;
			if (lists.size() <= 0)
				return Boolean.FALSE;
			return this;
		} else {
			return this;
		}
	}

	/**
	 * Gives the copy its own list of cloned records, so filtering the copy leaves this list alone;
	 * null entries are not copied.
	 */
	public Object clone() {
		MultipleContent copy = (MultipleContent) super.clone();
		if (lists == null)
			return copy;
		copy.lists = new Vector<T>();
		Iterator<T> it = lists.iterator();
		while (it.hasNext()) {
			T e = it.next();
			if (e != null) {
				copy.lists.add((T)e.clone());
			}
		}
		return copy;
	}

	public Object divide(Object operand) {
		if (operand == null)
			return this;
		if (lists == null)
			lists = new Vector<T>();
		if (operand instanceof Number) {
			Number n = (Number) operand;
			for (T e : lists) {
				if (e == null)
					continue;
				e.divide(n);
			}
			return this;
		} else {
			return this;
		}
	}

	/**
	 * A Number operand keeps records whose comparable equals it, and returns Boolean.FALSE when
	 * none remain. A set operand keeps a left record once if some key-matched partner has an equal
	 * comparable, and the break stops it from being added twice. Unlike the Number case, an empty
	 * result here still returns this.
	 */
	public Object equal(Object operand) {
		if (operand == null)
			return this;
		if (lists == null)
			lists = new Vector<T>();
		if (operand instanceof Number) {
			List<T> temp = new Vector<T>();
			for (T e : lists) {
				if (e != null && e.getComparable() != null
						&& e.getComparable().compareTo(operand) == 0) {
					temp.add(e);
				}
			}
			lists.clear();
			lists.addAll(temp);
			temp.clear();
			temp = null;
			if (lists.size() <= 0)
				return Boolean.FALSE;
			return this;
		}
		if (operand instanceof MultipleContent) {
			MultipleContent<EvaluateContent> ms = (MultipleContent) operand;
			if (ms.lists == null)
				return this;
			List<T> temp = new Vector<T>();
			for (EvaluateContent e : lists) {
				if (e == null)
					continue;
				for (EvaluateContent o: ms.lists) {
					if (o == null)
						continue;
					String key = o.isCombined() ? e.getIdentifier() : o
							.getIdentifier();
					Object resolver = e.getResolver(key);
					if (resolver == null
							|| !resolver.equals(o.getResolver(key))
							|| e.getComparable() == null
							|| o.getComparable() == null
							|| e.getComparable().compareTo(o.getComparable()) != 0)
						continue;
					temp.add((T)e);
					break;
				}
			}
			lists.clear();
			lists.addAll(temp);
			temp.clear();
			temp = null;
			return this;
		} else {
			return this;
		}
	}

	/**
	 * Needs equal sizes and an equal counterpart for each non-null record here; duplicate counts
	 * are not checked, so [a, a, b] equals [a, b, b].
	 */
	public boolean equals(Object object) {

		if (this == object)
			return true;
		if (object instanceof MultipleContent) {
			MultipleContent<EvaluateContent> ms = (MultipleContent) object;
			if (ms.lists == null || lists == null)
				return false;
			if (ms.lists.size() != lists.size())
				return false;
			Iterator<T> it = lists.iterator();
			while (it.hasNext()) {
				EvaluateContent e = it.next();
				if (e == null)
					continue;
				boolean found = false;
				Iterator<EvaluateContent> it2 = ms.lists.iterator();
				while (it2.hasNext()) {
					EvaluateContent o = it2.next();
					if (o == null || !e.equals(o))
						continue;
					found = true;
					break;
				}
				if (!found)
					return false;
			}
			return true;
		} else {
			return false;
		}
	}

	public List<T> getList() {
		return lists;
	}

	/**
	 * Has the same shape as equal with a >= test. In the set branch a left record is kept as soon
	 * as one matching partner passes: left 100 against matching partners 150 and 80 fails on 150
	 * and is kept through 80.
	 */
	public Object greaterOrEqual(Object operand) {
		Trace.info(this, " MulitipleContent greaterOrEqual  ");
		if (operand == null)
			return this;
		if (lists == null)
			lists = new Vector<T>();
		if (operand instanceof Number) {
			List<T> temp = new Vector<T>();
			for (T e : lists) {
				if (e != null && e.getComparable() != null
						&& e.getComparable().compareTo(operand) >= 0) {
					temp.add(e);
				}
			}
			lists.clear();
			lists.addAll(temp);
			temp.clear();
			temp = null;
			if (lists.size() <= 0)
				return Boolean.FALSE;
			return this;
		}
		if (operand instanceof MultipleContent) {
			MultipleContent<EvaluateContent> ms = (MultipleContent) operand;
			if (ms.lists == null)
				return this;
			List<T> temp = new Vector<T>();
			for(EvaluateContent e : lists) {
				if (e == null)
					continue;
				for(EvaluateContent o : ms.lists) {
					if (o == null)
						continue;
					String key = o.isCombined() ? e.getIdentifier() : o
							.getIdentifier();
					Object resolver = e.getResolver(key);
					if (resolver == null
							|| !resolver.equals(o.getResolver(key))
							|| e.getComparable() == null
							|| o.getComparable() == null)
						continue;
					Trace.info(this , "greaterOrEqual left : " + e.getComparable() + "  right : " + o.getComparable());
					if (e.getComparable().compareTo(o.getComparable()) >= 0) {
						temp.add((T)e);
						break;
					}
				}
			}
			lists.clear();
			lists.addAll(temp);
			temp.clear();
			temp = null;
			return this;
		} else {
			return this;
		}
	}

	/**
	 * Works as greaterOrEqual but with a strict greater-than test.
	 */
	public Object greaterThan(Object operand) {
		Trace.info(this, " MulitipleContent greaterThan  ");
		if (operand == null)
			return this;
		if (lists == null)
			lists = new Vector<T>();
		if (operand instanceof Number) {
			List<T> temp = new Vector<T>();
			for (T e : lists) {
				if (e != null && e.getComparable() != null
						&& e.getComparable().compareTo(operand) > 0) {
					temp.add(e);
				}
			}
			lists.clear();
			lists.addAll(temp);
			temp.clear();
			temp = null;
			if (lists.size() <= 0)
				return Boolean.FALSE;
			return this;
		}
		if (operand instanceof MultipleContent) {
			MultipleContent<EvaluateContent> ms = (MultipleContent) operand;
			if (ms.lists == null)
				return this;
			List<T> temp = new Vector<T>();
			for( EvaluateContent e  : lists) {
				if (e == null)
					continue;
				for(EvaluateContent o  : ms.lists) {
					if (o == null)
						continue;
					String key = o.isCombined() ? e.getIdentifier() : o
							.getIdentifier();
					Object resolver = e.getResolver(key);
					if (resolver == null
							|| !resolver.equals(o.getResolver(key))
							|| e.getComparable() == null
							|| o.getComparable() == null)
						continue;
					Trace.info(this , "greaterThan left : " + e.getComparable() + "  right : " + o.getComparable());
					if (e.getComparable().compareTo(o.getComparable()) > 0) {
						temp.add((T)e);
						break;
					}
				}
			}

			lists.clear();
			lists.addAll(temp);
			temp.clear();
			temp = null;
			return this;
		} else {
			return this;
		}
	}

	/**
	 * A null list counts as empty.
	 */
	public boolean isEmpty() {
		if (lists != null)
			return lists.isEmpty();
		else
			return true;
	}

	/**
	 * Works as greaterOrEqual but with a <= test.
	 */
	public Object lesserOrEqual(Object operand) {
		Trace.info(this, " MulitipleContent lesserOrEqual  ");
		if (operand == null)
			return this;
		if (lists == null)
			lists = new Vector<T>();
		if (operand instanceof Number) {
			List<T> temp = new Vector<T>();
			for (T e : lists) {
				if (e != null && e.getComparable() != null
						&& e.getComparable().compareTo(operand) <= 0) {
					temp.add(e);
				}
			}
			lists.clear();
			lists.addAll(temp);
			temp.clear();
			temp = null;
			if (lists.size() <= 0)
				return Boolean.FALSE;
			return this;
		}
		if (operand instanceof MultipleContent) {
			MultipleContent<EvaluateContent> ms = (MultipleContent) operand;
			if (ms.lists == null)
				return this;
			List<T> temp = new Vector<T>(); 
			for( EvaluateContent e : lists) {
				if (e == null)
					continue;
				for(EvaluateContent o : ms.lists) {
					if (o == null)
						continue;
					String key = o.isCombined() ? e.getIdentifier() : o
							.getIdentifier();
					Object resolver = e.getResolver(key);
					if (resolver == null
							|| !resolver.equals(o.getResolver(key))
							|| e.getComparable() == null
							|| o.getComparable() == null)
						continue;
					Trace.info(this , "lesserOrEqual left : " + e.getComparable() + "  right : " + o.getComparable());
					if (e.getComparable().compareTo(o.getComparable()) <= 0) {
						temp.add((T)e);
						break;
					}
				}
			}

			lists.clear();
			lists.addAll(temp);
			temp.clear();
			temp = null;
			return this;
		} else {
			return this;
		}
	}

	/**
	 * Works as greaterOrEqual but with a strict less-than test.
	 */
	public Object lesserThan(Object operand) {
		Trace.info(this, " MulitipleContent lesserThan  ");
		if (operand == null)
			return this;
		if (lists == null)
			lists = new Vector<T>();
		if (operand instanceof Number) {
			List<T> temp = new Vector<T>();
			for (T e : lists) {
				if (e != null && e.getComparable() != null
						&& e.getComparable().compareTo(operand) < 0) {
					temp.add(e);
				}
			}
			lists.clear();
			lists.addAll(temp);
			temp.clear();
			temp = null;
			if (lists.size() <= 0)
				return Boolean.FALSE;
			return this;
		}
		if (operand instanceof MultipleContent) {
			MultipleContent<EvaluateContent> ms = (MultipleContent) operand;
			if (ms.lists == null)
				return this;
			List<T> temp = new Vector<T>();
			for(EvaluateContent e : lists) {
				if (e == null)
					continue;
				for(EvaluateContent o : ms.lists) {
					if (o == null)
						continue;
					String key = o.isCombined() ? e.getIdentifier() : o
							.getIdentifier();
					Object resolver = e.getResolver(key);
					if (resolver == null
							|| !resolver.equals(o.getResolver(key))
							|| e.getComparable() == null
							|| o.getComparable() == null)
						continue;
					Trace.info(this , "lesserThan left : " + e.getComparable() + "  right : " + o.getComparable());
					if (e.getComparable().compareTo(o.getComparable()) < 0) {
						temp.add((T)e);
						break;
					}
				}
			}

			lists.clear();
			lists.addAll(temp);
			temp.clear();
			temp = null;
			return this;
		} else {
			return this;
		}
	}

	/**
	 * Multiplies each non-null record by a Number; any other operand, including another set, is
	 * ignored. divide follows the same rules.
	 */
	public Object multiply(Object operand) {
		if (operand == null)
			return this;
		if (lists == null)
			lists = new Vector<T>();
		if (operand instanceof Number) {
			Number n = (Number) operand;
			for (T e : lists) {
				if (e == null)
					continue;
				e.multiply(n);
			}
			return this;
		} else {
			return this;
		}
	}

	/**
	 * Compares each record with its own compareTo instead of getComparable. For MarketContent
	 * records, an Integer operand reaches the final -1 branch, so every record is kept. It returns
	 * this even when nothing is left.
	 */
	public Object notEqual(Object operand) {
		if (operand == null)
			return this;
		if (lists == null)
			lists = new Vector<T>();
		if (operand instanceof Number) {
			List<T> temp = new Vector<T>();
			for (T e : lists) {
				if (e != null && e.compareTo(operand) != 0) {
					temp.add(e);
				}
			}
			lists.clear();
			lists.addAll(temp);
			temp.clear();
			temp = null;
			return this;
		} else {
			return this;
		}
	}

	/**
	 * A set operand appends that set's records that are not already present by equals, after this
	 * list's own records. A Boolean operand, whatever its value, only drops null entries and
	 * returns Boolean.FALSE if nothing remains.
	 */
	public Object or(Object operand) {
		if (operand == null)
			return this;
		if (lists == null)
			lists = new Vector<T>();
		if (operand instanceof MultipleContent) {
			MultipleContent ms = (MultipleContent) operand;
			if (ms.lists == null)
				return this;
			List<T> temp = new Vector<T>(ms.lists);
			temp.removeAll(lists);
			lists.addAll(temp);
			temp.clear();
			temp = null;
			return this;
		}
		if (operand instanceof Boolean) {
			List<T> temp = new Vector<T>();
			for (T e : lists) {
				if (e == null)
					continue;
				temp.add(e);
			}
			lists.clear();
			lists.addAll(temp);
			temp.clear();
			temp = null;
			if (lists.size() <= 0)
				return Boolean.FALSE;
			return this;
		} else {
			return this;
		}
	}

	public String serialize() {
		return serialize(ContentType.HTML);
	}

	/**
	 * HTML produces a table; XML and TEXT join records with a bare newline, and JSON and STRING
	 * join them with a comma and a newline, for example r1,\nr2.
	 */
	public String serialize(ContentType type) {
		switch (type) {
		case HTML:
			return serializeToHTML();
		case XML:
		case TEXT:
			return serialize(type, "");
		case JSON:
		case STRING:
			return serialize(type, ",");
		}
		return serialize(type, "");
	}

	/**
	 * The separator and newline are written only between records, and skipped null entries leave
	 * no empty slot.
	 */
	public String serialize(ContentType type, String recordSeparator) {
		StringBuffer buf = new StringBuffer();
		if (lists != null) {
			synchronized (lists) {
				boolean first = true;
				for (T e : lists) {
					if (e == null)
						continue;
					if (!first)
						buf.append(recordSeparator + "\n");
					buf.append(e.serialize(type));
					first = false;
				}
			}
		}
		return buf.toString();
	}

	public String serialize(SerializeInterface si) {
		StringBuffer buf = new StringBuffer();
		if (lists != null) {
			synchronized (lists) {
				for (T e : lists) {
					if (e == null)
						continue;
					buf.append(si.serialize(e));
				}
			}
		}
		return buf.toString();
	}

	/**
	 * Each call creates a new HtmlSerializer, which resets its first flag, so each table gets one
	 * header row taken from the first non-null record's titles.
	 */
	public String serializeToHTML() {
		StringBuffer buf = new StringBuffer();
		if (lists != null) {
			buf.append("<table>\n");
			buf.append(serialize(new HtmlSerializer()));
			buf.append("</table>\n");
		}
		return buf.toString();
	}

	public String serializeToTitles() {
		return "";
	}

	/**
	 * Titles come from the first entry only; if that entry is null or the list is empty, the
	 * result is empty even when later records exist.
	 */
	public String serializeToTitles(ContentType type) {
		T e = null;
		if (lists != null && lists.size() > 0)
			e = lists.get(0);
		if (e != null) {
			if (type == ContentType.HTML) {
				return "<pre>" + e.serializeToTitles() + "</pre>";
			} else {
				return e.serializeToTitles();
			}
		} else {
			return "";
		}
	}

	/**
	 * Mirrors add: each key-matched partner's BigDecimal is subtracted from the left record, so
	 * two matches subtract both values, and a Number is subtracted from every record.
	 */
	public Object subtract(Object operand) {
		if (operand == null)
			return this;
		if (lists == null)
			lists = new Vector<T>();
		if (operand instanceof MultipleContent) {
			MultipleContent<EvaluateContent> ms = (MultipleContent) operand;
			for (EvaluateContent e : lists) {
				if (e == null)
					continue;
				for (EvaluateContent o : ms.lists) {
					if (o == null)
						continue;
					String key = o.isCombined() ? e.getIdentifier() : o
							.getIdentifier();
					Object resolver = e.getResolver(key);
					if (resolver == null
							|| !resolver.equals(o.getResolver(key))
							|| e.getComparable() == null
							|| o.getComparable() == null)
						continue;
					Trace.info(e.getResolver(key) + " (-) : [" + e.getComparable() + " - "
							+ o.getComparable() + "]");
					e.subtract(o.getBigDecimal());
				}

			}

			return this;
		}
		if (operand instanceof Number) {
			Number n = (Number) operand;
			for (T e : lists) {
				if (e == null)
					continue;
				e.subtract(n);
			}
			return this;
		} else {
			return this;
		}
	}

	/**
	 * Uses the STRING form, with records joined by a comma and a newline.
	 */
	public String toString() {
		return super.toString() + "{" + serialize(ContentType.STRING) + "}";
	}

	/**
	 * As an inner class it uses the enclosing format; its first flag carries across calls, so one
	 * instance writes the header only once per pass.
	 */
	public class HtmlSerializer implements SerializeInterface {

		private boolean first;

		public HtmlSerializer() {
			super();
			first = true;
		}

		public String serialize(EvaluateContent content) {
			if (content == null)
				return "";

			StringBuffer buf = new StringBuffer();
			// the header row is written only before the first record
			if(first) {
				String ss[] = content.getTitles();
				if (ss != null) {
					buf.append("<tr>");
					for (int i = 0; i < ss.length; i++) {
						buf.append("<th>" + ss[i] + "</th>");
					}
					buf.append("</tr>\n");
				}
			}
			first = false;
			buf.append("<tr>");
			Object[] objects = content.getContents();
			for (int i = 0; i < objects.length; i++) {
				Object object = objects[i];

				// BigDecimal cells are right-aligned and formatted with the pattern #,##0.00;
				// other cells use toString, and null becomes an empty cell.
				if (object instanceof BigDecimal) {
					buf.append("<td align=right>");
					buf
							.append(format.formatDecimal((BigDecimal) object,
									"#,##0.00"));
					buf.append("</td>");
				} else {
					buf.append("<td>" + (object == null ? "" : object.toString())
							+ "</td>");
				}
			}
			buf.append("</tr>\n");
			return buf.toString();
		}

	}
}
