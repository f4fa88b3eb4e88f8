package jGpibEnet.dataTypes;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Stand-in for the jGpibEnet library's type: not the real library. VXI-11 Create_LinkParms:
 * clientId, lockDevice, lock_timeout (ms) and the device name, e.g. "gpib0,7".
 */
public class TypeLinkParams implements XdrAble {
	private int clientId;
	private boolean lockDevice;
	private int lockTimeout;
	private String device;

	public TypeLinkParams(int clientId, boolean lockDevice, int lockTimeout, String device) {
		this.clientId = clientId;
		this.lockDevice = lockDevice;
		this.lockTimeout = lockTimeout;
		this.device = device;
	}

	@Override
	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeInt(clientId);
		xdr.xdrEncodeBoolean(lockDevice);
		xdr.xdrEncodeInt(lockTimeout);
		xdr.xdrEncodeString(device);
	}

	@Override
	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		clientId = xdr.xdrDecodeInt();
		lockDevice = xdr.xdrDecodeBoolean();
		lockTimeout = xdr.xdrDecodeInt();
		device = xdr.xdrDecodeString();
	}
}
