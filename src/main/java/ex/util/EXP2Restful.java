package ex.util;

import ex.Client;
import ex.spec.Switch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * REST access to cards in an EXP2 chassis, which answers HTTP on port 80. Each operation goes
 * out as one request naming the chassis, slot and opcode with the request's arguments; the
 * reply's text is the operation's result, and an error reply carries the card's return code.
 */
public class EXP2Restful {

	/**
	 * Card_Use_RestAPI decides by this port alone: any client connected on port 80 is taken as a
	 * REST card.
	 */
	public static final int REST_PORT = 80;

	private EXP2Restful() {}

	public static boolean Card_Use_RestAPI(Client client) {
		// A null client is never REST, so the version and self-test-supported queries return null
		// or false for it.
		return client != null && client.getPort() == REST_PORT;
	}

	/**
	 * For example opcode 0x301 with arguments 2 and "a b" for slot 3 of chassis 1 gives
	 * "/chassis/1/slot/3/op/769?arg=2&arg=a+b".
	 */
	public static String EXP_2_Rest(Client.Operation op, int slot, int chassis) {
		StringBuilder request = new StringBuilder("/chassis/" + chassis + "/slot/" + slot + "/op/" + op.getOpcode());
		Object[] args = op.getArgs();
		// The first kept argument gets '?' and every later one '&'. With no arguments, or only
		// null ones, no query is added.
		char separator = '?';
		for (int i = 0; args != null && i < args.length; i++) {
			Object arg = op.getArg(i);
			// Null arguments are dropped, so later ones move up a position in the query.
			if (arg != null) {
				// Form encoding also escapes the commas of an array's text: {1, -2} goes out as
				// arg=1%2C-2.
				request.append(separator).append("arg=").append(URLEncoder.encode(toText(arg), StandardCharsets.UTF_8));
				separator = '&';
			}
		}
		return request.toString();
	}

	/**
	 * Arrays go out as comma-separated values, bytes as their numbers.
	 */
	private static String toText(Object arg) {
		if (arg instanceof byte[]) {
			byte[] bytes = (byte[]) arg;
			// Bytes are signed, so 0xFF goes out as -1.
			return IntStream.range(0, bytes.length).mapToObj(i -> Byte.toString(bytes[i])).collect(Collectors.joining(","));
		} else if (arg instanceof int[]) {
			return IntStream.of((int[]) arg).mapToObj(Integer::toString).collect(Collectors.joining(","));
		}
		return arg.toString();
	}

	/**
	 * Sends the request to the chassis the client is connected to and returns the reply's text.
	 * An error reply raises a RetvalException with the card's return code.
	 */
	public static String send_rest_req(Client client, String request, Client.Operation op) throws IOException {
		URL url = new URL("http", client.getInetAddress().getHostAddress(), client.getPort(), request);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// The client's timeout bounds both the connect and each read. Both must be set before
			// getResponseCode, which sends the request and waits for the status.
			connection.setConnectTimeout(client.getTimeout());
			connection.setReadTimeout(client.getTimeout());
			int status = connection.getResponseCode();
			// An error reply's body is only on the error stream, since getInputStream throws for
			// it. A null error stream is read as an empty reply.
			InputStream stream = (status == HttpURLConnection.HTTP_OK) ? connection.getInputStream() : connection.getErrorStream();
			String reply = (stream != null) ? read(stream) : "";
			if (status != HttpURLConnection.HTTP_OK) {
				try {
					// The code is parsed as a long and cast, so a code above Integer.MAX_VALUE
					// keeps its 32 bits: 4294967295 becomes -1.
					Integer code = Integer.valueOf((int) Long.parseLong(reply.trim()));
					throw new Client.RetvalException("returned: " + code, code);
				} catch (NumberFormatException e) {
					throw new IOException("Request " + op.getOpcode() + " failed: HTTP " + status + " " + reply);
				}
			}
			return reply;
		} finally {
			// The connection is released on every path, including the ones that throw.
			connection.disconnect();
		}
	}

	private static String read(InputStream stream) throws IOException {
		// The stream is closed once read, and the reply is decoded as UTF-8.
		try (InputStream in = stream) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/**
	 * A REST card takes each request whole, so there is no lock to take on it.
	 */
	public static void lock() {
	}

	/**
	 * The card's FPGA version; null for a card not reached over REST.
	 */
	public static String switchGetFPGAVersion(Client client, int slot, int chassis) throws IOException {
		if (!Card_Use_RestAPI(client)) {
			return null;
		}
		return rest(client, slot, chassis, Switch.Req.switchGetFPGAVersion);
	}

	/**
	 * The card's CPLD version; null for a card not reached over REST.
	 */
	public static String switchGetCPLDVersion(Client client, int slot, int chassis) throws IOException {
		if (!Card_Use_RestAPI(client)) {
			return null;
		}
		return rest(client, slot, chassis, Switch.Req.switchGetCPLDVersion);
	}

	/**
	 * Sends the operation over REST and returns the reply's text.
	 */
	private static String rest(Client client, int slot, int chassis, Switch.Req req, Object... args) throws IOException {
		Client.Operation op = Client.opCreate(req, args);
		return send_rest_req(client, EXP_2_Rest(op, slot, chassis), op);
	}

	private static int restInt(Client client, int slot, int chassis, Switch.Req req) throws IOException {
		// Surrounding whitespace such as a trailing newline is trimmed. A non-numeric reply throws
		// NumberFormatException, which is unchecked and not an IOException.
		return Integer.parseInt(rest(client, slot, chassis, req).trim());
	}

	private static boolean restBoolean(Client client, int slot, int chassis, Switch.Req req) throws IOException {
		// Only the text True, in any case, counts. Any other reply, 1 included, reads as false.
		return "True".equalsIgnoreCase(rest(client, slot, chassis, req).trim());
	}

	/**
	 * The reply's comma-separated values, one per relay.
	 */
	private static int[] restInts(Client client, int slot, int chassis, Switch.Req req) throws IOException {
		return toInts(rest(client, slot, chassis, req));
	}

	/**
	 * The values of a reply's comma-separated text.
	 */
	public static int[] toInts(String reply) {
		String text = reply.trim();
		// A blank reply gives an empty array rather than a parse failure.
		if (text.isEmpty()) {
			return new int[0];
		}
		// split drops trailing empty fields, so "1,2," gives {1,2}. An empty field inside, as in
		// "1,,2", throws NumberFormatException.
		String[] values = text.split(",");
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = Integer.parseInt(values[i].trim());
		}
		return result;
	}

	/**
	 * Whether the card has a self test; false for a card not reached over REST.
	 */
	public static boolean switchGetSelfTestSupported(Client client, int slot, int chassis) throws IOException {
		if (!Card_Use_RestAPI(client)) {
			return false;
		}
		return restBoolean(client, slot, chassis, Switch.Req.switchGetSelfTestSupported);
	}

	/**
	 * Starts the self test; switchWaitforSelfTestInProgress tells when it has finished.
	 */
	public static void switchSelfTestInitiate(Client client, int slot, int chassis) throws IOException {
		// The reply is not used, but an error reply still throws.
		rest(client, slot, chassis, Switch.Req.switchSelfTestInitiate);
	}

	/**
	 * True while the self test runs.
	 */
	public static boolean switchWaitforSelfTestInProgress(Client client, int slot, int chassis) throws IOException {
		// This asks once and returns at once; it does not wait for the test to end.
		return restBoolean(client, slot, chassis, Switch.Req.switchGetSelfTestInProgress);
	}

	// The per-relay results of the last self test, in the order of PerformDialog.relayNames_4410;
	// resistances in milliohms.

	public static int[] switchGetSelfTestRelayOdometer(Client client, int slot, int chassis) throws IOException {
		return restInts(client, slot, chassis, Switch.Req.switchGetSelfTestRelayOdometer);
	}

	public static int[] switchGetSelfTestHighPathRes(Client client, int slot, int chassis) throws IOException {
		return restInts(client, slot, chassis, Switch.Req.switchGetSelfTestHighPathRes);
	}

	public static int[] switchGetSelfTestLowPathRes(Client client, int slot, int chassis) throws IOException {
		return restInts(client, slot, chassis, Switch.Req.switchGetSelfTestLowPathRes);
	}

	public static int[] switchGetSelfTestRelayStatus(Client client, int slot, int chassis) throws IOException {
		return restInts(client, slot, chassis, Switch.Req.switchGetSelfTestRelayStatus);
	}

	public static int[] switchGetSelfTestRelayPathResStatus(Client client, int slot, int chassis) throws IOException {
		return restInts(client, slot, chassis, Switch.Req.switchGetSelfTestRelayPathResStatus);
	}

	public static int[] switchGetSelfTestHighPathResVariation(Client client, int slot, int chassis) throws IOException {
		return restInts(client, slot, chassis, Switch.Req.switchGetSelfTestHighPathResVariation);
	}

	public static int[] switchGetSelfTestLowPathResVariation(Client client, int slot, int chassis) throws IOException {
		return restInts(client, slot, chassis, Switch.Req.switchGetSelfTestLowPathResVariation);
	}

	/**
	 * SwitchCore.SELFTEST_PASSED or SELFTEST_FAILED; any other value means the test did not finish.
	 */
	public static int switchGetSelfTestStatus(Client client, int slot, int chassis) throws IOException {
		return restInt(client, slot, chassis, Switch.Req.switchGetSelfTestStatus);
	}

	/**
	 * The path resistance threshold in milliohms.
	 */
	public static int switchGetSelfTestThreshold(Client client, int slot, int chassis) throws IOException {
		return restInt(client, slot, chassis, Switch.Req.switchGetSelfTestThreshold);
	}

	public static void switchPutSelfTestThreshold(Client client, int slot, int chassis, int threshold) throws IOException {
		// The threshold is the single query argument, in decimal: 500 gives ?arg=500.
		rest(client, slot, chassis, Switch.Req.switchPutSelfTestThreshold, Integer.valueOf(threshold));
	}

	// The last self test's counts of relays.

	public static int switchGetTotal_Switches(Client client, int slot, int chassis) throws IOException {
		return restInt(client, slot, chassis, Switch.Req.switchGetTotal_Switches);
	}

	public static int switchGetTotal_Tested(Client client, int slot, int chassis) throws IOException {
		return restInt(client, slot, chassis, Switch.Req.switchGetTotal_Tested);
	}

	public static int switchGetTotal_Passed(Client client, int slot, int chassis) throws IOException {
		return restInt(client, slot, chassis, Switch.Req.switchGetTotal_Passed);
	}

	public static int switchGetTotal_Failed(Client client, int slot, int chassis) throws IOException {
		return restInt(client, slot, chassis, Switch.Req.switchGetTotal_Failed);
	}

	public static int switchGetTotal_Shorted(Client client, int slot, int chassis) throws IOException {
		return restInt(client, slot, chassis, Switch.Req.switchGetTotal_Shorted);
	}

	public static int switchGetTotal_Opened(Client client, int slot, int chassis) throws IOException {
		return restInt(client, slot, chassis, Switch.Req.switchGetTotal_Opened);
	}

	public static int switchGetTotal_HighVal(Client client, int slot, int chassis) throws IOException {
		return restInt(client, slot, chassis, Switch.Req.switchGetTotal_HighVal);
	}

	public static int switchGetTotal_NotDetermined(Client client, int slot, int chassis) throws IOException {
		return restInt(client, slot, chassis, Switch.Req.switchGetTotal_NotDetermined);
	}

	public static int switchGetTotal_Unknown(Client client, int slot, int chassis) throws IOException {
		return restInt(client, slot, chassis, Switch.Req.switchGetTotal_Unknown);
	}

	/**
	 * The card's serial number.
	 */
	public static String switchGetSerialNumber(Client client, int slot, int chassis) throws IOException {
		return rest(client, slot, chassis, Switch.Req.switchGetSerialNumber);
	}
}
