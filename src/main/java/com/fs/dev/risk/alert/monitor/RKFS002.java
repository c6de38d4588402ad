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
import com.fs.dev.risk.MonitorTable;
import com.fs.dev.risk.RiskPerson;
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

public class RKFS002 extends MonitorTable implements RecordSetInterface
{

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

    private String table = "RKFS002";
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private BeanUtility butil = new BeanUtility();

    private String noneacctfilter = "noneacctfilter";

    private RiskAlertUtility riskutil = new RiskAlertUtility();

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
                String period = "10";
                String timing = "D";

                BigDecimal credit = ZERO;

                Map prop = new HashMap();

                RKFS002 jm = new RKFS002();

                isz = args.length;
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
                        jm.setExecuted(true);
                        if (args.length > (i + 1) && args[i + 1].charAt(0) != '-')
                            jm.setExecuted(Boolean.valueOf(args[i + 1]));
                    } else if (para.equalsIgnoreCase("-pp"))
                    {
                        if (args.length > (i + 1))
                        {
                            paramName = args[i + 1];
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
                        if (args.length > (i + 1))
                            credit = new BigDecimal(args[i + 1]);
                    } else if (para.equalsIgnoreCase("-itm"))
                    {
                        if (args.length > (i + 1))
                            itemno = Integer.parseInt(args[i + 1]);
                    }
                }

                Connection conn1 = null;
                Connection conn4 = null;
                Connection conn5 = null;
                long st1 = System.currentTimeMillis();
                System.out.println(new StringBuilder("get connection @").append(new java.util.Date()).append(", ").append(st1).toString());
                if (jm.getSection() != null)
                {
                    conn1 = jm.getNewConnection(jm.getSection());
                } else
                {
                    conn1 = jm.getPrivateConnection();
                }
                long st2 = System.currentTimeMillis();
                System.out.println(new StringBuilder("get connection response time ").append((st2 - st1)).append(" msecs.").toString());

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
                    jm.setProperties(prop);
                    jm.setConnection(conn1);
                    jm.setCenterConnection(conn4 == null ? conn1 : conn4);
                    jm.setGlobalConnection(conn5 == null ? conn1 : conn5);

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
                        arg.put("AdjustPCT", credit);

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
                                System.out.println(new StringBuilder().append(ref.getReference()).append(" - ").append(ref.getRelation()).append(" - ").append((Object) ref.getVariant()).toString());
                            }
                        }
                    } else
                    {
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
            ex.printStackTrace();
            System.err.println(new StringBuilder("ERROR CODE : ").append(ex.getErrorCode()).toString());
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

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

    public BigDecimal BRK_BUYSTOCKVALUE(Map args, Map transientVar)
        throws Exception
    {
        String command = "BRK_BUYSTOCKVALUE";
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null)
            card = person.getIdentity();
        if (card == null)
        {
            throw new MonitorException("Card id not specified");
        }
        Structure struct = StructureManager.get("BRK_BUYSTOCKVALUE");
        if (struct == null)
        {
            throw new MonitorException("BRK_BUYSTOCKVALUE structure not found");
        }
        String commandWithParams = "BRK_BUYSTOCKVALUE()";

        String secsymbol = (String) transientVar.get("subfilter4");
        String custtype = (String) transientVar.get("custtype");
        String acctype = (String) transientVar.get("custacct");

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

        if (noneacctfilter != null && !noneacctfilter.equals(card))
            return null;

        com.fs.bean.misc.Trace.debug(this, new StringBuilder("itemno : ").append(transientVar.get("itemno")).toString());
        int itemno = 0;
        if (transientVar.get("itemno") != null)
            itemno = Integer.parseInt(transientVar.get("itemno").toString());

        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        com.fs.bean.misc.Trace.debug(this, new StringBuilder().append(itemno).append("=expression : ").append(exp).toString());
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

        BigDecimal brkbuystkval = new BigDecimal(0);

        KnSQL knsql = new KnSQL(this);
        knsql.clear();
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
                brkbuystkval = butil.parseBigDecimal(rs.getString("sumval"));
                if (person != null)
                {
                    ReferenceInterface ref = person.addReference("BRK_BUYSTOCKVALUE", new Reference(new Long(System.nanoTime()), new StringBuilder().append(itemno).toString(), brkbuystkval));
                    if (!isAlwaysEvaluated())
                        person.addAccordingReference(commandWithParams, ref);
                }

            }
            close(rs);
        }

        if (!isAlwaysEvaluated() && person != null)
        {
            person.setAccordingTo(commandWithParams, brkbuystkval);
        }

        com.fs.bean.misc.Trace.info(this, new StringBuilder().append(itemno).append("=").append("BRK_BUYSTOCKVALUE").append(" Filter [secsymbol=").append(secsymbol).append(",").append("custtype=").append(custtype).append(",").append("acctype=").append(acctype).append("] exp:").append(exp).append(",@person=").append(person).append(", result=").append(brkbuystkval).toString());

        return brkbuystkval;
    }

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
        Structure struct = StructureManager.get("BRK_BUYSTOCKVOLUME");
        if (struct == null)
        {
            throw new MonitorException("BRK_BUYSTOCKVOLUME structure not found");
        }
        String commandWithParams = "BRK_BUYSTOCKVOLUME()";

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

        if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card))
            return null;

        com.fs.bean.misc.Trace.debug(this, new StringBuilder("itemno : ").append(transientVar.get("itemno")).toString());
        int itemno = 0;
        if (transientVar.get("itemno") != null)
            itemno = Integer.parseInt(transientVar.get("itemno").toString());

        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        com.fs.bean.misc.Trace.debug(this, new StringBuilder().append(itemno).append("=expression : ").append(exp).toString());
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

        BigDecimal brkbuystkvol = new BigDecimal(0);

        KnSQL knsql = new KnSQL(this);
        knsql.clear();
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
                if (secsymbol != null && person != null)
                {
                    ReferenceInterface ref = person.addReference("BRK_BUYSTOCKVOLUME", new Reference(new Long(System.nanoTime()), new StringBuilder().append(itemno).toString(), brkbuystkvol));
                    if (!isAlwaysEvaluated())
                        person.addAccordingReference(commandWithParams, ref);
                }

            }
            close(rs);
        }

        if (!isAlwaysEvaluated() && person != null)
        {
            person.setAccordingTo(commandWithParams, brkbuystkvol);
        }

        com.fs.bean.misc.Trace.info(this, new StringBuilder().append(itemno).append("=").append("BRK_BUYSTOCKVOLUME").append(" Filter [secsymbol=").append(secsymbol).append(",").append("custtype=").append(custtype).append(",").append("acctype=").append(acctype).append("] exp:").append(exp).append(",@person=").append(person).append(", result=").append(brkbuystkvol).toString());

        return brkbuystkvol;
    }
}
