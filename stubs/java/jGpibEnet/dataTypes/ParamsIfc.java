package jGpibEnet.dataTypes;

import org.acplt.oncrpc.XdrAble;

/**
 * Stand-in for the jGpibEnet library's request interface: not the real library. A VXI-11 core
 * channel request that names a link, so a driver can renew the link id after reconnecting.
 */
public interface ParamsIfc extends XdrAble {
	int getLinkId();

	void setLinkId(int nLinkId);
}
