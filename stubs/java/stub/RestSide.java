package stub;

import ex.Client;
import ex.platform.Errors;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the HTTP side of an EXP2 chassis: not the real device. It answers the requests
 * that ex.util.EXP2Restful builds ("/chassis/C/slot/S/op/OPCODE?arg=..&arg=..") for the chassis
 * stand-in's cards, as chassis CHASSIS (or none named, -1): each request becomes the operation of its opcode, its
 * arguments read from text by the operation's classes, and is answered by the same card model as
 * the binary protocol. The reply is the operation's last reply value as text (numbers in decimal,
 * booleans "True"/"False", arrays comma-separated); a card's return code is an error reply with the
 * code as its body. A connection whose first byte is the binary protocol's magic is served as a
 * binary session, since clients on this port also send some operations that way.
 *
 * Start: java -cp target/classes stub.ChassisStandIn [port] --rest 80
 */
public class RestSide {

	/** The chassis index the REST side answers for. */
	public static final int CHASSIS = 1;
	/** What a request names when its caller has no chassis at hand (SwitchCore's TTL and FRAM reads): this chassis. */
	static final int NO_CHASSIS = -1;

	private static final Pattern REQUEST = Pattern.compile("/chassis/(-?\\d+)/slot/(\\d+)/op/(\\d+)(?:\\?(.*))?");

	private final ChassisStandIn chassis;
	private ServerSocket serverSocket;

	public RestSide(ChassisStandIn chassis) {
		this.chassis = chassis;
	}

	/**
	 * Listens on the loopback address and returns the port.
	 */
	public int start(int port) throws IOException {
		serverSocket = ChassisStandIn.listen(port, "stand-in REST", this::serve);
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			in.mark(1);
			int first = in.read();
			in.reset();
			if (first == ChassisStandIn.PROTOCOL_MAGIC) {
				chassis.serve(socket, in);
				return;
			}
			try (Socket s = socket) {
				String requestLine = readLine(in);
				while (!readLine(in).isEmpty()) {
					// headers are not needed
				}
				String[] parts = requestLine.split(" ");
				String[] reply = (parts.length >= 2 && parts[0].equals("GET")) ? answer(parts[1]) : new String[] {"405 Method Not Allowed", "Only GET"};
				byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
				OutputStream out = s.getOutputStream();
				out.write(("HTTP/1.1 " + reply[0] + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(body);
				out.flush();
			}
		} catch (IOException e) {
			// connection lost
		}
	}

	/**
	 * The status line's code and text and the body for one request's path.
	 */
	String[] answer(String path) {
		Matcher m = REQUEST.matcher(path);
		if (!m.matches()) {
			return new String[] {"404 Not Found", "No such resource " + path};
		}
		int slot = Integer.parseInt(m.group(2));
		if (slot > ChassisStandIn.SLOTS) {
			return new String[] {"404 Not Found", "No slot " + slot};
		}
		try {
			int index = Integer.parseInt(m.group(1));
			if (index != CHASSIS && index != NO_CHASSIS) {
				throw new ChassisStandIn.CardError(Errors.NO_MODULE);
			}
			Client.OperationTemplate request = ChassisStandIn.requests.get(Integer.parseInt(m.group(3)));
			if (request == null) {
				throw new ChassisStandIn.CardError(Errors.UNSUPPORTED);
			}
			Object[] reply = chassis.answer(new ChassisStandIn.Session(), slot, request, decode(request.getArgs(), m.group(4)));
			return new String[] {"200 OK", (reply.length > 1) ? toText(reply[reply.length - 1]) : ""};
		} catch (ChassisStandIn.CardError e) {
			return new String[] {"500 Internal Server Error", Integer.toString(e.code)};
		}
	}

	/**
	 * The query's arg values read by the request's argument classes.
	 */
	private static Object[] decode(Class<?>[] types, String query) throws ChassisStandIn.CardError {
		List<String> texts = new ArrayList<String>();
		for (String pair : (query == null || query.isEmpty()) ? new String[0] : query.split("&")) {
			if (pair.startsWith("arg=")) {
				texts.add(URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8));
			}
		}
		if (texts.size() != types.length) {
			throw new ChassisStandIn.CardError(Errors.INVALID_ARGUMENT);
		}
		Object[] values = new Object[types.length];
		try {
			for (int i = 0; i < types.length; i++) {
				String text = texts.get(i);
				if (types[i] == Integer.class) {
					values[i] = (int) Long.parseLong(text.trim());
				} else if (types[i] == Boolean.class) {
					values[i] = Boolean.parseBoolean(text.trim());
				} else if (types[i] == String.class) {
					values[i] = text;
				} else if (types[i] == int[].class) {
					values[i] = SwitchCard.numbers(text);
				} else if (types[i] == byte[].class) {
					int[] numbers = SwitchCard.numbers(text);
					byte[] bytes = new byte[numbers.length];
					for (int j = 0; j < bytes.length; j++) bytes[j] = (byte) numbers[j];
					values[i] = bytes;
				} else {
					throw new ChassisStandIn.CardError(Errors.INVALID_ARGUMENT);
				}
			}
		} catch (NumberFormatException e) {
			throw new ChassisStandIn.CardError(Errors.INVALID_ARGUMENT);
		}
		return values;
	}

	private static String toText(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value ? "True" : "False";
		} else if (value instanceof int[]) {
			StringBuilder text = new StringBuilder();
			for (int v : (int[]) value) {
				text.append(text.length() > 0 ? "," : "").append(v);
			}
			return text.toString();
		} else if (value instanceof byte[]) {
			StringBuilder text = new StringBuilder();
			for (byte v : (byte[]) value) {
				text.append(text.length() > 0 ? "," : "").append(v);
			}
			return text.toString();
		}
		return String.valueOf(value);
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				throw new IOException("Connection closed");
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.US_ASCII);
	}
}
