/*
 * Runs RKFS002's command-line main over the rkfs002.sql data and checks the printed results of its
 * order, margin, index, share, position and account-sum functions. Further tests check for which
 * cards and filter properties a function answers, and what an unknown function, a run without a
 * function and a bare run print. Most checks go through evaluate, which fixes item 1 and keeps
 * only the result text by means of RKFS003Test.result.
 */
package com.fs.dev.risk.alert.monitor;

import static com.fs.dev.risk.alert.monitor.RKFS003Test.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RKFS002Test {
	@BeforeAll
	static void load() throws Exception {
		Database.load("rkfs002.sql");
	}

	private static String run(String... args) throws Exception {
		return Database.plain(() -> RKFS002.main(Database.args(args)));
	}

	private static String evaluate(String function, String card, String... more) throws Exception {
		// The six fixed arguments come first and any extra ones follow, so
		// evaluate("SHAREOVRPCTCAP", "noneacctfilter", "-adj", "0.5") puts "-adj" at index 6 and
		// "0.5" at index 7.
		String[] args = new String[more.length + 6];
		System.arraycopy(new String[] {"-fn", function, "-cid", card, "-itm", "1"}, 0, args, 0, 6);
		System.arraycopy(more, 0, args, 6, more.length);
		return result(run(args));
	}

	@Test
	void sumsOrdersBySideBrokerAndFilter() throws Exception {
		assertEquals("7550.00", evaluate("BRK_BUYSTOCKVALUE", "noneacctfilter"));
		assertEquals("18300.00", evaluate("BUYSTOCKVALUE", "0001"));
		assertEquals("20", evaluate("SELLSTOCKVOLUME", "0003"));
	}

	@Test
	void findsTheAccountsUnderCallMarginAndForceSell() throws Exception {
		// These runs give no item and check the whole output, because the reference map printed
		// after the true result lists the accounts found: 0002 and 0003 for call margin, only 0002
		// for force sell.
		assertTrue(run("-fn", "CALL_MARGIN", "-cid", "noneacctfilter").contains("evaluate result = true\n{CALL_MARGIN=[0=0002,0003]}"));
		assertTrue(run("-fn", "CALL_FORCE", "-cid", "noneacctfilter").contains("evaluate result = true\n{CALL_FORCE=[0=0002]}"));
	}

	@Test
	void readsTheSetAndSet50Figures() throws Exception {
		assertEquals("1020.55", evaluate("SETINDEX_CURRENT", "noneacctfilter"));
		assertEquals("30000000000.00", evaluate("SET50VALUE", "noneacctfilter"));
	}

	@Test
	void readsSharePricesPositionsAndCosts() throws Exception {
		assertEquals("MultipleContent{ShareContent{BBL,149.50},\nShareContent{PTT,329.00}}", evaluate("SHARE_BID", "noneacctfilter"));
		assertEquals("MultipleContent{ShareContent{BBL,1210},\nShareContent{SCB,500}}", evaluate("SHARE_CBPOSITION", "noneacctfilter"));
		assertEquals("MultipleContent{SectorContent{BANK,225400.00},\nSectorContent{ENERG,30000.00}}", evaluate("SECTOR_CBCOST", "noneacctfilter"));
		assertEquals("95000000.00000", evaluate("SHAREOVRPCTCAP", "noneacctfilter", "-adj", "0.5"));
	}

	@Test
	void sumsTheAccountsOfTheFilter() throws Exception {
		assertEquals("170000.00", evaluate("SUM_EQUITY", "0001"));
		assertEquals("500000.00", evaluate("SUM_LMV", "noneacctfilter"));
	}

	@Test
	void answersOnlyForTheCardsOfTheFilter() throws Exception {
		// A null result means the function did not answer for this card, even though the same
		// function gives a number for another card.
		assertEquals("null", evaluate("SUM_EQUITY", "0002"));
		assertEquals("null", evaluate("BUYSTOCKVALUE", "0003"));
		assertEquals("null", evaluate("SET50VALUE", "0001"));
		// the accounts of a property stand for a missing filter row
		assertEquals("false", evaluate("FORCESELL_NUMACCOUNT", "0001", "-pp", "subfilter1=0002"));
		// Only the property value differs from the line above, and it turns the result from false
		// to true.
		assertEquals("true", evaluate("FORCESELL_NUMACCOUNT", "0001", "-pp", "subfilter1=0001"));
	}

	@Test
	void reportsUnknownFunctionsCollectsOrPrintsUsage() throws Exception {
		assertTrue(run("-fn", "SHARE_XX", "-cid", "noneacctfilter").contains("MonitorException: SHARE_XX function not supported on RKFS002"));
		// With no function or card given, the run prints a record total instead of an evaluate
		// result.
		assertTrue(run().contains("Total records : 45"));
		// The empty array goes to main directly, not through Database.args, and the output then
		// starts with the usage line that names the monitor class.
		assertTrue(Database.output(() -> RKFS002.main(new String[0])).startsWith("USAGE : class com.fs.dev.risk.alert.monitor.RKFS002\n"));
	}
}
