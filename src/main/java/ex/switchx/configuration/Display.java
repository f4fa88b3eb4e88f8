/*
 * Builds an in-memory picture of a display element: its id, a map from image ids to source
 * attributes, and named regions parsed from child map elements. Map elements without an id update
 * a running default region, and each map element with an id starts as a copy of that default at
 * the moment it is read and then takes its own attributes on top. Document order therefore
 * matters, because a default map element affects only the named regions that come after it. The
 * code only reads; nothing here writes a display back to XML.
 */
package ex.switchx.configuration;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Display {
	public static String
		RDB_ID = "rdb",
		DIAGRAM_ID = "diagram";

	public String id = null;
	/**
	 * Keyed by image id. A repeated id replaces the earlier source, and an image without an id is
	 * stored under the empty string.
	 */
	public Map<String, String> images = new HashMap<String, String>();
	/**
	 * Keyed by the map element's id attribute. The empty id never appears here, because such
	 * elements update defaultRegion instead.
	 */
	public Map<String, Region> regions = new HashMap<String, Region>();

	/**
	 * Only direct children are examined; children that are neither image nor map elements,
	 * including text nodes, are skipped.
	 */
	public Display (final Node node) throws ConfigurationException {
		if (node.getNodeName().equals(getTagName())) {
			this.id = ((Element)node).getAttribute("id");
			for (Node child = node.getFirstChild();
				child != null;
				child = child.getNextSibling())
			{
				final String childName = child.getNodeName();
				if (childName.equals("image")) {
					final Element element = (Element)child;
					this.images.put(
						element.getAttribute("id"),
						element.getAttribute("source")
					);
				} else if (childName.equals(Region.getTagName())) {
					final String id = ((Element)child).getAttribute("id");
					if (!id.isEmpty()) {
						// The copy takes the default's values at this point, so later default map
						// elements do not reach this region. Example: a default map with
						// shape="rectangle" followed by map id="k1" with x="4" gives k1 a
						// rectangle at x 4.
						final Region region = new Region(this.defaultRegion);
						region.set(child);
						this.regions.put(id, region);
					} else this.defaultRegion.set(child);
				}
			}
		} else
			throw new ConfigurationException(
				"failed to compile a display from '" +
					node.getNodeName() +
					"' node"
			);
	}

	public static String getTagName() { return "display"; }

	@Override public String toString() {
		return "[Display"
			+ " id:" + id
			+ ",images:" + images
			+ ",regions:" + regions
			+ "]"
		;
	}

	/**
	 * Although declared after the constructor, this initializer runs before the constructor body,
	 * so defaultRegion is already set when the map children are read.
	 */
	private Region defaultRegion = new Region();

	/**
	 * Every attribute is optional: set changes only the fields whose attribute is present and
	 * non-empty, which is how a region inherits from the default.
	 */
	public static class Region {
		public static String NO_COLOR_NAME = "none";
		/**
		 * Its complement, 0x00FFFFFF, keeps only the low 24 bits of each decoded colour.
		 */
		public static int ALPHA_COLOR_MASK = 0xFF000000;

		public enum Shape { ellipse, rectangle, line };
		public enum Justify { start, end, center };

		public double x = 0.0, y = 0.0, width = 0.0, height = 0.0, size = 0.0;
		public boolean flip = false, occlude = false;
		public Justify halign = Justify.start, valign = Justify.start;
		public Shape shape = Shape.ellipse;
		public boolean noActiveColor = false;
		/**
		 * A colour of -1 means none was read. Masked colours fall in 0 to 0xFFFFFF and are never
		 * negative, and toString prints - for any negative value.
		 */
		public int activeColor = -1;
		public boolean noInactiveColor = false;
		public int inactiveColor = -1;
		public boolean noIndicatedColor = false;
		public int indicatedColor = -1;
		public boolean noFaultyColor = false;
		public int faultyColor = -1;
		public boolean noFillColor = false;
		public int fillColor = -1;

		public Region() { };

		/**
		 * Copies each field by value; every field is a primitive or an enum constant, so the copy
		 * and its source share nothing mutable.
		 */
		public Region(final Region region) {
			this(
				region.x, region.y, region.width, region.height, region.size,
				region.flip, region.occlude, region.halign, region.valign,
				region.shape, region.noActiveColor, region.activeColor,
				region.noInactiveColor, region.inactiveColor,
				region.noIndicatedColor, region.indicatedColor,
				region.noFaultyColor, region.faultyColor,
				region.noFillColor, region.fillColor
			);
		}

		public Region(
			final double x, final double y,
			final double width, final double height,
			final double size,
			final boolean flip, final boolean occlude,
			final Justify halign, final Justify valign,
			final Shape shape,
			final boolean noActiveColor, final int activeColor,
			final boolean noInactiveColor, final int inactiveColor,
			final boolean noIndicatedColor, final int indicatedColor,
			final boolean noFaultyColor, final int faultyColor,
			final boolean noFillColor, final int fillColor
		) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.size = size;
			this.flip = flip;
			this.occlude = occlude;
			this.halign = halign;
			this.valign = valign;
			this.shape = shape;
			this.noActiveColor = noActiveColor;
			this.activeColor = activeColor;
			this.noInactiveColor = noInactiveColor;
			this.inactiveColor = inactiveColor;
			this.noIndicatedColor = noIndicatedColor;
			this.indicatedColor = indicatedColor;
			this.noFaultyColor = noFaultyColor;
			this.faultyColor = faultyColor;
			this.noFillColor = noFillColor;
			this.fillColor = fillColor;
		}

		public Region(final Node node) throws ConfigurationException {
			set(this, node);
		}

		public void set(final Node node) throws ConfigurationException {
			set(this, node);
		}

		public static void set(
			final Region region,
			final Node node
		) throws ConfigurationException
		{
			// A node with any name other than map raises ConfigurationException and leaves region
			// unchanged.
			if (node.getNodeName().equals(getTagName())) {
				final Element regionElement = (Element)node;
				final String x = regionElement.getAttribute("x");
				// Parse failures do not become ConfigurationException: Double.parseDouble throws
				// NumberFormatException and the enum valueOf calls throw IllegalArgumentException,
				// both unchecked.
				if (!x.isEmpty()) region.x = Double.parseDouble(x);
				final String y = regionElement.getAttribute("y");
				if (!y.isEmpty()) region.y = Double.parseDouble(y);
				final String width = regionElement.getAttribute("width");
				if (!width.isEmpty()) region.width = Double.parseDouble(width);
				final String height = regionElement.getAttribute("height");
				if (!height.isEmpty()) region.height = Double.parseDouble(height);
				final String size = regionElement.getAttribute("size");
				if (!size.isEmpty()) region.size = Double.parseDouble(size);
				final String flip = regionElement.getAttribute("flip");
				// Boolean.parseBoolean gives true only for true in any letter case; any other
				// non-empty text sets false.
				if (!flip.isEmpty()) region.flip = Boolean.parseBoolean(flip);
				final String occlude = regionElement.getAttribute("occlude");
				if (!occlude.isEmpty()) region.occlude = Boolean.parseBoolean(occlude);
				final String halign = regionElement.getAttribute("halign");
				// valueOf is case-sensitive, so only start, end or center are accepted.
				if (!halign.isEmpty()) region.halign = Justify.valueOf(halign);
				final String valign = regionElement.getAttribute("valign");
				if (!valign.isEmpty()) region.valign = Justify.valueOf(valign);
				final String shape = regionElement.getAttribute("shape");
				if (!shape.isEmpty()) region.shape = Shape.valueOf(shape);
				final String activeColor = regionElement.getAttribute("activeColor");
				// The value none sets only the flag and keeps the stored colour. Any other value
				// clears the flag, so a named region can bring back a colour that its default
				// turned off.
				if (!activeColor.isEmpty())
					if (activeColor.equals(NO_COLOR_NAME)) region.noActiveColor = true;
					else {
						region.noActiveColor = false;
						// Integer.decode accepts the 0x, # and leading-0 octal forms, so #336699
						// gives 0x336699. Text above 0x7FFFFFFF, such as 0xFF336699, does not fit
						// an int and throws NumberFormatException, while -1 decodes and is masked
						// down to 0xFFFFFF.
						region.activeColor = Integer.decode(activeColor) & ~ALPHA_COLOR_MASK;
					}
				final String inactiveColor = regionElement.getAttribute("inactiveColor");
				if (!inactiveColor.isEmpty())
					if (inactiveColor.equals(NO_COLOR_NAME)) region.noInactiveColor = true;
					else {
						region.noInactiveColor = false;
						region.inactiveColor = Integer.decode(inactiveColor) & ~ALPHA_COLOR_MASK;
					}
				final String indicatedColor = regionElement.getAttribute("indicatedColor");
				if (!indicatedColor.isEmpty())
					if (indicatedColor.equals(NO_COLOR_NAME)) region.noIndicatedColor = true;
					else {
						region.noIndicatedColor = false;
						region.indicatedColor = Integer.decode(indicatedColor) & ~ALPHA_COLOR_MASK;
					}
				final String faultyColor = regionElement.getAttribute("faultyColor");
				if (!faultyColor.isEmpty())
					if (faultyColor.equals(NO_COLOR_NAME)) region.noFaultyColor = true;
					else {
						region.noFaultyColor = false;
						region.faultyColor = Integer.decode(faultyColor) & ~ALPHA_COLOR_MASK;
					}
				final String fillColor = regionElement.getAttribute("fillColor");
				if (!fillColor.isEmpty())
					if (fillColor.equals(NO_COLOR_NAME)) region.noFillColor = true;
					else {
						region.noFillColor = false;
						region.fillColor = Integer.decode(fillColor) & ~ALPHA_COLOR_MASK;
					}
			} else throw new ConfigurationException(
				"failed to compile a region from '" +
					node.getNodeName() +
					"' node"
			);
		}

		/**
		 * Regions are read from elements named map.
		 */
		public static String getTagName() { return "map"; }

		@Override public String toString() {
			return "[Region"
				+ " x:" + x
				+ ",y:" + y
				+ ",width:" + width
				+ ",height:" + height
				+ ",size:" + size
				+ ",flip:" + flip
				+ ",halign:" + halign
				+ ",valign:" + valign
				+ ",shape:" + shape
				+ ",noActiveColor: " + noActiveColor
				+ ",activeColor: " + (activeColor < 0 ? "-" : Integer.toHexString(activeColor))
				+ ",noInactiveColor: " + noInactiveColor
				+ ",inactiveColor:" + (inactiveColor < 0 ? "-" : Integer.toHexString(inactiveColor))
				+ ",noIndicatedColor: " + noIndicatedColor
				+ ",indicatedColor:" + (indicatedColor < 0 ? "-" : Integer.toHexString(indicatedColor))
				+ ",noFaultyColor: " + noFaultyColor
				+ ",faultyColor:" + (faultyColor < 0 ? "-" : Integer.toHexString(faultyColor))
				+ ",noFillColor: " + noFillColor
				+ ",fillColor:" + (fillColor < 0 ? "-" : Integer.toHexString(fillColor))
				+ "]"
			;
		}
	}
}
