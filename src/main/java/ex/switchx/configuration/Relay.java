/*
 * Models a relay that is read from and written to an XML DOM. A relay element holds an optional
 * latchingReset child and connection children, and each connection holds a common channel and
 * throw children. Each nested type follows the same pattern: a Node constructor that checks the
 * tag name and reads attributes and children, a copy constructor, a field constructor, a check
 * that throws ConfigurationException on bad values, and toNode, which calls check before building
 * any element. Relay also keeps bits, the sorted offsets of all its throws, built when it is
 * constructed from fields or from a node. When writing, attributes equal to their defaults are
 * left out, and the parsers restore those same defaults when an attribute is missing.
 */
package ex.switchx.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Relay {

	/**
	 * Channel name that isValidChannel rejects, so a channel equal to this value does not count as
	 * a valid channel.
	 */
	static public String NO_CHANNEL = "OC";
	static public String DUMMY_RDB = "RDB";
	
	/**
	 * Settings of the relay's reset, read from and written as a latchingReset element. An index of
	 * -1 means no bit offset, and toNode does not write it.
	 */
	static public class Reset {
		public int index = -1;
		public boolean nonlatching = false;
		public boolean activeHigh = true;
		public boolean automaticCutoff = false;
		public boolean automaticReset = false;
		public String map = null;
		
		/**
		 * new String(other.map) throws when map is null, which means the source must have a map,
		 * even an empty one.
		 */
		public Reset(Reset other) {
			index = other.index;
			nonlatching = other.nonlatching;
			activeHigh = other.activeHigh;
			automaticReset = other.automaticReset;
			automaticCutoff = other.automaticCutoff;
			map = new String(other.map);
		}
		
		/**
		 * nonlatching is not a parameter, so here it keeps its default of false.
		 */
		public Reset(int index, boolean activeHigh, boolean automaticReset, boolean automaticCutoff, String map) {
			super();
			this.index = index;
			this.activeHigh = activeHigh;
			this.automaticReset = automaticReset;
			this.automaticCutoff = automaticCutoff;
			this.map = map;
		}

		public Reset(Node node) throws ConfigurationException {
			if (!node.getNodeName().equals(getTagName())) {
				throw new ConfigurationException("failed to compile a reset from '" + node.getNodeName() + "' node");
			}
			Element element = (Element) node;
			// start parsing attributes
			String attribute = element.getAttribute("bitOffset");
			// Integer.parseInt throws NumberFormatException on non-numeric text. When the
			// attribute is missing, index stays at -1.
			if (!attribute.isEmpty()) this.index = Integer.parseInt(attribute);
			attribute = element.getAttribute("nonlatching");
			// Boolean.parseBoolean returns true only for "true" in any letter case, so a value
			// such as "yes" reads as false.
			if (!attribute.isEmpty()) this.nonlatching = Boolean.parseBoolean(attribute);
			attribute = element.getAttribute("activeHigh");
			if (!attribute.isEmpty()) this.activeHigh = Boolean.parseBoolean(attribute);
			attribute = element.getAttribute("automaticReset");
			if (!attribute.isEmpty()) this.automaticReset = Boolean.parseBoolean(attribute);
			attribute = element.getAttribute("automaticCutoff");
			if (!attribute.isEmpty()) this.automaticCutoff = Boolean.parseBoolean(attribute);
			// getAttribute returns an empty string when mapID is absent, so a parsed reset always
			// has a non-null map and can be passed to the copy constructor.
			this.map = element.getAttribute("mapID");
		}
		
		public static String getTagName() {
			return "latchingReset";
		}
		
		/**
		 * Only values that differ from the field defaults are written. For example, activeHigh is
		 * written only when false, and because the parser keeps activeHigh true when the attribute
		 * is missing, reading the output back gives the same value. A null or empty map is omitted
		 * and reads back as an empty string.
		 */
		public Node toNode(Document document) throws ConfigurationException {
			check();
			Element element = document.createElement(getTagName());
			if (0<=index) element.setAttribute("bitOffset", Integer.toString(index));
			if (nonlatching) element.setAttribute("nonlatching", Boolean.toString(nonlatching));
			if (!activeHigh) element.setAttribute("activeHigh", Boolean.toString(activeHigh));
			if (automaticReset) element.setAttribute("automaticReset", Boolean.toString(automaticReset));
			if (automaticCutoff) element.setAttribute("automaticCutoff", Boolean.toString(automaticCutoff));
			if (null != map && !map.isEmpty()) element.setAttribute("mapID", map);
			return element;
		}
		
		public void check() throws ConfigurationException {
		}
		
		@Override
		public String toString() {
			return "[Reset" 
					+ " index:" + index 
					+ ",activeHigh:" + activeHigh
					+ ",map:" + map
					+ "]";
		}
	}

	/**
	 * One throw of a connection, read from and written as a throw element whose text content is
	 * the channel name. index and complementIndex are bit offsets, and -1 means none.
	 */
	static public class Throw {
		
		static public enum Type { NC, NO };
		
		public int index = -1;
		public int complementIndex = -1;
		public boolean activeHigh = true;
		public String map = null;
		public String channel = null;
		public String pinName = null;
		public Type type = null;
		public boolean readBackAvailable = false;
		public boolean readBackInverted = false;
		public boolean hidden = false;
		/**
		 * check accepts this value of index in place of a non-negative offset. It equals the
		 * default index, so a throw parsed without bitOffset passes check.
		 */
		public static final int indexAttenuator = -1;
		
		/**
		 * map and channel must be non-null in the source, because new String throws on null.
		 * pinName is copied only when present, and type is shared because enum values are
		 * constants.
		 */
		public Throw(Throw other) {
			index = other.index;
			complementIndex = other.complementIndex;
			activeHigh = other.activeHigh;
			map = new String(other.map);
			channel = new String(other.channel);
			if (null != other.pinName) pinName = new String(other.pinName);
			type = other.type;
			readBackAvailable = other.readBackAvailable;
			readBackInverted = other.readBackInverted;
			hidden = other.hidden;
		}
		
		public Throw(int index, int complementIndex, boolean activeHigh, String map, String channel, String pinName, Type type, boolean readBackAvailable, boolean readBackInverted, boolean hidden) {
			super();
			this.index = index;
			this.complementIndex = complementIndex;
			this.activeHigh = activeHigh;
			this.map = map;
			this.channel = channel;
			this.pinName = pinName;
			this.type = type;// null if unknown
			this.readBackAvailable = readBackAvailable;
			this.readBackInverted = readBackInverted;
			this.hidden = hidden;
		}
		
		public Throw(Node node) throws ConfigurationException {
			if (!node.getNodeName().equals(getTagName())) {
				throw new ConfigurationException("failed to compile a throw from '" + node.getNodeName() + "' node");
			}
			// start parsing attributes
			Element element = (Element) node;
			String attribute = element.getAttribute("bitOffset");
			if (!attribute.isEmpty()) this.index = Integer.parseInt(attribute);
			attribute = element.getAttribute("complementOffset");
			if (!attribute.isEmpty()) this.complementIndex = Integer.parseInt(attribute);
			attribute = element.getAttribute("activeHigh");
			if (!attribute.isEmpty()) this.activeHigh = Boolean.parseBoolean(attribute);
			attribute = element.getAttribute("readBackAvailable");
			if (!attribute.isEmpty()) this.readBackAvailable = Boolean.parseBoolean(attribute);
			attribute = element.getAttribute("readBackInverted");
			if (!attribute.isEmpty()) this.readBackInverted = Boolean.parseBoolean(attribute);
			attribute = element.getAttribute("type");
			// Type.valueOf throws IllegalArgumentException unless the text is exactly NC or NO.
			if (!attribute.isEmpty()) this.type = Type.valueOf(attribute);
			this.map = element.getAttribute("mapID");
						
			//start parsing elements
			if (node.hasChildNodes()) {
				// The channel is taken from the element's text content. With no child nodes,
				// channel stays null, and check, called by toNode, then rejects it.
				this.channel = Configurations.processText(node.getChildNodes());
			}
			attribute = element.getAttribute("pinName");
			if (!attribute.isEmpty()) this.pinName = attribute;
			attribute = element.getAttribute("hidden");
			if (!attribute.isEmpty()) this.hidden = Boolean.parseBoolean(attribute);
		}

		public static String getTagName() {
			return "throw";
		}
		
		public Node toNode(Document document) throws ConfigurationException {
			check();
			Element element = document.createElement(getTagName());
			// Unlike the reset's offset, bitOffset is written in every case, including the value
			// -1.
			element.setAttribute("bitOffset", Integer.toString(index));
			// A complement offset of -1 means none and is not written.
			if (0<=complementIndex) element.setAttribute("complementOffset", Integer.toString(complementIndex));
			if (!activeHigh) element.setAttribute("activeHigh", Boolean.toString(activeHigh));
			if (readBackAvailable) element.setAttribute("readBackAvailable", Boolean.toString(readBackAvailable));
			if (readBackInverted) element.setAttribute("readBackInverted", Boolean.toString(readBackInverted));
			if (hidden) element.setAttribute("hidden", Boolean.toString(hidden));
			if (null != pinName && !pinName.isEmpty()) element.setAttribute("pinName", pinName);
			if (null != map && !map.isEmpty()) element.setAttribute("mapID", map);
			if (null != type) element.setAttribute("type", type.toString());
			// The channel becomes the element's text, which is what the Node constructor reads
			// back.
			element.appendChild(document.createTextNode(channel));
			return element;
		}
		
		/**
		 * toNode calls this before building anything, so an invalid throw produces no element. For
		 * example, index -2 is rejected, while -1 and 0 pass.
		 */
		public void check() throws ConfigurationException {
			if (! (indexAttenuator==index || 0<=index)) { // NOTE: the bit offset for analog attenuator is -1 meaning don't care
				throw new ConfigurationException("Invalid bit offset");
			}
			if (null == channel || channel.isEmpty()) {
				throw new ConfigurationException("Invalid channel name");
			}
		}
		
		@Override
		public String toString() {
			return "[Throw" 
					+ " index:" + index 
					+ ",activeHigh:" + activeHigh
					+ ",map:" + map
					+ ",channel:" + channel
					+ ",pinName:" + pinName
					+ "]";
		}
	
	}
	
	/**
	 * A common channel and its throws, read from and written as a connection element.
	 */
	static public class Connection {
		public String channel = null;
		public String pinName = null;
		public Collection<Throw> thros = new ArrayList<Throw>();
		
		/**
		 * Deep copy: each throw is copied through the Throw copy constructor, and the source
		 * channel must be non-null.
		 */
		public Connection(Connection other) {
			channel = new String(other.channel);
			if (null != other.pinName) pinName = new String(other.pinName);
			for (Throw aThrow : other.thros) {
				thros.add(new Throw(aThrow));
			}
		}
		
		/**
		 * Stores the given collection itself rather than a copy, so later changes to it show in
		 * this connection.
		 */
		public Connection(String channel, String pinName, Collection<Throw> thros) {
			super();
			this.channel = channel;
			this.pinName = pinName;
			this.thros = thros;
		}

		public Connection(Node node) throws ConfigurationException {
			if (!node.getNodeName().equals(getTagName())) {
				throw new ConfigurationException("failed to compile a connection from '" + node.getNodeName() + "' node");
			}
			// start parsing elements
			for (Node child = node.getFirstChild(); child!=null; child = child.getNextSibling()) {
				String name = child.getNodeName();
				if (name.equals("common") && child.hasChildNodes()) { 
					String attribute = ((Element)child).getAttribute("pinName");
					if (!attribute.isEmpty()) this.pinName = attribute;
					channel = Configurations.processText(child.getChildNodes());
				} else if (name.equals(Throw.getTagName())) {
					thros.add(new Throw(child));
				}
			}
		}
		
		public static String getTagName() {
			return "connection";
		}
		
		/**
		 * The common element is written before the throws, though the Node constructor accepts
		 * them in any order. A Configurations.newline node goes after the opening and after each
		 * child.
		 */
		public Node toNode(Document document) throws ConfigurationException {
			check();
			Element connection = document.createElement(getTagName());
			connection.appendChild(Configurations.newline(document));
			Element common = document.createElement("common");
			if (null != pinName && !pinName.isEmpty()) common.setAttribute("pinName", pinName);
			common.appendChild(document.createTextNode(channel));
			connection.appendChild(common);
			connection.appendChild(Configurations.newline(document));
			for (Throw aThrow : thros) {
				connection.appendChild(aThrow.toNode(document));
				connection.appendChild(Configurations.newline(document));
			}
			return connection;
		}
		
		/**
		 * Called by toNode and by Relay.check; it stops at the first throw that fails.
		 */
		public void check() throws ConfigurationException {
			if (null == channel || channel.isEmpty()) {
				throw new ConfigurationException("bad value");
			}
			for (Throw aThrow : thros) {
				aThrow.check();
			}
		}

		@Override
		public String toString() {
			return "[Connection"
					+ " channel:" + channel
					+ ",pinName: " + pinName
					+ ",thros:" + thros
					+ "]";
		}
	}
	
	public String name = null;
	public String map = null;
	public String group = null;
	public String display = null;
	public String clas = null;
	public boolean hidden = false;
	public String definition = null;
	/**
	 * Defaults to true. It is written out only when false, as a child element rather than an
	 * attribute.
	 */
	public boolean throwsAreMutuallyExclusive = true;
	public boolean neverInUse = false;
	public Reset reset = null;
	public Collection<Connection> connections = new ArrayList<Connection>();

	/**
	 * The TreeSet keeps offsets sorted and without duplicates. For example, a throw at 3 with
	 * complement 4, plus another throw at 3, gives [3, 4]. Negative offsets such as the
	 * attenuator's -1 are left out.
	 */
	public Collection<Integer> bits = new TreeSet<Integer>();
	/**
	 * port and amplifier are neither read by the Node constructor nor written by toNode; among the
	 * constructors, only the copy constructor carries them over.
	 */
	public int port = -1;
	public boolean amplifier = false;

	public Relay() {
		super();
	}

	/**
	 * Every string field must be non-null, because new String on null throws.
	 */
	public Relay(Relay other) {
		this.name = new String(other.name);
		this.map = new String(other.map);
		this.group =  new String(other.group);
		this.display =  new String(other.display);
		this.clas =  new String(other.clas);
		this.hidden =  other.hidden;
		this.definition =  new String(other.definition);
		this.throwsAreMutuallyExclusive = other.throwsAreMutuallyExclusive;
		this.neverInUse = other.neverInUse;
		this.amplifier = other.amplifier;
		// bits is copied rather than recomputed from the connections.
		this.bits.addAll(other.bits);
		this.port = other.port;
		for (Connection connection : other.connections) {
			connections.add(new Connection(connection));
		}
		// The reset is optional, so it is copied only when the source has one.
		if (null != other.reset) this.reset = new Reset(other.reset);
	}

	public Relay(String name, String map, String group, String display, String clas, boolean hidden, String definition, boolean throwsAreMutuallyExclusive, boolean neverInUse, Collection<Connection> connections, Reset reset) {
		super();
		this.name = name;
		this.map = map;
		this.group = group;
		this.display = display;
		this.clas = clas;
		this.hidden = hidden;
		this.definition = definition;
		this.throwsAreMutuallyExclusive = throwsAreMutuallyExclusive;
		this.neverInUse = neverInUse;
		// connections is stored without copying, and bits is computed from it once, below. Throws
		// added to the connections later do not update bits.
		this.connections = connections;
		this.reset = reset;
		
		this.amplifier = false;
		
		//extract the bits occupied by this relay
		for (Relay.Connection channel : connections) {
			for (Relay.Throw aThrow : channel.thros) {
				if (0<=aThrow.index) bits.add(aThrow.index);
				if (0<=aThrow.complementIndex) bits.add(aThrow.complementIndex);
			}
		}
		
	}

	/**
	 * Parses a relay element. The two-argument form lets a caller parse an element with another
	 * tag name but the same layout.
	 */
	public Relay(Node node) throws ConfigurationException {
		this(node, getTagName());
	}

	public Relay(Node node, String tagName) throws ConfigurationException {
		if (!node.getNodeName().equals(tagName)) {
			throw new ConfigurationException("failed to compile a relay from '" + node.getNodeName() + "' node");
		}
		Element element = (Element) node;
		// start parsing attributes
		this.name = element.getAttribute("name");
		this.map = element.getAttribute("mapID");
		this.group = element.getAttribute("groupID");
		this.display = element.getAttribute("displayID");
		this.clas = element.getAttribute("class");
		String attribute = element.getAttribute("hidden");
		if (!attribute.isEmpty()) this.hidden = Boolean.parseBoolean(attribute);
		// The XML attribute is neverIsInUse, while the field is neverInUse.
		attribute = element.getAttribute("neverIsInUse");
		if (!attribute.isEmpty()) this.neverInUse = Boolean.parseBoolean(attribute);
		this.definition = element.getAttribute("relayDefinitionID");
		// start parsing elements
		for (Node child = node.getFirstChild(); child!=null; child = child.getNextSibling()) {
			String name = child.getNodeName();
			// Only an element with content changes the flag. Its text goes through
			// Boolean.parseBoolean, so any text other than true sets the flag to false.
			if (name.equals("throwsAreMutuallyExclusive") && child.hasChildNodes()) {
				this.throwsAreMutuallyExclusive = Boolean.parseBoolean(Configurations.processText(child.getChildNodes()));
			} else if (name.equals(Relay.Connection.getTagName())) {
				Relay.Connection connection = new Relay.Connection(child);
				connections.add(connection);
				// extract the bits occupied by this relay
				for (Relay.Throw aThrow : connection.thros) {
					if (0<=aThrow.index) bits.add(aThrow.index);
					if (0<=aThrow.complementIndex) bits.add(aThrow.complementIndex);
				}
			} else if (name.equals(Relay.Reset.getTagName())) {
				// A later latchingReset child replaces an earlier one.
				reset = new Relay.Reset(child);
			}
		}
	}

	public static String getTagName() {
		return "relay";
	}
	
	/**
	 * name is written in every case. The other string attributes are written only when non-null
	 * and non-empty, and the booleans only when they differ from their defaults. Children are
	 * written in the order throwsAreMutuallyExclusive, reset, then connections, each followed by a
	 * Configurations.newline node.
	 */
	public Node toNode(Document document) throws ConfigurationException {
		check();
		Element relay = document.createElement(getTagName());
		relay.setAttribute("name", name);
		if (null != map && !map.isEmpty()) relay.setAttribute("mapID", map);
		if (null != group && !group.isEmpty()) relay.setAttribute("groupID", group);
		if (null != display && !display.isEmpty()) relay.setAttribute("displayID", display);
		if (null != clas && !clas.isEmpty()) relay.setAttribute("class", clas);
		if (hidden) relay.setAttribute("hidden", Boolean.toString(hidden));
		if (neverInUse) relay.setAttribute("neverIsInUse", Boolean.toString(neverInUse));
		if (null != definition && !definition.isEmpty()) relay.setAttribute("relayDefinitionID", definition);
		relay.appendChild(Configurations.newline(document));
		if (!throwsAreMutuallyExclusive) {
			Element mutuallyExclusive = document.createElement("throwsAreMutuallyExclusive");
			mutuallyExclusive.appendChild(document.createTextNode(Boolean.toString(throwsAreMutuallyExclusive)));
			relay.appendChild(mutuallyExclusive);
			relay.appendChild(Configurations.newline(document));
		}
		{
			if (null != reset) {
				relay.appendChild(reset.toNode(document));
				relay.appendChild(Configurations.newline(document));
			}
			for (Connection connection : connections) {
				relay.appendChild(connection.toNode(document));
				relay.appendChild(Configurations.newline(document));
			}
		}
		return relay;
	}

	/**
	 * Checks the name through Configurations.iviCompliantRepCapName using the relay tag, then the
	 * reset if present, then each connection in order. The first failure stops the check.
	 */
	public void check() throws ConfigurationException {
        Configurations.iviCompliantRepCapName(getTagName(), name);
		if (null!=reset) reset.check();
		for (Connection connection : connections) {
			connection.check();
		}
	}
	
	/**
	 * For example, null, "" and "OC" give false, and any other string gives true.
	 */
	public static boolean isValidChannel(String string) {
		return (null != string) && !string.isEmpty() && !string.equals(Relay.NO_CHANNEL);
	}

	/**
	 * throwsAreMutuallyExclusive appears only as a bare flag, and only when true. bits, port and
	 * amplifier are not included.
	 */
	@Override
	public String toString() {
		return "[Relay " 
				+ "name:" + this.name 
				+ ",map:" + this.map 
				+ ",group:" + this.group 
				+ ",display:" + this.display 
				+ ",clas:" + this.clas
				+ ",hidden:" + this.hidden
				+ ",neverInUse:" +this.neverInUse
				+ ",definition:" + this.definition
				+ (throwsAreMutuallyExclusive?",throwsAreMutuallyExclusive":"")
				+ ",reset:" + reset
				+ ",connections:" + connections
				+ "]";
	}

}
