package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.concurrent.ExecutionException;

import javax.swing.JComboBox;
import javax.swing.SwingWorker;

/**
 * Combo box that forwards each user selection to a Setter. A ManualSetter runs on the calling
 * thread; any other setter runs in a SwingWorker while the box is disabled, and a GettingSetter's
 * read-back value then replaces the selection.
 */
public class UpdatableComboBox <T> extends JComboBox {

	private static final long serialVersionUID = -1L;

	private Sfp sfpCalls = null;
	private String desc = null;
	private Setter<T> setter = null;
	private ItemListener listener = null;

	/**
	 * True only while a background set is in flight; update() is ignored during that time so a
	 * stale value cannot overwrite the pending one.
	 */
	private boolean setting = false;

	/**
	 * Class constructor method
	 * 
	 * @param sfpCalls  platform-specific calls
	 * @param items     initial combo box contents
	 * @param desc      property description for use in message text
	 * @param setter    property setter
	 */
	public UpdatableComboBox (Sfp sfpCalls, T[] items, String desc, Setter<T> setter) {
		super(items);
		this.sfpCalls = sfpCalls;
		this.desc = desc;
		this.setter = setter;
		addItemListener(getListener());
	}

	/**
	 * Updates this combo box when its value is set programmatically
	 * (rather than by user input).  The combo box will not 
	 * be updated if it has focus or if the base setter is currently executing.
	 * 
	 * @param value  the new value of this combo box
	 */
	public void update (T value) {
		if (! this.isFocusOwner() && ! setting) {
			// The listener is detached so this programmatic selection is not sent back to the
			// setter.
			removeItemListener(getListener());
			this.setSelectedItem(value);
			addItemListener(getListener());
		}
	}

	/**
	 * Adds an item to this combo box.  Allows temporarily removing the listener 
	 * before adding the item, and then reinstating it.
	 *  
	 * @param item  the item to add
	 */
	@Override
	public void addItem (Object item) {
		// Adding the first item to an empty box selects it, which would otherwise fire the setter.
		removeItemListener(getListener());
		super.addItem(item);
		addItemListener(getListener());
	}
	
	/**
	 * Removes an item from this combo box.  Allows temporarily removing the listener 
	 * before removing the item, and then reinstating it.
	 *  
	 * @param item  the item to remove
	 */
	@Override
	public void removeItem (Object item) {
		removeItemListener(getListener());
		super.removeItem(item);
		addItemListener(getListener());
	}
	
	/**
	 * Removes all items currently in this combo box.  Allows temporarily removing the listener 
	 * before performing the removals, and then reinstating it.
	 */
	@Override
	public void removeAllItems () {
		removeItemListener(getListener());
		super.removeAllItems();
		addItemListener(getListener());
	}
	
	// interfaces for property setting

	public interface Setter<T> {
		public void set (T newValue) throws Exception;
	}

	public interface ManualSetter<T> extends Setter<T> {
		@Override
		public void set (T newValue); // (throws declaration not needed)
	}

	public interface GettingSetter<T> extends Setter<T> {
		public T get () throws Exception;
	}

	/**
	 * Listener for the itemStateChanged event for this combo box.
	 *  
	 * @return  an ItemListener
	 */
	private ItemListener getListener () {
		if (listener == null) {
			listener = new ItemListener() {
				public void itemStateChanged(final ItemEvent e) {
					// Every change fires a DESELECTED event for the old item and a SELECTED event
					// for the new one; only the second is acted on.
					if (e.getStateChange() == ItemEvent.DESELECTED) return;
					// final otherwise can't be copied to internal SwingWorker below
					final Object val = UpdatableComboBox.this.getSelectedItem();
					if (setter instanceof ManualSetter) {
						((ManualSetter<T>)setter).set((T)val);
					}
					else {
						// Disabled until done() runs, so the user cannot start a second set while
						// one is pending.
						UpdatableComboBox.this.setEnabled(false);
						sfpCalls.progressStart();
						setting = true;
						new SwingWorker<Void,Void> () {
							T gotten;
							protected Void doInBackground () throws Exception {
								setter.set((T)val);
								if (setter instanceof GettingSetter) {
									gotten = ((GettingSetter<T>)setter).get();
								}
								return null;
							}
							protected void done () {
								try {
									get();
									if (setter instanceof GettingSetter) {
										// The listener is detached so the read-back value is not
										// sent back to the setter.
										removeItemListener(getListener());
										setSelectedItem(gotten);
										addItemListener(getListener());
									}
								} catch (InterruptedException ee) {
									sfpCalls.statusWarning("Interrupted while setting " + desc + ": " + ee.getMessage());
									ee.printStackTrace();
								} catch (ExecutionException ee) {
									sfpCalls.statusWarning("Error setting " + desc + ": " + PlatformCore.getMessage(ee));
									ee.printStackTrace();
								}
								// These run after either outcome, so the box is re-enabled and the
								// progress indicator ends even when the set fails.
								UpdatableComboBox.this.setEnabled(true);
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
