/*
 * Checks RKFS004's share functions over rkfs004.sql for the non-account card noneacctfilter. It
 * covers the shares of an item's filter, a star or missing filter row that takes every share, last
 * sale and a security type given as text, skipping any other card, and what an unknown function, a
 * bare run and an empty argument array print.
 */
package com.fs.dev.risk.alert.monitor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RKFS004Test {
	@BeforeAll
	static void load() throws Exception {
		Database.load("rkfs004.sql");
	}

	private static String run(String... args) throws Exception {
		return Database.plain(() -> RKFS004.main(Database.args(args)));
	}

	@Test
	void evaluatesAShareFunctionOverTheSymbolsOfItsFilter() throws Exception {
		String out = run("-fn", "SHARE_PE", "-cid", "noneacctfilter", "-itm", "1");
		assertTrue(out.contains("evaluate result = MultipleContent{ShareContent{BBL,8.50},\nShareContent{SCB,12.25}}\n"));
		// One reference per share, each printed as relation=value with no symbol part.
		assertTrue(out.contains("refs = [1=8.50, 1=12.25]"));
	}

	@Test
	void takesEveryShareForAStarOrAMissingFilterRow() throws Exception {
		String all = "ShareContent{BBL,1.10},\nShareContent{PTT,1.60},\nShareContent{SCB,2.00}}";
		// Items 1 and 2 give the same three shares in BBL, PTT, SCB order, so a star and a missing
		// filter row both take every share.
		assertTrue(run("-fn", "SHARE_PB", "-cid", "noneacctfilter", "-itm", "1").contains(all));
		assertTrue(run("-fn", "SHARE_PB", "-cid", "noneacctfilter", "-itm", "2").contains(all));
	}

	@Test
	void readsLastSaleThroughTheStockAndTypeAsText() throws Exception {
		assertTrue(run("-fn", "SHARE_LASTSALE", "-cid", "noneacctfilter", "-itm", "1")
				.contains("evaluate result = MultipleContent{ShareContent{BBL,151.50},\nShareContent{PTT,333.00}}"));
		// The security type is a plain text result, W, not a content.
		assertTrue(run("-fn", "SHARE_SEC_TYPE", "-cid", "noneacctfilter", "-itm", "1").contains("evaluate result = W\n"));
	}

	@Test
	void skipsEveryOtherCard() throws Exception {
		// An account-style card gets null, so the function did not answer for it.
		assertTrue(run("-fn", "SHARE_PE", "-cid", "1-1-0001", "-itm", "1").contains("evaluate result = null"));
	}

	@Test
	void reportsUnknownFunctionsCollectsOrPrintsUsage() throws Exception {
		assertTrue(run("-fn", "SHARE_XX", "-cid", "noneacctfilter").contains("MonitorException: SHARE_XX function not supported on RKFS004"));
		// The bare run prints a record total of 18.
		assertTrue(run().contains("Total records : 18"));
		assertTrue(Database.output(() -> RKFS004.main(new String[0])).startsWith("USAGE : class com.fs.dev.risk.alert.monitor.RKFS004\n"));
	}
}
