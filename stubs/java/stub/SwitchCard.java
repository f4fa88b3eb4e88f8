package stub;

import ex.Client;
import ex.platform.Errors;
import ex.spec.Common;
import ex.spec.Switch;
import ex.switchx.SwitchCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for one switch card in the chassis stand-in: not a real card. Its facts come from
 * card.properties in its folder, and the other files of the folder are its flash, held in memory.
 * It keeps its lock (per client session) and its settling state, its coil image (coilWords words
 * of 32 bits) with the read-back that follows it once the relays settle, an odometer per coil bit
 * counting each time the bit is engaged, its TTL boards (ttlBoards; their own inputs ttlInputs),
 * saved states 1 to states (1 is the reset state), the FRAM words of each relay driver board
 * (fram.N for board N) and, on a template card, the relay definition key of each port (portKeys).
 * Lists in card.properties are comma-separated numbers. Cards reached over REST also run the self
 * test below.
 */
public class SwitchCard {

	/** How long the relays settle after a change. */
	static final long SETTLE_MILLIS = 300;

	final int slot;
	final Properties facts = new Properties();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	private ChassisStandIn.Session lockHolder = null;
	private long settledAt = 0;

	private final int[] coils;
	/** What the relays report; it takes the coils' value once they have settled. */
	private int[] readBack;
	private final int[] odometers;
	private final int[] ttlDrives, ttlMasks, ttlInputs;
	private final int stateCount;
	private final Map<Integer, int[]> states = new TreeMap<Integer, int[]>();
	private final Map<Integer, int[]> fram = new HashMap<Integer, int[]>();
	private final int[] portKeys;
	private int selfTestThreshold;
	private long selfTestEndsAt = 0;
	/** The results of the running self test and of the last finished one, by operation. */
	private Map<Switch.Req, Object> selfTestRunning = null, selfTestResults = new HashMap<Switch.Req, Object>();

	SwitchCard(int slot, File folder) throws IOException {
		this.slot = slot;
		for (File file : folder.listFiles()) {
			if (file.getName().equals("card.properties")) {
				try (InputStream in = new FileInputStream(file)) {
					facts.load(in);
				}
			} else if (file.isFile()) {
				files.put(file.getName(), Files.readAllBytes(file.toPath()));
			}
		}
		coils = new int[Integer.decode(facts.getProperty("coilWords", "4"))];
		readBack = coils.clone();
		odometers = new int[coils.length * Integer.SIZE];
		int boards = Integer.decode(facts.getProperty("ttlBoards", "0"));
		ttlDrives = new int[boards];
		ttlMasks = new int[boards];
		ttlInputs = Arrays.copyOf(numbers(facts.getProperty("ttlInputs", "")), boards);
		stateCount = Integer.decode(facts.getProperty("states", "8"));
		for (String name : facts.stringPropertyNames()) {
			if (name.startsWith("fram.")) {
				fram.put(Integer.decode(name.substring(5)), numbers(facts.getProperty(name)));
			}
		}
		portKeys = numbers(facts.getProperty("portKeys", ""));
		selfTestThreshold = Integer.decode(facts.getProperty("selfTestThreshold", "1000"));
	}

	/** "1, 0x20,-1" gives {1, 32, -1}; values up to 0xFFFFFFFF are taken as 32 bits. */
	static int[] numbers(String list) {
		if (list.trim().isEmpty()) {
			return new int[0];
		}
		String[] items = list.split(",");
		int[] values = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			values[i] = (int) (long) Long.decode(items[i].trim());
		}
		return values;
	}

	/**
	 * The reply values of one operation to this card, return code first.
	 */
	synchronized Object[] answer(ChassisStandIn.Session session, Client.OperationTemplate request, Object[] args) throws ChassisStandIn.CardError {
		if (request == Switch.Req.switchQuery) {
			return new Object[] {0, Integer.decode(facts.getProperty("kind", "1"))};
		} else if (request == Common.Req.moduleInfo) {
			return new Object[] {0, facts.getProperty("serial", ""), facts.getProperty("model", "")};
		} else if (request == Common.Req.moduleVersion) {
			return new Object[] {0, facts.getProperty("version", "")};
		} else if (request == Common.Req.selfTest) {
			// Always a pass with code 0, whatever the relays' state; a real card's self test
			// reports what it found.
			return new Object[] {0, 0, "Self test passed"};
		} else if (request == Common.Req.lock) {
			if (lockHolder == session) {
				throw new ChassisStandIn.CardError(Errors.ALREADY_LOCKED);
			}
			checkLock(session);
			lockHolder = session;
			return new Object[] {0};
		} else if (request == Common.Req.unlock) {
			checkLock(session);
			lockHolder = null;
			return new Object[] {0};
		} else if (request == Common.Req.reset) {
			checkLock(session);
			reset();
			return new Object[] {0};
		} else if (request == Switch.Req.switchGetIsDebounced) {
			return new Object[] {0, isSettling()};
		} else if (request == Switch.Req.switchGetCoils || request == Switch.Req.switchGetReadback) {
			int first = (Integer) args[0], count = (Integer) args[1];
			checkRange(first, count, coils.length);
			if ((Boolean) args[2]) {
				awaitSettled();
			}
			int[] image = (request == Switch.Req.switchGetCoils) ? coils : readBack();
			return new Object[] {0, Arrays.copyOfRange(image, first, first + count)};
		} else if (request == Switch.Req.switchSetCoils) {
			checkLock(session);
			int[] words = (int[]) args[1];
			checkRange((Integer) args[0], words.length, coils.length);
			if ((Boolean) args[2]) {
				awaitSettled();
				checkLock(session);
			}
			setCoils((Integer) args[0], words);
			return new Object[] {0};
		} else if (request == Switch.Req.switchGetTtlDrive) {
			return new Object[] {0, ttlDrives[board(args[0])]};
		} else if (request == Switch.Req.switchGetTtlMask) {
			return new Object[] {0, ttlMasks[board(args[0])]};
		} else if (request == Switch.Req.switchGetTtlInput) {
			// Driven bits read back what is driven; the others read the board's own inputs.
			int b = board(args[0]);
			return new Object[] {0, (ttlDrives[b] & ttlMasks[b]) | (ttlInputs[b] & ~ttlMasks[b])};
		} else if (request == Switch.Req.switchSetTtl) {
			checkLock(session);
			int b = board(args[0]);
			ttlDrives[b] = (Integer) args[1];
			ttlMasks[b] = (Integer) args[2];
			return new Object[] {0};
		} else if (request == Switch.Req.switchGetSavedStates) {
			int[] saved = new int[stateCount];
			for (int id : states.keySet()) {
				saved[id - 1] = 1;
			}
			return new Object[] {0, saved};
		} else if (request == Switch.Req.switchSetSavedState) {
			checkLock(session);
			states.put(state(args[0]), Arrays.copyOf((int[]) args[1], coils.length));
			return new Object[] {0};
		} else if (request == Switch.Req.switchGetSavedState) {
			int[] words = states.get(state(args[0]));
			if (words == null) {
				throw new ChassisStandIn.CardError(Errors.NO_SUCH_STATE);
			}
			return new Object[] {0, words.clone()};
		} else if (request == Switch.Req.switchEraseState) {
			checkLock(session);
			if (states.remove(state(args[0])) == null) {
				throw new ChassisStandIn.CardError(Errors.NO_SUCH_STATE);
			}
			return new Object[] {0};
		} else if (request == Switch.Req.switchGetOdometers) {
			int[] bits = (int[]) args[0];
			int[] counts = new int[bits.length];
			for (int i = 0; i < bits.length; i++) {
				checkRange(bits[i], 1, odometers.length);
				counts[i] = odometers[bits[i]];
			}
			return new Object[] {0, counts};
		} else if (request == Switch.Req.switchSetOdometers) {
			checkLock(session);
			int[] bits = (int[]) args[0], counts = (int[]) args[1];
			if (bits.length != counts.length) {
				throw new ChassisStandIn.CardError(Errors.INVALID_ARGUMENT);
			}
			for (int bit : bits) {
				checkRange(bit, 1, odometers.length);
			}
			for (int i = 0; i < bits.length; i++) {
				odometers[bits[i]] = counts[i];
			}
			return new Object[] {0};
		} else if (request == Switch.Req.switchGetFram) {
			int[] words = fram.get((Integer) args[0]);
			if (words == null) {
				throw new ChassisStandIn.CardError(Errors.INVALID_ARGUMENT);
			}
			int first = (Integer) args[1], count = (Integer) args[2];
			checkRange(first, count, words.length);
			return new Object[] {0, Arrays.copyOfRange(words, first, first + count)};
		} else if (request == Switch.Req.switchGetRelayKeys) {
			return new Object[] {0, portKeys.clone()};
		} else if (request == Switch.Req.switchGetFPGAVersion) {
			return new Object[] {0, facts.getProperty("fpgaVersion", "")};
		} else if (request == Switch.Req.switchGetCPLDVersion) {
			return new Object[] {0, facts.getProperty("cpldVersion", "")};
		} else if (request == Switch.Req.switchGetSerialNumber) {
			return new Object[] {0, facts.getProperty("serial", "")};
		} else if (request.toString().contains("SelfTest") || request.toString().startsWith("switchGetTotal_")) {
			return answerSelfTest(request, args);
		}
		throw new ChassisStandIn.CardError(Errors.UNSUPPORTED);
	}

	// Self test: it cycles each relay of the board layout the program shows (the SELFTEST_RELAYS
	// names of PerformDialog.relayNames_4410, relay i on coil bit i modulo the card's bits, so its
	// odometer counts the cycle) and then measures it. A relay past RELAY_LIFE operations has worn
	// open, past twice that it is welded shut; while any relay is open or shut no path resistance
	// is measured (status 3, not determined). Otherwise each relay's paths read its contacts'
	// spread plus 1 milliohm per 100 operations of wear, and a path above the threshold is high.

	static final long SELFTEST_MILLIS = 3000;
	static final int SELFTEST_RELAYS = 192;
	static final int RELAY_LIFE = 1000000;
	static final int PATH_NOT_DETERMINED = 3;

	private Object[] answerSelfTest(Client.OperationTemplate request, Object[] args) throws ChassisStandIn.CardError {
		boolean running = System.currentTimeMillis() < selfTestEndsAt;
		if (!running && selfTestRunning != null) {
			selfTestResults = selfTestRunning;
			selfTestRunning = null;
		}
		if (request == Switch.Req.switchGetSelfTestSupported) {
			return new Object[] {0, true};
		} else if (request == Switch.Req.switchSelfTestInitiate) {
			selfTestRunning = runSelfTest();
			selfTestEndsAt = System.currentTimeMillis() + SELFTEST_MILLIS;
			return new Object[] {0};
		} else if (request == Switch.Req.switchGetSelfTestInProgress) {
			return new Object[] {0, running};
		} else if (request == Switch.Req.switchGetSelfTestThreshold) {
			return new Object[] {0, selfTestThreshold};
		} else if (request == Switch.Req.switchPutSelfTestThreshold) {
			if ((Integer) args[0] <= 0) {
				throw new ChassisStandIn.CardError(Errors.INVALID_ARGUMENT);
			}
			selfTestThreshold = (Integer) args[0];
			return new Object[] {0};
		}
		// before a test has finished: no relays, status and totals 0
		Object result = selfTestResults.get(request);
		return new Object[] {0, (result != null) ? result : (Switch.Resp.valueOf(request.toString()).getArgs()[1] == int[].class) ? new int[0] : 0};
	}

	private Map<Switch.Req, Object> runSelfTest() {
		int[] odometer = new int[SELFTEST_RELAYS], high = new int[SELFTEST_RELAYS], low = new int[SELFTEST_RELAYS];
		int[] status = new int[SELFTEST_RELAYS], path = new int[SELFTEST_RELAYS];
		int[] highVariation = new int[SELFTEST_RELAYS], lowVariation = new int[SELFTEST_RELAYS];
		int shorted = 0, opened = 0, highVal = 0, notDetermined = 0;
		for (int i = 0; i < SELFTEST_RELAYS; i++) {
			odometers[i % odometers.length]++;
		}
		for (int i = 0; i < SELFTEST_RELAYS; i++) {
			odometer[i] = odometers[i % odometers.length];
			status[i] = (odometer[i] >= 2 * RELAY_LIFE) ? SwitchCore.SELFTEST_RELAY_SHORT
					: (odometer[i] >= RELAY_LIFE) ? SwitchCore.SELFTEST_RELAY_OPEN : SwitchCore.SELFTEST_RELAY_PASS;
			shorted += (status[i] == SwitchCore.SELFTEST_RELAY_SHORT) ? 1 : 0;
			opened += (status[i] == SwitchCore.SELFTEST_RELAY_OPEN) ? 1 : 0;
		}
		for (int i = 0; i < SELFTEST_RELAYS; i++) {
			if (shorted + opened > 0) {
				path[i] = PATH_NOT_DETERMINED;
				notDetermined++;
				continue;
			}
			// Resistances come from a formula of the relay index and its odometer, not from a
			// measurement: relay 0 with 0 operations reads high 150 and low 140.
			high[i] = 150 + (i * 37) % 100 + odometer[i] / 100;
			low[i] = high[i] - 10 - (i * 13) % 30;
			highVariation[i] = high[i] - selfTestThreshold;
			lowVariation[i] = low[i] - selfTestThreshold;
			path[i] = (high[i] > selfTestThreshold) ? SwitchCore.SELFTEST_RELAY_RES_PATH_HIGH : 1;
			highVal += (path[i] == SwitchCore.SELFTEST_RELAY_RES_PATH_HIGH) ? 1 : 0;
		}
		int failed = shorted + opened + highVal;
		Object[] values = {odometer, high, low, status, path, highVariation, lowVariation,
				(failed == 0) ? SwitchCore.SELFTEST_PASSED : SwitchCore.SELFTEST_FAILED,
				SELFTEST_RELAYS, SELFTEST_RELAYS, SELFTEST_RELAYS - failed, failed, shorted, opened, highVal, notDetermined, 0};
		Switch.Req[] requests = {Switch.Req.switchGetSelfTestRelayOdometer, Switch.Req.switchGetSelfTestHighPathRes,
				Switch.Req.switchGetSelfTestLowPathRes, Switch.Req.switchGetSelfTestRelayStatus, Switch.Req.switchGetSelfTestRelayPathResStatus,
				Switch.Req.switchGetSelfTestHighPathResVariation, Switch.Req.switchGetSelfTestLowPathResVariation, Switch.Req.switchGetSelfTestStatus,
				Switch.Req.switchGetTotal_Switches, Switch.Req.switchGetTotal_Tested, Switch.Req.switchGetTotal_Passed, Switch.Req.switchGetTotal_Failed,
				Switch.Req.switchGetTotal_Shorted, Switch.Req.switchGetTotal_Opened, Switch.Req.switchGetTotal_HighVal,
				Switch.Req.switchGetTotal_NotDetermined, Switch.Req.switchGetTotal_Unknown};
		Map<Switch.Req, Object> results = new HashMap<Switch.Req, Object>();
		for (int i = 0; i < requests.length; i++) {
			results.put(requests[i], values[i]);
		}
		return results;
	}

	/** A card locked by another client refuses changes. */
	void checkLock(ChassisStandIn.Session session) throws ChassisStandIn.CardError {
		if (lockHolder != null && lockHolder != session) {
			throw new ChassisStandIn.CardError(Errors.LOCKED);
		}
	}

	synchronized void release(ChassisStandIn.Session session) {
		if (lockHolder == session) {
			lockHolder = null;
		}
	}

	/** Puts the card back in its power-on state: the reset state (1) when saved, else all clear. */
	void reset() {
		int[] resetState = states.get(1);
		setCoils(0, (resetState != null) ? resetState : new int[coils.length]);
		Arrays.fill(ttlDrives, 0);
		Arrays.fill(ttlMasks, 0);
		startSettling();
	}

	/** Writes coil words from word first on; each bit that goes from clear to set counts on its odometer. */
	private void setCoils(int first, int[] words) {
		readBack();
		boolean changed = false;
		for (int i = 0; i < words.length; i++) {
			int word = first + i;
			int engaged = words[i] & ~coils[word];
			for (int bit = 0; bit < Integer.SIZE; bit++) {
				if ((engaged & (1 << bit)) != 0) {
					odometers[word * Integer.SIZE + bit]++;
				}
			}
			changed |= (coils[word] != words[i]);
			coils[word] = words[i];
		}
		if (changed) {
			startSettling();
		}
	}

	/** The read-back: the coils as they were before the last change until the relays have settled. */
	private synchronized int[] readBack() {
		if (!isSettling()) {
			readBack = coils.clone();
		}
		return readBack;
	}

	private synchronized void awaitSettled() throws ChassisStandIn.CardError {
		long now;
		while ((now = System.currentTimeMillis()) < settledAt) {
			try {
				wait(settledAt - now);
			} catch (InterruptedException e) {
				throw new ChassisStandIn.CardError(Errors.TIMEOUT);
			}
		}
	}

	private static void checkRange(int first, int count, int length) throws ChassisStandIn.CardError {
		if (first < 0 || count < 0 || first + count > length) {
			throw new ChassisStandIn.CardError(Errors.INVALID_ARGUMENT);
		}
	}

	private int board(Object arg) throws ChassisStandIn.CardError {
		checkRange((Integer) arg, 1, ttlDrives.length);
		return (Integer) arg;
	}

	private int state(Object arg) throws ChassisStandIn.CardError {
		checkRange((Integer) arg - 1, 1, stateCount);
		return (Integer) arg;
	}

	/** Called on every change of the relays: they settle for a while. */
	synchronized void startSettling() {
		settledAt = System.currentTimeMillis() + SETTLE_MILLIS;
		notifyAll();
	}

	synchronized boolean isSettling() {
		return System.currentTimeMillis() < settledAt;
	}

	/**
	 * Waits until a status bit of awaitSet is set or one of awaitClear is clear, and returns the
	 * status (bit 0: settling); a CardError of Errors.TIMEOUT when neither comes in time.
	 */
	synchronized int waitEvent(int seconds, int nanos, int awaitSet, int awaitClear) throws ChassisStandIn.CardError {
		long deadline = System.currentTimeMillis() + seconds * 1000L + nanos / 1000000;
		while (true) {
			long now = System.currentTimeMillis();
			int status = isSettling() ? 1 : 0;
			if ((status & awaitSet) != 0 || (~status & awaitClear) != 0) {
				return status;
			}
			if (now >= deadline) {
				throw new ChassisStandIn.CardError(Errors.TIMEOUT);
			}
			long until = (status != 0) ? Math.min(deadline, settledAt) : deadline;
			try {
				wait(Math.max(1, until - now));
			} catch (InterruptedException e) {
				throw new ChassisStandIn.CardError(Errors.TIMEOUT);
			}
		}
	}

	// Flash files: one open file per session.

	synchronized void openFile(ChassisStandIn.Session session, String name, String mode) throws ChassisStandIn.CardError {
		if (mode.equals("r")) {
			if (!files.containsKey(name)) {
				throw new ChassisStandIn.CardError(Errors.FILE_NOT_FOUND);
			}
			session.writing = null;
		} else if (mode.equals("w") || mode.equals("a")) {
			session.writing = new ByteArrayOutputStream();
			byte[] old = files.get(name);
			if (mode.equals("a") && old != null) {
				session.writing.writeBytes(old);
			}
		} else {
			throw new ChassisStandIn.CardError(Errors.INVALID_ARGUMENT);
		}
		session.fileCard = this;
		session.fileName = name;
		session.readPosition = 0;
	}

	static byte[] readFile(ChassisStandIn.Session session, int count) throws ChassisStandIn.CardError {
		if (session.fileCard == null || session.writing != null) {
			throw new ChassisStandIn.CardError(Errors.FILE_NOT_OPEN);
		}
		synchronized (session.fileCard) {
			byte[] content = session.fileCard.files.get(session.fileName);
			int start = Math.min(session.readPosition, content.length);
			int end = Math.min(content.length, start + Math.max(0, count));
			session.readPosition = end;
			return Arrays.copyOfRange(content, start, end);
		}
	}

	static void writeFile(ChassisStandIn.Session session, byte[] bytes) throws ChassisStandIn.CardError {
		if (session.fileCard == null || session.writing == null) {
			throw new ChassisStandIn.CardError(Errors.FILE_NOT_OPEN);
		}
		session.writing.writeBytes(bytes);
	}

	static void closeFile(ChassisStandIn.Session session) throws ChassisStandIn.CardError {
		if (session.fileCard == null) {
			throw new ChassisStandIn.CardError(Errors.FILE_NOT_OPEN);
		}
		if (session.writing != null) {
			synchronized (session.fileCard) {
				session.fileCard.files.put(session.fileName, session.writing.toByteArray());
			}
		}
		session.fileCard = null;
		session.writing = null;
	}
}
