package jGpibEnet.dataTypes;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Stand-in for the jGpibEnet library's type: not the real library. VXI-11 Create_LinkResp: error
 * code, link id, abort channel port and the largest write the device takes.
 */
public class TypeLinkResp implements XdrAble {
	private int error;
	private int linkId;
	private int abortPort;
	private int maxRecvSize;

	public int getError() {
		return error;
	}

	public int getLinkId() {
		return linkId;
	}

	public int getAbortPort() {
		return abortPort;
	}

	public int getMaxRecvSize() {
		return maxRecvSize;
	}

	@Override
	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeInt(error);
		xdr.xdrEncodeInt(linkId);
		xdr.xdrEncodeInt(abortPort);
		xdr.xdrEncodeInt(maxRecvSize);
	}

	@Override
	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		error = xdr.xdrDecodeInt();
		linkId = xdr.xdrDecodeInt();
		// abortPort is an unsigned short, sent as a 32 bit word
		abortPort = xdr.xdrDecodeInt() & 0xFFFF;
		maxRecvSize = xdr.xdrDecodeInt();
	}
}
