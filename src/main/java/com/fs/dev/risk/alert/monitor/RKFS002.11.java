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

public class RKFS002 extends MonitorTable implements RecordSetInterface 
{
	private BeanUtility butil = new BeanUtility();
	private String noneacctfilter = "noneacctfilter";
	private RiskAlertUtility riskutil = new RiskAlertUtility();

	public BigDecimal SUM_LIABILITY(Map args, Map transientVar) throws Exception 
	{
		
		
		String command = "SUM_LIABILITY";
		
		
		String card = (String) transientVar.get("card");
		
		/*** person, when given, overrides the card ***/
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null)
			card = person.getIdentity();
		
		if (card == null)
			throw new MonitorException("Card id not specified");
		
		Structure struct = StructureManager.get(command);
		
		if (struct == null)
			throw new MonitorException(command + " structure not found" );
		
		
		String commandWithParams = command+"()";
		
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				accountno = (String) prop.get("subfilter1");
		}
		
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				custtype = (String) prop.get("custtype");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		
		int itemno = 0;
		
		if(transientVar.get("itemno")!=null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		if(exp != null){
			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			if(map != null){
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");
			}
			itemno = exp.getItem();
		}
		
		
		ResultSet rs2 = riskutil.getFilter(command, itemno, this.getConnection());
		if (rs2 != null) 
		{
			if (rs2.next())
		    {
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");
		    }
			this.close(rs2); 
		}
		
		 if(noneacctfilter!=null && !noneacctfilter.equalsIgnoreCase(card) 
				 && accountno!=null && accountno.indexOf(card)<0)
		 {
			 return null;
		 }
		
		String cond = "where"; // where or and
		
		BigDecimal sumliability = new BigDecimal(0);
		
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		knsql.append("select sum(liability) sumliability");
		knsql.append("  from RMTCCB ");
		
		if (accountno != null && !accountno.trim().equals("*")
				&& !"".equals(accountno.trim())) {
			knsql.append(cond.trim());
			knsql.append(" accountno in ("
					+ riskutil.fillSingleQuote(accountno) + ") ");
			cond = "and";
		}
		
		if (custtype != null && !custtype.trim().equals("*")
				&& !"".equals(custtype.trim())) {
			knsql.append(cond.trim());
			knsql.append(" custtype in ("
					+ riskutil.fillSingleQuote(custtype) + ") ");
		}
		
		ResultSet rs = knsql.executeQuery(this.getConnection());
		if (rs != null) 
		{
			if (rs.next())
		    {
				sumliability = this.butil.parseBigDecimal(rs.getString("sumliability"));
				if (person != null)
				{
					ReferenceInterface ref = person.addReference(command, new Reference(new Long(
							System.nanoTime()),itemno+"",sumliability));
							if (!isAlwaysEvaluated())
								person.addAccordingReference(commandWithParams,ref);
				}
		    }
			this.close(rs); 
		}
		
		if (!isAlwaysEvaluated() && person != null)
			person.setAccordingTo(commandWithParams, sumliability);
		
		Trace.info(this, itemno+"="+command + " Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person +", result="+sumliability);
		
		return sumliability;
		
	}
	
	public BigDecimal SUM_LMV(Map args, Map transientVar) throws Exception 
	{
		
		
		String command = "SUM_LMV";
		
		
		String card = (String) transientVar.get("card");
		
		/*** person, when given, overrides the card ***/
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null)
			card = person.getIdentity();
		
		if (card == null)
			throw new MonitorException("Card id not specified");
		
		Structure struct = StructureManager.get(command);
		
		if (struct == null)
			throw new MonitorException(command + " structure not found" );
		
		
		String commandWithParams = command+"()";
		
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				accountno = (String) prop.get("subfilter1");
		}
		
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				custtype = (String) prop.get("custtype");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		
		int itemno = 0;
		
		if(transientVar.get("itemno")!=null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		if(exp != null){
			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			if(map != null){
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");
			}
			itemno = exp.getItem();
		}
		
		
		ResultSet rs2 = riskutil.getFilter(command, itemno, this.getConnection());
		if (rs2 != null) 
		{
			if (rs2.next())
		    {
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");
		    }
			this.close(rs2); 
		}
		
		 if(noneacctfilter!=null && !noneacctfilter.equalsIgnoreCase(card) 
				 && accountno!=null && accountno.indexOf(card)<0)
		 {
			 return null;
		 }
		
		String cond = "where"; // where or and
		
		BigDecimal sumlmv = new BigDecimal(0);
		
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		knsql.append("select sum(LMV) sumlmv");
		knsql.append("  from RMTCCB ");
		
		if (accountno != null && !accountno.trim().equals("*")
				&& !"".equals(accountno.trim())) {
			knsql.append(cond.trim());
			knsql.append(" accountno in ("
					+ riskutil.fillSingleQuote(accountno) + ") ");
			cond = "and";
		}
		
		if (custtype != null && !custtype.trim().equals("*")
				&& !"".equals(custtype.trim())) {
			knsql.append(cond.trim());
			knsql.append(" custtype in ("
					+ riskutil.fillSingleQuote(custtype) + ") ");
		}
		
		ResultSet rs = knsql.executeQuery(this.getConnection());
		if (rs != null) 
		{
			if (rs.next())
		    {
				sumlmv = this.butil.parseBigDecimal(rs.getString("sumlmv"));
				if (person != null)
				{
					ReferenceInterface ref = person.addReference(command, new Reference(new Long(
							System.nanoTime()),itemno+"",sumlmv));
							if (!isAlwaysEvaluated())
								person.addAccordingReference(commandWithParams,ref);
				}
		    }
			this.close(rs); 
		}
		
		if (!isAlwaysEvaluated() && person != null)
			person.setAccordingTo(commandWithParams, sumlmv);
		
		Trace.info(this, itemno+"="+command + " Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person +", result="+sumlmv);
		
		return sumlmv;
		
	}
	
	public BigDecimal SUM_MR(Map args, Map transientVar) throws Exception 
	{
		
		
		String command = "SUM_MR";
		
		
		String card = (String) transientVar.get("card");
		
		/*** person, when given, overrides the card ***/
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null)
			card = person.getIdentity();
		
		if (card == null)
			throw new MonitorException("Card id not specified");
		
		Structure struct = StructureManager.get(command);
		
		if (struct == null)
			throw new MonitorException(command + " structure not found" );
		
		
		String commandWithParams = command+"()";
		
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				accountno = (String) prop.get("subfilter1");
		}
		
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				custtype = (String) prop.get("custtype");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		
		int itemno = 0;
		
		if(transientVar.get("itemno")!=null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		if(exp != null){
			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			if(map != null){
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");
			}
			itemno = exp.getItem();
		}
		
		
		ResultSet rs2 = riskutil.getFilter(command, itemno, this.getConnection());
		if (rs2 != null) 
		{
			if (rs2.next())
		    {
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");
		    }
			this.close(rs2); 
		}
		
		 if(noneacctfilter!=null && !noneacctfilter.equalsIgnoreCase(card) 
				 && accountno!=null && accountno.indexOf(card)<0)
		 {
			 return null;
		 }
		
		String cond = "where"; // where or and
		
		BigDecimal summr = new BigDecimal(0);
		
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		knsql.append("select sum(MR) summr");
		knsql.append("  from RMTCCB ");
		
		if (accountno != null && !accountno.trim().equals("*")
				&& !"".equals(accountno.trim())) {
			knsql.append(cond.trim());
			knsql.append(" accountno in ("
					+ riskutil.fillSingleQuote(accountno) + ") ");
			cond = "and";
		}
		
		if (custtype != null && !custtype.trim().equals("*")
				&& !"".equals(custtype.trim())) {
			knsql.append(cond.trim());
			knsql.append(" custtype in ("
					+ riskutil.fillSingleQuote(custtype) + ") ");
		}
		
		ResultSet rs = knsql.executeQuery(this.getConnection());
		if (rs != null) 
		{
			if (rs.next())
		    {
				summr = this.butil.parseBigDecimal(rs.getString("summr"));
				if (person != null)
				{
					ReferenceInterface ref = person.addReference(command, new Reference(new Long(
							System.nanoTime()),itemno+"",summr));
							if (!isAlwaysEvaluated())
								person.addAccordingReference(commandWithParams,ref);
				}
		    }
			this.close(rs); 
		}
		
		if (!isAlwaysEvaluated() && person != null)
			person.setAccordingTo(commandWithParams, summr);
		
		Trace.info(this, itemno+"="+command + " Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person +", result="+summr);
		
		return summr;
		
	}
	
	public BigDecimal SUM_PP(Map args, Map transientVar) throws Exception 
	{
		
		
		String command = "SUM_PP";
		
		
		String card = (String) transientVar.get("card");
		
		/*** person, when given, overrides the card ***/
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null)
			card = person.getIdentity();
		
		if (card == null)
			throw new MonitorException("Card id not specified");
		
		Structure struct = StructureManager.get(command);
		
		if (struct == null)
			throw new MonitorException(command + " structure not found" );
		
		
		String commandWithParams = command+"()";
		
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				accountno = (String) prop.get("subfilter1");
		}
		
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				custtype = (String) prop.get("custtype");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		
		int itemno = 0;
		
		if(transientVar.get("itemno")!=null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		if(exp != null){
			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			if(map != null){
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");
			}
			itemno = exp.getItem();
		}
		
		// stored filter only fills in what is still missing
	    if(accountno==null || custtype==null)
		{
			ResultSet rs = riskutil.getFilter(command, itemno, this.getConnection());
			if (rs != null) 
			{
				if (rs.next())
			    {
					if(accountno==null)
					 accountno = rs.getString("subfilter1");
					if(custtype==null)
					 custtype = rs.getString("custtype");
			    }
				this.close(rs); 
			}
		}

		
		 if(noneacctfilter!=null && !noneacctfilter.equalsIgnoreCase(card) 
				 && accountno!=null && accountno.indexOf(card)<0)
		 {
			 return null;
		 }
		
		String cond = "where"; // where or and
		
		BigDecimal sumpp = new BigDecimal(0);
		
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		knsql.append("select sum(PP) sumpp");
		knsql.append("  from RMTCCB ");
		
		if (accountno != null && !accountno.trim().equals("*")
				&& !"".equals(accountno.trim())) {
			knsql.append(cond.trim());
			knsql.append(" accountno in ("
					+ riskutil.fillSingleQuote(accountno) + ") ");
			cond = "and";
		}
		
		if (custtype != null && !custtype.trim().equals("*")
				&& !"".equals(custtype.trim())) {
			knsql.append(cond.trim());
			knsql.append(" custtype in ("
					+ riskutil.fillSingleQuote(custtype) + ") ");
		}
		
		ResultSet rs = knsql.executeQuery(this.getConnection());
		if (rs != null) 
		{
			if (rs.next())
		    {
				sumpp = this.butil.parseBigDecimal(rs.getString("sumpp"));
				if (person != null)
				{
					ReferenceInterface ref = person.addReference(command, new Reference(new Long(
							System.nanoTime()),itemno+"",sumpp));
							if (!isAlwaysEvaluated())
								person.addAccordingReference(commandWithParams,ref);
				}
		    }
			this.close(rs); 
		}
		
		if (!isAlwaysEvaluated() && person != null)
			person.setAccordingTo(commandWithParams, sumpp);
		
		Trace.info(this, itemno+"="+command + " Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person +", result="+sumpp);
		
		return sumpp;
		
	}
	
	public BigDecimal SUM_SMV(Map args, Map transientVar) throws Exception 
	{
		
		
		String command = "SUM_SMV";
		
		
		String card = (String) transientVar.get("card");
		
		/*** person, when given, overrides the card ***/
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null)
			card = person.getIdentity();
		
		if (card == null)
			throw new MonitorException("Card id not specified");
		
		Structure struct = StructureManager.get(command);
		
		if (struct == null)
			throw new MonitorException(command + " structure not found" );
		
		
		String commandWithParams = command+"()";
		
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				accountno = (String) prop.get("subfilter1");
		}
		
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");
			if(prop != null)
				custtype = (String) prop.get("custtype");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		
		int itemno = 0;
		
		if(transientVar.get("itemno")!=null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		if(exp != null){
			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			if(map != null){
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");
			}
			itemno = exp.getItem();
		}
		
		
		ResultSet rs2 = riskutil.getFilter(command, itemno, this.getConnection());
		if (rs2 != null) 
		{
			if (rs2.next())
		    {
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");
		    }
			this.close(rs2); 
		}
		
		 if(noneacctfilter!=null && !noneacctfilter.equalsIgnoreCase(card) 
				 && accountno!=null && accountno.indexOf(card)<0)
		 {
			 return null;
		 }
		
		String cond = "where"; // where or and
		
		BigDecimal sumsmv = new BigDecimal(0);
		
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		knsql.append("select sum(SMV) sumsmv");
		knsql.append("  from RMTCCB ");
		
		if (accountno != null && !accountno.trim().equals("*")
				&& !"".equals(accountno.trim())) {
			knsql.append(cond.trim());
			knsql.append(" accountno in ("
					+ riskutil.fillSingleQuote(accountno) + ") ");
			cond = "and";
		}
		
		if (custtype != null && !custtype.trim().equals("*")
				&& !"".equals(custtype.trim())) {
			knsql.append(cond.trim());
			knsql.append(" custtype in ("
					+ riskutil.fillSingleQuote(custtype) + ") ");
		}
		
		ResultSet rs = knsql.executeQuery(this.getConnection());
		if (rs != null) 
		{
			if (rs.next())
		    {
				sumsmv = this.butil.parseBigDecimal(rs.getString("sumsmv"));
				if (person != null)
				{
					ReferenceInterface ref = person.addReference(command, new Reference(new Long(
							System.nanoTime()),itemno+"",sumsmv));
							if (!isAlwaysEvaluated())
								person.addAccordingReference(commandWithParams,ref);
				}
		    }
			this.close(rs); 
		}
		
		if (!isAlwaysEvaluated() && person != null)
			person.setAccordingTo(commandWithParams, sumsmv);
		
		Trace.info(this, itemno+"="+command + " Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person +", result="+sumsmv);
		
		return sumsmv;
		
	}
}
