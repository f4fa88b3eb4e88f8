package ex.switchx.configuration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A library reference read from a library element inside libraries: the name of a library
 * document on the card's flash.
 */
public class Library {

	public String name = null;

	public Library(Node node) throws ConfigurationException {
		// Only a node named library is accepted; any other tag raises ConfigurationException
		// before any attribute is read.
		if (!node.getNodeName().equals(getTagName())) {
			throw new ConfigurationException("failed to compile a library from '" + node.getNodeName() + "' node");
		}
		this.name = getName(node);
	}

	public static String getTagName() {
		return "library";
	}

	public static String getName(Node node) {
		// The node must be an Element; getName itself does not check the tag name.
		Element element = (Element) node;
		return element.getAttribute("name");
	}

	@Override
	public String toString() {
		return "[Library name:" + this.name + "]";
	}
}
