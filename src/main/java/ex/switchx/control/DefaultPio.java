package ex.switchx.control;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;
import ex.swing.ComboFieldWrapper;
import ex.switchx.DriveLine;
import ex.switchx.SwitchCore;
import ex.switchx.configuration.Pio;
import ex.util.IntegerBitSet;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;
import javax.swing.text.MaskFormatter;

/**
 * The DefaultPio is the default control for a Pio configuration entry. It defines a vertical group of fields. These
 * consist of an expandable grid of radio buttons, a hex entry, a hex display, and optionally a hex mask entry.
 */
public class DefaultPio extends AbstractControllable implements Controllable {

	/** The serialVersionUID member. NOTE: update the value when incompatible changes are made! */
	public static final long serialVersionUID = -1L;

	/** The mask format character for a hex digit. */
	protected static char FORMAT_CHAR = 'H';

	/** The mask separator character, normally blank. */
	protected static char SPACE_CHAR = ' ';

	/** The maximum number of characters to break in a text field. */
	protected static int TEXT_GROUPING = IntegerBitSet.SHORT_NIBBLES;

	/** The maximum number of characters to break in a button group. */
	protected static int BUTTON_GROUPING = IntegerBitSet.NIBBLE_BITS;

	/** The maximum number of columns for a button grid. */
	protected static int BUTTON_MAX_COLUMNS = 4 * BUTTON_GROUPING;

	/** The preferred number of rows for a button grid. */
	protected static int BUTTON_PREFERRED_ROWS = 2;

	/** The radix used for all integer parsing. */
	private static int PARSE_RADIX = 16;

	/** The Sfp object. */
	protected Sfp sfpCalls = null;

	/** The ControlPanel object. */
	protected ControlPanel controlPanel = null;

	/** The default is enabled status. */
	private boolean enabled = true;

	/** The current mode, active by default. */
	private Constants.Mode mode = Constants.Mode.ACTIVE;

	/** The cached bitSet of values. */
	private IntegerBitSet bitSet = null;

	/** The cached bitSet of confidence values. */
	private IntegerBitSet confidenceBitSet = null;

	/** The cached remapped bitSet of values (for the output). */
	private IntegerBitSet remapBitSet = null;

	/** The cached remapped bitSet of confidence values (for the input). */
	private IntegerBitSet remapConfidenceBitSet = null;

	/** The cached remapped bitSet of mask values (for the output, use with remapBitSet). */
	private IntegerBitSet remapBitMask = null;

	/** The cached hex output and input string format, which depends on the number of bits. */
	private String formatString = null;

	/** The initial output and input string is a placeholder of the right length. */
	private String initialString = null;

	/** The expand button panel. */
	private AbstractButton expandButton = null;

	/** The output grid panel. */
	private JPanel outputButtonPanel = null;

	/** The output group panel. */
	private JPanel outputExpandPanel = null;

	/** The output field panel. */
	private JPanel outputFieldPanel = null;

	/** The output title label. */
	private JLabel outputLabel = null;

	/** The output hex field. */
	private ComboFieldWrapper outputField;

	/** The output hex suffix label. */
	private JLabel outputSuffix = null;

	/** The input panel. */
	private JPanel inputButtonPanel = null;

	/** The input group panel. */
	private JPanel inputExpandPanel = null;

	/** The input field panel. */
	private JPanel inputFieldPanel = null;

	/** The input title label. */
	private JLabel inputLabel = null;

	/** The input hex field. */
	private JTextField inputField = null;

	/** The input hex index label. */
	private JLabel inputSuffix = null;

	/** The mask panel. */
	private JPanel maskButtonPanel = null;

	/** The mask group panel. */
	private JPanel maskExpandPanel = null;

	/** The mask field panel. */
	private JPanel maskFieldPanel = null;

	/** The mask title label. */
	private JLabel maskLabel = null;

	/** The mask hex field. */
	private JTextField maskField = null;

	/** The mask hex index label. */
	private JLabel maskSuffix = null;

	/** The output button action listener. */
	private ActionListener outputListener = null;

	/** The mask button action listener. */
	private ActionListener maskListener = null;

	/** The array of output bit indices. */
	protected int[] remaps = null;

	/** The array of output buttons. */
	protected AbstractButton[] outputButtons = null;

	/** The array of input buttons. */
	protected AbstractButton[] inputButtons = null;

	/** The array of mask buttons. */
	protected AbstractButton[] maskButtons = null;

	/** The starting value for the first bit index. */
	protected int base = 0;

	/** The INVERT_OUTPUT flag. */
	protected boolean invertOutput = false;

	/** The TTL board number. */
	protected int board = -1;

	/** The drive state. */
	private int ttlDrive = 0;

	/** The input state. */
	private int ttlInput = 0;

	/** The mask state. */
	private int ttlMask = 0;

	/**
	 * Instantiates a new default Pio object.
	 */
	public DefaultPio() {
	}

	/**
	 * Instantiates a new default Pio object.
	 */
	public DefaultPio(final Sfp sfpCalls, final ControlPanel controlPanel, final Pio pio) {
		super();
		this.sfpCalls = sfpCalls;
		this.controlPanel = controlPanel;
		initPio(pio);
		initialize(pio);
	}

	/**
	 * This method initializes this component.
	 *
	 * @param pio
	 *            the Pio initialization entry
	 */
	private void initialize(final Pio pio) {
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(Constants.MARGIN_SIZE, Constants.MARGIN_SIZE, Constants.MARGIN_SIZE, Constants.MARGIN_SIZE)));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// expandButton goes first, then outputExpandPanel
		getExpandButton().setText(pio.name);
		final Font font = getExpandButton().getFont();
		getExpandButton().setFont(font.deriveFont(font.getStyle() | Font.BOLD));
		add(getExpandButton());
		// Right-to-left orientation puts grid column 0 at the right edge, so lower grid columns
		// sit to the right like the low digits of the hex fields.
		getOutputButtonPanel().applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		getOutputButtonPanel().setLayout(new GridBagLayout());
		add(getOutputPanel());

		// maskExpandPanel goes next (if it exists)
		if (pio.type == Pio.Type.hard) {
			getMaskButtonPanel().applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			getMaskButtonPanel().setLayout(new GridBagLayout());
			add(getMaskPanel());
		}

		// inputExpandPanel goes last
		getInputButtonPanel().applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		getInputButtonPanel().setLayout(new GridBagLayout());
		add(getInputPanel());

		// create the grid layout factors
		GridBagConstraints gbc = new GridBagConstraints();
		final Insets gbi0 = new Insets(0, 0, 0, 0);
		final Insets gbi1 = new Insets(0, 10, 0, 0);

		// determine the layout
		int columns = BUTTON_MAX_COLUMNS;
		// The size counts every entry of pio.bits, including negative entries that become labels
		// rather than buttons.
		final int nominalBits = pio.bits.size();
		// Halve the column count while it stays above one group and the bits would still fit in
		// the preferred number of rows at half width. With 16 maximum columns, groups of 4 and 10
		// bits: 10 / 8 = 1 gives 8 columns, 10 / 4 = 2 gives 4, and the loop stops at the group
		// width.
		while (columns > BUTTON_GROUPING && nominalBits / (columns / 2) <= BUTTON_PREFERRED_ROWS) {
			columns /= 2;
		}
		// Start the first button partway along the first row so the last row ends up completely
		// filled. With 8 columns and 10 bits the start is 8 - 2 = 6: two buttons sit in row 0 at
		// columns 6 and 7, and the next eight fill row 1.
		int col = columns - pio.bits.size() % columns;
		for (final int n : pio.bits) {
			// A negative entry becomes a label in every grid. It reuses the current constraints
			// and does not advance the column counter.
			if (n < 0) {
				// output a label
				getOutputButtonPanel().add(new JLabel(DriveLine.toString(n)), gbc);
				getInputButtonPanel().add(new JLabel(DriveLine.toString(n)), gbc);
				if (pio.type == Pio.Type.hard) {
					getMaskButtonPanel().add(new JLabel(DriveLine.toString(n)), gbc);
				}
			} else {
				// add a button
				gbc.gridx = col % columns;
				gbc.gridy = col / columns;
				// Every column that begins a new group, except the first, gets a 10 pixel left
				// inset so the buttons read in groups.
				if (gbc.gridx > 0 && gbc.gridx % BUTTON_GROUPING == 0) {
					gbc.insets = gbi1;
				} else {
					gbc.insets = gbi0;
				}
				// The output, mask and input grids share the same constraints, so the same bit
				// sits at the same cell in each grid.
				getOutputButtonPanel().add(newOutputButton(n), gbc);
				if (pio.type == Pio.Type.hard) {
					getMaskButtonPanel().add(newMaskButton(n), gbc);
				}
				getInputButtonPanel().add(newInputButton(n), gbc);
				col++;
			}
		}
	}

	/**
	 * This method initializes the expand button.
	 *
	 * @return the expand button
	 */
	protected AbstractButton getExpandButton() {
		if (expandButton == null) {
			expandButton = new JToggleButton();
			expandButton.setToolTipText("Click to expand");
			expandButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			expandButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// The button grids appear below their field panels only while the toggle is
					// selected. Either way the containing panel changes size, so reflow follows.
					if (getExpandButton().isSelected()) {
						getOutputPanel().add(getOutputButtonPanel());
						getInputPanel().add(getInputButtonPanel());
						getMaskPanel().add(getMaskButtonPanel());
					} else {
						getOutputPanel().remove(getOutputButtonPanel());
						getInputPanel().remove(getInputButtonPanel());
						getMaskPanel().remove(getMaskButtonPanel());
					}
					reflow();
				}
			});
		}
		return expandButton;
	}

	/**
	 * This method is called by any operation causing a change to the size of a component.
	 */
	private void reflow() {
		controlPanel.reflow(this);
	}

	/**
	 * This method initializes the output group panel.
	 *
	 * @return the group expand panel
	 */
	protected JPanel getOutputPanel() {
		if (outputExpandPanel == null) {
			outputExpandPanel = new JPanel();
			outputExpandPanel.setLayout(new BoxLayout(outputExpandPanel, BoxLayout.Y_AXIS));
			outputExpandPanel.setOpaque(false);
			outputExpandPanel.add(getOutputFieldPanel());
		}
		return outputExpandPanel;
	}

	/**
	 * This method initializes the outputs field panel.
	 *
	 * @return the output panel
	 */
	protected JPanel getOutputFieldPanel() {
		if (outputFieldPanel == null) {
			outputFieldPanel = new JPanel();
			outputFieldPanel.setOpaque(false);
			outputFieldPanel.add(getOutputLabel());
			outputFieldPanel.add(getOutputField().getComponent());
			outputFieldPanel.add(getOutputSuffix());
		}
		return outputFieldPanel;
	}

	/**
	 * This method initializes the output group panel without an output field.
	 *
	 * @return the output panel
	 */
	protected JPanel getNoControlOutputPanel() {
		if (outputExpandPanel == null) {
			outputExpandPanel = new JPanel();
			outputExpandPanel.setLayout(new BoxLayout(outputExpandPanel, BoxLayout.Y_AXIS));
			outputExpandPanel.setOpaque(false);
			outputExpandPanel.add(getNoControlOutputFieldPanel());
			outputExpandPanel.add(getOutputLabel());
		}
		return outputExpandPanel;
	}

	/**
	 * This method initializes the outputs field panel without an output field.
	 *
	 * @return the output panel
	 */
	protected JPanel getNoControlOutputFieldPanel() {
		if (outputFieldPanel == null) {
			outputFieldPanel = new JPanel();
			outputFieldPanel.setOpaque(false);
		}
		return outputFieldPanel;
	}

	/**
	 * This method initializes the output group panel.
	 *
	 * @return the group expand panel
	 */
	protected JPanel getOutputButtonPanel() {
		if (outputButtonPanel == null) {
			outputButtonPanel = new JPanel();
			outputButtonPanel.setOpaque(false);
		}
		return outputButtonPanel;
	}

	/**
	 * This method initializes the output field label.
	 *
	 * @return the label for the output field
	 */
	protected JLabel getOutputLabel() {
		if (outputLabel == null) {
			outputLabel = new JLabel();
			outputLabel.setText("Output");
			outputLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		}
		return outputLabel;
	}

	/**
	 * This method initializes the output field labels.
	 *
	 * @return the labels for the output field
	 */
	protected JLabel getOutputSuffix() {
		if (outputSuffix == null) {
			outputSuffix = new JLabel();
			outputSuffix.setText("h");
		}
		return outputSuffix;
	}

	/**
	 * This method initializes the output field.
	 *
	 * @return the combo field
	 */
	protected ComboFieldWrapper getOutputField() {
		if (outputField == null) {
			outputField = new ComboFieldWrapper(getFormatString(), getValues());
			outputField.setText(getInitialString());
			final Callable<Void> action;
			if (isTtl()) {
				action = new Callable<Void>() {
					@Override
					public Void call() {
						try {
							final String input = fixInputString(getOutputField().getText());
							if (input != null) {
								// Parsing as a long and then casting lets eight-digit values above
								// 7fffffff keep their top bit. Longer or empty input raises
								// NumberFormatException, which is reported below.
								ttlDrive = (int) Long.parseLong(input, PARSE_RADIX);
								doStateChanged();
							} else {
								// A null result leaves the state unchanged, but listeners still
								// fire so the display refreshes.
								fireStateChanged();
							}
						} catch (final NumberFormatException e) {
							sfpCalls.statusWarning("Failed to parse input: " + e.getMessage());
							fireStateChanged();
						}
						return null;
					}
				};
				outputField.getComponent().addFocusListener(new FocusAdapter() {
					@Override
					public void focusLost(final FocusEvent e) {
						// nothing to do
					}
				});
			} else {
				action = new Callable<Void>() {
					@Override
					public Void call() {
						try {
							final String input = fixInputString(getOutputField().getText());
							if (input != null && !input.isEmpty()) {
								// The hex text is parsed into the remapped bit set, in sequential
								// bit order rather than hardware positions.
								IntegerBitSet.parse(getRemapBitSet(), input);
								// Clear any bits typed beyond the configured ones, so the value
								// never exceeds the remap mask.
								getRemapBitSet().and(getRemapBitMask());
								// The field is rewritten with the normalized value so it matches
								// what will be sent.
								getOutputField().setText(fixBitString(getRemapBitSet().toString()));
								doStateChanged();
							} else {
								fireStateChanged();
							}
						} catch (final NumberFormatException e) {
							sfpCalls.statusWarning("Failed to parse input: " + e.getMessage());
							fireStateChanged();
						}
						return null;
					}
				};
			}
			outputField.addActionCallable(action);
		}
		return outputField;
	}

	/**
	 * This method initializes the input group panel.
	 *
	 * @return the group expand panel
	 */
	protected JPanel getInputPanel() {
		if (inputExpandPanel == null) {
			inputExpandPanel = new JPanel();
			inputExpandPanel.setLayout(new BoxLayout(inputExpandPanel, BoxLayout.Y_AXIS));
			inputExpandPanel.setOpaque(false);
			inputExpandPanel.add(getInputFieldPanel());
		}
		return inputExpandPanel;
	}

	/**
	 * This method initializes the input field panel.
	 *
	 * @return the input panel
	 */
	protected JPanel getInputFieldPanel() {
		if (inputFieldPanel == null) {
			inputFieldPanel = new JPanel();
			inputFieldPanel.setOpaque(false);
			inputFieldPanel.add(getInputLabel());
			inputFieldPanel.add(getInputField());
			inputFieldPanel.add(getInputSuffix());
		}
		return inputFieldPanel;
	}

	/**
	 * This method initializes the input group panel.
	 *
	 * @return the group expand panel
	 */
	protected JPanel getInputButtonPanel() {
		if (inputButtonPanel == null) {
			inputButtonPanel = new JPanel();
			inputButtonPanel.setOpaque(false);
		}
		return inputButtonPanel;
	}

	/**
	 * This method initializes the input field label.
	 *
	 * @return the label for the input field
	 */
	protected JLabel getInputLabel() {
		if (inputLabel == null) {
			inputLabel = new JLabel();
			inputLabel.setText("Input");
			inputLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		}
		return inputLabel;
	}

	/**
	 * This method initializes the input field labels.
	 *
	 * @return the labels for the input field
	 */
	protected JLabel getInputSuffix() {
		if (inputSuffix == null) {
			inputSuffix = new JLabel();
			inputSuffix.setText("h");
		}
		return inputSuffix;
	}

	/**
	 * This method initializes the input field.
	 *
	 * @return the formatted hex field
	 */
	protected JTextField getInputField() {
		if (inputField == null) {
			final String format = getFormatString();
			if (format != null) {
				try {
					// A MaskFormatter restricts entry to hex digits in the grouped layout. If the
					// mask cannot be parsed, the plain text field below is used instead.
					inputField = new JFormattedTextField(new MaskFormatter(format));
				} catch (final ParseException e) {
					// intentionally ignore
				}
			}
			if (inputField == null) {
				inputField = new JTextField();
			}
			inputField.setText(getInitialString());
			inputField.setEditable(false);
		}
		return inputField;
	}

	/**
	 * This method initializes the mask field group panel.
	 *
	 * @return the group expand panel
	 */
	protected JPanel getMaskPanel() {
		if (maskExpandPanel == null) {
			maskExpandPanel = new JPanel();
			maskExpandPanel.setLayout(new BoxLayout(maskExpandPanel, BoxLayout.Y_AXIS));
			maskExpandPanel.setOpaque(false);
			maskExpandPanel.add(getMaskFieldPanel());
		}
		return maskExpandPanel;
	}

	/**
	 * This method initializes the mask field panel.
	 *
	 * @return the mask field panel
	 */
	protected JPanel getMaskFieldPanel() {
		if (maskFieldPanel == null) {
			maskFieldPanel = new JPanel();
			maskFieldPanel.setOpaque(false);
			maskFieldPanel.add(getMaskLabel());
			maskFieldPanel.add(getMaskField());
			maskFieldPanel.add(getMaskSuffix());
		}
		return maskFieldPanel;
	}

	/**
	 * This method initializes the mask buttons panel.
	 *
	 * @return the mask group panel
	 */
	protected JPanel getMaskButtonPanel() {
		if (maskButtonPanel == null) {
			maskButtonPanel = new JPanel();
			maskButtonPanel.setOpaque(false);
		}
		return maskButtonPanel;
	}

	/**
	 * This method initializes the mask field label.
	 *
	 * @return the label for the mask field
	 */
	protected JLabel getMaskLabel() {
		if (maskLabel == null) {
			maskLabel = new JLabel();
			maskLabel.setText("Mask");
			maskLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		}
		return maskLabel;
	}

	/**
	 * This method initializes the mask field suffix.
	 *
	 * @return the labels for the mask field
	 */
	protected JLabel getMaskSuffix() {
		if (maskSuffix == null) {
			maskSuffix = new JLabel();
			maskSuffix.setText("h");
		}
		return maskSuffix;
	}

	/**
	 * This method initializes the mask field.
	 *
	 * @return the formatted hex field
	 */
	protected JTextField getMaskField() {
		if (maskField == null) {
			final String format = getFormatString();
			if (format != null) {
				try {
					maskField = new JFormattedTextField(new MaskFormatter(format));
				} catch (final ParseException e) {
					// intentionally ignore
				}
			}
			if (maskField == null) {
				maskField = new JTextField();
			}
			maskField.setText(getInitialString());
			maskField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					getMaskField().transferFocus();
				}
			});
			maskField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(final FocusEvent e) {
					try {
						final String input = fixInputString(getMaskField().getText());
						if (input != null && !input.isEmpty()) {
							ttlMask = (int) Long.parseLong(input, PARSE_RADIX);
							doStateChanged();
						} else {
							fireStateChanged();
						}
					} catch (final NumberFormatException ex) {
						sfpCalls.statusWarning("Failed to parse input: " + ex.getMessage());
						fireStateChanged();
					}
				}
			});
		}
		return maskField;
	}

	/**
	 * Gets the initial string (all zeros, matching the number of nibbles).
	 *
	 * @return the initial string
	 */
	protected String getInitialString() {
		if (initialString == null) {
			if (getFormatString() != null) {
				final char[] chars = getFormatString().toCharArray();
				for (int i = 0; i < chars.length; i++) {
					// Only the hex digit positions become '0'. The spaces of the mask stay, so the
					// placeholder has the same shape as the formatted field.
					if (!Character.isWhitespace(chars[i])) {
						chars[i] = '0';
					}
				}
				initialString = new String(chars);
			} else {
				initialString = "-";
			}
		}
		return initialString;
	}

	/**
	 * Return the list of values for an enumerated field.
	 *
	 * @return the list
	 */
	protected String[] getValues() {
		// by default, the field is a standard string field
		return null;
	}

	/**
	 * Gets the hex format string, which depends on the number of bits.
	 *
	 * @return the format string
	 */
	protected String getFormatString() {
		if (formatString == null) {
			// TTL boards always show a full int. Other entries show only as many bits as the remap
			// mask has set.
			final int bits = isTtl() ? IntegerBitSet.INT_BITS : getRemapBitMask().cardinality();
			// Round up to whole nibbles: 10 bits gives 3 nibbles when a nibble is 4 bits.
			final int nibbles = (bits + IntegerBitSet.NIBBLE_BITS - 1) / IntegerBitSet.NIBBLE_BITS;
			// One separator goes after each full group of TEXT_GROUPING nibbles except a trailing
			// one. With 8 nibbles and groups of 4 that is 8 + (8 - 4 + 1) / 4 = 9 characters.
			final char[] chars = new char[nibbles + (nibbles - TEXT_GROUPING + 1) / TEXT_GROUPING];
			for (int i = 0; i < chars.length; i++) {
				// The separator position uses SHORT_NIBBLES + 1 while the length uses
				// TEXT_GROUPING. The two only line up while TEXT_GROUPING equals SHORT_NIBBLES, as
				// it does at initialization. With 9 characters the mask is "HHHH HHHH".
				chars[i] = (i + 1) % (IntegerBitSet.SHORT_NIBBLES + 1) == 0 ? SPACE_CHAR : FORMAT_CHAR;
			}
			// The mask is padded with a space at each end. With zero bits the format is the empty
			// string rather than a pair of blanks.
			if (chars.length > 0) {
				formatString = " " + new String(chars) + " ";
			} else {
				formatString = "";
			}
		}
		return formatString;
	}

	/**
	 * Fix the output display string before inserting it in the hex field, based on the number of bits.
	 *
	 * @param input
	 *            the input string
	 *
	 * @return the fixed string
	 */
	protected String fixBitString(final String input) {
		final int bits = getRemapBitMask().cardinality();
		final int nibbles = (bits + IntegerBitSet.NIBBLE_BITS - 1) / IntegerBitSet.NIBBLE_BITS;
		String bitString = input;
		final int n = bitString.length();
		// Keep only the rightmost, low-order nibbles that the configured bit count needs. With 6
		// bits (2 nibbles), "000a3" becomes "a3".
		if (n > nibbles) {
			bitString = bitString.substring(n - nibbles);
		}
		return bitString;
	}

	/**
	 * Fix the input string before attempting to parse it.
	 *
	 * @param input
	 *            the input string
	 *
	 * @return the fixed string
	 */
	protected String fixInputString(final String input) {
		// Strip everything that is not a hex digit, so the mask spaces and padding never reach the
		// parser. The result may be empty.
		return input.replaceAll("[^\\p{XDigit}]", "");
	}

	/**
	 * Creates a new output radio button for the given bit index. Override this method if you want a different type of
	 * button.
	 *
	 * @param n
	 *            the index
	 *
	 * @return the new button
	 */
	protected AbstractButton newOutputButton(final int n) {
		AbstractButton button;
		button = new JRadioButton();
		button.setToolTipText(isTtl() ? Integer.toString(n) : DriveLine.toString(n));
		button.addActionListener(getOutputListener());
		final int index = fixIndex(n);
		outputButtons[index] = button;
		return button;
	}

	/**
	 * Get the output button listener.
	 *
	 * @return the listener
	 */
	private ActionListener getOutputListener() {
		if (outputListener == null) {
			if (isTtl()) {
				outputListener = new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						final AbstractButton button = (AbstractButton) e.getSource();
						final int n = getOutputButtonIndex(button);
						if (button.isSelected()) {
							// TTL buttons are indexed directly by bit number 0 to 31, so the
							// button index is also the shift count.
							ttlDrive |= (1 << n);
						} else {
							ttlDrive &= ~(1 << n);
						}
						final StringBuilder sb = new StringBuilder();
						// %08x always gives eight lowercase hex digits for the whole int, with no
						// group spaces.
						new Formatter(sb).format("%08x", ttlDrive);
						getOutputField().setText(sb.toString().trim());
						doStateChanged();
					}
				};
			} else {
				outputListener = new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						final AbstractButton button = (AbstractButton) e.getSource();
						final int n = getOutputButtonIndex(button);
						// Button indices are positions relative to base. lookupBit turns a
						// position into its sequential index in the remapped set.
						getRemapBitSet().set(lookupBit(n), button.isSelected());
						getOutputField().setText(fixBitString(getRemapBitSet().toString()));
						doStateChanged();
					}
				};
			}
		}
		return outputListener;
	}

	/**
	 * Gets the output button index.
	 *
	 * @param button
	 *            the button
	 *
	 * @return the button index
	 */
	private int getOutputButtonIndex(final AbstractButton button) {
		int index = 0;
		for (final AbstractButton button2 : outputButtons) {
			if (button == button2) {
				return index;
			}
			++index;
		}
		return -1;
	}

	/**
	 * Creates a new input radio button for the given bit index. Override this method if you want a different type of
	 * button.
	 *
	 * @param n
	 *            the index
	 *
	 * @return the new button
	 */
	protected AbstractButton newInputButton(final int n) {
		AbstractButton button;
		button = new JRadioButton();
		button.setToolTipText(isTtl() ? Integer.toString(n) : DriveLine.toString(n));
		button.setEnabled(false);
		final int index = fixIndex(n);
		inputButtons[index] = button;
		return button;
	}

	/**
	 * Creates a new mask radio button for the given bit index. Override this method if you want a different type of
	 * button.
	 *
	 * @param n
	 *            the index
	 *
	 * @return the new button
	 */
	protected AbstractButton newMaskButton(final int n) {
		AbstractButton button;
		button = new JRadioButton();
		button.setToolTipText(isTtl() ? Integer.toString(n) : DriveLine.toString(n));
		button.addActionListener(getMaskListener());
		final int index = fixIndex(n);
		maskButtons[index] = button;
		return button;
	}

	/**
	 * Get the mask button listener.
	 *
	 * @return the listener
	 */
	private ActionListener getMaskListener() {
		if (maskListener == null) {
			maskListener = new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					final AbstractButton button = (AbstractButton) e.getSource();
					final int n = getMaskButtonIndex(button);
					if (button.isSelected()) {
						ttlMask |= (1 << n);
					} else {
						ttlMask &= ~(1 << n);
					}
					final StringBuilder sb = new StringBuilder();
					new Formatter(sb).format("%08x", ttlMask);
					getMaskField().setText(sb.toString().trim());
					doStateChanged();
				}
			};
		}
		return maskListener;
	}

	/**
	 * Gets the mask button index.
	 *
	 * @param button
	 *            the button
	 *
	 * @return the button index
	 */
	private int getMaskButtonIndex(final AbstractButton button) {
		int index = 0;
		for (final AbstractButton button2 : maskButtons) {
			if (button == button2) {
				return index;
			}
			++index;
		}
		return -1;
	}

	/**
	 * Gets the value bit set.
	 *
	 * @return the bit set
	 */
	protected IntegerBitSet getBitSet() {
		if (bitSet == null) {
			bitSet = new IntegerBitSet();
		}
		return bitSet;
	}

	/**
	 * Gets the confidence bit set.
	 *
	 * @return the bit set
	 */
	protected IntegerBitSet getConfidenceBitSet() {
		if (confidenceBitSet == null) {
			confidenceBitSet = new IntegerBitSet();
		}
		return confidenceBitSet;
	}

	/**
	 * Gets the value remap bit set.
	 *
	 * @return the bit remap set
	 */
	protected IntegerBitSet getRemapBitSet() {
		if (remapBitSet == null) {
			remapBitSet = new IntegerBitSet();
		}
		return remapBitSet;
	}

	/**
	 * Gets the conf remap bit set.
	 *
	 * @return the remap bit remap set
	 */
	protected IntegerBitSet getRemapConfidenceBitSet() {
		if (remapConfidenceBitSet == null) {
			remapConfidenceBitSet = new IntegerBitSet();
		}
		return remapConfidenceBitSet;
	}

	/**
	 * Gets the remap bit mask.
	 *
	 * @return the remap bit set
	 */
	protected IntegerBitSet getRemapBitMask() {
		if (remapBitMask == null) {
			remapBitMask = new IntegerBitSet();
		}
		return remapBitMask;
	}

	/**
	 * Change tracking has occurred, and so we need to refresh the display. Any changes made need to be sent to the card,
	 * and the tracking flag must be reset.
	 */
	private void doStateChanged() {
		// Outside ACTIVE mode nothing is sent to the hardware; only listeners are told.
		if (getMode() != Constants.Mode.ACTIVE) {
			// do nothing but call the listeners
			doneStateChanged();
		} else if (isTtl()) {
			doSetState();
		} else {
			// Busy and progress are started here and finished in done(), whatever the outcome.
			startBusy();
			sfpCalls.progressStart();
			new SwingWorker<Void, Void>() {
				@Override
				public Void doInBackground() throws IOException {
					final Client client = sfpCalls.getConnectedClient();
					final int slot = sfpCalls.getSlot();
					final int chassis = sfpCalls.getChassis();
					final int bits = bitLength();
					final int offset = firstBit();
					// The span covers this Pio's bits plus its offset inside the first word. The %
					// binds before the +. With offset 40, 10 bits and 32-bit words: stride 10 + 8
					// = 18, count 1, position 1.
					final int stride = bits + offset % IntegerBitSet.INT_BITS;
					final int count = (stride + IntegerBitSet.INT_BITS - 1) / IntegerBitSet.INT_BITS;
					final int position = offset / IntegerBitSet.INT_BITS;
					// The current coil words are read first so that bits in the shared words that
					// belong to other controls are kept when the words are written back.
					SwitchCore.getCoilStates(client, slot, true, getBitSet(), position, count, chassis);

					return null;
				}

				@Override
				public void done() {
					sfpCalls.progressFinish();
					try {
						get();
						// This Pio's bits are overlaid on the freshly read words, and only then
						// written, so the read must come first.
						getAllValuesInternal(getBitSet());
						doSetState();
					} catch (final InterruptedException e) {
						// ignore
					} catch (final ExecutionException e) {
						sfpCalls.statusWarning("Failed to set outputs: " + PlatformCore.getMessage(e));
					}
					finishBusy();
				}
			}.execute();
		}
	}

	/**
	 * Change tracking has occurred, and so we need to refresh the display. Any changes made need to be sent to the card,
	 * and the tracking flag must be reset.
	 */
	private void doSetState() {
		sfpCalls.progressStart();
		if (isTtl()) {
			// Taken now, so a monitor update that lands before the worker runs cannot replace them.
			final int drive = ttlDrive, mask = ttlMask;
			new SwingWorker<int[], Void>() {
				@Override
				public int[] doInBackground() throws IOException {
					final Client client = sfpCalls.getConnectedClient();
					final int slot = sfpCalls.getSlot();
					final int chassis = sfpCalls.getChassis();
					// After writing drive and mask, all three registers are read back so the
					// fields show what the board actually holds.
					SwitchCore.setTtlState(client, slot, board, drive, mask, chassis);
					controlPanel.stateChanged();
					return new int[] {SwitchCore.getTtlDrive(client, slot, board, chassis),
							SwitchCore.getTtlInput(client, slot, board, chassis),
							SwitchCore.getTtlMask(client, slot, board, chassis)};
				}

				@Override
				public void done() {
					sfpCalls.progressFinish();
					try {
						// The registers read back are stored here, on the event thread, where the
						// buttons and fields change the same ttl fields.
						final int[] ttl = get();
						ttlDrive = ttl[0];
						ttlInput = ttl[1];
						ttlMask = ttl[2];
						// On the TTL path, the value and confidence bit sets are pushed to the
						// display as they stand; only the ttl fields were refreshed from the board.
						setAllValuesInternal(getBitSet(), getConfidenceBitSet());
						doneStateChanged();
					} catch (final InterruptedException e) {
						// ignore
					} catch (final ExecutionException e) {
						sfpCalls.statusWarning("Failed to set outputs: " + PlatformCore.getMessage(e));
					}
				}
			}.execute();
		} else {
			// A copy, taken now, is written, so a read for a later click cannot refill the words
			// while they are being sent.
			final IntegerBitSet bits = new IntegerBitSet(getBitSet());
			new SwingWorker<Void, Void>() {
				@Override
				public Void doInBackground() throws IOException {
					final Client client = sfpCalls.getConnectedClient();
					final int slot = sfpCalls.getSlot();
					final int chassis = sfpCalls.getChassis();
					final int start = firstBit();
					// The write starts at the word containing the first bit, matching the position
					// used for the read in doStateChanged.
					SwitchCore.setCoilStates(client, slot, true, bits, null, start / IntegerBitSet.INT_BITS, chassis, null);
					controlPanel.stateChanged();
					return null;
				}

				@Override
				public void done() {
					sfpCalls.progressFinish();
					try {
						get();
						doneStateChanged();
					} catch (final InterruptedException e) {
						// ignore
					} catch (final ExecutionException e) {
						sfpCalls.statusWarning("Failed to set outputs: " + PlatformCore.getMessage(e));
					}
				}
			}.execute();
		}
	}

	/**
	 * State changing has been completed, and listeners are notified.
	 */
	private void doneStateChanged() {
		fireStateChanged();
	}

	/**
	 * Internal method for fetching values. This method copies the remapped output bits, inverted if required, into the
	 * given bit set starting at the first bit position.
	 *
	 * @param bits
	 *            the bit set
	 */
	protected void getAllValuesInternal(final IntegerBitSet bits) {
		// n starts at this Pio's offset inside its first word and advances for every position,
		// gaps included. Positions mapped to -1 are skipped, so the bits of other controls in that
		// word stay as read.
		int n = firstBit() % IntegerBitSet.INT_BITS;
		for (final int k : remaps) {
			if (k >= 0) {
				// The != applies the optional inversion, as an exclusive or.
				bits.set(n, getRemapBitSet().get(k) != invertOutput);
			}
			++n;
		}
	}

	/**
	 * Internal method for setting values. This method passes each word of the value and confidence bit sets, with the
	 * values inverted if required, to setValue.
	 *
	 * @param bits
	 *            the bit set
	 * @param confidenceBits
	 *            the confidence bit set
	 */
	protected void setAllValuesInternal(final IntegerBitSet bits, final IntegerBitSet confidenceBits) {
		// Word numbers start at the word holding the first bit. Iteration stops at whichever list
		// is shorter.
		int n = firstBit() / IntegerBitSet.INT_BITS;
		final Iterator<Integer> values = bits.asList().iterator();
		final Iterator<Integer> confidence = confidenceBits.asList().iterator();
		while (values.hasNext() && confidence.hasNext()) {
			// On an inverted entry the whole word is complemented before setValue.
			setValue(n, invertOutput ? ~values.next() : values.next(), confidence.next(), true);
			++n;
		}
	}

	/**
	 * Inits the pio.
	 *
	 * @param pio
	 *            the pio
	 */
	protected void initPio(final Pio pio) {
		// Hard entries always get 32 buttons per grid and a board number. That board number is
		// what makes isTtl true.
		if (pio.type == Pio.Type.hard) {
			// no remapping needed
			remaps = new int[0];
			outputButtons = new AbstractButton[IntegerBitSet.INT_BITS];
			inputButtons = new AbstractButton[IntegerBitSet.INT_BITS];
			maskButtons = new AbstractButton[IntegerBitSet.INT_BITS];
			board = pio.board;
			// populate the bits
			for (int n = 0; n < IntegerBitSet.INT_BITS; ++n) {
				// This appends the 32 bit numbers to the entry's own list, so the layout in
				// initialize sees them.
				pio.bits.add(n);
			}
		} else {
			int min = -1;
			int max = -1;
			for (final int k : pio.bits) {
				// Negative entries are labels, not bits (see initialize).
				if (k < 0) {
					continue;
				}
				max = Math.max(max, k);
				// The first bit sets min; after that the smallest is kept. Both stay -1 only if
				// the list has no bits.
				min = min < 0 ? k : Math.min(min, k);
			}
			if (min >= 0 && max >= 0) {
				// Arrays span every position from min to max, so gaps in the list leave remaps
				// entries at -1 and button slots empty.
				final int n = max - min + 1;
				remaps = new int[n];
				Arrays.fill(remaps, -1);
				outputButtons = new AbstractButton[n];
				inputButtons = new AbstractButton[n];
				base = min;
				int k = 0;
				for (final int m : pio.bits) {
					if (m < 0) {
						continue;
					}
					// Positions map to sequential indices in list order. For bits 5, 7, 8: base 5,
					// remaps {0, -1, 1, 2}, and mask bits 0 to 2 are set.
					remaps[m - base] = k;
					getRemapBitMask().set(k);
					++k;
				}
			} else {
				remaps = new int[0];
				outputButtons = new AbstractButton[0];
				inputButtons = new AbstractButton[0];
				base = 0;
			}
		}
		// get the output inversion flag
		invertOutput = pio.invertOutput;
	}

	/**
	 * Looks up a mapped bit position.
	 *
	 * @param n
	 *            the n
	 *
	 * @return the remapped position
	 */
	private int lookupBit(final int n) {
		return remaps[n];
	}

	/**
	 * Looks up an output button.
	 *
	 * @param n
	 *            the position
	 *
	 * @return the button
	 */
	private AbstractButton lookupOutputButton(final int n) {
		return outputButtons != null ? outputButtons[n] : null;
	}

	/**
	 * Looks up an input button.
	 *
	 * @param n
	 *            the position
	 *
	 * @return the button
	 */
	private AbstractButton lookupInputButton(final int n) {
		return inputButtons != null ? inputButtons[n] : null;
	}

	/**
	 * Returns the first valid bit position.
	 *
	 * @return the position
	 */
	protected int firstBit() {
		return base;
	}

	/**
	 * Converts a bit position to an index relative to the first bit position.
	 *
	 * @return the index
	 */
	@Override
	protected int fixIndex(final int n) {
		return n - firstBit();
	}

	/**
	 * The number of bits in this Pio.
	 */
	@Override
	protected int bitLength() {
		// This is the positional span from min to max, gaps included, not the number of configured
		// bits.
		return remaps.length;
	}

	/**
	 * Return true if this Pio contains a bit or value at the given position.
	 */
	@Override
	protected boolean containsBitInternal(final int n) {
		// The range check comes first so lookupBit is never indexed outside remaps.
		return n >= 0 && n < bitLength() && getRemapBitMask().get(lookupBit(n));
	}

	/**
	 * Return the bit or bitSet value at the given position.
	 */
	@Override
	protected boolean getBitInternal(final int n) {
		// The stored bit is already inverted for inverted entries, so inverting again returns the
		// logical value.
		return getRemapBitSet().get(lookupBit(n)) != invertOutput;
	}

	@Override
	public void setBit(final int n, final boolean b, final boolean c, final boolean fire) {
		super.setBit(n, b, c, fire);
		if (containsBit(n)) {
			// The output text is not replaced while the user is typing in it. The read-only input
			// field is always updated.
			if (!getOutputField().isFocusOwner()) {
				getOutputField().setText(fixBitString(getRemapBitSet().toString()));
			}
			getInputField().setText(fixBitString(getRemapConfidenceBitSet().toString()));
		}
	}

	@Override
	public void setValue(final int n, final int v, final int c, final boolean fire) {
		super.setValue(n, v, c, fire);
		if (containsValue(n)) {
			if (!getOutputField().isFocusOwner()) {
				getOutputField().setText(fixBitString(getRemapBitSet().toString()));
			}
			getInputField().setText(fixBitString(getRemapConfidenceBitSet().toString()));
		}
	}

	/**
	 * Set the bit or bitSet value at the given position.
	 */
	@Override
	protected void setBitInternal(final int n, final boolean b, final boolean c, final boolean fire) {
		// Values are stored inverted for inverted entries. Confidence is never inverted.
		getRemapBitSet().set(lookupBit(n), b != invertOutput);
		getRemapConfidenceBitSet().set(lookupBit(n), c);
		final AbstractButton button = lookupOutputButton(n);
		if (button != null) {
			button.setSelected(b != invertOutput);
		}
		final AbstractButton inputButton = lookupInputButton(n);
		if (inputButton != null) {
			inputButton.setSelected(c);
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(final boolean b) {
		enabled = b;
		getOutputField().setEnabled(b);
		getInputField().setEnabled(b);
		if (isTtl()) {
			getMaskField().setEnabled(b);
		}
		// Mode is reapplied so the buttons follow the new enabled flag.
		setMode(getMode());
	}

	/**
	 * Gets the mode.
	 *
	 * @return the mode
	 */
	@Override
	public Constants.Mode getMode() {
		return mode;
	}

	/**
	 * Sets the mode.
	 *
	 * @param mode
	 *            the mode to set
	 */
	@Override
	public void setMode(final Constants.Mode mode) {
		this.mode = mode;
		getOutputField().setEditable(mode != Constants.Mode.DISPLAY);
		// Slots left empty by gaps hold null and are skipped.
		if (outputButtons != null) {
			for (final AbstractButton button : outputButtons) {
				if (button != null) {
					button.setEnabled(enabled && mode != Constants.Mode.DISPLAY);
				}
			}
		}
		if (maskButtons != null) {
			getMaskField().setEditable(mode != Constants.Mode.DISPLAY);
			for (final AbstractButton button : maskButtons) {
				if (button != null) {
					button.setEnabled(enabled && mode != Constants.Mode.DISPLAY);
				}
			}
		}
	}

	/**
	 * Returns true if the DefaultPio is a digital output board.
	 *
	 * @return true if the board is a digital output board
	 */
	private boolean isTtl() {
		// board keeps its -1 default unless initPio saw a hard entry.
		return board >= 0;
	}

	/**
	 * Returns the digital output board number (-1 if not a digital output board).
	 *
	 * @return the board number
	 */
	public int getTtlBoard() {
		return board;
	}

	/**
	 * Returns the digital output value.
	 *
	 * @return the value
	 */
	public int getTtlDrive() {
		return ttlDrive;
	}

	/**
	 * Returns the digital input value.
	 *
	 * @return the value
	 */
	public int getTtlInput() {
		return ttlInput;
	}

	/**
	 * Returns the digital input mask value.
	 *
	 * @return the value
	 */
	public int getTtlMask() {
		return ttlMask;
	}

	/**
	 * Sets the ttl drive.
	 *
	 * @param ttlDrive
	 *            the ttlDrive to set
	 */
	public void setTtlDrive(final int board, final int ttlDrive) {
		// Updates for other boards are ignored.
		if (this.board == board) {
			this.ttlDrive = ttlDrive;
			if (!getOutputField().isFocusOwner()) {
				final StringBuilder sb = new StringBuilder();
				new Formatter(sb).format("%08x", ttlDrive);
				getOutputField().setText(sb.toString().trim());
			}
			// These loops index all 32 slots, which exist only for hard entries.
			for (int i = 0; i < IntegerBitSet.INT_BITS; i++) {
				outputButtons[i].setSelected((ttlDrive & (1 << i)) != 0);
			}
		}
	}

	/**
	 * Sets the ttl input.
	 *
	 * @param ttlInput
	 *            the ttlInput to set
	 */
	public void setTtlInput(final int board, final int ttlInput) {
		if (this.board == board) {
			this.ttlInput = ttlInput;
			final StringBuilder sb = new StringBuilder();
			new Formatter(sb).format("%08x", ttlInput);
			getInputField().setText(sb.toString().trim());
			for (int i = 0; i < IntegerBitSet.INT_BITS; i++) {
				inputButtons[i].setSelected((ttlInput & (1 << i)) != 0);
			}
		}
	}

	/**
	 * Sets the ttl mask.
	 *
	 * @param ttlMask
	 *            the ttl mask to set
	 */
	public void setTtlMask(final int board, final int ttlMask) {
		if (this.board == board) {
			// The stored mask is updated even while the field has focus; only the displayed text
			// waits.
			this.ttlMask = ttlMask;
			if (!getMaskField().isFocusOwner()) {
				final StringBuilder sb = new StringBuilder();
				new Formatter(sb).format("%08x", ttlMask);
				getMaskField().setText(sb.toString().trim());
			}
			for (int i = 0; i < IntegerBitSet.INT_BITS; i++) {
				maskButtons[i].setSelected((ttlMask & (1 << i)) != 0);
			}
		}
	}

	@Override
	public boolean hasConfidenceValues() {
		return true;
	}

}
