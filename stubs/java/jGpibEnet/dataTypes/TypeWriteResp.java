package jGpibEnet.dataTypes;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Stand-in for the jGpibEnet library's type: not the real library. VXI-11 Device_WriteResp: error
 * code and the number of bytes the device took.
 */
public class TypeWriteResp implements XdrAble {
	private int error;
	private int size;

	public int getError() {
		return error;
	}

	@Override
	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeInt(error);
		xdr.xdrEncodeInt(size);
	}

	@Override
	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		error = xdr.xdrDecodeInt();
		size = xdr.xdrDecodeInt();
	}
}
