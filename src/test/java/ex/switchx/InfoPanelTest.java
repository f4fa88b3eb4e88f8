package ex.switchx;

import static ex.GuiTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTabbedPane;
import javax.swing.JTextPane;

import org.junit.Test;

import stub.ChassisStandIn;

/**
 * Connected to a card, the program's Device Info tab shows the card's
 * system facts and the versions.
 */
public class InfoPanelTest {

	/** Connects the program to the slot (choosing it when several cards answer) and returns the Device Info page. */
	static String deviceInfo(SwitchSfp sfp, int slot, String expected) {
		// A slot of 0 makes no choice and leaves the program to settle on a slot itself.
		if (slot > 0) {
			SwitchSfpTest.chooseSlot(slot);
		}
		// A slot above zero means the program has connected to a card.
		waitFor("connected", () -> sfp.getSlot() > 0);
		onEdt(() -> {
			JTabbedPane tabs = find(sfp, JTabbedPane.class, t -> true);
			// If the tab pane is not there yet, nothing is selected and the poll below keeps
			// waiting.
			if (tabs != null) tabs.setSelectedIndex(tabs.indexOfTab("Device Info"));
			return null;
		});
		// Polled because the page fills in after the connection; the expected text shows it is
		// complete.
		JTextPane page = waitFor("device info", () -> find(sfp, JTextPane.class, p -> p.getText().contains(expected)));
		return onEdt(() -> page.getText());
	}

	@Test
	public void deviceInfoShowsEachCardsSystemFactsAndVersions() throws Exception {
		ChassisStandIn chassis = new ChassisStandIn();
		String address = "localhost:" + chassis.start(0);

		String one = deviceInfo(SwitchSfpTest.startAndConnect(address), 1, "Configuration File Version");
		assertTrue(one, one.contains("Example Instruments<br>SW-1040 Relay Matrix"));
		assertTrue(one, one.contains("Relays, a step attenuator and digital I/O"));
		assertTrue(one, one.contains("Soft Front Panel Version: <tt>3.13.3</tt>"));
		assertTrue(one, one.contains("Firmware Version: <tt>2.3.1</tt>"));
		assertTrue(one, one.contains("Configuration File Version: <tt>1.4</tt>"));
		assertFalse("no FPGA line for a card not reached over REST", one.contains("FPGA"));

		String two = deviceInfo(SwitchSfpTest.startAndConnect(address), 2, "Configuration File Version");
		assertTrue(two, two.contains("Example Modules Ltd.<br>SW-2064 Multiplexer"));
		assertTrue(two, two.contains("Plug-in relay modules on four ports"));
		assertTrue(two, two.contains("Firmware Version: <tt>2.1.0</tt>"));
		assertTrue(two, two.contains("Configuration File Version: <tt>2.0</tt>"));
		chassis.stop();
	}

	@Test
	public void aCardWithoutItsModuleDefinitionShowsItsVersionAndAWarning() throws Exception {
		// Slot 3's directory holds only card.properties, so the card reports a version but the
		// program's read of its further files fails.
		File cards = Files.createTempDirectory("cards").toFile();
		File slot = new File(cards, "slot3");
		slot.mkdir();
		Files.writeString(new File(slot, "card.properties").toPath(), "kind=1\nmodel=Bare card\nversion=9.9.9\n");
		ChassisStandIn chassis = new ChassisStandIn(cards);
		SwitchSfp sfp = SwitchSfpTest.startAndConnect("localhost:" + chassis.start(0));

		String page = deviceInfo(sfp, 0, "Firmware Version: <tt>9.9.9</tt>");
		assertFalse(page.contains("Configuration File Version"));
		// Only the start and the end of the warning are fixed; the part naming what failed is left
		// open.
		waitFor("warning", () -> status(sfp).startsWith("Failed to ") && status(sfp).endsWith(": File not found"));
		chassis.stop();
	}
}
