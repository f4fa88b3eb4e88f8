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

	/**
	 * Switch opcodes run from 0x0201 to 0x02a0. Requests have no return code, so getRetIndex is -1
	 * and getRetVal is null.
	 */
	public static enum Req implements Client.OperationTemplate {
		/**
		 * Takes no argument. SwitchCore.query sends it to any slot to tell a switch card from
		 * other cards; an empty slot answers with a return code.
		 */
		switchQuery				(0x0201),
		/** REST cards only: "True" while the relays settle. */
		switchGetIsDebounced	(0x0202),
		/** First word, word count, and whether to wait until the relays have settled. */
		switchGetCoils			(0x0210, Integer.class, Integer.class, Boolean.class),
		/** The relays' read-back: first word, word count, wait until settled. */
		switchGetReadback		(0x0211, Integer.class, Integer.class, Boolean.class),
		/** First word, the words from there on, and whether to wait until the relays have settled first. */
		switchSetCoils			(0x0212, Integer.class, int[].class, Boolean.class),
		/** TTL board number. */
		switchGetTtlDrive		(0x0220, Integer.class),
		/**
		 * Takes the same board number as switchGetTtlDrive. The reply is that board's input
		 * register.
		 */
		switchGetTtlInput		(0x0221, Integer.class),
		/**
		 * The reply is the board's mask, whose set bits are the lines being driven.
		 */
		switchGetTtlMask		(0x0222, Integer.class),
		/** TTL board number, drive and mask (set bits are driven). */
		switchSetTtl			(0x0223, Integer.class, Integer.class, Integer.class),
		/**
		 * Entry i of the reply stands for state number i + 1.
		 */
		switchGetSavedStates	(0x0230),
		/** State number (1 is the reset state) and the coil words. */
		switchSetSavedState		(0x0231, Integer.class, int[].class),
		/** State number. */
		switchGetSavedState		(0x0232, Integer.class),
		/**
		 * Takes a state number, as switchGetSavedState does; state 1 is the reset state.
		 */
		switchEraseState		(0x0233, Integer.class),
		/** Coil bit numbers. */
		switchGetOdometers		(0x0240, int[].class),
		/** Coil bit numbers and their new counts. */
		switchSetOdometers		(0x0241, int[].class, int[].class),
		/** Relay driver board (RDB) number, first word and word count. */
		switchGetFram			(0x0250, Integer.class, Integer.class, Integer.class),
		/** Template cards: the relay definition key of each port. */
		switchGetRelayKeys		(0x0260),
		/**
		 * Each of these two replies carries one version String.
		 */
		switchGetFPGAVersion	(0x0270),
		switchGetCPLDVersion	(0x0271),
		/** REST cards only, like the self test operations below: "True" when the card has a self test. */
		switchGetSelfTestSupported		(0x0280),
		/**
		 * Starts the self test. Its results are read once switchGetSelfTestInProgress no longer
		 * answers "True".
		 */
		switchSelfTestInitiate			(0x0281),
		/** "True" while the self test runs. */
		switchGetSelfTestInProgress		(0x0282),
		/** Per relay, in the order of PerformDialog.relayNames_4410: the relay's odometer. */
		switchGetSelfTestRelayOdometer	(0x0283),
		/** Per relay: the high and the low side's path resistance in milliohms. */
		switchGetSelfTestHighPathRes	(0x0284),
		/**
		 * Same order and unit as switchGetSelfTestHighPathRes, for the low side.
		 */
		switchGetSelfTestLowPathRes		(0x0285),
		/** Per relay: SwitchCore.SELFTEST_RELAY_PASS, _SHORT or _OPEN. */
		switchGetSelfTestRelayStatus	(0x0286),
		/** Per relay: 1 within the threshold, SwitchCore.SELFTEST_RELAY_RES_PATH_HIGH above it, 3 not measured. */
		switchGetSelfTestRelayPathResStatus	(0x0287),
		/** Per relay: the high and the low side's path resistance less the threshold, in milliohms. */
		switchGetSelfTestHighPathResVariation	(0x0288),
		/**
		 * Same as switchGetSelfTestHighPathResVariation, for the low side. A negative value lies
		 * below the threshold.
		 */
		switchGetSelfTestLowPathResVariation	(0x0289),
		/** SwitchCore.SELFTEST_PASSED or SELFTEST_FAILED once the test has run. */
		switchGetSelfTestStatus			(0x028a),
		/** The path resistance threshold in milliohms. */
		switchGetSelfTestThreshold		(0x028b),
		/**
		 * The new threshold, in milliohms, the same unit switchGetSelfTestThreshold answers in.
		 */
		switchPutSelfTestThreshold		(0x028c, Integer.class),
		/** The last self test's counts of relays. */
		switchGetTotal_Switches			(0x0290),
		switchGetTotal_Tested			(0x0291),
		switchGetTotal_Passed			(0x0292),
		switchGetTotal_Failed			(0x0293),
		switchGetTotal_Shorted			(0x0294),
		switchGetTotal_Opened			(0x0295),
		switchGetTotal_HighVal			(0x0296),
		switchGetTotal_NotDetermined	(0x0297),
		switchGetTotal_Unknown			(0x0298),
		/**
		 * The card's own serial number, asked in its slot; Platform.serialNumber is asked in slot
		 * 0.
		 */
		switchGetSerialNumber			(0x02a0);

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
	 * Each reply keeps its request's opcode. Argument 0 is the return code, 0 on success, and any
	 * value comes in argument 1.
	 */
	public static enum Resp implements Client.OperationTemplate {
		/** The card kind. */
		switchQuery				(Req.switchQuery, Integer.class, Integer.class),
		switchGetIsDebounced	(Req.switchGetIsDebounced, Integer.class, Boolean.class),
		/** The coil words asked for. */
		switchGetCoils			(Req.switchGetCoils, Integer.class, int[].class),
		/** The read-back words asked for. */
		switchGetReadback		(Req.switchGetReadback, Integer.class, int[].class),
		/**
		 * Set, save, erase and initiate replies carry only the return code.
		 */
		switchSetCoils			(Req.switchSetCoils, Integer.class),
		/**
		 * Each TTL reply gives one board register as a single Integer.
		 */
		switchGetTtlDrive		(Req.switchGetTtlDrive, Integer.class, Integer.class),
		switchGetTtlInput		(Req.switchGetTtlInput, Integer.class, Integer.class),
		switchGetTtlMask		(Req.switchGetTtlMask, Integer.class, Integer.class),
		switchSetTtl			(Req.switchSetTtl, Integer.class),
		/** One entry per state number from 1 on: non-zero when that state is saved. */
		switchGetSavedStates	(Req.switchGetSavedStates, Integer.class, int[].class),
		switchSetSavedState		(Req.switchSetSavedState, Integer.class),
		/** The state's coil words. */
		switchGetSavedState		(Req.switchGetSavedState, Integer.class, int[].class),
		switchEraseState		(Req.switchEraseState, Integer.class),
		/** The count of each bit asked for. */
		switchGetOdometers		(Req.switchGetOdometers, Integer.class, int[].class),
		switchSetOdometers		(Req.switchSetOdometers, Integer.class),
		/** The FRAM words asked for. */
		switchGetFram			(Req.switchGetFram, Integer.class, int[].class),
		/** One key per port, in port order. */
		switchGetRelayKeys		(Req.switchGetRelayKeys, Integer.class, int[].class),
		switchGetFPGAVersion	(Req.switchGetFPGAVersion, Integer.class, String.class),
		switchGetCPLDVersion	(Req.switchGetCPLDVersion, Integer.class, String.class),
		switchGetSelfTestSupported		(Req.switchGetSelfTestSupported, Integer.class, Boolean.class),
		switchSelfTestInitiate			(Req.switchSelfTestInitiate, Integer.class),
		switchGetSelfTestInProgress		(Req.switchGetSelfTestInProgress, Integer.class, Boolean.class),
		switchGetSelfTestRelayOdometer	(Req.switchGetSelfTestRelayOdometer, Integer.class, int[].class),
		switchGetSelfTestHighPathRes	(Req.switchGetSelfTestHighPathRes, Integer.class, int[].class),
		switchGetSelfTestLowPathRes		(Req.switchGetSelfTestLowPathRes, Integer.class, int[].class),
		switchGetSelfTestRelayStatus	(Req.switchGetSelfTestRelayStatus, Integer.class, int[].class),
		switchGetSelfTestRelayPathResStatus	(Req.switchGetSelfTestRelayPathResStatus, Integer.class, int[].class),
		switchGetSelfTestHighPathResVariation	(Req.switchGetSelfTestHighPathResVariation, Integer.class, int[].class),
		switchGetSelfTestLowPathResVariation	(Req.switchGetSelfTestLowPathResVariation, Integer.class, int[].class),
		switchGetSelfTestStatus			(Req.switchGetSelfTestStatus, Integer.class, Integer.class),
		switchGetSelfTestThreshold		(Req.switchGetSelfTestThreshold, Integer.class, Integer.class),
		switchPutSelfTestThreshold		(Req.switchPutSelfTestThreshold, Integer.class),
		switchGetTotal_Switches			(Req.switchGetTotal_Switches, Integer.class, Integer.class),
		switchGetTotal_Tested			(Req.switchGetTotal_Tested, Integer.class, Integer.class),
		switchGetTotal_Passed			(Req.switchGetTotal_Passed, Integer.class, Integer.class),
		switchGetTotal_Failed			(Req.switchGetTotal_Failed, Integer.class, Integer.class),
		switchGetTotal_Shorted			(Req.switchGetTotal_Shorted, Integer.class, Integer.class),
		switchGetTotal_Opened			(Req.switchGetTotal_Opened, Integer.class, Integer.class),
		switchGetTotal_HighVal			(Req.switchGetTotal_HighVal, Integer.class, Integer.class),
		switchGetTotal_NotDetermined	(Req.switchGetTotal_NotDetermined, Integer.class, Integer.class),
		switchGetTotal_Unknown			(Req.switchGetTotal_Unknown, Integer.class, Integer.class),
		switchGetSerialNumber			(Req.switchGetSerialNumber, Integer.class, String.class);

		private final int opcode;
		private final Class<?>[] args;

		/**
		 * Taking the Req rather than a bare opcode keeps request and reply on the same opcode.
		 */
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
