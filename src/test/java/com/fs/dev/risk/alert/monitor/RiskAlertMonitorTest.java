/*
 * Runs the RiskAlertMonitor program end to end over rkfs002.sql plus alert.sql for three cards
 * given in one comma-separated argument. It checks the result and references lines logged for each
 * item and card, the errors for an unknown function, an unparsable number and a missing parameter
 * name, and that some lines never appear.
 */
package com.fs.dev.risk.alert.monitor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.dev.risk.alert.RiskAlertMonitor;

import org.junit.jupiter.api.Test;

class RiskAlertMonitorTest {
	@Test
	void evaluatesTheAlertExpressionsOverTheProductsMonitors() throws Exception {
		Database.load("rkfs002.sql");
		Database.load("alert.sql");

		// The three cards go in as one -cid value, and each item is evaluated for each of them.
		String out = Database.plain(() -> RiskAlertMonitor.main(Database.args("-cid", "noneacctfilter,0001,0002")));

		// equity at or below LMV x first% + SMV x second%: only 0002
		assertTrue(out.contains("#1 card=0002 references={CALLFORCE_THRESHOLD=[0002=80000.00]}"));
		// Card 0001 is not under the threshold, so its reference map stays empty.
		assertTrue(out.contains("#1 card=0001 references={}"));
		assertTrue(out.contains("#2 card=0002 references={CALLMARGIN_THRESHOLD=[0002=80000.00]}"));
		assertTrue(out.contains("#2 card=0001 references={}"));
		assertTrue(out.contains("#3 ACC_SHARE_MKTVAL() > 100000 card=0001 result=MultipleMarketContent{MarketContent{0001,BBL,150000.00}}"));
		assertTrue(out.contains("#4 SUM_EQUITY() > 1000000 card=noneacctfilter result=false"));
		// The 0.5 is passed by position, under key 0, which is how ExpressThreading numbers the
		// arguments of a call.
		assertTrue(out.contains("#5 SHAREOVRPCTCAP(0.5) > 1000000 card=noneacctfilter result=true"));
		assertTrue(out.contains("#6 SHARE_PE() < 10 card=noneacctfilter result=MultipleContent{ShareContent{BBL,8.50},\nShareContent{PTT,9.75}}"));
		assertTrue(out.contains("MonitorException: NO_SUCH function not found"));
		assertTrue(out.contains("NumberFormatException"));
		assertTrue(out.contains("MonitorException: SHAREOVRPCTCAP(AdjustPCT) null error, parameter name could not be found"));
		// Item 8 must log no result line for card 0001, and no item 9 line may appear at all.
		assertFalse(out.contains("#8 CALLFORCE_THRESHOLD(50) card=0001"));
		assertFalse(out.contains("#9 "));
	}
}
