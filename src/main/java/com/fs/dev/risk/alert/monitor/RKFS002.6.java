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
import com.fs.dev.risk.monitor.MonitorException;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

/**
 * Monitor functions that read index, value and volume figures of the
 * SET and SET50 sectors from RMTSCT.
 */
public class RKFS002  extends MonitorTable implements RecordSetInterface {

	private BeanUtility butil = new BeanUtility();
	private String noneacctfilter = "noneacctfilter";
	
	         
	public BigDecimal SET50INDEX_PRIOR(Map args, Map transientVar)
			throws Exception {
		String command = "SET50INDEX_PRIOR";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SET50INDEX_PRIOR");
		if (struct == null) {
			throw new MonitorException("SET50INDEX_PRIOR structure not found");
		}

		String commandWithParams = "SET50INDEX_PRIOR()";
		Trace.debug(this, "itemno : "+ transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar
				.get("expression");
		Trace.debug(this, itemno+"=expression : "+ exp);
		if (exp != null) {
			Map map = exp.getFilter("SET50INDEX_PRIOR");
			Trace.debug(this, "filter : "+ map);
			itemno = exp.getItem();
		}

		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
			return null;
		}
		
		BigDecimal setindxprior = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		knsql.append("select prior ");
		knsql.append("  from RMTSCT "); 
		knsql.append(" where sectorsymbol = 'SET50' ");	
		ResultSet rs = knsql.executeQuery(getConnection());
		if (rs != null) {
			if (rs.next()) {
				setindxprior = butil.parseBigDecimal(rs.getString("prior"));

				if (person != null) {
					ReferenceInterface ref = person
							.addReference("SET50INDEX_PRIOR",
									new Reference(new Long(System.nanoTime()),
											new StringBuilder().append(itemno).toString(),
											setindxprior));
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}

		if (!isAlwaysEvaluated() && (person != null)) {
			person.setAccordingTo(commandWithParams, setindxprior);
		}
		Trace.info(this, new StringBuilder().append(itemno).append("=")
				.append("SET50INDEX_PRIOR").append(" Filter [] exp:")
				.append(exp).append(",@person=").append(person)
				.append(", result=").append(setindxprior).toString());

		return setindxprior;
	}
		
	
	
	
	         
	public BigDecimal SET50VALUE(Map args, Map transientVar)
			throws Exception {
		String command = "SET50VALUE";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SET50VALUE");
		if (struct == null) {
			throw new MonitorException("SET50VALUE structure not found");
		}

		String commandWithParams = "SET50VALUE()";
		Trace.debug(this, "itemno : "+ transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar
				.get("expression");
		Trace.debug(this, itemno+"=expression : "+ exp);
		if (exp != null) {
			Map map = exp.getFilter("SET50VALUE");
			Trace.debug(this, "filter : "+ map);
			itemno = exp.getItem();
		}

		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
			return null;
		}
		
		BigDecimal setval = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		knsql.append("select sectorvalue "); 
		knsql.append("  from RMTSCT ");	
		knsql.append(" where sectorsymbol = 'SET50' ");	
		ResultSet rs = knsql.executeQuery(getConnection());
		if (rs != null) {
			if (rs.next()) {
				setval = butil.parseBigDecimal(rs.getString("sectorvalue"));

				if (person != null) {
					ReferenceInterface ref = person
							.addReference("SET50VALUE",
									new Reference(new Long(System.nanoTime()),
											new StringBuilder().append(itemno).toString(),
											setval));
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}

		if (!isAlwaysEvaluated() && (person != null)) {
			person.setAccordingTo(commandWithParams, setval);
		}
		Trace.info(this, new StringBuilder().append(itemno).append("=")
				.append("SET50VALUE").append(" Filter [] exp:").append(exp)
				.append(",@person=").append(person).append(", result=")
				.append(setval).toString());

		return setval;
	}

	
	         
	public BigDecimal SET50VOLUME(Map args, Map transientVar)
			throws Exception {
		String command = "SET50VOLUME";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SET50VOLUME");
		if (struct == null) {
			throw new MonitorException("SET50VOLUME structure not found");
		}

		String commandWithParams = "SET50VOLUME()";
		Trace.debug(this, "itemno : "+ transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar
				.get("expression");
		Trace.debug(this, itemno+"=expression : "+ exp);
		if (exp != null) {
			Map map = exp.getFilter("SET50VOLUME");
			Trace.debug(this, "filter : "+ map);
			itemno = exp.getItem();
		}

		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
			return null;
		}
		
		BigDecimal setvol = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		knsql.append("select volume "); 
		knsql.append("  from RMTSCT ");	
		knsql.append(" where sectorsymbol = 'SET50' ");	
		ResultSet rs = knsql.executeQuery(getConnection());
		if (rs != null) {
			if (rs.next()) {
				setvol = butil.parseBigDecimal(rs.getString("volume"));

				if (person != null) {
					ReferenceInterface ref = person
							.addReference("SET50VOLUME",
									new Reference(new Long(System.nanoTime()),
											new StringBuilder().append(itemno).toString(),
											setvol));
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}

		if (!isAlwaysEvaluated() && (person != null)) {
			person.setAccordingTo(commandWithParams, setvol);
		}
		Trace.info(this, new StringBuilder().append(itemno).append("=")
				.append("SET50VOLUME").append(" Filter [] exp:").append(exp)
				.append(",@person=").append(person).append(", result=")
				.append(setvol).toString());

		return setvol;
	}


	         
	public BigDecimal SETINDEX_CURRENT(Map args, Map transientVar)
			throws Exception {
		String command = "SETINDEX_CURRENT";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SETINDEX_CURRENT");
		if (struct == null) {
			throw new MonitorException("SETINDEX_CURRENT structure not found");
		}

		String commandWithParams = "SETINDEX_CURRENT()";
		Trace.debug(this, "itemno : "+ transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar
				.get("expression");
		Trace.debug(this, itemno+"=expression : "+ exp);
		if (exp != null) {
			Map map = exp.getFilter("SETINDEX_CURRENT");
			Trace.debug(this, "filter : "+ map);
			itemno = exp.getItem();
		}

		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
			return null;
		}
		
		BigDecimal setindxcur = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		knsql.append("select sectorindex "); 
		knsql.append("  from RMTSCT ");	
		knsql.append(" where sectorsymbol = 'SET' ");	
		ResultSet rs = knsql.executeQuery(getConnection());
		if (rs != null) {
			if (rs.next()) {
				setindxcur = butil.parseBigDecimal(rs.getString("sectorindex"));

				if (person != null) {
					ReferenceInterface ref = person
							.addReference("SETINDEX_CURRENT",
									new Reference(new Long(System.nanoTime()),
											new StringBuilder().append(itemno).toString(),
											setindxcur));
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}

		if (!isAlwaysEvaluated() && (person != null)) {
			person.setAccordingTo(commandWithParams, setindxcur);
		}
		Trace.info(this, new StringBuilder().append(itemno).append("=")
				.append("SETINDEX_CURRENT").append(" Filter [] exp:")
				.append(exp).append(",@person=").append(person)
				.append(", result=").append(setindxcur).toString());

		return setindxcur;
	}


	         
	public BigDecimal SETINDEX_PRIOR(Map args, Map transientVar)
			throws Exception {
		String command = "SETINDEX_PRIOR";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SETINDEX_PRIOR");
		if (struct == null) {
			throw new MonitorException("SETINDEX_PRIOR structure not found");
		}

		String commandWithParams = "SETINDEX_PRIOR()";
		Trace.debug(this, "itemno : "+ transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar
				.get("expression");
		Trace.debug(this, itemno+"=expression : "+ exp);
		if (exp != null) {
			Map map = exp.getFilter("SETINDEX_PRIOR");
			Trace.debug(this, "filter : "+ map);
			itemno = exp.getItem();
		}

		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
			return null;
		}
		
		BigDecimal setindxprior = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		knsql.append("select prior "); 
		knsql.append("  from RMTSCT ");	
		knsql.append(" where sectorsymbol = 'SET' ");	
		ResultSet rs = knsql.executeQuery(getConnection());
		if (rs != null) {
			if (rs.next()) {
				setindxprior = butil.parseBigDecimal(rs.getString("prior"));

				if (person != null) {
					ReferenceInterface ref = person
							.addReference("SETINDEX_PRIOR",
									new Reference(new Long(System.nanoTime()),
											new StringBuilder().append(itemno).toString(),
											setindxprior));
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}

		if (!isAlwaysEvaluated() && (person != null)) {
			person.setAccordingTo(commandWithParams, setindxprior);
		}
		Trace.info(this, new StringBuilder().append(itemno).append("=")
				.append("SETINDEX_PRIOR").append(" Filter [] exp:")
				.append(exp).append(",@person=").append(person)
				.append(", result=").append(setindxprior).toString());

		return setindxprior;
	}


	         
	public BigDecimal SETVALUE(Map args, Map transientVar)
			throws Exception {
		String command = "SETVALUE";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SETVALUE");
		if (struct == null) {
			throw new MonitorException("SETVALUE structure not found");
		}

		String commandWithParams = "SETVALUE()";
		Trace.debug(this, "itemno : "+ transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar
				.get("expression");
		Trace.debug(this, itemno+"=expression : "+ exp);
		if (exp != null) {
			Map map = exp.getFilter("SETVALUE");
			Trace.debug(this, "filter : "+ map);
			itemno = exp.getItem();
		}

		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
			return null;
		}
		
		BigDecimal setval = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		knsql.append("select sectorvalue "); 
		knsql.append("  from RMTSCT ");	
		knsql.append(" where sectorsymbol = 'SET' ");	
		ResultSet rs = knsql.executeQuery(getConnection());
		if (rs != null) {
			if (rs.next()) {
				setval = butil.parseBigDecimal(rs.getString("sectorvalue"));

				if (person != null) {
					ReferenceInterface ref = person
							.addReference("SETVALUE",
									new Reference(new Long(System.nanoTime()),
											new StringBuilder().append(itemno).toString(),
											setval));
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}

		if (!isAlwaysEvaluated() && (person != null)) {
			person.setAccordingTo(commandWithParams, setval);
		}
		Trace.info(this, new StringBuilder().append(itemno).append("=")
				.append("SETVALUE").append(" Filter [] exp:").append(exp)
				.append(",@person=").append(person).append(", result=")
				.append(setval).toString());

		return setval;

	}


	         
	public BigDecimal SETVOLUME(Map args, Map transientVar)
			throws Exception {
		String command = "SETVOLUME";
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();

		if (card == null) {
			throw new MonitorException("Card id not specified");
		}

		Structure struct = StructureManager.get("SETVOLUME");
		if (struct == null) {
			throw new MonitorException("SETVOLUME structure not found");
		}

		String commandWithParams = "SETVOLUME()";
		Trace.debug(this, "itemno : "+ transientVar.get("itemno"));
		int itemno = 0;
		if (transientVar.get("itemno") != null)
			itemno = Integer.parseInt(transientVar.get("itemno").toString());
		ExpressionInterface exp = (ExpressionInterface) transientVar
				.get("expression");
		Trace.debug(this, itemno+"=expression : "+ exp);
		if (exp != null) {
			Map map = exp.getFilter("SETVOLUME");
			Trace.debug(this, "filter : "+ map);
			itemno = exp.getItem();
		}

		if (noneacctfilter != null && !noneacctfilter.equalsIgnoreCase(card)) {
			return null;
		}
		
		BigDecimal setvol = new BigDecimal(0);
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		knsql.append("select volume "); 
		knsql.append("  from RMTSCT ");	
		knsql.append(" where sectorsymbol = 'SET' ");	
		ResultSet rs = knsql.executeQuery(getConnection());
		if (rs != null) {
			if (rs.next()) {
				setvol = butil.parseBigDecimal(rs.getString("volume"));

				if (person != null) {
					ReferenceInterface ref = person
							.addReference("SETVOLUME",
									new Reference(new Long(System.nanoTime()),
											new StringBuilder().append(itemno).toString(),
											setvol));
					if (!isAlwaysEvaluated()) {
						person.addAccordingReference(commandWithParams, ref);
					}
				}
			}
			close(rs);
		}

		if (!isAlwaysEvaluated() && (person != null)) {
			person.setAccordingTo(commandWithParams, setvol);
		}
		Trace.info(this, new StringBuilder().append(itemno).append("=")
				.append("SETVOLUME").append(" Filter [] exp:").append(exp)
				.append(",@person=").append(person).append(", result=")
				.append(setvol).toString());

		return setvol;
	}


}
