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

	public MultipleContent SECTOR_CBCOST(Map args, Map transientVar)
	throws Exception {

		String command = "SECTOR_CBCOST";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null) {
			card = person.getIdentity();
		}

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SECTOR_CBCOST");

		if (struct == null) {
			throw new MonitorException("SECTOR_CBCOST structure not found");
		}


		Trace.debug(this, "SECTOR_CBCOST ##### Filter [card=" + card + "] exp:" +(!noneacctfilter.equals(card)));
		if (noneacctfilter == null || noneacctfilter.equals(card)) {
			String sectornumber = (String) transientVar.get("subfilter5");
			if (sectornumber == null) {
				Map prop = (Map)transientVar.get("properties");
				if (prop != null) {
					sectornumber = (String) prop.get("subfilter5");
				}
			}

			int itemno = 0;
			if (transientVar.get("itemno")!=null) itemno =Integer.parseInt(transientVar.get("itemno").toString());
			ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
			if (exp != null) {
				Map map = exp.getFilter("SECTOR_CBCOST");
				if (map != null) {
					sectornumber = (String) map.get("subfilter5");

				}
				itemno = exp.getItem();
			}

			if (sectornumber == null) {
				ResultSet rs = riskutil.getFilter("SECTOR_CBCOST", itemno, getConnection());
				if (rs != null) {
					if (rs.next()) {
						sectornumber = rs.getString("subfilter5");
					}
					close(rs);
				}
			}

			String commandWithParams = "SECTOR_CBCOST(" + sectornumber + ")";

			MultipleContent result = new MultipleContent();

			String cond = "where";
			KnSQL knsql = new KnSQL(this);
			knsql.clear();
			knsql.append("select d.sectorsymbol,sum(a.amount) as sumcbcost ");
			knsql.append( " from  RMTCPS a, RMTCCB b,RMTSTK c, RMTSCT d ");
			knsql.append(cond.trim()); cond = "and";
			knsql.append(" a.sectype = '02' ");
			knsql.append(cond.trim()); cond = "and";
			knsql.append(" a.accountno = b.accountno ");
			knsql.append(cond.trim()); cond = "and";
			knsql.append(" a.secsymbol = c.secsymbol ");
			knsql.append(cond.trim()); cond = "and";
			knsql.append(" c.sectornumber = d.sectornumber ");
			knsql.append(cond.trim()); cond = "and";
			knsql.append(" c.industrynumber = d.industrynumber ");


			if (sectornumber != null && ! sectornumber.trim().equals("*") && !"".equals(sectornumber.trim()) ) {
				knsql.append(cond.trim()); cond = "and";
				knsql.append(" d.sectorsymbol in (" + 	riskutil.fillSingleQuote(sectornumber) + ") ");
			}

			knsql.append("group by sectorsymbol ");

			Trace.debug(this, "SQL = [" + knsql.getSQL() + "]");

			ResultSet rs = knsql.executeQuery(this.getConnection());

			if (rs != null) {
				while(rs.next()) {

					BigDecimal sumcbcost = rs.getBigDecimal("sumcbcost");
					String sector = rs.getString("sectorsymbol");

					if (sector != null && sumcbcost != null)  {
						result.addElement(new SectorContent(sector, sumcbcost));
					}
				}

				this.close(rs);


				if (person != null && ! result.isEmpty()) {

					ReferenceInterface ref = person.addReference(
							"SECTOR_CBCOST",
							new Reference(new Long(System.nanoTime()),Integer.toString(itemno), result));

					if ( !this.isAlwaysEvaluated() ) {

						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}

			if (! this.isAlwaysEvaluated() && person != null && !result.isEmpty()) {
				person.setAccordingTo(commandWithParams, result);
			}


			Trace.info(this, itemno + "=" + command + " Filter [sectornumber=" + sectornumber + "] exp:"+exp+",@person=" + person + ", result=" + result);
			return result;
		}
		return null;
	}

	public BigDecimal SELLSTOCKVALUE(Map args, Map transientVar) throws Exception {

		String command = "SELLSTOCKVALUE";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null) {
			card = person.getIdentity();
		}

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SELLSTOCKVALUE");
		if (struct == null) {
			throw new MonitorException("SELLSTOCKVALUE structure not found");
		}

		String commandWithParams = "SELLSTOCKVALUE()";

		String accountno =  (String) transientVar.get("subfilter1");

		if (accountno == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				accountno = (String) prop.get("subfilter1");
			}
		}

		String secsymbol = (String) transientVar.get("subfilter4");
		if (secsymbol == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				secsymbol = (String) prop.get("subfilter4");
			}
		}

		String traderid = (String) transientVar.get("teamid");
		if (traderid == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				traderid = (String) prop.get("teamid");
			}
		}

		String tradergroup = (String) transientVar.get("mktid");
		if (tradergroup == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				tradergroup = (String) prop.get("mktid");
			}
		}

		Trace.debug(this, "itemno : " + transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno")!=null) itemno =Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno+"=expression : " + exp);
		if (exp != null) {
			Map map = exp.getFilter("SELLSTOCKVALUE");
			Trace.debug(this,"filter : " + map);
			if (map != null) {
				accountno = (String) map.get("subfilter1");
				secsymbol = (String) map.get("subfilter4");
				traderid = (String) map.get("teamid");
				tradergroup = (String) map.get("mktid");
			}
			itemno = exp.getItem();
		}
		ResultSet rs2 = riskutil.getFilter("SELLSTOCKVALUE",itemno,this.getConnection());
		if (rs2 != null) {
			if ( rs2.next() ) {

				accountno = rs2.getString("subfilter1");
				secsymbol = rs2.getString("subfilter4");
				traderid  = rs2.getString("teamid");
				tradergroup  = rs2.getString("mktid");
			}
			this.close(rs2);
		}
		if(noneacctfilter == null || noneacctfilter.equalsIgnoreCase(card) || accountno == null || accountno.indexOf(card) >= 0){
			BigDecimal sellstkval = new BigDecimal(0);

			KnSQL knsql = new KnSQL(this);
			knsql.clear();
			knsql.append("select sum(o.volume * o.price) sumval ");
			knsql.append("  from RMTORD as o left join RMTTRD t on o.traderid = t.traderid ");
			knsql.append(" where o.side = 'S' ");			// Sell

			if (accountno != null && !"".equals(accountno) && ! accountno.trim().equals("*")) {
				knsql.append( "   and o.accountno in (" + riskutil.fillSingleQuote(accountno) + ") " );
			}
			if (secsymbol != null && !"".equals(secsymbol) && ! secsymbol.trim().equals("*")) {
				knsql.append( "   and o.secsymbol in (" + riskutil.fillSingleQuote(secsymbol) + ") " );
			}
			if (traderid != null && !"".equals(traderid) && ! traderid.trim().equals("*")) {
				knsql.append( "   and o.traderid in (" + riskutil.fillSingleQuote(traderid) + ") " );
			}
			if (tradergroup != null && !"".equals(tradergroup) && ! tradergroup.trim().equals("*")) {
				knsql.append( "   and t.tradergroup in (" + riskutil.fillSingleQuote(tradergroup) + ") " );
			}

			ResultSet rs = knsql.executeQuery(this.getConnection());

			if (rs != null) {

				if ( rs.next() ) {

					sellstkval = butil.parseBigDecimal(rs.getString("sumval"));

					if (person != null) {
						ReferenceInterface ref = person.addReference(
								"SELLSTOCKVALUE",
								new Reference(new Long(System.nanoTime()),Integer.toString(itemno), sellstkval));

						if ( !this.isAlwaysEvaluated() ) {
							person.addAccordingReference(commandWithParams, ref);
						}
					}
				}
				this.close(rs);
			}

			if (! this.isAlwaysEvaluated() && person != null) {
				person.setAccordingTo(commandWithParams, sellstkval);
			}


			Trace.info(this,itemno+ "=" + command + " Filter [accountno=" + accountno + ",secsymbol=" + secsymbol + ",traderid=" + traderid + ",tradergroup=" + tradergroup + "] exp:"+exp+",@person=" + person + ", result=" + sellstkval);
			return sellstkval;
		}
		return null;
	}

	public BigDecimal SELLSTOCKVOLUME(Map args, Map transientVar) throws Exception {

		String command = "SELLSTOCKVOLUME";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null) {
			card = person.getIdentity();
		}

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SELLSTOCKVOLUME");
		if (struct == null) {
			throw new MonitorException("SELLSTOCKVOLUME structure not found");
		}

		String commandWithParams = "SELLSTOCKVOLUME()";

		String accountno =  (String) transientVar.get("subfilter1");
		String secsymbol = (String) transientVar.get("subfilter4");
		String traderid = (String) transientVar.get("teamid");
		String tradergroup = (String) transientVar.get("mktid");

		if (accountno == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				accountno = (String) prop.get("subfilter1");
			}
		}

		if (secsymbol == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				secsymbol = (String) prop.get("subfilter4");
			}
		}

		if (traderid == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				traderid = (String) prop.get("teamid");
			}
		}

		if (tradergroup == null) {
			Map prop = (Map) transientVar.get("properties");
			if (prop != null) {
				tradergroup = (String) prop.get("mktid");
			}
		}

		Trace.debug(this, "itemno : " + transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno")!=null) itemno =Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno+"=expression : " + exp);
		if (exp != null) {
			Map map = exp.getFilter("SELLSTOCKVOLUME");
			Trace.debug(this,"filter : " + map);
			if (map != null) {
				accountno = (String) map.get("subfilter1");
				secsymbol = (String) map.get("subfilter4");
				traderid = (String) map.get("teamid");
				tradergroup = (String) map.get("mktid");
			}
			itemno = exp.getItem();
		}
		ResultSet rs2 = riskutil.getFilter("SELLSTOCKVOLUME",itemno,this.getConnection());
		if (rs2 != null) {
			if ( rs2.next() ) {

				accountno = rs2.getString("subfilter1");
				secsymbol = rs2.getString("subfilter4");
				traderid  = rs2.getString("teamid");
				tradergroup  = rs2.getString("mktid");
			}
			this.close(rs2);
		}

		if(noneacctfilter == null || noneacctfilter.equalsIgnoreCase(card) || accountno == null || accountno.indexOf(card) >= 0){
			BigDecimal sellstkvol = new BigDecimal(0);

			KnSQL knsql = new KnSQL(this);
			knsql.clear();
			knsql.append("select sum(o.volume) sumvol ");
			knsql.append("  from RMTORD as o left join RMTTRD t on o.traderid = t.traderid ");
			knsql.append(" where o.side = 'S' ");			// Sell
			if (accountno != null && !accountno.trim().equals("*") && ! "".equals(accountno.trim())) {
				knsql.append( "   and o.accountno in (" + riskutil.fillSingleQuote(accountno) + ") " );
			}
			if (secsymbol != null && !secsymbol.trim().equals("*") && !"".equals(secsymbol.trim())) {
				knsql.append( "   and o.secsymbol in (" + riskutil.fillSingleQuote(secsymbol) + ") " );
			}
			if (traderid != null && !traderid.trim().equals("*") && !"".equals(traderid.trim())) {
				knsql.append( "   and o.traderid in (" + riskutil.fillSingleQuote(traderid) + ") " );
			}
			if (tradergroup != null && !tradergroup.trim().equals("*") && !"".equals(tradergroup.trim())) {
				knsql.append( "   and t.tradergroup in (" + riskutil.fillSingleQuote(tradergroup) + ") " );
			}

			ResultSet rs = knsql.executeQuery(this.getConnection());

			if (rs != null) {

				if ( rs.next() ) {

					sellstkvol = butil.parseBigDecimal(rs.getString("sumvol"));

					if (person != null) {
						ReferenceInterface ref = person.addReference(
								"SELLSTOCKVOLUME",
								new Reference(new Long(System.nanoTime()),Integer.toString(itemno), sellstkvol));

						if ( !this.isAlwaysEvaluated() ) {
							person.addAccordingReference(commandWithParams, ref);
						}
					}
				}
				this.close(rs);
			}

			if (! this.isAlwaysEvaluated() && person != null) {
				person.setAccordingTo(commandWithParams, sellstkvol);
			}


			Trace.info(this,itemno+ "=" + command + " Filter [accountno=" + accountno + ",secsymbol=" + secsymbol + ",traderid=" + traderid + ",tradergroup=" + tradergroup + "] exp:"+exp+",@person=" + person + ", result=" + sellstkvol);
			return sellstkvol;
		}
		return null;

	}


	public BigDecimal SET50INDEX_CURRENT(Map args, Map transientVar) throws Exception {

		String command = "SET50INDEX_CURRENT";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");

		if (person != null) {
			card = person.getIdentity();
		}

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SET50INDEX_CURRENT");
		if (struct == null) {
			throw new MonitorException("SET50INDEX_CURRENT structure not found");
		}

		String commandWithParams = "SET50INDEX_CURRENT()";

		Trace.debug(this, "itemno : " + transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno")!=null) itemno =Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		Trace.debug(this,itemno+"=expression : " + exp);
		if (exp != null) {
			Map map = exp.getFilter("SET50INDEX_CURRENT");
			Trace.debug(this,"filter : " + map);
			itemno = exp.getItem();
		}

		if(noneacctfilter == null || noneacctfilter.equalsIgnoreCase(card)){
			BigDecimal setindxcur = new BigDecimal(0);

			KnSQL knsql = new KnSQL(this);
			knsql.clear();
			knsql.append("select sectorindex ");
			knsql.append("  from RMTSCT ");
			knsql.append(" where sectorsymbol = 'SET50' ");

			ResultSet rs = knsql.executeQuery(this.getConnection());

			if (rs != null) {

				if ( rs.next() ) {

					setindxcur = butil.parseBigDecimal(rs.getString("sectorindex"));

					if (person != null) {
						ReferenceInterface ref = person.addReference(
								"SET50INDEX_CURRENT",
								new Reference(new Long(System.nanoTime()),Integer.toString(itemno), setindxcur));

						if ( !this.isAlwaysEvaluated() ) {
							person.addAccordingReference(commandWithParams, ref);
						}
					}
				}
				this.close(rs);
			}

			if (! this.isAlwaysEvaluated() && person != null) {
				person.setAccordingTo(commandWithParams, setindxcur);
			}


			Trace.info(this,itemno+ "=" + command + " Filter [] exp:"+exp+",@person=" + person + ", result=" + setindxcur);
			return setindxcur;
		}
		return null;

	}
}
