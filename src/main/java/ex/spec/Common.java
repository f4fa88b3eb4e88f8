/*
 * Defines the request and reply templates of the operations every card answers. Each request
 * constant holds its opcode and no arguments. Each reply constant takes its request's opcode, so a
 * reply pairs with its request, and lists the reply argument types with the Integer return code
 * first.
 */
package ex.spec;

import ex.Client;

/**
 * Operations every card answers in its own slot. Argument 0 of each reply is the return code.
 */
public class Common {

	private Common() {}

	public static enum Req implements Client.OperationTemplate {
		reset			(0x0001),
		selfTest		(0x0002),
		lock			(0x0003),
		unlock			(0x0004),
		moduleVersion	(0x0005),
		moduleInfo		(0x0006);

		private final int opcode;
		private final Class<?>[] args;

		/**
		 * No request here passes argument types, so each args is a zero-length array.
		 */
		private Req(int opcode, Class<?>... args) {
			this.opcode = opcode;
			this.args = args;
		}

		public int getOpcode() { return opcode; }
		public Class<?>[] getArgs() { return args; }
		/**
		 * -1 and null mark a request as carrying no return code to check.
		 */
		public int getRetIndex() { return -1; }
		public Object getRetVal() { return null; }
	}

	public static enum Resp implements Client.OperationTemplate {
		reset			(Req.reset, Integer.class),
		selfTest		(Req.selfTest, Integer.class, Integer.class, String.class),
		lock			(Req.lock, Integer.class),
		unlock			(Req.unlock, Integer.class),
		moduleVersion	(Req.moduleVersion, Integer.class, String.class),
		moduleInfo		(Req.moduleInfo, Integer.class, String.class, String.class);

		private final int opcode;
		private final Class<?>[] args;

		private Resp(Req req, Class<?>... args) {
			// Copying the request's opcode keeps the pair in step: Resp.lock gets 0x0003 from
			// Req.lock.
			this.opcode = req.getOpcode();
			this.args = args;
		}

		public int getOpcode() { return opcode; }
		public Class<?>[] getArgs() { return args; }
		/**
		 * Argument 0 of the reply holds the return code, and 0 is the value reported for success.
		 */
		public int getRetIndex() { return 0; }
		public Object getRetVal() { return Integer.valueOf(0); }
	}
}
