/*
 * Wraps one Swing input component and forwards text, enabling, sizing and alignment calls to it.
 * The constructor picks the component: an editable combo box when items are given, else a masked
 * JFormattedTextField when the mask parses, else a plain JTextField. Combo box calls go through
 * its editor, whose component is cast to JTextField. addActionCallable makes Enter move the focus
 * away, so the callback runs on focus loss.
 */
package ex.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.ParseException;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.text.MaskFormatter;

/**
 * Wraps a JComboBox or JTextField component in this class
 * to take advantage of both editable-JTextField and
 * dropdown-list behavior in one component.
 * 
 * A mask implies a textfield.
 * 
 * If a mask is supplied, then the ComboFieldWrapper will
 * substitute a JFormattedTextField for the JTextField.
 * 
 *
 */
public class ComboFieldWrapper {
	JComponent component = null;

	/**
	 * Items take priority: when both are given, the mask is ignored. A mask that MaskFormatter
	 * rejects leaves component null, so the check below falls back to a plain JTextField.
	 */
	public ComboFieldWrapper(String mask, String[] items) {
		if (items != null) {
			component = new JComboBox<String>(items);
			((JComboBox<String>)component).setEditable(true);
		} else if (mask != null) {
			// if there is a mask, we assume that it is infact a text field
			try {
				component = new JFormattedTextField(new MaskFormatter(mask));
			} catch (ParseException ex) {
			}
		}
		if (component == null)
			component = new JTextField();
	}
	
	public JComponent getComponent() {
		return component;
	}
	
	/**
	 * A JFormattedTextField is a JTextField, so the first branch covers it. For a combo box this
	 * reads the editor's item, which is the typed text rather than only the selected entry; a null
	 * item gives "".
	 */
	public String getText() {
		if (component instanceof JTextField) {
			return ((JTextField) component).getText();
		} else if (component instanceof JComboBox) {
			Object item = ((JComboBox<?>) component).getEditor().getItem();
			return (item != null) ? item.toString() : "";
		} else return null; // should never happen
	}

	public void setText(String text) {
		if (component instanceof JTextField) {
			((JTextField) component).setText(text);
		} else if (component instanceof JComboBox) {
			((JComboBox<?>) component).getEditor().setItem(text);
		}
	}
	
	/**
	 * A combo box gets no read-only state here: setEditable(false) disables it, just as
	 * setEnabled(false) does.
	 */
	public void setEditable(boolean editable) {
		if (component instanceof JTextField) {
			((JTextField) component).setEditable(editable);
		} else if (component instanceof JComboBox) {
			((JComboBox<?>) component).setEnabled(editable);
		}
	}
	
	public void setEnabled(boolean enabled) {
		if (component instanceof JTextField) {
			((JTextField) component).setEnabled(enabled);
		} else if (component instanceof JComboBox) {
			((JComboBox<?>) component).setEnabled(enabled);
		}
	}

	/**
	 * For a combo box the width goes to its editor component, which the cast requires to be a
	 * JTextField.
	 */
	public void setColumns(int columns) {
		if (component instanceof JTextField) {
			((JTextField) component).setColumns(columns);
		} else if (component instanceof JComboBox) {
			((JTextField)((JComboBox<?>) component).getEditor().getEditorComponent()).setColumns(columns);
		}
	}
	
	public void setHorizontalAlignment(int alignment) {
		if (component instanceof JTextField) {
			((JTextField) component).setHorizontalAlignment(alignment);
		} else if (component instanceof JComboBox) {
			((JTextField)((JComboBox<?>) component).getEditor().getEditorComponent()).setHorizontalAlignment(alignment);
		}
	}
	
	/**
	 * Focus in an editable combo box usually sits in its editor component, so checking only the
	 * box itself would miss it.
	 */
	public boolean isFocusOwner() {
		return (component.isFocusOwner() || (component instanceof JComboBox && (component.isFocusOwner() || ((JComboBox<?>) component).getEditor().getEditorComponent().isFocusOwner())) );
	}
	
	/**
	 * Enter only transfers the focus, and the callable runs on focusLost. It therefore fires the
	 * same way whether the user presses Enter or tabs or clicks away. Any exception the callable
	 * throws is discarded.
	 */
	public void addActionCallable(final Callable<Void> callable) {
		if (component instanceof JTextField) {
			JTextField field = (JTextField)component;
			field.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					ComboFieldWrapper.this.getComponent().transferFocus();
				}
			});
			field.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent ev) {
					try {
						callable.call();
					} catch (Exception ex) {
					}
				}
			});
		} else if (component instanceof JComboBox) {
			JComboBox<?> combo = (JComboBox<?>)component;
			combo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					((JComboBox<?>) ComboFieldWrapper.this.getComponent()).getEditor().getEditorComponent().transferFocus();
				}
			});
			// The listener goes on the editor component because that component is the one that
			// gains and loses focus.
			combo.getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent ev) {
					try {
						callable.call();
					} catch (Exception ex) {
					}
				}
			});
		}
	}

}
