package ex.platform;

import static org.junit.Assert.*;

import ex.ChassisRule;
import ex.Client;

import java.io.IOException;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * PlatformCore's calls against the chassis stand-in.
 */
public class PlatformCoreTest {

	@ClassRule
	public static ChassisRule stand = new ChassisRule();

	@Test
	public void platformAndModuleFacts() throws Exception {
		Client client = stand.connect();
		assertEquals("Chassis stand-in", PlatformCore.getDeviceName(client));
		assertEquals("1.4.2", PlatformCore.getFirmwareVersion(client, 1));
		assertEquals("CH000123", PlatformCore.getSerialNumber(client));
		// Two uptime reads 20 ms apart must differ by at least those 20 ms.
		long first = PlatformCore.uptime(client).getTime();
		Thread.sleep(20);
		assertTrue(PlatformCore.uptime(client).getTime() >= first + 20);
		assertEquals("2.3.1", PlatformCore.getModuleVersion(client, 1, -1));
		assertEquals("SW-2064 Multiplexer", PlatformCore.getModuleModel(client, 2, -1));
		assertEquals("SN10401001", PlatformCore.getModuleSerial(client, 1));
		// The self test of card 1 must report code 0.
		assertEquals(0, PlatformCore.selfTest(client, 1).code);
		client.close();
	}

	@Test
	public void lockIsHeldPerClientAndErrorsReadAsText() throws Exception {
		Client first = stand.connect(), second = stand.connect();
		// The lock belongs to the client that took it, so second is refused on the same card until
		// first unlocks.
		PlatformCore.lock(first, 1);
		try {
			PlatformCore.lock(second, 1);
			fail("a card locked by another client must refuse the lock");
		} catch (Client.RetvalException e) {
			assertEquals("Module is locked by another client", PlatformCore.getMessage(e));
		}
		PlatformCore.unlock(first, 1);
		PlatformCore.lock(second, 1);
		// The client now holding the lock may reset the card.
		PlatformCore.reset(second, 1, -1);
		try {
			// Slot 5 holds no card, so the call must fail with a RetvalException rather than
			// return a value.
			PlatformCore.getModuleVersion(first, 5, -1);
			fail("an empty slot must answer with a return code");
		} catch (Client.RetvalException e) {
			// Even cast to IOException, getMessage still gives the text for the return code.
			assertEquals("No module in slot", PlatformCore.getMessage((IOException) e));
		}
		first.close();
		second.close();
	}
}
