/*
 * Narrows or widens a list of market entries in place against another content list. Both methods
 * pair each entry here with operand entries. A pair must resolve the same key to equal non-null
 * values and have comparables that compare as 0. and keeps only this list's entries that found a
 * partner, and or appends the operand entries that found none.
 */
package com.fs.dev.risk.alert.monitor;

import java.util.List;
import java.util.Vector;

public class MultipleMarketContent extends MultipleContent<MarketContent>
{

    /**
     * A null operand returns at once. A non-MultipleContent operand returns only after a null list
     * has been replaced by an empty one.
     */
    public Object and(Object operand)
    {
        if (operand == null) return this;
        if (lists == null) this.lists = new Vector<MarketContent>();
        if ((operand instanceof MultipleContent) == false) return this;
        MultipleContent<EvaluateContent> ms = (MultipleContent<EvaluateContent>) operand;
        if (ms.lists == null) return this;

        List<MarketContent> temp = new Vector<MarketContent>();
        for (MarketContent e : lists)
        {
            if (e == null) continue;
            for (EvaluateContent o : ms.lists)
            {
                if (o == null) continue;

                // A combined operand entry is matched on this entry's identifier key, otherwise on
                // the operand entry's own key.
                String key = o.isCombined() ? e.getIdentifier() : o.getIdentifier();
                Object resolver = e.getResolver(key);
                if (resolver == null || resolver.equals(o.getResolver(key)) == false || e.getComparable() == null || o.getComparable() == null || e.getComparable().compareTo(o.getComparable()) != 0) continue;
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

    public Object or(Object operand)
    {
        if (operand == null) return this;
        if (lists == null) this.lists = new Vector<MarketContent>();
        if ((operand instanceof MultipleContent) == false) return this;
        MultipleContent<EvaluateContent> ms = (MultipleContent<EvaluateContent>) operand;
        if (ms.lists == null) return this;

        // Starts from a copy of the operand entries and strikes out each one matched by some entry
        // here, so only unmatched operand entries are appended. remove goes by equals and drops
        // the first equal element.
        List temp = new Vector(ms.lists);
        for (MarketContent e : lists)
        {
            if (e == null) continue;
            for (EvaluateContent o : ms.lists)
            {
                if (o == null) continue;

                String key = o.isCombined() ? e.getIdentifier() : o.getIdentifier();
                Object resolver = e.getResolver(key);
                if (resolver == null || resolver.equals(o.getResolver(key)) == false || e.getComparable() == null || o.getComparable() == null || e.getComparable().compareTo(o.getComparable()) != 0) continue;
                temp.remove(o);
                break;
            }
        }
        this.lists.addAll(temp);
        temp.clear();
        temp = null;
        return this;
    }
}
