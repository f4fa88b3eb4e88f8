package jGpibEnet.controllers;

/**
 * Stand-in for the jGpibEnet library's controller kinds: not the real library. The LAN to GPIB
 * gateways a driver can talk to.
 */
public enum ControllerType {
	ICS8065,
	AglientE5810A
}
