/*
 * Replaces the RMTALERT rows with nine expressions and the rm_tso rows with three accounts, then
 * runs TestMonitor once before all tests for cards C1 and C2. Every test reads the same captured
 * output. The tests check that each active expression is logged twice per card, that the inactive
 * item 3 never appears, that the unknown function is reported, and that multiple contents pass
 * through the comparison and arithmetic operators.
 */
package com.fs.dev.risk.alert.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One run of the TestMonitor program over TestFunction's and MultiplexMonitor's expressions. */
class TestMonitorTest {
	/**
	 * Written once by run, before any test, and only read after that.
	 */
	private static String out;

	@BeforeAll
	static void run() throws Exception {
		// The deletes come first so that rows left by another test class do not add expressions or
		// accounts. The third RMTALERT value marks a row active ('1') or not ('0'); row 3 is the
		// only one marked '0', and the test below shows it is never evaluated.
		Database.run("delete from RMTALERT", "delete from rm_tso",
				"insert into RMTALERT values (1, 'FUNCTION1() + FUNCTION2() > 30', '1'), (2, 'FUNCTION3() * 2 < 50', '1'),"
						+ " (3, 'FUNCTION1() > 0', '0'), (4, 'UNKNOWN() > 1', '1'),"
						+ " (5, 'ACC_SHARE_MKTVAL() > 2500', '1'), (6, 'SHARE_PE() < 2500', '1'), (7, 'ACC_APPCR() * 2', '1'),"
						+ " (8, 'ACC_APPCRED() > 150', '1'), (9, 'SHARE_PE() > 5000', '1')",
				"insert into rm_tso values ('A1', 100), ('A2', 200), ('A3', 300)");
		out = Database.plain(() -> TestMonitor.main(Database.args("-cid", "C1,C2")));
	}

	private static int count(String part) {
		// The limit of -1 keeps empty trailing pieces, so a match at the very end still counts;
		// "xAyA" split on "A" gives x, y and an empty piece, so 3 - 1 = 2 matches. Pattern.quote
		// is needed because the parts contain regex characters such as (, ), + and *.
		return out.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	void evaluatesEachActiveExpressionTwiceForEachCard() {
		// Two identical lines for each card and expression.
		assertEquals(2, count("#1 FUNCTION1() + FUNCTION2() > 30 card=C1 result=true"));
		assertEquals(2, count("#1 FUNCTION1() + FUNCTION2() > 30 card=C2 result=true"));
		assertEquals(2, count("#2 FUNCTION3() * 2 < 50 card=C1 result=false"));
		assertEquals(2, count("#2 FUNCTION3() * 2 < 50 card=C2 result=false"));
		assertFalse(out.contains("#3 "));
		assertTrue(out.contains("Evaluate success on #1"));
		assertTrue(out.contains("Evaluate error on #4"));
	}

	@Test
	void carriesMultiplexContentsThroughTheOperators() {
		assertTrue(out.contains("#5 ACC_SHARE_MKTVAL() > 2500 card=C1 result=MultipleMarketContent{"
				+ "MarketContent{1-1-0002,CIMB,3000},\nMarketContent{1-1-0003,TMB,4000}}"));
		assertTrue(out.contains("#6 SHARE_PE() < 2500 card=C1 result=MultipleContent{ShareContent{BBL,1000},\nShareContent{SCB,2000}}"));
		// Every credit is doubled: 1000, 2000, 3000 and 4000 become 2000 through 8000.
		assertTrue(out.contains("#7 ACC_APPCR() * 2 card=C1 result=MultipleContent{CreditContent{1-1-0001,2000},\n"
				+ "CreditContent{1-1-0002,4000},\nCreditContent{1-1-0003,6000},\nCreditContent{1-1-0004,8000}}"));
		// Of the rm_tso rows A1 = 100, A2 = 200 and A3 = 300, only the two above 150 remain,
		// printed with two decimals.
		assertTrue(out.contains("#8 ACC_APPCRED() > 150 card=C1 result=MultipleContent{CreditContent{A2,200.00},\nCreditContent{A3,300.00}}"));
		// When no share passes, the result is false rather than an empty content.
		assertTrue(out.contains("#9 SHARE_PE() > 5000 card=C1 result=false"));
	}
}
