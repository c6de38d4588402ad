/*
 * Evaluates six account-level risk functions for one person by building SQL over the RMTCM,
 * RMTCCB, RMTCPS and RMTSTK tables and returning the rows found as credit or market contents.
 * evaluate is the entry point: it first runs the inherited execute with the main, center and
 * global connections, then dispatches on the function name. Each function resolves a card, account
 * number and item number from transientVar, falling back to its "properties" map. It then loads a
 * filter row for that function and item through RiskAlertUtility and picks one of three query
 * shapes from that row. Every accepted row is added to the result and also recorded as a reference
 * on the person. main is a command-line driver that opens connections and either evaluates one
 * function for one card or runs a full collect.
 */
package com.fs.dev.risk.alert.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.parse.ExpressionInterface;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
import com.fs.dev.risk.MonitorTable;
import com.fs.dev.risk.RiskPerson;
import com.fs.dev.risk.alert.AlertPerson;
import com.fs.dev.risk.alert.RiskAlertMonitor;
import com.fs.dev.risk.alert.util.RiskAlertUtility;
import com.fs.dev.risk.monitor.MonitorException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Monitor that answers the functions named in FUNCTIONS through evaluate and exposes its collected
 * records as a record set. The connections it queries are held by the inherited MonitorTable state
 * and are set before evaluate or collect is called.
 */
public class RKFS005 extends MonitorTable implements RecordSetInterface {
	/**
	 * Names returned by getFunctions. Each entry has a matching case in evaluate, compared
	 * case-insensitively, and a method of the same name. Each method also throws unless
	 * StructureManager has a structure registered under that name, so a new entry needs all three
	 * in place.
	 */
	public static String[] FUNCTIONS = { 
		"ACC_SHARE_COST",
		"ACC_APPCREDIT",
		"ACC_LOAN", 
		"ACC_TOTALCOST", 
		"ACC_SHARE_MKTVAL", 
		"ACC_TOTALMKTVAL" 
	};

	/**
	 * Table name reported by getTable.
	 */
	private String table = "RKFS005";
	/**
	 * Parses amount and market value columns read as text into BigDecimal in the share and total
	 * market value branches.
	 */
	private BeanUtility butil = new BeanUtility();
	/**
	 * Sentinel card value: when the resolved card equals this exact string, every function returns
	 * null before any filter row or query is read.
	 */
	private String noneacctfilter = "noneacctfilter";
	/**
	 * Supplies the per-function filter row, the quoted IN-list text, the trader-group check and
	 * the account type lookup used by every function.
	 */
	private RiskAlertUtility riskutil = new RiskAlertUtility();

	/**
	 * Flags are read in pairs. A flag only takes its value when args[i + 1] exists, and the value
	 * token is then visited by the loop too, where it matches no flag unless it spells one. For
	 * example "-u abc" sets the user at i = 0 and ignores "abc" at i = 1.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				String option = null;
				String fnname = null;
				String card = null;
				int itemno = 0;
				String xchgmkt = null;
				String period = "10";
				String timing = "D";
				// Defaults to the inherited ZERO unless -adj is given. The text is parsed with the
				// BigDecimal constructor, so a non-numeric value throws NumberFormatException,
				// which the generic catch at the end prints.
				BigDecimal adjpct = ZERO;
				// Collects -pp pairs; they are handed to setProperties only after a main
				// connection has been obtained.
				Map prop = new HashMap();
				RKFS005 jm = new RKFS005();
				int isz = args.length;
				for (int i = 0; i < isz; i++) {
					String para = args[i];
					if (para.equalsIgnoreCase("-url")) {
						if (args.length > i + 1)
							jm.setUrl(args[i + 1]);
					} else if (para.equalsIgnoreCase("-u")) {
						if (args.length > i + 1)
							jm.setUser(args[i + 1]);
					} else if (para.equalsIgnoreCase("-p")) {
						if (args.length > i + 1)
							jm.setPassword(args[i + 1]);
					} else if (para.equalsIgnoreCase("-d")) {
						if (args.length > i + 1)
							jm.setDriver(args[i + 1]);
					} else if (para.equalsIgnoreCase("-ms")) {
						if (args.length > i + 1)
							jm.setSection(args[i + 1]);
					} else if (para.equalsIgnoreCase("-cs")) {
						if (args.length > i + 1)
							jm.setCenterSection(args[i + 1]);
					} else if (para.equalsIgnoreCase("-gs")) {
						if (args.length > i + 1)
							jm.setGlobalSection(args[i + 1]);
					} else if (para.equalsIgnoreCase("-dir")) {
						if (args.length > i + 1)
							jm.setDirectory(args[i + 1]);
					} else if (para.equalsIgnoreCase("-date")) {
						if (args.length > i + 1)
							jm.setDate(args[i + 1]);
					} else if (para.equalsIgnoreCase("-exec")) {
						// -exec on its own means true. When the next token does not start with
						// '-', it is parsed with Boolean.valueOf, so any text other than "true" in
						// any case gives false; for example "-exec yes" gives false.
						jm.setExecuted(true);
						if (args.length > i + 1) {
							if (args[i + 1].charAt(0) != '-')
								jm.setExecuted(Boolean.valueOf(args[i + 1]));
						}
					} else if (para.equalsIgnoreCase("-pp")) {
						if (args.length > i + 1) {
							String paramName = args[i + 1];
							// The pair splits at the first '='. idx > 0 requires a non-empty name,
							// so "=x" and "x" are dropped, while "a=b=c" gives name "a" and value
							// "b=c", and "a=" gives an empty value.
							int idx = paramName.indexOf("=");
							if (idx > 0) {
								String name = paramName.substring(0, idx);
								String value = paramName.substring(idx + 1);
								prop.put(name, value);
							}
						}
					} else if (para.equalsIgnoreCase("-o")) {
						if (args.length > i + 1)
							option = args[i + 1];
					} else if (para.equalsIgnoreCase("-fn")) {
						if (args.length > i + 1)
							fnname = args[i + 1];
					} else if (para.equalsIgnoreCase("-cid")) {
						if (args.length > i + 1)
							card = args[i + 1];
					} else if (para.equalsIgnoreCase("-mkt")) {
						if (args.length > i + 1)
							xchgmkt = args[i + 1];
					} else if (para.equalsIgnoreCase("-adj")) {
						if (args.length > i + 1)
							adjpct = new BigDecimal(args[i + 1]);
					} else if (para.equalsIgnoreCase("-itm")) {
						// Item number used to select the filter row; it stays 0 when -itm is
						// absent, and non-numeric text throws NumberFormatException.
						if (args.length > i + 1)
							itemno = Integer.parseInt(args[i + 1]);
					}
				}
				Connection conn1 = null;
				Connection conn2 = null;
				Connection conn3 = null;
				long st1 = System.currentTimeMillis();
				System.out.println("get connection @" + new Date() + ", "
						+ st1);
				// The main connection comes from the named section when -ms was given, otherwise
				// from getPrivateConnection.
				if (jm.getSection() != null) {
					conn1 = jm.getNewConnection(jm.getSection());
				} else {
					conn1 = jm.getPrivateConnection();
				}
				long st2 = System.currentTimeMillis();
				System.out.println("get connection response time "
						+ (st2 - st1) + " msecs.");
				if (jm.getCenterSection() != null) {
					conn2 = jm.getNewConnection(jm.getCenterSection());
				}
				if (jm.getGlobalSection() != null) {
					conn3 = jm.getNewConnection(jm.getGlobalSection());
				}
				// Nothing runs without a main connection; the else branch only prints a message.
				if (conn1 != null) {
					jm.setProperties(prop);
					jm.setConnection(conn1);
					jm.setCenterConnection(conn2 == null ? conn1 : conn2);
					jm.setGlobalConnection(conn3 == null ? conn1 : conn3);
					// With both -fn and -cid the driver evaluates one function for one card;
					// otherwise it runs the full collect over all records.
					if (fnname != null && card != null) {
						// The monitor is prepared with obtain, reading and building in that order
						// before its properties are passed to the function through transientVar.
						RiskAlertMonitor monitor = new RiskAlertMonitor();
						monitor.obtain(jm);
						monitor.reading();
						monitor.building();
						RiskPerson person = new RiskPerson(card);
						Function fn = new Function(fnname);
						// Of these keys, the functions read "person", "itemno" and "properties".
						// "properties" supplies fallback values for subfilter1, subfilter5 and
						// mktid when transientVar does not carry them directly.
						Map transientVar = new HashMap();
						transientVar.put("properties", monitor.getProperties());
						transientVar.put("person", person);
						transientVar.put("itemno", Integer.valueOf(itemno));
						transientVar.put("xchgmkt", xchgmkt);
						transientVar.put("RiskMonitor", monitor);
						Map arg = new HashMap();
						arg.put("AdjustPCT", adjpct);
						// Goes through evaluate, so execute runs on the three connections before
						// the named function is dispatched.
						Object result = jm.evaluate(fn, arg, transientVar);
						System.out.println("evaluate result = " + result);
						System.out.println(person.getReferences());
						// Prints the references the function recorded on the person under the
						// function name, one line each as reference, relation and variant.
						Collection refs = person.getReference(fnname);
						System.out.println("refs = " + refs);
						if (refs != null) {
							Iterator it = refs.iterator();
							while (it.hasNext()) {
								ReferenceInterface ref = (ReferenceInterface) it
										.next();
								System.out.println(ref.getReference() + " - "
										+ ref.getRelation() + " - "
										+ ref.getVariant());
							}
						}
					} else {
						// Missing center or global connections are replaced by the main
						// connection, as in the setters above. The record count prints 0 when
						// getRecords returns null.
						jm.collect(conn1, conn2 == null ? conn1 : conn2,
								conn3 == null ? conn1 : conn3, null);
						System.out.println("Total records : "
								+ (jm.getRecords() == null ? 0 : jm
										.getRecords().size()));
					}
				} else {
					System.out.println("Connection is undefined");
				}
			} else {
				RKFS005.usage();
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			System.out.println("ERROR CODE : " + ex.getErrorCode());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	} // main

	/**
	 * Printed only when main receives no arguments.
	 */
	public static void usage() {
		System.out.println("USAGE : " + RKFS005.class);
		System.out.println("\t-url\turl to data base connection");
		System.out.println("\t-d\tdata base driver");
		System.out.println("\t-u\tuser id");
		System.out.println("\t-p\tpassword");
		System.out.println("\t-ms\tmain data base section");
		System.out.println("\t-cs\tcenter data base section");
		System.out.println("\t-gs\tglobal data base section");
		System.out.println("\t-pp\tproperty (key=value)");
		System.out.println("\t-dir\tworking directory");
		System.out.println("\t-date\tdate in format yyyy-MM-dd");
		System.out.println("\t-fn\tfunction name");
		System.out.println("\t-cid\tcard id");
		System.out.println("\t-exec\texecute monitor (true/false)");
		System.out.println("\t-mkt\tmarketing");
		System.out.println("\t-adj\tajdust pct");
	}

	/*
	 * business rule
	 */
	@SuppressWarnings("unchecked")
	public MultipleContent<CreditContent> ACC_APPCREDIT(Map args,
			Map transientVar) throws Exception {
		// Returns the credit limit for the resolved account. It reads RMTCM in the first branch
		// and RMTCCB in the other two, and yields an empty result when no branch applies or no row
		// has a limit.
		String command = "ACC_APPCREDIT";
		// A card passed directly is replaced by the person's identity whenever a person is
		// present, so it is used only when no person was supplied.
		String card = (String) transientVar.get("card");
		AlertPerson person = (AlertPerson) transientVar.get("person");
		if (person != null)
			card = person.getIdentity();
		// Fails before any lookup when neither the person nor transientVar gives a card.
		if (card == null) {
			throw new MonitorException("Card id not specified");
		}
		
		
		// The structure is only checked for presence; a missing registration stops the method
		// before any query runs.
		Structure struct = StructureManager.get("ACC_APPCREDIT");
		if (struct == null) {
			throw new MonitorException("ACC_APPCREDIT structure not found");
		}

		
		// Key under which references and the final result are stored for reuse. It differs from
		// the bare function name used by addReference.
		String commandWithParams = "ACC_APPCREDIT()";
		// for record filter
		String mktid = (String) transientVar.get("mktid");
		// subfilter5 and mktid read here only feed the trace at the end; branch selection uses the
		// values from the filter row instead. Each value falls back to the properties map only
		// when transientVar lacks it.
		String viewflag = (String) transientVar.get("subfilter5");
		String accountno = (String) transientVar.get("subfilter1");
		if (accountno == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				accountno = (String) prop.get("subfilter1");
			}
		}
		if (viewflag == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				viewflag = (String) prop.get("subfilter5");
			}
		}
		if (mktid == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				mktid = (String) prop.get("mktid");
			}
		}
		
		Trace.debug(this, "itemno : " + transientVar.get("itemno"));
		// itemno is parsed from toString, so either an Integer or numeric text works; other text
		// throws NumberFormatException.
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		// When an expression is present, its getItem replaces the item number taken from
		// transientVar. The filter map it returns is only traced.
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this, itemno + "=expression : " + exp);
		if (exp != null) {
			Map map = exp.getFilter("ACC_APPCREDIT");
			Trace.debug(this, "filter : " + map);
			itemno = exp.getItem();
		}

		// With no subfilter1 anywhere, the query targets the card itself as the account number.
		if (accountno == null)
			accountno = card;
		// The sentinel check runs after argument resolution but before the filter row or any
		// account query is read.
		if (noneacctfilter.equals(card)) {
			return null;
		}
		String acctfilter = null;
		String viewflagfilter = null;
		String mktidfilter = null;
		String custtypefilter = null;
		String custacctfilter = null;
		// Only the first filter row is read. With no row, or a null result set, all five filter
		// values stay null, which later steers toward the last branch.
		ResultSet rs2 = riskutil.getFilter("ACC_APPCREDIT", itemno,
				getConnection());
		if (rs2 != null) {
			if (rs2.next()) {
				acctfilter = rs2.getString("subfilter1");
				viewflagfilter = rs2.getString("subfilter5");
				mktidfilter = rs2.getString("mktid");
				custtypefilter = rs2.getString("custtype");
				custacctfilter = rs2.getString("custacct");
			}
			close(rs2);
		}
		// cond tracks whether the next predicate opens the WHERE clause or extends it with "and".
		String cond = "where";
		BigDecimal creditlimit = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		MultipleContent<CreditContent> result = new MultipleContent<CreditContent>();

		// Normalising to "" keeps indexOf from failing. "".indexOf of a non-empty account is -1,
		// so an empty filter never matches by account.
		if (acctfilter == null) {
			acctfilter = "";
		}

		// Branch order matters. The first branch is taken when the account text occurs anywhere
		// inside acctfilter, or when the person's marketing id equals mktidfilter with view flag
		// "2". For example, account "A002" in "A001,A002" gives index 5 and takes the first
		// branch. The next branch needs mktidfilter and view flag "1"; the last needs all three
		// filter values empty. Any other mix, such as mktidfilter "M1" with view flag "3", runs no
		// query and returns an empty result.
		if ((accountno != null && !"".equals(accountno) && acctfilter
				.indexOf(accountno) >= 0)
				|| (person.getMaketing() != null && person.getMaketing().equals(mktidfilter) && "2"
						.equals(viewflagfilter))) {
			// "12"
			knsql.clear();
			knsql.append("select accountno,creditlimit ");
			knsql.append(" from RMTCM ");
			// A "*" account filter drops the account predicate, leaving the query unrestricted by
			// account.
			if (!acctfilter.trim().equals("*")) {
				knsql.append(cond.trim());
				knsql.append(" accountno in ("
						+ riskutil.fillSingleQuote(accountno) + ") ");
				cond = "and";
			}

			// The custtype and acctype predicates are appended only when their filter is non-blank
			// and not "*". Their values go through fillSingleQuote into an IN list.
			if (custtypefilter != null && !"".equals(custtypefilter.trim())
					&& !custtypefilter.trim().equals("*")) {
				knsql.append(" " + cond + " custtype in ("
						+ riskutil.fillSingleQuote(custtypefilter) + ") ");
				cond = "and";
			}

			if (custacctfilter != null && !"".equals(custacctfilter.trim())
					&& !custacctfilter.trim().equals("*")) {
				knsql.append(" " + cond + " acctype in ("
						+ riskutil.fillSingleQuote(custacctfilter) + ") ");
			}

			Trace.info("card=" + card + ", " + itemno + "=" + command + " SQL ["
					+ knsql.getSQL() + "]");
			Trace.info("card=" + card + ", " + itemno + "=" + command + ",connection="
						+ getConnection());
			ResultSet rs = knsql.executeQuery(getConnection());
			if (rs != null) {
				// Only the first row is read, so this branch adds at most one element.
				if (rs.next()) {
					creditlimit = rs.getBigDecimal("creditlimit");
					// A row with a null credit limit adds nothing, and no reference is recorded
					// for it.
					if (creditlimit != null) {
						// The content is keyed by the person's identity, not by the account number
						// on the row.
						result.addElement(new CreditContent(person
								.getIdentity(), creditlimit));
						if (person != null) {
							// The reference carries a nanoTime id, the row's account number and
							// the limit. The same reference is also linked under commandWithParams
							// unless the monitor always re-evaluates.
							ReferenceInterface ref = person
									.addReference(
											"ACC_APPCREDIT",
											new Reference(new Long(System
													.nanoTime()), rs
													.getString("accountno"),
													creditlimit));
							if (!isAlwaysEvaluated()) {
								person.addAccordingReference(
										commandWithParams, ref);
							}
						}
					}
				}
				// The query result set is closed on every path where it was returned.
				close(rs);
			}

		} else if (mktidfilter != null && "1".equals(viewflagfilter)) {
			// "11"
			boolean chkgroup = person.getMaketing() != null && person.getGroup() != null && riskutil.chkTraderGroupByMktid(mktidfilter,
					person.getMaketing().toString(), person.getGroup()
							.toString(), getConnection());
			// The query only runs when the person has both marketing id and group, and
			// chkTraderGroupByMktid accepts them for mktidfilter; otherwise the result stays
			// empty.
			if (chkgroup) {
				knsql.clear();
				knsql.append("select accountno,creditlimit ");
				// Unlike the first branch, this branch loops over every row, so several limits can
				// be added.
				knsql.append(" from RMTCCB ");
				cond = "where";
				// mktidfilter is non-null whenever this branch is reached, so only a "*" value
				// drops the account predicate.
				if (mktidfilter != null && !mktidfilter.trim().equals("*")) {
					knsql.append(cond.trim());
					knsql.append(" accountno in ("
							+ riskutil.fillSingleQuote(accountno) + ") ");
				}
				Trace.info("card=" + card + ", " + itemno + "=" + command + " SQL ["
						+ knsql.getSQL() + "]");
				Trace.info("card=" + card + ", " + itemno + "=" + command + ",connection="
						+ getConnection());
				ResultSet rs = knsql.executeQuery(getConnection());
				if (rs != null) {
					while (rs.next()) {
						creditlimit = rs.getBigDecimal("creditlimit");
						if (creditlimit != null) {
							result.addElement(new CreditContent(person
									.getIdentity(), creditlimit));
							if (person != null) {
								ReferenceInterface ref = person
										.addReference(
												"ACC_APPCREDIT",
												new Reference(new Long(System
														.nanoTime()), rs
														.getString("accountno"),
														creditlimit));
								if (!isAlwaysEvaluated()) {
									person.addAccordingReference(
											commandWithParams, ref);
								}
							}
						}
					}
					close(rs);
				}
			}
		} else if ((acctfilter == null || "".equals(acctfilter))
				&& (mktidfilter == null || "".equals(mktidfilter))
				&& (viewflagfilter == null || ""
						.equals(viewflagfilter))) {
			// "00"
			knsql.clear();
			knsql.append("select accountno,creditlimit ");
			knsql.append(" from RMTCCB ");
			// This branch is reached only with an empty acctfilter, so the test always passes and
			// the account predicate is always appended.
			if (!acctfilter.trim().equals("*")) {
				knsql.append(cond.trim());
				knsql.append(" accountno in ("
						+ riskutil.fillSingleQuote(accountno) + ") ");
				cond = "and";
			}
			Trace.info("card=" + card + ", " + itemno + "=" + command + " SQL ["
					+ knsql.getSQL() + "]");
			Trace.info("card=" + card + ", " + itemno + "=" + command + ",connection="
					+ getConnection());
			ResultSet rs = knsql.executeQuery(getConnection());
			if (rs != null) {
				// As in the first branch, only the first row is used.
				if (rs.next()) {
					creditlimit = rs.getBigDecimal("creditlimit");
					if (creditlimit != null) {
						result.addElement(new CreditContent(person
								.getIdentity(), creditlimit));
						if (person != null) {
							ReferenceInterface ref = person
									.addReference(
											"ACC_APPCREDIT",
											new Reference(new Long(System
													.nanoTime()), rs
													.getString("accountno"),
													creditlimit));
							if (!isAlwaysEvaluated()) {
								person.addAccordingReference(
										commandWithParams, ref);
							}
						}
					}
				}
				close(rs);
			}
		}

		// The result is stored even when empty or when no branch matched, so a later reuse sees an
		// empty value rather than nothing.
		if (!isAlwaysEvaluated() && person != null) {
			person.setAccordingTo(commandWithParams, result);
		}

		Trace
				.info(itemno
						+ "="
						+ command
						+ " Filter ["
						+ "accountno=" + accountno + ",acctfilter="
						+ acctfilter + ",mktid=" + person.getMaketing()
						+ ",mktidfilter=" + mktidfilter + ",viewflag="
						+ viewflag + ",viewflagfilter=" + viewflagfilter
						+ "] exp:" + exp + ",@person=" + person + ", result="
						+ result);
		// Null is returned only for the sentinel card; every other path returns a possibly empty
		// collection.
		return result;
	} // ACC_APPCREDIT
	
	/*
	 * business rule
	 */
	@SuppressWarnings("unchecked")
	public MultipleContent<CreditContent> ACC_LOAN(Map args, Map transientVar)
			throws Exception {
		// Returns the debt recorded in RMTCCB for the resolved account. Branch selection follows
		// the same rules as the credit limit function, but the customer type and account type
		// filters play no part here.
		String command = "ACC_LOAN";
		String card = (String) transientVar.get("card");
		AlertPerson person = (AlertPerson) transientVar.get("person");
		if (person != null) {
			card = person.getIdentity();
		}

		// Fails before any lookup when neither the person nor transientVar gives a card.
		if (card == null) {
			throw new MonitorException("Card id not specified");
		}
		
		// Only presence of the ACC_LOAN structure is required; the structure itself is not read.
		Structure struct = StructureManager.get("ACC_LOAN");
		if (struct == null) {
			throw new MonitorException("ACC_LOAN structure not found");
		}

		// Key for the stored result and linked references, separate from the bare function name.
		String commandWithParams = "ACC_LOAN()";
		// for record filter
		String mktid = (String) transientVar.get("mktid");
		// The direct view flag and mktid only feed the final trace; the filter row drives branch
		// selection.
		String viewflag = (String) transientVar.get("subfilter5");
		String accountno = (String) transientVar.get("subfilter1");
		if (accountno == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				accountno = (String) prop.get("subfilter1");
			}
		}
		if (viewflag == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				viewflag = (String) prop.get("subfilter5");
			}
		}
		if (mktid == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				mktid = (String) prop.get("mktid");
			}
		}
		
		Trace.debug(this, "itemno : " + transientVar.get("itemno"));
		// A non-numeric itemno throws NumberFormatException; an expression, when present,
		// overrides the value.
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this, itemno + "=expression : " + exp);
		if (exp != null) {
			Map map = exp.getFilter("ACC_LOAN");
			Trace.debug(this, "filter : " + map);
			itemno = exp.getItem();
		}

		String cond = "where";
		BigDecimal loan = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		
		// With no subfilter1, the person's identity serves as the account number.
		if (accountno == null) {
			accountno = person.getIdentity();
		}
		
		// The sentinel card returns null before either filter lookup runs.
		if (noneacctfilter.equals(card)) {
			return null;
		}

		String acctfilter = null;
		String viewflagfilter = null;
		String mktidfilter = null;

		// Both lookup conditions hold at this point, so the filter row for the same function and
		// item is fetched twice. The first read supplies subfilter1, the second subfilter5 and
		// mktid. A failing column read is swallowed and leaves that value null.
		if (acctfilter == null) {
			ResultSet rs = riskutil.getFilter("ACC_LOAN", itemno,
					getConnection());
			if (rs != null) {
				if (rs.next()) {
					try {
						acctfilter = rs.getString("subfilter1");
					} catch (Exception ex) {
					}
				}
				close(rs);
			}

		}

		if (viewflagfilter == null && mktidfilter == null) {
			ResultSet rs = riskutil.getFilter("ACC_LOAN", itemno,
					getConnection());
			if (rs != null) {
				if (rs.next()) {
					try {
						viewflagfilter = rs.getString("subfilter5");
						mktidfilter = rs.getString("mktid");
					} catch (Exception ex) {
					}
				}
				close(rs);
			}

		}
		MultipleContent<CreditContent> result = new MultipleContent<CreditContent>();
		// Normalised to "" so the indexOf test below cannot fail on null.
		if (acctfilter == null) {
			acctfilter = "";
		}

		// Same three-way selection as the credit limit function: account found in acctfilter, or
		// marketing match with view flag "2", then mktidfilter with view flag "1", then all filter
		// values empty.
		if ((accountno != null && !"".equals(accountno) && acctfilter
				.indexOf(accountno) >= 0)
				|| (person.getMaketing() != null && person.getMaketing().equals(mktidfilter) && "2"
						.equals(viewflagfilter))) {
			// "12"
			knsql.clear();
			cond = "where";
			knsql.append("select accountno,debt ");
			knsql.append(" from RMTCCB ");
			// In this branch the account predicate is always added; a "*" account filter does not
			// widen the query.
			knsql.append(cond.trim());
			knsql
					.append(" accountno in ("
							+ riskutil.fillSingleQuote(accountno) + ") ");
			cond = "and";

			Trace.info("card=" + card + ", " + itemno + "=" + command + " SQL ["
					+ knsql.getSQL() + "]");
			Trace
					.info("card=" + card + ", " + itemno + "=" + command + ",connection="
							+ getConnection());
			ResultSet rs = knsql.executeQuery(getConnection());
			// Only the first row is used, and a null debt adds nothing.
			if (rs != null && rs.next()) {
				loan = rs.getBigDecimal("debt");
				if (loan != null) {
					// The content is keyed by the person's identity rather than the row's account
					// number.
					result.addElement(new CreditContent(person.getIdentity(),
							loan));
					if (person != null) {
						ReferenceInterface ref = person.addReference(
								"ACC_LOAN", new Reference(new Long(System
										.nanoTime()), rs.getString("accountno"),
										loan));
						if (!isAlwaysEvaluated()) {
							person.addAccordingReference(commandWithParams, ref);
						}
					}
				}

			}

			close(rs);
		} else if (mktidfilter != null && "1".equals(viewflagfilter)) {
			// "11"
			boolean chkgroup = person.getMaketing() != null && person.getGroup() != null && riskutil.chkTraderGroupByMktid(mktidfilter,
					person.getMaketing().toString(), person.getGroup()
							.toString(), getConnection());
			if (chkgroup) {
				knsql.clear();
				knsql.append("select accountno,debt ");
				knsql.append(" from RMTCCB ");
				cond = "where";
				// Here the IN list comes from person.getCard() rather than the resolved account
				// number, and a "*" mktidfilter removes it.
				if (mktidfilter != null && !mktidfilter.trim().equals("*")) {
					knsql.append(cond.trim());
					knsql.append(" accountno in ("
							+ riskutil.fillSingleQuote(person.getCard()
									.toString()) + ") ");
				}
				Trace.info("card=" + card + ", " + itemno + "=" + command + " SQL ["
						+ knsql.getSQL() + "]");
				Trace.info("card=" + card + ", " + itemno + "=" + command + ",connection="
						+ getConnection());
				ResultSet rs = knsql.executeQuery(getConnection());
				if (rs != null) {
					// Every returned row with a non-null debt becomes an element.
					while (rs.next()) {
						loan = rs.getBigDecimal("debt");
						if (loan != null) {
							result.addElement(new CreditContent(person
									.getIdentity(), loan));
							if (person != null) {
								// The reference value reads the debt column a second time instead
								// of reusing loan; both reads come from the same row.
								ReferenceInterface ref = person.addReference(
										"ACC_LOAN", new Reference(new Long(
												System.nanoTime()),
												rs.getString("accountno"), rs
														.getBigDecimal("debt")));
								if (!isAlwaysEvaluated()) {
									person.addAccordingReference(
											commandWithParams, ref);
								}
							}
						}
					}
					close(rs);
				}
			}
		} else if ((acctfilter == null || "".equals(acctfilter))
				&& (mktidfilter == null || "".equals(mktidfilter))
				&& (viewflagfilter == null || ""
						.equals(viewflagfilter))) {
			// "00"
			knsql.clear();
			cond = "where";
			knsql.append("select accountno,debt ");
			knsql.append(" from RMTCCB ");
			// The last branch builds the same query as the first, always restricted to the
			// resolved account.
			knsql.append(cond.trim());
			knsql
					.append(" accountno in ("
							+ riskutil.fillSingleQuote(accountno) + ") ");
			cond = "and";

			Trace.info("card=" + card + ", " + itemno + "=" + command + " SQL ["
					+ knsql.getSQL() + "]");
			Trace
					.info("card=" + card + ", " + itemno + "=" + command + ",connection="
							+ getConnection());
			ResultSet rs = knsql.executeQuery(getConnection());
			if (rs != null && rs.next()) {
				loan = rs.getBigDecimal("debt");
				if (loan != null) {
					result.addElement(new CreditContent(person.getIdentity(),
							loan));
					if (person != null) {
						ReferenceInterface ref = person.addReference(
								"ACC_LOAN", new Reference(new Long(System
										.nanoTime()), rs.getString("accountno"),
										loan));
						if (!isAlwaysEvaluated()) {
							person.addAccordingReference(commandWithParams, ref);
						}
					}
				}
			}
			close(rs);
		}

		// The result is stored under commandWithParams even when empty.
		if (!isAlwaysEvaluated() && person != null) {
			person.setAccordingTo(commandWithParams, result);
		}

		Trace
				.info(itemno
						+ "="
						+ command
						+ " Filter ["
						+ "accountno=" + accountno + ",acctfilter="
						+ acctfilter + ",mktid=" + person.getMaketing()
						+ ",mktidfilter=" + mktidfilter + ",viewflag="
						+ viewflag + ",viewflagfilter=" + viewflagfilter
						+ "] exp:" + exp + ",@person=" + person + ", result="
						+ result);
		// Null only for the sentinel card; otherwise a possibly empty collection.
		return result;
	}

	@SuppressWarnings("unchecked")
	public MultipleContent<MarketContent> ACC_SHARE_COST(Map args,
			Map transientVar) throws Exception {
		// Returns per-symbol cost amounts from RMTCPS rows with sectype '02', one element per row.
		// When customer filters are present it joins RMTCM so those filters can apply.
		String command = "ACC_SHARE_COST";
		String card = (String) transientVar.get("card");
		AlertPerson person = (AlertPerson) transientVar.get("person");
		if (person != null) {
			card = person.getIdentity();
		}

		// Fails before any lookup when no card can be resolved.
		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		// Only the presence of the ACC_SHARE_COST structure is checked.
		Structure struct = StructureManager.get("ACC_SHARE_COST");
		if (struct == null) {
			throw new MonitorException("ACC_SHARE_COST structure not found");
		}

		// Key under which the result and linked references are stored.
		String commandWithParams = "ACC_SHARE_COST()";
		// for record filter
		String mktid = (String) transientVar.get("mktid");
		String viewflag = (String) transientVar.get("subfilter5");
		// This function names the resolved account "account", because "accountno" is reused inside
		// the row loops for each row's value.
		String account = (String) transientVar.get("subfilter1");
		if (account == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				account = (String) prop.get("subfilter1");
			}
		}
		if (viewflag == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				viewflag = (String) prop.get("subfilter5");
			}
		}
		if (mktid == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				mktid = (String) prop.get("mktid");
			}
		}
		
		// A non-numeric itemno throws NumberFormatException; an expression, when present,
		// overrides it.
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this, itemno + "=expression : " + exp);
		if (exp != null) {
			Map map = exp.getFilter("ACC_SHARE_COST");
			Trace.debug(this, "filter : " + map);
			itemno = exp.getItem();
		}

		// With no subfilter1, the person's identity is used as the account.
		if (account == null) {
			account = person.getIdentity();
		}
		// The sentinel card returns null before the filter row is read.
		if (noneacctfilter.equals(card)) {
			return null;
		}

		String acctfilter = null;
		String viewflagfilter = null;
		String mktidfilter = null;
		String custtypefilter = null;
		String custacctfilter = null;

		// Only the first filter row is used; without one, all five filter values stay null.
		ResultSet rs2 = riskutil.getFilter("ACC_SHARE_COST", itemno,
				getConnection());
		if (rs2 != null) {
			if (rs2.next()) {
				acctfilter = rs2.getString("subfilter1");
				viewflagfilter = rs2.getString("subfilter5");
				mktidfilter = rs2.getString("mktid");
				custtypefilter = rs2.getString("custtype");
				custacctfilter = rs2.getString("custacct");
			}
			close(rs2);
		}

		KnSQL knsql = new KnSQL(this);
		BigDecimal amount = new BigDecimal(0);
		// The result is a MultipleMarketContent, returned through the
		// MultipleContent<MarketContent> type the method declares.
		MultipleMarketContent result = new MultipleMarketContent();
		// Normalised so indexOf below cannot fail on a missing filter.
		if (acctfilter == null) {
			acctfilter = "";
		}

		// The first branch is taken when the account text occurs in acctfilter, or on a marketing
		// match with view flag "2". Otherwise view flag "1" with a mktidfilter is needed, or all
		// filters empty.
		if ((account != null && !"".equals(account) && acctfilter
				.indexOf(account) >= 0)
				|| (person.getMaketing() != null && person.getMaketing().equals(mktidfilter) && "2"
						.equals(viewflagfilter))) {
			// "12"
			knsql.clear();
			// In this branch the account predicate is always present, whatever acctfilter holds.
			knsql.append(" select accountno,secsymbol,amount ");
			knsql.append(" from RMTCPS ");
			knsql.append(" where accountno  in ("
					+ riskutil.fillSingleQuote(account) + ") ");
			knsql.append(" and sectype='02' ");
			// When either customer filter is non-blank, the plain query is cleared and rebuilt as
			// a DISTINCT join with RMTCM. A "*" filter still forces the join but adds no predicate
			// for that filter.
			if ((custtypefilter != null && !"".equals(custtypefilter.trim()))
					|| (custacctfilter != null && !"".equals(custacctfilter
							.trim()))) {
				knsql.clear();
				knsql.append("  select DISTINCT a.secsymbol,a.accountno, a.amount ");
				knsql.append(" from RMTCPS a, RMTCM b ");
				knsql.append(" where a.accountno  in ("
						+ riskutil.fillSingleQuote(account) + ") ");
				knsql.append(" and a.sectype='02' ");
				knsql.append(" and a.accountno=b.accountno ");

				if (custtypefilter != null && !"".equals(custtypefilter.trim())
						&& !custtypefilter.trim().equals("*")) {
					knsql.append(" and b.custtype in ("
							+ riskutil.fillSingleQuote(custtypefilter) + ") ");
				}
				if (custacctfilter != null && !"".equals(custacctfilter.trim())
						&& !custacctfilter.trim().equals("*")) {
					knsql.append(" and b.acctype in ("
							+ riskutil.fillSingleQuote(custacctfilter) + ") ");
				}
			}

			Trace.info("card=" + card + ", " + itemno + "=" + command + " SQL ["
					+ knsql.getSQL() + "]");
			ResultSet rs = knsql.executeQuery(getConnection());
			if (rs != null) {
				// Every row is read; the amount text is parsed through butil rather than read as a
				// number.
				while (rs.next()) {
					String accountno = rs.getString("accountno");
					String symbol = rs.getString("secsymbol");
					amount = butil.parseBigDecimal(rs.getString("amount"));

					// Rows missing an account number or symbol are skipped.
					if (accountno != null && symbol != null) {
						// The content is keyed by the person's identity with the row's symbol and
						// amount.
						result.addElement(new MarketContent(
								person.getIdentity(), symbol, amount));
						if (person != null) {
							// The reference records the row's account, amount and symbol under a
							// nanoTime id, and is linked under commandWithParams unless the
							// monitor always re-evaluates.
							ReferenceInterface ref = person.addReference(
									"ACC_SHARE_COST", new Reference(new Long(
											System.nanoTime()), accountno,
											amount, symbol));
							if (!isAlwaysEvaluated()) {
								person.addAccordingReference(commandWithParams,
										ref);
							}
						}
					}
				}
				close(rs);
			}

		} else if (mktidfilter != null && "1".equals(viewflagfilter)) {
			// "11"
			boolean chkgroup = person.getMaketing() != null && person.getGroup() != null && riskutil.chkTraderGroupByMktid(mktidfilter,
					person.getMaketing().toString(), person.getGroup()
							.toString(), getConnection());

			// The query only runs when the person has marketing id and group, and the trader-group
			// check accepts them; otherwise the result stays empty.
			if (chkgroup) {
				knsql.clear();
				knsql.append(" select DISTINCT a.secsymbol, a.accountno,a.amount ");
				knsql.append(" from  RMTCPS a, RMTCM b ");
				// This branch restricts by person.getCard() and always joins RMTCM, whether or not
				// customer filters are set.
				knsql
						.append(" where a.accountno in ("
								+ riskutil.fillSingleQuote(person.getCard()
										.toString()) + ") ");
				knsql.append(" and a.sectype='02' ");
				knsql.append(" and a.accountno=b.accountno ");

				if (custtypefilter != null && !"".equals(custtypefilter.trim())
						&& !custtypefilter.trim().equals("*")) {
					knsql.append(" and b.custtype in ("
							+ riskutil.fillSingleQuote(custtypefilter) + ") ");
				}
				if (custacctfilter != null && !"".equals(custacctfilter.trim())
						&& !custacctfilter.trim().equals("*")) {
					knsql.append(" and b.acctype in ("
							+ riskutil.fillSingleQuote(custacctfilter) + ") ");
				}
				Trace
						.info("card=" + card + ", " + itemno + "=" + command
								+ " SQL [" + knsql.getSQL() + "]");
				ResultSet rs = knsql.executeQuery(getConnection());
				if (rs != null) {
					while (rs.next()) {
						String accountno = rs.getString("accountno");
						String symbol = rs.getString("secsymbol");
						amount = butil.parseBigDecimal(rs.getString("amount"));
						// Here every row is added without the account and symbol checks the other
						// two branches apply.
						result.addElement(new MarketContent(person
								.getIdentity(), symbol, amount));
						if (person != null) {
							ReferenceInterface ref = person.addReference(
									"ACC_SHARE_COST", new Reference(new Long(
											System.nanoTime()), accountno,
											amount, symbol));
							if (!isAlwaysEvaluated()) {
								person.addAccordingReference(commandWithParams,
										ref);
							}
						}
					}
					close(rs);
				}
			}
		} else if ((acctfilter == null || "".equals(acctfilter))
				&& (mktidfilter == null || "".equals(mktidfilter))
				&& (viewflagfilter == null || ""
						.equals(viewflagfilter))) {
			// "00"
			knsql.clear();
			// The last branch runs the plain query, always restricted to the resolved account, and
			// never applies customer filters.
			knsql.append(" select accountno,secsymbol,amount ");
			knsql.append(" from RMTCPS ");
			knsql.append(" where accountno  in ("
					+ riskutil.fillSingleQuote(account) + ") ");
			knsql.append(" and sectype='02' ");
			Trace.info("card=" + card + ", " + itemno + "=" + command + " SQL ["
					+ knsql.getSQL() + "]");
			Trace
					.info("card=" + card + ", " + itemno + "=" + command + ",connection="
							+ getConnection());
			ResultSet rs = knsql.executeQuery(getConnection());
			if (rs != null) {
				while (rs.next()) {
					String accountno = rs.getString("accountno");
					String symbol = rs.getString("secsymbol");
					amount = butil.parseBigDecimal(rs.getString("amount"));

					if (accountno != null && symbol != null) {
						// Unlike the other branches, the content here is keyed by the row's
						// account number rather than the person's identity.
						result.addElement(new MarketContent(accountno, symbol,
								amount));
						if (person != null) {
							ReferenceInterface ref = person.addReference(
									"ACC_SHARE_COST", new Reference(new Long(
											System.nanoTime()), accountno,
											amount, symbol));
							if (!isAlwaysEvaluated()) {
								person.addAccordingReference(commandWithParams,
										ref);
							}
						}
					}
				}
				close(rs);
			}
		}

		// The result is stored under commandWithParams even when no branch matched.
		if (!isAlwaysEvaluated() && person != null) {
			person.setAccordingTo(commandWithParams, result);
		}
		Trace
				.info(itemno
						+ "="
						+ command
						+ " Filter ["
						+ "card="
						+ account
						+ ",account="
						+ acctfilter
						+ ",mktid="
						+ person.getMaketing()
						+ ",mktidfilter="
						+ mktidfilter
						+ ",viewflag="
						+ viewflag
						+ ",viewflagfilter="
						+ viewflagfilter
						+ ",custtype="
						+ custtypefilter
						+ ",custacct="
						+ custacctfilter
						+ "] exp:"
						+ exp
						+ ",@person="
						+ person
						+ ", result=" + result);
		// Null is returned only for the sentinel card.
		return result;
		
	}

	/*
	 * business rule
	 */
	public MultipleContent<MarketContent> ACC_SHARE_MKTVAL(Map args,
			Map transientVar) throws Exception {
		// Returns per-symbol market values for the resolved account. It uses stored values or
		// computes volume times last sale, depending on the account type, one element per RMTCPS
		// row with sectype '02'.
		String cond = "where";
		String command = "ACC_SHARE_MKTVAL";
		String card = (String) transientVar.get("card");
		AlertPerson person = (AlertPerson) transientVar.get("person");
		if (person != null)
			card = person.getIdentity();
		// Fails before any lookup when no card can be resolved.
		if (card == null) {
			throw new MonitorException("Card id not specified");
		}
		
		// Only presence of the ACC_SHARE_MKTVAL structure is checked.
		Structure struct = StructureManager.get("ACC_SHARE_MKTVAL");
		if (struct == null) {
			throw new MonitorException("ACC_SHARE_MKTVAL structure not found");
		}

		
		// Key for the stored result and linked references.
		String commandWithParams = "ACC_SHARE_MKTVAL()";
		String mktid = (String) transientVar.get("mktid");
		// The direct view flag and mktid only feed the final trace.
		String viewflag = (String) transientVar.get("subfilter5");
		String accountno = (String) transientVar.get("subfilter1");
		if (accountno == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				accountno = (String) prop.get("subfilter1");
			}
		}
		if (viewflag == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				viewflag = (String) prop.get("subfilter5");
			}
		}
		if (mktid == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				mktid = (String) prop.get("mktid");
			}
		}
		
		Trace.debug(this, "itemno : " + transientVar.get("itemno"));
		int itemno = 0;
		// A non-numeric itemno throws NumberFormatException; an expression, when present,
		// overrides it.
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this, itemno + "=expression : " + exp);
		if (exp != null) {
			Map map = exp.getFilter("ACC_SHARE_MKTVAL");
			Trace.debug(this, "filter : " + map);
			itemno = exp.getItem();
		}

		BigDecimal marketvalue = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		// With no subfilter1, the person's identity is used as the account number.
		if (accountno == null) {
			accountno = person.getIdentity();
		}
		// The sentinel card returns null before the filter row is read.
		if (noneacctfilter.equals(card)) {
			return null;
		}
		String acctfilter = null;
		String viewflagfilter = null;
		String mktidfilter = null;
		String custtypefilter = null;
		String custacctfilter = null;
		// Only the first filter row is used; without one, all filter values stay null.
		ResultSet rs3 = riskutil.getFilter("ACC_SHARE_MKTVAL", itemno,
				getConnection());
		if (rs3 != null) {
			if (rs3.next()) {
				viewflagfilter = rs3.getString("subfilter5");
				mktidfilter = rs3.getString("mktid");
				acctfilter = rs3.getString("subfilter1");
				custtypefilter = rs3.getString("custtype");
				custacctfilter = rs3.getString("custacct");
			}
			close(rs3);
		}
		MultipleMarketContent result = new MultipleMarketContent();
		// Normalised so the indexOf test cannot fail on a missing filter.
		if (acctfilter == null) {
			acctfilter = "";
		}

		// Same branch order as the other functions: account found in acctfilter or marketing match
		// with view flag "2", then mktidfilter with view flag "1", then all filters empty.
		if ((accountno != null && !"".equals(accountno) && acctfilter
				.indexOf(accountno) >= 0)
				|| (person.getMaketing() != null && person.getMaketing().equals(mktidfilter) && "2"
						.equals(viewflagfilter))) {
			// "12"
			knsql.clear();
			// The account type of the card picks the value source. "B" or "T", in any case, read
			// the stored marketvalue column. Any other type computes actualvolume times RMTSTK
			// lastsale per symbol, for example 1000 times 12.50 giving 12500.
			String acctype = riskutil.getAccType(card, getConnection());
			if ("B".equalsIgnoreCase(acctype) || "T".equalsIgnoreCase(acctype)) {
				knsql.append(" select a.accountno, a.secsymbol, a.marketvalue ");
				knsql.append(" from RMTCPS a, RMTCM b ");
				knsql.append(" where a.accountno=b.accountno ");
			} else {
				knsql
						.append(" select a.accountno, a.secsymbol, (a.actualvolume*c.lastsale) as marketvalue ");
				knsql.append(" from RMTCPS a, RMTCM b, RMTSTK c");
				knsql.append(" where a.accountno=b.accountno ");
				knsql.append(" and a.secsymbol=c.secsymbol ");
			}
			// The join predicate has already opened the WHERE clause, so every later predicate
			// starts with "and".
			cond = "and";
			// A "*" account filter drops the account predicate.
			if (accountno != null && !acctfilter.trim().equals("*")) {
				knsql.append(cond.trim());
				knsql.append(" a.accountno in ("
						+ riskutil.fillSingleQuote(accountno) + ") ");
				cond = "and";
			}

			// The sectype predicate is appended in every case, after the optional account
			// predicate.
			knsql.append(cond.trim());
			knsql.append(" a.sectype ='02' ");

			// The customer type and account type predicates apply only when non-blank and not "*".
			if (custtypefilter != null && !"".equals(custtypefilter.trim())
					&& !custtypefilter.trim().equals("*")) {
				knsql.append(" and b.custtype in ("
						+ riskutil.fillSingleQuote(custtypefilter) + ") ");
			}
			if (custacctfilter != null && !"".equals(custacctfilter.trim())
					&& !custacctfilter.trim().equals("*")) {
				knsql.append(" and b.acctype in ("
						+ riskutil.fillSingleQuote(custacctfilter) + ") ");
			}

			Trace.info("card=" + card + ", " + itemno + "=" + command + " SQL ["
					+ knsql.getSQL() + "]");
			Trace
					.info("card=" + card + ", " + itemno + "=" + command + ",connection="
							+ getConnection());
			ResultSet rs = knsql.executeQuery(getConnection());
			if (rs != null) {
				while (rs.next()) {
					// Here the value is read as a number. accountno is overwritten by each row's
					// value, so the final trace shows the last row's account.
					marketvalue = rs.getBigDecimal("marketvalue");
					accountno = rs.getString("accountno");
					String symbol = rs.getString("secsymbol");
					// Rows missing an account, value or symbol are skipped.
					if (accountno != null && marketvalue != null
							&& symbol != null) {
						result.addElement(new MarketContent(accountno, symbol,
								marketvalue));
						if (person != null) {
							// The reference name joins the account and a nanoTime with "_", so
							// each row gets a distinct name.
							ReferenceInterface ref = person.addReference(
									"ACC_SHARE_MKTVAL", new Reference(new Long(
											System.nanoTime()), accountno
											+ "_" + new Long(System.nanoTime()),
											marketvalue, symbol));
							// The reference is linked under commandWithParams unless the monitor
							// always re-evaluates.
							if (!isAlwaysEvaluated()) {
								person.addAccordingReference(commandWithParams,
										ref);
							}
						}
					}
				}
				close(rs);
			}
		} else if (mktidfilter != null && "1".equals(viewflagfilter)) {
			boolean chkgroup = person.getMaketing() != null && person.getGroup() != null && riskutil.chkTraderGroupByMktid(mktidfilter,
					person.getMaketing().toString(), person.getGroup()
							.toString(), getConnection());
			// "11"
			if (chkgroup) {
				knsql.clear();
				String acctype = riskutil.getAccType(card, getConnection());
				if ("B".equalsIgnoreCase(acctype)
						|| "T".equalsIgnoreCase(acctype)) {
					knsql.append(" select a.accountno, a.secsymbol, a.marketvalue ");
					knsql.append(" from RMTCPS a, RMTCM b ");
					knsql.append(" where a.accountno=b.accountno ");
				} else {
					knsql
							.append(" select a.accountno, a.secsymbol, (a.actualvolume*c.lastsale) as marketvalue ");
					knsql.append(" from RMTCPS a, RMTCM b, RMTSTK c");
					knsql.append(" where a.accountno=b.accountno ");
					knsql.append(" and a.secsymbol=c.secsymbol ");
				}
				cond = "and";
				if (accountno != null && !acctfilter.trim().equals("*")) {
					knsql.append(cond.trim());
					knsql.append(" a.accountno in ("
							+ riskutil.fillSingleQuote(accountno) + ") ");
					cond = "and";
				}

				knsql.append(cond.trim());
				knsql.append(" a.sectype ='02' ");
				if (custtypefilter != null && !"".equals(custtypefilter.trim())
						&& !custtypefilter.trim().equals("*")) {
					knsql.append(" and b.custtype in ("
							+ riskutil.fillSingleQuote(custtypefilter) + ") ");
				}
				if (custacctfilter != null && !"".equals(custacctfilter.trim())
						&& !custacctfilter.trim().equals("*")) {
					knsql.append(" and b.acctype in ("
							+ riskutil.fillSingleQuote(custacctfilter) + ") ");
				}

				Trace.info("card=" + card + ", " + itemno + "=" + command
						+ " SQL [" + knsql.getSQL() + "]");
				Trace
						.info("card=" + card + ", " + itemno + "=" + command
								+ ",connection=" + getConnection());
				ResultSet rs2 = knsql.executeQuery(getConnection());
				if (rs2 != null) {
					while (rs2.next()) {
						String account_no = rs2.getString("accountno");
						String symbol = rs2.getString("secsymbol");
						// In this branch the value is read as text and parsed through butil.
						BigDecimal mktval = butil.parseBigDecimal(rs2
								.getString("marketvalue"));
						if (account_no != null && symbol != null
								&& mktval != null) {

							result.addElement(new MarketContent(account_no,
									symbol, mktval));
							if (person != null) {
								// Unlike the other branches, the reference name is the plain row
								// account with no nanoTime suffix.
								ReferenceInterface ref = person.addReference(
										"ACC_SHARE_MKTVAL", new Reference(
												new Long(System.nanoTime()),
												account_no, mktval, symbol));
								if (!isAlwaysEvaluated()) {
									person.addAccordingReference(
											commandWithParams, ref);
								}
							}
						}
					}
					close(rs2);
				}
			}
		} else if ((acctfilter == null || "".equals(acctfilter))
				&& (mktidfilter == null || "".equals(mktidfilter))
				&& (viewflagfilter == null || ""
						.equals(viewflagfilter))) {
			// "00"
			knsql.clear();
			knsql.clear();
			String acctype = riskutil.getAccType(card, getConnection());
			if ("B".equalsIgnoreCase(acctype) || "T".equalsIgnoreCase(acctype)) {
				knsql.append(" select a.accountno, a.secsymbol, a.marketvalue ");
				knsql.append(" from RMTCPS a, RMTCM b ");
				knsql.append(" where a.accountno=b.accountno ");
			} else {
				knsql
						.append(" select a.accountno, a.secsymbol, (a.actualvolume*c.lastsale) as marketvalue ");
				knsql.append(" from RMTCPS a, RMTCM b, RMTSTK c");
				knsql.append(" where a.accountno=b.accountno ");
				knsql.append(" and a.secsymbol=c.secsymbol ");
			}
			cond = "and";
			// The last branch always restricts by the resolved account.
			knsql.append(cond.trim());
			knsql.append(" a.accountno in ("
					+ riskutil.fillSingleQuote(accountno) + ") ");
			knsql.append(cond.trim());
			knsql.append(" a.sectype ='02' ");

			if (custtypefilter != null && !"".equals(custtypefilter.trim())
					&& !custtypefilter.trim().equals("*")) {
				knsql.append(" and b.custtype in ("
						+ riskutil.fillSingleQuote(custtypefilter) + ") ");
			}
			if (custacctfilter != null && !"".equals(custacctfilter.trim())
					&& !custacctfilter.trim().equals("*")) {
				knsql.append(" and b.acctype in ("
						+ riskutil.fillSingleQuote(custacctfilter) + ") ");
			}

			Trace.info("card=" + card + ", " + itemno + "=" + command + " SQL ["
					+ knsql.getSQL() + "]");
			Trace
					.info("card=" + card + ", " + itemno + "=" + command + ", connection="
							+ getConnection());
			ResultSet rs = knsql.executeQuery(getConnection());
			if (rs != null) {
				while (rs.next()) {
					marketvalue = rs.getBigDecimal("marketvalue");
					accountno = rs.getString("accountno");
					String symbol = rs.getString("secsymbol");
					if (accountno != null && marketvalue != null
							&& symbol != null) {

						result.addElement(new MarketContent(accountno, symbol,
								marketvalue));

						if (person != null) {
							ReferenceInterface ref = person.addReference(
									"ACC_SHARE_MKTVAL", new Reference(new Long(
											System.nanoTime()), accountno
											+ "_" + new Long(System.nanoTime()),
											marketvalue, symbol));
							if (!isAlwaysEvaluated()) {
								person.addAccordingReference(commandWithParams,
										ref);
							}
						}
					}
				}
				close(rs);
			}

		}
		// The result is stored under commandWithParams even when empty.
		if (!isAlwaysEvaluated() && person != null) {
			person.setAccordingTo(commandWithParams, result);
		}
		Trace
				.info(itemno
						+ "="
						+ command
						+ " Filter ["
						+ "mktid="
						+ mktid
						+ ",mktidfilter="
						+ mktidfilter
						+ ",viewflag="
						+ viewflag
						+ ",viewflagfilter="
						+ viewflagfilter
						+ ",accountno="
						+ accountno
						+ "] exp:"
						+ exp
						+ ",@person="
						+ person
						+ ", result=" + result);
		// Null is returned only for the sentinel card.
		return result;
	}

	@SuppressWarnings("unchecked")
	public MultipleContent<CreditContent> ACC_TOTALCOST(Map args,
			Map transientVar) throws Exception {
		// Returns the summed cost amount from RMTCPS rows with sectype '02' for the resolved
		// account. It joins RMTCM when customer filters are present.
		String command = "ACC_TOTALCOST";
		String card = (String) transientVar.get("card");
		AlertPerson person = (AlertPerson) transientVar.get("person");
		if (person != null) {
			card = person.getIdentity();
		}

		// Fails before any lookup when no card can be resolved.
		if (card == null) {
			throw new MonitorException("Card id not specified");
		}
		
		// Only presence of the ACC_TOTALCOST structure is checked.
		Structure struct = StructureManager.get("ACC_TOTALCOST");
		if (struct == null) {
			throw new MonitorException("ACC_TOTALCOST structure not found");
		}

		
		// Key for the stored result and linked references.
		String commandWithParams = "ACC_TOTALCOST()";
		// for record filter
		String mktid = (String) transientVar.get("mktid");
		String viewflag = (String) transientVar.get("subfilter5");
		String accountno = (String) transientVar.get("subfilter1");
		if (accountno == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				accountno = (String) prop.get("subfilter1");
			}
		}
		if (viewflag == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				viewflag = (String) prop.get("subfilter5");
			}
		}
		if (mktid == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				mktid = (String) prop.get("mktid");
			}
		}
		Trace.debug(this, "itemno : " + transientVar.get("itemno"));
		// A non-numeric itemno throws NumberFormatException; an expression, when present,
		// overrides it.
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this, itemno + "=expression : " + exp);
		if (exp != null) {
			Map map = exp.getFilter("ACC_TOTALCOST");
			Trace.debug(this, "filter : " + map);
			itemno = exp.getItem();
		}
		// With no subfilter1, the person's identity serves as the account number.
		if (accountno == null) {
			accountno = person.getIdentity();
		}
		// The sentinel card returns null before the filter row is read.
		if (noneacctfilter.equals(card)) {
			return null;
		}

		String acctfilter = null;
		String viewflagfilter = null;
		String mktidfilter = null;
		String custtypefilter = null;
		String custacctfilter = null;
		// Only the first filter row is used; without one, all filter values stay null.
		ResultSet rs3 = riskutil.getFilter("ACC_TOTALCOST", itemno,
				getConnection());
		if (rs3 != null) {
			if (rs3.next()) {
				acctfilter = rs3.getString("subfilter1");
				viewflagfilter = rs3.getString("subfilter5");
				mktidfilter = rs3.getString("mktid");
				custtypefilter = rs3.getString("custtype");
				custacctfilter = rs3.getString("custacct");
			}
			close(rs3);
		}
		String cond = "where";
		BigDecimal sumtotalcost = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		MultipleContent<CreditContent> result = new MultipleContent<CreditContent>();

		// Normalised to "", so the null half of the later acctfilter tests never holds.
		if (acctfilter == null) {
			acctfilter = "";
		}

		// The first branch is taken when the account text occurs in acctfilter, or on a marketing
		// match with view flag "2". Otherwise mktidfilter with view flag "1" is needed, or all
		// filters empty.
		if ((accountno != null && !"".equals(accountno) && acctfilter
				.indexOf(accountno) >= 0)
				|| (person.getMaketing() != null && person.getMaketing().equals(mktidfilter) && "2"
						.equals(viewflagfilter))) {
			// "12"
			knsql.clear();
			knsql.append("select accountno,sum(amount) sumtotalcost ");
			knsql.append(" from RMTCPS ");
			// A "*" account filter drops the account predicate from the plain query.
			if (acctfilter == null || !acctfilter.trim().equals("*")) {
				knsql.append(cond.trim());
				knsql.append(" accountno in ("
						+ riskutil.fillSingleQuote(accountno) + ") ");
				cond = "and";
			}
			knsql.append(cond.trim());
			knsql.append(" sectype ='02' ");
			// Either non-blank customer filter replaces the plain query with a join on RMTCM,
			// which always restricts to the resolved account.
			if ((custtypefilter != null && !"".equals(custtypefilter.trim()))
					|| (custacctfilter != null && !"".equals(custacctfilter
							.trim()))) {
				knsql.clear();
				knsql.append(" select  a.accountno, sum(a.amount) sumtotalcost");
				knsql.append(" from RMTCPS  a, RMTCM b ");
				knsql.append(" where a.accountno = b.accountno ");
				knsql.append(" and a.sectype='02' ");
				knsql.append(" and a.accountno  in ("
						+ riskutil.fillSingleQuote(accountno) + ")  ");
				if (custtypefilter != null && !"".equals(custtypefilter.trim())
						&& !custtypefilter.trim().equals("*")) {
					knsql.append(" and b.custtype in ("
							+ riskutil.fillSingleQuote(custtypefilter) + ") ");
				}
				if (custacctfilter != null && !"".equals(custacctfilter.trim())
						&& !custacctfilter.trim().equals("*")) {
					knsql.append(" and b.acctype in ("
							+ riskutil.fillSingleQuote(custacctfilter) + ") ");
				}
			}

			Trace.info("card=" + card + ", " + itemno + "=" + command + " SQL ["
					+ knsql.getSQL() + "]");
			Trace
					.info("card=" + card + ", " + itemno + "=" + command + ",connection="
							+ getConnection());
			ResultSet rs = knsql.executeQuery(getConnection());
			if (rs != null) {
				// Only the first row is read; a null sum adds nothing.
				if (rs.next()) {
					sumtotalcost = rs.getBigDecimal("sumtotalcost");
					if (sumtotalcost != null) {
						// The content is keyed by the resolved account number, while the reference
						// takes the account from the row.
						result.addElement(new CreditContent(accountno,
								sumtotalcost));
						if (person != null) {
							ReferenceInterface aref = new Reference(new Long(
									System.nanoTime()), rs
									.getString("accountno"), sumtotalcost);
							ReferenceInterface ref = person.addReference(
									"ACC_TOTALCOST", aref);
							if (!isAlwaysEvaluated()) {
								person.addAccordingReference(commandWithParams,
										ref);
							}
						}
					}
				}
				close(rs);
			}

		} else if (mktidfilter != null && "1".equals(viewflagfilter)) {
			// "11"
			boolean chkgroup = person.getMaketing() != null && person.getGroup() != null && riskutil.chkTraderGroupByMktid(mktidfilter,
					person.getMaketing().toString(), person.getGroup()
							.toString(), getConnection());
			// The query only runs when the person has marketing id and group, and the trader-group
			// check accepts them.
			if (chkgroup) {
				knsql.clear();
				knsql.append(" select accountno,sum(amount) sumtotalcost ");
				knsql.append(" from RMTCPS ");
				cond = "where";
				knsql.append(cond.trim());
				// The plain query restricts by person.getCard(), but the join form that replaces
				// it when customer filters are set restricts by the resolved account number.
				knsql
						.append(" accountno in ("
								+ riskutil.fillSingleQuote(person.getCard()
										.toString()) + ") ");
				knsql.append(" and sectype ='02' ");
				if ((custtypefilter != null && !"".equals(custtypefilter.trim()))
						|| (custacctfilter != null && !"".equals(custacctfilter
								.trim()))) {
					knsql.clear();
					knsql.append(" select  a.accountno, sum(a.amount) sumtotalcost ");
					knsql.append(" from RMTCPS  a, RMTCM b ");
					knsql.append(" where a.accountno = b.accountno ");
					knsql.append(" and a.sectype='02' ");
					knsql.append(" and a.accountno  in ("
							+ riskutil.fillSingleQuote(accountno) + ")  ");
					if (custtypefilter != null && !"".equals(custtypefilter.trim())
							&& !custtypefilter.trim().equals("*")) {
						knsql.append(" and b.custtype in ("
								+ riskutil.fillSingleQuote(custtypefilter) + ") ");
					}
					if (custacctfilter != null && !"".equals(custacctfilter.trim())
							&& !custacctfilter.trim().equals("*")) {
						knsql.append(" and b.acctype in ("
								+ riskutil.fillSingleQuote(custacctfilter) + ") ");
					}
				}

				Trace.info("card=" + card + ", " + itemno + "=" + command
						+ " SQL [" + knsql.getSQL() + "]");
				Trace
						.info("card=" + card + ", " + itemno + "=" + command
								+ ",connection=" + getConnection());
				ResultSet rs2 = knsql.executeQuery(getConnection());
				if (rs2 != null) {
					// Every returned row with a non-null sum is added.
					while (rs2.next()) {
						sumtotalcost = rs2.getBigDecimal("sumtotalcost");
						if (sumtotalcost != null) {
							// Both the content and the reference are keyed by person.getCard()
							// rather than a row column.
							result.addElement(new CreditContent(person
									.getCard().toString(), sumtotalcost));
							if (person != null) {
								ReferenceInterface ref = person.addReference(
										"ACC_TOTALCOST", new Reference(
												new Long(System.nanoTime()),
												person.getCard().toString(),
												sumtotalcost));
								if (!isAlwaysEvaluated()) {
									person.addAccordingReference(
											commandWithParams, ref);
								}
							}
						}
					}
					close(rs2);
				}
			}
		} else if ((acctfilter == null || "".equals(acctfilter))
				&& (mktidfilter == null || "".equals(mktidfilter))
				&& (viewflagfilter == null || ""
						.equals(viewflagfilter))) {
			// "00"
			knsql.clear();
			knsql.append("select accountno,sum(amount) sumtotalcost ");
			knsql.append(" from RMTCPS ");
			// This branch is reached only with an empty acctfilter, so the account predicate is
			// always appended here.
			if (acctfilter == null || !acctfilter.trim().equals("*")) {
				knsql.append(cond.trim());
				knsql.append(" accountno in ("
						+ riskutil.fillSingleQuote(accountno) + ") ");
				cond = "and";
			}
			knsql.append(cond.trim());
			knsql.append(" sectype ='02' ");

			Trace.info("card=" + card + ", " + itemno + "=" + command + " SQL ["
					+ knsql.getSQL() + "]");
			ResultSet rs = knsql.executeQuery(getConnection());
			if (rs != null) {
				if (rs.next()) {
					sumtotalcost = rs.getBigDecimal("sumtotalcost");
					if (sumtotalcost != null) {
						// The content is keyed by person.getCard(), while the reference takes the
						// account from the row.
						result.addElement(new CreditContent(person.getCard()
								.toString(), sumtotalcost));
						if (person != null) {
							ReferenceInterface aref = new Reference(new Long(
									System.nanoTime()), rs
									.getString("accountno"), sumtotalcost);
							ReferenceInterface ref = person.addReference(
									"ACC_TOTALCOST", aref);
							if (!isAlwaysEvaluated()) {
								person.addAccordingReference(commandWithParams,
										ref);
							}
						}
					}
				}
				close(rs);
			}

		}

		// The result is stored under commandWithParams even when empty.
		if (!isAlwaysEvaluated() && person != null) {
			person.setAccordingTo(commandWithParams, result);
		}
		Trace
				.info("card=" + card + ", " + itemno + "=" + command
						+ " Filter [" + "accountno=" + person.getIdentity()
						+ "acctfilter=" + acctfilter + ",mktid="
						+ person.getMaketing() + ",mktidfilter=" + mktidfilter
						+ ",custtype=" + custtypefilter + ",custacct="
						+ custacctfilter + ",viewflag=" + mktidfilter
						+ "] exp:" + exp + ",@person=" + person + ", result="
						+ result);
		// Null is returned only for the sentinel card.
		return result;
	}

	/*
	 * business rule
	 */
	@SuppressWarnings("unchecked")
	public MultipleContent<CreditContent> ACC_TOTALMKTVAL(Map args,
			Map transientVar) throws Exception {
		// Returns the total market value per account, summed over RMTCPS rows with sectype '02'.
		// It uses stored values or volume times last sale, depending on the account type.
		String command = "ACC_TOTALMKTVAL";
		String card = (String) transientVar.get("card");
		AlertPerson person = (AlertPerson) transientVar.get("person");
		if (person != null)
			card = person.getIdentity();
		// Fails before any lookup when no card can be resolved.
		if (card == null) {
			throw new MonitorException("Card id not specified");
		}
		
		// Only presence of the ACC_TOTALMKTVAL structure is checked.
		Structure struct = StructureManager.get("ACC_TOTALMKTVAL");
		if (struct == null) {
			throw new MonitorException("ACC_TOTALMKTVAL structure not found");
		}
		
		// Key for the stored result and linked references.
		String commandWithParams = "ACC_TOTALMKTVAL()";
		String mktid = (String) transientVar.get("mktid");
		String viewflag = (String) transientVar.get("subfilter5");
		String account = (String) transientVar.get("subfilter1");
		if (account == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				account = (String) prop.get("subfilter1");
			}
		}
		if (viewflag == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				viewflag = (String) prop.get("subfilter5");
			}
		}
		if (mktid == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				mktid = (String) prop.get("mktid");
			}
		}
		int itemno = 0;
		// A non-numeric itemno throws NumberFormatException; an expression, when present,
		// overrides it.
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this, itemno + "=expression : " + exp);
		if (exp != null) {
			Map map = exp.getFilter("ACC_TOTALMKTVAL");
			Trace.debug(this, "filter : " + map);
			itemno = exp.getItem();
		}

		// With no subfilter1, the person's identity is used as the account.
		if (account == null) {
			account = person.getIdentity();
		}

		// The sentinel card returns null before the filter row is read.
		if (noneacctfilter.equals(card)) {
			return null;
		}

		String acctfilter = null;
		String viewflagfilter = null;
		String mktidfilter = null;
		String custtypefilter = null;
		String custacctfilter = null;
		// Only the first filter row is used; without one, all filter values stay null.
		ResultSet rs3 = riskutil.getFilter("ACC_TOTALMKTVAL", itemno,
				getConnection());
		if (rs3 != null) {
			if (rs3.next()) {
				acctfilter = rs3.getString("subfilter1");
				viewflagfilter = rs3.getString("subfilter5");
				mktidfilter = rs3.getString("mktid");
				custtypefilter = rs3.getString("custtype");
				custacctfilter = rs3.getString("custacct");
			}
			close(rs3);
		}
		MultipleContent<CreditContent> result = new MultipleContent<CreditContent>();
		KnSQL knsql = new KnSQL(this);

		BigDecimal mktvalvalue = new BigDecimal(0);

		// Normalised so the indexOf test below cannot fail on a missing filter.
		if (acctfilter == null) {
			acctfilter = "";
		}

		// Same branch order as the other functions: account found in acctfilter or marketing match
		// with view flag "2", then mktidfilter with view flag "1", then all filters empty.
		if ((account != null && !"".equals(account) && acctfilter
				.indexOf(account) >= 0)
				|| (person.getMaketing() != null
						&& person.getMaketing().equals(mktidfilter) && "2"
						.equals(viewflagfilter))) {
			// "12"
			knsql.clear();
			// "B" or "T" accounts sum the stored market value. Others sum actualvolume times
			// RMTSTK lastsale, for example 1000 times 12.50 plus 200 times 40 giving 20500.
			String acctype = riskutil.getAccType(card, getConnection());
			if ("B".equalsIgnoreCase(acctype) || "T".equalsIgnoreCase(acctype)) {
				knsql
						.append("select a.accountno, sum(a.marketvalue) as mktval ");
				knsql.append(" from RMTCPS a, RMTCM b ");
				knsql.append(" where a.accountno=b.accountno ");
			} else {
				knsql
						.append(" select a.accountno, a.secsymbol, sum(a.actualvolume*c.lastsale) as mktval ");
				knsql.append(" from RMTCPS a, RMTCM b, RMTSTK c ");
				knsql.append(" where a.accountno=b.accountno ");
				knsql.append(" and a.secsymbol=c.secsymbol ");
			}

			// In every branch the account is matched by equality. The value passes through
			// RKFS003.escapeQuote and is placed between single quotes, and a "*" account filter is
			// not consulted.
			knsql.append(" and  a.accountno ='" + RKFS003.escapeQuote(account) + "' ");
			knsql.append(" and a.sectype='02' ");
			if (custtypefilter != null && !"".equals(custtypefilter.trim())
					&& !custtypefilter.trim().equals("*")) {
				knsql.append(" and b.custtype in ("
						+ riskutil.fillSingleQuote(custtypefilter) + ") ");
			}
			if (custacctfilter != null && !"".equals(custacctfilter.trim())
					&& !custacctfilter.trim().equals("*")) {
				knsql.append(" and b.acctype in ("
						+ riskutil.fillSingleQuote(custacctfilter) + ") ");
			}

			// Grouping by account gives one summed row per account; the equality predicate narrows
			// that to the single resolved account.
			knsql.append(" group by accountno ");

			Trace.info("card=" + card + ", " + itemno + "=" + command + " SQL ["
					+ knsql.getSQL() + "]");
			ResultSet rs = knsql.executeQuery(getConnection());
			if (rs != null) {
				while (rs.next()) {
					String accountno = rs.getString("accountno");
					// The sum is read as text and parsed through butil; mktvalvalue keeps the
					// latest parsed value for the reference.
					BigDecimal mktval = butil.parseBigDecimal(rs
							.getString("mktval"));
					mktvalvalue = mktval;
					// Rows missing an account or a parseable value are skipped.
					if (accountno != null && mktval != null) {
						result.addElement(new CreditContent(accountno, mktval));
						if (person != null) {
							// The reference records the row account and summed value under a
							// nanoTime id, and is linked under commandWithParams unless the
							// monitor always re-evaluates.
							ReferenceInterface ref = person.addReference(
									"ACC_TOTALMKTVAL", new Reference(new Long(
											System.nanoTime()), accountno,
											mktvalvalue));

							if (!isAlwaysEvaluated()) {
								person.addAccordingReference(commandWithParams,
										ref);
							}
						}
					}
				}
				close(rs);
			}
		} else if (mktidfilter != null && "1".equals(viewflagfilter)) {
			// "11"
			boolean chkgroup = person.getMaketing() != null && person.getGroup() != null && riskutil.chkTraderGroupByMktid(mktidfilter,
					person.getMaketing().toString(), person.getGroup()
							.toString(), getConnection());
			// The query only runs when the person has marketing id and group, and
			// chkTraderGroupByMktid accepts them.
			if (chkgroup) {
				knsql.clear();
				String acctype = riskutil.getAccType(card, getConnection());
				if ("B".equalsIgnoreCase(acctype)
						|| "T".equalsIgnoreCase(acctype)) {
					knsql
							.append("select a.accountno, sum(a.marketvalue) as mktval ");
					knsql.append(" from RMTCPS a, RMTCM b ");
					knsql.append(" where a.accountno=b.accountno ");
				} else {
					knsql
							.append(" select a.accountno, a.secsymbol, sum(a.actualvolume*c.lastsale) as mktval ");
					knsql.append(" from RMTCPS a, RMTCM b, RMTSTK c ");
					knsql.append(" where a.accountno=b.accountno ");
					knsql.append(" and a.secsymbol=c.secsymbol ");
				}
				knsql.append(" and  a.accountno ='" + RKFS003.escapeQuote(account) + "' ");
				knsql.append(" and a.sectype='02' ");
				if (custtypefilter != null && !"".equals(custtypefilter.trim())
						&& !custtypefilter.trim().equals("*")) {
					knsql.append(" and b.custtype in ("
							+ riskutil.fillSingleQuote(custtypefilter) + ") ");
				}
				if (custacctfilter != null && !"".equals(custacctfilter.trim())
						&& !custacctfilter.trim().equals("*")) {
					knsql.append(" and b.acctype in ("
							+ riskutil.fillSingleQuote(custacctfilter) + ") ");
				}
				knsql.append(" group by accountno ");
				Trace.info("card=" + card + ", " + itemno + "=" + command
						+ " SQL [" + knsql.getSQL() + "]");
				ResultSet rs = knsql.executeQuery(getConnection());
				if (rs != null) {
					while (rs.next()) {
						String accountno = rs.getString("accountno");
						BigDecimal mktval = butil.parseBigDecimal(rs
								.getString("mktval"));
						mktvalvalue = mktval;
						if (accountno != null && mktval != null) {
							result.addElement(new CreditContent(accountno,
									mktval));
							if (person != null) {
								ReferenceInterface ref = person.addReference(
										"ACC_TOTALMKTVAL", new Reference(
												new Long(System.nanoTime()),
												accountno, mktval));
								if (!isAlwaysEvaluated()) {
									person.addAccordingReference(
											commandWithParams, ref);
								}
							}
						}
					}
					close(rs);
				}
			}
		} else if ((acctfilter == null || "".equals(acctfilter))
				&& (mktidfilter == null || "".equals(mktidfilter))
				&& (viewflagfilter == null || ""
						.equals(viewflagfilter))) {
			// "00"
			knsql.clear();
			// The last branch builds the same query as the first, including the customer filters.
			String acctype = riskutil.getAccType(card, getConnection());
			if ("B".equalsIgnoreCase(acctype) || "T".equalsIgnoreCase(acctype)) {
				knsql
						.append("select a.accountno, sum(a.marketvalue) as mktval ");
				knsql.append(" from RMTCPS a, RMTCM b ");
				knsql.append(" where a.accountno=b.accountno ");
			} else {
				knsql
						.append(" select a.accountno, a.secsymbol, sum(a.actualvolume*c.lastsale) as mktval ");
				knsql.append(" from RMTCPS a, RMTCM b, RMTSTK c ");
				knsql.append(" where a.accountno=b.accountno ");
				knsql.append(" and a.secsymbol=c.secsymbol ");
			}
			knsql.append(" and  a.accountno ='" + RKFS003.escapeQuote(account) + "' ");
			knsql.append(" and a.sectype='02' ");
			if (custtypefilter != null && !"".equals(custtypefilter.trim())
					&& !custtypefilter.trim().equals("*")) {
				knsql.append(" and b.custtype in ("
						+ riskutil.fillSingleQuote(custtypefilter) + ") ");
			}
			if (custacctfilter != null && !"".equals(custacctfilter.trim())
					&& !custacctfilter.trim().equals("*")) {
				knsql.append(" and b.acctype in ("
						+ riskutil.fillSingleQuote(custacctfilter) + ") ");
			}
			knsql.append(" group by accountno ");

			Trace.info("card=" + card + ", " + itemno + "=" + command + " SQL ["
					+ knsql.getSQL() + "]");
			Trace
					.info("card=" + card + ", " + itemno + "=" + command + ", connection="
							+ getConnection());
			ResultSet rs = knsql.executeQuery(getConnection());
			if (rs != null) {
				while (rs.next()) {
					String accountno = rs.getString("accountno");
					BigDecimal mktval = butil.parseBigDecimal(rs
							.getString("mktval"));
					mktvalvalue = mktval;
					if (accountno != null && mktval != null) {
						result.addElement(new CreditContent(accountno, mktval));
						if (person != null) {
							ReferenceInterface ref = person.addReference(
									"ACC_TOTALMKTVAL", new Reference(new Long(
											System.nanoTime()), accountno,
											mktval));
							if (!isAlwaysEvaluated()) {
								person.addAccordingReference(commandWithParams,
										ref);
							}
						}
					}
				}
				close(rs);
			}
		}
		// The result is stored under commandWithParams even when empty.
		if (!isAlwaysEvaluated() && person != null) {
			person.setAccordingTo(commandWithParams, result);
		}
		Trace.info(itemno + "=" + command + " Filter [" + "account="
				+ person.getIdentity() + ",mktid=" + person.getMaketing()
				+ ",mktidfilter=" + mktidfilter + ",viewflag=" + viewflag
				+ ",viewflagfilter=" + viewflagfilter + "] exp:" + exp
				+ ",@person=" + person + ", result=" + result);
		// Null is returned only for the sentinel card.
		return result;
	}

	/**
	 * Synchronized, so concurrent calls on one instance run one at a time. execute runs with the
	 * main, center and global connections before every dispatch. The name is then matched
	 * case-insensitively against the six functions, and any other name throws MonitorException
	 * naming the function and this class.
	 */
	public synchronized Object evaluate(Function function, Map args,
			Map transientVar) throws Exception {
		execute(getConnection(), getCenterConnection(), getGlobalConnection(),
				transientVar);
		if ("ACC_SHARE_COST".equalsIgnoreCase(function.getName())) {
			return ACC_SHARE_COST(args, transientVar);
		} else if ("ACC_APPCREDIT".equalsIgnoreCase(function.getName())) {
			return ACC_APPCREDIT(args, transientVar);
		} else if ("ACC_LOAN".equalsIgnoreCase(function.getName())) {
			return ACC_LOAN(args, transientVar);
		} else if ("ACC_TOTALCOST".equalsIgnoreCase(function.getName())) {
			return ACC_TOTALCOST(args, transientVar);
		} else if ("ACC_SHARE_MKTVAL".equalsIgnoreCase(function.getName())) {
			return ACC_SHARE_MKTVAL(args, transientVar);
		} else if ("ACC_TOTALMKTVAL".equalsIgnoreCase(function.getName())) {
			return ACC_TOTALMKTVAL(args, transientVar);
		}
		throw new MonitorException(function.getName()
				+ " function not supported on "
				+ this.getClass().getName());
	}

	/**
	 * Appends this class and its revision marker to the inherited version text.
	 */
	@Override
	public String fetchVersion() {
		return super.fetchVersion() + RKFS005.class + "=$Revision$\n";
	}

	/**
	 * Returns the static FUNCTIONS array itself, so a caller that changes an element changes it
	 * for every instance.
	 */
	public String[] getFunctions() {
		return FUNCTIONS;
	}

	/**
	 * Returns the key set of the inherited records map, or null when no records exist; main prints
	 * 0 in that case.
	 */
	public Collection getRecords() {
		if (records == null) {
			return null;
		} else {
			return records.keySet();
		}
	}

	/**
	 * Always "RKFS005", from the table field.
	 */
	public String getTable() {
		return table;
	}

}
