/*
 * Reads a file stored on a device through a Client. The constructor sends a flash-open request in
 * read mode for the given slot and filename, each read sends a flash-read request with a byte
 * count, and close sends flash-close. All traffic goes to the platform slot, and the target slot
 * travels only as an open argument.
 */
package ex.platform;

import ex.Client;
import ex.spec.Platform;

import java.io.IOException;
import java.io.InputStream;

public class FlashInputStream extends InputStream {

    private static int platformSlot = PlatformCore.PLATFORM_SLOT;
	/**
	 * The client this stream was opened on; each stream keeps its own.
	 */
	private Client clientHandle;
	/**
	 * These request and response operations are reused by every read call, which overwrites their
	 * arguments before each exchange.
	 */
	private Client.Operation[] readReqs = new Client.Operation[]{Client.opCreate(Platform.Req.flashRead)};
	private Client.Operation[] readResps = new Client.Operation[]{Client.opCreate(Platform.Resp.flashRead)};

	static byte[] singleReadArray = new byte[1];

	public FlashInputStream(Client clientHandle, int slot, String filename) throws IOException {
		this.clientHandle = clientHandle;
		this.clientHandle.opSendRecv(platformSlot,
				new Client.Operation[]{
					Client.opCreate(Platform.Req.flashOpen, Integer.valueOf(slot), filename, "r"),
		},
		new Client.Operation[]{Client.opCreate(Platform.Resp.flashOpen)});
	}

	@Override
	public void close() throws IOException {
        clientHandle.opSendRecv(platformSlot,
        		new Client.Operation[]{Client.opCreate(Platform.Req.flashClose)},
        		new Client.Operation[]{Client.opCreate(Platform.Resp.flashClose)});
	}

	@Override
	public int read() throws IOException {
		readReqs[0].setArgs(1);
		readResps[0].setArg(1, singleReadArray);

        clientHandle.opSendRecv(platformSlot, readReqs, readResps);

        byte[] readBuf = (byte[])readResps[0].getArg(1);
        // Masking turns a signed byte into 0 to 255, so a 0xFF byte returns 255, not -1; only an
        // empty reply means end of stream.
        return (readBuf.length > 0) ? (readBuf[0] & 0xFF) : -1;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		readReqs[0].setArgs(buffer.length);
		readResps[0].setArg(1, buffer);

        clientHandle.opSendRecv(platformSlot, readReqs, readResps);

        byte[] readBuf = (byte[])readResps[0].getArg(1);
        int bytesRead = readBuf.length;

        // If the reply arrived in the caller's own array, no copy is needed, and the response is
        // then pointed back at the shared one-byte array so it no longer holds that buffer.
        if (readBuf != buffer) {
            System.arraycopy(readBuf, 0, buffer, 0, bytesRead);
        } else {
            readResps[0].setArg(1, singleReadArray);
        }

        // An empty reply gives -1, except that a zero-length buffer gives 0.
        return (bytesRead > 0 || buffer.length == 0) ? bytesRead : -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if ((offset == 0) && (length == buffer.length)) {
			return read(buffer);
        }

		readReqs[0].setArgs(length);
		clientHandle.opSendRecv(platformSlot, readReqs, readResps);

        byte[] readBuf = (byte[])readResps[0].getArg(1);
        int bytesRead = readBuf.length;

        System.arraycopy(readBuf, 0, buffer, offset, bytesRead);

        return (bytesRead > 0 || length == 0) ? bytesRead : -1;
	}
}
