/*
 * Writes a file on a device through a Client. Opening sends a flash-open request with the slot,
 * the filename and mode "w", or "a" when append is true. Each write sends its bytes as a
 * flash-write request, and close sends flash-close, all addressed to the platform slot.
 */
package ex.platform;

import ex.Client;
import ex.spec.Platform;

import java.io.IOException;
import java.io.OutputStream;

public class FlashOutputStream extends OutputStream {

    private static int platformSlot = PlatformCore.PLATFORM_SLOT;
	private Client clientHandle;
	private Client.Operation[] writeReqs = new Client.Operation[]{Client.opCreate(Platform.Req.flashWrite)};
	private Client.Operation[] writeResps = new Client.Operation[]{Client.opCreate(Platform.Resp.flashWrite)};

	static byte[] singleWriteArray = new byte[1];

	public FlashOutputStream(Client clientHandle, int slot, String filename) throws IOException {
		this(clientHandle, slot, filename, false);
	}

	public FlashOutputStream(Client clientHandle, int slot, String filename, boolean append) throws IOException {
		this.clientHandle = clientHandle;
		this.clientHandle.opSendRecv(platformSlot,
				new Client.Operation[]{
					Client.opCreate(Platform.Req.flashOpen, Integer.valueOf(slot), filename, append ? "a" : "w")
				},
				new Client.Operation[]{
					Client.opCreate(Platform.Resp.flashOpen)
				});
	}

	@Override
	public void close() throws IOException {
        clientHandle.opSendRecv(platformSlot,
        		new Client.Operation[]{Client.opCreate(Platform.Req.flashClose)},
        		new Client.Operation[]{Client.opCreate(Platform.Resp.flashClose)});
	}

	@Override
	public void write(int b) throws IOException  {
		// Only the low 8 bits of b survive, so 0x1FF is sent as the byte 0xFF, matching the
		// OutputStream.write(int) contract.
		singleWriteArray[0] = Integer.valueOf(b).byteValue();
		write(singleWriteArray);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		writeReqs[0].setArgs(new Object[]{buffer});

        clientHandle.opSendRecv(platformSlot, writeReqs, writeResps);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		// A whole array is sent as it is. A slice is first copied into a new array of exactly
		// length bytes, so offset 2 and length 3 of a 10-byte buffer send buffer[2] through
		// buffer[4].
		if ((offset == 0) && (length == buffer.length)) {
			write(buffer);
        } else {
        	byte[] outburst = new byte[length];
            System.arraycopy(buffer, offset, outburst, 0, length);  // Do this to force offset 0 on the send.

        	write(outburst);
        }
	}

}
