/*
 * Holds a switch system's descriptive fields and converts them to and from a DOM element named
 * system. The Node constructor walks the element's children and fills each field from the child
 * with the matching name, building the nested RDB from an rdb child. Children it does not
 * recognise are skipped, and absent ones keep their defaults. toNode runs check first, so an
 * object whose RDB count lies outside 1 to 8 cannot be written. It then emits the fields in a
 * fixed order, separated by newline nodes.
 */
package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SystemInfo {

    public String manufacturer = null;
    public String model = null;
    public String description = null;

    public int numColumns = 0;
    public int numRows = 0;

    /**
     * The default count of 0 fails check, so an element parsed without an rdb child cannot be
     * written back by toNode until rdb is replaced.
     */
    public RDB rdb = new RDB(0);

    public SystemInfo(String manufacturer, String model, String description, int numColumns, int numRows, RDB rdb) throws ConfigurationException {
        this.manufacturer = manufacturer;
        this.model = model;
        this.description = description;

        this.numColumns = numColumns;
        this.numRows = numRows;

        this.rdb = rdb;
    }

    public SystemInfo(Node node) throws ConfigurationException {
        // Only an element whose name equals getTagName() is accepted; any other node throws below.
        if (node.getNodeName().equals(getTagName())) {
            for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
                String chName = ch.getNodeName();
                if (chName.equals("manufacturer") && ch.hasChildNodes()) {
                    manufacturer = Configurations.processText(ch.getChildNodes());
                } else if (chName.equals("model") && ch.hasChildNodes()) {
                    model = Configurations.processText(ch.getChildNodes());
                } else if (chName.equals("description") && ch.hasChildNodes()) {
                    description = Configurations.processText(ch.getChildNodes());
                } else if (chName.equals("numColumns") && ch.hasChildNodes()) {
                    // Integer.parseInt throws NumberFormatException on non-numeric text, and that
                    // exception propagates rather than a ConfigurationException.
                    numColumns = Integer.parseInt(Configurations.processText(ch.getChildNodes()));
                } else if (chName.equals("numRows") && ch.hasChildNodes()) {
                    numRows = Integer.parseInt(Configurations.processText(ch.getChildNodes()));
                } else if (chName.equals(RDB.getTagName())) {
                    rdb = new RDB(ch);
                }

            }
        } else {
            throw new ConfigurationException("failed to compile system info from '" + node.getNodeName() + "' node");
        }
    }

    public static String getTagName() {
        return "system";
    }

    public Node toNode(Document document) throws ConfigurationException {
        check();
        // Each child element is followed by a node from Configurations.newline, in the order
        // manufacturer, model, description, numColumns, numRows, rdb.
        Element system = document.createElement(getTagName());
        system.appendChild(Configurations.newline(document));

        Element manufacturerElement = document.createElement("manufacturer");
        manufacturerElement.appendChild(document.createTextNode(manufacturer));
        system.appendChild(manufacturerElement);
        system.appendChild(Configurations.newline(document));

        Element modelElement = document.createElement("model");
        modelElement.appendChild(document.createTextNode(model));
        system.appendChild(modelElement);
        system.appendChild(Configurations.newline(document));

        Element descriptionElement = document.createElement("description");
        descriptionElement.appendChild(document.createTextNode(description));
        system.appendChild(descriptionElement);
        system.appendChild(Configurations.newline(document));

        Element numColumnsElement = document.createElement("numColumns");
        numColumnsElement.appendChild(document.createTextNode(Integer.toString(numColumns)));
        system.appendChild(numColumnsElement);
        system.appendChild(Configurations.newline(document));

        Element numRowsElement = document.createElement("numRows");
        numRowsElement.appendChild(document.createTextNode(Integer.toString(numRows)));
        system.appendChild(numRowsElement);
        system.appendChild(Configurations.newline(document));

        if (null != rdb) {
            system.appendChild(rdb.toNode(document));
            system.appendChild(Configurations.newline(document));
        }

        return system;
    }

    public void check() throws ConfigurationException {
        // Accepts counts 1 through 8 inclusive; for example, 0 and 9 both throw.
        if (rdb.count <= 0 || rdb.count > 8) {
            throw new ConfigurationException("RDB count must be greater than zero and less than or equal to 8");
        }
    }

    @Override
    public String toString() {
        // Builds one bracketed line, for example
        // [Manufacturer:A,model:B,description:C,numColumns:4,numRows:2,RDB: [count:1]].
        StringBuilder string = new StringBuilder();
        string.append("[Manufacturer:").append(manufacturer);
        string.append(",model:").append(model);
        string.append(",description:").append(description);
        string.append(",numColumns:").append(Integer.toString(numColumns));
        string.append(",numRows:").append(Integer.toString(numRows));
        string.append(",RDB: ").append(rdb);
        string.append("]");
        return string.toString();
    }

    /**
     * Nested holder for the RDB count, which is read from and written to the count attribute of an
     * rdb element.
     */
    public static class RDB {
        public int count = 0;

        public RDB(int count) {
            this.count = count;
        }

        public RDB(Node node) throws ConfigurationException {
            if (node.getNodeName().equals(getTagName())) {
                // DOM getAttribute returns an empty string for a missing attribute, so an rdb
                // element without count leaves count at 0.
                String value = ((Element)node).getAttribute("count");
                if (!value.isEmpty()) {
                    count = Integer.parseInt(value);
                }
            } else {
                throw new ConfigurationException("failed to RDB info from '" + node.getNodeName() + "' node");
            }
        }

        public static String getTagName() {
            return "rdb";
        }

        /**
         * Writes only the attribute with no range check; the range is enforced by
         * SystemInfo.check.
         */
        public Node toNode(Document document) throws ConfigurationException {
            Element rdb = document.createElement(getTagName());
            rdb.setAttribute("count", Integer.toString(count));
            return rdb;
        }

        @Override
        public String toString() {
            return "[count:" + String.valueOf(count) + "]";
        }
    }
}
