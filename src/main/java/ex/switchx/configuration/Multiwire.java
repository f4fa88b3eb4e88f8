/*
 * Represents a multi-wire channel element: a name, a comma-separated list of functions, an
 * optional isCurrentChannel flag, and subname children, each giving a wire name and its H1 to L4
 * type. Parsing fills these from a DOM element, a copy constructor clones an instance with each
 * name prefixed by a serial number, and toNode writes back the name attribute and the subname
 * children.
 */
package ex.switchx.configuration;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Multiwire {
	public String name;
	public Collection<Channel> channels = new ArrayList<Channel>();
	public String[] functions = new String[0];
	public boolean isCurrentChannel = false;

	public Multiwire(
		final String name,
		final Collection<Channel> channels,
		final String[] functions,
		final boolean isCurrentChannel
	) {
		this.name = name;
		// The collection is stored, not copied, so later changes made by the caller show up here.
		this.channels = channels;
		this.functions = functions;
		this.isCurrentChannel = isCurrentChannel;
	}

	/**
	 * The node's own name is not checked, and only children named subname are read.
	 */
	public Multiwire(final Node node) throws ConfigurationException {
		final Element element = (Element)node;
		this.name = element.getAttribute("name");
		this.functions = element.getAttribute("functions").split(",", 0);
		// With limit 0, split drops trailing empty strings, so "a,b," gives [a, b]. An absent or
		// empty attribute still gives one empty string, which is replaced here by an empty array.
		if (this.functions.length == 1 && this.functions[0].equals("")) {
			this.functions = new String[0];
		}

		final String isCurrentChannel = element.getAttribute("isCurrentChannel");
		if (!isCurrentChannel.isEmpty()) {
			// Without the attribute the field keeps false; Boolean.valueOf gives true only for
			// true in any letter case.
			this.isCurrentChannel = Boolean.valueOf(isCurrentChannel);
		}

		for (
			Node child = node.getFirstChild();
			child != null;
			child = child.getNextSibling()
		)
			if (child.getNodeName().equals(Channel.getTagName()))
				channels.add(new Channel(child));
	}

	/**
	 * Example: serialId 3 turns name mw into 3!mw and a channel H into 3!H with the same type. The
	 * channels are new objects, but functions refers to the same array as the source.
	 */
	public Multiwire(final Multiwire multiwire, final int serialId) {
		this.name = String.format("%d!%s", serialId, multiwire.name);
		for (final Channel channel : multiwire.channels)
			this.channels.add(new Channel(
				String.format("%d!%s", serialId, channel.name),
				channel.type
			));
		this.functions = multiwire.functions;
		this.isCurrentChannel = multiwire.isCurrentChannel;
	}

	/**
	 * Writes only the name attribute and the subname children, and does not attach the element to
	 * document.
	 */
	public Node toNode(final Document document) throws ConfigurationException {
		final Element node = document.createElement(getTagName());
		node.setAttribute("name", name);
		for (final Channel channel : channels)
			node.appendChild(channel.toNode(document));
		return node;
	}

	public static String getTagName() { return "multiWireChannel"; }

	@Override public String toString() {
		return "[Multiwire"
			+ " name:" + name
			+ ",channels:" + channels
			+ ",functions:" + java.util.Arrays.toString(functions)
			+ ",isCurrentChannel:" + isCurrentChannel
			+ "]"
		;
	}

	public static class Channel {
		public enum Type { H1, L1, H2, L2, H3, L3, H4, L4 }

		public String name = null;
		public Type type = null;

		public Channel(final String name, final Type type) {
			this.name = name;
			this.type = type;
		}

		public Channel(final Node node) throws ConfigurationException {
			if (node.getNodeName().equals(getTagName())) {
				this.name = Configurations.processText(node.getChildNodes());
				// The type must match a Type constant exactly. A missing attribute gives the empty
				// string, and any unmatched text makes valueOf throw IllegalArgumentException.
				this.type = Type.valueOf(((Element)node).getAttribute("type"));
			} else throw new ConfigurationException(
				"failed to compile a subname from '" +
					node.getNodeName() +
					"' node"
			);
		}

		public Node toNode(final Document document) throws ConfigurationException {
			final Element node = document.createElement(getTagName());
			node.appendChild(document.createTextNode(name));
			node.setAttribute("type", type.toString());
			return node;
		}

		public static String getTagName() { return "subname"; }

		@Override public String toString() {
			return "[Channel"
				+ " name:" + name
				+ ",type:" + type
				+ "]"
			;
		}
	}

}
