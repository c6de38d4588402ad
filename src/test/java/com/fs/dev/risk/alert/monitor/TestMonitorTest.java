package com.fs.dev.risk.alert.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TestMonitorTest {
	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void runsEachActiveExpressionTwiceForEachCard() throws Exception {
		Database.run("delete from RMTALERT",
				"insert into RMTALERT values (1, 'FUNCTION1() + FUNCTION2() > 30', '1'), (2, 'FUNCTION3() * 2 < 50', '1'),"
						+ " (3, 'FUNCTION1() > 0', '0'), (4, 'UNKNOWN() > 1', '1')");

		String out = Database.output(() -> TestMonitor.main(Database.args("-cid", "C1,C2")));

		assertEquals(2, count(out, "#1 FUNCTION1() + FUNCTION2() > 30 card=C1 result=true"));
		assertEquals(2, count(out, "#1 FUNCTION1() + FUNCTION2() > 30 card=C2 result=true"));
		assertEquals(2, count(out, "#2 FUNCTION3() * 2 < 50 card=C1 result=false"));
		assertEquals(2, count(out, "#2 FUNCTION3() * 2 < 50 card=C2 result=false"));
		assertFalse(out.contains("#3 "));
		assertTrue(out.contains("Evaluate success on #1"));
		assertTrue(out.contains("Evaluate success on #2"));
		assertTrue(out.contains("Evaluate error on #4"));
	}
}
