/*
 * Builds a Swing panel that shows a relay display image and lays clickable shape buttons over its
 * regions, one button for each throw whose map names a region. Both constructors store the call
 * handle and control panel, run initRelays, then call initialize. initialize fetches the scaled
 * image, sizes the panel to it and places every child by hand. The order of add calls sets the
 * stacking order: the disabled overlay goes first, then the throw buttons, the relay name labels
 * with their info buttons, and the background image last. setEnabled later swaps the overlay's
 * icon to dim or undim the panel.
 */
package ex.switchx.control;

import ex.Client;
import ex.Sfp;
import ex.swing.Button;
import ex.swing.ButtonGroup;
import ex.swing.ShapeIcon;
import ex.switchx.SwitchCore;
import ex.switchx.configuration.Display;
import ex.switchx.configuration.Relay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ImageRelay extends DefaultRelay implements Controllable {
	public static final long serialVersionUID = -1;
	
	/**
	 * Colour of the one-pixel matte border drawn around each relay name label.
	 */
	public static Color FOREGROUND_COLOR = Color.GRAY;
	/**
	 * White at Constants.BACKGROUND_ALPHA, used as the resting icon of the info button behind each
	 * name label.
	 */
	public static Color BACKGROUND_COLOR = new Color(255, 255, 255, Constants.BACKGROUND_ALPHA);

	/**
	 * Scaled display image set in initialize; it must be set before getBackgroundLabel first runs,
	 * since that label wraps it.
	 */
	private Image image = null;
	/**
	 * Full-image overlay created lazily; setEnabled replaces its icon.
	 */
	private JLabel disabledLabel = null;
	/**
	 * Label holding the image, created lazily and added last so it lies beneath every other child.
	 */
	private JLabel backgroundLabel = null;

	/**
	 * sfpCalls must be assigned before initialize, which reads the client, slot and chassis from
	 * it.
	 */
	public ImageRelay(Sfp sfpCalls, ControlPanel controlPanel, Collection<Relay> relays, Constants.Scale scale, Display display) throws IOException {
		this.sfpCalls = sfpCalls;
		this.controlPanel = controlPanel;
		
		initRelays(relays);
		initialize(relays, display, scale.doubleValue());
	}

	/**
	 * Wraps the single relay in a one-element list and then runs the same steps as the collection
	 * constructor.
	 */
	public ImageRelay(Sfp sfpCalls, ControlPanel controlPanel, Relay relay, Constants.Scale scale, Display display) throws IOException {
		this.sfpCalls = sfpCalls;
		this.controlPanel = controlPanel;
		
		Collection<Relay> relays = new ArrayList<Relay>();
		    relays.add(relay);

		initRelays(relays); 
		initialize(relays, display, scale.doubleValue());
	}
	
	/**
	 * Positions use panel-relative pixels: region coordinates are multiplied by scale, and the
	 * image's own icon size is the frame used for alignment.
	 */
	private void initialize(Collection<Relay> relays, Display display, double scale) throws IOException {
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		int chassis = sfpCalls.getChassis();

		// only the first image of the display is used; with none, getImage throws for the null name
		Iterator<String> it = display.images.values().iterator();
		image = SwitchCore.getImage(client, slot, it.hasNext() ? it.next() : null, scale, chassis, display.id);
		// With no layout manager, every child below gets its place only from its own setBounds
		// call.
		setLayout(null);
		// This must come after the image is read above, because the background label is built lazily from
		// image on first access. Later calls return that same label.
		setPreferredSize(new Dimension(getBackgroundLabel().getIcon().getIconWidth(), getBackgroundLabel().getIcon().getIconHeight()));

		// Reference size for the centre and end alignment of both buttons and labels.
		Dimension size = getPreferredSize();

		// The overlay spans the whole image and is added first, so later children added at index 0
		// sit above it.
		getDisabledLabel().setBounds(0, 0, getDisabledLabel().getIcon().getIconWidth(), getDisabledLabel().getIcon().getIconHeight());
		add(getDisabledLabel());
		
		// Cache of icons keyed by their look, so throws with equal size, shape and colours share
		// one ShapeIcon whatever their position; the three shape objects are likewise shared by
		// every icon.
		Map<String, ShapeIcon> icons = new HashMap<String, ShapeIcon>();
		Rectangle2D.Float rectangle = new Rectangle2D.Float();
		Ellipse2D.Double ellipse = new Ellipse2D.Double();
		Line2D.Float line = new Line2D.Float();
		for (Relay relay : relays) {
			ButtonGroup group = null;
			// A group is made only for relays with several bits or a valid reset index; otherwise
			// registerButton receives a null group.
			if (relay.bits.size() > 1 || (relay.reset != null && relay.reset.index >= 0)) {
				group = new ButtonGroup(!relay.throwsAreMutuallyExclusive);
			}
			Collection<Relay.Connection> connections = new ArrayList<Relay.Connection>(relay.connections);
			if (relay.reset != null && relay.reset.index >= 0) {
				// This appends a synthetic "Reset" connection to a copy of the relay's connection
				// list, so the reset throw is laid out by the loop below like any other throw. The
				// Relay object passed in is left as it is, since each zoom builds from it again.
				connections.add(new Relay.Connection("Reset", "Reset", Collections.singleton(new Relay.Throw(relay.reset.index, -1, true, relay.reset.map, "", "", null, false, false, false))));
			}
			for (Relay.Connection connection : connections) {
				for (Relay.Throw t : connection.thros) {
					Display.Region region = display.regions.get(t.map);
					// Throws whose map names no region, or whose index is negative, get no button
					// at all.
					if (region != null && t.index >= 0) {
						// A negative colour means unset and falls back to the Constants default
						// unless the matching no-flag is set; for example, activeColor -1 with
						// noActiveColor false becomes Constants.ACTIVE_COLOR.
						int activeColor = region.activeColor;
						if (!region.noActiveColor && activeColor < 0) {
							activeColor = Constants.ACTIVE_COLOR;
						}
						int indicatedColor = region.indicatedColor;
						if (!region.noIndicatedColor && indicatedColor < 0) {
							indicatedColor = Constants.INDICATED_COLOR;
						}
						int faultyColor = region.faultyColor;
						if (!region.noFaultyColor && faultyColor < 0) {
							faultyColor = Constants.FAULTY_COLOR;
						}
						boolean noActiveBorderColor = region.noInactiveColor || region.inactiveColor < 0;
						// ORing with 0x78000000 sets the alpha byte to 0x78 (120 of 255) for a
						// translucent rollover border, taken from the inactive colour when the
						// region has no active colour.
						int activeBorderColor = 0x78000000 | (region.noActiveColor ? region.inactiveColor : activeColor);
						boolean defaultActiveBorderColor = !region.noActiveColor && !noActiveBorderColor;
						boolean noRolloverFillColor = region.noActiveColor || region.noFillColor;
						int rolloverFillColor = 0x78000000 | region.fillColor;
						
						// Geometry part shared by the five keys below; each key then appends only
						// the colour inputs its own icon is built from.
						String		iconPartKey = 
							new StringBuilder()
							.append(region.width).append(",")
							.append(region.height).append(",")
							.append(region.size).append(",")
							.append(region.flip).append(",")
							.append(region.shape).append(",")
							.toString();
						String rolloverIconKey = 
							new StringBuilder(iconPartKey)
							.append(defaultActiveBorderColor).append(",")
							.append(activeBorderColor).append(",")
							.append(noRolloverFillColor).append(",")
							.append(rolloverFillColor)
							.toString();
						String inactiveIconKey = 
							new StringBuilder(iconPartKey)
							.append(noActiveBorderColor).append(",")
							.append(region.inactiveColor)
							.toString();
						String activeIconKey = 
							new StringBuilder(iconPartKey)
							.append(region.noActiveColor).append(",")
							.append(activeColor).append(",")
							.append(region.noFillColor).append(",")
							.append(region.fillColor)
							.toString();
						String indicatedIconKey = 
							new StringBuilder(iconPartKey)
							.append(region.noIndicatedColor).append(",")
							.append(indicatedColor).append(",")
							.append(region.noFillColor).append(",")
							.append(region.fillColor)
							.toString();
						String faultyIconKey = 
							new StringBuilder(iconPartKey)
							.append(region.noFaultyColor).append(",")
							.append(faultyColor).append(",")
							.append(region.noFillColor).append(",")
							.append(region.fillColor)
							.toString();
						
						int controlWidth = (int) Math.round(region.width * scale);
						int controlHeight = (int) Math.round(region.height * scale);
						// Region x and y are centres, turned into a top-left corner: x 100, width
						// 40 and scale 1.5 give (100 - 20) * 1.5 = 120.
						int x = (int) Math.round((region.x - region.width / 2.0) * scale);
						int y = (int) Math.round((region.y - region.height / 2.0) * scale);
						// Centre alignment offsets from the panel middle; end alignment measures
						// from the right or bottom edge, so panel width 400, control width 60 and
						// x 20 give 400 - 60 - 20 = 320.
						if (region.halign == Display.Region.Justify.center) {
							x += size.width / 2;
						} else if (region.halign == Display.Region.Justify.end) {
							x = size.width - controlWidth - x;
						}
						if (region.valign == Display.Region.Justify.center) {
							y += size.height / 2;
						} else if (region.valign == Display.Region.Justify.end) {
							y = size.height - controlHeight - y;
						}
						// Region size grows by scale raised to SCALE_EXPONENT rather than
						// linearly, and is rounded before it reaches ShapeIcon.
						double adjustedSize = Math.round(Math.pow(scale, Constants.SCALE_EXPONENT) * region.size);
						
						// Rectangle and ellipse inactive icons are outline-only with no size
						// argument; line icons always take the size and flip.
						ShapeIcon inactiveIcon = icons.get(inactiveIconKey);
						if (inactiveIcon == null) {
							Color borderColor = noActiveBorderColor ? null : new Color(region.inactiveColor);
							if (region.shape == Display.Region.Shape.rectangle) {
								inactiveIcon = new ShapeIcon(rectangle, controlWidth, controlHeight, borderColor);
							} else if (region.shape == Display.Region.Shape.ellipse) {
								inactiveIcon = new ShapeIcon(ellipse, controlWidth, controlHeight, borderColor);
							} else if (region.shape == Display.Region.Shape.line) {
								inactiveIcon = new ShapeIcon(line, controlWidth, controlHeight, adjustedSize, region.flip, borderColor);
							}
							icons.put(inactiveIconKey, inactiveIcon);
						}
						
						// Active, indicated and faulty icons follow one pattern: the state's
						// border colour plus the region fill, each null when flagged off or
						// negative.
						ShapeIcon activeIcon = icons.get(activeIconKey);
						if (activeIcon == null) {
							Color borderColor = region.noActiveColor ? null : new Color(activeColor);
							Color fillColor = (region.noFillColor || region.fillColor < 0) ? null : new Color(region.fillColor);
							if (region.shape == Display.Region.Shape.rectangle) {
								activeIcon = new ShapeIcon(rectangle, controlWidth, controlHeight, adjustedSize, borderColor, fillColor);
							} else if (region.shape == Display.Region.Shape.ellipse) {
								activeIcon = new ShapeIcon(ellipse, controlWidth, controlHeight, adjustedSize, borderColor, fillColor);
							} else if (region.shape == Display.Region.Shape.line) {
								activeIcon = new ShapeIcon(line, controlWidth, controlHeight, adjustedSize, region.flip, borderColor);
							}
							icons.put(activeIconKey, activeIcon);
						}
						
						ShapeIcon indicatedIcon = icons.get(indicatedIconKey);
						if (indicatedIcon == null) {
							Color borderColor = region.noIndicatedColor ? null : new Color(indicatedColor);
							Color fillColor = (region.noFillColor || region.fillColor < 0) ? null : new Color(region.fillColor);
							if (region.shape == Display.Region.Shape.rectangle) {
								indicatedIcon = new ShapeIcon(rectangle, controlWidth, controlHeight, adjustedSize, borderColor, fillColor);
							} else if (region.shape == Display.Region.Shape.ellipse) {
								indicatedIcon = new ShapeIcon(ellipse, controlWidth, controlHeight, adjustedSize, borderColor, fillColor);
							} else if (region.shape == Display.Region.Shape.line) {
								indicatedIcon = new ShapeIcon(line, controlWidth, controlHeight, adjustedSize, region.flip, borderColor);
							}
							icons.put(indicatedIconKey, indicatedIcon);
						}
						
						ShapeIcon faultyIcon = icons.get(faultyIconKey);
						if (faultyIcon == null) {
							Color borderColor = region.noFaultyColor ? null : new Color(faultyColor);
							Color fillColor = (region.noFillColor || region.fillColor < 0) ? null : new Color(region.fillColor);
							if (region.shape == Display.Region.Shape.rectangle) {
								faultyIcon = new ShapeIcon(rectangle, controlWidth, controlHeight, adjustedSize, borderColor, fillColor);
							} else if (region.shape == Display.Region.Shape.ellipse) {
								faultyIcon = new ShapeIcon(ellipse, controlWidth, controlHeight, adjustedSize, borderColor, fillColor);
							} else if (region.shape == Display.Region.Shape.line) {
								faultyIcon = new ShapeIcon(line, controlWidth, controlHeight, adjustedSize, region.flip, borderColor);
							}
							icons.put(faultyIconKey, faultyIcon);
						}
						
						ShapeIcon rolloverIcon = icons.get(rolloverIconKey);
						if (rolloverIcon == null) {
							// When defaultActiveBorderColor is true the rollover border is null;
							// otherwise it uses the translucent colour with its alpha kept.
							Color borderColor = defaultActiveBorderColor ? null : new Color(activeBorderColor, true);
							Color fillColor = (noRolloverFillColor || rolloverFillColor< 0) ? null : new Color(rolloverFillColor, true);
							if (region.shape == Display.Region.Shape.rectangle) {
								rolloverIcon = new ShapeIcon(rectangle, controlWidth, controlHeight, adjustedSize, borderColor, fillColor);
							} else if (region.shape == Display.Region.Shape.ellipse) {
								rolloverIcon = new ShapeIcon(ellipse, controlWidth, controlHeight, adjustedSize, borderColor, fillColor);
							} else if (region.shape == Display.Region.Shape.line) {
								rolloverIcon = new ShapeIcon(line, controlWidth, controlHeight, adjustedSize, region.flip, borderColor);
							}
							icons.put(rolloverIconKey, rolloverIcon);
						}
						
						Button button = new Button();
						button.setToolTipText(tooltipTextFor(relay, connection, t));
						// Only the button for the reset throw is exclusive, because its index
						// equals relay.reset.index.
						button.setExclusive(relay.reset != null && t.index == relay.reset.index);
						button.setInverted(!t.activeHigh);
						button.setIndicatedInverted(t.readBackInverted);
						button.setIndicatedEnabled(t.readBackAvailable);
						button.setContentAreaFilled(false);
						button.setBorder(BorderFactory.createEmptyBorder());
						button.setInactiveIcon(inactiveIcon);
						button.setActiveIcon(activeIcon);
						button.setRolloverIcon(rolloverIcon);
						button.setIndicatedIcon(indicatedIcon);
						button.setFaultyIcon(faultyIcon);
						// The button takes the active icon's size, shifted by that icon's lead
						// width and height, so all five states are placed from the active icon's
						// extent.
						button.setBounds((int) (x - activeIcon.getLeadWidth()), (int) (y - activeIcon.getLeadHeight()), activeIcon.getIconWidth(), activeIcon.getIconHeight());
						registerButton(t.index, button, group);
						// Index 0 puts a button above everything added so far, including the
						// overlay; -1 appends it beneath the earlier children, so occluding
						// buttons lie under the disabled overlay.
						add(button, (region.occlude) ? -1 : 0);
					}
				}
			}
			
			// The relay name label and its info button appear only when relay.map names a region.
			Display.Region region = display.regions.get(relay.map);
			if (region != null) {
				JLabel label = new JLabel(relay.name);
				// region.size serves as the base font size; scaleFont falls back to the label's
				// own size when it is zero or less.
				label.setFont(scaleFont(setFontStyle(label.getFont(), Font.BOLD), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
				int margin = Math.max((int)(scale * MARGIN_SIZE), Constants.MIN_MARGIN_SIZE);
				label.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(1, 1, 1, 1, FOREGROUND_COLOR),
					BorderFactory.createEmptyBorder(margin, margin, margin, margin)));
				// Labels wider than the image are clipped to the image width.
				Dimension prefSize = label.getPreferredSize();
				if (prefSize.width > size.width) {
					prefSize.width = size.width;
					label.setPreferredSize(prefSize);
				}
				int width = prefSize.width;
				int height = prefSize.height;
				// Unlike throw regions, label x and y are used as a top-left corner; centre
				// alignment then centres the whole label.
				int x = (int) Math.round(region.x * scale);
				int y = (int) Math.round(region.y * scale);
				if (region.halign == Display.Region.Justify.center) {
					x += (size.width - width) / 2;
				} else if (region.halign == Display.Region.Justify.end) {
					x = size.width - width - x;
				}
				if (region.valign == Display.Region.Justify.center) {
					y += (size.height - height) / 2;
				} else if (region.valign == Display.Region.Justify.end) {
					y = size.height - height - y;
				}
				label.setBounds(x, y, width, height);
				add(label);
				
				AbstractButton info = newInfoButton(relay.definition);
				if (relay.name != null) {
					info.setName(relay.name);
				}
				if (relay.definition != null) {
					info.setToolTipText(relay.definition);
				}
				info.setFocusPainted(false);
				info.setContentAreaFilled(false);
				Color color = new Color(Constants.ACTIVE_COLOR);
				// Active colour's RGB at the background alpha, used as the hover tint.
				Color rolloverColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), Constants.BACKGROUND_ALPHA);
				info.setIcon(new ShapeIcon(rectangle, width, height, BACKGROUND_COLOR));
				info.setPressedIcon(new ShapeIcon(rectangle, width, height, color));
				info.setRolloverIcon(new ShapeIcon(rectangle, width, height, rolloverColor));
				info.setBounds(x, y, width, height);
				
				// The info button is added after the label and covers the same bounds, so it lies
				// beneath the text and paints the tinted backdrop for rest, hover and press.
				add(info);
			}
		}
		// Added last, the image sits under every button, label and overlay.
		getBackgroundLabel().setBounds(0, 0, getBackgroundLabel().getIcon().getIconWidth(), getBackgroundLabel().getIcon().getIconHeight());
		add(getBackgroundLabel());
	}

	private 
	Font setFontStyle(Font font, int style) {
		// ORing keeps existing style bits, so a font that is already italic becomes bold italic.
		return font.deriveFont(font.getStyle()|style);
	}

	private 
	Font scaleFont(Font font, double size, double minimum, double base, double scale) {
		if (size <= 0.0) {
			size = font.getSize();
		}
		return font.deriveFont((float) Math.round(Math.max(Math.pow(base, scale) * size, minimum)));
	}

	private JLabel getDisabledLabel() {
		// The overlay's size is taken from the background label, so the image must already be
		// loaded.
		if (disabledLabel == null) {
			disabledLabel = new JLabel(new ShapeIcon(new Rectangle2D.Float(), getBackgroundLabel().getIcon().getIconWidth(), getBackgroundLabel().getIcon().getIconHeight()));
		}
		return disabledLabel;
	}
	
	private JLabel getBackgroundLabel() {
		if (backgroundLabel == null) {
			backgroundLabel = new JLabel(new ImageIcon(image));
		}
		return backgroundLabel;
	}

	/**
	 * Enabling restores the colourless rectangle used at creation. Disabling fills the overlay
	 * with the panel background at DISABLED_ALPHA, dimming the children beneath it.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			getDisabledLabel().setIcon(new ShapeIcon(new Rectangle2D.Float(), getBackgroundLabel().getIcon().getIconWidth(), getBackgroundLabel().getIcon().getIconHeight()));
		} else {
			Color color = getBackground();
			getDisabledLabel().setIcon(new ShapeIcon(new Rectangle2D.Float(), getBackgroundLabel().getIcon().getIconWidth(), getBackgroundLabel().getIcon().getIconHeight(), new Color(color.getRed(), color.getGreen(), color.getBlue(), Constants.DISABLED_ALPHA)));
		}
	}
	
	/**
	 * Reporting the full height puts the baseline on the bottom edge, so layouts that align on
	 * baselines line up the panel's bottom.
	 */
	@Override
	public int getBaseline(int width, int height) {
		return height;
	}
}
