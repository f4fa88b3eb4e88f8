/*
 * Holds one parallel I/O entry and converts it to and from its parallelio XML element. The node
 * constructor reads attributes, then collects bitOffset and boardNumber children. toNode runs
 * check first and then writes the attributes plus either a boardNumber for a hard entry or the bit
 * offsets for a soft one. Boolean attributes are written only when true, and string attributes
 * only when set and non-empty.
 */
package ex.switchx.configuration;

import java.util.Collection;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Pio {

    // ----- enums ----- //

    public static enum Type {
        hard,
        soft;
    }// end Type enum

    // ----- members ----- //

    public String name = null;
    public Type type = null;
    public String map = null;
    public String group = null;
    public String display = null;
    public boolean readBackAvailable = false;
    public boolean invertOutput = false;
    /**
     * A TreeSet keeps offsets ascending and drops duplicates, so bitOffset children 5, 2, 5 become
     * [2, 5]; the full constructor replaces it with whatever collection is passed in.
     */
    public Collection<Integer> bits = new TreeSet<Integer>();
    /**
     * Stays -1 until a boardNumber child is read or a value is passed to the full constructor.
     */
    public int board = -1;
    public int port = -1;

    // ----- construction ----- //

    public Pio() {
    }// end empty constructor

    public Pio(String name, Type type, String map, String group, String display, boolean readBackAvailable, boolean invertOutput, Collection<Integer> bits, int board) {
        this.name = name;
        this.type = type;
        this.map = map;
        this.group = group;
        this.display = display;
        this.readBackAvailable = readBackAvailable;
        this.invertOutput = invertOutput;
        this.bits = bits;
        this.board = board;
    }// end constructor

    // ----- compilation ----- //

    public Pio(Node node) throws ConfigurationException {
        if(node.getNodeName().equals(getTagName())) {

            Element element = (Element)node;
            name = element.getAttribute("name");
            // Type.valueOf throws IllegalArgumentException, not ConfigurationException, when the
            // attribute is missing (an empty string) or is not exactly hard or soft.
            type = Type.valueOf(element.getAttribute("type"));
            map = element.getAttribute("mapID");
            group = element.getAttribute("groupID");
            display = element.getAttribute("displayID");

            String invertOutput = element.getAttribute("invertOutput");
            if(!invertOutput.isEmpty()) this.invertOutput = Boolean.parseBoolean(invertOutput);

            String readBackAvailable = element.getAttribute("readBackAvailable");
            if(!readBackAvailable.isEmpty())this.readBackAvailable = Boolean.parseBoolean(readBackAvailable);

            for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                String childTag= child.getNodeName();

                if(childTag.equals("bitOffset") && child.hasChildNodes()) {
                    // Integer.parseInt throws NumberFormatException if the text is not a decimal
                    // integer; each offset is added to the set, while a repeated boardNumber
                    // overwrites the earlier value.
                    bits.add(Integer.parseInt(Configurations.processText(child.getChildNodes())));

                } else if(childTag.equals("boardNumber") && child.hasChildNodes()) {
                    board = Integer.parseInt(Configurations.processText(child.getChildNodes()));
                }
            }// end for each child

        } else {
            throw new ConfigurationException("failed to compile a parallel port from '" + node.getNodeName() + "' node");
        }
    }// end node constructor

    public static String getTagName() {
        return "parallelio";
    }// end getTagName

    public Node toNode(Document document) throws ConfigurationException {
        check(document);

        Element root = document.createElement(getTagName());
        root.setAttribute("name", name);
        root.setAttribute("type", type.toString());
        if(invertOutput) root.setAttribute("invertOutput", Boolean.toString(invertOutput));
        if(display != null && !display.isEmpty()) root.setAttribute("displayID", display);
        if(group != null && !group.isEmpty()) root.setAttribute("groupID", group);
        if(map != null && !map.isEmpty()) root.setAttribute("mapID", map);
        if(readBackAvailable) root.setAttribute("readBackAvailable", Boolean.toString(readBackAvailable));

        // Only one of the two is output: a hard entry writes only its board number, -1 if none was
        // ever read, and drops its bits, while a soft entry writes only its bits.
        if(type == Type.hard) {
            Element element = document.createElement("boardNumber");
            element.appendChild(document.createTextNode(Integer.toString(board)));
            root.appendChild(Configurations.newline(document));
            root.appendChild(element);
            root.appendChild(Configurations.newline(document));
        } else {
            // The leading newline is added only when at least one bit follows, so a soft entry
            // with no bits produces an element with no children.
            if(this.bits.size() > 0) root.appendChild(Configurations.newline(document));
            for (Integer bit : this.bits) {
                Element element = document.createElement("bitOffset");
                element.appendChild(document.createTextNode(bit.toString()));
                root.appendChild(element);
                root.appendChild(Configurations.newline(document));
            }
        }

        return root;
    }// end toNode

    public void check(Document document) throws ConfigurationException {
        // Passes the tag name and the entry name to Configurations.iviCompliantRepCapName; a
        // ConfigurationException from it stops toNode before any element is created.
        Configurations.iviCompliantRepCapName(getTagName(), name);
    }// end check

    // ----- utilities ----- //

    @Override
    public String toString() {
        return "[Pio name:" + name + ",type:" + type + ",group:" + group + ",map:" + map + ",readBackAvailable:" + readBackAvailable + ",display:" + display + ",bits:" + bits + ",board:" + board + "]";
    }// end toString

}// end Pio class
