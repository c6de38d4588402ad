/*
 * Acts as a test monitor table that answers three named functions with fixed amounts. evaluate
 * first runs the inherited execute step with the three connections and the transient variables,
 * then dispatches on the function name. Each handler logs its arguments, the person entry of the
 * transient map and the current connection before returning its constant.
 */
package com.fs.dev.risk.alert.monitor;

import com.fs.bean.misc.Trace;
import com.fs.dev.parse.Function;
import com.fs.dev.risk.MonitorTable;
import com.fs.dev.risk.monitor.MonitorException;

import java.math.BigDecimal;
import java.util.Map;

public class TestFunction extends MonitorTable {
	private String table	= "TESTER";
	public static String FUNCTIONS[]	= new String[] {"FUNCTION1","FUNCTION2","FUNCTION3"};
	
	public String[] getFunctions() {
		return FUNCTIONS;
	}
	
	public String getTable() {
		return table;
	}
	/**
	 * Synchronized, so the execute step and the handler for one call never interleave with another
	 * call on the same instance. Names match case-insensitively, so function1 reaches
	 * getFUNCTION1, and any other name raises MonitorException naming both the function and this
	 * monitor.
	 */
	public synchronized Object evaluate(Function function,Map args,Map transientVar) throws Exception {
		execute(getConnection(),getCenterConnection(),getGlobalConnection(),transientVar);
		if("FUNCTION1".equalsIgnoreCase(function.getName())) {
			return getFUNCTION1(args,transientVar);
		} else if("FUNCTION2".equalsIgnoreCase(function.getName())) {
			return getFUNCTION2(args,transientVar);
		} else if("FUNCTION3".equalsIgnoreCase(function.getName())) {
			return getFUNCTION3(args,transientVar);
		}
		throw new MonitorException(new StringBuilder().append(function.getName()).append(" function not supported on ").append(getName()).toString());
	}
	
	public BigDecimal getFUNCTION1(Map args,Map transientVar) throws Exception {
		String command = "FUNCTION1";
		// A null transient map logs person=null instead of failing.
		Trace.info(this,this+"@"+hashCode()+" : "+command+" args : "+args+", person="+(transientVar==null?null:transientVar.get("person")));
		Trace.info(this,this+"@"+hashCode()+" : "+command+" connection = "+getConnection());
		// The result is 10 whatever the arguments; FUNCTION2 and FUNCTION3 return 30 and 40 in the
		// same way.
		return new BigDecimal(10);
	}
	public BigDecimal getFUNCTION2(Map args,Map transientVar) throws Exception {
		String command = "FUNCTION2";
		Trace.info(this,this+"@"+hashCode()+" : "+command+" args : "+args+", person="+(transientVar==null?null:transientVar.get("person")));
		Trace.info(this,this+"@"+hashCode()+" : "+command+" connection = "+getConnection());
		return new BigDecimal(30);
	}
	public BigDecimal getFUNCTION3(Map args,Map transientVar) throws Exception {
		String command = "FUNCTION3";
		Trace.info(this,this+"@"+hashCode()+" : "+command+" args : "+args+", person="+(transientVar==null?null:transientVar.get("person")));
		Trace.info(this,this+"@"+hashCode()+" : "+command+" connection = "+getConnection());
		return new BigDecimal(40);
	}
}
