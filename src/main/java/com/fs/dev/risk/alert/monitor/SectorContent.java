/*
 * Holds one sector name with an amount and gives the comparison, matching and output forms that
 * monitor contents use. Ordering and equality look at both fields. getComparable exposes the
 * amount for threshold tests and getIdentifier/getResolver expose the sector for pairing, which is
 * how the sector list filters match entries.
 */
package com.fs.dev.risk.alert.monitor;

import com.fs.bean.util.BeanFormat;

import java.math.BigDecimal;

public class SectorContent extends EvaluateContent implements Comparable
{
    public String sector = null;
    public BigDecimal amount = null;
    private BeanFormat format = new BeanFormat();

    public SectorContent()
    {
    }

    public SectorContent(String sector, BigDecimal amount)
    {
        this.sector = sector;
        this.amount = amount;
    }

    /**
     * Orders by sector, then by amount, and a null sector or amount ranks below a non-null one.
     * Example: (BBL, 3000) against (SCB, 1000) is negative because the sectors decide first.
     * Against a BigDecimal only the amount is compared, and a null amount gives -1; any other type
     * also gives -1.
     */
    public int compareTo(Object object)
    {
        if (this == object) return 0;
        if (object instanceof SectorContent)
        {
            SectorContent ref = (SectorContent) object;
            if (this.sector == null || ref.sector == null)
            {
                if (this.sector != null) return 1;
                else if (ref.sector != null) return -1;
                else // 都NULL
                if (this.amount != null && ref.amount != null) return this.amount.compareTo(ref.amount);
                else if (this.amount != null) return 1;
                else return -1;
            }

            int result = this.sector.compareTo(ref.sector);
            if (result == 0)
            {
                if ((this.amount != null) && (ref.amount != null)) return this.amount.compareTo(ref.amount);
                else if (this.amount != null) return 1;
                else return -1;
            }
            else
            {
                return result;
            }
        }
        else if (object instanceof BigDecimal)
        {
            if (this.amount != null) return this.amount.compareTo((BigDecimal) object);
            return -1;
        }
        return -1;
    }

    public boolean equals(Object object)
    {
        if (this == object) return true;
        if (object instanceof SectorContent)
        {
            SectorContent ref = (SectorContent) object;
            boolean b1 = ((this.sector == null) && (ref.sector == null)) || ((this.sector != null) && this.sector.equals(ref.sector));
            // BigDecimal equals counts scale, so amounts 2000 and 2000.00 are unequal here
            // although compareTo finds them equal.
            boolean b2 = ((this.amount == null) && (ref.amount == null)) || ((this.amount != null) && this.amount.equals(ref.amount));
            if (b1 && b2) return true;
        }
        return false;
    }

    public BigDecimal getBigDecimal()
    {
        return amount;
    }

    public Comparable getComparable()
    {
        return this.amount;
    }

    public Object[] getContents()
    {
        return new Object[]
            { sector, amount };
    }

    public String getIdentifier()
    {
        // Sector lists pair entries on the sector value by default.
        return "sector";
    }

    public Object getResolver(String identifier)
    {
        if ("sector".equals(identifier)) return sector;
        if ("amount".equals(identifier)) return amount;
        // Any key other than sector or amount falls back to the sector.
        return this.sector;
    }

    public String[] getTitles()
    {
        return new String[]
            { "Sector", "Value" };
    }

    public void setBigDecimal(BigDecimal value)
    {
        this.amount = value;
    }

    public String toHTML()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("<pre>");
        buf.append(this.sector);
        buf.append("\t\t");
        // A null amount prints as 0; otherwise the pattern #,##0.00 is used.
        buf.append(this.amount == null ? "0" : format.formatDecimal(this.amount, "#,##0.00"));
        buf.append("</pre>");
        return buf.toString();
    }

    public String toJSON()
    {
        // Null fields come out as the quoted text null, through string concatenation.
        return "[\"" + this.sector + "\",\"" + this.amount + "\"]";
    }

    public String toString()
    {
        return super.toString() + "{" + this.sector + "," + this.amount + "}";
    }

    public String toTEXT()
    {
        return this.sector + "," + this.amount;
    }

    public String toXML()
    {
        StringBuffer buf = new StringBuffer();
        // Null fields become empty elements.
        buf.append("<sector>" + (this.sector == null ? "" : this.sector) + "</sector>");
        buf.append("<amount>" + (this.amount == null ? "" : "" + this.amount) + "</amount>");
        return buf.toString();
    }
}
