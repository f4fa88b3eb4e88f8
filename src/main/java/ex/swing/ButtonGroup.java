package ex.swing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * When a button becomes selected, the other members are deselected; with twoAtATime, one earlier
 * non-exclusive selection may stay and carries the first-selected mark.
 */
public class ButtonGroup implements ChangeListener {
	private Collection<Button> buttons = new ArrayList<Button>();
	private boolean twoAtATime = false;
	private boolean busy = false;
	
	public ButtonGroup() {
	}
	
	public ButtonGroup(boolean twoAtATime) {
		this.twoAtATime = twoAtATime;
	}

	public void add(Button btn) {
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
			// The setSelected calls below re-enter this listener; the flag ignores those nested
			// events.
			busy = true;

			Button selBtn = (Button) ev.getSource();
			// if is selected
			if (!selBtn.isMultiSelected() && selBtn.isSelected()) {
				// deselect the other members of the group
	
				// in two-at-a-time mode, one other non-exclusive button
				// may stay selected and is marked as first selected
				if (!selBtn.isExclusive() && twoAtATime) {
					
					// if another button is already marked as first selected,
					// don't mark another one
					boolean second = false;
					// First pass: check whether another button already holds the first-selected
					// mark, so that no second one is marked.
					Iterator<Button> it = buttons.iterator();
					while (it.hasNext()) {
						Button btn = it.next();
						if (btn != selBtn)
						if (btn.isFirstSelected()) {
							second = true;
							break;
						}
					}
					// Exclusive buttons are always deselected. Once a mark exists, only the marked
					// button stays. Afterwards selBtn is marked only if no other button kept its
					// selection.
					it = buttons.iterator();
					while (it.hasNext()) {
						Button btn = it.next();
						if (btn != selBtn) {
							if (btn.isExclusive()) // is exclusive
								btn.setSelected(false);
							else if (second) { // if there's already a second selected button, 
								//don't select this
								if (!btn.isFirstSelected())
									btn.setSelected(false);
							} else {
								// The first still-selected non-exclusive button becomes the mark;
								// later ones are deselected because second is then true.
								if (btn.isSelected()) {
									btn.setFirstSelected(true);
									second = true;
								}
							}
						}
					}										
					// select second if necessary
					selBtn.setFirstSelected(second == false);
				} else {
					// one at a time mode
					Iterator<Button> it = buttons.iterator();
					while (it.hasNext()) {
						Button btn = it.next();
						if (btn != selBtn)
							btn.setSelected(false);
					}
				}
			}

			busy = false;
		}
	}




}
