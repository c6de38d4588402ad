package com.fs.dev.risk.alert.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.dev.parse.ExpressionInterface;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
import com.fs.dev.risk.MonitorTable;
import com.fs.dev.risk.alert.util.RiskAlertUtility;
import com.fs.dev.risk.monitor.MonitorException;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Map;

public class RKFS002 extends MonitorTable implements RecordSetInterface {
    private String table = "RKFS002";
    private String noneacctfilter = "noneacctfilter";
    private RiskAlertUtility riskutil = new RiskAlertUtility();

    /**
     * Counts the accounts whose equity is below the call margin.
     * 
     * @param args
     * @param transientVar
     * @return
     * @throws Exception
     */
    public Boolean CALLMARGIN_NUMACCOUNT(Map args, Map transientVar) throws Exception {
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
        String commandWithParams = "CALLMARGIN_NUMACCOUNT()";

        // UTIL_FILTER TABLE_NAME="CALLMARGIN_NUMACCOUNT" custtype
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
        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        Trace.debug(this, itemno + "=expression : " + exp);
        // Check who manage filter
        if (exp != null) {
            Map map = exp.getFilter("CALLMARGIN_NUMACCOUNT");
            Trace.debug(this, "filter : " + map);
            if (map != null) {
                custtype = (String) map.get("custtype");
            }
            itemno = exp.getItem();
        }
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
            return Boolean.FALSE;
        }
        int callmargnumacc = 0;
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.append("select count(accountno) numacc ");
        knsql.append("  from RMTCCB ");

        knsql.append(" where (equity - call_margin) < 0 ");
        if (!(custtype == null || custtype.trim().equals("*") || "".equals(custtype.trim()))) {
            knsql.append("   and custtype in ("
                + riskutil.fillSingleQuote(custtype) + ") ");
        }
        ResultSet rs = knsql.executeQuery(getConnection());
        if (rs != null) {
            if (rs.next()) {
                callmargnumacc = rs.getInt("numacc");
                if (person != null) {
                    ReferenceInterface ref = person.addReference("CALLMARGIN_NUMACCOUNT",
                        new Reference(new Long(System.nanoTime()), itemno + "", card));
                    if (!isAlwaysEvaluated()) {
                        person.addAccordingReference(commandWithParams, ref);
                    }
                }
            }
            close(rs);
            // Put not found signal
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, callmargnumacc);
            }
            Trace.info(this, itemno + "=" + "CALLMARGIN_NUMACCOUNT"
                + " Filter [custtype=" + custtype
                + "] " + "exp:" + exp + ",@person=" + person + ", result=" + callmargnumacc);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public synchronized Object evaluate(Function function, Map args, Map transientVar)
            throws Exception {
        execute(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);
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
        throw new MonitorException(function.getName() + " function not supported on "
            + this.getClass().getName());
    }

    @Override
    public String fetchVersion() {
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
            String commandWithParams = "FORCESELL_ACCOUNT()";
    
            // DATABASE
            // UTIL_FILTER TABLE_NAME="FORCESELL_ACCOUNT" accountno,custtype
            // Check filter overridding system default parameters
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
                Map map = exp.getFilter("FORCESELL_ACCOUNT");
                Trace.debug(this, "filter : " + map);
                if (map != null) {
                    accountno = (String) map.get("subfilter1");
                    custtype = (String) map.get("custtype");
                }
                itemno = exp.getItem();
            }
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
                return Boolean.FALSE;
            }
            boolean forcesellnumacc = false;
            KnSQL knsql = new KnSQL(this);
            knsql.clear();
            knsql.append("select accountno ");
            knsql.append(" from RMTCCB ");
            knsql.append(" where (equity - call_margin) < 0 ");
            knsql.append(" and (equity - call_force) < 0 ");
            // Specific (if specify) if filter file
            if (accountno != null) {
                if (!(accountno.trim().equals("*") || "".equals(accountno.trim()))) {
                    // Must have specific
                    knsql.append("   and accountno in (" +
                        riskutil.fillSingleQuote(accountno) + ") ");
                }
            } else {
                knsql.append("   and accountno in (" +
                    riskutil.fillSingleQuote(card) + ") ");
            }
            if (!(custtype == null || custtype.trim().equals("*") ||
                "".equals(custtype.trim()))) {
                knsql.append("   and custtype in (" +
                    riskutil.fillSingleQuote(custtype) + ") ");
            }
    
            ResultSet rs = knsql.executeQuery(getConnection());
            if (rs != null) {
                if (rs.next()) {
                    forcesellnumacc = true;
                    if (person != null) {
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
                Trace.info(this, card + " SQL = [" + knsql.toString() +
                    "]");
                // Put not found signal
                if (!isAlwaysEvaluated() && person != null) {
                    person.setAccordingTo(commandWithParams, card);
                }
                Trace.info(this,
                           itemno + "=" + "FORCESELL_ACCOUNT" + " Filter [accountno=" +
                           accountno + ",custtype=" + custtype + "] " + "exp:" + exp +
                           ",@person=" + person + ", result=" + card);
                return Boolean.TRUE;
            }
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
            String commandWithParams = "FORCESELL_NUMACCOUNT()";
    
            // DATABASE
            // UTIL_FILTER TABLE_NAME="FORCESELL_NUMACCOUNT" subfilter1,custtype
            // Check filter overridding system default parameters
            String accountno = (String) transientVar.get("subfilter1");
            if (accountno == null) {
                Map prop = (Map) transientVar.get("accountno");
                if (prop != null) {
                    accountno = (String) prop.get("accountno");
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
                return Boolean.FALSE;
            }
            int forcesellnumacc = 0;
            KnSQL knsql = new KnSQL(this);
            knsql.clear();
            knsql.append("select count(accountno) numacc ");
            knsql.append("  from RMTCCB ");
            knsql.append(" where (equity - call_margin) < 0 ");
            knsql.append("   and (equity - call_force) < 0 ");
            if (!(custtype == null || custtype.trim().equals("*") ||
                "".equals(custtype.trim()))) {
                knsql.append("   and custtype in (" +
                    riskutil.fillSingleQuote(custtype) + ") ");
            }
    
            ResultSet rs = knsql.executeQuery(getConnection());
            if (rs != null) {
                if (rs.next()) {
                    forcesellnumacc = rs.getInt("numacc");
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
                    person.setAccordingTo(commandWithParams, forcesellnumacc);
                }
                Trace.info(this,
                           itemno + "=" + "FORCESELL_NUMACCOUNT" + " Filter [accountno=" +
                           accountno + ",custtype=" + custtype + "] " + "exp:" + exp +
                           ",@person=" + person + ", result=" + forcesellnumacc);
                return Boolean.TRUE;
        }
    
    /* (non-Javadoc)
     * @see com.fs.dev.parse.RecordSetInterface#getFunctions()
    */
    public String[] getFunctions() {
        return FUNCTIONS;
    }

    /* (non-Javadoc)
     * @see com.fs.dev.parse.RecordSetInterface#getRecords()
    */
    public Collection getRecords() {
        if (records == null) return null;
        return records.keySet();
    }

    /* (non-Javadoc)
     * @see com.fs.dev.parse.RecordSetInterface#getTable()
    */
    public String getTable() {
        return table;
    }
}
