package stub;

import ex.switchx.SwitchSfp;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Stand-in for a browser's applet context: not a browser. It shows the soft front panel as a page
 * would: the applet gets the page's parameters (name=value arguments of the command line, for
 * example address=localhost port=7117 slot=1 deviceFamily=EX7000 debug=true) and a document base
 * (the documentBase parameter; by default a page with no host, so the address parameter is
 * used), and is initialized and started in a window; closing the window stops and destroys it.
 * showDocument is answered by printing the URL.
 *
 * Start: java -cp target/classes stub.AppletHostStandIn port=7117 slot=1 address=localhost
 */
@SuppressWarnings("deprecation")
public class AppletHostStandIn implements AppletStub, AppletContext {

	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Applet applet;
	private boolean active = false;

	public AppletHostStandIn(Applet applet, String... args) {
		this.applet = applet;
		for (String arg : args) {
			int split = arg.indexOf('=');
			if (split > 0) {
				parameters.put(arg.substring(0, split), arg.substring(split + 1));
			}
		}
		applet.setStub(this);
	}

	public static void main(String[] args) {
		AppletHostStandIn host = new AppletHostStandIn(new SwitchSfp(), args);
		javax.swing.SwingUtilities.invokeLater(() -> host.show());
	}

	/** Shows the page: init and start the applet in a window. */
	public JFrame show() {
		JFrame frame = new JFrame("Applet host stand-in");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				leave();
			}
		});
		frame.add(applet);
		frame.setSize(800, 600);
		applet.init();
		active = true;
		applet.start();
		frame.setVisible(true);
		return frame;
	}

	/** Leaves the page: stop and destroy the applet. */
	public void leave() {
		active = false;
		applet.stop();
		applet.destroy();
	}

	// AppletStub

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public URL getDocumentBase() {
		try {
			return new URL(parameters.getOrDefault("documentBase", "file:/"));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public URL getCodeBase() {
		// The code base is the document base here; a browser gives the location the applet's code
		// was loaded from, which can differ.
		return getDocumentBase();
	}

	@Override
	public String getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	@Override
	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	// AppletContext

	@Override
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	@Override
	public Image getImage(URL url) {
		return java.awt.Toolkit.getDefaultToolkit().getImage(url);
	}

	@Override
	public Applet getApplet(String name) {
		// Always null whatever the name, while a browser returns the applet of that name on the
		// page.
		return null;
	}

	@Override
	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	@Override
	public void showDocument(URL url) {
		System.out.println("showDocument: " + url);
	}

	@Override
	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + " (" + target + ")");
	}

	@Override
	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	@Override
	public void setStream(String key, InputStream stream) {
	}

	@Override
	public InputStream getStream(String key) {
		return null;
	}

	@Override
	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
