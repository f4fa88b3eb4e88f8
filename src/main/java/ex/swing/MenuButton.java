/*
 * Toggle button that opens a popup menu below itself when it is switched on. A popup listener
 * keeps the toggle state in step with the menu, so closing the menu in any way unselects the
 * button. Both listeners are attached only inside getPopupMenu, so it must be called, typically to
 * add items, before clicks show anything.
 */
package ex.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Button that when pressed will show a popup menu
 */
public class MenuButton extends JToggleButton {
	public static final long serialVersionUID = -1L;
	
    protected JPopupMenu popupMenu = null;
    
    public MenuButton(String text) {
    	super(text);
    }

	public JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
			popupMenu.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					MenuButton.this.setSelected(true);
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					MenuButton.this.setSelected(false);
				}});
			addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					AbstractButton button = (AbstractButton)arg0.getSource();
					if (button.isSelected()) {
						// Placed at the button's left edge, directly under its bottom.
						getPopupMenu().show(button, 0, button.getHeight());
					}
				}
			});
		}
		return popupMenu;
	}
    
}
