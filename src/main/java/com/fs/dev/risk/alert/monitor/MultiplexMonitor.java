/*
 * Answers four named functions with multi-valued contents for one card or person. evaluate runs
 * the inherited execute step on the monitor's connections, then dispatches on the function name.
 * Each getter resolves the card from the transient variables and, when evaluation isn't forced,
 * may reuse or store its result on the person. ACC_APPCRED reads its rows from the database; the
 * other three build lists from literal entries.
 */
package com.fs.dev.risk.alert.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.dev.parse.ExpressionInterface;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.risk.MonitorTable;
import com.fs.dev.risk.monitor.MonitorException;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

public class MultiplexMonitor extends MonitorTable
{

    /**
     * The names evaluate dispatches on, also returned by getFunctions; matching ignores case.
     */
    public static String[] FUNCTIONS =
    { "ACC_SHARE_MKTVAL", "SHARE_PE", "ACC_APPCR", "ACC_APPCRED" };
    /**
     * Table name returned by getTable.
     */
    private String table = "JMULTIPLEX";

    public MultiplexMonitor()
    {
        super("MultiplexMonitor");
    }

    /**
     * Sets only the identifier; the superclass's no-argument constructor runs implicitly.
     */
    public MultiplexMonitor(String identifier)
    {
        this.setIdentifier(identifier);
    }

    public static void main(String[] args)
    {

    }

    /**
     * Synchronized, so the execute step and the getter for one call don't interleave with another
     * call on the same monitor. An unknown name raises MonitorException after execute has already
     * run.
     */
    public synchronized Object evaluate(Function function, Map args, Map transientVar) throws Exception
    {
        execute(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);

        if ("ACC_SHARE_MKTVAL".equalsIgnoreCase(function.getName()))
            return getACC_SHARE_MKTVAL(args, transientVar);
        if ("SHARE_PE".equalsIgnoreCase(function.getName()))
            return this.getSHARE_PE(args, transientVar);
        if ("ACC_APPCR".equalsIgnoreCase(function.getName()))
            return this.getACC_APPCR(args, transientVar);
        if ("ACC_APPCRED".equalsIgnoreCase(function.getName()))
            return this.getACC_APPCRED(args, transientVar);

        throw new MonitorException(function.getName() + " function not supported on " + getName());
    }

    public String fetchVersion()
    {
        // Appends this class's line to the superclass version text.
        return super.fetchVersion() + MultiplexMonitor.class + "=$Revision$\n";
    }

    public MultipleContent getACC_APPCR(Map args, Map transientVar) throws Exception
    {
        String command = "ACC_APPCR";
        Trace.info(this, "ACC_APPCR args : " + args + ", person=" + ((transientVar == null) ? null : transientVar.get("person")));
        // A person's identity overrides any card given directly; with neither, the call fails.
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null) card = person.getIdentity();
        if (card == null) throw new MonitorException("Card id not specified");

        // Unless always evaluated, a result already stored on the person is reused. Its references
        // are registered again and a clone is returned rather than the stored object.
        if (!isAlwaysEvaluated() && person != null)
        {
            MultipleContent avalue = (MultipleContent) person.getAccordingWith("ACC_APPCR");
            if (avalue != null)
            {
                person.addReference("ACC_APPCR", person.getAccordingReferences("ACC_APPCR"));
                return (MultipleContent) avalue.clone();
            }
        }

        // Four credit entries built from literals, not from a query.
        MultipleContent<CreditContent> result = new MultipleContent<CreditContent>();
        result.addElement(new CreditContent("1-1-0001", new BigDecimal(1000)));
        result.addElement(new CreditContent("1-1-0002", new BigDecimal(2000)));
        result.addElement(new CreditContent("1-1-0003", new BigDecimal(3000)));
        result.addElement(new CreditContent("1-1-0004", new BigDecimal(4000)));

        // The stored list is the same object returned by this call, so only later calls get a
        // clone.
        if (!isAlwaysEvaluated() && person != null)
            person.setAccordingTo("ACC_APPCR", result);

        return result;
    }

    public MultipleContent getACC_APPCRED(Map args, Map transientVar) throws Exception
    {
        String command = "ACC_APPCRED";
        Trace.info(this, "ACC_APPCRED args : " + args + ", person=" + ((transientVar == null) ? null : transientVar.get("person")));
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null) card = person.getIdentity();
        if (card == null) throw new MonitorException("Card id not specified");

        // Results are cached under this key with parentheses, while the reference goes under the
        // bare name. This getter never reads the cache, so each call queries again.
        String commandWithParams = "ACC_APPCRED()";
        int itemno = 0;

        MultipleContent<CreditContent> result = new MultipleContent<CreditContent>();
        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
        // The expression's item number, 0 without an expression, labels the reference.
        if (exp != null) itemno = exp.getItem();

        // Reads every rm_tso row; a row is kept only when both account and credit are non-null.
        KnSQL knsql = new KnSQL(this);

        knsql.clear();
        knsql.append("select * from rm_tso ");
        Trace.info(this, "card=" + card + ", " + itemno + "=" + command + " connection [" + getConnection() + "]");

        ResultSet rs = knsql.executeQuery(this.getConnection());
        if (rs != null)
        {
            while (rs.next())
            {
                String account = rs.getString("account");
                BigDecimal credit = rs.getBigDecimal("credit");

                if (account != null && credit != null) result.addElement(new CreditContent(account, credit));
            }
            close(rs);

            ReferenceInterface ref;
            if (person != null && !result.isEmpty() && !isAlwaysEvaluated())
            {
                // The reference is keyed by the current nanosecond clock and holds the whole
                // result list.
                ref = person.addReference("ACC_APPCRED", new Reference(new Long(System.nanoTime()), itemno + "", result));
                person.addAccordingReference(commandWithParams, ref);
            }

        }
        // An empty result is neither referenced nor cached.
        if (!isAlwaysEvaluated() && person != null && !result.isEmpty()) person.setAccordingTo(commandWithParams, result);

        Trace.info(this, itemno + "=" + command + "] exp:" + exp + ",@person=" + person + ", result=" + result);
        return result;
    }

    public MultipleContent getACC_SHARE_MKTVAL(Map args, Map transientVar) throws Exception
    {
        String command = "ACC_SHARE_MKTVAL";
        Trace.info(this, "ACC_SHARE_MKTVAL args : " + args + ", person=" + ((transientVar == null) ? null : transientVar.get("person")));
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null) card = person.getIdentity();
        if (card == null) throw new MonitorException("Card id not specified");

        if (!isAlwaysEvaluated() && person != null)
        {
            MultipleContent avalue = (MultipleContent) person.getAccordingWith("ACC_SHARE_MKTVAL");
            if (avalue != null)
            {
                person.addReference("ACC_SHARE_MKTVAL", person.getAccordingReferences("ACC_SHARE_MKTVAL"));
                return (MultipleContent) avalue.clone();
            }
        }

        // A MultipleMarketContent, so and/or on this result use market-entry matching.
        MultipleMarketContent result = new MultipleMarketContent();

        // Account 1-1-0001 holds two shares, so one account can yield several entries.
        result.addElement(new MarketContent("1-1-0001", "BBL", new BigDecimal(1000)));
        result.addElement(new MarketContent("1-1-0001", "SCB", new BigDecimal(2000)));
        result.addElement(new MarketContent("1-1-0002", "CIMB", new BigDecimal(3000)));
        result.addElement(new MarketContent("1-1-0003", "TMB", new BigDecimal(4000)));

        if (!isAlwaysEvaluated() && person != null) person.setAccordingTo("ACC_SHARE_MKTVAL", result);

        return result;
    }

    public String[] getFunctions()
    {
        return MultiplexMonitor.FUNCTIONS;
    }

    public MultipleContent getSHARE_PE(Map args, Map transientVar) throws Exception
    {
        String command = "SHARE_PE";
        Trace.info(this, "SHARE_PE args : " + args + ", person=" + ((transientVar == null) ? null : transientVar.get("person")));
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null) card = person.getIdentity();
        if (card == null) throw new MonitorException("Card id not specified");

        if (!isAlwaysEvaluated() && person != null)
        {
            MultipleContent avalue = (MultipleContent) person.getAccordingWith("SHARE_PE");
            if (avalue != null)
            {
                person.addReference("SHARE_PE", person.getAccordingReferences("SHARE_PE"));
                return (MultipleContent) avalue.clone();
            }
        }

        // A plain MultipleContent of share entries, so set operations use the base class methods.
        MultipleContent result = new MultipleContent();
        result.addElement(new ShareContent("BBL", new BigDecimal(1000)));
        result.addElement(new ShareContent("SCB", new BigDecimal(2000)));
        result.addElement(new ShareContent("CIMB", new BigDecimal(3000)));
        result.addElement(new ShareContent("TMB", new BigDecimal(4000)));

        if (!isAlwaysEvaluated() && person != null) person.setAccordingTo("SHARE_PE", result);

        return result;
    }

    public String getTable()
    {
        return table;
    }
}
