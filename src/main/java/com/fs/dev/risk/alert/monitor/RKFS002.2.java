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
import com.fs.dev.risk.MonitorTable;
import com.fs.dev.risk.alert.util.RiskAlertUtility;
import com.fs.dev.risk.monitor.MonitorException;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

public class RKFS002
    extends MonitorTable
    implements RecordSetInterface {

  private BeanUtility butil = new BeanUtility();

  private String noneacctfilter = "noneacctfilter";

  private RiskAlertUtility riskutil = new RiskAlertUtility();

  /**
   * 卖出成交手数
   */
  public BigDecimal BRK_SELLSTOCKVOLUME(Map args, Map transientVar) throws
      Exception {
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

    Structure struct = StructureManager.get("BRK_SELLSTOCKVOLUME");
    if (struct == null) {
      throw new MonitorException(
          "BRK_SELLSTOCKVOLUME structure not found");
    }
    String commandWithParams = "BRK_SELLSTOCKVOLUME()";

    //证券代码
    String secsymbol = (String) transientVar.get("subfilter4");
    //客户类型
    String custtype = (String) transientVar.get("custtype");
    //账户类型
    String acctype = (String) transientVar.get("custacct");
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

    if (this.noneacctfilter != null &&
        !this.noneacctfilter.equalsIgnoreCase(card)) {
      return null;
    }
    Trace.debug(this, "itemno : " + transientVar.get("itemno"));
    int itemno = 0;
    if (transientVar.get("itemno") != null) {
      itemno = Integer.parseInt(transientVar.get("itemno").toString());
    }
    ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
    Trace.debug(this, itemno + "=expression : " + exp);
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

    BigDecimal brksellstkvol = new BigDecimal(0);
    KnSQL knsql = new KnSQL(this);

    knsql.clear();
    knsql.append("select sum(volume) sumvol ");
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

    ResultSet rs = knsql.executeQuery(getConnection());
    if (rs != null) {
      if (rs.next()) {
        brksellstkvol = butil.parseBigDecimal(rs.getString("sumvol"));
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
    return brksellstkvol;
  }

  /**
   * 卖出成交金额
   */
  public BigDecimal BRK_SELLSTOCKVALUE(Map args, Map transientVar) throws
      Exception {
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

    Structure struct = StructureManager.get("BRK_SELLSTOCKVALUE");
    if (struct == null) {
      throw new MonitorException("BRK_SELLSTOCKVALUE structure not found");
    }
    String commandWithParams = "BRK_SELLSTOCKVALUE()";

    //证券代码
    String secsymbol = (String) transientVar.get("subfilter4");
    //客户类型
    String custtype = (String) transientVar.get("custtype");
    //账户类型
    String acctype = (String) transientVar.get("custacct");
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

    if (this.noneacctfilter != null &&
        !this.noneacctfilter.equalsIgnoreCase(card)) {
      return null;
    }
    Trace.debug(this, "itemno : " + transientVar.get("itemno"));
    int itemno = 0;
    if (transientVar.get("itemno") != null) {
      itemno = Integer.parseInt(transientVar.get("itemno").toString());
    }
    ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
    Trace.debug(this, itemno + "=expression : " + exp);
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
    BigDecimal brksellstkval = new BigDecimal(0);
    KnSQL knsql = new KnSQL(this);

    knsql.clear();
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

    ResultSet rs = knsql.executeQuery(getConnection());
    if (rs != null) {
      if (rs.next()) {
        brksellstkval = butil.parseBigDecimal(rs.getString("sumval"));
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
    return brksellstkval;
  }

  /**
   * 质押在押融资金额
   */
  public BigDecimal BRK_CBLOAN(Map args, Map transientVar) throws Exception {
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

    Structure struct = StructureManager.get("BRK_CBLOAN");
    if (struct == null) {
      throw new MonitorException("BRK_CBLOAN structure not found");
    }
    String commandWithParams = "BRK_CBLOAN()";

    if (this.noneacctfilter != null &&
        !this.noneacctfilter.equals(card)) {
      return null;
    }

    int itemno = 0;
    if (transientVar.get("itemno") != null) {
      itemno = Integer.parseInt(transientVar.get("itemno").toString());
    }
    ExpressionInterface exp = (ExpressionInterface) transientVar.get(
        "expression");
    Trace.debug(this, itemno + "=expression : " + exp);

    if (exp != null) {
      Map map = exp.getFilter("BRK_CBLOAN");
      Trace.debug(this, "filter : " + map);
      itemno = exp.getItem();
    }

    String cond = "where";
    BigDecimal sumcbloan = new BigDecimal(0);
    KnSQL knsql = new KnSQL(this);
    knsql.clear();
    knsql.append(" select sum(a.debt) sumcbloan ");
    knsql.append(" from RMTCCB a,RMTCM b ");
    knsql.append(" where a.accountno=b.accountno ");
    knsql.append(" and b.acctype='B' ");
    ResultSet rs = knsql.executeQuery(this.getConnection());
    if (rs != null) {
      Trace.debug(this, " BRK_CBLOAN  ResultSet = [Not Null]");
      if (rs.next()) {
        sumcbloan = rs.getBigDecimal("sumcbloan");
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
    if (!this.isAlwaysEvaluated() &&
        person != null) {
      person.setAccordingTo(commandWithParams, sumcbloan);
    }
    Trace.info(this,
               itemno + "=" + "BRK_CBLOAN" + " Filter [" +
               "]" + " exp:" + exp +
               ",@person=" + person + ", result=" + sumcbloan);
    return sumcbloan;
  }

  /**
   * 委买市值(金额)
   */
  public BigDecimal BUYSTOCKVALUE(Map args, Map transientVar) throws Exception {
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

    Trace.debug(this, "itemno : " + transientVar.get("itemno"));
    int itemno = 0;
    if (transientVar.get("itemno") != null) {
      itemno = Integer.parseInt(transientVar.get("itemno").toString());
    }
    ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
    Trace.debug(this, itemno + "=expression : " + exp);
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

    BigDecimal buystkval = new BigDecimal(0);
    KnSQL knsql = new KnSQL(this);
    knsql.clear();
    knsql.append("select sum(o.volume * o.price) sumval ");
    knsql.append(
        "  from RMTORD as o left join RMTTRD t on o.traderid = t.traderid ");

    knsql.append(" where o.side = 'B' "); //买方向交易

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
      knsql.append("   and t.tradergroup in (" +
                   this.riskutil.fillSingleQuote(tradergroup) + ") ");
    }
    Trace.info(this,"SQL = ["+knsql.toString()+"]");
    ResultSet rs2 = knsql.executeQuery(getConnection());
    if (rs2 != null) {
      if (rs2.next()) {
        buystkval = butil.parseBigDecimal(rs2.getString("sumval"));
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
    return buystkval;
  }

}
