package ex.spec;

import ex.Client;

/**
 * Operations of a switch card, answered in its own slot. Argument 0 of each reply is the return
 * code.
 */
public class Switch {

	private Switch() {}

	/** The card kind that switchQuery reports for a switch card. */
	public static final int SWITCH_CARD = 1;

	public static enum Req implements Client.OperationTemplate {
		switchQuery				(0x0201),
		/** REST cards only: "True" while the relays settle. */
		switchGetIsDebounced	(0x0202);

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

	public static enum Resp implements Client.OperationTemplate {
		/** The card kind. */
		switchQuery				(Req.switchQuery, Integer.class, Integer.class),
		switchGetIsDebounced	(Req.switchGetIsDebounced, Integer.class, Boolean.class);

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
