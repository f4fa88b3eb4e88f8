package ex.swing;

import javax.swing.Icon;
import javax.swing.JRadioButton;

/**
 * Radio button carrying a high/low state that can be inverted, plus an "indicated" sub-state with
 * its own inversion. These drive which icon is shown.
 */
public class Button extends JRadioButton {
	public static final long serialVersionUID = -1;
	
    private ButtonChain chain = null;
    private boolean multiSelected = false;
    private boolean inverted = false;
    private boolean firstSelected = false;
    private boolean exclusive = false;
    private boolean indicatedInverted = false;
    private boolean indicatedEnabled = false;
    private boolean tempIndicatedEnabled = false;
    private boolean indicated = false;
    private Icon activeIcon = null;
    private Icon inactiveIcon = null;
    private Icon indicatedIcon = null;
    private Icon faultyIcon = null;

	
	public void setActiveIcon (Icon icon) {
		activeIcon = icon;
		
		setSelectedIcon (activeIcon);
		setDisabledSelectedIcon (activeIcon);
	}
	
	public void setInactiveIcon (Icon icon) {
		inactiveIcon = icon;
		
		setIcon (inactiveIcon);
		setDisabledIcon (inactiveIcon);
	}
	
	public void setIndicatedIcon (Icon icon) {
		indicatedIcon = icon;
	}
	
	public void setFaultyIcon (Icon icon) {
		faultyIcon = icon;
	}
	
    public ButtonChain getChain () {
        return chain;
    }

    public void setChain (ButtonChain chain) {
    	// Adds to the new chain without leaving any previous one, and a null chain throws.
    	chain.add (this);
        this.chain = chain;
    }
    
    /**
     * Removes the button from the chain it's in.
     */
    public void clearChain () {
    	// Throws NullPointerException when the button is in no chain.
    	chain.remove (this);
        chain = null;
    }
    
    
    public void setExclusive (boolean exclusive) {
        this.exclusive = exclusive;
    }
    
    public boolean isExclusive () {
        return exclusive;
    }

    public void setFirstSelected (boolean firstSelected) {
        this.firstSelected = firstSelected;
    }
    
    public boolean isFirstSelected () {
        // The flag is cleared for good once the button is found unselected.
        this.firstSelected = this.firstSelected && isSelected ();
        
        return this.firstSelected;
    }

    /**
     * Inverts the high/low state of the button.
     */
    public void setInverted (boolean inverted) {
        this.inverted = inverted;
    }
    
    /**
     * Returns true if the button high/low state is inverted.
     */
    public boolean isInverted () {
        return inverted;
    }



    /**
     * Sets the high/low state of the button and the state of the indicated 
     * part of the button at the same time.
     */
    public void setHigh (boolean isHigh, boolean indicated) {
        // The inversion maps the logical state to the selection: high with inverted true gives
        // unselected.
        boolean selected = (isHigh != inverted);
        multiSelected = false;
        boolean previouslyIndicated = this.indicated;
        this.indicated = indicated;
        
        super.setSelected (selected);
        
        // Fires a change when only the indicated state changed, since the selection setter fires
        // only when the selection itself changes.
        if (previouslyIndicated != indicated)
        	fireStateChanged ();
        
        updateIcon ();
    }
    
    /**
     * Sets the high/low state of the button and the state of the indicated 
     * part of the button at the same time, marking the button as multi selected
     * when it ends up selected.
     */
    public void setMultiHigh (boolean isHigh, boolean indicated)  {
        boolean selected = (isHigh != inverted);
        // setSelected is bypassed here through super, so the multi flag set just above is not
        // cleared.
        multiSelected = selected;
        boolean previouslyIndicated = this.indicated;
        this.indicated = indicated;
        
        super.setSelected (selected);
        
        if (previouslyIndicated != indicated)
        	fireStateChanged ();
        
        updateIcon ();
    }
    


    /**
     * Returns true if the button appears high, false otherwise.
     */
    public boolean isHigh () {
        return (isSelected () != inverted);
    }
    
    /**
     * Indicates that the button is being "multi" selected.
     */
    public boolean isMultiSelected () {
        // Like isFirstSelected, this clears the flag permanently once the button is unselected.
        multiSelected = multiSelected && isSelected ();
        
        return multiSelected;
    }

    
    public void setIndicated (boolean indicated) {
        this.indicated = indicated;
    }
    
    /**
     * Returns the state of the indicated part of the button.
     */
    public boolean isIndicated () {
        return indicated;
    }


    public void setIndicatedInverted (boolean indicatedInverted) {
        this.indicatedInverted = indicatedInverted;
    }
    
    /**
     * Returns true if the indicated state is inverted.
     */
    public boolean isIndicatedInverted () {
        return indicatedInverted;
    }

    public void setIndicatedEnabled (boolean enabled) {
        this.indicatedEnabled = enabled;
    }
    
    public boolean isIndicatedEnabled () {
        return indicatedEnabled;
    }
    
    public void setTempIndicatedEnabled (boolean enabled) {
    	boolean previouslyEnabled = tempIndicatedEnabled;
    	
    	tempIndicatedEnabled = enabled;
    	
    	// Turning temporary indication off while indication is enabled keeps the current icons
    	// until updateIcon runs.
    	if (tempIndicatedEnabled) {
    		setSelectedIcon (activeIcon);
    		setDisabledSelectedIcon (activeIcon);
        }
    	else if (!indicatedEnabled) {
    		setSelectedIcon (activeIcon);
    		setDisabledSelectedIcon (activeIcon);
			setIcon (inactiveIcon);
			setDisabledIcon (inactiveIcon);
		}
    	
    	if (previouslyEnabled != tempIndicatedEnabled)
    		fireStateChanged ();
    }

    public boolean isTempIndicatedEnabled () {
        return tempIndicatedEnabled;
    }

    public void updateIcon () {
    	//false T = T = F
    	//false F = F = F
    	//true F = F = T
    	//true T = T = T
    	boolean high = indicated != indicatedInverted != inverted;
		// The faulty icon replaces the selected icon only under permanent indication, and only
		// when the computed state is low.
		if (indicatedEnabled && !tempIndicatedEnabled && faultyIcon != null) {
			setSelectedIcon (high ? activeIcon : faultyIcon);
			setDisabledSelectedIcon (high ? activeIcon : faultyIcon);
        }
		
		if ((indicatedEnabled || tempIndicatedEnabled) && indicatedIcon != null) {
			setIcon (high ? indicatedIcon : inactiveIcon);
			setDisabledIcon (high ? indicatedIcon : inactiveIcon);
		}
    }

    
    @Override
    public boolean isFocusable () {
    	return false;
    }
    
    @Override
    public void setSelected (boolean selected) {
    	// Any ordinary selection ends a multi selection.
    	multiSelected = false;
    	super.setSelected (selected);
    }
    
    @Override
    public void removeNotify () {
        super.removeNotify ();
    }
 }
