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
	
	
	public BigDecimal SUM_CREDITLIMIT(Map args, Map transientVar) throws Exception
	{
		String command="SUM_CREDITLIMIT";		
		String card = (String) transientVar.get("card");		
		PersonalInterface person = (PersonalInterface) transientVar.get("person");		
		if(person != null) card = person.getIdentity();		
		if(card == null) throw new MonitorException("Card id not specified");		

		//---------------------------------------------------------------------
		//Retrieve structure.
		//---------------------------------------------------------------------		
		Structure struct = StructureManager.get("SUM_CREDITLIMIT");		
		if(struct == null) throw new MonitorException("SUM_CREDITLIMIT structure not found");
		String commandWithParams = "SUM_CREDITLIMIT()";
	   
		
		//---------------------------------------------------------------------
		//Retrieve each filter from transientVar,properties and expression.
		//attribute from expression by item will overwrite transientVar, properties.
		//---------------------------------------------------------------------
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				accountno = (String) prop.get("subfilter1");			
			}		
		}
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				custtype = (String) prop.get("custtype");			
			}		
		}
		String custacct = (String) transientVar.get("custacct");
		if(custacct == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				custacct = (String) prop.get("custacct");			
			}		
		}
		String mktid = (String) transientVar.get("mktid");
		if(mktid == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				mktid = (String) prop.get("mktid");			
			}		
		}
		String custcode = (String) transientVar.get("custcode");
		if(custcode == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				custcode = (String) prop.get("custcode");			
			}		
		}

		Trace.debug(this,"itemno : "+transientVar.get("itemno"));				
		int itemno=0;
		if(transientVar.get("itemno")!=null){
			itemno = Integer.parseInt((transientVar.get("itemno")).toString()); 
		}
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno+"=expression : "+exp);				
		if(exp != null){		
			Map map = exp.getFilter("SUM_CREDITLIMIT");
			Trace.debug(this,"filter : "+map);				
			if(map != null){		
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");		
				custacct = (String) map.get("custacct");		
				mktid = (String) map.get("mktid");		
				custcode = (String) map.get("custcode");		
			}
			itemno = exp.getItem();
		}
		ResultSet rs2 = riskutil.getFilter("SUM_CREDITLIMIT", itemno, getConnection());
		if(rs2 != null){		
			if(rs2.next()){
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");		
				custacct = rs2.getString("custacct");		
				mktid = rs2.getString("mktid");		
				custcode = rs2.getString("custcode");		
			}
			close(rs2);
		}
		
		//---------------------------------------------------------------------
		//verify None accountno Filter validation
		//---------------------------------------------------------------------
		if(noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card))
		{
			if(accountno != null && accountno.indexOf(card) < 0){
				return null;
			}
		}

		//---------------------------------------------------------------------
		//Retrieve data from table, convert it to BigDecimal.
		//---------------------------------------------------------------------
		String cond="where";
		BigDecimal sumcreditlimit = new BigDecimal(0);		
		KnSQL knsql = new KnSQL(this);
		
		knsql.clear();		
		
		knsql.append("select sum(creditlimit) sumcreditlimit");		
		
		knsql.append("  from RMTCM "); 	
		
		//---------------------------------------------------------------------
		//append accountno filter sql command
		//---------------------------------------------------------------------
		if(accountno!=null && !accountno.trim().equals("*") && !"".equals(accountno.trim())){
			knsql.append(cond.trim());		
			knsql.append(" accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
			cond="and";
		}

		//---------------------------------------------------------------------
		//append custtype filter sql command
		//---------------------------------------------------------------------
		if(custtype!=null && !custtype.trim().equals("*") && !"".equals(custtype.trim())){
			knsql.append(cond.trim());		
			knsql.append(" custtype in ("+riskutil.fillSingleQuote(custtype)+") ");
			cond="and";
		}

		//---------------------------------------------------------------------
		//append custacct filter sql command
		//---------------------------------------------------------------------
		if(custacct!=null && !custacct.trim().equals("*") && !"".equals(custacct.trim())){
			knsql.append(cond.trim());		
			knsql.append(" acctype in ("+riskutil.fillSingleQuote(custacct)+") ");
			cond="and";
		}
		//---------------------------------------------------------------------
		//append mktid filter sql command
		//---------------------------------------------------------------------
		if(mktid!=null && !mktid.trim().equals("*") && !"".equals(mktid.trim())){
			knsql.append(cond.trim());		
			knsql.append(" traderid in ("+riskutil.fillSingleQuote(mktid)+") ");
			cond="and";
		}
		//---------------------------------------------------------------------
		//append custcode filter sql command
		//---------------------------------------------------------------------
		if(custcode!=null && !custcode.trim().equals("*") && !"".equals(custcode.trim())){
			knsql.append(cond.trim());		
			knsql.append(" custcode in ("+riskutil.fillSingleQuote(custcode)+") ");
		}
		//---------------------------------------------------------------------
		//execute sql command.
		//---------------------------------------------------------------------
		ResultSet rs = knsql.executeQuery(this.getConnection());				
		if(rs != null)
		{		
			if(rs.next()) 
			{
				//------------------------------------------------------------------------------------
				//parse from String to BigDecimal.
				//------------------------------------------------------------------------------------
				sumcreditlimit  = butil.parseBigDecimal(rs.getString("sumcreditlimit"));				
				
				//-------------------------------------------------------------------------------------
				//Verify person not null for evaluate.
				//-------------------------------------------------------------------------------------
				if(person != null)
				{
					//---------------------------------------------------------------------------------
					//Add reference with the structure name as a key and keep it in the
					//PersonalInterface object.
					//---------------------------------------------------------------------------------
					ReferenceInterface ref = person.addReference("SUM_CREDITLIMIT", new Reference(new Long(System.nanoTime()),itemno+"",sumcreditlimit));
					
					//---------------------------------------------------------------------------------
					//Keep the reference for the accordingTo command when not always evaluated.
					//---------------------------------------------------------------------------------
					if(!isAlwaysEvaluated())person.addAccordingReference(commandWithParams, ref);
				}
			}
			close(rs);
		}
		
		//-----------------------------------------------------------------------------------------
		//save the result for the accordingTo command when not always evaluated.
		//-----------------------------------------------------------------------------------------			
		if(!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, sumcreditlimit);
		
		//-----------------------------------------------------------------------------------------
		//print out log with all filter for trace.
		//-----------------------------------------------------------------------------------------
		Trace.info(this,itemno+"="+"SUM_CREDITLIMIT"+" Filter ["+"accountno="+accountno+",custtype="+custtype+",custacct="+custacct+",mktid="+mktid+",custcode="+custcode+"] exp:"+exp+",@person="+person+", result="+sumcreditlimit);	
		return sumcreditlimit;
	}


	/**
	 * for get sum_debt
	 * 
	 */
	public BigDecimal SUM_DEBT(Map args, Map transientVar) throws Exception
	{
		String command="SUM_DEBT";		
		String card = (String) transientVar.get("card");		
		PersonalInterface person = (PersonalInterface) transientVar.get("person");		
		if(person != null) card = person.getIdentity();		
		if(card == null) throw new MonitorException("Card id not specified");		

		//---------------------------------------------------------------------
		//Retrieve structure.
		//---------------------------------------------------------------------		
		Structure struct = StructureManager.get("SUM_DEBT");		
		if(struct == null) throw new MonitorException("SUM_DEBT structure not found");
		String commandWithParams = "SUM_DEBT()";
	   
		
		//---------------------------------------------------------------------
		//Retrieve each filter from transientVar,properties and expression.
		//attribute from expression by item will overwrite transientVar, properties.
		//---------------------------------------------------------------------
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				accountno = (String) prop.get("subfilter1");			
			}		
		}
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				custtype = (String) prop.get("custtype");			
			}		
		}

		Trace.debug(this,"itemno : "+transientVar.get("itemno"));				
		int itemno=0;
		if(transientVar.get("itemno")!=null){
			itemno = Integer.parseInt((transientVar.get("itemno")).toString()); 
		}
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno+"=expression : "+exp);				
		if(exp != null){		
			Map map = exp.getFilter("SUM_DEBT");
			Trace.debug(this,"filter : "+map);				
			if(map != null){		
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");		
			}
			itemno = exp.getItem();
		}
		ResultSet rs2 = riskutil.getFilter("SUM_DEBT", itemno, getConnection());
		if(rs2 != null){		
			if(rs2.next()){
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");		
			}
			close(rs2);
		}
		
		//---------------------------------------------------------------------
		//verify None accountno Filter validation
		//---------------------------------------------------------------------
		if(noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card))
		{
			if(accountno != null && accountno.indexOf(card) < 0){
				return null;
			}
		}

		//---------------------------------------------------------------------
		//Retrieve data from table, convert it to BigDecimal.
		//---------------------------------------------------------------------
		String cond="where";
		BigDecimal sumdebt = new BigDecimal(0);		
		KnSQL knsql = new KnSQL(this);
		
		knsql.clear();		
		
		knsql.append("select sum(debt) sumdebt");		
		
		knsql.append("  from RMTCCB "); 	
		
		//---------------------------------------------------------------------
		//append accountno filter sql command
		//---------------------------------------------------------------------
		if(accountno!=null && !accountno.trim().equals("*") && !"".equals(accountno.trim())){
			knsql.append(cond.trim());		
			knsql.append(" accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
			cond="and";
		}

		//---------------------------------------------------------------------
		//append custtype filter sql command
		//---------------------------------------------------------------------
		if(custtype!=null && !custtype.trim().equals("*") && !"".equals(custtype.trim())){
			knsql.append(cond.trim());		
			knsql.append(" custtype in ("+riskutil.fillSingleQuote(custtype)+") ");
		}

		//---------------------------------------------------------------------
		//execute sql command.
		//---------------------------------------------------------------------
		ResultSet rs = knsql.executeQuery(this.getConnection());				
		if(rs != null)
		{		
			if(rs.next()) 
			{
				//------------------------------------------------------------------------------------
				//parse from String to BigDecimal.
				//------------------------------------------------------------------------------------
				sumdebt  = butil.parseBigDecimal(rs.getString("sumdebt"));				
				
				//-------------------------------------------------------------------------------------
				//Verify person not null for evaluate.
				//-------------------------------------------------------------------------------------
				if(person != null)
				{
					//---------------------------------------------------------------------------------
					//Add reference with the structure name as a key and keep it in the
					//PersonalInterface object.
					//---------------------------------------------------------------------------------
					ReferenceInterface ref = person.addReference("SUM_DEBT", new Reference(new Long(System.nanoTime()),itemno+"",sumdebt));
					
					//---------------------------------------------------------------------------------
					//Keep the reference for the accordingTo command when not always evaluated.
					//---------------------------------------------------------------------------------
					if(!isAlwaysEvaluated())person.addAccordingReference(commandWithParams, ref);
				}
			}
			close(rs);
		}
		
		//-----------------------------------------------------------------------------------------
		//save the result for the accordingTo command when not always evaluated.
		//-----------------------------------------------------------------------------------------			
		if(!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, sumdebt);
		
		//-----------------------------------------------------------------------------------------
		//print out log with all filter for trace.
		//-----------------------------------------------------------------------------------------
		Trace.info(this,itemno+"="+"SUM_DEBT"+" Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person+", result="+sumdebt);	
		return sumdebt;
	}
	
	
	/**
	 * for get sum_ee
	 * 
	 */
	public BigDecimal SUM_EE(Map args, Map transientVar) throws Exception
	{
		String command="SUM_EE";		
		String card = (String) transientVar.get("card");		
		PersonalInterface person = (PersonalInterface) transientVar.get("person");		
		if(person != null) card = person.getIdentity();		
		if(card == null) throw new MonitorException("Card id not specified");		

		//---------------------------------------------------------------------
		//Retrieve structure.
		//---------------------------------------------------------------------		
		Structure struct = StructureManager.get("SUM_EE");		
		if(struct == null) throw new MonitorException("SUM_EE structure not found");
		String commandWithParams = "SUM_EE()";
	   
		
		//---------------------------------------------------------------------
		//Retrieve each filter from transientVar,properties and expression.
		//attribute from expression by item will overwrite transientVar, properties.
		//---------------------------------------------------------------------
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				accountno = (String) prop.get("subfilter1");			
			}		
		}
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				custtype = (String) prop.get("custtype");			
			}		
		}

		Trace.debug(this,"itemno : "+transientVar.get("itemno"));				
		int itemno=0;
		if(transientVar.get("itemno")!=null){
			itemno = Integer.parseInt((transientVar.get("itemno")).toString()); 
		}
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno+"=expression : "+exp);				
		if(exp != null){		
			Map map = exp.getFilter("SUM_EE");
			Trace.debug(this,"filter : "+map);				
			if(map != null){		
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");		
			}
			itemno = exp.getItem();
		}
		ResultSet rs2 = riskutil.getFilter("SUM_EE", itemno, getConnection());
		if(rs2 != null){		
			if(rs2.next()){
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");		
			}
			close(rs2);
		}
		
		//---------------------------------------------------------------------
		//verify None accountno Filter validation
		//---------------------------------------------------------------------
		if(noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card))
		{
			if(accountno != null && accountno.indexOf(card) < 0){
				return null;
			}
		}

		//---------------------------------------------------------------------
		//Retrieve data from table, convert it to BigDecimal.
		//---------------------------------------------------------------------
		String cond="where";
		BigDecimal sumee = new BigDecimal(0);		
		KnSQL knsql = new KnSQL(this);
		
		knsql.clear();		
		
		knsql.append("select sum(EE) sumee");		
		
		knsql.append("  from RMTCCB "); 	
		
		//---------------------------------------------------------------------
		//append accountno filter sql command
		//---------------------------------------------------------------------
		if(accountno!=null && !accountno.trim().equals("*") && !"".equals(accountno.trim())){
			knsql.append(cond.trim());		
			knsql.append(" accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
			cond="and";
		}

		//---------------------------------------------------------------------
		//append custtype filter sql command
		//---------------------------------------------------------------------
		if(custtype!=null && !custtype.trim().equals("*") && !"".equals(custtype.trim())){
			knsql.append(cond.trim());		
			knsql.append(" custtype in ("+riskutil.fillSingleQuote(custtype)+") ");
		}

		//---------------------------------------------------------------------
		//execute sql command.
		//---------------------------------------------------------------------
		ResultSet rs = knsql.executeQuery(this.getConnection());				
		if(rs != null)
		{		
			if(rs.next()) 
			{
				//------------------------------------------------------------------------------------
				//parse from String to BigDecimal.
				//------------------------------------------------------------------------------------
				sumee  = butil.parseBigDecimal(rs.getString("sumee"));				
				
				//-------------------------------------------------------------------------------------
				//Verify person not null for evaluate.
				//-------------------------------------------------------------------------------------
				if(person != null)
				{
					//---------------------------------------------------------------------------------
					//Add reference with the structure name as a key and keep it in the
					//PersonalInterface object.
					//---------------------------------------------------------------------------------
					ReferenceInterface ref = person.addReference("SUM_EE", new Reference(new Long(System.nanoTime()),itemno+"",sumee));
					
					//---------------------------------------------------------------------------------
					//Keep the reference for the accordingTo command when not always evaluated.
					//---------------------------------------------------------------------------------
					if(!isAlwaysEvaluated())person.addAccordingReference(commandWithParams, ref);
				}
			}
			close(rs);
		}
		
		//-----------------------------------------------------------------------------------------
		//save the result for the accordingTo command when not always evaluated.
		//-----------------------------------------------------------------------------------------			
		if(!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, sumee);
		
		//-----------------------------------------------------------------------------------------
		//print out log with all filter for trace.
		//-----------------------------------------------------------------------------------------
		Trace.info(this,itemno+"="+"SUM_EE"+" Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person+", result="+sumee);	
		return sumee;
	}
	
	
	/**
	 * for get sum_equity
	 * 
	 */
	public BigDecimal SUM_EQUITY(Map args, Map transientVar) throws Exception
	{
		String command="SUM_EQUITY";		
		String card = (String) transientVar.get("card");		
		PersonalInterface person = (PersonalInterface) transientVar.get("person");		
		if(person != null) card = person.getIdentity();		
		if(card == null) throw new MonitorException("Card id not specified");		

		//---------------------------------------------------------------------
		//Retrieve structure.
		//---------------------------------------------------------------------		
		Structure struct = StructureManager.get("SUM_EQUITY");		
		if(struct == null) throw new MonitorException("SUM_EQUITY structure not found");
		String commandWithParams = "SUM_EQUITY()";
	   
		
		//---------------------------------------------------------------------
		//Retrieve each filter from transientVar,properties and expression.
		//attribute from expression by item will overwrite transientVar, properties.
		//---------------------------------------------------------------------
		String accountno = (String) transientVar.get("subfilter1");
		if(accountno == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				accountno = (String) prop.get("subfilter1");			
			}		
		}
		String custtype = (String) transientVar.get("custtype");
		if(custtype == null){
			Map prop = (Map) transientVar.get("properties");				
			if(prop != null){
				custtype = (String) prop.get("custtype");			
			}		
		}

		Trace.debug(this,"itemno : "+transientVar.get("itemno"));				
		int itemno=0;
		if(transientVar.get("itemno")!=null){
			itemno = Integer.parseInt((transientVar.get("itemno")).toString()); 
		}
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno+"=expression : "+exp);				
		if(exp != null){		
			Map map = exp.getFilter("SUM_EQUITY");
			Trace.debug(this,"filter : "+map);				
			if(map != null){		
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");		
			}
			itemno = exp.getItem();
		}
		ResultSet rs2 = riskutil.getFilter("SUM_EQUITY", itemno, getConnection());
		if(rs2 != null){		
			if(rs2.next()){
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");		
			}
			close(rs2);
		}
		
		//---------------------------------------------------------------------
		//verify None accountno Filter validation
		//---------------------------------------------------------------------
		if(noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card))
		{
			if(accountno != null && accountno.indexOf(card) < 0){
				return null;
			}
		}

		//---------------------------------------------------------------------
		//Retrieve data from table, convert it to BigDecimal.
		//---------------------------------------------------------------------
		String cond="where";
		BigDecimal sumequity = new BigDecimal(0);		
		KnSQL knsql = new KnSQL(this);
		
		knsql.clear();		
		
		knsql.append("select sum(equity) sumequity");		
		
		knsql.append("  from RMTCCB "); 	
		
		//---------------------------------------------------------------------
		//append accountno filter sql command
		//---------------------------------------------------------------------
		if(accountno!=null && !accountno.trim().equals("*") && !"".equals(accountno.trim())){
			knsql.append(cond.trim());		
			knsql.append(" accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
			cond="and";
		}

		//---------------------------------------------------------------------
		//append custtype filter sql command
		//---------------------------------------------------------------------
		if(custtype!=null && !custtype.trim().equals("*") && !"".equals(custtype.trim())){
			knsql.append(cond.trim());		
			knsql.append(" custtype in ("+riskutil.fillSingleQuote(custtype)+") ");
		}

		//---------------------------------------------------------------------
		//execute sql command.
		//---------------------------------------------------------------------
		ResultSet rs = knsql.executeQuery(this.getConnection());				
		if(rs != null)
		{		
			if(rs.next()) 
			{
				//------------------------------------------------------------------------------------
				//parse from String to BigDecimal.
				//------------------------------------------------------------------------------------
				sumequity  = butil.parseBigDecimal(rs.getString("sumequity"));				
				
				//-------------------------------------------------------------------------------------
				//Verify person not null for evaluate.
				//-------------------------------------------------------------------------------------
				if(person != null)
				{
					//---------------------------------------------------------------------------------
					//Add reference with the structure name as a key and keep it in the
					//PersonalInterface object.
					//---------------------------------------------------------------------------------
					ReferenceInterface ref = person.addReference("SUM_EQUITY", new Reference(new Long(System.nanoTime()),itemno+"",sumequity));
					
					//---------------------------------------------------------------------------------
					//Keep the reference for the accordingTo command when not always evaluated.
					//---------------------------------------------------------------------------------
					if(!isAlwaysEvaluated())person.addAccordingReference(commandWithParams, ref);
				}
			}
			close(rs);
		}
		
		//-----------------------------------------------------------------------------------------
		//save the result for the accordingTo command when not always evaluated.
		//-----------------------------------------------------------------------------------------			
		if(!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, sumequity);
		
		//-----------------------------------------------------------------------------------------
		//print out log with all filter for trace.
		//-----------------------------------------------------------------------------------------
		Trace.info(this,itemno+"="+"SUM_EQUITY"+" Filter ["+"accountno="+accountno+",custtype="+custtype+"] exp:"+exp+",@person="+person+", result="+sumequity);	
		return sumequity;
	}
	
	
}
