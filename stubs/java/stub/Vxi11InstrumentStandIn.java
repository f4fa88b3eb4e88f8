package stub;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;
import org.acplt.oncrpc.XdrVoid;
import org.acplt.oncrpc.server.OncRpcCallInformation;
import org.acplt.oncrpc.server.OncRpcDispatchable;
import org.acplt.oncrpc.server.OncRpcServerTransportRegistrationInfo;
import org.acplt.oncrpc.server.OncRpcTcpServerTransport;

/**
 * Stand-in for VXI-11 instruments behind a LAN to GPIB gateway: not a real gateway nor real
 * instruments. A plain ONC RPC server (remotetea's server classes, not registered with any
 * portmapper) serving the VXI-11 core channel, program 0x0607AF version 1, over TCP on 127.0.0.1
 * and the port given. It answers create_link, device_write, device_read, device_readstb and
 * destroy_link for three instruments on interface gpib0:
 * <ul>
 * <li>gpib0,4: a calibrator answering as a 5720A (output, standby/operate, faults, cal dates);</li>
 * <li>gpib0,10: a function generator answering as a 33120A (APPLY settings, error queue);</li>
 * <li>gpib0,22: a DMM answering as an HP3458A (function, range, NPLC, readings).</li>
 * </ul>
 * Each keeps its settings and answers the commands the ex.util.vxi11Instruments drivers send. The
 * DMM's input is wired to the calibrator's output: its reading is what the calibrator sources, in
 * the quantity of the DMM's function, or the overload value 1E+38 past 1.2 times its range.
 * Plain on purpose: locks are granted but not enforced, there is no abort channel, a read with
 * nothing to send ends at once with the I/O timeout error (15), an unknown device name fails
 * create_link with "device not accessible" (3), an unknown link gives "invalid link identifier"
 * (4). A message is taken when a write carries END; a new message drops an unread reply.
 * <p>
 * Run: java -cp CLASSES:REMOTETEA_JAR stub.Vxi11InstrumentStandIn PORT, and let the drivers use it
 * with -DjGpibEnet.coreChanPort=PORT.
 */
public class Vxi11InstrumentStandIn implements OncRpcDispatchable {
	public static final int PROGRAM = 0x0607AF;
	public static final int VERSION = 1;
	static final int MAX_RECV_SIZE = 1024;

	/* VXI-11 error codes */
	static final int NO_ERROR = 0;
	static final int NOT_ACCESSIBLE = 3;
	static final int INVALID_LINK = 4;
	static final int IO_TIMEOUT = 15;

	/* device_read reasons and operation flags */
	static final int REASON_REQCNT = 1;
	static final int REASON_CHR = 2;
	static final int REASON_END = 4;
	static final int FLAG_END = 8;
	static final int FLAG_TERMCHRSET = 128;

	private int port;
	private OncRpcTcpServerTransport transport;
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final Map<Integer, Device> links = new HashMap<Integer, Device>();
	private int nextLinkId = 1;
	private final Calibrator calibrator = new Calibrator();

	public Vxi11InstrumentStandIn(int port) {
		this.port = port;
		devices.put("gpib0,4", calibrator);
		devices.put("gpib0,10", new FunctionGenerator());
		devices.put("gpib0,22", new Dmm());
	}

	/** Starts listening; returns the port (the one chosen when 0 was given). */
	public synchronized int start() throws OncRpcException, IOException {
		// Connections just closed by stop() may hold the port for a moment: try again for up to 2 s.
		for (int tries = 0; transport == null; tries++) {
			try {
				transport = new OncRpcTcpServerTransport(this, InetAddress.getLoopbackAddress(), port,
						new OncRpcServerTransportRegistrationInfo[] {new OncRpcServerTransportRegistrationInfo(PROGRAM, VERSION)}, 8192);
			} catch (BindException e) {
				if (tries >= 100) {
					throw e;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		transport.listen();
		port = transport.getPort();
		return port;
	}

	/** Stops listening and drops the open connections; the instruments keep their settings. */
	public synchronized void stop() {
		if (transport != null) {
			transport.close();
			transport = null;
		}
	}

	/** The number of links made and not yet destroyed. */
	public synchronized int openLinks() {
		return links.size();
	}

	@Override
	public void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version, int procedure) throws OncRpcException, IOException {
		if (program != PROGRAM) {
			call.failProgramUnavailable();
			return;
		}
		if (version != VERSION) {
			call.failProgramMismatch(VERSION, VERSION);
			return;
		}
		Fields args;
		Fields reply;
		switch (procedure) {
		case 0:
			call.retrieveCall(XdrVoid.XDR_VOID);
			call.reply(XdrVoid.XDR_VOID);
			return;
		case 10: // create_link: clientId, lockDevice, lock_timeout, device
			args = new Fields("ibis");
			call.retrieveCall(args);
			reply = createLink((String) args.v[3]);
			break;
		case 11: // device_write: lid, io_timeout, lock_timeout, flags, data
			args = new Fields("iiiio");
			call.retrieveCall(args);
			// The io_timeout, lock_timeout and every flag but END are ignored here, where a VXI-11
			// server waits on them.
			reply = write(args.i(0), args.i(3), (byte[]) args.v[4]);
			break;
		case 12: // device_read: lid, requestSize, io_timeout, lock_timeout, flags, termChar
			args = new Fields("iiiiii");
			call.retrieveCall(args);
			// Only flags and termChar are passed on; io_timeout and lock_timeout are not used.
			reply = read(args.i(0), args.i(1), args.i(4), args.i(5));
			break;
		case 13: // device_readstb: lid, flags, lock_timeout, io_timeout
			args = new Fields("iiii");
			call.retrieveCall(args);
			reply = readStb(args.i(0));
			break;
		case 23: // destroy_link: lid
			args = new Fields("i");
			call.retrieveCall(args);
			reply = destroyLink(args.i(0));
			break;
		default:
			call.failProcedureUnavailable();
			return;
		}
		call.reply(reply);
	}

	private synchronized Fields createLink(String device) {
		Device d = devices.get(device.replace(" ", "").toLowerCase(Locale.US));
		if (d == null) {
			return new Fields("iiii", NOT_ACCESSIBLE, 0, 0, 0);
		}
		int lid = nextLinkId++;
		links.put(lid, d);
		// The abort port is given as 0 because no abort channel is served, where a VXI-11 server
		// gives the port of its abort channel here.
		return new Fields("iiii", NO_ERROR, lid, 0, MAX_RECV_SIZE);
	}

	private synchronized Fields write(int lid, int flags, byte[] data) {
		Device d = links.get(lid);
		if (d == null) {
			return new Fields("ii", INVALID_LINK, 0);
		}
		d.receive(new String(data, StandardCharsets.ISO_8859_1), (flags & FLAG_END) != 0);
		return new Fields("ii", NO_ERROR, data.length);
	}

	private synchronized Fields read(int lid, int requestSize, int flags, int termChar) {
		Device d = links.get(lid);
		if (d == null) {
			return new Fields("iio", INVALID_LINK, 0, new byte[0]);
		}
		if (d.output.length() == 0) {
			return new Fields("iio", IO_TIMEOUT, 0, new byte[0]);
		}
		int n = Math.min(requestSize, d.output.length());
		int reason = 0;
		if ((flags & FLAG_TERMCHRSET) != 0) {
			int t = d.output.indexOf(String.valueOf((char) (termChar & 0xFF)));
			if ((t >= 0) && (t < n)) {
				n = t + 1;
				reason = REASON_CHR;
			}
		}
		if (n == d.output.length()) {
			reason |= REASON_END;
		} else if (reason == 0) {
			reason = REASON_REQCNT;
		}
		byte[] data = d.output.substring(0, n).getBytes(StandardCharsets.ISO_8859_1);
		d.output.delete(0, n);
		return new Fields("iio", NO_ERROR, reason, data);
	}

	private synchronized Fields readStb(int lid) {
		Device d = links.get(lid);
		if (d == null) {
			return new Fields("ii", INVALID_LINK, 0);
		}
		// MAV (message available) is bit 4
		return new Fields("ii", NO_ERROR, (d.output.length() > 0) ? 0x10 : 0);
	}

	private synchronized Fields destroyLink(int lid) {
		return new Fields("i", (links.remove(lid) == null) ? INVALID_LINK : NO_ERROR);
	}

	/**
	 * XDR fields in order after a spec: i int, b bool, s string, o variable length opaque.
	 */
	static class Fields implements XdrAble {
		private final String spec;
		final Object[] v;

		Fields(String spec, Object... values) {
			this.spec = spec;
			this.v = (values.length == spec.length()) ? values : new Object[spec.length()];
		}

		int i(int n) {
			return (Integer) v[n];
		}

		@Override
		public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
			for (int n = 0; n < spec.length(); n++) {
				switch (spec.charAt(n)) {
				case 'i':
					xdr.xdrEncodeInt((Integer) v[n]);
					break;
				case 'b':
					xdr.xdrEncodeBoolean((Boolean) v[n]);
					break;
				case 's':
					xdr.xdrEncodeDynamicOpaque(((String) v[n]).getBytes(StandardCharsets.ISO_8859_1));
					break;
				default:
					xdr.xdrEncodeDynamicOpaque((byte[]) v[n]);
				}
			}
		}

		@Override
		public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
			for (int n = 0; n < spec.length(); n++) {
				switch (spec.charAt(n)) {
				case 'i':
					v[n] = xdr.xdrDecodeInt();
					break;
				case 'b':
					v[n] = xdr.xdrDecodeBoolean();
					break;
				case 's':
					v[n] = new String(xdr.xdrDecodeDynamicOpaque(), StandardCharsets.ISO_8859_1);
					break;
				default:
					v[n] = xdr.xdrDecodeDynamicOpaque();
				}
			}
		}
	}

	/**
	 * An instrument on the bus: takes messages of commands separated by ';' or new lines, each a
	 * header and an argument, and queues the replies, joined by ';' and ended by a new line.
	 */
	abstract static class Device {
		private final StringBuilder input = new StringBuilder();
		final StringBuilder output = new StringBuilder();

		void receive(String data, boolean end) {
			input.append(data);
			if (!end) {
				return;
			}
			String message = input.toString();
			input.setLength(0);
			output.setLength(0);
			List<String> replies = new ArrayList<String>();
			for (String command : message.split("[;\n]")) {
				command = command.trim();
				if (command.isEmpty()) {
					continue;
				}
				int space = command.indexOf(' ');
				String header = ((space < 0) ? command : command.substring(0, space)).toUpperCase(Locale.US);
				String reply = command(header, (space < 0) ? "" : command.substring(space + 1).trim());
				if (reply != null) {
					replies.add(reply);
				}
			}
			if (!replies.isEmpty()) {
				output.append(String.join(";", replies)).append('\n');
			}
		}

		/** Carries out one command; returns its reply, or null for none. */
		abstract String command(String header, String arg);
	}

	/** Calibrator answering as a 5720A; a command it cannot carry out queues a fault. */
	static class Calibrator extends Device {
		static final int FAULT_UNKNOWN_COMMAND = 901;
		static final int FAULT_OUT_OF_RANGE = 902;
		private static final Pattern QUANTITY = Pattern.compile("([-+]?[0-9.]+(?:[eE][-+]?[0-9]+)?)\\s*([A-Za-z]*)");
		private static final double[] RESISTANCES = {0.0, 1.0, 1.9, 10.0, 19.0, 100.0, 190.0, 1e3, 1.9e3, 1e4, 1.9e4, 1e5, 1.9e5, 1e6, 1.9e6, 1e7, 1.9e7, 1e8};

		boolean operate;
		String unit;
		double value;
		double freq;
		private boolean auxCurrent;
		private boolean rcomp;
		private boolean extSense;
		private boolean boost;
		private final Deque<Integer> faults = new ArrayDeque<Integer>();

		Calibrator() {
			reset();
		}

		private void reset() {
			operate = false;
			unit = "V";
			value = 0.0;
			freq = 0.0;
			auxCurrent = false;
			rcomp = false;
			extSense = false;
			boost = false;
		}

		@Override
		String command(String header, String arg) {
			switch (header) {
			case "*IDN?":
				return "FLUKE,5720A,9350021,1.9+1.2+1.0";
			case "*OPT?":
				return "\"5725 Attached\"";
			case "*RST":
				reset();
				return null;
			case "*OPC?":
				return "1";
			case "ISR?":
				// bit 12: output settled, which here is at once
				return String.valueOf(0x1000);
			case "FAULT?":
				return faults.isEmpty() ? "0" : String.valueOf(faults.poll());
			case "EXPLAIN?":
				return arg.equals(String.valueOf(FAULT_OUT_OF_RANGE)) ? "\"Output out of range\""
						: arg.equals(String.valueOf(FAULT_UNKNOWN_COMMAND)) ? "\"Unknown command\"" : "\"No fault\"";
			case "OUT":
				out(arg);
				return null;
			case "OUT?":
				return String.format(Locale.US, "%.6E,%s,%.6E", value, unit, freq);
			case "OPER":
				operate = true;
				return null;
			case "STBY":
				operate = false;
				return null;
			case "CUR_POST":
				auxCurrent = arg.equalsIgnoreCase("AUX");
				return null;
			case "RCOMP":
				rcomp = arg.equalsIgnoreCase("ON");
				return null;
			case "EXTSENSE":
				extSense = arg.equalsIgnoreCase("ON");
				return null;
			case "BOOST":
				boost = arg.equalsIgnoreCase("ON");
				return null;
			case "CAL_DATE?":
				return arg.equalsIgnoreCase("ZERO") ? "2024-06-03" : "2024-05-20";
			case "CAL_INTV?":
				return "90";
			default:
				faults.add(FAULT_UNKNOWN_COMMAND);
				return null;
			}
		}

		/** OUT amplitude unit [, frequency Hz]: V, A or OHM; a value out of range leaves the output. */
		private void out(String arg) {
			String newUnit = null;
			double newValue = 0.0;
			double newFreq = 0.0;
			for (String part : arg.split(",")) {
				Matcher m = QUANTITY.matcher(part.trim());
				if (!m.matches()) {
					faults.add(FAULT_UNKNOWN_COMMAND);
					return;
				}
				String u = m.group(2).toUpperCase(Locale.US);
				if (u.equals("HZ")) {
					newFreq = Double.parseDouble(m.group(1));
				} else {
					newUnit = u;
					newValue = Double.parseDouble(m.group(1));
				}
			}
			boolean ok;
			if ("V".equals(newUnit)) {
				ok = (Math.abs(newValue) <= 1100.0) && (newFreq <= 1.2e6);
			} else if ("A".equals(newUnit)) {
				ok = (Math.abs(newValue) <= (boost ? 11.0 : 2.2)) && (newFreq <= 1e4);
			} else if ("OHM".equals(newUnit)) {
				ok = false;
				for (double r : RESISTANCES) {
					ok |= (newFreq == 0.0) && (Math.abs(newValue - r) <= r * 1e-9);
				}
			} else {
				ok = false;
			}
			if (!ok || (newFreq < 0.0)) {
				faults.add(FAULT_OUT_OF_RANGE);
				return;
			}
			unit = newUnit;
			value = newValue;
			freq = newFreq;
		}
	}

	/** Function generator answering as a 33120A; a bad command queues an error for SYST:ERR?. */
	static class FunctionGenerator extends Device {
		private String shape;
		private double freq;
		private double amplitude;
		private double offset;
		private final Deque<String> errors = new ArrayDeque<String>();

		FunctionGenerator() {
			reset();
		}

		private void reset() {
			shape = "SIN";
			freq = 1000.0;
			amplitude = 0.1;
			offset = 0.0;
		}

		@Override
		String command(String header, String arg) {
			switch (header) {
			case "*IDN?":
				return "HEWLETT-PACKARD,33120A,0,7.0-5.0-1.0";
			case "*RST":
				reset();
				return null;
			case "*OPC?":
				return "1";
			case "APPL:SIN":
			case "APPLY:SIN":
				apply(arg);
				return null;
			case "APPL?":
			case "APPLY?":
				return String.format(Locale.US, "\"%s %+.12E,%+.12E,%+.12E\"", shape, freq, amplitude, offset);
			case "CAL:STR?":
			case "CAL:STRING?":
				return "\"Cal 2024-04-11\"";
			case "SYST:ERR?":
			case "SYSTEM:ERROR?":
				return errors.isEmpty() ? "+0,\"No error\"" : errors.poll();
			default:
				errors.add("-113,\"Undefined header\"");
				return null;
			}
		}

		/** APPLY:SIN frequency, amplitude (Vpp), offset; a value out of range leaves the output. */
		private void apply(String arg) {
			String[] parts = arg.split(",");
			double f = freq;
			double a = amplitude;
			double o = offset;
			try {
				f = (parts.length > 0) && !parts[0].trim().isEmpty() ? Double.parseDouble(parts[0].trim()) : f;
				a = (parts.length > 1) ? Double.parseDouble(parts[1].trim()) : a;
				o = (parts.length > 2) ? Double.parseDouble(parts[2].trim()) : o;
			} catch (NumberFormatException e) {
				errors.add("-138,\"Suffix not allowed\"");
				return;
			}
			if ((f <= 0.0) || (f > 15e6) || (a < 0.05) || (a > 10.0) || (Math.abs(o) + a / 2.0 > 5.0)) {
				errors.add("-222,\"Data out of range\"");
				return;
			}
			shape = "SIN";
			freq = f;
			amplitude = a;
			offset = o;
		}
	}

	/** DMM answering as an HP3458A, measuring the calibrator's output. */
	class Dmm extends Device {
		static final double OVERLOAD = 1.0e38;
		private String function;
		private double range;
		private int nplc;
		private int nreadings;
		private String acvMode;
		private boolean levelFilter;
		private boolean autoZero;

		Dmm() {
			reset();
		}

		private void reset() {
			function = "DCV";
			range = 0.0; // autorange
			nplc = 10;
			nreadings = 1;
			acvMode = "ANA";
			levelFilter = false;
			autoZero = true;
		}

		@Override
		String command(String header, String arg) {
			switch (header) {
			case "ID?":
				return "HP3458A";
			case "REV?":
				return "9,2";
			case "RESET":
				reset();
				return null;
			case "INBUF":
			case "END":
				return null;
			case "AZERO":
				autoZero = !arg.equalsIgnoreCase("OFF");
				return null;
			case "LFILTER":
				levelFilter = arg.equalsIgnoreCase("ON");
				return null;
			case "NPLC":
				nplc = Integer.parseInt(arg);
				return null;
			case "NRDGS":
				nreadings = Integer.parseInt(arg.split(",")[0].trim());
				return null;
			case "SETACV":
				acvMode = arg.toUpperCase(Locale.US);
				return null;
			case "ACV":
			case "DCV":
			case "ACI":
			case "DCI":
			case "OHM":
			case "OHMF":
			case "FREQ":
			case "PER":
				function = header;
				setRange(arg);
				return null;
			case "RANGE":
				setRange(arg);
				return null;
			case "TRIG":
				// One reading per TRIG whatever NRDGS set, where a 3458A takes the NRDGS count of
				// readings for each trigger.
				return String.format(Locale.US, "%.8E", reading());
			case "CALSTR?":
				return "\"CAL 2024-03-14 LAB 2\"";
			default:
				// not understood: a 3458A gives no reply
				return null;
			}
		}

		private void setRange(String arg) {
			range = (arg.isEmpty() || arg.equalsIgnoreCase("AUTO")) ? 0.0 : Math.abs(Double.parseDouble(arg));
		}

		/** What the input, the calibrator's output, reads in the DMM's function and range. */
		private double reading() {
			Calibrator c = calibrator;
			boolean dc = c.operate && (c.freq == 0.0);
			boolean ac = c.operate && (c.freq > 0.0);
			double r;
			switch (function) {
			case "DCV":
				r = (dc && c.unit.equals("V")) ? c.value : 0.0;
				break;
			case "ACV":
				r = (ac && c.unit.equals("V")) ? Math.abs(c.value) : 0.0;
				break;
			case "DCI":
				r = (dc && c.unit.equals("A")) ? c.value : 0.0;
				break;
			case "ACI":
				r = (ac && c.unit.equals("A")) ? Math.abs(c.value) : 0.0;
				break;
			case "FREQ":
				r = ac ? c.freq : 0.0;
				break;
			case "PER":
				r = ac ? 1.0 / c.freq : 0.0;
				break;
			default: // OHM, OHMF: an open input is over range
				r = (c.operate && c.unit.equals("OHM")) ? c.value : OVERLOAD;
			}
			if ((range > 0.0) && (Math.abs(r) > 1.2 * range)) {
				r = OVERLOAD;
			}
			return r;
		}
	}

	public static void main(String[] args) throws Exception {
		Vxi11InstrumentStandIn standIn = new Vxi11InstrumentStandIn((args.length > 0) ? Integer.parseInt(args[0]) : 0);
		int port = standIn.start();
		System.out.println("VXI-11 instrument stand-in on 127.0.0.1:" + port
				+ ": gpib0,4 calibrator (5720A), gpib0,10 function generator (33120A), gpib0,22 DMM (HP3458A)");
		Thread.currentThread().join();
	}
}
