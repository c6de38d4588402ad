/*
 * Evaluates eight alert functions over account data for one person: credit limit, debt, share
 * cost, share and total market value, and two margin thresholds. evaluate dispatches to them by
 * name, and main is a command-line driver. Each function takes the person's identity and reads a
 * filter row keyed by function name and item number through RiskAlertUtility. It then picks a
 * user/marketing, group or catch-all scope and queries the main connection. Each accepted row
 * becomes a reference on the AlertPerson, and unless isAlwaysEvaluated is set the result is also
 * stored under the call signature. The inherited execute step runs before every dispatch, so the
 * connections must be set first.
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
import com.fs.dev.parse.Term;
import com.fs.dev.parse.Variable;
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
 * Class implementation for all function monitored Risk ALERT
 */
public class RKFS003 extends MonitorTable implements RecordSetInterface {
    /** function names supported by this monitor **/
    public static String[] FUNCTIONS = {
        "ACC_SHARE_COST",
        "ACC_APPCREDIT",
        "ACC_LOAN",
        "ACC_TOTALCOST",
        "ACC_SHARE_MKTVAL",
        "ACC_TOTALMKTVAL",
        "CALLMARGIN_THRESHOLD",
        "CALLFORCE_THRESHOLD"
    };

    /** Class table **/
    private String table = "RKFS003";
    
    /** hundred **/
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Parses column values read as text into BigDecimal. The share cost rows, the group-scope
     * share market value rows and the total market value sums are read with getString rather than
     * getBigDecimal, so their numbers go through this parser.
     */
    private BeanUtility butil = new BeanUtility();
    
    /**
     * Sentinel identity compared with the card in every function. When the filter row has any
     * non-empty field, a person whose identity equals this text gets null. In the five ACC_
     * functions, when all three fields are empty, any other identity gets null, so their catch-all
     * branch runs only for this identity. The two threshold functions apply only the first test.
     */
    private String noneacctfilter = "noneacctfilter";
    
    /**
     * Shared helper for the filter-table lookup, the trader group check, the account type lookup,
     * the RMTCCB row fetch used by the threshold functions, and the quoting of IN-list values
     * through fillSingleQuote.
     */
    private RiskAlertUtility riskutil = new RiskAlertUtility();
    
    /**
     * Connections, sections and properties are not set here. Callers set them through the
     * inherited setters, as main does, before evaluate or collect runs.
     */
    public RKFS003() {

    }
    
    ///////////////////////////////////<non-RecordSetInterface>///////////////////////////////////
    
    
    public static void main(String[] args) {
        // Runs one function for one card when both -fn and -cid are given, and otherwise runs the
        // inherited collect over all records. With no arguments it only prints usage. An
        // SQLException is reported with its vendor error code, and any other exception with its
        // stack trace only.
        try {
            if(args.length>0) {
                String option = null;
                String fnname = null;
                String card = null;
                int itemno = 0;
                String xchgmkt = null;
                String period = "10";
                String timing = "D";
                BigDecimal adjpct = ZERO;
                Map prop = new HashMap();
                RKFS003 jm = new RKFS003();

                // Options are matched ignoring case, and each one reads the token after it. The
                // index advances by one, so a value token is examined again as an option on the
                // next pass and is ignored unless it equals an option name. For example, '-u -p x'
                // sets the user to '-p', then treats '-p' as the password option and sets the
                // password to 'x'.
                for(int i = 0, isz = args.length; i < isz; i++) {
                    String para = args[i];

                    if(para.equalsIgnoreCase("-url")) {
                        if(args.length>i+1) {
                            jm.setUrl(args[i+1]);
                        }
                    } 
                    else if(para.equalsIgnoreCase("-u")) {
                        if(args.length>i+1) {
                            jm.setUser(args[i+1]);
                        }
                    } 
                    else if(para.equalsIgnoreCase("-p")) {
                        if(args.length>i+1) {
                            jm.setPassword(args[i+1]);
                        }
                    } 
                    else if(para.equalsIgnoreCase("-d")) {
                        if(args.length>i+1) {
                            jm.setDriver(args[i+1]);
                        }
                    } 
                    else if(para.equalsIgnoreCase("-ms")) {
                        if(args.length>i+1) {
                            jm.setSection(args[i+1]);
                        }
                    }
                    else if(para.equalsIgnoreCase("-cs")) {
                        if(args.length>i+1) {
                            jm.setCenterSection(args[i+1]);
                        }
                    }
                    else if(para.equalsIgnoreCase("-gs")) {
                        if(args.length>i+1) {
                            jm.setGlobalSection(args[i+1]);
                        }
                    }
                    else if(para.equalsIgnoreCase("-dir")) {
                        if(args.length>i+1) {
                            jm.setDirectory(args[i+1]);
                        }
                    }
                    else if(para.equalsIgnoreCase("-date")) {
                        if(args.length>i+1) {
                            jm.setDate(args[i+1]);
                        }
                    }
                    else if(para.equalsIgnoreCase("-exec")) {
                        jm.setExecuted(true);
                        
                        // A bare -exec turns execution on. A following token that does not start
                        // with '-' is parsed with Boolean.valueOf, so 'false' turns execution off,
                        // and any text other than 'true' (in any case) also gives false.
                        if(args.length>i+1 && args[i+1].charAt(0)!='-') {
                            jm.setExecuted(Boolean.valueOf(args[i+1]));
                        }
                    }
                    else if(para.equalsIgnoreCase("-pp")) {
                        if (args.length > i+1) {
                            String paramName = args[i + 1];
                            // -pp splits at the first '=', so 'viewflag=2' stores viewflag -> 2
                            // and 'a=b=c' stores a -> b=c. A token with no '=' or starting with
                            // '=' (index 0) is dropped without notice.
                            int idx = paramName.indexOf("=");
                            if(idx>0) {
                                String name = paramName.substring(0, idx);
                                String value = paramName.substring(idx+1);
                                prop.put(name, value);
                            }
                        }
                    }
                    else if(para.equalsIgnoreCase("-o")) {
                        if (args.length > i+1) {
                            option = args[i+1];
                        }
                    }
                    else if(para.equalsIgnoreCase("-fn")) {
                        if (args.length > i+1) {
                            fnname = args[i+1];
                        }
                    }
                    else if(para.equalsIgnoreCase("-cid")) {
                        if (args.length > i+1) {
                            card = args[i+1];
                        }
                    }
                    else if(para.equalsIgnoreCase("-mkt")) {
                        if (args.length > i+1) {
                            xchgmkt = args[i + 1];
                        }
                    }
                    else if(para.equalsIgnoreCase("-adj")) {
                        if (args.length > i+1) {
                            // -adj is parsed as a decimal and later passed to the function as the
                            // AdjustPCT argument. A non-numeric value throws
                            // NumberFormatException, which ends main through the generic handler.
                            adjpct = new BigDecimal(args[i + 1]);
                        }
                    }
                    else if(para.equalsIgnoreCase("-itm")) {
                        if (args.length > i+1) {
                            // -itm becomes the transientVar 'itemno'. The functions use it to look
                            // up their filter row unless an expression supplies its own item
                            // number.
                            itemno = Integer.parseInt(args[i + 1]);
                        }
                    }
                }
                
                Connection conn1 = null;
                Connection conn2 = null;
                Connection conn3 = null;
                long st1 = System.currentTimeMillis();
                System.out.println("get connection @"+new Date()+", "+st1);
                
                // The main connection comes from a named section when -ms is given, and otherwise
                // from the instance's url, user, password and driver settings. The response time
                // printed next covers only this first connection.
                if(jm.getSection()!=null) {
                    conn1 = getNewConnection(jm.getSection());
                }
                else {
                    conn1 = jm.getPrivateConnection();
                }
                
                long st2 = System.currentTimeMillis();
                System.out.println("get connection response time "+(st2-st1)+" msecs.");
                
                // Center and global connections are opened only when their sections are given.
                // Below, a missing one falls back to the main connection, so both setters always
                // receive a connection whenever conn1 exists.
                if(jm.getCenterSection()!=null) {
                    conn2 = getNewConnection(jm.getCenterSection());
                }
                
                if(jm.getGlobalSection()!=null) {
                    conn3 = getNewConnection(jm.getGlobalSection());
                }
                
                // Nothing runs without a main connection. The -pp properties are set before the
                // connections, so they are in place for both modes.
                if(conn1!=null) {
                    jm.setProperties(prop);
                    jm.setConnection(conn1);
                    jm.setCenterConnection(conn2!=null?conn2:conn1);
                    jm.setGlobalConnection(conn3!=null?conn3:conn1);
                    
                    // Single-function mode. The RiskAlertMonitor is prepared through obtain,
                    // reading and building, in that order, before the call. Its properties become
                    // the transientVar 'properties' map, which the functions fall back to for
                    // subfilter1, viewflag and mktid.
                    if(fnname!=null && card!=null) {
                        RiskAlertMonitor monitor = new RiskAlertMonitor();
                        monitor.obtain(jm);
                        monitor.reading();
                        monitor.building();

                        // The person is built from the -cid value. The functions read transientVar
                        // 'person' as an AlertPerson and take the card from its identity, which
                        // overrides any 'card' entry.
                        RiskPerson person = new RiskPerson(card);
                        Function fn = new Function(fnname);
                        Map transientVar = new HashMap();
                        transientVar.put("properties", monitor.getProperties());
                        transientVar.put("person", person);
                        transientVar.put("itemno", itemno);
                        transientVar.put("xchgmkt", xchgmkt);
                        transientVar.put("RiskMonitor", monitor);

                        Map arg = new HashMap();
                        arg.put("AdjustPCT", adjpct);

                        // evaluate returns the function's result object. The references it
                        // recorded are printed afterwards: first all of them, then only those
                        // stored under the function name.
                        Object result = jm.evaluate(fn, arg, transientVar);
                        System.out.println("evaluate result = " + result);
                        System.out.println(person.getReferences());
                        
                        // The function name is the key here because every function passes its own
                        // name as the first argument to addReference. A name that recorded nothing
                        // gives null, and that case prints only 'refs = null'.
                        Collection refs = person.getReference(fnname);
                        System.out.println("refs = "+refs);
                        if(refs!=null) {
                            Iterator it = refs.iterator();
                            while(it.hasNext()) {
                                ReferenceInterface ref = (ReferenceInterface)it.next();
                                System.out.println(String.valueOf(ref.getReference())+" - "+ref.getRelation()+" - "+ref.getVariant());
                            }
                        }
                    }
                    else {
                        // Without -fn and -cid the inherited collect runs over the three
                        // connections with no transient variables. The record count comes from
                        // getRecords, and 0 is printed when that is null.
                        jm.collect(conn1, conn2!=null?conn2:conn1, conn3!=null?conn3:conn1, null);

                        System.out.println("Total records : "+(jm.getRecords()!=null?jm.getRecords().size():0));
                    }
                }
                else {
                    System.out.println("Connection is undefined");
                }
            }
            else {
                usage();
            }
        }
        catch(SQLException ex) {
            ex.printStackTrace();
            System.err.println("ERROR CODE : "+ex.getErrorCode());
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prints the option list to standard output. main calls it only when no arguments are given at
     * all.
     */
    public static void usage() {
        System.out.println("USAGE : "+RKFS003.class);
        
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
    
    /**
     * 
     * @param args
     * @param transientVar
     * @return
     * @throws Exception
     */
    public MultipleContent<CreditContent> ACC_APPCREDIT(Map args, Map transientVar) throws Exception {
        // Returns the credit limit for the person's account scope as CreditContent items. The user
        // and marketing scopes read it from RMTCM, and the group and catch-all scopes from RMTCCB.
        // Returns null when the sentinel gate rejects the card. Returns an empty result when no
        // scope branch matches, or when no row has a non-null credit limit.
        String command = "ACC_APPCREDIT";
        String card = (String) transientVar.get("card");
        // A non-null person overrides any 'card' entry with its identity. A card that is still
        // null after that aborts with MonitorException before any lookup.
        AlertPerson person = (AlertPerson)transientVar.get("person");

        if(person!=null) {
            card = person.getIdentity();
        }

        if(card==null) {
            throw new MonitorException("Card id not specified");
        }

        // The function must be registered with StructureManager, although this method reads no
        // parameters from the structure. A missing registration throws before any query runs.
        Structure struct = StructureManager.get("ACC_APPCREDIT");
        if(struct==null) {
            throw new MonitorException("ACC_APPCREDIT structure not found");
        }

        // Key for addAccordingReference and setAccordingTo. With no parameters it is
        // 'ACC_APPCREDIT()', so every call of this function shares one cached entry per person.
        String commandWithParams = command+"()";

        String mktid = (String)transientVar.get("mktid");
        String viewflag = (String)transientVar.get("viewflag");
        // Each value comes from transientVar first and falls back to the 'properties' map field by
        // field, so a transientVar entry wins even when the map holds a different value. The scope
        // branches below use the filter-table values, not these viewflag and mktid.
        String accountno = (String) transientVar.get("subfilter1");
        if(accountno==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                accountno = (String)prop.get("subfilter1");
            }
        }
        if(viewflag==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                viewflag = (String)prop.get("viewflag");
            }
        }
        if(mktid==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                mktid = (String)prop.get("mktid");
            }
        }
        Trace.debug(this, "itemno : " + transientVar.get("itemno"));
        int itemno = 0;
        // itemno may be stored as any object. Its string form is parsed, so a value such as '3' or
        // Integer 3 both give 3, and non-numeric text throws NumberFormatException.
        if(transientVar.get("itemno")!=null) 
        	itemno = Integer.parseInt(transientVar.get("itemno").toString());

        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        // When an expression is present, its item number replaces itemno. The filter map it
        // returns is only logged.
        if(exp!=null) {
        	Map map = exp.getFilter("ACC_APPCREDIT");
        	Trace.debug(this,"filter : "+map);
        	itemno = exp.getItem();
        }
        
        // Without a subfilter1 value, the card identity itself is the account number used in the
        // queries and in the user-scope match.
        if (accountno == null) {
            accountno = card;
        }
        
        String acctfilter = null;
        String viewflagfilter = null;
        String mktidfilter = null;
        String custtypefilter = null;
		String custacctfilter = null;
       
        // Reads the filter row for this function and item number on the main connection. Only the
        // first row counts, and every filter field stays null when there is no result set or no
        // row.
        ResultSet rs2 = riskutil.getFilter("ACC_APPCREDIT",itemno,getConnection());
        
        if(rs2 != null) {
			if(rs2.next()) {
	        	acctfilter = rs2.getString("subfilter1");
	        	viewflagfilter = rs2.getString("viewflag"); 
	        	mktidfilter = rs2.getString("mktid");
	        	custtypefilter = rs2.getString("custtype");
				custacctfilter = rs2.getString("custacct");
	        } 
			
	        close(rs2);
        }
        
        // Sentinel gate. With any non-empty filter field, the sentinel identity gets null; with
        // all fields empty, every other identity gets null. For example, card '12345' with an
        // empty filter row returns null here without caching anything, so the catch-all branch
        // further down runs only for the sentinel.
        if(acctfilter!=null && !"".equals(acctfilter) 
        		|| viewflagfilter!=null && !"".equals(viewflagfilter) 
        		|| mktidfilter!=null && !"".equals(mktidfilter)){
        	if(noneacctfilter!=null && noneacctfilter.equals(card)){
        		return null;
        	}
        }else{
        	if(noneacctfilter!=null && !noneacctfilter.equals(card)){
        		return null;
        	}
        }
        
        // cond starts as 'where' and becomes 'and' after the first clause, so each optional
        // condition gets the right joining word whichever clauses are present.
        String cond = "where";
        BigDecimal creditlimit = new BigDecimal(0);
        KnSQL knsql = new KnSQL(this);
        MultipleContent<CreditContent> result = new MultipleContent<CreditContent>();
        
        // A null account filter becomes empty text so that indexOf and trim can be called. From
        // here on acctfilter is never null.
        if(acctfilter==null){
            acctfilter = "";
        }
        
        // User scope matches when the account number occurs anywhere inside the account filter
        // text, since indexOf is a substring test; account '100' also matches '1001,1002'.
        // Marketing scope matches when the person's marketing id equals the filter mktid and the
        // filter viewflag is '2'. Either one selects the RMTCM query.
        if((accountno!=null && !"".equals(accountno) && acctfilter!=null && acctfilter.indexOf(accountno)>=0)//for user level
        		||(person.getMaketing()!=null && person.getMaketing().equals(mktidfilter) && "2".equals(viewflagfilter))// for marketing level
        ){
        	/*RMTCM table*/
            knsql.clear();            
            knsql.append("select accountno,creditlimit ");                    
            knsql.append(" from RMTCM ");
            // With account filter '*' the account clause is left out, so the first optional clause
            // must carry 'where'. For example, '*' plus a customer type filter gives 'from RMTCM
            // where custtype in (...)', and an account type filter then appends 'and acctype in
            // (...)'.
            if (!"*".equals(acctfilter)) {
                knsql.append(cond.trim());
                knsql.append(" accountno in (" + riskutil.fillSingleQuote(accountno) + ") ");
                cond = "and";
            }
            // Customer type and account type filters apply only when they hold something other
            // than blank or '*'. Their text goes through fillSingleQuote into an IN list.
            if(custtypefilter!=null && !"".equals(custtypefilter.trim()) && !custtypefilter.trim().equals("*")) {
                knsql.append(" "+cond+" custtype in ("+riskutil.fillSingleQuote(custtypefilter)+") ");
                cond = "and";
    		}
    		if(custacctfilter!=null && !"".equals(custacctfilter.trim()) && !custacctfilter.trim().equals("*")) {
                knsql.append(" "+cond+" acctype in ("+riskutil.fillSingleQuote(custacctfilter)+") ");
    		}
    
    		Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_APPCREDIT" + " SQL [" + knsql.getSQL() + "]");
            Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_APPCREDIT" + " connection [" + getConnection() + "]");
            // The query runs on the main connection. A null result set leaves the result empty.
            ResultSet rs = knsql.executeQuery(getConnection());
            if (rs != null) {
                // Only the first returned row is read, and a null creditlimit adds nothing. The
                // content item is keyed by the person's identity, while the reference carries the
                // row's accountno.
                if (rs.next()) {
                    creditlimit = rs.getBigDecimal("creditlimit");
                    if (creditlimit != null) {
                        result.addElement(new CreditContent(person.getIdentity(), creditlimit));
                        if (person != null) {
                            // The reference's first field is System.nanoTime(), so each recorded
                            // row differs there. When isAlwaysEvaluated is false, the same
                            // reference is also stored under 'ACC_APPCREDIT()'.
                            ReferenceInterface aref = new Reference(new Long(System.nanoTime()), rs.getString("accountno"), creditlimit);
                            
                            ReferenceInterface ref = person.addReference("ACC_APPCREDIT", aref);
                            if (!isAlwaysEvaluated()) {
                                person.addAccordingReference(commandWithParams, ref);
                            }
                        }
                    }
                }
                close(rs);
            }
        }else if(mktidfilter!=null && "1".equals(viewflagfilter)){// for group level
        	
            // Group scope applies when the filter viewflag is '1'. The person's marketing id and
            // group must pass chkTraderGroupByMktid against the filter mktid; otherwise nothing is
            // queried and the result stays empty. A person without a marketing id or group, or a
            // null main connection, also leaves chkgroup false.
            boolean chkgroup = false;
            
            if(person!=null && person.getMaketing()!=null && person.getGroup()!=null && getConnection()!=null){
            	chkgroup = riskutil.chkTraderGroupByMktid(mktidfilter,person.getMaketing().toString(),person.getGroup().toString(),getConnection());
            }
            
            if(chkgroup){ 
            	
            	/*RMTCCB table*/
            	knsql.clear();
            	knsql.append("select accountno,creditlimit ");                    
            	knsql.append(" from RMTCCB ");
            	cond = "where";            
            	
	            // Here the account restriction depends on mktidfilter rather than acctfilter. An
	            // mktid of '*' drops the WHERE clause, so the loop below reads every RMTCCB row
	            // and each non-null credit limit becomes an element.
	            if(mktidfilter!=null && !mktidfilter.trim().equals("*")) {
	                knsql.append(cond.trim());
	                knsql.append(" accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
	            }            
				
	            Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_APPCREDIT" + " SQL [" + knsql.getSQL() + "]");
	            Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_APPCREDIT" + " connection [" + getConnection() + "]");
	            
	            ResultSet rs = knsql.executeQuery(getConnection());
				if(rs!=null) {
					// Unlike the user-scope query, all rows are consumed here, so one person can
					// receive several CreditContent items and several references.
					while(rs.next()) {
						creditlimit = rs.getBigDecimal("creditlimit");
						if(creditlimit!=null) {
				            result.addElement(new CreditContent(person.getIdentity(), creditlimit));
				            if(person!=null) {
				                ReferenceInterface aref = new Reference(new Long(System.nanoTime()), rs.getString("accountno"), creditlimit);
				                ReferenceInterface ref = person.addReference("ACC_APPCREDIT", aref);
				                if(!isAlwaysEvaluated()) {
				                    person.addAccordingReference(commandWithParams, ref);
				                }
				            }
				        }
					}
		            
					close(rs);
				}
            }
        
	    }else if ((acctfilter==null || "".equals(acctfilter)) 
	    			&& (mktidfilter==null || "".equals(mktidfilter)) 
	    			&& (viewflagfilter==null || "".equals(viewflagfilter)))
	    {// for everything
	    	
	    	/*RMTCCB table*/
	    	knsql.clear();            
			// Catch-all scope, reached only when all three filter fields are empty, which after
			// the gate means only for the sentinel identity. acctfilter is empty text here, never
			// '*', so the account clause is always added. The RMTCCB query then reads the first
			// row for that account only.
			knsql.append("select accountno,creditlimit ");                    
			knsql.append(" from RMTCCB ");
			
	    	if (!"*".equals(acctfilter)) {
	            knsql.append(cond.trim());
	            knsql.append(" accountno in (" + riskutil.fillSingleQuote(accountno) + ") ");
	            cond = "and";
	        }
	        
	        Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_APPCREDIT" + " SQL [" + knsql.getSQL() + "]");
		    Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_APPCREDIT" + " connection [" + getConnection() + "]");
            ResultSet rs = knsql.executeQuery(getConnection());
            if (rs != null) {
                if (rs.next()) {
                    creditlimit = rs.getBigDecimal("creditlimit");
                    if (creditlimit != null) {
                        result.addElement(new CreditContent(person.getIdentity(), creditlimit));
                        if (person != null) {
                            ReferenceInterface aref = new Reference(new Long(System.nanoTime()), rs.getString("accountno"), creditlimit);
                            ReferenceInterface ref = person.addReference("ACC_APPCREDIT", aref);
                            if (!isAlwaysEvaluated()) {
                                person.addAccordingReference(commandWithParams, ref);
                            }
                        }
                    }
                }
                close(rs);
            }
	    }
        
        // The result, possibly empty, is cached under the call signature only when the monitor is
        // not in always-evaluate mode. The early null returns above skip this step, so nothing is
        // cached for a gated card.
        if (!isAlwaysEvaluated() && person != null) {
            person.setAccordingTo(commandWithParams, result);
        }
        // Logged at info level on every path that did not return null, including paths where no
        // query ran because no scope matched.
        Trace.info(this, itemno + "=" + "ACC_APPCREDIT" + " Filter [" +
        		"accountno=" + accountno +
				",acctfilter="+acctfilter+
				",mktid=" + person.getMaketing() + ",mktidfilter=" + mktidfilter + 
				",viewflag=" + viewflag 
				+ ",viewflagfilter=" + viewflagfilter +	 "] exp:"+ exp + ",@person=" + person
                + ", result=" + result);
        return result;
    }    
    
    
    /**
     * 
     * @param args
     * @param transientVar
     * @return
     * @throws Exception
     */
    public MultipleContent<CreditContent> ACC_LOAN(Map args, Map transientVar) throws Exception {
        // Returns outstanding debt from RMTCCB joined to RMTCM, limited to account type 'B', as
        // CreditContent items keyed by the person's identity. Filter resolution, the sentinel gate
        // and the scope order match ACC_APPCREDIT. Only subfilter1, viewflag and mktid are read
        // from the filter row, so no customer type or account type condition is ever applied.
        String command = "ACC_LOAN";
        String card = (String) transientVar.get("card");
        AlertPerson person = (AlertPerson)transientVar.get("person");

        if(person!=null) {
            card = person.getIdentity();
        }

        if(card==null) {
            throw new MonitorException("Card id not specified");
        }

        // Registration check only; the structure's parameters are not used by this function.
        Structure struct = StructureManager.get("ACC_LOAN");
        if(struct==null) {
            throw new MonitorException("ACC_LOAN structure not found");
        }

        String commandWithParams = command+"()";
        
        // viewflag read here is only logged at the end, and mktid is not used afterwards. The
        // branches use viewflagfilter and mktidfilter from the filter table.
        String mktid = (String) transientVar.get("mktid");
        String viewflag = (String)transientVar.get("viewflag");
        String accountno = (String) transientVar.get("subfilter1");
        if (accountno == null) {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null) {
                accountno = (String)prop.get("subfilter1");
            }
        }
        if(viewflag==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                viewflag = (String)prop.get("viewflag");
            }
        }
        if(mktid==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                mktid = (String)prop.get("mktid");
            }
        }
        
        int itemno = 0;
        if(transientVar.get("itemno")!=null) itemno = Integer.parseInt(transientVar.get("itemno").toString());
        
        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        if(exp!=null) {
            // The expression's filter map is fetched but not kept; only its item number is used.
            exp.getFilter("ACC_LOAN");
            itemno = exp.getItem();
        }
        

        String cond = "where";
        BigDecimal loan = new BigDecimal(0);
        KnSQL knsql = new KnSQL(this);
        
        // Without subfilter1, the account comes from person.getIdentity(), which is the same value
        // as card at this point whenever a person is present.
        if (accountno == null) {
            accountno = person.getIdentity();
        }
        
          
        String acctfilter = null;
        String viewflagfilter = null;
        String mktidfilter = null;
        
        // Filter row for ACC_LOAN at the resolved item number. Only the first row's three scope
        // columns are kept.
        ResultSet rs2 = riskutil.getFilter("ACC_LOAN",itemno,getConnection());
        
        if(rs2 != null) {
			if(rs2.next()) {
	        	acctfilter = rs2.getString("subfilter1");
	        	viewflagfilter = rs2.getString("viewflag"); 
	        	mktidfilter = rs2.getString("mktid");
			}
			
	        close(rs2);
        }
        
	    // Same sentinel gate as the other ACC_ functions. A null return here also skips
	    // setAccordingTo, so no cached result is left for this call.
	    if(acctfilter!=null && !"".equals(acctfilter) 
	    		|| viewflagfilter!=null && !"".equals(viewflagfilter) 
	    		|| mktidfilter!=null && !"".equals(mktidfilter))
	    {
	    	if(noneacctfilter!=null && noneacctfilter.equals(card))
	    	{
	    		return null;
	    	}
	    }
	    else
	    {
	    	if(noneacctfilter!=null && !noneacctfilter.equals(card))
	    	{
	    		return null;
	    	}
	    }
        
        MultipleContent<CreditContent> result = new MultipleContent<CreditContent>();
        
        if(acctfilter ==null){ 
        	acctfilter ="";
        } 
        
        // User or marketing scope. The query joins on accountno, keeps only account type 'B' and
        // always restricts to the resolved account, even when the account filter is '*'. For
        // account '1001' with filter '1001,1002' it builds 'where a.accountno=b.accountno and
        // b.acctype='B' and a.accountno in (...)'.
        if((accountno!=null && !"".equals(accountno) && acctfilter.indexOf(accountno)>=0) 
    	   || (mktidfilter!=null && mktidfilter.equals(person.getMaketing()) && "2".equals(viewflagfilter)))
        {// for filter table (item level)
        	
        	knsql.clear();
            cond = "where";            
            knsql.append(" select a.accountno,a.debt ");                    
            knsql.append(" from RMTCCB a,RMTCM b ");
            knsql.append(cond.trim());
            knsql.append(" a.accountno=b.accountno ");
            cond = "and";
            knsql.append(cond.trim());
            knsql.append(" b.acctype='B' ");
            knsql.append(cond.trim());
            knsql.append(" a.accountno in (" + riskutil.fillSingleQuote(accountno) + ") ");
            cond = "and";            
            
           
            Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_LOAN" + " SQL [" + knsql.getSQL() + "]");
            Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_LOAN" + " connection [" + getConnection() + "]");
            ResultSet rs = knsql.executeQuery(getConnection());
            // Only the first row is read, and a null debt adds nothing. The result set is closed
            // after the check, whether or not a row was found.
            if (rs != null && rs.next()) {
                loan = rs.getBigDecimal("debt");
                if (loan != null) {
                    result.addElement(new CreditContent(person.getIdentity(), loan));
                    if (person != null) {
                        ReferenceInterface aref = new Reference(new Long(System.nanoTime()), rs.getString("accountno"), loan);
                        ReferenceInterface ref = person.addReference("ACC_LOAN", aref);
                        if (!isAlwaysEvaluated()) {
                            person.addAccordingReference(commandWithParams, ref);
                        }
                    }
                }
            }
            close(rs);
        
        }else if(mktidfilter!=null && "1".equals(viewflagfilter)) {// for group level
        	
        	// Group scope puts the person's card (getCard), not the resolved account, into the IN
        	// list. When mktidfilter is '*' it drops the account clause entirely, so every type
        	// 'B' account with a debt row is read.
        	boolean chkgroup = false;
            
            if(person!=null && person.getMaketing()!=null && person.getGroup()!=null && getConnection()!=null){
            	chkgroup = riskutil.chkTraderGroupByMktid(mktidfilter,person.getMaketing().toString(),person.getGroup().toString(),getConnection());
            }
            
            if(chkgroup) { 
            	knsql.clear();
	            cond = "where";            
	            knsql.append("select a.accountno,a.debt ");                    
	            knsql.append(" from RMTCCB a,RMTCM b ");
	            knsql.append(cond.trim());
	            knsql.append(" a.accountno=b.accountno ");
	            cond = "and";
	            knsql.append(cond.trim());
	            knsql.append(" b.acctype='B' ");
	            if(mktidfilter!=null && !mktidfilter.trim().equals("*")) {
	                knsql.append(cond.trim());
	                knsql.append(" a.accountno in ("+riskutil.fillSingleQuote(person.getCard().toString())+") ");
	            }
	
	            Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_LOAN" + " SQL [" + knsql.getSQL() + "]");
	            Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_LOAN" + " connection [" + getConnection() + "]");
	            ResultSet rs = knsql.executeQuery(getConnection());
	            if (rs != null) {
	                // Every row is consumed. The reference value is read again from the 'debt'
	                // column rather than reusing loan, but both come from the same row.
	                while (rs.next()) {
	                	loan = rs.getBigDecimal("debt");
	                    if (loan != null) {
	                        result.addElement(new CreditContent(person.getIdentity(), loan));
	                        if (person != null) {
	                            ReferenceInterface ref = person.addReference("ACC_LOAN",
	                                    new Reference(new Long(System.nanoTime()), rs.getString("accountno"), rs.getBigDecimal("debt")));
	                            if (!isAlwaysEvaluated()) {
	                                person.addAccordingReference(commandWithParams, ref);
	                            }
	                        }
	                    }                    
	                } 
	                
	                close(rs);
	            }
            }
        }else if ((acctfilter==null || "".equals(acctfilter)) 
        		&& (mktidfilter==null || "".equals(mktidfilter)) 
        		&& (viewflagfilter==null || "".equals(viewflagfilter)))
        {// for everything
        
        	// Catch-all scope: the same query shape as the user scope, run only for the sentinel
        	// identity because of the gate above.
        	knsql.clear();
            cond = "where";            
            knsql.append("select a.accountno,a.debt ");                    
            knsql.append(" from RMTCCB a,RMTCM b ");
            knsql.append(cond.trim());
            knsql.append(" a.accountno=b.accountno ");
            cond = "and";
            knsql.append(cond.trim());
            knsql.append(" b.acctype='B' ");
            knsql.append(cond.trim());
            knsql.append(" a.accountno in (" + riskutil.fillSingleQuote(accountno) + ") ");
            
            Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_LOAN" + " SQL [" + knsql.getSQL() + "]");
            Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_LOAN" + " connection [" + getConnection() + "]");
            ResultSet rs = knsql.executeQuery(getConnection());
            if (rs != null && rs.next()) {
                loan = rs.getBigDecimal("debt");
                if (loan != null) {
                    result.addElement(new CreditContent(person.getIdentity(), loan));
                    if (person != null) {
                        ReferenceInterface aref = new Reference(new Long(System.nanoTime()), rs.getString("accountno"), loan);
                        ReferenceInterface ref = person.addReference("ACC_LOAN", aref);
                        if (!isAlwaysEvaluated()) {
                            person.addAccordingReference(commandWithParams, ref);
                        }
                    }
                }
            }
            close(rs);
        }
        
        // Caches the list under 'ACC_LOAN()' when not always evaluated. An empty list is cached
        // too when no branch ran a query.
        if (!isAlwaysEvaluated() && person != null) {
            person.setAccordingTo(commandWithParams, result);
        }
        Trace.info(this, itemno + "=" + "ACC_LOAN" + " Filter [" +
				"accountno=" + accountno + ",acctfilter=" +acctfilter +
				",mktid=" + person.getMaketing() + ",mktidfilter=" + mktidfilter +  
				",viewflag=" + viewflag + ",viewflagfilter=" + viewflagfilter + 
				",group=" + person.getGroup() + "] exp:"+ exp + ",@person=" + person
				+ ", result=" + result);
        return result;
    }  

    /**
     * 
     * @param args
     * @param transientVar
     * @return
     * @throws Exception
     */
    public MultipleContent<MarketContent> ACC_SHARE_COST(Map args, Map transientVar) throws Exception {
        // Returns one MarketContent per held security, with its symbol and cost amount, from
        // RMTCPS rows with sectype '02' for the resolved account. Unlike the credit functions it
        // reads every row and parses the amount from text. In the user and catch-all scopes it
        // skips rows that lack accountno or symbol.
        String command = "ACC_SHARE_COST";
        String card = (String)transientVar.get("card");
        AlertPerson person = (AlertPerson)transientVar.get("person");

        if(person!=null) {
            card = person.getIdentity();
        }

        if(card==null) {
            throw new MonitorException("Card id not specified");
        }

        Structure struct = StructureManager.get("ACC_SHARE_COST");
        if(struct==null) {
            throw new MonitorException("ACC_SHARE_COST structure not found");
        }
        
        String commandWithParams = command+"()";
    	
        // transientVar values win over the 'properties' map field by field. Scope selection below
        // uses the filter row instead of these viewflag and mktid values.
        String mktid = (String)transientVar.get("mktid");
        String viewflag = (String)transientVar.get("viewflag");
        String account = (String)transientVar.get("subfilter1");
        if(account==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                account = (String)prop.get("subfilter1");
            }
        }
        if(viewflag==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                viewflag = (String)prop.get("viewflag");
            }
        }
        if(mktid==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                mktid = (String)prop.get("mktid");
            }
        }
        
        int itemno = 0;
        if(transientVar.get("itemno")!=null) itemno = Integer.parseInt(transientVar.get("itemno").toString());
        
    	// The expression, when present, supplies the item number; its filter map is only logged.
    	ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        Trace.debug(this, itemno+"=expression : "+exp);
        
        if(exp!=null) {
        	Map map = exp.getFilter("ACC_SHARE_COST");
        	Trace.debug(this,"filter : "+map);
        	itemno = exp.getItem();
        }
        
        if(account==null) {
            account = person.getIdentity();
        }
                       
        String acctfilter = null;
        String viewflagfilter = null;
        String mktidfilter = null;
        String custtypefilter = null;
		String custacctfilter = null;
                  
        // Filter row for ACC_SHARE_COST. Besides the three scope fields it carries the customer
        // type and account type filters that narrow the join with RMTCM.
        ResultSet rs2 = riskutil.getFilter("ACC_SHARE_COST",itemno,getConnection());
        
        if(rs2 != null) {
			if(rs2.next()) {
	        	acctfilter = rs2.getString("subfilter1");
	        	viewflagfilter = rs2.getString("viewflag"); 
	        	mktidfilter = rs2.getString("mktid");
	        	custtypefilter = rs2.getString("custtype");
				custacctfilter = rs2.getString("custacct");
			}
			
	        close(rs2);
        }
        
	    if(acctfilter!=null && !"".equals(acctfilter) 
	    		|| viewflagfilter!=null && !"".equals(viewflagfilter) 
	    		|| mktidfilter!=null && !"".equals(mktidfilter))
	    {
	    	// Sentinel gate, identical to the other ACC_ functions: with a non-empty filter, the
	    	// sentinel identity is refused; with an empty filter, all other identities are.
	    	if(noneacctfilter!=null && noneacctfilter.equals(card))
	    	{
	    		return null;
	    	}
	    }
	    else
	    {
	    	if(noneacctfilter!=null && !noneacctfilter.equals(card))
	    	{
	    		return null;
	    	}
	    }
           
        KnSQL knsql = new KnSQL(this);
        BigDecimal amount = new BigDecimal(0);
        MultipleMarketContent result = new MultipleMarketContent();
        
        if(acctfilter ==null){ 
        	acctfilter ="";
        } 
        
        // User scope matches the account inside the filter text. Marketing scope needs filter
        // mktid equal to the person's marketing id and viewflag '2'.
        if((account!=null && !"".equals(account) && acctfilter.indexOf(account)>=0)//for user level
        		||(mktidfilter!=null && mktidfilter.equals(person.getMaketing()) && "2".equals(viewflagfilter))// for marketing level
        ){
        	
        	/*RMTCPS table*/
        	knsql.clear();
            
            // A plain RMTCPS query is built first and replaced below when a customer filter is
            // set, so the executed SQL is exactly one of the two forms.
            knsql.append(" select accountno,secsymbol,amount ");
            knsql.append(" from RMTCPS ");
            knsql.append(" where accountno "+" in ("+riskutil.fillSingleQuote(account)+") ");
            knsql.append(" and sectype='02' ");
            
            // Any non-blank customer type or account type filter, even '*', switches to the
            // DISTINCT join with RMTCM. A '*' then adds no condition, so the join only requires
            // the account to exist in RMTCM.
            if((custtypefilter!=null && !"".equals(custtypefilter.trim())) || (custacctfilter!=null && !"".equals(custacctfilter.trim()))){
                knsql.clear();
                knsql.append("  select DISTINCT a.secsymbol,a.accountno, a.amount ");
                knsql.append(" from RMTCPS a, RMTCM b ");
                knsql.append(" where a.accountno "+" in ("+riskutil.fillSingleQuote(account)+") ");
                knsql.append(" and a.sectype='02' ");
                knsql.append(" and a.accountno=b.accountno ");
            
    			if(custtypefilter!=null && !"".equals(custtypefilter.trim()) && !custtypefilter.trim().equals("*")) {
    	            knsql.append(" and b.custtype in ("+riskutil.fillSingleQuote(custtypefilter)+") ");
        		}
        		
        		if(custacctfilter!=null && !"".equals(custacctfilter.trim()) && !custacctfilter.trim().equals("*")) {
    	            knsql.append(" and b.acctype in ("+riskutil.fillSingleQuote(custacctfilter)+") ");
        		}
            }
            
    		Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_SHARE_COST" + " SQL [" + knsql.getSQL() + "]");
            Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_SHARE_COST" + " connection [" + getConnection() + "]");
            ResultSet rs = knsql.executeQuery(getConnection());   	
        
	        if(rs!=null)
	        {
	            // The amount is parsed from its text form, and rows without accountno or symbol
	            // are skipped. Content items carry the person's identity, while references carry
	            // the row's accountno, symbol and amount.
	            while(rs.next()) {
	                String accountno = rs.getString("accountno");
	                String symbol = rs.getString("secsymbol");
	                amount = butil.parseBigDecimal(rs.getString("amount"));
	                
	                if(accountno!=null && symbol !=null) {
	                    result.addElement(new MarketContent(person.getIdentity(), symbol, amount));
	                              
	                    if(person!=null) {
	                    	ReferenceInterface aref = new Reference(new Long(System.nanoTime()),accountno,amount,symbol);
	                        ReferenceInterface ref = person.addReference("ACC_SHARE_COST",aref);
	                        
	                        if(!isAlwaysEvaluated()) {
	                            person.addAccordingReference(commandWithParams, ref);
	                        }
	                    }                    
	                }
	            }    
	            
	            close(rs);
	        }
        }else if(mktidfilter!=null && "1".equals(viewflagfilter)){// for group level
            // Group scope. After the trader group check, the IN list uses the person's card. The
            // query always joins RMTCM with DISTINCT, adding customer type and account type
            // conditions only for values other than blank or '*'.
            boolean chkgroup = false;
            
            if(person!=null && person.getMaketing()!=null && person.getGroup()!=null && getConnection()!=null){
            	chkgroup = riskutil.chkTraderGroupByMktid(mktidfilter,person.getMaketing().toString(),person.getGroup().toString(),getConnection());
            }
            
            if(chkgroup){ 
                knsql.clear();
				knsql.append(" select DISTINCT a.secsymbol, a.accountno,a.amount ");
				knsql.append(" from  RMTCPS a, RMTCM b ");
				knsql.append(" where a.accountno in ("+riskutil.fillSingleQuote(person.getCard().toString())+") ");
				knsql.append(" and a.sectype='02' ");
				knsql.append(" and a.accountno=b.accountno ");
				
				if(custtypefilter!=null && !"".equals(custtypefilter.trim()) && !custtypefilter.trim().equals("*")) {
					knsql.append(" and b.custtype in ("+riskutil.fillSingleQuote(custtypefilter)+") ");
				}
				
				if(custacctfilter!=null && !"".equals(custacctfilter.trim()) && !custacctfilter.trim().equals("*")) {
					knsql.append(" and b.acctype in ("+riskutil.fillSingleQuote(custacctfilter)+") ");
				}
				
				Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_SHARE_COST" + " SQL [" + knsql.getSQL() + "]");
	            Trace.debug(this, "card=" + card + ", " + itemno + "=" + "ACC_SHARE_COST" + " connection [" + getConnection() + "]");
	            ResultSet rs = knsql.executeQuery(getConnection());
	
	            if(rs!=null) {
	                // Each row becomes a content item and, when a person exists, a reference
	                // stored under 'ACC_SHARE_COST', plus an according reference when not always
	                // evaluated.
	                while(rs.next()) {
	                	String accountno = rs.getString("accountno");
	                    String symbol = rs.getString("secsymbol");
	                    amount = butil.parseBigDecimal(rs.getString("amount"));
	                    result.addElement(new MarketContent(person.getIdentity(), symbol, amount));
	                              
	                    if(person!=null) {
	                    	ReferenceInterface aref = new Reference(new Long(System.nanoTime()),accountno,amount,symbol);
	                        ReferenceInterface ref = person.addReference("ACC_SHARE_COST",aref);
	                        
	                        if(!isAlwaysEvaluated()) {
	                            person.addAccordingReference(commandWithParams, ref);
	                        }
	                    }                                   
	                }
	
	                close(rs);
	            }
            }
        }else if ((acctfilter==null || "".equals(acctfilter)) 
        		&& (mktidfilter==null || "".equals(mktidfilter))
        		&& (viewflagfilter==null || "".equals(viewflagfilter))){// for everything
        
        	// Catch-all scope, for the sentinel identity only: a plain RMTCPS query for the
        	// resolved account with no customer filters, even if the row held some.
        	knsql.clear();
            
	        knsql.append(" select accountno,secsymbol,amount ");
	        knsql.append(" from RMTCPS ");
	        knsql.append(" where accountno "+" in ("+riskutil.fillSingleQuote(account)+") ");
	        knsql.append(" and sectype='02' ");
	        
	        Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_SHARE_COST" + " SQL [" + knsql.getSQL() + "]");
	        Trace.debug(this, "card=" + card + ", " + itemno + "=" + "ACC_SHARE_COST" + " connection [" + getConnection() + "]");
            ResultSet rs = knsql.executeQuery(getConnection());   	
        
	        if(rs!=null){
	            while(rs.next()) {
	                String accountno = rs.getString("accountno");
	                String symbol = rs.getString("secsymbol");
	                amount = butil.parseBigDecimal(rs.getString("amount"));
	                
	                if(accountno!=null && symbol !=null) {
	                    // Here the content item is keyed by the row's accountno instead of the
	                    // person's identity.
	                    result.addElement(new MarketContent(accountno, symbol, amount));
	                              
	                    if(person!=null) {
	                    	ReferenceInterface aref = new Reference(new Long(System.nanoTime()),accountno,amount,symbol);
	                        ReferenceInterface ref = person.addReference("ACC_SHARE_COST",aref);
	                        
	                        if(!isAlwaysEvaluated()) {
	                            person.addAccordingReference(commandWithParams, ref);
	                        }
	                    }                    
	                }
	            }    
	            
	            close(rs);
	        }
        }
        
        // Caches the list under 'ACC_SHARE_COST()' unless always evaluated; an empty list is
        // cached as well.
        if(!isAlwaysEvaluated() && person!=null) {
            person.setAccordingTo(commandWithParams, result);
        }
        Trace.info(this, itemno + "=" + "ACC_SHARE_COST" + " Filter [" + 
        		"card=" + person.getIdentity() + ",account=" + acctfilter +  
				",mktid=" + person.getMaketing() + ",mktidfilter=" + mktidfilter + 
				",viewflag=" + viewflag + ",viewflagfilter=" + viewflagfilter +
				",custtype=" +custtypefilter + ",custacct="+ custacctfilter+
				"] exp:"+ exp + ",@person=" + person
                + ", result=" + result);
        return result;
    }    
    
    
    /**
     * 
     * @param args
     * @param transientVar
     * @return
     * @throws Exception
     */
    public MultipleContent<MarketContent> ACC_SHARE_MKTVAL(Map args, Map transientVar) throws Exception {
    	// Returns the market value of each held security as MarketContent keyed by the row's
    	// account. The value is the stored marketvalue column when the card's account type is 'B'
    	// or 'T' in any case. Otherwise SQL computes it as actualvolume times the RMTSTK lastsale
    	// for the same symbol. cond later switches to 'and' because every query form already has a
    	// WHERE clause.
    	String cond = "where";
    	String command = "ACC_SHARE_MKTVAL";
        String card = (String) transientVar.get("card");
        AlertPerson person = (AlertPerson)transientVar.get("person");

        if(person!=null) {
            card = person.getIdentity();
        }

        if(card==null) {
            throw new MonitorException("Card id not specified");
        }

        Structure struct = StructureManager.get("ACC_SHARE_MKTVAL");
        if(struct==null) {
            throw new MonitorException("ACC_SHARE_MKTVAL structure not found");
        }

        String commandWithParams = command+"()";
        
        String mktid = (String) transientVar.get("mktid");
        String viewflag = (String)transientVar.get("viewflag");
        String accountno = (String) transientVar.get("subfilter1");
        if (accountno == null) {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null) {
                accountno = (String)prop.get("subfilter1");
            }
        }
        if(viewflag==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                viewflag = (String)prop.get("viewflag");
            }
        }
        if(mktid==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                mktid = (String)prop.get("mktid");
            }
        }
        
        int itemno = 0;
        if(transientVar.get("itemno")!=null) itemno = Integer.parseInt(transientVar.get("itemno").toString());
        
        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        if(exp!=null) {
            Map map = exp.getFilter("ACC_SHARE_MKTVAL");
            Trace.debug(this,"filter : "+map);
            itemno = exp.getItem();
        }

        BigDecimal marketvalue = new BigDecimal(0);
        KnSQL knsql = new KnSQL(this);
        
        if (accountno == null) {
            accountno = person.getIdentity();
        }
        
      	String acctfilter = null;
        String viewflagfilter = null;
        String mktidfilter = null;
        String custtypefilter = null;
		String custacctfilter = null;
        
        
        // Filter row read into rs3. The columns are read in a different order from the other
        // functions, but the same five fields are kept.
        ResultSet rs3 = riskutil.getFilter("ACC_SHARE_MKTVAL",itemno,getConnection());
        
        if(rs3 != null) {
			if(rs3.next()) {
	        	viewflagfilter = rs3.getString("viewflag");
	        	mktidfilter = rs3.getString("mktid");
	        	acctfilter = rs3.getString("subfilter1");
	        	custtypefilter = rs3.getString("custtype");
				custacctfilter = rs3.getString("custacct");
			}
			
	        close(rs3);
        }
        
	    if(acctfilter!=null && !"".equals(acctfilter) 
	    		|| viewflagfilter!=null && !"".equals(viewflagfilter) 
	    		|| mktidfilter!=null && !"".equals(mktidfilter))
	    {
	    	if(noneacctfilter!=null && noneacctfilter.equals(card))
	    	{
	    		return null;
	    	}
	    }
	    else
	    {
	    	if(noneacctfilter!=null && !noneacctfilter.equals(card))
	    	{
	    		return null;
	    	}
	    }
        
        MultipleMarketContent result = new MultipleMarketContent();
        
        if(acctfilter ==null){ 
        	acctfilter ="";
        } 
        
        // Both user and marketing scope lead to the same query in this branch.
        if((accountno!=null && !"".equals(accountno) && acctfilter.indexOf(accountno)>=0)//for user level
        		||(mktidfilter!=null && mktidfilter.equals(person.getMaketing()) && "2".equals(viewflagfilter))// for marketing level 
        ){
        	
        	knsql.clear();
            
            // The account type is looked up from the card, not from the resolved account. A null
            // or unknown type falls to the computed-value form.
            String acctype = riskutil.getAccType(card, getConnection());                  
            
            if ("B".equalsIgnoreCase(acctype) || "T".equalsIgnoreCase(acctype)) {
                knsql.append(" select a.accountno, a.secsymbol, a.marketvalue ");
                knsql.append(" from RMTCPS a, RMTCM b ");
                knsql.append(" where a.accountno=b.accountno ");
            }else{
            	knsql.append(" select a.accountno, a.secsymbol, (a.actualvolume*c.lastsale) as marketvalue ");
                knsql.append(" from RMTCPS a, RMTCM b, RMTSTK c");
                knsql.append(" where a.accountno=b.accountno ");
                knsql.append(" and a.secsymbol=c.secsymbol ");          	
            }
            
            // Every later condition starts with 'and', because both query forms already contain
            // 'where a.accountno=b.accountno'.
            cond = "and";
            
            // The account clause is skipped when the account filter is '*', and the sectype
            // condition is always added. With filter '*', the query therefore covers every account
            // whose rows pass the customer filters.
            if (accountno!=null && !acctfilter.trim().equals("*")) {
                knsql.append(cond.trim());
                knsql.append(" a.accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
                cond = "and";
            }
            knsql.append(cond.trim());
            knsql.append(" a.sectype ='02' ");
            
            if(custtypefilter!=null && !"".equals(custtypefilter.trim()) && !custtypefilter.trim().equals("*")) {
                knsql.append(" and b.custtype in ("+riskutil.fillSingleQuote(custtypefilter)+") ");
    		}
    		
    		if(custacctfilter!=null && !"".equals(custacctfilter.trim()) && !custacctfilter.trim().equals("*")) {
                knsql.append(" and b.acctype in ("+riskutil.fillSingleQuote(custacctfilter)+") ");
    		}

            Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_SHARE_MKTVAL" + " SQL [" + knsql.getSQL() + "]");
            Trace.debug(this, "card=" + card + ", " + itemno + "=" + "ACC_SHARE_MKTVAL" + " connection [" + getConnection() + "]");
            ResultSet rs = knsql.executeQuery(getConnection());
            if(rs!=null) {
                while(rs.next()) {
                    // marketvalue is read directly as BigDecimal, and rows missing account, value
                    // or symbol are skipped. accountno is overwritten with each row's value, so
                    // the final log line shows the last row's account rather than the resolved
                    // one.
                    marketvalue = rs.getBigDecimal("marketvalue");
                    accountno = rs.getString("accountno");
                    String symbol = rs.getString("secsymbol");
                   
                    if(accountno!=null && marketvalue!=null && symbol !=null) {
                        result.addElement(new MarketContent(accountno,symbol,marketvalue));
                        
                        if(person!=null) {
                            // The second Reference argument is the account plus '_' and another
                            // nanoTime, for example '1001_' followed by digits, so rows for the
                            // same account get distinct values there. The group scope passes the
                            // plain account instead.
                            ReferenceInterface ref = person.addReference(
                                    "ACC_SHARE_MKTVAL", new Reference(new Long(System.nanoTime()), accountno+"_"+new Long(System.nanoTime()), marketvalue,symbol));
                            if(!isAlwaysEvaluated()) {
                                person.addAccordingReference(commandWithParams, ref);
                            }
                        }
                    }
                }
                
                close(rs);
            }
        }else if(mktidfilter!=null && "1".equals(viewflagfilter)){// for group level
        	// Group scope repeats the user-scope query after the trader group check. It parses the
        	// market value from text and keeps the row account in a separate variable, so the
        	// resolved accountno is not overwritten.
        	boolean chkgroup = false;
            
            if(person!=null && person.getMaketing()!=null && person.getGroup()!=null && getConnection()!=null){
            	chkgroup = riskutil.chkTraderGroupByMktid(mktidfilter,person.getMaketing().toString(),person.getGroup().toString(),getConnection());
            }
            
            if(chkgroup){  
                knsql.clear();
                String acctype = riskutil.getAccType(card, getConnection());
                
                if ("B".equalsIgnoreCase(acctype) || "T".equalsIgnoreCase(acctype)) {
                    knsql.append(" select a.accountno, a.secsymbol, a.marketvalue ");
                    knsql.append(" from RMTCPS a, RMTCM b ");
                    knsql.append(" where a.accountno=b.accountno ");
                }else{
                	knsql.append(" select a.accountno, a.secsymbol, (a.actualvolume*c.lastsale) as marketvalue ");
                    knsql.append(" from RMTCPS a, RMTCM b, RMTSTK c");
                    knsql.append(" where a.accountno=b.accountno ");
                    knsql.append(" and a.secsymbol=c.secsymbol ");    
                }
               
                cond = "and";
                
                if (accountno!=null && !acctfilter.trim().equals("*")) {
                    knsql.append(cond.trim());
                    knsql.append(" a.accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
                    cond = "and";
                }
                knsql.append(cond.trim());
                knsql.append(" a.sectype ='02' ");
                
                if(custtypefilter!=null && !"".equals(custtypefilter.trim()) && !custtypefilter.trim().equals("*")) {
                    knsql.append(" and b.custtype in ("+riskutil.fillSingleQuote(custtypefilter)+") ");
        		}
        		
        		if(custacctfilter!=null && !"".equals(custacctfilter.trim()) && !custacctfilter.trim().equals("*")) {
                    knsql.append(" and b.acctype in ("+riskutil.fillSingleQuote(custacctfilter)+") ");
        		}

                Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_SHARE_MKTVAL" + " SQL [" + knsql.getSQL() + "]");
                Trace.debug(this, "card=" + card + ", " + itemno + "=" + "ACC_SHARE_MKTVAL" + " connection [" + getConnection() + "]");
                ResultSet rs2 = knsql.executeQuery(getConnection());
                if(rs2!=null) {
                    while(rs2.next()) {
                    	String account_no = rs2.getString("accountno");
                    	String symbol = rs2.getString("secsymbol");
                    	BigDecimal mktval = butil.parseBigDecimal(rs2.getString("marketvalue"));
                       
                        if(account_no!=null && symbol!=null && mktval!=null) {
                            result.addElement(new MarketContent(account_no,symbol,mktval));
                            
                            if(person!=null) {
                                ReferenceInterface ref = person.addReference(
                                        "ACC_SHARE_MKTVAL", new Reference(new Long(System.nanoTime()), account_no,mktval,symbol));
                                if(!isAlwaysEvaluated()) {
                                    person.addAccordingReference(commandWithParams, ref);
                                }
                            }
                        }
                    }
                    
                    close(rs2);
                }
            }
        }else if ((acctfilter==null || "".equals(acctfilter)) 
        		&& (mktidfilter==null || "".equals(mktidfilter))
        		&& (viewflagfilter==null || "".equals(viewflagfilter))){// for everything
        	
        	// Catch-all scope, for the sentinel identity only: the account clause is always
        	// present here, whatever the account filter holds.
        	knsql.clear();
            
            String acctype = riskutil.getAccType(card, getConnection());                  
            
            if ("B".equalsIgnoreCase(acctype) || "T".equalsIgnoreCase(acctype)) {
                knsql.append(" select a.accountno, a.secsymbol, a.marketvalue ");
                knsql.append(" from RMTCPS a, RMTCM b ");
                knsql.append(" where a.accountno=b.accountno ");
            }else{
            	knsql.append(" select a.accountno, a.secsymbol, (a.actualvolume*c.lastsale) as marketvalue ");
                knsql.append(" from RMTCPS a, RMTCM b, RMTSTK c");
                knsql.append(" where a.accountno=b.accountno ");
                knsql.append(" and a.secsymbol=c.secsymbol ");       	
            }
           
            cond = "and";
            knsql.append(cond.trim());
            knsql.append(" a.accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
            knsql.append(cond.trim());
            knsql.append(" a.sectype ='02' ");
            
            if(custtypefilter!=null && !"".equals(custtypefilter.trim()) && !custtypefilter.trim().equals("*")) {
                knsql.append(" and b.custtype in ("+riskutil.fillSingleQuote(custtypefilter)+") ");
    		}
    		
    		if(custacctfilter!=null && !"".equals(custacctfilter.trim()) && !custacctfilter.trim().equals("*")) {
                knsql.append(" and b.acctype in ("+riskutil.fillSingleQuote(custacctfilter)+") ");
    		}
                        
            Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_SHARE_MKTVAL" + " SQL [" + knsql.getSQL() + "]");
            Trace.debug(this, "card=" + card + ", " + itemno + "=" + "ACC_SHARE_MKTVAL" + " connection [" + getConnection() + "]");
            ResultSet rs = knsql.executeQuery(getConnection());
            if(rs!=null) {
                while(rs.next()) {
                    marketvalue = rs.getBigDecimal("marketvalue");
                    accountno = rs.getString("accountno");
                    String symbol = rs.getString("secsymbol");
                   
                    if(accountno!=null && marketvalue!=null && symbol !=null) {
                        result.addElement(new MarketContent(accountno,symbol,marketvalue));
                        
                        if(person!=null) {
                            ReferenceInterface ref = person.addReference(
                                    "ACC_SHARE_MKTVAL", new Reference(new Long(System.nanoTime()), accountno+"_"+new Long(System.nanoTime()), marketvalue,symbol));
                            if(!isAlwaysEvaluated()) {
                                person.addAccordingReference(commandWithParams, ref);
                            }
                        }
                    }
                }
                
                close(rs);
            }
        }
        
        // Caches the list under 'ACC_SHARE_MKTVAL()' unless always evaluated.
        if (!isAlwaysEvaluated() && person != null) {
            person.setAccordingTo(commandWithParams, result);
        }
        Trace.info(this, itemno + "=" + "ACC_SHARE_MKTVAL" + " Filter [mktid=" + mktid +
				",mktidfilter=" + mktidfilter + ",viewflag=" + viewflag + ",viewflagfilter=" + viewflagfilter + 
				",accountno=" + accountno + "] exp:"+ exp + ",@person=" + person
                + ", result=" + result);
        return result;
    }   
    
    
    
    /**
     * 
     * @param args
     * @param transientVar
     * @return
     * @throws Exception
     */
    public MultipleContent<CreditContent> ACC_TOTALCOST(Map args, Map transientVar) throws Exception {
        // Returns the summed cost amount of sectype '02' holdings from RMTCPS as CreditContent.
        // The user and catch-all scopes read only the first row, and the group scope reads every
        // row. Customer type or account type filters switch the query to a join with RMTCM.
        String command = "ACC_TOTALCOST";
        String card = (String) transientVar.get("card");
        AlertPerson person = (AlertPerson)transientVar.get("person");

        if(person!=null) {
            card = person.getIdentity();
        }

        if(card==null) {
            throw new MonitorException("Card id not specified");
        }

        Structure struct = StructureManager.get("ACC_TOTALCOST");
        if(struct==null) {
            throw new MonitorException("ACC_TOTALCOST structure not found");
        }
        
        String commandWithParams = command+"()";
        
        String mktid = (String)transientVar.get("mktid");
        String viewflag = (String)transientVar.get("viewflag");
        String accountno = (String)transientVar.get("subfilter1");
        if(accountno==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                accountno = (String)prop.get("subfilter1");
            }
        }
        
        if(viewflag==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                viewflag = (String)prop.get("viewflag");
            }
        }
        
        if(mktid==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                mktid = (String)prop.get("mktid");
            }
        }
        Trace.debug(this, "itemno : " + transientVar.get("itemno"));
        int itemno = 0;
        if(transientVar.get("itemno")!=null) itemno = Integer.parseInt(transientVar.get("itemno").toString());
        
        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        if(exp!=null) {
        	// The expression's filter map is not used; only its item number.
        	exp.getFilter("ACC_TOTALCOST");
        	itemno = exp.getItem();
        }
        
        if(accountno==null) {
            accountno = person.getIdentity();
        }
        
        String acctfilter = null;
        String viewflagfilter = null;
        String mktidfilter = null;
        String custtypefilter = null;
		String custacctfilter = null;
        
        ResultSet rs3 = riskutil.getFilter("ACC_TOTALCOST",itemno,getConnection());
        
        if(rs3 != null) {
			if(rs3.next()) {
	        	acctfilter = rs3.getString("subfilter1");
	        	viewflagfilter = rs3.getString("viewflag"); 
	        	mktidfilter = rs3.getString("mktid");
	        	custtypefilter = rs3.getString("custtype");
				custacctfilter = rs3.getString("custacct");
			}
			
	        close(rs3);
        }
        
	    if(acctfilter!=null && !"".equals(acctfilter) 
	    		|| viewflagfilter!=null && !"".equals(viewflagfilter) 
	    		|| mktidfilter!=null && !"".equals(mktidfilter))
	    {
	    	if(noneacctfilter!=null && noneacctfilter.equals(card))
	    	{
	    		return null;
	    	}
	    }
	    else
	    {
	    	if(noneacctfilter!=null && !noneacctfilter.equals(card))
	    	{
	    		return null;
	    	}
	    }
        
        String cond = "where";
        BigDecimal sumtotalcost = new BigDecimal(0);
        KnSQL knsql = new KnSQL(this);
        MultipleContent<CreditContent> result = new MultipleContent<CreditContent>();
        
        if(acctfilter ==null){ 
        	acctfilter ="";
        } 
        
        // User or marketing scope. The content item is keyed by the resolved accountno here, while
        // the reference records the row's accountno.
        if((accountno!=null && !"".equals(accountno) && acctfilter.indexOf(accountno)>=0) //for user level
        		||(mktidfilter!=null && mktidfilter.equals(person.getMaketing()) && "2".equals(viewflagfilter)) // for marketing level
        )
        {
            
            /*RMTCPS table*/
        	knsql.clear();
          	      	
        	knsql.append("select accountno,sum(amount) sumtotalcost ");
        	knsql.append(" from RMTCPS ");
        	
        	// With account filter '*' no account clause is added, and cond stays 'where' for the
        	// sectype condition. Otherwise the sectype condition follows with 'and'. For example,
        	// filter '1001' with account '1001' gives 'where accountno in (...) and sectype
        	// ='02''.
        	if(!acctfilter.trim().equals("*")){
                knsql.append(cond.trim());
                knsql.append(" accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
                cond = "and";
            }
        	
        	knsql.append(cond.trim());
        	knsql.append(" sectype ='02' ");
            
            // A non-blank customer filter discards the query just built and rebuilds it as a join.
            // The rebuilt form always restricts to the resolved account, even when the account
            // filter is '*'.
            if((custtypefilter!=null && !"".equals(custtypefilter.trim())) || (custacctfilter!=null && !"".equals(custacctfilter.trim()))){
                knsql.clear();
                
                knsql.append(" select  a.accountno, sum(a.amount) sumtotalcost");
    			knsql.append(" from RMTCPS  a, RMTCM b ");
    			knsql.append(" where a.accountno = b.accountno ");
    			knsql.append(" and a.sectype='02' ");
    			knsql.append(" and a.accountno  in ("+riskutil.fillSingleQuote(accountno)+")  ");
    			if(custtypefilter!=null && !"".equals(custtypefilter.trim()) && !custtypefilter.trim().equals("*")) {
    				knsql.append(" and b.custtype in ("+riskutil.fillSingleQuote(custtypefilter)+") ");
    			}
    			if(custacctfilter!=null && !"".equals(custacctfilter.trim()) && !custacctfilter.trim().equals("*")) {
    				knsql.append(" and b.acctype in ("+riskutil.fillSingleQuote(custacctfilter)+") ");
    			}
            }
            
            Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_TOTALCOST" + " SQL [" + knsql.getSQL() + "]");
            Trace.debug(this, "card=" + card + ", " + itemno + "=" + "ACC_TOTALCOST" + " connection [" + getConnection() + "]");
            ResultSet rs = knsql.executeQuery(getConnection());
            
	        if(rs!=null) {
	            if(rs.next()) {
	            	// The sum is read through the sumtotalcost alias. SQL SUM over no matching
	            	// rows yields NULL, which adds nothing.
	            	sumtotalcost = rs.getBigDecimal("sumtotalcost");
	                if(sumtotalcost!=null) {
	                    result.addElement(new CreditContent(accountno, sumtotalcost));
	                    if(person!=null) {
	                    	ReferenceInterface aref = new Reference(new Long(System.nanoTime()), rs.getString("accountno"), sumtotalcost);
	                        ReferenceInterface ref = person.addReference("ACC_TOTALCOST",aref);
	                        if(!isAlwaysEvaluated()) {
	                            person.addAccordingReference(commandWithParams, ref);
	                        }
	                    }
	                }
	            }
	            
	            close(rs);
	        }
	    }else if(mktidfilter!=null && "1".equals(viewflagfilter)){// for group level
	        boolean chkgroup = false;
	        
	        if(person!=null && person.getMaketing()!=null && person.getGroup()!=null && getConnection()!=null){
	        	chkgroup = riskutil.chkTraderGroupByMktid(mktidfilter,person.getMaketing().toString(),person.getGroup().toString(),getConnection());
	        }
	        
	        // Group scope. The plain form restricts to the person's card, but the rebuilt join
	        // form restricts to the resolved accountno. Content items and references in this scope
	        // are keyed by the card.
	        if(chkgroup){
	        	/*RMTCPS table*/
	        	knsql.clear();
	      	      	
            	knsql.append(" select accountno,sum(amount) as sumtotalcost ");
            	knsql.append(" from RMTCPS ");
            	cond = "where";
            	knsql.append(cond.trim());
                knsql.append(" accountno in ("+riskutil.fillSingleQuote(person.getCard().toString())+") ");
                knsql.append(" and sectype ='02' ");
                
                if((custtypefilter!=null && !"".equals(custtypefilter.trim())) || (custacctfilter!=null && !"".equals(custacctfilter.trim()))){
                    knsql.clear();
                    knsql.append(" select  a.accountno, sum(a.amount) as sumtotalcost ");
        			knsql.append(" from RMTCPS  a, RMTCM b ");
        			knsql.append(" where a.accountno = b.accountno ");
        			knsql.append(" and a.sectype='02' ");
        			knsql.append(" and a.accountno  in ("+riskutil.fillSingleQuote(accountno)+")  ");
        			if(custtypefilter!=null && !"".equals(custtypefilter.trim()) && !custtypefilter.trim().equals("*")) {
        				knsql.append(" and b.custtype in ("+riskutil.fillSingleQuote(custtypefilter)+") ");
        			}
        			if(custacctfilter!=null && !"".equals(custacctfilter.trim()) && !custacctfilter.trim().equals("*")) {
        				knsql.append(" and b.acctype in ("+riskutil.fillSingleQuote(custacctfilter)+") ");
        			}
                }             
	        
	        	Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_TOTALCOST" + " SQL [" + knsql.getSQL() + "]");
	            Trace.debug(this, "card=" + card + ", " + itemno + "=" + "ACC_TOTALCOST" + " connection [" + getConnection() + "]");
	            ResultSet rs2 = knsql.executeQuery(getConnection());
	            if(rs2!=null) {
	                // Every row is read, adding one item and one reference for each non-null sum.
	                while(rs2.next()) {
	                	sumtotalcost = rs2.getBigDecimal("sumtotalcost");
	                    if(sumtotalcost!=null) {
	                        result.addElement(new CreditContent(person.getCard().toString(), sumtotalcost));
	                        if(person!=null) {
	                            ReferenceInterface ref = person.addReference(
	                                    "ACC_TOTALCOST", new Reference(new Long(System.nanoTime()), person.getCard().toString(),sumtotalcost));
	                            if(!isAlwaysEvaluated()) {
	                                person.addAccordingReference(commandWithParams, ref);
	                            }
	                        }
	                    }
	                }
	                close(rs2);
	            }
	        }
	    }else if ((acctfilter==null || "".equals(acctfilter)) 
        		&& (mktidfilter==null || "".equals(mktidfilter))
        		&& (viewflagfilter==null || "".equals(viewflagfilter))){// for everything
        	
        	/*RMTCPS table*/
        	knsql.clear();
        	      	
            // Catch-all scope, for the sentinel identity only. acctfilter is empty here, so the
            // account clause is always included, and the content item is keyed by the card.
            knsql.append("select accountno,sum(amount) sumtotalcost ");         
            knsql.append(" from RMTCPS ");
            
            if(!acctfilter.trim().equals("*")){
                knsql.append(cond.trim());
                knsql.append(" accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
                cond = "and";
            }
            
            knsql.append(cond.trim());
            knsql.append(" sectype ='02' ");
           
            Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_TOTALCOST" + " SQL [" + knsql.getSQL() + "]");
            Trace.debug(this, "card=" + card + ", " + itemno + "=" + "ACC_TOTALCOST" + " connection [" + getConnection() + "]");
            ResultSet rs = knsql.executeQuery(getConnection());
            
	        if(rs!=null) {
	            if(rs.next()) {
	            	sumtotalcost = rs.getBigDecimal("sumtotalcost");
	                if(sumtotalcost!=null) {
	                    result.addElement(new CreditContent(person.getCard().toString(), sumtotalcost));
	                    if(person!=null) {
	                    	ReferenceInterface aref = new Reference(new Long(System.nanoTime()), rs.getString("accountno"), sumtotalcost);
	                        ReferenceInterface ref = person.addReference("ACC_TOTALCOST",aref);
	                        if(!isAlwaysEvaluated()) {
	                            person.addAccordingReference(commandWithParams, ref);
	                        }
	                    }
	                }
	            }
	            
	            close(rs);
	        }
	    }
        
        // Caches the list under 'ACC_TOTALCOST()' unless always evaluated.
        if(!isAlwaysEvaluated() && person!=null) {
            person.setAccordingTo(commandWithParams, result);
        }
        Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_TOTALCOST" + " Filter [" +
        		"accountno="+person.getIdentity()+",acctfilter="+acctfilter+ ",mktid=" + person.getMaketing() + ",mktidfilter=" + mktidfilter +
        		",custtype=" + custtypefilter + ",custacct="+ custacctfilter+ ",viewflag=" + mktidfilter + "] exp:"+ exp + ",@person=" + person
                + ", result=" + result);

        return result;
    }   
    
    
    /**
     * ACC_TOTALMKTVAL
     * 
     * Total market value per account: sum of actual volume * latest price,
     * or sum of the stored market value for account types B and T.
     * 
     * @return
     * @throws Exception
     */
    public MultipleContent<CreditContent> ACC_TOTALMKTVAL(Map args, Map transientVar) throws Exception {
        // Resolution, the gate and the scope order follow the other ACC_ functions. Every scope
        // here builds the same grouped query for the resolved account; the group scope adds only
        // the trader group check. The account is placed as a quoted literal through escapeQuote
        // rather than an IN list from fillSingleQuote.
        String command = "ACC_TOTALMKTVAL";
        String card = (String) transientVar.get("card");
        AlertPerson person = (AlertPerson)transientVar.get("person");

        if(person!=null) {
            card = person.getIdentity();
        }

        if(card==null) {
            throw new MonitorException("Card id not specified");
        }

        Structure struct = StructureManager.get("ACC_TOTALMKTVAL");
        if(struct==null) {
            throw new MonitorException("ACC_TOTALMKTVAL structure not found");
        }
        
        String commandWithParams = command+"()";
        
        String mktid = (String)transientVar.get("mktid");
        String viewflag = (String)transientVar.get("viewflag");
        String account = (String)transientVar.get("subfilter1");
        if(account==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                account = (String)prop.get("subfilter1");
            }
        }
        if(viewflag==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                viewflag = (String)prop.get("viewflag");
            }
        }
        if(mktid==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                mktid = (String)prop.get("mktid");
            }
        }
        
        int itemno = 0;
        if(transientVar.get("itemno")!=null) itemno = Integer.parseInt(transientVar.get("itemno").toString());
        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        if(exp!=null) {
        	Map map = exp.getFilter("ACC_TOTALMKTVAL");
        	Trace.debug(this,"filter="+map);
        	itemno = exp.getItem();
        }
        
        if(account==null) {
            account = person.getIdentity();
        }
        String acctfilter = null;
        String viewflagfilter = null;
        String mktidfilter = null;
        String custtypefilter = null;
		String custacctfilter = null;
        
        ResultSet rs3 = riskutil.getFilter("ACC_TOTALMKTVAL",itemno,getConnection());
        
        if(rs3 != null) {
			if(rs3.next()) {
	        	acctfilter = rs3.getString("subfilter1");
	        	viewflagfilter = rs3.getString("viewflag"); 
	        	mktidfilter = rs3.getString("mktid");
	        	custtypefilter = rs3.getString("custtype");
				custacctfilter = rs3.getString("custacct");
			}
			
	        close(rs3);
        }
        
	    if(acctfilter!=null && !"".equals(acctfilter) 
	    		|| viewflagfilter!=null && !"".equals(viewflagfilter) 
	    		|| mktidfilter!=null && !"".equals(mktidfilter))
	    {
	    	if(noneacctfilter!=null && noneacctfilter.equals(card))
	    	{
	    		return null;
	    	}
	    }
	    else
	    {
	    	if(noneacctfilter!=null && !noneacctfilter.equals(card))
	    	{
	    		return null;
	    	}
	    }
        
        MultipleContent<CreditContent> result = new MultipleContent<CreditContent>();
       
        KnSQL knsql = new KnSQL(this);
        BigDecimal mktvalvalue = new BigDecimal(0);
        
        if(acctfilter ==null){ 
        	acctfilter ="";
        } 
        
        // User or marketing scope. A person without a marketing id can match only through the
        // account filter text.
        if((account!=null && !"".equals(account) && acctfilter.indexOf(account)>=0)// for user level
        		||(person.getMaketing()!=null && person.getMaketing().equals(mktidfilter)
        		&& "2".equals(viewflagfilter)) //for marketing level
        	) 
        {
        	/*RMTCPS table*/
        	knsql.clear();            	        
       	    // The account type comes from the card. 'B' or 'T' sums the stored marketvalue; any
       	    // other value, including null, sums actualvolume times lastsale joined on symbol.
       	    String acctype = riskutil.getAccType(card, getConnection());                  
            
            if ("B".equalsIgnoreCase(acctype) || "T".equalsIgnoreCase(acctype)) {
                knsql.append("select a.accountno, sum(a.marketvalue) as mktval ");
                knsql.append(" from RMTCPS a, RMTCM b ");
                knsql.append(" where a.accountno=b.accountno ");
                // escapeQuote doubles single quotes, so an account such as O'1 appears as 'O''1'
                // in the SQL text.
                knsql.append(" and  a.accountno ='"+escapeQuote(account)+"' ");
            }else{
            	knsql.append(" select a.accountno, a.secsymbol, sum(a.actualvolume*c.lastsale) as mktval ");
                knsql.append(" from RMTCPS a, RMTCM b, RMTSTK c ");
                knsql.append(" where a.accountno=b.accountno ");
                knsql.append(" and a.secsymbol=c.secsymbol ");
                knsql.append(" and  a.accountno ='"+escapeQuote(account)+"' ");
            }
           
            knsql.append(" and a.sectype='02' ");
            
            if(custtypefilter!=null && !"".equals(custtypefilter.trim()) && !custtypefilter.trim().equals("*")) {
                knsql.append(" and b.custtype in ("+riskutil.fillSingleQuote(custtypefilter)+") ");
    		}
    		
    		if(custacctfilter!=null && !"".equals(custacctfilter.trim()) && !custacctfilter.trim().equals("*")) {
                knsql.append(" and b.acctype in ("+riskutil.fillSingleQuote(custacctfilter)+") ");
    		}
            
        	// Grouping by accountno under the single-account condition yields at most one summed
        	// row.
        	knsql.append(" group by accountno ");
        	
        	Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_TOTALMKTVAL" + " SQL [" + knsql.getSQL() + "]");
            Trace.debug(this, "card=" + card + ", " + itemno + "=" + "ACC_TOTALMKTVAL" + " connection [" + getConnection() + "]");
            ResultSet rs = knsql.executeQuery(getConnection());
        	
	        if(rs!=null) {
	            while(rs.next()) {
	            	String accountno = rs.getString("accountno");
	            	// The sum is parsed from text. mktvalvalue keeps the current row's value, and
	            	// that is what the reference stores.
	            	BigDecimal mktval = butil.parseBigDecimal(rs.getString("mktval"));
	               
	            	mktvalvalue = mktval; 
	                if(accountno!=null && mktval!=null) {
	                    result.addElement(new CreditContent(accountno,mktval));
	                    
	                    if(person!=null) {
	                        ReferenceInterface ref = person.addReference(
	                                "ACC_TOTALMKTVAL", new Reference(new Long(System.nanoTime()), accountno,mktvalvalue));
	                        if(!isAlwaysEvaluated()) {
	                            person.addAccordingReference(commandWithParams, ref);
	                        }
	                    }
	                }
	            }
	            
	            close(rs);
	        }
	    }else if(mktidfilter!=null && "1".equals(viewflagfilter)){// for group level
	        // Group scope. After the trader group check, the query is identical to the user scope
	        // and still uses the resolved account, not the card.
	        boolean chkgroup = false;
	        
	        if(person!=null && person.getMaketing()!=null && person.getGroup()!=null && getConnection()!=null){
	        	chkgroup = riskutil.chkTraderGroupByMktid(mktidfilter,person.getMaketing().toString(),person.getGroup().toString(),getConnection());
	        }
	        
	        if(chkgroup){
	        	/*RMTCPS table*/
	        	knsql.clear();            	        
	       	   	String acctype = riskutil.getAccType(card, getConnection());                  
	            
	            if ("B".equalsIgnoreCase(acctype) || "T".equalsIgnoreCase(acctype)) {
	                knsql.append("select a.accountno, sum(a.marketvalue) as mktval ");
	                knsql.append(" from RMTCPS a, RMTCM b ");
	                knsql.append(" where a.accountno=b.accountno ");
	                knsql.append(" and  a.accountno ='"+escapeQuote(account)+"' ");
	            }else{
	            	knsql.append(" select a.accountno, a.secsymbol, sum(a.actualvolume*c.lastsale) as mktval ");
	                knsql.append(" from RMTCPS a, RMTCM b, RMTSTK c ");
	                knsql.append(" where a.accountno=b.accountno ");
	                knsql.append(" and a.secsymbol=c.secsymbol ");
	                knsql.append(" and  a.accountno ='"+escapeQuote(account)+"' ");
	            }
	           
	            knsql.append(" and a.sectype='02' ");
	            
	            if(custtypefilter!=null && !"".equals(custtypefilter.trim()) && !custtypefilter.trim().equals("*")) {
	                knsql.append(" and b.custtype in ("+riskutil.fillSingleQuote(custtypefilter)+") ");
	    		}
	    		
	    		if(custacctfilter!=null && !"".equals(custacctfilter.trim()) && !custacctfilter.trim().equals("*")) {
	                knsql.append(" and b.acctype in ("+riskutil.fillSingleQuote(custacctfilter)+") ");
	    		}
	            
	        	knsql.append(" group by accountno ");
	        	
	        	Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_TOTALMKTVAL" + " SQL [" + knsql.getSQL() + "]");
	            Trace.debug(this, "card=" + card + ", " + itemno + "=" + "ACC_TOTALMKTVAL" + " connection [" + getConnection() + "]");
	            ResultSet rs = knsql.executeQuery(getConnection());
	        	
		        if(rs!=null) {
		            while(rs.next()) {
		            	String accountno = rs.getString("accountno");
		            	BigDecimal mktval = butil.parseBigDecimal(rs.getString("mktval"));
		               
		            	mktvalvalue = mktval; 
		                if(accountno!=null && mktval!=null) {
		                    result.addElement(new CreditContent(accountno,mktval));
		                    
		                    if(person!=null) {
		                        ReferenceInterface ref = person.addReference(
		                                "ACC_TOTALMKTVAL", new Reference(new Long(System.nanoTime()), accountno,mktval));
		                        if(!isAlwaysEvaluated()) {
		                            person.addAccordingReference(commandWithParams, ref);
		                        }
		                    }
	                  }
		            }
		            
		            close(rs);
		        }
	        }
	    }else if ((acctfilter==null || "".equals(acctfilter)) 
        		&& (mktidfilter==null || "".equals(mktidfilter))
        		&& (viewflagfilter==null || "".equals(viewflagfilter))){// for everything
        	/*RMTCPS table*/
        	knsql.clear();            	        
       	   	// Catch-all scope, for the sentinel identity only: the same grouped query for the
       	   	// resolved account.
       	   	String acctype = riskutil.getAccType(card, getConnection());                  
            
            if ("B".equalsIgnoreCase(acctype) || "T".equalsIgnoreCase(acctype)) {
                knsql.append("select a.accountno, sum(a.marketvalue) as mktval ");
                knsql.append(" from RMTCPS a, RMTCM b ");
                knsql.append(" where a.accountno=b.accountno ");
                knsql.append(" and  a.accountno ='"+escapeQuote(account)+"' ");
            }else{
            	knsql.append(" select a.accountno, a.secsymbol, sum(a.actualvolume*c.lastsale) as mktval ");
                knsql.append(" from RMTCPS a, RMTCM b, RMTSTK c ");
                knsql.append(" where a.accountno=b.accountno ");
                knsql.append(" and a.secsymbol=c.secsymbol ");
                knsql.append(" and  a.accountno ='"+escapeQuote(account)+"' ");
            }
           
            knsql.append(" and a.sectype='02' ");
            
            if(custtypefilter!=null && !"".equals(custtypefilter.trim()) && !custtypefilter.trim().equals("*")) {
                knsql.append(" and b.custtype in ("+riskutil.fillSingleQuote(custtypefilter)+") ");
    		}
    		
    		if(custacctfilter!=null && !"".equals(custacctfilter.trim()) && !custacctfilter.trim().equals("*")) {
                knsql.append(" and b.acctype in ("+riskutil.fillSingleQuote(custacctfilter)+") ");
    		}
            
        	knsql.append(" group by accountno ");
        	
        	Trace.info(this, "card=" + card + ", " + itemno + "=" + "ACC_TOTALMKTVAL" + " SQL [" + knsql.getSQL() + "]");
            Trace.debug(this, "card=" + card + ", " + itemno + "=" + "ACC_TOTALMKTVAL" + " connection [" + getConnection() + "]");
            ResultSet rs = knsql.executeQuery(getConnection());
        	
	        if(rs!=null) {
	            while(rs.next()) {
	            	String accountno = rs.getString("accountno");
	            	BigDecimal mktval = butil.parseBigDecimal(rs.getString("mktval"));
	               
	            	mktvalvalue = mktval; 
	                if(accountno!=null && mktval!=null) {
	                    result.addElement(new CreditContent(accountno,mktval));
	                    
	                    if(person!=null) {
	                        ReferenceInterface ref = person.addReference(
	                                "ACC_TOTALMKTVAL", new Reference(new Long(System.nanoTime()), accountno,mktvalvalue));
	                        if(!isAlwaysEvaluated()) {
	                            person.addAccordingReference(commandWithParams, ref);
	                        }
	                    }
	                }
	            }
	            
	            close(rs);
	        }
	    }
        
        // Caches the list under 'ACC_TOTALMKTVAL()' unless always evaluated.
        if (!isAlwaysEvaluated() && person != null) {
            person.setAccordingTo(commandWithParams, result);
        }
        Trace.info(this, itemno + "=" + "ACC_TOTALMKTVAL" + " Filter [" + 
				"account=" + person.getIdentity() + ",mktid=" + person.getMaketing() +
				",mktidfilter=" + mktidfilter + ",viewflag=" + viewflag + ",viewflagfilter=" + viewflagfilter + 
				"] exp:"+ exp + ",@person=" + person
                + ", result=" + result);
        return result;
    }
    
    
    /**
     * Adds a reference for every account whose equity is at or below
     * (LMV * sell_lmv_threshold% + SMV * sell_smv_threshold%).
     * 
     * @return
     * @throws Exception
     */
    public Boolean CALLFORCE_THRESHOLD(Map args, Map transientVar) throws Exception {
        // Flags each account row from getRMTCCBByAcct whose equity is at or below the weighted sum
        // of LMV and SMV, adding a reference under 'CALLFORCE_THRESHOLD'. Every path returns TRUE
        // except the sentinel gate, which returns null. Callers therefore learn of breaches only
        // through the person's references.
        String command = "CALLFORCE_THRESHOLD";
        String card = (String) transientVar.get("card");
        AlertPerson person = (AlertPerson)transientVar.get("person");

        if(person!=null) {
            card = person.getIdentity();
        }

        if(card==null) {
            throw new MonitorException("Card id not specified");
        }

        Structure struct = StructureManager.get("CALLFORCE_THRESHOLD");
        if(struct==null) {
            throw new MonitorException("CALLFORCE_THRESHOLD structure not found");
        }

        // param1 sell lmv threshold
        Variable sell_lmv_threshold = new Variable("sell_lmv_threshold");

        // param2 sell smv threshold
        Variable sell_smv_threshold = new Variable("sell_smv_threshold");

        // params is built before unify binds the variables. It feeds both the error message and
        // the cache key commandWithParams.
        String params = sell_lmv_threshold.toString()+","+sell_smv_threshold.toString();
        Term [] vars = {sell_lmv_threshold, sell_smv_threshold};

        // unify binds the two variables from args against the registered structure. The call fails
        // only when both stay unbound, so one bound threshold is enough to continue.
        struct.unify(args, vars);

        if( sell_lmv_threshold.getObject()==null && sell_smv_threshold.getObject()==null) {
            throw new MonitorException("CALLFORCE_THRESHOLD("+params+") null error, parameter name could not be found");
        }

        String commandWithParams = command+"("+params+")";
        
        // Unlike the ACC_ functions, the transient mktid and viewflag serve directly as scope
        // filters. The expression's filter map overrides them when present, and the filter-table
        // row overrides both when a row is found.
        String mktidfilter = (String)transientVar.get("mktid");
        String viewflagfilter = (String)transientVar.get("viewflag");
        String account = (String)transientVar.get("subfilter1");
        if(account==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                account = (String)prop.get("subfilter1");
            }
        }
        if(viewflagfilter==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                viewflagfilter = (String)prop.get("viewflag");
            }
        }
        if(mktidfilter==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                mktidfilter = (String)prop.get("mktid");
            }
        }
        
        int itemno = 0;
        if(transientVar.get("itemno")!=null) itemno = Integer.parseInt(transientVar.get("itemno").toString());
        
    	ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        Trace.debug(this, itemno+"=expression : "+exp);
        
        if(exp!=null) {
        	Map map = exp.getFilter("CALLFORCE_THRESHOLD");
        	Trace.debug(this,"filter : "+map);
        	
        	// A non-null map replaces both values, so a map without a 'viewflag' entry sets it to
        	// null.
        	if(map!=null) {
        		mktidfilter = (String)map.get("mktid");
                viewflagfilter = (String)map.get("viewflag");
        	}
        	
        	itemno = exp.getItem();
        }
 
        if(account==null) {
        	account = person.getIdentity();
        }
        
        String acctfilter = null;
        
        // The filter table is always consulted, since acctfilter is null at this point. A found
        // row replaces all three scope values, including those taken from the expression.
        if(acctfilter==null) {
        	ResultSet rs2 = riskutil.getFilter("CALLFORCE_THRESHOLD",itemno,getConnection());
        	
        	if(rs2!=null) {
	        	if(rs2.next()) {
	        		acctfilter = rs2.getString("subfilter1");
		        	viewflagfilter = rs2.getString("viewflag");
		        	mktidfilter = rs2.getString("mktid");
	        	}
	        	
		       	close(rs2);
	        }
        }
        
	    // Only the first half of the sentinel gate applies here. With all filter fields empty, any
	    // identity continues to the catch-all scope instead of returning null.
	    if(acctfilter!=null && !"".equals(acctfilter) 
	    		|| viewflagfilter!=null && !"".equals(viewflagfilter) 
	    		|| mktidfilter!=null && !"".equals(mktidfilter))
	    {
	    	if(noneacctfilter!=null && noneacctfilter.equals(card))
	    	{
	    		return null;
	    	}
	    }

        BigDecimal result = new BigDecimal(0);
        
        if(acctfilter ==null){ 
        	acctfilter ="";
        } 
        
        // User scope matches the account inside the account filter text. Marketing scope needs the
        // filter mktid to equal the person's marketing id with viewflag '2'.
        if((account!=null && !"".equals(account) && acctfilter.indexOf(account)>=0)// for user level
        		||(mktidfilter!=null && mktidfilter.equals(person.getMaketing()) && "2".equals(viewflagfilter))// for marketing level
        )
        { 
        	// The fetched rows supply the accountno, LMV, SMV and equity columns, and every
        	// returned row is tested.
        	ResultSet rs = riskutil.getRMTCCBByAcct(account,getConnection());
        	
	        if(rs!=null) {
	            while(rs.next()) {
	            	String accountno = rs.getString("accountno");
	            	BigDecimal lmv = rs.getBigDecimal("LMV");
		            BigDecimal smv = rs.getBigDecimal("SMV");
		            
		            // Thresholds are percentages parsed from the variables' string forms.
		            // Thresholds 35 and 130 give 0.35 and 1.3; with LMV 1,000,000 and SMV 200,000
		            // the limit is 350,000 + 260,000 = 610,000. Division by 100 always terminates,
		            // so the exact BigDecimal divide does not throw.
		            BigDecimal sell_lmv = new BigDecimal(sell_lmv_threshold.toString());
		            BigDecimal sell_smv = new BigDecimal(sell_smv_threshold.toString());
		            sell_lmv = sell_lmv.divide(HUNDRED);
		            sell_smv = sell_smv.divide(HUNDRED);
		            sell_lmv = sell_lmv.multiply(lmv);
		            sell_smv = sell_smv.multiply(smv);
		            result = sell_lmv.add(sell_smv);
		            
	                BigDecimal equity = rs.getBigDecimal("equity");
	                
	                // Equity at or below the limit records a reference whose value is the equity.
	                // Against 610,000, equity 500,000 or 610,000 is flagged and 700,000 is not.
	                // Rows with null equity or account are skipped.
	                if(equity!=null && equity.compareTo(result)<=0 && accountno!=null && person!=null) {
	            		ReferenceInterface ref = person.addReference(
	                    		command, new Reference(new Long(System.nanoTime()), accountno, equity));
	                    if(!isAlwaysEvaluated()) {
	                        person.addAccordingReference(commandWithParams, ref);
	                    }
	            	}
	            }
	            
	            close(rs);
	        }
        }else if(mktidfilter!=null && "1".equals(viewflagfilter)){// for group level	        
	    	boolean chkgroup = false;
            
            if(person!=null && person.getMaketing()!=null && person.getGroup()!=null && getConnection()!=null){
            	chkgroup = riskutil.chkTraderGroupByMktid(mktidfilter,person.getMaketing().toString(),person.getGroup().toString(),getConnection());
            }
            
            if(chkgroup){ 
            	// Group scope: after the trader group check, rows are fetched for the person's
            	// card and tested with the same formula.
            	ResultSet rs = riskutil.getRMTCCBByAcct(person.getCard().toString(),getConnection());   
	            if(rs!=null) {
	                while(rs.next()) {
	                	String accountno = rs.getString("accountno");
	                	BigDecimal lmv = rs.getBigDecimal("LMV");
			            BigDecimal smv = rs.getBigDecimal("SMV");
			            
			            BigDecimal sell_lmv = new BigDecimal(sell_lmv_threshold.toString());
			            BigDecimal sell_smv = new BigDecimal(sell_smv_threshold.toString());
			            sell_lmv = sell_lmv.divide(HUNDRED);
			            sell_smv = sell_smv.divide(HUNDRED);
			            sell_lmv = sell_lmv.multiply(lmv);
			            sell_smv = sell_smv.multiply(smv);
			            result = sell_lmv.add(sell_smv);
			            
		                BigDecimal equity = rs.getBigDecimal("equity");
		                
		                if(equity!=null && equity.compareTo(result)<=0 && accountno!=null && person!=null) {
		            		ReferenceInterface ref = person.addReference(
		                    		command, new Reference(new Long(System.nanoTime()), accountno, equity));
		                    if(!isAlwaysEvaluated()) {
		                        person.addAccordingReference(commandWithParams, ref);
		                    }
		            	}
		            }
	            
	                close(rs);
	            }     
            }            
        }else  if ((acctfilter==null || "".equals(acctfilter)) 
        		&& (mktidfilter==null || "".equals(mktidfilter))
        		&& (viewflagfilter==null || "".equals(viewflagfilter))){// for everything
        	// Catch-all scope, reached in this function for any identity when all three scope
        	// values are empty. Rows come from the resolved account.
        	ResultSet rs = riskutil.getRMTCCBByAcct(account,getConnection());   
            if(rs!=null) {
                while(rs.next()) {
                	String accountno = rs.getString("accountno");
                	BigDecimal lmv = rs.getBigDecimal("LMV");
		            BigDecimal smv = rs.getBigDecimal("SMV");
		            
		            BigDecimal sell_lmv = new BigDecimal(sell_lmv_threshold.toString());
		            BigDecimal sell_smv = new BigDecimal(sell_smv_threshold.toString());
		            sell_lmv = sell_lmv.divide(HUNDRED);
		            sell_smv = sell_smv.divide(HUNDRED);
		            sell_lmv = sell_lmv.multiply(lmv);
		            sell_smv = sell_smv.multiply(smv);
		            result = sell_lmv.add(sell_smv);
		            
	                BigDecimal equity = rs.getBigDecimal("equity");
	                
	                if(equity!=null && equity.compareTo(result)<=0 && accountno!=null && person!=null) {
	            		ReferenceInterface ref = person.addReference(
	                    		command, new Reference(new Long(System.nanoTime()), accountno, equity));
	                    if(!isAlwaysEvaluated()) {
	                        person.addAccordingReference(commandWithParams, ref);
	                    }
	                }
	            }
            
                close(rs);
            } 

        }
        
        // The cached value is TRUE rather than a list; the flagged accounts exist only as
        // references.
        if(!isAlwaysEvaluated() && person!=null) {
            person.setAccordingTo(commandWithParams, Boolean.TRUE);
        }
        Trace.info(this, itemno + "=" + "CALLFORCE_THRESHOLD" + " Filter [" +
        		"account=" + account + ",mktid=" + person.getMaketing() + ",mktidfilter=" + mktidfilter +
        		",viewflag=" + viewflagfilter +
				"] exp:"+ exp + " Param [" + "sell_lmv_threshold=" + sell_lmv_threshold +
                ",sell_smv_threshold=" + sell_smv_threshold + ",@person=" + person
                + ", result=" + Boolean.TRUE);

        return Boolean.TRUE;
    }        
        
    
    /**
     * Adds a reference for every account whose equity is at or below
     * (LMV * call_lmv_threshold% + SMV * call_smv_threshold%).
     * 
     * @return
     * @throws Exception
     */
    public Boolean CALLMARGIN_THRESHOLD(Map args,Map transientVar) throws Exception {
        // Same flow as CALLFORCE_THRESHOLD, with call_lmv_threshold and call_smv_threshold as the
        // percentages. Each account row whose equity is at or below the weighted LMV and SMV gets
        // a reference under 'CALLMARGIN_THRESHOLD'. The method returns TRUE, or null at the
        // sentinel gate.
        String command = "CALLMARGIN_THRESHOLD";
        String card = (String) transientVar.get("card");
        AlertPerson person = (AlertPerson)transientVar.get("person");

        if(person!=null) {
            card = person.getIdentity();
        }

        if(card==null) {
            throw new MonitorException("Card id not specified");
        }

        Structure struct = StructureManager.get("CALLMARGIN_THRESHOLD");
        if(struct==null) {
            throw new MonitorException("CALLMARGIN_THRESHOLD structure not found");
        }

        // param1 call lmv threshold
        Variable call_lmv_threshold = new Variable("call_lmv_threshold");

        // param2 call smv threshold
        Variable call_smv_threshold = new Variable("call_smv_threshold");

        String params = call_lmv_threshold.toString()+","+call_smv_threshold.toString();
        Term [] vars = {call_lmv_threshold, call_smv_threshold};

        // unify binds both parameters against the registered structure. MonitorException follows
        // only if neither is bound.
        struct.unify(args, vars);

        if( call_lmv_threshold.getObject()==null && call_smv_threshold.getObject()==null) {
            throw new MonitorException("CALLMARGIN_THRESHOLD("+params+") null error, parameter name could not be found");
        }

		String commandWithParams = command + "(" + params + ")";

        // Scope values start from transientVar and then the properties map, then the expression
        // map, then the filter-table row, each later source overriding the earlier one.
        String mktidfilter = (String)transientVar.get("mktid");
        String viewflagfilter = (String)transientVar.get("viewflag");
        String account = (String)transientVar.get("subfilter1");
        if(account==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                account = (String)prop.get("subfilter1");
            }
        }
        if(viewflagfilter==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                viewflagfilter = (String)prop.get("viewflag");
            }
        }
        if(mktidfilter==null) {
            Map prop = (Map)transientVar.get("properties");
            if(prop!=null) {
                mktidfilter = (String)prop.get("mktid");
            }
        }
        
        int itemno = 0;
        if(transientVar.get("itemno")!=null) itemno = Integer.parseInt(transientVar.get("itemno").toString());
        
        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        if(exp!=null) {
        	Map map = exp.getFilter("CALLMARGIN_THRESHOLD");
        	Trace.debug(this,"filter : "+map);
        	
        	if(map!=null) {
        		mktidfilter = (String)map.get("mktid");
                viewflagfilter = (String)map.get("viewflag");
        	}
        	
        	itemno = exp.getItem();
        	
        }
        if(account==null) {
        	account = person.getIdentity();
        }
        
        String acctfilter = null;
        
        if(acctfilter==null) {
        	// Filter lookup by function name and item number. When a row exists, its viewflag and
        	// mktid replace those from the expression.
        	ResultSet rs = riskutil.getFilter("CALLMARGIN_THRESHOLD",itemno,getConnection());
        	
        	if(rs!=null) {
	        	if(rs.next()) {
	        		acctfilter = rs.getString("subfilter1");
		        	viewflagfilter = rs.getString("viewflag");
		        	
		        	mktidfilter = rs.getString("mktid");
	        	}
	        	
	        	close(rs);
	        }
        }        
        
	    if(acctfilter!=null && !"".equals(acctfilter) 
	    		|| viewflagfilter!=null && !"".equals(viewflagfilter) 
	    		|| mktidfilter!=null && !"".equals(mktidfilter))
	    {
	    	if(noneacctfilter!=null && noneacctfilter.equals(card))
	    	{
	    		return null;
	    	}
	    }
	    
        if(acctfilter ==null){ 
        	acctfilter ="";
        } 
        
        if((account!=null && !"".equals(account) && acctfilter.indexOf(account)>=0)// for user level
        		||(mktidfilter!=null && mktidfilter.equals(person.getMaketing()) && "2".equals(viewflagfilter))// for marketing level
        )
        { 
	        ResultSet rs = riskutil.getRMTCCBByAcct(account,getConnection());
	        if(rs!=null) {
	            while(rs.next()) {
	            	// result is recomputed for each row, so a limit never carries over between
	            	// accounts. Thresholds 50 and 150 with LMV 400,000 and SMV 100,000 give
	            	// 200,000 + 150,000 = 350,000, and equity of exactly 350,000 is flagged.
	            	BigDecimal result = new BigDecimal(0);
	            	String accountno = rs.getString("accountno");
	            	BigDecimal lmv = rs.getBigDecimal("LMV");
		            BigDecimal smv = rs.getBigDecimal("SMV");
		            
		            BigDecimal call_lmv = new BigDecimal(call_lmv_threshold.toString());
		            BigDecimal call_smv = new BigDecimal(call_smv_threshold.toString());
		            call_lmv = call_lmv.divide(HUNDRED);
		            call_smv = call_smv.divide(HUNDRED);
		            call_lmv = call_lmv.multiply(lmv);
		            call_smv = call_smv.multiply(smv);
		            result = call_lmv.add(call_smv);
		            
	                BigDecimal equity = rs.getBigDecimal("equity");
	                
	                if(equity!=null && equity.compareTo(result)<=0 && accountno!=null && person!=null) {
	            		ReferenceInterface ref = person.addReference(
	                    		command, new Reference(new Long(System.nanoTime()), accountno, equity));
	                    if(!isAlwaysEvaluated()) {
	                        person.addAccordingReference(commandWithParams, ref);
	                    }
	                }
	            }
	            close(rs);
	        }
        }else if(mktidfilter!=null && "1".equals(viewflagfilter)){// for group level
            boolean chkgroup = false;

            if(person!=null && person.getMaketing()!=null && person.getGroup()!=null && getConnection()!=null){
            	chkgroup = riskutil.chkTraderGroupByMktid(mktidfilter,person.getMaketing().toString(),person.getGroup().toString(),getConnection());
            }

            if(chkgroup){
            	// Group scope: the trader group check comes first, and then the rows fetched for
            	// the person's card are tested.
            	ResultSet rs = riskutil.getRMTCCBByAcct(person.getCard().toString(),getConnection());         
			    if(rs!=null) {
			        while(rs.next()) {
			        	BigDecimal result = new BigDecimal(0);
			        	String accountno = rs.getString("accountno");
			        	BigDecimal lmv = rs.getBigDecimal("LMV");
			            BigDecimal smv = rs.getBigDecimal("SMV");
			            
			            BigDecimal call_lmv = new BigDecimal(call_lmv_threshold.toString());
			            BigDecimal call_smv = new BigDecimal(call_smv_threshold.toString());
			            call_lmv = call_lmv.divide(HUNDRED);
			            call_smv = call_smv.divide(HUNDRED);
			            call_lmv = call_lmv.multiply(lmv);
			            call_smv = call_smv.multiply(smv);
			            result = call_lmv.add(call_smv);
			            
		                BigDecimal equity = rs.getBigDecimal("equity");
		                
		                if(equity!=null && equity.compareTo(result)<=0 && accountno!=null && person!=null) {
		            		ReferenceInterface ref = person.addReference(
		                    		command, new Reference(new Long(System.nanoTime()), accountno, equity));
		                    if(!isAlwaysEvaluated()) {
		                        person.addAccordingReference(commandWithParams, ref);
		                    }
		                }
			        }
			        
			        close(rs);
			    }
            }
        }else  if ((acctfilter==null || "".equals(acctfilter)) 
        		&& (mktidfilter==null || "".equals(mktidfilter))
        		&& (viewflagfilter==null || "".equals(viewflagfilter))){// for everything
	        // Catch-all scope for any identity when all scope values are empty, using rows for the
	        // resolved account.
	        ResultSet rs = riskutil.getRMTCCBByAcct(account,getConnection());
		    if(rs!=null) {
		        while(rs.next()) {
		        	BigDecimal result = new BigDecimal(0);
		        	String accountno = rs.getString("accountno");
		        	BigDecimal lmv = rs.getBigDecimal("LMV");
		            BigDecimal smv = rs.getBigDecimal("SMV");
		            
		            BigDecimal call_lmv = new BigDecimal(call_lmv_threshold.toString());
		            BigDecimal call_smv = new BigDecimal(call_smv_threshold.toString());
		            call_lmv = call_lmv.divide(HUNDRED);
		            call_smv = call_smv.divide(HUNDRED);
		            call_lmv = call_lmv.multiply(lmv);
		            call_smv = call_smv.multiply(smv);
		            result = call_lmv.add(call_smv);
		            
	                BigDecimal equity = rs.getBigDecimal("equity");
	                
	                if(equity!=null && equity.compareTo(result)<=0 && accountno!=null && person!=null) {
	            		ReferenceInterface ref = person.addReference(
	                    		command, new Reference(new Long(System.nanoTime()), accountno, equity));
	                    if(!isAlwaysEvaluated()) {
	                        person.addAccordingReference(commandWithParams, ref);
	                    }
	                }
		        }
		        
		        close(rs);
		    }	        	
        }
        
        // Caches TRUE under the signature that includes both parameters unless always evaluated.
        if(!isAlwaysEvaluated() && person!=null) {
            person.setAccordingTo(commandWithParams, Boolean.TRUE);
        }
        
        Trace.info(this, itemno + "=" + "CALLMARGIN_THRESHOLD" + " Filter [" +
        		"account=" + account + ",mktid=" + person.getMaketing() + ",mktidfilter=" + mktidfilter +
        		",viewflag=" + viewflagfilter +
				"] exp:"+ exp + " Param [" + "call_lmv_threshold=" + call_lmv_threshold +
                ",call_smv_threshold=" + call_smv_threshold + ",@person=" + person
                + ", result=" + Boolean.TRUE);

        return Boolean.TRUE;
    }  
    
    /** doubles single quotes so the value stays inside a quoted SQL literal **/
    static String escapeQuote(String value) {
        // Used by ACC_TOTALMKTVAL to embed the account inside a quoted literal. A'B becomes A''B,
        // and null stays null.
        return value==null ? null : value.replace("'", "''");
    }
    ///////////////////////////////////</non-RecordSetInterface>///////////////////////////////////
   
    /////////////////////////////////// <RecordSetInterface> ///////////////////////////////////
    
    public synchronized Object evaluate(Function function, Map args, Map transientVar) throws Exception {
        // Runs the inherited execute with the three connections and the transient variables before
        // every dispatch. The method is synchronized, so calls on one instance never overlap.
        execute(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);
        // Function names are matched ignoring case, so 'acc_loan' reaches ACC_LOAN. Any name
        // outside these eight throws MonitorException naming this class.
        if("ACC_SHARE_COST".equalsIgnoreCase(function.getName())) {
            return ACC_SHARE_COST(args, transientVar);
        }
        else if("ACC_APPCREDIT".equalsIgnoreCase(function.getName())) {
            return ACC_APPCREDIT(args, transientVar);
        }
        else if("ACC_LOAN".equalsIgnoreCase(function.getName())) {
            return ACC_LOAN(args, transientVar);
        }
        else if("ACC_TOTALCOST".equalsIgnoreCase(function.getName())) {
            return ACC_TOTALCOST(args, transientVar);
        }
        else if("ACC_SHARE_MKTVAL".equalsIgnoreCase(function.getName())) {
            return ACC_SHARE_MKTVAL(args, transientVar);
        }
        else if("ACC_TOTALMKTVAL".equalsIgnoreCase(function.getName())) {
            return ACC_TOTALMKTVAL(args, transientVar);
        }
        else if("CALLMARGIN_THRESHOLD".equalsIgnoreCase(function.getName())) {
            return CALLMARGIN_THRESHOLD(args, transientVar);
        }
        else if("CALLFORCE_THRESHOLD".equalsIgnoreCase(function.getName())) {
            return CALLFORCE_THRESHOLD(args, transientVar);
        }
        
        throw new MonitorException(function.getName()+" function not supported on "+getClass().getName());
    }
    
    @Override
    public String fetchVersion() {
        // Appends a line with this class and the revision keyword to the inherited version text.
        return super.fetchVersion()+RKFS003.class+"=$Revision$\n";
    }

    public String[] getFunctions() {
        // Returns the static array itself, listing the eight names that evaluate dispatches, so a
        // change made through it is seen by every caller.
        return FUNCTIONS;
    }
    
    /** record keys, or null when there are no records **/
	public Collection getRecords() {
		if(records==null)
			return (Collection) null;
		// keySet is a view of the inherited map, so records added to it later show through the
		// returned collection.
		return records.keySet();
	}

	public String getTable() {
		return table;
	}
  
    /////////////////////////////////// </RecordSetInterface> ///////////////////////////////////
}
