package jGpibEnet.dataTypes;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Stand-in for the jGpibEnet library's type: not the real library. VXI-11 Device_ReadParms: link
 * id, most bytes wanted, I/O and lock timeouts (ms), operation flags and the termination
 * character.
 */
public class TypeReadParams implements ParamsIfc {
	private int linkId;
	private int requestSize;
	private int ioTimeout;
	private int lockTimeout;
	private int flags;
	private byte termChar;

	public TypeReadParams(int linkId, int requestSize, int ioTimeout, int lockTimeout, int flags, byte termChar) {
		this.linkId = linkId;
		this.requestSize = requestSize;
		this.ioTimeout = ioTimeout;
		this.lockTimeout = lockTimeout;
		this.flags = flags;
		this.termChar = termChar;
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
		xdr.xdrEncodeInt(requestSize);
		xdr.xdrEncodeInt(ioTimeout);
		xdr.xdrEncodeInt(lockTimeout);
		xdr.xdrEncodeInt(flags);
		// a char, sent as a 32 bit word
		xdr.xdrEncodeByte(termChar);
	}

	@Override
	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		linkId = xdr.xdrDecodeInt();
		requestSize = xdr.xdrDecodeInt();
		ioTimeout = xdr.xdrDecodeInt();
		lockTimeout = xdr.xdrDecodeInt();
		flags = xdr.xdrDecodeInt();
		termChar = xdr.xdrDecodeByte();
	}
}
