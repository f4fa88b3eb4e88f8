package ex.switchx.control;

import static ex.GuiTestSupport.*;
import static org.junit.Assert.*;

import ex.ChassisRule;
import ex.Client;
import ex.swing.Button;
import ex.switchx.SwitchCore;
import ex.switchx.SwitchSfp;
import ex.switchx.SwitchSfpTest;
import ex.util.IntegerBitSet;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Paths, saved states, reset, relay information and the debug menu of the Monitor and Control
 * tab, as the program does them on slot 1's card of a fresh chassis stand-in; a second client
 * watches the card.
 */
public class PathsAndStatesTest {

	/**
	 * A plain rule, not a class rule: each test gets a fresh chassis, so coils start at zero and
	 * no state is saved.
	 */
	@Rule
	public ChassisRule stand = new ChassisRule();
	private Client watcher;
	private SwitchSfp sfp;

	@Before
	public void connectWatcher() throws Exception {
		watcher = stand.connect();
	}

	/**
	 * Runs after each test so that the next fresh chassis meets no leftover lock or window.
	 */
	@After
	public void closeWindow() throws Exception {
		// Disconnect, which releases the card's lock, and put the window away.
		if (sfp == null) {
			return;
		}
		onEdt(() -> {
			// The toggle reads Disconnect only while the program is connected.
			JToggleButton connected = find(sfp, JToggleButton.class, b -> b.getText().equals("Disconnect"));
			if (connected != null) {
				connected.doClick();
			}
			SwingUtilities.getWindowAncestor(sfp).setVisible(false);
			return null;
		});
	}

	@AfterClass
	public static void removeDebugLogs() {
		// Runs with -debug leave these logs in the working directory.
		for (File log : new File(".").listFiles((dir, name) -> name.startsWith("SW-1040 Relay Matrix_") && name.endsWith(".log"))) {
			log.delete();
		}
	}

	private ControlPanel open(String... args) {
		sfp = SwitchSfpTest.startAndConnect("localhost:" + stand.port, args);
		SwitchSfpTest.chooseSlot(1);
		ControlPanel panel = waitFor("control panel", () -> find(sfp, ControlPanel.class, p -> true));
		// Both must hold before a command is sent; otherwise the first command could race the
		// initial read of the card.
		waitFor("synchronous control", () -> find(panel, JButton.class, b -> b.getText().equals("Path") && b.isEnabled()) != null && header(panel, "Settled"));
		return panel;
	}

	private static void click(AbstractButton button) {
		onEdt(() -> { button.doClick(); return null; });
	}

	/** Clicks without waiting, for a button that opens a modal dialog. */
	private static void clickLater(AbstractButton button) {
		// doClick on a modal dialog's button would block the event thread, and onEdt with it,
		// until the dialog closes.
		EventQueue.invokeLater(() -> button.doClick());
	}

	private static JButton button(java.awt.Container root, String text) {
		return waitFor(text, () -> find(root, JButton.class, b -> text.equals(b.getText()) && b.isEnabled()));
	}

	private static JMenuItem menu(ControlPanel panel, String menu, String item) {
		click(waitFor(menu, () -> find(panel, JToggleButton.class, b -> b.getText().equals(menu) && b.isEnabled())));
		return waitFor(item, () -> findAnywhere(JMenuItem.class, i -> i.getText().equals(item)));
	}

	/** Picks the choice of an option dialog that reads so, then OK. */
	private static void choose(String choice) {
		JComboBox<?> box = waitFor(choice, () -> findAnywhere(JComboBox.class, c -> indexOf(c, choice) >= 0));
		onEdt(() -> {
			box.setSelectedIndex(indexOf(box, choice));
			// OK is searched only in the box's own dialog, so an OK button in another window is
			// never clicked.
			find((JDialog) SwingUtilities.getWindowAncestor(box), JButton.class, b -> b.getText().equals("OK")).doClick();
			return null;
		});
	}

	private static int indexOf(JComboBox<?> box, String text) {
		for (int i = 0; i < box.getItemCount(); i++) {
			// String.valueOf compares items of any type by their text.
			if (String.valueOf(box.getItemAt(i)).equals(text)) {
				return i;
			}
		}
		return -1;
	}

	private static int indexOf(JList<?> list, String text) {
		// A null list gives -1, so callers can poll before the list exists.
		for (int i = 0; list != null && i < list.getModel().getSize(); i++) {
			if (String.valueOf(list.getModel().getElementAt(i)).equals(text)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean header(ControlPanel panel, String text) {
		return find(panel, JLabel.class, l -> text.equals(l.getText())) != null;
	}

	/** The text the info pane shows, spaces collapsed (on the event thread). */
	private static String info(ControlPanel panel) {
		JTextPane pane = find(panel, JTextPane.class, p -> true);
		try {
			// Whitespace is collapsed so that checks such as "Odometers Position NO" hold however
			// the page wraps or lays out its cells.
			return (pane == null) ? "" : pane.getDocument().getText(0, pane.getDocument().getLength()).replaceAll("\\s+", " ");
		} catch (javax.swing.text.BadLocationException e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks K1 once its shown state is the other one, and waits for the card. */
	private void k1(ControlPanel panel, boolean on, int coils) {
		// on is the wanted state: only a K1 shown in the other state is clicked. For example,
		// k1(panel, true, 0x1) closes K1 and waits for word 0x1.
		Button k1 = waitFor("K1", () -> find(panel, Button.class, b -> "IN1 to BUS1".equals(b.getToolTipText()) && b.isSelected() != on));
		click(k1);
		awaitCoils(coils);
	}

	/** Switches the mode and waits until the panel has read the card in it. */
	private static void mode(ControlPanel panel, String mode, Constants.Mode relays) {
		click(menu(panel, "Control Mode", mode));
		// The first relay's mode stands for the whole panel.
		waitFor(mode, () -> find(panel, DefaultRelay.class, r -> true).getMode() == relays);
		waitFor("state read", () -> header(panel, "Settled"));
	}

	private int coils() {
		try {
			IntegerBitSet bits = new IntegerBitSet(new int[1]);
			SwitchCore.getCoilStates(watcher, 1, false, bits, -1);
			return bits.getValue(0);
		} catch (IOException e) {
			// -1 is never an expected value here, so a failed read just keeps awaitCoils polling.
			return -1;
		}
	}

	private void awaitCoils(int value) {
		waitFor(String.format("coils %x", value), () -> coils() == value);
	}

	// The Paths dialog: it comes back after each command until it is closed.

	private PathDialog paths(ControlPanel panel) {
		clickLater(button(panel, "Path"));
		return dialog();
	}

	private static PathDialog dialog() {
		// Found again on each call, because the dialog window shown after a command need not be
		// the one used before.
		return waitFor("paths dialog", () -> showing());
	}

	private static PathDialog showing() {
		for (Window window : Window.getWindows()) {
			// A dialog counts only while it is both showing and enabled.
			if (window instanceof PathDialog && window.isShowing() && window.isEnabled()) {
				return (PathDialog) window;
			}
		}
		return null;
	}

	private static void connect(PathDialog dialog, String path) {
		onEdt(() -> {
			// Tab 0 holds the text area where a path is typed.
			find(dialog, JTabbedPane.class, t -> true).setSelectedIndex(0);
			find(dialog, JTextArea.class, a -> true).setText(path);
			find(dialog, JButton.class, b -> b.getText().equals("Connect")).doClick();
			return null;
		});
	}

	/** The established paths, or with top the possible paths of the list tab (on the event thread). */
	private static JList<?> list(PathDialog dialog, boolean top) {
		// The possible paths sit inside the tabbed pane; the established list sits outside it.
		return find(dialog, JList.class, l -> top == (SwingUtilities.getAncestorOfClass(JTabbedPane.class, l) != null));
	}

	private static void command(PathDialog dialog, boolean top, String path, String command) {
		// Polls until the row appears; null means not yet.
		JList<?> list = waitFor(path, () -> indexOf(list(dialog, top), path) >= 0 ? list(dialog, top) : null);
		onEdt(() -> {
			list.setSelectedIndex(indexOf(list, path));
			find(dialog, JButton.class, b -> b.getText().equals(command)).doClick();
			return null;
		});
	}

	private static Supplier<Boolean> established(String path) {
		// showing() is read again on every poll, since the dialog can change between polls.
		return () -> showing() != null && indexOf(list(showing(), false), path) >= 0;
	}

	private static void close(PathDialog dialog) {
		onEdt(() -> { dialog.setVisible(false); return null; });
	}

	@Test
	public void pathsAreConnectedDiscoveredReconnectedAndDisconnectedOnTheCard() {
		ControlPanel panel = open();
		connect(paths(panel), "IN1->OUT1");
		// IN1 -K1- BUS1 -K3 throw 1- OUT1, and DMM to CH1 on both poles of K5 (bit 9).
		awaitCoils(0x5);
		waitFor("IN1 to OUT1 listed", established("IN1 to OUT1"));
		connect(dialog(), "DMM->CH1");
		awaitCoils(0x205);
		connect(dialog(), "IN3->OUT1");
		waitFor("refused", () -> "Connect failed: No path found between channels 'IN3' and 'OUT1'.".equals(status(sfp)));
		// A refused connect leaves the card as it was.
		assertEquals(0x205, coils());

		command(dialog(), false, "IN1 to OUT1", "Disconnect");
		// Only the DMM path's bit 9 remains.
		awaitCoils(0x200);
		// Discovery lists the free paths between external channels only.
		PathDialog dialog = dialog();
		onEdt(() -> { find(dialog, JTabbedPane.class, t -> true).setSelectedIndex(1); return null; });
		click(button(dialog(), "Discover Paths"));
		JList<?> found = waitFor("discovered", () -> indexOf(list(dialog, true), "IN3 to OUT1") >= 0 ? list(dialog, true) : null);
		assertTrue(indexOf(found, "IN2 to IN4") >= 0);
		assertTrue(indexOf(found, "CH1 to DMM") < 0);
		command(dialog(), true, "IN1 to OUT1", "Connect");
		awaitCoils(0x205);

		// Reconnect closes the path's relays again after K3 was switched away by hand.
		close(dialog());
		click(waitFor("K3 to BUS2", () -> find(panel, Button.class, b -> "OUT1 to BUS2".equals(b.getToolTipText()))));
		// K3 moved from bit 2 to bit 3: 0x205 becomes 0x209.
		awaitCoils(0x209);
		command(paths(panel), false, "IN1 to OUT1", "Reconnect");
		awaitCoils(0x205);

		// Asynchronous: the path stays pending until Apply.
		close(dialog());
		mode(panel, "Asynchronous Control", Constants.Mode.PASSIVE);
		connect(paths(panel), "IN2->IN4");
		waitFor("pending", () -> header(panel, "Pending..."));
		waitFor("IN2 to IN4 listed", established("IN2 to IN4"));
		assertEquals(0x205, coils());
		close(dialog());
		click(button(panel, "Apply"));
		// 0x305 is 0x205 plus bit 8 for IN2 to IN4.
		awaitCoils(0x305);
	}

	@Test
	public void theListsSelectTheRowAfterAConnectedOrRemovedRowOnly() {
		PathDialog dialog = onEdt(() -> new PathDialog(null, "Paths"));
		// Shown later because the dialog may be modal and would block onEdt.
		EventQueue.invokeLater(() -> dialog.setVisible(true));
		waitFor("paths dialog", () -> dialog.isShowing());
		// Connecting the last possible path leaves none selected, so it is not read again.
		JList<?> possible = onEdt(() -> {
			dialog.addTopElements(List.of("A to B", "C to D", "E to F"));
			find(dialog, JTabbedPane.class, t -> true).setSelectedIndex(1);
			return list(dialog, true);
		});
		onEdt(() -> { possible.setSelectedIndex(2); dialog.clearTopInput(); return null; });
		assertTrue(onEdt(() -> possible.isSelectionEmpty()));
		// A row removed above the selected one leaves that one selected.
		JList<?> established = onEdt(() -> { dialog.addBottomElements(List.of("A to B", "C to D", "E to F", "G to H")); return list(dialog, false); });
		onEdt(() -> { established.setSelectedIndex(2); dialog.removeBottomElement("A to B"); return null; });
		assertEquals("E to F", onEdt(() -> established.getSelectedValue()));
		close(dialog);
	}

	private void state(ControlPanel panel, String item, String choice) {
		click(menu(panel, "Saved States", item));
		choose(choice);
	}

	private int[] saved(int id) throws IOException {
		IntegerBitSet bits = new IntegerBitSet(new int[1]);
		// A saved state here fits in one word.
		SwitchCore.getSavedState(watcher, 1, id, bits, -1);
		return bits.toArray();
	}

	@Test
	public void statesAreSavedLoadedErasedAndResetLoadsTheResetState() throws Exception {
		ControlPanel panel = open();
		k1(panel, true, 0x1);
		state(panel, "Save State", "State 2 (empty)");
		waitFor("state 2 saved", () -> { try { return saved(2)[0] == 0x1; } catch (IOException e) { return false; } });
		k1(panel, false, 0x0);
		// Synchronous load writes the card; asynchronous load only makes the state pending.
		state(panel, "Load State", "State 2");
		awaitCoils(0x1);
		k1(panel, false, 0x0);
		mode(panel, "Asynchronous Control", Constants.Mode.PASSIVE);
		state(panel, "Load State", "State 2");
		waitFor("pending", () -> header(panel, "Pending...") && find(panel, Button.class, b -> "IN1 to BUS1".equals(b.getToolTipText())).isSelected());
		assertEquals(0x0, coils());
		click(button(panel, "Apply"));
		awaitCoils(0x1);
		state(panel, "Erase State", "State 2");
		waitFor("erased", () -> { try { return SwitchCore.getSavedStateNames(watcher, 1, false, -1).length == 0; } catch (IOException e) { return false; } });

		// Reset without a reset state clears the card; with one it loads it and frees every path.
		mode(panel, "Synchronous Control", Constants.Mode.ACTIVE);
		click(button(panel, "Reset"));
		// There is no reset state yet, so Reset clears every coil.
		awaitCoils(0x0);
		k1(panel, true, 0x1);
		state(panel, "Save State", "Reset state (empty)");
		waitFor("reset state saved", () -> { try { return SwitchCore.getResetStateExists(watcher, 1, -1); } catch (IOException e) { return false; } });
		connect(paths(panel), "IN2->IN4");
		// 0x101 is K1 plus bit 8 for IN2 to IN4.
		awaitCoils(0x101);
		close(dialog());
		click(button(panel, "Reset"));
		// Back to the saved 0x1; IN2 to IN4 is gone from the card.
		awaitCoils(0x1);
		PathDialog dialog = paths(panel);
		waitFor("paths cleared", () -> list(dialog, false).getModel().getSize() == 0);
		// The same path can be connected again, which proves Reset freed it.
		connect(dialog, "IN2->IN4");
		awaitCoils(0x101);
		close(dialog());
	}

	@Test
	public void relayInfoShowsTheDefinitionOdometersAndDriverBoard() throws Exception {
		ControlPanel panel = open();
		k1(panel, true, 0x1);
		click(waitFor("K1 info", () -> find(panel, JButton.class, b -> "K1".equals(b.getName()))));
		waitFor("K1 page", () -> info(panel).contains("Form A relay: one normally open contact."));
		assertTrue(onEdt(() -> info(panel)).contains("Odometers Position NO"));
		// The card counted K1's one switch; the page's form sets the count.
		JTextField odometer = waitFor("odometer field", () -> find(panel, JTextField.class, f -> SwingUtilities.getAncestorOfClass(JTextPane.class, f) != null));
		// K1 was switched once, by k1 above.
		assertEquals("1", onEdt(() -> odometer.getText()));
		onEdt(() -> { odometer.setText("1234"); return null; });
		click(find(panel, JButton.class, b -> "Set Odometers".equals(b.getText())));
		// Index 0 is K1's odometer.
		waitFor("odometer set", () -> { try { return SwitchCore.getOdometers(watcher, 1, new int[] {0}, -1)[0] == 1234; } catch (IOException e) { return false; } });

		// The driver board's page reads its FRAM: pulse width (word 3) and bank modes (word 4).
		click(waitFor("RDB1 info", () -> find(panel, JButton.class, b -> "RDB1".equals(b.getName()))));
		waitFor("RDB1 page", () -> info(panel).contains("Control Configuration"));
		String page = onEdt(() -> info(panel));
		assertTrue(page, page.contains("Pulse Width 5.0 ms"));
		assertTrue(page, page.contains("Bank 1 Mode Pulsed drive Pulsed reset"));
		assertTrue(page, page.contains("Bank 3 Mode Continuous drive Continuous reset"));

		// A zoom builds the latching K4 again; its page still lists only its throw, not the reset line.
		onEdt(() -> { find(panel, JSpinner.class, z -> true).setValue(Constants.Scale.Medium); return null; });
		// Requires a width, so only a laid-out button counts, not one that has not yet been sized.
		click(waitFor("K4 info", () -> find(panel, JButton.class, b -> "K4".equals(b.getName()) && b.getWidth() > 0)));
		waitFor("K4 page", () -> info(panel).contains("Latching form A relay") && info(panel).contains("Position"));
		String k4 = onEdt(() -> info(panel));
		assertTrue(k4, k4.contains("Position NO") && !k4.contains("Position NC"));
	}

	@Test
	public void debugMenuShowsTheSearchAndSetsExternalChannelsAndConnections() {
		ControlPanel panel = open("-debug");
		connect(paths(panel), "IN1->OUT1");
		awaitCoils(0x5);
		close(dialog());
		click(menu(panel, "Debug", "Show Search Stats"));
		waitFor("stats", () -> info(panel).contains("Searches 1 Finds 1"));
		// The search went from IN1 through K1 to BUS1 and on through K3.
		click(menu(panel, "Debug", "Show Search"));
		waitFor("search", () -> info(panel).contains("K1 K3 throw-to-pole"));
		click(menu(panel, "Debug", "Show In Use"));
		waitFor("in use", () -> info(panel).contains("Path Name Type Use") && info(panel).contains("IN1 channel in-use"));

		// An external channel ends every search; set internal again it carries paths.
		clickLater(menu(panel, "Debug", "Set As External Channel"));
		// BUS2 made external ends the search for IN2 to IN4.
		choose("BUS2");
		connect(paths(panel), "IN2->IN4");
		waitFor("refused", () -> "Connect failed: No path found between channels 'IN2' and 'IN4'.".equals(status(sfp)));
		close(dialog());
		clickLater(menu(panel, "Debug", "Set As Internal Channel"));
		choose("BUS2");
		connect(paths(panel), "IN2->IN4");
		// IN1 to OUT1 (0x5) still holds and IN2 to IN4 adds bit 8.
		awaitCoils(0x105);
		close(dialog());

		// A dummy connection wires two external channels together, until it is removed.
		clickLater(menu(panel, "Debug", "Add External Connection"));
		// Two dialogs in turn: the first asks for one end, the second for the other.
		choose("IN3");
		choose("DMM_HI");
		click(menu(panel, "Debug", "Show Connections"));
		waitFor("dummy shown", () -> info(panel).contains("IN3 to DMM_HI pole"));
		clickLater(menu(panel, "Debug", "Remove External Connection"));
		choose("IN3 to DMM_HI");
		click(menu(panel, "Debug", "Show Connections"));
		waitFor("dummy gone", () -> !info(panel).contains("IN3 to DMM_HI") && info(panel).contains("IN3 (external)"));
	}
}
