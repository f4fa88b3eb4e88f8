/*
 * Holds static helpers for talking to devices through a Client: each device query sends one
 * request operation to a slot and reads fields of the matching response operation. Reset, lock,
 * getModuleVersion and getModuleModel go through EXP2Restful instead when Card_Use_RestAPI says so
 * for the client. The class also turns failures into readable messages and looks up constants by
 * string, int or double value. It is never instantiated, since its only constructor is private.
 */
package ex.platform;

import ex.Client;
import ex.Client.DoubleValue;
import ex.Client.IntValue;
import ex.Client.Operation;
import ex.Client.RetvalException;
import ex.spec.Common;
import ex.spec.Platform;
import ex.util.EXP2Restful;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutionException;

public class PlatformCore {

	public static final int PLATFORM_SLOT = 0;

	private PlatformCore() {}

	/**
	 * Unwraps the cause: a RetvalException gets its return-value text, and an
	 * IllegalArgumentException gets its toString with the class name. Any other unchecked cause is
	 * rethrown rather than converted, any other cause gives its message, and no cause at all falls
	 * back to the wrapper's own message.
	 */
	public static String getMessage(ExecutionException e) {
		Throwable cause = e.getCause();
		if (cause instanceof RetvalException) {
			return getMessage((RetvalException)cause);
		} else {
			if (cause != null) {
				if (cause instanceof IllegalArgumentException) {
					return cause.toString();
				} else if (cause instanceof RuntimeException) {
					throw (RuntimeException)cause;
				}
				return cause.getMessage();
			}
			return e.getMessage();
	    }
	}

	public static String getMessage(IOException e) {
		if (e instanceof RetvalException) {
			return getMessage((RetvalException)e);
		} else {
			return e.getMessage();
		}
	}

	/**
	 * An Integer return value is turned into text by Errors.toString, a String is used as it
	 * stands, and any other value, null included, falls back to the exception message.
	 */
	public static String getMessage(RetvalException e) {
		Object retval = e.getRetval();
		if (retval instanceof Integer) {
			return Errors.toString(((Integer)retval).intValue());
		} else if (retval instanceof String) {
			return (String)retval;
		} else {
			return e.getMessage();
		}
	}

	/**
	 * All valueOf overloads scan in order and return the first match, or null when nothing
	 * matches; this one compares toString output exactly, case included.
	 */
	public static <E> E valueOf(E[] values, String string) {
		for (E value : values) {
			if (value.toString().equals(string)) {
				return value;
			}
		}

		return null;
	}

	public static <E> E valueOf(Iterable<E> values, String string) {
		for (E value : values) {
			if (value.toString().equals(string)) {
				return value;
			}
		}

		return null;
	}

	public static <E extends IntValue> E valueOf(E[] values, int i) {
		for (E value : values) {
			if (value.intValue() == i) {
				return value;
			}
		}

		return null;
	}

	public static <E extends IntValue> E valueOf(Iterable<E> values, int i) {
		for (E value : values) {
			if (value.intValue() == i) {
				return value;
			}
		}

		return null;
	}

	/**
	 * Uses exact ==, so a NaN target never matches and 0.0 matches -0.0.
	 */
	public static <E extends DoubleValue> E valueOf(E[] values, double x) {
		for (E value : values) {
			if (value.doubleValue() == x) {
				return value;
			}
		}

		return null;
	}

	public static <E extends DoubleValue> E valueOf(Iterable<E> values, double x) {
		for (E value : values) {
			if (value.doubleValue() == x) {
				return value;
			}
		}

		return null;
	}

	public static <E extends DoubleValue> E valueOf(E[] values, double x, double epsilon) {
		for (E value : values) {
			if (roughlyEquals(value.doubleValue(), x, epsilon)) {
				return value;
			}
		}

		return null;
	}

	public static <E extends DoubleValue> E valueOf(Iterable<E> values, double x, double epsilon) {
		for (E value : values) {
			if (roughlyEquals(value.doubleValue(), x, epsilon)) {
				return value;
			}
		}

		return null;
	}

	/**
	 * The bound is inclusive: 1.0 against 1.05 with epsilon 0.1 differs by 0.05, within range, so
	 * it matches.
	 */
	private static boolean roughlyEquals(double x, double y, double epsilon) {
		return Math.abs(x - y) <= epsilon;
	}

	public static void reset(Client client, int slot, int index) throws IOException {
		// Only the REST path uses index to build the request; the other path addresses the slot
		// alone.
		if (EXP2Restful.Card_Use_RestAPI(client)) {
            Operation op = Client.opCreate(Common.Req.reset);
            EXP2Restful.send_rest_req(client, EXP2Restful.EXP_2_Rest(op, slot, index), op);
        } else {
            client.opSendRecv(slot,
                              new Operation[]{Client.opCreate(Common.Req.reset)},
                              new Operation[]{Client.opCreate(Common.Resp.reset)});
        }
	}

	public static class SelfTestResult {
		public int code;
		public String message;

		public SelfTestResult(int code, String message) {
			this.code = code;
			this.message = message;
		}
	}

	public static SelfTestResult selfTest(Client client, int slot) throws IOException {
		Operation op;
		client.opSendRecv(slot,
				new Operation[]{Client.opCreate(Common.Req.selfTest)},
                new Operation[]{op = Client.opCreate(Common.Resp.selfTest)});

		// Argument 1 must be an Integer code and argument 2 a String message, or the casts throw
		// ClassCastException.
		return new SelfTestResult((Integer)op.getArg(1), (String)op.getArg(2));
	}

	public static void lock(Client client, int slot) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)) {
			// This REST call is made without the client or the slot.
			EXP2Restful.lock();
		} else {
			client.opSendRecv(slot,
						new Operation[]{Client.opCreate(Common.Req.lock)},
						new Operation[]{Client.opCreate(Common.Resp.lock)});
		}
	}

	public static void unlock(Client client, int slot) throws IOException {
		client.opSendRecv(slot,
									   new Operation[]{Client.opCreate(Common.Req.unlock)},
									   new Operation[]{Client.opCreate(Common.Resp.unlock)});
	}

	public static String getDeviceName(Client client) throws IOException {
		Operation op;
		client.opSendRecv(PLATFORM_SLOT,
									   new Operation[]{Client.opCreate(Platform.Req.deviceName)},
									   new Operation[]{op = Client.opCreate(Platform.Resp.deviceName)});

		return (String)op.getArg(1);
	}

	public static String getFirmwareVersion(Client client, int slot) throws IOException {
		Operation op;
		client.opSendRecv(PLATFORM_SLOT,
									   new Operation[]{Client.opCreate(Platform.Req.firmwareVersion)},
									   new Operation[]{op = Client.opCreate(Platform.Resp.firmwareVersion)});

		return (String)op.getArg(1);
	}

	public static String getModuleVersion(Client client, int slot, int index) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)) {
	            Operation op = Client.opCreate(Common.Req.moduleVersion);
	            return EXP2Restful.send_rest_req(client, EXP2Restful.EXP_2_Rest(op, slot, index), op);
	        } else {
	            Operation op;
	            client.opSendRecv(slot,
	                              new Operation[]{Client.opCreate(Common.Req.moduleVersion)},
	                              new Operation[]{op = Client.opCreate(Common.Resp.moduleVersion)});

	            return (String)op.getArg(1);
	        }
	}

	public static String getModuleModel(Client client, int slot, int index) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)) {
			Operation op = Client.opCreate(Common.Req.moduleInfo);
            return EXP2Restful.send_rest_req(client, EXP2Restful.EXP_2_Rest(op, slot, index), op);
		} else {
			Operation op;
			client.opSendRecv(slot,
										 new Operation[]{Client.opCreate(Common.Req.moduleInfo)},
										 new Operation[]{op = Client.opCreate(Common.Resp.moduleInfo)});

			// Model and serial come from the same moduleInfo response, at arguments 2 and 1;
			// anything other than a String there yields null.
			Object arg = op.getArg(2);
			return (arg instanceof String) ? (String)arg : null;
		}
	}

	public static String getModuleSerial(Client client, int slot) throws IOException {
		Operation op;
		client.opSendRecv(slot,
									   new Operation[]{Client.opCreate(Common.Req.moduleInfo)},
									   new Operation[]{op = Client.opCreate(Common.Resp.moduleInfo)});

		Object arg = op.getArg(1);
		return (arg instanceof String) ? (String)arg : null;
	}

	public static String getSerialNumber(Client client) throws IOException {
		Operation op;
		client.opSendRecv(PLATFORM_SLOT,
									   new Operation[]{Client.opCreate(Platform.Req.serialNumber)},
									   new Operation[]{op = Client.opCreate(Platform.Resp.serialNumber)});

		return (String)op.getArg(1);
	}

	
	public static Date uptime(Client client) throws IOException {
		Operation op;
		client.opSendRecv(PLATFORM_SLOT,
									   new Operation[]{Client.opCreate(Platform.Req.uptime)},
									   new Operation[]{op = Client.opCreate(Platform.Resp.uptime)});

		// Treats argument 1 as seconds and argument 2 as nanoseconds to get milliseconds: 90 and
		// 500000000 yield 90000 + 500 = 90500, a Date 90.5 seconds after the epoch.
		return new Date((((Number)op.getArg(1)).longValue()*1000L) + (((Number)op.getArg(2)).longValue() / 1000000L));
	}

}
