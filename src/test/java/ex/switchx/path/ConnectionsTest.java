package ex.switchx.path;

import static org.junit.Assert.*;

import ex.switchx.SwitchCore;
import ex.switchx.configuration.Configurations;
import ex.switchx.path.Connections.Path;
import ex.util.IntegerBitSet;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The path search rules on the graph SwitchCore builds from the stand-in's standard card
 * (stubs/cards/slot1): conflicts through shared coils, external channels, dummy connections,
 * explicit routes and what the debug pages report of a search.
 */
public class ConnectionsTest {

	private final Map<String, BaseChannel> channels = new HashMap<String, BaseChannel>();
	private final Map<String, MetaChannel> metaChannels = new HashMap<String, MetaChannel>();
	/**
	 * Two 32-bit words of coil state shared by every connect and disconnect in a test, so each
	 * assertion sees the coils of all paths still held.
	 */
	private final IntegerBitSet bits = new IntegerBitSet(new int[2]);

	@Before
	public void buildTheCardsGraph() throws Exception {
		Document module = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/cards/slot1/moduleDefinition.dcf"));
		SwitchCore.addChannels(channels, Configurations.compileAllRelays(module), Configurations.compileAllChannels(module));
		SwitchCore.addMultiwireChannels(channels, metaChannels, Configurations.compileAllMultiwires(module));
	}

	/**
	 * A name not among the plain channels is looked up among the meta channels; a name in neither
	 * puts null into the route.
	 */
	private Path connect(String... names) throws ConnectionException {
		Channel[] route = new Channel[names.length];
		for (int i = 0; i < names.length; i++) {
			route[i] = channels.containsKey(names[i]) ? channels.get(names[i]) : metaChannels.get(names[i]);
		}
		Path path = new Path(route);
		Connections.connect(new IntegerBitSet[] {bits}, path);
		return path;
	}

	/**
	 * Passes only if the connect throws a ConnectionException with exactly this message.
	 */
	private void refused(String message, String... names) {
		try {
			connect(names);
			fail(String.join("->", names) + " connected");
		} catch (ConnectionException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void aContactSharingTheCoilOfAPathIsReservedForIt() throws Exception {
		// K5's two contacts switch on one coil (bit 9): the path on one reserves the other.
		Path hi = connect("DMM_HI", "CH1_HI");
		// 0x200 is bit 9 alone, the coil of K5.
		assertEquals(0x200, bits.getValue(0));
		refused("No path found between channels 'DMM_LO' and 'CH1_LO'.", "DMM_LO", "CH1_LO");
		// Whitespace is stripped so the assertions do not depend on the page's layout.
		String inUse = Connections.showInUse(channels.values()).replaceAll("\\s+", "");
		assertTrue(inUse, inUse.contains("</td><td>K5.1</td><td>connection</td><td>in-use</td>"));
		assertTrue(inUse, inUse.contains("</td><td>K5.2</td><td>connection</td><td>reserved</td>"));
		Connections.disconnect(new IntegerBitSet[] {bits}, hi);
		connect("DMM_LO", "CH1_LO");
		assertEquals(0x200, bits.getValue(0));
	}

	@Test
	public void anExternalChannelEndsTheSearchUntilReset() throws Exception {
		channels.get("BUS1").setExternalOverride(true);
		refused("No path found between channels 'IN1' and 'OUT1'.", "IN1", "OUT1");
		// As an end of the path it is still reached.
		connect("IN1", "BUS1");
		// Only bit 0 is set, so the path to an external end still drives its relay.
		assertEquals(0x1, bits.getValue(0));
		Connections.reset(channels.values());
		assertFalse(channels.get("BUS1").isExternal());
		connect("IN1", "OUT1");
		// 0x5 is bits 0 and 2.
		assertEquals(0x5, bits.getValue(0));
	}

	@Test
	public void aDummyConnectionJoinsExternalChannelsUntilReset() throws Exception {
		Connections.DummyConnection wire = Connections.createDummyConnection(channels.get("OUT1"), channels.get("IN4"));
		// IN3 -K3 throw 3- OUT1 -wire- IN4 -K4- BUS2
		Path path = connect("IN3", "BUS2");
		// 0x110 is bits 4 and 8, one coil each for K3 and K4.
		assertEquals(0x110, bits.getValue(0));
		try {
			Connections.destroyDummyConnection(wire);
			fail("destroyed in use");
		} catch (ConnectionException e) {
			assertEquals("Cannot destroy connection 'OUT1 to IN4' because it is currently in-use", e.getMessage());
		}
		Connections.disconnect(new IntegerBitSet[] {bits}, path);
		// A reset drops the wire and makes both ends external again.
		Connections.reset(channels.values());
		// After the reset OUT1 is left with only its relay connection, so the wire is gone.
		assertEquals(1, channels.get("OUT1").getConnections().length);
		assertTrue(channels.get("IN4").isExternal());
		refused("No path found between channels 'IN3' and 'BUS2'.", "IN3", "BUS2");
	}

	@Test
	public void explicitRoutesAndTheSearchPage() throws Exception {
		connect("IN2", "BUS1", "OUT1");
		// 0x6 is bits 1 and 2, one coil for each hop of the route.
		assertEquals(0x6, bits.getValue(0));
		// With more than two names each hop must connect on its own, hence "direct" in the
		// message.
		refused("No direct path found between channels 'IN3' and 'BUS1'.", "IN3", "BUS1", "IN1");
		try {
			Connections.disconnect(new IntegerBitSet[] {bits}, new Path(new Channel[] {channels.get("IN1"), channels.get("OUT1")}));
			fail("disconnected");
		} catch (ConnectionException e) {
			assertEquals("Path 'IN1 to OUT1' not established", e.getMessage());
		}
		// The search page replays the whole last search: from IN4 through K4 to BUS2, then K2 and K3.
		Connections.reset(channels.values());
		connect("IN4", "IN2");
		String search = Connections.showSearch().replaceAll("\\s+", "");
		assertTrue(search, search.contains("<td>1</td><td></td><td>K4</td><td>K2</td><td>throw-to-pole</td>"));
	}
}
