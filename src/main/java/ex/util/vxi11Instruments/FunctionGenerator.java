package ex.util.vxi11Instruments;

import jGpibEnet.GpibEnetException;
import jGpibEnet.controllers.ControllerType;

/**
 * Base for function generator drivers; connect() picks the concrete subclass from the
 * identification reply.
 */
public abstract class FunctionGenerator extends GenericVxi11Driver {
	static final int timeoutms = 15000;

	/**
	 * Attempt to connect to an instrument and return an instance of its controlling class, if it is recognized.
	 * @param address IP address.
	 * @param connectionName Attach point name. For a GBIP enet device, use (for example) "gpib1,15".
	 * @return the driver for the recognized function generator.
	 * @throws Exception if the device can't be reached, identified or isn't supported.
	 */
	public static FunctionGenerator connect(String address, String connectionName) throws Exception {
		// Probe link without locking, used only to read the identification.
		GenericVxi11Driver test = null;
		try {
			test = new GenericVxi11Driver(ControllerType.AglientE5810A, address);
			test.openDevice(connectionName, timeoutms);
		} catch (GpibEnetException e) {
			test.closeDevice();
			throw new Exception("Unable to connect to device at TCPIP::" + address + "::" + connectionName);
		}

		String manuf;
		String model;
		try {
			String ident = test.ident();
			String[] identstrs = ident.split(",");
			// Exactly four comma separated fields are required; manufacturer and model are
			// compared case-insensitively.
			if (identstrs.length == 4) {
				manuf = identstrs[0];
				model = identstrs[1];
			} else {
				throw new Exception("Invalid ident response: '" + ident + "'");
			}
		} catch (Exception e) {
			throw new Exception("Unable to identify device TCPIP::" + address + "::" + connectionName + ": " + e.getMessage());
		} finally {
			test.closeDevice();
		}

		FunctionGenerator device = null;
		// HP33120A is the only recognised family; anything else ends in the unsupported exception.
		for (String manufC : HP33120A.manufs) {
			for (String modelC : HP33120A.models) {
				if (manuf.equalsIgnoreCase(manufC) && model.equalsIgnoreCase(modelC)) {
					// The driver opens its own locked link; the probe link is not reused.
					device = new HP33120A(address, connectionName);
					return device;
				}
			}
		}

		throw new Exception("Unsupported function generator " + manuf + " " + model);
	}	

	public FunctionGenerator(String address, String deviceStr) throws GpibEnetException {
		super(ControllerType.AglientE5810A, address);
		// Opens the link with locking requested, unlike the probe in connect().
		openDevice(deviceStr, timeoutms, true);
	}

	public abstract void setSine(double acv, double freq) throws Exception;

	public abstract String getCalInfo() throws Exception;
	public abstract String getSelfCalPrompt();
}
