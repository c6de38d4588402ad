package com.fs.dev.risk.alert.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.parse.ExpressionInterface;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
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
 * Table-backed monitor whose record-set name is returned by getTable() and whose callable names
 * are in FUNCTIONS. The function methods share the fields below, together with what they inherit:
 * the connections, isAlwaysEvaluated(), close() and the records map used by getRecords().
 */
public class RKFS002 extends MonitorTable implements RecordSetInterface
{

    /**
     * Names returned by getFunctions(). evaluate() matches each of them, ignoring case, to a
     * method with the same name, so a function added here also needs a branch in evaluate() and a
     * method, or evaluate() throws MonitorException for it.
     */
    public static String[] FUNCTIONS =
        new String[]
        {
            "SHAREOVRPCTCAP",
            
            "SHARE_CBPOSITION",
            "SHARE_CAP",
            "SHARE_POSITION",
            "SHARE_OFFER",
            "SHARE_CEILING",
            "SHARE_FLOOR",
            "SHARE_CBCOST",
            "BRK_BUYSTOCKVOLUME",
            "BUYSTOCKVOLUME",
            "BRK_SELLSTOCKVOLUME",
            "SELLSTOCKVOLUME",
            "BRK_BUYSTOCKVALUE",
            "BUYSTOCKVALUE",
            "BRK_SELLSTOCKVALUE",
            "SELLSTOCKVALUE",
            
            "CALL_MARGIN",
            "CALL_FORCE",
            "CALLMARGIN_ACCOUNT",
            "FORCESELL_ACCOUNT",
            "CALLMARGIN_NUMACCOUNT",
            "FORCESELL_NUMACCOUNT",
            "SHARE_BID",
            "SETINDEX_CURRENT",
            "SETINDEX_PRIOR",
            "SETVOLUME",
            "SETVALUE",
            "SET50VOLUME",
            "SET50VALUE",
            "SET50INDEX_CURRENT",
            "SET50INDEX_PRIOR",
            
            "SUM_CREDITLIMIT",
        
            "SUM_BUYTOTALCREDIT",
            "SUM_EQUITY",
            "SUM_LIABILITY",
            "SUM_CASHBALANCE",
            "SUM_LMV",
            "SUM_COLLATERAL",
            
            "SUM_DEBT",
            "SUM_SMV",
            "SUM_PP",
            "SUM_EE",
            "BRK_CBLOAN",
            "SECTOR_CBCOST",
            "SUM_MR"
        };

    /**
     * Returned by getTable(); the text matches the class name.
     */
    private String table = "RKFS002";
    /**
     * Divisor that turns the AdjustPCT percentage into a fraction in SHAREOVRPCTCAP: 0.5 / 100 =
     * 0.005. Division by 100 always terminates, so BigDecimal.divide without a scale cannot throw
     * here.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Converts aggregate columns read with getString into BigDecimal values in most of the
     * function methods.
     */
    private BeanUtility butil = new BeanUtility();

    /**
     * Holds the literal text 'noneacctfilter' and is not reassigned in this class, so every
     * not-null check on it passes. Function methods compare the card identity with it. A card that
     * matches always proceeds. Other cards are refused outright, or are let through only when the
     * resolved account filter text contains them. Some methods compare with equals and others with
     * equalsIgnoreCase, so 'NONEACCTFILTER' passes in only some of them.
     */
    private String noneacctfilter = "noneacctfilter";

    /**
     * Supplies getFilter, whose ResultSet columns (subfilter1 to subfilter5, custtype, custacct,
     * teamid, mktid, custcode) can replace a method's filters for a function name and item number.
     * It also supplies fillSingleQuote, which is applied to the filter lists placed inside IN
     * clauses, apart from the raw sectype lists.
     */
    private RiskAlertUtility riskutil = new RiskAlertUtility();

    /**
     * Command-line entry point. It reads flag and value pairs, opens the main connection and
     * optional center and global connections, and then does one of two things. With -fn and -cid
     * it evaluates one function for one card and prints the references collected. Otherwise it
     * runs collect over the table and prints the record count. With no arguments it prints the
     * usage text.
     */
    public static void main(String[] args)
    {
        try
        {
            if (args.length > 0)
            {
                String name = null;
                String para = null;
                String pValue = null;
                String option = null;
                String paramName = null;
                String fnname = null;
                String card = null;
                int itemno = 0;
                String xchgmkt = null;
                int idx = 0;
                int isz = 0;
                // Set but not read anywhere below; only the flag loop and the two run modes use
                // the other locals.
                String period = "10";
                String timing = "D";

                // Default for -adj. It is passed to the function as the AdjustPCT argument, which
                // SHAREOVRPCTCAP binds through structure unification.
                BigDecimal adjpct = ZERO;

                Map prop = new HashMap();

                RKFS002 jm = new RKFS002();

                isz = args.length;
                // Each flag reads its value from args[i + 1] when that element exists. The loop
                // does not skip the value, so on the next pass the value is tested as a flag; a
                // value that is not a flag name matches no branch and is passed over. A flag given
                // as the last argument takes no value.
                for (int i = 0; i < isz; i++)
                {
                    para = args[i];
                    if (para.equalsIgnoreCase("-url"))
                    {
                        if (args.length > (i + 1))
                            jm.setUrl(args[i + 1]);
                    } else if (para.equalsIgnoreCase("-u"))
                    {
                        if (args.length > (i + 1))
                            jm.setUser(args[i + 1]);
                    } else if (para.equalsIgnoreCase("-p"))
                    {
                        if (args.length > (i + 1))
                            jm.setPassword(args[i + 1]);
                    } else if (para.equalsIgnoreCase("-d"))
                    {
                        if (args.length > (i + 1))
                            jm.setDriver(args[i + 1]);
                    } else if (para.equalsIgnoreCase("-ms"))
                    {
                        if (args.length > (i + 1))
                            jm.setSection(args[i + 1]);
                    } else if (para.equalsIgnoreCase("-cs"))
                    {
                        if (args.length > (i + 1))
                            jm.setCenterSection(args[i + 1]);
                    } else if (para.equalsIgnoreCase("-gs"))
                    {
                        if (args.length > (i + 1))
                            jm.setGlobalSection(args[i + 1]);
                    } else if (para.equalsIgnoreCase("-dir"))
                    {
                        if (args.length > (i + 1))
                            jm.setDirectory(args[i + 1]);
                    } else if (para.equalsIgnoreCase("-date"))
                    {
                        if (args.length > (i + 1))
                            jm.setDate(args[i + 1]);
                    } else if (para.equalsIgnoreCase("-exec"))
                    {
                        // -exec alone switches execution on. When the next argument exists and
                        // does not begin with '-', Boolean.valueOf parses it, so '-exec false'
                        // switches it off again and any text other than 'true' in any case also
                        // gives false.
                        jm.setExecuted(true);
                        if (args.length > (i + 1) && args[i + 1].charAt(0) != '-')
                            jm.setExecuted(Boolean.valueOf(args[i + 1]));
                    } else if (para.equalsIgnoreCase("-pp"))
                    {
                        if (args.length > (i + 1))
                        {
                            paramName = args[i + 1];
                            // -pp expects key=value and splits at the first '='. For example,
                            // 'a=b=c' stores key 'a' with value 'b=c'. Text with no '=', or with
                            // '=' as its first character, is dropped because idx must be above
                            // zero.
                            idx = paramName.indexOf("=");
                            if (idx > 0)
                            {
                                name = paramName.substring(0, idx);
                                pValue = paramName.substring(idx + 1);
                                prop.put(name, pValue);
                            }
                        }
                    } else if (para.equalsIgnoreCase("-o"))
                    {
                        if (args.length > (i + 1))
                            option = args[i + 1];
                    } else if (para.equalsIgnoreCase("-fn"))
                    {
                        if (args.length > (i + 1))
                            fnname = args[i + 1];
                    } else if (para.equalsIgnoreCase("-cid"))
                    {
                        if (args.length > (i + 1))
                            card = args[i + 1];
                    } else if (para.equalsIgnoreCase("-mkt"))
                    {
                        if (args.length > (i + 1))
                            xchgmkt = args[i + 1];
                    } else if (para.equalsIgnoreCase("-adj"))
                    {
                        // The -adj text goes straight to the BigDecimal constructor; non-numeric
                        // text throws NumberFormatException, which the generic catch at the end
                        // prints.
                        if (args.length > (i + 1))
                            adjpct = new BigDecimal(args[i + 1]);
                    } else if (para.equalsIgnoreCase("-itm"))
                    {
                        // -itm must be an integer. It reaches the function through the itemno
                        // transient entry, where each method parses it again from its text form.
                        if (args.length > (i + 1))
                            itemno = Integer.parseInt(args[i + 1]);
                    }
                }

                Connection conn1 = null;
                Connection conn4 = null;
                Connection conn5 = null;
                long st1 = System.currentTimeMillis();
                System.out.println(new StringBuilder("get connection @").append(new java.util.Date()).append(", ").append(st1).toString());
                // The main connection comes from the named section when -ms was given, otherwise
                // from getPrivateConnection(). The timing printed around this step covers only
                // this connection.
                if (jm.getSection() != null)
                {
                    conn1 = jm.getNewConnection(jm.getSection());
                } else
                {
                    conn1 = jm.getPrivateConnection();
                }
                long st2 = System.currentTimeMillis();
                System.out.println(new StringBuilder("get connection response time ").append((st2 - st1)).append(" msecs.").toString());

                // Center and global sections are optional. When one is missing, the main
                // connection stands in for it, both in the setters below and in the collect call.
                if (jm.getCenterSection() != null)
                {
                    conn4 = jm.getNewConnection(jm.getCenterSection());
                }
                if (jm.getGlobalSection() != null)
                {
                    conn5 = jm.getNewConnection(jm.getGlobalSection());
                }

                if (conn1 != null)
                {
                    // Properties gathered from -pp become the monitor's properties before the
                    // three connections are attached.
                    jm.setProperties(prop);
                    jm.setConnection(conn1);
                    jm.setCenterConnection(conn4 == null ? conn1 : conn4);
                    jm.setGlobalConnection(conn5 == null ? conn1 : conn5);

                    // Single-function mode needs both a function name and a card. The
                    // RiskAlertMonitor is prepared with obtain, reading and building in that
                    // order. Its properties, a RiskPerson for the card, the item number, the -mkt
                    // value and the monitor itself are then put into the transient map, under the
                    // keys the function methods read.
                    if (fnname != null && card != null)
                    {
                        RiskAlertMonitor monitor = new RiskAlertMonitor();
                        monitor.obtain(jm);
                        monitor.reading();
                        monitor.building();

                        RiskPerson person = new RiskPerson(card);
                        Function fn = new Function(fnname);
                        Map transientVar = new HashMap();
                        transientVar.put("properties", monitor.getProperties());
                        transientVar.put("person", person);
                        transientVar.put("itemno", itemno);
                        transientVar.put("xchgmkt", xchgmkt);
                        transientVar.put("RiskMonitor", monitor);
                        Map arg = new HashMap();
                        // AdjustPCT is the only named argument passed, so it is the only parameter
                        // a function can unify from args in this mode.
                        arg.put("AdjustPCT", adjpct);

                        // evaluate() runs execute() and then the named method. While the method
                        // runs, the person gathers references; the lines below print all of them,
                        // then the collection stored under the function name, then each entry's
                        // reference, relation and variant.
                        Object result = jm.evaluate(fn, arg, transientVar);
                        System.out.println(new StringBuilder("evaluate result = ").append(result).toString());
                        System.out.println(person.getReferences());
                        Collection refs = person.getReference(fnname);
                        System.out.println(new StringBuilder("refs = ").append(refs).toString());
                        if (refs != null)
                        {
                            Iterator it = refs.iterator();
                            while (it.hasNext())
                            {
                                ReferenceInterface ref = (ReferenceInterface) it.next();
                                System.out.println(new StringBuilder().append(ref.getReference()).append(" - ").append(ref.getRelation()).append(" - ").append(ref.getVariant()).toString());
                            }
                        }
                    } else
                    {
                        // Without -fn and -cid the whole table is collected with a null transient
                        // map. getRecords() is checked for null because it returns null when no
                        // records map has been built.
                        jm.collect(conn1, conn4 == null ? conn1 : conn4, conn5 == null ? conn1 : conn5, null);
                        System.out.println(new StringBuilder("Total records : ").append((jm.getRecords() == null) ? 0 : jm.getRecords().size()).toString());
                    }
                } else
                {
                    System.out.println("Connection is undefined");
                }
            } else
            {
                usage();
            }
        } catch (SQLException ex)
        {
            // SQL failures also print the vendor error code; other exceptions print only their
            // stack trace.
            ex.printStackTrace();
            System.err.println(new StringBuilder("ERROR CODE : ").append(ex.getErrorCode()).toString());
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Prints the flags main() accepts. -o and -itm are parsed by main() but are not listed here.
     */
    public static void usage()
    {
        System.out.println(new StringBuilder("USAGE : ").append(RKFS002.class).toString());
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
     * Sums volume times price over buy-side RMTORD rows, optionally limited by symbol
     * (subfilter4), customer type (custtype) and account type (custacct). It returns null unless
     * the card equals noneacctfilter exactly. For example, orders of 100 at 5.50 and 200 at 4 give
     * 550 + 800 = 1350.
     */
    public BigDecimal BRK_BUYSTOCKVALUE(Map args, Map transientVar)
        throws Exception
    {
        String command = "BRK_BUYSTOCKVALUE";
        String card = (String) transientVar.get("card");
        // A person in transientVar overrides the card entry with its own identity. With neither a
        // person nor a card, the call fails before any query runs.
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null)
            card = person.getIdentity();
        if (card == null)
        {
            throw new MonitorException("Card id not specified");
        }
        // StructureManager must know the function name or the call fails; after this check the
        // structure itself is not used.
        Structure struct = StructureManager.get("BRK_BUYSTOCKVALUE");
        if (struct == null)
        {
            throw new MonitorException("BRK_BUYSTOCKVALUE structure not found");
        }
        // Key for addAccordingReference and setAccordingTo. It holds no filter values, so every
        // item number of this function writes to the same according key.
        String commandWithParams = "BRK_BUYSTOCKVALUE()";

        String secsymbol = (String) transientVar.get("subfilter4");
        String custtype = (String) transientVar.get("custtype");
        String acctype = (String) transientVar.get("custacct");

        // Each filter falls back to the properties map only when transientVar has no entry for it.
        // A null properties map leaves the filter null.
        if (secsymbol == null)
        {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null)
            {
                // XXX : DONOT change lower case
                secsymbol = (String) prop.get("subfilter4");
            }
        }
        if (custtype == null)
        {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null)
            {
                // XXX : DONOT change lower case
                custtype = (String) prop.get("custtype");
            }
        }
        if (acctype == null)
        {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null)
            {
                // XXX : DONOT change lower case
                acctype = (String) prop.get("custacct");
            }
        }

        // Exact equals comparison: a card of 'NoneAcctFilter' returns null here. The test runs
        // before the item number, the expression and the stored filter row are read, so a refused
        // card costs no query.
        if (noneacctfilter != null && !noneacctfilter.equals(card))
            return null;

        com.fs.bean.misc.Trace.debug(this, new StringBuilder("itemno : ").append(transientVar.get("itemno")).toString());
        // The item number starts from the transient entry's text. Text that is not an integer
        // throws NumberFormatException, and an expression, when present, replaces the number with
        // its own.
        int itemno = 0;
        if (transientVar.get("itemno") != null)
            itemno = Integer.parseInt(transientVar.get("itemno").toString());

        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        com.fs.bean.misc.Trace.debug(this, new StringBuilder().append(itemno).append("=expression : ").append(exp).toString());
        // When the expression has a filter map for this function, all three filters are taken from
        // it at once, so a key missing from the map sets that filter back to null.
        if (exp != null)
        {
            Map map = exp.getFilter("BRK_BUYSTOCKVALUE");
            com.fs.bean.misc.Trace.debug(this, new StringBuilder("filter : ").append(map).toString());
            if (map != null)
            {
                secsymbol = (String) map.get("subfilter4");
                custtype = (String) map.get("custtype");
                acctype = (String) map.get("custacct");
            }
            itemno = exp.getItem();
        }

        // If getFilter returns a row, all three filters take its columns, including null ones,
        // overriding everything resolved above. With no row, the earlier values stay.
        ResultSet rs2 = riskutil.getFilter("BRK_BUYSTOCKVALUE", itemno, getConnection());
        if (rs2 != null)
        {
            if (rs2.next())
            {
                secsymbol = rs2.getString("subfilter4");
                custtype = rs2.getString("custtype");
                acctype = rs2.getString("custacct");
            }
            close(rs2);
        }

        // Starts at zero, so the method returns 0 when no result set comes back.
        BigDecimal brkbuystkval = new BigDecimal(0);

        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        // Each filter adds an IN clause only when it is non-null, not '*' and not blank after
        // trimming. For example, secsymbol '*' with custtype and custacct null sums every buy
        // order in RMTORD.
        knsql.append("select sum(volume * price) sumval ");
        knsql.append("  from RMTORD ");
        knsql.append(" where side = 'B' ");
        if ((secsymbol != null) && (!secsymbol.trim().equals("*")) && (!"".equals(secsymbol.trim())))
            knsql.append("   and secsymbol in (" + riskutil.fillSingleQuote(secsymbol) + ") ");
        if ((custtype != null) && (!custtype.trim().equals("*")) && (!"".equals(custtype.trim())))
            knsql.append("   and custtype in (" + riskutil.fillSingleQuote(custtype) + ") ");
        if ((acctype != null) && (!acctype.trim().equals("*")) && (!"".equals(acctype.trim())))
            knsql.append("   and acctype in (" + riskutil.fillSingleQuote(acctype) + ") ");

        ResultSet rs = knsql.executeQuery(getConnection());
        if (rs != null)
        {
            if (rs.next())
            {
                // The sum is read as text and parsed. When no rows match, SUM yields SQL NULL, so
                // the stored value is whatever parseBigDecimal makes of a null string.
                brkbuystkval = butil.parseBigDecimal(rs.getString("sumval"));
                if (person != null)
                {
                    // The reference is stamped with System.nanoTime() and labelled with the item
                    // number as text, for example '3'. It is linked to the according key only when
                    // evaluation is not forced.
                    ReferenceInterface ref = person.addReference("BRK_BUYSTOCKVALUE", new Reference(new Long(System.nanoTime()), new StringBuilder().append(itemno).toString(), brkbuystkval));
                    if (!isAlwaysEvaluated())
                        person.addAccordingReference(commandWithParams, ref);
                }

            }
            close(rs);
        }

        // Runs whenever a person exists and evaluation is not forced, even when no result set came
        // back; in that case 0 is stored.
        if (!isAlwaysEvaluated() && person != null)
        {
            person.setAccordingTo(commandWithParams, brkbuystkval);
        }

        // The info log names the item number, the three final filters, the expression and the
        // person next to the result, so a trace shows which filter layer won.
        com.fs.bean.misc.Trace.info(this, new StringBuilder().append(itemno).append("=").append("BRK_BUYSTOCKVALUE").append(" Filter [secsymbol=").append(secsymbol).append(",").append("custtype=").append(custtype).append(",").append("acctype=").append(acctype).append("] exp:").append(exp).append(",@person=").append(person).append(", result=").append(brkbuystkval).toString());

        return brkbuystkval;
    }

    /**
     * Sums volume only over buy-side RMTORD rows, with the same symbol, customer-type and
     * account-type filters as BRK_BUYSTOCKVALUE. It differs in two ways: the card test ignores
     * case, and getFilter only fills filters that are still null.
     */
    public BigDecimal BRK_BUYSTOCKVOLUME(Map args, Map transientVar)
        throws Exception
    {
        String command = "BRK_BUYSTOCKVOLUME";
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null)
            card = person.getIdentity();
        if (card == null)
        {
            throw new MonitorException("Card id not specified");
        }
        // Fails fast when the structure is unknown; nothing after this reads the structure.
        Structure struct = StructureManager.get("BRK_BUYSTOCKVOLUME");
        if (struct == null)
        {
            throw new MonitorException("BRK_BUYSTOCKVOLUME structure not found");
        }
        String commandWithParams = "BRK_BUYSTOCKVOLUME()";

        // Resolution order for each filter: the transientVar entry first, then the properties map
        // when that entry is null.
        String secsymbol = (String) transientVar.get("subfilter4");
        if (secsymbol == null)
        {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null)
            {
                // XXX : DONOT change lower case
                secsymbol = (String) prop.get("subfilter4");
            }
        }
        String custtype = (String) transientVar.get("custtype");
        if (custtype == null)
        {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null)
            {
                // XXX : DONOT change lower case
                custtype = (String) prop.get("custtype");
            }
        }
        String acctype = (String) transientVar.get("custacct");
        if (acctype == null)
        {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null)
            {
                // XXX : DONOT change lower case
                acctype = (String) prop.get("custacct");
            }
        }

        // equalsIgnoreCase lets 'NONEACCTFILTER' through here, while BRK_BUYSTOCKVALUE would
        // refuse it.
        if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card))
            return null;

        com.fs.bean.misc.Trace.debug(this, new StringBuilder("itemno : ").append(transientVar.get("itemno")).toString());
        // A non-integer itemno entry throws here, before any filter row is looked up.
        int itemno = 0;
        if (transientVar.get("itemno") != null)
            itemno = Integer.parseInt(transientVar.get("itemno").toString());

        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        com.fs.bean.misc.Trace.debug(this, new StringBuilder().append(itemno).append("=expression : ").append(exp).toString());
        // An expression filter map replaces all three filters together, so its nulls also count as
        // missing for the gap-filling step below.
        if (exp != null)
        {
            Map map = exp.getFilter("BRK_BUYSTOCKVOLUME");
            com.fs.bean.misc.Trace.debug(this, new StringBuilder("filter : ").append(map).toString());
            if (map != null)
            {
                secsymbol = (String) map.get("subfilter4");
                custtype = (String) map.get("custtype");
                acctype = (String) map.get("custacct");
            }
            itemno = exp.getItem();
        }

        // only the filters still missing are taken from the stored filter row
        if (secsymbol == null || custtype == null || acctype == null)
        {
            // Example: if the expression gives secsymbol 'ABC' and leaves custtype and custacct
            // null, the row supplies those two and secsymbol stays 'ABC'. When all three are set,
            // getFilter is not called at all.
            ResultSet rs2 = riskutil.getFilter("BRK_BUYSTOCKVOLUME", itemno, getConnection());
            if (rs2 != null)
            {
                if (rs2.next())
                {
                    if (secsymbol == null)
                        secsymbol = rs2.getString("subfilter4");
                    if (custtype == null)
                        custtype = rs2.getString("custtype");
                    if (acctype == null)
                        acctype = rs2.getString("custacct");
                }
                close(rs2);
            }
        }

        // Zero is returned when no result set comes back.
        BigDecimal brkbuystkvol = new BigDecimal(0);

        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        // Summing volume alone gives a share count rather than a value. For example, orders of 100
        // and 200 give 300.
        knsql.append("select sum(volume) sumvol ");
        knsql.append("  from RMTORD ");
        knsql.append(" where side = 'B' ");
        if ((secsymbol != null) && (!secsymbol.trim().equals("*")) && (!"".equals(secsymbol.trim())))
            knsql.append("   and secsymbol in (" + riskutil.fillSingleQuote(secsymbol) + ") ");
        if ((custtype != null) && (!custtype.trim().equals("*")) && (!"".equals(custtype.trim())))
            knsql.append("   and custtype in (" + riskutil.fillSingleQuote(custtype) + ") ");
        if ((acctype != null) && (!acctype.trim().equals("*")) && (!"".equals(acctype.trim())))
            knsql.append("   and acctype in (" + riskutil.fillSingleQuote(acctype) + ") ");

        ResultSet rs = knsql.executeQuery(getConnection());
        if (rs != null)
        {
            if (rs.next())
            {
                brkbuystkvol = butil.parseBigDecimal(rs.getString("sumvol"));
                // The reference is added only when a symbol filter was resolved. With a null
                // secsymbol the person still receives the according value but no reference.
                if (secsymbol != null && person != null)
                {
                    ReferenceInterface ref = person.addReference("BRK_BUYSTOCKVOLUME", new Reference(new Long(System.nanoTime()), new StringBuilder().append(itemno).toString(), brkbuystkvol));
                    if (!isAlwaysEvaluated())
                        person.addAccordingReference(commandWithParams, ref);
                }

            }
            close(rs);
        }

        // The according value is stored even when the query returned no result set, in which case
        // it is 0.
        if (!isAlwaysEvaluated() && person != null)
        {
            person.setAccordingTo(commandWithParams, brkbuystkvol);
        }

        com.fs.bean.misc.Trace.info(this, new StringBuilder().append(itemno).append("=").append("BRK_BUYSTOCKVOLUME").append(" Filter [secsymbol=").append(secsymbol).append(",").append("custtype=").append(custtype).append(",").append("acctype=").append(acctype).append("] exp:").append(exp).append(",@person=").append(person).append(", result=").append(brkbuystkvol).toString());

        // Callers see null for a refused card and a number otherwise, so null and 0 have different
        // meanings.
        return brkbuystkvol;
    }

  /**
   * 卖出成交手数
   */
  public BigDecimal BRK_SELLSTOCKVOLUME(Map args, Map transientVar) throws
      Exception {
    // Sums volume over sell-side RMTORD rows (side 'S') under the symbol, customer-type and
    // account-type filters. It returns null for any card other than noneacctfilter, compared
    // ignoring case.
    String command = "BRK_SELLSTOCKVOLUME";
    String card = (String) transientVar.get("card");
    PersonalInterface person =
        (PersonalInterface) transientVar.get("person");
    if (person != null) {
      card = person.getIdentity();
    }
    if (card == null) {
      throw new MonitorException("Card id not specified");
    }

    // The structure is only checked for presence.
    Structure struct = StructureManager.get("BRK_SELLSTOCKVOLUME");
    if (struct == null) {
      throw new MonitorException(
          "BRK_SELLSTOCKVOLUME structure not found");
    }
    // Fixed key without filter values, so every item number of this function writes to the same
    // according key.
    String commandWithParams = "BRK_SELLSTOCKVOLUME()";

    //证券代码
    String secsymbol = (String) transientVar.get("subfilter4");
    //客户类型
    String custtype = (String) transientVar.get("custtype");
    //账户类型
    String acctype = (String) transientVar.get("custacct");
    // Each filter uses the properties map only as a fallback for a missing transientVar entry.
    if (secsymbol == null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
        secsymbol = (String) prop.get("subfilter4");
      }
    }
    if (custtype == null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
        custtype = (String) prop.get("custtype");
      }
    }
    if (acctype == null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
        acctype = (String) prop.get("custacct");
      }
    }

    // The gate sits before the item number and filters are read, so a refused card triggers no
    // filter lookup and no data query.
    if (this.noneacctfilter != null &&
        !this.noneacctfilter.equalsIgnoreCase(card)) {
      return null;
    }
    Trace.debug(this, "itemno : " + transientVar.get("itemno"));
    // The item number comes from the transient entry, parsed as an integer, unless an expression
    // supplies its own below.
    int itemno = 0;
    if (transientVar.get("itemno") != null) {
      itemno = Integer.parseInt(transientVar.get("itemno").toString());
    }
    ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
    Trace.debug(this, itemno + "=expression : " + exp);
    // A filter map from the expression replaces all three filters, nulls included.
    if (exp != null) {
      Map map = exp.getFilter("BRK_SELLSTOCKVOLUME");
      Trace.debug(this, "filter : " + map);
      if (map != null) {
        secsymbol = (String) map.get("subfilter4");
        custtype = (String) map.get("custtype");
        acctype = (String) map.get("custacct");
      }
      itemno = exp.getItem();
    }
    // Unlike the buy-volume figure, an existing filter row here replaces all three filters, even
    // ones already set by the expression.
    ResultSet rs2 = this.riskutil.getFilter("BRK_SELLSTOCKVOLUME", itemno,
                                            this.getConnection());
    if (rs2 != null) {
      if (rs2.next()) {
        secsymbol = rs2.getString("subfilter4");
        custtype = rs2.getString("custtype");
        acctype = rs2.getString("custacct");
      }
      this.close(rs2);
    }

    // Default of zero, returned when no result set is produced.
    BigDecimal brksellstkvol = new BigDecimal(0);
    KnSQL knsql = new KnSQL(this);

    knsql.clear();
    // For example, sell orders of 300 and 50 shares give 350.
    knsql.append("select sum(volume) sumvol ");
    knsql.append("  from RMTORD ");
    knsql.append(" where side = 'S' "); //卖方向交易

    // Filters that are '*', blank or null leave that column unrestricted.
    if (secsymbol != null && !secsymbol.trim().equals("*") &&
        !"".equals(secsymbol.trim())) {
      knsql.append("   and secsymbol in (" +
                   this.riskutil.fillSingleQuote(secsymbol) + ") ");
    }
    if (custtype != null && !custtype.trim().equals("*") &&
        !"".equals(custtype.trim())) {
      knsql.append("   and custtype in (" +
                   this.riskutil.fillSingleQuote(custtype) + ") ");
    }
    if (acctype != null && !acctype.trim().equals("*") &&
        !"".equals(acctype.trim())) {
      knsql.append("   and acctype in (" +
                   this.riskutil.fillSingleQuote(acctype) + ") ");
    }

    ResultSet rs = knsql.executeQuery(getConnection());
    if (rs != null) {
      if (rs.next()) {
        // The aggregate comes back as text and is parsed into a BigDecimal.
        brksellstkvol = butil.parseBigDecimal(rs.getString("sumvol"));
        // With a person, the sum is stored as a reference labelled with the item number.
        if (person != null) {
          ReferenceInterface ref = person.addReference(
              "BRK_SELLSTOCKVOLUME",
              new Reference(new Long(System.nanoTime()),
                            itemno + "", brksellstkvol));
          if (!this.isAlwaysEvaluated()) {
            person.addAccordingReference(commandWithParams, ref);
          }
        }
      }
      this.close(rs);
    }
    // The according value is set for the person whenever evaluation is not forced, regardless of
    // whether the query found a row.
    if (!this.isAlwaysEvaluated() &&
        person != null) {
      person.setAccordingTo(commandWithParams, brksellstkvol);
    }
    Trace.info(this,
               itemno + "=" + "BRK_SELLSTOCKVOLUME" + " Filter [" +
               "secsymbol=" + secsymbol +
               ",custtype=" + custtype +
               ",acctype=" + acctype +
               "]" + " exp:" + exp +
               ",@person=" + person + ", result=" + brksellstkvol);
    // Returns the parsed sum, or 0 when the query produced no result set.
    return brksellstkvol;
  }

  /**
   * 卖出成交金额
   */
  public BigDecimal BRK_SELLSTOCKVALUE(Map args, Map transientVar) throws
      Exception {
    // Sums volume times price over sell-side RMTORD rows under the same three filters as the
    // sell-volume figure. It returns null for any card other than noneacctfilter, compared
    // ignoring case. For example, sells of 100 at 10 and 50 at 12 give 1000 + 600 = 1600.
    String command = "BRK_SELLSTOCKVALUE";
    String card = (String) transientVar.get("card");
    PersonalInterface person =
        (PersonalInterface) transientVar.get("person");
    if (person != null) {
      card = person.getIdentity();
    }
    if (card == null) {
      throw new MonitorException("Card id not specified");
    }

    // A missing structure raises MonitorException before any filter is read.
    Structure struct = StructureManager.get("BRK_SELLSTOCKVALUE");
    if (struct == null) {
      throw new MonitorException("BRK_SELLSTOCKVALUE structure not found");
    }
    // Key shared by every item number of this function.
    String commandWithParams = "BRK_SELLSTOCKVALUE()";

    //证券代码
    String secsymbol = (String) transientVar.get("subfilter4");
    //客户类型
    String custtype = (String) transientVar.get("custtype");
    //账户类型
    String acctype = (String) transientVar.get("custacct");
    // Properties fill only the filters that transientVar left null.
    if (secsymbol == null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
        secsymbol = (String) prop.get("subfilter4");
      }
    }
    if (custtype == null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
        custtype = (String) prop.get("custtype");
      }
    }
    if (acctype == null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
        acctype = (String) prop.get("custacct");
      }
    }

    // Returns null before any filter row or data query is touched.
    if (this.noneacctfilter != null &&
        !this.noneacctfilter.equalsIgnoreCase(card)) {
      return null;
    }
    Trace.debug(this, "itemno : " + transientVar.get("itemno"));
    // Item number text from the transient map, replaced by the expression's item when there is an
    // expression.
    int itemno = 0;
    if (transientVar.get("itemno") != null) {
      itemno = Integer.parseInt(transientVar.get("itemno").toString());
    }
    ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
    Trace.debug(this, itemno + "=expression : " + exp);
    // The expression's map, if present, overwrites all three filters together.
    if (exp != null) {
      Map map = exp.getFilter("BRK_SELLSTOCKVALUE");
      Trace.debug(this, "filter : " + map);
      if (map != null) {
        secsymbol = (String) map.get("subfilter4");
        custtype = (String) map.get("custtype");
        acctype = (String) map.get("custacct");
      }
      itemno = exp.getItem();
    }
    // An existing filter row for this function and item overrides every filter, nulls included.
    ResultSet rs2 = this.riskutil.getFilter("BRK_SELLSTOCKVALUE", itemno,
                                            this.getConnection());
    if (rs2 != null) {
      if (rs2.next()) {
        secsymbol = rs2.getString("subfilter4");
        custtype = rs2.getString("custtype");
        acctype = rs2.getString("custacct");
      }
      this.close(rs2);
    }
    // Zero unless a result row is read.
    BigDecimal brksellstkval = new BigDecimal(0);
    KnSQL knsql = new KnSQL(this);

    knsql.clear();
    // Each row contributes volume times price, and the database sums the products.
    knsql.append("select sum(volume * price) sumval ");
    knsql.append("  from RMTORD ");
    knsql.append(" where side = 'S' "); //卖方向交易

    if (secsymbol != null && !secsymbol.trim().equals("*") &&
        !"".equals(secsymbol.trim())) {
      knsql.append("   and secsymbol in (" +
                   this.riskutil.fillSingleQuote(secsymbol) + ") ");
    }
    if (custtype != null && !custtype.trim().equals("*") &&
        !"".equals(custtype.trim())) {
      knsql.append("   and custtype in (" +
                   this.riskutil.fillSingleQuote(custtype) + ") ");
    }
    if (acctype != null && !acctype.trim().equals("*") &&
        !"".equals(acctype.trim())) {
      knsql.append("   and acctype in (" +
                   this.riskutil.fillSingleQuote(acctype) + ") ");
    }

    // Reads at most one row, since the query is a single aggregate.
    ResultSet rs = knsql.executeQuery(getConnection());
    if (rs != null) {
      if (rs.next()) {
        // Parsed from the text form of the sum; no matching rows means SQL NULL goes to
        // parseBigDecimal.
        brksellstkval = butil.parseBigDecimal(rs.getString("sumval"));
        // Adds the reference only when a person is present; the according value below has its own
        // person check.
        if (person != null) {
          ReferenceInterface ref = person.addReference(
              "BRK_SELLSTOCKVALUE",
              new Reference(new Long(System.nanoTime()),
                            itemno + "", brksellstkval));
          if (!this.isAlwaysEvaluated()) {
            person.addAccordingReference(commandWithParams, ref);
          }
        }
      }
      this.close(rs);
    }
    // Stored even when the query produced nothing, in which case the value is 0.
    if (!this.isAlwaysEvaluated() &&
        person != null) {
      person.setAccordingTo(commandWithParams, brksellstkval);
    }
    Trace.info(this,
               itemno + "=" + "BRK_SELLSTOCKVALUE" + " Filter [" +
               "secsymbol=" + secsymbol +
               ",custtype=" + custtype +
               ",acctype=" + acctype +
               "]" + " exp:" + exp +
               ",@person=" + person + ", result=" + brksellstkval);
    // Returns the parsed value.
    return brksellstkval;
  }

  /**
   * 质押在押融资金额
   */
  public BigDecimal BRK_CBLOAN(Map args, Map transientVar) throws Exception {
    // Sums RMTCCB.debt over accounts whose RMTCM row has acctype 'B'. It has no filters, and
    // returns null unless the card equals noneacctfilter exactly.
    String command = "BRK_CBLOAN";
    String card = (String) transientVar.get("card");
    PersonalInterface person =
        (PersonalInterface) transientVar.get("person");
    if (person != null) {
      card = person.getIdentity();
    }
    if (card == null) {
      throw new MonitorException("Card id not specified");
    }

    // Only the presence of the structure is checked.
    Structure struct = StructureManager.get("BRK_CBLOAN");
    if (struct == null) {
      throw new MonitorException("BRK_CBLOAN structure not found");
    }
    // Fixed key; this function takes no parameters.
    String commandWithParams = "BRK_CBLOAN()";

    // Exact equals, so a card differing only in case is refused.
    if (this.noneacctfilter != null &&
        !this.noneacctfilter.equals(card)) {
      return null;
    }

    // Only the item number is taken from the transient map; no filter values are read.
    int itemno = 0;
    if (transientVar.get("itemno") != null) {
      itemno = Integer.parseInt(transientVar.get("itemno").toString());
    }
    ExpressionInterface exp = (ExpressionInterface) transientVar.get(
        "expression");
    Trace.debug(this, itemno + "=expression : " + exp);

    if (exp != null) {
      // The filter map is fetched and logged, but the query below has no filter clauses, so the
      // map has no effect on the result. Only the expression's item number is used.
      Map map = exp.getFilter("BRK_CBLOAN");
      Trace.debug(this, "filter : " + map);
      itemno = exp.getItem();
    }

    String cond = "where";
    // Default zero, kept when no result set comes back.
    BigDecimal sumcbloan = new BigDecimal(0);
    KnSQL knsql = new KnSQL(this);
    knsql.clear();
    // Joins RMTCCB to RMTCM on account number so that only accounts of type 'B' are summed.
    knsql.append(" select sum(a.debt) sumcbloan ");
    knsql.append(" from RMTCCB a,RMTCM b ");
    knsql.append(" where a.accountno=b.accountno ");
    knsql.append(" and b.acctype='B' ");
    ResultSet rs = knsql.executeQuery(this.getConnection());
    if (rs != null) {
      Trace.debug(this, " BRK_CBLOAN  ResultSet = [Not Null]");
      if (rs.next()) {
        // Read with getBigDecimal rather than parsed from text. When no account matches, SUM is
        // NULL and getBigDecimal returns null, so null is stored and returned instead of 0.
        sumcbloan = rs.getBigDecimal("sumcbloan");
        // The reference label is the item number as text.
        if (person != null) {
          ReferenceInterface ref = person.addReference(
              "BRK_CBLOAN",
              new Reference(new Long(System.nanoTime()),
                            itemno + "", sumcbloan));
          if (!this.isAlwaysEvaluated()) {
            person.addAccordingReference(commandWithParams, ref);
          }
        }
      }
      this.close(rs);
    }
    // The according value may be null for the reason noted above.
    if (!this.isAlwaysEvaluated() &&
        person != null) {
      person.setAccordingTo(commandWithParams, sumcbloan);
    }
    Trace.info(this,
               itemno + "=" + "BRK_CBLOAN" + " Filter [" +
               "]" + " exp:" + exp +
               ",@person=" + person + ", result=" + sumcbloan);
    // Returns the sum, null when no rows matched, or 0 when no result set came back.
    return sumcbloan;
  }

  /**
   * 委买市值(金额)
   */
  public BigDecimal BUYSTOCKVALUE(Map args, Map transientVar) throws Exception {
    // Sums volume times price over buy-side RMTORD rows. It joins RMTTRD on trader id so that a
    // trader-group filter can apply. Filters are the account list (subfilter1), symbol
    // (subfilter4), trader id (teamid) and trader group (mktid).
    String command = "BUYSTOCKVALUE";
    String card = (String) transientVar.get("card");
    PersonalInterface person =
        (PersonalInterface) transientVar.get("person");
    if (person != null) {
      card = person.getIdentity();
    }
    if (card == null) {
      throw new MonitorException("Card id not specified");
    }

    Structure struct = StructureManager.get("BUYSTOCKVALUE");
    if (struct == null) {
      throw new MonitorException("BUYSTOCKVALUE structure not found");
    }
    String commandWithParams = "BUYSTOCKVALUE()";

    //证券代码
    String secsymbol = (String) transientVar.get("subfilter4");
    //交易员
    String traderid = (String) transientVar.get("teamid");
    //交易组
    String tradergroup = (String) transientVar.get("mktid");
    //帐户
    String accountno = (String) transientVar.get("subfilter1");
    // Each of the four filters falls back to the properties map when its transientVar entry is
    // null.
    if (accountno == null) {
      Map prop =
          (Map) transientVar.get("properties");
      if (prop != null) {
        accountno = (String) prop.get("subfilter1");
      }
    }
    if (secsymbol == null) {
      Map prop =
          (Map) transientVar.get("properties");
      if (prop != null) {
        secsymbol = (String) prop.get("subfilter4");
      }
    }
    if (traderid == null) {
      Map prop =
          (Map) transientVar.get("properties");
      if (prop != null) {
        traderid = (String) prop.get("teamid");
      }
    }
    if (tradergroup == null) {
      Map prop =
          (Map) transientVar.get("properties");
      if (prop != null) {
        tradergroup = (String) prop.get("mktid");
      }
    }

    // Unlike the BRK_ functions, the card gate here runs only after all filter layers are
    // resolved, because the account filter decides whether the card passes.
    Trace.debug(this, "itemno : " + transientVar.get("itemno"));
    int itemno = 0;
    if (transientVar.get("itemno") != null) {
      itemno = Integer.parseInt(transientVar.get("itemno").toString());
    }
    ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
    Trace.debug(this, itemno + "=expression : " + exp);
    // All four filters are replaced together by the expression's map, nulls included.
    if (exp != null) {
      Map map = exp.getFilter("BUYSTOCKVALUE");
      Trace.debug(this, "filter : " + map);
      if (map != null) {
        accountno = (String) map.get("subfilter1");
        secsymbol = (String) map.get("subfilter4");
        traderid = (String) map.get("teamid");
        tradergroup = (String) map.get("mktid");
      }
      itemno = exp.getItem();
    }
    // An existing filter row overrides all four filters, nulls included.
    ResultSet rs = this.riskutil.getFilter("BUYSTOCKVALUE", itemno,
                                           this.getConnection());
    if (rs != null) {
      if (rs.next()) {
        accountno = rs.getString("subfilter1");
        secsymbol = rs.getString("subfilter4");
        traderid = rs.getString("teamid");
        tradergroup = rs.getString("mktid");
      }
      this.close(rs);
    }

    //如果card是账号 并且不等于this.noneacctfilter, 且不在过滤账户内
    if (this.noneacctfilter != null &&
        !this.noneacctfilter.equalsIgnoreCase(card) &&
        accountno != null && accountno.indexOf(card) < 0) {
      return null;
    }

    // Reached when the card equals noneacctfilter ignoring case, when no account filter is set, or
    // when the account text contains the card. Containment is a plain substring test: with
    // accountno '1001,1002', card '1002' passes, card '100' also passes, and card '2001' gets
    // null.
    BigDecimal buystkval = new BigDecimal(0);
    KnSQL knsql = new KnSQL(this);
    knsql.clear();
    // The left join keeps orders whose trader has no RMTTRD row. A trader-group filter then drops
    // those orders, because their group is null.
    knsql.append("select sum(o.volume * o.price) sumval ");
    knsql.append(
        "  from RMTORD as o left join RMTTRD t on o.traderid = t.traderid ");

    // Only buy-side orders are summed.
    knsql.append(" where o.side = 'B' "); //买方向交易

    // The account clause is skipped for null, empty or '*' values; the other three filters follow
    // the same rule.
    if (accountno != null && !"".equals(accountno) &&
        !accountno.trim().equals("*")) {
      knsql.append("   and o.accountno in (" +
                   this.riskutil.fillSingleQuote(accountno) + ") ");
    }
    if (secsymbol != null && !"".equals(secsymbol) &&
        !secsymbol.trim().equals("*")) {
      knsql.append("   and o.secsymbol in (" +
                   this.riskutil.fillSingleQuote(secsymbol) + ") ");
    }
    if (traderid != null && !"".equals(traderid) &&
        !traderid.trim().equals("*")) {
      knsql.append("   and o.traderid in (" +
                   this.riskutil.fillSingleQuote(traderid) + ") ");
    }
    if (tradergroup != null && !"".equals(tradergroup) &&
        !tradergroup.trim().equals("*")) {
      // The group filter is the only condition on the joined RMTTRD table.
      knsql.append("   and t.tradergroup in (" +
                   this.riskutil.fillSingleQuote(tradergroup) + ") ");
    }
    // Logs the complete SQL text at info level before executing it.
    Trace.info(this,"SQL = ["+knsql.toString()+"]");
    ResultSet rs2 = knsql.executeQuery(getConnection());
    if (rs2 != null) {
      if (rs2.next()) {
        // For example, buys of 10 at 100 and 20 at 50 give 1000 + 1000 = 2000.
        buystkval = butil.parseBigDecimal(rs2.getString("sumval"));
        // The reference carries the item number as its label.
        if (person != null) {
          ReferenceInterface ref = person.addReference(
              "BUYSTOCKVALUE",
              new Reference(new Long(System.nanoTime()),
                            itemno + "", buystkval));
          if (!this.isAlwaysEvaluated()) {
            person.addAccordingReference(commandWithParams, ref);
          }
        }
      }
      this.close(rs2);
    }
    // Set for the person whenever evaluation is not forced, even when no row was read.
    if (!this.isAlwaysEvaluated() &&
        person != null) {
      person.setAccordingTo(commandWithParams, buystkval);
    }
    Trace.info(this,
               itemno + "=" + "BUYSTOCKVALUE" + " Filter [" +
               "accountno=" + accountno +
               ",secsymbol=" + secsymbol +
               ",traderid=" + traderid +
               ",tradergroup=" + tradergroup +
               "]" + " exp:" + exp +
               ",@person=" + person + ", result=" + buystkval);
    // Returns the sum, 0 when no result set came back, or null when the card was refused above.
    return buystkval;
  }

	/**
	 * Sums volume over buy-side RMTORD rows, joined to RMTTRD for the trader-group filter. It uses
	 * the same four filters and the same late card gate as BUYSTOCKVALUE.
	 */
	public BigDecimal BUYSTOCKVOLUME(Map args, Map transientVar) throws Exception {
		String command = "BUYSTOCKVOLUME";
		
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null) card = person.getIdentity();
		if (card == null) throw new MonitorException("Card id not specified");
		
		// The structure name is the command name itself.
		Structure struct = StructureManager.get(command);
		if (struct == null) {
			throw new MonitorException(command+" structure not found");
		}
		
		// Fixed key for the according value, shared by every item number.
		String commandWithParams = "BUYSTOCKVOLUME()";
		
		// The four filters start from transientVar; the blocks below fall back to properties for
		// any that are null.
		String accountno = (String) transientVar.get("subfilter1");
		String secsymbol = (String) transientVar.get("subfilter4");
		String traderid = (String) transientVar.get("teamid");
		String tradergroup = (String) transientVar.get("mktid");
		
		if (accountno == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) accountno = (String) prop.get("subfilter1");
		}
		if (secsymbol == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) secsymbol = (String) prop.get("subfilter4");
		}
		if (traderid == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) traderid = (String) prop.get("teamid");
		}
		if (tradergroup == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) tradergroup = (String) prop.get("mktid");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		// Zero unless the itemno entry parses or an expression gives its own item.
		int itemno = 0;
		
		if (transientVar.get("itemno") != null)
			itemno =  Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		
		// With an expression, its filter map overwrites all four filters when present, and its
		// item number always replaces the parsed one.
		if (exp != null) {

			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			
			if (map != null) {
				accountno = (String) map.get("subfilter1");
				secsymbol = (String) map.get("subfilter4");
				traderid = (String) map.get("teamid");
				tradergroup = (String) map.get("mktid");
			}
			
			itemno = exp.getItem();
		} 
		
		// An existing filter row has the final say over all four filters.
		ResultSet rs2 = riskutil.getFilter(command, itemno, getConnection());
		
		if (rs2 != null){
			
			if (rs2.next()){
				accountno = rs2.getString("subfilter1");
				secsymbol = rs2.getString("subfilter4");
				traderid = rs2.getString("teamid");
				tradergroup = rs2.getString("mktid");
			}
			close(rs2);
		}
		
		//skip when the account filter does not cover this card
		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)
				&& accountno != null && accountno.indexOf(card) < 0) return null; 
		
		// Zero when no result set is produced.
		BigDecimal buystkvol = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);

		knsql.clear();
		// For example, buys of 100 and 250 shares give 350.
		knsql.append("select sum(o.volume) sumvol ");
		// A left join, so orders without a trader row still count unless a group filter applies.
		knsql.append("  from RMTORD as o left join RMTTRD t on o.traderid = t.traderid ");
		knsql.append(" where o.side = 'B' ");

		// Filters equal to '*' or blank after trimming leave their column unrestricted.
		if (accountno != null && !accountno.trim().equals("*") && !"".equals(accountno.trim()))		
			knsql.append("   and o.accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
		
		if (secsymbol != null && !secsymbol.trim().equals("*") && !"".equals(secsymbol.trim()))		
			knsql.append("   and o.secsymbol in ("+riskutil.fillSingleQuote(secsymbol)+") ");
				
		if (traderid != null && !traderid.trim().equals("*") && !"".equals(traderid.trim()))
			knsql.append("   and o.traderid in ("+riskutil.fillSingleQuote(traderid)+") ");
				
		// Trader group is matched on the joined RMTTRD column.
		if (tradergroup != null && !tradergroup.trim().equals("*") && !"".equals(tradergroup.trim()))
			knsql.append("   and t.tradergroup in ("+riskutil.fillSingleQuote(tradergroup)+") ");			


		// Runs on the main connection only.
		ResultSet rs = knsql.executeQuery(getConnection());

		if (rs != null) {
			if (rs.next()) {
				// Parsed from the sum's text form.
				buystkvol = butil.parseBigDecimal(rs.getString("sumvol"));
				if (person != null) {
					// The reference label is the item number.
					ReferenceInterface ref = person.addReference(command, new Reference(new Long(System.nanoTime()), itemno+"", buystkvol));
					if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
				}
			}
			close(rs);
		}
		// Evaluation that is not forced also stores the value for the person as the according
		// value.
		if (!isAlwaysEvaluated()) {
			if (person != null) {
				person.setAccordingTo(commandWithParams, buystkvol);
			}
		}
		Trace.info(this, itemno+"="+command+" Filter [accountno="+accountno+",secsymbol="+secsymbol+",traderid="+traderid+",tradergroup="+tradergroup+"] exp:"+exp+",@person="+person+", result="+buystkvol);
		
		// Null for a refused card; otherwise the sum, or 0.
		return buystkvol;
	}
		
	/**
	 * Lists the accounts whose equity is below both call_margin and call_force, optionally limited
	 * by account list, trader id and trader group, and stores that list on the person as a
	 * comma-separated string. The Boolean return only reports whether the query was reached: FALSE
	 * when the account filter excludes the card, TRUE otherwise, whether or not any account
	 * qualifies.
	 */
	public Boolean CALL_FORCE(Map args, Map transientVar) throws Exception {
		
		String command = "CALL_FORCE";	
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null) card = person.getIdentity();
		if (card == null) throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if (struct == null) {
			throw new MonitorException(command+" structure not found");
		}
		
		// Fixed key; the account list is stored under it as text.
		String commandWithParams = "CALL_FORCE()";

		// Account, trader and group filters each fall back to properties when their transientVar
		// entry is null.
		String accountno = (String) transientVar.get("subfilter1");
		if (accountno == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) accountno = (String) prop.get("subfilter1");
		}
		
		String traderid = (String) transientVar.get("teamid");
		if (traderid == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) traderid = (String) prop.get("teamid");
		}

		String tradergroup = (String) transientVar.get("mktid");
		if (tradergroup == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) tradergroup = (String) prop.get("mktid");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno =  Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		
		// The expression's filter map replaces all three filters together.
		if (exp != null) {

			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			
			if (map != null) {
				accountno = (String) map.get("subfilter1");
				traderid = (String) map.get("teamid");
				tradergroup = (String) map.get("mktid");
			}
			
			itemno = exp.getItem();
		} 
		
		// An existing filter row overrides all three filters.
		ResultSet rs2 = riskutil.getFilter(command,  itemno, getConnection());
		
		if (rs2 != null){
			
			if (rs2.next()){
				accountno = rs2.getString("subfilter1");
				traderid = rs2.getString("teamid");
				tradergroup = rs2.getString("mktid");
			}
			close(rs2);
		}
		
		//skip when the account filter does not cover this card
		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)
				&& accountno != null && accountno.indexOf(card) < 0) return Boolean.FALSE; 
		
		// Accumulates 'account,' for each qualifying row.
		String result = "";

		KnSQL knsql = new KnSQL(this);
		
		
		knsql.clear();
		// Only account numbers are selected; the margin figures themselves are not returned.
		knsql.append("select a.accountno ");
		// The RMTTRD join exists for the trader-group filter; accounts without a trader row are
		// kept unless that filter applies.
		knsql.append("  from RMTCCB as a left join RMTTRD as t on a.traderid = t.traderid ");
		// Equity must be negative against both levels. For example, equity 80 with call_margin 100
		// and call_force 90 qualifies, while call_force 70 does not.
		knsql.append("	where (equity - call_margin) < 0 ");
		knsql.append("   and (equity - call_force) < 0 ");
		
		// The account clause is added only for a value that is non-empty and not '*' after
		// trimming; trader id and group follow the same rule.
		if (accountno != null && !accountno.trim().equals("")
				&& !accountno.trim().equals("*"))
			knsql.append("   and a.accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
		
		if (traderid != null && !traderid.trim().equals("")
				&& !traderid.trim().equals("*"))
			knsql.append("   and a.traderid in ("+riskutil.fillSingleQuote(traderid)+") ");
		
		if (tradergroup != null && !tradergroup.trim().equals("")
				&& !tradergroup.trim().equals("*"))
			knsql.append("   and t.tradergroup in ("+riskutil.fillSingleQuote(tradergroup)+") ");

		// Runs on the main connection.
		ResultSet rs = knsql.executeQuery(getConnection());
		
		String preResult;
		if (rs != null) {

			// Every qualifying row is read, not just the first.
			while (rs.next()) {
				preResult = rs.getString("accountno");
				
				// Null or blank account numbers are skipped, and each kept value is trimmed before
				// the comma is added.
				if (preResult != null && !preResult.trim().equalsIgnoreCase("")) 
					result += preResult.trim()+",";
			}

			close(rs);
		}	
		
		//Remove the last separator
		if (result.length() > 1){
			// Drops the trailing comma: rows ' A1' and 'B2' build 'A1,B2,', which becomes 'A1,B2'.
			// With no rows the text stays empty and no reference is added.
			result = result.substring(0, result.length()-1);
			
			// The reference holds the joined account list as its value.
			if (person != null) {
				ReferenceInterface ref = person.addReference(command, new Reference(new Long(System.nanoTime()), itemno+"", result));
				if (!isAlwaysEvaluated()) {
					person.addAccordingReference(commandWithParams, ref);
				}
			}
		}
		
		// The according value is stored even when empty, so '' is kept when no account qualifies.
		if (!isAlwaysEvaluated()) {
			if (person != null) person.setAccordingTo(commandWithParams, result);
		}
		Trace.info(this, itemno+"="+command+" Filter [accountno="+accountno+",traderid="+traderid+",tradergroup="+tradergroup+"] exp:"+exp+",@person="+person+", result="+result);
		
		// TRUE means the query ran; the list itself is on the person.
		return Boolean.TRUE;		
	}
	
	/**
	 * Lists the accounts whose equity is below call_margin, with the same optional account, trader
	 * and group filters as CALL_FORCE. It stores the comma-separated list on the person, returns
	 * FALSE when the card is excluded, and returns TRUE otherwise.
	 */
	public Boolean CALL_MARGIN(Map args, Map transientVar) throws Exception {
		String command = "CALL_MARGIN";
		
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null) card = person.getIdentity();
		if (card == null) throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if (struct == null) {
			throw new MonitorException(command+" structure not found");
		}
		
		// Fixed key for the stored list.
		String commandWithParams = "CALL_MARGIN()";
		
		// Filters come from transientVar, then properties for any that are null.
		String accountno = (String) transientVar.get("subfilter1");
		if (accountno == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) accountno = (String) prop.get("subfilter1");
		}
		
		String traderid = (String) transientVar.get("teamid");
		if (traderid == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) traderid = (String) prop.get("teamid");
		}
		
		String tradergroup = (String) transientVar.get("mktid");
		if (tradergroup == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) tradergroup = (String) prop.get("mktid");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno =  Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		
		// An expression filter map overwrites the three filters.
		if (exp != null) {
			
			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			
			if (map != null) {
				accountno = (String) map.get("subfilter1");
				traderid = (String) map.get("teamid");
				tradergroup = (String) map.get("mktid");
			}
			
			itemno = exp.getItem();
		} 
			
		// A matching filter row has the final say.
		ResultSet rs2 = riskutil.getFilter(command, itemno, getConnection());
		
		if (rs2 != null){
			
			if (rs2.next()){
				accountno = rs2.getString("subfilter1");
				traderid = rs2.getString("teamid");
				tradergroup = rs2.getString("mktid");
			}
			close(rs2);
		}
		
		//skip when the account filter does not cover this card
		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)
				&& accountno != null && accountno.indexOf(card) < 0) return Boolean.FALSE; 
		
		// Built up as 'account,' entries and trimmed of the last comma below.
		String result = "";
		
		KnSQL knsql = new KnSQL(this);
		
		
		knsql.clear();
		// Selects account numbers only.
		knsql.append("select a.accountno ");
		knsql.append("  from RMTCCB as a left join RMTTRD as t on (a.traderid = t.traderid) ");
		// A single condition. For example, equity 95 against call_margin 100 qualifies, and equity
		// 100 does not, because the difference must be below zero.
		knsql.append("  where (a.equity - a.call_margin) < 0 ");
		
		// Null, empty or '*' values add no clause; for example, teamid '*' keeps every trader.
		if (accountno != null && !accountno.trim().equals("")
				&& !accountno.trim().equals("*"))
			knsql.append("   and a.accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
		
		if (traderid != null && !traderid.trim().equals("")
				&& !traderid.trim().equals("*"))
			knsql.append("   and a.traderid in ("+riskutil.fillSingleQuote(traderid)+") ");
		
		if (tradergroup != null && !tradergroup.trim().equals("")
				&& !tradergroup.trim().equals("*"))
			knsql.append("   and t.tradergroup in ("+riskutil.fillSingleQuote(tradergroup)+") ");
		
		// Runs the query on the main connection.
		ResultSet rs = knsql.executeQuery(getConnection());
		
		String preResult;
		
		if (rs != null) {
			
			// Reads every row and appends non-blank, trimmed account numbers.
			while (rs.next()) {
				preResult = rs.getString("accountno");
				
				if (preResult != null && !preResult.trim().equalsIgnoreCase("")) 
					result += preResult.trim()+",";
			}
			
			close(rs);
		}	
		
		//Remove the last separator
		if (result.length() > 1){
			// For example, 'X1,X2,' becomes 'X1,X2'; a single account 'Z,' becomes 'Z', since the
			// length check only needs more than one character.
			result = result.substring(0, result.length()-1);
			
			if (person != null) {
				ReferenceInterface ref = person.addReference(command, new Reference(new Long(System.nanoTime()), itemno+"", result));
				if (!isAlwaysEvaluated()) {
					person.addAccordingReference(commandWithParams, ref);
				}
			}
		}
		
		// The empty string is stored when nothing qualifies, as long as evaluation is not forced.
		if (!isAlwaysEvaluated()) {
			if (person != null) person.setAccordingTo(commandWithParams, result);
		}
		Trace.info(this, itemno+"="+command+" Filter [accountno="+accountno+",traderid="+traderid+",tradergroup="+tradergroup+"] exp:"+exp+",@person="+person+", result="+result);
		
		// The return value does not depend on whether any account qualified.
		return Boolean.TRUE;		
	}
	
	/**
	 * Checks whether any account in the account filter, or the card itself when no account filter
	 * is resolved, has equity below call_margin, optionally by customer type. It stores a flag
	 * reference and the card as the according value. It returns FALSE when the account filter
	 * excludes the card and TRUE otherwise.
	 */
	public Boolean CALLMARGIN_ACCOUNT(Map args, Map transientVar) throws Exception {
		
		String command = "CALLMARGIN_ACCOUNT";
		
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		
		if (person != null) card = person.getIdentity();
		if (card == null) throw new MonitorException("Card id not specified");
		
		Structure struct = StructureManager.get(command);
		if (struct == null) {
			throw new MonitorException(command+" structure not found");
		}
		
		// Fixed key; the according value stored under it is the card.
		String commandWithParams = "CALLMARGIN_ACCOUNT()";
		
		// Account and customer-type filters fall back to properties when their transientVar entry
		// is null.
		String accountno = (String) transientVar.get("subfilter1");
		if (accountno == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) accountno = (String) prop.get("subfilter1");
		}
		
		String custtype = (String) transientVar.get("custtype");
		if (custtype == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) custtype = (String) prop.get("custtype");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno =  Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		
		// The expression's map replaces both filters when present.
		if (exp != null) {
			
			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			
			if (map != null) {
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");
			}
			
			itemno = exp.getItem();
		} 
		
		// An existing filter row replaces both filters, nulls included.
		ResultSet rs2 = riskutil.getFilter(command, itemno, getConnection());
		
		if (rs2 != null){
			
			if (rs2.next()) {
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");
			}
			close(rs2);
		}
		
		//skip when the account filter does not cover this card
		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)
				&& accountno != null && accountno.indexOf(card) < 0) return Boolean.FALSE;
		
		// Becomes true only when at least one row comes back.
		boolean callmargacc = false; 
		KnSQL knsql = new KnSQL(this);
		
		
		knsql.clear();
		
		// Only account numbers are selected; the first row is enough for the flag.
		knsql.append("select accountno ");
		knsql.append("  from RMTCCB ");
		// For example, equity 40 with call_margin 50 gives -10, which counts as a breach.
		knsql.append(" where (equity - call_margin) < 0 ");
		
		//without an account filter, restrict to the card itself
		if (accountno != null) {
			// A filter of '*' or blank adds no account clause, so every account in RMTCCB is
			// tested; this differs from a null filter, which limits the test to the card.
			if (!accountno.trim().equals("*") && !"".equals(accountno.trim()))
				knsql.append("   and accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
		} else 
			knsql.append("   and accountno in ("+riskutil.fillSingleQuote(card)+") ");
		
		// The customer-type clause follows the usual null, '*' and blank rule.
		if (custtype != null && !custtype.trim().equals("*") && !"".equals(custtype.trim()))
			knsql.append("   and custtype in ("+riskutil.fillSingleQuote(custtype)+") ");
		
		// Runs on the main connection.
		ResultSet rs = knsql.executeQuery(getConnection());
		
		if (rs != null) {
			// Only the first row matters; any breaching account sets the flag.
			if (rs.next()) {
				callmargacc = true;
				
				if (person != null) {
					
					// The reference value is Boolean TRUE, and no reference is added when no
					// account breaches.
					ReferenceInterface ref = person.addReference(command, new Reference(new Long(System.nanoTime()), itemno+"", Boolean.valueOf(callmargacc)));
					if (!isAlwaysEvaluated()) {
						
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}
		
		// The according value is the card text, not the flag, and it is stored whether or not a
		// row was found.
		if (!isAlwaysEvaluated()) {
			if (person != null) 
				person.setAccordingTo(commandWithParams, card);
		}
		
		Trace.info(this, 
				itemno+"="+command+" Filter [accountno="+accountno
				+",custtype="+custtype+
				"] exp:"+exp+",@person="+person+", result="+
				card);
		
		// TRUE means the check ran; the breach flag is only on the person's reference.
		return Boolean.TRUE;		
	}

    /**
     * Counts the accounts whose equity is below the call margin.
     * 
     * @param args
     * @param transientVar
     * @return
     * @throws Exception
     */
    public Boolean CALLMARGIN_NUMACCOUNT(Map args, Map transientVar) throws Exception {
        // Counts the accounts whose equity is below call_margin, optionally by customer type. The
        // count is stored as the according value, while the reference holds the card. Returns TRUE
        // when the count query produced a result set, and FALSE when the card is refused or no
        // result set came back.
        String command = "CALLMARGIN_NUMACCOUNT";

        // Initial
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        // No card
        if (card == null) throw new MonitorException("Card id not specified");
        // No structure
        Structure struct = StructureManager.get("CALLMARGIN_NUMACCOUNT");
        if (struct == null)
            throw new MonitorException("CALLMARGIN_NUMACCOUNT structure not found");
        // Fixed key for the stored count.
        String commandWithParams = "CALLMARGIN_NUMACCOUNT()";

        // UTIL_FILTER TABLE_NAME="CALLMARGIN_NUMACCOUNT" custtype
        String custtype = (String) transientVar.get("custtype");
        // Customer type is the only filter; it falls back to properties when its transientVar
        // entry is null.
        if (custtype == null) {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null) {
                custtype = (String) prop.get("custtype");
            }
        }
        Trace.debug(this, "itemno : " + transientVar.get("itemno"));

        // For item,filter
        int itemno = 0;
        if (transientVar.get("itemno") != null) {
            itemno = Integer.parseInt(transientVar.get("itemno").toString());
        }
        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        Trace.debug(this, itemno + "=expression : " + exp);
        // Check who manage filter
        if (exp != null) {
            // The expression's map supplies custtype when present, possibly null.
            Map map = exp.getFilter("CALLMARGIN_NUMACCOUNT");
            Trace.debug(this, "filter : " + map);
            if (map != null) {
                custtype = (String) map.get("custtype");
            }
            itemno = exp.getItem();
        }
        // The stored filter row is read only when custtype is still null after the expression.
        if (custtype == null) {
            ResultSet rs = riskutil.getFilter("CALLMARGIN_NUMACCOUNT", itemno, getConnection());
            if (rs != null) {
                if (rs.next()) {
                    custtype = rs.getString("custtype");
                }
                close(rs);
            }
        }
        // Only evaluated for the no-account card
        if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
            // This gate has no account-list escape: any card other than noneacctfilter, compared
            // ignoring case, gets FALSE.
            return Boolean.FALSE;
        }
        // Stays 0 when no row is read.
        int callmargnumacc = 0;
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        // COUNT gives a row even when nothing matches, so the count is 0 rather than NULL in that
        // case.
        knsql.append("select count(accountno) numacc ");
        knsql.append("  from RMTCCB ");

        knsql.append(" where (equity - call_margin) < 0 ");
        // Null, '*' or blank customer type counts accounts of every type.
        if (!(custtype == null || custtype.trim().equals("*") || "".equals(custtype.trim()))) {
            knsql.append("   and custtype in ("
                + riskutil.fillSingleQuote(custtype) + ") ");
        }
        // Runs on the main connection.
        ResultSet rs = knsql.executeQuery(getConnection());
        if (rs != null) {
            if (rs.next()) {
                // For example, three breaching accounts give 3.
                callmargnumacc = rs.getInt("numacc");
                if (person != null) {
                    // The reference value is the card, not the count.
                    ReferenceInterface ref = person.addReference("CALLMARGIN_NUMACCOUNT",
                        new Reference(new Long(System.nanoTime()), itemno + "", card));
                    if (!isAlwaysEvaluated()) {
                        person.addAccordingReference(commandWithParams, ref);
                    }
                }
            }
            // Closes the result set before storing the count.
            close(rs);
            // Put not found signal
            if (!isAlwaysEvaluated() && person != null) {
                // Set only when the result set existed, because this block is inside the null
                // check.
                person.setAccordingTo(commandWithParams, callmargnumacc);
            }
            Trace.info(this, itemno + "=" + "CALLMARGIN_NUMACCOUNT"
                + " Filter [custtype=" + custtype
                + "] " + "exp:" + exp + ",@person=" + person + ", result=" + callmargnumacc);
            // Returned after logging the count and filter.
            return Boolean.TRUE;
        }
        // Reached only when the query produced no result set; nothing is stored in that case.
        return Boolean.FALSE;
    }

    /**
     * Entry point for the expression evaluator. It is synchronized, so calls on one instance run
     * one at a time. It first calls execute with the main, center and global connections and the
     * same transient map, then matches the function name ignoring case and returns that method's
     * result unchanged, including null for a refused card.
     */
    public synchronized Object evaluate(Function function, Map args, Map transientVar)
            throws Exception {
        // Runs on every evaluation, before any function method.
        execute(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);
        // Each branch forwards args and transientVar unchanged; only SHAREOVRPCTCAP reads args.
        if ("SHARE_CBPOSITION".equalsIgnoreCase(function.getName())) {
            return SHARE_CBPOSITION(args, transientVar);
        }
        if ("SHARE_CAP".equalsIgnoreCase(function.getName())) {
            return SHARE_CAP(args, transientVar);
        }
        if ("SHARE_CBCOST".equalsIgnoreCase(function.getName())) {
            return SHARE_CBCOST(args, transientVar);
        }
        if ("SECTOR_CBCOST".equalsIgnoreCase(function.getName())) {
            return SECTOR_CBCOST(args, transientVar);
        }
        if ("BRK_CBLOAN".equalsIgnoreCase(function.getName())) {
            return BRK_CBLOAN(args, transientVar);
        }
        if ("BRK_BUYSTOCKVALUE".equalsIgnoreCase(function.getName())) {
            return BRK_BUYSTOCKVALUE(args, transientVar);
        }
        if ("BRK_BUYSTOCKVOLUME".equalsIgnoreCase(function.getName())) {
            return BRK_BUYSTOCKVOLUME(args, transientVar);
        }
        if ("BRK_SELLSTOCKVALUE".equalsIgnoreCase(function.getName())) {
            return BRK_SELLSTOCKVALUE(args, transientVar);
        }
        if ("BRK_SELLSTOCKVOLUME".equalsIgnoreCase(function.getName())) {
            return BRK_SELLSTOCKVOLUME(args, transientVar);
        }
        if ("BUYSTOCKVALUE".equalsIgnoreCase(function.getName())) {
            return BUYSTOCKVALUE(args, transientVar);
        }
        if ("BUYSTOCKVOLUME".equalsIgnoreCase(function.getName())) {
            return BUYSTOCKVOLUME(args, transientVar);
        }
        if ("CALL_FORCE".equalsIgnoreCase(function.getName())) {
            return CALL_FORCE(args, transientVar);
        }
        if ("CALL_MARGIN".equalsIgnoreCase(function.getName())) {
            return CALL_MARGIN(args, transientVar);
        }
        if ("CALLMARGIN_ACCOUNT".equalsIgnoreCase(function.getName())) {
            return CALLMARGIN_ACCOUNT(args, transientVar);
        }
        if ("CALLMARGIN_NUMACCOUNT".equalsIgnoreCase(function.getName())) {
            return CALLMARGIN_NUMACCOUNT(args, transientVar);
        }
        if ("FORCESELL_ACCOUNT".equalsIgnoreCase(function.getName())) {
            return FORCESELL_ACCOUNT(args, transientVar);
        }
        if ("FORCESELL_NUMACCOUNT".equalsIgnoreCase(function.getName())) {
            return FORCESELL_NUMACCOUNT(args, transientVar);
        }
        if ("SELLSTOCKVALUE".equalsIgnoreCase(function.getName())) {
            return SELLSTOCKVALUE(args, transientVar);
        }
        if ("SELLSTOCKVOLUME".equalsIgnoreCase(function.getName())) {
            return SELLSTOCKVOLUME(args, transientVar);
        }
        if ("SET50INDEX_CURRENT".equalsIgnoreCase(function.getName())) {
            return SET50INDEX_CURRENT(args, transientVar);
        }
        if ("SET50INDEX_PRIOR".equalsIgnoreCase(function.getName())) {
            return SET50INDEX_PRIOR(args, transientVar);
        }
        if ("SET50VALUE".equalsIgnoreCase(function.getName())) {
            return SET50VALUE(args, transientVar);
        }
        if ("SET50VOLUME".equalsIgnoreCase(function.getName())) {
            return SET50VOLUME(args, transientVar);
        }
        if ("SETINDEX_CURRENT".equalsIgnoreCase(function.getName())) {
            return SETINDEX_CURRENT(args, transientVar);
        }
        if ("SETINDEX_PRIOR".equalsIgnoreCase(function.getName())) {
            return SETINDEX_PRIOR(args, transientVar);
        }
        if ("SETVALUE".equalsIgnoreCase(function.getName())) {
            return SETVALUE(args, transientVar);
        }
        if ("SETVOLUME".equalsIgnoreCase(function.getName())) {
            return SETVOLUME(args, transientVar);
        }
        if ("SHAREOVRPCTCAP".equalsIgnoreCase(function.getName())) {
            return SHAREOVRPCTCAP(args, transientVar);
        }
        if ("SHARE_BID".equalsIgnoreCase(function.getName())) {
            return SHARE_BID(args, transientVar);
        }
        if ("SHARE_CEILING".equalsIgnoreCase(function.getName())) {
            return SHARE_CEILING(args, transientVar);
        }
        if ("SHARE_FLOOR".equalsIgnoreCase(function.getName())) {
            return SHARE_FLOOR(args, transientVar);
        }
        if ("SHARE_OFFER".equalsIgnoreCase(function.getName())) {
            return SHARE_OFFER(args, transientVar);
        }
        if ("SHARE_POSITION".equalsIgnoreCase(function.getName())) {
            return SHARE_POSITION(args, transientVar);
        }
        if ("SUM_BUYTOTALCREDIT".equalsIgnoreCase(function.getName())) {
            return SUM_BUYTOTALCREDIT(args, transientVar);
        }
        if ("SUM_CASHBALANCE".equalsIgnoreCase(function.getName())) {
            return SUM_CASHBALANCE(args, transientVar);
        }
        if ("SUM_COLLATERAL".equalsIgnoreCase(function.getName())) {
            return SUM_COLLATERAL(args, transientVar);
        }
        if ("SUM_CREDITLIMIT".equalsIgnoreCase(function.getName())) {
            return SUM_CREDITLIMIT(args, transientVar);
        }
        if ("SUM_DEBT".equalsIgnoreCase(function.getName())) {
            return SUM_DEBT(args, transientVar);
        }
        if ("SUM_EE".equalsIgnoreCase(function.getName())) {
            return SUM_EE(args, transientVar);
        }
        if ("SUM_EQUITY".equalsIgnoreCase(function.getName())) {
            return SUM_EQUITY(args, transientVar);
        }
        if ("SUM_LIABILITY".equalsIgnoreCase(function.getName())) {
            return SUM_LIABILITY(args, transientVar);
        }
        if ("SUM_LMV".equalsIgnoreCase(function.getName())) {
            return SUM_LMV(args, transientVar);
        }
        if ("SUM_SMV".equalsIgnoreCase(function.getName())) {
            return SUM_SMV(args, transientVar);
        }
        if ("SUM_PP".equalsIgnoreCase(function.getName())) {
            return SUM_PP(args, transientVar);
        }
        if ("SUM_MR".equalsIgnoreCase(function.getName())) {
            return SUM_MR(args, transientVar);
        }
        // Any name without a branch, including names missing from FUNCTIONS, ends here with
        // MonitorException naming the function and this class.
        throw new MonitorException(function.getName() + " function not supported on "
            + this.getClass().getName());
    }

    /**
     * Appends this class's revision line to the inherited version text.
     */
    @Override
    public String fetchVersion() {
        // For example, the class part reads 'class
        // com.fs.dev.risk.alert.monitor.RKFS002=$Revision$' followed by a newline.
        return super.fetchVersion() + RKFS002.class + "=$Revision$\n";
    }

    /**
     * Checks whether the filtered accounts have equity below both the call
     * margin and the call force level.
     * 
     * @param args
     * @param transientVar
     * @return Value
     * @throws Exception
     */
        public Boolean FORCESELL_ACCOUNT(Map args, Map transientVar)
            throws Exception {
            // Checks whether any account in the account filter, or the card itself when no account
            // filter is resolved, has equity below both call_margin and call_force, optionally by
            // customer type. It returns TRUE when the query produced a result set, and FALSE when
            // the card is excluded or no result set came back.
            String command = "FORCESELL_ACCOUNT";
    
            // Initial
            String card = (String) transientVar.get("card");
            PersonalInterface person =
                (PersonalInterface) transientVar.get("person");
            if (person != null) {
                card = person.getIdentity();
            }
            // No card
            if (card == null)
                throw new MonitorException("Card id not specified");
            // No structure
            Structure struct =
                StructureManager.get("FORCESELL_ACCOUNT");
            if (struct == null)
                throw new MonitorException("FORCESELL_ACCOUNT structure not found");
            // Fixed key; the card is stored under it when a result set exists.
            String commandWithParams = "FORCESELL_ACCOUNT()";
    
            // DATABASE
            // UTIL_FILTER TABLE_NAME="FORCESELL_ACCOUNT" accountno,custtype
            // Check filter overridding system default parameters
            String accountno = (String) transientVar.get("subfilter1");
            // Account and customer-type filters start from transientVar and fall back to
            // properties.
            if (accountno == null) {
                Map prop = (Map) transientVar.get("properties");
                if (prop != null) {
                    accountno = (String) prop.get("subfilter1");
                }
            }
            String custtype = (String) transientVar.get("custtype");
            if (custtype == null) {
                Map prop = (Map) transientVar.get("properties");
                if (prop != null) {
                    custtype = (String) prop.get("custtype");
                }
            }
            Trace.debug(this, "itemno : " + transientVar.get("itemno"));
    
            // For item,filter
            int itemno = 0;
            if (transientVar.get("itemno") != null) {
                itemno = Integer.parseInt(transientVar.get("itemno").toString());
            }
            ExpressionInterface exp =
                (ExpressionInterface) transientVar.get("expression");
            Trace.debug(this, itemno + "=expression : " + exp);
            // Check who manage filter
            if (exp != null) {
                // The expression's filter map overwrites both filters when present.
                Map map = exp.getFilter("FORCESELL_ACCOUNT");
                Trace.debug(this, "filter : " + map);
                if (map != null) {
                    accountno = (String) map.get("subfilter1");
                    custtype = (String) map.get("custtype");
                }
                itemno = exp.getItem();
            }
            // An existing filter row overrides both filters.
            ResultSet rs2 = riskutil.getFilter("FORCESELL_ACCOUNT", itemno, getConnection());
            if (rs2 != null) {
                if (rs2.next()) {
                    accountno = rs2.getString("subfilter1");
                    custtype = rs2.getString("custtype");
                }
                close(rs2);
            }
            // noneacctfilter exist and card is not allowed:
            // card not in filter
            if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)
                && accountno != null && accountno.indexOf(card) < 0) {
                // Reached when the card is not noneacctfilter and the account filter text does not
                // contain it as a substring.
                return Boolean.FALSE;
            }
            // Despite its name, this is a flag set when at least one row comes back.
            boolean forcesellnumacc = false;
            KnSQL knsql = new KnSQL(this);
            knsql.clear();
            // Selects account numbers; only whether a first row exists is used.
            knsql.append("select accountno ");
            knsql.append(" from RMTCCB ");
            // Both shortfalls must hold. For example, equity 60 with call_margin 100 and
            // call_force 80 qualifies.
            knsql.append(" where (equity - call_margin) < 0 ");
            knsql.append(" and (equity - call_force) < 0 ");
            // Specific (if specify) if filter file
            if (accountno != null) {
                // '*' or blank adds no account clause, so every account is checked.
                if (!(accountno.trim().equals("*") || "".equals(accountno.trim()))) {
                    // Must have specific
                    knsql.append("   and accountno in (" +
                        riskutil.fillSingleQuote(accountno) + ") ");
                }
            } else {
                // With no account filter at all, the check is limited to the card's own account.
                knsql.append("   and accountno in (" +
                    riskutil.fillSingleQuote(card) + ") ");
            }
            // Customer type follows the usual null, '*' and blank rule.
            if (!(custtype == null || custtype.trim().equals("*") ||
                "".equals(custtype.trim()))) {
                knsql.append("   and custtype in (" +
                    riskutil.fillSingleQuote(custtype) + ") ");
            }
    
            // Runs on the main connection.
            ResultSet rs = knsql.executeQuery(getConnection());
            if (rs != null) {
                if (rs.next()) {
                    // One qualifying account is enough.
                    forcesellnumacc = true;
                    if (person != null) {
                        // The reference value is the resolved account filter text, which may be
                        // '*' or null, not the account that qualified.
                        ReferenceInterface ref =
                            person.addReference("FORCESELL_ACCOUNT",
                                                new Reference(new Long(System.nanoTime()),
                                                              itemno + "", accountno));
                        if (!isAlwaysEvaluated()) {
                            person.addAccordingReference(commandWithParams,
                                                         ref);
                        }
                    }
                }
                close(rs);
                // Logs the card together with the full SQL text.
                Trace.info(this, card + " SQL = [" + knsql.toString() +
                    "]");
                // Put not found signal
                if (!isAlwaysEvaluated() && person != null) {
                    // The according value is the card and is stored whether or not a row was
                    // found.
                    person.setAccordingTo(commandWithParams, card);
                }
                Trace.info(this,
                           itemno + "=" + "FORCESELL_ACCOUNT" + " Filter [accountno=" +
                           accountno + ",custtype=" + custtype + "] " + "exp:" + exp +
                           ",@person=" + person + ", result=" + card);
                // TRUE says the check ran; the breach is shown only by the presence of the
                // reference.
                return Boolean.TRUE;
            }
                // Reached only without a result set; nothing is stored on the person then.
                return Boolean.FALSE;
        }
    
        /**
         * Counts the accounts whose equity is below both the call margin and
         * the call force level.
         * 
         * @param args
         * @param transientVar
         * @return Value
         * @throws Exception
         */
        public Boolean FORCESELL_NUMACCOUNT(Map args, Map transientVar)
            throws Exception {
            // Counts the accounts whose equity is below both call_margin and call_force,
            // optionally by customer type. The account filter only decides whether the card may
            // run the count. The count becomes the according value, and the reference holds the
            // card.
            String command = "FORCESELL_NUMACCOUNT";
    
            // Initial
            String card = (String) transientVar.get("card");
            PersonalInterface person =
                (PersonalInterface) transientVar.get("person");
            if (person != null) {
                card = person.getIdentity();
            }
            // No card
            if (card == null)
                throw new MonitorException("Card id not specified");
            // No structure
            Structure struct =
                StructureManager.get("FORCESELL_NUMACCOUNT");
            if (struct == null)
                throw new MonitorException("FORCESELL_NUMACCOUNT structure not found");
            // Fixed key for the stored count.
            String commandWithParams = "FORCESELL_NUMACCOUNT()";
    
            // DATABASE
            // UTIL_FILTER TABLE_NAME="FORCESELL_NUMACCOUNT" subfilter1,custtype
            // Check filter overridding system default parameters
            String accountno = (String) transientVar.get("subfilter1");
            // Both filters fall back to properties when their transientVar entry is null.
            if (accountno == null) {
                Map prop = (Map) transientVar.get("properties");
                if (prop != null) {
                    accountno = (String) prop.get("subfilter1");
                }
            }
            String custtype = (String) transientVar.get("custtype");
            if (custtype == null) {
                Map prop = (Map) transientVar.get("properties");
                if (prop != null) {
                    custtype = (String) prop.get("custtype");
                }
            }
            Trace.debug(this, "itemno : " + transientVar.get("itemno"));
    
            // For item,filter
            int itemno = 0;
            if (transientVar.get("itemno") != null) {
                itemno = Integer.parseInt(transientVar.get("itemno").toString());
            }
            ExpressionInterface exp =
                (ExpressionInterface) transientVar.get("expression");
            Trace.debug(this, itemno + "=expression : " + exp);
            // Check who manage filter
            if (exp != null) {
                // An expression filter map overwrites both filters when present.
                Map map = exp.getFilter("FORCESELL_NUMACCOUNT");
                Trace.debug(this, "filter : " + map);
                if (map != null) {
                    accountno = (String) map.get("subfilter1");
                    custtype = (String) map.get("custtype");
                }
                itemno = exp.getItem();
            }
            // Load from DB when a filter value is missing
            if (custtype == null || accountno == null) {
                // The row is read when either filter is missing, but if it exists it then replaces
                // both. For example, custtype 'C' from the expression with a null accountno is
                // overwritten by the row's custtype.
                ResultSet rs = riskutil.getFilter("FORCESELL_NUMACCOUNT", itemno, getConnection());
                if (rs != null) {
                    if (rs.next()) {
                        custtype = rs.getString("custtype");
                        accountno = rs.getString("subfilter1");
                    }
                    close(rs);
                }
            }
            // Account is not in filter's listed and filter is exists
            // then it will skip
            if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)
                && accountno != null && accountno.indexOf(card) < 0) {
                // A card outside the account filter text gets FALSE and no count.
                return Boolean.FALSE;
            }
            // Stays 0 when no row is read.
            int forcesellnumacc = 0;
            KnSQL knsql = new KnSQL(this);
            knsql.clear();
            // accountno does not appear in this query; the count covers every account that passes
            // the customer-type clause.
            knsql.append("select count(accountno) numacc ");
            knsql.append("  from RMTCCB ");
            knsql.append(" where (equity - call_margin) < 0 ");
            knsql.append("   and (equity - call_force) < 0 ");
            // Null, '*' or blank customer type counts accounts of every type.
            if (!(custtype == null || custtype.trim().equals("*") ||
                "".equals(custtype.trim()))) {
                knsql.append("   and custtype in (" +
                    riskutil.fillSingleQuote(custtype) + ") ");
            }
    
            // Runs on the main connection.
            ResultSet rs = knsql.executeQuery(getConnection());
            if (rs != null) {
                if (rs.next()) {
                    // COUNT gives 0, not NULL, when nothing matches.
                    forcesellnumacc = rs.getInt("numacc");
                    // The reference value is the card.
                    if (person != null) {
                        ReferenceInterface ref =
                            person.addReference("FORCESELL_NUMACCOUNT",
                                                new Reference(new Long(System.nanoTime()),
                                                              itemno + "", card));
                        if (!isAlwaysEvaluated()) {
                            person.addAccordingReference(commandWithParams,
                                                         ref);
                        }
    
                    }
                }
                close(rs);
            }
                // Put not found signal
                if (!isAlwaysEvaluated() && person != null) {
                    // Unlike CALLMARGIN_NUMACCOUNT, the count is stored even when no result set
                    // came back, in which case it is 0.
                    person.setAccordingTo(commandWithParams, forcesellnumacc);
                }
                Trace.info(this,
                           itemno + "=" + "FORCESELL_NUMACCOUNT" + " Filter [accountno=" +
                           accountno + ",custtype=" + custtype + "] " + "exp:" + exp +
                           ",@person=" + person + ", result=" + forcesellnumacc);
                // TRUE whenever the card passed the gate.
                return Boolean.TRUE;
        }
    
    /* (non-Javadoc)
     * @see com.fs.dev.parse.RecordSetInterface#getFunctions()
    */
    public String[] getFunctions() {
        // Returns the shared static array itself.
        return FUNCTIONS;
    }

    /* (non-Javadoc)
     * @see com.fs.dev.parse.RecordSetInterface#getRecords()
    */
    public Collection getRecords() {
        // Null when the inherited records map has not been built; main() checks for this before
        // printing the size.
        if (records == null) return null;
        // Only the map's keys form the record collection.
        return records.keySet();
    }

    /* (non-Javadoc)
     * @see com.fs.dev.parse.RecordSetInterface#getTable()
    */
    public String getTable() {
        // Always the class name text set in the field.
        return table;
    }

	/**
	 * Sums RMTCPS.amount for positions of sectype '02' per sector symbol, joining accounts, stocks
	 * and sectors. Returns a MultipleContent of SectorContent(sector, sum). Optional sector-symbol
	 * filter from subfilter5. Returns null unless the card equals noneacctfilter exactly.
	 */
	public MultipleContent SECTOR_CBCOST(Map args, Map transientVar)
	throws Exception {

		String command = "SECTOR_CBCOST";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null) {
			card = person.getIdentity();
		}

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		// Presence check only; the structure is not used afterwards.
		Structure struct = StructureManager.get("SECTOR_CBCOST");

		if (struct == null) {
			throw new MonitorException("SECTOR_CBCOST structure not found");
		}


		Trace.debug(this, "SECTOR_CBCOST ##### Filter [card=" + card + "] exp:" +(!noneacctfilter.equals(card)));
		// The whole computation sits inside this branch, and the method returns null after it
		// otherwise. The comparison is exact equals.
		if (noneacctfilter == null || noneacctfilter.equals(card)) {
			// The sector filter falls back to properties when its transientVar entry is null.
			String sectornumber = (String) transientVar.get("subfilter5");
			if (sectornumber == null) {
				Map prop = (Map)transientVar.get("properties");
				if (prop != null) {
					sectornumber = (String) prop.get("subfilter5");
				}
			}

			// The item number comes from the transient text unless the expression provides one.
			int itemno = 0;
			if (transientVar.get("itemno")!=null) itemno =Integer.parseInt(transientVar.get("itemno").toString());
			ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
			// The expression's map, when present, sets the sector filter, possibly to null.
			if (exp != null) {
				Map map = exp.getFilter("SECTOR_CBCOST");
				if (map != null) {
					sectornumber = (String) map.get("subfilter5");

				}
				itemno = exp.getItem();
			}

			// The stored filter row is consulted only when the sector filter is still null.
			if (sectornumber == null) {
				ResultSet rs = riskutil.getFilter("SECTOR_CBCOST", itemno, getConnection());
				if (rs != null) {
					if (rs.next()) {
						sectornumber = rs.getString("subfilter5");
					}
					close(rs);
				}
			}

			// Unlike the fixed keys elsewhere, the key carries the filter, for example
			// 'SECTOR_CBCOST(ABC)' or 'SECTOR_CBCOST(null)', so each sector filter keeps its own
			// according value.
			String commandWithParams = "SECTOR_CBCOST(" + sectornumber + ")";

			// An empty container is returned when nothing matches.
			MultipleContent result = new MultipleContent();

			// The first condition is preceded by 'where' and every later one by 'and'; the trimmed
			// word is appended before each condition's text, which starts with a space.
			String cond = "where";
			KnSQL knsql = new KnSQL(this);
			knsql.clear();
			// One sum per sector; the alias sumcbcost is read back below.
			knsql.append("select d.sectorsymbol,sum(a.amount) as sumcbcost ");
			// Four-table inner join, so positions without a matching account, stock or sector row
			// are left out.
			knsql.append( " from  RMTCPS a, RMTCCB b,RMTSTK c, RMTSCT d ");
			knsql.append(cond.trim()); cond = "and";
			knsql.append(" a.sectype = '02' ");
			knsql.append(cond.trim()); cond = "and";
			knsql.append(" a.accountno = b.accountno ");
			knsql.append(cond.trim()); cond = "and";
			knsql.append(" a.secsymbol = c.secsymbol ");
			knsql.append(cond.trim()); cond = "and";
			// A stock belongs to a sector only when both its sector number and industry number
			// match the sector row.
			knsql.append(" c.sectornumber = d.sectornumber ");
			knsql.append(cond.trim()); cond = "and";
			// Condition on the industry number, the second half of the stock-to-sector match.
			knsql.append(" c.industrynumber = d.industrynumber ");


			// A filter that is null, '*' or blank groups every sector.
			if (sectornumber != null && ! sectornumber.trim().equals("*") && !"".equals(sectornumber.trim()) ) {
				knsql.append(cond.trim()); cond = "and";
				knsql.append(" d.sectorsymbol in (" + 	riskutil.fillSingleQuote(sectornumber) + ") ");
			}

			// One result row per sector symbol.
			knsql.append("group by sectorsymbol ");

			// Logs the SQL text at debug level.
			Trace.debug(this, "SQL = [" + knsql.getSQL() + "]");

			// Runs on the main connection.
			ResultSet rs = knsql.executeQuery(this.getConnection());

			if (rs != null) {
				while(rs.next()) {

					// Read directly as BigDecimal; a NULL sum comes back as null.
					BigDecimal sumcbcost = rs.getBigDecimal("sumcbcost");
					String sector = rs.getString("sectorsymbol");

					// Rows with a null sector or a null sum are skipped.
					if (sector != null && sumcbcost != null)  {
						result.addElement(new SectorContent(sector, sumcbcost));
					}
				}

				this.close(rs);


				// An empty result adds no reference and no according value, though the empty
				// container is still returned.
				if (person != null && ! result.isEmpty()) {

					ReferenceInterface ref = person.addReference(
							"SECTOR_CBCOST",
							new Reference(new Long(System.nanoTime()),Integer.toString(itemno), result));

					if ( !this.isAlwaysEvaluated() ) {

						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}

			// Same non-empty rule for the according value.
			if (! this.isAlwaysEvaluated() && person != null && !result.isEmpty()) {
				person.setAccordingTo(commandWithParams, result);
			}


			Trace.info(this, itemno + "=" + command + " Filter [sectornumber=" + sectornumber + "] exp:"+exp+",@person=" + person + ", result=" + result);
			// Returns the container, possibly empty.
			return result;
		}
		// Card refused by the gate above.
		return null;
	}

	/**
	 * Sums volume times price over sell-side RMTORD rows, joined to RMTTRD for the trader-group
	 * filter. Filters are account list, symbol, trader id and trader group. The card gate is
	 * written in positive form around the whole query.
	 */
	public BigDecimal SELLSTOCKVALUE(Map args, Map transientVar) throws Exception {

		String command = "SELLSTOCKVALUE";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null) {
			card = person.getIdentity();
		}

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SELLSTOCKVALUE");
		if (struct == null) {
			throw new MonitorException("SELLSTOCKVALUE structure not found");
		}

		// Fixed key shared by every item number.
		String commandWithParams = "SELLSTOCKVALUE()";

		// The four filters start from transientVar and fall back to properties when null.
		String accountno =  (String) transientVar.get("subfilter1");

		if (accountno == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				accountno = (String) prop.get("subfilter1");
			}
		}

		String secsymbol = (String) transientVar.get("subfilter4");
		if (secsymbol == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				secsymbol = (String) prop.get("subfilter4");
			}
		}

		String traderid = (String) transientVar.get("teamid");
		if (traderid == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				traderid = (String) prop.get("teamid");
			}
		}

		String tradergroup = (String) transientVar.get("mktid");
		if (tradergroup == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				tradergroup = (String) prop.get("mktid");
			}
		}

		Trace.debug(this, "itemno : " + transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno")!=null) itemno =Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno+"=expression : " + exp);
		// The expression's map overwrites all four filters when present.
		if (exp != null) {
			Map map = exp.getFilter("SELLSTOCKVALUE");
			Trace.debug(this,"filter : " + map);
			if (map != null) {
				accountno = (String) map.get("subfilter1");
				secsymbol = (String) map.get("subfilter4");
				traderid = (String) map.get("teamid");
				tradergroup = (String) map.get("mktid");
			}
			itemno = exp.getItem();
		}
		// An existing filter row overrides all four filters.
		ResultSet rs2 = riskutil.getFilter("SELLSTOCKVALUE",itemno,this.getConnection());
		if (rs2 != null) {
			if ( rs2.next() ) {

				accountno = rs2.getString("subfilter1");
				secsymbol = rs2.getString("subfilter4");
				traderid  = rs2.getString("teamid");
				tradergroup  = rs2.getString("mktid");
			}
			this.close(rs2);
		}
		// Runs the query when any of these holds: no noneacctfilter, the card equals it ignoring
		// case, no account filter, or the account text contains the card. For example, accountno
		// '5001,5002' with card '5002' runs; with card '6001' the method returns null.
		if(noneacctfilter == null || noneacctfilter.equalsIgnoreCase(card) || accountno == null || accountno.indexOf(card) >= 0){
			// Zero unless a row is read.
			BigDecimal sellstkval = new BigDecimal(0);

			KnSQL knsql = new KnSQL(this);
			knsql.clear();
			// For example, sells of 100 at 20 and 10 at 15 give 2000 + 150 = 2150.
			knsql.append("select sum(o.volume * o.price) sumval ");
			// A left join, so orders without a trader row still count unless the group filter
			// applies.
			knsql.append("  from RMTORD as o left join RMTTRD t on o.traderid = t.traderid ");
			knsql.append(" where o.side = 'S' ");			// Sell

			// Null, empty or '*' leaves the account column unrestricted; the other filters follow
			// the same rule.
			if (accountno != null && !"".equals(accountno) && ! accountno.trim().equals("*")) {
				knsql.append( "   and o.accountno in (" + riskutil.fillSingleQuote(accountno) + ") " );
			}
			if (secsymbol != null && !"".equals(secsymbol) && ! secsymbol.trim().equals("*")) {
				knsql.append( "   and o.secsymbol in (" + riskutil.fillSingleQuote(secsymbol) + ") " );
			}
			if (traderid != null && !"".equals(traderid) && ! traderid.trim().equals("*")) {
				knsql.append( "   and o.traderid in (" + riskutil.fillSingleQuote(traderid) + ") " );
			}
			if (tradergroup != null && !"".equals(tradergroup) && ! tradergroup.trim().equals("*")) {
				knsql.append( "   and t.tradergroup in (" + riskutil.fillSingleQuote(tradergroup) + ") " );
			}

			// Runs on the main connection.
			ResultSet rs = knsql.executeQuery(this.getConnection());

			if (rs != null) {

				if ( rs.next() ) {

					// Parsed from the sum's text.
					sellstkval = butil.parseBigDecimal(rs.getString("sumval"));

					if (person != null) {
						ReferenceInterface ref = person.addReference(
								"SELLSTOCKVALUE",
								new Reference(new Long(System.nanoTime()),Integer.toString(itemno), sellstkval));

						if ( !this.isAlwaysEvaluated() ) {
							person.addAccordingReference(commandWithParams, ref);
						}
					}
				}
				this.close(rs);
			}

			// Stored for the person when evaluation is not forced, even if no row was read.
			if (! this.isAlwaysEvaluated() && person != null) {
				person.setAccordingTo(commandWithParams, sellstkval);
			}


			Trace.info(this,itemno+ "=" + command + " Filter [accountno=" + accountno + ",secsymbol=" + secsymbol + ",traderid=" + traderid + ",tradergroup=" + tradergroup + "] exp:"+exp+",@person=" + person + ", result=" + sellstkval);
			// Returns the sum, or 0 when no result set came back.
			return sellstkval;
		}
		// Card outside the account filter.
		return null;
	}

	/**
	 * Sums volume over sell-side RMTORD rows with the same four filters and the same positive-form
	 * gate as SELLSTOCKVALUE.
	 */
	public BigDecimal SELLSTOCKVOLUME(Map args, Map transientVar) throws Exception {

		String command = "SELLSTOCKVOLUME";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null) {
			card = person.getIdentity();
		}

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SELLSTOCKVOLUME");
		if (struct == null) {
			throw new MonitorException("SELLSTOCKVOLUME structure not found");
		}

		// Fixed according key.
		String commandWithParams = "SELLSTOCKVOLUME()";

		// The four filters start from transientVar; the blocks below fall back to properties.
		String accountno =  (String) transientVar.get("subfilter1");
		String secsymbol = (String) transientVar.get("subfilter4");
		String traderid = (String) transientVar.get("teamid");
		String tradergroup = (String) transientVar.get("mktid");

		// Properties are used only for filters still null.
		if (accountno == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				accountno = (String) prop.get("subfilter1");
			}
		}

		if (secsymbol == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				secsymbol = (String) prop.get("subfilter4");
			}
		}

		if (traderid == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				traderid = (String) prop.get("teamid");
			}
		}

		if (tradergroup == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				tradergroup = (String) prop.get("mktid");
			}
		}

		Trace.debug(this, "itemno : " + transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno")!=null) itemno =Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno+"=expression : " + exp);
		// The expression's filter map overrides all four filters.
		if (exp != null) {
			Map map = exp.getFilter("SELLSTOCKVOLUME");
			Trace.debug(this,"filter : " + map);
			if (map != null) {
				accountno = (String) map.get("subfilter1");
				secsymbol = (String) map.get("subfilter4");
				traderid = (String) map.get("teamid");
				tradergroup = (String) map.get("mktid");
			}
			itemno = exp.getItem();
		}
		// An existing filter row overrides all four filters, nulls included.
		ResultSet rs2 = riskutil.getFilter("SELLSTOCKVOLUME",itemno,this.getConnection());
		if (rs2 != null) {
			if ( rs2.next() ) {

				accountno = rs2.getString("subfilter1");
				secsymbol = rs2.getString("subfilter4");
				traderid  = rs2.getString("teamid");
				tradergroup  = rs2.getString("mktid");
			}
			this.close(rs2);
		}

		// Same gate as SELLSTOCKVALUE; the substring test means an account filter '7001,7002'
		// admits card '700'.
		if(noneacctfilter == null || noneacctfilter.equalsIgnoreCase(card) || accountno == null || accountno.indexOf(card) >= 0){
			BigDecimal sellstkvol = new BigDecimal(0);

			KnSQL knsql = new KnSQL(this);
			knsql.clear();
			// For example, sells of 40 and 60 shares give 100.
			knsql.append("select sum(o.volume) sumvol ");
			knsql.append("  from RMTORD as o left join RMTTRD t on o.traderid = t.traderid ");
			knsql.append(" where o.side = 'S' ");			// Sell
			// Filters that are null, '*' or blank after trimming add no clause.
			if (accountno != null && !accountno.trim().equals("*") && ! "".equals(accountno.trim())) {
				knsql.append( "   and o.accountno in (" + riskutil.fillSingleQuote(accountno) + ") " );
			}
			if (secsymbol != null && !secsymbol.trim().equals("*") && !"".equals(secsymbol.trim())) {
				knsql.append( "   and o.secsymbol in (" + riskutil.fillSingleQuote(secsymbol) + ") " );
			}
			if (traderid != null && !traderid.trim().equals("*") && !"".equals(traderid.trim())) {
				knsql.append( "   and o.traderid in (" + riskutil.fillSingleQuote(traderid) + ") " );
			}
			if (tradergroup != null && !tradergroup.trim().equals("*") && !"".equals(tradergroup.trim())) {
				knsql.append( "   and t.tradergroup in (" + riskutil.fillSingleQuote(tradergroup) + ") " );
			}

			// Runs on the main connection.
			ResultSet rs = knsql.executeQuery(this.getConnection());

			if (rs != null) {

				if ( rs.next() ) {

					// Parsed from the sum's text form.
					sellstkvol = butil.parseBigDecimal(rs.getString("sumvol"));

					if (person != null) {
						ReferenceInterface ref = person.addReference(
								"SELLSTOCKVOLUME",
								new Reference(new Long(System.nanoTime()),Integer.toString(itemno), sellstkvol));

						if ( !this.isAlwaysEvaluated() ) {
							person.addAccordingReference(commandWithParams, ref);
						}
					}
				}
				this.close(rs);
			}

			// The according value is set even when no row came back.
			if (! this.isAlwaysEvaluated() && person != null) {
				person.setAccordingTo(commandWithParams, sellstkvol);
			}


			Trace.info(this,itemno+ "=" + command + " Filter [accountno=" + accountno + ",secsymbol=" + secsymbol + ",traderid=" + traderid + ",tradergroup=" + tradergroup + "] exp:"+exp+",@person=" + person + ", result=" + sellstkvol);
			// Returns the sum, or 0 when no result set came back.
			return sellstkvol;
		}
		// Card outside the account filter.
		return null;

	}


	/**
	 * Reads sectorindex from the RMTSCT row whose sectorsymbol is 'SET50'. It takes no filters and
	 * returns null for any card other than noneacctfilter, compared ignoring case.
	 */
	public BigDecimal SET50INDEX_CURRENT(Map args, Map transientVar) throws Exception {

		String command = "SET50INDEX_CURRENT";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null) {
			card = person.getIdentity();
		}

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		// Presence check only.
		Structure struct = StructureManager.get("SET50INDEX_CURRENT");
		if (struct == null) {
			throw new MonitorException("SET50INDEX_CURRENT structure not found");
		}

		// Fixed key; this function has no parameters.
		String commandWithParams = "SET50INDEX_CURRENT()";

		Trace.debug(this, "itemno : " + transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno")!=null) itemno =Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno+"=expression : " + exp);
		if (exp != null) {
			// The filter map is fetched only for the debug log; the expression contributes just
			// its item number.
			Map map = exp.getFilter("SET50INDEX_CURRENT");
			Trace.debug(this,"filter : " + map);
			itemno = exp.getItem();
		}

		// The computation sits inside this branch; refused cards fall through to return null.
		if(noneacctfilter == null || noneacctfilter.equalsIgnoreCase(card)){
			// Zero when no row matches.
			BigDecimal setindxcur = new BigDecimal(0);

			KnSQL knsql = new KnSQL(this);
			knsql.clear();
			// Reads the current index column.
			knsql.append("select sectorindex ");
			knsql.append("  from RMTSCT ");
			knsql.append(" where sectorsymbol = 'SET50' ");

			// Runs on the main connection.
			ResultSet rs = knsql.executeQuery(this.getConnection());

			if (rs != null) {

				// Only the first matching row is read.
				if ( rs.next() ) {

					// Parsed from the column's text form.
					setindxcur = butil.parseBigDecimal(rs.getString("sectorindex"));

					if (person != null) {
						ReferenceInterface ref = person.addReference(
								"SET50INDEX_CURRENT",
								new Reference(new Long(System.nanoTime()),Integer.toString(itemno), setindxcur));

						if ( !this.isAlwaysEvaluated() ) {
							person.addAccordingReference(commandWithParams, ref);
						}
					}
				}
				this.close(rs);
			}

			// Stored whenever evaluation is not forced, including 0 when no row matched.
			if (! this.isAlwaysEvaluated() && person != null) {
				person.setAccordingTo(commandWithParams, setindxcur);
			}


			Trace.info(this,itemno+ "=" + command + " Filter [] exp:"+exp+",@person=" + person + ", result=" + setindxcur);
			// Returns the index value.
			return setindxcur;
		}
		// Card refused.
		return null;

	}

/**
 * Monitor functions that read index, value and volume figures of the
 * SET and SET50 sectors from RMTSCT.
 */
	
	         
	public BigDecimal SET50INDEX_PRIOR(Map args, Map transientVar)
			throws Exception {
		// Reads the prior column from the RMTSCT row whose sectorsymbol is 'SET50'. It takes no
		// filters and returns null for cards other than noneacctfilter, compared ignoring case.
		String command = "SET50INDEX_PRIOR";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SET50INDEX_PRIOR");
		if (struct == null) {
			throw new MonitorException("SET50INDEX_PRIOR structure not found");
		}

		// Fixed key without parameters.
		String commandWithParams = "SET50INDEX_PRIOR()";
		Trace.debug(this, "itemno : "+ transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar
				.get("expression");
		Trace.debug(this, itemno+"=expression : "+ exp);
		// The expression contributes only its item number; the filter map is logged and not
		// applied.
		if (exp != null) {
			Map map = exp.getFilter("SET50INDEX_PRIOR");
			Trace.debug(this, "filter : "+ map);
			itemno = exp.getItem();
		}

		// Early return for any card other than noneacctfilter.
		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
			return null;
		}
		
		// Zero when no row matches.
		BigDecimal setindxprior = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		// The prior column, rather than sectorindex as in the current-index function.
		knsql.append("select prior ");
		knsql.append("  from RMTSCT "); 
		knsql.append(" where sectorsymbol = 'SET50' ");	
		ResultSet rs = knsql.executeQuery(getConnection());
		if (rs != null) {
			if (rs.next()) {
				// At most one row is read and parsed from text.
				setindxprior = butil.parseBigDecimal(rs.getString("prior"));

				if (person != null) {
					ReferenceInterface ref = person
							.addReference("SET50INDEX_PRIOR",
									new Reference(new Long(System.nanoTime()),
											new StringBuilder().append(itemno).toString(),
											setindxprior));
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}

		// Stored for the person even when no row matched.
		if (!isAlwaysEvaluated() && (person != null)) {
			person.setAccordingTo(commandWithParams, setindxprior);
		}
		Trace.info(this, new StringBuilder().append(itemno).append("=")
				.append("SET50INDEX_PRIOR").append(" Filter [] exp:")
				.append(exp).append(",@person=").append(person)
				.append(", result=").append(setindxprior).toString());

		// Returns the prior value, or 0.
		return setindxprior;
	}
		
	
	
	
	         
	/**
	 * Reads sectorvalue from the RMTSCT row whose sectorsymbol is 'SET50', with no filters. Only
	 * the card equal to noneacctfilter, compared ignoring case, gets a value; others get null.
	 */
	public BigDecimal SET50VALUE(Map args, Map transientVar)
			throws Exception {
		String command = "SET50VALUE";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SET50VALUE");
		if (struct == null) {
			throw new MonitorException("SET50VALUE structure not found");
		}

		// Fixed key.
		String commandWithParams = "SET50VALUE()";
		Trace.debug(this, "itemno : "+ transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar
				.get("expression");
		Trace.debug(this, itemno+"=expression : "+ exp);
		// The filter map is logged only; the item number is taken from the expression.
		if (exp != null) {
			Map map = exp.getFilter("SET50VALUE");
			Trace.debug(this, "filter : "+ map);
			itemno = exp.getItem();
		}

		// Refused cards get null before the query.
		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
			return null;
		}
		
		BigDecimal setval = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		// The sectorvalue column of the one 'SET50' row.
		knsql.append("select sectorvalue "); 
		knsql.append("  from RMTSCT ");	
		knsql.append(" where sectorsymbol = 'SET50' ");	
		ResultSet rs = knsql.executeQuery(getConnection());
		if (rs != null) {
			if (rs.next()) {
				// Parsed from the column's text.
				setval = butil.parseBigDecimal(rs.getString("sectorvalue"));

				if (person != null) {
					ReferenceInterface ref = person
							.addReference("SET50VALUE",
									new Reference(new Long(System.nanoTime()),
											new StringBuilder().append(itemno).toString(),
											setval));
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}

		// Stored even when no row matched, as 0.
		if (!isAlwaysEvaluated() && (person != null)) {
			person.setAccordingTo(commandWithParams, setval);
		}
		Trace.info(this, new StringBuilder().append(itemno).append("=")
				.append("SET50VALUE").append(" Filter [] exp:").append(exp)
				.append(",@person=").append(person).append(", result=")
				.append(setval).toString());

		// Returns the value read, or 0.
		return setval;
	}

	
	         
	/**
	 * Reads the volume column from the RMTSCT row whose sectorsymbol is 'SET50', with no filters.
	 * Returns null for cards other than noneacctfilter, compared ignoring case.
	 */
	public BigDecimal SET50VOLUME(Map args, Map transientVar)
			throws Exception {
		String command = "SET50VOLUME";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SET50VOLUME");
		if (struct == null) {
			throw new MonitorException("SET50VOLUME structure not found");
		}

		// Fixed key.
		String commandWithParams = "SET50VOLUME()";
		Trace.debug(this, "itemno : "+ transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar
				.get("expression");
		Trace.debug(this, itemno+"=expression : "+ exp);
		// The expression supplies only the item number.
		if (exp != null) {
			Map map = exp.getFilter("SET50VOLUME");
			Trace.debug(this, "filter : "+ map);
			itemno = exp.getItem();
		}

		// Refused cards exit here.
		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
			return null;
		}
		
		BigDecimal setvol = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		// The volume column of the 'SET50' row.
		knsql.append("select volume "); 
		knsql.append("  from RMTSCT ");	
		knsql.append(" where sectorsymbol = 'SET50' ");	
		ResultSet rs = knsql.executeQuery(getConnection());
		if (rs != null) {
			if (rs.next()) {
				// Parsed from text; only the first row is read.
				setvol = butil.parseBigDecimal(rs.getString("volume"));

				if (person != null) {
					ReferenceInterface ref = person
							.addReference("SET50VOLUME",
									new Reference(new Long(System.nanoTime()),
											new StringBuilder().append(itemno).toString(),
											setvol));
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}

		// Set for the person when evaluation is not forced.
		if (!isAlwaysEvaluated() && (person != null)) {
			person.setAccordingTo(commandWithParams, setvol);
		}
		Trace.info(this, new StringBuilder().append(itemno).append("=")
				.append("SET50VOLUME").append(" Filter [] exp:").append(exp)
				.append(",@person=").append(person).append(", result=")
				.append(setvol).toString());

		// Returns the volume, or 0 when no row matched.
		return setvol;
	}


	         
	/**
	 * Reads sectorindex from the RMTSCT row whose sectorsymbol is 'SET', with no filters. Returns
	 * null for cards other than noneacctfilter, compared ignoring case.
	 */
	public BigDecimal SETINDEX_CURRENT(Map args, Map transientVar)
			throws Exception {
		String command = "SETINDEX_CURRENT";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SETINDEX_CURRENT");
		if (struct == null) {
			throw new MonitorException("SETINDEX_CURRENT structure not found");
		}

		// Fixed key.
		String commandWithParams = "SETINDEX_CURRENT()";
		Trace.debug(this, "itemno : "+ transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar
				.get("expression");
		Trace.debug(this, itemno+"=expression : "+ exp);
		if (exp != null) {
			Map map = exp.getFilter("SETINDEX_CURRENT");
			Trace.debug(this, "filter : "+ map);
			itemno = exp.getItem();
		}

		// Refused cards get null.
		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
			return null;
		}
		
		BigDecimal setindxcur = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		knsql.append("select sectorindex "); 
		knsql.append("  from RMTSCT ");	
		// Matches the 'SET' row only; the 'SET50' row is read by the SET50 functions.
		knsql.append(" where sectorsymbol = 'SET' ");	
		ResultSet rs = knsql.executeQuery(getConnection());
		if (rs != null) {
			if (rs.next()) {
				// Parsed from the column's text; only the first row counts.
				setindxcur = butil.parseBigDecimal(rs.getString("sectorindex"));

				if (person != null) {
					ReferenceInterface ref = person
							.addReference("SETINDEX_CURRENT",
									new Reference(new Long(System.nanoTime()),
											new StringBuilder().append(itemno).toString(),
											setindxcur));
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}

		if (!isAlwaysEvaluated() && (person != null)) {
			person.setAccordingTo(commandWithParams, setindxcur);
		}
		Trace.info(this, new StringBuilder().append(itemno).append("=")
				.append("SETINDEX_CURRENT").append(" Filter [] exp:")
				.append(exp).append(",@person=").append(person)
				.append(", result=").append(setindxcur).toString());

		// Returns the index, or 0 when no row matched.
		return setindxcur;
	}


	         
	/**
	 * Reads the prior column from the RMTSCT row whose sectorsymbol is 'SET', with no filters.
	 * Returns null for cards other than noneacctfilter, compared ignoring case.
	 */
	public BigDecimal SETINDEX_PRIOR(Map args, Map transientVar)
			throws Exception {
		String command = "SETINDEX_PRIOR";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SETINDEX_PRIOR");
		if (struct == null) {
			throw new MonitorException("SETINDEX_PRIOR structure not found");
		}

		// Fixed key.
		String commandWithParams = "SETINDEX_PRIOR()";
		Trace.debug(this, "itemno : "+ transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar
				.get("expression");
		Trace.debug(this, itemno+"=expression : "+ exp);
		if (exp != null) {
			Map map = exp.getFilter("SETINDEX_PRIOR");
			Trace.debug(this, "filter : "+ map);
			itemno = exp.getItem();
		}

		// Refused cards get null.
		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
			return null;
		}
		
		BigDecimal setindxprior = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		// The prior column of the 'SET' row.
		knsql.append("select prior "); 
		knsql.append("  from RMTSCT ");	
		knsql.append(" where sectorsymbol = 'SET' ");	
		ResultSet rs = knsql.executeQuery(getConnection());
		if (rs != null) {
			if (rs.next()) {
				// Parsed from text.
				setindxprior = butil.parseBigDecimal(rs.getString("prior"));

				if (person != null) {
					ReferenceInterface ref = person
							.addReference("SETINDEX_PRIOR",
									new Reference(new Long(System.nanoTime()),
											new StringBuilder().append(itemno).toString(),
											setindxprior));
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}

		if (!isAlwaysEvaluated() && (person != null)) {
			person.setAccordingTo(commandWithParams, setindxprior);
		}
		Trace.info(this, new StringBuilder().append(itemno).append("=")
				.append("SETINDEX_PRIOR").append(" Filter [] exp:")
				.append(exp).append(",@person=").append(person)
				.append(", result=").append(setindxprior).toString());

		// Returns the prior value, or 0.
		return setindxprior;
	}


	         
	/**
	 * Reads sectorvalue from the RMTSCT row whose sectorsymbol is 'SET', with no filters. Returns
	 * null for cards other than noneacctfilter, compared ignoring case.
	 */
	public BigDecimal SETVALUE(Map args, Map transientVar)
			throws Exception {
		String command = "SETVALUE";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SETVALUE");
		if (struct == null) {
			throw new MonitorException("SETVALUE structure not found");
		}

		// Fixed key.
		String commandWithParams = "SETVALUE()";
		Trace.debug(this, "itemno : "+ transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar
				.get("expression");
		Trace.debug(this, itemno+"=expression : "+ exp);
		if (exp != null) {
			Map map = exp.getFilter("SETVALUE");
			Trace.debug(this, "filter : "+ map);
			itemno = exp.getItem();
		}

		// Refused cards get null.
		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
			return null;
		}
		
		BigDecimal setval = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		// The sectorvalue column of the 'SET' row.
		knsql.append("select sectorvalue "); 
		knsql.append("  from RMTSCT ");	
		knsql.append(" where sectorsymbol = 'SET' ");	
		ResultSet rs = knsql.executeQuery(getConnection());
		if (rs != null) {
			if (rs.next()) {
				// Parsed from the column's text.
				setval = butil.parseBigDecimal(rs.getString("sectorvalue"));

				if (person != null) {
					ReferenceInterface ref = person
							.addReference("SETVALUE",
									new Reference(new Long(System.nanoTime()),
											new StringBuilder().append(itemno).toString(),
											setval));
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}

		if (!isAlwaysEvaluated() && (person != null)) {
			person.setAccordingTo(commandWithParams, setval);
		}
		Trace.info(this, new StringBuilder().append(itemno).append("=")
				.append("SETVALUE").append(" Filter [] exp:").append(exp)
				.append(",@person=").append(person).append(", result=")
				.append(setval).toString());

		// Returns the value, or 0 when no row matched.
		return setval;

	}


	         
	/**
	 * Reads the volume column from the RMTSCT row whose sectorsymbol is 'SET', with no filters.
	 * Returns null for cards other than noneacctfilter, compared ignoring case.
	 */
	public BigDecimal SETVOLUME(Map args, Map transientVar)
			throws Exception {
		String command = "SETVOLUME";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SETVOLUME");
		if (struct == null) {
			throw new MonitorException("SETVOLUME structure not found");
		}

		// Fixed key.
		String commandWithParams = "SETVOLUME()";
		Trace.debug(this, "itemno : "+ transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar
				.get("expression");
		Trace.debug(this, itemno+"=expression : "+ exp);
		if (exp != null) {
			Map map = exp.getFilter("SETVOLUME");
			Trace.debug(this, "filter : "+ map);
			itemno = exp.getItem();
		}

		// Refused cards get null.
		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
			return null;
		}
		
		BigDecimal setvol = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		// The volume column of the 'SET' row.
		knsql.append("select volume "); 
		knsql.append("  from RMTSCT ");	
		knsql.append(" where sectorsymbol = 'SET' ");	
		ResultSet rs = knsql.executeQuery(getConnection());
		if (rs != null) {
			if (rs.next()) {
				// Parsed from text; only the first row is read.
				setvol = butil.parseBigDecimal(rs.getString("volume"));

				if (person != null) {
					ReferenceInterface ref = person
							.addReference("SETVOLUME",
									new Reference(new Long(System.nanoTime()),
											new StringBuilder().append(itemno).toString(),
											setvol));
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}

		if (!isAlwaysEvaluated() && (person != null)) {
			person.setAccordingTo(commandWithParams, setvol);
		}
		Trace.info(this, new StringBuilder().append(itemno).append("=")
				.append("SETVOLUME").append(" Filter [] exp:").append(exp)
				.append(",@person=").append(person).append(", result=")
				.append(setvol).toString());

		// Returns the volume, or 0.
		return setvol;
	}

/*
 * Share-related risk monitors. The methods here build and run queries for bid,
 * capital, cost basis and position data, then attach the results to the person.
 */
	public MultipleContent SHARE_BID(Map args, Map transientVar) throws Exception {
		// Collects the best bid per symbol: best1 from RMTSTP rows with side 'B', joined to RMTSTK
		// on secno. Returns a MultipleContent of ShareContent(symbol, bid), optionally limited by
		// a symbol list from subfilter4. Returns null for cards other than noneacctfilter,
		// compared ignoring case.
		String command = "SHARE_BID" ;

		// Get parameter
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null) {
			card = person.getIdentity() ;
		}
		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		// Get structure
		Structure struct = StructureManager.get(command);
		// Presence check only.
		if (struct == null) {
			throw new MonitorException("SHARE_BID structure not found");
		}

		// The gate runs before any filter is read, so refused cards cause no query.
		if (noneacctfilter != null) {
			if (!noneacctfilter.equalsIgnoreCase(card)) {
				return null ;
			}
		}

		// The symbol filter falls back to properties when its transientVar entry is null.
		String secsymbol 		= (String) transientVar.get("subfilter4");
		if(secsymbol == null)
  		{
   			Map prop = (Map) transientVar.get("properties");
   			if(prop != null)
   				secsymbol = (String)prop.get("subfilter4");
  		}

		Trace.debug(this,"itemno : " +transientVar.get("itemno"));
		int itemno=0;
		if (transientVar.get("itemno")!=null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());

		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno + "=expression : "+ exp);

		// The expression's map sets the symbol filter when present, possibly to null.
		if (exp != null) {
			Map map=exp.getFilter("SHARE_BID");
			Trace.debug(this,"filter : "+ map);
			if (map != null) {
				secsymbol= (String) map.get("subfilter4");
			}
			itemno = exp.getItem();
		}

		// The stored filter row is read only when no symbol filter is set yet.
		if(secsymbol==null)
		{
			ResultSet rs = riskutil.getFilter("SHARE_BID",itemno,getConnection());
			if (rs!=null)
  			{
			  if(rs.next())
			  {
			  	secsymbol= rs.getString("subfilter4");
			  }
			  close(rs) ;
			}
		}

		// Get Data
		String commandWithParams = command + "(" + secsymbol + ")";
		// Returned empty when nothing matches.
		MultipleContent result = new MultipleContent();
		KnSQL knsql = new KnSQL(this);

		 knsql.clear();
 		 // One row per price entry; best1 is the value kept.
 		 knsql.append("select s.secsymbol,t.best1 ");
 		 knsql.append("  from RMTSTP t,RMTSTK s ");
 		 // Bid side only; SHARE_OFFER reads side 'S'.
 		 knsql.append(" where t.side = 'B' ");
 		 // Joins prices to stocks through secno to obtain the symbol.
 		 knsql.append("   and t.secno = s.secno ");
	     // Null, '*' or blank keeps every symbol.
	     if(secsymbol != null && !secsymbol.trim().equals("*")&& !"".equals(secsymbol.trim()))
   			knsql.append(" and s.secsymbol in ("+riskutil.fillSingleQuote(secsymbol)+") " );
 		 // Runs on the main connection.
 		 ResultSet rs = knsql.executeQuery(getConnection());

		if (rs != null) {
			while (rs.next()) {
				// Read directly as BigDecimal; SQL NULL gives null.
				BigDecimal sharebid		=  rs.getBigDecimal("best1");
				String sector      = rs.getString("secsymbol") ;
				// Rows with a null symbol or bid are skipped.
				if  (sector!=null && sharebid != null  )
				result.addElement(new ShareContent(sector, sharebid));
			}
			close(rs) ;

			// No reference is added for an empty result.
			if (person != null) {
				// The reference value is the whole container, labelled with the item number.
				if (!result.isEmpty()) {
					ReferenceInterface ref = person.addReference(
						command,
						new Reference(new Long(System.nanoTime()), itemno + "", result));
					// Only keep the according reference when not always evaluated
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
		}

		// Only keep the according result when not always evaluated
		if (!isAlwaysEvaluated() && person != null) {
			// The according value is set only when the result is non-empty.
			if (!result.isEmpty()) {
				person.setAccordingTo(commandWithParams, result);
			}
		}

		Trace.info(this, itemno + "=" + command + " Filter [secsymbol=" + secsymbol + "] " +
			"exp:" + exp  + 	",@person=" + person + ", result=" + result);


		// Returns the container, possibly empty.
		return result ;
  	}




	/**
	 * Collects capital per share code from RM_STOCK_CAP, optionally limited to a code list from
	 * subfilter4. Returns a MultipleContent of ShareContent(code, capital), or null unless the
	 * card equals noneacctfilter exactly.
	 */
	public MultipleContent SHARE_CAP(Map args, Map transientVar) throws Exception {
		String command = "SHARE_CAP" ;

		// Get parameter
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null) {
			card = person.getIdentity() ;
		}
		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		// Get structure
		Structure struct = StructureManager.get(command);
		if (struct == null) {
			throw new MonitorException("SHARE_CAP structure not found");
		}

		// Exact equals gate, checked before filters are read.
		if (noneacctfilter != null) {
			// Case matters here; SHARE_BID would accept a card differing only in case.
			if (!noneacctfilter.equals(card)) {
				return null ;
			}
		}


		// The share-code filter falls back to properties.
		String sharecode 		= (String) transientVar.get("subfilter4");
		if(sharecode == null)
  		{
   			Map prop = (Map) transientVar.get("properties");
   			if(prop != null)
   				sharecode = (String)prop.get("subfilter4");
  		}

		Trace.debug(this,"itemno : " +transientVar.get("itemno"));
		int itemno=0;
		if (transientVar.get("itemno")!=null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());

		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno + "=expression : "+ exp);

		// The expression's map sets the code filter when present.
		if (exp != null) {
			Map map=exp.getFilter("SHARE_CAP");
			Trace.debug(this,"filter : "+ map);
			if (map != null) {
				sharecode= (String) map.get("subfilter4");
			}
			itemno = exp.getItem();
		}

		// The stored filter row is used only when the code filter is still null.
		if(sharecode==null)
		{
			ResultSet rs = riskutil.getFilter("SHARE_CAP",itemno,getConnection());
			if (rs!=null)
  			{
			  if(rs.next())
			  {
			  	sharecode= rs.getString("subfilter4");
			  }
			  close(rs) ;
			}
		}

		// Get Data
		String commandWithParams = command + "(" + sharecode + ")";
		// Returned empty when no row qualifies.
		MultipleContent result = new MultipleContent();

		KnSQL knsql = new KnSQL(this);

		 knsql.clear();
 		 // The capital column is read back under the alias scapital.
 		 knsql.append("select sharecode,capital as scapital");
 		 knsql.append("  from RM_STOCK_CAP ");
	     // A WHERE clause is added only for a real code list; otherwise every row of RM_STOCK_CAP
	     // is read.
	     if(sharecode != null && !sharecode.trim().equals("*")&& !"".equals(sharecode.trim()))
   			knsql.append(" where sharecode in ("+riskutil.fillSingleQuote(sharecode)+") " );
 		 // Runs on the main connection.
 		 ResultSet rs = knsql.executeQuery(getConnection());

		if (rs != null) {
			while (rs.next()) {
				// Read as BigDecimal, so a NULL capital becomes null and the row is skipped below.
				BigDecimal sharecap		       =  rs.getBigDecimal("scapital");
				String sector                  =  rs.getString("sharecode") ;
				if  (sector!=null && sharecap != null  )
				result.addElement(new ShareContent(sector, sharecap));
			}
			close(rs) ;

			// A reference is added only when at least one code was collected.
			if (person != null) {
				if (!result.isEmpty()) {
					ReferenceInterface ref = person.addReference(
						command,
						new Reference(new Long(System.nanoTime()), itemno + "", result));
					// Only keep the according reference when not always evaluated
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
		}

		// Only keep the according result when not always evaluated
		if (!isAlwaysEvaluated() && person != null) {
			// The according value also requires a non-empty result.
			if (!result.isEmpty()) {
				person.setAccordingTo(commandWithParams, result);
			}
		}

		Trace.info(this, itemno + "=" + command + " Filter [sharecode=" + sharecode + "] " +
			"exp:" + exp  + 	",@person=" + person + ", result=" + result);


		// Returns the container, possibly empty.
		return result ;
  	}



	/**
	 * Sums RMTCPS.amount per symbol for positions of sectype '02' whose account exists in RMTCCB,
	 * optionally limited to a symbol list. Returns a MultipleContent of ShareContent(symbol, sum),
	 * or null unless the card equals noneacctfilter exactly.
	 */
	public MultipleContent SHARE_CBCOST(Map args, Map transientVar) throws Exception {
		String command = "SHARE_CBCOST" ;

		// Get parameter
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null) {
			card = person.getIdentity() ;
		}
		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		// Get structure
		Structure struct = StructureManager.get(command);
		if (struct == null) {
			throw new MonitorException("SHARE_CBCOST structure not found");
		}

		// The symbol filter falls back to properties before the card gate runs.
		String sharecode 		= (String) transientVar.get("subfilter4");
		if(sharecode == null)
  		{
   			Map prop = (Map) transientVar.get("properties");
   			if(prop != null)
   				sharecode = (String)prop.get("subfilter4");
  		}

		// Exact equals gate, checked after properties but before the expression.
		if (noneacctfilter != null) {
			// A card differing only in case is refused here.
			if (!noneacctfilter.equals(card)) {
				return null ;
			}
		}


		Trace.debug(this,"itemno : " +transientVar.get("itemno"));
		int itemno=0;
		if (transientVar.get("itemno")!=null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());

		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno + "=expression : "+ exp);

		// The expression's map sets the symbol filter when present.
		if (exp != null) {
			Map map=exp.getFilter("SHARE_CBCOST");
			Trace.debug(this,"filter : "+ map);
			if (map != null) {
				sharecode= (String) map.get("subfilter4");
			}
			itemno = exp.getItem();
		}

		// getFilter is called unconditionally here; an existing row replaces the symbol filter
		// even when the expression already set it.
		ResultSet rs = riskutil.getFilter("SHARE_CBCOST",itemno,getConnection());
		if (rs!=null)
  		{
		  if(rs.next())
		  {
		  	sharecode= rs.getString("subfilter4");
		  }
		  close(rs) ;
		}

		// Get Data
		String commandWithParams = command + "(" + sharecode + ")";
		// Returned empty when no symbol qualifies.
		MultipleContent result = new MultipleContent();
		// The first condition follows 'where' and later ones follow 'and'.
		String cond = "where";
		KnSQL knsql = new KnSQL(this);

		knsql.clear();
		// One summed amount per symbol.
		knsql.append("select a.secsymbol,sum(a.amount) as sumcbcost ");
		// The inner join keeps only positions whose account exists in RMTCCB.
		knsql.append(" from RMTCPS a, RMTCCB b ");
		knsql.append(cond.trim());
		// Only sectype '02' positions are summed.
		knsql.append(" a.sectype = '02' ");
		cond = "and";

		knsql.append(cond.trim());
		knsql.append(" a.accountno = b.accountno ");

		// A filter that is null, '*' or blank sums every symbol.
		if(sharecode != null && !sharecode.trim().equals("*")&& !"".equals(sharecode.trim()))
		{
			knsql.append(cond.trim());
			knsql.append(" a.secsymbol in ("+riskutil.fillSingleQuote(sharecode)+") " );
			cond = "and";
		}
		// One row per symbol.
		knsql.append(" group by secsymbol ");
		// Runs on the main connection.
		ResultSet rs2= knsql.executeQuery(getConnection());

		if (rs2 != null) {
			while (rs2.next()) {
				BigDecimal sumcbcost		       =  rs2.getBigDecimal("sumcbcost");
				String sector                  =  rs2.getString("secsymbol") ;
				// Rows with a null symbol or sum are skipped.
				if  (sector!=null && sumcbcost != null  )
				result.addElement(new ShareContent(sector, sumcbcost));
			}
			close(rs2) ;

			// The reference is added only for a non-empty result.
			if (person != null) {
				if (!result.isEmpty()) {
					ReferenceInterface ref = person.addReference(
						command,
						new Reference(new Long(System.nanoTime()), itemno + "", result));
					// Only keep the according reference when not always evaluated
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
		}

		// Only keep the according result when not always evaluated
		if (!isAlwaysEvaluated() && person != null) {
			// The according value is set only for a non-empty result.
			if (!result.isEmpty()) {
				person.setAccordingTo(commandWithParams, result);
			}
		}

		Trace.info(this, itemno + "=" + command + " Filter [" +
		       "sharecode=" + sharecode + "] exp:" + exp  + 	",@person=" + person + ", result=" + result);


		// Returns the container, possibly empty.
		return result ;
  	}

	/**
	 * Sums ActualVolume per symbol over RMTCPS positions whose account exists in RMTCCB. Optional
	 * filters are symbol list (subfilter4), sectype list (subfilter2) and grade (subfilter3).
	 * Returns a MultipleContent of ShareContent(symbol, volume), or null unless the card equals
	 * noneacctfilter exactly.
	 */
	public MultipleContent SHARE_CBPOSITION(Map args, Map transientVar) throws Exception {
		String command = "SHARE_CBPOSITION" ;

		// Get parameter
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null) {
			card = person.getIdentity() ;
		}
		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		// Get structure
		Structure struct = StructureManager.get(command);
		if (struct == null) {
			throw new MonitorException("SHARE_CBPOSITION structure not found");
		}

		// Exact equals gate before any filter is read.
		if (noneacctfilter != null) {
			if (!noneacctfilter.equals(card)) {
				return null ;
			}
		}

		// Not read before it is set to 'and' below, so each condition's text supplies its own
		// leading word.
		String cond="where";
		// The three filters come from transientVar first; the blocks below fall back to properties
		// for any that are null.
		String localsymbol 		= (String) transientVar.get("subfilter4");
		// The sectype filter is inserted into SQL as given, so it must already be valid inside the
		// IN parentheses.
		String stock_type  		= (String) transientVar.get("subfilter2");
		String stock_group  		= (String) transientVar.get("subfilter3");

		// Properties fill only the filters that are missing.
		if(localsymbol == null)
  		{
   			Map prop = (Map) transientVar.get("properties");
   			if(prop != null)
   				localsymbol = (String)prop.get("subfilter4");
  		}
		if(stock_type == null)
  		{
   			Map prop = (Map) transientVar.get("properties");
   			if(prop != null)
   				stock_type = (String)prop.get("subfilter2");
  		}
		if(stock_group == null)
  		{
   			Map prop = (Map) transientVar.get("properties");
   			if(prop != null)
   				stock_group = (String)prop.get("subfilter3");
  		}


		int itemno=0;
		if (transientVar.get("itemno")!=null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());

		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno + "=expression : "+ exp);

		// The expression's map overwrites all three filters when present.
		if (exp != null) {
			Map map=exp.getFilter("SHARE_CBPOSITION");
			Trace.debug(this,"filter : "+ map);
			if (map != null) {
				localsymbol= (String) map.get("subfilter4");
				stock_type= (String) map.get("subfilter2");
				stock_group= (String) map.get("subfilter3");
			}
			itemno = exp.getItem();
		}

		// An existing filter row overrides all three filters.
		ResultSet rs = riskutil.getFilter("SHARE_CBPOSITION",itemno,getConnection());
		if (rs!=null)
  		{
		  if(rs.next())
		  {
		  	// Any exception while reading these columns is swallowed, so filters read before the
		  	// failure keep their new values and the others keep their earlier ones.
		  	try{
				   localsymbol= rs.getString("subfilter4");
				   stock_type= rs.getString("subfilter2");
				   stock_group= rs.getString("subfilter3");
			    }catch(Exception e)
			    	{}
		  }
		  close(rs) ;
		}

		// Get Data
		String commandWithParams = command + "(" + localsymbol +  "," + stock_type + "," + stock_group + ")";
		// Returned empty when nothing qualifies.
		MultipleContent result = new MultipleContent();

		KnSQL knsql = new KnSQL(this);

		knsql.clear();
		// Summed volume per symbol under the alias sumactaul_vol, which the reading loop uses.
		knsql.append(" select a.accountno ,a.secsymbol,sum(a.ActualVolume) as sumactaul_vol ");
		knsql.append(" from RMTCPS a,RMTCCB b ");

		// The join condition opens the WHERE clause, so every filter below follows 'and'.
		knsql.append(" where a.accountno=b.accountno ");
		cond = "and";

		// The symbol list goes through fillSingleQuote.
		if(localsymbol != null && !localsymbol.trim().equals("*")&& !"".equals(localsymbol.trim()))
		{
			knsql.append(cond.trim());
			knsql.append(" a.secsymbol in ("+riskutil.fillSingleQuote(localsymbol)+") " );
			cond = "and";
		}

		// A sectype filter that is null, '*' or blank keeps every type.
		if(stock_type != null && !stock_type.trim().equals("*")&& !"".equals(stock_type.trim()))
		{
			knsql.append(cond.trim());
			// Inserted trimmed but without fillSingleQuote.
			knsql.append(" a.sectype in ("+stock_type.trim()+") " );
			cond = "and";
		}


		// A grade filter limits symbols to those listed in RMTSCTRL for that grade.
		if(stock_group != null && !stock_group.trim().equals("*")&& !"".equals(stock_group.trim()))
		{
			knsql.append(cond.trim());
			// The grade value is bound through the '?' placeholder instead of being written into
			// the text.
			knsql.append(" a.secsymbol in (SELECT SecSymbol FROM RMTSCTRL  Where GRADE = ?) " );
			// Binds the trimmed grade as the query's only parameter.
			knsql.addParameter(stock_group.trim());
		}
		// One row per symbol.
		knsql.append("group by a.secsymbol ");


		// Logs the connection object at info level, not the SQL text.
		Trace.info(this, "SQL = ["+getConnection()+"]");


		// Runs on the main connection with the bound parameter.
		ResultSet rs2= knsql.executeQuery(getConnection());

		if (rs2 != null) {
			while (rs2.next()) {
				// Read as BigDecimal; a NULL sum becomes null and the row is skipped.
				BigDecimal sharecbpos		   =  rs2.getBigDecimal("sumactaul_vol");
				String sector                  =  rs2.getString("secsymbol") ;
				if  (sector!=null && sharecbpos != null  )
				result.addElement(new ShareContent(sector, sharecbpos));
			}
			close(rs2) ;

			// A reference is added only for a non-empty result.
			if (person != null) {
				if (!result.isEmpty()) {
					ReferenceInterface ref = person.addReference(
						command,
						new Reference(new Long(System.nanoTime()), itemno + "", result));
					// Only keep the according reference when not always evaluated
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
		}

		// Only keep the according result when not always evaluated
		if (!isAlwaysEvaluated() && person != null) {
			// The according value also requires a non-empty result.
			if (!result.isEmpty()) {
				person.setAccordingTo(commandWithParams, result);
			}
		}

		Trace.info(this, itemno + "=" + command + " Filter [" +
		       "localsymbol=" + localsymbol + ",stock_type=" + stock_type + ",stock_group=" + stock_group + "] exp:" + exp  + ",@person=" + person + ", result=" + result);


		// Returns the container, possibly empty.
		return result ;
  	}



	

  /**
   * Collects the ceiling price per symbol from RMTSTK, optionally limited to a symbol list.
   * Returns a MultipleContent of ShareContent(symbol, ceiling), or null for cards other than
   * noneacctfilter, compared ignoring case.
   */
  public MultipleContent SHARE_CEILING(Map args, Map transientVar) throws Exception {
    String command = "SHARE_CEILING";
    // argument requested to invoke
    String card = (String) transientVar.get("card");
    PersonalInterface person = (PersonalInterface) transientVar.get("person");
    if (person != null) {
      card = person.getIdentity();
    }
    if (card == null) {
      throw new MonitorException("Card id not specified");
    }

    // reference for validation
    Structure struct = StructureManager.get("SHARE_CEILING");
    if (struct == null) {
      throw new MonitorException("SHARE_CEILING structure not found");
    }

    // reference pattern
    if ((noneacctfilter != null) && !noneacctfilter.equalsIgnoreCase(card)) {
      // Refused cards exit before filters are read.
      return null;
    }

    // The symbol filter falls back to properties when its transientVar entry is null.
    String filsubfilter4 =  (String) transientVar.get("subfilter4");
    if (filsubfilter4==null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
    	  filsubfilter4 = (String) prop.get("subfilter4");
      }
    }
    
    Trace.debug(this,"itemno : " + transientVar.get("itemno"));
    int item_no = 0;
    if (transientVar.get("itemno") != null) {
    	item_no = Integer.parseInt(transientVar.get("itemno").toString());
    }
    ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
    Trace.debug(this, item_no +"=expression : " + exp);
    // The expression's map sets the symbol filter when present; the expression's item number is
    // used either way.
    if (exp!=null){
    	Map map = exp.getFilter("SHARE_CEILING");
    	Trace.debug(this, "filter : " + map);
    	if (map!=null){
    		filsubfilter4 = (String)map.get("subfilter4");
    	}
    	item_no = exp.getItem();
    }
    // retrieve filter
    if (filsubfilter4==null){
    	// The stored filter row is consulted only when no symbol filter is set yet.
    	ResultSet rs = riskutil.getFilter("SHARE_CEILING",item_no,getConnection());
    	if (rs!=null){
    		if (rs.next()){
    			filsubfilter4 = rs.getString("subfilter4");
    		}
    		close (rs);
    	}
    }

    // The key carries the symbol filter, so each filter gets its own according value.
    String commandWithParams = "SHARE_CEILING" + "(" + filsubfilter4 + ")";

    // build statement
    MultipleContent result = new MultipleContent();

    // Used once, so at most one condition follows 'where'.
    String cond = "where";
    KnSQL knsql = new KnSQL(this);
    // retrieve record
    knsql.clear();
    // Without a filter every RMTSTK row is read.
    knsql.append("select secsymbol,ceiling ");
    knsql.append("  from RMTSTK ");
    // A filter that is null, '*' or blank adds no clause.
    if ((filsubfilter4 != null) && (! filsubfilter4.trim().equals("*")) && !"".equals(filsubfilter4.trim())) {
      knsql.append(cond.trim());
      knsql.append(" secsymbol in (" + riskutil.fillSingleQuote(filsubfilter4) + ") ");
    }

    BigDecimal shareceil;
    String sector;
    // Runs on the main connection.
    ResultSet rs = knsql.executeQuery(getConnection());
    if (rs != null) {
      while (rs.next()) {
    	// Read as text and parsed, whereas SHARE_FLOOR reads its column with getBigDecimal.
    	shareceil = butil.parseBigDecimal(rs.getString("ceiling"));
        sector = rs.getString("secsymbol");
		// Rows with a null symbol or value are skipped.
		if ((sector != null) && (shareceil != null)) {
		  result.addElement(new ShareContent(sector, shareceil));
		}
      }
      close(rs);
      // A reference is added only when something was collected.
      if (person != null && !result.isEmpty()) {
        ReferenceInterface ref = person.addReference("SHARE_CEILING", new Reference(new Long(System.nanoTime()), item_no + "",  result));
        if (!isAlwaysEvaluated()) {
           person.addAccordingReference(commandWithParams, ref);
        }
      }
    }

    // The according value requires a person and a non-empty result.
    if (!isAlwaysEvaluated() && (person != null && !result.isEmpty())) {
      person.setAccordingTo(commandWithParams, result);
    }

    com.fs.bean.misc.Trace.info(this, item_no + "=" + "SHARE_CEILING" + " Filter [secsymbol=" + filsubfilter4 + "]"
                   + " exp:" + exp + ",@person=" + person
                   + ", result=" + result);

    // Returns the container, possibly empty.
    return result;
  }

  /**
   * Collects the floor price per symbol from RMTSTK, optionally limited to a symbol list. Returns
   * a MultipleContent of ShareContent(symbol, floor), or null for cards other than noneacctfilter,
   * compared ignoring case.
   */
  public MultipleContent SHARE_FLOOR(Map args, Map transientVar) throws Exception {

    String command = "SHARE_FLOOR";
    // argument requested to invoke
    String card = (String) transientVar.get("card");
    PersonalInterface person = (PersonalInterface) transientVar.get("person");
    if (person != null) {
      card = person.getIdentity();
    }
    if (card == null) {
      throw new MonitorException("Card id not specified");
    }
    // reference for validation
    Structure struct = StructureManager.get("SHARE_FLOOR");
    if (struct == null) {
      throw new MonitorException("SHARE_FLOOR structure not found");
    }

    // reference pattern
    if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
      // Refused cards exit before filters are read.
      return null;
    }

    // The symbol filter falls back to properties.
    String filsubfilter4 =  (String) transientVar.get("subfilter4");
    if (filsubfilter4==null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
    	  filsubfilter4 = (String) prop.get("subfilter4");
      }
    }
    Trace.debug(this,"itemno : " + transientVar.get("itemno"));
    int item_no = 0;
    if (transientVar.get("itemno") != null) {
    	item_no = Integer.parseInt(transientVar.get("itemno").toString());
    }
    ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
    Trace.debug(this, item_no +"=expression : " + exp);
    // The expression's map sets the symbol filter when present.
    if (exp!=null){
    	Map map = exp.getFilter("SHARE_FLOOR");
    	Trace.debug(this, "filter : " + map);
    	if (map!=null){
    		filsubfilter4 = (String)map.get("subfilter4");
        }
    	item_no = exp.getItem();
    }
    
    // retrieve filter
    if (filsubfilter4==null){
    	// The stored filter row is used only when the symbol filter is still null.
    	ResultSet rs = riskutil.getFilter("SHARE_FLOOR",item_no,getConnection());
    	if (rs!=null){
    		if (rs.next()){
    			filsubfilter4 = rs.getString("subfilter4");
    		}
    		close (rs);
    	}
    }

    // The key includes the filter, for example 'SHARE_FLOOR(ABC)'.
    String commandWithParams = "SHARE_FLOOR" + "(" + filsubfilter4 + ")";

    // build statement
    MultipleContent result = new MultipleContent();

    String cond = "where";
    KnSQL knsql = new KnSQL(this);
    // retrieve record
    knsql.clear();
    // Without a filter every RMTSTK row is read.
    knsql.append("select secsymbol,floor ");
    knsql.append("  from RMTSTK ");
    // A filter that is null, '*' or blank adds no clause.
    if ((filsubfilter4 != null) && (! filsubfilter4.trim().equals("*")) && !"".equals(filsubfilter4.trim())) {
      knsql.append(cond.trim());
      knsql.append(" secsymbol in (" + riskutil.fillSingleQuote(filsubfilter4) + ") ");
    }

	BigDecimal sharefloor;
    String sector;
    // Runs on the main connection.
    ResultSet rs = knsql.executeQuery(getConnection());
    if (rs != null) {
      while (rs.next()) {
    	// Read directly as BigDecimal, so a NULL floor becomes null and is skipped.
    	sharefloor = rs.getBigDecimal("floor");
        sector = rs.getString("secsymbol");
        if ((sector != null) && (sharefloor != null)) {
        	result.addElement(new ShareContent(sector, sharefloor));
        }
      }
      close(rs);
      // A reference is added only when the result is non-empty.
      if (person != null && !result.isEmpty()) {
        ReferenceInterface ref = person.addReference("SHARE_FLOOR", new Reference(new Long(System.nanoTime()), item_no + "",  result));
        if (!isAlwaysEvaluated()) {
           person.addAccordingReference(commandWithParams, ref);
        }
      }
    }

    // The according value is set under the same non-empty rule.
    if (!isAlwaysEvaluated() && (person != null && !result.isEmpty())) {
      person.setAccordingTo(commandWithParams, result);
    }

    com.fs.bean.misc.Trace.info(this, item_no + "=" + "SHARE_FLOOR" + " Filter [secsymbol=" + filsubfilter4 + "]"
            + " exp:" + exp + ",@person=" + person
            + ", result=" + result);


    // Returns the container, possibly empty.
    return result;
  }

  /**
   * Collects the best offer per symbol: best1 from RMTSTP rows with side 'S', joined to RMTSTK on
   * secno. Optionally limited to a symbol list. Returns null for cards other than noneacctfilter,
   * compared ignoring case.
   */
  public MultipleContent SHARE_OFFER(Map args, Map transientVar) throws Exception {

    String command = "SHARE_OFFER";
    // argument requested to invoke
    String card = (String) transientVar.get("card");
    PersonalInterface person = (PersonalInterface) transientVar.get("person");
    if (person != null) {
      card = person.getIdentity();
    }
    if (card == null) {
      throw new MonitorException("Card id not specified");
    }

    // reference for validation
    Structure struct = StructureManager.get("SHARE_OFFER");
    if (struct == null) {
      throw new MonitorException("SHARE_OFFER structure not found");
    }
    // reference pattern
    if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
      // Refused cards exit before filters are read.
      return null;
    }

    // The symbol filter falls back to properties.
    String filsubfilter4 =  (String) transientVar.get("subfilter4");
    if (filsubfilter4==null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
    	  filsubfilter4 = (String) prop.get("subfilter4");
      }
    }
    
    Trace.debug(this, "itemno : " + transientVar.get("itemno"));
    int item_no = 0;
    if (transientVar.get("itemno") != null) {
    	item_no = Integer.parseInt(transientVar.get("itemno").toString());
    }
    ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
    Trace.debug(this, item_no + "=expression : " + exp);
    // The expression's map sets the symbol filter when present.
    if (exp!=null) {
    	Map map = exp.getFilter("SHARE_OFFER");
    	Trace.debug(this, "filter : " + map);
    	if (map!=null){
    		filsubfilter4 = (String)map.get("subfilter4");
        }
    	item_no = exp.getItem();
    }
    
    // retrieve filter
    if (filsubfilter4==null){
    	// The stored filter row is used only when the symbol filter is still null.
    	ResultSet rs = riskutil.getFilter("SHARE_OFFER",item_no,getConnection());
    	if (rs!=null){
    		if (rs.next()){
    			filsubfilter4 = rs.getString("subfilter4");
    		}
    		close (rs);
    	}
    }

    // The key carries the symbol filter.
    String commandWithParams = "SHARE_OFFER" + "(" + filsubfilter4 + ")";

    // build statement
    MultipleContent result = new MultipleContent();

    KnSQL knsql = new KnSQL(this);
    // retrieve record
    knsql.clear();
    // Same shape as SHARE_BID but on the opposite side.
    knsql.append("select s.secsymbol,t.best1 ");
    knsql.append("  from RMTSTP t,RMTSTK s ");
    // Offer side only.
    knsql.append(" where t.side = 'S' ");
    // Prices are linked to symbols through secno.
    knsql.append("   and t.secno = s.secno ");
    // A filter that is null, '*' or blank keeps every symbol.
    if ((filsubfilter4 != null) && (! filsubfilter4.trim().equals("*")) && !"".equals(filsubfilter4.trim())) {
      knsql.append("   and s.secsymbol in (" + riskutil.fillSingleQuote(filsubfilter4) + ") ");
    }

	BigDecimal shareoffer;
    String sector;
    // Runs on the main connection.
    ResultSet rs = knsql.executeQuery(getConnection());
    if (rs != null) {
      while (rs.next()) {
    	// Read as BigDecimal; NULL values are skipped below.
    	shareoffer = rs.getBigDecimal("best1");
        sector = rs.getString("secsymbol");
		if ((sector != null) && (shareoffer != null)){
		  result.addElement(new ShareContent(sector, shareoffer));
		}
      }
      close(rs);
      // A reference is added only for a non-empty result.
      if (person != null && !result.isEmpty()) {
        ReferenceInterface ref = person.addReference("SHARE_OFFER", new Reference(new Long(System.nanoTime()), item_no + "",  result));
        if (!isAlwaysEvaluated()) {
           person.addAccordingReference(commandWithParams, ref);
        }
      }
    }

    // The according value is set only for a non-empty result.
    if (!isAlwaysEvaluated() && (person != null && !result.isEmpty())) {
      person.setAccordingTo(commandWithParams, result);
    }

    com.fs.bean.misc.Trace.info(this, item_no + "=" + "SHARE_OFFER" + " Filter [secsymbol=" + filsubfilter4 + "]"
           + " exp:" + exp + ",@person=" + person
           + ", result=" + result);

    // Returns the container, possibly empty.
    return result;
  }


  /**
   * Sums actualvolume per symbol over RMTCPS, left-joined to RMTCM. Five optional filters: local
   * symbol (subfilter4), sectype (subfilter2), account (subfilter1), account type (custacct) and
   * customer type (custtype). Returns a MultipleContent of ShareContent(symbol, volume), or null
   * when the account filter excludes the card.
   */
  public MultipleContent SHARE_POSITION(Map args, Map transientVar) throws Exception {

    String command = "SHARE_POSITION";
    // argument requested to invoke
    String card = (String) transientVar.get("card");
    PersonalInterface person = (PersonalInterface) transientVar.get("person");
    if (person != null) {
      card = person.getIdentity();
    }
    if (card == null) {
      throw new MonitorException("Card id not specified");
    }
    // reference for validation
    Structure struct = StructureManager.get("SHARE_POSITION");
    if (struct == null) {
      throw new MonitorException("SHARE_POSITION structure not found");
    }

    // Each filter starts from transientVar and falls back to properties.
    String filsubfilter4 =  (String) transientVar.get("subfilter4");
    if (filsubfilter4==null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
    	  filsubfilter4 = (String) prop.get("subfilter4");
      }
    }

    // The sectype filter is later inserted into SQL as given.
    String filsubfilter2 =  (String) transientVar.get("subfilter2");
    if (filsubfilter2==null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
    	  filsubfilter2 = (String) prop.get("subfilter2");
      }
    }

    // The account filter also drives the card gate below.
    String filsubfilter1 =  (String) transientVar.get("subfilter1");
    if (filsubfilter1==null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
    	  filsubfilter1 = (String) prop.get("subfilter1");
      }
    }

    // Account-type filter, compared with RMTCM.acctype.
    String filsubcustacct =  (String) transientVar.get("custacct");
    if (filsubcustacct==null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
    	  filsubcustacct = (String) prop.get("custacct");
      }
    }

    // Customer-type filter, compared with RMTCM.custtype.
    String filsubcusttype =  (String) transientVar.get("custtype");
    if (filsubcusttype==null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
    	  filsubcusttype = (String) prop.get("custtype");
      }
    }

    
    Trace.debug(this,"itemno : " + transientVar.get("itemno"));
    int item_no = 0;
    if (transientVar.get("itemno") != null) {
    	item_no = Integer.parseInt(transientVar.get("itemno").toString());
    }
    ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
    Trace.debug(this, item_no +"=expression : " + exp);
    // When the expression has a filter map, all five filters come from it, nulls included.
    if (exp!=null){
    	Map map = exp.getFilter("SHARE_POSITION");
    	Trace.debug(this, "filter : " + map);
    	// Replaces all five filters at once.
    	if (map!=null){
    		filsubfilter4 = (String)map.get("subfilter4");
    		filsubfilter2 = (String)map.get("subfilter2");
    		filsubfilter1 = (String)map.get("subfilter1");
    		filsubcustacct = (String)map.get("custacct");
    		filsubcusttype = (String)map.get("custtype");
    	}
    	item_no = exp.getItem();
    }
    
    // retrieve filter
    if (filsubfilter4==null ||filsubfilter2==null || filsubfilter1==null || filsubcustacct==null ||  filsubcusttype==null){
    	// Read only when at least one filter is missing. Its columns fill only the missing
    	// filters, so values from the layers above are kept.
    	ResultSet rs = riskutil.getFilter("SHARE_POSITION",item_no,getConnection());
    	// next() is called only on a non-null result set; when no row exists every filter keeps
    	// its value.
    	if (rs!=null && rs.next()){
    			if (filsubfilter4==null) 
    				filsubfilter4 = rs.getString("subfilter4");
	    		if (filsubfilter2==null) 
	    			filsubfilter2 = rs.getString("subfilter2");
	    		if (filsubfilter1==null) 
	    			filsubfilter1 = rs.getString("subfilter1");
	    		if (filsubcustacct==null) 
	    			filsubcustacct = rs.getString("custacct");
	    		if (filsubcusttype==null) 
	    			filsubcusttype = rs.getString("custtype");
    	}
    	// Closes the filter result set after the gap-filling step.
    	close (rs);
    }

    // check account running for one person
    if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card) && filsubfilter1 != null &&  filsubfilter1.indexOf(card) <0) {
        // Refused when the card is not noneacctfilter and the account filter text does not contain
        // it as a substring.
        return null;
      } 

    // The key lists all five filters in order, for example
    // 'SHARE_POSITION(ABC,02,null,null,null)'.
    String commandWithParams = "SHARE_POSITION" + "(" + 
      filsubfilter4 + "," + 
      filsubfilter2 + "," + 
      filsubfilter1 + "," + 
      filsubcustacct + "," +
      filsubcusttype + ")";

    // build statement
    MultipleContent result = new MultipleContent();

    // Switches to 'and' after the first condition, because here no condition is fixed in advance.
    String cond = "where";
    KnSQL knsql = new KnSQL(this);
    // retrieve record
    knsql.clear();
    // Summed volume per symbol under the alias sumavailvol.
    knsql.append("select c.secsymbol,sum(c.actualvolume) as sumavailvol ");
    // With a left join, positions without an RMTCM row stay in when no account-side filter is set;
    // any accountno, acctype or custtype filter drops them, since those columns are null.
    knsql.append("  from RMTCPS as c left join RMTCM as a on a.accountno = c.accountno ");
    // Each of the five filters adds a clause only when non-null, not '*' and not blank.
    if ((filsubfilter4 != null) && (! filsubfilter4.trim().equals("*")) && !"".equals(filsubfilter4.trim())) {
      knsql.append(cond.trim());
      // Filters on localsymbol, while rows are grouped and reported by secsymbol.
      knsql.append(" c.localsymbol in (" + riskutil.fillSingleQuote(filsubfilter4) + ") ");
      cond = "and";
    }

    // Sectype list clause.
    if ((filsubfilter2 != null) && (! filsubfilter2.trim().equals("*")) && !"".equals(filsubfilter2.trim())) {
      knsql.append(cond.trim());
      // Inserted trimmed but without fillSingleQuote.
      knsql.append(" c.sectype in (" + filsubfilter2.trim() + ") ");
      cond = "and";
    }

    // Account list, matched on the RMTCM side of the join.
    if ((filsubfilter1 != null) && (! filsubfilter1.trim().equals("*")) && !"".equals(filsubfilter1.trim())) {
      knsql.append(cond.trim());
      knsql.append(" a.accountno in (" + riskutil.fillSingleQuote(filsubfilter1) + ") ");
      cond = "and";
    }

    // Account-type list, matched on RMTCM.acctype.
    if ((filsubcustacct != null) && (! filsubcustacct.trim().equals("*")) && !"".equals(filsubcustacct.trim())) {
      knsql.append(cond.trim());
      knsql.append(" a.acctype in (" + riskutil.fillSingleQuote(filsubcustacct) + ") ");
      cond = "and";
    }

    // Customer-type list, matched on RMTCM.custtype.
    if ((filsubcusttype != null) && (! filsubcusttype.trim().equals("*")) && !"".equals(filsubcusttype.trim())) {
      knsql.append(cond.trim());
      knsql.append(" a.custtype in (" + riskutil.fillSingleQuote(filsubcusttype) + ") ");
      cond = "and";
    }

    // One row per symbol.
    knsql.append("group by secsymbol ");

    BigDecimal sharepos;
    String sector;
    ResultSet rs = knsql.executeQuery(getConnection());
    if (rs != null) {
      while (rs.next()) {
    	// Parsed from the sum's text form.
    	sharepos = butil.parseBigDecimal(rs.getString("sumavailvol"));
        sector = rs.getString("secsymbol");
        if ((sector != null) && (sharepos != null)) {
        	result.addElement(new ShareContent(sector, sharepos));
        }
      }
      close(rs);
      // A reference is added only when the result is non-empty.
      if (person != null && !result.isEmpty()) {
        ReferenceInterface ref = person.addReference("SHARE_POSITION", new Reference(new Long(System.nanoTime()), item_no + "",  result));
        if (!isAlwaysEvaluated()) {
           person.addAccordingReference(commandWithParams, ref);
        }
      }
    }

    // The according value is set only when the result is non-empty.
    if (!isAlwaysEvaluated() && (person != null && !result.isEmpty())) {
      person.setAccordingTo(commandWithParams, result);
    }

    com.fs.bean.misc.Trace.info(this, item_no + "=" + "SHARE_POSITION" + " Filter [" +
                                       "localsymbol=" + filsubfilter4 + "," +
                                       "sectype=" + filsubfilter2 + "," +
                                       "accountno=" + filsubfilter1 + "," +
                                       "acctype=" + filsubcustacct + "," +
                                       "custtype=" + filsubcusttype + "]" + 
                   			" exp:" + exp + ",@person=" + person
                   			+ ", result=" + result);

    // Returns the container, possibly empty.
    return result;
  }

/**
 * Monitor functions that total share override amounts, buy credit, cash
 * balance and collateral for a card, and record the results on the person.
 */
    /**
     * SHAREOVRPCTCAP: Sum Share Override Percentage Using Capital
     *
     * Returns the sum of the adjusted percentage of capital over the selected shares
     *
     * @example: SHAREOVRPCTCAP(0.5) > 1000000
     *
     * @param args parameters
     * @param transientVar repository
     * @return the summation of the adjusted percentage of capital
     * @throws Exception exception
     */
    public BigDecimal SHAREOVRPCTCAP(Map args, Map transientVar) throws Exception {
        // Sums capital times AdjustPCT / 100 over RM_STOCK_CAP rows, optionally limited to a
        // share-code list.
        String command = "SHAREOVRPCTCAP";
        String card = (String) transientVar.get("card");
        // The person must be an AlertPerson; any other PersonalInterface type fails the cast with
        // ClassCastException.
        AlertPerson person = (AlertPerson) transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
            throw new MonitorException("Card id not specified");
        }

        // Unlike most methods, the structure is used: it binds the AdjustPCT argument below.
        Structure struct = StructureManager.get("SHAREOVRPCTCAP");
        if (struct == null) {
            throw new MonitorException("SHAREOVRPCTCAP structure not found");
        }
        // Never assigned later.
        BigDecimal result = null;
        // Receives the AdjustPCT value when the structure unifies args against it.
        Variable adjpct = new Variable("AdjustPCT");
        // Compose parameters
        String params = adjpct.toString();
        // main() supplies this argument in its args map under the key AdjustPCT.
        struct.unify(args, new Variable[] { adjpct });
        // A missing AdjustPCT stops the call with MonitorException.
        if (adjpct.getObject() == null)
            throw new MonitorException(
                    new StringBuilder("SHAREOVRPCTCAP(").append(params).append(") null error, parameter name could not be found").toString());
        // Compose command with parameters
        String commandWithParams = new StringBuilder("SHAREOVRPCTCAP(")
                .append(adjpct.toString()).append(")").toString();

        // Refused cards, compared ignoring case, get null after the argument is checked but before
        // filters are read.
        if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card))
            return null;

        // The share-code filter starts from transientVar, then properties.
        String sharecode = (String) transientVar.get("subfilter4");

        Trace.debug(this, new StringBuilder("itemno : ").append(transientVar.get("itemno")).toString());
        int itemno = 0;
        if(transientVar.get("itemno") != null) {
        	itemno = Integer.parseInt(transientVar.get("itemno").toString());
        }
        if (sharecode == null) {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null) {
                sharecode = (String) prop.get("subfilter4");
            }
        }
        // filter values from the expression override the earlier ones
        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        Trace.debug(this, new StringBuilder(String.valueOf(itemno)).append(" expression ").append(exp).toString());
        // The expression's map sets the code filter when present, and the expression's item number
        // replaces the parsed one.
        if (exp != null) {
        	Map map = exp.getFilter("SHAREOVRPCTCAP");
	        if (map != null) {
	            sharecode = (String) map.get("subfilter4");
	        }
	        itemno = exp.getItem();
        }

        // The stored filter row is consulted only when no code filter is set yet.
        if (sharecode == null) {
            ResultSet rs = riskutil.getFilter("SHAREOVRPCTCAP", itemno, getConnection());
            if (rs != null) {
                if (rs.next()) {
                    sharecode = rs.getString("subfilter4");
                }
                close(rs);
            }
        }
        // The bound argument's text must parse as a decimal, or the BigDecimal constructor throws
        // NumberFormatException.
        BigDecimal _adjpct = new BigDecimal(adjpct.toString());
        BigDecimal shareovr = new BigDecimal(0);
        BigDecimal sumshareovr = new BigDecimal(0);
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        // percap is selected but not read; only capital enters the sum.
        knsql.append("select capital,percap ");
        knsql.append("  from RM_STOCK_CAP ");

        // Without a code filter every row of RM_STOCK_CAP contributes.
        if (sharecode != null && !sharecode.trim().equals("*") && !"".equals(sharecode.trim())) {
            knsql.append(new StringBuilder(" where sharecode in (").append(riskutil.fillSingleQuote(sharecode)).append(") ").toString());
        }

        ResultSet rs = knsql.executeQuery(getConnection());
        if (rs != null) {
            // Sums over every row. For example, AdjustPCT 0.5 with capitals 1,000,000 and
            // 2,000,000 gives 5,000 + 10,000 = 15,000.
            while (rs.next()) {
                BigDecimal capital = butil.parseBigDecimal(rs.getString("capital"));
                // Divides before multiplying: 0.5 / 100 = 0.005, then 0.005 × 1,000,000 = 5,000.
                shareovr = _adjpct.divide(HUNDRED).multiply(capital);
                // Running total across rows.
                sumshareovr = sumshareovr.add(shareovr);
            }
            close(rs);
            // A reference is added only when a code filter was resolved and a person exists.
            if (sharecode != null && person != null) {
                ReferenceInterface ref = person.addReference(  //
                        "SHAREOVRPCTCAP", //
                        new Reference(new Long(System.nanoTime()) //
                                , new StringBuilder(String.valueOf(itemno)).toString() //
                                , sumshareovr //
                ));
                if (!isAlwaysEvaluated()) {
                    person.addAccordingReference(commandWithParams, ref);
                }
            }
        }
        // The according value is stored even without a reference or a result set; this method
        // writes no info log.
        if (!isAlwaysEvaluated() && person != null) {
            person.setAccordingTo(commandWithParams, sumshareovr);
        }
        // Returns the total, or 0 when no rows matched.
        return sumshareovr;
    }

    /**
     * SUM_BUYTOTALCREDIT: SUM BUY TOTAL CREDIT
     *
     * Returns the total credit sum
     *
     * @example: SUM_BUYTOTALCREDIT > 1000000
     *
     * @param args parameters
     * @param transientVar repository
     * @return the total credit sum
     * @throws Exception exception
     */
    @SuppressWarnings("rawtypes")
    public BigDecimal SUM_BUYTOTALCREDIT(Map args //
            , Map transientVar) throws Exception {

        // Sums buycredit over RMTCM, optionally filtered by account list, customer type, account
        // type, trader (mktid) and customer code. Returns null when the account filter excludes
        // the card.
        String command = "SUM_BUYTOTALCREDIT";
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
            throw new MonitorException("Card id not specified");
        }
        Structure struct = StructureManager.get("SUM_BUYTOTALCREDIT");
        if (struct == null) {
            throw new MonitorException("SUM_BUYTOTALCREDIT structure not found");
        }
        // Compose command with parameters
        String commandWithParams = "SUM_BUYTOTALCREDIT()";

        // Each of the five filters starts from transientVar and falls back to properties when
        // null.
        String accountno = (String) transientVar.get("subfilter1");
        if (accountno == null) {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null) {
                accountno = (String) prop.get("subfilter1");
            }
        }
        String custtype = (String) transientVar.get("custtype");
        if (custtype == null) {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null) {
                custtype = (String) prop.get("custtype");
            }
        }
        String custacct = (String) transientVar.get("custacct");
        if (custacct == null) {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null) {
                custacct = (String) prop.get("custacct");
            }
        }
        // mktid is matched against the traderid column below.
        String mktid = (String) transientVar.get("mktid");
        if (mktid == null) {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null) {
                mktid = (String) prop.get("mktid");
            }
        }
        // Customer-code filter, the fifth layer.
        String custcode = (String) transientVar.get("custcode");
        if (custcode == null) {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null) {
                custcode = (String) prop.get("custcode");
            }
        }

        Trace.debug(this, new StringBuilder("itemno : ").append(transientVar.get("itemno")).toString());
        int itemno = 0;
        if(transientVar.get("itemno") != null) {
        	itemno = Integer.parseInt(transientVar.get("itemno").toString());
        }
        // filter values from the expression override the earlier ones
        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        Trace.debug(this, new StringBuilder(String.valueOf(itemno)).append("=expression : ").append(exp).toString());
        // When the expression has a filter map, all five filters come from it.
        if (exp != null) {
	        Map map = exp.getFilter("SUM_BUYTOTALCREDIT");
	        Trace.debug(this, new StringBuilder("filter : ").append(map).toString());
	        if (map != null) {
	            accountno = (String) map.get("subfilter1");
	            custtype = (String) map.get("custtype");
	            custacct = (String) map.get("custacct");
	            mktid = (String) map.get("mktid");
	            custcode = (String) map.get("custcode");
	        }
	        itemno = exp.getItem();
        }
        // An existing filter row replaces all five filters, nulls included.
        ResultSet rs2 = riskutil.getFilter("SUM_BUYTOTALCREDIT", itemno, getConnection());
        if (rs2 != null) {
            if (rs2.next()) {
                accountno = rs2.getString("subfilter1");
                custtype = rs2.getString("custtype");
                custacct = rs2.getString("custacct");
                mktid = rs2.getString("mktid");
                custcode = rs2.getString("custcode");
            }
            close(rs2);
        }
        // Refused when the card is not noneacctfilter, an account filter is set, and that filter
        // does not contain the card.
        if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card) && accountno != null && accountno.indexOf(card) < 0)
            return null;

        // The first condition follows 'where'; later ones follow 'and'.
        String cond = "where";
        BigDecimal sumbuytotcredit = new BigDecimal(0);
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        // No trailing space after the alias, but the next fragment begins with spaces, so the SQL
        // stays well formed.
        knsql.append("select sum(buycredit) sumbuycredit");
        knsql.append("  from RMTCM ");
        // Each filter adds a clause only when non-null, not '*' and not blank.
        if (accountno != null && !accountno.trim().equals("*") && !"".equals(accountno.trim())) {
            knsql.append(cond.trim());
            knsql.append(new StringBuilder(" accountno in (").append(riskutil.fillSingleQuote(accountno)).append(") ").toString());
            cond = "and";
        }
        if (custtype != null && !custtype.trim().equals("*") && !"".equals(custtype.trim())) {
            knsql.append(cond.trim());
            knsql.append(new StringBuilder(" custtype in (").append(riskutil.fillSingleQuote(custtype)).append(") ").toString());
            cond = "and";
        }
        if (custacct != null && !custacct.trim().equals("*") && !"".equals(custacct.trim())) {
            knsql.append(cond.trim());
            knsql.append(new StringBuilder(" acctype in (").append(riskutil.fillSingleQuote(custacct)).append(") ").toString());
            cond = "and";
        }
        // The market id filter is applied to trader ids.
        if (mktid != null && !mktid.trim().equals("*") && !"".equals(mktid.trim())) {
            knsql.append(cond.trim());
            // Compares mktid with the traderid column.
            knsql.append(new StringBuilder(" traderid in (").append(riskutil.fillSingleQuote(mktid)).append(") ").toString());
            cond = "and";
        }
        // Last clause, so cond is not advanced.
        if (custcode != null && !custcode.trim().equals("*") && !"".equals(custcode.trim())) {
            knsql.append(cond.trim());
            knsql.append(new StringBuilder(" custcode in (").append(riskutil.fillSingleQuote(custcode)).append(") ").toString());
        }
        // Runs on the main connection.
        ResultSet rs = knsql.executeQuery(getConnection());
        if (rs != null) {
            if (rs.next()) {
                // Parsed from the sum's text. For example, credits of 500,000 and 250,000 give
                // 750,000.
                sumbuytotcredit = butil.parseBigDecimal(rs.getString("sumbuycredit"));
                if (person != null) {
                    ReferenceInterface ref = person.addReference(  //
                            "SUM_BUYTOTALCREDIT", //
                            new Reference(new Long(System.nanoTime()) //
                                    , new StringBuilder(String.valueOf(itemno)).toString() //
                                    , sumbuytotcredit //
                    ));
                    if (!isAlwaysEvaluated()) {
                        person.addAccordingReference(commandWithParams, ref);
                    }
                }
            }
            close(rs);
        }
        // Stored whenever evaluation is not forced.
        if (!isAlwaysEvaluated() && person != null) {
            person.setAccordingTo(commandWithParams, sumbuytotcredit);
        }

        Trace.info(this, new StringBuilder(String.valueOf(itemno))
        		.append("=").append("SUM_BUYTOTALCREDIT")
        		.append(" Filter [")
        		.append("accountno=").append(accountno)
        		.append(",custtype=").append(custtype)
        		.append(",custacct=").append(custacct)
        		.append(",mktid=").append(mktid)
        		.append(",custcode=").append(custcode)
        		.append("] exp:").append(exp)
        		.append(",@person=").append(person)
        		.append(", result=").append(sumbuytotcredit).toString());
        
        // Returns the sum, or 0 when no result set came back.
        return sumbuytotcredit;
    }

    /**
     * SUM_CASHBALANCE: SUM CASH BALANCE
     *
     * Returns the total cash balance
     *
     * @example: SUM_CASHBALANCE > 1000000
     *
     * @param args parameters
     * @param transientVar repository
     * @return the total cash balance
     * @throws Exception exception
     */
    @SuppressWarnings("rawtypes")
    public BigDecimal SUM_CASHBALANCE(Map args //
            , Map transientVar) throws Exception {

        // Sums cash_balance over RMTCCB, optionally by account list and customer type. Returns
        // null when the account filter excludes the card.
        String command = "SUM_CASHBALANCE";
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
            throw new MonitorException("Card id not specified");
        }
        Structure struct = StructureManager.get("SUM_CASHBALANCE");
        if (struct == null) {
            throw new MonitorException("SUM_CASHBALANCE structure not found");
        }
        // Compose command with parameters
        String commandWithParams = "SUM_CASHBALANCE()";

        // Both filters start from transientVar and fall back to properties.
        String accountno = (String) transientVar.get("subfilter1");
        if (accountno == null) {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null) {
                accountno = (String) prop.get("subfilter1");
            }
        }
        String custtype = (String) transientVar.get("custtype");
        if (custtype == null) {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null) {
                custtype = (String) prop.get("custtype");
            }
        }

        Trace.debug(this, new StringBuilder("itemno : ").append(transientVar.get("itemno")).toString());
        int itemno = 0;
        if(transientVar.get("itemno") != null) {
        	itemno = Integer.parseInt(transientVar.get("itemno").toString());
        }
        // filter values from the expression override the earlier ones
        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        Trace.debug(this, new StringBuilder(String.valueOf(itemno)).append("=expression : ").append(exp).toString());
        // The expression's map sets both filters when present.
        if (exp != null) {
	        Map map = exp.getFilter("SUM_CASHBALANCE");
	        Trace.debug(this, new StringBuilder("filter : ").append(map).toString());
	        if (map != null) {
	            accountno = (String) map.get("subfilter1");
	            custtype = (String) map.get("custtype");
	        }
	        itemno = exp.getItem();
        }
        // An existing filter row overrides both filters.
        ResultSet rs2 = riskutil.getFilter("SUM_CASHBALANCE", itemno, getConnection());
        if (rs2 != null) {
            if (rs2.next()) {
                accountno = rs2.getString("subfilter1");
                custtype = rs2.getString("custtype");
            }
            close(rs2);
        }
        // Refused only when an account filter is set that does not contain the card; with a null
        // account filter every card passes.
        if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card) && accountno != null && accountno.indexOf(card) < 0)
            return null;

        // 'where' precedes the first condition, then 'and'.
        String cond = "where";
        BigDecimal sumcashbal = new BigDecimal(0);
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        // Sums cash balances.
        knsql.append("select sum(cash_balance) sumcashbal");
        knsql.append("  from RMTCCB ");
        if (accountno != null && !accountno.trim().equals("*") && !"".equals(accountno.trim())) {
            knsql.append(cond.trim());
            knsql.append(new StringBuilder(" accountno in (").append(riskutil.fillSingleQuote(accountno)).append(") ").toString());
            cond = "and";
        }
        // Second and last clause.
        if (custtype != null && !custtype.trim().equals("*") && !"".equals(custtype.trim())) {
            knsql.append(cond.trim());
            knsql.append(new StringBuilder(" custtype in (").append(riskutil.fillSingleQuote(custtype)).append(") ").toString());
        }
        // Runs on the main connection.
        ResultSet rs = knsql.executeQuery(getConnection());
        if (rs != null) {
            if (rs.next()) {
                // For example, balances of 1,200 and -200 sum to 1,000.
                sumcashbal = butil.parseBigDecimal(rs.getString("sumcashbal"));
                if (person != null) {
                    ReferenceInterface ref = person.addReference(  //
                            "SUM_CASHBALANCE", //
                            new Reference(new Long(System.nanoTime()) //
                                    , new StringBuilder(String.valueOf(itemno)).toString() //
                                    , sumcashbal //
                    ));
                    if (!isAlwaysEvaluated()) {
                        person.addAccordingReference(commandWithParams, ref);
                    }
                }
            }
            close(rs);
        }
        // Stored whenever evaluation is not forced.
        if (!isAlwaysEvaluated() && person != null) {
            person.setAccordingTo(commandWithParams, sumcashbal);
        }

        Trace.info(this, new StringBuilder(String.valueOf(itemno))
        		.append("=").append("SUM_CASHBALANCE")
        		.append(" Filter [")
        		.append("accountno=").append(accountno)
        		.append(",custtype=").append(custtype)
        		.append("] exp:").append(exp)
        		.append(",@person=").append(person)
        		.append(", result=").append(sumcashbal).toString());

        // Returns the sum, or 0.
        return sumcashbal;
    }

    /**
     * SUM_COLLATERAL: SUM COLLATERAL
     *
     * Returns the total collateral amount
     *
     * @example: SUM_COLLATERAL > 1000000
     *
     * @param args parameters
     * @param transientVar repository
     * @return the total collateral amount
     * @throws Exception exception
     */
    @SuppressWarnings("rawtypes")
    public BigDecimal SUM_COLLATERAL(Map args //
            , Map transientVar) throws Exception {

        // Sums collat over RMTCCB, optionally by account list and customer type. Unlike
        // SUM_CASHBALANCE, getFilter only fills filters that are still null.
        String command = "SUM_COLLATERAL";
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
            throw new MonitorException("Card id not specified");
        }
        Structure struct = StructureManager.get("SUM_COLLATERAL");
        if (struct == null) {
            throw new MonitorException("SUM_COLLATERAL structure not found");
        }
        // Compose command with parameters
        String commandWithParams = "SUM_COLLATERAL()";

        // Both filters start from transientVar and fall back to properties.
        String accountno = (String) transientVar.get("subfilter1");
        if (accountno == null) {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null) {
                accountno = (String) prop.get("subfilter1");
            }
        }
        String custtype = (String) transientVar.get("custtype");
        if (custtype == null) {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null) {
                custtype = (String) prop.get("custtype");
            }
        }

        Trace.debug(this, new StringBuilder("itemno : ").append(transientVar.get("itemno")).toString());
        int itemno = 0;
        if(transientVar.get("itemno") != null) {
        	itemno = Integer.parseInt(transientVar.get("itemno").toString());
        }
        // filter values from the expression override the earlier ones
        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        Trace.debug(this, new StringBuilder(String.valueOf(itemno)).append("=expression : ").append(exp).toString());
        // The expression's map sets both filters when present.
        if (exp != null) {
	        Map map = exp.getFilter("SUM_COLLATERAL");
	        Trace.debug(this, new StringBuilder("filter : ").append(map).toString());
	        if (map != null) {
	            accountno = (String) map.get("subfilter1");
	            custtype = (String) map.get("custtype");
	        }
	        itemno = exp.getItem();
        }

        // Read only when a filter is missing, and each column fills only its own missing filter;
        // for example, an account list from the expression survives a row with a different
        // subfilter1.
        if (accountno == null || custtype == null) {
            ResultSet rs = riskutil.getFilter("SUM_COLLATERAL", itemno, getConnection());
            if (rs != null) {
                if (rs.next()) {
                    if (accountno == null) {
                        accountno = rs.getString("subfilter1");
                    }
                    if (custtype == null) {
                        custtype = rs.getString("custtype");
                    }
                }
                close(rs);
            }
        }
        // Same gate as SUM_CASHBALANCE, applied to the filters after gaps are filled.
        if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card) && accountno != null && accountno.indexOf(card) < 0)
            return null;

        String cond = "where";
        BigDecimal sumcollat = new BigDecimal(0);
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        // Sums the collat column.
        knsql.append("select sum(collat) sumcollat");
        knsql.append("  from RMTCCB ");
        // Each filter adds a clause only when non-null, not '*' and not blank.
        if (accountno != null && !accountno.trim().equals("*") && !"".equals(accountno.trim())) {
            knsql.append(cond.trim());
            knsql.append(new StringBuilder(" accountno in (").append(riskutil.fillSingleQuote(accountno)).append(") ").toString());
            cond = "and";
        }
        if (custtype != null && !custtype.trim().equals("*") && !"".equals(custtype.trim())) {
            knsql.append(cond.trim());
            knsql.append(new StringBuilder(" custtype in (").append(riskutil.fillSingleQuote(custtype)).append(") ").toString());
        }
        // Runs on the main connection.
        ResultSet rs = knsql.executeQuery(getConnection());
        if (rs != null) {
            if (rs.next()) {
                // Parsed from the sum's text.
                sumcollat = butil.parseBigDecimal(rs.getString("sumcollat"));
                if (person != null) {
                    ReferenceInterface ref = person.addReference(  //
                            "SUM_COLLATERAL", //
                            new Reference(new Long(System.nanoTime()) //
                                    , new StringBuilder(String.valueOf(itemno)).toString() //
                                    , sumcollat //
                    ));
                    if (!isAlwaysEvaluated()) {
                        person.addAccordingReference(commandWithParams, ref);
                    }
                }
            }
            close(rs);
        }
        // Stored whenever evaluation is not forced.
        if (!isAlwaysEvaluated() && person != null) {
            person.setAccordingTo(commandWithParams, sumcollat);
        }

        Trace.info(this, new StringBuilder(String.valueOf(itemno))
        		.append("=").append("SUM_COLLATERAL")
        		.append(" Filter [")
        		.append("accountno=").append(accountno)
        		.append(",custtype=").append(custtype)
        		.append("] exp:").append(exp)
        		.append(",@person=").append(person)
        		.append(", result=").append(sumcollat).toString());
        
        // Returns the sum, or 0.
        return sumcollat;
    }    

	
	
	
	/**
	 * Sums creditlimit over RMTCM with the same five optional filters as SUM_BUYTOTALCREDIT.
	 * Returns null when the account filter excludes the card.
	 */
	public BigDecimal SUM_CREDITLIMIT(Map args, Map transientVar) throws Exception
	{
		String command="SUM_CREDITLIMIT";		
		String card = (String) transientVar.get("card");		
		PersonalInterface person = (PersonalInterface) transientVar.get("person");		
		if(person != null) card = person.getIdentity();		
		if(card == null) throw new MonitorException("Card id not specified");		

		//---------------------------------------------------------------------
		//Retrieve structure.
		//---------------------------------------------------------------------		
		Structure struct = StructureManager.get("SUM_CREDITLIMIT");		
		if(struct == null) throw new MonitorException("SUM_CREDITLIMIT structure not found");
		// Fixed key shared by every item number.
		String commandWithParams = "SUM_CREDITLIMIT()";
	   
		
		//---------------------------------------------------------------------
		//Retrieve each filter from transientVar,properties and expression.
		//attribute from expression by item will overwrite transientVar, properties.
		//---------------------------------------------------------------------
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				accountno = (String) prop.get("subfilter1");			
			}		
		}
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				custtype = (String) prop.get("custtype");			
			}		
		}
		String custacct = (String) transientVar.get("custacct");
		if(custacct == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				custacct = (String) prop.get("custacct");			
			}		
		}
		String mktid = (String) transientVar.get("mktid");
		if(mktid == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				mktid = (String) prop.get("mktid");			
			}		
		}
		String custcode = (String) transientVar.get("custcode");
		if(custcode == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				custcode = (String) prop.get("custcode");			
			}		
		}

		Trace.debug(this,"itemno : "+transientVar.get("itemno"));				
		int itemno=0;
		if(transientVar.get("itemno")!=null){
			itemno = Integer.parseInt((transientVar.get("itemno")).toString()); 
		}
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno+"=expression : "+exp);				
		if(exp != null){		
			Map map = exp.getFilter("SUM_CREDITLIMIT");
			Trace.debug(this,"filter : "+map);				
			if(map != null){		
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");		
				custacct = (String) map.get("custacct");		
				mktid = (String) map.get("mktid");		
				custcode = (String) map.get("custcode");		
			}
			itemno = exp.getItem();
		}
		// After the expression, an existing filter row still replaces all five filters, nulls
		// included.
		ResultSet rs2 = riskutil.getFilter("SUM_CREDITLIMIT", itemno, getConnection());
		if(rs2 != null){		
			if(rs2.next()){
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");		
				custacct = rs2.getString("custacct");		
				mktid = rs2.getString("mktid");		
				custcode = rs2.getString("custcode");		
			}
			close(rs2);
		}
		
		//---------------------------------------------------------------------
		//verify None accountno Filter validation
		//---------------------------------------------------------------------
		if(noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card))
		{
			// Only a set account filter that lacks the card refuses it. For example, filter
			// '3001,3002' with card '3002' passes; with a null filter every card passes.
			if(accountno != null && accountno.indexOf(card) < 0){
				return null;
			}
		}

		//---------------------------------------------------------------------
		//Retrieve data from table, convert it to BigDecimal.
		//---------------------------------------------------------------------
		String cond="where";
		// Zero unless a row is read.
		BigDecimal sumcreditlimit = new BigDecimal(0);		
		KnSQL knsql = new KnSQL(this);
		
		knsql.clear();		
		
		// Sums credit limits across the filtered accounts.
		knsql.append("select sum(creditlimit) sumcreditlimit");		
		
		knsql.append("  from RMTCM "); 	
		
		//---------------------------------------------------------------------
		//append accountno filter sql command
		//---------------------------------------------------------------------
		if(accountno!=null && !accountno.trim().equals("*") && !"".equals(accountno.trim())){
			knsql.append(cond.trim());		
			knsql.append(" accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
			cond="and";
		}

		//---------------------------------------------------------------------
		//append custtype filter sql command
		//---------------------------------------------------------------------
		if(custtype!=null && !custtype.trim().equals("*") && !"".equals(custtype.trim())){
			knsql.append(cond.trim());		
			knsql.append(" custtype in ("+riskutil.fillSingleQuote(custtype)+") ");
			cond="and";
		}

		//---------------------------------------------------------------------
		//append custacct filter sql command
		//---------------------------------------------------------------------
		if(custacct!=null && !custacct.trim().equals("*") && !"".equals(custacct.trim())){
			knsql.append(cond.trim());		
			// Account-type values are compared with the acctype column.
			knsql.append(" acctype in ("+riskutil.fillSingleQuote(custacct)+") ");
			cond="and";
		}
		//---------------------------------------------------------------------
		//append mktid filter sql command
		//---------------------------------------------------------------------
		if(mktid!=null && !mktid.trim().equals("*") && !"".equals(mktid.trim())){
			knsql.append(cond.trim());		
			// mktid is compared with the traderid column.
			knsql.append(" traderid in ("+riskutil.fillSingleQuote(mktid)+") ");
			cond="and";
		}
		//---------------------------------------------------------------------
		//append custcode filter sql command
		//---------------------------------------------------------------------
		if(custcode!=null && !custcode.trim().equals("*") && !"".equals(custcode.trim())){
			knsql.append(cond.trim());		
			// Last possible clause, so cond is not advanced.
			knsql.append(" custcode in ("+riskutil.fillSingleQuote(custcode)+") ");
		}
		//---------------------------------------------------------------------
		//execute sql command.
		//---------------------------------------------------------------------
		ResultSet rs = knsql.executeQuery(this.getConnection());				
		if(rs != null)
		{		
			// For example, limits of 1,000,000 and 500,000 give 1,500,000.
			if(rs.next()) 
			{
				//------------------------------------------------------------------------------------
				//parse from String to BigDecimal.
				//------------------------------------------------------------------------------------
				sumcreditlimit  = butil.parseBigDecimal(rs.getString("sumcreditlimit"));				
				
				//-------------------------------------------------------------------------------------
				//Verify person not null for evaluate.
				//-------------------------------------------------------------------------------------
				if(person != null)
				{
					//---------------------------------------------------------------------------------
					//Add reference with the structure name as a key and keep it in the
					//PersonalInterface object.
					//---------------------------------------------------------------------------------
					ReferenceInterface ref = person.addReference("SUM_CREDITLIMIT", new Reference(new Long(System.nanoTime()),itemno+"",sumcreditlimit));
					
					//---------------------------------------------------------------------------------
					//Keep the reference for the accordingTo command when not always evaluated.
					//---------------------------------------------------------------------------------
					if(!isAlwaysEvaluated())person.addAccordingReference(commandWithParams, ref);
				}
			}
			close(rs);
		}
		
		//-----------------------------------------------------------------------------------------
		//save the result for the accordingTo command when not always evaluated.
		//-----------------------------------------------------------------------------------------			
		if(!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, sumcreditlimit);
		
		//-----------------------------------------------------------------------------------------
		//print out log with all filter for trace.
		//-----------------------------------------------------------------------------------------
		Trace.info(this,itemno+"="+"SUM_CREDITLIMIT"+" Filter ["+"accountno="+accountno+",custtype="+custtype+",custacct="+custacct+",mktid="+mktid+",custcode="+custcode+"] exp:"+exp+",@person="+person+", result="+sumcreditlimit);	
		// Returns the sum, or 0 when no result set came back.
		return sumcreditlimit;
	}


	/**
	 * for get sum_debt
	 * 
	 */
	public BigDecimal SUM_DEBT(Map args, Map transientVar) throws Exception
	{
		// Sums debt over RMTCCB, optionally by account list and customer type. Returns null when
		// the account filter excludes the card.
		String command="SUM_DEBT";		
		String card = (String) transientVar.get("card");		
		PersonalInterface person = (PersonalInterface) transientVar.get("person");		
		if(person != null) card = person.getIdentity();		
		if(card == null) throw new MonitorException("Card id not specified");		

		//---------------------------------------------------------------------
		//Retrieve structure.
		//---------------------------------------------------------------------		
		Structure struct = StructureManager.get("SUM_DEBT");		
		if(struct == null) throw new MonitorException("SUM_DEBT structure not found");
		// Fixed key shared by every item number.
		String commandWithParams = "SUM_DEBT()";
	   
		
		//---------------------------------------------------------------------
		//Retrieve each filter from transientVar,properties and expression.
		//attribute from expression by item will overwrite transientVar, properties.
		//---------------------------------------------------------------------
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				accountno = (String) prop.get("subfilter1");			
			}		
		}
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				custtype = (String) prop.get("custtype");			
			}		
		}

		Trace.debug(this,"itemno : "+transientVar.get("itemno"));				
		int itemno=0;
		if(transientVar.get("itemno")!=null){
			itemno = Integer.parseInt((transientVar.get("itemno")).toString()); 
		}
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno+"=expression : "+exp);				
		if(exp != null){		
			Map map = exp.getFilter("SUM_DEBT");
			Trace.debug(this,"filter : "+map);				
			if(map != null){		
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");		
			}
			itemno = exp.getItem();
		}
		// An existing filter row overrides both filters after the expression.
		ResultSet rs2 = riskutil.getFilter("SUM_DEBT", itemno, getConnection());
		if(rs2 != null){		
			if(rs2.next()){
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");		
			}
			close(rs2);
		}
		
		//---------------------------------------------------------------------
		//verify None accountno Filter validation
		//---------------------------------------------------------------------
		if(noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card))
		{
			// A null account filter lets every card through.
			if(accountno != null && accountno.indexOf(card) < 0){
				return null;
			}
		}

		//---------------------------------------------------------------------
		//Retrieve data from table, convert it to BigDecimal.
		//---------------------------------------------------------------------
		String cond="where";
		// Zero unless a row is read.
		BigDecimal sumdebt = new BigDecimal(0);		
		KnSQL knsql = new KnSQL(this);
		
		knsql.clear();		
		
		// Sums debt across the filtered accounts; BRK_CBLOAN sums the same column only for account
		// type 'B'.
		knsql.append("select sum(debt) sumdebt");		
		
		knsql.append("  from RMTCCB "); 	
		
		//---------------------------------------------------------------------
		//append accountno filter sql command
		//---------------------------------------------------------------------
		if(accountno!=null && !accountno.trim().equals("*") && !"".equals(accountno.trim())){
			knsql.append(cond.trim());		
			knsql.append(" accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
			cond="and";
		}

		//---------------------------------------------------------------------
		//append custtype filter sql command
		//---------------------------------------------------------------------
		if(custtype!=null && !custtype.trim().equals("*") && !"".equals(custtype.trim())){
			knsql.append(cond.trim());		
			// Last clause; cond is not advanced.
			knsql.append(" custtype in ("+riskutil.fillSingleQuote(custtype)+") ");
		}

		//---------------------------------------------------------------------
		//execute sql command.
		//---------------------------------------------------------------------
		ResultSet rs = knsql.executeQuery(this.getConnection());				
		if(rs != null)
		{		
			if(rs.next()) 
			{
				//------------------------------------------------------------------------------------
				//parse from String to BigDecimal.
				//------------------------------------------------------------------------------------
				sumdebt  = butil.parseBigDecimal(rs.getString("sumdebt"));				
				
				//-------------------------------------------------------------------------------------
				//Verify person not null for evaluate.
				//-------------------------------------------------------------------------------------
				if(person != null)
				{
					//---------------------------------------------------------------------------------
					//Add reference with the structure name as a key and keep it in the
					//PersonalInterface object.
					//---------------------------------------------------------------------------------
					ReferenceInterface ref = person.addReference("SUM_DEBT", new Reference(new Long(System.nanoTime()),itemno+"",sumdebt));
					
					//---------------------------------------------------------------------------------
					//Keep the reference for the accordingTo command when not always evaluated.
					//---------------------------------------------------------------------------------
					if(!isAlwaysEvaluated())person.addAccordingReference(commandWithParams, ref);
				}
			}
			// Closes the aggregate result set.
			close(rs);
		}
		
		//-----------------------------------------------------------------------------------------
		//save the result for the accordingTo command when not always evaluated.
		//-----------------------------------------------------------------------------------------			
		if(!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, sumdebt);
		
		//-----------------------------------------------------------------------------------------
		//print out log with all filter for trace.
		//-----------------------------------------------------------------------------------------
		Trace.info(this,itemno+"="+"SUM_DEBT"+" Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person+", result="+sumdebt);	
		// Returns the sum, or 0.
		return sumdebt;
	}
	
	
	/**
	 * for get sum_ee
	 * 
	 */
	public BigDecimal SUM_EE(Map args, Map transientVar) throws Exception
	{
		// Sums EE over RMTCCB, optionally by account list and customer type. Returns null when the
		// account filter excludes the card.
		String command="SUM_EE";		
		String card = (String) transientVar.get("card");		
		PersonalInterface person = (PersonalInterface) transientVar.get("person");		
		if(person != null) card = person.getIdentity();		
		if(card == null) throw new MonitorException("Card id not specified");		

		//---------------------------------------------------------------------
		//Retrieve structure.
		//---------------------------------------------------------------------		
		Structure struct = StructureManager.get("SUM_EE");		
		if(struct == null) throw new MonitorException("SUM_EE structure not found");
		// Fixed key.
		String commandWithParams = "SUM_EE()";
	   
		
		//---------------------------------------------------------------------
		//Retrieve each filter from transientVar,properties and expression.
		//attribute from expression by item will overwrite transientVar, properties.
		//---------------------------------------------------------------------
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				accountno = (String) prop.get("subfilter1");			
			}		
		}
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				custtype = (String) prop.get("custtype");			
			}		
		}

		Trace.debug(this,"itemno : "+transientVar.get("itemno"));				
		int itemno=0;
		if(transientVar.get("itemno")!=null){
			itemno = Integer.parseInt((transientVar.get("itemno")).toString()); 
		}
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno+"=expression : "+exp);				
		if(exp != null){		
			Map map = exp.getFilter("SUM_EE");
			Trace.debug(this,"filter : "+map);				
			if(map != null){		
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");		
			}
			itemno = exp.getItem();
		}
		// An existing filter row overrides both filters.
		ResultSet rs2 = riskutil.getFilter("SUM_EE", itemno, getConnection());
		if(rs2 != null){		
			if(rs2.next()){
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");		
			}
			close(rs2);
		}
		
		//---------------------------------------------------------------------
		//verify None accountno Filter validation
		//---------------------------------------------------------------------
		if(noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card))
		{
			// Substring test, so filter '4001,4002' also admits card '400'.
			if(accountno != null && accountno.indexOf(card) < 0){
				return null;
			}
		}

		//---------------------------------------------------------------------
		//Retrieve data from table, convert it to BigDecimal.
		//---------------------------------------------------------------------
		String cond="where";
		BigDecimal sumee = new BigDecimal(0);		
		KnSQL knsql = new KnSQL(this);
		
		knsql.clear();		
		
		// Sums the EE column.
		knsql.append("select sum(EE) sumee");		
		
		knsql.append("  from RMTCCB "); 	
		
		//---------------------------------------------------------------------
		//append accountno filter sql command
		//---------------------------------------------------------------------
		if(accountno!=null && !accountno.trim().equals("*") && !"".equals(accountno.trim())){
			knsql.append(cond.trim());		
			knsql.append(" accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
			cond="and";
		}

		//---------------------------------------------------------------------
		//append custtype filter sql command
		//---------------------------------------------------------------------
		if(custtype!=null && !custtype.trim().equals("*") && !"".equals(custtype.trim())){
			knsql.append(cond.trim());		
			// Last clause.
			knsql.append(" custtype in ("+riskutil.fillSingleQuote(custtype)+") ");
		}

		//---------------------------------------------------------------------
		//execute sql command.
		//---------------------------------------------------------------------
		ResultSet rs = knsql.executeQuery(this.getConnection());				
		if(rs != null)
		{		
			if(rs.next()) 
			{
				//------------------------------------------------------------------------------------
				//parse from String to BigDecimal.
				//------------------------------------------------------------------------------------
				sumee  = butil.parseBigDecimal(rs.getString("sumee"));				
				
				//-------------------------------------------------------------------------------------
				//Verify person not null for evaluate.
				//-------------------------------------------------------------------------------------
				if(person != null)
				{
					//---------------------------------------------------------------------------------
					//Add reference with the structure name as a key and keep it in the
					//PersonalInterface object.
					//---------------------------------------------------------------------------------
					ReferenceInterface ref = person.addReference("SUM_EE", new Reference(new Long(System.nanoTime()),itemno+"",sumee));
					
					//---------------------------------------------------------------------------------
					//Keep the reference for the accordingTo command when not always evaluated.
					//---------------------------------------------------------------------------------
					if(!isAlwaysEvaluated())person.addAccordingReference(commandWithParams, ref);
				}
			}
			close(rs);
		}
		
		//-----------------------------------------------------------------------------------------
		//save the result for the accordingTo command when not always evaluated.
		//-----------------------------------------------------------------------------------------			
		if(!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, sumee);
		
		//-----------------------------------------------------------------------------------------
		//print out log with all filter for trace.
		//-----------------------------------------------------------------------------------------
		Trace.info(this,itemno+"="+"SUM_EE"+" Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person+", result="+sumee);	
		// Returns the sum, or 0.
		return sumee;
	}
	
	
	/**
	 * for get sum_equity
	 * 
	 */
	public BigDecimal SUM_EQUITY(Map args, Map transientVar) throws Exception
	{
		// Sums equity over RMTCCB, optionally by account list and customer type. Returns null when
		// the account filter excludes the card.
		String command="SUM_EQUITY";		
		String card = (String) transientVar.get("card");		
		PersonalInterface person = (PersonalInterface) transientVar.get("person");		
		if(person != null) card = person.getIdentity();		
		if(card == null) throw new MonitorException("Card id not specified");		

		//---------------------------------------------------------------------
		//Retrieve structure.
		//---------------------------------------------------------------------		
		Structure struct = StructureManager.get("SUM_EQUITY");		
		if(struct == null) throw new MonitorException("SUM_EQUITY structure not found");
		// Fixed key.
		String commandWithParams = "SUM_EQUITY()";
	   
		
		//---------------------------------------------------------------------
		//Retrieve each filter from transientVar,properties and expression.
		//attribute from expression by item will overwrite transientVar, properties.
		//---------------------------------------------------------------------
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				accountno = (String) prop.get("subfilter1");			
			}		
		}
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				custtype = (String) prop.get("custtype");			
			}		
		}

		Trace.debug(this,"itemno : "+transientVar.get("itemno"));				
		int itemno=0;
		if(transientVar.get("itemno")!=null){
			itemno = Integer.parseInt((transientVar.get("itemno")).toString()); 
		}
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno+"=expression : "+exp);				
		if(exp != null){		
			Map map = exp.getFilter("SUM_EQUITY");
			Trace.debug(this,"filter : "+map);				
			if(map != null){		
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");		
			}
			itemno = exp.getItem();
		}
		// An existing filter row overrides both filters.
		ResultSet rs2 = riskutil.getFilter("SUM_EQUITY", itemno, getConnection());
		if(rs2 != null){		
			if(rs2.next()){
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");		
			}
			close(rs2);
		}
		
		//---------------------------------------------------------------------
		//verify None accountno Filter validation
		//---------------------------------------------------------------------
		if(noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card))
		{
			// Refused only for a set account filter that does not contain the card.
			if(accountno != null && accountno.indexOf(card) < 0){
				return null;
			}
		}

		//---------------------------------------------------------------------
		//Retrieve data from table, convert it to BigDecimal.
		//---------------------------------------------------------------------
		String cond="where";
		BigDecimal sumequity = new BigDecimal(0);		
		KnSQL knsql = new KnSQL(this);
		
		knsql.clear();		
		
		// For example, equities of 700 and 300 give 1,000.
		knsql.append("select sum(equity) sumequity");		
		
		knsql.append("  from RMTCCB "); 	
		
		//---------------------------------------------------------------------
		//append accountno filter sql command
		//---------------------------------------------------------------------
		if(accountno!=null && !accountno.trim().equals("*") && !"".equals(accountno.trim())){
			knsql.append(cond.trim());		
			knsql.append(" accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
			cond="and";
		}

		//---------------------------------------------------------------------
		//append custtype filter sql command
		//---------------------------------------------------------------------
		if(custtype!=null && !custtype.trim().equals("*") && !"".equals(custtype.trim())){
			knsql.append(cond.trim());		
			knsql.append(" custtype in ("+riskutil.fillSingleQuote(custtype)+") ");
		}

		//---------------------------------------------------------------------
		//execute sql command.
		//---------------------------------------------------------------------
		ResultSet rs = knsql.executeQuery(this.getConnection());				
		if(rs != null)
		{		
			if(rs.next()) 
			{
				//------------------------------------------------------------------------------------
				//parse from String to BigDecimal.
				//------------------------------------------------------------------------------------
				sumequity  = butil.parseBigDecimal(rs.getString("sumequity"));				
				
				//-------------------------------------------------------------------------------------
				//Verify person not null for evaluate.
				//-------------------------------------------------------------------------------------
				if(person != null)
				{
					//---------------------------------------------------------------------------------
					//Add reference with the structure name as a key and keep it in the
					//PersonalInterface object.
					//---------------------------------------------------------------------------------
					ReferenceInterface ref = person.addReference("SUM_EQUITY", new Reference(new Long(System.nanoTime()),itemno+"",sumequity));
					
					//---------------------------------------------------------------------------------
					//Keep the reference for the accordingTo command when not always evaluated.
					//---------------------------------------------------------------------------------
					if(!isAlwaysEvaluated())person.addAccordingReference(commandWithParams, ref);
				}
			}
			close(rs);
		}
		
		//-----------------------------------------------------------------------------------------
		//save the result for the accordingTo command when not always evaluated.
		//-----------------------------------------------------------------------------------------			
		if(!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, sumequity);
		
		//-----------------------------------------------------------------------------------------
		//print out log with all filter for trace.
		//-----------------------------------------------------------------------------------------
		Trace.info(this,itemno+"="+"SUM_EQUITY"+" Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person+", result="+sumequity);	
		// Returns the sum, or 0.
		return sumequity;
	}
	
	

	/**
	 * Sums liability over RMTCCB, optionally by account list and customer type. Returns null when
	 * the account filter excludes the card.
	 */
	public BigDecimal SUM_LIABILITY(Map args, Map transientVar) throws Exception 
	{
		
		
		String command = "SUM_LIABILITY";
		
		
		String card = (String) transientVar.get("card");
		
		/*** person, when given, overrides the card ***/
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null)
			card = person.getIdentity();
		
		if (card == null)
			throw new MonitorException("Card id not specified");
		
		Structure struct = StructureManager.get(command);
		
		if (struct == null)
			throw new MonitorException(command + " structure not found" );
		
		
		// Built from the command name, giving 'SUM_LIABILITY()'.
		String commandWithParams = command+"()";
		
		// Both filters start from transientVar and fall back to properties.
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				accountno = (String) prop.get("subfilter1");
		}
		
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				custtype = (String) prop.get("custtype");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		
		int itemno = 0;
		
		if(transientVar.get("itemno")!=null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		// The expression's map sets both filters when present.
		if(exp != null){
			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			if(map != null){
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");
			}
			itemno = exp.getItem();
		}
		
		
		// An existing filter row overrides both filters.
		ResultSet rs2 = riskutil.getFilter(command, itemno, this.getConnection());
		if (rs2 != null) 
		{
			if (rs2.next())
		    {
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");
		    }
			this.close(rs2); 
		}
		
		 // Refused when an account filter is set that does not contain the card.
		 if(noneacctfilter!=null && !noneacctfilter.equalsIgnoreCase(card) 
				 && accountno!=null && accountno.indexOf(card)<0)
		 {
			 return null;
		 }
		
		// Becomes 'and' after the first clause.
		String cond = "where"; // where or and
		
		BigDecimal sumliability = new BigDecimal(0);
		
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		// Sums liability.
		knsql.append("select sum(liability) sumliability");
		knsql.append("  from RMTCCB ");
		
		// Each filter adds a clause only when non-null, not '*' and not blank.
		if (accountno != null && !accountno.trim().equals("*")
				&& !"".equals(accountno.trim())) {
			knsql.append(cond.trim());
			knsql.append(" accountno in ("
					+ riskutil.fillSingleQuote(accountno) + ") ");
			cond = "and";
		}
		
		if (custtype != null && !custtype.trim().equals("*")
				&& !"".equals(custtype.trim())) {
			knsql.append(cond.trim());
			knsql.append(" custtype in ("
					+ riskutil.fillSingleQuote(custtype) + ") ");
		}
		
		// Runs on the main connection.
		ResultSet rs = knsql.executeQuery(this.getConnection());
		if (rs != null) 
		{
			if (rs.next())
		    {
				// Parsed from the sum's text.
				sumliability = this.butil.parseBigDecimal(rs.getString("sumliability"));
				if (person != null)
				{
					// Reference labelled with the item number.
					ReferenceInterface ref = person.addReference(command, new Reference(new Long(
							System.nanoTime()),itemno+"",sumliability));
							if (!isAlwaysEvaluated())
								person.addAccordingReference(commandWithParams,ref);
				}
		    }
			this.close(rs); 
		}
		
		// Stored whenever evaluation is not forced.
		if (!isAlwaysEvaluated() && person != null)
			person.setAccordingTo(commandWithParams, sumliability);
		
		Trace.info(this, itemno+"="+command + " Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person +", result="+sumliability);
		
		// Returns the sum, or 0.
		return sumliability;
		
	}
	
	/**
	 * Sums LMV over RMTCCB, optionally by account list and customer type. Returns null when the
	 * account filter excludes the card.
	 */
	public BigDecimal SUM_LMV(Map args, Map transientVar) throws Exception 
	{
		
		
		String command = "SUM_LMV";
		
		
		String card = (String) transientVar.get("card");
		
		/*** person, when given, overrides the card ***/
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null)
			card = person.getIdentity();
		
		if (card == null)
			throw new MonitorException("Card id not specified");
		
		Structure struct = StructureManager.get(command);
		
		if (struct == null)
			throw new MonitorException(command + " structure not found" );
		
		
		// Key 'SUM_LMV()'.
		String commandWithParams = command+"()";
		
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				accountno = (String) prop.get("subfilter1");
		}
		
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				custtype = (String) prop.get("custtype");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		
		int itemno = 0;
		
		if(transientVar.get("itemno")!=null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		if(exp != null){
			// The expression's map sets both filters when present.
			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			if(map != null){
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");
			}
			itemno = exp.getItem();
		}
		
		
		// An existing filter row overrides both filters.
		ResultSet rs2 = riskutil.getFilter(command, itemno, this.getConnection());
		if (rs2 != null) 
		{
			if (rs2.next())
		    {
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");
		    }
			this.close(rs2); 
		}
		
		 // Same account-filter gate as the other RMTCCB sums.
		 if(noneacctfilter!=null && !noneacctfilter.equalsIgnoreCase(card) 
				 && accountno!=null && accountno.indexOf(card)<0)
		 {
			 return null;
		 }
		
		String cond = "where"; // where or and
		
		BigDecimal sumlmv = new BigDecimal(0);
		
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		// Sums the LMV column.
		knsql.append("select sum(LMV) sumlmv");
		knsql.append("  from RMTCCB ");
		
		// '*' or blank means every account.
		if (accountno != null && !accountno.trim().equals("*")
				&& !"".equals(accountno.trim())) {
			knsql.append(cond.trim());
			knsql.append(" accountno in ("
					+ riskutil.fillSingleQuote(accountno) + ") ");
			cond = "and";
		}
		
		if (custtype != null && !custtype.trim().equals("*")
				&& !"".equals(custtype.trim())) {
			knsql.append(cond.trim());
			knsql.append(" custtype in ("
					+ riskutil.fillSingleQuote(custtype) + ") ");
		}
		
		ResultSet rs = knsql.executeQuery(this.getConnection());
		if (rs != null) 
		{
			if (rs.next())
		    {
				// Parsed from the sum's text.
				sumlmv = this.butil.parseBigDecimal(rs.getString("sumlmv"));
				if (person != null)
				{
					ReferenceInterface ref = person.addReference(command, new Reference(new Long(
							System.nanoTime()),itemno+"",sumlmv));
							if (!isAlwaysEvaluated())
								person.addAccordingReference(commandWithParams,ref);
				}
		    }
			this.close(rs); 
		}
		
		// Stored whenever evaluation is not forced.
		if (!isAlwaysEvaluated() && person != null)
			person.setAccordingTo(commandWithParams, sumlmv);
		
		Trace.info(this, itemno+"="+command + " Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person +", result="+sumlmv);
		
		// Returns the sum, or 0.
		return sumlmv;
		
	}
	
	/**
	 * Sums MR over RMTCCB, optionally by account list and customer type. Returns null when the
	 * account filter excludes the card.
	 */
	public BigDecimal SUM_MR(Map args, Map transientVar) throws Exception 
	{
		
		
		String command = "SUM_MR";
		
		
		String card = (String) transientVar.get("card");
		
		/*** person, when given, overrides the card ***/
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null)
			card = person.getIdentity();
		
		if (card == null)
			throw new MonitorException("Card id not specified");
		
		Structure struct = StructureManager.get(command);
		
		if (struct == null)
			throw new MonitorException(command + " structure not found" );
		
		
		// Key 'SUM_MR()'.
		String commandWithParams = command+"()";
		
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				accountno = (String) prop.get("subfilter1");
		}
		
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				custtype = (String) prop.get("custtype");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		
		int itemno = 0;
		
		if(transientVar.get("itemno")!=null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		if(exp != null){
			// The expression's map sets both filters when present.
			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			if(map != null){
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");
			}
			itemno = exp.getItem();
		}
		
		
		// An existing filter row overrides both filters.
		ResultSet rs2 = riskutil.getFilter(command, itemno, this.getConnection());
		if (rs2 != null) 
		{
			if (rs2.next())
		    {
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");
		    }
			this.close(rs2); 
		}
		
		 // Same account-filter gate.
		 if(noneacctfilter!=null && !noneacctfilter.equalsIgnoreCase(card) 
				 && accountno!=null && accountno.indexOf(card)<0)
		 {
			 return null;
		 }
		
		String cond = "where"; // where or and
		
		BigDecimal summr = new BigDecimal(0);
		
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		// Sums the MR column.
		knsql.append("select sum(MR) summr");
		knsql.append("  from RMTCCB ");
		
		if (accountno != null && !accountno.trim().equals("*")
				&& !"".equals(accountno.trim())) {
			knsql.append(cond.trim());
			knsql.append(" accountno in ("
					+ riskutil.fillSingleQuote(accountno) + ") ");
			cond = "and";
		}
		
		// Last clause.
		if (custtype != null && !custtype.trim().equals("*")
				&& !"".equals(custtype.trim())) {
			knsql.append(cond.trim());
			knsql.append(" custtype in ("
					+ riskutil.fillSingleQuote(custtype) + ") ");
		}
		
		ResultSet rs = knsql.executeQuery(this.getConnection());
		if (rs != null) 
		{
			if (rs.next())
		    {
				// Parsed from the sum's text.
				summr = this.butil.parseBigDecimal(rs.getString("summr"));
				if (person != null)
				{
					ReferenceInterface ref = person.addReference(command, new Reference(new Long(
							System.nanoTime()),itemno+"",summr));
							if (!isAlwaysEvaluated())
								person.addAccordingReference(commandWithParams,ref);
				}
		    }
			this.close(rs); 
		}
		
		// Stored whenever evaluation is not forced.
		if (!isAlwaysEvaluated() && person != null)
			person.setAccordingTo(commandWithParams, summr);
		
		Trace.info(this, itemno+"="+command + " Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person +", result="+summr);
		
		// Returns the sum, or 0.
		return summr;
		
	}
	
	/**
	 * Sums PP over RMTCCB, optionally by account list and customer type. As in SUM_COLLATERAL, the
	 * stored filter row only fills filters that are still null. Returns null when the account
	 * filter excludes the card.
	 */
	public BigDecimal SUM_PP(Map args, Map transientVar) throws Exception 
	{
		
		
		String command = "SUM_PP";
		
		
		String card = (String) transientVar.get("card");
		
		/*** person, when given, overrides the card ***/
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null)
			card = person.getIdentity();
		
		if (card == null)
			throw new MonitorException("Card id not specified");
		
		Structure struct = StructureManager.get(command);
		
		if (struct == null)
			throw new MonitorException(command + " structure not found" );
		
		
		// Key 'SUM_PP()'.
		String commandWithParams = command+"()";
		
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				accountno = (String) prop.get("subfilter1");
		}
		
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				custtype = (String) prop.get("custtype");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		
		int itemno = 0;
		
		if(transientVar.get("itemno")!=null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		if(exp != null){
			// The expression's map sets both filters when present.
			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			if(map != null){
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");
			}
			itemno = exp.getItem();
		}
		
		// stored filter only fills in what is still missing
	    if(accountno==null || custtype==null)
		{
			// Not called when both filters are already resolved.
			ResultSet rs = riskutil.getFilter(command, itemno, this.getConnection());
			if (rs != null) 
			{
				if (rs.next())
			    {
					// Only a missing account filter takes the row's subfilter1.
					if(accountno==null)
					 accountno = rs.getString("subfilter1");
					if(custtype==null)
					 custtype = rs.getString("custtype");
			    }
				this.close(rs); 
			}
		}

		
		 // The gate uses the account filter after gaps are filled.
		 if(noneacctfilter!=null && !noneacctfilter.equalsIgnoreCase(card) 
				 && accountno!=null && accountno.indexOf(card)<0)
		 {
			 return null;
		 }
		
		String cond = "where"; // where or and
		
		BigDecimal sumpp = new BigDecimal(0);
		
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		// Sums the PP column.
		knsql.append("select sum(PP) sumpp");
		knsql.append("  from RMTCCB ");
		
		if (accountno != null && !accountno.trim().equals("*")
				&& !"".equals(accountno.trim())) {
			knsql.append(cond.trim());
			knsql.append(" accountno in ("
					+ riskutil.fillSingleQuote(accountno) + ") ");
			cond = "and";
		}
		
		// Last clause.
		if (custtype != null && !custtype.trim().equals("*")
				&& !"".equals(custtype.trim())) {
			knsql.append(cond.trim());
			knsql.append(" custtype in ("
					+ riskutil.fillSingleQuote(custtype) + ") ");
		}
		
		ResultSet rs = knsql.executeQuery(this.getConnection());
		if (rs != null) 
		{
			if (rs.next())
		    {
				// Parsed from the sum's text.
				sumpp = this.butil.parseBigDecimal(rs.getString("sumpp"));
				if (person != null)
				{
					ReferenceInterface ref = person.addReference(command, new Reference(new Long(
							System.nanoTime()),itemno+"",sumpp));
							if (!isAlwaysEvaluated())
								person.addAccordingReference(commandWithParams,ref);
				}
		    }
			this.close(rs); 
		}
		
		// Stored whenever evaluation is not forced.
		if (!isAlwaysEvaluated() && person != null)
			person.setAccordingTo(commandWithParams, sumpp);
		
		Trace.info(this, itemno+"="+command + " Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person +", result="+sumpp);
		
		// Returns the sum, or 0.
		return sumpp;
		
	}
	
	/**
	 * Sums SMV over RMTCCB, optionally by account list and customer type. Returns null when the
	 * account filter excludes the card.
	 */
	public BigDecimal SUM_SMV(Map args, Map transientVar) throws Exception 
	{
		
		
		String command = "SUM_SMV";
		
		
		String card = (String) transientVar.get("card");
		
		/*** person, when given, overrides the card ***/
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null)
			card = person.getIdentity();
		
		if (card == null)
			throw new MonitorException("Card id not specified");
		
		Structure struct = StructureManager.get(command);
		
		if (struct == null)
			throw new MonitorException(command + " structure not found" );
		
		
		// Key 'SUM_SMV()'.
		String commandWithParams = command+"()";
		
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				accountno = (String) prop.get("subfilter1");
		}
		
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				custtype = (String) prop.get("custtype");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		
		int itemno = 0;
		
		if(transientVar.get("itemno")!=null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		if(exp != null){
			// The expression's map sets both filters when present.
			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			if(map != null){
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");
			}
			itemno = exp.getItem();
		}
		
		
		// An existing filter row overrides both filters.
		ResultSet rs2 = riskutil.getFilter(command, itemno, this.getConnection());
		if (rs2 != null) 
		{
			if (rs2.next())
		    {
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");
		    }
			this.close(rs2); 
		}
		
		 // Same account-filter gate.
		 if(noneacctfilter!=null && !noneacctfilter.equalsIgnoreCase(card) 
				 && accountno!=null && accountno.indexOf(card)<0)
		 {
			 return null;
		 }
		
		String cond = "where"; // where or and
		
		BigDecimal sumsmv = new BigDecimal(0);
		
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		// Sums the SMV column.
		knsql.append("select sum(SMV) sumsmv");
		knsql.append("  from RMTCCB ");
		
		if (accountno != null && !accountno.trim().equals("*")
				&& !"".equals(accountno.trim())) {
			knsql.append(cond.trim());
			knsql.append(" accountno in ("
					+ riskutil.fillSingleQuote(accountno) + ") ");
			cond = "and";
		}
		
		// Last clause.
		if (custtype != null && !custtype.trim().equals("*")
				&& !"".equals(custtype.trim())) {
			knsql.append(cond.trim());
			knsql.append(" custtype in ("
					+ riskutil.fillSingleQuote(custtype) + ") ");
		}
		
		ResultSet rs = knsql.executeQuery(this.getConnection());
		if (rs != null) 
		{
			if (rs.next())
		    {
				// Parsed from the sum's text.
				sumsmv = this.butil.parseBigDecimal(rs.getString("sumsmv"));
				if (person != null)
				{
					ReferenceInterface ref = person.addReference(command, new Reference(new Long(
							System.nanoTime()),itemno+"",sumsmv));
							if (!isAlwaysEvaluated())
								person.addAccordingReference(commandWithParams,ref);
				}
		    }
			this.close(rs); 
		}
		
		// Stored whenever evaluation is not forced.
		if (!isAlwaysEvaluated() && person != null)
			person.setAccordingTo(commandWithParams, sumsmv);
		
		Trace.info(this, itemno+"="+command + " Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person +", result="+sumsmv);
		
		// Returns the sum, or 0.
		return sumsmv;
		
	}
}
