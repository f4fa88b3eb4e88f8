/*
 * Edits a configuration document with `Configurations` against one library, building relays, a
 * passive device and an attenuator from that library's definitions. Each device is made with a
 * create call, written in with an add call and then read back from the document. Read-backs cover
 * drive lines, channels, pins and the set of used lines. Further tests cover renames and removals,
 * wiring a device's pins to channels, and writing and reading elements without losing their
 * fields.
 */
package ex.switchx.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ex.switchx.DriveLine;
import ex.switchx.configure.Pin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Edits a configuration document the way a configuration editor does: devices from a library,
 * drive lines, renames, removal and the pins of a device being wired.
 */
public class ConfigurationsTest {

	static final Collection<Integer> LINES = DriveLine.toTrimmedBits(1);

	Document doc;
	/**
	 * Libraries are keyed by file name.
	 */
	Map<String, Document> libs = new HashMap<String, Document>();

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Runs before each test, so every test starts from an empty document and this one library.
	 */
	@Before
	public void setUp() throws Exception {
		// A latching eight-throw relay on definition lines 0-5, 8 and 9, a passive device and a
		// five-bit attenuator.
		StringBuilder thros = new StringBuilder();
		for (int bit : new int[] { 0, 1, 2, 3, 4, 5, 8, 9 }) {
			thros.append("<throw bitOffset='" + bit + "' type='NO'>T" + bit + "</throw>");
		}
		// Its one throw has bit offset -1, so this two-pin part has no drive line of its own. Both
		// the passive device and the attenuator use it.
		String pinRelay = "<relay name='P'><connection><common>IN</common><throw bitOffset='-1'>OUT</throw></connection></relay>";
		libs.put("lib.dcf", parse("<vtiSwitch type='library'><relayDefinitions><relayDefinition id='SP8T'><relay name='R'>"
				+ "<latchingReset bitOffset='7' nonlatching='true'/><connection><common>COM</common>" + thros + "</connection></relay>"
				+ "<channel channelDefinitionID='cd'>COM</channel><channel channelDefinitionID='cd' isScanConfiguration='true'>T0</channel></relayDefinition></relayDefinitions>"
				+ "<passiveDeviceDefinitions><passiveDeviceDefinition id='PAD'>" + pinRelay
				+ "<channel channelDefinitionID='cd'>IN</channel><channel channelDefinitionID='cd'>OUT</channel></passiveDeviceDefinition></passiveDeviceDefinitions>"
				+ "<attenuatorDefinitions><attenuatorDefinition id='ATT'><dbSetting value='0x1F'>31</dbSetting>" + pinRelay
				+ "</attenuatorDefinition></attenuatorDefinitions></vtiSwitch>"));
		doc = parse("<vtiSwitch/>");
	}

	/**
	 * Creates the relay from SP8T, writes it into the document, and then reads it back with
	 * `findRelay`. This way a test sees what the document holds rather than the object it built.
	 */
	Relay addRelay(String name) throws Exception {
		Relay relay = Configurations.createRelays(doc, libs, LINES, name, "SP8T", false).iterator().next();
		Configurations.addToRelays(doc, relay.toNode(doc));
		return new Relay(Configurations.findRelay(doc, name));
	}

	/**
	 * Returns the drive line of each throw in the relay's first connection, in order.
	 */
	static List<Integer> lines(Relay relay) {
		List<Integer> lines = new ArrayList<Integer>();
		for (Relay.Throw th : relay.connections.iterator().next().thros) {
			lines.add(th.index);
		}
		return lines;
	}

	@Test
	public void createRelaysGivesEachRelayItsOwnLinesAndReset() throws Exception {
		Relay k1 = addRelay("K1");
		Relay k2 = addRelay("K2");
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 8, 9), lines(k1));
		// K1 has taken the first block, so K2 gets the same offsets moved up by 16.
		assertEquals(Arrays.asList(16, 17, 18, 19, 20, 21, 24, 25), lines(k2));
		for (Relay relay : Arrays.asList(k1, k2)) {
			// The reset is the reset line of a port the relay drives, and keeps the definition's kind.
			assertTrue(DriveLine.isReset(relay.reset.index));
			// Dividing by 8 and multiplying by 8 gives the first line of the reset's eight-line
			// block, and the relay drives that line.
			assertTrue(relay + "", lines(relay).contains(relay.reset.index / 8 * 8));
			assertTrue(relay.reset.nonlatching);
		}
		// Channel names get the relay name as a prefix, while the pin keeps the definition's name.
		assertEquals("K1_T0", k1.connections.iterator().next().thros.iterator().next().channel);
		// The definition's isScanConfiguration flag carries over to the created channel.
		assertTrue(new Channel(Configurations.findChannel(doc, "K1_T0")).isScanConfiguration);
		assertEquals("T0", k1.connections.iterator().next().thros.iterator().next().pinName);
		assertTrue(Configurations.getListOfChannels(doc).containsAll(Arrays.asList("K1_COM", "K1_T0", "K2_COM", "K2_T0")));
		// A second K1 is refused with the message "Duplicate relay name".
		try {
			Configurations.createRelays(doc, libs, LINES, "K1", "SP8T", false);
			fail("duplicate name accepted");
		} catch (ConfigurationException e) {
			assertEquals("Duplicate relay name", e.getMessage());
		}
	}

	@Test
	public void passiveDeviceAndAttenuatorTakeFreeLinesAndPinChannels() throws Exception {
		addRelay("K1");
		PassiveDevice pd = Configurations.createPassiveDevices(doc, libs, "PD1", "PAD").iterator().next();
		Configurations.addToPassiveDevices(doc, pd.toNode(doc));
		// The attenuator comes after K1, so it takes free lines rather than K1's.
		Attenuator at = Configurations.createAttenuator(doc, libs, LINES, "AT1", "ATT");
		Configurations.addToAttenuators(doc, at.toNode(doc));

		Attenuator read = Configurations.compileAllAttenuators(doc).iterator().next();
		// The 0x1F setting needs five lines, so it gets 16 to 20, the first free lines after K1's
		// block.
		assertEquals(Arrays.asList(16, 17, 18, 19, 20), new ArrayList<Integer>(read.bits));
		assertEquals("AT1_OUT", read.relay.connections.iterator().next().thros.iterator().next().channel);
		Relay.Connection c = Configurations.compileAllPassiveDevices(doc).iterator().next().connections.iterator().next();
		assertEquals("PD1_IN", c.channel);
		assertEquals("IN", c.pinName);
		assertTrue(Configurations.getListOfChannels(doc).containsAll(Arrays.asList("PD1_IN", "PD1_OUT")));
		assertTrue(Configurations.usedBits(doc).containsAll(Arrays.asList(0, 9, 15, 16, 20)));
	}

	@Test
	public void renameFindsReferencesAndRemovalFreesLines() throws Exception {
		Relay k1 = addRelay("K1");
		addRelay("K2");
		// The rename reaches the channel element and every place that refers to it.
		Configurations.findAndReplaceChannelName(doc, "K1_T0", "W1");
		assertNull(Configurations.findChannel(doc, "K1_T0"));
		assertEquals(Collections.singletonList("K1"), Configurations.findReferences(doc, Configurations.findChannel(doc, "W1")));
		assertEquals("W1", new Relay(Configurations.findRelay(doc, "K1")).connections.iterator().next().thros.iterator().next().channel);

		// Removing K1 frees its lines. K3, added next, takes the same lines and the same reset.
		Configurations.remove(Configurations.findRelay(doc, "K1"));
		assertNull(Configurations.findRelay(doc, "K1"));
		assertFalse(Configurations.usedBits(doc).contains(0));
		Relay k3 = addRelay("K3");
		assertEquals(lines(k1), lines(k3));
		assertEquals(k1.reset.index, k3.reset.index);
	}

	@Test
	public void renameReachesPassiveDevicePins() throws Exception {
		PassiveDevice pd = Configurations.createPassiveDevices(doc, libs, "PD1", "PAD").iterator().next();
		Configurations.addToPassiveDevices(doc, pd.toNode(doc));
		Configurations.findAndReplaceChannelName(doc, "PD1_IN", "W2");
		assertEquals("W2", Configurations.compileAllPassiveDevices(doc).iterator().next().connections.iterator().next().channel);
	}

	@Test
	public void emptyDocumentTakesItsFirstDevices() throws Exception {
		// No passiveDevices or attenuators element yet, and a library without attenuatorDefinitions.
		assertTrue(Configurations.compileAllPassiveDevices(doc).isEmpty());
		// With no attenuators in the document, the first unique name is "0".
		assertEquals("0", Configurations.uniqueAttenuatorName(doc));
		// The library holds no attenuatorDefinitions. The TreeMap orders "a.dcf" before "lib.dcf",
		// so the search meets this library first and must skip it.
		libs.put("a.dcf", parse("<vtiSwitch type='library'/>"));
		assertNotNull(Configurations.createAttenuator(doc, new TreeMap<String, Document>(libs), LINES, "AT1", "ATT"));
	}

	@Test
	public void documentsReadAndWrittenKeepWhatTheyHold() throws Exception {
		Document out = parse("<vtiSwitch/>");
		// A Root parsed from a system element exposes its model through systemInfo.
		Root root = new Root(parse("<vtiSwitch schemaVersion='1' documentVersion='2'><system><manufacturer>M</manufacturer>"
				+ "<model>SW</model><description>D</description><numColumns>1</numColumns><numRows>2</numRows><rdb count='1'/></system></vtiSwitch>").getDocumentElement());
		assertEquals("SW", root.systemInfo.model);

		Channel channel = new Channel(parse("<channel channelDefinitionID='cd' isScanConfiguration='true'>CH1</channel>").getDocumentElement());
		// The flag survives a round trip through `toNode` and the constructor.
		assertTrue(new Channel(channel.toNode(out)).isScanConfiguration);

		StringBuilder characteristics = new StringBuilder();
		for (String name : new String[] { "acCurrentCarryMax", "acCurrentSwitchingMax", "acPowerCarryMax", "acPowerSwitchingMax", "acVoltageMax",
				"bandwidth", "impedance", "dcCurrentCarryMax", "dcCurrentSwitchingMax", "dcPowerCarryMax", "dcPowerSwitchingMax", "dcVoltageMax",
				"settlingTime", "wireMode" }) {
			characteristics.append("<" + name + ">1.5E9</" + name + ">");
		}
		ChannelDefinition cd = new ChannelDefinition(parse("<channelDefinition id='cd1'>" + characteristics + "</channelDefinition>").getDocumentElement());
		// Every characteristic is given 1.5E9, and bandwidth is checked after the round trip.
		assertEquals(1.5e9, Double.parseDouble(new ChannelDefinition(cd.toNode(out)).characteristics.bandwidth), 0.0);

		RelayDefinition rd = new RelayDefinition(parse("<relayDefinition id='R'><link href='r.pdf'/></relayDefinition>").getDocumentElement());
		// With only an href, both linkLocation and linkName are set to that href.
		assertEquals("r.pdf", rd.linkLocation);
		assertEquals("r.pdf", rd.linkName);

		// A named region sets a colour again that the default region set to none.
		Display display = new Display(parse("<display id='d'><map fillColor='none' activeColor='none'/><map id='K' fillColor='0x102030'/></display>").getDocumentElement());
		// Region K sets its own fill colour, which clears the default region's "none". It sets no
		// active colour, so it keeps the default region's "none" there.
		assertFalse(display.regions.get("K").noFillColor);
		assertEquals(0x102030, display.regions.get("K").fillColor);
		assertTrue(display.regions.get("K").noActiveColor);
	}

	@Test
	public void devicePinsMarkTwoEndedWiresAndRejectReuse() throws Exception {
		addRelay("K1");
		Configurations.findAndReplaceChannelName(doc, "K1_T0", "W1");
		PassiveDevice pd = Configurations.createPassiveDevices(doc, libs, "D1", "PAD").iterator().next();
		TreeMap<String, Pin> pins = new TreeMap<String, Pin>();
		// For each connection, `addPins` returns the pins not yet in the map. A second call for
		// the same connection returns none once they have been put in.
		for (Relay.Connection c : pd.connections) {
			for (Pin pin : Configurations.addPins(pins, c)) {
				pins.put(pin.getPinName(), pin);
			}
			assertTrue(Configurations.addPins(pins, c).isEmpty());
		}
		assertEquals(Arrays.asList("IN", "OUT"), new ArrayList<String>(pins.keySet()));
		for (Pin pin : pins.values()) {
			for (String channel : Configurations.getListOfChannels(doc)) {
				// `setName` can select only names that are already in a pin's combo box.
				pin.getChannelsComboBox().addItem(channel);
			}
		}
		Configurations.setName(pins, "IN", "W1", "D1");
		// NoSuchWire is not in the box, and OUT's selection is checked to be D1_OUT.
		Configurations.setName(pins, "OUT", "NoSuchWire", "D1");
		assertEquals("D1_OUT", pins.get("OUT").getChannelsComboBox().getSelectedItem());

		// W1 joins K1's throw to the device's IN pin, so it is marked as a configuration wire.
		// D1_OUT and K1_COM each have a single end and are not marked.
		Configurations.checkDeviceConnections("D1", pins, doc);
		assertTrue(new Channel(Configurations.findChannel(doc, "W1")).isConfiguration);
		assertFalse(new Channel(Configurations.findChannel(doc, "D1_OUT")).isConfiguration);
		assertFalse(new Channel(Configurations.findChannel(doc, "K1_COM")).isConfiguration);

		// With OUT also on W1, the wire would be used twice on the device and once by K1, so the
		// check fails. The message names the wire and lists K1_T0.
		Configurations.setName(pins, "OUT", "W1", "D1");
		try {
			Configurations.checkDeviceConnections("D1", pins, doc);
			fail("wire used twice on the device and once outside it accepted");
		} catch (ConfigurationException e) {
			assertTrue(e.getMessage().startsWith("Wire W1 is being used by [K1_T0]"));
		}
	}

	@Test
	public void openCircuitThrowsConnectNothing() throws Exception {
		// The throw's channel is `Relay.NO_CHANNEL`, and it is asked for connections below.
		Relay.Throw open = new Relay.Throw(40, -1, true, "", Relay.NO_CHANNEL, "NC", null, false, false, false);
		Relay relay = new Relay("K9", "", "", "", "", false, "", true, false,
				Collections.singletonList(new Relay.Connection("A", "COM", Collections.singletonList(open))), null);
		Configurations.addToRelays(doc, relay.toNode(doc));
		// A throw to `NO_CHANNEL` joins nothing, so that channel has no connections.
		assertTrue(Configurations.getChannelConnections(doc, new Channel(Relay.NO_CHANNEL, "cd", false, false, false, false)).isEmpty());
	}

	@Test
	public void complementOnLineZeroSurvivesWriteAndRead() throws Exception {
		Relay.Throw th = new Relay.Throw(8, 0, true, "", "A", null, null, false, false, false);
		Relay relay = new Relay("K1", "", "", "", "", false, "", true, false,
				Collections.singletonList(new Relay.Connection("C", null, Collections.singletonList(th))), null);
		Configurations.addToRelays(doc, relay.toNode(doc));
		assertEquals(Arrays.asList(0, 8), new ArrayList<Integer>(new Relay(Configurations.findRelay(doc, "K1")).bits));
		assertTrue(Configurations.usedBits(doc).contains(0));
	}

	@Test
	public void deviceCopyKeepsLinesAndPort() throws Exception {
		Relay definition = Configurations.compileRelayDefinition(Configurations.findRelayDefinition(libs.values(), "SP8T")).relays.iterator().next();
		// The port is set on the definition and must appear on the copy.
		definition.port = 3;
		Relay copy = Configurations.getRelayOutDevice(definition, "D1");
		assertEquals(definition.bits, copy.bits);
		assertEquals(3, copy.port);
		// Eight lines, one for each of SP8T's eight throws.
		assertEquals(8, Configurations.numBitsNecessary(copy));
	}

	@Test
	public void attenuatorDefinitionWithoutIdIsRejected() throws Exception {
		AttenuatorDefinition ad = new AttenuatorDefinition(Configurations.findAttenuatorDefinition(libs.values(), "ATT"));
		// An empty id and a null id are both rejected when the definition is written.
		for (String id : new String[] { "", null }) {
			ad.id = id;
			try {
				ad.toNode(doc);
				fail("attenuator definition without id written");
			} catch (ConfigurationException e) {
				assertNotNull(e.getMessage());
			}
		}
	}
}
