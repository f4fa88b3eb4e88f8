/*
 * Builds an editable table panel: a scrolled JTable over the given model, a separator, and a row
 * of Add, Delete, Move Up and Move Down buttons. Each button first commits any open cell edit,
 * then changes the list returned by getData and fires the matching event on the model. The row
 * indices they fire only line up if the model reports its rows from that same list. Each component
 * is created lazily on its first getter call, so the constructor's calls build the whole panel
 * tree once.
 */
package ex.swing;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

public class EditTable<RowType> extends JPanel {
	private static final long serialVersionUID = -1L;

	/**
	 * Only the height is used: each button keeps its own preferred width but is forced to 20
	 * pixels tall.
	 */
	private static final Dimension buttonSize = new Dimension(0, 20);

	private JScrollPane scrollPane;
	private JTable table;
	private JPanel dataPanel;

	private List<RowType> data;
	private AbstractButton deleteButton = null;
	private AbstractButton addButton = null;
	private AbstractButton upButton = null;
	private AbstractButton downButton = null;
	private JPanel controlsPanel;

	private AbstractTableModel tm;

	/**
	 * Rows are added in multiples of this count. It must stay positive for the rounding loop in
	 * the Add handler.
	 */
	private int quantum = 1;

	public EditTable(AbstractTableModel tm) {
		super();
		this.tm = tm;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(getDataPanel());
		add(new JSeparator());
		add(getControlsPanel());

	}

	public JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.getViewport().add(getTable());
			scrollPane.setPreferredSize(new Dimension(75, 150));
		}
		return scrollPane;
	}

	public List<RowType> getData() {
		if (data == null) {
			data = new ArrayList<RowType>();
		}
		return data;
	}

	public JTable getTable() {
		if (table == null) {
			table = new JTable(tm);
			table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		}
		return table;
	}

	private JPanel getDataPanel() {
		if (dataPanel == null) {
			dataPanel = new JPanel(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.BOTH;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.gridheight = 1;
			constraints.gridwidth = 1;
			constraints.insets = new Insets(4, 4, 4, 4);
			dataPanel.add(getScrollPane(), constraints);
		}
		return dataPanel;
	}

	public void updateSelection() {
		// Only acts when the selected index lies past the end of the list. It then moves the
		// selection to the last row, or clears it when the list is empty.
		if (getTable().getSelectedRow() > getData().size()) {
			if (getData().size() > 0) {
				getTable().changeSelection(getData().size() - 1, 0, false, false);
			} else {
				getTable().clearSelection();
			}
		}
	}

	public AbstractButton getDeleteButton() {
		if (deleteButton == null) {
			deleteButton = new JButton("Delete");
			deleteButton.setPreferredSize(new Dimension(deleteButton.getPreferredSize().width, buttonSize.height));
			deleteButton.setName("BlackButton");
			deleteButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// Finishing the edit first writes the pending value into its current row
					// before the row indices shift.
					if (getTable().isEditing()) {
						getTable().getCellEditor().stopCellEditing();
					}
					int[] selectedRows = getTable().getSelectedRows();
					if (selectedRows.length > 0) {
						// The selection is always one contiguous interval, so removing the first
						// selected index once per selected row drops the whole block as later rows
						// slide down. For example, rows 2..4 are removed by removing index 2 three
						// times.
						for (int row : selectedRows) {
							getData().remove(selectedRows[0]);
						}
						tm.fireTableRowsDeleted(selectedRows[0], selectedRows[selectedRows.length - 1]);
					}
					getTable().updateUI();
					updateSelection();
					// An empty list has no row to select, so any leftover selection is dropped.
					if (getData().size() < 1) {
						getTable().clearSelection();
					}
				}
			});
		}
		return deleteButton;
	}

	public void setQuantum(int quantum) {
		this.quantum = quantum;
	}

	public AbstractButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton("Add");
			addButton.setPreferredSize(new Dimension(addButton.getPreferredSize().width, buttonSize.height));
			addButton.setName("BlackButton");
			addButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					if (getTable().isEditing()) {
						getTable().getCellEditor().stopCellEditing();
					}
					int[] selectedRows = getTable().getSelectedRows();
					if (selectedRows.length > 0) {
						int count = selectedRows.length;
						// Rounds the selection size up to a multiple of quantum. For example, 3
						// selected rows with quantum 2 gives count 4.
						while (count % quantum != 0) {
							count++;
						}
						for (int i = 0; i < count; i++) {
							// Inserting each null at the same index right after the last selected
							// row stacks the new rows there.
							getData().add(selectedRows[selectedRows.length - 1] + 1, null);
						}
						tm.fireTableRowsInserted(selectedRows[selectedRows.length - 1] + 1, selectedRows[selectedRows.length - 1] + count);
					} else {
						// With nothing selected, exactly quantum empty rows are appended at the
						// end. Each is announced as it is added, using the row count that already
						// includes it.
						for (int i = 0; i < quantum; i++) {
							getData().add(getTable().getRowCount(), null);
							tm.fireTableRowsInserted(getTable().getRowCount() - 1, getTable().getRowCount() - 1);
						}
					}
					getTable().updateUI();
					updateSelection();
				}
			});
		}
		return addButton;
	}

	public AbstractButton getUpButton() {
		if (upButton == null) {
			upButton = new JButton("Move Up");
			upButton.setPreferredSize(new Dimension(upButton.getPreferredSize().width, buttonSize.height));
			upButton.setName("BlackButton");
			upButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					if (getTable().isEditing()) {
						getTable().getCellEditor().stopCellEditing();
					}
					int[] selectedRows = getTable().getSelectedRows();
					// Requires a selection that does not start at row 0, because it needs a row
					// above the block.
					if (selectedRows.length > 0 && selectedRows[0] > 0) {
						int firstRow = selectedRows[0];
						int lastRow = selectedRows[selectedRows.length - 1];
						RowType movedRow = getData().get(firstRow - 1);
						getData().remove(firstRow - 1);
						// The row above is moved to just after the block. For example, with rows
						// 3..5 selected, row 2 is removed, the block shifts to 2..4, and the moved
						// row is inserted at index 5.
						getData().add(lastRow, movedRow);
						getTable().updateUI();
						// The selection follows the block up by one row, so repeated clicks keep
						// moving the same rows.
						getTable().getSelectionModel().setSelectionInterval(firstRow - 1, lastRow - 1);
						tm.fireTableRowsUpdated(selectedRows[0] - 1, selectedRows[selectedRows.length - 1]);
					}
				}
			});
		}
		return upButton;
	}

	public AbstractButton getDownButton() {
		if (downButton == null) {
			downButton = new JButton("Move Down");
			downButton.setPreferredSize(new Dimension(downButton.getPreferredSize().width, buttonSize.height));
			downButton.setName("BlackButton");
			downButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					if (getTable().isEditing()) {
						getTable().getCellEditor().stopCellEditing();
					}
					int[] selectedRows = getTable().getSelectedRows();
					// Requires that the block's last row is not the final row of the list.
					if (selectedRows.length > 0 && selectedRows[selectedRows.length - 1] < getData().size() - 1) {
						int firstRow = selectedRows[0];
						int lastRow = selectedRows[selectedRows.length - 1];
						RowType movedRow = getData().get(lastRow + 1);
						getData().remove(lastRow + 1);
						// The row below is moved to the block's first index. For example, with
						// rows 3..5 selected, row 6 goes to index 3 and the block becomes 4..6.
						getData().add(firstRow, movedRow);
						getTable().updateUI();
						getTable().getSelectionModel().setSelectionInterval(firstRow + 1, lastRow + 1);
						tm.fireTableRowsUpdated(selectedRows[0], selectedRows[selectedRows.length - 1] + 1);
					}
				}
			});
		}
		return downButton;
	}

	private JPanel getControlsPanel() {
		if (controlsPanel == null) {
			controlsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			controlsPanel.setName("GradientOnlyPanel");
			controlsPanel.add(getAddButton());
			controlsPanel.add(getDeleteButton());
			controlsPanel.add(getUpButton());
			controlsPanel.add(getDownButton());
		}
		return controlsPanel;
	}
}
