/*
 * Builds a Swing panel of buttons for one or more relays, each button tied to a coil bit, and
 * keeps those bits in step with a switch reached through sfpCalls. initRelays runs first: it finds
 * the lowest and highest bit in use so that the buttons and complements arrays cover just that
 * range, indexed by bit minus base. initialize then lays the buttons out and registers them into
 * those arrays. A button click reads the coil words that cover the range, overlays the button
 * states, complement bits and reset mask, writes the words back and then fires a state change,
 * with each switch call on a SwingWorker. Each relay's info button builds an HTML page in the
 * background, showing either a dummy RDB's drive settings read from FRAM or an odometer form whose
 * submission writes the counts back.
 */
package ex.switchx.control;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;
import ex.swing.Button;
import ex.swing.ButtonChain;
import ex.swing.ButtonGroup;
import ex.swing.FormSubmitListener;
import ex.switchx.SwitchCore;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Relay;
import ex.switchx.configuration.RelayDefinition;
import ex.util.Arrays;
import ex.util.DebugLog;
import ex.util.IntegerBitSet;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.text.html.FormSubmitEvent;

import org.w3c.dom.Node;

public class DefaultRelay extends AbstractControllable implements Controllable
{
	public static final long serialVersionUID = -1;

	/**
	 * Each relay's block is INNER_COLUMNS grid columns wide, and blocks wrap after OUTER_COLUMNS
	 * columns, so with 2 and 10 five relays sit side by side before a new band starts.
	 */
	protected static int INNER_COLUMNS = 2;
	protected static int OUTER_COLUMNS = 10;
	protected static int MARGIN_SIZE = 5;
	/**
	 * Banks reported on the info page; the FRAM control word carries one bit per bank in each of
	 * three fields.
	 */
	protected static int RDB_BANK_COUNT = 3;
	/**
	 * FRAM word holding the pulse width; its raw value divided by RDB_SETTLING_TIME_PER_MSEC is
	 * shown in milliseconds, so 5000 shows as 5.0 ms.
	 */
	protected static int RDB_SETTLING_FRAM_WORD = 3;
	protected static int RDB_SETTLING_TIME_PER_MSEC = 1000;
	/**
	 * FRAM word whose bits, starting at the three offsets below, hold the latching, reset and
	 * other flags, one bit per bank: bits 22 to 24, 19 to 21 and 16 to 18 for three banks.
	 */
	protected static int RDB_LRO_FRAM_WORD = 4;
	protected static int RDB_FRAM_LATCHING_OFFSET = 22;
	protected static int RDB_FRAM_RESET_OFFSET = 19;
	protected static int RDB_FRAM_OTHER_OFFSET = 16;
	/**
	 * Joined after this panel's hex hash code to form the HTML form target, so odometer
	 * submissions reach this instance's listener.
	 */
	private static String ODOMETERS_TARGET = "odometers";

	protected Sfp sfpCalls = null;
	protected ControlPanel controlPanel = null;
	/**
	 * Bits of resets that are not automatic, placed at their position inside the words that start
	 * at word firstBit()/INT_BITS; ORed into every write.
	 */
	private IntegerBitSet resetMask = null;
	/**
	 * Bits of every reset, with the same placement as resetMask; passed along with each coil
	 * write.
	 */
	private IntegerBitSet clearResetMask = null;
	private FormSubmitListener formListner = null;
	private boolean enabled = true;
	private Constants.Mode mode = Constants.Mode.ACTIVE;
	/**
	 * Working set of the coil words covering this panel's bits, refilled from the switch before
	 * each write.
	 */
	private IntegerBitSet bitSet = null;
	private Collection<AbstractButton> infoButtons = new ArrayList<AbstractButton>();
	private ActionListener infoListener = null;
	/**
	 * Position names per relay name, keyed by raw bit number; the TreeMap keeps keys ascending,
	 * which the odometer form relies on.
	 */
	private Map<String, Map<Integer, String>> bitNames = null;
	/**
	 * Buttons indexed by bit number minus base; slots with no throw stay null.
	 */
	private Button[] buttons = null;
	/**
	 * For each relative bit, the relative bit that must hold its inverse, or -1.
	 */
	private int[] complements = null;
	/**
	 * Lowest bit number used by any throw, complement or reset; -1 until initRelays sets it.
	 */
	private int base = -1;
	private ActionListener buttonListener = null;

	public DefaultRelay()
	{
	}

	public DefaultRelay(Sfp sfpCalls, ControlPanel controlPanel, Collection<Relay> relays)
	{
		this.sfpCalls = sfpCalls;
		this.controlPanel = controlPanel;

		// initRelays must run first, because it sizes buttons and sets base, and registerButton in
		// initialize needs both.
		initRelays(relays);
		initialize(relays);
	}

	public DefaultRelay(Sfp sfpCalls, ControlPanel controlPanel, Relay relay)
	{
		this.sfpCalls = sfpCalls;
		this.controlPanel = controlPanel;
		Collection<Relay> relays = new ArrayList<Relay>();
		relays.add(relay);
		initRelays(relays);
		initialize(relays);
	}

	/**
	 * Lays out each relay as a block: its info button on the block's first row, then for each
	 * connection an optional channel label on its own row followed by its throws two per row, then
	 * an optional reset label and button, with every cell taken from GridComputer.
	 */
	private void initialize(Collection<Relay> relays)
	{
		setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(),
			BorderFactory.createEmptyBorder(
				MARGIN_SIZE, MARGIN_SIZE, MARGIN_SIZE, MARGIN_SIZE)));
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(MARGIN_SIZE, MARGIN_SIZE, MARGIN_SIZE, MARGIN_SIZE);
		GridComputer comp = new GridComputer(INNER_COLUMNS, OUTER_COLUMNS);
		for (Relay relay : relays)
		{
			ButtonGroup group = null;
			// A group ties a relay's buttons together only when the relay has more than one bit or
			// a reset; a single-bit relay gets none.
			if (relay.bits.size() > 1 ||
				(relay.reset != null && relay.reset.index >= 0))
				group = new ButtonGroup(!relay.throwsAreMutuallyExclusive);
			c.gridx = comp.getX();
			c.gridy = comp.getY();
			// The button carries the relay's type as its action command and the relay's name as
			// its component name, which the info listener reads back for doInfo.
			AbstractButton b = newInfoButton(relay.definition);
			if (relay.name != null)
			{
				b.setName(relay.name);
				b.setText(relay.name);
			}
			if (relay.definition != null)
				b.setToolTipText(relay.definition);
			add(b, c);
			for (Relay.Connection connection : relay.connections)
			{
				// A valid channel moves to a fresh row for its label, and the skip after it moves
				// past the rest of that row, so the throws start on the row below.
				if (Relay.isValidChannel(connection.channel))
				{
					comp.skip();
					c.gridx = comp.getX();
					c.gridy = comp.getY();
					add(new JLabel(connection.channel + " to:"), c);
				}
				comp.skip();
				for (Relay.Throw throw_ : connection.thros)
				{
					c.gridx = comp.getX();
					c.gridy = comp.getY();
					// A throw with no bit is shown as a plain label and still takes a grid cell.
					if (throw_.index < 0)
						add(new JLabel(throw_.channel), c);
					else
					{
						Button t = new Button();
						t.setText(throw_.channel);
						t.setToolTipText(tooltipTextFor(relay, connection, throw_));
						// The throw that shares the reset's bit is marked exclusive, as the reset
						// button is.
						t.setExclusive(
							relay.reset != null && throw_.index == relay.reset.index);
						t.setInverted(!throw_.activeHigh);
						registerButton(throw_.index, t, group);
						add(t, c);
					}
					// Throws fill the block's two columns left to right before wrapping to the
					// next row.
					comp.increment();
				}
			}
			if (relay.reset != null && relay.reset.index >= 0)
			{
				comp.skip();
				c.gridx = comp.getX();
				c.gridy = comp.getY();
				add(new JLabel("Reset:"), c);
				comp.skip();
				c.gridx = comp.getX();
				c.gridy = comp.getY();
				Button t = new Button();
				t.setText("Reset");
				t.setToolTipText("Reset");
				t.setExclusive(true);
				registerButton(relay.reset.index, t, group);
				add(t, c);
			}
			comp.next();
		}
	}

	/**
	 * Picks the most specific text available: both channels joined with " to ", then either
	 * channel alone, then the relay name, then the position map, and last the bit number; for
	 * example connection A with throw B gives "A to B".
	 */
	protected String tooltipTextFor(Relay relay, Relay.Connection connection, Relay.Throw throw_)
	{
		if (Relay.isValidChannel(connection.channel))
		{
			if (Relay.isValidChannel(throw_.channel))
				return connection.channel + " to " + throw_.channel;
			return connection.channel;
		}
		else if (Relay.isValidChannel(throw_.channel))
			return throw_.channel;
		else if (relay.name != null && !relay.name.isEmpty())
			return relay.name;
		else if (!throw_.map.isEmpty())
			return throw_.map;
		return Integer.toString(throw_.index);
	}

	protected AbstractButton newInfoButton(String info)
	{
		// Every info button is remembered so that setEnabled can switch them all.
		AbstractButton b = new JButton();
		b.setActionCommand(info);
		b.addActionListener(getInfoListener());
		infoButtons.add(b);
		return b;
	}

	/**
	 * One listener is created lazily and shared by all info buttons.
	 */
	private ActionListener getInfoListener()
	{
		if (infoListener == null)
		{
			infoListener = new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						doInfo(
							((Component)e.getSource()).getName(),
							e.getActionCommand());
					}
				};
		}
		return infoListener;
	}

	/**
	 * Runs getInfo off the event thread and shows the page on it; progressStart is matched by
	 * progressFinish in done whether or not the call failed, an interruption is ignored, and any
	 * exception from getInfo arrives wrapped in ExecutionException and becomes a status warning.
	 */
	private void doInfo(final String name, final String type)
	{
		sfpCalls.progressStart();
		SwingWorker<String, Void> w = new SwingWorker<String, Void>()
			{
				@Override
				public String doInBackground()
					throws IOException, ConfigurationException
				{
					return getInfo(name, type);
				}

				@Override
				public void done()
				{
					sfpCalls.progressFinish();
					try
					{
						String content = get();
						if (content != null)
							controlPanel.showInfo(content);
					}
					catch (InterruptedException ex)
					{
					}
					catch (ExecutionException ex)
					{
						sfpCalls.statusWarning(
							"Failed display info: " + PlatformCore.getMessage(ex));
					}
				}
			};
		w.execute();
	}

	/**
	 * The first button for a bit takes the array slot and joins the group; a later button for the
	 * same raw bit is instead chained to the first through a ButtonChain created on demand and
	 * does not join the group. Every button gets the shared listener, so any click starts
	 * doStateChanged.
	 */
	protected void registerButton(int index, Button button, ButtonGroup group)
	{
		int bitNo = fixIndex(index);
		if (buttons[bitNo] == null)
		{
			buttons[bitNo] = button;
			if (group != null)
				group.add(button);
		}
		else
		{
			ButtonChain buttonChain = buttons[bitNo].getChain();
			if (buttonChain == null)
			{
				buttonChain = new ButtonChain();
				buttons[bitNo].setChain(buttonChain);
			}
			button.setChain(buttonChain);
		}
		button.addActionListener(getButtonListener());
	}

	private ActionListener getButtonListener()
	{
		if (buttonListener == null)
		{
			buttonListener = new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						doStateChanged();
					}
				};
		}
		return buttonListener;
	}

	/**
	 * Created on first use and kept for the panel's life, so the same set is reused across clicks.
	 */
	private IntegerBitSet getBitSet()
	{
		if (bitSet == null)
			bitSet = new IntegerBitSet();
		return bitSet;
	}

	private IntegerBitSet getResetMask()
	{
		if (resetMask == null)
			resetMask = new IntegerBitSet();
		return resetMask;
	}

	private IntegerBitSet getClearResetMask()
	{
		if (clearResetMask == null)
			clearResetMask = new IntegerBitSet();
		return clearResetMask;
	}

	/**
	 * Returns the names map for a relay name, creating and storing an empty TreeMap on first
	 * request, so even a lookup for an unknown name leaves an entry behind.
	 */
	private Map<Integer, String> getBitNames(String name)
	{
		if (bitNames == null)
			bitNames = new HashMap<String, Map<Integer, String>>();
		Map<Integer, String> bits = bitNames.get(name);
		if (bits == null)
		{
			bits = new TreeMap<Integer, String>();
			bitNames.put(name, bits);
		}
		return bits;
	}

	/*
	 * Builds an HTML page with the relay's name, its type and the type's
	 * description when known, and then either the control configuration of
	 * the dummy RDB the name refers to, or the odometers of the relay's
	 * positions.
	 */
	protected String getInfo(String name, String type) throws IOException, ConfigurationException
	{
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		int chassis = sfpCalls.getChassis();
		// Configurations from the switch's libraries; they are searched both for the relay type
		// and for the relay itself.
		Collection configurations = SwitchCore.getLibraries(client, slot, chassis).values();
		StringBuilder builder = new StringBuilder();
		builder.append("<html>\n<head>\n<title>Relay Information</title>\n</head>\n<body>\n");
		if (name != null && !name.isEmpty())
		{
			builder.append("<h1>");
			builder.append(name);
			builder.append("</h1>\n");
		}
		RelayDefinition relayDef = null;
		if (type != null && !type.isEmpty())
		{
			builder.append("<h2>Type</h2>\n");
			builder.append("<p>");
			builder.append(type);
			builder.append("</p>\n");
			// An unknown type adds only the type paragraph; relayDef stays null and the
			// description sections are skipped.
			Node node = Configurations.findRelayDefinition(configurations, type);
			if (node != null)
				relayDef = Configurations.compileRelayDefinition(node);
		}
		if (relayDef != null)
		{
			if (relayDef.description != null)
			{
				builder.append("<h2>Description</h2>\n");
				builder.append("<p>");
				builder.append(relayDef.description);
				builder.append("</p>\n");
			}
			if (relayDef.properties.size() > 0)
			{
				builder.append("<h2>Properties</h2>\n");
				builder.append("<dl>\n");
				for (String[] info : relayDef.properties)
				{
					String key = info[0];
					String value = info[1];
					// Entries with an empty key are dropped, and an empty value gives a term
					// without a definition.
					if (!key.isEmpty())
					{
						builder.append("<dt>");
						builder.append(key);
						builder.append("\n");
						if (!value.isEmpty())
						{
							builder.append("<dd>");
							builder.append(value);
							builder.append("\n");
						}
					}
				}
				builder.append("</dl>\n");
			}
			if (relayDef.linkName != null)
			{
				builder.append("<h2>More Information</h2>\n");
				// Without a location the link name is shown as plain text.
				if (relayDef.linkLocation != null && !relayDef.linkLocation.isEmpty())
				{
					builder.append("<p><a href='");
					builder.append(relayDef.linkLocation);
					builder.append("'>");
					builder.append(relayDef.linkName);
					builder.append("</a></p>\n");
				}
				else
				{
					builder.append("<p>");
					builder.append(relayDef.linkName);
					builder.append("</p>\n");
				}
			}
		}
		if (name != null)
		{
			// Only a name that maps to a dummy RDB and whose relay is internal gets the control
			// page; that page returns early, so it never shows odometers.
			Integer rdbNumber = Configurations.getDummyRdb(name);
			if (rdbNumber != null &&
				Configurations.isInternal(Configurations.findRelay(configurations, name)))
			{
				// A failed read goes to the caller, which reports it, rather than showing made-up
				// settings.
				float settleTime =
					(float)
						SwitchCore	.getFRAM(
										client,
										slot,
										rdbNumber,
										RDB_SETTLING_FRAM_WORD,
										1)[0]
						/ RDB_SETTLING_TIME_PER_MSEC;
				int lro =
					SwitchCore.getFRAM(client, slot, rdbNumber, RDB_LRO_FRAM_WORD, 1)[0];
				// The shifts leave higher bits in place, but each bank test below masks a single
				// bit: bank b reads bit b of each field, so bit 22 of lro makes bank 1 use pulsed
				// drive.
				int latching = lro >>> RDB_FRAM_LATCHING_OFFSET;
				int reset = lro >>> RDB_FRAM_RESET_OFFSET;
				int other = lro >>> RDB_FRAM_OTHER_OFFSET;
				builder.append("<h2>Control Configuration</h2>\n");
				builder.append("<dl>\n");
				for (int bank = 0; bank < RDB_BANK_COUNT; ++bank)
				{
					// Shift binds tighter than &, so this is latching & (1 << bank).
					int latchingThisBank = latching & 1 << bank;
					int resetThisBank = reset & 1 << bank;
					int otherThisBank = other & 1 << bank;
					builder.append("<dt>Bank ");
					builder.append(bank + 1);
					builder.append(" Mode\n<dd>");
					builder.append(latchingThisBank != 0 ? "Pulsed drive" : "Continuous drive");
					builder.append("\n<dd>");
					// Reset is pulsed only when its bit is set together with latching or other;
					// other alone gives continuous, and a reset bit alone or no bits gives
					// inactive.
					if (resetThisBank != 0 && (latchingThisBank != 0 || otherThisBank != 0))
						builder.append("Pulsed reset");
					else if (otherThisBank != 0)
						builder.append("Continuous reset");
					else
						builder.append("Inactive reset");
					builder.append("\n");
				}
				builder.append("<dt>Pulse Width\n<dd>");
				builder.append(settleTime);
				builder.append(" ms\n");
				builder.append("</dl>\n");
				builder
					.append("<p>" +
							"Drive lines and reset lines are configured per bank to accommodate latching relays. " +
							"A bank is a group of four ports, and a port is a group of six normal drive lines and one reset line." +
							" Drive lines can be pulsed for latching relays or continuous for non-latching relays." +
							" Reset lines can be pulsed for latching relays, continuous for other uses, or inactive." +
							"</p>\n");
				builder.append("<h2>Low-level Configuration</h2>\n");
				builder.append("<table>\n");
				builder.append("<tr><th>Bank</th><th>Latching</th><th>Reset</th><th>Other</th></tr>\n");
				// Repeats the same per-bank bits as raw flags.
				for (int bank = 0; bank < RDB_BANK_COUNT; ++bank)
				{
					int latchingThisBank = latching & 1 << bank;
					int resetThisBank = reset & 1 << bank;
					int otherThisBank = other & 1 << bank;
					builder.append("<tr><td>");
					builder.append(bank + 1);
					builder.append("</td><td>");
					builder.append(latchingThisBank != 0 ? "X" : " ");
					builder.append("</td><td>");
					builder.append(resetThisBank != 0 ? "X" : " ");
					builder.append("</td><td>");
					builder.append(otherThisBank != 0 ? "X" : " ");
					builder.append("</td></tr>\n");
				}
				builder.append("</table>\n");
				builder
					.append("<p>" +
							"The low-level configuration is automatically set by the configuration tools or packages. " +
							"It is displayed here to help with troubleshooting." +
							"</p>\n");
				builder.append("</body>\n</html>");
				return builder.toString();
			}
		}
		// Every other name, including null, reaches here; the map's ascending keys and its values
		// come out in the same order, so bitNos[i] is the bit of the i-th position name.
		Map<Integer, String> bits = getBitNames(name);
		int[] bitNos = Arrays.primitive(bits.keySet());
		if (bitNos.length > 0)
		{
			int[] odoReadings;
			try
			{
				odoReadings = SwitchCore.getOdometers(client, slot, bitNos, chassis);
			}
			catch (IOException e)
			{ // Connection error.  Show empty values.
				odoReadings = new int[0];
			}
			builder.append("<h2>Odometers</h2>\n");
			// The target must equal the key registered in initRelays so that the panel routes the
			// submission to this instance's form listener.
			builder.append("<form action='' method='post' target='");
			builder.append(Integer.toHexString(hashCode()));
			builder.append("_");
			builder.append(ODOMETERS_TARGET);
			builder.append("'>\n");
			int i = 0;
			for (String bitName : bits.values())
			{
				builder.append("<p>Position ");
				builder.append(bitName);
				// Each input is named by its raw bit number, which the form listener parses back.
				builder.append("\n<br><input name='");
				builder.append(bitNos[i]);
				builder.append("' value='");
				// With the empty array from a failed read, every field shows 0 rather than failing
				// the page.
				builder.append(i < odoReadings.length ? odoReadings[i] : 0);
				builder.append("'></p>\n");
				++i;
			}
			builder.append("<p><input type='submit' value='Set Odometers'></p>\n");
			builder.append("</form>\n");
			builder
				.append("<p>" +
						"Odometers count the number of times each relay position is engaged. " +
						"Odometers are stored on the controller, not on the relays, " +
						"so they need to be manually set when relays are moved or replaced." +
						"</p>\n");
		}
		builder.append("</body>\n</html>");
		return builder.toString();
	}

	/**
	 * Each submitted field name is a bit number and its value the new count; both are parsed as
	 * integers in the background, so a non-numeric entry throws there and is reported as a warning
	 * in done.
	 */
	private FormSubmitListener getFormListner()
	{
		if (formListner == null)
		{
			formListner = new FormSubmitListener()
				{
					@Override
					public void formSubmit(FormSubmitEvent e, final HashMap<String, String> args)
					{
						sfpCalls.progressStart();
						SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
							{
								@Override
								public Void doInBackground() throws IOException
								{
									Client client = sfpCalls.getConnectedClient();
									int slot = sfpCalls.getSlot();
									int chassis = sfpCalls.getChassis();

									// Unpack data:
									int size = args.entrySet().size();
									int[] bitNumbers = new int[size];
									int[] newValues = new int[size];
									int i = 0;
									// The two arrays are filled in the map's own order, pairing
									// each bit with its value.
									for (Map.Entry<String, String> entry : args.entrySet())
									{
										bitNumbers[i] = Integer.parseInt(entry.getKey());
										newValues[i] = Integer.parseInt(entry.getValue());
										++i;
									}

									// Apply changes:
									SwitchCore.setOdometers(client, slot, bitNumbers, newValues, chassis);
									return null;
								}

								@Override
								public void done()
								{
									sfpCalls.progressFinish();
									try
									{
										get();
									}
									catch (InterruptedException ex)
									{
									}
									catch (ExecutionException ex)
									{
										sfpCalls.statusWarning(
											"Failed to set odometers: " + PlatformCore.getMessage(ex));
									}
								}
							};
						worker.execute();
					}
				};
		}
		return formListner;
	}

	/**
	 * When not ACTIVE a click changes no coils and only notifies listeners. Otherwise the coil
	 * words covering this panel are read first, so that bits in those words without a button here
	 * are written back by doSetState with the values just read.
	 */
	private void doStateChanged()
	{
		if (getMode() != Constants.Mode.ACTIVE)
		{
			doneStateChanged();
			return;
		}
		startBusy();
		sfpCalls.progressStart();
		SwingWorker<Void, Void> w = new SwingWorker<Void, Void>()
			{
				@Override
				public Void doInBackground() throws IOException
				{
					// Connect to the switch.
					Client client = sfpCalls.getConnectedClient();
					int slot = sfpCalls.getSlot();
					int chassis = sfpCalls.getChassis();
					// Words needed for the bit range counted from the start of its first word:
					// with 32-bit words, base 40 and 30 bits give offset 8 and (30 + 8 + 31) / 32
					// = 2 words, covering bits 40 to 69.
					int wordsPerBank =
						(bitLength() + firstBit() % IntegerBitSet.INT_BITS + IntegerBitSet.INT_BITS - 1) /
							IntegerBitSet.INT_BITS;

					// Update the bit set.
					SwitchCore	.getCoilStates(
									client,
									slot,
									true,
									getBitSet(),
									firstBit() / IntegerBitSet.INT_BITS,
									wordsPerBank,
									chassis);
					return null;
				}

				@Override
				public void done()
				{
					sfpCalls.progressFinish();
					try
					{
						get();
						// On the event thread, after a successful read, the button states
						// overwrite this panel's bits before the write starts.
						getAllValuesInternal(getBitSet());
						doSetState();
					}
					catch (InterruptedException ex)
					{
					}
					catch (ExecutionException ex)
					{
						sfpCalls.statusWarning("Failed to set states: " + PlatformCore.getMessage(ex));
					}
					// finishBusy runs once the read is handled; the write started by doSetState
					// finishes on its own worker.
					finishBusy();
				}
			};
		w.execute();
	}

	private void doSetState()
	{
		sfpCalls.progressStart();
		// A copy, taken now, is written, so a read for a later click cannot refill the words while
		// they are being sent.
		final IntegerBitSet bits = new IntegerBitSet(getBitSet());
		SwingWorker<Void, Void> w = new SwingWorker<Void, Void>()
			{
				@Override
				public Void doInBackground() throws IOException
				{
					// Connect to the switch.
					Client client = sfpCalls.getConnectedClient();
					int slot = sfpCalls.getSlot();
					int chassis = sfpCalls.getChassis();
					DebugLog log = controlPanel.getDebugLog();

					// Update the coil states.
					SwitchCore	.setCoilStates(
									client,
									slot,
									true,
									bits,
									getClearResetMask(),
									firstBit() / IntegerBitSet.INT_BITS,
									chassis,
									log);
					// controlPanel.stateChanged runs on this worker thread, before done fires this
					// panel's own state change.
					controlPanel.stateChanged();
					return null;
				}

				@Override
				public void done()
				{
					sfpCalls.progressFinish();
					try
					{
						get();
						doneStateChanged();
					}
					catch (InterruptedException ex)
					{
					}
					catch (ExecutionException ex)
					{
						sfpCalls.statusWarning("Failed to set states: " + PlatformCore.getMessage(ex));
					}
				}
			};
		w.execute();
	}

	private void doneStateChanged()
	{
		fireStateChanged();
	}

	/**
	 * Walks buttons in relative order and writes each button's level at its position inside the
	 * word set, that is the relative index plus firstBit() % INT_BITS; a bit with a complement
	 * also gets the inverse level at its partner's position. Slots without a button are left as
	 * read, and ORing the reset mask last forces every non-automatic reset bit on.
	 */
	private void getAllValuesInternal(IntegerBitSet bitSet)
	{
		int base = firstBit() % IntegerBitSet.INT_BITS;
		int bitNo = base;
		int index = 0;
		for (Button button : buttons)
		{
			if (button != null)
			{
				boolean isHigh = button.isHigh();
				bitSet.set(bitNo, isHigh);
				if (complements[index] >= 0)
					bitSet.set(complements[index] + base, !isHigh);
			}
			++bitNo;
			++index;
		}
		bitSet.or(getResetMask());
	}

	/**
	 * The first pass finds the lowest and highest bit among throws, complements and resets and
	 * gathers position names; several throws on one bit join their maps with ", ", so "A" then "B"
	 * gives "A, B".
	 */
	protected void initRelays(Collection<Relay> relays)
	{
		int highestBitNo = -1;
		int lowestBitNo = -1;

		// Find the range of bits in use and collect the position names.
		for (Relay relay : relays)
		{
			Map<Integer, String> bitNames = getBitNames(relay.name);
			for (Relay.Connection connection : relay.connections)
			{
				for (Relay.Throw throw_ : connection.thros)
				{
					if (throw_.index >= 0)
					{
						highestBitNo = Math.max(highestBitNo, throw_.index);
						lowestBitNo = lowestBitNo < 0 ? throw_.index : Math.min(lowestBitNo, throw_.index);
						if (!throw_.map.isEmpty())
						{
							String name = bitNames.get(throw_.index);
							if (name != null && !name.isEmpty())
								bitNames.put(throw_.index, name + ", " + throw_.map);
							else
								bitNames.put(throw_.index, throw_.map);
						}
					}
					if (throw_.complementIndex >= 0)
					{
						highestBitNo = Math.max(highestBitNo, throw_.complementIndex);
						lowestBitNo = lowestBitNo < 0 ? throw_.complementIndex : Math.min(
							lowestBitNo, throw_.complementIndex);
					}
				}
			}
			if (relay.reset != null && relay.reset.index >= 0)
			{
				highestBitNo = Math.max(highestBitNo, relay.reset.index);
				lowestBitNo = lowestBitNo < 0 ? relay.reset.index : Math.min(lowestBitNo, relay.reset.index);
			}
		}
		// With no bit at all the panel gets an empty button table and base 0.
		if (lowestBitNo >= 0 && highestBitNo >= 0)
		{
			int bits = highestBitNo - lowestBitNo + 1;
			buttons = new Button[bits];
			complements = new int[bits];
			java.util.Arrays.fill(complements, -1);
			// base must be set before offset is computed, since firstBit returns it.
			base = lowestBitNo;
			int offset = firstBit() % IntegerBitSet.INT_BITS;

			// Record complementary bits and the reset masks.
			for (Relay relay : relays)
			{
				for (Relay.Connection connection : relay.connections)
				{
					for (Relay.Throw throw_ : connection.thros)
					{
						if (throw_.index >= 0 && throw_.complementIndex >= 0)
						{
							// Complements are stored both ways as relative indices, so either bit
							// of a pair finds the other.
							complements[fixIndex(throw_.index)] = fixIndex(throw_.complementIndex);
							complements[fixIndex(throw_.complementIndex)] = fixIndex(throw_.index);
						}
					}
				}
				if (relay.reset != null && relay.reset.index >= 0)
				{
					// Automatic resets go only into the clear mask; the others also go into the
					// reset mask that every write ORs in.
					if (!relay.reset.automaticReset)
						getResetMask().set(fixIndex(relay.reset.index) + offset);
					getClearResetMask().set(fixIndex(relay.reset.index) + offset);
				}
			}
		}
		else
		{
			buttons = new Button[0];
			base = 0;
		}
		// Registered under the same target string the odometer form uses, in both branches.
		controlPanel.addFormListner(Integer.toHexString(hashCode()) + "_" + ODOMETERS_TARGET, getFormListner());
	}

	protected int firstBit()
	{
		return base;
	}

	/**
	 * Turns a raw bit number into an index into buttons and complements: with base 40, bit 43
	 * becomes 3.
	 */
	@Override
	protected int fixIndex(int index)
	{
		return index - firstBit();
	}

	@Override
	protected int bitLength()
	{
		return buttons.length;
	}

	@Override
	protected boolean containsBitInternal(int index)
	{
		// A bit counts when it has a button or a complement partner, even if that partner has no
		// button.
		return index >= 0 && index < bitLength() && (buttons[index] != null || complements[index] >= 0);
	}

	@Override
	protected boolean getBitInternal(int index)
	{
		// A bit with no button of its own reads as the inverse of its complement's button, and as
		// low if neither exists.
		if (buttons[index] != null)
			return buttons[index].isHigh();
		else if (complements[index] >= 0 && buttons[complements[index]] != null)
			return !buttons[complements[index]].isHigh();
		return false;
	}

	@Override
	protected void setBitInternal(int index, boolean isHigh, boolean forceNoninverted, boolean forceChange)
	{
		Button button = buttons[index];
		if (button != null)
		{
			// forceChange flips forceNoninverted for a button shown inverted, an exclusive or:
			// false with an inverted button becomes true.
			if (forceChange)
				forceNoninverted = forceNoninverted != button.isIndicatedInverted();
			button.setMultiHigh(isHigh, forceNoninverted);
		}
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		// Re-enabling goes through setMode so that DISPLAY mode keeps the bit buttons disabled,
		// while info buttons follow enabled alone.
		if (!enabled)
		{
			for (AbstractButton b : buttons)
				if (b != null)
					b.setEnabled(false);
		}
		else
			setMode(getMode());
		for (AbstractButton b : infoButtons)
			b.setEnabled(enabled);
	}

	@Override
	public Constants.Mode getMode()
	{
		return mode;
	}

	@Override
	public void setMode(Constants.Mode mode)
	{
		this.mode = mode;
		// Only DISPLAY disables the bit buttons; any other mode enables them.
		for (AbstractButton b : buttons)
			if (b != null)
				b.setEnabled(mode != Constants.Mode.DISPLAY);
	}

	public void setScale(Constants.Scale scale)
	{
		// Nothing to do.
	}

	public Constants.Scale getScale()
	{
		// Nothing to do.
		return null;
	}

	/**
	 * ORs the stored reset mask into bitSet word by word, starting at word firstBit()/INT_BITS;
	 * the mask's bit positions already include the in-word offset, so its word 0 lines up with
	 * that word.
	 */
	protected void getResetMask(IntegerBitSet bitSet)
	{
		int index = firstBit() / IntegerBitSet.INT_BITS;
		for (Integer word : getResetMask().asList())
		{
			bitSet.or(index, word);
			++index;
		}
	}

	/**
	 * Same placement as getResetMask, for the mask of every reset.
	 */
	protected void getClearResetMask(IntegerBitSet bitSet)
	{
		int index = firstBit() / IntegerBitSet.INT_BITS;
		for (Integer word : getClearResetMask().asList())
		{
			bitSet.or(index, word);
			++index;
		}
	}

	public void setTempIndicatedEnabled(boolean enabled)
	{
		for (Button button : buttons)
		{
			if (button != null)
				button.setTempIndicatedEnabled(enabled);
		}
	}

	/**
	 * True when any button has its indicated state enabled.
	 */
	@Override
	public boolean hasConfidenceValues()
	{
		for (Button button : buttons)
			if (button != null && button.isIndicatedEnabled())
				return true;
		return false;
	}

	/**
	 * Hands out grid cells for relay blocks: pos counts cells within the current block, which is
	 * innerColumns wide, xbase and ybase place the block, and ymax tracks the lowest row handed
	 * out so far.
	 */
	private class GridComputer
	{
		private int innerColumns;
		private int outerColumns;
		private int pos = 0;
		private int xbase = 0;
		private int ybase = 0;
		private int ymax = 0;

		public GridComputer(int innerColumns, int outerColumns)
		{
			this.innerColumns = innerColumns;
			this.outerColumns = outerColumns;
		}

		public void increment()
		{
			++pos;
		}

		/**
		 * Moves to the start of the next row, even from a row start: with two columns, pos 0
		 * becomes 2 and pos 3 becomes 4.
		 */
		public void skip()
		{
			pos += innerColumns - pos % innerColumns;
		}

		/**
		 * Moves right by one block width; on wrapping to column 0 the next band starts below the
		 * tallest block so far, so with 2 and 10 the sixth block opens a new band.
		 */
		public void next()
		{
			pos = 0;
			xbase = (xbase + innerColumns) % outerColumns;
			if (xbase == 0)
				ybase = ymax + 1;
		}

		public int getX()
		{
			return pos % innerColumns + xbase;
		}

		/**
		 * Each call records its row in ymax, which next relies on, so every placed cell must ask
		 * for its row here.
		 */
		public int getY()
		{
			int y = pos / innerColumns + ybase;
			if (y > ymax)
				ymax = y;
			return y;
		}
	}
}
