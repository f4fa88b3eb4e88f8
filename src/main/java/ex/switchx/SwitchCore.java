package ex.switchx;

import ex.Client;
import ex.Client.Operation;
import ex.Slot;
import ex.platform.FlashInputStream;
import ex.spec.Switch;
import ex.switchx.configuration.Attenuator;
import ex.switchx.configuration.AttenuatorDefinition;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Display;
import ex.switchx.configuration.Multiwire;
import ex.switchx.configuration.Pio;
import ex.switchx.configuration.Relay;
import ex.switchx.configuration.RelayDefinition;
import ex.switchx.path.BaseChannel;
import ex.switchx.path.BaseConnection;
import ex.switchx.path.MetaChannel;
import ex.switchx.path.MetaConnection;
import ex.util.DebugLog;
import ex.util.EXP2Restful;
import ex.util.IntegerBitSet;
import ex.util.NamedInteger;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static helpers for the switch card's protocol: slot query, configuration files, coil and TTL
 * states, saved states, odometers, images. A card reached over REST gets each operation through
 * {@link EXP2Restful}, any other card a send and receive on its slot.
 */
public class SwitchCore {

	private SwitchCore() {}

	/**
	 * Sends the operation to the card and fills the reply operation; over REST, the reply's text
	 * is returned, otherwise null.
	 */
	static String sendRecv(Client client, int slot, int chassis, Operation request, Operation reply) throws IOException {
		// Over REST the request becomes a REST call and reply is never filled. Callers must read
		// the returned text instead of reply's arguments.
		if (EXP2Restful.Card_Use_RestAPI(client)) {
			return EXP2Restful.send_rest_req(client, EXP2Restful.EXP_2_Rest(request, slot, chassis), request);
		}
		// The chassis goes only to the REST path; opSendRecv addresses the card by slot alone.
		client.opSendRecv(slot, new Operation[]{request}, new Operation[]{reply});
		return null;
	}

	/**
	 * Switch for a switch card, Unknown for a card of another kind. An empty slot answers with a
	 * return code (a RetvalException); past the chassis's last slot the answer is a plain
	 * IOException.
	 */
	public static Slot.Type query(Client client, int slot, int chassis) throws IOException {
		Operation reply = Client.opCreate(Switch.Resp.switchQuery);
		String text = sendRecv(client, slot, chassis, Client.opCreate(Switch.Req.switchQuery), reply);
		// Over REST the kind is the reply text, so " 1" trims to 1, a switch card. Text that is
		// not a number throws NumberFormatException, which is not an IOException.
		int kind = (text != null) ? Integer.parseInt(text.trim()) : (Integer) reply.getArg(1);
		return (kind == Switch.SWITCH_CARD) ? Slot.Type.Switch : Slot.Type.Unknown;
	}

	/** The card's module definition, which names its library documents. */
	private static final String MODULE_DEFINITION = "moduleDefinition.dcf";

	/** Image file names of the boards shown with the self test results. */
	public static final String SELFTEST_MAINBOARD = "selftestMainBoard.png";
	public static final String SELFTEST_MEZZANINEBOARD = "selftestMezzanineBoard.png";

	/** Self test outcomes; any other status means the test did not finish. */
	public static final int SELFTEST_PASSED = 1;
	public static final int SELFTEST_FAILED = 2;

	/** Per-relay self test codes. */
	public static final int SELFTEST_RELAY_PASS = 1;
	public static final int SELFTEST_RELAY_SHORT = 2;
	public static final int SELFTEST_RELAY_OPEN = 3;

	/** A relay's path resistance above the threshold. */
	public static final int SELFTEST_RELAY_RES_PATH_HIGH = 2;

	/** The saved state that Reset loads. */
	static final int RESET_STATE = 1;

	/** Used by calls that take no chassis. */
	private static final int NO_CHASSIS = -1;

	/**
	 * The most bytes a single read of a flash file fills.
	 */
	private static final int FLASH_CHUNK = 4096;

	/** The documents of getLibraries and the card they were read from. */
	private static Map<String, Document> libraries = null;
	/**
	 * This field and libraries are only set and cleared together, and only inside the synchronized
	 * getLibraries and clearCaches.
	 */
	private static List<Object> librariesCard = null;

	/**
	 * A file of the card's flash parsed as XML. A missing file is an IOException (the card's
	 * return code); a file that is not XML a ConfigurationException.
	 */
	public static Document getConfiguration(Client client, int slot, String file, int chassis) throws IOException, ConfigurationException {
		// The whole file is read under the client's lock before parsing starts, so the lock is not
		// held while parsing.
		byte[] bytes = readFlashFile(client, slot, file);
		try {
			// A new builder on every call, because a DocumentBuilder is not meant for use by
			// several threads at once.
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors and throws on fatal ones.
			// Malformed XML therefore ends here as a SAXException instead of being printed to
			// standard error.
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new ByteArrayInputStream(bytes));
		} catch (SAXException e) {
			// The file name is put in front of the parser's message so the failing library can be
			// told apart.
			throw new ConfigurationException(file + ": " + e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new ConfigurationException(e.getMessage());
		}
	}

	/**
	 * The whole file; the client is held so no other thread's file operation comes between.
	 */
	private static byte[] readFlashFile(Client client, int slot, String name) throws IOException {
		// flashRead and flashClose name no file. Holding the client across open, reads and close
		// keeps another thread's flashOpen from changing the file mid-read.
		synchronized (client) {
			FlashInputStream in = new FlashInputStream(client, slot, name);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[FLASH_CHUNK];
				int count;
				// Stops on 0 as well as -1, because a read that returns no bytes marks the end of
				// the file.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				return out.toByteArray();
			} finally {
				// The file is closed even when a read fails, so it is not left open on the card.
				in.close();
			}
		}
	}

	/**
	 * Makes the next getLibraries read every document from the card again.
	 */
	public static synchronized void clearCaches() {
		libraries = null;
		librariesCard = null;
	}

	/**
	 * The module definition and every library it names, by file name; read once per card until
	 * clearCaches().
	 */
	public static synchronized Map<String, Document> getLibraries(Client client, int slot, int chassis) throws IOException, ConfigurationException {
		// The key compares client, slot and chassis with equals. List.of rejects null, so a null
		// client throws NullPointerException here.
		List<Object> card = List.of(client, slot, chassis);
		// A request for another card replaces the cache. Alternating between two cards therefore
		// rereads all files on each switch.
		if (libraries == null || !card.equals(librariesCard)) {
			Map<String, Document> documents = new LinkedHashMap<String, Document>();
			Document moduleDefinition = getConfiguration(client, slot, MODULE_DEFINITION, chassis);
			documents.put(MODULE_DEFINITION, moduleDefinition);
			// The TreeSet drops names listed twice and reads the libraries in name order. That is
			// their order in the map, after the module definition.
			for (String name : new TreeSet<String>(Configurations.compileAllLibraries(moduleDefinition))) {
				// If any document fails to load, the exception is thrown before the cache is
				// touched, so a partly read set is never kept.
				documents.put(name, getConfiguration(client, slot, name, chassis));
			}
			libraries = documents;
			librariesCard = card;
		}
		// This is the cached map itself, and it is mutable. Changing it changes what later calls
		// return.
		return libraries;
	}

	/**
	 * Template cards: one entry per port of the card, in port order, the relay definition its key
	 * stands for, or null for a port whose key has no remap or no definition (an empty port).
	 */
	public static List<RelayDefinition> getRelayIds(Client client, int slot, Map<Integer, String> remap,
			Map<String, RelayDefinition> defs, int chassis) throws IOException {
		int[] keys = recvInts(client, slot, chassis, Client.opCreate(Switch.Req.switchGetRelayKeys),
				Client.opCreate(Switch.Resp.switchGetRelayKeys));
		List<RelayDefinition> definitions = new ArrayList<RelayDefinition>();
		for (int key : keys) {
			// A key missing from remap gives null, and so does an id that is missing from defs.
			String id = remap.get(key);
			definitions.add((id != null) ? defs.get(id) : null);
		}
		return definitions;
	}

	/** The coil words, and with confidence the relays' read-back of them. */
	public static class CoilState {
		public IntegerBitSet bitSet;
		public IntegerBitSet confidenceBitSet;
		private final int words;

		public CoilState(int words, boolean withConfidence) {
			this.words = words;
			// One int holds 32 coil bits, so 3 words cover bits 0 to 95.
			bitSet = new IntegerBitSet(new int[words]);
			confidenceBitSet = withConfidence ? new IntegerBitSet(new int[words]) : null;
		}

		/** With settled, the card answers once its relays have settled. */
		public void get(Client client, int slot, boolean settled, int chassis) throws IOException {
			// These are two separate exchanges: first the coil words 0 to words - 1, then, with
			// confidence, the read-back of the same words.
			getCoilStates(client, slot, settled, bitSet, 0, words, chassis);
			if (confidenceBitSet != null) {
				confidenceBitSet.set(recvInts(client, slot, chassis,
						Client.opCreate(Switch.Req.switchGetReadback, 0, words, settled),
						Client.opCreate(Switch.Resp.switchGetReadback)));
			}
		}
	}

	/** The drive, input and mask register of each TTL board. */
	public static class TtlState {
		public IntegerBitSet drives;
		public IntegerBitSet inputs;
		public IntegerBitSet masks;
		private final int boards;

		public TtlState(int boards) {
			this.boards = boards;
			drives = new IntegerBitSet(new int[boards]);
			inputs = new IntegerBitSet(new int[boards]);
			masks = new IntegerBitSet(new int[boards]);
		}

		public void get(Client client, int slot) throws IOException {
			// Three exchanges per board, for boards 0 to boards - 1.
			for (int board = 0; board < boards; board++) {
				// Always NO_CHASSIS, because this method takes no chassis.
				drives.setValue(board, getTtlDrive(client, slot, board, NO_CHASSIS));
				inputs.setValue(board, getTtlInput(client, slot, board, NO_CHASSIS));
				masks.setValue(board, getTtlMask(client, slot, board, NO_CHASSIS));
			}
		}
	}

	/** Every word of bitSet from the card's word 0 on. */
	public static void getCoilStates(Client client, int slot, boolean settled, IntegerBitSet bitSet, int chassis) throws IOException {
		// A length of 96 bits reads words 0 to 2. Because of integer division, a length that is
		// not a multiple of INT_BITS drops its last, partial word.
		getCoilStates(client, slot, settled, bitSet, 0, bitSet.length() / IntegerBitSet.INT_BITS, chassis);
	}

	/** The card's words firstWord to firstWord + wordCount - 1 into bitSet's words 0 on. */
	public static void getCoilStates(Client client, int slot, boolean settled, IntegerBitSet bitSet, int firstWord, int wordCount, int chassis) throws IOException {
		bitSet.set(recvInts(client, slot, chassis, Client.opCreate(Switch.Req.switchGetCoils, firstWord, wordCount, settled),
				Client.opCreate(Switch.Resp.switchGetCoils)));
	}

	public static void setCoilStates(Client client, int slot, boolean settled, IntegerBitSet bits, IntegerBitSet clearResetMask,
			int chassis, DebugLog log) throws IOException {
		// Always writes from the card's word 0.
		setCoilStates(client, slot, settled, bits, clearResetMask, 0, chassis, log);
	}

	/**
	 * Writes every word of bits to the card's words from firstWord on. The mask, aligned with
	 * bits, holds the relays' reset lines: those set in bits are pulsed, that is written set and
	 * then, with settled once the relays have settled, written clear. With settled the card waits
	 * for the relays to settle before each write.
	 */
	public static void setCoilStates(Client client, int slot, boolean settled, IntegerBitSet bits, IntegerBitSet mask,
			int firstWord, int chassis, DebugLog log) throws IOException {
		// For example, word 0x5 with mask 0x4 writes 0x5 and then 0x1. Reset line bit 2 is pulsed
		// while bit 0 stays set.
		int[] words = bits.toArray();
		writeCoils(client, slot, settled, firstWord, words, chassis, log);
		if (mask != null) {
			int[] cleared = new int[words.length];
			boolean pulsed = false;
			for (int i = 0; i < words.length; i++) {
				cleared[i] = words[i] & ~mask.getValue(i);
				// The second write is sent only when some set bit is a reset line. Without such a
				// bit there is no extra exchange.
				pulsed |= (cleared[i] != words[i]);
			}
			if (pulsed) {
				// This write ends the pulse. With settled, the card first waits for the relays,
				// and that wait sets the pulse's length.
				writeCoils(client, slot, settled, firstWord, cleared, chassis, log);
			}
		}
	}

	private static void writeCoils(Client client, int slot, boolean settled, int firstWord, int[] words, int chassis, DebugLog log) throws IOException {
		if (log != null) {
			// Every write is logged, so a pulse shows as two log lines.
			log.writeln("Slot " + slot + " coils from word " + firstWord + ": " + new IntegerBitSet(words));
		}
		sendRecv(client, slot, chassis, Client.opCreate(Switch.Req.switchSetCoils, firstWord, words, settled),
				Client.opCreate(Switch.Resp.switchSetCoils));
	}

	/** Sets the drive and mask of each board that drives holds a word for. */
	public static void setTtlStates(Client client, int slot, IntegerBitSet drives, IntegerBitSet masks, int chassis) throws IOException {
		// A board whose entry in drives is null is skipped and keeps its current TTL state.
		List<Integer> boards = drives.asList();
		for (int board = 0; board < boards.size(); board++) {
			if (boards.get(board) != null) {
				// Drive and mask go together in one exchange per board.
				setTtlState(client, slot, board, boards.get(board), masks.getValue(board), chassis);
			}
		}
	}

	/** The mask's set bits are driven with the drive's bits. */
	public static void setTtlState(Client client, int slot, int board, int drive, int mask, int chassis) throws IOException {
		sendRecv(client, slot, chassis, Client.opCreate(Switch.Req.switchSetTtl, board, drive, mask),
				Client.opCreate(Switch.Resp.switchSetTtl));
	}

	public static int getTtlDrive(Client client, int slot, int board, int chassis) throws IOException {
		return recvInt(client, slot, chassis, Client.opCreate(Switch.Req.switchGetTtlDrive, board), Client.opCreate(Switch.Resp.switchGetTtlDrive));
	}

	public static int getTtlInput(Client client, int slot, int board, int chassis) throws IOException {
		return recvInt(client, slot, chassis, Client.opCreate(Switch.Req.switchGetTtlInput, board), Client.opCreate(Switch.Resp.switchGetTtlInput));
	}

	public static int getTtlMask(Client client, int slot, int board, int chassis) throws IOException {
		return recvInt(client, slot, chassis, Client.opCreate(Switch.Req.switchGetTtlMask, board), Client.opCreate(Switch.Resp.switchGetTtlMask));
	}

	/**
	 * For saving, every state number the card has, an empty one marked so; otherwise only the
	 * saved states.
	 */
	public static NamedInteger[] getSavedStateNames(Client client, int slot, boolean forSave, int chassis) throws IOException {
		int[] saved = getSavedStates(client, slot, chassis);
		List<NamedInteger> names = new ArrayList<NamedInteger>();
		for (int i = 0; i < saved.length; i++) {
			// Entry i of the card's answer is state number i + 1, so RESET_STATE is entry 0.
			int id = i + 1;
			if (forSave || saved[i] != 0) {
				String name = (id == RESET_STATE) ? "Reset state" : "State " + id;
				// For example, an empty entry 1 listed for saving is named "State 2 (empty)".
				names.add(new NamedInteger(id, (saved[i] != 0) ? name : name + " (empty)"));
			}
		}
		return names.toArray(new NamedInteger[0]);
	}

	private static int[] getSavedStates(Client client, int slot, int chassis) throws IOException {
		return recvInts(client, slot, chassis, Client.opCreate(Switch.Req.switchGetSavedStates), Client.opCreate(Switch.Resp.switchGetSavedStates));
	}

	public static void setSavedState(Client client, int slot, int id, IntegerBitSet bitSet, int chassis) throws IOException {
		// Stored from word 0 on, as many words as bitSet holds.
		sendRecv(client, slot, chassis, Client.opCreate(Switch.Req.switchSetSavedState, id, bitSet.toArray()),
				Client.opCreate(Switch.Resp.switchSetSavedState));
	}

	/** Fills every word bitSet has from the state; words the state lacks are clear. */
	public static void getSavedState(Client client, int slot, int id, IntegerBitSet bitSet, int chassis) throws IOException {
		int[] words = recvInts(client, slot, chassis, Client.opCreate(Switch.Req.switchGetSavedState, id),
				Client.opCreate(Switch.Resp.switchGetSavedState));
		// Only bitSet's own words are filled. A longer state is cut short, and a shorter one is
		// padded with 0: a 2-word state in a 3-word set leaves word 2 at 0.
		for (int i = 0; i < bitSet.asList().size(); i++) {
			bitSet.setValue(i, (i < words.length) ? words[i] : 0);
		}
	}

	public static void eraseState(Client client, int slot, int id, int chassis) throws IOException {
		sendRecv(client, slot, chassis, Client.opCreate(Switch.Req.switchEraseState, id), Client.opCreate(Switch.Resp.switchEraseState));
	}

	public static boolean getResetStateExists(Client client, int slot, int chassis) throws IOException {
		int[] saved = getSavedStates(client, slot, chassis);
		// The length check keeps an empty answer from indexing past the end of the array.
		return saved.length >= RESET_STATE && saved[RESET_STATE - 1] != 0;
	}

	/** Words of a relay driver board's FRAM. */
	public static int[] getFRAM(Client client, int slot, int rdb, int word, int count) throws IOException {
		// Always NO_CHASSIS, because this method takes no chassis.
		return recvInts(client, slot, NO_CHASSIS, Client.opCreate(Switch.Req.switchGetFram, rdb, word, count),
				Client.opCreate(Switch.Resp.switchGetFram));
	}

	/** How often each coil bit has been engaged. */
	public static int[] getOdometers(Client client, int slot, int[] bits, int chassis) throws IOException {
		// The counts come back in the same order as bits.
		return recvInts(client, slot, chassis, Client.opCreate(Switch.Req.switchGetOdometers, bits),
				Client.opCreate(Switch.Resp.switchGetOdometers));
	}

	public static void setOdometers(Client client, int slot, int[] bits, int[] values, int chassis) throws IOException {
		// bits and values pair up by index.
		sendRecv(client, slot, chassis, Client.opCreate(Switch.Req.switchSetOdometers, bits, values),
				Client.opCreate(Switch.Resp.switchSetOdometers));
	}

	/**
	 * An image file of the card's flash, scaled. Without a name (location tells which image was
	 * wanted), without the file or when it is no image, an IOException.
	 */
	public static Image getImage(Client client, int slot, String name, double scale, int chassis, String location) throws IOException {
		// location is used only in the error message.
		if (name == null) {
			throw new IOException("No image for " + location);
		}
		// ImageIO.read returns null, rather than throwing, when no reader knows the format.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(readFlashFile(client, slot, name)));
		if (image == null) {
			throw new IOException("Not an image: " + name);
		}
		// Each side is rounded and kept at least 1, because a BufferedImage with a side of 0
		// throws. A 100-pixel side at scale 0.004 gives 0.4, which rounds to 0 and is kept at 1.
		int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
		// ARGB keeps the source image's transparency.
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = scaled.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, 0, 0, width, height, null);
		graphics.dispose();
		return scaled;
	}

	/** An int reply: over REST its text. */
	private static int recvInt(Client client, int slot, int chassis, Operation request, Operation reply) throws IOException {
		String text = sendRecv(client, slot, chassis, request, reply);
		// Parsed as a long and then cast, so "4294967295" becomes -1 instead of failing. Text
		// outside the long range still throws NumberFormatException.
		return (text != null) ? (int) Long.parseLong(text.trim()) : (Integer) reply.getArg(1);
	}

	/** An int array reply: over REST its comma-separated text. */
	private static int[] recvInts(Client client, int slot, int chassis, Operation request, Operation reply) throws IOException {
		String text = sendRecv(client, slot, chassis, request, reply);
		return (text != null) ? EXP2Restful.toInts(text) : (int[]) reply.getArg(1);
	}

	/**
	 * One component of the Monitor and Control tab with the display that draws it: the relays
	 * drawn together (a relay, or the members of one relay group, on one display), an attenuator
	 * with its definition, or a parallel I/O. Exactly one kind is set; relays is empty otherwise.
	 */
	public static class DisplayEntry {
		public Display display = null;
		public Collection<Relay> relays = new ArrayList<Relay>();
		public Attenuator attenuator = null;
		public AttenuatorDefinition attenuatorDefinition = null;
		public Pio pio = null;
	}

	/**
	 * The relays of a template configuration. Each element of ids is the relay definition of one
	 * port of the card as getRelayIds reports them (null for an empty port). Port i uses the drive
	 * lines of port portRemaps.get(i) when it is remapped, else of port i, so a definition's bit
	 * offsets count from that port's first drive line. Relay and channel names take the port as
	 * prefix: relay K1 and pin COM of the third port become "P3_K1" and "P3_COM"; the members of
	 * a definition with several relays share the port as their group.
	 */
	public static Collection<Relay> getRelaysFromIds(List ids, Map<Integer,Integer> portRemaps, String model) {
		Collection<Relay> relays = new ArrayList<Relay>();
		for (int i = 0; i < ids.size(); i++) {
			// Empty ports are null and are skipped, as is any element that is not a
			// RelayDefinition.
			if (!(ids.get(i) instanceof RelayDefinition)) {
				continue;
			}
			RelayDefinition definition = (RelayDefinition) ids.get(i);
			// The relay names, bits and relay.port all follow the remapped port, not i.
			int port = remapPort(i, portRemaps);
			int base = port * DriveLine.PORT_WIDTH;
			// Ports are numbered from 0 and names from 1, so port 2 is named "P3".
			String prefix = portName(port);
			// When a definition has several relays they share the port as their group, so
			// getDisplays shows them as one component. A lone relay keeps its own group.
			for (Relay member : definition.relays) {
				Collection<Relay.Connection> connections = new ArrayList<Relay.Connection>();
				for (Relay.Connection connection : member.connections) {
					Collection<Relay.Throw> thros = new ArrayList<Relay.Throw>();
					for (Relay.Throw t : connection.thros) {
						// New throws are built because one definition can stand on several ports.
						// The definition's own throws must keep their unshifted offsets.
						thros.add(new Relay.Throw(portBit(t.index, base), portBit(t.complementIndex, base), t.activeHigh, t.map,
								Configurations.defaultChannelName(prefix, t.channel), t.channel, t.type,
								t.readBackAvailable, t.readBackInverted, t.hidden));
					}
					connections.add(new Relay.Connection(Configurations.defaultChannelName(prefix, connection.channel),
							connection.channel, thros));
				}
				Relay.Reset reset = null;
				if (member.reset != null) {
					reset = new Relay.Reset(portBit(member.reset.index, base), member.reset.activeHigh,
							member.reset.automaticReset, member.reset.automaticCutoff, member.reset.map);
					// nonlatching is not among the constructor's arguments, so it is copied
					// separately.
					reset.nonlatching = member.reset.nonlatching;
				}
				// This constructor takes the relay's bits from the connections, now on the port's lines.
				Relay relay = new Relay(prefix + "_" + member.name, member.map,
						(definition.relays.size() > 1) ? prefix : member.group, member.display, member.clas, member.hidden,
						definition.id, member.throwsAreMutuallyExclusive, member.neverInUse, connections, reset);
				// amplifier and port are set after the relay is constructed.
				relay.amplifier = definition.amplifier;
				relay.port = port;
				relays.add(relay);
			}
		}
		return relays;
	}

	/**
	 * The parallel I/O of a template configuration: a port whose definition has no relays is a
	 * soft parallel I/O named after the port ("P3"), over the port's relay drive lines. Ports are
	 * found and remapped as in getRelaysFromIds.
	 */
	public static Collection<Pio> getPiosFromIds(List ids, Map<Integer,Integer> portRemaps, String model) {
		Collection<Pio> pios = new ArrayList<Pio>();
		for (int i = 0; i < ids.size(); i++) {
			// A definition with no relays marks a port as a parallel I/O port.
			if ((ids.get(i) instanceof RelayDefinition) && ((RelayDefinition) ids.get(i)).relays.isEmpty()) {
				int port = remapPort(i, portRemaps);
				Collection<Integer> bits = new TreeSet<Integer>();
				// The last two lines of a port are its don't-care and reset lines.
				for (int bit = 0; bit < DriveLine.PORT_WIDTH - 2; bit++) {
					// With a port width of w, port 1 covers bits w to 2w - 3.
					bits.add(port * DriveLine.PORT_WIDTH + bit);
				}
				Pio pio = new Pio(portName(port), Pio.Type.soft, "", "", "", false, false, bits, -1);
				pio.port = port;
				pios.add(pio);
			}
		}
		return pios;
	}

	private static int remapPort(int port, Map<Integer,Integer> portRemaps) {
		// A null map means no port is remapped.
		Integer remapped = (portRemaps != null) ? portRemaps.get(port) : null;
		return (remapped != null) ? remapped : port;
	}

	private static String portName(int port) {
		return "P" + (port + 1);
	}

	/** A definition's bit offset on the port's lines; a negative offset (none) stays as it is. */
	private static int portBit(int offset, int base) {
		// For example, offset 3 on base 32 gives 35. An offset of -1 stays -1, so checks such as
		// t.index >= 0 still hold.
		return (offset >= 0) ? base + offset : offset;
	}

	/**
	 * Builds the path graph of the relays: a base channel for each configuration channel and each
	 * channel a relay pin names (a channel that is no configuration channel is external, the end
	 * of a path), and a base connection for each connection of a relay that joins a channel. A
	 * connection sets its throws' bits (and complements and the relay's reset bit) in group 0,
	 * the card's coil bit set. Connections that share a coil bit switch together, so each is a
	 * dependent of the others.
	 */
	public static void addChannels(Map<String,BaseChannel> channels, Collection<Relay> relays,
			Collection<ex.switchx.configuration.Channel> configurationChannels) {
		for (ex.switchx.configuration.Channel configurationChannel : configurationChannels) {
			BaseChannel channel = getBaseChannel(channels, configurationChannel.name);
			// Configuration channels are set up first, so their flags hold however a relay names
			// them later.
			channel.setExternal(!configurationChannel.isConfiguration);
			channel.setSource(configurationChannel.isSource);
			channel.setNeverInUse(configurationChannel.neverIsInUse);
		}
		Map<Integer,Collection<BaseConnection>> connectionsByBit = new HashMap<Integer,Collection<BaseConnection>>();
		for (Relay relay : relays) {
			// number counts every connection of the relay, skipped ones too, so a name like "K1.2"
			// keeps its position in the relay.
			int number = 0;
			for (Relay.Connection relayConnection : relay.connections) {
				number++;
				// A connection whose pole and throws name no valid channel has no path to join.
				if (!joinsChannel(relayConnection)) {
					continue;
				}
				BaseConnection connection = new BaseConnection(relayConnection.thros.size());
				connection.setName((relay.connections.size() > 1) ? relay.name + "." + number : relay.name);
				// Group 0 is the card's coil bit set.
				connection.setGroup(0);
				connection.setNeverInUse(relay.neverInUse);
				if (Relay.isValidChannel(relayConnection.channel)) {
					BaseChannel pole = getBaseChannel(channels, relayConnection.channel);
					connection.setPole(pole);
					pole.addConnection(connection);
				}
				int index = 0;
				for (Relay.Throw t : relayConnection.thros) {
					if (Relay.isValidChannel(t.channel)) {
						BaseChannel thro = getBaseChannel(channels, t.channel);
						connection.setThrow(index, thro);
						thro.addConnection(connection);
					}
					// Only throws that have a coil bit are tracked for switching together.
					if (t.index >= 0) {
						// A bit that two throws share (the NO and NC side of one coil) keeps its
						// state when the other throw is released.
						connection.setThrowBit(index, t.index, t.activeHigh, sharesBit(relayConnection, t));
						Collection<BaseConnection> sharing = connectionsByBit.get(t.index);
						if (sharing == null) {
							// Insertion order gives dependents in the order of relays and
							// connections, and a connection added twice for one bit appears only
							// once.
							sharing = new LinkedHashSet<BaseConnection>();
							connectionsByBit.put(t.index, sharing);
						}
						sharing.add(connection);
					}
					if (t.complementIndex >= 0) {
						connection.setThrowBitComplement(index, t.complementIndex);
					}
					index++;
				}
				if (relay.reset != null && relay.reset.index >= 0) {
					connection.setResetBit(relay.reset.index, relay.reset.automaticReset);
				}
			}
		}
		// A connection on several bits gets all of each bit's sharers. If A shares bit 4 with B
		// and bit 5 with C, A's dependents are B and C.
		Map<BaseConnection,Collection<BaseConnection>> dependents = new LinkedHashMap<BaseConnection,Collection<BaseConnection>>();
		for (Collection<BaseConnection> sharing : connectionsByBit.values()) {
			for (BaseConnection connection : sharing) {
				Collection<BaseConnection> others = dependents.get(connection);
				if (others == null) {
					others = new LinkedHashSet<BaseConnection>();
					dependents.put(connection, others);
				}
				others.addAll(sharing);
				// Removed after addAll, because each sharing set contains the connection itself.
				others.remove(connection);
			}
		}
		// A connection with no coil bit gets no call here; one that is alone on all its bits gets
		// an empty array.
		for (Map.Entry<BaseConnection,Collection<BaseConnection>> entry : dependents.entrySet()) {
			entry.getKey().setDependents(entry.getValue().toArray(new BaseConnection[0]));
		}
		// Saved, so that Connections.reset drops the dummy connections added to a channel later.
		for (BaseChannel channel : channels.values()) {
			channel.finishConnections(new BaseConnection[0], true);
		}
	}

	/**
	 * Returns the channel of that name, creating and adding one when it is missing.
	 */
	private static BaseChannel getBaseChannel(Map<String,BaseChannel> channels, String name) {
		BaseChannel channel = channels.get(name);
		if (channel == null) {
			channel = new BaseChannel();
			channel.setName(name);
			channels.put(name, channel);
		}
		return channel;
	}

	private static boolean joinsChannel(Relay.Connection connection) {
		if (Relay.isValidChannel(connection.channel)) {
			return true;
		}
		for (Relay.Throw t : connection.thros) {
			if (Relay.isValidChannel(t.channel)) {
				return true;
			}
		}
		return false;
	}

	private static boolean sharesBit(Relay.Connection connection, Relay.Throw thro) {
		for (Relay.Throw other : connection.thros) {
			// Throws are compared by identity, so two equal throws still count as two.
			if (other != thro && other.index == thro.index) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a meta channel for each multiwire channel, its base channels placed by wire type
	 * (H1, L1, H2, ...), and the meta connections between them: where each wire of a meta channel
	 * is the pole of a base connection and those connections switch together (one connection and
	 * its dependents), throw j of the meta connection is the meta channel whose wires are the
	 * connections' throws j.
	 */
	public static void addMultiwireChannels(Map<String,BaseChannel> channels, Map<String,MetaChannel> metaChannels,
			Collection<Multiwire> multiwires) {
		for (Multiwire multiwire : multiwires) {
			// One place per wire type, indexed by ordinal. A type the multiwire lacks stays null,
			// and a type given twice keeps the last wire.
			ex.switchx.path.Channel[] wires = new ex.switchx.path.Channel[Multiwire.Channel.Type.values().length];
			for (Multiwire.Channel wire : multiwire.channels) {
				BaseChannel channel = channels.get(wire.name);
				if (channel == null) {
					// A wire no relay reaches.
					channel = getBaseChannel(channels, wire.name);
					// Must be finished here, because addChannels has to have run first and has
					// already finished every other channel.
					channel.finishConnections(new BaseConnection[0], true);
				}
				wires[wire.type.ordinal()] = channel;
			}
			MetaChannel metaChannel = new MetaChannel(wires);
			metaChannel.setName(multiwire.name);
			metaChannels.put(multiwire.name, metaChannel);
		}
		// Every meta channel exists before any connection is made, since a connection's throws can
		// be any meta channel.
		for (MetaChannel metaChannel : metaChannels.values()) {
			addMetaConnections(metaChannel, metaChannels.values());
		}
		// Channels are finished only after all of them have their connections, because a channel's
		// connections also come from the other channels' passes.
		for (MetaChannel metaChannel : metaChannels.values()) {
			metaChannel.finishConnections(new MetaConnection[0], true);
		}
	}

	private static void addMetaConnections(MetaChannel pole, Collection<MetaChannel> metaChannels) {
		ex.switchx.path.Channel[] wires = pole.getBaseChannels();
		int first = 0;
		// The connections are found from the poles of the first wire present.
		while (first < wires.length && wires[first] == null) {
			first++;
		}
		// A multiwire with no wires gets no connections.
		if (first == wires.length) {
			return;
		}
		for (BaseConnection start : ((BaseChannel) wires[first]).getConnections()) {
			// Only connections whose pole is this wire are used. Connections that reach it as a
			// throw are found from the other channel's side.
			if (!start.hasPole(wires[first])) {
				continue;
			}
			int throwCount = start.getAllThrows().length;
			BaseConnection[] members = new BaseConnection[wires.length];
			boolean complete = true;
			for (int k = 0; k < wires.length && complete; k++) {
				if (wires[k] != null) {
					members[k] = switchedWith(start, wires[k]);
					// Every present wire needs a connection that is switched with start and has
					// the same throw count. One missing drops the candidate.
					complete = members[k] != null && members[k].getAllThrows().length == throwCount;
				}
			}
			if (!complete) {
				continue;
			}
			int[] poleRemap = new int[wires.length];
			java.util.Arrays.fill(poleRemap, -1);
			int[][] throwRemap = new int[throwCount][wires.length];
			MetaChannel[] thros = new MetaChannel[throwCount];
			boolean joins = false;
			for (int j = 0; j < throwCount; j++) {
				java.util.Arrays.fill(throwRemap[j], j);
				ex.switchx.path.Channel[] throwWires = new ex.switchx.path.Channel[wires.length];
				for (int k = 0; k < wires.length; k++) {
					throwWires[k] = (members[k] != null) ? members[k].getThrow(j) : null;
				}
				for (MetaChannel metaChannel : metaChannels) {
					// When several meta channels match, the last one becomes throw j.
					if (metaChannel != pole && MetaChannel.matches(metaChannel.getBaseChannels(), throwWires) == 0) {
						thros[j] = metaChannel;
						joins = true;
					}
				}
			}
			// A candidate whose throws reach no other meta channel adds no connection.
			if (!joins) {
				continue;
			}
			MetaConnection connection = new MetaConnection(members, poleRemap, throwRemap, throwCount);
			// For example, multiwire "CH1" with start "P1_K1" is named "CH1 P1_K1".
			connection.setName(pole.getName() + " " + start.getName());
			connection.setPole(pole);
			pole.addConnection(connection);
			for (int j = 0; j < throwCount; j++) {
				if (thros[j] != null) {
					connection.setThrow(j, thros[j]);
					thros[j].addConnection(connection);
				}
			}
		}
	}

	/** The connection on that pole switched with start: start itself or one of its dependents. */
	private static BaseConnection switchedWith(BaseConnection start, ex.switchx.path.Channel pole) {
		if (start.hasPole(pole)) {
			return start;
		}
		// The dependents are the connections addChannels found sharing a coil bit with start.
		for (BaseConnection dependent : start.getDependents()) {
			if (dependent.hasPole(pole)) {
				return dependent;
			}
		}
		return null;
	}

	/**
	 * The all-clear coil bit set: whole 32-bit words, from word 0 up to the word of the highest
	 * coil bit of the relays (throws, complements, resets), the soft parallel I/O and the
	 * attenuators. Hard (TTL) parallel I/O has no coil bits.
	 */
	public static IntegerBitSet getClearBitSet(Collection<Relay> relays, Collection<Pio> pios,
			Collection<Attenuator> attenuators, Map<String,AttenuatorDefinition> attenuatorDefinitions) {
		// -1 means no bit yet; if no bit is found, the result has no words.
		int highest = -1;
		for (Relay relay : relays) {
			highest = highestBit(relay, highest);
		}
		for (Pio pio : pios) {
			if (pio.type != Pio.Type.hard) {
				highest = highestBit(pio.bits, highest);
			}
		}
		for (Attenuator attenuator : attenuators) {
			highest = highestBit(attenuator.bits, highest);
			if (attenuator.relay != null) {
				highest = highestBit(attenuator.relay, highest);
			}
		}
		IntegerBitSet clearBitSet = new IntegerBitSet();
		// With 32-bit words, a highest bit of 40 gives words 0 and 1, while 31 gives only word 0.
		for (int word = 0; highest >= 0 && word <= highest / IntegerBitSet.INT_BITS; word++) {
			clearBitSet.setValue(word, 0);
		}
		return clearBitSet;
	}

	private static int highestBit(Relay relay, int highest) {
		highest = highestBit(relay.bits, highest);
		// A reset index of -1 leaves highest unchanged.
		return (relay.reset != null) ? Math.max(highest, relay.reset.index) : highest;
	}

	private static int highestBit(Collection<Integer> bits, int highest) {
		for (int bit : bits) {
			highest = Math.max(highest, bit);
		}
		return highest;
	}

	/**
	 * The components to show, each with its display (an empty display, which has no images, when
	 * the configuration names none, so the component shows in its plain form). Relays come first:
	 * a relay's display is its own, or else its definition's; relays in one group on one display
	 * are one component, any other relay is one alone. A relay with no display is left out when
	 * it is hidden or has no coil bits (a passive device). Then each attenuator with its
	 * definition, then each parallel I/O.
	 */
	public static Collection<DisplayEntry> getDisplays(Map<String,Display> displays, Collection<Relay> relays,
			Map<String,RelayDefinition> relayDefinitions, Collection<Attenuator> attenuators,
			Map<String,AttenuatorDefinition> attenuatorDefinitions, Collection<Pio> pios) throws ConfigurationException {
		Map<String,DisplayEntry> relayEntries = new LinkedHashMap<String,DisplayEntry>();
		for (Relay relay : relays) {
			String displayId = relay.display;
			RelayDefinition definition = (relayDefinitions != null) ? relayDefinitions.get(relay.definition) : null;
			// A relay with no display takes the first non-empty display among its definition's
			// members.
			if ((displayId == null || displayId.isEmpty()) && definition != null) {
				for (Relay member : definition.relays) {
					// Only relay.display may be null here; isEmpty is called directly on each
					// member's display.
					if (!member.display.isEmpty()) {
						displayId = member.display;
						break;
					}
				}
			}
			if (displayId == null) {
				displayId = "";
			}
			if (displayId.isEmpty() && (relay.hidden || relay.bits.isEmpty())) {
				continue;
			}
			// For example, the key "d1\ngroup P3". A group on two displays gives two entries, and
			// the "group" and "relay" prefixes keep a group apart from a relay of the same name.
			String key = displayId + "\n" + ((relay.group != null && !relay.group.isEmpty()) ? "group " + relay.group : "relay " + relay.name);
			DisplayEntry entry = relayEntries.get(key);
			if (entry == null) {
				entry = new DisplayEntry();
				entry.display = getDisplay(displays, displayId);
				relayEntries.put(key, entry);
			}
			entry.relays.add(relay);
		}
		// Relays come first, in order of first appearance, then attenuators, then parallel I/O.
		Collection<DisplayEntry> entries = new ArrayList<DisplayEntry>(relayEntries.values());
		for (Attenuator attenuator : attenuators) {
			DisplayEntry entry = new DisplayEntry();
			entry.display = getDisplay(displays, attenuator.display);
			entry.attenuator = attenuator;
			// The definition is null when the map is null or has no entry for it.
			entry.attenuatorDefinition = (attenuatorDefinitions != null) ? attenuatorDefinitions.get(attenuator.definition) : null;
			entries.add(entry);
		}
		for (Pio pio : pios) {
			DisplayEntry entry = new DisplayEntry();
			entry.display = getDisplay(displays, pio.display);
			entry.pio = pio;
			entries.add(entry);
		}
		return entries;
	}

	/** The display of that id, or an empty one (no images, no regions) with the id. */
	private static Display getDisplay(Map<String,Display> displays, String id) throws ConfigurationException {
		// A null map or a null id gives the empty display.
		Display display = (displays != null && id != null) ? displays.get(id) : null;
		if (display == null) {
			try {
				// The new document exists only to create the element.
				Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.newDocument().createElement(Display.getTagName());
				element.setAttribute("id", (id != null) ? id : "");
				display = new Display(element);
			} catch (ParserConfigurationException e) {
				throw new ConfigurationException(e.getMessage());
			}
		}
		return display;
	}

	/** The number of TTL boards the hard parallel I/O of the entries use: the highest board + 1. */
	public static int getTtlCount(Collection<DisplayEntry> entries) {
		int count = 0;
		for (DisplayEntry entry : entries) {
			if (entry.pio != null && entry.pio.type == Pio.Type.hard) {
				// If boards 0 and 2 are used, the count is 3, so board 1 is counted too.
				count = Math.max(count, entry.pio.board + 1);
			}
		}
		return count;
	}
}
