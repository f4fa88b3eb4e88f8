/*
 * Shows relay self-test results for one switch module in a table, next to a threshold field, Clear
 * Table and Save Data buttons and a statistics text pane. The constructor reads the client, slot
 * and chassis from the Sfp helper, then builds every child component through lazy getters that
 * create each one once and cache it in a field. addReadings turns raw per-relay arrays into rows
 * and writes them into a vector that starts with 40 empty placeholder rows;
 * tableDataTopElementIndex marks how many rows are filled, and doSave and the clear action both
 * depend on it. A threshold edit is sent to the device when the field loses focus, through a
 * SwingWorker.
 */
package ex.switchx.control;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;
import ex.util.EXP2Restful;
import ex.util.MyFileFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleContext;

public class ReadingPanel extends JPanel {
	public static final long serialVersionUID = -1L;

	/**
	 * Only the height (20) is used; the buttons keep their own preferred width.
	 */
	protected static final Dimension buttonSize = new Dimension(0, 20);
	private static Dimension TEXTFIELD_PREFERRED_SIZE = new Dimension(60, 20);
	
	//API calls to connected IP address, slot, and chassis.
	protected Client client = null;
	protected int slot = 0;
	protected int chassis = 0;
	/**
	 * Stays empty when the device read in the constructor fails, and becomes part of the file name
	 * prefix.
	 */
	protected String serialNumber = "";
	
	private FocusListener thresholdLimitFocusListener = null;

	/* helper class for UI communications and file naming */
	protected Sfp readingPanelSfpCalls = null;
	/**
	 * Built once in the constructor; used as the suggested file name prefix and in the export
	 * header line.
	 */
	protected String name;
	
	protected JButton clearTable = null;
	public JTextField thresholdLimit = null;
	/**
	 * Device threshold divided by CONVERSION_FACTOR; assigned only when the threshold field is
	 * created.
	 */
	private double thresholdValue = 0.0d;
	/**
	 * Device values are divided by this for display and multiplied by it when written back, e.g.
	 * 2500 is shown as 2.5.
	 */
	private static double CONVERSION_FACTOR = 1e3;
	protected JPanel readingInfoPanel = null;
	
	protected JTable table = null;
	private String[] columnNames;
	
	/**
	 * Backing store of the table model; each element is an Object[] with one slot per column.
	 */
	protected Vector<Object[]> tableData = null;
	/* Initial number of empty table rows */
	protected static final int TABLEDATA_INITIAL_SIZE = 40;
	/**
	 * Index of the next row to fill, which is also the number of filled rows; rows at and after it
	 * are empty placeholders.
	 */
	protected int tableDataTopElementIndex = 0;
	
	protected JScrollPane scrollPane= null;
	
	/* Clear Table and Save Data actions */
	protected Action clearTableAction = null;
	protected JButton saveToFile = null;
	protected JFileChooser saveFileChooser = null;
	protected Action fileSaveAction = null;

	/* Text area and styles */
	protected JTextPane textArea = null;
	protected Style heading2Style = null;
	StyleContext sc = new StyleContext();
	/**
	 * Document of the statistics pane; SetTextArea appends to it directly.
	 */
	DefaultStyledDocument doc = new DefaultStyledDocument(sc);
	
	protected AbstractTableModel model = null;
	
	int counter = 0;

	/**
	 * The device fields must be set before getReadingInfoPanel runs, because building the
	 * threshold field reads the threshold from the device with them. An IOException is swallowed,
	 * so the serial number can stay empty and name becomes "switch_selftest_sn_".
	 */
	public ReadingPanel(Sfp readingPanelSfpCalls)
	{
		this.readingPanelSfpCalls = readingPanelSfpCalls;
		
		try {
			this.client = this.readingPanelSfpCalls.getConnectedClient();
			this.slot = readingPanelSfpCalls.getSlot();
			this.chassis = readingPanelSfpCalls.getChassis();
			this.serialNumber = EXP2Restful.switchGetSerialNumber(client, slot, chassis);
		} catch (IOException e) {
		} 
		
		// The column order is fixed: the renderer picks tooltips by index, addReadings fills slots
		// 0 to 4 by index, and the border coloring expects the status in the last column.
		this.columnNames = new String[] {
				"Relay Identifier",
				"Odometer Count",
				"Current Path Res. (Ohms)",
				"Threshold Path Res. (%)",
				"Relay Status"
		};
		
		/* used to build default file data */
		name =  "switch_selftest_sn" + serialNumber + "_";
		
		setLayout(new GridBagLayout());
		setName("BluePanel");
			
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(10,10,10,10);
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		
		add(getScrollPane(), constraints);
		
		constraints.gridx++;
		// The table takes all spare width; the info panel at gridx 1 keeps its preferred width.
		constraints.weightx = 0.0;
		constraints.insets = new Insets(0,0,0,0);
		
		add(getReadingInfoPanel(), constraints);
	} //end constructor
	
	/**
	 * Toggles only the three controls and does not call the superclass, so the panel's own enabled
	 * state is untouched.
	 */
	public void setEnabled(boolean enabled) {
		getClearTableButton().setEnabled(enabled);
		getSaveToFileButton().setEnabled(enabled);
		getThresholdLimitTextField().setEnabled(enabled);
	}
	
	protected Vector<Object[]> getData()
	{
		if( tableData == null )
			tableData = new Vector<Object[]>();
		return tableData;
	}
	
	/**
	 * The model reads the vector directly, so the row count includes the empty placeholder rows.
	 */
	protected AbstractTableModel getModel()
	{
		if( model == null) {
			model = new AbstractTableModel() {
				public static final long serialVersionUID = -1L;

		        @Override
		        public String getColumnName(int column) {
		            return columnNames[column].toString();
		        }
				@Override
				public int getRowCount() {
					return getData().size();
				}

				@Override
				public int getColumnCount() {
					return columnNames.length;
				}

				@Override
				public Object getValueAt(int rowIndex, int columnIndex) {
		            // Placeholder rows return null from their freshly allocated arrays.
		            return getData().elementAt(rowIndex)[columnIndex];
				}

				@Override
				public boolean isCellEditable(int rowIndex, int columnIndex)
				{
					return false;
				}

				@Override
				public void setValueAt(final Object value, final int rowIndex, final int columnIndex)
			    {
					// An out-of-range write is ignored, but the change event is still fired.
					if( rowIndex < getRowCount() && columnIndex < getColumnCount()) {
						getData().elementAt(rowIndex)[columnIndex] = value;
					}
					fireTableDataChanged();
			    }				
			};
		}
		return model;
	}
	
	/**
	 * Creates the table and fills the 40 placeholder rows before the column-sizing loop, so that
	 * loop measures them along with the headers.
	 */
	protected JTable getTable() 
	{
		if( table == null )
		{
			table = new JTable(getModel())
			{	
				private static final long serialVersionUID = -1L;
				//Implement table cell tool tips
				public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int columnIndex) 
				{
					Component c = super.prepareRenderer(renderer, rowIndex, columnIndex);
					
					if(c instanceof JComponent) 
					{
						JComponent jc = (JComponent)c;
						int lastColumn = getColumnCount()-1;
																		//tool tips defined
						if (columnIndex == 0) {
							jc.setToolTipText("Displays relay name.");
						} 
						else if (columnIndex == 1) {
							jc.setToolTipText("Displays relay odometer count.");
						} 
						else if (columnIndex == 2) {
							jc.setToolTipText("Displays path resistance of each relay.");
						} 
						else if (columnIndex == 3) {
							jc.setToolTipText("Displays percentage change in path resistance from user input threshold limit.");
						} 
						else if (columnIndex == 4) { 
							jc.setToolTipText("Displays both functional and contact resistance test result.");
						}
																		// color in rows
						if ((columnIndex >= lastColumn) && (getValueAt(rowIndex,lastColumn) != null))
						{
							String stringPF = getValueAt(rowIndex, lastColumn).toString();
							if ((stringPF != null) && (!stringPF.isEmpty())) 
							{
								String passFailString = stringPF;
								// border color of the status cell depends on the status text
								if ((passFailString.equalsIgnoreCase("PASS")) && (columnIndex == lastColumn)) {
									jc.setBorder(new LineBorder(Color.GREEN));										
								} 
								else if ((passFailString.equalsIgnoreCase("NOT DET")) && (columnIndex == lastColumn)) {
									jc.setBorder(new LineBorder(Color.GRAY));										
								} 
								else if ((passFailString.equalsIgnoreCase("HIGH")) && (columnIndex == lastColumn)) {
									jc.setBorder(new LineBorder(Color.RED));
								} 
								else if ((passFailString.equalsIgnoreCase("OPEN") || passFailString.equalsIgnoreCase("SHORT")) && (columnIndex == lastColumn)) {
									jc.setBorder(new LineBorder(Color.RED));
								} 
								else if ((passFailString.equalsIgnoreCase("UN DEF")) && (columnIndex == lastColumn)) {
									jc.setBorder(new LineBorder(Color.GRAY));
								} 
							}
						}
					}
					return c;
				}

			}; //end table renderer

			for (int i=0; i<table.getColumnCount(); i++) {
				table.getColumnModel().getColumn(i).setWidth(80);
			}

			/* Start with Empty data */
			for( int i=0; i < TABLEDATA_INITIAL_SIZE; i++ )
				getData().add( new Object[ columnNames.length ] );
		
			 // The Table Column header bg color
			table.getTableHeader().setBackground(Color.BLUE);

			// Force the column width to be the max size for both the data and the column header
			final TableColumnModel columnModel = table.getColumnModel();
			// Each column's preferred width is the widest cell or header plus 6 pixels; for
			// example, a header 120 wide over cells 40 wide gives 126.
			for (int column = 0; column < table.getColumnCount(); column++) {
				int width = 0; // Min width
				for (int row = 0; row < table.getRowCount(); row++) {
					TableCellRenderer renderer = table.getCellRenderer(row, column);
					Object comp = table.getValueAt(row, column);
					Component c = renderer.getTableCellRendererComponent(table, comp, false, false, row, column);
					width = Math.max(c.getPreferredSize().width, width);
				}
				TableColumn col = columnModel.getColumn(column);
				TableCellRenderer headerRenderer = col.getHeaderRenderer();
				if (headerRenderer == null) {
					headerRenderer = table.getTableHeader().getDefaultRenderer();
				}

				Object headerValue = col.getHeaderValue();

				Component headerComp = headerRenderer.getTableCellRendererComponent(table, headerValue, false, false, 0, column);
				int hWidth = headerComp.getPreferredSize().width;
				col.setPreferredWidth(Math.max(width, hWidth) + 6);
			}

			//table column justified in center
			DefaultTableCellRenderer centerRenderer = (DefaultTableCellRenderer) table.getDefaultRenderer(String.class);
			centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);		


			/* Calculate optimal size for table */
			table.setPreferredScrollableViewportSize(table.getPreferredSize());
		}
		return table;
	}
	
	protected JScrollPane getScrollPane() {
		
		if( scrollPane == null)
		{
			scrollPane = new JScrollPane(getTable());
			scrollPane.setName("ReadingScroll");
			scrollPane.setPreferredSize( new Dimension( 450, 250));
		}
		return scrollPane;
	}
	
	/**
	 * The first 40 calls overwrite placeholders 0 to 39; on the 41st call the index is 40, so an
	 * empty row is appended and then replaced. This relies on the vector holding at least 40 rows
	 * whenever the index is below 40, which the clear action restores.
	 */
	protected void addTableElement( Object[] data)
	{
		/* Add new row if old one used */
		if(tableDataTopElementIndex >= TABLEDATA_INITIAL_SIZE)
			getData().add( new Object[ columnNames.length ] );
		
		getData().set(tableDataTopElementIndex++, data);
	}
		
	/**
	 * Rows from top to bottom: threshold label and field, Clear Table spanning two columns, Save
	 * Data, the statistics label, and the scrolling text pane. gridy is incremented before the
	 * first add, so the grid starts at row 1.
	 */
	protected JPanel getReadingInfoPanel()
	{
		if( readingInfoPanel == null) {
			readingInfoPanel = new JPanel();
			readingInfoPanel.setLayout( new GridBagLayout() );
			readingInfoPanel.setName("BlackPanel");

			GridBagConstraints constraints = new GridBagConstraints();

			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.gridwidth = 1;

			/*
			 * Bottom area of displayPanel
			 */
			constraints.insets = new Insets(4,4,4,4);
			constraints.gridx = 0;
			constraints.gridy++;
	
			JLabel label = new JLabel("THRESHOLD LIMIT (Ohms): ");
			label.setForeground(Color.white);
			readingInfoPanel.add(label, constraints);
			constraints.gridx++;
			readingInfoPanel.add(getThresholdLimitTextField(), constraints);

			constraints.insets = new Insets(20,4,4,4);
			constraints.gridy++;
			constraints.gridx = 0;
			constraints.gridwidth = 2;
			readingInfoPanel.add(getClearTableButton(), constraints);
			constraints.insets = new Insets(4,4,4,4);

			
			constraints.gridy++;
			readingInfoPanel.add(getSaveToFileButton(), constraints);
			constraints.insets = new Insets(20,4,4,4);
			
			constraints.gridy++;
			JLabel statsLabel = new JLabel("TEST STATISTICS: ");
			statsLabel.setForeground(Color.white);
			readingInfoPanel.add(statsLabel, constraints);
			constraints.insets = new Insets(4,4,4,4);
			
			constraints.gridy++;
			readingInfoPanel.add(new JScrollPane(getTextArea()), constraints);

		}
		return readingInfoPanel;
	}
	
	/**
	 * Built once; a device value of 1500 shows as "1.5". The focus listener commits edits when the
	 * field loses focus.
	 */
	protected JTextField getThresholdLimitTextField()
	{
		if(thresholdLimit == null) {
			thresholdLimit = new JTextField();
			try {
				thresholdValue = EXP2Restful.switchGetSelfTestThreshold(client, slot, chassis)/CONVERSION_FACTOR;
				thresholdLimit.setText(Double.toString(thresholdValue));
			} catch (IOException e) {
				// The field stays empty when the device cannot be read; a limit typed into it is
				// still written.
			}
			thresholdLimit.setPreferredSize( TEXTFIELD_PREFERRED_SIZE );
			thresholdLimit.setMaximumSize( TEXTFIELD_PREFERRED_SIZE );
			thresholdLimit.setToolTipText("User programmable threshold limit in percent of pass/fail limit.");
			thresholdLimit.addFocusListener(getThresholdLimitFocusListener());
		}
		
		return thresholdLimit;

	}
	
	/**
	 * setAction makes the button follow the action's enabled state, and the action starts
	 * disabled.
	 */
	protected JButton getClearTableButton()
	{
		if(clearTable == null){
			clearTable = new JButton("Clear Table");
			clearTable.setAction(getClearTableAction());
			clearTable.setPreferredSize( new Dimension(clearTable.getPreferredSize().width, buttonSize.height));
			clearTable.setToolTipText("Clears all data from the display table");
		}
		return clearTable;
	}
	
	protected JButton getSaveToFileButton()
	{
		if(saveToFile == null){
			saveToFile = new JButton("Save Data");
			saveToFile.setAction( getFileSaveAction() );
			saveToFile.setPreferredSize( new Dimension(saveToFile.getPreferredSize().width, buttonSize.height ));
			saveToFile.setToolTipText("Saves all data displayed in the table to a file");
		}
		return saveToFile;
	}
	
	protected JTextPane getTextArea()
	{
		// Creating the text area attaches it to the shared doc; SetTextArea and setParagraphStyle
		// use the field directly, so this must run first, which the constructor ensures.
		if( textArea == null) {
			textArea = new JTextPane( doc );
			textArea.setPreferredSize(new Dimension(textArea.getPreferredSize().width, 300));
			textArea.setEditable( false );
			textArea.setToolTipText("Displays the test results. Press Ctrl + C to copy the selected text");
			textArea.setText( null );
						
		}
		return textArea;
	}
	public void setParagraphStyle() {
    	textArea.setFont(new Font("Monospaced", Font.BOLD, 12));
	}

	/**
	 * Resets to the same state the table starts in: 40 empty rows and an index of 0. It also
	 * empties the statistics pane, then selects the first row and scrolls to it.
	 */
	protected Action getClearTableAction()
	{
		if(clearTableAction == null) {
			clearTableAction = new AbstractAction("Clear Table")
			{
				public static final long serialVersionUID = -1L;

				@Override
				public void actionPerformed(ActionEvent event)
				{
					getData().clear();
					textArea.setText(null);
					tableDataTopElementIndex = 0;
					
					// Add in initial row count for entries 
					for( int i=0; i < TABLEDATA_INITIAL_SIZE; i++ )
						getData().add( new Object[ columnNames.length ] );
					
					getTable().getSelectionModel().setSelectionInterval(0, 0);
					getTable().scrollRectToVisible(getTable().getCellRect(0, 0, true));
					getScrollPane().repaint();		
				}
			};
			clearTableAction.setEnabled( false );
		}
		return clearTableAction;
	}
	
	//Get save file name from user and open file
	protected Writer startFile() throws IOException
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyyMMdd_HHmmss");
		Calendar cal = Calendar.getInstance();

		//Construct default filename
		String suggestedName = name + dateFormat.format( cal.getTime() ) + "_results.csv";
		File chosenFile = MyFileFilter.getFile( getSaveFileChooser(), suggestedName, "csv");

		if( chosenFile == null )
			return null;

		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(chosenFile), "ISO-8859-1"));
		writer.write( String.format("Exported data from %s %s at %s\n\n",
				name, readingPanelSfpCalls.getConnectedClient().getInetAddress(),
				DateFormat.getInstance().format( Calendar.getInstance().getTime())));

		return writer;
	}
	
	/**
	 * Every path that calls progressStart reaches progressFinish: the cancel path calls it before
	 * returning, and both the normal path and the IOException path reach the call at the end.
	 */
	protected void doSave()
	{
		try {
			readingPanelSfpCalls.progressStart();
			Writer fileWriter = startFile();

			if( fileWriter == null ) {
				//canceled
				readingPanelSfpCalls.progressFinish();
				return;
			}

			try {
				//export headers
				for( int f=0; f < getTable().getColumnCount(); f++ )
					fileWriter.write(getTable().getColumnName(f) + ",");

				fileWriter.write("\n");

				// Only filled rows are exported, so placeholders are left out. Every cell,
				// including the last one, is followed by a comma, so each line ends with a
				// trailing comma.
				for( int i=0; i < getTable().getRowCount() && i < tableDataTopElementIndex; i++ ) {
					for( int c=0; c < getTable().getColumnCount(); c++ ) {
						fileWriter.write(getTable().getValueAt(i, c) + ",");
					}
					fileWriter.write("\n");
				}
			} finally {
				// Closed on an IOException during writing too. progressFinish below still runs on
				// that path.
				fileWriter.close();
			}

		} catch (IOException e) {
			readingPanelSfpCalls.statusWarning("Error while saving file: " + e.getMessage());
		}
		
		readingPanelSfpCalls.progressFinish();
	}
	
	protected Action getFileSaveAction()
	{
		if(fileSaveAction == null) {
			fileSaveAction = new AbstractAction("Save Data" )
			{
				public static final long serialVersionUID = -1L;

				@Override
				public void actionPerformed(ActionEvent arg0) {
					doSave();
				}
			};
			// Starts disabled, like the clear action.
			fileSaveAction.setEnabled(false);
		}
		return fileSaveAction;
	}
	
	/**
	 * Null empties the pane; any other text is appended at the end of the document without
	 * attributes. A BadLocationException is reported as a warning instead of being thrown.
	 */
	public void SetTextArea(String inputData)
    {
    	if(inputData == null){
    		textArea.setText("");
    	}
    	else
    	{
    		try {
				doc.insertString(textArea.getDocument().getLength(), inputData, null);
			} catch (BadLocationException e) {
				readingPanelSfpCalls.statusWarning("Failed to append Self Test data " +
					"in result window : " + e.getMessage());		   
			}
    	}
    }
	
	protected JFileChooser getSaveFileChooser() {
		if( saveFileChooser == null) {
			saveFileChooser = new JFileChooser();
			saveFileChooser.addChoosableFileFilter(new MyFileFilter("csv", "CSV files"));
		}
		return saveFileChooser;
	}
	
	/**
	 * Every array is indexed up to odometerCount.length, so the other per-relay arrays must be at
	 * least that long. The table is refreshed once, after all rows are added. Returns the number
	 * of rows added.
	 */
	public int addReadings( final String relayName[], 
							final int odometerCount[],
							final int currentPositivePathResistance[],
							final int currentNegativePathResistance[],
							final int thresholdPathResistance,		
							final int relayFunctionalTestResult[],
							final int highPathVariations[],
							final int lowPathVariations[],
							final int pathResistanceStatus[])
 { 			
		// Creates the clear action if it does not exist yet; it does not change the action's
		// enabled state.
		getClearTableAction();
		
		int addedCount = 0;
		int numOfRelays = odometerCount.length;
	
		for (int i = 0; i < numOfRelays; i++) {

			double finalRelayPathResistance = 0;
			double highRelayPathResistance = 0;
			double convertCurrentPathResistance = 0;
			double convertThresholdPathResistance = 0;

			// find highest path resistance
			highRelayPathResistance = Math.max(
					currentPositivePathResistance[i],
					currentNegativePathResistance[i]);

			finalRelayPathResistance = Math
					.abs((thresholdPathResistance - highRelayPathResistance));

			convertCurrentPathResistance = (highRelayPathResistance / CONVERSION_FACTOR);

			// Worked example: positive 1200, negative 1500, threshold 2000 gives a highest value
			// of 1500, a difference of 500, a displayed resistance of 1.5 and 25 percent; then 100
			// - 25 = 75, rounded to two decimals gives 75.0. Because the difference is absolute, a
			// highest value of 2500 also gives 75.0.
			convertThresholdPathResistance = ((finalRelayPathResistance / thresholdPathResistance) * 100);

			// Rounding off percentage for better view on Tool
			convertThresholdPathResistance = 100 - convertThresholdPathResistance;
			convertThresholdPathResistance = Math
					.round(convertThresholdPathResistance * 100);
			convertThresholdPathResistance = convertThresholdPathResistance / 100;

			// Transfer final results data to table 
			Object[] textData = new Object[columnNames.length];
			
			//Allocate display data space
			textData[0] = relayName[i];
			textData[1] = odometerCount[i];
			textData[2] = convertCurrentPathResistance;
			textData[3] = convertThresholdPathResistance;
			textData[4] = RelayStatusEnumCheck(relayFunctionalTestResult[i]);
			// A passing functional result shows the contact resistance status when one is set
			if (relayFunctionalTestResult[i] == 1){
				if (pathResistanceStatus[i] == 0) {
					 textData[4] = RelayStatusEnumCheck(relayFunctionalTestResult[i]); 
					}		
			else 
				{
					textData[4] = AgeEnumCheck(pathResistanceStatus[i]);
				}
			}
			addTableElement(textData);
		
			++addedCount;
			
		}

		AbstractTableModel model = getModel();
		model.fireTableDataChanged() ;
		
		// Highlight and scroll to the last row inserted
		int entry = tableDataTopElementIndex - 1;
		getTable().getSelectionModel().setSelectionInterval(entry, entry);
		getTable().scrollRectToVisible(getTable().getCellRect(entry, 0, true));

		return addedCount;
	}

	
	/**
	 * Maps the path resistance status: 1 is PASS, 2 is HIGH, 3 is NOT DET, and 0 or any other
	 * value is UN DEF. The texts match the ones the renderer colors.
	 */
	private String AgeEnumCheck(int AgeEnum) {
		 String Relay_age = null;
		switch(AgeEnum) {
	         case 0:  
	        	 Relay_age = "UN DEF";
	                 break;
	         case 1:  
	        	 Relay_age = "PASS";
	                 break;
	         case 2:    
	        	 Relay_age = "HIGH";            
	                 break;          
	         case 3: 
	        	 Relay_age = "NOT DET";
	                 break;             
	         default:
	        	 Relay_age = "UN DEF";
	                 break;
	         }
		return Relay_age;
		}
	
	/**
	 * Maps the functional result: 1 is PASS, 2 is SHORT, 3 is OPEN, 4 is NOT DET, and 0 or any
	 * other value is UN DEF.
	 */
	private String RelayStatusEnumCheck(int RelaystatusEnum) {
		String Relay_functionStatus = null;	
		switch(RelaystatusEnum) {
	         case 0:  
	        	 Relay_functionStatus = "UN DEF";
	                 break;
	         case 1:  
	        	 Relay_functionStatus = "PASS";
	                 break;
	         case 2:    
	        	 Relay_functionStatus = "SHORT";            
	                 break;          
	         case 3: 
	        	 Relay_functionStatus = "OPEN";
	                 break;
	         case 4:    
	        	 Relay_functionStatus = "NOT DET";            
	                 break;  
	         default:
	        	 Relay_functionStatus = "UN DEF";
	                 break;
	         }
			return Relay_functionStatus;
			}
	
	/**
	 * Only focus loss does anything; it commits whatever text is in the field.
	 */
	private FocusListener getThresholdLimitFocusListener()
	{
		if(thresholdLimitFocusListener == null) {
			thresholdLimitFocusListener = new FocusListener() {
				public void focusGained(FocusEvent arg0) {
				}
	
				public void focusLost(FocusEvent arg0) {
					setThresholdLimit();
				}
				
			};
		}
		return thresholdLimitFocusListener;
	}
	
	/**
	 * Text that does not parse is reported and the field is reloaded from the device, with no
	 * write. A valid value is written in a SwingWorker so the device call stays off the event
	 * thread.
	 */
	private void setThresholdLimit()
	{
		final String thresholdLimitString = getThresholdLimitTextField().getText();
		final int threshold;
		try {
			// Scaled back to the device unit and rounded, e.g. 1.005 becomes 1005 and 1.9999 becomes 2000.
			threshold = (int) Math.round(Double.parseDouble(thresholdLimitString)*CONVERSION_FACTOR); 
		} catch (NumberFormatException e1) {
			readingPanelSfpCalls.statusWarning("Failed to set Threshold Limit: " + e1.getMessage());
			// set back old threshold value
			try {
				getThresholdLimitTextField().setText(Double.toString(EXP2Restful.switchGetSelfTestThreshold(client, slot, chassis)/CONVERSION_FACTOR));
			} catch (IOException e) {
			}
			return;
		}
		
		// The field stays disabled until done() runs, so no second edit can start while the write
		// is pending.
		getThresholdLimitTextField().setEnabled(false);
		readingPanelSfpCalls.progressStart();
		
		SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
			
			@Override
			public Void doInBackground() throws IOException {
				EXP2Restful.switchPutSelfTestThreshold(client, slot, chassis, threshold);
				return null;
			}
			
			@Override
			public void done() {
				getThresholdLimitTextField().setEnabled(true);
				readingPanelSfpCalls.progressFinish();
				// get() rethrows an IOException from doInBackground wrapped in an
				// ExecutionException, which is reported as a warning.
				try {
					get();
				} catch (InterruptedException e) {
					//thread interrupted
				} catch (ExecutionException e) {
					readingPanelSfpCalls.statusWarning("Failed to set Threshold Limit: " +
											PlatformCore.getMessage(e) );
				}
			}
		};
		sw.execute();
	}
	
}
