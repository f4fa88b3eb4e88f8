/*
 * Identifies a calibrator reached over a VXI-11 link and returns the driver that matches it, and
 * declares the output operations every calibrator driver provides. connect opens a temporary
 * unlocked link, reads the identification reply and closes that link in every case. It then
 * matches manufacturer and model, ignoring case, against the F5700A lists first and the KH522
 * lists second, and the chosen driver's constructor opens its own locked link. setOutput turns a
 * meter function into calls on the abstract setters and returns the value a meter should then
 * read.
 */
package ex.util.vxi11Instruments;

import ex.spec.DmmConstants;

import jGpibEnet.GpibEnetException;
import jGpibEnet.controllers.ControllerType;

public abstract class Calibrator extends GenericVxi11Driver {
	/**
	 * I/O timeout in milliseconds, used both for the probe link in connect and for the locked link
	 * a driver opens in its constructor.
	 */
	static final int timeoutms = 15000;

	/**
	 * Attempt to connect to an instrument and return an instance of its controlling class, if it is recognized.
	 * @param address IP address.
	 * @param connectionName Attach point name. For a GBIP enet device, use (for example) "gpib1,15".
	 * @return the driver for the recognized calibrator.
	 * @throws Exception if the device can't be reached, identified or isn't supported.
	 */
	public static Calibrator connect(String address, String connectionName) throws Exception {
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
			if (ident.startsWith("*IDN")) {
				// A reply starting with "*IDN" is not a comma separated identification; treat it as a KH522.
				manuf = KH522.manufs[0];
				model = KH522.models[0];
			} else {
				// Only a reply with exactly four comma fields is accepted: "A,B,C,D" gives
				// manufacturer A and model B, while three or five fields are rejected.
				String[] identstrs = ident.split(",");
				if (identstrs.length == 4) {
					manuf = identstrs[0];
					model = identstrs[1];
				} else {
					throw new Exception("Invalid ident response: '" + ident + "'");
				}
			}
		} catch (Exception e) {
			// Both a failed ident call and a rejected reply end up here; the finally block closes
			// the probe link before any driver opens its own.
			throw new Exception("Unable to identify device TCPIP::" + address + "::" + connectionName + ": " + e.getMessage());
		} finally {
			test.closeDevice();
		}

		Calibrator device = null;
		// Any manufacturer in a list pairs with any model in the same list, and the first match
		// returns, so F5700A wins if both drivers list the same pair.
		for (String manufC : F5700A.manufs) {
			for (String modelC : F5700A.models) {
				if (manuf.equalsIgnoreCase(manufC) && model.equalsIgnoreCase(modelC)) {
					device = new F5700A(address, connectionName);
					return device;
				}
			}
		}

		for (String manufC : KH522.manufs) {
			for (String modelC : KH522.models) {
				if (manuf.equalsIgnoreCase(manufC) && model.equalsIgnoreCase(modelC)) {
					device = new KH522(address, connectionName);
					return device;
				}
			}
		}

		throw new Exception("Unsupported calibrator " + manuf + " " + model);
	}	

	/**
	 * The link is opened locked, so a subclass constructor can query the instrument straight away,
	 * as F5700A does for its identification.
	 */
	public Calibrator(String address, String deviceStr) throws GpibEnetException {
		super(ControllerType.AglientE5810A, address);
		openDevice(deviceStr, timeoutms, true);
	}

	/**
	 * Frequency and period are produced as an AC voltage; for freq 50 the frequency case returns
	 * 50 and the period case returns 0.02, and freq 0 there gives 1.0 / 0, which is Infinity for a
	 * double. Resistance returns whatever setR reports. Any function not listed leaves the switch
	 * and throws.
	 */
	public double setOutput(DmmConstants.VTEXDmmFunctionEnum function, double amplitude, double freq) throws Exception {
		switch (function) {
		case VTEXDmmFunctionACVolts:
			setACV(amplitude, freq);
			return amplitude;
		case VTEXDmmFunctionFreq:
			setACV(amplitude, freq);
			return freq;
		case VTEXDmmFunctionPeriod:
			setACV(amplitude, freq);
			return 1.0 / freq;
		case VTEXDmmFunctionDCVolts:
			setDCV(amplitude);
			return amplitude;
		case VTEXDmmFunctionACCurrent:
			setACI(amplitude, freq);
			return amplitude;
		case VTEXDmmFunctionDCCurrent:
			setDCI(amplitude);
			return amplitude;
		case VTEXDmmFunction2WireRes:
			return setR(amplitude);
		case VTEXDmmFunction4WireRes:
			return setR(amplitude);
		}

		throw new Exception("Invalid function for calibrator.setOutput: " + function.toString());
	}

	public abstract void setACV(double acv, double freq) throws Exception;
	public abstract void setDCV(double dcv) throws Exception;

	public abstract void setDCI(double dci) throws Exception;
	public abstract void setACI(double aci, double freq) throws Exception;

	/**
	 * Returns the resistance actually produced, which setOutput passes back to its caller.
	 */
	public abstract double setR(double resistance) throws Exception;
	public abstract void setRComp(boolean rComp) throws Exception;

	public abstract void setExtSense(boolean extSense) throws Exception;

	public abstract void setBoost(boolean boost) throws Exception;

	public abstract void standby() throws Exception;

	public abstract void requireBoost() throws Exception;

	public abstract String getCalInfo() throws Exception;
	public abstract String getSelfCalPrompt();
	public abstract void reset() throws Exception;
}
