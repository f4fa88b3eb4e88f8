/*
 * Drives card operations of `SwitchCore` against the chassis's card 1 and card 2 over a client
 * connection. The operations are coil writes and reads, TTL drive and masks, saved and reset
 * states, odometers, FRAM words, images read from flash, and configuration libraries. Each test
 * writes state through one call and checks it through another call or another client, including
 * the error codes carried by `Client.RetvalException`. Files are put on the card with
 * `FlashOutputStream` before the reads that expect them.
 */
package ex.switchx;

import static org.junit.Assert.*;

import ex.ChassisRule;
import ex.Client;
import ex.platform.Errors;
import ex.platform.FlashOutputStream;
import ex.platform.PlatformCore;
import ex.spec.Platform;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.RelayDefinition;
import ex.util.IntegerBitSet;
import ex.util.NamedInteger;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * SwitchCore's card operations against the chassis stand-in's cards.
 */
public class SwitchCoreTest {

	/**
	 * As a method-level rule it is applied around each test, and each test connects its own client
	 * in `connect`.
	 */
	@Rule
	public ChassisRule stand = new ChassisRule();
	private Client client;

	@Before
	public void connect() throws Exception {
		client = stand.connect();
	}

	/**
	 * The exception must be a `Client.RetvalException`; any other `IOException` fails the test
	 * with a `ClassCastException`.
	 */
	private static void assertCode(int code, IOException e) {
		assertEquals(code, ((Client.RetvalException) e).getRetval());
	}

	/**
	 * Every file goes to slot 1.
	 */
	private void writeFile(String name, byte[] bytes) throws IOException {
		FlashOutputStream out = new FlashOutputStream(client, 1, name);
		out.write(bytes);
		out.close();
	}

	@Test
	public void coilsWrittenByOneClientAreSeenByAnotherAndSettle() throws Exception {
		// Word 3 carries only its top bit and word 0 carries 0x5. The other client should see
		// both.
		SwitchCore.setCoilStates(client, 1, true, new IntegerBitSet(new int[] {0x5, 0, 0, 0x80000000}), null, -1, null);
		Client other = stand.connect();
		SwitchCore.CoilState state = new SwitchCore.CoilState(4, true);
		state.get(other, 1, false, -1);
		// The highest word prints first, so word 3's 0x80000000 leads and word 0's 5 ends the
		// string.
		assertEquals("80000000000000000000000000000005", state.bitSet.toString());
		// Right after the write, no coil is yet confirmed by the read-back.
		assertEquals("the read-back lags while the relays settle", 0, state.confidenceBitSet.cardinality());

		Client.Operation[] wait = {Client.opCreate(Platform.Req.eventWait, 1, 2, 0, true, 0, 1)};
		Client.Operation[] status = {Client.opCreate(Platform.Resp.eventWait)};
		other.opSendRecv(0, wait, status);
		// A zero in the second argument of the event-wait response is taken as the relays having
		// settled.
		assertEquals("settled", 0, status[0].getArg(1));
		state.get(other, 1, false, -1);
		// Once settled, every set coil is also confirmed, so the two sets print alike.
		assertEquals(state.bitSet.toString(), state.confidenceBitSet.toString());
		other.close();
	}

	@Test
	public void ttlInputsReadWhatIsDrivenThroughTheMask() throws Exception {
		// The drive and mask are set together and then read back separately.
		SwitchCore.setTtlState(client, 1, 0, 0x00AA00F0, 0x00FF00FF, -1);
		assertEquals(0x00AA00F0, SwitchCore.getTtlDrive(client, 1, 0, -1));
		assertEquals(0x00FF00FF, SwitchCore.getTtlMask(client, 1, 0, -1));
		// undriven bits read the board's own inputs (0x0000FF00)
		SwitchCore.TtlState ttl = new SwitchCore.TtlState(1);
		ttl.get(client, 1);
		// Masked bits read the drive: 0x00AA00F0 AND 0x00FF00FF is 0x00AA00F0. Unmasked bits read
		// the board's inputs, 0x0000FF00. OR'd together these give 0x00AAFFF0.
		assertEquals(0x00AAFFF0, ttl.inputs.getValue(0));
		assertEquals(0x00FF00FF, ttl.masks.getValue(0));
	}

	@Test
	public void savedStatesSaveLoadEraseAndReset() throws Exception {
		// When asked for saving, all eight slots are listed, the empty reset slot among them. When
		// asked for loading, only slots that hold a state are listed, none yet.
		NamedInteger[] forSave = SwitchCore.getSavedStateNames(client, 1, true, -1);
		assertEquals(8, forSave.length);
		assertEquals("Reset state (empty)", forSave[0].toString());
		assertEquals(0, SwitchCore.getSavedStateNames(client, 1, false, -1).length);
		assertFalse(SwitchCore.getResetStateExists(client, 1, -1));

		SwitchCore.setSavedState(client, 1, 3, new IntegerBitSet(new int[] {0x12, 0x34}), -1);
		NamedInteger[] saved = SwitchCore.getSavedStateNames(client, 1, false, -1);
		assertEquals(1, saved.length);
		assertEquals(3, saved[0].intValue());
		assertEquals("State 3", saved[0].toString());
		// Each word starts at -1 so the result shows what the load writes into all three words.
		IntegerBitSet loaded = new IntegerBitSet(new int[] {-1, -1, -1});
		SwitchCore.getSavedState(client, 1, 3, loaded, -1);
		// Two words were saved, yet the third word reads 0 rather than keeping -1.
		assertEquals("000000000000003400000012", loaded.toString());

		SwitchCore.eraseState(client, 1, 3, -1);
		try {
			SwitchCore.getSavedState(client, 1, 3, loaded, -1);
			fail("an erased state is gone");
		} catch (Client.RetvalException e) {
			// Loading an erased slot fails with a `RetvalException` carrying `NO_SUCH_STATE`.
			assertCode(Errors.NO_SUCH_STATE, e);
		}

		SwitchCore.setSavedState(client, 1, SwitchCore.RESET_STATE, new IntegerBitSet(new int[] {0x9, 0, 0, 0}), -1);
		assertTrue(SwitchCore.getResetStateExists(client, 1, -1));
		// A different state is written so the reset must visibly bring back 0x9.
		SwitchCore.setCoilStates(client, 1, true, new IntegerBitSet(new int[] {0x6}), null, -1, null);
		PlatformCore.reset(client, 1, -1);
		IntegerBitSet coils = new IntegerBitSet(new int[1]);
		SwitchCore.getCoilStates(client, 1, true, coils, -1);
		assertEquals(0x9, coils.getValue(0));
	}

	@Test
	public void odometersCountEachEngagementAndCanBeSet() throws Exception {
		int[] bits = {0, 33};
		// Bit 0 goes on, off, on, on. That is two engagements, because the last write leaves it
		// on. Bit 33 is bit 1 of word 1, set by the first write and held after, so it counts once.
		for (int word : new int[] {0x1, 0x0, 0x1, 0x1}) {
			SwitchCore.setCoilStates(client, 1, true, new IntegerBitSet(new int[] {word, 0x2}), null, -1, null);
		}
		assertArrayEquals(new int[] {2, 1}, SwitchCore.getOdometers(client, 1, bits, -1));
		SwitchCore.setOdometers(client, 1, bits, new int[] {100, 7}, -1);
		assertArrayEquals(new int[] {100, 7}, SwitchCore.getOdometers(client, 1, bits, -1));
	}

	@Test
	public void framWordsOfADriverBoard() throws Exception {
		// Two words are asked for and two come back.
		assertArrayEquals(new int[] {5000, 0x00CC0000}, SwitchCore.getFRAM(client, 1, 0, 3, 2));
		try {
			// Only the third argument changes, from 3 to 7, and the card refuses with
			// `INVALID_ARGUMENT`.
			SwitchCore.getFRAM(client, 1, 0, 7, 2);
			fail("words past the FRAM");
		} catch (Client.RetvalException e) {
			assertCode(Errors.INVALID_ARGUMENT, e);
		}
	}

	@Test
	public void imagesAreScaledAndAMissingOneIsAnIOException() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The image is 40 by 20 pixels, so a scale of 0.5 should give 20 by 10.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		writeFile("relay.png", png.toByteArray());
		Image image = SwitchCore.getImage(client, 1, "relay.png", 0.5, -1, "relay");
		assertEquals(20, image.getWidth(null));
		assertEquals(10, image.getHeight(null));
		// Each of these fails with an `IOException`: a null name, a file that was never written,
		// and a file that is not an image.
		for (String name : new String[] {null, "absent.png", "card.txt"}) {
			if ("card.txt".equals(name)) writeFile(name, "not an image".getBytes());
			try {
				SwitchCore.getImage(client, 1, name, 1.0, -1, "pio-corner");
				fail("no image from " + name);
			} catch (IOException e) {
				// the panels fall back to their plain form
			}
		}
	}

	@Test
	public void configurationFilesAndLibraries() throws Exception {
		// The module definition lists b.dcf before a.dcf.
		writeFile("moduleDefinition.dcf", ("<vtiSwitch documentVersion='1.2'><libraries><library name='b.dcf'/>"
				+ "<library name='a.dcf'/></libraries></vtiSwitch>").getBytes());
		writeFile("a.dcf", "<vtiSwitch/>".getBytes());
		// b.dcf is left unclosed so that parsing it fails.
		writeFile("b.dcf", "<vtiSwitch><broken></vtiSwitch>".getBytes());
		try {
			SwitchCore.getLibraries(client, 1, -1);
			fail("a library that is not XML");
		} catch (ConfigurationException e) {
			// The error message starts with the name of the library that failed to parse.
			assertTrue(e.getMessage().startsWith("b.dcf"));
		}
		writeFile("b.dcf", "<vtiSwitch/>".getBytes());
		Map<String, ?> libraries = SwitchCore.getLibraries(client, 1, -1);
		// The keys come back as the module definition first, then a.dcf before b.dcf, not in the
		// order the library elements list them.
		assertEquals(Arrays.asList("moduleDefinition.dcf", "a.dcf", "b.dcf"), Arrays.asList(libraries.keySet().toArray()));
		assertSame("cached", libraries, SwitchCore.getLibraries(client, 1, -1));
		// After the cache is cleared, the next call builds a new map.
		SwitchCore.clearCaches();
		assertNotSame(libraries, SwitchCore.getLibraries(client, 1, -1));
		try {
			SwitchCore.getConfiguration(client, 1, "absent.dcf", -1);
			fail("a missing file");
		} catch (Client.RetvalException e) {
			assertCode(Errors.FILE_NOT_FOUND, e);
		}
		// The cache is cleared again so the documents written here are not handed to a later
		// `getLibraries` call for slot 1.
		SwitchCore.clearCaches();
	}

	@Test
	public void templateCardPortsMapThroughTheRemapToDefinitions() throws Exception {
		RelayDefinition a = new RelayDefinition(), b = new RelayDefinition();
		// Card 2 reports keys 0x11, 0x11, 0x22 and 0. Through the remap these give a, a, b, and
		// null for the key that has no entry.
		List<RelayDefinition> ports = SwitchCore.getRelayIds(client, 2, Map.of(0x11, "spdt", 0x22, "dpdt"),
				Map.of("spdt", a, "dpdt", b), -1);
		assertEquals(Arrays.asList(a, a, b, null), ports);
	}

	@Test
	public void writesFollowFirstWordAndPulseTheResetLinesOfTheMask() throws Exception {
		// Card word 2 starts as 0xE0 and the other words as 0.
		SwitchCore.setCoilStates(client, 1, true, new IntegerBitSet(new int[] {0, 0, 0xE0, 0}), null, -1, null);
		// a relay whose bits start in word 2: bit 0 a throw, bit 4 its reset line
		IntegerBitSet relayBits = new IntegerBitSet(new int[1]);
		// Exactly one word is read, starting at card word 2.
		SwitchCore.getCoilStates(client, 1, true, relayBits, 2, 1, -1);
		assertEquals(0xE0, relayBits.getValue(0));
		relayBits.setValue(0, 0xF1);
		IntegerBitSet resetMask = new IntegerBitSet(new int[] {0x10});
		// Starting at word 2, the word 0xF1 is written with bit 4 marked as a reset line.
		SwitchCore.setCoilStates(client, 1, true, relayBits, resetMask, 2, -1, null);
		IntegerBitSet card = new IntegerBitSet(new int[4]);
		SwitchCore.getCoilStates(client, 1, true, card, -1);
		// Word 2 reads 0xE1. Bit 4 was pulsed rather than left set, while bits 0, 5, 6 and 7 stay.
		assertEquals("00000000000000e10000000000000000", card.toString());
		assertArrayEquals("the reset line was pulsed", new int[] {1, 1},
				SwitchCore.getOdometers(client, 1, new int[] {64 + 4, 64}, -1));

		try {
			// Two words from word 3 reach past this card's four words.
			SwitchCore.getCoilStates(client, 1, true, new IntegerBitSet(new int[2]), 3, 2, -1);
			fail("words past the card's coils");
		} catch (Client.RetvalException e) {
			assertCode(Errors.INVALID_ARGUMENT, e);
		}

		Client other = stand.connect();
		// With the card locked by another client, this client's coil write fails with `LOCKED`.
		PlatformCore.lock(other, 1);
		try {
			SwitchCore.setCoilStates(client, 1, true, card, null, -1, null);
			fail("a card locked by another client refuses writes");
		} catch (Client.RetvalException e) {
			assertCode(Errors.LOCKED, e);
		}
		other.close();
	}
}
