/*
 * Tests the content classes that monitor functions return: serializing in each ContentType,
 * comparing and doing arithmetic against another content by key, keeping entries with and/or, and
 * cloning. The helpers market() and credits(a1, a2) build a new fixture on every call, so a test
 * can change its own copy without touching another test's data. The comparison and arithmetic
 * checks read the list afterwards, which shows that these operators change the content they are
 * called on.
 */
package com.fs.dev.risk.alert.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class ContentTest {
	/**
	 * A1 holds two shares (BBL 1000 and SCB 2000) and A2 holds one (TMB 3000), so keyed operations
	 * must apply one account's value to several entries; later assertions expect this insertion
	 * order.
	 */
	private static MultipleMarketContent market() {
		MultipleMarketContent market = new MultipleMarketContent();
		market.addElement(new MarketContent("A1", "BBL", new BigDecimal(1000)));
		market.addElement(new MarketContent("A1", "SCB", new BigDecimal(2000)));
		market.addElement(new MarketContent("A2", "TMB", new BigDecimal(3000)));
		return market;
	}

	/**
	 * One CreditContent per account, A1 first, so market() entries can be matched to a credit by
	 * account.
	 */
	private static MultipleContent<CreditContent> credits(int a1, int a2) {
		MultipleContent<CreditContent> credits = new MultipleContent<>();
		credits.addElement(new CreditContent("A1", new BigDecimal(a1)));
		credits.addElement(new CreditContent("A2", new BigDecimal(a2)));
		return credits;
	}

	@Test
	void sectorMainPrintsTheTableAndEquals() throws Exception {
		String out = Database.output(() -> MultipleSectorContent.main(new String[0]));
		// The exact string fixes the table layout, the right-aligned values with thousands
		// separators and two decimals, the row order and the trailing equals line, so any
		// formatting change breaks this comparison.
		assertEquals("<table>\n<tr><th>Sector</th><th>Value</th></tr>\n"
				+ "<tr><td>BBL</td><td align=right>2,000.00</td></tr>\n"
				+ "<tr><td>TMB</td><td align=right>3,000.00</td></tr>\n"
				+ "<tr><td>SCB</td><td align=right>4,000.00</td></tr>\n</table>\n\nequals = false\n", out);
	}

	@Test
	void serializesEachContentType() {
		MultipleContent<CreditContent> credits = credits(1000, 2500);
		// HTML of a single element is a pre block that uses the formatted value, while the
		// collection forms below join their elements with a newline and keep the raw value, 1000
		// rather than 1,000.00.
		assertEquals("<pre>A1\t\t1,000.00</pre>", credits.getList().get(0).serialize(ContentType.HTML));
		assertEquals("<account>A1</account><value>1000</value>\n<account>A2</account><value>2500</value>", credits.serialize(ContentType.XML));
		assertEquals("A1,1000\nA2,2500", credits.serialize(ContentType.TEXT));
		assertEquals("[\"A1\",\"1000\"],\n[\"A2\",\"2500\"]", credits.serialize(ContentType.JSON));
		// Only the end of the STRING form is checked, and there the value is also raw: 2500.
		assertTrue(credits.serialize(ContentType.STRING).endsWith("{A2,2500}"));
		assertEquals("Account\t\tValue", credits.getList().get(0).serializeToTitles());
	}

	@Test
	void comparesTwoContentsByTheirKey() {
		// market value per share against the credit of its account
		MultipleMarketContent market = market();
		// Each share is compared with the credit of its own account: BBL 1000 > 1500 fails, SCB
		// 2000 > 1500 and TMB 3000 > 2000 pass, leaving SCB and TMB.
		market.greaterThan(credits(1500, 2000));
		assertEquals(List.of("SCB", "TMB"), market.getList().stream().map(e -> e.share).toList());

		MultipleMarketContent lesser = market();
		// BBL 1000 <= 1000 holds, SCB 2000 <= 1000 and TMB 3000 <= 500 fail, leaving only BBL.
		lesser.lesserOrEqual(credits(1000, 500));
		assertEquals(List.of("BBL"), lesser.getList().stream().map(e -> e.share).toList());
	}

	@Test
	void andOrKeepTheEntriesOfBothSides() {
		MultipleContent<ShareContent> left = new MultipleContent<>();
		left.addElement(new ShareContent("BBL", BigDecimal.ONE));
		left.addElement(new ShareContent("SCB", BigDecimal.TEN));
		MultipleContent<ShareContent> right = new MultipleContent<>();
		right.addElement(new ShareContent("SCB", BigDecimal.TEN));
		right.addElement(new ShareContent("TMB", BigDecimal.ONE));

		// Each operation gets its own clone, because and/or change the content they are called on
		// and left is used again below.
		MultipleContent<ShareContent> both = (MultipleContent<ShareContent>) left.clone();
		both.and(right);
		assertEquals(List.of("SCB"), both.getList().stream().map(e -> e.share).toList());
		MultipleContent<ShareContent> either = (MultipleContent<ShareContent>) left.clone();
		// The union keeps left's order and adds only right's TMB; SCB, which both sides hold,
		// appears once.
		either.or(right);
		assertEquals(List.of("BBL", "SCB", "TMB"), either.getList().stream().map(e -> e.share).toList());
		// Against a plain Boolean, and gives back the Boolean result rather than a content.
		assertEquals(Boolean.FALSE, left.and(Boolean.FALSE));

		MultipleMarketContent other = new MultipleMarketContent();
		other.addElement(new MarketContent("A1", "BBL", new BigDecimal(1000)));
		other.addElement(new MarketContent("A3", "PTT", new BigDecimal(500)));
		MultipleMarketContent market = market();
		// The A1 BBL entry of other matches an entry already present, so only A3 PTT is appended
		// at the end.
		market.or(other);
		assertEquals(List.of("BBL", "SCB", "TMB", "PTT"), market.getList().stream().map(e -> e.share).toList());
	}

	@Test
	void arithmeticAppliesByKeyAndToEveryEntry() {
		MultipleMarketContent market = market();
		// Credits are added by account, then every entry is doubled: A1 (1000 + 5) * 2 = 2010,
		// (2000 + 5) * 2 = 4010, A2 (3000 + 7) * 2 = 6014.
		market.add(credits(5, 7));
		market.multiply(new BigDecimal(2));
		assertEquals(List.of(new BigDecimal(2010), new BigDecimal(4010), new BigDecimal(6014)),
				market.getList().stream().map(e -> e.mktval).toList());
	}

	@Test
	void cloneIsIndependentOfTheOriginal() {
		MultipleContent<CreditContent> credits = credits(1000, 2000);
		// The copy becomes 3000 and 6000, and the comparison against 4000 keeps only 6000. The
		// original keeps 1000 and 2000 and its first element is a different object, so cloning
		// also copies the elements.
		MultipleContent<CreditContent> copy = (MultipleContent<CreditContent>) credits.clone();
		copy.multiply(new BigDecimal(3));
		copy.greaterThan(new BigDecimal(4000));
		assertNotSame(credits.getList().get(0), copy.getList().get(0));
		assertEquals(List.of(new BigDecimal(1000), new BigDecimal(2000)), credits.getList().stream().map(e -> e.value).toList());
		assertEquals(List.of(new BigDecimal(6000)), copy.getList().stream().map(e -> e.value).toList());
	}
}
