package ex.util;

import static org.junit.Assert.*;

import ex.ChassisRule;
import ex.Client;
import ex.Slot;
import ex.platform.Errors;
import ex.platform.PlatformCore;
import ex.spec.Platform;
import ex.spec.Switch;
import ex.switchx.SwitchCore;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import stub.RestSide;

/**
 * A card in an EXP2 chassis, reached over HTTP on port 80 (the chassis stand-in's REST side,
 * chassis 1), while a second client watches the card over the binary protocol.
 */
public class EXP2RestfulTest {

	@ClassRule
	public static ChassisRule stand = new ChassisRule();
	private static RestSide rest;
	private static Client client, watcher;

	@BeforeClass
	public static void startRestSide() throws Exception {
		rest = new RestSide(stand.chassis);
		rest.start(EXP2Restful.REST_PORT);
		// The client on the REST port sends SwitchCore calls over HTTP, while the watcher on the
		// default port reads the same card over the binary protocol.
		client = stand.connect(EXP2Restful.REST_PORT);
		watcher = stand.connect();
	}

	@AfterClass
	public static void stopRestSide() throws Exception {
		rest.stop();
	}

	@Test
	public void switchCoreCallsOnAPort80ClientGoToTheCardOverRest() throws Exception {
		assertEquals(Slot.Type.Switch, SwitchCore.query(client, 1, 1));
		assertEquals("SW-2064 Multiplexer", PlatformCore.getModuleModel(client, 2, 1));
		// Words {0x3, 0, 0, 0x80000000} set bits 0, 1 and 127.
		SwitchCore.setCoilStates(client, 1, true, new IntegerBitSet(new int[] {0x3, 0, 0, 0x80000000}), null, 1, null);
		IntegerBitSet seen = new IntegerBitSet(new int[4]);
		SwitchCore.getCoilStates(watcher, 1, true, seen, -1);
		// toString prints the highest word first.
		assertEquals("80000000000000000000000000000003", seen.toString());
		assertArrayEquals(new int[] {1, 1, 1}, SwitchCore.getOdometers(client, 1, new int[] {0, 1, 127}, 1));
		// The operations that are always binary share the port.
		assertEquals("Chassis stand-in", PlatformCore.getDeviceName(client));
	}

	@Test
	public void requestsNameChassisSlotOpcodeAndTheArgumentsAsText() {
		Client.Operation coils = Client.opCreate(Switch.Req.switchSetCoils, 2, new int[] {5, -1}, true);
		// The array argument is joined with a comma, encoded as %2C, and the chassis comes before
		// the slot.
		assertEquals("/chassis/1/slot/3/op/530?arg=2&arg=5%2C-1&arg=true", EXP2Restful.EXP_2_Rest(coils, 3, 1));
		Client.Operation open = Client.opCreate(Platform.Req.flashOpen, 1, "a b.png", "r");
		// A space in an argument is encoded as '+'.
		assertEquals("/chassis/2/slot/0/op/" + Platform.Req.flashOpen.getOpcode() + "?arg=1&arg=a+b.png&arg=r",
				EXP2Restful.EXP_2_Rest(open, 0, 2));
		assertEquals("/chassis/1/slot/4/op/513", EXP2Restful.EXP_2_Rest(Client.opCreate(Switch.Req.switchQuery), 4, 1));
	}

	@Test
	public void anErrorReplyCarriesTheCardsReturnCode() throws Exception {
		try {
			SwitchCore.query(client, 1, 2);
			fail("no chassis 2");
		} catch (Client.RetvalException e) {
			assertEquals(Errors.NO_MODULE, e.getRetval());
		}
		// Past the last slot the reply has no return code: a plain IOException, which ends a scan.
		try {
			SwitchCore.query(client, 9, 1);
			fail("no slot 9");
		} catch (Client.RetvalException e) {
			fail("not a return code");
		} catch (IOException e) {
		}
	}
}
