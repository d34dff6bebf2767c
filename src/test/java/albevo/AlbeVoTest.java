/*
 * Tests that start the MIDlet in a headless host before each test, fill its form fields, fire its
 * commands, then poll until the result items change, because a worker thread handles commands and
 * not the caller. Loan-payment results, lifecycle calls and exit are checked this way.
 */
package albevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host and delivers commands as the host does.
 */
public class AlbeVoTest {

	private AlbeVo midlet;

	@Before
	public void start() {
		// This must run before any getter on the MIDlet, since the current MIDlet is read from the
		// bridge right after launch.
		Headless.main(new String[] {"--usesystemclassloader", "albevo.AlbeVo"});
		midlet = (AlbeVo) MIDletBridge.getCurrentMIDlet();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 5 ms for up to 5000 ms; the deadline is only checked after the condition
		// fails, so a condition already true passes at once.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private void awaitTotal(final String total) throws Exception {
		// The total string goes first in equals, so a null item text counts as not yet matching.
		await(() -> total.equals(midlet.get_stringItem1().getText()));
	}

	private void ok() {
		midlet.commandAction(midlet.get_okCommand1(), midlet.get_calcForm());
	}

	private void type(String presentValue, String rate, String payments) {
		midlet.get_textField1().setString(presentValue);
		midlet.get_textField3().setString(rate);
		midlet.get_textField4().setString(payments);
	}

	@Test
	public void launchShowsTheCalculatorForm() throws Exception {
		await(() -> midlet.getDisplay().getCurrent() != null);
		Form form = (Form) midlet.getDisplay().getCurrent();
		assertSame(midlet.get_calcForm(), form);
		assertEquals(6, form.size());
		assertSame(midlet.get_textField1(), form.get(0));
		assertSame(midlet.get_textField3(), form.get(1));
		assertSame(midlet.get_textField4(), form.get(2));
		assertSame(midlet.get_choiceGroup1(), form.get(3));
		assertEquals(1, midlet.get_choiceGroup1().getSelectedIndex());
		assertSame(midlet.get_stringItem2(), form.get(4));
		assertSame(midlet.get_stringItem1(), form.get(5));
	}

	@Test
	public void okComputesPaymentAndTotal() throws Exception {
		type("1000", "1", "12");
		ok();
		// 1000 at 1 over 12 payments gives a payment of 88.84882, and 12 × 88.84882 = 1066.18584,
		// shown as 1066.1859.
		awaitTotal("1066.1859");
		assertEquals("88.84882", midlet.get_stringItem2().getText());
		midlet.get_choiceGroup1().setSelectedIndex(0, true);
		ok();
		// With choice index 0 the payment is 88.84882 / 1.01 = 87.96913, and 12 × 87.96913 =
		// 1055.62956, shown as 1055.6296.
		awaitTotal("1055.6296");
		assertEquals("87.96913", midlet.get_stringItem2().getText());
	}

	@Test
	public void badInputClearsResults() throws Exception {
		for (String badPayments : new String[] {"-12", "12.5"}) {
			type("1000", "1", "12");
			// A valid result is shown first, so waiting for an empty total proves the bad input
			// cleared it rather than the form still being untouched.
			ok();
			awaitTotal("1066.1859");
			type("2000", "1", badPayments);
			ok();
			awaitTotal("");
		}
	}

	/** The threads now in AlbeVo.run(), the command workers, of this MIDlet and the earlier tests'. */
	private static Set<Thread> workers() {
		Set<Thread> workers = new HashSet<>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().equals(AlbeVo.class.getName()) && frame.getMethodName().equals("run")) {
					workers.add(thread.getKey());
				}
			}
		}
		return workers;
	}

	@Test
	public void resumeAfterPauseKeepsOneWorker() throws Exception {
		type("1000", "1", "12");
		ok();
		awaitTotal("1066.1859");
		// This snapshot includes workers left by earlier tests, so the later comparison shows
		// pause and resume neither started nor ended a worker.
		Set<Thread> before = workers();
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		access.pauseApp();
		access.startApp();
		assertSame(midlet.get_calcForm(), midlet.getDisplay().getCurrent());
		type("2000", "1", "12");
		ok();
		awaitTotal("2132.3718");
		assertEquals(before, workers());
	}

	@Test
	public void exitOnTheFormDestroysTheMIDlet() throws Exception {
		assertNotNull(MIDletBridge.getMIDletContext(midlet));
		midlet.commandAction(midlet.get_exitCommand(), midlet.get_calcForm());
		await(() -> MIDletBridge.getMIDletContext(midlet) == null);
	}

	@Test
	public void okPressedAsSoonAsTheResultShowsIsHandled() throws Exception {
		// The inputs alternate, so each wait needs a different total and OK is pressed the moment
		// the previous result appears.
		for (int i = 0; i < 20; i++) {
			type(i % 2 == 0 ? "1000" : "2000", "1", "12");
			ok();
			awaitTotal(i % 2 == 0 ? "1066.1859" : "2132.3718");
		}
	}

	@Test
	public void exitOnThePresentValueFieldDestroysTheMIDlet() throws Exception {
		// The same exit command is sent with a field as the source instead of the form.
		midlet.commandAction(midlet.get_exitCommand(), midlet.get_textField1());
		await(() -> MIDletBridge.getMIDletContext(midlet) == null);
	}
}
