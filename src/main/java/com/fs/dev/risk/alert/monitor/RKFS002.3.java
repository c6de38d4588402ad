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

	public BigDecimal BUYSTOCKVOLUME(Map args, Map transientVar) throws Exception {
		String command = "BUYSTOCKVOLUME";
		
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null) card = person.getIdentity();
		if (card == null) throw new MonitorException("Card id not specified");
		
		Structure struct = StructureManager.get(command);
		if (struct == null) {
			throw new MonitorException(command+" structure not found");
		}
		
		String commandWithParams = "BUYSTOCKVOLUME()";
		
		String accountno = (String) transientVar.get("subfilter1");
		String secsymbol = (String) transientVar.get("subfilter4");
		String traderid = (String) transientVar.get("teamid");
		String tradergroup = (String) transientVar.get("mktid");
		
		if (accountno == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) accountno = (String) prop.get("subfilter1");
		}
		if (secsymbol == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) secsymbol = (String) prop.get("subfilter4");
		}
		if (traderid == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) traderid = (String) prop.get("teamid");
		}
		if (tradergroup == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) tradergroup = (String) prop.get("mktid");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		int itemno = 0;
		
		if (transientVar.get("itemno") != null)
			itemno =  Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		
		if (exp != null) {

			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			
			if (map != null) {
				accountno = (String) map.get("subfilter1");
				secsymbol = (String) map.get("subfilter4");
				traderid = (String) map.get("teamid");
				tradergroup = (String) map.get("mktid");
			}
			
			itemno = exp.getItem();
		} 
		
		ResultSet rs2 = riskutil.getFilter(command, itemno, getConnection());
		
		if (rs2 != null){
			
			if (rs2.next()){
				accountno = rs2.getString("subfilter1");
				secsymbol = rs2.getString("subfilter4");
				traderid = rs2.getString("teamid");
				tradergroup = rs2.getString("mktid");
			}
			close(rs2);
		}
		
		//skip when the account filter does not cover this card
		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)
				&& accountno != null && accountno.indexOf(card) < 0) return null; 
		
		BigDecimal buystkvol = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);

		knsql.clear();
		knsql.append("select sum(o.volume) sumvol ");
		knsql.append("  from RMTORD as o left join RMTTRD t on o.traderid = t.traderid ");
		knsql.append(" where o.side = 'B' ");

		if (accountno != null && !accountno.trim().equals("*") && !"".equals(accountno.trim()))		
			knsql.append("   and o.accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
		
		if (secsymbol != null && !secsymbol.trim().equals("*") && !"".equals(secsymbol.trim()))		
			knsql.append("   and o.secsymbol in ("+riskutil.fillSingleQuote(secsymbol)+") ");
				
		if (traderid != null && !traderid.trim().equals("*") && !"".equals(traderid.trim()))
			knsql.append("   and o.traderid in ("+riskutil.fillSingleQuote(traderid)+") ");
				
		if (tradergroup != null && !tradergroup.trim().equals("*") && !"".equals(tradergroup.trim()))
			knsql.append("   and t.tradergroup in ("+riskutil.fillSingleQuote(tradergroup)+") ");			


		ResultSet rs = knsql.executeQuery(getConnection());

		if (rs != null) {
			if (rs.next()) {
				buystkvol = butil.parseBigDecimal(rs.getString("sumvol"));
				if (person != null) {
					ReferenceInterface ref = person.addReference(command, new Reference(new Long(System.nanoTime()), itemno+"", buystkvol));
					if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
				}
			}
			close(rs);
		}
		if (!isAlwaysEvaluated()) {
			if (person != null) {
				person.setAccordingTo(commandWithParams, buystkvol);
			}
		}
		Trace.info(this, itemno+"="+command+" Filter [accountno="+accountno+",secsymbol="+secsymbol+",traderid="+traderid+",tradergroup="+tradergroup+"] exp:"+exp+",@person="+person+", result="+buystkvol);
		
		return buystkvol;
	}
		
	public Boolean CALL_FORCE(Map args, Map transientVar) throws Exception {
		
		String command = "CALL_FORCE";	
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null) card = person.getIdentity();
		if (card == null) throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if (struct == null) {
			throw new MonitorException(command+" structure not found");
		}
		
		String commandWithParams = "CALL_FORCE()";

		String accountno = (String) transientVar.get("subfilter1");
		if (accountno == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) accountno = (String) prop.get("subfilter1");
		}
		
		String traderid = (String) transientVar.get("teamid");
		if (traderid == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) traderid = (String) prop.get("teamid");
		}

		String tradergroup = (String) transientVar.get("mktid");
		if (tradergroup == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) tradergroup = (String) prop.get("mktid");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno =  Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		
		if (exp != null) {

			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			
			if (map != null) {
				accountno = (String) map.get("subfilter1");
				traderid = (String) map.get("teamid");
				tradergroup = (String) map.get("mktid");
			}
			
			itemno = exp.getItem();
		} 
		
		ResultSet rs2 = riskutil.getFilter(command,  itemno, getConnection());
		
		if (rs2 != null){
			
			if (rs2.next()){
				accountno = rs2.getString("subfilter1");
				traderid = rs2.getString("teamid");
				tradergroup = rs2.getString("mktid");
			}
			close(rs2);
		}
		
		//skip when the account filter does not cover this card
		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)
				&& accountno != null && accountno.indexOf(card) < 0) return Boolean.FALSE; 
		
		String result = "";

		KnSQL knsql = new KnSQL(this);
		
		
		knsql.clear();
		knsql.append("select a.accountno ");
		knsql.append("  from RMTCCB as a left join RMTTRD as t on a.traderid = t.traderid ");
		knsql.append("	where (equity - call_margin) < 0 ");
		knsql.append("   and (equity - call_force) < 0 ");
		
		if (accountno != null && !accountno.trim().equals("")
				&& !accountno.trim().equals("*"))
			knsql.append("   and a.accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
		
		if (traderid != null && !traderid.trim().equals("")
				&& !traderid.trim().equals("*"))
			knsql.append("   and a.traderid in ("+riskutil.fillSingleQuote(traderid)+") ");
		
		if (tradergroup != null && !tradergroup.trim().equals("")
				&& !tradergroup.trim().equals("*"))
			knsql.append("   and t.tradergroup in ("+riskutil.fillSingleQuote(tradergroup)+") ");

		ResultSet rs = knsql.executeQuery(getConnection());
		
		String preResult;
		if (rs != null) {

			while (rs.next()) {
				preResult = rs.getString("accountno");
				
				if (preResult != null && !preResult.trim().equalsIgnoreCase("")) 
					result += preResult.trim()+",";
			}

			close(rs);
		}	
		
		//Remove the last separator
		if (result.length() > 1){
			result = result.substring(0, result.length()-1);
			
			if (person != null) {
				ReferenceInterface ref = person.addReference(command, new Reference(new Long(System.nanoTime()), itemno+"", result));
				if (!isAlwaysEvaluated()) {
					person.addAccordingReference(commandWithParams, ref);
				}
			}
		}
		
		if (!isAlwaysEvaluated()) {
			if (person != null) person.setAccordingTo(commandWithParams, result);
		}
		Trace.info(this, itemno+"="+command+" Filter [accountno="+accountno+",traderid="+traderid+",tradergroup="+tradergroup+"] exp:"+exp+",@person="+person+", result="+result);
		
		return Boolean.TRUE;		
	}
	
	public Boolean CALL_MARGIN(Map args, Map transientVar) throws Exception {
		String command = "CALL_MARGIN";
		
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null) card = person.getIdentity();
		if (card == null) throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if (struct == null) {
			throw new MonitorException(command+" structure not found");
		}
		
		String commandWithParams = "CALL_MARGIN()";
		
		String accountno = (String) transientVar.get("subfilter1");
		if (accountno == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) accountno = (String) prop.get("subfilter1");
		}
		
		String traderid = (String) transientVar.get("teamid");
		if (traderid == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) traderid = (String) prop.get("teamid");
		}
		
		String tradergroup = (String) transientVar.get("mktid");
		if (tradergroup == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) tradergroup = (String) prop.get("mktid");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno =  Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		
		if (exp != null) {
			
			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			
			if (map != null) {
				accountno = (String) map.get("subfilter1");
				traderid = (String) map.get("teamid");
				tradergroup = (String) map.get("mktid");
			}
			
			itemno = exp.getItem();
		} 
			
		ResultSet rs2 = riskutil.getFilter(command, itemno, getConnection());
		
		if (rs2 != null){
			
			if (rs2.next()){
				accountno = rs2.getString("subfilter1");
				traderid = rs2.getString("teamid");
				tradergroup = rs2.getString("mktid");
			}
			close(rs2);
		}
		
		//skip when the account filter does not cover this card
		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)
				&& accountno != null && accountno.indexOf(card) < 0) return Boolean.FALSE; 
		
		String result = "";
		
		KnSQL knsql = new KnSQL(this);
		
		
		knsql.clear();
		knsql.append("select a.accountno ");
		knsql.append("  from RMTCCB as a left join RMTTRD as t on (a.traderid = t.traderid) ");
		knsql.append("  where (a.equity - a.call_margin) < 0 ");
		
		if (accountno != null && !accountno.trim().equals("")
				&& !accountno.trim().equals("*"))
			knsql.append("   and a.accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
		
		if (traderid != null && !traderid.trim().equals("")
				&& !traderid.trim().equals("*"))
			knsql.append("   and a.traderid in ("+riskutil.fillSingleQuote(traderid)+") ");
		
		if (tradergroup != null && !tradergroup.trim().equals("")
				&& !tradergroup.trim().equals("*"))
			knsql.append("   and t.tradergroup in ("+riskutil.fillSingleQuote(tradergroup)+") ");
		
		ResultSet rs = knsql.executeQuery(getConnection());
		
		String preResult;
		
		if (rs != null) {
			
			while (rs.next()) {
				preResult = rs.getString("accountno");
				
				if (preResult != null && !preResult.trim().equalsIgnoreCase("")) 
					result += preResult.trim()+",";
			}
			
			close(rs);
		}	
		
		//Remove the last separator
		if (result.length() > 1){
			result = result.substring(0, result.length()-1);
			
			if (person != null) {
				ReferenceInterface ref = person.addReference(command, new Reference(new Long(System.nanoTime()), itemno+"", result));
				if (!isAlwaysEvaluated()) {
					person.addAccordingReference(commandWithParams, ref);
				}
			}
		}
		
		if (!isAlwaysEvaluated()) {
			if (person != null) person.setAccordingTo(commandWithParams, result);
		}
		Trace.info(this, itemno+"="+command+" Filter [accountno="+accountno+",traderid="+traderid+",tradergroup="+tradergroup+"] exp:"+exp+",@person="+person+", result="+result);
		
		return Boolean.TRUE;		
	}
	
	public Boolean CALLMARGIN_ACCOUNT(Map args, Map transientVar) throws Exception {
		
		String command = "CALLMARGIN_ACCOUNT";
		
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		
		if (person != null) card = person.getIdentity();
		if (card == null) throw new MonitorException("Card id not specified");
		
		Structure struct = StructureManager.get(command);
		if (struct == null) {
			throw new MonitorException(command+" structure not found");
		}
		
		String commandWithParams = "CALLMARGIN_ACCOUNT()";
		
		String accountno = (String) transientVar.get("subfilter1");
		if (accountno == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) accountno = (String) prop.get("subfilter1");
		}
		
		String custtype = (String) transientVar.get("custtype");
		if (custtype == null) {
		    Map prop = (Map) transientVar.get("properties");
		    if (prop != null) custtype = (String) prop.get("custtype");
		}
		
		Trace.debug(this, "itemno : "+transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno =  Integer.parseInt(transientVar.get("itemno").toString());
		
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		
		Trace.debug(this, itemno+"=expression : "+exp);
		
		if (exp != null) {
			
			Map map = exp.getFilter(command);
			Trace.debug(this, "filter : "+map);
			
			if (map != null) {
				accountno = (String) map.get("subfilter1");
				custtype = (String) map.get("custtype");
			}
			
			itemno = exp.getItem();
		} 
		
		ResultSet rs2 = riskutil.getFilter(command, itemno, getConnection());
		
		if (rs2 != null){
			
			if (rs2.next()) {
				accountno = rs2.getString("subfilter1");
				custtype = rs2.getString("custtype");
			}
			close(rs2);
		}
		
		//skip when the account filter does not cover this card
		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)
				&& accountno != null && accountno.indexOf(card) < 0) return Boolean.FALSE;
		
		boolean callmargacc = false; 
		KnSQL knsql = new KnSQL(this);
		
		
		knsql.clear();
		
		knsql.append("select accountno ");
		knsql.append("  from RMTCCB ");
		knsql.append(" where (equity - call_margin) < 0 ");
		
		//without an account filter, restrict to the card itself
		if (accountno != null) {
			if (!accountno.trim().equals("*") && !"".equals(accountno.trim()))
				knsql.append("   and accountno in ("+riskutil.fillSingleQuote(accountno)+") ");
		} else 
			knsql.append("   and accountno in ("+riskutil.fillSingleQuote(card)+") ");
		
		if (custtype != null && !custtype.trim().equals("*") && !"".equals(custtype.trim()))
			knsql.append("   and custtype in ("+riskutil.fillSingleQuote(custtype)+") ");
		
		ResultSet rs = knsql.executeQuery(getConnection());
		
		if (rs != null) {
			if (rs.next()) {
				callmargacc = true;
				
				if (person != null) {
					
					ReferenceInterface ref = person.addReference(command, new Reference(new Long(System.nanoTime()), itemno+"", Boolean.valueOf(callmargacc)));
					if (!isAlwaysEvaluated()) {
						
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}
		
		if (!isAlwaysEvaluated()) {
			if (person != null) 
				person.setAccordingTo(commandWithParams, card);
		}
		
		Trace.info(this, 
				itemno+"="+command+" Filter [accountno="+accountno
				+",custtype="+custtype+
				"] exp:"+exp+",@person="+person+", result="+
				card);
		
		return Boolean.TRUE;		
	}
}
