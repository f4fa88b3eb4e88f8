package jGpibEnet.dataTypes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Stand-in for the jGpibEnet library's type: not the real library. VXI-11 Device_ReadResp: error
 * code, the reasons the read ended (1 request count, 2 termination character, 4 END) and the bytes
 * read, one character per byte.
 */
public class TypeReadResp implements XdrAble {
	private int error;
	private int reason;
	private byte[] data = new byte[0];

	public int getError() {
		return error;
	}

	public int getReason() {
		return reason;
	}

	public int getNumByteRec() {
		return data.length;
	}

	public String getData() {
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	@Override
	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeInt(error);
		xdr.xdrEncodeInt(reason);
		xdr.xdrEncodeDynamicOpaque(data);
	}

	@Override
	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		error = xdr.xdrDecodeInt();
		reason = xdr.xdrDecodeInt();
		data = xdr.xdrDecodeDynamicOpaque();
	}
}
