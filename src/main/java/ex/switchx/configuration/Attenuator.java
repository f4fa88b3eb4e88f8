/*
 * Models one attenuator from a module configuration as a soft Pio whose controlled bits are the
 * keys of bitMap. It is built either from plain values or from an attenuator DOM element. toNode()
 * writes the same attributes, maskBit children and optional relay back, after check() validates
 * the name and the relay connections.
 */
package ex.switchx.configuration;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Attenuator extends Pio {
	public String definition = null;
	/**
	 * Maps a physical bit offset to the integer parsed from that maskBit's text.
	 */
	public Map<Integer, Integer> bitMap = new TreeMap<Integer, Integer>();
	public Relay relay = null;
	public boolean latchable = false;

	public Attenuator(String name, String definition, String map, String group, String display, Map<Integer, Integer> bitMap, Relay relay) {
		this.name = name;
		this.definition = definition;
		this.map = map;
		this.group = group;
		this.display = display;
		this.bitMap = bitMap;
		// bits is the map's live key view, so later changes to bitMap also show in bits.
		this.bits = bitMap.keySet();
		this.type = Type.soft;
		if (null != relay) {
			this.relay = relay;
		}
	}
	
    public Attenuator (Node n) throws ConfigurationException {
    	// Rejects any node other than an attenuator element before it is cast to Element.
    	if (!n.getNodeName().equals(getTagName())) {
		    throw new ConfigurationException("failed to compile an attenuator from '"+n.getNodeName()+"' node");
	    }
	    Element e = (Element)n;
        name = e.getAttribute("name");
        definition = e.getAttribute("attenuatorDefinitionID");
        map = e.getAttribute("mapID");
        group = e.getAttribute("groupID");
        display = e.getAttribute("displayID");
        // An absent attribute reads as an empty string, so readBackAvailable keeps its inherited
        // value unless the attribute is present.
        String s = e.getAttribute("readBackAvailable");
        if (!s.isEmpty()) {
            readBackAvailable = Boolean.parseBoolean(s);
        }
        
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
        	String cn = c.getNodeName();
        	// Only maskBit elements with content are used, and a non-numeric offset or text throws
        	// NumberFormatException rather than ConfigurationException; other children, including
        	// whitespace text, are ignored.
        	if (cn.equals("maskBit") && c.hasChildNodes()) {
        		Element e2 = (Element)c;
        		bitMap.put(Integer.parseInt(e2.getAttribute("physicalBitOffset")), 
        			       Integer.parseInt(Configurations.processText(c.getChildNodes())));
            } else if (cn.equals(Relay.getTagName())) {
            	relay = new Relay(c);
            	// The attenuator counts as latchable only when its relay defines a reset.
            	if (relay.reset != null) {
            	    latchable = true;
            	}
            }
        }
        bits = bitMap.keySet();
        type = Type.soft;
    }
 
 	public static String getName(Node n) {
		Element e = (Element)n;
		return e.getAttribute("name");
	}   

    public static String getTagName() {
    	return "attenuator";
    }

 	public Node toNode (Document d) throws ConfigurationException {
	    check(d);
	    Element e = d.createElement(getTagName());
	    e.setAttribute("name", name);
	    e.setAttribute("attenuatorDefinitionID", definition);
	    e.setAttribute("displayID", display);
	    e.setAttribute("groupID", group);
	    e.setAttribute("mapID", map);
	    // readBackAvailable is written only when true, so a false value round-trips as an absent
	    // attribute.
	    if (readBackAvailable) {
	    	e.setAttribute("readBackAvailable", Boolean.toString(readBackAvailable));
	    }
	    
	    // Newline text nodes separate the children; with no mask bits the leading newline is
	    // skipped.
	    if (bitMap.size() > 0) {
	        e.appendChild(Configurations.newline(d));
        }
        for (Map.Entry<Integer, Integer> e2: bitMap.entrySet()) {
            Element e3 = d.createElement("maskBit");
            e3.setAttribute("physicalBitOffset", e2.getKey().toString());
            e3.appendChild(d.createTextNode(e2.getValue().toString()));
            e.appendChild(e3);
            e.appendChild(Configurations.newline(d));
        }
        
        if (null != relay) {
        	e.appendChild(relay.toNode(d));
        	e.appendChild(Configurations.newline(d));
        }
	    return e;
	}
	
    public void check (Document d) throws ConfigurationException {
  	    Configurations.iviCompliantRepCapName(getTagName(), name);

  	    if (null != relay) {
  	        for (Relay.Connection c: relay.connections) {
  	    	    c.check();
  	        }
  	    }
    }
    
    public String toString() {
        return "["+"Attenuator name:"+name+",definition:"+definition+",group:"+group+",map:"+map+",readBackAvailable:"+readBackAvailable+",display:"+display+",bits:"+bits+",relay:"+relay+"]";
    }
}
