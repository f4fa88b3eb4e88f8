package ex.switchx;

import static ex.GuiTestSupport.*;
import static org.junit.Assert.*;

import ex.ChassisRule;
import ex.DefaultSfp;
import ex.Slot;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.ClassRule;
import org.junit.Test;

import stub.ChassisStandIn;

/**
 * Connecting: the program scans the chassis's slots, offers the switch cards, connects
 * to the one chosen and disconnects.
 */
public class SwitchSfpTest {

	@ClassRule
	public static ChassisRule stand = new ChassisRule();

	/** Starts the application as main() does, with those options, and types the address into its connect bar. */
	public static SwitchSfp startAndConnect(String address, String... args) {
		SwitchSfp sfp = new SwitchSfp();
		DefaultSfp.initStandalone(sfp, args);
		// The editable text field is the address field; it is waited for because the frame is
		// built asynchronously.
		JTextField field = waitFor("address field", () -> find(sfp, JTextField.class, f -> f.isEditable()));
		// Swing components are only touched on the event dispatch thread.
		onEdt(() -> { field.setText(address); return null; });
		// The first toggle button is the connect button.
		JToggleButton connect = find(sfp, JToggleButton.class, b -> true);
		onEdt(() -> { connect.doClick(); return null; });
		return sfp;
	}

	/** Chooses the card of that slot in the chooser that several cards bring up; returns what it offered. */
	public static List<String> chooseSlot(int slot) {
		@SuppressWarnings("unchecked")
		JComboBox<Slot> slots = waitFor("slot chooser", () -> findAnywhere(JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof Slot));
		return onEdt(() -> {
			List<String> offered = new ArrayList<String>();
			for (int i = 0; i < slots.getItemCount(); i++) {
				offered.add(slots.getItemAt(i).toString());
				// Selects by slot index, not by position in the list.
				if (slots.getItemAt(i).getIndex() == slot) slots.setSelectedIndex(i);
			}
			find((JDialog) SwingUtilities.getWindowAncestor(slots), JButton.class, b -> b.getText().equals("OK")).doClick();
			return offered;
		});
	}

	@Test
	public void connectOffersEverySwitchCardAndConnectsTheChosenOne() {
		SwitchSfp sfp = startAndConnect("localhost:" + stand.port);
		// Only switch cards are offered, in slot order.
		assertEquals(List.of("Slot 1 Switch: SW-1040 Relay Matrix", "Slot 2 Switch: SW-2064 Multiplexer"), chooseSlot(2));
		waitFor("connected", () -> "Connected".equals(status(sfp)));
		assertEquals(2, sfp.getSlot());

		JToggleButton button = find(sfp, JToggleButton.class, b -> true);
		onEdt(() -> { button.doClick(); return null; });
		// The status line keeps its last message until the clear timer, 15 s after it, shows the state.
		waitFor("disconnected", 30000, () -> "Disconnected".equals(status(sfp)) && button.getText().equals("Connect"));
	}

	@Test
	public void failuresAreShownInTheStatusLine() throws Exception {
		// Nothing listens on port 1, so the query fails.
		SwitchSfp nothingListening = startAndConnect("localhost:1");
		waitFor("query failure", () -> status(nothingListening).startsWith("Query failed: "));

		// An empty directory gives a chassis with no cards.
		File emptyChassis = Files.createTempDirectory("chassis").toFile();
		ChassisStandIn noCards = new ChassisStandIn(emptyChassis);
		SwitchSfp noSwitch = startAndConnect("localhost:" + noCards.start(0));
		waitFor("no devices", () -> "Query failed: no devices recognized".equals(status(noSwitch)));
		noCards.stop();
	}
}
