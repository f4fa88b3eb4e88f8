/*
 * Unit checks for the util helpers, none sharing state: IntegerBitSet parsing, bit and word
 * operations and its record of changed words, then the comparators, the file filter, the table
 * number renderer and Timestamp. The one GUI test needs a fixed order of calls.
 * MyFileFilter.getFile runs on a worker thread while the test thread waits for each modal dialog
 * to block that worker, then answers the dialog on the event thread.
 */
package ex.util;

import static ex.GuiTestSupport.findAnywhere;
import static ex.GuiTestSupport.onEdt;
import static ex.GuiTestSupport.waitFor;
import static ex.GuiTestSupport.waitsInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class HelpersTest {

	@Test
	public void bitSetReadsWritesAndCombinesWords() {
		// Nine hex digits fill two 32-bit words: low word 0x00000003 (bits 0 and 1) and high word
		// 0x00000001 (bit 32); toString prints the high word first, each padded to eight digits.
		IntegerBitSet bits = new IntegerBitSet("100000003");
		assertEquals("0000000100000003", bits.toString());
		assertTrue(bits.get(0) && bits.get(1) && bits.get(32) && !bits.get(33));
		// Bit 63 turns the high word into 0x80000001, and clearing bit 0 leaves 0x2 low, so bits
		// 1, 32 and 63 give a cardinality of 3.
		bits.set(63);
		bits.clear(0);
		assertEquals("8000000100000002", bits.toString());
		assertEquals(3, bits.cardinality());

		// A shorter operand clears (and) or leaves (or, andNot) the words it does not cover.
		IntegerBitSet low = new IntegerBitSet("ffffffff");
		// The and and or results come from copies: the later andNot on bits still sees 0x80000001
		// in the high word, so neither operation changed the original.
		IntegerBitSet and = new IntegerBitSet(bits);
		and.and(low);
		assertEquals("0000000000000002", and.toString());
		IntegerBitSet or = new IntegerBitSet(bits);
		or.or(low);
		assertEquals("80000001ffffffff", or.toString());
		bits.andNot(low);
		assertEquals("8000000100000000", bits.toString());
		// asList gives the words lowest first, the reverse of the order toString prints.
		assertEquals(Arrays.asList(0, 0x80000001), bits.asList());
	}

	@Test
	public void bitSetRecordsChangedWordsAndFindsTheFirstDifference() {
		IntegerBitSet bits = new IntegerBitSet(new int[] { 1, 2, 3 });
		// Writing the value a word already holds does not mark it, so nothing is dirty yet.
		bits.setValue(1, 2);
		assertEquals(0, bits.dirtyIntLength());
		bits.setValue(1, 5);
		// Bit 66 is bit 2 of word 2, turning 3 into 7, so the marked range runs over words 1 and
		// 2.
		bits.set(66);
		assertEquals(1, bits.dirtyIntOffset());
		assertEquals(2, bits.dirtyIntLength());
		// A word past the end grows the set and the range.
		bits.setValue(4, 7);
		// Writing word 4 widens the marked range to words 1 through 4.
		assertEquals(4, bits.dirtyIntLength());
		bits.setValue(3, 0);
		assertEquals(Arrays.asList(1, 5, 7, 0, 7), bits.asList());

		// Words 0 and 1 match the two-word operand, so the first difference is word 2, which that
		// operand lacks.
		assertEquals(2, bits.diffOffset(new IntegerBitSet(new int[] { 1, 5 })));
		assertEquals(1, bits.diffOffset(new IntegerBitSet(new int[] { 1 })));
		assertEquals(2, IntegerBitSet.SHORT_BYTES);
	}

	@Test
	public void alphanumOrderSortsNumbersByValue() {
		List<String> names = new ArrayList<String>(Arrays.asList("K10", "K9", "K1_10", "K1_2", "A"));
		// Digit runs compare by value, so 2 sorts before 10 in both K1_2/K1_10 and K9/K10.
		names.sort(new AlphanumComparator());
		assertEquals(Arrays.asList("A", "K1_2", "K1_10", "K9", "K10"), names);
	}

	@Test
	public void fileFilterTakesDirectoriesAndItsExtension() {
		MyFileFilter filter = new MyFileFilter("csv", "CSV files");
		// A directory is accepted whatever its name; the extension check is case-insensitive, and
		// a bare name equal to the extension is refused.
		assertTrue(filter.accept(new File(System.getProperty("java.io.tmpdir"))));
		assertTrue(filter.accept(new File("results.CSV")));
		assertFalse(filter.accept(new File("results.txt")));
		assertFalse(filter.accept(new File("csv")));
		assertEquals("self.test", MyFileFilter.getBaseName(new File("self.test.csv")));
	}

	@Test
	public void closingTheOverwriteQuestionChoosesNoFile() throws Exception {
		// The file must exist so that approving its path raises the overwrite question.
		File existing = File.createTempFile("results", ".csv");
		existing.deleteOnExit();
		JFileChooser chooser = onEdt(() -> new JFileChooser());
		FutureTask<File> chosen = new FutureTask<File>(() -> MyFileFilter.getFile(chooser, existing.getPath(), "csv"));
		new Thread(chosen).start();
		// Approving before the worker is blocked in showDialog would act on a chooser that is not
		// yet shown.
		waitFor("file chooser", () -> waitsInDialog("JFileChooser.showDialog"));
		onEdt(() -> { chooser.approveSelection(); return null; });
		JOptionPane question = waitFor("overwrite question", () -> findAnywhere(JOptionPane.class, p -> true));
		waitFor("thread waiting for the answer", () -> waitsInDialog("JOptionPane.showConfirmDialog"));
		onEdt(() -> {
			Window dialog = SwingUtilities.getWindowAncestor(question);
			// Closing the window, rather than pressing a button, is the answer under test; getFile
			// must then return null.
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		// A bounded wait makes a dialog that never returns fail the test instead of hanging it.
		assertNull(chosen.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void numberRendererFormatsNumbersAndNumericText() {
		// US symbols keep a point as the decimal separator under any default locale.
		NumberFormatRenderer renderer = new NumberFormatRenderer(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)));
		JTable table = new JTable(1, 1);
		JLabel label = (JLabel) renderer.getTableCellRendererComponent(table, 3.14159, false, false, 0, 0);
		assertEquals("3.14", label.getText());
		assertEquals(JLabel.RIGHT, label.getHorizontalAlignment());
		// Numeric text is parsed and formatted like a number, while text that does not parse is
		// shown unchanged.
		assertEquals("2.50", ((JLabel) renderer.getTableCellRendererComponent(table, "2.5", false, false, 0, 0)).getText());
		assertEquals("n/a", ((JLabel) renderer.getTableCellRendererComponent(table, "n/a", false, false, 0, 0)).getText());
	}

	@Test
	public void timestampPrintsSecondsAndNanoseconds() {
		assertEquals("5.000000250", new Timestamp(5, 250).toString());
		// The second argument adds 0.5 s to the 1.0 s, printed as nine fraction digits.
		Timestamp half = new Timestamp(1.0, 0.5);
		assertEquals("1.500000000", half.toString());
		assertTrue(half.localTime().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.500000000"));
	}

	@Test
	public void mapEntriesSortByKey() {
		// Reverse order makes the entry set yield b before a, so a first only if the comparator
		// sorts by key.
		Map<String, Integer> map = new TreeMap<String, Integer>(java.util.Collections.reverseOrder());
		map.put("a", 1);
		map.put("b", 2);
		List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(map.entrySet());
		entries.sort(new Collections.MapEntryComparator<String, Map.Entry<String, Integer>>());
		assertEquals("a", entries.get(0).getKey());
	}
}
