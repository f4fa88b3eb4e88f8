/*
 * Parses an attenuatorDefinition element into a linear setting (step, offset, width, units), a
 * list of dbSetting text/value pairs, channels, an optional relay and a display flag. The
 * constructor checks the tag, takes the id and hands each child to processNode(), which picks a
 * branch by element name. toNode() requires a non-empty id through check(), then emits the id and
 * the dbSetting pairs.
 */
package ex.switchx.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AttenuatorDefinition {
	public String id = null;
	public double step = 0.0;
	public double offset = 0.0;
	public int width = 0;
	public String units = "dB";
	/**
	 * Each inner vector holds the dbSetting text at index 0 and its normalized value at index 1.
	 */
	public Vector<Vector<String>> pairs = new Vector<Vector<String>>();
	public Relay relay = null;
	public Collection<Channel> channels = new ArrayList<Channel>();
	/**
	 * Boxed Boolean that starts true and changes only when a displaySetting element carries a
	 * displayControls attribute.
	 */
	public Boolean displayControls = true;
	
	public AttenuatorDefinition(Node node) throws ConfigurationException {
		if (!node.getNodeName().equals(getTagName())) {
		    throw new ConfigurationException("failed to compile an attenuator definition from '"+node.getNodeName()+"' node");
	    }
	    Element e = (Element)node;
		
		id = e.getAttribute("id");
        processNodes(this, node.getChildNodes());
	}

	public static String getTagName() {
    	return "attenuatorDefinition";
    }
	
	public static String getId (Node n) {
        Element e = (Element)n;
        return e.getAttribute("id");
    }
  
    private static void processNodes(AttenuatorDefinition attenuatorDefinition, NodeList nl) throws ConfigurationException {
        for (int i = 0; i < nl.getLength(); ++i) {
            processNode(attenuatorDefinition, nl.item(i));
        }
    }
 
    private static void processNode(AttenuatorDefinition attenuatorDefinition, Node n) throws ConfigurationException {
        // Children whose names match no branch, such as whitespace text nodes, are skipped.
        String nodeName = n.getNodeName();

        if (nodeName.equals("linearSetting")) {
	        Element e = (Element)n;
	        String value = e.getAttribute("step");
	        // Each attribute overrides its default only when present, since an absent attribute
	        // reads as an empty string.
	        if (!value.isEmpty()) {
	            attenuatorDefinition.step = Double.parseDouble(value);
	        }
	        value = e.getAttribute("offset");
	        if (!value.isEmpty()) {
	            attenuatorDefinition.offset = Double.parseDouble(value);
	        }
	        value = e.getAttribute("width");
	        if (!value.isEmpty()) {
	            // Integer.decode also accepts hex, so "0x10" gives 16, and a leading zero makes
	            // the value octal.
	            attenuatorDefinition.width = Integer.decode(value).intValue();
	        }
	        value = e.getAttribute("units");
	        if (!value.isEmpty()) {
	        	attenuatorDefinition.units = value;
	        }
        } else if (nodeName.equals("dbSetting")) {
            Element e = (Element)n;
            // The value is normalized so that different spellings of the same number yield one
            // key.
            String key = normalizeSetting(e.getAttribute("value"));
            String value = Configurations.processText(n.getChildNodes());
            Vector<String> p = new Vector<String>();
            p.add(value);
            p.add(key);
            attenuatorDefinition.pairs.add(p);
        } else if (nodeName.equals(Channel.getTagName())) {
            attenuatorDefinition.channels.add(new Channel(n));
        } else if (nodeName.equals(Relay.getTagName())) {
            // A second relay child replaces the first.
            attenuatorDefinition.relay = new Relay(n);
        } else if (nodeName.equals("displaySetting")) {
        	Element e = (Element)n;
        	String value = e.getAttribute("displayControls");
        	if (!value.isEmpty()) {
        	    attenuatorDefinition.displayControls = Boolean.parseBoolean(value);
        	}
        }
    }
    
    public static String normalizeSetting(String val) {
        // Example: "0x00A" loses "0x" to give "00A", then its leading zeros to give "A", then is
        // lowercased to "a"; "0x00" strips to an empty string and returns "0". Every "0x" in the
        // string is removed, not only a leading one.
        String s = val.replace("0x", "").replaceFirst("^0+","").toLowerCase();
        return s.isEmpty() ? "0" : s;
    }
    
    public Node toNode (Document d) throws ConfigurationException{
	    check();
	    Element e = d.createElement(getTagName());
	    e.appendChild(Configurations.newline(d));
	    e.setAttribute("id", id);
	    // each pair holds the text first and the normalized setting second
	    for (Vector<String>p: pairs) {
	        Element e2 = d.createElement("dbSetting");
		e2.setAttribute("value", p.get(1));
		e2.appendChild(d.createTextNode(p.get(0)));
		e.appendChild(e2);
		e.appendChild(Configurations.newline(d));
	    }
	    return e;
	}
        
    public void check() throws ConfigurationException {
        if ((null == id) || id.isEmpty()) {
            throw new ConfigurationException("Bad id value");
        }
    }
    
    public String toString() {
    	return "[AttenuatorDefinition id:"+id+",pairs:"+pairs+"]";
    }
}
