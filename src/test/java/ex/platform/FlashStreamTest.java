package ex.platform;

import static org.junit.Assert.*;

import ex.Client;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import stub.ChassisStandIn;

/**
 * Files on a card's flash written and read through the platform's flash streams.
 */
public class FlashStreamTest {

	@Test
	public void writeAppendAndReadBackToTheEnd() throws Exception {
		ChassisStandIn chassis = new ChassisStandIn();
		Client client = new Client();
		client.connect("localhost", Integer.toString(chassis.start(0)));

		FlashOutputStream out = new FlashOutputStream(client, 1, "notes.txt");
		out.write("hello".getBytes(StandardCharsets.US_ASCII));
		out.close();
		// Opened with append set, so the writes below follow the five bytes already in the file.
		out = new FlashOutputStream(client, 1, "notes.txt", true);
		// Only the first six bytes of " world!" are written, dropping the "!", so the single "?"
		// written next gives " world?".
		out.write(" world!".getBytes(StandardCharsets.US_ASCII), 0, 6);
		out.write('?');
		out.close();

		FlashInputStream in = new FlashInputStream(client, 1, "notes.txt");
		assertEquals('h', in.read());
		byte[] four = new byte[4];
		assertEquals(4, in.read(four));
		assertEquals("ello", new String(four, StandardCharsets.US_ASCII));
		byte[] rest = new byte[20];
		// After 1 byte and then 4, seven of the twelve bytes remain, fewer than the ten asked for,
		// so the read returns 7 and fills rest from offset 2.
		assertEquals(7, in.read(rest, 2, 10));
		assertEquals(" world?", new String(rest, 2, 7, StandardCharsets.US_ASCII));
		// At the end both the single-byte read and the array read return -1.
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(four));
		in.close();

		// writing without append replaces the file
		out = new FlashOutputStream(client, 1, "notes.txt");
		out.write("x".getBytes(StandardCharsets.US_ASCII));
		out.close();
		in = new FlashInputStream(client, 1, "notes.txt");
		// Only the one byte "x" remains, so nothing of the twelve bytes written before survives.
		assertEquals(1, in.read(rest));
		assertEquals(-1, in.read());
		in.close();

		// an empty file ends at once, also for a read into part of a buffer
		new FlashOutputStream(client, 1, "empty.txt").close();
		in = new FlashInputStream(client, 1, "empty.txt");
		assertEquals(-1, in.read(rest, 2, 10));
		in.close();

		try {
			new FlashInputStream(client, 1, "absent.txt");
			fail("a missing file must not open");
		} catch (Client.RetvalException e) {
			// PlatformCore.getMessage turns the RetvalException into readable text.
			assertEquals("File not found", PlatformCore.getMessage(e));
		}
		client.close();
		chassis.stop();
	}

	@Test
	public void streamsOnTwoClientsKeepToTheirOwnFile() throws Exception {
		ChassisStandIn chassis = new ChassisStandIn();
		String port = Integer.toString(chassis.start(0));
		Client first = new Client(), second = new Client();
		first.connect("localhost", port);
		second.connect("localhost", port);

		// Both clients write to slot 1 and their writes and closes interleave, so each stream must
		// keep to the file it was opened on.
		FlashOutputStream one = new FlashOutputStream(first, 1, "one.txt");
		FlashOutputStream two = new FlashOutputStream(second, 1, "two.txt");
		one.write('1');
		two.write('2');
		one.close();
		two.close();

		FlashInputStream a = new FlashInputStream(first, 1, "one.txt");
		FlashInputStream b = new FlashInputStream(second, 1, "two.txt");
		assertEquals('1', a.read());
		assertEquals(-1, a.read());
		assertEquals('2', b.read());
		a.close();
		b.close();
		first.close();
		second.close();
		chassis.stop();
	}
}
