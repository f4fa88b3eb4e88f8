/*
 * Checks DriveLine's conversion between drive-line labels and bit numbers and its search for
 * blocks of free lines, for plain counts and for relays read from a switch configuration. The sets
 * of free lines come from toTrimmedBits, and getBlock throws ConfigurationException when no block
 * fits.
 */
package ex.switchx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Relay;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DriveLineTest {

	@Test
	public void labelsAndBitsConvertBothWays() {
		assertEquals("R1_2", DriveLine.toString(15));
		assertEquals("X1_1", DriveLine.toString(6));
		assertEquals("K2_1", DriveLine.toString(128));
		assertEquals("K7", DriveLine.toString(8, true));
		assertEquals(8, new DriveLine("K1_7").intValue());
		// Every bit of two boards must survive the round trip from number to label and back.
		for (int bit = 0; bit < 2 * DriveLine.BOARD_WIDTH; bit++) {
			assertEquals(bit, DriveLine.parseInt(DriveLine.toString(bit)));
		}
	}

	@Test
	public void blockPrefersLowestPortAlignedRun() throws ConfigurationException {
		// With bits 0 and 1 taken, the lowest three-line run the test expects starts at 8, not at
		// 2.
		Collection<Integer> free = DriveLine.toTrimmedBits(1);
		free.removeAll(Arrays.asList(0, 1));
		assertEquals(Arrays.asList(8, 9, 10), new ArrayList<Integer>(DriveLine.getBlock(free, 3)));
		try {
			DriveLine.getBlock(Arrays.asList(2, 3, 7), 3);
			fail("block found in two free lines");
		} catch (ConfigurationException e) {
			assertEquals("No drive lines available for component", e.getMessage());
		}
	}

	@Test
	public void latchingAndNonLatchingRelaysKeepToSeparateBanks() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<vtiSwitch><relays><relay name='K1'><connection><common>A</common><throw bitOffset='0'>B</throw></connection></relay></relays></vtiSwitch>")));
		Relay latching = new Relay();
		// The latching relay differs from the plain new Relay only by this reset.
		latching.reset = new Relay.Reset(-1, true, false, false, "");
		Collection<Integer> free = DriveLine.toTrimmedBits(1);
		free.remove(0);
		// With bit 0 taken, the plain relay gets 8 and 9 while the latching one gets 32 and 33, so
		// the two kinds draw on different banks.
		assertEquals(Arrays.asList(8, 9), new ArrayList<Integer>(DriveLine.getBlock(doc, new Relay(), free, 2)));
		assertEquals(Arrays.asList(32, 33), new ArrayList<Integer>(DriveLine.getBlock(doc, latching, free, 2)));
		// Keeping only the lines toTrimmedBits(0, 1) gives leaves the latching relay no bank, so
		// it must be refused.
		free.retainAll(DriveLine.toTrimmedBits(0, 1));
		try {
			DriveLine.getBlock(doc, latching, free, 2);
			fail("latching relay placed in a non-latching bank");
		} catch (ConfigurationException e) {
			assertTrue(e.getMessage().startsWith("The Latching banks are full."));
		}
	}
}
