package com.fs.dev.risk.alert.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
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

/*
 * Share-related risk monitors. The methods here build and run queries for bid,
 * capital, cost basis and position data, then attach the results to the person.
 */
public class RKFS002 extends MonitorTable implements RecordSetInterface {

	private String noneacctfilter =  "noneacctfilter" ;
	private RiskAlertUtility riskutil=new RiskAlertUtility();


	public MultipleContent SHARE_BID(Map args, Map transientVar) throws Exception {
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
		if (struct == null) {
			throw new MonitorException("SHARE_BID structure not found");
		}

		if (noneacctfilter != null) {
			if (!noneacctfilter.equalsIgnoreCase(card)) {
				return null ;
			}
		}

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

		if (exp != null) {
			Map map=exp.getFilter("SHARE_BID");
			Trace.debug(this,"filter : "+ map);
			if (map != null) {
				secsymbol= (String) map.get("subfilter4");
			}
			itemno = exp.getItem();
		}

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
		MultipleContent result = new MultipleContent();
		KnSQL knsql = new KnSQL(this);

		 knsql.clear();
 		 knsql.append("select s.secsymbol,t.best1 ");
 		 knsql.append("  from RMTSTP t,RMTSTK s ");
 		 knsql.append(" where t.side = 'B' ");
 		 knsql.append("   and t.secno = s.secno ");
	     if(secsymbol != null && !secsymbol.trim().equals("*")&& !"".equals(secsymbol.trim()))
   			knsql.append(" and s.secsymbol in ("+riskutil.fillSingleQuote(secsymbol)+") " );
 		 ResultSet rs = knsql.executeQuery(getConnection());

		if (rs != null) {
			while (rs.next()) {
				BigDecimal sharebid		=  rs.getBigDecimal("best1");
				String sector      = rs.getString("secsymbol") ;
				if  (sector!=null && sharebid != null  )
				result.addElement(new ShareContent(sector, sharebid));
			}
			close(rs) ;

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
			if (!result.isEmpty()) {
				person.setAccordingTo(commandWithParams, result);
			}
		}

		Trace.info(this, itemno + "=" + command + " Filter [secsymbol=" + secsymbol + "] " +
			"exp:" + exp  + 	",@person=" + person + ", result=" + result);


		return result ;
  	}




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

		if (noneacctfilter != null) {
			if (!noneacctfilter.equals(card)) {
				return null ;
			}
		}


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

		if (exp != null) {
			Map map=exp.getFilter("SHARE_CAP");
			Trace.debug(this,"filter : "+ map);
			if (map != null) {
				sharecode= (String) map.get("subfilter4");
			}
			itemno = exp.getItem();
		}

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
		MultipleContent result = new MultipleContent();

		KnSQL knsql = new KnSQL(this);

		 knsql.clear();
 		 knsql.append("select sharecode,capital as scapital");
 		 knsql.append("  from RM_STOCK_CAP ");
	     if(sharecode != null && !sharecode.trim().equals("*")&& !"".equals(sharecode.trim()))
   			knsql.append(" where sharecode in ("+riskutil.fillSingleQuote(sharecode)+") " );
 		 ResultSet rs = knsql.executeQuery(getConnection());

		if (rs != null) {
			while (rs.next()) {
				BigDecimal sharecap		       =  rs.getBigDecimal("scapital");
				String sector                  =  rs.getString("sharecode") ;
				if  (sector!=null && sharecap != null  )
				result.addElement(new ShareContent(sector, sharecap));
			}
			close(rs) ;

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
			if (!result.isEmpty()) {
				person.setAccordingTo(commandWithParams, result);
			}
		}

		Trace.info(this, itemno + "=" + command + " Filter [sharecode=" + sharecode + "] " +
			"exp:" + exp  + 	",@person=" + person + ", result=" + result);


		return result ;
  	}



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

		String sharecode 		= (String) transientVar.get("subfilter4");
		if(sharecode == null)
  		{
   			Map prop = (Map) transientVar.get("properties");
   			if(prop != null)
   				sharecode = (String)prop.get("subfilter4");
  		}

		if (noneacctfilter != null) {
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

		if (exp != null) {
			Map map=exp.getFilter("SHARE_CBCOST");
			Trace.debug(this,"filter : "+ map);
			if (map != null) {
				sharecode= (String) map.get("subfilter4");
			}
			itemno = exp.getItem();
		}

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
		MultipleContent result = new MultipleContent();
		String cond = "where";
		KnSQL knsql = new KnSQL(this);

		knsql.clear();
		knsql.append("select a.secsymbol,sum(a.amount) as sumcbcost ");
		knsql.append(" from RMTCPS a, RMTCCB b ");
		knsql.append(cond.trim());
		knsql.append(" a.sectype = '02' ");
		cond = "and";

		knsql.append(cond.trim());
		knsql.append(" a.accountno = b.accountno ");

		if(sharecode != null && !sharecode.trim().equals("*")&& !"".equals(sharecode.trim()))
		{
			knsql.append(cond.trim());
			knsql.append(" a.secsymbol in ("+riskutil.fillSingleQuote(sharecode)+") " );
			cond = "and";
		}
		knsql.append(" group by secsymbol ");
		ResultSet rs2= knsql.executeQuery(getConnection());

		if (rs2 != null) {
			while (rs2.next()) {
				BigDecimal sumcbcost		       =  rs2.getBigDecimal("sumcbcost");
				String sector                  =  rs2.getString("secsymbol") ;
				if  (sector!=null && sumcbcost != null  )
				result.addElement(new ShareContent(sector, sumcbcost));
			}
			close(rs2) ;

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
			if (!result.isEmpty()) {
				person.setAccordingTo(commandWithParams, result);
			}
		}

		Trace.info(this, itemno + "=" + command + " Filter [" +
		       "sharecode=" + sharecode + "] exp:" + exp  + 	",@person=" + person + ", result=" + result);


		return result ;
  	}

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

		if (noneacctfilter != null) {
			if (!noneacctfilter.equals(card)) {
				return null ;
			}
		}

		String cond="where";
		String localsymbol 		= (String) transientVar.get("subfilter4");
		String stock_type  		= (String) transientVar.get("subfilter2");
		String stock_group  		= (String) transientVar.get("subfilter3");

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

		ResultSet rs = riskutil.getFilter("SHARE_CBPOSITION",itemno,getConnection());
		if (rs!=null)
  		{
		  if(rs.next())
		  {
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
		MultipleContent result = new MultipleContent();

		KnSQL knsql = new KnSQL(this);

		knsql.clear();
		knsql.append(" select a.accountno ,a.secsymbol,sum(a.ActualVolume) as sumactaul_vol ");
		knsql.append(" from RMTCPS a,RMTCCB b ");

		knsql.append(" where a.accountno=b.accountno ");
		cond = "and";

		if(localsymbol != null && !localsymbol.trim().equals("*")&& !"".equals(localsymbol.trim()))
		{
			knsql.append(cond.trim());
			knsql.append(" a.secsymbol in ("+riskutil.fillSingleQuote(localsymbol)+") " );
			cond = "and";
		}

		if(stock_type != null && !stock_type.trim().equals("*")&& !"".equals(stock_type.trim()))
		{
			knsql.append(cond.trim());
			knsql.append(" a.sectype in ("+stock_type.trim()+") " );
			cond = "and";
		}


		if(stock_group != null && !stock_group.trim().equals("*")&& !"".equals(stock_group.trim()))
		{
			knsql.append(cond.trim());
			knsql.append(" a.secsymbol in (SELECT SecSymbol FROM RMTSCTRL  Where GRADE = "+riskutil.fillSingleQuote(stock_group)+") " );
		}
		knsql.append("group by a.secsymbol ");


		Trace.info(this, "SQL = ["+getConnection()+"]");


		ResultSet rs2= knsql.executeQuery(getConnection());

		if (rs2 != null) {
			while (rs2.next()) {
				BigDecimal sharecbpos		   =  rs2.getBigDecimal("sumactaul_vol");
				String sector                  =  rs2.getString("secsymbol") ;
				if  (sector!=null && sharecbpos != null  )
				result.addElement(new ShareContent(sector, sharecbpos));
			}
			close(rs2) ;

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
			if (!result.isEmpty()) {
				person.setAccordingTo(commandWithParams, result);
			}
		}

		Trace.info(this, itemno + "=" + command + " Filter [" +
		       "localsymbol=" + localsymbol + ",stock_type=" + stock_type + ",stock_group=" + stock_group + "] exp:" + exp  + ",@person=" + person + ", result=" + result);


		return result ;
  	}



	}
