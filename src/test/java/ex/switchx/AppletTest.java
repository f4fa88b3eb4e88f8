package ex.switchx;

import static ex.GuiTestSupport.*;
import static org.junit.Assert.*;

import ex.ChassisRule;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.junit.ClassRule;
import org.junit.Test;

import stub.AppletHostStandIn;

/**
 * The applet form: DefaultSfp.init() reads its address, port and slot from the page and connects
 * without the connect bar.
 */
public class AppletTest {

	@ClassRule
	public static ChassisRule stand = new ChassisRule();

	private static SwitchSfp showPage(String... parameters) {
		SwitchSfp sfp = new SwitchSfp();
		AppletHostStandIn host = new AppletHostStandIn(sfp, parameters);
		JFrame frame = onEdt(() -> host.show());
		waitFor("page shown", () -> frame.isShowing());
		return sfp;
	}

	@Test
	public void pageParametersSelectTheSlot() {
		// Slot 2 with a device family must connect, keep both values and show the Device Info and
		// Monitor and Control tabs in that order.
		SwitchSfp sfp = showPage("address=localhost", "port=" + stand.port, "slot=2", "deviceFamily=EX7000");
		waitFor("connected", () -> "Connected".equals(status(sfp)));
		assertEquals(2, sfp.getSlot());
		assertEquals("EX7000", sfp.getDeviceFamily());
		JTabbedPane tabs = find(sfp, JTabbedPane.class, t -> true);
		assertEquals("Device Info", tabs.getTitleAt(0));
		assertEquals("Monitor and Control", tabs.getTitleAt(1));
	}

	@Test
	public void wrongParametersShowTheirStatusLines() {
		// Each bad slot ends in its own Connect failed line: a slot that is not a number, the
		// empty slot 5, and slot 0, refused as an incompatible device type.
		SwitchSfp badSlot = showPage("address=localhost", "port=" + stand.port, "slot=one");
		waitFor("parse failure", () -> "Connect failed: unable to parse slot number".equals(status(badSlot)));
		SwitchSfp emptySlot = showPage("address=localhost", "port=" + stand.port, "slot=5");
		waitFor("empty slot", () -> "Connect failed: No module in slot".equals(status(emptySlot)));
		SwitchSfp platform = showPage("address=localhost", "port=" + stand.port, "slot=0");
		waitFor("incompatible", () -> "Connect failed: incompatible device type".equals(status(platform)));
	}
}
