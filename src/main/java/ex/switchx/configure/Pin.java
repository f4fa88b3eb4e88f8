package ex.switchx.configure;

import ex.switchx.configuration.Relay;

import javax.swing.JComboBox;

/**
 * A pin of a device being configured, with the channel chosen for it. The combo box holds the
 * channels the pin may be wired to; a name that is not among them is not selected.
 */
public class Pin {

	private String pinName;
	private Relay.Throw.Type type;
	/**
	 * Each pin gets its own box, created empty. Its items and selection are changed through the
	 * reference getChannelsComboBox hands out.
	 */
	private JComboBox<String> channelsComboBox = new JComboBox<String>();

	public Pin(String pinName) {
		// The type is optional, and a null type is left out of toString.
		this(pinName, null);
	}

	public Pin(String pinName, Relay.Throw.Type type) {
		this.pinName = pinName;
		this.type = type;
	}

	public String getPinName() {
		return pinName;
	}

	public JComboBox<String> getChannelsComboBox() {
		return channelsComboBox;
	}

	@Override
	public String toString() {
		return "[Pin " + pinName + (type != null ? " " + type : "") + "]";
	}
}
