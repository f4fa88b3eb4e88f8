package ex;

import ex.platform.Errors;
import ex.platform.PlatformCore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.synth.SynthLookAndFeel;

public abstract class DefaultSfp extends JApplet implements Sfp {

	public static final long serialVersionUID = -1L;

	private int progressCount = 0;
	protected boolean isApplication = false;
	private boolean debug = false;
	private String address = null;
	private String port = null;
	private String chassis = null;
	private Slot selectedSlot = null;
	private String deviceFamily = null;
	
	protected Client baseClient = null;
	private Collection<Client> dupClients = null;
	private Collection<Runnable> runOnConnect = null;
	private Collection<Runnable> runOnDisconnect = null;

	private static final String debugParameter = "debug";
	private static final String addressParameter = "address";
	private static final String portParameter = "port";
	private static final String chassisParameter = "chassis";
	private static final String slotParameter = "slot";
	private static final String deviceFamilyParameter = "deviceFamily";
	private static final String addressPortDelimiter = ":";
	private static final int QUERY_TIMEOUT = 2500;
	private static final int STATUS_CLEAR_DELAY = 15000;

	private JFrame frame = null;
	private JPanel backPanel = null;
	private JPanel centerPanel = null;
	private JPanel connectBar = null;
	private JToggleButton connectButton = null;
	private JLabel addressLabel = null;
	private JTextField addressField = null;
	private JProgressBar progressBar = null;
	private JPanel statusBar = null;
	private JTextField statusField = null;
	private Timer statusClearTimer = null;

	private Component tabbedPanel = null;
	private ChangeListener tabChangeListener = null;
	private Component currentTab = null;

	private DiscoveryType discoveryType = null;
	private Collection<Slot> selectedSlots = null;

	/**
	 * This is the constructor for applications, which will generally inherit a
	 * SINGLE {@link DiscoveryType}
	 */
	public DefaultSfp() {
		discoveryType = DiscoveryType.SINGLE;
	}

	/**
	 * Constructs {@link Sfp} applets with the specified DiscoveryType. This
	 * DiscoveryType determines how the application selects a slot from
	 * available slots on a chassis.
	 * 
	 * {@link DiscoveryType.SINGLE }: Users must select from available slots,
	 * and that slot is used for device communication (default)
	 * 
	 * {@link DiscoveryType.MULTIPLE }: Users must select any number of eligible
	 * slots, and those slots are used for device communication. Panels need to
	 * interact with {@link Sfp.getSlots()} to iterate over all selected slots
	 * in their protocol
	 * 
	 * {@link DiscoveryType.ALL }: Any and all available slots are automatically
	 * available for device communication. Panels need to iterate over
	 * {@link Sfp.getSlots()} to iterate over all slots in their protocol
	 * 
	 * @param d
	 */
	public DefaultSfp(DiscoveryType d) {
		discoveryType = d;
	}

	public static void initStandalone(final DefaultSfp sfp, String[] args) {
		sfp.parseArgs(args);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame(sfp.getTitle());
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				// Handle windows being closed / iconified
				frame.addWindowListener(new WindowListener() {
					public void windowOpened(WindowEvent e) {
					}
					public void windowClosing(WindowEvent e) {
						sfp.close();
					}
					public void windowClosed(WindowEvent e) {
					}
					public void windowIconified(WindowEvent e) {
						Component tab = sfp.getVisibleTab();
						if (tab instanceof SfpPanel) {
							((SfpPanel) tab).visible(false);
						}
					}
					public void windowDeiconified(WindowEvent e) {
						Component tab = sfp.getVisibleTab();
						if (tab instanceof SfpPanel) {
							((SfpPanel) tab).visible(true);
						}
					}
					public void windowActivated(WindowEvent e) {
					}
					public void windowDeactivated(WindowEvent e) {
					}
					
				});
				frame.setSize(new Dimension(600, 400));
				// isApplication must be set before init(). init reads it to skip applet parameters
				// and slot discovery and to build the connect bar.
				sfp.isApplication = true;
				sfp.frame = frame;
				// The applet itself becomes the frame's content. init then replaces the applet's
				// own content pane with backPanel.
				frame.setContentPane(sfp);
				sfp.init();
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Extra application command-line parsing may be done here. By default,
	 * parseArgs() only checks for "-debug" and sets debug to true if found.
	 * 
	 * Make sure to call super.parseArgs(args) if overriding this method in a
	 * derivative class.
	 * 
	 * @param args
	 */
	public void parseArgs(String[] args) {
		for (String arg : args) {
			if (arg.equals("-debug")) {
				debug = true;
			}
		}
	}

	public void initParameters() {
		try {
			// Boolean.parseBoolean treats null or anything other than "true" (any case) as false.
			// It never throws this exception.
			debug = Boolean.parseBoolean(getParameter(debugParameter));
		} catch (NumberFormatException nfe) {
		}
	}
	
	public boolean initStandaloneCheck() {
		return true;
	}

	private static boolean setCustomLookAndFeel() {
		try {
			URL styleFile;
			if ((styleFile = DefaultSfp.class.getResource("VTIStyle.xml")) == null) {
				return false;
			}
			SynthLookAndFeel lookAndFeel = new SynthLookAndFeel();
			lookAndFeel.load(styleFile);
			UIManager.setLookAndFeel(lookAndFeel);
			return true;
		} catch (UnsupportedLookAndFeelException | IOException
				| ParseException e1) {
			return false;
		}
	}

	private static boolean setSystemLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			return true;
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e) {
			return false;
		}
	}

	@Override
	public void init() {
		
		// The Synth style resource is used when present. Otherwise the system look and feel is
		// used, and its failure is ignored.
		if (!setCustomLookAndFeel()) {
			setSystemLookAndFeel();
		}

		if (!isApplication()) {
			initParameters();
		} else if (!initStandaloneCheck()) {
			// A standalone subclass can veto startup here; the process exits with status 0.
			System.exit(0);
		}

		setContentPane(getBackPanel());
		statusClear();

		if (!isApplication()) {
			Client client = new Client();
			try {
				client.connect(getAddress(), getPort());

				if (discoveryType == DiscoveryType.ALL || discoveryType == DiscoveryType.MULTIPLE) {
					// Discover all slots in applet mode
					getSlots().clear();
					// The short timeout applies only during the scan. The default is restored
					// before this client becomes baseClient.
					client.setTimeout(QUERY_TIMEOUT);
					// Slot has 1 byte of address space
					for (int slot = 0; slot < Slot.MAX; slot++) {
						try {
							final Slot.Type type = query(client, slot, getChassis());
							if (type != Slot.Type.Unknown) {
								String moduleModel = null;
								try {
									moduleModel = PlatformCore.getModuleModel(client, slot, getChassis());
								} catch (Client.RetvalException e) {
									/* do nothing, this is okay */
								}
								getSlots().add(new Slot(slot, type, moduleModel));
							}
						} catch (Client.RetvalException e) {
							/* do nothing, this is okay */
						} catch (IOException e) {
							/* we have successfully reached the end of the device housing */
							break;
						}
					}
					client.setDefaultTimeout();
				} else if (discoveryType == DiscoveryType.SINGLE) {
					// In single discovery mode, the user must specify which slot to use; a
					// missing slot parameter fails to parse like a non-numeric one
					final int slot = Integer.decode(Objects.toString(getParameter(slotParameter), ""));
					final Slot.Type type = query(client, slot, getChassis());
					if (type != Slot.Type.Unknown) {
						String moduleModel = null;
						try {
							moduleModel = PlatformCore.getModuleModel(client, slot, getChassis());
						} catch (Client.RetvalException e) {
							/* do nothing, this is okay */
						}
						selectedSlot = new Slot(slot, type, moduleModel);
					}
				}

				// baseClient is assigned only after discovery succeeds. On failure, start() and
				// statusClear still see a disconnected state.
				baseClient = client;
				statusClear();
				runOnConnect();
			} catch (IOException e) {
				client.close();
				// A RetvalException whose return value is anything other than Errors.NO_MODULE is
				// reported as an incompatible device. That value, and every other IOException, is
				// reported with the platform's message instead.
				if (e instanceof Client.RetvalException && ((Integer) ((Client.RetvalException) e).getRetval()).intValue() != Errors.NO_MODULE) {
					statusWarning("Connect failed: incompatible device type");
				} else {
					statusWarning("Connect failed: " + PlatformCore.getMessage(e));
				}
			} catch (NumberFormatException ne) {
				client.close();
				statusWarning("Connect failed: unable to parse slot number");
			}
		}
	}

	@Override
	public void start() {
		if (baseClient != null) {
			Component[] children;
			// A tabbed pane is asked for its current children, so tabs added with addTab are
			// included. A single-tab layout falls back to getTabs().
			if (getTabbedPanel() instanceof JTabbedPane) {
				children = ((JTabbedPane) getTabbedPanel()).getComponents();
			} else {
				children = getTabs();
			}
			for (Component tab : children) {
				if (tab instanceof SfpPanel) {
					((SfpPanel) tab).start();
				}
			}

			Component bottom = getExtraPanel();
			if (bottom instanceof SfpPanel) {
				((SfpPanel) bottom).start();
			}
		}
	}

	@Override
	public void stop() {
		Component[] children;
		if (getTabbedPanel() instanceof JTabbedPane) {
			children = ((JTabbedPane) getTabbedPanel()).getComponents();
		} else {
			children = getTabs();
		}
		for (Component tab : children) {
			if (tab instanceof SfpPanel) {
				SfpPanel sfpTab = (SfpPanel) tab;
				// Only panels that report started are stopped, so stop() can be called repeatedly,
				// for example by doDisconnect and then close.
				if (sfpTab.isStarted()) {
					sfpTab.stop();
				}
			}
		}

		Component bottom = getExtraPanel();
		if (bottom instanceof SfpPanel) {
			SfpPanel sfpPanel = (SfpPanel) bottom;
			if (sfpPanel.isStarted()) {
				sfpPanel.stop();
			}
		}
	}

	public void close() {
		// Panels are stopped, then closed, then the connection is torn down in destroy().
		stop();
		for (Component tab : getTabs()) {
			if (tab instanceof SfpPanel) {
				((SfpPanel) tab).close();
			}
		}

		Component bottom = getExtraPanel();
		if (bottom instanceof SfpPanel) {
			((SfpPanel) bottom).close();
		}

		destroy();
	}

	@Override
	public void destroy() {
		if (baseClient != null) {
			// Disconnect handlers run only if a base client existed, and before it is closed.
			runOnDisconnect();
			baseClient.close();
			baseClient = null;
		}
		// Duplicated clients are closed and removed even when no base client is connected.
		Iterator<Client> i = getDupClients().iterator();
		while (i.hasNext()) {
			i.next().close();
			i.remove();
		}
	}

	@Override
	public abstract String getVersion();

	@Override
	public abstract String getTitle();

	@Override
	public void setTitle(String title) {
		if (frame != null) {
			frame.setTitle(title);
		}
	}

	// Subclasses identify the type of device in the given slot
	protected Slot.Type query(Client client, int slot, int chassis) throws IOException {
		return null;
	}

	/**
	 * This method initializes backPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getBackPanel() {
		if (backPanel == null) {
			backPanel = new JPanel();
			backPanel.setLayout(new BorderLayout());
			// if an applet, the DefaultSfp has only one display, and therefore
			// needs an outline. Otherwise, the parent has multiple displays and
			// border-lines are only needed between them
			// Also only add the connect bar if running in application mode
			if (isApplication()) {
				backPanel.add(getConnectBar(), BorderLayout.NORTH);
			} else {
				backPanel.setBorder(BorderFactory.createEtchedBorder());
			}
			backPanel.add(getCenterPanel(), BorderLayout.CENTER);
			backPanel.add(getStatusBar(), BorderLayout.SOUTH);
		}
		return backPanel;
	}

	/**
	 * This method initializes centerPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new BorderLayout());
			// top separator only if application without tabs (see above note
			// regarding required border lines)
			if (isApplication() && !(getTabbedPanel() instanceof JTabbedPane)) {
				centerPanel.add(new JSeparator(JSeparator.HORIZONTAL), BorderLayout.NORTH);
			}
			if (getTabbedPanel() != null) {
				centerPanel.add(getTabbedPanel(), BorderLayout.CENTER);
			}
			if (getExtraPanel() != null) {
				centerPanel.add(getExtraPanel(), BorderLayout.SOUTH);
			}
		}
		return centerPanel;
	}

	/**
	 * This method initializes connectBar
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getConnectBar() {
		if (connectBar == null) {
			connectBar = new JPanel();
			connectBar.setLayout(new GridBagLayout());
			// just use numbers instead of constants
			int nC = 0;
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = 0;
			c.insets = new Insets(5, 5, 5, 5);
			c.gridx = nC++;
			connectBar.add(getConnectButton(), c);
			c.gridx = nC++;
			connectBar.add(getAddressLabel(), c);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = nC++;
			c.weightx = 1.0;
			connectBar.add(getAddressField(), c);
		}
		return connectBar;
	}

	/**
	 * This method initializes connectButton
	 * 
	 * @return javax.swing.JToggleButton
	 */
	private JToggleButton getConnectButton() {
		if (connectButton == null) {
			connectButton = new JToggleButton();
			connectButton.setText("Connect");
			connectButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (getConnectButton().isSelected()) {
						doQuery();
					} else {
						doDisconnect();
					}
				}
			});
		}
		return connectButton;
	}

	/**
	 * This method initializes addressLabel
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getAddressLabel() {
		if (addressLabel == null) {
			addressLabel = new JLabel("Address:");
		}
		return addressLabel;
	}

	/**
	 * This method initializes addressField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getAddressField() {
		if (addressField == null) {
			addressField = new JTextField();
			addressField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doQuery();
				}
			});
		}
		return addressField;
	}

	private void doQuery() {
		getConnectButton().setEnabled(false);
		getAddressField().setEnabled(false);
		getAddressField().transferFocus();
		final Frame parentFrame = JOptionPane.getFrameForComponent(DefaultSfp.this);
		progressStart();
		SwingWorker<ArrayList<Slot>, Void> worker = new SwingWorker<ArrayList<Slot>, Void>() {
			public ArrayList<Slot> doInBackground() throws IOException {
				ArrayList<Slot> slots = new ArrayList<Slot>();
				Client client = new Client();
				client.connect(getAddress(), getPort());
				// The short per-query timeout keeps the scan's terminating IOException quick. This
				// client is closed after the scan, and doConnect opens its own.
				client.setTimeout(QUERY_TIMEOUT);
				getSlots().clear();
				// The previous selection is cleared during the scan and restored only if the new
				// scan finds an equal slot. So a reconnect keeps the user's slot only while it is
				// still present.
				Slot selectedSlotCopy = selectedSlot;
				selectedSlot = null;
				// Slot has 1 byte of address space
				try {
					for (int slotIndex = 0; slotIndex < Slot.MAX; slotIndex++) {
						try {
							final Slot.Type type = query(client, slotIndex, getChassis());
							if (type != Slot.Type.Unknown) {
								String moduleModel = null;
								try {
									moduleModel = PlatformCore.getModuleModel(client, slotIndex, getChassis());
								} catch (Client.RetvalException re) {
									/* do nothing, this is okay */
								}
								slots.add(new Slot(slotIndex, type, moduleModel));
							}
						} catch (Client.RetvalException e) {
							/* do nothing, this is okay */
						} catch (IOException e) {
							/* we have successfully reached the end of the device housing */
							break;
						}
					}
				} finally {
					client.close();
				}
				if (slots.contains(selectedSlotCopy)) {
					selectedSlot = selectedSlotCopy;
				}
				return slots;
			}

			public void done() {
				progressFinish();
				try {
					ArrayList<Slot> slots;
					// ALL appends the scan results to getSlots(), which doInBackground has already
					// cleared. MULTIPLE adds only the dialog's selection, and SINGLE sets
					// selectedSlot.
					if (discoveryType == DiscoveryType.ALL) {
						getSlots().addAll(get());
					} else if (discoveryType == DiscoveryType.MULTIPLE) {
						Slot[] slotArray = get().toArray(new Slot[0]);
						MultislotDialog md = new MultislotDialog(parentFrame, "Choose your slots", slotArray);
						md.setVisible(true);
						if (md.getInputMode() != MultislotDialog.InputMode.OK) {
							getConnectButton().setSelected(false);
							getConnectButton().setEnabled(true);
							getAddressField().setEnabled(true);
							return;
						}
						for (Object o : md.getSelected()) {
							if (o instanceof Slot) {
								getSlots().add((Slot) o);
							}
						}
					} else if (discoveryType == DiscoveryType.SINGLE) {
						slots = get();
						// The chooser is shown only when there are several slots. It preselects
						// the slot restored from the previous connection, otherwise the first one.
						// Cancelling resets the controls without connecting.
						if (slots.size() > 1) {
							Object[] slotArray = slots.toArray();
							Slot result = (Slot) JOptionPane.showInputDialog(
									getConnectButton().getRootPane(), "Please select a slot:\n", "Slot",
									JOptionPane.PLAIN_MESSAGE, null,
									slotArray,
									selectedSlot != null ? selectedSlot : slotArray[0]);
							if (result == null) {
								getConnectButton().setSelected(false);
								getConnectButton().setEnabled(true);
								getAddressField().setEnabled(true);
								return;
							}
							selectedSlot = result;
						} else if (slots.size() > 0) {
							for (Slot s : slots) {
								selectedSlot = s;
								break;
							}
						} else {
							getConnectButton().setSelected(false);
							getConnectButton().setEnabled(true);
							getAddressField().setEnabled(true);
							statusWarning("Query failed: no devices recognized");
							return;
						}
					}
					doConnect();
				} catch (InterruptedException ie) {
				} catch (ExecutionException ee) {
					getConnectButton().setSelected(false);
					getConnectButton().setEnabled(true);
					getAddressField().setEnabled(true);
					final Throwable cause = ee.getCause();
					String message = cause != null && cause.getMessage() != null ? cause.getMessage() : ee.getMessage();
					statusWarning("Query failed: " + message);
				}
			}
		};
		worker.execute();
	}

	private void doConnect() {
		getConnectButton().setEnabled(false);
		getAddressField().setEnabled(false);
		getAddressField().transferFocus();
		progressStart();
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			public Void doInBackground() throws IOException {
				Client client = new Client();
				client.connect(getAddress(), getPort());
				// baseClient is written from the worker thread. done() runs on the EDT only after
				// this returns.
				baseClient = client;
				return null;
			}

			public void done() {
				progressFinish();
				try {
					get();
					getConnectButton().setText("Disconnect");
					getConnectButton().setEnabled(true);
					getConnectButton().setSelected(true);
					statusClear();
					runOnConnect();
					// Panels are started only after the onConnect callbacks have run, so those
					// callbacks see the new client before any panel does.
					start();
				} catch (InterruptedException ie) {
				} catch (ExecutionException ee) {
					getConnectButton().setSelected(false);
					getConnectButton().setEnabled(true);
					getAddressField().setEnabled(true);
					final Throwable cause = ee.getCause();
					String message = cause != null && cause.getMessage() != null ? cause.getMessage() : ee.getMessage();
					statusWarning("Connect failed: " + message);
				}
			}
		};
		worker.execute();
	}

	private void doDisconnect() {
		// stop() runs before destroy() so panels halt before the client closes and onDisconnect
		// handlers fire.
		stop();
		destroy();
		getConnectButton().setText("Connect");
		getAddressField().setEnabled(true);
	}

	/**
	 * This method initializes statusBar
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getStatusBar() {
		if (statusBar == null) {
			statusBar = new JPanel();
			statusBar.setName("Status");
			int nC = 0;
			statusBar.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = nC++;
			c.gridy = 0;
			c.weightx = 1.0;
			c.insets = new Insets(2, 2, 2, 2);
			statusBar.add(getStatusField(), c);
			c = new GridBagConstraints();
			c.gridx = nC++;
			c.gridy = 0;
			c.insets = new Insets(2, 2, 2, 2);
			statusBar.add(getProgressBar(), c);
		}
		return statusBar;
	}

	/**
	 * This method initializes statusField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getStatusField() {
		if (statusField == null) {
			statusField = new JTextField();
			statusField.setEditable(false);
			statusField.setName("Status");
		}
		return statusField;
	}

	/**
	 * This method initializes progressBar
	 * 
	 * @return javax.swing.JProgressBar
	 */
	private JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
		}
		return progressBar;
	}

	/**
	 * With two or more non-null tabs a JTabbedPane is built and cached. With exactly one, that tab
	 * is returned directly and nothing is cached, so tabbedPanel stays null. Callers use
	 * instanceof JTabbedPane to tell the cases apart.
	 */
	private Component getTabbedPanel() {
		if (tabbedPanel == null) {
			int tabCount = 0;
			for (Component tab : getTabs()) {
				if (tab != null) {
					tabCount++;
				}
				// Counting stops at 2 because only "more than one" matters.
				if (tabCount > 1) {
					break;
				}
			}
			if (tabCount > 1) {
				JTabbedPane tabbedPane = new JTabbedPane();
				tabbedPanel = tabbedPane;
				for (Component tab : getTabs()) {
					if (tab != null) {
						tabbedPane.addTab(tab.getName(), tab);
					}
				}
				tabbedPane.addChangeListener(getTabChangeListener());
				if (getDefaultTab() != null) {
					tabbedPane.setSelectedComponent(getDefaultTab());
				}
			} else if (tabCount > 0) {
				for (Component tab : getTabs()) {
					if (tab != null) {
						return tab;
					}
				}
			}
		}
		return tabbedPanel;
	}

	protected ChangeListener getTabChangeListener() {
		if (tabChangeListener == null) {
			tabChangeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					JTabbedPane tabbedPanel = (JTabbedPane) getTabbedPanel();
					Component selectedTab = tabbedPanel.getSelectedComponent();
					// Only the tab that is being hidden and the tab that is becoming visible are
					// notified. Reselecting the same tab does nothing.
					if (currentTab != selectedTab) {
						if (currentTab instanceof SfpPanel) {
							((SfpPanel) currentTab).visible(false);
						}
						if (selectedTab instanceof SfpPanel) {
							((SfpPanel) selectedTab).visible(true);
						}
						currentTab = selectedTab;
					}
				}

			};
		}
		return tabChangeListener;
	}

	/**
	 * This function refers to the return of tabs listed in the class
	 * construction.
	 * 
	 * @return list of tabs that should be displayed
	 */
	protected abstract Component[] getTabs();

	protected Component getDefaultTab() {
		return null;
	}

	@Override
	public void setVisibleTab(Component tab) {
		if (getTabbedPanel() instanceof JTabbedPane) {
			((JTabbedPane) getTabbedPanel()).setSelectedComponent(tab);
		}
	}

	@Override
	public Component getVisibleTab() {
		if (getTabbedPanel() instanceof JTabbedPane) {
			return ((JTabbedPane) getTabbedPanel()).getSelectedComponent();
		}
		return null;
	}

	protected void addTab(Component tab) {
		if (getTabbedPanel() instanceof JTabbedPane) {
			((JTabbedPane) getTabbedPanel()).addTab(tab.getName(), tab);
		}
	}

	protected void removeTab(Component tab) {
		if (getTabbedPanel() instanceof JTabbedPane) {
			((JTabbedPane) getTabbedPanel()).remove(tab);
		}
	}

	/**
	 * Each call returns a new separator. getCenterPanel adds one instance, and later calls return
	 * different ones, so start, stop and close never find an SfpPanel here unless a subclass
	 * overrides this.
	 */
	protected Component getExtraPanel() {
		return new JSeparator(JSeparator.HORIZONTAL);
	}

	@Override
	public boolean isApplication() {
		return this.isApplication;
	}

	@Override
	public synchronized void progressStart() {
		progressCount++;
		if (progressCount == 1) {
			getProgressBar().setIndeterminate(true);
		}
	}

	@Override
	public synchronized void progressFinish() {
		progressCount--;
		if (progressCount <= 0) {
			progressCount = 0;
			getProgressBar().setIndeterminate(false);
		}
	}

	@Override
	public synchronized boolean inProgress() {
		return progressCount > 0;
	}

	@Override
	public void statusInfo(final String message) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				getStatusField().setForeground(Color.BLACK);
				getStatusField().setText(message);
				getStatusClearTimer().restart();
			}
		});
	}

	@Override
	public void statusWarning(final String message) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				getStatusField().setForeground(Color.RED);
				getStatusField().setText(message);
				getStatusClearTimer().restart();
			}
		});
	}

	protected void statusClear() {
		// Shows Connected only when baseClient exists and reports connected.
		statusInfo(baseClient != null && baseClient.isConnected() ? "Connected" : "Disconnected");
	}

	public Timer getStatusClearTimer() {
		if (statusClearTimer == null) {
			// The single-shot timer reverts the status text to the connection state 15 s after the
			// last message. Each new message restarts it.
			statusClearTimer = new Timer(STATUS_CLEAR_DELAY, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					statusClear();
				}
			});
			statusClearTimer.setRepeats(false);
		}
		return statusClearTimer;
	}

	@Override
	public boolean isDebug() {
		return debug;
	}

	/*
	 * Gets the device address in a format specified by the hosting webpage This
	 * value is preserved after first fetch.
	 */
	private String getAddress() {
		if (isApplication()) {
			final String[] entries = getAddressField().getText().split(addressPortDelimiter);
			if (entries.length > 0) {
				address = entries[0];
			} else {
				address = "";
			}
		} else {
			if (address == null) {
				// First try to get it from the document location, otherwise try to
				// get it from the configuration parameters
				address = getDocumentBase().getHost();
				if (address == null || address.isEmpty()) {
					address = getParameter(addressParameter);
				}
			}
		}
		return address;
	}

	/*
	 * Gets the port number in a format specified by the hosting webpage This
	 * value is preserved after first fetch.
	 */
	private String getPort() {
		if (isApplication()) {
			final String[] entries = getAddressField().getText().split(addressPortDelimiter);
			if (entries.length > 1) {
				port = entries[1];
			} else {
				port = "";
			}
		} else {
			if (port == null) {
				port = getParameter(portParameter);
			}
		}
		return port;
	}

	/*
	 * Gets the chassis number in a format specified by hosting webpage
	 * This value is preserved after first fetch.
	 */
	@Override
	public int getChassis() {
		if (isApplication()) {
			final String[] entries = getAddressField().getText().split(addressPortDelimiter);
			if (entries.length > 2) {
				chassis = entries[2];
			} else {
				chassis = "-1";
			}
		} else {
			if (chassis == null) {
				// In applet mode the chassis parameter is read only when the port parses to
				// exactly 80; any other port leaves chassis at -1. A null or non-numeric port
				// throws NumberFormatException here.
				if (Integer.parseInt(port) == 80) {
					chassis = getParameter(chassisParameter);
				} else {
					chassis = "-1";
				}
			}
		}
		return Integer.parseInt(chassis);
	}

	/*
	 * Gets the index of the selected slot, or -1 if no slot is selected.
	 */
	@Override
	public int getSlot() {
		if (selectedSlot == null) {
			return -1;
		}
		return selectedSlot.getIndex();
	}

	@Override
	public Collection<Slot> getSlots() {
		if (selectedSlots == null) {
			selectedSlots = new ArrayList<Slot>();
		}
		return selectedSlots;
	}

	@Override
	public Client getConnectedClient() throws IOException {
		if (baseClient != null && baseClient.isConnected()) {
			return baseClient;
		} else {
			throw new IOException("Not connected.");
		}
	}

	@Override
	public void dupConnectedClient(Client client) throws IOException {
		Client baseClient = getConnectedClient();
		// Re-pointing the base client itself, or null, is ignored. Any existing connection on
		// client is closed first, and it is reconnected to the base client's address and port. The
		// contains check keeps the list free of duplicates.
		if (client != null && client != baseClient) {
			Collection<Client> dupClients = getDupClients();
			if (client.isConnected()) {
				client.close();
			}
			client.connect(baseClient.getInetAddress(), baseClient.getPort());
			if (!dupClients.contains(client)) {
				getDupClients().add(client);
			}
		}
	}

	/**
	 * synchronized makes the lazy creation happen once when called from worker threads. The list
	 * itself is a synchronized wrapper.
	 */
	private synchronized Collection<Client> getDupClients() {
		if (dupClients == null) {
			dupClients = Collections.synchronizedList(new ArrayList<Client>());
		}
		return dupClients;
	}

	private void runOnConnect() {
		for (Runnable r : getRunOnConnect()) {
			r.run();
		}
	}

	@Override
	public void onConnect(Runnable r) {
		getRunOnConnect().add(r);
	}

	private synchronized Collection<Runnable> getRunOnConnect() {
		if (runOnConnect == null) {
			// A set, so registering the same Runnable twice runs it once. Iteration order is
			// unspecified.
			runOnConnect = Collections.synchronizedSet(new HashSet<Runnable>());
		}
		return runOnConnect;
	}

	private void runOnDisconnect() {
		for (Runnable r : getRunOnDisconnect()) {
			r.run();
		}
	}

	@Override
	public void onDisconnect(Runnable r) {
		getRunOnDisconnect().add(r);
	}

	/**
	 * Unlike the onConnect set, this set is a plain HashSet, not a synchronized wrapper.
	 */
	private synchronized Collection<Runnable> getRunOnDisconnect() {
		if (runOnDisconnect == null) {
			runOnDisconnect = new HashSet<Runnable>();
		}
		return runOnDisconnect;
	}

	@Override
	public void showDocument(URL url) {
		if (!isApplication()) {
			getAppletContext().showDocument(url, "_blank");
		} else {
			final String name = System.getProperty("os.name");
			// Only Windows can launch a browser here. Other systems get a status warning instead.
			if (name.contains("Windows")) {
				try {
					Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
				} catch (IOException e) {
					statusWarning("Failed to open a browser: " + e.getMessage());
				}
				return;
			}
			statusWarning("Opening an external browser is not implemented for "
					+ name);
		}
	}

	@Override
	public String getDeviceFamily() {
		if (deviceFamily == null && !isApplication()) {
			deviceFamily = getParameter(deviceFamilyParameter);
		}
		if (deviceFamily == null) {
			deviceFamily = "";
		}
		return deviceFamily;
	}

	@Override
	public int getWidth() {
		// In application mode the size reported is the frame's, not the content pane's.
		if (isApplication() && frame != null) {
			return frame.getWidth();
		}
		return super.getWidth();
	}

	@Override
	public int getHeight() {
		if (isApplication() && frame != null) {
			return frame.getHeight();
		}
		return super.getHeight();
	}

	/* This enum handles the device discovery mode for the given SFP */
	protected enum DiscoveryType {
		SINGLE, /* In single discovery mode, the user must specify which slot to use */
		MULTIPLE, /* In multiple discovery mode, the user must specify slots */
		ALL; /* In multislot discovery mode, the user is given any and all available slots */
	}
}
