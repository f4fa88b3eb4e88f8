/*
 * Implements a blocking TCP client for a framed binary request/response protocol. Each frame is a
 * one-byte protocol magic, a one-byte slot and a two-byte payload length, followed by big-endian
 * values written by DataOutputStream. An operation goes out as two frames: a header frame holding
 * a sequence check word, flags and opcode, then an arguments frame. opRecv reads the matching pair
 * back and fills the operation's argument array in place. The counters txSeq, rxSeq and pending
 * are shared by all calls on one connection and are reset by connect, which must run before any
 * exchange.
 */
package ex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

@SuppressWarnings("unused")
public class Client {

	/**
	 * Wire sizes in bytes of each value type as DataOutputStream encodes it; lengthOf and recv
	 * both depend on these matching the actual writes and reads.
	 */
	private final int  BYTE_SIZE = 1;
	private final int SHORT_SIZE = 2;
	private final int   INT_SIZE = 4;
	private final int  LONG_SIZE = 8;
	private final int FLOAT_SIZE = 4;
	private final int DOUBLE_SIZE= 8;
	private final int BOOL_SIZE  = 1;
	
	/**
	 * Milliseconds allowed for the TCP connect; DEFAULT_TIMEOUT is the SO_TIMEOUT applied to later
	 * reads, after which a blocked read throws SocketTimeoutException.
	 */
	private final int CONNECT_TIMEOUT = 5000;
	private final int   DEFAULT_TIMEOUT = 25000;
	
	private final int   DEFAULT_PORT = 7117;
	
	/**
	 * Expected first byte of every frame; recvHeader rejects a frame that starts with anything
	 * else.
	 */
	private final int  PROTOCOL_MAGIC = 182;
	private final int    PROTOCOL_MAX_LEN = 32767;
	
	/**
	 * XORed with the frame counter to form the 16-bit check word, e.g. txSeq 0 gives (short)
	 * 38341, which is -27195.
	 */
	private final int       MAGIC = 38341;
	// Control word bit 0: Message arguments follow
	private final int    ARGS_FOLLOW = 1 << 0;
	
	/**
	 * One Socket per Client; once closed it cannot be connected again, so reuse needs a new
	 * Client.
	 */
	private Socket socket = new Socket();
	
	private DataInputStream istream = null;
	private DataOutputStream ostream = null;
	
	/**
	 * Frames written, incremented in addHeader; each opSend writes two frames, so it advances this
	 * by two.
	 */
	private short txSeq;
	/**
	 * Frames whose header was read; starts at -1 so the first header read brings it to 0, matching
	 * txSeq's starting value.
	 */
	private short rxSeq;
	/**
	 * Payload bytes of the current incoming frame not yet consumed; recvHeader, recv and opRecv
	 * all read and reduce it, and a positive value means the next recv continues the same frame.
	 */
	private int pending;
	
	/**
	 * Null or empty portstring selects DEFAULT_PORT; a malformed number is rethrown as IOException
	 * so callers handle one exception type.
	 */
	public void connect(String server, String portstring) throws IOException {
		int port;
		
		if (portstring != null && !portstring.isEmpty()) {
			try {
				// Integer.decode accepts hex and octal prefixes too, so "0x1bcd" gives 7117.
				port = Integer.decode(portstring);
			} catch (NumberFormatException e) {
				throw new IOException(e);
			}
		} else {
			port = DEFAULT_PORT;
		}
		
		connect(InetAddress.getByName(server), port);		
	}
		
	/**
	 * A port of zero or below falls back to DEFAULT_PORT; the streams are buffered, so nothing
	 * reaches the peer until send() flushes.
	 */
	public synchronized void connect(InetAddress server, int port) throws IOException {
		if (port <= 0) {
			port = DEFAULT_PORT;
		}
		
		socket.connect(new InetSocketAddress(server, port), CONNECT_TIMEOUT);
		istream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		ostream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

		// Set after connecting because connect uses its own CONNECT_TIMEOUT; the counters reset so
		// each new connection starts its sequence at zero.
		socket.setSoTimeout(DEFAULT_TIMEOUT);
		txSeq = 0;
		rxSeq = (short) 65535;
		pending = 0;
	}

	public synchronized boolean isConnected() {		
		// Socket.isConnected stays true after close, so isClosed is checked as well; a peer that
		// hangs up is not detected here.
		return (socket.isConnected() && !socket.isClosed());
	}

	/**
	 * Any IOException from closing is ignored, so close never throws.
	 */
	public void close() {		
		try {
			socket.close();
		} catch (IOException ex) {
		}
	}

	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	public int getPort() {
		return socket.getPort();
	}

	public int getTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	public void setTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}
	
	public void setDefaultTimeout() throws SocketException {		
		setTimeout(DEFAULT_TIMEOUT);
	}
	
	/**
	 * Flushes every frame buffered by add; recv calls this before reading so a request is not
	 * stuck in the buffer while its reply is awaited.
	 */
	public void send() throws IOException {		
		ostream.flush();
	}

	/**
	 * Sums the payload bytes add would write: scalars take their fixed size, arrays a four-byte
	 * count plus elements, and strings a count plus characters plus a terminator; null input
	 * yields 0.
	 */
	private int lengthOf(Object[] values) throws IOException {
		int length = 0;
		
		if (values == null) {
			return 0;
		}
		
		for (Object value : values) {
			if (value instanceof String) {
				// "abc" gives 4 + 1 * (3 + 1) = 8 bytes.
				length += INT_SIZE + BYTE_SIZE * (((String) value).length() + 1);
			} else if (value instanceof Byte) {
				length += BYTE_SIZE;
			} else if (value instanceof byte[]) {				
				length += INT_SIZE + BYTE_SIZE * ((byte[]) value).length;
			} else if (value instanceof Short) {
				length += SHORT_SIZE;
			} else if (value instanceof short[]) {
				length += INT_SIZE + SHORT_SIZE * ((short[]) value).length;
			} else if (value instanceof Integer) {
				length += INT_SIZE;
			} else if (value instanceof int[]) {
				length += INT_SIZE + INT_SIZE * ((int[]) value).length;
			} else if (value instanceof Long) {
				length += LONG_SIZE;
			} else if (value instanceof long[]) {
				length += INT_SIZE + LONG_SIZE * ((long[]) value).length;
			} else if (value instanceof Float) {
				length += FLOAT_SIZE;
			} else if (value instanceof float[]) {
				length += INT_SIZE + FLOAT_SIZE * ((float[]) value).length;
			} else if (value instanceof Double) {
				length += DOUBLE_SIZE;
			} else if (value instanceof double[]) {
				length += INT_SIZE + DOUBLE_SIZE * ((double[]) value).length;				
			} else if (value instanceof Boolean) {
				length += BOOL_SIZE;
			} else if (value == null) {
				throw new IOException("Null data is not supported");
			} else {
				throw new IOException(value.getClass().getName() + " data type is not supported");
			}
		}
		
		return length;
	}
	
	private void addHeader(int slot, Object[] values) throws IOException {
		// Length, and with it the type check, is computed before any byte is written, so an
		// unsupported value throws without leaving a partial frame in the stream.
		int length = lengthOf(values);
		
		if (slot < 0) {
			throw new IOException("'" + slot + "' is not a valid slot number");
		}
		if (length > PROTOCOL_MAX_LEN) {
			throw new IOException("Data length exceeds maximum");
		}
		
		ostream.writeByte(PROTOCOL_MAGIC);
		// writeByte keeps only the low eight bits of slot.
		ostream.writeByte(slot);
		ostream.writeShort(length);
		txSeq++;
	}
	
	/**
	 * Writes one complete frame: header, then each value in array order using the same type tests
	 * as lengthOf, so the written byte count equals the header length.
	 */
	protected void add(int slot, Object[] values) throws IOException {
		int idx = 0;
		
		addHeader(slot, values);
		
		if (values == null) {
			return;
		}
		
		for (Object value : values) {
			if (value instanceof String) {				
				ostream.writeInt(((String) value).length() + 1);
				// writeBytes writes only the low byte of each char, matching lengthOf's one byte
				// per character.
				ostream.writeBytes((String) value);
				ostream.write((byte) 0);
			} else if (value instanceof Byte) {
				ostream.write((Byte) value);
			} else if (value instanceof byte[]) {
				ostream.writeInt(((byte[]) value).length);
				ostream.write((byte[]) value);
			} else if (value instanceof Short) {
				ostream.writeShort((Short) value);
			} else if (value instanceof short[]) {
				ostream.writeInt(((short[]) value).length);
				for (short v : (short[]) value) {
					ostream.writeShort(v);
				}
			} else if (value instanceof Integer) {
				ostream.writeInt((Integer) value);
			} else if (value instanceof int[]) {				
				ostream.writeInt(((int[]) value).length);				
				for (int v : (int []) value) {
					ostream.writeInt(v);
				}
			} else if (value instanceof Long) {
				ostream.writeLong((Long) value);
			} else if (value instanceof long[]) {
				ostream.writeInt(((long[]) value).length);				
				for (long v : (long []) value) {
					ostream.writeLong(v);
				}				
			} else if (value instanceof Float) {
				ostream.writeFloat((Float) value);
			} else if (value instanceof float[]) {
				ostream.writeInt(((float[]) value).length);				
				for (float v : (float []) value) {
					ostream.writeFloat(v);
				}				
			} else if (value instanceof Double) {
				ostream.writeDouble((Double) value);
			} else if (value instanceof double[]) {
				ostream.writeInt(((double[]) value).length);				
				for (double v : (double []) value) {
					ostream.writeDouble(v);
				}				
			} else if (value instanceof Boolean) {
				// true goes out as 0xFF and false as 0.
				ostream.writeByte(((Boolean) value).booleanValue() ? -1 : 0);
			} else if (value == null) {
				throw new IOException("Null data is not supported");
			} else {
				throw new IOException(value.getClass().getName() + " data type is not supported");
			}
			idx++;
		}
	}

	/**
	 * Reads a new frame header only when the previous frame is fully consumed; on slot mismatch
	 * the frame's payload is skipped so the stream is positioned at the next frame before the
	 * exception propagates.
	 */
	private void recvHeader(int slot) throws IOException {
		if (pending > 0) {
			return;
		}
		
		if (istream.readUnsignedByte() != PROTOCOL_MAGIC) {
			pending = 0;

			throw new IOException("Bad message header");
		}
		int slotrx = istream.readUnsignedByte();
		pending = istream.readUnsignedShort();

		if (slotrx != slot) {
			pending -= istream.skipBytes(pending);

			throw new IOException("Message slot mismatch, got slot " + slotrx + " when expecting " + slot);
		}
		rxSeq++;
	}

	/**
	 * Each element of values is either a Class naming the expected type or an existing value of
	 * that type, and is replaced with the decoded value. Arrays of matching length are filled in
	 * place, otherwise a new array is stored. Every read is checked against pending so decoding
	 * never runs past the current frame.
	 */
	protected void recv(int slot, Object[] values) throws IOException {
		int idx = 0;
		
		send();
		recvHeader(slot);
		
		if (values == null) {
			return;
		}
		
		for (Object value : values) {
			// Once the frame is exhausted, remaining placeholders that are values are turned into
			// their Class, which lets opRecv detect a short frame by the element not being a
			// value.
			if (pending <= 0) {
				if (!(value instanceof Class)) {
					values[idx] = value.getClass();
				}
			} else {
				if (value == String.class || value instanceof String) {
					byte[] buf;
					if (pending < INT_SIZE) {
						throw new IOException("Short message");
					}
					int len = istream.readInt();
					pending -= INT_SIZE;
					if (pending < BYTE_SIZE * len) {
						throw new IOException("Short array in message");
					}

					if (len > 0) {
						// len counts the terminator, so len - 1 characters are read and the final
						// byte is consumed and discarded; new String uses the platform default
						// charset.
						buf = new byte[len - 1];
						for(int i = 0; i < buf.length; i++) {
							buf[i] = istream.readByte();
							pending--;
						}
						values[idx] = new String(buf);
						istream.readByte();
						pending--;
					} else {
						values[idx] = "";
					}
				} else if (value == Byte.class || value instanceof Byte) {
					if (pending < BYTE_SIZE) {
						throw new IOException("Short message");
					}
					values[idx] = istream.readByte();
					pending--;
				} else if (value == byte[].class || value instanceof byte[]) {
					byte[] buf;
					if (pending < INT_SIZE) {
						throw new IOException("Short message");
					}
					int len = istream.readInt();
					pending -= INT_SIZE;
					if (pending < BYTE_SIZE * len) {
						throw new IOException("Short array in message");
					}
					
					// A caller-supplied byte[] of exactly len is reused; a Class placeholder never
					// equals buf, so it always gets a fresh array.
					buf = new byte[0];
					if (value instanceof byte[]) {
						buf = (byte[]) value;
					}
					if (buf != value || buf.length != len) {
						buf = new byte[len];
						values[idx] = buf;
					}
					// read may return fewer bytes than asked, so the offset advances by each
					// count; the loop stops when read returns a negative end-of-stream value.
					for (int offset = 0, rd = 0;
							offset < len;
							offset += rd) {

						if (rd < 0) {
							break;
						}

						rd = istream.read(buf, offset, len - offset);
						pending -= BYTE_SIZE * rd;
					}
				} else if (value == Short.class || value instanceof Short) {
					if (pending < SHORT_SIZE) {
						throw new IOException("Short message");
					}
					values[idx] = istream.readShort();
					pending -= SHORT_SIZE;
				} else if (value == short[].class || value instanceof short[]) {
					short[] buf;

					if (pending < INT_SIZE) {
						throw new IOException("Short message");
					}
					int len = istream.readInt();
					pending -= INT_SIZE;
					if (pending < SHORT_SIZE * len) {
						throw new IOException("Short array in message");
					}
					
					buf = new short[0];
					if (value instanceof short[]) {
						buf = (short[]) value;
					}
					if (buf != value || buf.length != len) {
						buf = new short[len];
						values[idx] = buf;
					}
					for(int i = 0; i < len; i++) {
						buf[i] = istream.readShort();
						pending -= SHORT_SIZE;
					}
				} else if (value == Integer.class || value instanceof Integer) {
					if (pending < INT_SIZE) {
						throw new IOException("Short message");
					}
					values[idx] = istream.readInt();
					pending -= INT_SIZE;
				} else if (value == int[].class || value instanceof int[]) {
					int[] buf;

					if (pending < INT_SIZE) {
						throw new IOException("Short message");
					}
					int len = istream.readInt();
					pending -= INT_SIZE;
					if (pending < INT_SIZE * len) {
						throw new IOException("Short array in message");
					}
					
					buf = new int[0];
					if (value instanceof int[]) {
						buf = (int[]) value;
					}
					if (buf != value || buf.length != len) {
						buf = new int[len];
						values[idx] = buf;
					}
					for(int i = 0; i < len; i++) {
						buf[i] = istream.readInt();
						pending -= INT_SIZE;
					}
				} else if (value == Long.class || value instanceof Long) {
					if (pending < LONG_SIZE) {
						throw new IOException("Short message");
					}
					values[idx] = istream.readLong();
					pending -= LONG_SIZE;
				} else if (value == long[].class || value instanceof long[]) {
					long[] buf;

					if (pending < INT_SIZE) {
						throw new IOException("Short message");
					}
					int len = istream.readInt();
					pending -= INT_SIZE;
					if (pending < LONG_SIZE * len) {
						throw new IOException("Short array in message");
					}
					
					buf = new long[0];
					if (value instanceof long[]) {
						buf = (long[]) value;
					}
					if (buf != value || buf.length != len) {
						buf = new long[len];
						values[idx] = buf;
					}
					for(int i = 0; i < len; i++) {
						buf[i] = istream.readLong();
						pending -= LONG_SIZE;
					}
				} else if (value == Float.class || value instanceof Float) {
					if (pending < FLOAT_SIZE) {
						throw new IOException("Short message");
					}
					values[idx] = istream.readFloat();
					pending -= FLOAT_SIZE;
				} else if (value == float[].class || value instanceof float[]) {
					float[] buf;

					if (pending < INT_SIZE) {
						throw new IOException("Short message");
					}
					int len = istream.readInt();
					pending -= INT_SIZE;
					if (pending < FLOAT_SIZE * len) {
						throw new IOException("Short array in message");
					}
					
					buf = new float[0];
					if (value instanceof float[]) {
						buf = (float[]) value;
					}
					if (buf != value || buf.length != len) {
						buf = new float[len];
						values[idx] = buf;
					}
					for(int i = 0; i < len; i++) {
						buf[i] = istream.readFloat();
						pending -= FLOAT_SIZE;
					}
				} else if (value == Double.class || value instanceof Double) {
					if (pending < DOUBLE_SIZE) {
						throw new IOException("Short message");
					}
					values[idx] = istream.readDouble();
					pending -= DOUBLE_SIZE;
				} else if (value == double[].class || value instanceof double[]) {
					double[] buf;

					if (pending < INT_SIZE) {
						throw new IOException("Short message");
					}
					int len = istream.readInt();
					pending -= INT_SIZE;
					if (pending < DOUBLE_SIZE * len) {
						throw new IOException("Short array in message");
					}

					buf = new double[0];
					if (value instanceof double[]) {
						buf = (double[]) value;
					}
					if (buf != value || buf.length != len) {
						buf = new double[len];
						values[idx] = buf;
					}
					for(int i = 0; i < len; i++) {
						buf[i] = istream.readDouble();
						pending -= DOUBLE_SIZE;
					}
				} else if (value == Boolean.class || value instanceof Boolean) {
					if (pending < BOOL_SIZE) {
						throw new IOException("Short message");
					}
					// Any nonzero byte decodes as true, matching the -1/0 encoding in add.
					values[idx] = istream.readByte() != 0;
					pending -= BOOL_SIZE;
				} else if (value == null) {
					throw new IOException("Null data is not supported");
				} else {
					throw new IOException(value.getClass().getName() + " data type is not supported");
				}
			}
			idx++;
		}
	}

	/**
	 * pack runs first so the operation can prepare its argument array before it is serialized.
	 */
	public void opSend(int slot, Operation oper) throws IOException {
		oper.pack();
		opSend(slot, oper.getOpcode(), oper.getArgs());
	}
	protected void opSend(int slot, int opcode, Object[] args) throws IOException {
		// The array is built before add increments txSeq, so the check word uses the count of
		// frames written before this operation.
		add(slot, new Object[] {
				(short) (MAGIC ^ txSeq),
				(short) ARGS_FOLLOW,
				opcode});
		add(slot, args);
	}

	/**
	 * unpack runs only after the argument array has been filled; ConcreteOperation's unpack may
	 * throw RetvalException here.
	 */
	public void opRecv(int slot, Operation oper) throws IOException {
		opRecv(slot, oper.getOpcode(), oper.getArgs());
		oper.unpack();
	}
	protected void opRecv(int slot, int opcode, Object[] values) throws IOException {
		// Placeholders for the header frame's check word, flags and opcode: 2 + 2 + 4 = 8 payload
		// bytes.
		Object[] rcpt = new Object[] {Short.class, Short.class, Integer.class};
		recv(slot, rcpt);
		// recv leaves a Class in any slot the frame was too short to fill, which this test
		// catches.
		if (	(rcpt[0] instanceof Short) == false ||
			(rcpt[1] instanceof Short) == false ||
			(rcpt[2] instanceof Integer) == false) {

			throw new IOException("Short header");
		}

		int	seq   = ((Short)   rcpt[0]).intValue(),
			flags = ((Short)   rcpt[1]).intValue(),
			op    = ((Integer) rcpt[2]).intValue();

		// & binds tighter than ^, so this is MAGIC ^ (rxSeq as an unsigned 16-bit value); with
		// rxSeq 2 the expected word is (short) 38343.
		if (seq != (short) (MAGIC ^ 0xffff & rxSeq)) {
			pending -= istream.skipBytes(pending);

			throw new IOException("Bad header");
		}

		// On opcode mismatch the rest of this frame and, if flagged, the whole following argument
		// frame are skipped, so the connection stays aligned for the next reply.
		if (op != opcode) {
			pending -= istream.skipBytes(pending);

			if ((flags & ARGS_FOLLOW) == ARGS_FOLLOW) {
				recv(slot, new Object[] {});
				pending -= istream.skipBytes(pending);
			}

			throw new IOException("Response does not match expected, got code " +
					Integer.toHexString(op) + " when expecting " + Integer.toHexString(opcode));
		}

		// Bytes left after the three header fields mean the frame is longer than expected; they
		// are skipped before throwing.
		if (pending > 0) {
			pending -= istream.skipBytes(pending);

			throw new IOException("Long header");
		}

		if ((flags & ARGS_FOLLOW) == ARGS_FOLLOW) {
			recv(slot, values);

			if (pending > 0) {
				pending -= istream.skipBytes(pending);

				throw new IOException("Long message");
			}
		}
	}
	
	/**
	 * Writes all sends, then reads replies in order. A RetvalException is held so later replies
	 * are still drained, and the last one held is rethrown; other IOExceptions propagate at once.
	 * Null entries are skipped in both arrays.
	 */
	public synchronized void opSendRecv(int slot, Operation[] sends, Operation[] recvs) throws IOException {
		RetvalException re = null;

		for (Operation snd : sends) {
			if (snd != null) {
				opSend(slot, snd);
			}
		}

		for (Operation rcv : recvs) {
			if (rcv != null) {
				try {
					opRecv(slot, rcv);
				} catch (RetvalException ex) {
					re = ex;
				}
			}
		}
		if (re != null) {
			throw re;
		}

		// With no replies to read, recv never flushed, so the sends are flushed here explicitly.
		if (recvs.length == 0) {
			send();
		}
	}

	/**
	 * Carries the unexpected value found at an operation's return index so callers can inspect it.
	 */
	public static class RetvalException extends IOException {
		private static final long serialVersionUID = -1L;	

		private Object retval;

		public RetvalException(String message, Object retval) {
			super(message);
			this.retval = retval;
		}

		public Object getRetval() {
			return retval;
		}
	};

	/**
	 * An opcode plus a mutable argument array that opSend serializes and opRecv overwrites with
	 * the reply; pack and unpack bracket those steps.
	 */
	public static interface Operation {

		public void pack() throws IOException;

		public void unpack() throws IOException;

		public Object[] getArgs();
		public Object getArg(int i);

		public void setArgs(Object... args) throws IOException;
		public void setArg(int i, Object arg) throws IOException;

		public int getOpcode();
	}

	/**
	 * Describes an operation's opcode, argument types and, optionally, which argument must equal
	 * getRetVal after a reply.
	 */
	public static interface OperationTemplate {

		public int getOpcode();
		public Class<?> [] getArgs();

		public int getRetIndex(); // -1 if none
		public Object getRetVal();
	}

	/**
	 * Holds args as Class placeholders or values; the same array is sent and then refilled by
	 * opRecv, so one instance carries both request and reply.
	 */
	private static class ConcreteOperation implements Operation {
		private int opcode;
		private Object[] args;

		private final int retIndex;
		private final Object retVal;

		public ConcreteOperation(int opcode,
			Object[] args,
			int retIndex,
			Object retVal) {

			this.opcode = opcode;
			this.args = args;

			this.retIndex = retIndex;
			this.retVal = retVal;
		}

		public void pack() throws IOException {
		}

		/**
		 * Compares the reply value at retIndex with retVal using equals; a mismatch raises
		 * RetvalException carrying the value.
		 */
		public void unpack() throws IOException {
			if (retIndex >= 0) {
				Object out = args[retIndex];

				if (retVal.equals(out) == false) {
					throw new RetvalException("returned: " + out, out);
				}
			}
		}

		public int getOpcode() {
			return this.opcode;
		}
		public Object[] getArgs() {
			return this.args;
		}
		/**
		 * A Class element is a placeholder not yet filled, so it is reported as null.
		 */
		public Object getArg(int i) {
			Object out = args[i];

			if (out instanceof Class) {
				return null;
			}
			return out;
		}

		/**
		 * Checks each new argument against the current one's type before replacing the whole
		 * array.
		 */
		public void setArgs(Object... args) throws IOException {
			for(int i = 0; i < args.length; i++) {
				check(this.args[i], args[i]);
			}

			this.args = args;
		}
		public void setArg(int i, Object arg) throws IOException {
			check(this.args[i], arg);

			this.args[i] = arg;
		}

		/**
		 * Requires the exact class, with a Class template compared directly and a value template
		 * by its runtime class; a Short passed for an Integer.class slot throws
		 * ArrayStoreException.
		 */
		private static void check(Object templ, Object test) {
			Class<?> expected = ((templ instanceof Class<?>) ? 
				(Class<?>) templ :
				templ.getClass()),
				actual = test.getClass();

			if (actual != expected) {
				throw new ArrayStoreException("Argument type "	+
					actual.getName()				+
					" does not match expected type "		+
					expected.getName());
			}
		}
		/**
		 * Rejects a length mismatch first, then checks each position with check.
		 */
		private static void checkAll(Object[] templ, Object[] test) {
			if (test.length != templ.length) {
				throw new ArrayIndexOutOfBoundsException(
					"Arguments length "			+
					test.length				+
					" does not match expected length "	+
					templ.length);
			}

			for(int i = 0; i < templ.length; i++) {
				check(templ[i], test[i]);
			}
		}

		public String toString() {
			return "[opcode: "			+
				Integer.toString(getOpcode())	+
				","					+
				Arrays.toString(args)		+
				"]";
		}
	}

	/**
	 * Copies the template's Class array into a fresh Object array so recv can replace entries
	 * without altering the template.
	 */
	public static Operation opCreate(OperationTemplate oper) {
		Object[] args = null;
		Class<?> [] cs = oper.getArgs();

		if (cs != null) {
			args = new Object[cs.length];
			System.arraycopy(cs, 0, args, 0, cs.length);
		}

		return new ConcreteOperation(oper.getOpcode(), args, oper.getRetIndex(), oper.getRetVal());
	}

	/**
	 * The supplied values become the operation's arguments after their count and exact types are
	 * checked against the template.
	 */
	public static Operation opCreate(OperationTemplate oper, Object... args) {
		ConcreteOperation.checkAll(oper.getArgs(), args);

		return new ConcreteOperation(oper.getOpcode(), args, oper.getRetIndex(), oper.getRetVal());
	}

	public static interface IntValue {
		public int intValue();
	}

	public static interface DoubleValue {
		public double doubleValue();
	}

	/**
	 * Returns average seconds per operation: one untimed round trip first, then operations sent in
	 * batches of step, with replies read down to at most req outstanding after each batch and
	 * drained at the end.
	 */
	public double testLatency(int slot, Operation oper, Operation retv, int count, int step, int req) throws IOException {
		long time;
		int i;
		int n;

		opSend(slot, oper);
		opRecv(slot, retv);
		i = 0;

		time = System.currentTimeMillis();
		// n grows by whole batches, so count 10 and step 4 sends 12 operations and divides by 12.
		for(n = 0; n < count; n += step) {
			for(int j = 0; j < step; j++, i++) {
				opSend(slot, oper);
			}
			while (i > req) {
				opRecv(slot, retv);
				i--;
			}
		}
		while (i > 0) {
			opRecv(slot, retv);
			i--;
		}

		time = System.currentTimeMillis() - time;

		// n is the number of operations actually sent
		return time / 1000.0 / n;
	}
}

// End Client.java
