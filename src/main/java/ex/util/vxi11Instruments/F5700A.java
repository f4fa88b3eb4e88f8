/*
 * Drives a calibrator from the F5700A model list over the link its base class opens. Each voltage,
 * current and resistance setter follows the same order: fail on selected pending fault codes,
 * write one output command ending in OPER or STBY, poll until the operation completes and the
 * instrument settles, then fail on any new fault. Any failure is rethrown with the requested
 * values in its message. DC voltage and current reuse the AC paths with 0 Hz, and resistance is
 * rounded down to a supported value and read back. The constructor reads the identification again
 * to fill manufacturer, model, serial and version.
 */
package ex.util.vxi11Instruments;

import java.util.Locale;

public class F5700A extends Calibrator {
	/**
	 * Matched, ignoring case, by Calibrator.connect; any listed manufacturer pairs with any listed
	 * model.
	 */
	public static final String[] manufs = new String[] {"FLUKE"};
	public static final String[] models = new String[] {"5700A", "5720A"};

	/**
	 * Extra polls allowed in each stage of waitForOpComplete: with 3, a stage fails after its
	 * fourth unsuccessful query.
	 */
	private static final int opCompleteRetries = 3;
	/**
	 * Option entry hasBoost looks for, compared ignoring case after quotes and spaces are removed.
	 */
	private static final String boostStr = "5725 Attached";

	public F5700A(String address, String deviceStr) throws Exception {
		super(address, deviceStr);

		// The trimmed reply must have exactly four comma fields, or construction fails even though
		// the link is already open.
		String[] infos = ident().trim().split(",");
		if (infos.length == 4) {
			manufacturer = infos[0];
			model = infos[1];
			serial = infos[2];
			version = infos[3];
		} else {
			throw new Exception(String.format(Locale.US, "Unable to identify instrument at TCP::%s::%s", address, deviceStr));
		}
	}

	public boolean hasBoost() throws Exception {
		// Asks for up to 512 bytes instead of query's default of 80, since a read ends once the
		// requested count is reached.
		String optResponse = query("*OPT?\n", 512);

		// Each field is trimmed, loses one leading and one trailing double quote, and is trimmed
		// again, so ` "5725 Attached"` matches boostStr.
		String[] options = optResponse.split(",");
		for (String optionLine : options) {
			optionLine = optionLine.trim();
			if (optionLine.startsWith("\"")) {
				optionLine = optionLine.substring(1);
			}
			if (optionLine.endsWith("\"")) {
				optionLine = optionLine.substring(0, optionLine.length() - 1);
			}
			optionLine = optionLine.trim();
			if (optionLine.equalsIgnoreCase(boostStr)) {
				return true;
			}
		}

		return false;
	}

	public void requireBoost() throws Exception {
		if (!hasBoost()) {
			throw new Exception("Fluke calibrator: A boost amplifier must be connected.");
		}
	}

	private int getFault() throws Exception {
		String faultStr = query("FAULT?\n");
		// A reply that is not a plain integer makes Integer.valueOf throw NumberFormatException,
		// which the caller sees as a failure.
		return Integer.valueOf(faultStr.trim());
	}

	/**
	 * Reads only one fault; any nonzero code fails with the instrument's own explanation.
	 */
	public void assertNoFault() throws Exception {
		int faultCode = getFault();
		if (faultCode != 0) {
			String faultDesc = query("EXPLAIN? " + faultCode + "\n");
			throw new Exception("Fluke calibrator fault " + faultCode + ": " + faultDesc);
		}
	}

	/**
	 * Faults can be stacked, so codes are read until 0 arrives. Only codes in requiredResets
	 * throw, and others are read and dropped: with {1300, 1301, 1302} and a queue of 1234 then
	 * 1301, the first read is dropped and the second throws.
	 */
	public void assertNoFault(int[] requiredResets) throws Exception {
		int faultCode = 0;

		do {
			boolean throwException = false;

			faultCode = getFault();
			for (int possibleFault : requiredResets) {
				if (faultCode == possibleFault) {
					throwException = true;
				}
			}

			if (throwException) {
				String faultDesc = query(String.format(Locale.US, "EXPLAIN? %d\n", faultCode));
				throw new Exception(String.format(Locale.US, "Fluke calibrator fault %d: %s", faultCode, faultDesc));
			}
		} while(faultCode != 0);	// Multiple faults may be stacked up. Keep going until 0 code received.
	}

	@Override
	public void setACV(double acv, double freq) throws Exception {
		try {
			// Rejects amplitude times frequency above 15e6; for example 10 V at 2e6 Hz gives 2e7
			// and fails, while DC (freq 0) always passes this check.
			if (acv * freq > 15e6) throw new Exception(String.format(Locale.US, "acv (%f) * freq (%f) is too high", acv, freq));

			assertNoFault(new int[] {1300, 1301, 1302});

			// A negative frequency turns the output off; freq 0, as sent by setDCV, goes through
			// the OUT command as 0 Hz.
			if (freq < 0.0) {
				write("STBY; OUT 0V;\n");
			} else {
				write(String.format(Locale.US, "OUT %9.6f V, %9.1f Hz; OPER;\n", acv, freq));
			}

			waitForOpComplete();

			assertNoFault();
		} catch (Exception e) {
			// e.toString() keeps the exception class in the message, unlike setACI and setR, which
			// use getMessage.
			throw new Exception(String.format(Locale.US, "Error setting 5700A voltage (%fV, %fHz): %s", acv, freq, e.toString()));
		}
	}

	@Override
	public void setDCV(double dcv) throws Exception {
		setACV(dcv, 0.0);
	}

	@Override
	public void setDCI(double dci) throws Exception {
		setACI(dci, 0.0);
	}

	/**
	 * Two polling stages run back to back: first *OPC? until it returns 1, then ISR? until bit
	 * 0x1000 is set. There is no delay, so the time between polls is one query round trip, bounded
	 * by the link's I/O timeout.
	 */
	private void waitForOpComplete() throws Exception {
		{
			int retries = 0;
			while (1 != Integer.valueOf(query("*OPC?\n").trim())) {
				if (++retries > F5700A.opCompleteRetries) {
					throw new Exception(String.format(Locale.US, "Fluke calibrator: Waited %d times for operation to complete.", F5700A.opCompleteRetries));
				}
			}
		}

		{
			int retries = 0;
			while ((Integer.valueOf(query("ISR?\n").trim()) & 0x1000) == 0) {
				if (++retries > F5700A.opCompleteRetries) {
					throw new Exception(String.format(Locale.US, "Fluke calibrator: Waited %d times for instrument to settle.", F5700A.opCompleteRetries));
				}
			}
		}
	}

	@Override
	public void setACI(double aci, double freq) throws Exception {
		try {
			// CUR_POST AUX is sent before every current setting, including the output-off path.
			write("CUR_POST AUX;\n");
			if (freq < 0.0) {
				// A negative frequency means output off: zero amps and standby.
				write("OUT 0A; STBY;\n");
				waitForOpComplete();
				return;
			}
			// Frequencies above 1000 Hz are refused; 0 Hz, used by setDCI, is allowed.
			if (freq > 1000.0) throw new Exception("freq (" + freq + ") is too high");

			assertNoFault(new int[] {1300, 1301, 1302, 1819});

			// Zero amps puts the output in standby rather than operating at 0 A.
			if (aci == 0.0) {
				write("OUT 0A; STBY;\n");
			} else {
				write(String.format(Locale.US, "OUT %9.6fA, %9.1fHz; OPER;\n", aci, freq));
			}

			waitForOpComplete();

			assertNoFault();
		} catch (Exception e) {
			throw new Exception(String.format(Locale.US, "Error setting 5700A current to %f A @ %f Hz: %s", aci, freq, e.getMessage()));
		}
	}

	// Largest supported resistance that does not exceed the desired value.
	private double snapResistance(double desired) {
		// Example: 150 gives 100.0, 1.95e6 gives 1.9e6, anything below 1.0 gives 0.0, and anything
		// above 1e8 gives 1e8.
		final double[] supportedResistances = new double[] {0.0, 1.0, 1.9, 10.0, 19.0, 100.0, 190.0, 1000.0, 1900.0, 10000.0, 19000.0, 100000.0, 190000.0, 1000000.0, 1900000.0, 10000000.0, 19000000.0, 100000000.0};
		double closest = 0.0;

		for (double test : supportedResistances) {
			if (test <= desired && test > closest) {
				closest = test;
			}
		}

		return closest;
	}

	@Override
	public double setR(double setpoint) throws Exception {
		try {
			// A negative setpoint puts the output in standby, and 1e12 is returned as the reported
			// resistance. Using query with *OPC? waits for the reply before returning.
			if (setpoint < 0.0) {
				query("STBY; *OPC?\n");
				return 1.0e12;
			} else {
				assertNoFault(new int[] {1300, 1301, 1302, 1819});

				// %.6e renders 100.0 as "1.000000e+02".
				write(String.format(Locale.US, "OUT %.6e OHM; OPER;\n", snapResistance(setpoint)));

				waitForOpComplete();

				assertNoFault();

				// The first comma field of OUT? is parsed as the resistance produced and becomes
				// the return value.
				String readback = query("OUT?\n");
				return Double.valueOf(readback.split(",")[0]);
			}
		} catch (Exception e) {
			throw new Exception(String.format(Locale.US, "Error setting 5700A resistance to %f: %s", setpoint, e.getMessage()));
		}
	}

	/**
	 * Sends, for example, "RCOMP ON;" for setRComp(true), then waits through both stages of
	 * waitForOpComplete.
	 */
	private void setBool(String cmdname, boolean pos) throws Exception {
		String cmd = String.format(Locale.US, "%s %s;\n", cmdname, pos ? "ON" : "OFF");
		write(cmd);
		waitForOpComplete();
	}

	@Override
	public void setRComp(boolean on) throws Exception {
		setBool("RCOMP", on);
	}

	@Override
	public void setExtSense(boolean on) throws Exception {
		setBool("EXTSENSE", on);
	}

	@Override
	public void setBoost(boolean on) throws Exception {
		setBool("BOOST", on);
	}

	@Override
	public void standby() throws Exception {
		write("STBY;\n");
		waitForOpComplete();
	}

	@Override
	public String getCalInfo() throws Exception {
		// Six queries are sent in turn, each reply trimmed before it is formatted into the
		// returned line.
		String calday = query("CAL_DATE? CAL\n").trim();
		String zeroday = query("CAL_DATE? ZERO\n").trim();
		String boostday = query("CAL_DATE? B5725\n").trim();
		String flatnessday = query("CAL_DATE? WBFLAT\n").trim();
		String gainday = query("CAL_DATE? WBGAIN\n").trim();
		String calintervaldays = query("CAL_INTV?\n").trim();

		String dialogStr = "The Fluke Calibrator returned the following calibration information.\n" + "Correct it if necessary and click OK.";
		dialogStr = String.format(Locale.US, "CAL date: %s, ZERO date: %s, B5725 date: %s, WBFLAT date: %s, WBGAIN date: %s, interval: %s days", calday, zeroday, boostday, flatnessday, gainday, calintervaldays);

		if (dialogStr == null) throw new Exception("Aborted");

		return dialogStr;
	}

	@Override
	public String getSelfCalPrompt() {
		return "Please ensure that zero cal has been run.";
	}

	@Override
	public void reset() throws Exception {
		// Waits for completion and settling like the output setters, so the next command starts
		// from the reset state.
		write("*RST;\n");
		waitForOpComplete();
	}
}
