package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

import javax.swing.JCheckBox;
import javax.swing.SwingWorker;

/**
 * JCheckbox which knows how to set and update itself.
 * When used, it should not be manually setSelected(boolean)
 * <p>
 * It includes a thread for handling long-running updates,
 * to support operations in the Swing Event Queue.
 * <p>
 * For this functionality, see {@link Setter}.
 * <p>
 * It additionally updates a {@link ex.Sfp} with Progress and Status
 * messages for the user.
 */
public class UpdatableCheckBox extends JCheckBox {
	private static final long serialVersionUID = -1L;
	
	private Sfp sfpCalls = null;
	private String desc = null;
	private Setter setter = null;
	private ActionListener listener = null;
	/**
	 * True while a background set is running. During that time update() ignores outside values, so
	 * they cannot overwrite what the user chose.
	 */
	private boolean setting = false;
	private Collection<Runnable> afterSet = new ArrayList<Runnable>();
	
	public UpdatableCheckBox(Sfp sfpCalls, String desc, Setter setter) {
		super();
		this.sfpCalls = sfpCalls;
		this.desc = desc;
		this.setter = setter;
		addActionListener(getListener());
	}
	
	/**
	 * Sets this JCheckBox to the value passed by <code>selected</code>.
	 * Does nothing if this JCheckBox is the focus owner or a value
	 * is currently being set.
	 * The listener is detached meanwhile, so the setter is not run.
	 * 
	 * @param selected
	 *            value to set the JCheckBox to
	 */
	public void update(boolean selected) {
		if (!isFocusOwner() && !setting) {
			// The listener is taken off while the value is set from code, so this change is not
			// treated as a user click that runs the setter.
			removeActionListener(getListener());
			setSelected(selected);
			addActionListener(getListener());
		}
	}
	
	/**
	 * Adds a runnable task to the list of tasks to be run after the setter
	 * has successfully completed its task
	 * 
	 * @param runnable
	 *            Runnable task to be run after setter has finished
	 */
	public void addAfterSet(Runnable runnable) {
		afterSet.add(runnable);
	}
	
	
	/**
	 * Removes a runnable task from the list of tasks to be run after the setter
	 * has finished running
	 * 
	 * @param runnable
	 *            Runnable task to be removed from the runnables executed after
	 *            the setter task has finished
	 */
	public void removeAfterSet(Runnable runnable) {
		afterSet.remove(runnable);
	}
	
	private ActionListener getListener() {
		if (listener == null) {
			
			listener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// The value is read on the event thread, before the worker starts, so it
					// matches the click.
					final boolean val = isSelected();
					if (setter instanceof ManualSetter) {
						((ManualSetter)setter).set(val);
					} else {
						// The box is disabled until done() runs, so a second click cannot start
						// another set while this one is running.
						setEnabled(false);
						sfpCalls.progressStart();
						setting = true;
						new SwingWorker<Void, Void>() {
							boolean gotten;
							@Override
							protected Void doInBackground() throws Exception {
								setter.set(val);
								if (setter instanceof GettingSetter) {
									// Do this work in the background
									gotten = ((GettingSetter)setter).get();
								}
								// The afterSet tasks run on the worker thread, not the event
								// thread. They are skipped when set or get throws.
								for (Runnable runnable : afterSet) {
									runnable.run();
								}
								return null;
							}

							@Override
							protected void done() {
								try {
									get();
									if (setter instanceof GettingSetter) {
										// The box shows the value read back. If the setter is not
										// a GettingSetter, the box keeps the state the user
										// clicked, even when setting failed.
										setSelected(gotten);
									}
								} catch (InterruptedException e) {
									sfpCalls.statusWarning("Interrupted while setting " + desc + ": " + e.getMessage());
									e.printStackTrace();
								} catch (ExecutionException e) {
									sfpCalls.statusWarning("Error setting " + desc + ": " + PlatformCore.getMessage(e));
									e.printStackTrace();
								}
								// This runs on both success and failure, so the box is always
								// enabled again and the progress indicator is always closed.
								setEnabled(true);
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
	
	/** 
	 * Setter which allows a value to be set to a component
	 * instead of just updating its state.
	 * This setter is run in a background thread so that
	 * slow setters don't impact the UI.
	 */
	public static interface Setter {
		/**
		 * Does any required work to set the value <code>selected</code>.
		 * Is run in a background thread, so can take as long as necessary.
		 * 
		 * @param selected
		 *            value to which the component should be set
		 * @throws Exception
		 *             if setting fails, this will produce a user-visible
		 *             error message.
		 */
		public void set(boolean selected) throws Exception;
	}

	/**
	 * Setter which will also return an updated value retrieved
	 * when setting the checkbox.
	 */
	public interface GettingSetter extends Setter {
		/**
		 * Returns the actual selected state of the box that we're setting,
		 * which takes place after the <code>set</code> method has been called.
		 * 
		 * @return the actual selected state of the box
		 */
		public boolean get() throws Exception;
	}
	
	/**
	 * Extension of {@link Setter} which is called directly on the
	 * event thread instead of in the background, and does not
	 * throw any exceptions. 
	 */
	public interface ManualSetter extends Setter {
		@Override
		public void set(boolean selected);
	}
}
