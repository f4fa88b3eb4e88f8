/*
 * A Swing panel for one pio, painted on a resizable frame built from corner, edge and center
 * images, with grids of per-bit output, mask and input toggle buttons whose icons are ellipses
 * drawn over a button image. The full constructor runs initPio, then initImages, then initialize.
 * initImages must come before initialize, because it fetches buttonImage and sets the margins and
 * minimum size that initialize and getPreferredSize read. paint draws the cached frame, then the
 * child components, then a full-size overlay icon that carries the background colour at
 * DISABLED_ALPHA when the panel is disabled.
 */
package ex.switchx.control;

import ex.Client;
import ex.Sfp;
import ex.swing.ShapeIcon;
import ex.switchx.SwitchCore;
import ex.switchx.configuration.Display;
import ex.switchx.configuration.Pio;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.Border;

public class ImagePio extends DefaultPio {
  public static final long serialVersionUID = -1L;

  /**
   * Fraction of the corner height used as the top and bottom empty border; a 30 px tall corner
   * gives round(0.2 * 30) = 6 px.
   */
  protected static double VERTICAL_MARGIN_CUT = 0.2;

  // image
  private Image cornerImage = null;
  /**
   * Stretched along all four sides; its width is its span along any side, since the left and right
   * copies are rotated.
   */
  private Image edgeImage = null;
  private Image centerImage = null;
  /**
   * Cached frame, rebuilt by getBackgroundImage whenever the panel size differs from its own.
   */
  private Image backgroundImage = null;
  /**
   * Base image of every bit button icon; iconOverImage sizes each icon to this image.
   */
  private Image buttonImage = null;
  /**
   * Cached overlay, cleared by setEnabled and rebuilt on a size change.
   */
  private Icon disabledIcon = null;

  // properties
  private Dimension minimum = null;
  /**
   * Stays -1 until initImages sets it to the corner width, so the borders in initialize depend on
   * initImages running first.
   */
  int hMargin = -1;
  int vMargin = -1;

  /**
   * toString yields the lowercase keys looked up in display.images and display.regions.
   */
  private enum ImageTypes {
    CORNER,
    EDGE,
    CENTER,
    BUTTON;
    @Override
    public String toString() {
      if (this.equals(CORNER)) {
        return "corner";
      }

      if (this.equals(EDGE)) {
        return "edge";
      }

      if (this.equals(CENTER)) {
        return "center";
      }

      if (this.equals(BUTTON)) {
        return "button";
      }

      return "unknown";
    }
  }

  /**
   * Loads no images and sets no margins or minimum size.
   */
  public ImagePio() {
    super();
  }

  public ImagePio(Sfp sfpCalls, ControlPanel panel, Pio pio, Constants.Scale scale, Display display)
          throws IOException {
    this.sfpCalls = sfpCalls;

    controlPanel = panel;

    // initImages must run before initialize, which reads hMargin, vMargin and buttonImage.
    initPio(pio);
    initImages(display, scale.doubleValue());
    initialize(pio, display, scale.doubleValue());
  }

  /**
   * Builds the same layout as initialize, with these differences. The column search starts at 3 *
   * BUTTON_GROUPING. In the region case the expand button is disabled, the output buttons come
   * before the no-control output panel, and no input panel is added.
   */
  protected void initializeNoControl(Pio pio, Display display, double scale) {
    setBorder(BorderFactory.createEmptyBorder(vMargin, hMargin, vMargin, hMargin));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setOpaque(false);

    add(Box.createVerticalGlue());

    // A region keyed by pio.map selects a text layout with fonts scaled to region.size; without
    // one, labels and bit-button grids are stacked.
    Display.Region region = display.regions.get(pio.map);

    if (region != null) {
      getExpandButton().setFocusPainted(false);
      getExpandButton().setBorderPainted(false);
      getExpandButton().setContentAreaFilled(false);
      getExpandButton().setName("TransparentButton");
      getExpandButton().setText(pio.name);

      getExpandButton().setFont(setFontStyle(getExpandButton().getFont(), Font.BOLD));
      getExpandButton().setFont(scaleFont(getExpandButton().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
      getExpandButton().setEnabled(false);

      add(getExpandButton());

      add(getOutputButtonPanel());

      getOutputField().getComponent().setOpaque(false);
      getOutputLabel().setFont(scaleFont(getOutputLabel().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
      getOutputField().getComponent().setFont(scaleFont(getOutputField().getComponent().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
      getOutputSuffix().setFont(scaleFont(getOutputSuffix().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
      add(getNoControlOutputPanel());

      if (pio.type == Pio.Type.hard) {
        getMaskField().setOpaque(false);
        getMaskLabel().setFont(scaleFont(getMaskLabel().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
        getMaskField().setFont(scaleFont(getMaskField().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
        getMaskSuffix().setFont(scaleFont(getMaskSuffix().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
        add(getMaskPanel());
      }

    } else {
      add(getOutputLabel());
      add(getOutputButtonPanel());

      if (pio.type == Pio.Type.hard) {
        add(getMaskLabel());
        add(getMaskButtonPanel());
      }

      add(getInputLabel());
      add(getInputButtonPanel());
    }

    add(Box.createVerticalGlue());

    // The grids get GridBagLayout so that each button can be placed at an explicit cell through
    // gbc.
    getOutputButtonPanel().setLayout(new GridBagLayout());

    if (pio.type == Pio.Type.hard) {
      getMaskButtonPanel().setLayout(new GridBagLayout());
    }

    getInputButtonPanel().setLayout(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();
    Insets normal = new Insets(0, 0, 0, 0);
    Insets grouping = new Insets(0, 5, 0, 0);

    // Halves the column count while it exceeds BUTTON_GROUPING and the bit count, divided by half
    // the columns, still fits in BUTTON_PREFERRED_ROWS. With grouping 4, preferred rows 2 and 8
    // bits: 12 becomes 6 (8/6 = 1), then 3 (8/3 = 2), and the loop stops because 3 is not above 4.
    int columns = (3 * BUTTON_GROUPING);

    int size = pio.bits.size();

    while (columns > BUTTON_GROUPING &&
            (size / (columns / 2)) <= BUTTON_PREFERRED_ROWS) {
      columns /= 2;
    }

    // The button region gives the icon shape size in display units times scale; otherwise the
    // button image's own size is used.
    Display.Region buttonRegion = display.regions.get(ImageTypes.BUTTON.toString());
    double buttonWidth;
    double buttonHeight;

    if (buttonRegion != null) {
      buttonWidth = buttonRegion.width * scale;
      buttonHeight = buttonRegion.height * scale;
    } else {
      buttonWidth = buttonImage.getWidth(null);
      buttonHeight = buttonImage.getHeight(null);
    }
    // button icons
    Ellipse2D.Double ellipseShape = new Ellipse2D.Double();

    Color color = new Color(Constants.ACTIVE_COLOR);
    // The rollover colour is the active colour at BACKGROUND_ALPHA; the selected icon uses the
    // opaque active colour.
    Color rolloverColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), Constants.BACKGROUND_ALPHA);

    // Each icon centres the ellipse on a copy of buttonImage. The three icons are shared by every
    // button and serve as the plain, rollover and selected states.
    ImageIcon icon = new ImageIcon(iconOverImage(buttonImage,
            new ShapeIcon(ellipseShape, buttonWidth, buttonHeight)));
    ImageIcon icon2 = new ImageIcon(iconOverImage(buttonImage,
            new ShapeIcon(ellipseShape, buttonWidth, buttonHeight, rolloverColor)));
    ImageIcon icon3 = new ImageIcon(iconOverImage(buttonImage,
            new ShapeIcon(ellipseShape, buttonWidth, buttonHeight, color)));

    Border inputBorder = BorderFactory.createEmptyBorder();
    // Pads the first row so the last row is full. With 10 bits and 4 columns, position = 4 - 2 =
    // 2, so the first button lands at column 2 of row 0. When the count divides evenly, placement
    // starts at row 1 and row 0 stays empty; GridBagLayout gives an empty row no height.
    int position = columns - (pio.bits.size() % columns);

    // Walks a copy of the bit list from its end, so the last listed bit is placed first, at the
    // top left.
    ListIterator<Integer> iterator
            = new ArrayList<Integer>(pio.bits).listIterator(pio.bits.size());

    while (iterator.hasPrevious()) {
      int bit = iterator.previous();

      // Negative entries get no button and take no cell, since position is not advanced for them.
      if (bit < 0) {
        continue;
      }

      gbc.gridx = position % columns;
      gbc.gridy = position / columns;

      // Adds a 5 px left gap before every BUTTON_GROUPING-th column except the first, which
      // visually splits each row into groups.
      if (gbc.gridx > 0 && gbc.gridx % BUTTON_GROUPING== 0) {
        gbc.insets = grouping;

      } else {
        gbc.insets = normal;
      }
      // Reusing one gbc is allowed because GridBagLayout copies the constraints when a component
      // is added.
      AbstractButton button1 = newOutputButton(bit);

      button1.setContentAreaFilled(false);
      button1.setIcon(icon);
      // The disabled icons equal the normal ones, so disabled buttons still show their selected
      // state without greying out.
      button1.setDisabledIcon(icon);
      button1.setRolloverIcon(icon2);
      button1.setSelectedIcon(icon3);
      button1.setDisabledSelectedIcon(icon3);
      button1.setBorder(inputBorder);
      getOutputButtonPanel().add(button1, gbc);

      if (pio.type == Pio.Type.hard) {
        button1 = newMaskButton(bit);
        button1.setContentAreaFilled(false);
        button1.setIcon(icon);
        button1.setDisabledIcon(icon);
        button1.setRolloverIcon(icon2);
        button1.setSelectedIcon(icon3);
        button1.setDisabledSelectedIcon(icon3);
        button1.setBorder(inputBorder);

        getMaskButtonPanel().add(button1, gbc);
      }

      AbstractButton button2 = newInputButton(bit);

      button2.setContentAreaFilled(false);
      button2.setIcon(icon);
      button2.setDisabledIcon(icon);
      button2.setSelectedIcon(icon3);
      button2.setDisabledSelectedIcon(icon3);
      button2.setRolloverIcon(icon2);
      // Only input buttons get a rollover icon for the selected state, so a selected input button
      // shows the rollover colour under the pointer.
      button2.setRolloverSelectedIcon(icon2);
      button2.setBorder(inputBorder);
      getInputButtonPanel().add(button2, gbc);

      position++;
    }

  }

  /**
   * Builds the main layout. In the region case it adds the enabled expand button, then output,
   * optional mask and input panels, with fonts scaled to region.size. Otherwise it stacks labels
   * over button grids, and in both cases it fills the grids with one button per non-negative bit.
   */
  protected void initialize(Pio pio, Display display, double scale) {
    setBorder(BorderFactory.createEmptyBorder(vMargin, hMargin, vMargin, hMargin));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setOpaque(false);

    add(Box.createVerticalGlue());

    Display.Region region = display.regions.get(pio.map);

    if (region != null) {
      getExpandButton().setFocusPainted(false);
      getExpandButton().setBorderPainted(false);
      getExpandButton().setContentAreaFilled(false);
      getExpandButton().setName("TransparentButton");
      getExpandButton().setText(pio.name);

      getExpandButton().setFont(setFontStyle(getExpandButton().getFont(), Font.BOLD));
      getExpandButton().setFont(scaleFont(getExpandButton().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
      add(getExpandButton());

      getOutputField().getComponent().setOpaque(false);
      getOutputLabel().setFont(scaleFont(getOutputLabel().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
      getOutputField().getComponent().setFont(scaleFont(getOutputField().getComponent().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
      getOutputSuffix().setFont(scaleFont(getOutputSuffix().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
      add(getOutputPanel());

      if (pio.type == Pio.Type.hard) {
        getMaskField().setOpaque(false);
        getMaskLabel().setFont(scaleFont(getMaskLabel().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
        getMaskField().setFont(scaleFont(getMaskField().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
        getMaskSuffix().setFont(scaleFont(getMaskSuffix().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
        add(getMaskPanel());
      }

      getInputField().setOpaque(false);
      getInputLabel().setFont(scaleFont(getInputLabel().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
      getInputField().setFont(scaleFont(getInputField().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
      getInputSuffix().setFont(scaleFont(getInputSuffix().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
      add(getInputPanel());

    } else {
      add(getOutputLabel());
      add(getOutputButtonPanel());

      if (pio.type == Pio.Type.hard) {
        add(getMaskLabel());
        add(getMaskButtonPanel());
      }

      add(getInputLabel());
      add(getInputButtonPanel());
    }

    add(Box.createVerticalGlue());

    getOutputButtonPanel().setLayout(new GridBagLayout());

    if (pio.type == Pio.Type.hard) {
      getMaskButtonPanel().setLayout(new GridBagLayout());
    }

    getInputButtonPanel().setLayout(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();
    Insets normal = new Insets(0, 0, 0, 0);
    Insets grouping = new Insets(0, 5, 0, 0);

    // The column search starts at BUTTON_MAX_COLUMNS and then halves as in initializeNoControl.
    int columns = BUTTON_MAX_COLUMNS;

    int size = pio.bits.size();

    while (columns > BUTTON_GROUPING &&
            (size / (columns / 2)) <= BUTTON_PREFERRED_ROWS) {
      columns /= 2;
    }

    Display.Region buttonRegion = display.regions.get(ImageTypes.BUTTON.toString());
    double buttonWidth;
    double buttonHeight;

    if (buttonRegion != null) {
      buttonWidth = buttonRegion.width * scale;
      buttonHeight = buttonRegion.height * scale;
    } else {
      buttonWidth = buttonImage.getWidth(null);
      buttonHeight = buttonImage.getHeight(null);
    }
    // button icons
    Ellipse2D.Double ellipseShape = new Ellipse2D.Double();

    Color color = new Color(Constants.ACTIVE_COLOR);
    Color rolloverColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), Constants.BACKGROUND_ALPHA);

    ImageIcon icon = new ImageIcon(iconOverImage(buttonImage,
            new ShapeIcon(ellipseShape, buttonWidth, buttonHeight)));
    ImageIcon icon2 = new ImageIcon(iconOverImage(buttonImage,
            new ShapeIcon(ellipseShape, buttonWidth, buttonHeight, rolloverColor)));
    ImageIcon icon3 = new ImageIcon(iconOverImage(buttonImage,
            new ShapeIcon(ellipseShape, buttonWidth, buttonHeight, color)));

    Border inputBorder = BorderFactory.createEmptyBorder();
    // Pads the first row so the last row ends flush with the right side, as explained for
    // initializeNoControl.
    int position = columns - (pio.bits.size() % columns);

    ListIterator<Integer> iterator
            = new ArrayList<Integer>(pio.bits).listIterator(pio.bits.size());

    while (iterator.hasPrevious()) {
      int bit = iterator.previous();

      if (bit < 0) {
        continue;
      }

      gbc.gridx = position % columns;
      gbc.gridy = position / columns;

      if (gbc.gridx > 0 && gbc.gridx % BUTTON_GROUPING == 0) {
        gbc.insets = grouping;

      } else {
        gbc.insets = normal;
      }
      AbstractButton button1 = newOutputButton(bit);

      button1.setContentAreaFilled(false);
      button1.setIcon(icon);
      button1.setDisabledIcon(icon);
      button1.setRolloverIcon(icon2);
      button1.setSelectedIcon(icon3);
      button1.setDisabledSelectedIcon(icon3);
      button1.setBorder(inputBorder);
      getOutputButtonPanel().add(button1, gbc);

      if (pio.type == Pio.Type.hard) {
        button1 = newMaskButton(bit);
        button1.setContentAreaFilled(false);
        button1.setIcon(icon);
        button1.setDisabledIcon(icon);
        button1.setRolloverIcon(icon2);
        button1.setSelectedIcon(icon3);
        button1.setDisabledSelectedIcon(icon3);
        button1.setBorder(inputBorder);

        getMaskButtonPanel().add(button1, gbc);
      }

      AbstractButton button2 = newInputButton(bit);

      button2.setContentAreaFilled(false);
      button2.setIcon(icon);
      button2.setDisabledIcon(icon);
      button2.setSelectedIcon(icon3);
      button2.setDisabledSelectedIcon(icon3);
      button2.setRolloverIcon(icon2);
      button2.setRolloverSelectedIcon(icon2);
      button2.setBorder(inputBorder);
      getInputButtonPanel().add(button2, gbc);

      position++;
    }

  }

  /**
   * Fetches each image through SwitchCore.getImage, using the connected client, slot, chassis, the
   * display's image name for that type, the scale and a location tag. It then derives the minimum
   * size and margins from the corner and edge sizes.
   */
  protected void initImages(Display display, double scale)
          throws IOException {
    Client client = sfpCalls.getConnectedClient();
    int slot = sfpCalls.getSlot();
    int chassis = sfpCalls.getChassis();
    String location = "pio-corner";

    cornerImage = SwitchCore.getImage(client, slot,
            display.images.get(ImageTypes.CORNER.toString()), scale, chassis, location);

    location = "pio-edge";

    edgeImage = SwitchCore.getImage(client, slot,
            display.images.get(ImageTypes.EDGE.toString()), scale, chassis, location);

    location = "pio-center";

    centerImage = SwitchCore.getImage(client, slot,
            display.images.get(ImageTypes.CENTER.toString()), scale, chassis, location);

    location = "pio-button";

    buttonImage = SwitchCore.getImage(client, slot,
            display.images.get(ImageTypes.BUTTON.toString()), scale, chassis, location);

    int cWidth = cornerImage.getWidth(null);
    int cHeight = cornerImage.getHeight(null);

    int edgeWidth = edgeImage.getWidth(null);

    // Two corners plus one edge span in each direction. A 20x30 corner with a 10 px edge gives a
    // minimum of 50 x 70, hMargin 20 and vMargin 6.
    minimum = new Dimension(2 * cWidth + edgeWidth,
            2 * cHeight + edgeWidth);

    hMargin = cWidth;
    vMargin = (int) Math.round((VERTICAL_MARGIN_CUT * cHeight));
  }

  /**
   * ORs the style bits, so adding BOLD to an ITALIC font keeps both.
   */
  protected Font setFontStyle(Font font, int style) {
    return font.deriveFont(font.getStyle() | style);
  }

  /**
   * Size = round(max(dpi^exponent * nominal, min)), and a nominal of zero or less uses the font's
   * current size instead. With dpi 2, exponent 0.5 and nominal 10 this gives round(14.14) = 14;
   * with nominal 0 and a 12 pt font it gives round(16.97) = 17.
   */
  protected Font scaleFont(Font font, double nominal, double min,
          double dpi, double exponent) {
    return font.deriveFont((float)
            Math.round(Math.max(Math.pow(dpi, exponent) * (nominal <= 0 ? font.getSize() : nominal), min)));
  }

  /**
   * Returns an ARGB image the size of image with icon centred on top. An icon larger than the
   * image gets negative offsets and is clipped at the edges.
   */
  private Image iconOverImage(Image image, Icon icon) {
    BufferedImage bImage = new BufferedImage(image.getWidth(null),
            image.getHeight(null), BufferedImage.TYPE_INT_ARGB);

    Graphics graphics = bImage.createGraphics();

    graphics.drawImage(image, 0, 0, null);
    icon.paintIcon(null, graphics,
            (image.getWidth(null) - icon.getIconWidth()) / 2,
            (image.getHeight(null) - icon.getIconHeight()) / 2);
    graphics.dispose();

    return bImage;
  }

  /**
   * Rebuilt only when the cache is empty or the panel size changed; the enabled state counts only
   * because setEnabled clears the cache. When enabled the rectangle is built without a colour
   * argument, and when disabled it takes the background colour at DISABLED_ALPHA.
   */
  private Icon getDisabledIcon() {
    int width = getWidth();
    int height = getHeight();

    if (disabledIcon == null ||
            disabledIcon.getIconWidth() != width ||
            disabledIcon.getIconHeight() != height) {
      if (isEnabled()) {
        disabledIcon = new ShapeIcon(new Rectangle2D.Float(),
                width, height);

      } else {
        Color bgColor = getBackground();
        disabledIcon = new ShapeIcon(new Rectangle2D.Float(),
                width, height,
                new Color(bgColor.getRed(),
                        bgColor.getGreen(), bgColor.getBlue(), Constants.DISABLED_ALPHA));
      }
    }

    return disabledIcon;
  }

  /**
   * Builds the frame: four mirrored corners, four stretched edges, and a center scaled to fill the
   * inside.
   */
  private Image getBackgroundImage() {
    int width = getWidth();
    int height = getHeight();

    if (backgroundImage == null ||
            backgroundImage.getWidth(null) != width ||
            backgroundImage.getHeight(null) != height) {
      // The background is cached and rebuilt only when the panel size changes. It uses
      // TYPE_INT_ARGB, so every pixel the corner, edge and center images leave bare stays
      // transparent and shows what lies behind the panel.
      backgroundImage = new BufferedImage(width, height,
              BufferedImage.TYPE_INT_ARGB);

      Graphics2D graphics = ((BufferedImage) backgroundImage).createGraphics();
      AffineTransform tx = new AffineTransform();

      int cWidth = cornerImage.getWidth(null);
      int cHeight = cornerImage.getHeight(null);

      tx.setToTranslation(0, 0);
      graphics.drawImage(cornerImage, tx, null); // top-left

      // Translating to the far side and then scaling by -1 mirrors the corner so its outer edge
      // meets the panel's outer edge.
      tx.setToTranslation(width, 0);
      tx.scale(-1, 1);
      graphics.drawImage(cornerImage, tx, null); // top-right

      tx.setToTranslation(0, height);
      tx.scale(1, -1);
      graphics.drawImage(cornerImage, tx, null); // bottom-left

      tx.setToTranslation(width, height);
      tx.scale(-1, -1);
      graphics.drawImage(cornerImage, tx, null); // bottom-right

      // Both edge scales divide by the edge width, because the side copies are rotated and their
      // width runs vertically. A 200x100 panel with a 20x30 corner and 10 px edge gives scaleX =
      // 160 / 10 = 16 and scaleY = 40 / 10 = 4.
      double scaleX = (double) (width - 2 * cWidth) / edgeImage.getWidth(null);
      double scaleY = (double) (height - 2 * cHeight) / edgeImage.getWidth(null);

      tx.setToTranslation(cWidth, 0);
      tx.scale(scaleX, 1);
      graphics.drawImage(edgeImage, tx, null); // top

      // Flipping vertically puts the edge's first row on the bottom border, matching the top copy
      // whose first row is at y = 0.
      tx.setToTranslation(cWidth, height);
      tx.scale(scaleX, -1);
      graphics.drawImage(edgeImage, tx, null); // bottom

      // The transform applies the rotation first, so an edge point (x, y) lands at (y, cHeight +
      // scaleY * x), with the edge's first row at x = 0.
      tx.setToTranslation(0, cHeight);
      tx.scale(-1, scaleY);
      tx.rotate(Math.PI / 2);
      graphics.drawImage(edgeImage, tx, null); // left

      // Here (x, y) lands at (width - y, cHeight + scaleY * x), putting the edge's first row on
      // the right border.
      tx.setToTranslation(width, cHeight);
      tx.scale(1, scaleY);
      tx.rotate(Math.PI / 2);
      graphics.drawImage(edgeImage, tx, null); // right

      // The center fills the area left between the corners; a 10x10 center in the panel above is
      // scaled by 16 and 4.
      scaleX = (double) (width - 2 * cWidth) / centerImage.getWidth(null);
      scaleY = (double) (height - 2 * cHeight) / centerImage.getHeight(null);

      tx.setToTranslation(cWidth, cHeight);
      tx.scale(scaleX, scaleY);
      graphics.drawImage(centerImage, tx, null); // center

      graphics.dispose();
    }

    return backgroundImage;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Clearing the cache makes the next paint rebuild the overlay for the new state even when the
    // size is unchanged.
    disabledIcon = null;
    repaint();
  }

  /**
   * Keeps the preferred size at least as large as the minimum from initImages, so the corners and
   * edges always fit.
   */
  @Override
  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();

    size.height = Math.max(size.height, minimum.height);
    size.width = Math.max(size.width, minimum.width);

    return size;
  }

  /**
   * Puts the baseline at the bottom edge for layouts that align components by baseline.
   */
  @Override
  public int getBaseline(int width, int height) {
    return height;
  }

  /**
   * The frame is drawn first so children paint over it. The overlay comes last so that, when
   * disabled, it covers the children too.
   */
  @Override
  public void paint(Graphics g) {
    g.drawImage(getBackgroundImage(), 0, 0, null);
    super.paint(g);
    getDisabledIcon().paintIcon(this, g, 0, 0);
  }
}
