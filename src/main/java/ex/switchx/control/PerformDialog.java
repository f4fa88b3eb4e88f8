/*
 * Modal dialog that starts a relay self test and shows its results. Its single button records
 * INITIATE, hides the dialog so the caller's modal wait returns, and enables the reading panel.
 * The caller then pushes results through updateRelay and updateStatistics, which write into the
 * reading panel and the two board panels. All three panels are created by the constructor through
 * getBackPane and receive the same Sfp value. The relay name array is assigned after the GUI is
 * built and is passed along with every set of results.
 */
package ex.switchx.control;

import ex.Sfp;
import ex.switchx.SwitchCore;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class PerformDialog extends JDialog {
	public static final long serialVersionUID = -1L;

	public enum InputMode {
		INITIATE("Start Test");
		
		private String string;

		private InputMode(String string) {
			this.string = string;
		}

		public String toString() {
			return string;
		}
	}

	/**
	 * Handed unchanged to the reading panel and both board panels when they are created.
	 */
	private Sfp performDialogSfpCalls = null;
	private InputMode inputMode = null;
	private Container backPane = null;
			private JPanel tabButtonPanel = null;
				private AbstractButton initiateButton = null;
			private JTabbedPane tabPane = null;
			private ReadingPanel readingPanel = null;
			private ImageBoard frameMainBoard = null;
			private ImageBoard frameDaughterBoard = null;

	
	/**
	 * Filled by the constructor after the GUI exists. updateRelay passes this same array to all
	 * three result displays together with the per-relay arrays.
	 */
	String[] relayNames_4410 = null;

	/**
	 * Only forwards to the reading panel's threshold control; the dialog's own enabled state is
	 * not changed because super is not called.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		readingPanel.thresholdLimit.setEnabled(enabled);
	}
	
	
	public PerformDialog(Frame owner, String title, Sfp performDialogSfpCallsVal) {
		
		super(owner, title, true);
		performDialogSfpCalls = performDialogSfpCallsVal;
		setContentPane(getBackPane());
		setResizable(false);
		pack();
		relayNames_4410 = new String[] { "K51A", "K52A", "K53A", "K54A", "K55A",
				"K56A", "K57A", "K58A", "K59A", "K60A", "K51B", "K52B",
				"K53B", "K54B", "K55B", "K56B", "K57B", "K58B", "K59B",
				"K60B", "K61A", "K62A", "K63A", "K64A", "K65A", "K66A",
				"K67A", "K68A", "K69A", "K70A", "K61B", "K62B", "K63B",
				"K64B", "K65B", "K66B", "K67B", "K68B", "K69B", "K70B",

				"K71A", "K72A", "K73A", "K74A", "K75A", "K76A", "K77A",
				"K78A", "K79A", "K80A", "K71B", "K72B", "K73B", "K74B",
				"K75B", "K76B", "K77B", "K78B", "K79B", "K80B", "K81A",
				"K82A", "K83A", "K84A", "K85A", "K86A", "K87A", "K88A",
				"K89A", "K90A", "K81B", "K82B", "K83B", "K84B", "K85B",
				"K86B", "K87B", "K88B", "K89B", "K90B",

				"K1A", "K2A", "K3A", "K4A", "K5A", "K6A", "K7A", "K8A",
				"K9A", "K10A", "K1B", "K2B", "K3B", "K4B", "K5B", "K6B",
				"K7B", "K8B", "K9B", "K10B",

				"K11A", "K12A", "K13A", "K14A", "K15A", "K16A", "K17A",
				"K18A", "K19A", "K20A", "K11B", "K12B", "K13B", "K14B",
				"K15B", "K16B", "K17B", "K18B", "K19B", "K20B", "K21A",
				"K22A", "K23A", "K24A", "K25A", "K26A", "K27A", "K28A",
				"K29A", "K30A", "K21B", "K22B", "K23B", "K24B", "K25B",
				"K26B", "K27B", "K28B", "K29B", "K30B", "K31A", "K32A",
				"K33A", "K34A", "K35A", "K36A", "K37A", "K38A", "K39A",
				"K40A", "K31B", "K32B", "K33B", "K34B", "K35B", "K36B",
				"K37B", "K38B", "K39B", "K40B",

				"K41A", "K42A", "K43A", "K44A", "K45A", "K46A", "K47A",
				"K48A", "K49A", "K50A", "K41B", "K42B", "K43B", "K44B",
				"K45B", "K46B", "K47B", "K48B", "K49B", "K50B",

				"K95", "K96", "K97", "K98", "K91", "K92", "K93", "K94",
				"K99", "K100", "K101", "K102" };
		
	}

	
	public InputMode getInputMode() {
		return inputMode;
	}
	
	public void clearInputMode() {
		inputMode = null;
	}

	
	/**
	 * initiateButton is created in the constructor through getBackPane, so these three methods can
	 * be called at any point after construction.
	 */
	public void updatePerformButtonText(String buttonText) {
		initiateButton.setText(buttonText);
	}
	
	public void disablePerformButton() {
		initiateButton.setEnabled(false);
	}

	public void enablePerformButton() {
		initiateButton.setEnabled(true);
	}
		

	// *************************************** GUI ******************************************
	
	private Container getBackPane() {
		if (backPane == null) {
			backPane = Box.createVerticalBox();
			backPane.add(getTabButtonPanel());
			backPane.add(getTabPane());
		}
		return backPane;
	}

	private JPanel getTabButtonPanel() {
		if (tabButtonPanel == null) {
			tabButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			tabButtonPanel.add(getInitiateButton());
		}
		return tabButtonPanel;
	}

	private AbstractButton getInitiateButton() {
		if (initiateButton == null) {
			initiateButton = new JButton(InputMode.INITIATE.toString());
			// A fixed preferred size keeps the button width the same when updatePerformButtonText
			// changes its label.
			initiateButton.setPreferredSize(new Dimension(150, 25));
			initiateButton.setToolTipText("Initiates the self test");

			initiateButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					inputMode = InputMode.INITIATE;
					setVisible(false);
					// The reading panel is enabled only after the dialog has been hidden by this
					// press.
					getReadingPanel().setEnabled(true);
				}
			});
		}
		return initiateButton;
	}

	private JTabbedPane getTabPane() {
		if (tabPane == null) {
			tabPane = new JTabbedPane();
			// Tabs are added in the order Results, main board, mezzanine board; the first one
			// added is selected when the dialog opens.
			tabPane.addTab("Results", getReadingPanel());
			tabPane.addTab("Relay location (Main Board)", getMainBoard());
			tabPane.addTab("Relay location (Mezzanine Board)",
					getMezzanineBoard());
		}
		return tabPane;
	}

	private ReadingPanel getReadingPanel() {
		if (readingPanel == null) {
			readingPanel = new ReadingPanel(performDialogSfpCalls);
		}
		return readingPanel;
	}

	//**************************************************** GUI *******************************************************//
	public void updateRelay(int[] odometers,int[] highPathResistances, int[] lowPathResistances,int[] relayStatus,
			int pathResistanceStatus[], int[] highPathVariations,
			int[] lowPathVariations, int passFailResult, int threshold) {

		// Only a passed or failed outcome updates the displays. Any other value skips every panel
		// and shows only the error message.
		if ((passFailResult == SwitchCore.SELFTEST_FAILED) || (passFailResult == SwitchCore.SELFTEST_PASSED)) {
			// Any open or shorted relay prevents the path resistance measurement
			boolean relaysPassed = true;
			// The loop has no early exit, so every entry is checked; relaysPassed becomes false if
			// any entry is open or short.
			for (int j = 0; j < relayStatus.length; j++) {
				if ((relayStatus[j] == SwitchCore.SELFTEST_RELAY_OPEN)
						|| (relayStatus[j] == SwitchCore.SELFTEST_RELAY_SHORT)) {
					relaysPassed = false;
				}
			}

			// These fields are set during construction, so they are non-null here.
			this.readingPanel.addReadings(this.relayNames_4410, odometers,
					highPathResistances, lowPathResistances, threshold,
					relayStatus, highPathVariations, lowPathVariations,
					pathResistanceStatus);
			this.frameMainBoard.updateMainBoardRelayDisplay(this.relayNames_4410,
					relayStatus, pathResistanceStatus, relaysPassed);
			this.frameDaughterBoard.updateDaughterBoardRelayDisplay(
					this.relayNames_4410, relayStatus, pathResistanceStatus, relaysPassed);

			// A passed outcome shows the pass message even when relaysPassed is false. The message
			// that mentions path resistance appears only on a failed outcome with an open or
			// shorted relay.
			if (passFailResult == SwitchCore.SELFTEST_PASSED) {
				JOptionPane.showMessageDialog(this, String.format("Self Test Passed\n"));
			} else {
				if (!relaysPassed) {
					JOptionPane.showMessageDialog(this, String.format(
							"Self Test has detected few relays as faulty and Path Resistance cannot be measured\n"));
				} else {
					JOptionPane.showMessageDialog(this , String.format(
							"Self Test has detected few relays as faulty\n"));
				}
			}
		} else {

			JOptionPane.showMessageDialog(this, String.format(
						"Self Test cannot be performed due to unknown errors\n"));
		}
	}

	/**
	 * Left-pads the input with '*' up to numberofChar characters. For example, FormatString(6,
	 * "K51A") computes 6 - 4 = 2 and returns "**K51A". Equal lengths add nothing, and a longer
	 * input gives a negative array size and throws NegativeArraySizeException.
	 */
	public String FormatString(int numberofChar, String input) {
		StringBuilder s = new StringBuilder();
		int numOfChars = numberofChar - input.length();
		char[] charArr = new char[numOfChars];
		Arrays.fill(charArr, '*');
		return s.append(charArr).append(input).toString();

	}

	public void updateStatistics(int TotalNumofRelays, int TotalNumofTested,
			int TotalNumofPassed, int TotalNumofFailed,
			int TotalNumofShort, int TotalNumofOpen,
			int TotalNumofHigh, int TotalNumofNotDetected,
			int TotalNumofUnknown) {
		// Writes null first, then the header, then the totals, and only after that applies
		// setParagraphStyle.
		this.readingPanel.SetTextArea(null);
		String relayStatusString = String.format("RESULTS \n" + "-------- \n"
				+ "\n");
		this.readingPanel.SetTextArea(relayStatusString);
		
		// Each %3d right-aligns its count in three characters, so 7 becomes "  7" and the colons
		// line up for counts below 1000.
		String totalNumofRelaysString = String.format("Total Relays  : %3d\r\n", TotalNumofRelays)
					+ String.format("Total Tested  : %3d\r\n", TotalNumofTested)
					+ String.format("Total Passed  : %3d\n", TotalNumofPassed)
					+ String.format("Total Failed  : %3d\n", TotalNumofFailed)
					+ String.format("Total Short   : %3d\n", TotalNumofShort)
					+ String.format("Total Open    : %3d\n", TotalNumofOpen)
					+ String.format("Total High    : %3d\n", TotalNumofHigh)
					+ String.format("Total Not Det.: %3d\n", TotalNumofNotDetected)
					+ String.format("Total Unknown : %3d\n", TotalNumofUnknown);
		this.readingPanel.SetTextArea(totalNumofRelaysString);
		this.readingPanel.setParagraphStyle();
	}

	private JPanel getMainBoard() {
		if (frameMainBoard == null) {
			// Both board panels are built from the same class and differ only in the SwitchCore
			// board constant they are given.
			frameMainBoard = new ImageBoard(this.performDialogSfpCalls, SwitchCore.SELFTEST_MAINBOARD);
		}
		return frameMainBoard;
	}

	private JPanel getMezzanineBoard() {
		if (frameDaughterBoard == null) {
			frameDaughterBoard = new ImageBoard(this.performDialogSfpCalls, SwitchCore.SELFTEST_MEZZANINEBOARD);
		}
		return frameDaughterBoard;
	}

}
