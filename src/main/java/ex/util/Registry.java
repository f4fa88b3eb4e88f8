/*
 * Checks a registration serial and a trial period that are stored as string values under one
 * Windows registry key, reading and writing them by running the reg command-line tool.
 * isValidRegistrationKey demangles the serial into three numeric fields and checks how they
 * relate, while daysRemaining counts down a fixed number of days from a stored install date. Each
 * failure, including a missing value or a failed process, ends in false, null or 0 rather than an
 * exception.
 */
package ex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Registry {
	private static final int REGISTRATION_DAY_COUNT = 30;
			private static final String REGISTRY_PATH = "HKLM\\SOFTWARE\\VXITechnology\\EX7000SystemConfigurator\\"; //$NON-NLS-1$
			private static final String REGISTRY_QUERY_CMD = "reg query " + REGISTRY_PATH;        //$NON-NLS-1$
			private static final String REGISTRY_ADD_CMD = "reg add " + REGISTRY_PATH;            //$NON-NLS-1$
			private static final String REGSTR_TOKEN = "REG_SZ";                                  //$NON-NLS-1$
			private static final String SERIAL_KEY = "SerialNumber";                              //$NON-NLS-1$
			private static final String DATE_KEY = "InstallKey";                                  //$NON-NLS-1$

	public static String getSerialKey()
	{
		return SERIAL_KEY;
	}

	/**
	 * A missing value yields null, which makes demangleKey throw, so the check returns false.
	 */
	public static boolean isValidRegistrationKey() { return isValidRegistrationKey(getRegistryKey(SERIAL_KEY)); }

	public static boolean isValidRegistrationKey(String ekg) {
		String s, t;
		s = ekg;
		try {
			// A serial that is not 16 characters once dashes are removed demangles to an empty
			// string, so the substring calls throw and the key is rejected.
			t = demangleKey(s);
			String f1 = t.substring(0, 4);
			String f2 = t.substring(4, 8);
			String f3 = t.substring(8, 16);
			boolean b = true;
			b &= verifyFirstField(f1);
 			b &= verifySecondField(f2);
 			// The third field must equal the product of the first two, so fields 0012 and 0034
 			// require 00000408.
 			b &= verifyThirdAndFourthFields(f1, f2, f3);
 			if (!b) {
 				return false;
 			}
		} catch (Exception e) {
			return false;
		}
 		return true;
	}


	public static void setRegistryKey(String name, String value)
	{
		final String[] command = { "reg", "add", REGISTRY_PATH, //$NON-NLS-1$ //$NON-NLS-2$
			"/v", name, "/t", REGSTR_TOKEN, "/d", value, "/f" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try {
			// Output is drained on its own thread while waiting, so the child cannot block on a
			// full pipe; /f overwrites without prompting, and any failure is ignored.
			final Process process = Runtime.getRuntime().exec(command);
			final StreamReader output = new StreamReader(process.getInputStream());
			output.start();
			process.waitFor();
			output.join();
			output.getResult();
		} catch (Exception e) { }
	}

	private static String getRegistryKey(String name) 
	{
		final String[] command = { "reg", "query", REGISTRY_PATH, "/v", name }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			final Process process = Runtime.getRuntime().exec(command);
			final StreamReader output = new StreamReader(process.getInputStream());
			output.start();
			process.waitFor();
			output.join();
			String result = output.getResult();
			// The value is whatever follows the REG_SZ type token in the output, trimmed.
			int p = result.indexOf(REGSTR_TOKEN);
			if (p == -1)
				return null;
			return result.substring(p + REGSTR_TOKEN.length()).trim();
		} catch (Exception e) { }
		return null;
	}

	public static int daysRemaining()
	{
		final Date now = new Date();
		Date thenDate = null;
		try {
			thenDate = new SimpleDateFormat("MM/dd/yyyy").parse(getRegistryKey(DATE_KEY)); //$NON-NLS-1$
		} catch (Exception e) { return 0; }

		// Whole days elapsed since the stored date, truncated, are subtracted from 30: ten days
		// gives 20, and the result goes negative once more than 30 days have passed.
		return (REGISTRATION_DAY_COUNT - (int)((now.getTime() - thenDate.getTime()) / 86400000));
	}

	private static String demangleKey(String mk) {
		String d = mk.replaceAll("-", "");
		String t = "";
		int i, j;
		byte [] bytes = new byte[16];
		bytes[0] = 1; bytes[1] = 16;
		bytes[2] = 2; bytes[3] = 5; bytes[4] = 12; bytes[5] = 15;
		bytes[6] = 3; bytes[7] = 6; bytes[8] = 9; bytes[9] = 8; bytes[10] = 11; bytes[11] = 14;
		bytes[12] = 4; bytes[13] = 7; bytes[14] = 10; bytes[15] = 13;

		if (d.length() != 16){
			return t;
		}

		// Output position i takes the input character at the position j whose table entry is i +
		// 1.
		for (i = 0; i <= 15; i++) {
			for (j = 0; j <= 15; j++) {
				if (i == (bytes[j] - 1) & ( j < d.length()) ) {
					t += d.charAt(j );
				}

			}
		}
		return t;
	}

	/**
	 * Each field must parse as an int and be positive.
	 */
	private static boolean verifyFirstField(String f1) {
		if (true == isNumeric(f1)) {
			if (Integer.parseInt(f1) > 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean verifySecondField(String f2) {
		if (true == isNumeric(f2)) {
			if (Integer.parseInt(f2) > 0) {
				return true;
			}
		}
		return false;
	}
	private static boolean verifyThirdAndFourthFields(String f1, String f2, String f3) {
		if ( isNumeric(f1) & isNumeric(f2) & isNumeric(f3) ) {
			if ( Integer.parseInt(f3) == (Integer.parseInt(f1) * Integer.parseInt(f2)) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts anything Integer.parseInt accepts, including a leading sign.
	 */
	private static boolean isNumeric(String s){
		try {
			Integer.parseInt(s);
		}
		catch (NumberFormatException nfe){
			return false;
		}
		return true;
	}

	/**
	 * Copies a process stream byte by byte into a string buffer until the end of the stream;
	 * getResult is read after join.
	 */
	static class StreamReader extends Thread {
		private InputStream is;
		private StringWriter sw;

		StreamReader(InputStream is) {
			this.is = is;
			sw = new StringWriter();
		}

		@Override public void run() {
			try {
				int c;
				while ((c = is.read()) != -1)
					sw.write(c);
			} catch (IOException e) { }
		}

		String getResult() { return sw.toString(); }
	}


}
