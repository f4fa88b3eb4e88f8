package jGpibEnet.controllers;

/**
 * Stand-in for the jGpibEnet library's controller interface: not the real library. What a driver
 * needs to reach the gateway's VXI-11 core channel.
 */
public interface ControllerIfc {
	/** TCP port of the VXI-11 core channel; 0 asks the host's portmapper. */
	int getCoreChanPortNum();

	/** Interface name that prefixes a GPIB address in a device name, e.g. "gpib0". */
	String getInterfaceName();
}
