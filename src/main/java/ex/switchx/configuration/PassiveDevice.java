/*
 * Maps a passive device between its XML element and the fields it inherits from Relay. The node
 * constructor reads attributes, then walks the child elements and builds Connection objects from
 * them. toNode runs the inherited check and writes the same attributes and children back, with
 * newline nodes between them. The copy constructor and both directions of XML conversion all work
 * on the same inherited state.
 */
package ex.switchx.configuration;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PassiveDevice extends Relay {

    // ----- construction ----- //

    public PassiveDevice() {
    }// end empty constructor

    /**
     * Each connection is rebuilt with the Connection copy constructor rather than shared, so the
     * copy's connection objects are separate from the source's.
     */
    public PassiveDevice(PassiveDevice device) {
        name = new String(device.name);
        definition = new String(device.definition);
        neverInUse = device.neverInUse;
        throwsAreMutuallyExclusive = device.throwsAreMutuallyExclusive;
        for (Connection connection : device.connections) {
            connections.add(new Connection(connection));
        }
    }// end copy constructor

    public PassiveDevice(String name, String definition, boolean neverInUse, boolean throwsAreMutuallyExclusive, Collection<Connection> connections) {
        super(name, null, null, null, null, true, definition, throwsAreMutuallyExclusive, neverInUse, connections, null);
    }// end constructor

    // ----- compilation ----- //

    public PassiveDevice(Node node) throws ConfigurationException {
        // Delegates with this class's own tag, so only a passiveDevice element is accepted here.
        this(node, getTagName());
    }// end node constructor

    public static String getTagName() {
        return "passiveDevice";
    }// end getTagName

    /**
     * Accepts any element whose name equals tag and throws ConfigurationException otherwise, while
     * toNode always writes the passiveDevice tag whichever tag was read.
     */
    public PassiveDevice(Node node, String tag) throws ConfigurationException {
        if(node.getNodeName().equals(tag)) {

            Element element = (Element)node;
            name = element.getAttribute("name");
            String neverIsInUse = element.getAttribute("neverIsInUse");
            // A missing attribute reads as an empty string and leaves the inherited value as it
            // was; any text other than true, ignoring case, parses as false.
            if(!neverIsInUse.isEmpty()) neverInUse = Boolean.parseBoolean(neverIsInUse);
            definition = element.getAttribute("passiveDeviceDefinitionID");

            for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                String childTag = child.getNodeName();

                // The hasChildNodes test skips an empty element, so the flag keeps its current
                // value unless text is present; any other child nodes, such as whitespace text,
                // fall through both branches and are ignored.
                if(childTag.equals("throwsAreMutuallyExclusive") && child.hasChildNodes()) {
                    throwsAreMutuallyExclusive = Boolean.parseBoolean(Configurations.processText(child.getChildNodes()));

                } else if(childTag.equals(Connection.getTagName())) {
                    Connection connection = new Connection(child);
                    connections.add(connection);
                }
            }// end for each child

        } else {
            throw new ConfigurationException("failed to compile a passive device from '" + node.getNodeName() + "' node");
        }
    }// end node constructor

    @Override // compile into device nodes
    public Node toNode(Document document) throws ConfigurationException {
        check();

        Element root = document.createElement(getTagName());
        root.setAttribute("name", name);
        if(neverInUse) root.setAttribute("neverIsInUse", Boolean.toString(neverInUse));
        if(definition != null && !definition.isEmpty()) root.setAttribute("passiveDeviceDefinitionID", definition);

        root.appendChild(Configurations.newline(document));
        // The element is written only when the flag is false, so a true value is left implicit;
        // neverIsInUse above is likewise written only when true.
        if(!throwsAreMutuallyExclusive) {
            Element element = document.createElement("throwsAreMutuallyExclusive");
            element.appendChild(document.createTextNode(Boolean.toString(throwsAreMutuallyExclusive)));
            root.appendChild(element);
            root.appendChild(Configurations.newline(document));
        }
        for (Connection connection : connections) {
            root.appendChild(connection.toNode(document));
            root.appendChild(Configurations.newline(document));
        }

        return root;
    }// end toNode

    // ----- utilities ----- //

    @Override
    public String toString() {
        return "[PassiveDevice name:" + name + ",definition:" + definition + (throwsAreMutuallyExclusive ? ",throwsAreMutuallyExclusive" : "") + ",connections:" + connections + "]";
    }// end toString

}// end PassiveDevice class
