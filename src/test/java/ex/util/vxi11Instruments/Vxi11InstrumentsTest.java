/*
 * Drive the VXI-11 instrument drivers, the Instrument row and the bare GenericVxi11Driver against
 * one instrument server that runs for the whole class. The server's port reaches the drivers only
 * through the system property that ControllerFactory reads. A test opens its own links and closes
 * them in finally, because probesLeaveNoLinkOpen compares the server's open-link count before and
 * after probes. The DMM reads whatever the calibrator outputs, so a setting made through one
 * driver is checked through the other.
 */
package ex.util.vxi11Instruments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ex.GuiTestSupport;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import jGpibEnet.GpibEnetException;
import jGpibEnet.controllers.ControllerFactory;
import jGpibEnet.controllers.ControllerType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.Vxi11InstrumentStandIn;

/**
 * The VXI-11 drivers against the instrument stand-in, started here on a free localhost port:
 * calibrator at gpib0,4, function generator at gpib0,10, DMM (wired to the calibrator) at gpib0,22.
 */
public class Vxi11InstrumentsTest {
	private static final String HOST = "127.0.0.1";
	private static Vxi11InstrumentStandIn standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// start returns the port actually bound, and it must be in the property before any driver
		// opens a controller.
		standIn = new Vxi11InstrumentStandIn(0);
		System.setProperty(ControllerFactory.CORE_CHAN_PORT_PROPERTY, String.valueOf(standIn.start()));
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	@Test
	public void calibratorOutputIsReadByDmm() throws Exception {
		Calibrator cal = Calibrator.connect(HOST, "gpib0,4");
		SlaveDMM dmm = SlaveDMM.connect(HOST, "gpib0,22");
		try {
			// setOutput returns the value the calibrator reports back; frequency 0.0 goes with a
			// DC setting.
			assertEquals(-2.5, cal.setOutput(VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts, -2.5, 0.0), 0.0);
			dmm.setFunction(VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
			assertEquals(-2.5, dmm.read(), 1e-9);
			// 150 ohm is snapped to the 100 ohm standard, which the calibrator reports back
			assertEquals(100.0, cal.setOutput(VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, 150.0, 0.0), 0.0);
			// The DMM reads the calibrator only in the matching function, so it is switched before
			// each read.
			dmm.setFunction(VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes);
			assertEquals(100.0, dmm.read(), 1e-9);
		} finally {
			// Both links are closed even when an assertion fails, keeping the open-link count
			// steady for the other tests.
			cal.closeDevice();
			dmm.closeDevice();
		}
	}

	@Test
	public void calibratorCurrentGoesToStandby() throws Exception {
		Calibrator cal = Calibrator.connect(HOST, "gpib0,4");
		SlaveDMM dmm = SlaveDMM.connect(HOST, "gpib0,22");
		try {
			dmm.setFunction(VTEXDmmFunctionEnum.VTEXDmmFunctionACCurrent);
			// The third argument is the frequency, here 400.0 for an AC current of 0.5.
			assertEquals(0.5, cal.setOutput(VTEXDmmFunctionEnum.VTEXDmmFunctionACCurrent, 0.5, 400.0), 0.0);
			assertEquals(0.5, dmm.read(), 1e-9);
			// a negative frequency turns the output off
			cal.setOutput(VTEXDmmFunctionEnum.VTEXDmmFunctionACCurrent, 0.5, -1.0);
			assertEquals(0.0, dmm.read(), 0.0);
		} finally {
			cal.closeDevice();
			dmm.closeDevice();
		}
	}

	@Test
	public void functionGeneratorTakesSine() throws Exception {
		FunctionGenerator gen = FunctionGenerator.connect(HOST, "gpib0,10");
		try {
			gen.setSine(2.0, 1000.0);
			// The query reply lists frequency before amplitude, the reverse of setSine's
			// arguments: 1000.0 appears as +1.000000000000E+03 and 2.0 as +2.000000000000E+00.
			assertEquals("\"SIN +1.000000000000E+03,+2.000000000000E+00,+0.000000000000E+00\"", gen.query("APPL?\n").trim());
		} finally {
			gen.closeDevice();
		}
	}

	@Test
	public void instrumentRowDiscoversConnectsAndDisconnects() throws Exception {
		Instrument row = new Instrument(null, Instrument.Type.InstrumentTypeDmm);
		row.getHost().setText(HOST);
		// The discovery task is run directly on the test thread, so the combo box is filled before
		// it is read.
		row.discoverDevices(null).run();
		Object[] found = new Object[row.getGpib().getItemCount()];
		for (int i = 0; i < found.length; i++) {
			found[i] = row.getGpib().getItemAt(i);
		}
		assertEquals(Arrays.asList("gpib0,4", "gpib0,10", "gpib0,22"), Arrays.asList(found));
		row.getGpib().setSelectedItem("gpib0,22");
		// connect shows modal prompts, which the answerer thread fills in; interrupting it in
		// finally stops it even when connect throws.
		Thread answerer = answerPrompts("2911");
		try {
			// prompts: the serial the 3458A does not give, its calibration text, autozero
			row.connect();
		} finally {
			answerer.interrupt();
		}
		assertEquals("HEWLETT-PACKARD,HP3458A,2911,9;2", row.getStatus().getText());
		row.disconnect();
		assertEquals("Disconnected", row.getStatus().getText());
		// disconnect also drops the row's driver reference, not only the status text.
		assertNull(row.driver);
	}

	@Test
	public void probesLeaveNoLinkOpen() throws Exception {
		// The count taken at the start is the baseline, since the server may already hold links.
		int links = standIn.openLinks();
		GenericVxi11Driver.discoverDevices(HOST, "gpib0,", 32);
		assertEquals(links, standIn.openLinks());
		Calibrator.connect(HOST, "gpib0,4").closeDevice();
		assertEquals(links, standIn.openLinks());
		SlaveDMM.connect(HOST, "gpib0,22").closeDevice();
		assertEquals(links, standIn.openLinks());
		FunctionGenerator.connect(HOST, "gpib0,10").closeDevice();
		assertEquals(links, standIn.openLinks());
		try {
			// The DMM driver refuses the calibrator's identity, and the check after it shows the
			// link opened to ask was still closed.
			SlaveDMM.connect(HOST, "gpib0,4");
			fail("a calibrator was taken for a DMM");
		} catch (Exception e) {
			assertEquals("Unsupported DMM FLUKE 5720A", e.getMessage());
		}
		assertEquals(links, standIn.openLinks());
	}

	@Test
	public void writeLongerThanLinkMaximumIsRefused() throws Exception {
		// The controller type is passed here instead of the single-argument constructor's default.
		GenericVxi11Driver driver = new GenericVxi11Driver(ControllerType.AglientE5810A, HOST);
		driver.openDevice("gpib0,10", 1000);
		try {
			// 1025 characters is one over the 1024 limit, and the driver refuses the write before
			// sending it.
			char[] cmd = new char[1025];
			Arrays.fill(cmd, ' ');
			driver.write(new String(cmd));
			fail("write too long was sent");
		} catch (GpibEnetException e) {
			assertEquals("Length Of Data Exceeds Maximum Write Length Of 1024", e.getMessage());
		} finally {
			driver.closeDevice();
		}
	}

	@Test
	public void deviceErrorCodesFail() throws Exception {
		try {
			Calibrator.connect(HOST, "gpib0,7");
			fail("no device at gpib0,7");
		} catch (Exception e) {
			// Calibrator.connect reports its own message naming the resource, while the bare
			// driver below passes on the link error code.
			assertEquals("Unable to connect to device at TCPIP::127.0.0.1::gpib0,7", e.getMessage());
		}
		GenericVxi11Driver driver = new GenericVxi11Driver(ControllerType.AglientE5810A, HOST);
		try {
			driver.openDevice("gpib0,7", 1000);
			fail("no device at gpib0,7");
		} catch (GpibEnetException e) {
			assertEquals("Error Creating Link - ErrorCode:3", e.getMessage());
		}
		driver.openDevice("gpib0,10", 1000);
		try {
			// No command was written, so there is nothing to read and the read fails with the
			// server's error code.
			driver.read(80);
			fail("read with nothing to read");
		} catch (GpibEnetException e) {
			assertEquals("Error Reading From Device - ErrorCode:15", e.getMessage());
		} finally {
			driver.closeDevice();
		}
	}

	@Test
	public void calibratorFaultIsExplained() throws Exception {
		Calibrator cal = Calibrator.connect(HOST, "gpib0,4");
		try {
			cal.setDCV(2000.0);
			fail("2000 V was taken");
		} catch (Exception e) {
			// The driver fetches the fault after the refused setting and puts its code and text in
			// the exception message.
			assertTrue(e.getMessage(), e.getMessage().contains("Fluke calibrator fault 902: \"Output out of range\""));
		} finally {
			cal.closeDevice();
		}
	}

	@Test
	public void lostOrClosedLinkIsMadeAgain() throws Exception {
		FunctionGenerator gen = FunctionGenerator.connect(HOST, "gpib0,10");
		try {
			// Restarting the server drops its links, so ident has to open a new one.
			standIn.stop();
			standIn.start();
			assertTrue(gen.ident().startsWith("HEWLETT-PACKARD,33120A,"));
			gen.closeDevice();
			// After an explicit close, ident opens the link again instead of failing.
			assertTrue(gen.ident().startsWith("HEWLETT-PACKARD,33120A,"));
		} finally {
			gen.closeDevice();
		}
	}

	/** Answers each prompt shown: types the serial into an empty field, then presses OK. */
	private static Thread answerPrompts(final String serial) {
		// The thread polls every 50 ms and acts only while some thread is blocked in a dialog
		// raised from Instrument.connect; it then walks the showing dialogs on the event thread.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// An interrupt during sleep throws and ends the thread through the catch, and
					// one between sleeps is seen by this check.
					while (!isInterrupted()) {
						Thread.sleep(50);
						if (!GuiTestSupport.waitsInDialog("Instrument.connect")) {
							continue;
						}
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								for (Window w : Window.getWindows()) {
									if ((w instanceof JDialog) && w.isShowing()) {
										press(w, serial);
									}
								}
							}
						});
					}
				} catch (Exception e) {
					// interrupted: the prompts are over
				}
			}
		};
		// A daemon thread cannot keep the JVM alive if it is never interrupted.
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void press(Container c, String serial) {
		for (Component child : c.getComponents()) {
			// Text fields are matched before the Container case because a JTextField is also a
			// Container; only empty fields get the serial, and the OK button is found by the look
			// and feel's label.
			if ((child instanceof JTextField) && ((JTextField) child).getText().isEmpty()) {
				((JTextField) child).setText(serial);
			} else if ((child instanceof JButton) && ((JButton) child).getText().equals(UIManager.getString("OptionPane.okButtonText"))) {
				((JButton) child).doClick();
			} else if (child instanceof Container) {
				// Fields and buttons sit inside nested panels, so the search recurses into each
				// container.
				press((Container) child, serial);
			}
		}
	}
}
