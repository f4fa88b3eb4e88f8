package ex.swing;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * A table with which tooltips can be applied to column headers.
 *
 */
public class ColumnTooltipTable extends JTable {
	private static final long serialVersionUID = -1;
	private String[] tips = null;

	public void setToolTips(String[] tips) {
		this.tips = tips;
	}

	public String getToolTipText(MouseEvent ev) {
		int ci;
		// columnAtPoint gives -1 outside any column, and that passes through the conversion. Tips
		// are indexed by model column, so moving columns does not shift them.
		ci = convertColumnIndexToModel(columnAtPoint(ev.getPoint()));
		if (tips != null && ci >= 0)
			if (ci < tips.length)
				return tips[ci];
		return null;
	}

	protected JTableHeader createDefaultTableHeader() {
		return new JTableHeader(columnModel) {
			private static final long serialVersionUID = -1;
			public String getToolTipText(MouseEvent ev) {
				TableColumnModel tcm = getColumnModel();	
				// col holds a view column index; it is mapped to the model index
				// so header tips match the cell tips.
				int col = tcm.getColumnIndexAtX(ev.getPoint().x);
				// no column under the mouse, e.g. right of the last column
				if (col < 0)
					return null;
				int ci = tcm.getColumn(col).getModelIndex();
				if (tips != null)
					if (ci < tips.length)
						return tips[ci];
				return null;
			}
		};
	}

}
