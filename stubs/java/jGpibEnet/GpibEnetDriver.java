package jGpibEnet;

import jGpibEnet.controllers.ControllerType;

/**
 * Stand-in for the jGpibEnet library's driver base: not the real library. Holds what a driver opens
 * its controller with: the controller type, the controller's address and the communication
 * timeout.
 */
public class GpibEnetDriver {
	/** Timeout in ms handed to the controller when a device is opened. */
	private static final int COMM_TIMEOUT_MS = 5000;

	private final ControllerType controllerType;
	private final String ipAddress;

	public GpibEnetDriver(String ipAddress) {
		this(ControllerType.ICS8065, ipAddress);
	}

	public GpibEnetDriver(ControllerType type, String ipAddress) {
		this.controllerType = type;
		this.ipAddress = ipAddress;
	}

	public ControllerType getControllerType() {
		return controllerType;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getCommTimeoutParam() {
		return COMM_TIMEOUT_MS;
	}
}
