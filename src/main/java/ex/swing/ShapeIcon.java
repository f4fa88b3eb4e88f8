package ex.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.RectangularShape;

import javax.swing.Icon;

/**
 * Creates an Icon of a painted RectangularShape or line, using the parameters
 * given to the different constructors.
 * <p>
 * The shape is drawn from [leadWidth, leadHeight] to 
 * [width+leadWidth, height+leadHeight], so that stroked (thicker) shapes 
 * are not cut off. The icon size includes this lead on both sides.
 */
public class ShapeIcon implements Icon {
	private Shape shape = null;
	private double width;
	private double height;
	private double leadWidth = 0;
	private double leadHeight = 0;
    private boolean flip = false;
	private Color color = null;
	private Color fillColor = null;
	// a wider stroke makes the icon larger
	private Stroke stroke = null;

	/**
	 * A shape outlined with a stroke.
	 * Filled in with the given fill color.
	 * 
	 * @param shape
	 *            shape to paint
	 * @param width
	 *            suggested width (may need more)
	 * @param height
	 *            suggested height (may need more)
	 * @param strokeWidth
	 *            width of line used (in pixels)
	 * @param color
	 *            color of stroke (and fill, if no fill color is given)
	 * @param fillColor
	 *            color of fill, or <code>null</code> for no stroke
	 */
	public ShapeIcon(RectangularShape shape, double width, double height, double strokeWidth, Color color, Color fillColor) {
		this.shape = shape;
		this.width = width;
		this.height = height;
		this.color = color;
		this.fillColor = fillColor;

		// Create stroke and set dimensions of shape 
		// find Width and Height of stroke
		if (fillColor != null) {
			stroke = new BasicStroke((float)strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
			shape.setFrame(0, 0, width, height);
			Shape strokeOutline = stroke.createStrokedShape(shape);
			Rectangle strokeBounds = strokeOutline.getBounds();
			// determine if lead is required (for painting pre-specified strokes)
			if (height <= 0) {
				leadWidth = 0;
			} else {
				// The lead is half of how far the stroke spills past the shape. A 10 px wide frame
				// with a 4 px stroke has bounds about 14 px wide, so the lead is 2 on each side.
				leadWidth = (strokeBounds.getWidth() - width) / 2;
			}
			if (width <= 0) {
				leadHeight = 0;
			} else {
				leadHeight = (strokeBounds.getHeight() - height) / 2;
			}
		}
	}
	
	/**
	 * No stroke, just a shape.
	 * Filled in with the given color.
	 * 
	 * @param shape
	 *            shape to paint
	 * @param width
	 *            suggested width (may need more)
	 * @param height
	 *            suggested height (may need more)
	 * @param color
	 *            color of fill
	 */
	public ShapeIcon(RectangularShape shape, double width, double height, Color color) {
		this.shape = shape;
		this.width = width;
		this.height = height;
		this.color = color;
	}
	
	/**
	 * No stroke, no color; nothing is painted.
	 * 
	 * @param shape
	 *            shape to paint
	 * @param width
	 *            suggested width (may need more)
	 * @param height
	 *            suggested height (may need more)
	 */
	public ShapeIcon(RectangularShape shape, double width, double height) {
		this.shape = shape;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * A line
	 * 
	 * @param shape
	 *            shape to paint
	 * @param width
	 *            suggested width (may need more)
	 * @param height
	 *            suggested height (may need more)
	 * @param strokeWidth
	 *            width of stroke (in pixels)
	 * @param isAscending
	 *            direction of line: true from bottom-left to top-right, false
	 *            from top-left to bottom-right
	 * @param color
	 *            color of the line
	 */
	public ShapeIcon(Line2D shape, double width, double height, double strokeWidth, boolean isAscending, Color color) {
		this.shape = shape;
		this.width = width;
		this.height = height;
		flip = isAscending;
		this.color = color;

		// Create stroke and set dimensions of shape 
		stroke = new BasicStroke((float)strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
		// The line is measured at the origin. paintIcon moves it afterwards by the lead and the
		// icon position.
		shape.setLine(0, 0, width, height);
		Shape strokeOutline = stroke.createStrokedShape(shape);
		Rectangle strokeBounds = strokeOutline.getBounds();
		// determine if lead is required (for painting pre-specified strokes)
		if (height <= 0) {
			leadWidth = 0;
		} else {
			leadWidth = (strokeBounds.getWidth() - width) / 2;
		}
		if (width <= 0) {
			leadHeight = 0;
		} else {
			leadHeight = (strokeBounds.getHeight() - height) / 2;
		}
	}

	@Override
	public int getIconWidth() {
		// The lead is added on both sides and the result is truncated to an int.
		return (int) (width + 2 * leadWidth);
	}

	@Override
	public int getIconHeight() {
		return (int) (height + 2 * leadHeight);
	}
	
	public double getLeadWidth() {
		return leadWidth;
	}
	
	public double getLeadHeight() {
		return leadHeight;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int xInt, int yInt) {
		Graphics2D g2d = (Graphics2D)g;
		double x = xInt + leadWidth;
		double y = yInt + leadHeight;
		double x1;
		double y1;
		if (color == null) {
			return;
		}
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (stroke != null) {
			g2d.setStroke(stroke);
		}

		if (shape instanceof Line2D) {
			x1 = x + width;
			y1 = y + height;
			if (flip) {
				((Line2D)shape).setLine(x, y1, x1, y);
			} else {
				((Line2D)shape).setLine(x, y, x1, y1);
			}
			g2d.setPaint(color);
			g2d.draw(shape);
		} else if (shape instanceof RectangularShape) {
			((RectangularShape)shape).setFrame(x, y, width, height);
			if (fillColor != null) {
				g2d.setPaint(fillColor);
				// Fill is painted first and the outline drawn on top, so the stroke is not covered
				// by the fill.
				g2d.fill(shape);
				g2d.setPaint(color);
				g2d.draw(shape);
			} else {
				g2d.setPaint(color);
				g2d.fill(shape);
			}
		}
	}

}
