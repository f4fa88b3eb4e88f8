package jGpibEnet.dataTypes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Stand-in for the jGpibEnet library's type: not the real library. VXI-11 Device_WriteParms: link
 * id, I/O and lock timeouts (ms), operation flags and the bytes to send, one byte per character.
 */
public class TypeWriteParams implements ParamsIfc {
	private int linkId;
	private int ioTimeout;
	private int lockTimeout;
	private int flags;
	private byte[] data;

	public TypeWriteParams(int linkId, int ioTimeout, int lockTimeout, int flags, String data) {
		this.linkId = linkId;
		this.ioTimeout = ioTimeout;
		this.lockTimeout = lockTimeout;
		this.flags = flags;
		this.data = data.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Override
	public int getLinkId() {
		return linkId;
	}

	@Override
	public void setLinkId(int nLinkId) {
		linkId = nLinkId;
	}

	@Override
	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeInt(linkId);
		xdr.xdrEncodeInt(ioTimeout);
		xdr.xdrEncodeInt(lockTimeout);
		xdr.xdrEncodeInt(flags);
		xdr.xdrEncodeDynamicOpaque(data);
	}

	@Override
	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		linkId = xdr.xdrDecodeInt();
		ioTimeout = xdr.xdrDecodeInt();
		lockTimeout = xdr.xdrDecodeInt();
		flags = xdr.xdrDecodeInt();
		data = xdr.xdrDecodeDynamicOpaque();
	}
}
