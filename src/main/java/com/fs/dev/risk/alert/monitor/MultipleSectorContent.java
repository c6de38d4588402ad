/*
 * Filters a list of sector amounts in place by comparing it with another content list. Each method
 * pairs an entry here with operand entries whose value under a shared key is equal. It keeps the
 * entry if its comparable (the amount, for a sector entry) stands in the required relation to the
 * partner's comparable, and drops entries with no qualifying partner. Every method returns this
 * list, so calls can be chained. The ordering methods hand a non-list operand to the superclass
 * version, while and just returns this.
 */
package com.fs.dev.risk.alert.monitor;

import com.fs.bean.misc.Trace;

import java.math.BigDecimal;
import java.util.List;
import java.util.Vector;

public class MultipleSectorContent extends MultipleContent<SectorContent>
{

    /**
     * Keeps entries that have a partner with an equal amount. Example: BBL 2000 and TMB 3000
     * against a non-combined operand holding BBL 2000 leaves only BBL 2000, because TMB finds no
     * partner with the same sector.
     */
    @Override
    public Object and(Object operand)
    {
        if (operand == null)
            return this;
        if (lists == null)
            this.lists = new Vector<SectorContent>();
        if ((operand instanceof MultipleContent) == false)
            return this;
        MultipleContent<EvaluateContent> ms = (MultipleContent<EvaluateContent>) operand;
        if (ms.lists == null)
            return this;

        // Matches are gathered apart and copied back only after both loops finish, since this list
        // is being iterated.
        List<SectorContent> temp = new Vector<SectorContent>();
        for (SectorContent e : lists)
        {
            if (e == null)
                continue;
            for (EvaluateContent o : ms.lists)
            {
                if (o == null)
                    continue;

                // A combined operand entry is keyed by this entry's identifier, otherwise by its
                // own, so plain sector entries pair on the sector name.
                String key = o.isCombined() ? e.getIdentifier() : o.getIdentifier();
                Object resolver = e.getResolver(key);
                if (resolver == null || resolver.equals(o.getResolver(key)) == false || e.getComparable() == null || o.getComparable() == null || e.getComparable().compareTo(o.getComparable()) != 0)
                    continue;
                temp.add(e);
                break;
            }
        }
        this.lists.clear();
        this.lists.addAll(temp);
        temp.clear();
        temp = null;
        return this;
    }

    /**
     * Keeps an entry when some partner with the same key value has an amount at or below its own.
     * The break stops at the first such partner, so an entry is added once.
     */
    @Override
    public Object greaterOrEqual(Object operand)
    {
        Trace.info(this, " MulitipleSectorContent greaterOrEqual  ");
        if (operand == null)
            return this;
        if (lists == null)
            this.lists = new Vector<SectorContent>();
        if ((operand instanceof MultipleContent) == false)
            return super.greaterOrEqual(operand);
        MultipleContent<EvaluateContent> ms = (MultipleContent<EvaluateContent>) operand;
        if (ms.lists == null)
            return this;

        List<SectorContent> temp = new Vector<SectorContent>();
        for (SectorContent e : lists)
        {
            if (e == null)
                continue;
            for (EvaluateContent o : ms.lists)
            {
                if (o == null)
                    continue;

                String key = o.isCombined() ? e.getIdentifier() : o.getIdentifier();
                Object resolver = e.getResolver(key);
                // Pairs that fail the key match or lack a comparable are skipped before logging,
                // so only candidate pairs appear in the trace.
                if (resolver == null || resolver.equals(o.getResolver(key)) == false || e.getComparable() == null || o.getComparable() == null)
                    continue;

                Trace.info("greaterOrEqual left : " + e.getComparable() + "  right : " + o.getComparable());
                if (e.getComparable().compareTo(o.getComparable()) >= 0)
                {
                    temp.add(e);
                    break;
                }
            }
        }
        this.lists.clear();
        this.lists.addAll(temp);
        temp.clear();
        temp = null;
        return this;
    }

    /**
     * Example: BBL 2000 against an operand holding BBL 1500 gives compareTo 1 and keeps the entry.
     * An operand holding only BBL 2000 gives 0 and drops it.
     */
    @Override
    public Object greaterThan(Object operand)
    {
        Trace.info(this, " MulitipleSectorContent  greaterThan  ");
        if (operand == null)
            return this;
        if (lists == null)
            this.lists = new Vector<SectorContent>();
        if ((operand instanceof MultipleContent) == false)
            return super.greaterThan(operand);
        MultipleContent<EvaluateContent> ms = (MultipleContent<EvaluateContent>) operand;
        if (ms.lists == null)
            return this;

        List<SectorContent> temp = new Vector<SectorContent>();
        for (SectorContent e : lists)
        {
            if (e == null)
                continue;
            for (EvaluateContent o : ms.lists)
            {
                if (o == null)
                    continue;

                String key = o.isCombined() ? e.getIdentifier() : o.getIdentifier();
                Object resolver = e.getResolver(key);
                if (resolver == null || resolver.equals(o.getResolver(key)) == false || e.getComparable() == null || o.getComparable() == null)
                    continue;

                Trace.info("greaterThan left : " + e.getComparable() + "  right : " + o.getComparable());
                if (e.getComparable().compareTo(o.getComparable()) > 0)
                {
                    temp.add(e);
                    break;
                }
            }
        }
        this.lists.clear();
        this.lists.addAll(temp);
        temp.clear();
        temp = null;
        return this;
    }

    /**
     * Keeps an entry when some same-key partner has an amount at or above its own.
     */
    @Override
    public Object lesserOrEqual(Object operand)
    {
        Trace.info(this, " MulitipleSectorContent lesserOrEqual  ");
        if (operand == null)
            return this;
        if (lists == null)
            this.lists = new Vector<SectorContent>();
        if ((operand instanceof MultipleContent) == false)
            return super.lesserOrEqual(operand);
        MultipleContent<EvaluateContent> ms = (MultipleContent<EvaluateContent>) operand;
        if (ms.lists == null)
            return this;

        List<SectorContent> temp = new Vector<SectorContent>();
        for (SectorContent e : lists)
        {
            if (e == null)
                continue;
            for (EvaluateContent o : ms.lists)
            {
                if (o == null)
                    continue;

                String key = o.isCombined() ? e.getIdentifier() : o.getIdentifier();
                Object resolver = e.getResolver(key);
                if (resolver == null || resolver.equals(o.getResolver(key)) == false || e.getComparable() == null || o.getComparable() == null)
                    continue;

                Trace.info("lesserOrEqual left : " + e.getComparable() + "  right : " + o.getComparable());
                if (e.getComparable().compareTo(o.getComparable()) <= 0)
                {
                    temp.add(e);
                    break;
                }
            }
        }
        this.lists.clear();
        this.lists.addAll(temp);
        temp.clear();
        temp = null;
        return this;
    }

    /**
     * Works like the other ordering filters with a strict less-than test, and writes no trace
     * lines.
     */
    @Override
    public Object lesserThan(Object operand)
    {
        if (operand == null)
            return this;
        if (lists == null)
            this.lists = new Vector<SectorContent>();
        if ((operand instanceof MultipleContent) == false)
            return super.lesserThan(operand);
        MultipleContent<EvaluateContent> ms = (MultipleContent<EvaluateContent>) operand;
        if (ms.lists == null)
            return this;

        List<SectorContent> temp = new Vector<SectorContent>();
        for (SectorContent e : lists)
        {
            if (e == null)
                continue;
            for (EvaluateContent o : ms.lists)
            {
                if (o == null)
                    continue;

                String key = o.isCombined() ? e.getIdentifier() : o.getIdentifier();
                Object resolver = e.getResolver(key);
                if (resolver == null || resolver.equals(o.getResolver(key)) == false || e.getComparable() == null || o.getComparable() == null)
                    continue;

                Trace.info("lesserThan left : " + e.getComparable() + "  right : " + o.getComparable());
                if (e.getComparable().compareTo(o.getComparable()) < 0)
                {
                    temp.add(e);
                    break;
                }
            }
        }
        this.lists.clear();
        this.lists.addAll(temp);
        temp.clear();
        temp = null;
        return this;
    }

    /**
     * Builds two three-entry lists that differ only in the SCB amount (4000 against 5000), prints
     * the first serialized and prints the result of comparing them with equals.
     */
    public static void main(String[] args)
    {
        MultipleSectorContent mc = new MultipleSectorContent();
        mc.addElement(new SectorContent("BBL", new BigDecimal("2000")));
        mc.addElement(new SectorContent("TMB", new BigDecimal("3000")));
        mc.addElement(new SectorContent("SCB", new BigDecimal("4000")));
        System.out.println(mc.serialize());
        MultipleSectorContent ms = new MultipleSectorContent();
        ms.addElement(new SectorContent("BBL", new BigDecimal("2000")));
        ms.addElement(new SectorContent("TMB", new BigDecimal("3000")));
        ms.addElement(new SectorContent("SCB", new BigDecimal("5000")));
        System.out.println("equals = " + mc.equals(ms));
    }

}
