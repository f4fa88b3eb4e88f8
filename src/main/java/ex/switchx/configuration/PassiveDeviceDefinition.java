/*
 * Builds a passive device definition from its XML element: the id attribute is read, then each
 * child node is dispatched by tag name, with Channel elements added to channels and Relay elements
 * to relays.
 */
package ex.switchx.configuration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PassiveDeviceDefinition extends RelayDefinition {

    public PassiveDeviceDefinition() {
    }// end empty constructor

    // ----- compilation ----- //

    public PassiveDeviceDefinition(Node node) throws ConfigurationException {
        if(node.getNodeName().equals(getTagName())) {

            Element element = (Element)node;
            // getAttribute yields an empty string, not null, when id is absent.
            id = element.getAttribute("id");

            processNodes(this, node.getChildNodes());

        } else {
            throw new ConfigurationException("Failed to compile a passive device definition from '" + node.getNodeName() + "' node");
        }
    }// end node constructor

    public static String getTagName() {
        return "passiveDeviceDefinition";
    }// end getTagName

    private static void processNodes(PassiveDeviceDefinition device, NodeList children) throws ConfigurationException {
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            processNode(device, child);
        }
    }// end processNodes

    /**
     * Nodes with any other name, including whitespace text and comments, are skipped without
     * error.
     */
    private static void processNode(PassiveDeviceDefinition device, Node child) throws ConfigurationException {
        String childTag = child.getNodeName();
        if (childTag.equals(Channel.getTagName())) {
            device.channels.add(new Channel(child));
        } else if (childTag.equals(Relay.getTagName())) {
            device.relays.add(new Relay(child));
        }
    }// end processNode

    // ----- utilities ----- //

    @Override
    public String toString() {
        // Only the relays list is printed, under the label passive devices; channels are left out.
        return "[PassiveDeviceDefinition id:" + id + ",passive devices: " + relays + "]";
    }// end toString

}// end PassiveDeviceDefinition class
