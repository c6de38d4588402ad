/*
 * Runs the account function checks of RKFS003Test against RKFS005 over the same accounts.sql data
 * and compares result text the same way. The outcomes differ in places: with item 9, card 0001
 * reads its balance where RKFS003 prints null, and with item 4, ACC_APPCREDIT is also empty. The
 * group test reuses RKFS003Test.groupTotalCost with an RKFS005 instance.
 */
package com.fs.dev.risk.alert.monitor;

import static com.fs.dev.risk.alert.monitor.RKFS003Test.groupTotalCost;
import static com.fs.dev.risk.alert.monitor.RKFS003Test.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RKFS005Test {
	@BeforeAll
	static void load() throws Exception {
		Database.load("accounts.sql");
	}

	private static String run(String... args) throws Exception {
		return Database.plain(() -> RKFS005.main(Database.args(args)));
	}

	@Test
	void evaluatesEachAccountFunctionForACardOfItsFilter() throws Exception {
		assertEquals("MultipleContent{CreditContent{0001,100000.00}}", result(run("-fn", "ACC_APPCREDIT", "-cid", "0001", "-itm", "1")));
		assertEquals("MultipleContent{CreditContent{0002,200000.00}}", result(run("-fn", "ACC_LOAN", "-cid", "0002", "-itm", "1")));
		assertEquals("MultipleMarketContent{MarketContent{0001,BBL,140000.00},\nMarketContent{0001,SCB,55000.00}}",
				result(run("-fn", "ACC_SHARE_COST", "-cid", "0001", "-itm", "1")));
		// Card 0002's BBL market value of 1520.00 matches what RKFS003 gives for the same card.
		assertEquals("MultipleMarketContent{MarketContent{0002,BBL,1520.00},\nMarketContent{0002,PTT,33000.00}}",
				result(run("-fn", "ACC_SHARE_MKTVAL", "-cid", "0002", "-itm", "1")));
		// 140000 + 55000 = 195000, and with BBL at 150000 the total market value is 205000.
		assertEquals("MultipleContent{CreditContent{0001,195000.00}}", result(run("-fn", "ACC_TOTALCOST", "-cid", "0001", "-itm", "1")));
		assertEquals("MultipleContent{CreditContent{0001,205000.00}}", result(run("-fn", "ACC_TOTALMKTVAL", "-cid", "0001", "-itm", "1")));
		// A card that holds a single quote must still evaluate, here to 1500.00 with item 9.
		assertEquals("MultipleContent{CreditContent{0'4,1500.00}}", result(run("-fn", "ACC_TOTALMKTVAL", "-cid", "0'4", "-itm", "9")));
	}

	@Test
	void withoutFilterRowReadsTheBalanceOfTheCard() throws Exception {
		// Without a filter row, item 9 reads card 0001's own balance, 90000.00.
		assertEquals("MultipleContent{CreditContent{0001,90000.00}}", result(run("-fn", "ACC_APPCREDIT", "-cid", "0001", "-itm", "9")));
		// The non-account card gets null with item 9 here, while RKFS003 answers 90000.00 for it
		// when subfilter1 is given.
		assertTrue(run("-fn", "ACC_APPCREDIT", "-cid", "noneacctfilter", "-itm", "9").contains("evaluate result = null\n"));
	}

	@Test
	void customerTypeNarrowsTheAccounts() throws Exception {
		assertEquals("MultipleContent{}", result(run("-fn", "ACC_APPCREDIT", "-cid", "0001", "-itm", "2")));
		assertEquals("MultipleMarketContent{}", result(run("-fn", "ACC_SHARE_COST", "-cid", "0001", "-itm", "2")));
		assertEquals("MultipleMarketContent{MarketContent{0003,BBL,29000.00}}", result(run("-fn", "ACC_SHARE_COST", "-cid", "0003", "-itm", "2")));
		assertEquals("MultipleContent{CreditContent{0003,50000.00}}", result(run("-fn", "ACC_APPCREDIT", "-cid", "0003", "-itm", "3", "-pp", "subfilter1=*")));
	}

	@Test
	void groupViewFlagNeedsTheMarketingAndGroupOfThePerson() throws Exception {
		// Run from the command line, the person has no marketing or group, so item 4 gives empty
		// contents for both functions.
		assertEquals("MultipleContent{}", result(run("-fn", "ACC_APPCREDIT", "-cid", "0001", "-itm", "4")));
		assertEquals("MultipleContent{}", result(run("-fn", "ACC_LOAN", "-cid", "0002", "-itm", "4")));
		// only the shares (sectype 02) of the card count
		assertTrue(groupTotalCost(new RKFS005()).endsWith("{0001,195000.00}}"));
	}

	@Test
	void reportsUnknownFunctionsCollectsOrPrintsUsage() throws Exception {
		assertTrue(run("-fn", "ACC_XX", "-cid", "0001").contains("MonitorException: ACC_XX function not supported on RKFS005"));
		// The bare run prints a record total of 6, where RKFS003 prints 8 over the same data.
		assertTrue(run().contains("Total records : 6"));
		assertTrue(Database.output(() -> RKFS005.main(new String[0])).startsWith("USAGE : class com.fs.dev.risk.alert.monitor.RKFS005\n"));
	}
}
