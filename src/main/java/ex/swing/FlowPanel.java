/*
 * Reports a preferred size for a panel laid out with FlowLayout so that its contents wrap to the
 * width of its parent instead of forcing one long row. Inside a scroll pane, the width left by the
 * row header and vertical scroll bar is used. The method simulates the row packing to find the
 * height. The panel must already have a parent when it is asked for its size.
 */
package ex.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FlowPanel extends JPanel {
	public static final long serialVersionUID = -1L;
	
	public Dimension getPreferredSize() {
		Component parent = getParent();
		int width = parent.getWidth();
		if (parent instanceof JScrollPane) {
			JScrollPane pane = (JScrollPane)parent;
			JComponent rowHeader = pane.getRowHeader();
			// leave room for the row header
			if (rowHeader != null) {
				int headerWidth = rowHeader.getPreferredSize().width;
				if (headerWidth > 0 && width > headerWidth) {
					// The extra 2 pixels are deducted along with the header width, and likewise
					// for the scroll bar below.
					width -= headerWidth + 2;
				}
			}
			JComponent vertScrollBar = pane.getVerticalScrollBar();
			if (vertScrollBar != null) {
				int vertScrollWidth = vertScrollBar.getPreferredSize().width;
				if (vertScrollWidth > 0 && width > vertScrollWidth) {
					width -= vertScrollWidth + 2;
				}
			}
		}
		int height = 0;
		LayoutManager layout = getLayout();
		// Any other layout, or a width of zero or less, falls back to the normal preferred size.
		if (layout instanceof FlowLayout && width > 0) {
			FlowLayout flow = (FlowLayout) layout;
			int hgap = flow.getHgap();
			int vgap = flow.getVgap();
			boolean redo = true;
			while (redo) {
				redo = false;
				int currentWidth = hgap;
				int currentHeight = 0;
				int accumulatedHeight = vgap;
				for (Component component : getComponents()) {
					// FlowBreak children are resized here as a side effect, so each layout pass
					// changes their preferred widths.
					if (component instanceof FlowBreak) {
						// stretch the break over the rest of the row so that
						// the next component is put on a new line
						int sumOfWidthsSoFar = currentWidth + hgap;
						if (sumOfWidthsSoFar < width) {
							component.setPreferredSize(new Dimension(width - sumOfWidthsSoFar, 0));
						} else {
							component.setPreferredSize(new Dimension(0, 0));
						}
						// end current row
						accumulatedHeight += currentHeight + vgap;
						currentWidth = 0;
						currentHeight = 0;
					} else {
						Dimension current = component.getPreferredSize();
						// A child wider than the row plus both gaps cannot fit anywhere. The width
						// grows to fit it and the whole pass restarts with that width.
						if (current.width + 2 * hgap > width) {
							// component is too big, so widen and re-pack
							width = current.width + 2 * hgap;
							redo = true;
							break;
						} else {
							currentWidth += current.width + hgap;
							// For example, with width 100, hgap 5 and 40-pixel children, the sum
							// runs 5, 50, 95, then 140. The third child therefore starts a new
							// row, whose running width restarts at 45.
							if (currentWidth > width) {
								// end current row
								accumulatedHeight += currentHeight + vgap;
								currentWidth = current.width + hgap;
								currentHeight = 0;
							}
							currentHeight = Math.max(currentHeight, current.height);
						}
					}
				}
				// The last row's height is added without a trailing vgap, while every finished row
				// carries one.
				height = accumulatedHeight + currentHeight;
			}
			return new Dimension(width, height);
		}
		return super.getPreferredSize();
	}
}
