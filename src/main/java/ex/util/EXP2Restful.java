package ex.util;

import ex.Client;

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

	public static final int REST_PORT = 80;

	private EXP2Restful() {}

	public static boolean Card_Use_RestAPI(Client client) {
		return client != null && client.getPort() == REST_PORT;
	}

	/**
	 * For example opcode 0x301 with arguments 2 and "a b" for slot 3 of chassis 1 gives
	 * "/chassis/1/slot/3/op/769?arg=2&arg=a+b".
	 */
	public static String EXP_2_Rest(Client.Operation op, int slot, int chassis) {
		StringBuilder request = new StringBuilder("/chassis/" + chassis + "/slot/" + slot + "/op/" + op.getOpcode());
		Object[] args = op.getArgs();
		char separator = '?';
		for (int i = 0; args != null && i < args.length; i++) {
			Object arg = op.getArg(i);
			if (arg != null) {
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
			connection.setConnectTimeout(client.getTimeout());
			connection.setReadTimeout(client.getTimeout());
			int status = connection.getResponseCode();
			InputStream stream = (status == HttpURLConnection.HTTP_OK) ? connection.getInputStream() : connection.getErrorStream();
			String reply = (stream != null) ? read(stream) : "";
			if (status != HttpURLConnection.HTTP_OK) {
				try {
					Integer code = Integer.valueOf((int) Long.parseLong(reply.trim()));
					throw new Client.RetvalException("returned: " + code, code);
				} catch (NumberFormatException e) {
					throw new IOException("Request " + op.getOpcode() + " failed: HTTP " + status + " " + reply);
				}
			}
			return reply;
		} finally {
			connection.disconnect();
		}
	}

	private static String read(InputStream stream) throws IOException {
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
}
