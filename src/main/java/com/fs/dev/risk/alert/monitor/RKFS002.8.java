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

public class RKFS002 extends MonitorTable implements RecordSetInterface {

  private BeanUtility butil = new BeanUtility();
  private String noneacctfilter = "noneacctfilter";
  private RiskAlertUtility riskutil = new RiskAlertUtility();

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
      return null;
    }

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
    	ResultSet rs = riskutil.getFilter("SHARE_CEILING",item_no,getConnection());
    	if (rs!=null){
    		if (rs.next()){
    			filsubfilter4 = rs.getString("subfilter4");
    		}
    		close (rs);
    	}
    }

    String commandWithParams = "SHARE_CEILING" + "(" + filsubfilter4 + ")";

    // build statement
    MultipleContent result = new MultipleContent();

    String cond = "where";
    KnSQL knsql = new KnSQL(this);
    // retrieve record
    knsql.clear();
    knsql.append("select secsymbol,ceiling ");
    knsql.append("  from RMTSTK ");
    if ((filsubfilter4 != null) && (! filsubfilter4.trim().equals("*")) && !"".equals(filsubfilter4.trim())) {
      knsql.append(cond.trim());
      knsql.append(" secsymbol in (" + riskutil.fillSingleQuote(filsubfilter4) + ") ");
    }

    BigDecimal shareceil;
    String sector;
    ResultSet rs = knsql.executeQuery(getConnection());
    if (rs != null) {
      while (rs.next()) {
    	shareceil = butil.parseBigDecimal(rs.getString("ceiling"));
        sector = rs.getString("secsymbol");
		if ((sector != null) && (shareceil != null)) {
		  result.addElement(new ShareContent(sector, shareceil));
		}
      }
      close(rs);
      if (person != null && !result.isEmpty()) {
        ReferenceInterface ref = person.addReference("SHARE_CEILING", new Reference(new Long(System.nanoTime()), item_no + "",  result));
        if (!isAlwaysEvaluated()) {
           person.addAccordingReference(commandWithParams, ref);
        }
      }
    }

    if (!isAlwaysEvaluated() && (person != null && !result.isEmpty())) {
      person.setAccordingTo(commandWithParams, result);
    }

    com.fs.bean.misc.Trace.info(this, item_no + "=" + "SHARE_CEILING" + " Filter [secsymbol=" + filsubfilter4 + "]"
                   + " exp:" + exp + ",@person=" + person
                   + ", result=" + result);

    return result;
  }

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
      return null;
    }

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
    	ResultSet rs = riskutil.getFilter("SHARE_FLOOR",item_no,getConnection());
    	if (rs!=null){
    		if (rs.next()){
    			filsubfilter4 = rs.getString("subfilter4");
    		}
    		close (rs);
    	}
    }

    String commandWithParams = "SHARE_FLOOR" + "(" + filsubfilter4 + ")";

    // build statement
    MultipleContent result = new MultipleContent();

    String cond = "where";
    KnSQL knsql = new KnSQL(this);
    // retrieve record
    knsql.clear();
    knsql.append("select secsymbol,floor ");
    knsql.append("  from RMTSTK ");
    if ((filsubfilter4 != null) && (! filsubfilter4.trim().equals("*")) && !"".equals(filsubfilter4.trim())) {
      knsql.append(cond.trim());
      knsql.append(" secsymbol in (" + riskutil.fillSingleQuote(filsubfilter4) + ") ");
    }

	BigDecimal sharefloor;
    String sector;
    ResultSet rs = knsql.executeQuery(getConnection());
    if (rs != null) {
      while (rs.next()) {
    	sharefloor = rs.getBigDecimal("floor");
        sector = rs.getString("secsymbol");
        if ((sector != null) && (sharefloor != null)) {
        	result.addElement(new ShareContent(sector, sharefloor));
        }
      }
      close(rs);
      if (person != null && !result.isEmpty()) {
        ReferenceInterface ref = person.addReference("SHARE_FLOOR", new Reference(new Long(System.nanoTime()), item_no + "",  result));
        if (!isAlwaysEvaluated()) {
           person.addAccordingReference(commandWithParams, ref);
        }
      }
    }

    if (!isAlwaysEvaluated() && (person != null && !result.isEmpty())) {
      person.setAccordingTo(commandWithParams, result);
    }

    com.fs.bean.misc.Trace.info(this, item_no + "=" + "SHARE_FLOOR" + " Filter [secsymbol=" + filsubfilter4 + "]"
            + " exp:" + exp + ",@person=" + person
            + ", result=" + result);


    return result;
  }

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
      return null;
    }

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
    	ResultSet rs = riskutil.getFilter("SHARE_OFFER",item_no,getConnection());
    	if (rs!=null){
    		if (rs.next()){
    			filsubfilter4 = rs.getString("subfilter4");
    		}
    		close (rs);
    	}
    }

    String commandWithParams = "SHARE_OFFER" + "(" + filsubfilter4 + ")";

    // build statement
    MultipleContent result = new MultipleContent();

    KnSQL knsql = new KnSQL(this);
    // retrieve record
    knsql.clear();
    knsql.append("select s.secsymbol,t.best1 ");
    knsql.append("  from RMTSTP t,RMTSTK s ");
    knsql.append(" where t.side = 'S' ");
    knsql.append("   and t.secno = s.secno ");
    if ((filsubfilter4 != null) && (! filsubfilter4.trim().equals("*")) && !"".equals(filsubfilter4.trim())) {
      knsql.append("   and s.secsymbol in (" + riskutil.fillSingleQuote(filsubfilter4) + ") ");
    }

	BigDecimal shareoffer;
    String sector;
    ResultSet rs = knsql.executeQuery(getConnection());
    if (rs != null) {
      while (rs.next()) {
    	shareoffer = rs.getBigDecimal("best1");
        sector = rs.getString("secsymbol");
		if ((sector != null) && (shareoffer != null)){
		  result.addElement(new ShareContent(sector, shareoffer));
		}
      }
      close(rs);
      if (person != null && !result.isEmpty()) {
        ReferenceInterface ref = person.addReference("SHARE_OFFER", new Reference(new Long(System.nanoTime()), item_no + "",  result));
        if (!isAlwaysEvaluated()) {
           person.addAccordingReference(commandWithParams, ref);
        }
      }
    }

    if (!isAlwaysEvaluated() && (person != null && !result.isEmpty())) {
      person.setAccordingTo(commandWithParams, result);
    }

    com.fs.bean.misc.Trace.info(this, item_no + "=" + "SHARE_OFFER" + " Filter [secsymbol=" + filsubfilter4 + "]"
           + " exp:" + exp + ",@person=" + person
           + ", result=" + result);

    return result;
  }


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

    String filsubfilter4 =  (String) transientVar.get("subfilter4");
    if (filsubfilter4==null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
    	  filsubfilter4 = (String) prop.get("subfilter4");
      }
    }

    String filsubfilter2 =  (String) transientVar.get("subfilter2");
    if (filsubfilter2==null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
    	  filsubfilter2 = (String) prop.get("subfilter2");
      }
    }

    String filsubfilter1 =  (String) transientVar.get("subfilter1");
    if (filsubfilter1==null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
    	  filsubfilter1 = (String) prop.get("subfilter1");
      }
    }

    String filsubcustacct =  (String) transientVar.get("custacct");
    if (filsubcustacct==null) {
      Map prop = (Map) transientVar.get("properties");
      if (prop != null) {
    	  filsubcustacct = (String) prop.get("custacct");
      }
    }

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
    if (exp!=null){
    	Map map = exp.getFilter("SHARE_POSITION");
    	Trace.debug(this, "filter : " + map);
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
    	ResultSet rs = riskutil.getFilter("SHARE_POSITION",item_no,getConnection());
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
    	close (rs);
    }

    // check account running for one person
    if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card) && filsubfilter1 != null &&  filsubfilter1.indexOf(card) <0) {
        return null;
      } 

    String commandWithParams = "SHARE_POSITION" + "(" + 
      filsubfilter4 + "," + 
      filsubfilter2 + "," + 
      filsubfilter1 + "," + 
      filsubcustacct + "," +
      filsubcusttype + ")";

    // build statement
    MultipleContent result = new MultipleContent();

    String cond = "where";
    KnSQL knsql = new KnSQL(this);
    // retrieve record
    knsql.clear();
    knsql.append("select c.secsymbol,sum(c.actualvolume) as sumavailvol ");
    knsql.append("  from RMTCPS as c left join RMTCM as a on a.accountno = c.accountno ");
    if ((filsubfilter4 != null) && (! filsubfilter4.trim().equals("*")) && !"".equals(filsubfilter4.trim())) {
      knsql.append(cond.trim());
      knsql.append(" c.localsymbol in (" + riskutil.fillSingleQuote(filsubfilter4) + ") ");
      cond = "and";
    }

    if ((filsubfilter2 != null) && (! filsubfilter2.trim().equals("*")) && !"".equals(filsubfilter2.trim())) {
      knsql.append(cond.trim());
      knsql.append(" c.sectype in (" + filsubfilter2.trim() + ") ");
      cond = "and";
    }

    if ((filsubfilter1 != null) && (! filsubfilter1.trim().equals("*")) && !"".equals(filsubfilter1.trim())) {
      knsql.append(cond.trim());
      knsql.append(" a.accountno in (" + riskutil.fillSingleQuote(filsubfilter1) + ") ");
      cond = "and";
    }

    if ((filsubcustacct != null) && (! filsubcustacct.trim().equals("*")) && !"".equals(filsubcustacct.trim())) {
      knsql.append(cond.trim());
      knsql.append(" a.acctype in (" + riskutil.fillSingleQuote(filsubcustacct) + ") ");
      cond = "and";
    }

    if ((filsubcusttype != null) && (! filsubcusttype.trim().equals("*")) && !"".equals(filsubcusttype.trim())) {
      knsql.append(cond.trim());
      knsql.append(" a.custtype in (" + riskutil.fillSingleQuote(filsubcusttype) + ") ");
      cond = "and";
    }

    knsql.append("group by secsymbol ");

    BigDecimal sharepos;
    String sector;
    ResultSet rs = knsql.executeQuery(getConnection());
    if (rs != null) {
      while (rs.next()) {
    	sharepos = butil.parseBigDecimal(rs.getString("sumavailvol"));
        sector = rs.getString("secsymbol");
        if ((sector != null) && (sharepos != null)) {
        	result.addElement(new ShareContent(sector, sharepos));
        }
      }
      close(rs);
      if (person != null && !result.isEmpty()) {
        ReferenceInterface ref = person.addReference("SHARE_POSITION", new Reference(new Long(System.nanoTime()), item_no + "",  result));
        if (!isAlwaysEvaluated()) {
           person.addAccordingReference(commandWithParams, ref);
        }
      }
    }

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

    return result;
  }

}
