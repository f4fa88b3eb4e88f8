package ex.spec;

import ex.Client;

/**
 * Operations of the platform, which answers in slot 0. Argument 0 of each reply is the return
 * code.
 */
public class Platform {

	private Platform() {}

	/**
	 * Platform opcodes are 0x01xx, apart from Common's 0x00xx and Switch's 0x02xx. Requests have
	 * no return code, so getRetIndex is -1.
	 */
	public static enum Req implements Client.OperationTemplate {
		deviceName		(0x0101),
		firmwareVersion	(0x0102),
		serialNumber	(0x0103),
		uptime			(0x0104),
		/** Card slot, file name and mode: "r" read, "w" write, "a" append. */
		flashOpen		(0x0110, Integer.class, String.class, String.class),
		/** Most bytes wanted. */
		flashRead		(0x0111, Integer.class),
		/**
		 * flashRead, flashWrite and flashClose name no file, so they act on whatever flashOpen
		 * last opened. Another open in between changes the file they act on.
		 */
		flashWrite		(0x0112, byte[].class),
		flashClose		(0x0113),
		/** Slot, timeout seconds and nanoseconds, wait for any (true) or all, status bits awaited set and awaited clear. */
		eventWait		(0x0120, Integer.class, Integer.class, Integer.class, Boolean.class, Integer.class, Integer.class);

		private final int opcode;
		private final Class<?>[] args;

		private Req(int opcode, Class<?>... args) {
			this.opcode = opcode;
			this.args = args;
		}

		public int getOpcode() { return opcode; }
		public Class<?>[] getArgs() { return args; }
		public int getRetIndex() { return -1; }
		public Object getRetVal() { return null; }
	}

	/**
	 * Argument 0 is the return code, 0 on success. Each reply keeps its request's opcode.
	 */
	public static enum Resp implements Client.OperationTemplate {
		deviceName		(Req.deviceName, Integer.class, String.class),
		firmwareVersion	(Req.firmwareVersion, Integer.class, String.class),
		serialNumber	(Req.serialNumber, Integer.class, String.class),
		/** Seconds and nanoseconds. */
		uptime			(Req.uptime, Integer.class, Integer.class, Integer.class),
		flashOpen		(Req.flashOpen, Integer.class),
		/** The bytes read; none at the end of the file. */
		flashRead		(Req.flashRead, Integer.class, byte[].class),
		flashWrite		(Req.flashWrite, Integer.class),
		flashClose		(Req.flashClose, Integer.class),
		/** The card's status: bit 0 is set while it settles. */
		eventWait		(Req.eventWait, Integer.class, Integer.class);

		private final int opcode;
		private final Class<?>[] args;

		private Resp(Req req, Class<?>... args) {
			this.opcode = req.getOpcode();
			this.args = args;
		}

		public int getOpcode() { return opcode; }
		public Class<?>[] getArgs() { return args; }
		public int getRetIndex() { return 0; }
		public Object getRetVal() { return Integer.valueOf(0); }
	}
}
