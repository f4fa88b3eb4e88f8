/*
 * Parses a relayDefinition element into a description, name-value properties, a link, and lists of
 * Relay and Channel objects. The Node constructor reads the id and amplifier attributes. It then
 * passes each child node through processNodes to processNode, which dispatches on the node name
 * and builds the matching part. Nodes with other names are skipped.
 */
package ex.switchx.configuration;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RelayDefinition {

	public String id = null;
	public String description = null;
	public String linkName = null;
	public String linkLocation = null;
	public Collection<String[]> properties = new ArrayList<String[]>();
    public Collection<Channel> channels = new ArrayList<Channel>();
	public Collection<Relay> relays = new ArrayList<Relay>();
	/**
	 * Set from the amplifier attribute; it stays false when the attribute is missing.
	 */
	public boolean amplifier;
	
	public RelayDefinition() {
		super();
	}

	public RelayDefinition(Node node) throws ConfigurationException {
		if (!node.getNodeName().equals(getTagName())) {
			throw new ConfigurationException("failed to compile a relay definition from '" + node.getNodeName() + "' node");
		}
		Element element = (Element) node;
		this.id = element.getAttribute("id");
		String attribute = element.getAttribute("amplifier");
		if (!attribute.isEmpty()) this.amplifier = Boolean.parseBoolean(attribute);
		processNodes(this, node.getChildNodes());
	}
	
	public static String getTagName() {
		return "relayDefinition";
	}
	
	/**
	 * Reads the id without checking the tag name. The cast throws ClassCastException for a node
	 * that is not an element.
	 */
	public static String getId(Node node) {
		Element element = (Element) node;
		return element.getAttribute("id");
	}

	private static void processNodes(RelayDefinition relayDefinition, NodeList list) throws ConfigurationException {
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			processNode(relayDefinition, child);
		}
	}

	private static void processNode(RelayDefinition relayDefinition, Node node) throws ConfigurationException {
		String name = node.getNodeName();
		// Description and link are not accumulated: a later element replaces an earlier one.
		if (name.equals("description") && node.hasChildNodes()) {
			relayDefinition.description = Configurations.processText(node.getChildNodes());
		} else if (name.equals("property")) {
			Element e = (Element) node;
			String propertyName = e.getAttribute("name");
			String value = e.getAttribute("value");
			// Properties without a name are dropped. An empty value is kept, and properties with
			// the same name are all stored, in document order, as two-element arrays.
			if (!propertyName.isEmpty()) relayDefinition.properties.add(new String[]{propertyName, value});
		} else if (name.equals("link")) {
			Element e = (Element) node;
			relayDefinition.linkLocation = e.getAttribute("href");
			if (node.hasChildNodes()) {
				relayDefinition.linkName = Configurations.processText(node.getChildNodes());
			} else {
				// With no link text, the href also serves as the link name.
				relayDefinition.linkName = relayDefinition.linkLocation;
			}
		} else if (name.equals(Relay.getTagName())) {
			relayDefinition.relays.add(new Relay(node));
		} else if (name.equals(Channel.getTagName())) {
			relayDefinition.channels.add(new Channel(node));
		}
	}
		
	@Override
	public String toString() {
		return "[RelayDefinition " 
				+ "id:" + this.id 
				+ ",description:" + this.description
				+ ",properties:" + java.util.Arrays.deepToString(this.properties.toArray())
				+ ",linkName:" + this.linkName 
				+ ",linkLocation:" + this.linkLocation
				+ ",relays: " + this.relays
				+ ",channels: " + this.channels
				+ "]";
	}
	
}
