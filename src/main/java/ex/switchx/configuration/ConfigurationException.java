package ex.switchx.configuration;

/**
 * A configuration document that cannot be read or edited as asked.
 */
public class ConfigurationException extends Exception {
	/**
	 * Checked, so every reader or editor of a document must declare or handle it.
	 */
	private static final long serialVersionUID = -1L;

	public ConfigurationException(String message) {
		super(message);
	}
}
