/*
 * Shows a modal dialog with one pre-ticked check box per element of a caller's slot array, stacked
 * in one column above centred OK and Cancel buttons. Lazy getters build each part on first call
 * and return the same instance afterwards, and the constructor triggers them all. Either button
 * records an InputMode and hides the dialog. The caller then reads getInputMode and getSelected,
 * and can call clearInputMode before showing it again.
 */
package ex;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class MultislotDialog extends JDialog {

	public final static long serialVersionUID = -1;

	private InputMode inputMode = null;
	private Container backPane = null;
	private JPanel buttonPanel = null;
	private JPanel checkPanel = null;
	private AbstractButton okButton = null;
	private AbstractButton cancelButton = null;
	private JCheckBox[] checks = null;
	/**
	 * Parallel to checks by index, which is how getSelected maps a ticked box back to its slot;
	 * the array and each of its elements must be non-null, since getChecks reads its length and
	 * calls toString on every element.
	 */
	private Object[] slots = null;

	public MultislotDialog(Frame owner, String title, Object[] slots) {
		// The true flag makes the dialog modal, so a caller's setVisible(true) blocks until the
		// dialog is hidden.
		super(owner, title, true);

		this.slots = slots;

		this.setContentPane(getBackPane());

		this.setResizable(false);
		this.pack();
		this.setLocationRelativeTo(owner);
		this.getOkButton().requestFocus();
	}

	private JCheckBox[] getChecks() {
		if (this.checks == null) {
			this.checks = new JCheckBox[this.slots.length];

			for (int i = 0; i < this.slots.length; i++) {
				this.checks[i] = new JCheckBox(this.slots[i].toString(), true);
			}
		}

		return this.checks;
	}

	/**
	 * Returns a new list of the ticked slots in array order: every slot if the user unticks
	 * nothing, and an empty list for an empty slot array.
	 */
	public Collection<Object> getSelected() {
		Collection<Object> list = new ArrayList<Object>();
		for (int i = 0; i < this.getChecks().length; i++) {
			if (this.getChecks()[i].isSelected()) {
				list.add(this.slots[i]);
			}
		}

		return list;
	}

	/**
	 * Null until a button is pressed; closing the window any other way leaves the old value, so a
	 * reused dialog reports the previous choice unless clearInputMode was called.
	 */
	public InputMode getInputMode() {
		return this.inputMode;
	}

	public void clearInputMode() {
		this.inputMode = null;
	}

	private Container getBackPane() {
		if (this.backPane == null) {
			this.backPane = Box.createVerticalBox();
			this.backPane.add(this.getCheckPanel());
			this.backPane.add(this.getButtonPanel());
		}

		return this.backPane;
	}

	private JPanel getCheckPanel() {
		if (this.checkPanel == null) {
			this.checkPanel = new JPanel();
			this.checkPanel.setLayout(new GridBagLayout());

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(0, 0, 0, 0);
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 0;
			c.weighty = 0;

			c.gridx = 0;
			c.gridy = 0;

			for (JCheckBox check : this.getChecks()) {
				this.checkPanel.add(check, c);
				// Advancing only gridy puts the boxes one per row in column 0, in slot order.
				c.gridy++;
			}
		}

		return this.checkPanel;
	}

	private JPanel getButtonPanel() {
		if (this.buttonPanel == null) {
			this.buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			this.buttonPanel.add(this.getOkButton());
			this.buttonPanel.add(this.getCancelButton());
		}

		return this.buttonPanel;
	}

	private AbstractButton getOkButton() {
		if (this.okButton == null) {
			this.okButton = new JButton(InputMode.OK.toString());
			this.okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					inputMode = InputMode.OK;
					MultislotDialog.this.setVisible(false);
				}
			});
		}

		return this.okButton;
	}

	private AbstractButton getCancelButton() {
		if (this.cancelButton == null) {
			this.cancelButton = new JButton(InputMode.CANCEL.toString());
			this.cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					inputMode = InputMode.CANCEL;
					MultislotDialog.this.setVisible(false);
				}
			});
		}

		return this.cancelButton;
	}

	/**
	 * Each constant's label is its toString and also serves as its button's text.
	 */
	public enum InputMode {

		OK("OK"),
		CANCEL("Cancel");

		private String string;

		InputMode(String s) {
			this.string = s;
		}

		@Override
		public String toString() {
			return this.string;
		}
	}

}
