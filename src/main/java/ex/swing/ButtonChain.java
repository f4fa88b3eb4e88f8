package ex.swing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Chain Buttons together. If one is changed, then change the others to match.
 *
 */
public class ButtonChain implements ChangeListener {
	private Collection<Button> buttons = new ArrayList<Button>();
	private boolean busy = false;
	
	/**
	 * The new button copies the first member's state before its listener is attached, so this copy
	 * does not start a round of propagation.
	 */
	public void add(Button btn) {
		// before adding listener, copy state from already existing button
		Iterator<Button> it = buttons.iterator();
		if (it.hasNext())
			set(btn, it.next());
		buttons.add(btn);
		btn.addChangeListener(this);		
	}

	public void remove(Button btn) {
		buttons.remove(btn);
		btn.removeChangeListener(this);		
	}

	public void stateChanged(ChangeEvent ev) {
		// busy is necess to prevents endless loop
		if (!busy) {
			// Each set() below fires change events on the other buttons back into this listener;
			// the flag makes those nested calls return at once.
			busy = true;

			// The changed button is the source; every other member copies its rollover, enabled,
			// indicator and high state.
			Button selBtn = (Button) ev.getSource();
			// set other members of the group accordingly
			Iterator<Button> it = buttons.iterator();
			while (it.hasNext()) {
				Button btn = it.next();
				if (btn != selBtn)
					set(btn, selBtn);
			}

			busy = false;
		}
	}
	
	private void set(Button dest, Button src) {
		dest.getModel().setRollover(src.getModel().isRollover());
		dest.setEnabled(src.isEnabled());
		dest.setTempIndicatedEnabled(src.isTempIndicatedEnabled());
		dest.setHigh(src.isHigh(), src.isIndicated());		
	}

}
