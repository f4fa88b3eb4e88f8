package ex.switchx.control;

import static ex.GuiTestSupport.*;
import static org.junit.Assert.*;

import ex.ChassisRule;
import ex.Client;
import ex.platform.FlashOutputStream;
import ex.platform.PlatformCore;
import ex.swing.Button;
import ex.switchx.SwitchCore;
import ex.switchx.SwitchSfp;
import ex.switchx.SwitchSfpTest;
import ex.switchx.configuration.Pio;
import ex.switchx.configuration.Relay;
import ex.util.IntegerBitSet;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import stub.ChassisStandIn;

/**
 * The Monitor and Control tab as the program shows it when it connects to a card of the chassis
 * stand-in; a second client watches the card.
 */
public class ControlPanelTest {

	/**
	 * One chassis serves every test of the class, so cards keep their coil states and locks from
	 * one test to the next.
	 */
	@ClassRule
	public static ChassisRule stand = new ChassisRule();
	/**
	 * A second client that only reads and probes the card and never goes through the program, so
	 * it sees what reached the card.
	 */
	private static Client watcher;

	@BeforeClass
	public static void connectWatcher() throws Exception {
		watcher = stand.connect();
	}

	/** Starts the program, connects to the card in that slot and waits for its tab. */
	private static ControlPanel open(int slot) {
		SwitchSfp sfp = SwitchSfpTest.startAndConnect("localhost:" + stand.port);
		SwitchSfpTest.chooseSlot(slot);
		// The first ControlPanel found is taken; the program shows one per connected card.
		return waitFor("control panel", () -> find(sfp, ControlPanel.class, p -> true));
	}

	private static void click(AbstractButton button) {
		// Swing components are touched only on the event thread; onEdt returns after the click has
		// run there.
		onEdt(() -> { button.doClick(); return null; });
	}

	static void menu(ControlPanel panel, String menu, String item) {
		// The menu button must be enabled as well as found. The item is searched in every window
		// because the popup is not inside the panel.
		click(waitFor(menu, () -> find(panel, JToggleButton.class, b -> b.getText().equals(menu) && b.isEnabled())));
		click(waitFor(item, () -> findAnywhere(JMenuItem.class, i -> i.getText().equals(item))));
	}

	/** The relay throw button joining those channels. */
	private static Button throwButton(ControlPanel panel, String tip) {
		return waitFor(tip, () -> find(panel, Button.class, b -> tip.equals(b.getToolTipText())));
	}

	private static DefaultPio pio(ControlPanel panel, String name) {
		return find(panel, DefaultPio.class, p -> p.getExpandButton().getText().equals(name));
	}

	/** Types a hex value into a field and leaves it, as the user does. */
	private static void type(JComponent field, String text) {
		onEdt(() -> {
			((JTextField) field).setText(text);
			// The field commits its value when focus leaves it, not on setText. Without these
			// calls nothing would be written to the card.
			for (FocusListener listener : field.getFocusListeners()) {
				listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
			}
			return null;
		});
	}

	private static boolean header(ControlPanel panel, String text) {
		return find(panel, JLabel.class, l -> text.equals(l.getText())) != null;
	}

	private static int coilWord(int slot, int word) throws IOException {
		// word + 1 ints so that getValue(word) is in range; for example, word 1 needs two ints
		// (bits 0 to 63).
		IntegerBitSet bits = new IntegerBitSet(new int[word + 1]);
		SwitchCore.getCoilStates(watcher, slot, false, bits, -1);
		return bits.getValue(word);
	}

	/** Whether the card takes a write from another client, which it refuses while the program holds its lock. */
	private static boolean canWrite() {
		// The same word is read and written back unchanged, so a successful probe leaves the card
		// as it was. Any IOException counts as refused.
		try {
			IntegerBitSet bits = new IntegerBitSet(new int[1]);
			SwitchCore.getCoilStates(watcher, 1, false, bits, -1);
			SwitchCore.setCoilStates(watcher, 1, false, bits, null, -1, null);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void standardCardIsMonitoredAndSwitched() throws Exception {
		ControlPanel panel = open(1);
		Button k1 = throwButton(panel, "IN1 to BUS1");
		for (String relay : new String[] {"K1", "K2", "K3", "K4", "K5", "RDB1", "K1_9"}) {
			assertNotNull(relay, find(panel, JButton.class, b -> relay.equals(b.getName())));
		}
		for (String component : new String[] {"ATT1", "DIO1", "TTL0"}) {
			assertNotNull(component, pio(panel, component));
		}

		// The tab starts in Synchronous control, which holds the card's lock; Monitor only releases it.
		waitFor("locked", () -> !canWrite());
		menu(panel, "Control Mode", "Monitor Only");
		waitFor("unlocked", () -> canWrite());
		waitFor("display only", () -> !k1.isEnabled());
		menu(panel, "Control Mode", "Synchronous Control");
		waitFor("locked", () -> !canWrite());
		waitFor("active", () -> k1.isEnabled());

		// A click closes K1 on the card; the monitor then shows it closed, read back and settled.
		click(k1);
		// An IOException while polling means try again, not fail.
		waitFor("K1 closed on the card", () -> { try { return coilWord(1, 0) == 0x1; } catch (IOException e) { return false; } });
		waitFor("K1 shown settled", () -> k1.isSelected() && k1.isIndicated() && header(panel, "Settled"));

		// The soft I/O writes its bits (32 to 39); the hard I/O drives and masks TTL board 0.
		type(pio(panel, "DIO1").getOutputField().getComponent(), "A5");
		waitFor("DIO1 on the card", () -> { try { return coilWord(1, 1) == 0xA5; } catch (IOException e) { return false; } });
		DefaultPio ttl = pio(panel, "TTL0");
		type(ttl.getMaskField(), "0000 00FF");
		waitFor("TTL board masked", () -> { try { return SwitchCore.getTtlMask(watcher, 1, 0, -1) == 0xFF; } catch (IOException e) { return false; } });
		waitFor("mask read back", () -> ttl.getTtlMask() == 0xFF);
		type(ttl.getOutputField().getComponent(), "0000 005A");
		waitFor("TTL board driven", () -> { try { return SwitchCore.getTtlDrive(watcher, 1, 0, -1) == 0x5A; } catch (IOException e) { return false; } });
		waitFor("TTL input shown", () -> ttl.getInputField().getText().trim().equals("0000 FF5A"));

		// Asynchronous: a click stays pending until Apply; Revert drops it.
		menu(panel, "Control Mode", "Asynchronous Control");
		Button in3 = throwButton(panel, "OUT1 to IN3");
		waitFor("passive relays", () -> ((DefaultRelay) SwingUtilities.getAncestorOfClass(DefaultRelay.class, in3)).getMode() == Constants.Mode.PASSIVE);
		waitFor("async state read", () -> header(panel, "Settled"));
		click(in3);
		// No wait is needed here: click returns after the event thread has marked the click
		// pending.
		assertTrue(header(panel, "Pending..."));
		// Gives a write that should not happen time to reach the card; the word must still hold
		// only K1.
		Thread.sleep(500);
		assertEquals(0x1, coilWord(1, 0));
		click(find(panel, JButton.class, b -> b.getText().equals("Apply")));
		waitFor("applied", () -> header(panel, "Settling..."));
		waitFor("settled after apply", () -> header(panel, "Settled"));
		// 0x11 is K1 (bit 0) plus bit 4 for OUT1 to IN3.
		assertEquals(0x11, coilWord(1, 0));
		Button bus2 = throwButton(panel, "OUT1 to BUS2");
		click(bus2);
		assertFalse(in3.isSelected());
		click(find(panel, JButton.class, b -> b.getText().equals("Revert")));
		waitFor("reverted", () -> in3.isSelected() && !bus2.isSelected() && header(panel, "Settled"));
		// Revert only restores the display; the card keeps 0x11.
		assertEquals(0x11, coilWord(1, 0));

		// Zoom rebuilds every panel at the new scale and keeps the states.
		int width = k1.getWidth();
		onEdt(() -> { find(panel, JSpinner.class, s -> true).setValue(Constants.Scale.Large); return null; });
		// The rebuilt button is a new instance, so a different button with K1's tooltip proves the
		// rebuild happened.
		Button large = waitFor("rebuilt K1", () -> find(panel, Button.class, b -> b != k1 && "IN1 to BUS1".equals(b.getToolTipText())));
		// Large is twice the starting width, within 2 pixels of rounding.
		assertEquals(2 * width, large.getWidth(), 2);
		assertTrue(large.isSelected());

		menu(panel, "Help", "Color Legend");
		waitFor("legend", () -> findAnywhere(JMenuItem.class, i -> i.getText().equals("Commanded closed")));
	}

	@Test
	public void templateCardShowsTheRelaysOfItsPortKeys() throws Exception {
		ControlPanel panel = open(2);
		throwButton(panel, "P4_COM to P4_CH1");
		for (String relay : new String[] {"P1_MUX", "P4_MUX"}) {
			assertNotNull(relay, find(panel, JButton.class, b -> relay.equals(b.getName())));
		}
		assertNotNull(pio(panel, "P3"));
		click(throwButton(panel, "P4_COM to P4_CH1"));
		// Throw 1 of P4_MUX is coil bit 24 of word 0.
		waitFor("P4_MUX throw 1 on the card", () -> { try { return coilWord(2, 0) == 0x01000000; } catch (IOException e) { return false; } });
	}

	/** A chassis of its own: the programs of the tests above keep their cards locked. */
	@ClassRule
	public static ChassisRule ownStand = new ChassisRule();

	@Test
	public void unusualEntriesAreShownAndARefusedWriteIsReported() throws Exception {
		SwitchSfp sfp = SwitchSfpTest.startAndConnect("localhost:" + ownStand.port);
		SwitchSfpTest.chooseSlot(1);
		ControlPanel panel = waitFor("control panel", () -> find(sfp, ControlPanel.class, p -> true));
		Button k1 = throwButton(panel, "IN1 to BUS1");
		waitFor("active", () -> k1.isEnabled());

		// A negative entry of a bit list is a label; a relay may have no name.
		DefaultPio labelled = onEdt(() -> new DefaultPio(sfp, panel, new Pio("DIO2", Pio.Type.soft, "", "", "", false, false, List.of(-1, 40, 41), -1)));
		assertTrue(labelled.containsBit(40) && labelled.containsBit(41) && !labelled.containsBit(39));
		Relay unnamed = new Relay(null, "", "", "", "", false, null, true, false, List.of(new Relay.Connection(Relay.NO_CHANNEL, null,
				List.of(new Relay.Throw(12, -1, true, "", Relay.NO_CHANNEL, null, Relay.Throw.Type.NO, false, false, false)))), null);
		DefaultRelay relay = onEdt(() -> new DefaultRelay(sfp, panel, unnamed));
		// With no relay name, the tooltip falls back to the throw's number.
		assertEquals("12", ((Button) relay.getComponent(1)).getToolTipText());

		// Another client takes the card's lock from the program: its write is refused and said so.
		PlatformCore.unlock(sfp.getConnectedClient(), 1);
		Client other = ownStand.connect();
		PlatformCore.lock(other, 1);
		click(k1);
		waitFor("refusal shown", () -> status(sfp).startsWith("Failed to set states: "));
		type(pio(panel, "DIO1").getOutputField().getComponent(), "A5");
		waitFor("refusal of the I/O shown", () -> status(sfp).startsWith("Failed to set outputs: "));
		IntegerBitSet bits = new IntegerBitSet(new int[2]);
		SwitchCore.getCoilStates(other, 1, false, bits, -1);
		// Both words are still zero: neither the relay write nor the DIO1 write reached the card.
		assertArrayEquals(new int[2], bits.toArray());
	}

	@Test
	public void aStartAfterTheConfigurationFailedToLoadLoadsItAgain() throws Exception {
		// A separate chassis on any free port (0), so the broken configuration never reaches the
		// class's chassis; it is stopped in finally.
		ChassisStandIn chassis = new ChassisStandIn();
		int port = chassis.start(0);
		try {
			Client client = stand.connect(port);
			writeFile(client, "moduleDefinition.dcf", "not a configuration".getBytes());
			SwitchSfp sfp = SwitchSfpTest.startAndConnect("localhost:" + port);
			SwitchSfpTest.chooseSlot(1);
			// Waits until loading has ended, and ended in failure, before the file is repaired.
			waitFor("load failed", () -> !sfp.inProgress() && status(sfp).startsWith("Failed to "));
			writeFile(client, "moduleDefinition.dcf", Files.readAllBytes(Paths.get("stubs/cards/slot1/moduleDefinition.dcf")));
			// A page left and shown again stops and starts the applet.
			onEdt(() -> { sfp.stop(); sfp.start(); return null; });
			// throwButton waits, so finding K1's button proves the configuration was loaded again.
			throwButton(find(sfp, ControlPanel.class, p -> true), "IN1 to BUS1");
		} finally {
			chassis.stop();
		}
	}

	private static void writeFile(Client client, String name, byte[] bytes) throws IOException {
		// Always writes to slot 1; closing the stream completes the write.
		FlashOutputStream out = new FlashOutputStream(client, 1, name);
		out.write(bytes);
		out.close();
	}
}
