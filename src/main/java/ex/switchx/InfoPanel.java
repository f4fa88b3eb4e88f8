/*
 * Shows a read-only HTML summary of the module in the current slot: its manufacturer, model and
 * description, plus the soft front panel, FPGA, CPLD, firmware and configuration file versions.
 * start() queries the device on a SwingWorker thread through updateGlobals(), which fills the
 * identity and version fields. done() then renders those fields with updateTextPane() on the event
 * thread. The disconnected flag, set again by the onDisconnect callback, limits this query to the
 * first start() after each connection. stop() clears the queried fields and re-renders, so only
 * the soft front panel version stays in the list.
 */
package ex.switchx;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.SfpPanel;
import ex.platform.PlatformCore;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.SystemInfo;
import ex.util.EXP2Restful;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.html.parser.ParserDelegator;

import org.w3c.dom.Document;

public class InfoPanel extends JPanel implements SfpPanel {
	public static final long serialVersionUID = -1;
	
	private Sfp sfpCalls = null;
	
	private boolean isStarted = false;
	/**
	 * Starts true so the first start() queries the device; start() clears it and the disconnect
	 * callback sets it again.
	 */
	private boolean disconnected = true;
	
	private URL logoUrl = null;
	private String firmwareVersion = null;
	private String configurationVersion = null;
	private String manufacturer = null;
	private String model = null;
	private String description = null;
	private String fpgaVersion = null;
	private String cpldVersion = null;
	
	private JScrollPane scrollPane = null;
	private JTextPane textPane = null;
	
	public InfoPanel(final Sfp sfpCalls) {
		this.sfpCalls = sfpCalls;
		
		initialize();
	}
	
	private void initialize() {
		// Only this one device family gets a logo; any other family shows no image above the text.
		if (sfpCalls.getDeviceFamily().equals("EX7000")) {
			logoUrl = DefaultSfp.class.getResource("images/microwave/VTImicrowave.png");
		}
		
		setLayout(new BorderLayout());
		add(getScrollPane(), BorderLayout.CENTER);
		// Renders once before any query, so the pane first lists only the soft front panel
		// version.
		updateTextPane();
		
		sfpCalls.onDisconnect(new Runnable() {
			@Override public void run() {
				disconnected = true;
			}
		});
	}

	@Override public void start() {
		isStarted = true;

		if (disconnected) {
			// Cleared before the worker is launched, so a second start() while the query is still
			// running does not launch another one.
			disconnected = false;

			// Paired with progressFinish() in done(), which runs whether or not the query failed.
			sfpCalls.progressStart();
			new SwingWorker<Void, Void>() {
				@Override
				public Void doInBackground()
					throws IOException, ConfigurationException {
					// Runs off the event thread, writing the fields that done() reads after get()
					// returns.
					updateGlobals();
					return null;
				}

				@Override public void done() {
					sfpCalls.progressFinish();
					// get() rethrows any failure from updateGlobals() as ExecutionException, which
					// becomes a status warning; fields already set before the failure stay set and
					// are shown.
					try {
						get();
					} catch (InterruptedException iex) {
					} catch (ExecutionException eex) {
						sfpCalls.statusWarning("Failed to query device information: " + PlatformCore.getMessage(eex));
					}
					updateTextPane();
				}
			}.execute();
		}
	}

	@Override public boolean isStarted() {
		return isStarted;
	}

	@Override public void stop() {
		isStarted = false;
		
		// Clearing these hides every device line in the next render; the soft front panel version
		// comes from sfpCalls and still shows.
		firmwareVersion = null;
		configurationVersion = null;
		manufacturer = null;
		model = null;
		description = null;
		fpgaVersion = null;
		cpldVersion = null;
		updateTextPane();
	}

	@Override public void close() {
	}
	
	@Override public void visible(boolean isVisible) {
	}

	@Override public void locked(boolean isLocked) {
	}
	
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getTextPane());
		}
		
		return scrollPane;
	}
	
	private JTextPane getTextPane() {
		if (textPane == null) {
			new ParserDelegator();
			textPane = new JTextPane();
			textPane.setEditable(false);
			// The HTML content type makes setText() parse the markup that updateTextPane() builds.
			textPane.setContentType("text/html");
		}
		
		return textPane;
	}
	
	private void updateGlobals()
		throws IOException, ConfigurationException {
		Client connectedClient = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		int chassis = sfpCalls.getChassis();

		// A RetvalException from the version query leaves firmwareVersion unchanged and the
		// configuration is still read; an IOException ends the whole query and reaches done() as a
		// warning.
		try {
	    	firmwareVersion = PlatformCore.getModuleVersion(connectedClient, slot, chassis);
		} catch (Client.RetvalException rex) { }
		try {
			// A ConfigurationException anywhere in this block skips the remaining steps, including
			// the FPGA and CPLD queries.
			Document document = SwitchCore.getConfiguration(connectedClient, slot, "moduleDefinition.dcf", chassis);
			configurationVersion = Configurations.getVersion(document);
			
			SystemInfo info = Configurations.compileSystemInfo(document);
			// When no system info is compiled, manufacturer, model and description keep their
			// previous values.
			if (info != null) {
				manufacturer = info.manufacturer;
				model = info.model;
				description = info.description;
			}
						
			fpgaVersion = EXP2Restful.switchGetFPGAVersion(connectedClient, slot, chassis);
			cpldVersion = EXP2Restful.switchGetCPLDVersion(connectedClient, slot, chassis);
		} catch (ConfigurationException cex) { }
	}
	
	private void updateTextPane() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<html>\n<head>\n<title>Device Info</title>\n</head>\n<body>\n");
		if (logoUrl != null) sb.append("<p><img src='"+logoUrl+"' alt='logo'></p>\n");
		
		String title = null;
		String lines = "";
		// Builds the heading: with manufacturer "M" and model "X", title becomes "M" and then
		// "M<br>X", so both appear on two lines; with only one of them the heading is that value
		// alone, and with neither no heading is written.
		if (manufacturer != null && !manufacturer.isEmpty()) {
			title = lines + manufacturer;
			lines += title + "<br>";
		}
		
		if (model != null && !model.isEmpty()) {
			title = lines + model;
			lines += title + "<br>";
		}
		
		if (title != null) sb.append("<h2>"+title+"</h2>\n");
		if (description != null && !description.isEmpty()) sb.append("<p>"+description+"</p>\n");
		
		sb.append("<p><b><u>Version Information</u></b></p>\n<ul>\n");
		sb.append("<li>Soft Front Panel Version: <tt>"+sfpCalls.getVersion()+"</tt>\n");
		// Each optional version line is added only when its value is non-null and non-empty.
		if (fpgaVersion != null && !fpgaVersion.isEmpty()) {
			sb.append("<li>FPGA Version: <tt>"+fpgaVersion+"</tt>\n");
		}
		if (cpldVersion != null && !cpldVersion.isEmpty()) {
			sb.append("<li>CPLD Version: <tt>"+cpldVersion+"</tt>\n");
		}
		if (firmwareVersion != null && !firmwareVersion.isEmpty()) {
			sb.append("<li>Firmware Version: <tt>"+firmwareVersion+"</tt>\n");
		}
		if (configurationVersion != null && !configurationVersion.isEmpty()) {
			sb.append("<li>Configuration File Version: <tt>"+configurationVersion+"</tt>\n");
		}
		sb.append("</ul>\n");
		
		sb.append("</body>\n</html>\n");
		
		getTextPane().setText(sb.toString());
	}
}
