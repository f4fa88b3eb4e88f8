package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;
import ex.util.MyFileFilter;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Swing panel that pulls samples from an instrument FIFO into a table, in chunks, either on demand
 * or continuously. Subclasses supply retrieveData, addReadings and doClearFifo.
 */
public abstract class AbstractReadingPanel extends JPanel {
	
	public static final long serialVersionUID = -1L;
	protected static final Dimension buttonSize = new Dimension (0, 20);
	
	/**
	 * Held in seconds by its name, but nothing here reads it.
	 */
	protected double FIFO_READ_TIMEOUT = 10.0;
	/**
	 * Upper bound on a single retrieveData call, so a request for 250 samples runs as reads of
	 * 100, 100 and 50.
	 */
	protected int FIFO_READ_COUNT_MAX = 100; //how much to read at a time
	
	protected JPanel readingInfoPanel = null;
	protected JButton getReading = null;
	protected JButton saveToFile = null;
	protected JFileChooser saveFileChooser = null;
	protected Action fileSaveAction = null;
	protected JButton clearFIFO = null;
	protected JButton clearTable = null;
	protected JTextField count = null;
	protected JTextField remaining = null;
	protected JTable table = null;
	protected String[] columnNames;
	/**
	 * Rows are pre-filled with empty arrays so the table shows a blank grid, and only rows below
	 * tableDataTopElementIndex hold real readings.
	 */
	protected Vector <Object[]> tableData = null;
	protected final static int TABLEDATA_INITIAL_SIZE = 25;
	/**
	 * Index of the next row to fill, which is also the number of real readings shown. doSave
	 * writes only rows below it.
	 */
	protected int tableDataTopElementIndex = 0;
	/**
	 * True while a chained read is in flight, so update() does not start a second read in
	 * continuous mode.
	 */
	protected boolean reading = false;
	protected JScrollPane scrollPane = null;
	protected JCheckBox getAllCheckBox = null;
	protected JCheckBox getContinuousCheckBox = null;
	protected Action readingAction = null;
	protected Action clearFifoAction = null;
	protected Action clearTableAction = null;
	/**
	 * True when no read is running or a stop was requested. readFifoData() starts a read only when
	 * it is true, and the "Stop" button sets it to end the chain after the current chunk.
	 */
	protected boolean stopFifoRead = true;
	protected Sfp sfpCalls = null;
	protected String name;
	
	protected AbstractTableModel model = null;
	
	public AbstractReadingPanel (Sfp sfpCalls, String[] columnNames, String name) {
		super ();
		
		
		this.sfpCalls = sfpCalls;
		this.columnNames = columnNames;
		this.name = name;
		
		setLayout (new GridBagLayout ());
		setName ("BluePanel");
		
		GridBagConstraints c = new GridBagConstraints ();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets (10, 10, 10, 10);
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 1;
		c.weightx = 1;
		
		add (getScrollPane (), c);
		
		c.gridx++;
		c.weightx = 0;
		c.insets = new Insets (0, 0, 0, 0);
		add (getReadingInfoPanel (), c);
	}

	
	//update the remaining count
	public void update (final int remaining) {
		
		//update the text filed with the remaining counts in the instrument
		getRemainingTextField ().setText (Integer.toString (remaining));
		
		// Continuous mode is driven from here: each remaining-count update starts a read if one is
		// not already running and the instrument has data.
		if (!reading && getGetContinuousCheckBox ().isSelected () && remaining > 0)
			readFifoData ();
		
	}
	
	@Override
	public void setEnabled (boolean enabled) {
		setAllEnabled (enabled);
	}
		
	public void setAllEnabled (boolean enabled) {
		// The Get button and the Get All box stay disabled while continuous mode is on, since
		// reads then start from update().
		getGetAllCheckBox ().setEnabled (enabled && !getGetContinuousCheckBox ().isSelected ());
		getGetContinuousCheckBox ().setEnabled (enabled);
		getClearFIFOButton ().setEnabled (enabled);
		getClearTableButton ().setEnabled (enabled);
		getGetReadingButton ().setEnabled (enabled && !getGetContinuousCheckBox ().isSelected ());
		getSaveToFileButton ().setEnabled (enabled);
		getCountTextField ().setEnabled (enabled && !getGetAllCheckBox ().isSelected ());
		getRemainingTextField ().setEnabled (enabled);
	}
	
	//creates the panel that holds the reading parameters
	protected JPanel getReadingInfoPanel () {
		JLabel label = null;
			
		if (readingInfoPanel == null) {
			readingInfoPanel = new JPanel ();
			readingInfoPanel.setLayout (new GridBagLayout ());
			readingInfoPanel.setName ("BlackPanel");
		
			GridBagConstraints c = new GridBagConstraints ();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			c.insets = new Insets (4, 4, 4, 4);
			
			readingInfoPanel.add (getGetContinuousCheckBox (), c);
			
			c.gridwidth = 1;
			c.gridy++;
			readingInfoPanel.add (getGetReadingButton (), c);
			c.gridx++;
			readingInfoPanel.add (getGetAllCheckBox (), c);
			
			c.gridx = 0;
			c.gridy++;
			label = new JLabel ("GET COUNT");
			label.setName ("BlackPanel");
			readingInfoPanel.add (label, c);
			c.gridx++;
			readingInfoPanel.add (getCountTextField (), c);
			
			c.gridx = 0;
			c.gridy++;
			label = new JLabel ("FIFO COUNT");
			label.setName ("BlackPanel");
			readingInfoPanel.add (label, c);
			c.gridx++;
			readingInfoPanel.add (getRemainingTextField (), c);
	
			c.gridx = 0;
			c.gridy++;
			readingInfoPanel.add (getClearTableButton (), c);
			c.gridx++;
			readingInfoPanel.add (getClearFIFOButton (), c);
			
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 2;
			readingInfoPanel.add (getSaveToFileButton (), c);
		}
		
		return readingInfoPanel;
	}
	
	protected JCheckBox getGetAllCheckBox () {
		if (getAllCheckBox == null) {
			getAllCheckBox = new JCheckBox ("GET ALL");
			getAllCheckBox.setName ("BlackPanel");
			getAllCheckBox.setVerticalTextPosition (JCheckBox.CENTER);
			getAllCheckBox.setHorizontalTextPosition (JCheckBox.RIGHT);
			getAllCheckBox.addActionListener ( new ActionListener () {
				@Override
				public void actionPerformed (ActionEvent event) {
					getCountTextField ().setEnabled (!getAllCheckBox.isSelected ());
				}
			});
			
			getAllCheckBox.setToolTipText ("When enabled, all available data "
					+ "will be retrieved from the instrument's FIFO when the Get button is clicked.");
		}

		return getAllCheckBox;
	}
	
	protected JCheckBox getGetContinuousCheckBox () {
		if (getContinuousCheckBox == null) {
			getContinuousCheckBox = new JCheckBox ("GET CONTINUOUS");
			getContinuousCheckBox.setName ("BlackPanel");
			getContinuousCheckBox.addActionListener (new ActionListener () {

				@Override
				public void actionPerformed (ActionEvent event) {
					// Keeps the same rule as setAllEnabled: continuous mode disables manual Get
					// and Get All.
					getGetAllCheckBox ().setEnabled (!getContinuousCheckBox.isSelected ());
					getGetReadingButton ().setEnabled (!getContinuousCheckBox.isSelected ());
					
				}
			});
			
			getContinuousCheckBox.setToolTipText ("When enabled, data will be retrieved "
					+ "from the instrument's FIFO as soon as it is available.");
		}
		
		return getContinuousCheckBox;
	}
	
	
	protected AbstractTableModel getModel () {
		
		
		if (model == null) {
			model = new AbstractTableModel () {

				public static final long serialVersionUID = -1;
			
				//get the particular column title
				@Override
				public String getColumnName (int column) {
					return columnNames[column].toString ();
				}
		
				//get number of rows
				@Override
				public int getRowCount () {
					return getData ().size ();
				}
		
				//get number of columns
				@Override
				public int getColumnCount () {
					return columnNames.length;
				}
		
				//get value of entry at row x and column y
				@Override
				public Object getValueAt (int row, int column) {
					return getData ().elementAt (row)[column];
				}
		
				//see if cell is editable
				@Override
				public boolean isCellEditable (int nRow, int nCol) {
					return false;
				}
		
				//set the value of entry at row x and column y
				@Override
				public void setValueAt (Object value, int row, int column) {
					// Out-of-range writes are dropped, but the table is still refreshed.
					if (row < getRowCount () && column < getColumnCount ())
						getData ().elementAt (row)[column] = value;
		
					fireTableDataChanged ();
				}
			};
		}
		
		return model;
		
	}
	
	protected Vector <Object[]> getData () {
		if (tableData == null) {
			
			tableData = new Vector <Object[]> ();
		
		}
		
		return tableData;
	}
	
	//gets and adjusts the jtable that displays the data
	protected JTable getTable () {
		if (table == null) {
			table = new JTable (getModel ());
			
			//update the width of the columns
			TableColumn column = null;
			
			for (int i = 0; i < table.getColumnCount (); i++) {
				column = table.getColumnModel ().getColumn (i);
				column.setPreferredWidth (50);
			}
			
			//add enough items to the data vector 
			for (int ii = 0; ii < TABLEDATA_INITIAL_SIZE; ii++) {
				// Pads the data vector with empty rows. Clear Table repeats this, so both paths
				// must use the same size.
				getData ().add (new Object[columnNames.length]);
			}
		}
		
		return table;
	}

	
	//retrieves and adjusts the scroll pane that contains the jtable
	protected JScrollPane getScrollPane () {
		if (scrollPane == null) {
			scrollPane = new JScrollPane (getTable ());
			scrollPane.setName ("ReadingScroll");
			scrollPane.setPreferredSize (new Dimension (150, 100));
			
		}
		
		return scrollPane;
	}
	
	//retrieve and adjust the 'Get' button 
	protected JButton getGetReadingButton () {
		if (getReading == null) {
			getReading = new JButton ("Get");
			getReading.setAction (getReadingAction ());
			getReading.setPreferredSize (new Dimension (getReading.getPreferredSize ().width, buttonSize.height));
			getReading.setToolTipText ("Retrieves up to the below number of samples "
					+ "from the instrument's FIFO.");
        }
        return getReading;
    }
	
	
	//retrieve and adjust the text field that displays the number of readings to get
	protected JTextField getCountTextField () {
		if (count == null) {
			// Disabled at start even though Get All is unchecked, until setAllEnabled runs.
			count = new JTextField ("10");
			count.setEnabled (false);
			count.setToolTipText ("The number of samples to retrieve from the instrument's FIFO.");
		}
		
		return count;
	}


	
	//retrieve and adjust the text field that displays the number of readings remaining
	protected JTextField getRemainingTextField () {
		if (remaining == null) {
			remaining = new JTextField ("0");
			remaining.setEditable (false);
			remaining.setEnabled (false);
			remaining.setToolTipText ("The number of samples remaining in the instrument's FIFO");
		}
		
		return remaining;
	}

	
	//retrieve and adjust the button that saves displayed readings to a file 
	protected JButton getSaveToFileButton () {
		if (saveToFile == null) {
			saveToFile = new JButton ("Save Data");
			saveToFile.setAction (getFileSaveAction ());
			saveToFile.setPreferredSize (new Dimension (saveToFile.getPreferredSize ().width, buttonSize.height));
			saveToFile.setToolTipText ("Saves all data displayed in the table to a file.");
		}
		
		return saveToFile;
	}
	
	
	//open a file writer that the information will be saved to
	protected Writer startFile () throws IOException {
		File saveFile = MyFileFilter.getFile (getSaveFileChooser (), name + " data.csv", "csv");
		
		if (saveFile == null)
			return null;
			
		// Written as ISO-8859-1, so characters outside Latin-1 cannot be encoded as written.
		Writer writer = new BufferedWriter (new OutputStreamWriter (new FileOutputStream (saveFile), "ISO-8859-1"));
		
		//start writing the file
		writer.write (String.format ("Exported data from %s %s at %s\n\n",
			name, sfpCalls.getConnectedClient ().getInetAddress (),	
				DateFormat.getInstance ().format
					(Calendar.getInstance ().getTime ())));
		
		return writer;
	}
	
	//saves the displayed data to a file
	protected void doSave () {
		
		sfpCalls.progressStart ();
		try (Writer writer = startFile ()) {
			
			// A null writer means the user cancelled the chooser. The progress indicator is closed
			// here because this branch returns before the closing call at the end.
			if (writer == null) {
				sfpCalls.progressFinish ();
				return;
			}
				

			//cycle through the columns and store the column names
			for (int i = 0; i < getTable ().getColumnCount (); i++)
				writer.write (getTable ().getColumnName (i) + ",");

			writer.write ("\n");

			//write the messages to the file
			for (int i = 0; i < getTable ().getRowCount () && i < tableDataTopElementIndex; i++) {

				for (int j = 0; j < getTable ().getColumnCount (); j++)
					writer.write (getTable ().getValueAt (i, j) + ",");

				writer.write ("\n");
			}
		} catch (IOException e) {
			sfpCalls.statusWarning ("Error while saving file: " + e.getMessage ());
		}
	
		// Runs after both success and an IOException, but not after an unchecked exception.
		sfpCalls.progressFinish ();
	}

	
	protected Action getFileSaveAction () {
		
		if (fileSaveAction == null) {
			fileSaveAction = new AbstractAction ("Save Data") {
				public static final long serialVersionUID = -1;


				@Override
				public void actionPerformed (ActionEvent event) {
					doSave ();
				}
				
			};
			
			fileSaveAction.setEnabled (false);
		}
		return fileSaveAction;
	}
	
	protected JFileChooser getSaveFileChooser () {
		if (saveFileChooser == null) {
			saveFileChooser = new JFileChooser ();
			
			saveFileChooser.addChoosableFileFilter (new MyFileFilter ("csv", "CSV files"));
		}
		
		return saveFileChooser;
	}
	
	//retrieves and adjusts the clear FIFO button
	protected JButton getClearFIFOButton () {
		if (clearFIFO == null) {
			clearFIFO  = new JButton ("Clear FIFO");
			clearFIFO.setAction (getClearFifoAction ());
			clearFIFO.setPreferredSize (new Dimension (clearFIFO.getPreferredSize ().width, buttonSize.height));
			clearFIFO.setToolTipText ("Clears all data from the instrument's FIFO.");
		}
		return clearFIFO;
	}
	

	//retrieves and adjusts the clear table button
	protected JButton getClearTableButton () {
		if (clearTable == null) {
			clearTable = new JButton ("Clear Table");
			clearTable.setAction (getClearTableAction ());
			clearTable.setPreferredSize (new Dimension (clearTable.getPreferredSize ().width, buttonSize.height));
			clearTable.setToolTipText ("Clears all data from the display table.");
		}
		return clearTable;
	}
	
	
	//setup a FIFO data reading
	protected void readFifoData () {
		// progressStart runs even when a read is already active. The matching progressFinish comes
		// only when the chain ends.
		sfpCalls.progressStart ();
		
		if (stopFifoRead) {
			
			final int toGet;
			try {
				toGet = Integer.parseInt (getCountTextField ().getText ());
			} catch (NumberFormatException e) {
				sfpCalls.statusWarning ("Invalid get count: " + getCountTextField ().getText ());
				sfpCalls.progressFinish ();
				getGetReadingButton ().setText ("Get");
				return;
			}
			stopFifoRead = false;
			
			readFifoData (toGet);
		}
	}
	
	
	//reads the data from the instrument and then passes it to the table to be processed, to be implemented by 
	//subclasses, to actually retrieve data from the instrument
	protected abstract int retrieveData (int sampleCount) throws IOException;
	
	protected void readFifoData (int toGet) {
		
		reading = true;
		
		// Taken from the displayed remaining count, which is refreshed after each chunk.
		final int inFifo = Integer.parseInt (getRemainingTextField ().getText ());
		final boolean cont = getGetContinuousCheckBox ().isSelected ();
		final boolean all = getGetAllCheckBox ().isSelected ();
		
		//determine the amount of data to read
		int toRead = toGet;
		// Continuous and Get All read everything the FIFO last reported, and a plain Get is capped
		// by the FIFO count. For example, asking for 10 with 8 in the FIFO reads 8.
		if (cont || all || inFifo < toGet)
			toRead = inFifo;
			
		
		// Nothing to read, so the button, flags and progress are reset here because no worker will
		// run to do it.
		if (toRead < 1) {
			sfpCalls.progressFinish ();
			
			getGetReadingButton ().setText ("Get");
			stopFifoRead = true;
			reading = false;
			return;
		}
		
		//determine exactly how much data to read in this iteration of the loop
		final int sampleCount;
		if (toRead > FIFO_READ_COUNT_MAX)
			sampleCount = FIFO_READ_COUNT_MAX;
		else
			sampleCount = toRead;
		

		
		// Kicks off the read from the FIFO in a new thread, so that the rest of the
		// UI
		// is not blocked, and in progress indicator can show progress.
		new SwingWorker <Integer, Void> () {

			@Override
			public Integer doInBackground () throws Exception	{
				return retrieveData(sampleCount);	
			}

			//when the data is finally retrieved, update the GUI
			@Override
			public void done () {
				
				//will be the value for the loop that self recurses until it is satisfied
				int nextToGet = 0;
				
				try {
					int countFromInstrument = get().intValue ();
					// addReadings runs on the event thread, after the background retrieval has
					// finished.
					int addedCount = addReadings ();
					
					//update the remaining
					getRemainingTextField ().setText (Integer.toString (countFromInstrument));
					
					
					//If we ask for 10 and 8 are returned, only retry to get more if we are expecting more!
					//if the max is reached, so keep going until it's not or it is satisfied
					nextToGet = (cont || all ? inFifo : toGet) - addedCount;
					if (nextToGet < 1)
						stopFifoRead = true;
				} 
					 catch (InterruptedException e) {
					}
				catch (ExecutionException e) {
					sfpCalls.statusWarning ("Failed to get FIFO Data: " + PlatformCore.getMessage (e));
					stopFifoRead = true;
				}
				
				if (stopFifoRead) {
					sfpCalls.progressFinish ();
					getGetReadingButton ().setText ("Get");
					reading = false;
				} else {
					// Chains the next chunk from done(), so each chunk starts only after the
					// previous one has been added to the table.
					readFifoData (nextToGet); //If not satisfied, read again.
				}
				
			}
		}.execute();

	
	}
	
	//add the most recently read readings to the table, returning how many were added
	protected abstract int addReadings ();
	
	protected Action getReadingAction () {
		if (readingAction == null) {
			readingAction = new AbstractAction ("Get") {
	        	public static final long serialVersionUID = -1L;

	            @Override
	            public void actionPerformed (ActionEvent event) {
	            	// The button text doubles as the run state: "Get" starts a read, and "Stop"
	            	// only flags the chain to end after the current chunk.
	            	if ("Get".equals (getGetReadingButton ().getText ())) {
	            		getGetReadingButton ().setText ("Stop");
	            		readFifoData ();
	            	}
	            	else
	            		stopFifoRead = true;
	            }
	        };
	        // Actions start disabled and are turned on later through setAllEnabled.
	        readingAction.setEnabled (false);
		}
		return readingAction;
		
	}
	
	
	protected void addTableElement (Object[] element) {
		// Beyond the pre-filled rows, one empty row is appended for each new element so that set()
		// stays in range.
		if (tableDataTopElementIndex >= TABLEDATA_INITIAL_SIZE)
			getData ().add (new Object[columnNames.length]);
		
		// The model is not notified of this change.
		getData ().set (tableDataTopElementIndex++, element);
	}
	
	protected Action getClearFifoAction () {
		if (clearFifoAction == null) {
			clearFifoAction = new AbstractAction ("Clear Fifo") {
	    		public static final long serialVersionUID = -1L;
	            
	            @Override
	            public void actionPerformed (ActionEvent event) {
	            	
	            	// This disables the action itself, blocking repeat clicks until the worker's
	            	// done() enables it again.
	            	setEnabled (false);
	            	sfpCalls.progressStart ();
	            	
	            	new SwingWorker <Void, Void> () {
	            		
	            		@Override
	            		public Void doInBackground () throws IOException  {
	            			doClearFifo ();
	            			return null;
	            		}
	            		
	            		@Override
	            		public void done () {
	            			sfpCalls.progressFinish ();
	            			setEnabled (true);
	            			
	            			try {
	            				get ();
	            			}
	            			catch (InterruptedException e) {}
	            			catch (ExecutionException e) {
	            				sfpCalls.statusWarning ("Failed to clear FIFO: " + PlatformCore.getMessage (e));
	            			}
	            		}
	            		
	            	}.execute ();
	            }
			};
				
	            clearFifoAction.setEnabled (false);
		}
		return clearFifoAction;
	}
	
	protected Action getClearTableAction () {
		if (clearTableAction == null) {
			clearTableAction = new AbstractAction ("Clear Table") {
	        	public static final long serialVersionUID = -1L;

	            @Override
	            public void actionPerformed (ActionEvent event) {
	            	
	            	//Remove all elements and start over
	            	getData ().clear ();
	            	// Reset together with the clear so new readings fill the table from row 0.
	            	tableDataTopElementIndex = 0;
	            	
	    			//add enough items to the array 
	    			for (int ii = 0; ii < TABLEDATA_INITIAL_SIZE; ii++)
	    				getData ().add (new Object[columnNames.length]);
	    			
		    		getTable ().getSelectionModel ().setSelectionInterval (0, 0); //reset cell selection highlight
		    		getTable ().scrollRectToVisible (getTable ().getCellRect (0, 0, true));
		    		getScrollPane ().repaint ();
	            	
	            }
	        };
	        clearTableAction.setEnabled (false);
		}
		return clearTableAction;
	}

	//This is command specific and will implement clearing all data
	//from the instrument's FIFO
	protected abstract void doClearFifo () throws IOException;  
	
	
}
