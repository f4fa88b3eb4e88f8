package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.concurrent.ExecutionException;

import javax.swing.JFormattedTextField;
import javax.swing.SwingWorker;
import javax.swing.text.NumberFormatter;

/**
 * Number field that passes each committed value to a Setter, following the same manual or
 * background scheme as UpdatableComboBox.
 */
public class UpdatableNumberField <T extends Number> extends JFormattedTextField {

	private static final long serialVersionUID = -1L;

	private Sfp sfpCalls = null;
	private String desc = null;
	private Setter setter = null;
	private PropertyChangeListener listener = null;

	private boolean setting = false;

	/**
	 * Class constructor method
	 * 
	 * @param sfpCalls  platform-specific calls
	 * @param desc      property description for use in message text
	 * @param setter    property setter
	 */
	public UpdatableNumberField (Sfp sfpCalls, String desc, Setter setter) {
		super(NumberFormat.getInstance());
		this.sfpCalls = sfpCalls;
		this.desc = desc;
		this.setter = setter;
		addPropertyChangeListener(getListener());
	}

	/**
	 * Sets the precision of this number field.
	 *  
	 * @param precision  the number of decimal digits to display 
	 * (beyond the integer part of the value)
	 */
	public void setPrecision (int precision) {
		// The formatter and format casts rely on the constructor's NumberFormat; the default
		// precision comes from NumberFormat.getInstance(). A precision of 2 shows 3.14159 as 3.14.
		NumberFormat format = (NumberFormat) ((NumberFormatter)this.getFormatter()).getFormat();
		format.setMaximumFractionDigits(precision);
	}

	/**
	 * Updates this number field when its value is set programmatically
	 * (rather than by user input).  The field will not 
	 * be updated if it has focus or if the base setter is currently executing.
	 * 
	 * @param value  the new value of this number field
	 */
	public void update (T value) {
		if (! this.isFocusOwner() && ! setting) {
			removePropertyChangeListener(getListener());
			this.setValue(value);
			addPropertyChangeListener(getListener());
		}
	}

	// interfaces for property setting

	public interface Setter {
		public void set (Number newValue) throws Exception;
	}

	public interface ManualSetter extends Setter {
		@Override
		public void set (Number newValue); // (throws declaration not needed)
	}

	public interface GettingSetter extends Setter {
		public Number get () throws Exception;
	}

	/**
	 * Listener for changes to the value of this number field.
	 *  
	 * @return  a PropertyChangeListener
	 */
	private PropertyChangeListener getListener () {
		if (listener == null) {
			listener = new PropertyChangeListener() {
				public void propertyChange (final PropertyChangeEvent e) {
					// Only "value" property events matter; other property changes such as focus or
					// editability are ignored.
					if (! e.getPropertyName().endsWith("value")) return;
					// final otherwise can't be copied to internal SwingWorker below
					final Number number = (Number) UpdatableNumberField.this.getValue();
					if (setter instanceof ManualSetter) {
						((ManualSetter)setter).set(number);
					}
					else {
						UpdatableNumberField.this.setEnabled(false);
						sfpCalls.progressStart();
						// update() is ignored from here until done() clears this flag.
						setting = true;
						new SwingWorker<Void,Void> () {
							Number gotten;
							protected Void doInBackground () throws Exception {
								setter.set(number);
								if (setter instanceof GettingSetter) {
									this.gotten = ((GettingSetter)setter).get();
								}
								return null;
							}
							protected void done () {
								try {
									get();
									if (setter instanceof GettingSetter) {
										// The listener is detached so the read-back value is not
										// sent back to the setter.
										UpdatableNumberField.this.removePropertyChangeListener(getListener());
										setValue(gotten);
										UpdatableNumberField.this.addPropertyChangeListener(getListener());
									}
								} catch (InterruptedException ee) {
									sfpCalls.statusWarning("Interrupted while setting " + desc + ": " + ee.getMessage());
									ee.printStackTrace();
								} catch (ExecutionException ee) {
									sfpCalls.statusWarning("Error setting " + desc + ": " + PlatformCore.getMessage(ee));
									ee.printStackTrace();
								}
								// This cleanup runs after success and after either caught
								// exception.
								UpdatableNumberField.this.setEnabled(true);
								sfpCalls.progressFinish();
								setting = false;
							} 
						}.execute(); 
					}
				}
			};
		}
		return listener;
	}

}
