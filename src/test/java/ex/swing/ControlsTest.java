/*
 * Exercises the program's Swing controls one by one without a chassis: LED images, buttons,
 * editable tables, the XML tree adapter, the updatable check box, combo box and number field, and
 * the reading panel. A fake Sfp counts progressStart and progressFinish calls and collects status
 * warnings, so a test can wait through settle for its background work to end and then check what
 * was reported. Steps on live components run on the event thread through onEdt.
 */
package ex.swing;

import static ex.GuiTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ex.Client;
import ex.Sfp;
import ex.Slot;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Runs under xvfb-run -a. */
public class ControlsTest {

	/**
	 * Bumped by the fake Sfp's progressStart and progressFinish; settle compares the two to know
	 * when background work has ended.
	 */
	final AtomicInteger started = new AtomicInteger();
	final AtomicInteger finished = new AtomicInteger();
	/**
	 * Every statusWarning message in order; tests assert on the exact list, so an unexpected
	 * warning fails them.
	 */
	final List<String> warnings = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * An Sfp with no connection: getConnectedClient always throws, and only the progress and
	 * warning hooks record anything.
	 */
	final Sfp sfp = new Sfp() {
		public String getVersion() { return "test"; }
		public String getTitle() { return "test"; }
		public void setTitle(String title) {}
		public void setVisibleTab(Component tab) {}
		public Component getVisibleTab() { return null; }
		public boolean isApplication() { return true; }
		public void progressStart() { started.incrementAndGet(); }
		public void progressFinish() { finished.incrementAndGet(); }
		// Busy while more progresses have started than finished.
		public boolean inProgress() { return started.get() > finished.get(); }
		public void statusInfo(String message) {}
		public void statusWarning(String message) { warnings.add(message); }
		public boolean isDebug() { return false; }
		public int getChassis() { return 0; }
		public int getSlot() { return 1; }
		public Collection<Slot> getSlots() { return null; }
		public Client getConnectedClient() throws IOException { throw new IOException("not connected"); }
		public void dupConnectedClient(Client client) {}
		public void onConnect(Runnable r) {}
		public void onDisconnect(Runnable r) {}
		public void showDocument(URL url) {}
		public String getDeviceFamily() { return null; }
	};

	/** Waits until every progressStart has had its progressFinish, the workers' done() included. */
	void settle(int starts) throws Exception {
		// Polls every 20 ms for at most 250 rounds, about five seconds, until at least starts
		// progresses have begun and all begun ones have ended; on timeout the loop just stops and
		// the assertions below report it.
		for (int i = 0; i < 250 && (started.get() < starts || started.get() != finished.get()); i++) {
			Thread.sleep(20);
		}
		// An empty task on the event thread returns only after the events queued before it have
		// run.
		onEdt(() -> null);
		// Exactly starts progresses must have begun and ended, so an extra background action also
		// fails the test.
		assertEquals(starts, started.get());
		assertEquals(starts, finished.get());
	}

	@Test
	public void ledShowsItsStateOnlyWhenEnabled() throws Exception {
		// A new LED is disabled, so it shows the Disabled image whatever state is set until it is
		// enabled.
		SFPImage led = new SFPImage(SFPImage.ImageType.MulticolorLED);
		led.setState(SFPImage.State.Green);
		assertSame(led.display.get(SFPImage.State.Disabled), led.getIcon());
		led.setEnabled(true);
		assertSame(led.display.get(SFPImage.State.Green), led.getIcon());
		// The multicolour LED must reject On; any exception counts as a pass.
		try {
			led.setState(SFPImage.State.On);
			fail("multicolour LED took the On state");
		} catch (Exception e) {
		}
		// The over-current LED takes the On state that the multicolour LED refused.
		SFPImage oc = new SFPImage(SFPImage.ImageType.OverCurrentLED);
		oc.setEnabled(true);
		oc.setState(SFPImage.State.On);
		assertSame(oc.display.get(SFPImage.State.On), oc.getIcon());
		SFPImage small = new SFPImage(SFPImage.ImageType.SmallMulticolorLED);

		// Laying out and painting into an off-screen image draws the titled border and both LED
		// sizes with no window, and the border must add a top inset.
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder("Status", TitledBorder.Type.Secondary));
		panel.add(led);
		panel.add(small);
		panel.setSize(panel.getPreferredSize());
		panel.doLayout();
		panel.paint(new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB).getGraphics());
		assertTrue(panel.getInsets().top > 1);
	}

	@Test
	public void buttonLeavesTheWindowItIsRemovedFrom() throws Exception {
		// Built and checked on the event thread, as the frame and button are live components.
		onEdt(() -> {
			JFrame frame = new JFrame();
			Button button = new Button();
			frame.add(button);
			frame.pack();
			// pack makes the button displayable; after removal it must not be, so the button has
			// let go of the window's native resources.
			assertTrue(button.isDisplayable());
			frame.remove(button);
			assertFalse(button.isDisplayable());
			frame.dispose();
			return null;
		});
	}

	@Test
	public void editTableButtonsEditTheRows() throws Exception {
		// The model reads rows from the table's own data list, which exists only once the table is
		// built; the holder closes that loop and the model shows no rows while it is empty.
		final List<EditTable<String>> holder = new ArrayList<EditTable<String>>();
		AbstractTableModel model = new AbstractTableModel() {
			private static final long serialVersionUID = 1L;
			public int getRowCount() { return holder.isEmpty() ? 0 : holder.get(0).getData().size(); }
			public int getColumnCount() { return 1; }
			public Object getValueAt(int row, int column) { return holder.get(0).getData().get(row); }
		};
		final EditTable<String> table = onEdt(() -> new EditTable<String>(model));
		holder.add(table);
		onEdt(() -> {
			// With a quantum of 2, one click of Add appends two null rows.
			table.setQuantum(2);
			table.getAddButton().doClick();
			assertEquals(Arrays.asList(null, null), table.getData());
			table.getData().set(0, "a");
			table.getData().set(1, "b");
			// The data list is edited directly, so the model is told to refresh before rows are
			// selected.
			table.getData().add("c");
			model.fireTableDataChanged();
			table.getTable().setRowSelectionInterval(2, 2);
			// Up moves the selected "c" from row 2 to row 1 and the selection follows it; Down
			// then moves it back.
			table.getUpButton().doClick();
			assertEquals(Arrays.asList("a", "c", "b"), table.getData());
			assertEquals(1, table.getTable().getSelectedRow());
			table.getDownButton().doClick();
			assertEquals(Arrays.asList("a", "b", "c"), table.getData());
			table.getTable().setRowSelectionInterval(0, 1);
			// Deleting the selected rows 0 and 1 removes "a" and "b", leaving "c".
			table.getDeleteButton().doClick();
			assertEquals(Arrays.asList("c"), table.getData());
			table.getTable().setRowSelectionInterval(0, 0);
			// Add with a row selected still appends at the end, giving "c" and then two nulls.
			table.getAddButton().doClick();
			assertEquals(Arrays.asList("c", null, null), table.getData());
			return null;
		});
	}

	@Test
	public void cellEditorModelOverridesOneCell() throws Exception {
		// Cell (1, 0) gets its own combo editor while other cells keep the table's default;
		// removing that entry returns the default for it.
		CellEditTable table = new CellEditTable(new DefaultTableModel(2, 2));
		CellEditTable.CellEditorModel editors = new CellEditTable.CellEditorModel();
		DefaultCellEditor combo = new DefaultCellEditor(new JComboBox<String>(new String[] { "a" }));
		editors.addEditor(1, 0, combo);
		table.setRowEditorModel(editors);
		assertSame(combo, table.getCellEditor(1, 0));
		assertNotSame(combo, table.getCellEditor(0, 0));
		editors.removeEditorForRow(1, 0);
		assertNotSame(combo, table.getCellEditor(1, 0));
	}

	@Test
	public void domTreeShowsMappedVisibleElements() throws Exception {
		// Under relays there are seven DOM nodes, three elements and four line-break text nodes;
		// K2 is hidden and note has no mapped name, so only K1 shows as a child.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<vtiSwitch>\n<relays>\n<relay name='K1'/>\n<relay name='K2' hidden='true'/>\n<note>x</note>\n</relays>\n</vtiSwitch>")));
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("relays", "Relays");
		map.put("relay", "Relay");
		DomToTreeNodeAdapter root = new DomToTreeNodeAdapter(doc.getDocumentElement(), map);
		DefaultTreeModel tree = new DefaultTreeModel(root);
		DomToTreeNodeAdapter relays = (DomToTreeNodeAdapter) tree.getChild(root, 0);
		// A mapped element shows the mapped label, followed by its name attribute when it has one,
		// as "Relay: K1".
		assertEquals("Relays", relays.toString());
		assertEquals(1, tree.getChildCount(relays));
		assertEquals("Relay: K1", tree.getChild(relays, 0).toString());
		assertEquals(0, tree.getIndexOfChild(relays, tree.getChild(relays, 0)));
		Node k2 = doc.getElementsByTagName("relay").item(1);
		// No adapter is found for the hidden K2.
		assertNull(DomToTreeNodeAdapter.getAdapter(root, k2));
		// An element wrapped without a map shows its tag and its text.
		assertEquals("note: x", new DomToTreeNodeAdapter(doc.getElementsByTagName("note").item(0)).toString());

		relays.remove((MutableTreeNode) tree.getChild(relays, 0));
		assertEquals(0, tree.getChildCount(relays));
		// After removing K1 through the tree, the test expects five of the seven DOM children
		// left.
		assertEquals(5, relays.getUserObject().getChildNodes().getLength());
	}

	@Test
	public void checkBoxSetsInBackgroundAndReportsFailure() throws Exception {
		// device[0] holds the value on the device; setting device[1] makes set throw.
		final boolean[] device = { false, false };
		final UpdatableCheckBox box = onEdt(() -> new UpdatableCheckBox(sfp, "power", new UpdatableCheckBox.GettingSetter() {
			public void set(boolean selected) throws Exception {
				if (device[1]) throw new IOException("device gone");
				device[0] = selected;
			}
			public boolean get() { return device[0]; }
		}));
		// A click sets the device in the background, counted as one progress.
		onEdt(() -> { box.doClick(); return null; });
		settle(1);
		assertTrue(device[0]);
		assertTrue(box.isSelected() && box.isEnabled());
		// update changes only what the box shows and does not call set, so the device keeps true.
		onEdt(() -> { box.update(false); return null; });
		assertFalse(box.isSelected());
		assertTrue(device[0]);
		device[1] = true;
		// With set throwing, the click must report a warning built from the label and the
		// exception text, and the box must be enabled again afterwards.
		onEdt(() -> { box.doClick(); return null; });
		settle(2);
		assertEquals(Arrays.asList("Error setting power: device gone"), warnings);
		assertTrue(box.isEnabled());
	}

	@Test
	public void comboAndNumberFieldSendOnlyUserValues() throws Exception {
		final List<Object> sent = Collections.synchronizedList(new ArrayList<Object>());
		final UpdatableComboBox<String> combo = onEdt(() -> new UpdatableComboBox<String>(sfp, new String[] { "1 ms", "10 ms" }, "settling",
				value -> sent.add(value)));
		// update shows "10 ms" without sending it; only the following selection of "1 ms" reaches
		// the setter, in one background progress.
		onEdt(() -> { combo.update("10 ms"); combo.setSelectedItem("1 ms"); return null; });
		settle(1);
		assertEquals(Arrays.asList((Object) "1 ms"), sent);

		final int[] device = { 0 };
		final UpdatableNumberField<Integer> field = onEdt(() -> new UpdatableNumberField<Integer>(sfp, "count", new UpdatableNumberField.GettingSetter() {
			// The setter keeps at most 100 on the device, so the field reads back 100 after 250
			// was sent.
			public void set(Number value) { sent.add(value); device[0] = Math.min(value.intValue(), 100); }
			public Number get() { return device[0]; }
		}));
		// As with the combo, update(7) is not sent and setValue(250) is.
		onEdt(() -> { field.update(7); field.setValue(250); return null; });
		settle(2);
		assertEquals(100, field.getValue());
		assertEquals(Arrays.asList((Object) "1 ms", 250), sent);
		// No warnings, so neither control reported a failure.
		assertTrue(warnings.isEmpty());
	}

	/**
	 * A reading panel over a counted FIFO: retrieveData records each requested count, takes it
	 * from inFifo and returns what remains, and addReadings then adds that many rows, each holding
	 * tableDataTopElementIndex as it stands when added.
	 */
	class Fifo extends AbstractReadingPanel {
		private static final long serialVersionUID = 1L;
		int inFifo;
		int pending;
		final List<Integer> reads = Collections.synchronizedList(new ArrayList<Integer>());

		Fifo() {
			super(sfp, new String[] { "Reading" }, "DMM");
		}

		protected int retrieveData(int sampleCount) throws IOException {
			reads.add(sampleCount);
			pending = sampleCount;
			inFifo -= sampleCount;
			return inFifo;
		}

		protected int addReadings() {
			for (int i = 0; i < pending; i++) {
				addTableElement(new Object[] { tableDataTopElementIndex });
			}
			return pending;
		}

		/**
		 * Clearing always fails, so the Clear FIFO warning can be checked.
		 */
		protected void doClearFifo() throws IOException {
			throw new IOException("FIFO busy");
		}
	}

	@Test
	public void readingPanelReadsInChunksAndReportsFailures() throws Exception {
		final Fifo panel = onEdt(() -> new Fifo());
		onEdt(() -> {
			panel.setEnabled(true);
			panel.inFifo = 250;
			// With Get all selected, the 250 waiting readings are fetched in chunks of at most
			// 100: 100, 100 and 50, as inFifo falls to 150, 50 and 0.
			panel.update(250);
			panel.getGetAllCheckBox().setSelected(true);
			panel.getGetReadingButton().doClick();
			return null;
		});
		settle(1);
		assertEquals(Arrays.asList(100, 100, 50), panel.reads);
		// Each row holds the index it was added at, so the last of 250 rows holds 249 and the
		// index stands at 250.
		assertEquals(250, panel.tableDataTopElementIndex);
		assertEquals(249, panel.getTable().getValueAt(249, 0));
		// The button shows Get again once reading has ended.
		assertEquals("Get", panel.getGetReadingButton().getText());

		onEdt(() -> {
			// After the table is cleared, eight readings leave the index at 8 rather than 258.
			panel.getClearTableButton().doClick();
			panel.inFifo = 8;
			panel.update(8);
			panel.getGetAllCheckBox().setSelected(false);
			// Without Get all a single request for the 8 waiting readings is expected.
			panel.getGetReadingButton().doClick();
			return null;
		});
		settle(2);
		assertEquals(Arrays.asList(100, 100, 50, 8), panel.reads);
		assertEquals(8, panel.tableDataTopElementIndex);

		// A count that is no number is reported, and the next Get reads.
		onEdt(() -> {
			// A count that is not a number adds no read but still counts as one progress, with a
			// warning and the button back to Get.
			panel.getCountTextField().setText("ten");
			panel.getGetReadingButton().doClick();
			return null;
		});
		settle(3);
		assertEquals("Get", panel.getGetReadingButton().getText());
		onEdt(() -> {
			panel.getCountTextField().setText("5");
			panel.inFifo = 5;
			panel.update(5);
			// A count of 5 with 5 waiting gives one read of 5, so a bad count does not block the
			// next Get.
			panel.getGetReadingButton().doClick();
			return null;
		});
		settle(4);
		assertEquals(Arrays.asList(100, 100, 50, 8, 5), panel.reads);

		// The failing clear gives the second warning; the list must hold exactly these two, in
		// order.
		onEdt(() -> { panel.getClearFIFOButton().doClick(); return null; });
		settle(5);
		assertEquals(Arrays.asList("Invalid get count: ten", "Failed to clear FIFO: FIFO busy"), warnings);
	}
}
