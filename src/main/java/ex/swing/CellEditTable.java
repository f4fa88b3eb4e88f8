/*
 * Gives a table per-cell editors. getCellEditor first asks an optional CellEditorModel, a
 * row-then-column lookup, and falls back to the ordinary JTable editor when no model is set or the
 * model holds nothing for that cell.
 */
package ex.swing;

import java.util.Hashtable;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * This table uses the CellEditorModel for looking up CellEditors.
 * Add cell editors to the model and call setRowEditorModel to apply.
 *
 */
public class CellEditTable extends ColumnTooltipTable {
	private static final long serialVersionUID = -1;
	protected CellEditorModel rm;

	public CellEditTable(TableModel dm) {
		super();
		setModel(dm);
		rm = null;
	}
	public CellEditTable() {
		super();
		rm = null;
	}

	public void setRowEditorModel(CellEditorModel rm) {
		this.rm = rm;
	}

	public CellEditorModel getCellEditorModel() {
		return rm;
	}

	public TableCellEditor getCellEditor(int row, int col) {
		TableCellEditor tmpEditor = null;
		if (rm != null)
			tmpEditor = rm.getEditor(row, col);
		if (tmpEditor != null)
			return tmpEditor;
		return super.getCellEditor(row, col);
	}

	public static class CellEditorModel {
		/**
		 * Outer table keys rows and inner tables key columns. A row's inner table is created by
		 * the first addEditor call for that row and is kept after its last editor is removed.
		 */
		private Hashtable<Integer, Hashtable< Integer, TableCellEditor >> data;
		public CellEditorModel() {
			data = new Hashtable<Integer, Hashtable< Integer, TableCellEditor >>();
		}
		public void addEditor(int row, int col, TableCellEditor editor) {
			if (!data.containsKey(row)) {
				Hashtable<Integer, TableCellEditor> aRow = new Hashtable<Integer, TableCellEditor>();
				data.put(row, aRow);
			}
			data.get(row).put(col, editor);
		}
		/**
		 * Removes the editor of one cell only; a row that was never added is ignored.
		 */
		public void removeEditorForRow(int row, int col) {
			if (data.containsKey(row)) {
				data.get(row).remove(col);
			}
		}
		public TableCellEditor getEditor(int row, int col) {
			if (data.containsKey(row)) {
				return data.get(row).get(col);
			} 
			return null;
		}
	}
}
