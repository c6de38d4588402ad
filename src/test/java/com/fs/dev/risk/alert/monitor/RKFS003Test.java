/*
 * Tests RKFS003's account functions over accounts.sql, where the item number chooses how the
 * cards' accounts are found: items 1, 2, 3, 4 and 9 each give different sets for the same card.
 * The helpers result and groupTotalCost are also used by RKFS002Test and RKFS005Test. Most tests
 * run main and compare the result text; groupTotalCost calls evaluate directly so it can supply a
 * person with a marketing and a group.
 */
package com.fs.dev.risk.alert.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.dev.parse.Function;
import com.fs.dev.risk.MonitorTable;
import com.fs.dev.risk.RiskPerson;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RKFS003Test {
	@BeforeAll
	static void load() throws Exception {
		Database.load("accounts.sql");
	}

	static String result(String out) {
		// Takes the text after "evaluate result = " (18 characters) up to the first newline
		// followed by '{', which begins the printed reference map. A result of several lines such
		// as "MultipleContent{ShareContent{BBL,...},\nShareContent{...}}" stays whole, because its
		// inner lines start with a letter, not '{'.
		return out.substring(out.indexOf("evaluate result = ") + 18, out.indexOf("\n{"));
	}

	private static String run(String... args) throws Exception {
		return Database.plain(() -> RKFS003.main(Database.args(args)));
	}

	/** ACC_TOTALCOST of item 4 for card 0001, evaluated for a person of marketing T1 in group G1. */
	static String groupTotalCost(MonitorTable monitor) throws Exception {
		// The one test connection serves as the monitor's connection, center connection and global
		// connection, and try-with-resources closes it once evaluate returns.
		try (Connection connection = Database.connect()) {
			monitor.setConnection(connection);
			monitor.setCenterConnection(connection);
			monitor.setGlobalConnection(connection);
			// Holds only the item number and the person, not every entry that ExpressThreading
			// puts in for a card.
			Map transientVar = new HashMap();
			transientVar.put("itemno", 4);
			// The anonymous RiskPerson for card 0001 overrides only the marketing (T1) and the
			// group (G1), which item 4 needs.
			transientVar.put("person", new RiskPerson("0001") {
				public String getMaketing() {
					return "T1";
				}

				public String getGroup() {
					return "G1";
				}
			});
			// The argument map is empty, and String.valueOf prints a null result as "null" instead
			// of throwing.
			return String.valueOf(monitor.evaluate(new Function("ACC_TOTALCOST"), new HashMap(), transientVar));
		}
	}

	@Test
	void evaluatesEachAccountFunctionForACardOfItsFilter() throws Exception {
		String out = run("-fn", "ACC_APPCREDIT", "-cid", "0001", "-itm", "1");
		// The full output shows three parts: the result, the person's reference map keyed by
		// function, and a refs line with the same references.
		assertTrue(out.contains("evaluate result = MultipleContent{CreditContent{0001,100000.00}}\n{ACC_APPCREDIT=[0001=100000.00]}\nrefs = [0001=100000.00]\n"));
		assertEquals("MultipleContent{CreditContent{0002,200000.00}}", result(run("-fn", "ACC_LOAN", "-cid", "0002", "-itm", "1")));
		assertEquals("MultipleMarketContent{MarketContent{0001,BBL,140000.00},\nMarketContent{0001,SCB,55000.00}}", result(run("-fn", "ACC_SHARE_COST", "-cid", "0001", "-itm", "1")));
		assertEquals("MultipleMarketContent{MarketContent{0001,BBL,150000.00},\nMarketContent{0001,SCB,55000.00}}", result(run("-fn", "ACC_SHARE_MKTVAL", "-cid", "0001", "-itm", "1")));
		// The total cost is the sum of the share costs above: 140000 + 55000 = 195000. The total
		// market value uses BBL's 150000 instead: 150000 + 55000 = 205000.
		assertEquals("MultipleContent{CreditContent{0001,195000.00}}", result(run("-fn", "ACC_TOTALCOST", "-cid", "0001", "-itm", "1")));
		assertEquals("MultipleContent{CreditContent{0001,205000.00}}", result(run("-fn", "ACC_TOTALMKTVAL", "-cid", "0001", "-itm", "1")));
	}

	@Test
	void userLevelReadsTheMasterAndEverythingReadsTheBalance() throws Exception {
		// With item 9, the non-account card reads through subfilter1=0001 and gets 90000.00, not
		// the 100000.00 that item 1 gives card 0001.
		assertEquals("MultipleContent{CreditContent{noneacctfilter,90000.00}}", result(run("-fn", "ACC_APPCREDIT", "-cid", "noneacctfilter", "-itm", "9", "-pp", "subfilter1=0001")));
		// Card 0003 gives an empty content here, while the two runs below print null, meaning the
		// function did not answer at all.
		assertEquals("MultipleContent{}", result(run("-fn", "ACC_APPCREDIT", "-cid", "0003", "-itm", "1")));
		assertTrue(run("-fn", "ACC_APPCREDIT", "-cid", "0001", "-itm", "9").contains("evaluate result = null\n"));
		assertTrue(run("-fn", "ACC_APPCREDIT", "-cid", "noneacctfilter", "-itm", "1").contains("evaluate result = null\n"));
	}

	@Test
	void typeBKeepsItsStoredMarketValue() throws Exception {
		assertEquals("MultipleMarketContent{MarketContent{0002,BBL,1520.00},\nMarketContent{0002,PTT,33000.00}}", result(run("-fn", "ACC_SHARE_MKTVAL", "-cid", "0002", "-itm", "1")));
	}

	@Test
	void customerTypeNarrowsTheAccounts() throws Exception {
		// Item 2 gives nothing for 0001 but keeps 0003, both for the credit and for the share cost
		// below.
		assertEquals("MultipleContent{}", result(run("-fn", "ACC_APPCREDIT", "-cid", "0001", "-itm", "2")));
		assertEquals("MultipleContent{CreditContent{0003,50000.00}}", result(run("-fn", "ACC_APPCREDIT", "-cid", "0003", "-itm", "2")));
		assertEquals("MultipleMarketContent{}", result(run("-fn", "ACC_SHARE_COST", "-cid", "0001", "-itm", "2")));
		assertEquals("MultipleMarketContent{MarketContent{0003,BBL,29000.00}}", result(run("-fn", "ACC_SHARE_COST", "-cid", "0003", "-itm", "2")));
		// every account of the type
		assertEquals("MultipleContent{CreditContent{0003,50000.00}}", result(run("-fn", "ACC_APPCREDIT", "-cid", "0003", "-itm", "3", "-pp", "subfilter1=*")));
	}

	@Test
	void groupLevelNeedsTheMarketingAndGroupOfThePerson() throws Exception {
		// From the command line the person has no marketing or group, so item 4 comes out empty;
		// groupTotalCost supplies both and gets a total.
		assertEquals("MultipleContent{}", result(run("-fn", "ACC_LOAN", "-cid", "0002", "-itm", "4")));
		// only the shares (sectype 02) of the card count
		assertTrue(groupTotalCost(new RKFS003()).endsWith("{0001,195000.00}}"));
	}

	@Test
	void reportsUnknownFunctionsCollectsOrPrintsUsage() throws Exception {
		assertTrue(run("-fn", "ACC_XX", "-cid", "0001").contains("MonitorException: ACC_XX function not supported on RKFS003"));
		// The bare run prints a record total of 8 for this monitor.
		assertTrue(run().contains("Total records : 8"));
		assertTrue(Database.output(() -> RKFS003.main(new String[0])).startsWith("USAGE : class com.fs.dev.risk.alert.monitor.RKFS003\n"));
	}
}
