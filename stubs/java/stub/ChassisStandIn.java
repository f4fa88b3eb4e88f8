package stub;

import ex.Client;
import ex.platform.Errors;
import ex.spec.Common;
import ex.spec.Platform;
import ex.spec.Switch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Stand-in for the instrument chassis and its switch cards: not the real device. It listens on
 * TCP and answers ex.Client's binary protocol. Slot 0 is the platform (names, versions, uptime,
 * the cards' flash files, event wait); each folder slotN under the cards folder (default
 * stubs/cards, or the system property standin.cards) is a switch card in slot N, described by
 * its card.properties and holding its flash files. Other slots up to SLOTS are empty; a frame
 * for a slot past them gets an answer of no operation, which ends a client's scan at once.
 * State is kept in memory: what a client writes is what it reads back until the stand-in stops.
 *
 * Start: java -cp target/classes stub.ChassisStandIn [port] [--rest 80]   (default port 7117; with
 * --rest, the cards also answer HTTP on that port, see RestSide)
 */
public class ChassisStandIn {

	public static final int DEFAULT_PORT = 7117;
	public static final int SLOTS = 8;

	static final int PROTOCOL_MAGIC = 182;
	static final int MAGIC = 38341;
	static final int ARGS_FOLLOW = 1;

	/** Request and reply templates of every operation, by opcode. */
	static final Map<Integer, Client.OperationTemplate> requests = new HashMap<Integer, Client.OperationTemplate>();
	static final Map<Integer, Client.OperationTemplate> replies = new HashMap<Integer, Client.OperationTemplate>();
	static {
		register(Common.Req.values(), Common.Resp.values());
		register(Platform.Req.values(), Platform.Resp.values());
		register(Switch.Req.values(), Switch.Resp.values());
	}

	private static void register(Client.OperationTemplate[] reqs, Client.OperationTemplate[] resps) {
		for (Client.OperationTemplate t : reqs) requests.put(t.getOpcode(), t);
		for (Client.OperationTemplate t : resps) replies.put(t.getOpcode(), t);
	}

	private final long startTime = System.nanoTime();
	final Map<Integer, SwitchCard> cards = new TreeMap<Integer, SwitchCard>();
	private ServerSocket serverSocket;

	public ChassisStandIn(File cardsFolder) throws IOException {
		File[] folders = cardsFolder.listFiles();
		if (folders == null) {
			throw new IOException("No cards folder " + cardsFolder);
		}
		for (File folder : folders) {
			if (folder.isDirectory() && folder.getName().matches("slot\\d+")) {
				int slot = Integer.parseInt(folder.getName().substring(4));
				cards.put(slot, new SwitchCard(slot, folder));
			}
		}
	}

	public ChassisStandIn() throws IOException {
		this(new File(System.getProperty("standin.cards", "stubs/cards")));
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		ChassisStandIn chassis = new ChassisStandIn();
		int port = DEFAULT_PORT, restPort = -1;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--rest")) {
				restPort = Integer.parseInt(args[++i]);
			} else {
				port = Integer.parseInt(args[i]);
			}
		}
		port = chassis.start(port);
		System.out.println("Chassis stand-in listening on port " + port + ", cards in slots " + chassis.cards.keySet());
		if (restPort >= 0) {
			System.out.println("REST side (chassis " + RestSide.CHASSIS + ") listening on port " + new RestSide(chassis).start(restPort));
		}
		Thread.currentThread().join();
	}

	/**
	 * Listens on the loopback address (port 0 picks a free one) and returns the port.
	 */
	public int start(int port) throws IOException {
		serverSocket = listen(port, "stand-in", socket -> serve(socket, null));
		return serverSocket.getLocalPort();
	}

	/**
	 * A server socket on the loopback address that serves each connection on a thread of its own.
	 */
	static ServerSocket listen(int port, String name, Consumer<Socket> session) throws IOException {
		// Bound to the loopback address, so only this host can connect; a real chassis is reached
		// over the network.
		ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					Thread thread = new Thread(() -> session.accept(socket), name + " session");
					thread.setDaemon(true);
					thread.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, name + " acceptor");
		acceptor.setDaemon(true);
		acceptor.start();
		return serverSocket;
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	public SwitchCard getCard(int slot) {
		return cards.get(slot);
	}

	/** One client's connection: its open flash file and the locks it holds. */
	public static class Session {
		String fileName;
		SwitchCard fileCard;
		ByteArrayOutputStream writing;
		int readPosition;
	}

	/** A card's answer of a non-zero return code. */
	public static class CardError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		public CardError(int code) {
			super(Errors.toString(code));
			this.code = code;
		}
	}

	/** One binary session; input is the socket's input when null (RestSide passes what it has peeked into). */
	void serve(Socket socket, InputStream input) {
		Session session = new Session();
		int txFrames = 0;
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream((input != null) ? input : s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true) {
				int slot = readFrameHeader(in);
				in.readShort();
				int flags = in.readShort();
				int opcode = in.readInt();
				Object[] args = new Object[0];
				Client.OperationTemplate request = requests.get(opcode);
				if ((flags & ARGS_FOLLOW) != 0) {
					readFrameHeader(in);
					args = decode(in, request != null ? request.getArgs() : new Class<?>[0]);
				}
				Object[] reply;
				if (slot > SLOTS || request == null) {
					// no such slot or operation: answer "no operation" without arguments
					writeFrame(out, slot, new Object[] {(short) (MAGIC ^ txFrames++), (short) 0, 0});
					out.flush();
					continue;
				}
				try {
					reply = answer(session, slot, request, args);
				} catch (CardError e) {
					reply = new Object[] {e.code};
				}
				writeFrame(out, slot, new Object[] {(short) (MAGIC ^ txFrames++), (short) ARGS_FOLLOW, opcode});
				txFrames++;
				writeFrame(out, slot, reply);
				out.flush();
			}
		} catch (EOFException e) {
			// client closed
		} catch (IOException e) {
			// connection lost
		} finally {
			for (SwitchCard card : cards.values()) {
				card.release(session);
			}
		}
	}

	/**
	 * The reply values of one operation, return code first.
	 */
	public Object[] answer(Session session, int slot, Client.OperationTemplate request, Object[] args) throws CardError {
		if (slot == 0) {
			return answerPlatform(session, request, args);
		}
		SwitchCard card = cards.get(slot);
		if (card == null) {
			throw new CardError(Errors.NO_MODULE);
		}
		return card.answer(session, request, args);
	}

	private Object[] answerPlatform(Session session, Client.OperationTemplate request, Object[] args) throws CardError {
		if (request == Platform.Req.deviceName) {
			// The name, versions and serial number are fixed here; a real chassis reports its own.
			return new Object[] {0, "Chassis stand-in"};
		} else if (request == Platform.Req.firmwareVersion) {
			return new Object[] {0, "1.4.2"};
		} else if (request == Platform.Req.serialNumber) {
			return new Object[] {0, "CH000123"};
		} else if (request == Platform.Req.uptime) {
			long up = System.nanoTime() - startTime;
			return new Object[] {0, (int) (up / 1000000000L), (int) (up % 1000000000L)};
		} else if (request == Platform.Req.flashOpen) {
			SwitchCard card = cards.get((Integer) args[0]);
			if (card == null) {
				throw new CardError(Errors.NO_MODULE);
			}
			card.openFile(session, (String) args[1], (String) args[2]);
			return new Object[] {0};
		} else if (request == Platform.Req.flashRead) {
			return new Object[] {0, SwitchCard.readFile(session, (Integer) args[0])};
		} else if (request == Platform.Req.flashWrite) {
			SwitchCard.writeFile(session, (byte[]) args[0]);
			return new Object[] {0};
		} else if (request == Platform.Req.flashClose) {
			SwitchCard.closeFile(session);
			return new Object[] {0};
		} else if (request == Platform.Req.eventWait) {
			SwitchCard card = cards.get((Integer) args[0]);
			if (card == null) {
				throw new CardError(Errors.NO_MODULE);
			}
			return new Object[] {0, card.waitEvent((Integer) args[1], (Integer) args[2], (Integer) args[4], (Integer) args[5])};
		}
		throw new CardError(Errors.UNSUPPORTED);
	}

	private static int readFrameHeader(DataInputStream in) throws IOException {
		if (in.readUnsignedByte() != PROTOCOL_MAGIC) {
			throw new IOException("Bad message header");
		}
		int slot = in.readUnsignedByte();
		in.readUnsignedShort();
		return slot;
	}

	private static Object[] decode(DataInputStream in, Class<?>[] types) throws IOException {
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];
			if (type == Integer.class) {
				values[i] = in.readInt();
			} else if (type == Boolean.class) {
				values[i] = in.readByte() != 0;
			} else if (type == String.class) {
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				values[i] = new String(bytes, 0, Math.max(0, bytes.length - 1));
			} else if (type == byte[].class) {
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				values[i] = bytes;
			} else if (type == int[].class) {
				int[] ints = new int[in.readInt()];
				for (int j = 0; j < ints.length; j++) ints[j] = in.readInt();
				values[i] = ints;
			} else {
				throw new IOException("Unsupported type " + type);
			}
		}
		return values;
	}

	private static void writeFrame(DataOutputStream out, int slot, Object[] values) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(body);
		for (Object value : values) {
			if (value instanceof Short) {
				data.writeShort((Short) value);
			} else if (value instanceof Integer) {
				data.writeInt((Integer) value);
			} else if (value instanceof Boolean) {
				data.writeByte((Boolean) value ? -1 : 0);
			} else if (value instanceof String) {
				byte[] bytes = ((String) value).getBytes();
				data.writeInt(bytes.length + 1);
				data.write(bytes);
				data.writeByte(0);
			} else if (value instanceof byte[]) {
				data.writeInt(((byte[]) value).length);
				data.write((byte[]) value);
			} else if (value instanceof int[]) {
				data.writeInt(((int[]) value).length);
				for (int v : (int[]) value) data.writeInt(v);
			} else {
				throw new IOException("Unsupported type " + value);
			}
		}
		out.writeByte(PROTOCOL_MAGIC);
		out.writeByte(slot);
		out.writeShort(body.size());
		body.writeTo(out);
	}
}
