package ex.switchx.control;

import static ex.GuiTestSupport.*;
import static org.junit.Assert.*;

import ex.ChassisRule;
import ex.Client;
import ex.swing.Button;
import ex.switchx.SwitchCore;
import ex.switchx.SwitchSfp;
import ex.switchx.SwitchSfpTest;
import ex.util.EXP2Restful;
import ex.util.IntegerBitSet;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import stub.RestSide;

/**
 * The self test of a card reached over REST (the chassis stand-in's HTTP side, chassis 1), run
 * from the Monitor and Control tab as a user runs it; a second client reads the card's results.
 */
public class SelfTestTest {

	/**
	 * Rows of the results table; the saved CSV holds these plus three lines before them.
	 */
	private static final int RELAYS = 192;
	@ClassRule
	public static ChassisRule stand = new ChassisRule();
	private static RestSide rest;
	private static Client watcher;

	@BeforeClass
	public static void startRestSide() throws Exception {
		// The REST side serves the same chassis the rule started.
		rest = new RestSide(stand.chassis);
		rest.start(EXP2Restful.REST_PORT);
		// The watcher reaches the card by the same route as the program, so it reads the
		// thresholds, odometers and resistances the test stores.
		watcher = stand.connect(EXP2Restful.REST_PORT);
	}

	@AfterClass
	public static void stopRestSide() throws Exception {
		// Tests that stop the REST side restart it in a finally block, so it is running here.
		rest.stop();
	}

	/** Starts the program, connects to the card in that slot and waits until its tab is active. */
	private static ControlPanel open(String address, int slot) {
		SwitchSfp sfp = SwitchSfpTest.startAndConnect(address);
		SwitchSfpTest.chooseSlot(slot);
		ControlPanel panel = waitFor("control panel", () -> find(sfp, ControlPanel.class, p -> true));
		// An enabled Path button means the tab has reached an active control mode.
		waitFor("active", () -> find(panel, JButton.class, b -> b.getText().equals("Path") && b.isEnabled()));
		return panel;
	}

	/** Clicks Self Test (its dialog is modal, so not waited for) and returns the dialog. */
	private static PerformDialog openDialog(ControlPanel panel) {
		JButton button = find(panel, JButton.class, b -> b.getText().equals("Self Test"));
		assertTrue(button.isEnabled());
		// Clicked later because the modal dialog would block the event thread until it closed.
		EventQueue.invokeLater(button::doClick);
		Window frame = SwingUtilities.getWindowAncestor(panel);
		// Only a dialog owned by this panel's window is taken, not one left by another test's
		// window.
		return waitFor("self test dialog", () -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof PerformDialog && w.isShowing() && w.getOwner() == frame).map(w -> (PerformDialog) w).findFirst().orElse(null));
	}

	/** Starts the test and answers Yes. */
	private static void start(PerformDialog dialog) {
		onEdt(() -> { find(dialog, JButton.class, b -> b.getText().equals("Start Test")).doClick(); return null; });
		JButton yes = waitFor("confirmation", () -> findAnywhere(JButton.class, b -> b.getText().equals("Yes")));
		// Yes is clicked only once a thread is seen waiting in a dialog opened from ControlPanel,
		// so the answer is not given before it is awaited.
		waitFor("worker waiting for the answer", () -> waitsInDialog("ControlPanel"));
		onEdt(() -> { yes.doClick(); return null; });
	}

	/** Starts the test, answers Yes, waits for the outcome and its totals; returns the message. */
	private static String run(PerformDialog dialog, ReadingPanel results) {
		start(dialog);
		JOptionPane outcome = waitFor("outcome", () -> findAnywhere(JOptionPane.class, p -> p.getMessage().toString().startsWith("Self Test")));
		String message = outcome.getMessage().toString();
		onEdt(() -> { find(outcome, JButton.class, b -> b.getText().equals("OK")).doClick(); return null; });
		// The line of totals is written after the table, so waiting for it means the results are
		// complete.
		waitFor("totals", () -> results.getTextArea().getText().contains("Total Unknown"));
		return message;
	}

	/** The line colour the table gives a status cell. */
	private static Color border(JTable table, int row) {
		// Column 4 is the status column; the renderer's component is expected to carry a
		// LineBorder.
		return onEdt(() -> ((LineBorder) ((JComponent) table.prepareRenderer(table.getCellRenderer(row, 4), row, 4)).getBorder()).getLineColor());
	}

	@Test
	public void selfTestRunsAgainstTheThresholdSetAndItsResultsAreShownAndSaved() throws Exception {
		PerformDialog dialog = openDialog(open("localhost:80:1", 1));
		ReadingPanel results = find(dialog, ReadingPanel.class, p -> true);
		assertEquals("1.0", results.thresholdLimit.getText());
		onEdt(() -> {
			results.thresholdLimit.setText("0.2");
			for (FocusListener listener : results.thresholdLimit.getFocusListeners()) {
				listener.focusLost(new FocusEvent(results.thresholdLimit, FocusEvent.FOCUS_LOST));
			}
			return null;
		});
		// Typing 0.2 and leaving the field reaches the card as a threshold of 200, the value the
		// statuses below are compared with.
		waitFor("threshold on the card", () -> { try { return EXP2Restful.switchGetSelfTestThreshold(watcher, 1, 1) == 200; } catch (Exception e) { return false; } });

		assertEquals("Self Test has detected few relays as faulty\n", run(dialog, results));
		int[] odometers = EXP2Restful.switchGetSelfTestRelayOdometer(watcher, 1, 1);
		int[] high = EXP2Restful.switchGetSelfTestHighPathRes(watcher, 1, 1);
		JTable table = results.getTable();
		int highCount = 0;
		// Rows follow the dialog's relay name order; a high path resistance above 200 gives HIGH
		// in column 4, anything else gives PASS.
		for (int i = 0; i < RELAYS; i++) {
			assertEquals(dialog.relayNames_4410[i], table.getValueAt(i, 0));
			assertEquals(odometers[i], table.getValueAt(i, 1));
			assertEquals(high[i] > 200 ? "HIGH" : "PASS", table.getValueAt(i, 4));
			highCount += (high[i] > 200) ? 1 : 0;
		}
		// At least one relay of each status, so both border colours below are exercised.
		assertTrue(highCount > 0 && highCount < RELAYS);
		// The test cycles each relay, relay i on the card's coil bit i modulo 128.
		assertEquals(2, SwitchCore.getOdometers(watcher, 1, new int[] {0}, 1)[0]);
		assertEquals(high[2] > 200 ? Color.RED : Color.GREEN, border(table, 2));
		assertEquals(high[0] > 200 ? Color.RED : Color.GREEN, border(table, 0));
		// %3d pads the count to three places, for example "Total High    :   7".
		assertTrue(results.getTextArea().getText().contains(String.format("Total High    : %3d", highCount)));

		// The main board map: K1A shows yellow when its path is high, green when it passed.
		onEdt(() -> { find(dialog, JTabbedPane.class, t -> true).setSelectedIndex(1); return null; });
		JLabel k1 = waitFor("main board", () -> find(dialog, JLabel.class, l -> "K1".equals(l.getText())));
		// The main board label K1 takes its colour from the row named K1A.
		int k1a = Arrays.asList(dialog.relayNames_4410).indexOf("K1A");
		assertEquals(high[k1a] > 200 ? Color.YELLOW : Color.GREEN, k1.getBackground());
		onEdt(() -> { find(dialog, JTabbedPane.class, t -> true).setSelectedIndex(0); return null; });

		File csv = new File(Files.createTempDirectory("selftest").toFile(), "results.csv");
		JButton save = find(results, JButton.class, b -> b.getText().equals("Save Data"));
		// The file chooser is modal too, so the click is queued rather than waited for.
		EventQueue.invokeLater(save::doClick);
		JFileChooser chooser = waitFor("file chooser", () -> findAnywhere(JFileChooser.class, c -> true));
		onEdt(() -> { chooser.setSelectedFile(csv); chooser.approveSelection(); return null; });
		// The file may still be being written, so it is read again until it has 195 lines.
		List<String> lines = waitFor("all rows", () -> { try { List<String> l = Files.readAllLines(csv.toPath()); return l.size() == RELAYS + 3 ? l : null; } catch (Exception e) { return null; } });
		assertEquals("Relay Identifier,Odometer Count,Current Path Res. (Ohms),Threshold Path Res. (%),Relay Status,", lines.get(2));
		assertTrue(lines.get(5), lines.get(5).startsWith("K53A," + odometers[2] + "," + high[2] / 1e3 + ","));
		assertTrue(lines.get(5), lines.get(5).endsWith((high[2] > 200 ? ",HIGH," : ",PASS,")));
	}

	@Test
	public void wornRelaysShowOpenAndShortedAndThePathsAreNotMeasured() throws Exception {
		// Relay 5 is past its life, relay 6 past twice that.
		SwitchCore.setOdometers(watcher, 2, new int[] {5, 6}, new int[] {999999, 1999999}, 1);
		PerformDialog dialog = openDialog(open("localhost:80:1", 2));
		ReadingPanel results = find(dialog, ReadingPanel.class, p -> true);
		assertEquals("Self Test has detected few relays as faulty and Path Resistance cannot be measured\n", run(dialog, results));
		JTable table = results.getTable();
		assertEquals("OPEN", table.getValueAt(5, 4));
		assertEquals("SHORT", table.getValueAt(6, 4));
		// Relay 7 has a normal odometer, but with relays 5 and 6 worn its status reads NOT DET and
		// its border is gray.
		assertEquals("NOT DET", table.getValueAt(7, 4));
		assertEquals(Color.RED, border(table, 5));
		assertEquals(Color.RED, border(table, 6));
		assertEquals(Color.GRAY, border(table, 7));
		// Each fault is counted once in the totals.
		assertTrue(results.getTextArea().getText().contains("Total Short   :   1\nTotal Open    :   1"));
	}

	@Test
	public void theSelfTestOutlivesACardThatStopsAnsweringOverRest() throws Exception {
		ControlPanel panel = open("localhost:80:1", 2);
		Window frame = SwingUtilities.getWindowAncestor(panel);
		Button ch1 = find(panel, Button.class, b -> "P4_COM to P4_CH1".equals(b.getToolTipText()));
		// Asynchronous control reads the card only on demand, so nothing else meets the stopped REST side.
		ControlPanelTest.menu(panel, "Control Mode", "Asynchronous Control");
		// The change of mode is awaited, then a settled read, before the REST side is stopped.
		waitFor("passive relays", () -> ((DefaultRelay) SwingUtilities.getAncestorOfClass(DefaultRelay.class, ch1)).getMode() == Constants.Mode.PASSIVE);
		waitFor("async state read", () -> find(panel, JLabel.class, l -> "Settled".equals(l.getText())));

		// The dialog opens with an empty threshold when the card cannot tell it.
		rest.stop();
		PerformDialog dialog;
		try {
			// REST is restarted in finally, so later tests and the class teardown find it running
			// even if the dialog fails to show.
			dialog = openDialog(panel);
		} finally {
			rest.start(EXP2Restful.REST_PORT);
		}
		ReadingPanel results = find(dialog, ReadingPanel.class, p -> true);
		assertEquals("", results.thresholdLimit.getText());

		// The card stops answering while the test runs: the failure is shown and the monitor reads the card again.
		start(dialog);
		// The outage is started only after the card reports the test in progress, so it happens
		// during the run.
		waitFor("test running", () -> { try { return EXP2Restful.switchWaitforSelfTestInProgress(watcher, 2, 1); } catch (Exception e) { return false; } });
		rest.stop();
		try {
			waitFor("failure shown", () -> status(frame).startsWith("Self test failed: "));
		} finally {
			rest.start(EXP2Restful.REST_PORT);
		}
		// After the failure the threshold field can be edited again.
		assertTrue(onEdt(() -> results.thresholdLimit.isEnabled()));
		// The watcher closes P4_MUX throw 1 itself; on returning to synchronous control the panel
		// shows it, which proves it reads the card again.
		SwitchCore.setCoilStates(watcher, 2, false, new IntegerBitSet(new int[] {0x01000000}), null, 1, null);
		onEdt(() -> { dialog.setVisible(false); return null; });
		ControlPanelTest.menu(panel, "Control Mode", "Synchronous Control");
		waitFor("P4_MUX throw 1 shown closed", () -> ch1.isSelected());
	}

	@Test
	public void aCardReachedOverTheBinaryProtocolHasNoSelfTest() throws Exception {
		ControlPanel panel = open("localhost:" + stand.port, 1);
		assertFalse(find(panel, JButton.class, b -> b.getText().equals("Self Test")).isEnabled());
	}
}
