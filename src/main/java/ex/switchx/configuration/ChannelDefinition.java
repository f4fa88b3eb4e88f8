/*
 * Converts a channel definition between a DOM element and Java objects: a channelDefinition
 * element carries an id attribute and child elements that hold fourteen electrical characteristics
 * as text. Reading goes through the Node constructors, which copy each recognised child's text
 * into the nested Characteristics fields and ignore other children without validating anything.
 * Writing goes through toNode, which first hands the id to Configurations.iviCompliantRepCapName
 * and then lets Characteristics check every field before it appends one element per field, each
 * followed by a newline node. Validation therefore happens only on output, so an object built from
 * a node or from raw strings can hold missing or non-numeric values until it is written.
 */
package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChannelDefinition {
	public String id = null;
	public Characteristics characteristics = null;

	/**
	 * Stores both values as given; nothing is validated until toNode runs the checks.
	 */
	public ChannelDefinition(
		final String id,
		final Characteristics characteristics
	) throws ConfigurationException
	{
		this.id = id;
		this.characteristics = characteristics;
	}

	/**
	 * Accepts only a node named exactly channelDefinition, and any other name raises
	 * ConfigurationException naming that node. A missing id attribute gives the empty string from
	 * getAttribute, not null.
	 */
	public ChannelDefinition(final Node node) throws ConfigurationException {
		if (node.getNodeName().equals(getTagName())) {
			this.id = ((Element)node).getAttribute("id");
			// Characteristics scans the children of this same node, so characteristic elements sit
			// directly under channelDefinition with no wrapper element between them.
			this.characteristics = new Characteristics(node);
		} else throw new ConfigurationException(
			"failed to compile a channel definition from '" +
				node.getNodeName() +
				"' node"
		);
	}

	public static String getTagName() {
		return "channelDefinition";
	}

	/**
	 * The returned element is not attached to document, so the caller must append it. If either
	 * check throws, the partly built element is simply dropped.
	 */
	public Node toNode(final Document document) throws ConfigurationException {
		check(document);
		final Element node = document.createElement(getTagName());
		node.setAttribute("id", id);
		// The newline node goes in ahead of the characteristics, and each characteristic appends
		// its own newline after it, so every child element is separated the same way.
		node.appendChild(Configurations.newline(document));
		characteristics.toNode(document, node);
		return node;
	}

	/**
	 * Checks only the id and does not read document; the characteristics are checked separately
	 * when Characteristics.toNode runs.
	 */
	public void check(final Document document) throws ConfigurationException {
		Configurations.iviCompliantRepCapName(getTagName(), id);
	}

	@Override public String toString() {
		return "[id:" + id + "," + characteristics + "]";
	}

	/**
	 * All values stay as the raw configuration text and are never converted; check only tests that
	 * each one parses as a float.
	 */
	public static class Characteristics {
		public String
			aCCurrentCarryMax = null,
			aCCurrentSwitchingMax = null,
			aCPowerCarryMax = null,
			aCPowerSwitchingMax = null,
			aCVoltageMax = null,
			bandwidth = null,
			impedance = null,
			dCCurrentCarryMax = null,
			dCCurrentSwitchingMax = null,
			dCPowerCarryMax = null,
			dCPowerSwitchingMax = null,
			dCVoltageMax = null,
			settlingTime = null,
			wireMode = null;

		/**
		 * Leaves every field null, so check fails until all fourteen are set.
		 */
		public Characteristics() { }

		public Characteristics(
			final String aCCurrentCarryMax,
			final String aCCurrentSwitchingMax,
			final String aCPowerCarryMax,
			final String aCPowerSwitchingMax,
			final String aCVoltageMax,
			final String bandwidth,
			final String impedance,
			final String dCCurrentCarryMax,
			final String dCCurrentSwitchingMax,
			final String dCPowerCarryMax,
			final String dCPowerSwitchingMax,
			final String dCVoltageMax,
			final String settlingTime,
			final String wireMode
		) {
			this.aCCurrentCarryMax = aCCurrentCarryMax;
			this.aCCurrentSwitchingMax = aCCurrentSwitchingMax;
			this.aCPowerCarryMax = aCPowerCarryMax;
			this.aCPowerSwitchingMax = aCPowerSwitchingMax;
			this.aCVoltageMax = aCVoltageMax;
			this.bandwidth = bandwidth;
			this.impedance = impedance;
			this.dCCurrentCarryMax = dCCurrentCarryMax;
			this.dCCurrentSwitchingMax = dCCurrentSwitchingMax;
			this.dCPowerCarryMax = dCPowerCarryMax;
			this.dCPowerSwitchingMax = dCPowerSwitchingMax;
			this.dCVoltageMax = dCVoltageMax;
			this.settlingTime = settlingTime;
			this.wireMode = wireMode;
		}

		/**
		 * Only direct children of node are matched by name; each child's own content is reduced to
		 * text through Configurations.processText.
		 */
		public Characteristics(final Node node) throws ConfigurationException {
			processNodes(this, node.getChildNodes());
		}

		private static void processNodes(
			final Characteristics characteristics,
			final NodeList nodes
		) throws ConfigurationException
		{
			// Every child is visited, including whitespace text nodes and comments, whose names
			// match no branch and are dropped.
			for (int i = 0; i < nodes.getLength(); i++)
				processNode(characteristics, nodes.item(i));
		}

		private static void processNode(
			final Characteristics characteristics,
			final Node node
		) throws ConfigurationException
		{
			final String nodeName = node.getNodeName();
			// Text is extracted for every child before its name is tested, so it is computed even
			// for nodes that are then ignored.
			final String text = Configurations.processText(node.getChildNodes());

			// XML names start with lowercase ac or dc while the fields start with aC or dC.
			// Matching is case-sensitive, so acVoltageMax fills aCVoltageMax but ACVoltageMax is
			// ignored. A repeated element overwrites the earlier value, so the last one wins.
			if (nodeName.equals("acCurrentCarryMax"))
				characteristics.aCCurrentCarryMax = text;
			else if (nodeName.equals("acCurrentSwitchingMax"))
				characteristics.aCCurrentSwitchingMax = text;
			else if (nodeName.equals("acPowerCarryMax"))
				characteristics.aCPowerCarryMax = text;
			else if (nodeName.equals("acPowerSwitchingMax"))
				characteristics.aCPowerSwitchingMax = text;
			else if (nodeName.equals("acVoltageMax"))
				characteristics.aCVoltageMax = text;
			else if (nodeName.equals("bandwidth"))
				characteristics.bandwidth = text;
			else if (nodeName.equals("impedance"))
				characteristics.impedance = text;
			else if (nodeName.equals("dcCurrentCarryMax"))
				characteristics.dCCurrentCarryMax = text;
			else if (nodeName.equals("dcCurrentSwitchingMax"))
				characteristics.dCCurrentSwitchingMax = text;
			else if (nodeName.equals("dcPowerCarryMax"))
				characteristics.dCPowerCarryMax = text;
			else if (nodeName.equals("dcPowerSwitchingMax"))
				characteristics.dCPowerSwitchingMax = text;
			else if (nodeName.equals("dcVoltageMax"))
				characteristics.dCVoltageMax = text;
			else if (nodeName.equals("settlingTime"))
				characteristics.settlingTime = text;
			else if (nodeName.equals("wireMode"))
				characteristics.wireMode = text;
		}

		/**
		 * Appends fourteen elements in a fixed order, each followed by a newline node. Because
		 * check has already passed, no text node is built from a null or empty value.
		 */
		public void toNode(
			final Document document,
			final Element characteristicsNode
		) throws ConfigurationException
		{
			// Validation runs before any element is appended, so a failing check leaves
			// characteristicsNode untouched.
			check();

			Element node = document.createElement("acCurrentCarryMax");
			node.appendChild(document.createTextNode(aCCurrentCarryMax));
			characteristicsNode.appendChild(node);
			characteristicsNode.appendChild(Configurations.newline(document));

			node = document.createElement("acCurrentSwitchingMax");
			node.appendChild(document.createTextNode(aCCurrentSwitchingMax));
			characteristicsNode.appendChild(node);
			characteristicsNode.appendChild(Configurations.newline(document));

			node = document.createElement("acPowerCarryMax");
			node.appendChild(document.createTextNode(aCPowerCarryMax));
			characteristicsNode.appendChild(node);
			characteristicsNode.appendChild(Configurations.newline(document));

			node = document.createElement("acPowerSwitchingMax");
			node.appendChild(document.createTextNode(aCPowerSwitchingMax));
			characteristicsNode.appendChild(node);
			characteristicsNode.appendChild(Configurations.newline(document));

			node = document.createElement("acVoltageMax");
			node.appendChild(document.createTextNode(aCVoltageMax));
			characteristicsNode.appendChild(node);
			characteristicsNode.appendChild(Configurations.newline(document));

			node = document.createElement("bandwidth");
			// The bandwidth is written as it was read, so a save cycle keeps its value.
			node.appendChild(document.createTextNode(bandwidth));
			characteristicsNode.appendChild(node);
			characteristicsNode.appendChild(Configurations.newline(document));

			node = document.createElement("impedance");
			node.appendChild(document.createTextNode(impedance));
			characteristicsNode.appendChild(node);
			characteristicsNode.appendChild(Configurations.newline(document));

			node = document.createElement("dcCurrentCarryMax");
			node.appendChild(document.createTextNode(dCCurrentCarryMax));
			characteristicsNode.appendChild(node);
			characteristicsNode.appendChild(Configurations.newline(document));

			node = document.createElement("dcCurrentSwitchingMax");
			node.appendChild(document.createTextNode(dCCurrentSwitchingMax));
			characteristicsNode.appendChild(node);
			characteristicsNode.appendChild(Configurations.newline(document));

			node = document.createElement("dcPowerCarryMax");
			node.appendChild(document.createTextNode(dCPowerCarryMax));
			characteristicsNode.appendChild(node);
			characteristicsNode.appendChild(Configurations.newline(document));

			node = document.createElement("dcPowerSwitchingMax");
			node.appendChild(document.createTextNode(dCPowerSwitchingMax));
			characteristicsNode.appendChild(node);
			characteristicsNode.appendChild(Configurations.newline(document));

			node = document.createElement("dcVoltageMax");
			node.appendChild(document.createTextNode(dCVoltageMax));
			characteristicsNode.appendChild(node);
			characteristicsNode.appendChild(Configurations.newline(document));

			node = document.createElement("settlingTime");
			node.appendChild(document.createTextNode(settlingTime));
			characteristicsNode.appendChild(node);
			characteristicsNode.appendChild(Configurations.newline(document));

			node = document.createElement("wireMode");
			node.appendChild(document.createTextNode(wireMode));
			characteristicsNode.appendChild(node);
			characteristicsNode.appendChild(Configurations.newline(document));
		}

		/**
		 * Runs two passes. First every field must be non-null and non-empty, then every field must
		 * parse as a float, so one message covers any missing field and another any non-numeric
		 * one. The first failing field ends the scan, and neither message names the field.
		 * wireMode is held to the numeric rule too, so 2 passes and a word fails.
		 */
		public void check() throws ConfigurationException {
			if (null == aCCurrentCarryMax || aCCurrentCarryMax.isEmpty()
					|| null == aCCurrentSwitchingMax || aCCurrentSwitchingMax.isEmpty()
					|| null == aCPowerCarryMax || aCPowerCarryMax.isEmpty()
					|| null == aCPowerSwitchingMax || aCPowerSwitchingMax.isEmpty()
					|| null == aCVoltageMax || aCVoltageMax.isEmpty()
					|| null == bandwidth || bandwidth.isEmpty()
					|| null == impedance || impedance.isEmpty()
					|| null == dCCurrentCarryMax || dCCurrentCarryMax.isEmpty()
					|| null == dCCurrentSwitchingMax || dCCurrentSwitchingMax.isEmpty()
					|| null == dCPowerCarryMax || dCPowerCarryMax.isEmpty()
					|| null == dCPowerSwitchingMax || dCPowerSwitchingMax.isEmpty()
					|| null == dCVoltageMax || dCVoltageMax.isEmpty()
					|| null == settlingTime || settlingTime.isEmpty()
					|| null == wireMode || wireMode.isEmpty())
				throw new ConfigurationException("Attribute not specified");
			else if (! (
				isNumeric(aCCurrentCarryMax)
					&& isNumeric(aCCurrentSwitchingMax)
					&& isNumeric(aCPowerCarryMax)
					&& isNumeric(aCPowerSwitchingMax)
					&& isNumeric(aCVoltageMax)
					&& isNumeric(bandwidth)
					&& isNumeric(impedance)
					&& isNumeric(dCCurrentCarryMax)
					&& isNumeric(dCCurrentSwitchingMax)
					&& isNumeric(dCPowerCarryMax)
					&& isNumeric(dCPowerSwitchingMax)
					&& isNumeric(dCVoltageMax)
					&& isNumeric(settlingTime)
					&& isNumeric(wireMode)
			))
				throw new ConfigurationException("Attribute not numeric");
		}

		/**
		 * Float.parseFloat trims surrounding whitespace and accepts forms such as 1e3, NaN and
		 * Infinity, so " 5 " counts as numeric while "5 V" does not. Null never arrives here
		 * because check tests for it first; parseFloat would throw NullPointerException, which
		 * this catch does not handle.
		 */
		private boolean isNumeric(final String text) {
			boolean result = true;

			try {
				Float.parseFloat(text);
			} catch (NumberFormatException e) {
				result = false;
			}

			return result;
		}

		@Override public String toString() {
			return "[Characteristics: "
				+ ",aCCurrentCarryMax:" + aCCurrentCarryMax
				+ ",aCCurrentSwitchingMax:" + aCCurrentSwitchingMax
				+ ",aCPowerCarryMax:" + aCPowerCarryMax
				+ ",aCPowerSwitchingMax:" + aCPowerSwitchingMax
				+ ",aCVoltageMax:" + aCVoltageMax
				+ ",bandwidth:" + bandwidth
				+ ",impedance:" + impedance
				+ ",dCCurrentCarryMax:" + dCCurrentCarryMax
				+ ",dCCurrentSwitchingMax:" + dCCurrentSwitchingMax
				+ ",dCPowerCarryMax:" + dCPowerCarryMax
				+ ",dCPowerSwitchingMax:" + dCPowerSwitchingMax
				+ ",dCVoltageMax:" + dCVoltageMax
				+ ",settlingTime:" + settlingTime
				+ ",wireMode:" + wireMode
				+ "]"
			;
		}
	}
}
