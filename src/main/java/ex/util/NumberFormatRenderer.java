/*
 * Table cell renderer that reformats cell values with a given NumberFormat and right-aligns them,
 * on top of the default label rendering.
 */
package ex.util;

import java.awt.Component;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class NumberFormatRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = -1;
	NumberFormat f = null;

	public NumberFormatRenderer(NumberFormat format) {
		f = format;
	}

	@Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Null cells keep the default rendering and alignment.
		if (value == null) {
			return c;
		}
		if (c instanceof JLabel) {
			if (value instanceof Number) {
				((JLabel) c).setText(f.format(value));
			} else { // It's probably a string
				// Text is parsed with the same format and printed back; text that the format
				// cannot parse keeps the default label text.
				try {
					((JLabel) c).setText(f.format(f.parse(value.toString())));
				} catch (ParseException e) { /* Leave label as is */
				}
			}
			((JLabel) c).setHorizontalAlignment(JLabel.RIGHT);
		}
		return c;
	}

}
