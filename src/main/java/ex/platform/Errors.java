/*
 * Turns the numeric return codes of cards and the platform into readable text. A static map,
 * filled once while the class initialises and only read afterwards, holds one text per named code.
 * toString looks a code up and falls back to a hexadecimal form for codes without a text.
 */
package ex.platform;

import java.util.HashMap;
import java.util.Map;

/**
 * The texts of the return codes that cards and the platform answer with.
 */
public class Errors {

	/**
	 * Most of these values have the top bit set, so as Java ints they are negative; they are
	 * compared and looked up only as exact int values.
	 */
	public static final int TIMEOUT = 0x80008004;
	public static final int UNSUPPORTED = 0xBAAD0001;
	public static final int INVALID_ARGUMENT = 0xBAAD0002;
	public static final int FILE_NOT_FOUND = 0xBAAD0010;
	public static final int FILE_NOT_OPEN = 0xBAAD0011;
	public static final int LOCKED = 0xBAAD0027;
	public static final int ALREADY_LOCKED = 0xBAAD0028;
	public static final int NOT_LOCKED = 0xBAAD0029;
	public static final int NO_SUCH_STATE = 0xBAAD0030;
	public static final int NO_MODULE = 0xBAADF00D;

	private static final Map<Integer, String> texts = new HashMap<Integer, String>();
	static {
		texts.put(TIMEOUT, "Timed out");
		texts.put(UNSUPPORTED, "Operation not supported by this module");
		texts.put(INVALID_ARGUMENT, "Invalid argument");
		texts.put(FILE_NOT_FOUND, "File not found");
		texts.put(FILE_NOT_OPEN, "No file open");
		texts.put(LOCKED, "Module is locked by another client");
		texts.put(ALREADY_LOCKED, "Module is already locked by this client");
		texts.put(NOT_LOCKED, "Module is not locked by this client");
		texts.put(NO_SUCH_STATE, "No saved state with that number");
		texts.put(NO_MODULE, "No module in slot");
	}

	/**
	 * The class only holds constants and a static lookup, so it is never instantiated.
	 */
	private Errors() {}

	/**
	 * The text of a return code; a code without one is shown in hexadecimal.
	 */
	public static String toString(int code) {
		String text = texts.get(code);
		// %08X prints the int's bits as unsigned hex padded to eight digits, so an unknown 0x12
		// shows as "Error 0x00000012" and an unknown 0xBAAD0003 as "Error 0xBAAD0003".
		return (text != null) ? text : String.format("Error 0x%08X", code);
	}
}
