package ex.switchx.configuration;

/**
 * A relayDefinitionRemap element inside relayDefinitionRemaps: its key attribute is the relay
 * definition key a template card reports for a port, its relayDefinitionID attribute the
 * definition that key stands for.
 */
public class RelayDefinitionRemap {

	/**
	 * The element name to match among the children of relayDefinitionRemaps.
	 */
	public static String getTagName() {
		return "relayDefinitionRemap";
	}
}
