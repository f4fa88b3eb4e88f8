package ex.swing;

import ex.DefaultSfp;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * JLabel that display a colored LED based on a State.
 * Has either <code>Red</code> and <code>Green</code> states
 * or an <code>On</code> state, as well as a <code>Disabled</code> state.
 * When this component is disabled, the <code>Disabled</code>
 * is displayed, regardless of the current state.
 */
public class SFPImage extends JLabel {
	private static final long serialVersionUID = -1L;

	public enum ImageType {
		MulticolorLED,
		SmallMulticolorLED,
		OverCurrentLED
	}

	public enum State {
		Red,      // Bad - assumed to be red
		Green,    // Assumed to be green
		Disabled,  // Disabled - assumed to be dull
		On
	}
	
    Map<State, ImageIcon> display;
    State current = State.Disabled;
    /**
     * Starts as false, so the Disabled icon shows until setEnabled(true) is called, whatever state
     * has been set.
     */
    private boolean enabled = false;

    /**
     * Throws if the Disabled icon for the type is null, since the first state checked is Disabled.
     */
    public SFPImage(ImageType type) throws Exception {    	
    	display = new HashMap<State, ImageIcon>();
    	
    	if (type == ImageType.MulticolorLED){
    		display.put(State.Disabled, new ImageIcon(DefaultSfp.class.getResource("images/common/led/off.png")));
        	display.put(State.Green, new ImageIcon(DefaultSfp.class.getResource("images/common/led/green.png")));
        	display.put(State.Red, new ImageIcon(DefaultSfp.class.getResource("images/common/led/red.png")));
        }
		else if (type == ImageType.SmallMulticolorLED){
    		display.put(State.Disabled, new ImageIcon(DefaultSfp.class.getResource("images/common/led/smallOff.png")));
        	display.put(State.Green, new ImageIcon(DefaultSfp.class.getResource("images/common/led/smallGreen.png")));
        	display.put(State.Red, new ImageIcon(DefaultSfp.class.getResource("images/common/led/smallRed.png")));
        }
		else if (type == ImageType.OverCurrentLED){
    		display.put(State.Disabled, new ImageIcon(DefaultSfp.class.getResource("images/common/led/OCDark.png")));
        	// The OverCurrentLED type has no Red or Green icon, so setState(Red) or
        	// setState(Green) throws for it. The multicolour types throw in the same way for On.
        	display.put(State.On, new ImageIcon(DefaultSfp.class.getResource("images/common/led/OCLit.png")));
        }
			
        validateState(current);
        updateIcon();
    }

    private void updateIcon() {
    	setIcon(display.get(enabled ? current : State.Disabled));
    }

	/**
	 * Set the state of this component to <code>state</code>
	 * and update the display.
	 * If the state has no icon, an exception is thrown.
	 * <strong>Will not update the display if the component is 
	 * disabled.</strong>
	 * 
	 * @param state
	 *            the state to which the component should be set
	 */
    public void setState(State state) throws Exception {
    	// The state is checked before it is assigned, so a state that throws leaves the current one.
    	validateState(state);
    	current = state;
    	updateIcon();
    }

    /**
     * Updates the display of the component based on the
     * state of the component's enabled flag.
     * Will not modify state of the component.
     * When enabled, the component will display the icon
     * indicated by its current state.
     * When disabled, the component will display the 
     * <code>Disabled</code> icon.
     */
    @Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
    	updateIcon();
	}
    
    /**
     * @return whether the flag is enabled or not
     */
    public boolean getEnabled() {
    	return enabled;
    }

    /**
     * @return the current state of the label
     */
    public State getState() {
    	return current;
    }

    /**
     * Checks that the icon for the given state is not <code>null</code> 
     * @throws Exception 
     */
    private void validateState(State state) throws Exception
    {
    	if (display.get(state) == null) {
    		throw new Exception("Could not display icon - icon was null");
    	}
    }

}
