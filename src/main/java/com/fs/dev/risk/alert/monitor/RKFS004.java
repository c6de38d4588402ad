/*
 * Serves eighteen share-level functions to the risk alert expression engine, each reading one
 * column per security from a stock table. Every function returns that column as symbol-value
 * content, except SHARE_SEC_TYPE, which returns a single string. evaluate first runs the inherited
 * execute with the main, center and global connections, then dispatches by name to a SHARE_
 * method. Each method takes the card from the transient map or from the person in it, gets the
 * alert item's share-code filter through RiskAlertUtility, builds its query with KnSQL, and
 * records every row as a reference on the person. main builds the connections from command-line
 * options, then either evaluates one function for one card or runs collect.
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
 * Builds on MonitorTable for connections, records, close and execute. getFunctions, getRecords and
 * getTable expose the supported function names, the collected record keys and the table name.
 */
public class RKFS004 extends MonitorTable implements RecordSetInterface {
	
	/**
	 * Each name here has a matching case-insensitive branch in evaluate, and getFunctions hands
	 * out this same array. A new function needs an entry here, a branch in evaluate and its own
	 * method.
	 */
	public static String[] FUNCTIONS = {
		"SHARE_PE",
		"SHARE_PB",
		"SHARE_PAR",
		"SHARE_DPS",
		"SHARE_DVD_YIELD",
		"SHARE_MKT_CAP",
		"SHARE_EPS",
		"SHARE_MONTH_DVD",
		"SHARE_DIVIDEND",
		"SHARE_STATUS",
		"SHARE_LISTED",
		"SHARE_TURNOVER",
		"SHARE_CAP_PAIDUP",
		"SHARE_FOREIGN_QSHARE",
		"SHARE_P_SHARE",
		"SHARE_SEC_TYPE",
		"SHARE_LASTSALE",
		"SHARE_CLOSEPRICE"
	};	
	
	/**
	 * Returned unchanged by getTable.
	 */
	private String table = "SHARE";
	/**
	 * Turns each fetched column string into the BigDecimal that the share functions store and
	 * return.
	 */
	private BeanUtility butil = new BeanUtility();	
	
	// only this identity is evaluated by the share functions
	private String noneacctfilter = "noneacctfilter";	
	
	/**
	 * Supplies the per-item filter rows and the quoting that turns a share-code list into an SQL
	 * IN list.
	 */
	private RiskAlertUtility riskutil = new RiskAlertUtility();
	
	/**
	 * Reads the options, opens connections, then takes one of two paths. If both -fn and -cid are
	 * given, it evaluates that one function for that card and prints the references. Otherwise it
	 * runs collect and prints the record count. With no arguments it only prints usage. An
	 * SQLException prints its vendor error code after the stack trace, and any other exception
	 * only prints the trace.
	 */
	public static void main(String[] args) {
		try {
			if (args.length>0) {
				String option = null;
				String fnname = null;
				String card = null;
				String xchgmkt = null;
				String period = "10";
				String timing = "D";
				// ZERO is inherited and stays the AdjustPCT value when -adj is absent.
				BigDecimal adjpct = ZERO;
				// Stays 0 unless -itm is given. With no expression in the transient map, this is
				// the item whose filter row the function reads.
				int itemno = 0;
				// Collects -pp pairs. They are handed to setProperties only after a main
				// connection exists.
				Map prop = new HashMap();
				RKFS004 jm = new RKFS004();
				// A flag at the last position has no value after it and is ignored, keeping its
				// default. A repeated flag overwrites the earlier value, since the later setter
				// call wins.
				for (int i=0, isz=args.length; i<isz; i++) {
					String para = args[i];
					if (para.equalsIgnoreCase("-url")) {
						if (args.length>i+1) {
							jm.setUrl(args[i+1]);
						}//end if
					} else
					if (para.equalsIgnoreCase("-u")) {
						if (args.length>i+1) {
							jm.setUser(args[i+1]);
						}//end if
					} else
					if (para.equalsIgnoreCase("-p")) {
						if (args.length>i+1) {
							jm.setPassword(args[i+1]);
						}//end if
					} else
					if (para.equalsIgnoreCase("-d")) {
						if (args.length>i+1) {
							jm.setDriver(args[i+1]);
						}//end if
					} else
					if (para.equalsIgnoreCase("-ms")) {
						if (args.length>i+1) {
							jm.setSection(args[i+1]);
						}//end if
					} else
					if (para.equalsIgnoreCase("-cs")) {
						if (args.length>i+1) {
							jm.setCenterSection(args[i+1]);
						}//end if
					} else
					if (para.equalsIgnoreCase("-gs")) {
						if (args.length>i+1) {
							jm.setGlobalSection(args[i+1]);
						}//end if
					} else
					if (para.equalsIgnoreCase("-dir")) {
						if (args.length>i+1) {
							jm.setDirectory(args[i+1]);
						}//end if
					} else
					if (para.equalsIgnoreCase("-date")) {
						if (args.length>i+1) {
							jm.setDate(args[i+1]);
						}//end if
					} else
					if (para.equalsIgnoreCase("-exec")) {
						// -exec on its own turns execution on. If the next token does not begin
						// with '-', it is read with Boolean.valueOf: "TRUE" or "true" keep
						// execution on, and any other word, such as "false" or "yes", turns it
						// off.
						jm.setExecuted(true);
						if (args.length>i+1 && (args[i+1].charAt(0)!='-')) {
							jm.setExecuted(Boolean.valueOf(args[i+1]));
						}//end if
					} else
					if (para.equalsIgnoreCase("-pp")) {
						// property name-value
						if (args.length>i+1) {
							String paramName = args[i+1];
							// Splits at the first '='. For example, "mode=a=b" stores name "mode"
							// with value "a=b". A token with no '=' (idx -1) or starting with '='
							// (idx 0) is dropped.
							int idx = paramName.indexOf("=");
							if (idx>0) {
								String name = paramName.substring(0, idx);
								String value = paramName.substring(idx+1);
								prop.put(name, value);
							}//end if
						}//end if
					} else
					if (para.equalsIgnoreCase("-o")) {
						if (args.length>i+1) {
							option = args[i+1];
						}//end if						
					} else
					if (para.equalsIgnoreCase("-fn")) {
						if (args.length>i+1) {
							fnname = args[i+1];
						}//end if						
					} else
					if (para.equalsIgnoreCase("-cid")) {
						if (args.length>i+1) {
							card = args[i+1];
						}//end if						
					} else
					if (para.equalsIgnoreCase("-mkt")) {
						if (args.length>i+1) {
							xchgmkt = args[i+1];
						}//end if						
					} else					
					if (para.equalsIgnoreCase("-adj")) {
						if (args.length>i+1) {
							// A non-numeric value throws NumberFormatException, which the general
							// catch at the end prints.
							adjpct = new BigDecimal(args[i+1]);
						}//end if						
					} else					
					if (para.equalsIgnoreCase("-itm")) {
						if (args.length>i+1) {
							// As with -adj, a non-integer value ends the run through the general
							// catch.
							itemno = Integer.parseInt(args[i+1]);
						}//end if						
					} 
				}//end for				
				
				// conn1 is the main connection. conn2 and conn3 stay null unless -cs or -gs is
				// given, and null ones are replaced by conn1 later.
				Connection conn1 = null;
				Connection conn2 = null;
				Connection conn3 = null;

				// Times only the opening of the main connection, printed in milliseconds just
				// after.
				long st1 = System.currentTimeMillis();
				System.out.println("get connection @"+new Date()+", "+st1);
				
				// A main section names a configured connection source. Without -ms, the instance's
				// own private connection is used instead.
				if (jm.getSection()!=null) {
					conn1 = getNewConnection(jm.getSection());				
				} else {
					conn1 = jm.getPrivateConnection();
				}//end if

				long st2 = System.currentTimeMillis();
				System.out.println("get connection response time "+(st2-st1)+" msecs.");

				
				// Center and global connections are optional, and each is opened only when its
				// section option is present.
				if (jm.getCenterSection()!=null) {
					conn2 = getNewConnection(jm.getCenterSection());				
				}//end if

				if (jm.getGlobalSection()!=null) {
					conn3 = getNewConnection(jm.getGlobalSection());				
				}//end if
				
				// Without a main connection nothing is evaluated or collected, and the run ends
				// after the message below.
				if (conn1!=null) {
					// Properties and all three connections must be set before evaluate or collect
					// use them. With only -ms given, for example, setConnection,
					// setCenterConnection and setGlobalConnection all receive conn1.
					jm.setProperties(prop);				
					jm.setConnection(conn1);
					jm.setCenterConnection((conn2==null?conn1:conn2));
					jm.setGlobalConnection((conn3==null?conn1:conn3));
					
					// Test path for one function: both a function name and a card id are needed,
					// otherwise the full collect runs.
					if (fnname!=null && card!=null) {
						// The monitor runs obtain, reading and building in that order on this
						// instance before evaluation. Its resulting properties are passed to the
						// function through the transient map.
						RiskAlertMonitor monitor = new RiskAlertMonitor();
						monitor.obtain(jm);
						monitor.reading();				
						monitor.building();
						
						// The share functions take the card from this person's identity. Only an
						// identity equal to noneacctfilter produces a query and a result; any
						// other yields null.
						RiskPerson person = new RiskPerson(card);
						Function fn = new Function(fnname);
						// The share functions read "person" and "itemno" from this map. No
						// "expression" entry is put here, so the -itm value stays the item number
						// used to look up the filter row.
						Map transientVar = new HashMap();
						transientVar.put("properties", monitor.getProperties());
						transientVar.put("person", person);		
						transientVar.put("itemno", Integer.valueOf(itemno));					
						transientVar.put("xchgmkt", xchgmkt);
						transientVar.put("RiskMonitor", monitor);		
						
						// Named arguments for the function: AdjustPCT carries the -adj value, or
						// ZERO.
						Map arg = new HashMap();
						arg.put("AdjustPCT", adjpct);
						
						// evaluate runs execute and then the named function. The printed result is
						// a MultipleContent, a String for SHARE_SEC_TYPE, or null when the card is
						// not the accepted identity.
						Object result = jm.evaluate(fn, arg, transientVar);
						System.out.println("evaluate result = "+result);
						
						// Prints every reference the person holds, then those stored under the
						// function name. Each one was added per fetched row, with the item number
						// as text and the row's value.
						System.out.println(person.getReferences());
						Collection refs = person.getReference(fnname);
						System.out.println("refs = "+refs);
						if (refs!=null) {
							Iterator it = refs.iterator();
							while (it.hasNext()) {
								ReferenceInterface ref = (ReferenceInterface)it.next();
								System.out.println(ref.getReference()+" - "+ref.getRelation()+" - "+ref.getVariant());
							}//end while				    	
						}//end if
						// Returning here skips the collect branch and the record count.
						return;
					} else {
						// Full run over every record with no transient map. Null center and global
						// connections again fall back to the main one.
						jm.collect(
							conn1, 
							(conn2==null?conn1:conn2), 
							(conn3==null?conn1:conn3), 
							null
						);
						
						// getRecords returns null when nothing was collected, so 0 is printed for
						// that case.
						System.out.println("Total records : "+(jm.getRecords()==null? 0 : jm.getRecords().size()));
					}//end if					
				} else {
					System.out.println("Connection is undefined");
				}//end if
								
			} else {
				usage();
			}//end if
		} catch (SQLException ex) {
			ex.printStackTrace();
			System.err.println("ERROR CODE : "+ex.getErrorCode());
		} catch (Exception ex) {
			ex.printStackTrace();
		}//end try
	}//end method

	/**
	 * Prints the flag list with the class name. Flags are matched case-insensitively in main, so
	 * "-URL" works like "-url".
	 */
	public static void usage() {
		System.out.println("USAGE : "+com.fs.dev.risk.alert.monitor.RKFS004.class);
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
	}//end method

	/**
	 * synchronized, so concurrent evaluations on one instance run one at a time over its shared
	 * connections and inherited state. The returned value is whatever the dispatched method
	 * returns, including null when a share function skips its query.
	 */
	public synchronized Object evaluate(Function function, Map args, Map transientVar) throws Exception {
		// Runs on every call, before any function, with the three connections currently set and
		// the caller's transient map. The function then reads from the same main connection.
		execute(
			getConnection(),
			getCenterConnection(),
			getGlobalConnection(),
			transientVar
		);		
		
		// Names match case-insensitively, so "share_pe" and "Share_PE" both reach SHARE_PE. The
		// first matching branch returns, so the order of these tests does not change the outcome.
		if ("SHARE_PE".equalsIgnoreCase(function.getName())) return SHARE_PE(args, transientVar);		
		if ("SHARE_PB".equalsIgnoreCase(function.getName())) return SHARE_PB(args, transientVar);		
		if ("SHARE_PAR".equalsIgnoreCase(function.getName())) return SHARE_PAR(args, transientVar);
		if ("SHARE_DPS".equalsIgnoreCase(function.getName())) return SHARE_DPS(args, transientVar);
		if ("SHARE_DVD_YIELD".equalsIgnoreCase(function.getName())) return SHARE_DVD_YIELD(args, transientVar);
		if ("SHARE_MKT_CAP".equalsIgnoreCase(function.getName())) return SHARE_MKT_CAP(args, transientVar);
		if ("SHARE_EPS".equalsIgnoreCase(function.getName())) return SHARE_EPS(args, transientVar);
		if ("SHARE_MONTH_DVD".equalsIgnoreCase(function.getName())) return SHARE_MONTH_DVD(args, transientVar);
		if ("SHARE_DIVIDEND".equalsIgnoreCase(function.getName())) return SHARE_DIVIDEND(args, transientVar);
		if ("SHARE_STATUS".equalsIgnoreCase(function.getName())) return SHARE_STATUS(args, transientVar);
		if ("SHARE_LISTED".equalsIgnoreCase(function.getName())) return SHARE_LISTED(args, transientVar);
		if ("SHARE_TURNOVER".equalsIgnoreCase(function.getName())) return SHARE_TURNOVER(args, transientVar);
		if ("SHARE_CAP_PAIDUP".equalsIgnoreCase(function.getName())) return SHARE_CAP_PAIDUP(args, transientVar);
		if ("SHARE_FOREIGN_QSHARE".equalsIgnoreCase(function.getName())) return SHARE_FOREIGN_QSHARE(args, transientVar);
		if ("SHARE_P_SHARE".equalsIgnoreCase(function.getName())) return SHARE_P_SHARE(args, transientVar);
		if ("SHARE_SEC_TYPE".equalsIgnoreCase(function.getName())) return SHARE_SEC_TYPE(args, transientVar);
		if ("SHARE_LASTSALE".equalsIgnoreCase(function.getName())) return SHARE_LASTSALE(args, transientVar);		
		if ("SHARE_CLOSEPRICE".equalsIgnoreCase(function.getName())) return SHARE_CLOSEPRICE(args, transientVar);
		
		// Reached only when the name matches none of the eighteen branches. The message carries
		// both the function name and this class's name.
		throw new MonitorException(function.getName()+" function not supported on "+getClass().getName());		
	}//end method

	@Override
	public String fetchVersion() {
		// Appends this class and its revision marker as one line to the parent's version text, so
		// callers get the parent's lines followed by this one.
		return super.fetchVersion() + RKFS004.class+"="+"$Revision$"+"\n";
	}//end method

	/**
	 * Returns the shared static array itself, the same one evaluate's branches mirror.
	 */
	public String[] getFunctions() {
		return FUNCTIONS;
	}//end method

	/**
	 * Exposes only the keys of the inherited records map. Per the Map contract, the key set is a
	 * view backed by that map, and it is null before any records exist.
	 */
	public Collection getRecords() {
		if (records==null) return null;
		return records.keySet();
	}//end method

	public String getTable() {
		return table;
	}

/**
 * Returns each security's cap_paidup from RM_STOCK_FUNDAMENTAL as a MultipleContent of
 * ShareContent pairs. The card comes from the person's identity if a person is present, else from
 * the "card" entry. The query runs only for the accepted identity, otherwise null is returned. The
 * alert item's first filter row limits the symbols. Every fetched row also becomes a reference on
 * the person, and outside always-evaluated mode the whole result is attached under the function
 * name.
 */
public MultipleContent SHARE_CAP_PAIDUP(Map args, Map transientVar) throws Exception {
	String command = "SHARE_CAP_PAIDUP";
	// A person in the map takes precedence: its identity replaces any "card" entry.
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	// Neither a "card" entry nor a person was available, so evaluation stops before touching the
	// database.
	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	// A Structure must be registered under the function name in StructureManager, or the function
	// refuses to run.
	Structure struct = StructureManager.get("SHARE_CAP_PAIDUP");
	if (struct==null) {
		throw new MonitorException("SHARE_CAP_PAIDUP structure not found");		
	}//end if		

	// Key under which each row's reference is linked when the monitor is not in always-evaluated
	// mode.
	String commandWithParams = "SHARE_CAP_PAIDUP()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	// Any object whose text is an integer works, such as Integer 3 or the string "3". A value like
	// "3a" throws NumberFormatException.
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	// An expression in the map overrides itemno with its own item number. Its filter map for this
	// function is only written to the debug log.
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_CAP_PAIDUP");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	// With the field holding "noneacctfilter", only a card equal to it continues. Every other card
	// falls through to the null return at the end.
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		// Looks up the filter row for this function name and item number on the main connection.
		// Only the first row is read, and a null result set leaves the filter unset.
		ResultSet rs = riskutil.getFilter(
			"SHARE_CAP_PAIDUP", 
			itemno, 
			getConnection()
		);
        
		if (rs!=null) {        
			if (rs.next()) sharecodefilter = rs.getString("subfilter4");
			
			close(rs);
		}//end if      				
      
		// cond starts as "where" and becomes "and" after the first predicate, so later predicates
		// chain correctly.
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal cap_paidup = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,cap_paidup ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		// A null, blank or "*" filter adds no predicate, so every row of the table is returned.
		// For example, " * " trims to "*" and selects all symbols, while "AAA,BBB" becomes an IN
		// list through fillSingleQuote.
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(cond);
			knsql.append(" secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
			cond = "and";
		}//end if		
		// The query runs on the main connection, the same one the filter came from, not the center
		// or global one.
		rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// Each row's value replaces the -999 start value before it is stored, so every stored
			// element carries its own row's parsed value.
			cap_paidup = butil.parseBigDecimal(rs.getString("cap_paidup"));
	
			Trace.debug(this, "cap_paidup = ["+cap_paidup+"]");
	
			// One ShareContent per row, in the order the database returns them. No rows gives an
			// empty MultipleContent, not null.
			result.addElement(new ShareContent(rs.getString("secsymbol"), cap_paidup));		
			// Each row adds its own reference under the function name. The reference's key is
			// System.nanoTime, and it carries the item number as text and the row value.
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_CAP_PAIDUP", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							cap_paidup)
					);
				// Outside always-evaluated mode, each reference is also linked under
				// "SHARE_CAP_PAIDUP()" so the person can trace which call produced it.
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		// Attached once after the loop, so the person holds the complete result, not one row at a
		// time.
		if (!isAlwaysEvaluated()) {
			if (person!=null) person.setAccordingTo("SHARE_CAP_PAIDUP", result);	
		}//end if
		
		// Logs item, filter, expression, person and result in one info line for each completed
		// evaluation.
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"] exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		// The accepted-identity path always ends here with the collected content, even when empty.
		return result;			
	}//end if		
	
	// Only reached when the card is not the accepted identity: no query runs and no reference is
	// added.
	return null;
}//end method


/**
 * Returns each security's closeprice from RMTSTK, not from the fundamental table, paired with its
 * symbol. The card checks, the item-number resolution and the reference bookkeeping are the same
 * as in the other share functions. A non-accepted card gets null.
 */
public MultipleContent SHARE_CLOSEPRICE(Map args, Map transientVar) throws Exception {
	String command = "SHARE_CLOSEPRICE";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	// Fails with MonitorException when no Structure named SHARE_CLOSEPRICE is registered.
	Structure struct = StructureManager.get("SHARE_CLOSEPRICE");
	if (struct==null) {
		throw new MonitorException("SHARE_CLOSEPRICE structure not found");		
	}//end if		

	String commandWithParams = "SHARE_CLOSEPRICE()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	// When an expression is supplied, its item number wins over the "itemno" entry for choosing
	// the filter row.
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_CLOSEPRICE");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		// Filter rows are looked up by this function's own name, so each share function can have
		// its own filter for the same item.
		ResultSet rs = riskutil.getFilter(
			"SHARE_CLOSEPRICE", 
			itemno, 
			getConnection()
		);
        
		if (rs!=null) {        
			if (rs.next()) sharecodefilter = rs.getString("subfilter4");
			
			close(rs);
		}//end if      				
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal closeprice = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,closeprice ");
		knsql.append(" from RMTSTK "); 
		// With filter "AAA" the query becomes "select secsymbol,closeprice from RMTSTK where
		// secsymbol in (...)". With no filter it reads every RMTSTK row.
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(cond);
			knsql.append(" secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
			cond = "and";
		}//end if		
		rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// A closeprice string is parsed by BeanUtility into a BigDecimal before it is stored.
			closeprice = butil.parseBigDecimal(rs.getString("closeprice"));
	
			Trace.debug(this, "closeprice = ["+closeprice+"]");
	
			result.addElement(new ShareContent(rs.getString("secsymbol"), closeprice));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_CLOSEPRICE", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							closeprice)
					);
				// References are linked under "SHARE_CLOSEPRICE()" only outside always-evaluated
				// mode.
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			if (person!=null) person.setAccordingTo("SHARE_CLOSEPRICE", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		// Empty content when the table has no matching symbols; null only for a rejected card.
		return result;			
	}//end if		
	
	return null;
}//end method


/**
 * Returns each security's date_dividend column from RM_STOCK_FUNDAMENTAL, parsed as a BigDecimal,
 * as symbol-value content. The person gets one reference per row. Only the accepted identity
 * triggers the query.
 */
public MultipleContent SHARE_DIVIDEND(Map args, Map transientVar) throws Exception {
	String command = "SHARE_DIVIDEND";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	// The structure lookup must succeed even though only its presence is checked here.
	Structure struct = StructureManager.get("SHARE_DIVIDEND");
	if (struct==null) {
		throw new MonitorException("SHARE_DIVIDEND structure not found");		
	}//end if		

	String commandWithParams = "SHARE_DIVIDEND()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_DIVIDEND");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	// A card other than the accepted identity skips the query and the reference updates.
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		ResultSet rs = riskutil.getFilter(
			"SHARE_DIVIDEND", 
			itemno, 
			getConnection()
		);
        
		if (rs!=null) {        
			// Only the first filter row's subfilter4 is used; further rows for the same item are
			// ignored.
			if (rs.next()) sharecodefilter = rs.getString("subfilter4");
			
			close(rs);
		}//end if      				
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal date_dividend = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,date_dividend ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(cond);
			knsql.append(" secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
			cond = "and";
		}//end if		
		rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// The text of date_dividend goes through parseBigDecimal, so the stored value is
			// numeric rather than the raw string.
			date_dividend = butil.parseBigDecimal(rs.getString("date_dividend"));
	
			Trace.debug(this, "date_dividend = ["+date_dividend+"]");
	
			result.addElement(new ShareContent(rs.getString("secsymbol"), date_dividend));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_DIVIDEND", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							date_dividend)
					);
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			// The full list of dividend values is attached to the person under SHARE_DIVIDEND
			// after the loop.
			if (person!=null) person.setAccordingTo("SHARE_DIVIDEND", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method

/**
 * Returns each security's dps from RM_STOCK_FUNDAMENTAL. Unlike the other functions, it applies
 * two filters from the item's row: subfilter4 for share codes and subfilter2 for security types.
 * As elsewhere, only the accepted identity triggers the query, and every row becomes a reference
 * on the person.
 */
public MultipleContent SHARE_DPS(Map args, Map transientVar) throws Exception {
	String command = "SHARE_DPS";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	Structure struct = StructureManager.get("SHARE_DPS");
	if (struct==null) {
		throw new MonitorException("SHARE_DPS structure not found");		
	}//end if		

	String commandWithParams = "SHARE_DPS()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_DPS");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code and security type filters of this alert item
		String sharecodefilter = null;
		String sectypefilter = null;
		ResultSet rs = riskutil.getFilter(
			"SHARE_DPS", 
			itemno, 
			getConnection()
		);
        
		if (rs!=null) {        
			// Both filters come from the same first row; a null result set leaves both unset.
			if (rs.next()) {
				sharecodefilter = rs.getString("subfilter4");
				sectypefilter = rs.getString("subfilter2");
			}
			
			close(rs);
		}//end if      				
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal dps = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,dps ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		// The first active filter takes "where" and switches cond to "and".
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(cond);
			knsql.append(" secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
			cond = "and";
		}//end if		
		// With both filters set the clause reads "where secsymbol in (...) and sectype in (...)".
		// With only a type filter, the type filter takes "where" instead. A "*" or blank type
		// filter adds nothing.
		if (sectypefilter!=null && !sectypefilter.trim().equals("*") && !"".equals(sectypefilter.trim())) {
			knsql.append(cond);
			knsql.append(" sectype in ("+riskutil.fillSingleQuote(sectypefilter)+") ");
			cond = "and";
		}//end if		
		rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// Each dps value is parsed and logged before it is stored.
			dps = butil.parseBigDecimal(rs.getString("dps"));
	
			Trace.debug(this, "dps = ["+dps+"]");
	
			result.addElement(new ShareContent(rs.getString("secsymbol"), dps));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_DPS", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							dps)
					);
				// Outside always-evaluated mode, each reference is linked to "SHARE_DPS()".
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			if (person!=null) person.setAccordingTo("SHARE_DPS", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method


/**
 * Returns each security's dvd_yield from RM_STOCK_FUNDAMENTAL as symbol-value content for the
 * accepted identity only. The symbols are narrowed by the item's share-code filter.
 */
public MultipleContent SHARE_DVD_YIELD(Map args, Map transientVar) throws Exception {
	String command = "SHARE_DVD_YIELD";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	Structure struct = StructureManager.get("SHARE_DVD_YIELD");
	if (struct==null) {
		throw new MonitorException("SHARE_DVD_YIELD structure not found");		
	}//end if		

	String commandWithParams = "SHARE_DVD_YIELD()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	// Without an "expression" entry, itemno stays the parsed "itemno" entry or 0.
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_DVD_YIELD");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		ResultSet rs = riskutil.getFilter(
			"SHARE_DVD_YIELD", 
			itemno, 
			getConnection()
		);
        
		if (rs!=null) {        
			// Filter lookup uses the resolved itemno; for example, item 0 reads whatever filter
			// row exists for item 0.
			if (rs.next()) sharecodefilter = rs.getString("subfilter4");
			
			close(rs);
		}//end if      				
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal dvd_yield = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,dvd_yield ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(cond);
			knsql.append(" secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
			cond = "and";
		}//end if		
		rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// Yield values are parsed from text; each stored element holds the current row's
			// yield, never the -999 start value.
			dvd_yield = butil.parseBigDecimal(rs.getString("dvd_yield"));
	
			Trace.debug(this, "dvd_yield = ["+dvd_yield+"]");
	
			result.addElement(new ShareContent(rs.getString("secsymbol"), dvd_yield));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_DVD_YIELD", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							dvd_yield)
					);
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			// Outside always-evaluated mode, the complete yield list becomes the person's value
			// under SHARE_DVD_YIELD.
			if (person!=null) person.setAccordingTo("SHARE_DVD_YIELD", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method


/**
 * Returns each security's eps column from RM_STOCK_FUNDAMENTAL for the accepted identity. Each row
 * goes into the result and onto the person as a reference.
 */
public MultipleContent SHARE_EPS(Map args, Map transientVar) throws Exception {
	String command = "SHARE_EPS";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	// A missing SHARE_EPS structure stops evaluation with MonitorException.
	Structure struct = StructureManager.get("SHARE_EPS");
	if (struct==null) {
		throw new MonitorException("SHARE_EPS structure not found");		
	}//end if		

	String commandWithParams = "SHARE_EPS()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_EPS");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	// The query only runs when the card equals the accepted identity; otherwise the method returns
	// null.
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		ResultSet rs = riskutil.getFilter(
			"SHARE_EPS", 
			itemno, 
			getConnection()
		);
        
		if (rs!=null) {        
			if (rs.next()) sharecodefilter = rs.getString("subfilter4");
			
			close(rs);
		}//end if      				
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal eps = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,eps ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		// A "*" filter selects every symbol, just as a missing filter row does.
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(cond);
			knsql.append(" secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
			cond = "and";
		}//end if		
		rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// Each eps text is parsed into a BigDecimal for the result and the reference.
			eps = butil.parseBigDecimal(rs.getString("eps"));
	
			Trace.debug(this, "eps = ["+eps+"]");
	
			result.addElement(new ShareContent(rs.getString("secsymbol"), eps));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_EPS", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							eps)
					);
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			if (person!=null) person.setAccordingTo("SHARE_EPS", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method


/**
 * Returns each security's foreign_qshare column from RM_STOCK_FUNDAMENTAL as symbol-value content.
 * Filtering, references and the accepted-identity gate are the same as in the other share
 * functions.
 */
public MultipleContent SHARE_FOREIGN_QSHARE(Map args, Map transientVar) throws Exception {
	String command = "SHARE_FOREIGN_QSHARE";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	Structure struct = StructureManager.get("SHARE_FOREIGN_QSHARE");
	if (struct==null) {
		throw new MonitorException("SHARE_FOREIGN_QSHARE structure not found");		
	}//end if		

	String commandWithParams = "SHARE_FOREIGN_QSHARE()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_FOREIGN_QSHARE");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	// Non-accepted cards get null without querying.
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		ResultSet rs = riskutil.getFilter(
			"SHARE_FOREIGN_QSHARE", 
			itemno, 
			getConnection()
		);
        
		if (rs!=null) {        
			if (rs.next()) sharecodefilter = rs.getString("subfilter4");
			
			close(rs);
		}//end if      				
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal foreign_qshare = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,foreign_qshare ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		// The share-code list from the item's filter row becomes an IN predicate after quoting by
		// fillSingleQuote.
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(cond);
			knsql.append(" secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
			cond = "and";
		}//end if		
		rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// Each foreign_qshare text is parsed before it is stored.
			foreign_qshare = butil.parseBigDecimal(rs.getString("foreign_qshare"));
	
			Trace.debug(this, "foreign_qshare = ["+foreign_qshare+"]");
	
			result.addElement(new ShareContent(rs.getString("secsymbol"), foreign_qshare));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_FOREIGN_QSHARE", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							foreign_qshare)
					);
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			// The complete result is attached once the loop ends, outside always-evaluated mode.
			if (person!=null) person.setAccordingTo("SHARE_FOREIGN_QSHARE", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method


/**
 * Returns the lastsale of each security by joining RMTLST to RMTSTK on secno and labelling each
 * row with the RMTSTK symbol. Unlike the single-table functions, the join predicate is always
 * present, so a share-code filter is always appended with "and".
 */
public MultipleContent SHARE_LASTSALE(Map args, Map transientVar) throws Exception {
	String command = "SHARE_LASTSALE";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	Structure struct = StructureManager.get("SHARE_LASTSALE");
	if (struct==null) {
		throw new MonitorException("SHARE_LASTSALE structure not found");		
	}//end if		

	String commandWithParams = "SHARE_LASTSALE()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_LASTSALE");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	// Only the accepted identity reaches the join query.
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		ResultSet rs = riskutil.getFilter(
			"SHARE_LASTSALE", 
			itemno, 
			getConnection()
		);
        
		if (rs!=null) {        
			if (rs.next()) sharecodefilter = rs.getString("subfilter4");
			
			close(rs);
		}//end if      				
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal lastsale = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select s.secsymbol,t.lastsale ");
		knsql.append(" from RMTLST t, RMTSTK s "); 
		// The join condition consumes "where", so cond is already "and" before the share filter is
		// considered.
		knsql.append(cond);
		knsql.append(" t.secno = s.secno ");
		cond = "and";
			
		// With filter "AAA" the query ends "where t.secno = s.secno and s.secsymbol in (...)".
		// Without a filter, every joined pair is returned.
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(cond);
			knsql.append(" s.secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
			cond = "and";
		}//end if		
		rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// A security with no matching RMTLST row produces no element, because the join drops
			// it.
			lastsale = butil.parseBigDecimal(rs.getString("lastsale"));
	
			Trace.debug(this, "lastsale = ["+lastsale+"]");
	
			// The symbol column is read by its bare name "secsymbol", which the select list
			// supplies from s.secsymbol.
			result.addElement(new ShareContent(rs.getString("secsymbol"), lastsale));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_LASTSALE", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							lastsale)
					);
				// Outside always-evaluated mode, references are linked under "SHARE_LASTSALE()".
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			if (person!=null) person.setAccordingTo("SHARE_LASTSALE", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method


/**
 * Returns each security's share_listed column from RM_STOCK_FUNDAMENTAL as symbol-value content.
 * It also logs the share-code filter both when it is read and after the lookup, so a missing
 * filter row shows up as null in the second message.
 */
public MultipleContent SHARE_LISTED(Map args, Map transientVar) throws Exception {
	String command = "SHARE_LISTED";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	Structure struct = StructureManager.get("SHARE_LISTED");
	if (struct==null) {
		throw new MonitorException("SHARE_LISTED structure not found");		
	}//end if		

	String commandWithParams = "SHARE_LISTED()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_LISTED");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		ResultSet rs = riskutil.getFilter(
			"SHARE_LISTED", 
			itemno, 
			getConnection()
		);
        
		if (rs!=null) {        
			// The first message appears only when a filter row exists.
			if (rs.next()) {
				sharecodefilter = rs.getString("subfilter4");
				Trace.info("SHARE_LISTED : filter 1 : "+sharecodefilter);
			}
			
			close(rs);
		}//end if      				
      
		// Logged whether or not a filter row was found.
		Trace.info("SHARE_LISTED : filter 2 : "+sharecodefilter);
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal share_listed = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,share_listed ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		// A null, blank or "*" filter selects every symbol.
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(cond);
			knsql.append(" secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
			cond = "and";
		}//end if		
		rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// share_listed text is parsed into a BigDecimal for the result and the reference.
			share_listed = butil.parseBigDecimal(rs.getString("share_listed"));
	
			Trace.debug(this, "share_listed = ["+share_listed+"]");
	
			result.addElement(new ShareContent(rs.getString("secsymbol"), share_listed));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_LISTED", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							share_listed)
					);
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			if (person!=null) person.setAccordingTo("SHARE_LISTED", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method


/**
 * Returns each security's mkt_cap column from RM_STOCK_FUNDAMENTAL for the accepted identity,
 * filtered by the item's share codes.
 */
public MultipleContent SHARE_MKT_CAP(Map args, Map transientVar) throws Exception {
	String command = "SHARE_MKT_CAP";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	Structure struct = StructureManager.get("SHARE_MKT_CAP");
	if (struct==null) {
		throw new MonitorException("SHARE_MKT_CAP structure not found");		
	}//end if		

	String commandWithParams = "SHARE_MKT_CAP()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_MKT_CAP");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	// Any other card skips the query and returns null.
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		ResultSet rs = riskutil.getFilter(
			"SHARE_MKT_CAP", 
			itemno, 
			getConnection()
		);
        
		if (rs!=null) {        
			if (rs.next()) sharecodefilter = rs.getString("subfilter4");
			
			close(rs);
		}//end if      				
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal mkt_cap = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,mkt_cap ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		// The IN predicate is built from the first filter row only.
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(cond);
			knsql.append(" secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
			cond = "and";
		}//end if		
		rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// Each row's mkt_cap text becomes a BigDecimal.
			mkt_cap = butil.parseBigDecimal(rs.getString("mkt_cap"));
	
			Trace.debug(this, "mkt_cap = ["+mkt_cap+"]");
	
			result.addElement(new ShareContent(rs.getString("secsymbol"), mkt_cap));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_MKT_CAP", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							mkt_cap)
					);
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			// The full market cap list is attached to the person outside always-evaluated mode.
			if (person!=null) person.setAccordingTo("SHARE_MKT_CAP", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method


/**
 * Returns each security's month_dividend column from RM_STOCK_FUNDAMENTAL as symbol-value content,
 * with the same gate, filter and reference handling as the other share functions.
 */
public MultipleContent SHARE_MONTH_DVD(Map args, Map transientVar) throws Exception {
	String command = "SHARE_MONTH_DVD";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	Structure struct = StructureManager.get("SHARE_MONTH_DVD");
	if (struct==null) {
		throw new MonitorException("SHARE_MONTH_DVD structure not found");		
	}//end if		

	String commandWithParams = "SHARE_MONTH_DVD()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_MONTH_DVD");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	// The accepted identity alone triggers the query.
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		ResultSet rs = riskutil.getFilter(
			"SHARE_MONTH_DVD", 
			itemno, 
			getConnection()
		);
        
		if (rs!=null) {        
			if (rs.next()) sharecodefilter = rs.getString("subfilter4");
			
			close(rs);
		}//end if      				
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal month_dividend = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,month_dividend ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		// For example, filter "AAA" limits the result to that symbol, and "*" returns them all.
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(cond);
			knsql.append(" secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
			cond = "and";
		}//end if		
		rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// The month_dividend text is parsed as a number, so it is stored as a BigDecimal.
			month_dividend = butil.parseBigDecimal(rs.getString("month_dividend"));
	
			Trace.debug(this, "month_dividend = ["+month_dividend+"]");
	
			result.addElement(new ShareContent(rs.getString("secsymbol"), month_dividend));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_MONTH_DVD", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							month_dividend)
					);
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			if (person!=null) person.setAccordingTo("SHARE_MONTH_DVD", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method


/**
 * Returns each security's sub_qshare column from RM_STOCK_FUNDAMENTAL under the function name
 * SHARE_P_SHARE. Results, references and the according-to entry are all keyed by that function
 * name, not by the column name.
 */
public MultipleContent SHARE_P_SHARE(Map args, Map transientVar) throws Exception {
	String command = "SHARE_P_SHARE";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	Structure struct = StructureManager.get("SHARE_P_SHARE");
	if (struct==null) {
		throw new MonitorException("SHARE_P_SHARE structure not found");		
	}//end if		

	String commandWithParams = "SHARE_P_SHARE()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_P_SHARE");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	// A non-accepted card yields null without querying.
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		ResultSet rs = riskutil.getFilter(
			"SHARE_P_SHARE", 
			itemno, 
			getConnection()
		);
        
		if (rs!=null) {        
			if (rs.next()) sharecodefilter = rs.getString("subfilter4");
			
			close(rs);
		}//end if      				
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal sub_qshare = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,sub_qshare ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(cond);
			knsql.append(" secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
			cond = "and";
		}//end if		
		rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// Each sub_qshare text is parsed into a BigDecimal.
			sub_qshare = butil.parseBigDecimal(rs.getString("sub_qshare"));
	
			Trace.debug(this, "sub_qshare = ["+sub_qshare+"]");
	
			result.addElement(new ShareContent(rs.getString("secsymbol"), sub_qshare));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_P_SHARE", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							sub_qshare)
					);
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			// The person's according-to entry is stored under SHARE_P_SHARE, matching the name
			// evaluate dispatches on.
			if (person!=null) person.setAccordingTo("SHARE_P_SHARE", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method


/**
 * Returns each security's par column from RM_STOCK_FUNDAMENTAL. It writes its where clause
 * directly instead of chaining through cond, which works because it has only one predicate.
 */
public MultipleContent SHARE_PAR(Map args, Map transientVar) throws Exception {
	String command = "SHARE_PAR";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	Structure struct = StructureManager.get("SHARE_PAR");
	if (struct==null) {
		throw new MonitorException("SHARE_PAR structure not found");		
	}//end if		

	String commandWithParams = "SHARE_PAR()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_PAR");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		// sharecodefilter was just set to null, so this block always runs and the filter row is
		// always read.
		if (sharecodefilter==null)  {
			ResultSet rs = riskutil.getFilter(
				"SHARE_PAR", 
				itemno, 
				getConnection()
			);
	        
			if (rs!=null) {        
				if (rs.next()) sharecodefilter = rs.getString("subfilter4");
				
				close(rs);
			}//end if      				
		}//end if
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal par = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,par ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		// With a filter the text " where secsymbol in (...) " is appended in one step.
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(" where secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
		}//end if		
		// A new result set variable is declared here because the lookup's one was scoped inside
		// the block above.
		ResultSet rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// Each par text is parsed into a BigDecimal for the result and the reference.
			par = butil.parseBigDecimal(rs.getString("par"));
	
			Trace.debug(this, "par = ["+par+"]");
	
			result.addElement(new ShareContent(rs.getString("secsymbol"), par));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_PAR", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							par)
					);
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			if (person!=null) person.setAccordingTo("SHARE_PAR", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method


/**
 * Returns each security's pb column from RM_STOCK_FUNDAMENTAL, with a single directly written
 * where clause like SHARE_PAR. Unlike most other functions, it does not debug-log each parsed
 * value.
 */
public MultipleContent SHARE_PB(Map args, Map transientVar) throws Exception {
	String command = "SHARE_PB";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	Structure struct = StructureManager.get("SHARE_PB");
	if (struct==null) {
		throw new MonitorException("SHARE_PB structure not found");		
	}//end if		

	String commandWithParams = "SHARE_PB()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_PB");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		// The check always passes, since the filter was just set to null, so the item's filter row
		// is always read.
		if (sharecodefilter==null)  {
			ResultSet rs = riskutil.getFilter(
				"SHARE_PB", 
				itemno, 
				getConnection()
			);
	        
			if (rs!=null) {        
				if (rs.next()) sharecodefilter = rs.getString("subfilter4");
				
				close(rs);
			}//end if      				
		}//end if
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal pb = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,pb ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		// A blank or "*" filter returns every symbol.
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(" where secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
		}//end if		
		ResultSet rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// Each pb text is parsed into a BigDecimal.
			pb = butil.parseBigDecimal(rs.getString("pb"));
	
			result.addElement(new ShareContent(rs.getString("secsymbol"), pb));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_PB", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							pb)
					);
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			// After the loop the whole list becomes the person's SHARE_PB value outside
			// always-evaluated mode.
			if (person!=null) person.setAccordingTo("SHARE_PB", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method


/**
 * Returns each security's pe column from RM_STOCK_FUNDAMENTAL as symbol-value content. It is built
 * the same way as SHARE_PB and SHARE_PAR, with a single direct where clause.
 */
public MultipleContent SHARE_PE(Map args, Map transientVar) throws Exception {
	String command = "SHARE_PE";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	Structure struct = StructureManager.get("SHARE_PE");
	if (struct==null) {
		throw new MonitorException("SHARE_PE structure not found");		
	}//end if		

	String commandWithParams = "SHARE_PE()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_PE");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		// This block always runs because the filter starts null.
		if (sharecodefilter==null)  {
			ResultSet rs = riskutil.getFilter(
				"SHARE_PE", 
				itemno, 
				getConnection()
			);
	        
			if (rs!=null) {        
				if (rs.next()) sharecodefilter = rs.getString("subfilter4");
				
				close(rs);
			}//end if      				
		}//end if
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal pe = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,pe ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		// For example, filter "AAA,BBB" restricts the rows to those two symbols after quoting.
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(" where secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
		}//end if		
		ResultSet rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// Each pe text is parsed before it is stored.
			pe = butil.parseBigDecimal(rs.getString("pe"));
	
			result.addElement(new ShareContent(rs.getString("secsymbol"), pe));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_PE", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							pe)
					);
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			// The full result is attached under SHARE_PE outside always-evaluated mode.
			if (person!=null) person.setAccordingTo("SHARE_PE", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method


/**
 * Returns a single string rather than per-symbol content: the sectype of the last row the query
 * returns, or "" when no row matches. For example, a filter naming one symbol yields that symbol's
 * type. Each row still adds its own reference, carrying the type string.
 */
public String SHARE_SEC_TYPE(Map args, Map transientVar) throws Exception {
	String command = "SHARE_SEC_TYPE";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	Structure struct = StructureManager.get("SHARE_SEC_TYPE");
	if (struct==null) {
		throw new MonitorException("SHARE_SEC_TYPE structure not found");		
	}//end if		

	String commandWithParams = "SHARE_SEC_TYPE()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_SEC_TYPE");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	// Non-accepted cards get null instead of "".
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		ResultSet rs = riskutil.getFilter(
			"SHARE_SEC_TYPE", 
			itemno, 
			getConnection()
		);
        
		if (rs!=null) {        
			if (rs.next()) sharecodefilter = rs.getString("subfilter4");
			
			close(rs);
		}//end if      				
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal sectype = new BigDecimal(-999);
		// Starts empty, so an empty query result returns "" rather than null.
		String result = "";
		knsql.append(" select secsymbol,sectype ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(cond);
			knsql.append(" secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
			cond = "and";
		}//end if		
		rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// the last row read gives the result
			result = rs.getString("sectype");
	
			Trace.debug(this, "sectype = ["+sectype+"]");
				
			// Each reference carries the current row's type string; later rows overwrite result
			// but not earlier references.
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_SEC_TYPE", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							result)
					);
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			// Outside always-evaluated mode, the person's SHARE_SEC_TYPE value is the final
			// string.
			if (person!=null) person.setAccordingTo("SHARE_SEC_TYPE", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method


/**
 * Returns each security's status column from RM_STOCK_FUNDAMENTAL, parsed as a BigDecimal, as
 * symbol-value content for the accepted identity.
 */
public MultipleContent SHARE_STATUS(Map args, Map transientVar) throws Exception {
	String command = "SHARE_STATUS";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	Structure struct = StructureManager.get("SHARE_STATUS");
	if (struct==null) {
		throw new MonitorException("SHARE_STATUS structure not found");		
	}//end if		

	String commandWithParams = "SHARE_STATUS()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_STATUS");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	// Any other card returns null without touching the table.
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		ResultSet rs = riskutil.getFilter(
			"SHARE_STATUS", 
			itemno, 
			getConnection()
		);
        
		if (rs!=null) {        
			if (rs.next()) sharecodefilter = rs.getString("subfilter4");
			
			close(rs);
		}//end if      				
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal status = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,status ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(cond);
			knsql.append(" secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
			cond = "and";
		}//end if		
		rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// status text must be numeric for parseBigDecimal.
			status = butil.parseBigDecimal(rs.getString("status"));
	
			Trace.debug(this, "status = ["+status+"]");
	
			result.addElement(new ShareContent(rs.getString("secsymbol"), status));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_STATUS", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							status)
					);
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			// The complete status list is attached under SHARE_STATUS outside always-evaluated
			// mode.
			if (person!=null) person.setAccordingTo("SHARE_STATUS", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method


/**
 * Returns each security's turnover column from RM_STOCK_FUNDAMENTAL as symbol-value content. It
 * uses the same identity gate, share-code filter and reference bookkeeping as the other
 * single-column share functions.
 */
public MultipleContent SHARE_TURNOVER(Map args, Map transientVar) throws Exception {
	String command = "SHARE_TURNOVER";
	String card = (String)transientVar.get("card");
	AlertPerson person = (AlertPerson)transientVar.get("person");
	if (person!=null) {
		card = person.getIdentity();
	}//end if

	if (card==null) {
		throw new MonitorException("Card id not specified");
	}//end if

	Structure struct = StructureManager.get("SHARE_TURNOVER");
	if (struct==null) {
		throw new MonitorException("SHARE_TURNOVER structure not found");		
	}//end if		

	String commandWithParams = "SHARE_TURNOVER()";
	String sharecode = (String)transientVar.get("subfilter4");
	if (sharecode==null) {
		Map prop = (Map)transientVar.get("subfilter4");
		if (prop!=null) {
			sharecode = (String)prop.get("subfilter4");
		}//end if
	}//end if		
	
	// item number of the evaluated expression
	Trace.debug(this, "itemno : "+transientVar.get("itemno"));
	int itemno = 0;
	if (transientVar.get("itemno")!=null) 
		itemno = Integer.parseInt(transientVar.get("itemno").toString());
	
	ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
	Trace.debug(this, itemno+"=expression : "+exp);
	if (exp!=null) {
		Map map = exp.getFilter("SHARE_TURNOVER");		
		Trace.debug(this, "filter : "+map);
		
		itemno = exp.getItem();
	}//end if	
	
	// Only the accepted identity continues to the query.
	if (noneacctfilter==null || noneacctfilter.equals(card)) {
		// share code filter of this alert item
		String sharecodefilter = null;
		ResultSet rs = riskutil.getFilter(
			"SHARE_TURNOVER", 
			itemno, 
			getConnection()
		);
        
		if (rs!=null) {        
			if (rs.next()) sharecodefilter = rs.getString("subfilter4");
			
			close(rs);
		}//end if      				
      
		String cond = "where";
		KnSQL knsql = new KnSQL(this);		
		BigDecimal turnover = new BigDecimal(-999);
		MultipleContent result = new MultipleContent();		
		knsql.append(" select secsymbol,turnover ");
		knsql.append(" from RM_STOCK_FUNDAMENTAL "); 
		// A null, blank or "*" filter selects every symbol; otherwise an IN predicate is added.
		if (sharecodefilter!=null && !sharecodefilter.trim().equals("*") && !"".equals(sharecodefilter.trim())) {
			knsql.append(cond);
			knsql.append(" secsymbol in ("+riskutil.fillSingleQuote(sharecodefilter)+") ");
			cond = "and";
		}//end if		
		rs = knsql.executeQuery(getConnection());
		while (rs.next()) {
			// Each turnover text is parsed into a BigDecimal.
			turnover = butil.parseBigDecimal(rs.getString("turnover"));
	
			Trace.debug(this, "turnover = ["+turnover+"]");
	
			result.addElement(new ShareContent(rs.getString("secsymbol"), turnover));		
			if (person!=null) {
				ReferenceInterface ref = 
					person.addReference(
						"SHARE_TURNOVER", 
						new Reference(
							new Long(System.nanoTime()), 
							itemno+"",
							turnover)
					);
				if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			}//end if
		}//end while
		close(rs);
		if (!isAlwaysEvaluated()) {
			// After all rows, the person's SHARE_TURNOVER value is set to the full result outside
			// always-evaluated mode.
			if (person!=null) person.setAccordingTo("SHARE_TURNOVER", result);	
		}//end if
		
		Trace.info(this, 
			itemno+"="+command+" Filter ["+
			"card="+card+
			",sharecode="+sharecodefilter+
			"]"+
			" exp:"+
			exp+
			",@person="+person+
			", result="+result
		);
		return result;			
	}//end if		
	
	return null;
}//end method

}//end class
