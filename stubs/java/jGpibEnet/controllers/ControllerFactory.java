package jGpibEnet.controllers;

import jGpibEnet.GpibEnetException;

/**
 * Stand-in for the jGpibEnet library's controller factory: not the real library. The core channel
 * port is taken from the system property jGpibEnet.coreChanPort; without it the port is 0, and the
 * ONC RPC client asks the host's portmapper for the VXI-11 core program, as on a real gateway.
 */
public class ControllerFactory {
	/** System property naming the TCP port of the core channel. */
	public static final String CORE_CHAN_PORT_PROPERTY = "jGpibEnet.coreChanPort";

	public ControllerIfc getController(ControllerType type, String ipAddress, int commTimeout) throws GpibEnetException {
		if (type == null) {
			throw new GpibEnetException("No controller type given for " + ipAddress);
		}
		final int port = Integer.getInteger(CORE_CHAN_PORT_PROPERTY, 0);
		// Both gateways name their GPIB interface gpib0.
		return new ControllerIfc() {
			@Override
			public int getCoreChanPortNum() {
				return port;
			}

			@Override
			public String getInterfaceName() {
				return "gpib0";
			}
		};
	}
}
