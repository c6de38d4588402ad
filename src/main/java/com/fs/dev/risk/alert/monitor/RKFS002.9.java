package com.fs.dev.risk.alert.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.parse.ExpressionInterface;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
import com.fs.dev.parse.Variable;
import com.fs.dev.risk.MonitorTable;
import com.fs.dev.risk.alert.AlertPerson;
import com.fs.dev.risk.alert.util.RiskAlertUtility;
import com.fs.dev.risk.monitor.MonitorException;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

/**
 * Monitor functions that total share override amounts, buy credit, cash
 * balance and collateral for a card, and record the results on the person.
 */
public class RKFS002 extends MonitorTable implements RecordSetInterface {

    private static final BigDecimal HUNDRED = new BigDecimal(100);
    private BeanUtility butil = new BeanUtility();
    private String noneacctfilter = "noneacctfilter";
    private RiskAlertUtility riskutil = new RiskAlertUtility();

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
        String command = "SHAREOVRPCTCAP";
        String card = (String) transientVar.get("card");
        AlertPerson person = (AlertPerson) transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
            throw new MonitorException("Card id not specified");
        }

        Structure struct = StructureManager.get("SHAREOVRPCTCAP");
        if (struct == null) {
            throw new MonitorException("SHAREOVRPCTCAP structure not found");
        }
        BigDecimal result = null;
        Variable adjpct = new Variable("AdjustPCT");
        // Compose parameters
        String params = adjpct.toString();
        struct.unify(args, new Variable[] { adjpct });
        if (adjpct.getObject() == null)
            throw new MonitorException(
                    new StringBuilder("SHAREOVRPCTCAP(").append(params).append(") null error, parameter name could not be found").toString());
        // Compose command with parameters
        String commandWithParams = new StringBuilder("SHAREOVRPCTCAP(")
                .append(adjpct.toString()).append(")").toString();

        if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card))
            return null;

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
        if (exp != null) {
        	Map map = exp.getFilter("SHAREOVRPCTCAP");
	        if (map != null) {
	            sharecode = (String) map.get("subfilter4");
	        }
	        itemno = exp.getItem();
        }

        if (sharecode == null) {
            ResultSet rs = riskutil.getFilter("SHAREOVRPCTCAP", itemno, getConnection());
            if (rs != null) {
                if (rs.next()) {
                    sharecode = rs.getString("subfilter4");
                }
                close(rs);
            }
        }
        BigDecimal _adjpct = new BigDecimal(adjpct.toString());
        BigDecimal shareovr = new BigDecimal(0);
        BigDecimal sumshareovr = new BigDecimal(0);
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.append("select capital,percap ");
        knsql.append("  from RM_STOCK_CAP ");

        if (sharecode != null && !sharecode.trim().equals("*") && !"".equals(sharecode.trim())) {
            knsql.append(new StringBuilder(" where sharecode in (").append(riskutil.fillSingleQuote(sharecode)).append(") ").toString());
        }

        ResultSet rs = knsql.executeQuery(getConnection());
        if (rs != null) {
            while (rs.next()) {
                BigDecimal capital = butil.parseBigDecimal(rs.getString("capital"));
                shareovr = _adjpct.divide(HUNDRED).multiply(capital);
                sumshareovr = sumshareovr.add(shareovr);
            }
            close(rs);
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
        if (!isAlwaysEvaluated() && person != null) {
            person.setAccordingTo(commandWithParams, sumshareovr);
        }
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
        String mktid = (String) transientVar.get("mktid");
        if (mktid == null) {
            Map prop = (Map) transientVar.get("properties");
            if (prop != null) {
                mktid = (String) prop.get("mktid");
            }
        }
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
        if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card) && accountno != null && accountno.indexOf(card) < 0)
            return null;

        String cond = "where";
        BigDecimal sumbuytotcredit = new BigDecimal(0);
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.append("select sum(buycredit) sumbuycredit");
        knsql.append("  from RMTCM ");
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
        if (mktid != null && !mktid.trim().equals("*") && !"".equals(mktid.trim())) {
            knsql.append(cond.trim());
            knsql.append(new StringBuilder(" traderid in (").append(riskutil.fillSingleQuote(mktid)).append(") ").toString());
            cond = "and";
        }
        if (custcode != null && !custcode.trim().equals("*") && !"".equals(custcode.trim())) {
            knsql.append(cond.trim());
            knsql.append(new StringBuilder(" custcode in (").append(riskutil.fillSingleQuote(custcode)).append(") ").toString());
        }
        ResultSet rs = knsql.executeQuery(getConnection());
        if (rs != null) {
            if (rs.next()) {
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
        if (exp != null) {
	        Map map = exp.getFilter("SUM_CASHBALANCE");
	        Trace.debug(this, new StringBuilder("filter : ").append(map).toString());
	        if (map != null) {
	            accountno = (String) map.get("subfilter1");
	            custtype = (String) map.get("custtype");
	        }
	        itemno = exp.getItem();
        }
        ResultSet rs2 = riskutil.getFilter("SUM_CASHBALANCE", itemno, getConnection());
        if (rs2 != null) {
            if (rs2.next()) {
                accountno = rs2.getString("subfilter1");
                custtype = rs2.getString("custtype");
            }
            close(rs2);
        }
        if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card) && accountno != null && accountno.indexOf(card) < 0)
            return null;

        String cond = "where";
        BigDecimal sumcashbal = new BigDecimal(0);
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.append("select sum(cash_balance) sumcashbal");
        knsql.append("  from RMTCCB ");
        if (accountno != null && !accountno.trim().equals("*") && !"".equals(accountno.trim())) {
            knsql.append(cond.trim());
            knsql.append(new StringBuilder(" accountno in (").append(riskutil.fillSingleQuote(accountno)).append(") ").toString());
            cond = "and";
        }
        if (custtype != null && !custtype.trim().equals("*") && !"".equals(custtype.trim())) {
            knsql.append(cond.trim());
            knsql.append(new StringBuilder(" custtype in (").append(riskutil.fillSingleQuote(custtype)).append(") ").toString());
        }
        ResultSet rs = knsql.executeQuery(getConnection());
        if (rs != null) {
            if (rs.next()) {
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
        if (exp != null) {
	        Map map = exp.getFilter("SUM_COLLATERAL");
	        Trace.debug(this, new StringBuilder("filter : ").append(map).toString());
	        if (map != null) {
	            accountno = (String) map.get("subfilter1");
	            custtype = (String) map.get("custtype");
	        }
	        itemno = exp.getItem();
        }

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
        if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card) && accountno != null && accountno.indexOf(card) < 0)
            return null;

        String cond = "where";
        BigDecimal sumcollat = new BigDecimal(0);
        KnSQL knsql = new KnSQL(this);
        knsql.clear();
        knsql.append("select sum(collat) sumcollat");
        knsql.append("  from RMTCCB ");
        if (accountno != null && !accountno.trim().equals("*") && !"".equals(accountno.trim())) {
            knsql.append(cond.trim());
            knsql.append(new StringBuilder(" accountno in (").append(riskutil.fillSingleQuote(accountno)).append(") ").toString());
            cond = "and";
        }
        if (custtype != null && !custtype.trim().equals("*") && !"".equals(custtype.trim())) {
            knsql.append(cond.trim());
            knsql.append(new StringBuilder(" custtype in (").append(riskutil.fillSingleQuote(custtype)).append(") ").toString());
        }
        ResultSet rs = knsql.executeQuery(getConnection());
        if (rs != null) {
            if (rs.next()) {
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
        
        return sumcollat;
    }    
}
