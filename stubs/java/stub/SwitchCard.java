package stub;

import ex.Client;
import ex.platform.Errors;
import ex.spec.Common;
import ex.spec.Switch;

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

/**
 * Stand-in for one switch card in the chassis stand-in: not a real card. Its facts come from
 * card.properties in its folder, and the other files of the folder are its flash, held in memory.
 * It keeps its lock (per client session) and its settling state.
 */
public class SwitchCard {

	/** How long the relays settle after a change. */
	static final long SETTLE_MILLIS = 300;

	final int slot;
	final Properties facts = new Properties();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	private ChassisStandIn.Session lockHolder = null;
	private long settledAt = 0;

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
		}
		throw new ChassisStandIn.CardError(Errors.UNSUPPORTED);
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

	/** Puts the card back in its power-on state. */
	void reset() {
		startSettling();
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
