/*
 * Describes one channel of a switch module: its name, its channel definition id, and flags for
 * configuration, scan configuration, source, hidden and never-in-use. Channels come from explicit
 * values, from a copy of another channel, or from a channel DOM element, and toNode() writes them
 * back after check(). BackplaneType classifies names by a leading marker prefix and can strip that
 * prefix.
 */
package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Channel {
	public enum BackplaneType {
		NONE( "" ),
		PREV( "_prev_" ),
		NEXT( "_next_" ),
		COM(  "_com_"  );
		
		private final String prefix;
		private BackplaneType( String prefix ) {
			this.prefix = prefix;
		}
		
		public static BackplaneType valueOfChannel( String name ) {
			// Only names that start with an underscore are tested, and the isEmpty check keeps
			// charAt from failing on "". Example: "_com_3" returns COM, while "_x_3" or "A1"
			// return NONE.
			if( !name.isEmpty() && name.charAt( 0 ) == '_' ) {
				if( name.startsWith( COM.prefix ) ) {
					return COM;
				} else if( name.startsWith( PREV.prefix ) ) {
					return PREV;
				} else if( name.startsWith( NEXT.prefix ) ) {
					return NEXT;
				} else {
					return NONE;
				}
			} else {
				return NONE;
			}
		}
		
		public static String stripChannel( String name, BackplaneType type ) {
			if( type != NONE ) {
				// replace removes every occurrence of the prefix, so "_next_B" becomes "B".
				return new String( name.replace( type.prefix, "" ) );
			} else {
				return name;
			}
		}
	}
	
	public String name;
	public String channelDefinitionID;
	public boolean isConfiguration = true;
	public boolean isScanConfiguration = false;
	public boolean isSource = false;
	public boolean hidden = false;
	public boolean neverIsInUse = false;
		
	/**
	 * isScanConfiguration is not a parameter here and stays false.
	 */
	public Channel(String name, String channelDefinitionID, boolean isConfiguration, boolean isSource, boolean hidden, boolean neverIsInUse) {
		this.name = name;
		this.channelDefinitionID = channelDefinitionID;
		this.isConfiguration = isConfiguration;
		this.isSource = isSource;
		this.hidden = hidden;
		this.neverIsInUse = neverIsInUse;
	}
	
	/**
	 * Copies every field; all of them are Strings or primitives.
	 */
	public Channel(Channel c) {
		name = c.name;
		channelDefinitionID = c.channelDefinitionID;
		isConfiguration = c.isConfiguration;
		isScanConfiguration = c.isScanConfiguration;
		isSource = c.isSource;
		hidden = c.hidden;
		neverIsInUse = c.neverIsInUse;
	}
	
	public Channel(Node n) throws ConfigurationException {
		if (!n.getNodeName().equals(getTagName())) {
		    throw new ConfigurationException("failed to compile a channel from '"+n.getNodeName()+"' node");
	    }
		Element e = (Element)n;
		
		// The channel name comes from the element's text content, not from an attribute.
		name = Configurations.processText(n.getChildNodes());
		channelDefinitionID = e.getAttribute("channelDefinitionID");
		// Each flag keeps its field default unless its attribute is present and non-empty;
		// Boolean.parseBoolean turns any text other than "true" (in any case) into false.
		String s = e.getAttribute("isConfiguration");
		if (!s.isEmpty()) {
			isConfiguration = Boolean.parseBoolean(s);
		}
		
		s = e.getAttribute("isScanConfiguration");
		if (!s.isEmpty()) {
			isScanConfiguration = Boolean.parseBoolean(s);
		}
		
		s = e.getAttribute("isSource");
		if (!s.isEmpty()) {
			isSource = Boolean.parseBoolean(s);
		}
		s = e.getAttribute("neverIsInUse");
		if (!s.isEmpty()) {
			neverIsInUse = Boolean.parseBoolean(s);
		}
		s = e.getAttribute("hidden");
		if (!s.isEmpty()) {
			hidden = Boolean.parseBoolean(s);
		}
	}
	
	public Node toNode (Document d) throws ConfigurationException {
	    // check() runs first, so an invalid channel throws before any element is created.
	    check(d);
	    Element e = d.createElement(getTagName());
	    e.appendChild(d.createTextNode(name));  
	    e.setAttribute("channelDefinitionID", channelDefinitionID);
	    e.setAttribute("isConfiguration", Boolean.toString(isConfiguration));
	    //Only write the isScanConfiguration attribute when it is set.
	    if (isScanConfiguration)
	    	e.setAttribute("isScanConfiguration", Boolean.toString(isScanConfiguration));
	    // These flags are always written, even when false.
	    e.setAttribute("isSource", Boolean.toString(isSource));
	    e.setAttribute("neverIsInUse", Boolean.toString(neverIsInUse));
	    //Only write the hidden attribute when it is set.
	    if (hidden)
	    	e.setAttribute("hidden", Boolean.toString(hidden));
	    return e;
	}
	
	public void check(Document d) throws ConfigurationException {
		Configurations.iviCompliantRepCapName(getTagName(), name);

		// The channel definition id must be non-null and non-empty, so an absent attribute from
		// parsing fails here.
		if (null == channelDefinitionID || channelDefinitionID.isEmpty()) {
	    	throw new ConfigurationException("No channel type specified");
		}
	}
	
	public static String getTagName() {
		return "channel";
	}
	
	public String toString() {
		return "[Name: "+name+", channelDefinitionID: "+channelDefinitionID+", isConfiguration: "+isConfiguration+", isSource: "+isSource+", neverIsInUse: "+neverIsInUse+"]";
	}
}
