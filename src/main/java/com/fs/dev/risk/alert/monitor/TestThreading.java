/*
 * Runs an expression a bounded number of times, then resets, cleans up the monitor and stops the
 * thread after fixed delays.
 */
package com.fs.dev.risk.alert.monitor;

import com.fs.bean.misc.Trace;
import com.fs.dev.parse.CardInterface;
import com.fs.dev.risk.ExpressThreading;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.bean.ExpressionBean;

import java.util.Collection;

public class TestThreading extends ExpressThreading {
	public TestThreading(RiskMonitor monitor,ExpressionBean bean,Collection<CardInterface> cards) {
		super(monitor,bean,cards);
	}

	public void run() {
		try {
			int count = 0;
			// count++<2 allows at most two passes (count 0 and 1), ending sooner if cancelled,
			// with a five-second pause after each pass.
			while(!isCancel() && count++<2) {
				Trace.info(this,this+"@"+hashCode()+" --------------------------------------------------------");
				execute();
				Trace.info(this,new StringBuilder().append(getName()).append(" finish expression thread, finished").toString());
				Thread.sleep(5000);
			}
		} catch(Throwable ex) {
			setError(true);
			ex.printStackTrace();
			Trace.error(this,ex);
		}
		setFinished(true);
		// Elapsed time is measured from monitor.starttime, so this log has to run before monitor
		// is cleared below.
		Trace.info(this,new StringBuilder().append("Evaluate ").append(isError()?"error":"success").append(" on #").append(getBean().getItem()).append(", response ").append(System.currentTimeMillis()-monitor.starttime).append(" msecs. error = ").append(isError()).toString());
		reset(); 
		Trace.debug(this,this+"@"+hashCode()+" reset ...");
		// Interruptions during these waits are ignored, so clean-up and stop still happen.
		try {Thread.sleep(20000);}catch(Exception ex){}
		monitor.clean();
		monitor = null;
		Trace.info(this,new StringBuilder().append(getName()).append(" stop expression thread").toString());
		try {Thread.sleep(15000);}catch(Exception ex){}
		stop();
	}
}
