package ex;

import static org.junit.Assert.*;

import ex.platform.PlatformCore;
import ex.spec.Platform;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Client's reply decoding against the chassis stand-in, and the slots a scan finds.
 */
public class ClientTest {

	@ClassRule
	public static ChassisRule stand = new ChassisRule();

	/** The device name operation with no argument types given, as opCreate allows. */
	private static final Client.OperationTemplate deviceNameUntyped = new Client.OperationTemplate() {
		public int getOpcode() { return Platform.Req.deviceName.getOpcode(); }
		public Class<?>[] getArgs() { return null; }
		public int getRetIndex() { return -1; }
		public Object getRetVal() { return null; }
	};

	@Test
	public void replyArgumentsBeyondAnUntypedOperationAreSkipped() throws Exception {
		Client client = stand.connect();
		try {
			// The same untyped operation serves as both request and expected reply, so the reply's
			// name argument is more than it allows and opSendRecv must throw "Long message".
			client.opSendRecv(0, new Client.Operation[] {Client.opCreate(deviceNameUntyped)},
					new Client.Operation[] {Client.opCreate(deviceNameUntyped)});
			fail("a reply with arguments must not fit an operation without any");
		} catch (IOException e) {
			assertEquals("Long message", e.getMessage());
		}
		// The same connection still answers a later typed request, so the rejected reply did not
		// leave the stream out of step.
		assertEquals("Chassis stand-in", PlatformCore.getDeviceName(client));
	}

	@Test
	public void equalSlotsAreOneKey() {
		Set<Slot> slots = new HashSet<Slot>(List.of(new Slot(2, Slot.Type.Switch, "SW-2064 Multiplexer")));
		// A slot with the same number and type but no model must still be found, so the test
		// expects the model to play no part in equality or hashing.
		assertTrue(slots.contains(new Slot(2, Slot.Type.Switch, null)));
	}
}
