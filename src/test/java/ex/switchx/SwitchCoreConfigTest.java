/*
 * Reads card 1's and card 2's configuration documents from the chassis connection and compiles
 * them the way the monitor view does. The first test turns card 1's documents into relays,
 * channels, a clear coil word set and display entries. It then routes connections through the
 * channel graph, and each route is checked by the coil bits it leaves set. The second test builds
 * card 2's relays and PIO from the port keys the card reports. Channel in-use marks persist across
 * connects, so `Connections.reset` must run between routes.
 */
package ex.switchx;

import static org.junit.Assert.*;

import ex.ChassisRule;
import ex.Client;
import ex.switchx.configuration.Attenuator;
import ex.switchx.configuration.AttenuatorDefinition;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Display;
import ex.switchx.configuration.Pio;
import ex.switchx.configuration.Relay;
import ex.switchx.configuration.RelayDefinition;
import ex.switchx.path.BaseChannel;
import ex.switchx.path.Channel;
import ex.switchx.path.ConnectionException;
import ex.switchx.path.Connections;
import ex.switchx.path.Connections.Path;
import ex.switchx.path.MetaChannel;
import ex.util.IntegerBitSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The configuration half of SwitchCore on the stand-in's card documents, read from the card the
 * way the Monitor and Control tab reads them: the path graph, the clear coil bits, the displayed
 * components, and the relays of a template card.
 */
public class SwitchCoreConfigTest {

	/**
	 * As a class rule, one chassis serves both tests, and the single client below is shared by
	 * them.
	 */
	@ClassRule
	public static ChassisRule stand = new ChassisRule();
	private static Client client;

	@BeforeClass
	public static void connect() throws Exception {
		client = stand.connect();
	}

	/**
	 * Caches are cleared first because `getLibraries` hands back the same cached map until
	 * `clearCaches` runs. Without this, a second call for the same slot would not read the card
	 * again.
	 */
	private static Map<String, Document> documents(int slot) throws Exception {
		SwitchCore.clearCaches();
		return SwitchCore.getLibraries(client, slot, -1);
	}

	/**
	 * Routes one two-channel path into the given set and returns that same set. A route that
	 * cannot be made, for example through a relay already taken, throws `ConnectionException` and
	 * leaves the channels as they were.
	 */
	private static IntegerBitSet connect(IntegerBitSet bits, Channel from, Channel to) throws ConnectionException {
		Path path = new Path(new Channel[] {from, to});
		Connections.connect(new IntegerBitSet[] {bits}, path);
		return bits;
	}

	@Test
	public void standardCardBuildsPathsClearBitsAndDisplays() throws Exception {
		// The module definition supplies relays, channels and multiwires. Attenuators, PIOs and
		// their definitions are compiled across every library document.
		Map<String, Document> documents = documents(1);
		Document module = documents.get("moduleDefinition.dcf");
		Collection<Document> all = documents.values();
		Collection<Relay> relays = Configurations.compileAllRelays(module);
		Collection<Attenuator> attenuators = Configurations.compileAllAttenuators(all);
		Collection<Pio> pios = Configurations.compileAllPios(all);
		Map<String, AttenuatorDefinition> attenuatorDefinitions = Configurations.compileAttenuatorDefinitions(all, attenuators);

		Map<String, BaseChannel> channels = new HashMap<String, BaseChannel>();
		// Channels must be added before the multiwire step, which looks them up in this map to
		// build the meta channels.
		SwitchCore.addChannels(channels, relays, Configurations.compileAllChannels(module));
		Map<String, MetaChannel> metaChannels = new HashMap<String, MetaChannel>();
		SwitchCore.addMultiwireChannels(channels, metaChannels, Configurations.compileAllMultiwires(module));
		assertTrue(channels.get("IN1").isExternal());
		assertFalse(channels.get("BUS1").isExternal());

		IntegerBitSet clear = SwitchCore.getClearBitSet(relays, pios, attenuators, attenuatorDefinitions);
		// The idle state of this card is two words, both zero, so every bit a route sets shows up
		// against zero.
		assertEquals(List.of(0, 0), clear.asList());

		// IN1 -K1- BUS1 -K3 throw 1- OUT1; K3 is then taken, so IN3 cannot reach OUT1 until released.
		IntegerBitSet bits = connect(new IntegerBitSet(clear), channels.get("IN1"), channels.get("OUT1"));
		// Two bits are set, 0 and 2 (0x5), one for each relay switched along the route.
		assertEquals("0000000000000005", bits.toString());
		try {
			connect(new IntegerBitSet(clear), channels.get("IN3"), channels.get("OUT1"));
			fail("K3 is in use");
		} catch (ConnectionException e) {
		}
		// Without this reset, IN1's route would still hold K3 and the IN3 route below would fail
		// again.
		Connections.reset(channels.values());
		assertEquals("0000000000000010", connect(new IntegerBitSet(clear), channels.get("IN3"), channels.get("OUT1")).toString());

		// K2's throws share bit 1: NO is the bit set, NC the bit clear.
		Connections.reset(channels.values());
		IntegerBitSet set = new IntegerBitSet(clear);
		// Starting from all ones lets the route show a cleared bit. The result differs from all
		// ones only in bit 1, so this route goes through the NC throw.
		set.set();
		assertEquals("fffffffffffffffd", connect(set, channels.get("IN2"), channels.get("BUS2")).toString());

		// The latching K4 (automatic reset) sets its reset line, bit 15, only when released.
		Connections.reset(channels.values());
		bits = new IntegerBitSet(clear);
		Path path = new Path(new Channel[] {channels.get("IN4"), channels.get("BUS2")});
		Connections.connect(new IntegerBitSet[] {bits}, path);
		assertEquals("0000000000000100", bits.toString());
		// Disconnecting clears bit 8 and sets bit 15, so the word goes from 0x100 to 0x8000.
		Connections.disconnect(new IntegerBitSet[] {bits}, path);
		assertEquals("0000000000008000", bits.toString());

		// The multiwire DMM reaches CH1 through both poles of K5 (bit 9), which take both wires.
		Connections.reset(channels.values());
		assertEquals("0000000000000200", connect(new IntegerBitSet(clear), metaChannels.get("DMM"), metaChannels.get("CH1")).toString());
		// Connecting the two meta channels marks both wire channels behind them in use.
		assertTrue(channels.get("CH1_HI").isInUse() && channels.get("CH1_LO").isInUse());

		Map<String, RelayDefinition> relayDefinitions = Configurations.compileRelayDefinitions(all, relays);
		Map<String, Display> displays = Configurations.compileAllDisplays(all);
		Collection<SwitchCore.DisplayEntry> entries = SwitchCore.getDisplays(displays, relays, relayDefinitions,
				attenuators, attenuatorDefinitions, pios);
		List<String> shown = new ArrayList<String>();
		// Each entry is shown as id:name:image count. The name is the attenuator's name, else the
		// PIO's, else empty, followed by the entry's relays joined with '+'. So an entry with no
		// attenuator or PIO and relays RDB1 and K1_9 reads "RDB1+K1_9".
		for (SwitchCore.DisplayEntry entry : entries) {
			String name = (entry.attenuator != null) ? entry.attenuator.name : (entry.pio != null) ? entry.pio.name : "";
			for (Relay relay : entry.relays) {
				name += (name.isEmpty() ? "" : "+") + relay.name;
			}
			shown.add(entry.display.id + ":" + name + ":" + entry.display.images.size());
		}
		// K5 and TTL0 come with a display whose id is empty, and no image is counted for them.
		assertEquals(List.of("formA:K1:1", "formC:K2:1", "mux:K3:0", "formC:K4:1", ":K5:0", "rdb:RDB1+K1_9:0",
				"attenuator:ATT1:4", "pio:DIO1:4", ":TTL0:0"), shown);
		// Index 6 is the entry printed as "attenuator:ATT1:4", the seventh in the list above,
		// which carries the attenuator definition.
		SwitchCore.DisplayEntry attenuator = new ArrayList<SwitchCore.DisplayEntry>(entries).get(6);
		assertEquals(10.0, attenuator.attenuatorDefinition.step, 0.0);
		assertEquals(1, SwitchCore.getTtlCount(entries));
	}

	@Test
	public void templateCardTakesItsRelaysFromThePortKeys() throws Exception {
		// Card 2 is a template card, so its relays come from the keys read off the card rather
		// than from relay elements in its module definition.
		Collection<Document> all = documents(2).values();
		Map<Integer, String> remap = Configurations.compileRelayDefinitionRemap(all);
		Map<String, RelayDefinition> definitions = new HashMap<String, RelayDefinition>();
		Configurations.compileRelayDefinitions(all, remap, definitions);
		Map<Integer, Integer> portRemaps = Configurations.compilePortRemaps(all);
		// One definition or null is returned for each port, looked up through the remap.
		List ids = SwitchCore.getRelayIds(client, 2, remap, definitions, -1);

		// Keys 0x11, 0x11, 0x22, 0: two multiplexers (the second on port 4's lines), the
		// digital output module on port 3, and an empty port.
		Collection<Relay> relays = SwitchCore.getRelaysFromIds(ids, portRemaps, "SW-2064 Multiplexer");
		List<String> names = new ArrayList<String>();
		for (Relay relay : relays) {
			// Each relay prints as name, bit list and the channel of its first connection.
			names.add(relay.name + relay.bits + relay.connections.iterator().next().channel);
		}
		// The port 4 relay starts at bit 24, 24 bits past port 1's bit 0. It spans four bits like
		// the first.
		assertEquals(List.of("P1_MUX[0, 1, 2, 3]P1_COM", "P4_MUX[24, 25, 26, 27]P4_COM"), names);
		Collection<Pio> pios = SwitchCore.getPiosFromIds(ids, portRemaps, "SW-2064 Multiplexer");
		assertEquals("P3", pios.iterator().next().name);
		// Port 3's PIO takes six bits from 16.
		assertEquals("[16, 17, 18, 19, 20, 21]", pios.iterator().next().bits.toString());

		Map<String, BaseChannel> channels = new HashMap<String, BaseChannel>();
		SwitchCore.addChannels(channels, relays, Configurations.compileAllChannels(documents(2).get("moduleDefinition.dcf")));
		// No attenuators are passed, so no attenuator definitions are needed and null is given.
		IntegerBitSet clear = SwitchCore.getClearBitSet(relays, pios, new ArrayList<Attenuator>(), null);
		// `clear` itself is modified here. Its one word gets bit 24 set, the first bit of P4_MUX,
		// which prints as 0x01000000.
		assertEquals("01000000", connect(clear, channels.get("P4_COM"), channels.get("P4_CH1")).toString());
	}
}
