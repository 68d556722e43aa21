/*
 * Checks DssMain's help output by capturing the process-wide standard streams before each test and
 * restoring them afterwards. With no arguments, the usage text starting with NAME goes to standard
 * output and nothing goes to error. When validation fails, as with two operation flags, the reason
 * goes to standard error and the usage text still follows on output.
 */
package com.dynatrace.diagnostics.dss.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DssMainHelpTest {

	private final PrintStream oldOut = System.out;
	private final PrintStream oldErr = System.err;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();

	@Before
	public void capture() {
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void restore() {
		System.setOut(oldOut);
		System.setErr(oldErr);
	}

	@Test
	public void noArgumentsPrintsHelp() throws Exception {
		DssMain.main(new String[0]);
		assertTrue(out.toString().startsWith("NAME\n"));
		assertTrue(out.toString().contains("SYNOPSIS"));
		assertEquals("", err.toString());
	}

	@Test
	public void failedValidationPrintsReasonAndHelp() throws Exception {
		DssMain.main(new String[] { "username=u", "password=p", "-status", "-info" });
		assertTrue(err.toString().contains("Only one flag may be set"));
		assertTrue(out.toString().contains("SYNOPSIS"));
	}
}
