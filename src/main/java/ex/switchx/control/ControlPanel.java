package ex.switchx.control;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.SfpPanel;
import ex.platform.Errors;
import ex.platform.PlatformCore;
import ex.spec.Platform;
import ex.spec.Switch;
import ex.swing.FlowBreak;
import ex.swing.FlowPanel;
import ex.swing.FormSubmitListener;
import ex.swing.MenuButton;
import ex.swing.ShapeIcon;
import ex.switchx.SwitchCore;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Display;
import ex.switchx.configuration.Pio;
import ex.switchx.configuration.Root;
import ex.switchx.configuration.SystemInfo;
import ex.switchx.path.BaseChannel;
import ex.switchx.path.Channel;
import ex.switchx.path.ConnectionException;
import ex.switchx.path.Connections;
import ex.switchx.path.Connections.ConnectMode;
import ex.switchx.path.Connections.Path;
import ex.switchx.path.MetaChannel;
import ex.util.Arrays;
import ex.util.DebugLog;
import ex.util.EXP2Restful;
import ex.util.IntegerBitSet;
import ex.util.NamedInteger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.EditorKit;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLEditorKit;

import org.w3c.dom.Document;

public class ControlPanel
        extends JPanel
        implements SfpPanel {
    public static final long serialVersionUID = -1L;

    /** Monitor timeout, in seconds. */
    private static int MONITOR_TIMEOUT_SEC = 3;

    /** Monitor timeout, nano-seconds portion. */
    private static int MONITOR_TIMEOUT_NSEC = 0;
    
    /** Connection monitor refresh period, in milliseconds. */
    private static int MONITOR_TASK_PERIOD = 2000;
    
    /** Connection monitor settling status mask. */
    private static int SETTLING_MASK = 0x0001;
    
    /** Minimum divider size. */
    private static int MIN_DIVIDER_SIZE = 6;
    
    /** Default divider location, as a percentage of available width. */
    private static double RESIZE_WEIGHT = 0.6;

    /** Maxiumum default divider location, as a percentage of available width.
     * Smaller values give priority to showing additional information over
     * the main content (coils). If set to 1.0, will prevent displaying
     * additional information. */
    private static double MAX_DIVIDER_PROPORTION = 0.8;
    
    /** Limit on number of discovered paths. */
    private static int DISCOVER_PATHS_LIMIT = 2000;
    
    /** Current log or null. */
    private DebugLog log = null;
    
    /** Date log file created. */
    Calendar logDate = new GregorianCalendar();
    
    /** Platform model. */
    private String model = null;
    
    /** SFP interface. */
    private Sfp sfpCalls = null;
    
    /** Is being started. */
    private boolean isStarted = false;
    
    /** Is visible. */
    private boolean isVisible = false;
    
    /** Is locked. */
    private boolean isLocked = false;
    
    /** Initially locked. */
    private boolean initLocked = true;
    
    /** Is disconnected. */
    private boolean disconnected = true;
    
    /** Relays are settling or settled. */
    private boolean settling = true;
    
    /** Use asynchronous indicators. */
    private boolean asyncIndicators = false;
    
    /** Coil state change sequence number. Incremented each time the coils
     * are changed by the user. */
    private AtomicInteger changeSeq = new AtomicInteger();
    
    /** Current control mode. */
    private ControlMode currentControlMode = null;

    
    /**
     * Set by the self-test worker for the whole polling loop. The monitor thread checks it on each
     * pass and skips both the coil readback and the REST debounce query while it is true, so the
     * display is not refreshed from the card during a test.
     */
    private boolean isSelfTestRunning = false;

    
    /**
     * Filled by initConfiguration from the card. SYNC and ASYNC enable the Self Test button only
     * when this is true; the other modes disable the button whatever its value.
     */
    private boolean isSelfTestSupported = false;

    
    /**
     * Records whether the user answered Yes to the cable prompt in doPerform. The worker's done()
     * fetches and shows test results only when it is true, and the failure path clears it, so
     * nothing is read back for a test that never ran or was interrupted.
     */
    private boolean isSelfTestExecuted = false;

   
    /** Bit set with all coils clear. Initialized by initConfiguration(). */
    private IntegerBitSet clearBitSet = null;
    
    /** Pending coil state bit set. This bit set is modified as paths are
     * connected and disconnected. */
    private IntegerBitSet pendingBitSet = null;
    
    /** Applied coil state bit set. This bit set is modified as set state
     * operations actually complete. */
    private IntegerBitSet appliedBitSet = null;
    
    /** Bit mask indicating coils controlled by reset mode. */
    private IntegerBitSet resetMask = null;
    
    /** Bit mask indicating coils not affected by 'clear' or 'reset'. */
    private IntegerBitSet clearResetMask = null;
    
    /** Default channel map. */
    private Map<String,BaseChannel> baseChannels = null;
    
    /** Meta channel map. */
    private Map<String,MetaChannel> metaChannels = null;
    
    /** External dummy connections. */
    private Collection<Connections.DummyConnection> externalConnections = null;
    
    /** Pending paths in asynchronous control mode. */
    private List<PendingPath> pendingPaths = null;
    
    /** Displayed components. */
    private Collection<SwitchCore.DisplayEntry> displays = null;
    
    /** Controllable components. */
    private Collection<Controllable> controllables = null;
    
    /** Form listeners map. */
    private HashMap<String,FormSubmitListener> formListeners = null;
    
    /** Components change listener. */
    private ChangeListener changeListener = null;
    
    /** Monitoring timer. */
    private Timer timer = null;
    
    /** Channel search statistics. */
    private Connections.Stats searchStats = null;
    
    /** Asynchronous monitor client. */
    private Client monitorClient = null;
    
    /** Asynchronous monitor thread. */
    private Thread monitorThread = null;
    
    /** Asynchronous monitor task. */
    private TimerTask monitorTask = null;
    
    /** Toolbar. */
    private JToolBar toolBar = null;
    
    /** Help menu. */
    private AbstractButton helpMenu = null;
    
    /** Legend colors menu item. */
    private AbstractButton colorMenu = null;
    
    /** Mode menu. */
    private AbstractButton modeMenu = null;
    
    /** Mode button group. */
    private ButtonGroup modeGroup = null;
    
    /** Monitor mode button. */
    private JRadioButtonMenuItem monitorModeButton = null;
    
    /** Synchronous mode button. */
    private JRadioButtonMenuItem syncModeButton = null;
    
    /** Asynchronous mode button. */
    private JRadioButtonMenuItem asyncModeButton = null;
    
    /** Mode button listener. */
    private ItemListener modeListener = null;
    
    /** Save state menu. */
    private AbstractButton saveStateMenu = null;
    
    /** Save state button. */
    private AbstractButton saveStateButton = null;
    
    /** Load state button. */
    private AbstractButton loadStateButton = null;
    
    /** Erase state button. */
    private AbstractButton eraseStateButton = null;
    
    /** Self Test. */
    private AbstractButton selftestButton = null;

    
    /**
     * Created on first use by getSelftestDialog, parented to the frame found from this panel's
     * root pane at that moment.
     */
    private PerformDialog performDialog = null;

    /**
     * Toolbar button that opens the path dialog; setControlMode enables it only in SYNC and ASYNC,
     * because doConnect ignores every other mode.
     */
    private AbstractButton pathButton = null;
    
    /** Path dialog. */
    private PathDialog pathDialog = null;
    
    /** Stats menu. */
    private AbstractButton debugMenu = null;
    
    /** Show stats button. */
    private AbstractButton showStatsButton = null;
    
    /** Clear stats button. */
    private AbstractButton clearStatsButton = null;
    
    /** Show search button. */
    private AbstractButton showSearchButton = null;
    
    /** Show in-use button. */
    private AbstractButton showInUseButton = null;
    
    /** Show connections button. */
    private AbstractButton showConnectionsButton = null;
    
    /** Set external channel button. */
    private AbstractButton setExternalChannelButton = null;
    
    /** Clear external channel button. */
    private AbstractButton clearExternalChannelButton = null;
    
    /** Add external connection button. */
    private AbstractButton addExternalConnectionButton = null;
    
    /** Remove external connection button. */
    private AbstractButton removeExternalConnectionButton = null;
    
    /** Reset button. */
    private AbstractButton resetButton = null;
    
    /** Split pane of controls panel and side panel. */
    private JSplitPane splitPane = null;
    
    /** Control panel. */
    private JPanel mainPanel = null;
    
    /** Header panel. */
    private JPanel headerPanel = null;
    
    /** Header label. */
    private JLabel headerLabel = null;
    
    /** Apply button. */
    private AbstractButton applyButton = null;
    
    /** Revert button. */
    private AbstractButton revertButton = null;
    
    /** Zoom button. */
    private JSpinner zoomButton = null;
    
    /** Zoom change listener. */
    private ChangeListener zoomListener = null;
    
    /** Center scroll pane containing components. */
    private JScrollPane centerScrollPane = null;
    
    /** Center panel containing components. */
    private JPanel centerPanel = null;
    
    /** Center panel layout manager. */
    private LayoutManager centerPanelLayout = null;
    
    /** Side scroll pane for displaying information. */
    private JScrollPane infoScrollPane = null;
    
    /** Side pane for displaying information. */
    private JTextPane infoPane = null;
    
    /** Information link listener. */
    private HyperlinkListener infoLinkListener = null;
    
    /**
     * Constructor.
     * @param sfpCalls interface to SFP calls.
     * @param initLocked true if card should default into Sync Mode
     */
    public ControlPanel(Sfp sfpCalls,boolean initLocked) {
        // sfpCalls must be stored before initialize() runs, because building the toolbar asks it
        // whether debug mode is on and initialize() registers the disconnect callback on it.
        this.sfpCalls = sfpCalls;
        // Decides which mode radio button is preselected: SYNC when true, MONITOR when false.
        // start() later applies that selection through resetControlMode.
        this.initLocked = initLocked;
        initialize();
    }

    /**
     * Builds the static parts of the panel: the toolbar, which creates every menu and button, and
     * the split pane holding the component area and the hidden side pane. The components
     * themselves are built later in initComponents.
     */
    private void initialize() {
        setLayout(new BorderLayout());
        add(getToolBar(),BorderLayout.NORTH);
        add(getSplitPane(),BorderLayout.CENTER);
        // Force a reload of the configuration on the next start.
        sfpCalls.onDisconnect(new Runnable() {
            // Only a flag is set; nothing is torn down here. The next start() sees it and reloads
            // the configuration and rebuilds the components.
            public void run() {
                disconnected = true;
            }
        });
    }

    
    /*
     * Methods that are part of the SfpPanel interface.
     */

    /** {@inheritDoc} */
    public void start() {
        // Set before any work so visible() and other callers see the panel as started while the
        // configuration loads in the background.
        isStarted = true;
        // True on the first start, since the field starts true, and after each disconnect
        // callback; otherwise the loaded configuration is reused.
        if (disconnected) {
            disconnected = false;
            // Paired with progressFinish at the top of done(), which runs whether or not loading
            // succeeded.
            sfpCalls.progressStart();
            // Configuration loading runs off the EDT because it makes network calls. The
            // components are rebuilt in done(), back on the EDT, and only after get() succeeds. If
            // loading fails, disconnected is set again, so a later start() retries the load.
            new SwingWorker<Void,Void>() {
                public Void doInBackground() throws ConfigurationException, IOException {
                    initConfiguration();
                    return null;
                }
                public void done() {
                    sfpCalls.progressFinish();
                    try {
                        get();
                        // Empties and hides the side pane before the rebuild, so information about
                        // the old configuration is not left showing.
                        clearInfo();
                        initComponents();
                        // Applies the mode currently selected in the menu to the freshly built
                        // components; for SYNC or ASYNC this also locks the card and may start the
                        // monitor.
                        resetControlMode();
                    } catch (InterruptedException e) {
                    } catch (ExecutionException e) {
                        disconnected = true;
                        sfpCalls.statusWarning("Failed to start monitor/control: " + PlatformCore.getMessage(e));
                    }
                }
            }.execute();
        } else {
            // If not newly connected then revert the control mode. This
            // ensures monitoring is running, etc.
            resetControlMode();
        }
    }
    
    /** {@inheritDoc} */
    public boolean isStarted() {
        return isStarted;
    }
    
    /** {@inheritDoc} */
    public void stop() {
        // Cleared first so that a later visible(true) does not restart the monitor while the panel
        // is stopped.
        isStarted = false;
        // Stop the monitor, but keep the mode setting in case this is a
        // temporary stop.
        setControlMode(ControlMode.DISABLED);
        // Closing the debug log here means getDebugLog opens a new file on the next debug connect;
        // a close failure is ignored and the field then keeps the old log.
        if (log != null) {
            try {
                log.close();
                log = null;
            } catch (IOException e) {}
        }
    }
    
    /** {@inheritDoc} */
    public void close() {
        // Stops the timer task and the monitor thread; stopMonitor may block for up to five
        // seconds waiting for the thread to end.
        stopMonitor();
        // The timer's thread is not a daemon; a later start makes a new timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (log != null) {
            try {
                log.close();
                log = null;
            } catch (IOException e) {}
        }
    }
    
    /** {@inheritDoc} */
    public void visible(boolean isVisible) {
        // Stored for setControlMode, which starts the monitor in SYNC or MONITOR mode only while
        // the panel is visible.
        this.isVisible = isVisible;
        if (!isVisible) {
            // Hiding always stops polling, whatever the mode, so a hidden panel keeps no monitor
            // thread or timer task running.
            stopMonitor();
        } else if (isStarted()) {
            // Uses the mode last applied, not the radio selection, so a panel that stop() put in
            // DISABLED does not resume polling here.
            ControlMode controlMode = getControlMode();
            if ((controlMode == ControlMode.MONITOR)
                    || (controlMode == ControlMode.SYNC)) {
                // NOTE: if currently disabled then don't start monitor... by
                // preserving the last 'active' state, we can resume the monitor
                // when control is unlocked
                // NOTE: if in asynchronous mode then don't start the monitor
                // because we want indicators to show unknown...
                startMonitor();
            }
        }
    }

    /** {@inheritDoc} */
    public void locked(boolean isLocked) {
        // The flag controls doUnlockingModeChange: while true, a change to Monitor Only is applied
        // locally without calling PlatformCore.unlock. Setting it false selects Monitor Only,
        // whose item listener then runs doModeChange(MONITOR) if the selection actually changes.
        this.isLocked = isLocked;
        if (!isLocked) {
            getMonitorModeButton().setSelected(true);
        }
    }


    /*
     * Methods that are part of the Controller interface, called by controlled
     * components.
     */

    /**
     * Called by components to request a reflow of any compacted layout.
     * @param component controlled component that will change size.
     */
    public void reflow(Component component) {
        // The argument is not used; the whole center panel is revalidated so its flow layout
        // recomputes every row.
        getCenterPanel().revalidate();
    }
    

    /*
     * Methods of ControlPanel that can be called directly.
     */

    /**
     * Add a URL form submit listener.
     * @param name to identify the form, this is the name of the 'action' and
     *   the name of the 'target' portion of the URL.
     * @param listener notified when the form is submitted.
     */
    public void addFormListner(String name,FormSubmitListener listener) {
        // Listeners are keyed by name, which processFormListners matches against the submit
        // event's target; adding a second listener under the same name replaces the first.
        getFormListners().put(name,listener);
    }
    

    /**
     * Show the specified information, either text or HTML.
     * @param content to display.
     */
    public void showInfo(String content) {
        // The current text is read before any view change so that identical content can be
        // detected below and the scroll position kept.
        String text = getInfoPane().getText();
        // Another view may have been placed in the side viewport, so the info pane is restored as
        // its view before the text is set.
        if (getSideScrollPane().getViewport().getView() != getInfoPane()) {
            getSideScrollPane().setViewportView(getInfoPane());
        }
        // Only update if it needs to be updated. This prevents the viewport
        // from newly being scrolled to 0,0 because of the change of the text.
        if (!text.equals(content)) {
            getInfoPane().setText(content);
            if (!getSideScrollPane().getVerticalScrollBar().getValueIsAdjusting()) {
                // Only reset the scroll location if the user isn't manually
                // adjusting the scroll bar.
                getInfoPane().setCaretPosition(0);
            }
        }
        // clearInfo sets the divider size to 0 to hide the side pane; it is raised back to
        // MIN_DIVIDER_SIZE so the user can drag the divider again.
        if (getSplitPane().getDividerSize() < MIN_DIVIDER_SIZE) {
            getSplitPane().setDividerSize(MIN_DIVIDER_SIZE);
        }
        // A resize weight of exactly 1.0 marks the hidden state set by getSplitPane and clearInfo.
        // Switching it to RESIZE_WEIGHT gives the left pane 60% of any extra width, and
        // resetToPreferredSizes moves the divider out of its collapsed position.
        if (getSplitPane().getResizeWeight() == 1.0) {
            getSplitPane().setResizeWeight(RESIZE_WEIGHT);
            getSplitPane().resetToPreferredSizes();
        } else if (getSplitPane().getDividerLocation() >= getSplitPane().getMaximumDividerLocation()) {
            getSplitPane().setDividerLocation(MAX_DIVIDER_PROPORTION);
        }
    }
    
    /**
     * Uses the splitPane field directly, so it relies on initialize() having built the split pane
     * through getSplitPane.
     */
    private void clearInfo() {
        getInfoPane().setText("");
        // Hide the side pane: no divider, and all extra space goes to the
        // left pane.
        splitPane.setDividerSize(0);
        splitPane.setResizeWeight(1.0);
        // With resize weight 1.0 and divider size 0, resetting to preferred sizes gives the side
        // pane none of the extra width, which leaves it effectively hidden.
        getSplitPane().resetToPreferredSizes();
    }
    
    
    /*
     * Private methods.
     */

    private void initConfiguration() throws ConfigurationException, IOException {
        // Runs on a worker thread from start(). It replaces the channel maps, bit sets and display
        // list that initComponents and the path and state operations read afterwards, so those
        // must not run until start()'s worker has finished.
        Client client = sfpCalls.getConnectedClient();
        int slot = sfpCalls.getSlot();
        int chassis = sfpCalls.getChassis();
        // State tied to the previous configuration is cleared first: external dummy connections,
        // the path dialog's lists, asynchronous pending paths and the display entries.
        getExternalConnections().clear();
        getPathDialog().clear();
        getPendingPaths().clear();
        getDisplays().clear();
        // Caches in SwitchCore are emptied before the libraries are fetched, so the load reads the
        // card's current definitions.
        SwitchCore.clearCaches();
        // The returned map is keyed by file name; the module definition document is fetched by
        // name, and all values, the module definition included, are passed on as library data.
        Map moduleMap = SwitchCore.getLibraries(client,slot,chassis);
        Document moduleDefinitions = (Document)moduleMap.get("moduleDefinition.dcf");
        Collection libraryData = moduleMap.values();
        // Get the system info.
        SystemInfo systemInfo = Configurations.compileSystemInfo(moduleDefinitions);
        // The model name also becomes the prefix of the debug log file name; when no system info
        // is compiled, the fixed default model string is used.
        if (systemInfo != null) {
            model = systemInfo.model;
        } else {
            model = "EX7000";
        }
        // Get the relay list and relay definitions.
        Collection relays = Configurations.compileAllRelays(moduleDefinitions);
        Collection attenuators = Configurations.compileAllAttenuators(libraryData);
        Collection pios = Configurations.compileAllPios(libraryData);
        Map relayDefinitionMap = Configurations.compileRelayDefinitions(libraryData,relays);
        Map attenuatorDefinitionMap = Configurations.compileAttenuatorDefinitions(libraryData,attenuators);
        // For template configurations the relay definitions are remapped, the relay ids are read
        // from the card, and the relays and PIOs built from those ids are appended to the ones
        // compiled from the module definition.
        if (Configurations.getType(moduleDefinitions) == Root.Type.template) {
            Map relayDefinitionIdRemap = Configurations.compileRelayDefinitionRemap(libraryData);
            Configurations.compileRelayDefinitions(libraryData,relayDefinitionIdRemap,relayDefinitionMap);
            Map portRemaps = Configurations.compilePortRemaps(libraryData);
            List relayDefinitionIdList = SwitchCore.getRelayIds(client,slot,relayDefinitionIdRemap,relayDefinitionMap,chassis);
            relays.addAll(SwitchCore.getRelaysFromIds(relayDefinitionIdList,portRemaps,model));
            pios.addAll(SwitchCore.getPiosFromIds(relayDefinitionIdList,portRemaps,model));
        }
        Collection channels = Configurations.compileAllChannels(moduleDefinitions);
        // Add the base connections.
        baseChannels = new HashMap<String,BaseChannel>();
        // Base channels are built from the relays and the channel definitions; the local
        // references are then nulled so the parsed documents can be collected during the
        // long-lived worker.
        SwitchCore.addChannels(baseChannels,relays,channels);
        channels = null;
        Collection multiwires = Configurations.compileAllMultiwires(moduleDefinitions);
        // Add the meta connections.
        metaChannels = new HashMap<String,MetaChannel>();
        // Meta channels are built from the multiwire definitions and refer to base channels, which
        // is why baseChannels has to be filled first.
        SwitchCore.addMultiwireChannels(baseChannels,metaChannels,multiwires);
        moduleDefinitions = null;
        multiwires = null;
        // Initialize the coil bit sets.
        clearBitSet = SwitchCore.getClearBitSet(relays,pios,attenuators,attenuatorDefinitionMap);
        pendingBitSet = new IntegerBitSet(clearBitSet);
        appliedBitSet = new IntegerBitSet(clearBitSet);
        // Get the displays.
        Map displays = Configurations.compileAllDisplays(libraryData);
        // Each display entry ties a display to its relays, attenuator or PIO; initComponents
        // builds components from these entries.
        this.displays = SwitchCore.getDisplays(displays,relays,relayDefinitionMap,attenuators,attenuatorDefinitionMap,pios);
        // Search statistics exist only in debug mode; in normal mode searchStats stays null and is
        // passed as null to the connection searches.
        if (sfpCalls.isDebug()) {
            searchStats = new Connections.Stats();
        }
        
         // Queried over REST as the last step, so a failure here still fails the whole start and
         // leaves the panel marked as disconnected.
         isSelfTestSupported = EXP2Restful.switchGetSelfTestSupported(client, slot, chassis);
    }
    
    /**
     * Runs on the event thread after a configuration load and on every zoom change. It discards
     * the previous components, listeners and masks and rebuilds them from the display entries at
     * the current zoom scale.
     */
    private void initComponents() {
        // The masks are nulled so that getResetMask and getClearResetMask below create new empty
        // sets for this rebuild, rather than adding to the previous ones.
        resetMask = null;
        clearResetMask = null;
        getFormListners().clear();
        getControllables().clear();
        // This also removes the logo label that getCenterPanel placed there before any
        // configuration was loaded.
        getCenterPanel().removeAll();
        Collection<Component> components = new ArrayList<Component>();
        Collection<Component> specialComponents = new ArrayList<Component>();
        Collection<Component> rdbComponents = new ArrayList<Component>();
        Collection<Component> diagramComponents = new ArrayList<Component>();
        // The scale comes from the zoom spinner, so a rebuild triggered by the zoom listener draws
        // the components at the new size.
        Constants.Scale scale = (Constants.Scale)getZoomButton().getValue();
        for (SwitchCore.DisplayEntry displayEntry : displays) {

            DefaultRelay relay;
            // An ImageRelay is tried first; if its constructor throws IOException, a DefaultRelay
            // for the same relays is used instead.
            if (displayEntry.relays.size() > 0) {
                try {
                    relay = new ImageRelay(sfpCalls,this,displayEntry.relays,scale,displayEntry.display);
                } catch (IOException e) {
                    relay = new DefaultRelay(sfpCalls,this,displayEntry.relays);
                }
                // Each relay is given the shared reset mask and clear-reset mask; doSyncConnect,
                // doSetState, doLoadState and doReset later pass the clear-reset mask to the card
                // writes.
                relay.getResetMask(getResetMask());
                relay.getClearResetMask(getClearResetMask());
                // Relays are grouped by display id: ids containing RDB_ID or DIAGRAM_ID go to
                // their own groups, which are laid out in separate rows below.
                if (displayEntry.display.id.contains(Display.RDB_ID)) {
                    rdbComponents.add(relay);
                } else if (displayEntry.display.id.contains(Display.DIAGRAM_ID)) {
                    diagramComponents.add(relay);
                } else {
                    components.add(relay);
                }
            }
            // One display entry can produce a relay, an attenuator and a PIO component; the three
            // checks are independent.
            DefaultPio attenuator;
            if (displayEntry.attenuator != null) {
                try {
                    attenuator = new ImageAttenuator(sfpCalls,this,
                            displayEntry.attenuator,displayEntry.attenuatorDefinition,scale,displayEntry.display);
                } catch (IOException e) {
                    attenuator = new DefaultPio(sfpCalls,this,displayEntry.attenuator);
                }
                components.add(attenuator);
            }
            DefaultPio pio;
            if (displayEntry.pio != null) {
                try {
                    pio = new ImagePio(sfpCalls,this,displayEntry.pio,scale,displayEntry.display);
                } catch (IOException e) {
                    pio = new DefaultPio(sfpCalls,this,displayEntry.pio);
                }
                // Hard PIOs are kept in their own group so they get a row apart from the ordinary
                // components.
                if (displayEntry.pio.type == Pio.Type.hard) {
                    specialComponents.add(pio);
                } else {
                    components.add(pio);
                }
            }
        }
        // Make a list so they can be scrolled.
        getControllables().addAll((Collection)diagramComponents);
        // With the line above, controllables follows the on-screen order: diagrams, ordinary
        // components, hard PIOs, then RDB relays. The value, mode and enable setters walk it in
        // this order.
        getControllables().addAll((Collection)components);
        getControllables().addAll((Collection)specialComponents);
        getControllables().addAll((Collection)rdbComponents);
        // The center panel is created as a FlowPanel; its layout is replaced once with the
        // baseline-aligned flow layout, and the identity check skips this on later rebuilds.
        if (getCenterPanel().getLayout() != getCenterPanelLayout()) {
            getCenterPanel().setLayout(getCenterPanelLayout());
        }
        for (Component component : diagramComponents) {
            getCenterPanel().add(component);
        }
        // A FlowBreak follows each non-empty group so that every group starts on a new row; empty
        // groups add no break.
        if (diagramComponents.size() > 0) {
            getCenterPanel().add(new FlowBreak());
        }
        for (Component component : components) {
            getCenterPanel().add(component);
        }
        if (components.size() > 0) {
            getCenterPanel().add(new FlowBreak());
        }
        for (Component component : specialComponents) {
            getCenterPanel().add(component);
        }
        if (specialComponents.size() > 0) {
            getCenterPanel().add(new FlowBreak());
        }
        for (Component component : rdbComponents) {
            getCenterPanel().add(component);
        }
        if (rdbComponents.size() > 0) {
            getCenterPanel().add(new FlowBreak());
        }

        // Glue is added only after real components; with an empty configuration a placeholder
        // label is shown instead.
        if (getCenterPanel().getComponentCount() > 0) {
            getCenterPanel().add(Box.createGlue());
        } else {
            getCenterPanel().add(new JLabel("(no components in configuration)"));
        }
        // Center Java control better (JavaControl layout hack).
        if (getControllables().size() == 1) {
            Iterator<Controllable> iter = getControllables().iterator();
            if (iter.hasNext()) {
                Controllable controllable = iter.next();
                JViewport viewport = getCenterScrollPane().getViewport();
                Dimension size = ((Component)controllable).getPreferredSize();
                if (size.width > 2 * getCenterScrollPane().getHeight()) {
                    viewport.scrollRectToVisible(new Rectangle(0,size.height/2,0,0));
                }
            }
        }
        getCenterPanel().revalidate();
        getCenterPanel().repaint();
    }
    
    /**
     * Called from the zoom listener. initComponents discards the components, so their values, TTL
     * settings and the scroll position are captured first and put back on the new components
     * afterwards.
     */
    private void setAllComponentsScale(Constants.Scale scale) {
        // Save current state.
        IntegerBitSet bitSet = new IntegerBitSet(getClearBitSet());
        IntegerBitSet ttlDrives = new IntegerBitSet();
        IntegerBitSet ttlInputs = new IntegerBitSet();
        IntegerBitSet ttlMasks = new IntegerBitSet();
        Point point = getCenterScrollPane().getViewport().getViewPosition();
        getAllComponentsValues(bitSet);
        // Only TTL drives and masks are captured; ttlInputs stays empty, so setAllTtlValues below
        // passes no input words.
        getAllTtlValues(ttlDrives,ttlMasks);
        // Rebuild component list.
        initComponents();
        // Reset the control mode.
        resetControlMode();
        // Restore the state of the components.
        setAllComponentsValues(bitSet,getAppliedBitSet(),true);
        setAllTtlValues(ttlDrives,ttlInputs,ttlMasks);
        // Reset scroll position.
        getCenterScrollPane().getViewport().setViewPosition(point);
    }
    
    /**
     * Used only when entering ASYNC, so that user edits reach the pending set through the shared
     * change listener.
     */
    private void addAllComponentsListener(ChangeListener changeListener) {
        for (Controllable controllable : getControllables()) {
            controllable.addChangeListener(changeListener);
        }
    }
    
    /**
     * SYNC and MONITOR remove the listener, so edits made there no longer update the pending set.
     */
    private void removeAllComponentsListener(ChangeListener changeListener) {
        for (Controllable controllable : getControllables()) {
            controllable.removeChangeListener(changeListener);
        }
    }
    
    /**
     * Mode values used here: ACTIVE in SYNC, PASSIVE in ASYNC and DISPLAY in MONITOR; DISABLED
     * leaves the component mode unchanged and only disables the components.
     */
    private void setAllComponentsMode(Constants.Mode mode) {
        for (Controllable controllable : getControllables()) {
            controllable.setMode(mode);
        }
    }
    
    /**
     * The cast holds because every controllable is created as a relay or PIO component in
     * initComponents.
     */
    private void setAllComponentsEnabled(boolean isEnabled) {
        for (Controllable controllable : getControllables()) {
            ((Component)controllable).setEnabled(isEnabled);
        }
    }
    
    /**
     * Readback from the monitor and from doGetState uses this form, with confidence flag false.
     */
    private void setAllComponentsValues(IntegerBitSet values,IntegerBitSet confidences) {
        setAllComponentsValues(values,confidences,false);
    }
    
    private void setAllComponentsValues(IntegerBitSet values,IntegerBitSet confidences,boolean isConfident) {
        for (Controllable controllable : getControllables()) {
            setComponentValues(controllable,values,confidences,isConfident);
        }
    }
    
    /**
     * Walks the value words and the confidence words in step, passing each pair to the component
     * by word index. When one list is shorter, the missing entries are passed as null through
     * IntegerBitSet.intValue; for example three value words and two confidence words give a third
     * call with intValue(null) as the confidence.
     */
    private void setComponentValues(Controllable controllable,IntegerBitSet values,IntegerBitSet confidences,boolean isConfident) {
        if (confidences != null) {
            int index = 0;
            Iterator<Integer> valueIter = values.asList().iterator();
            Iterator<Integer> confidenceIter = confidences.asList().iterator();
            while (valueIter.hasNext() || confidenceIter.hasNext()) {
                controllable.setValue(index,
                        IntegerBitSet.intValue(valueIter.hasNext() ? valueIter.next() : null),
                        IntegerBitSet.intValue(confidenceIter.hasNext() ? confidenceIter.next() : null),
                        isConfident);
                index++;
            }
        } else {
            // Without confidences, every word is passed with confidence 0.
            int index = 0;
            for (Integer value : values.asList()) {
                controllable.setValue(index,value,0,isConfident);
                index++;
            }
        }
    }
    
    private void getAllComponentsValues(IntegerBitSet values) {
        for (Controllable controllable : getControllables()) {
            getComponentValues(controllable,values);
        }
    }
    
    /**
     * Each word of values is handed to the component with its current contents and replaced by
     * what getValue returns. The array is taken before the loop, so the word count does not change
     * while the set is being written.
     */
    private void getComponentValues(Controllable controllable,IntegerBitSet values) {
        int index = 0;
        int[] bits = values.toArray();
        for (int bit : bits) {
            values.setValue(index,controllable.getValue(index,bit));
            index++;
        }
    }

    private void getAllTtlValues(IntegerBitSet ttlDrives,IntegerBitSet ttlMasks) {
        for (Controllable controllable : getControllables()) {
            if (controllable instanceof DefaultPio) {
                getTtlValues((DefaultPio)controllable,ttlDrives,ttlMasks);
            }
        }
    }
    
    /**
     * Drive and mask are stored at the word whose index is the PIO's TTL board; PIOs reporting a
     * negative board are skipped.
     */
    private void getTtlValues(DefaultPio pio,IntegerBitSet ttlDrives,IntegerBitSet ttlMasks) {
        int ttlBoard = pio.getTtlBoard();
        if (ttlBoard >= 0) {
            ttlDrives.setValue(ttlBoard,pio.getTtlDrive());
            ttlMasks.setValue(ttlBoard,pio.getTtlMask());
        }
    }
    
    private void setAllTtlValues(IntegerBitSet ttlDrives,IntegerBitSet ttlInputs,IntegerBitSet ttlMasks) {
        for (Controllable controllable : getControllables()) {
            if (controllable instanceof DefaultPio) {
                setTtlValues((DefaultPio)controllable,ttlDrives,ttlInputs,ttlMasks);
            }
        }
    }
    
    /**
     * Every PIO receives all words by index starting at 0; unlike getTtlValues, no board filter is
     * applied here.
     */
    private void setTtlValues(DefaultPio pio,IntegerBitSet ttlDrives,IntegerBitSet ttlInputs,IntegerBitSet ttlMasks) {
        int index = 0;
        Iterator<Integer> ttlDrivesIter = ttlDrives.asList().iterator();
        Iterator<Integer> ttlInputsIter = ttlInputs.asList().iterator();
        Iterator<Integer> ttlMasksIter = ttlMasks.asList().iterator();
        // The loop runs while masks have entries. Drives and inputs are optional per word;
        // setAllComponentsScale passes no inputs, and restores only the drives and masks.
        while (ttlMasksIter.hasNext()) {
            if (ttlDrivesIter.hasNext()) {
                pio.setTtlDrive(index,ttlDrivesIter.next());
            }
            if (ttlInputsIter.hasNext()) {
                pio.setTtlInput(index,ttlInputsIter.next());
            }
            // The mask word is always applied, which is why the loop is driven by the mask list.
            pio.setTtlMask(index,ttlMasksIter.next());
            index++;
        }
    }
    
    /**
     * Stops at the first component that reports confidence values; the result decides whether
     * CoilState reads the confidence words from the card.
     */
    private boolean doesAnyComponentNeedConfidence() {
        for (Controllable controllable : getControllables()) {
            if (controllable.hasConfidenceValues()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * One shared listener, registered on every component in ASYNC mode; it stores user edits in
     * the pending set without touching the card.
     */
    private ChangeListener getChangeListener() {
        if (changeListener == null) {
            changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent evt) {
                    Object source = evt.getSource();
                    if (source instanceof Controllable) {
                        // The edited component's bits are copied into the pending set first; with
                        // more than one component, all are then redrawn from that set so
                        // components sharing a coil show the same value.
                        getComponentValues((Controllable)source,getPendingBitSet());
                        if (getControllables().size() > 1) {
                            // Update all components from the pending state to
                            // avoid tri-state cases.
                            setAllComponentsValues(getPendingBitSet(),getAppliedBitSet(),true);
                        }
                    }
                    // Runs for every event, including those from sources that are not
                    // controllables.
                    updatePendingState();
                }
            };
        }
        return changeListener;
    }

    /**
     * Marks the panel as holding unapplied edits: the header shows "Pending...", Apply and Revert
     * become usable, and relays switch to their temporary indicators.
     */
    private void updatePendingState() {
        getHeaderLabel().setText("Pending...");
        getApplyButton().setEnabled(true);
        getRevertButton().setEnabled(true);
        setAsyncIndicators(true);
    }
    
    /**
     * Does nothing when the flag is unchanged. Turning it on enables temporary indicators on
     * relays and redraws every component from pending against applied; turning it off only
     * disables them, and the caller then sets the readback values.
     */
    private void setAsyncIndicators(boolean asyncIndicators) {
        if (asyncIndicators != this.asyncIndicators) {
            this.asyncIndicators = asyncIndicators;
            for (Controllable controllable : getControllables()) {
                if (controllable instanceof DefaultRelay) {
                    ((DefaultRelay)controllable).setTempIndicatedEnabled(asyncIndicators);
                }
                if (asyncIndicators) {
                    setComponentValues(controllable,getPendingBitSet(),getAppliedBitSet(),true);
                }
            }
        }
    }
    
    /**
     * The lazy getters from here on return an empty object instead of null when called before a
     * configuration load; after a load the field holds the set built from the configuration.
     */
    private IntegerBitSet getClearBitSet() {
        if (clearBitSet == null) {
            clearBitSet = new IntegerBitSet();
        }
        return clearBitSet;
    }
    
    private IntegerBitSet getPendingBitSet() {
        // The pending set is written by the change listener on the event thread and by worker
        // threads in doAsyncConnect, revertPaths, doGetSavedState and doGetState.
        if (pendingBitSet == null) {
            pendingBitSet = new IntegerBitSet();
        }
        return pendingBitSet;
    }
    
    /**
     * The applied set is overwritten from the card in doGetState and serves as the confidence
     * reference when pending values are drawn.
     */
    private IntegerBitSet getAppliedBitSet() {
        if (appliedBitSet == null) {
            appliedBitSet = new IntegerBitSet();
        }
        return appliedBitSet;
    }
    
    private IntegerBitSet getResetMask() {
        if (resetMask == null) {
            resetMask = new IntegerBitSet();
        }
        return resetMask;
    }
    
    private IntegerBitSet getClearResetMask() {
        if (clearResetMask == null) {
            clearResetMask = new IntegerBitSet();
        }
        return clearResetMask;
    }
    
    private Collection<Connections.DummyConnection> getExternalConnections() {
        if (externalConnections == null) {
            externalConnections = new ArrayList<Connections.DummyConnection>();
        }
        return externalConnections;
    }
    
    private List<PendingPath> getPendingPaths() {
        if (pendingPaths == null) {
            pendingPaths = new ArrayList<PendingPath>();
        }
        return pendingPaths;
    }
    
    private Collection<SwitchCore.DisplayEntry> getDisplays() {
        if (displays == null) {
            displays = new ArrayList<SwitchCore.DisplayEntry>();
        }
        return displays;
    }
    
    /**
     * Components are cast to Component and DefaultPio elsewhere, so only the component types
     * created in initComponents belong in this list.
     */
    private Collection<Controllable> getControllables() {
        if (controllables == null) {
            controllables = new ArrayList<Controllable>();
        }
        return controllables;
    }
    
    private HashMap<String,FormSubmitListener> getFormListners() {
        if (formListeners == null) {
            formListeners = new HashMap<String,FormSubmitListener>();
        }
        return formListeners;
    }
    
    /**
     * A java.util.Timer runs all its tasks on one thread that is not a daemon; close() cancels it
     * and clears the field so a later start creates a new one.
     */
    private Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }
    
    /**
     * Starts both pollers; each start method checks its own field, so repeated calls while polling
     * is running add nothing.
     */
    private void startMonitor() {
        startMonitorTask();
        startMonitorThread();
    }
    
    /**
     * Polls the TTL state every MONITOR_TASK_PERIOD milliseconds, first after one period, and
     * posts the result to the event thread. The sequence number is captured before the read, so a
     * user change made while the read is in progress makes the result stale, for example recorded
     * 5 while changeSeq is 6, and the update is skipped.
     */
    private void startMonitorTask() {
        if (monitorTask == null) {
            // One TtlState object is reused for every poll, sized by the number of TTL words the
            // displays need; the UI runnable reads the same object.
            final SwitchCore.TtlState ttlState = new SwitchCore.TtlState(SwitchCore.getTtlCount(getDisplays()));
            final AtomicInteger seq = new AtomicInteger();
            final Runnable ui = new Runnable() {
                public void run() {
                    if (seq.get() >= changeSeq.get()) {
                        setAllTtlValues(ttlState.drives,ttlState.inputs,ttlState.masks);
                    }
                }
            };
            monitorTask = new TimerTask() {
                public void run() {
                    try {
                        // The client and slot are fetched on every run, so the task follows a
                        // reconnect; an IOException skips this round and the task runs again next
                        // period.
                        Client client = sfpCalls.getConnectedClient();
                        int slot = sfpCalls.getSlot();
                        seq.set(changeSeq.get());
                        ttlState.get(client,slot);
                        EventQueue.invokeLater(ui);
                    } catch (IOException e) {
                    }
                }
            };
            // The task is scheduled on the shared timer and stays there until stopMonitor cancels
            // it.
            getTimer().schedule(monitorTask,MONITOR_TASK_PERIOD,MONITOR_TASK_PERIOD);
        }
    }
    
    /**
     * Runs the coil monitor on its own thread. A new Client is made on each start because
     * stopMonitor closes the previous one to break a blocked wait.
     */
    private void startMonitorThread() {
        if (monitorThread == null) {
            monitorClient = new Client();
            monitorThread = new Thread(new Runnable() {
                public void run() {
                    // The word count is the cleared set's bit length divided by INT_BITS; for
                    // example a set three times INT_BITS long reads three coil words.
                    final SwitchCore.CoilState coilState = new SwitchCore.CoilState(getClearBitSet().length()/IntegerBitSet.INT_BITS,
                            doesAnyComponentNeedConfidence());
                    final AtomicInteger seq = new AtomicInteger();
                    // The request and response operations are created once and reused on every
                    // loop pass.
                    final Client.Operation eventWait = Client.opCreate(Platform.Req.eventWait);
                    final Client.Operation eventResp = Client.opCreate(Platform.Resp.eventWait);
                    // Posted after each coil read; it draws the header state and coil values only
                    // if no user change has happened since the read started.
                    final Runnable ui = new Runnable() {
                        public void run() {
                            if (seq.get() >= changeSeq.get()) {
                                getHeaderLabel().setText(settling ? "Settling..." : "Settled");
                                setAllComponentsValues(coilState.bitSet,coilState.confidenceBitSet);
                            }
                        }
                    };
                    // The counter is reset when the thread starts, so sequence comparisons for
                    // this thread's reads begin from zero.
                    changeSeq.set(0);
                    int slot = sfpCalls.getSlot();
                    Client client = null;
                    Client connectedClient = null;
                    try {
                        connectedClient = sfpCalls.getConnectedClient();
                        // The event wait blocks for up to MONITOR_TIMEOUT_SEC, so it runs on a
                        // duplicated client. stopMonitor() can close monitorClient to break the
                        // wait without touching the shared connection, which connectedClient
                        // keeps using for the state reads.
                        sfpCalls.dupConnectedClient(monitorClient);
                        client = monitorClient;
                    } catch (IOException e) {
                        // Disconnected.
                        sfpCalls.statusWarning("Monitor failed to start: " + PlatformCore.getMessage(e));
                        // The thread ends here if the duplicate client cannot be made, after a
                        // warning; monitorThread stays set until stopMonitor.
                        return;
                    }
                    try {
                        boolean impellaFlag;
                        // The loop ends only by a return on an unexpected return code, or through
                        // the catches below when a read fails or the client is closed by
                        // stopMonitor.
                        while (true) {
                            // Each pass first waits one second; an interrupt during the sleep is
                            // ignored and the pass continues.
                            try { Thread.sleep(1000); } catch (Exception e) {}
                            // Wait on the switch event.
                            eventWait.setArgs(slot, MONITOR_TIMEOUT_SEC, MONITOR_TIMEOUT_NSEC, true,
                                    (settling ? 0 : SETTLING_MASK), (settling ? SETTLING_MASK : 0));
                            // The last two event-wait arguments set above swap SETTLING_MASK and 0
                            // according to the current settling flag. Card_Use_RestAPI then
                            // chooses the protocol: when false the wait is sent now and its
                            // response read after the coil read, and when true no wait is sent and
                            // debounce is queried over REST below.
                            impellaFlag = EXP2Restful.Card_Use_RestAPI(client);
                            if (impellaFlag == false) {
                                client.opSend(0, eventWait);
                                client.send();
                            }
                            try {
                                // Read RDB status greedily. (If the settling bit fails to
                                // transition from 0 to 1 for some reason, we want to catch it.)

                                if (!isSelfTestRunning) {
                                    // The sequence number is recorded before the read so the UI
                                    // runnable can detect edits made during it.
                                    seq.set(changeSeq.get());
                                    // The coil state is read on the shared connected client, while
                                    // the duplicated client may hold an outstanding event wait.
                                    coilState.get(connectedClient, slot, false, sfpCalls.getChassis());
                                    EventQueue.invokeLater(ui);
                                }
                            } catch (Client.RetvalException e) {
                                // A return-code failure on the coil read is reported but does not
                                // stop the monitor; the pass goes on to read the event response.
                                sfpCalls.statusWarning("Monitor error: " + PlatformCore.getMessage(e));
                            }
                            // Read the event response.
                            try {
                                impellaFlag = EXP2Restful.Card_Use_RestAPI(client);
                                if (impellaFlag == true) {
                                    // Poll the debounce state over REST.
                                    if (!isSelfTestRunning) {
                                        // On the REST path settling is cleared and set again only
                                        // when the debounce query answers exactly "True"; any
                                        // other text leaves it false.
                                        settling = false;
                                        int switchChassis = sfpCalls.getChassis();
                                        Client.Operation GetIsDebounced = Client.opCreate(Switch.Req.switchGetIsDebounced);
                                        String ImpellaSetting = EXP2Restful.send_rest_req(client,
                                                EXP2Restful.EXP_2_Rest(GetIsDebounced, slot, switchChassis), GetIsDebounced);

                                        if (ImpellaSetting.equals("True")) {
                                            settling = true;
                                        }
                                    }
                                }
                                else {
                                    // Reads the response to the wait sent earlier in this pass;
                                    // bit SETTLING_MASK of argument 1 gives the new flag, so
                                    // status 3 means settling and status 2 means settled.
                                    settling = false;
                                    client.opRecv(0, eventResp);
                                    int status = (int) (eventResp.getArg(1));
                                    settling = ((status & SETTLING_MASK) != 0);
                                }
                            } catch (Client.RetvalException e) {
                                // This return code is tolerated; any other ends the monitor.
                                if ((int)e.getRetval() != Errors.TIMEOUT) {
                                    // Any return code other than TIMEOUT ends the thread after a
                                    // warning; a timeout just starts the next pass with settling
                                    // reset to false.
                                    sfpCalls.statusWarning("Monitor failed: " + PlatformCore.getMessage(e));
                                    return;
                                }
                            }
                        }
                    } catch (SocketException e) {
                        // Socket read interrupted... likely due to client close().
                    } catch (IOException e) {
                        // Any other I/O failure also ends the thread after a warning.
                        sfpCalls.statusWarning("Monitor failed: " + PlatformCore.getMessage(e));
                    }
                }
            });
            monitorThread.start();
        }
    }
    
    /**
     * The order matters: the task is cancelled, the monitor client is closed to break a blocked
     * event wait, then the thread is joined for up to five seconds before its field is cleared so
     * a later start can create a new one.
     */
    private void stopMonitor() {
        if (monitorTask != null) {
            monitorTask.cancel();
            monitorTask = null;
        }
        if (monitorClient != null) {
            // monitorClient keeps the closed client; startMonitorThread replaces it with a new
            // one.
            monitorClient.close();
        }
        if (monitorThread != null) {
            try {
                monitorThread.join(5000);
            } catch (InterruptedException e) {}
            monitorThread = null;
        }
    }

    /**
     * Tell the panel that something changed the state of the switch.
     * The monitors record the sequence number before reading the state and
     * pass it to each Runnable they send over to the UI thread. When the
     * Runnable runs, it compares that number to the current one. If a
     * change happened in between, the UI thread won't change the display --
     * it's already out of date.
     */
    public void stateChanged() {
        // Any edit counted here makes in-flight monitor results stale; they are dropped when their
        // UI runnable compares sequence numbers.
        changeSeq.getAndIncrement();
    }

    /**
     * Public so a host can place it; built once, with the debug menu included only when the Sfp
     * calls report debug mode at that time.
     */
    public JToolBar getToolBar() {
        if (toolBar == null) {
            toolBar = new JToolBar();
            toolBar.setFloatable(false);
            toolBar.add(getModeMenu());
            toolBar.add(getSaveStateMenu());
            toolBar.add(getSelftestButton());
            toolBar.add(getPathButton());
            if (sfpCalls.isDebug()) {
                toolBar.add(getDebugMenu());
            }
            toolBar.add(getResetButton());
            toolBar.add(getHelpMenu());
        }
        return toolBar;
    }
    
    private AbstractButton getHelpMenu() {
        if (helpMenu == null) {
            helpMenu = new MenuButton("Help");
            ((MenuButton)helpMenu).getPopupMenu().add(getColorMenu());
        }
        return helpMenu;
    }
    
    /**
     * Legend entries use square icons sized to the menu font, colored with the same constants the
     * components draw with.
     */
    private AbstractButton getColorMenu() {
        if (colorMenu == null) {
            colorMenu = new JMenu("Color Legend");
            Rectangle2D.Double rect = new Rectangle2D.Double();
            int size = colorMenu.getFont().getSize();
            colorMenu.add(new JMenuItem("Commanded closed",new ShapeIcon(rect,size,size,new Color(Constants.ACTIVE_COLOR))));
            colorMenu.add(new JMenuItem("Read-back indicates closed",new ShapeIcon(rect,size,size,new Color(Constants.INDICATED_COLOR))));
            colorMenu.add(new JMenuItem("Commanded closed, read-back indicates open",new ShapeIcon(rect,size,size,new Color(Constants.FAULTY_COLOR))));
        }
        return colorMenu;
    }
    
    /**
     * Created disabled; setControlMode enables it in every mode except DISABLED.
     */
    private AbstractButton getModeMenu() {
        if (modeMenu == null) {
            modeMenu = new MenuButton("Control Mode");
            modeMenu.setEnabled(false);
            JPopupMenu popupMenu = ((MenuButton)modeMenu).getPopupMenu();
            popupMenu.add(getMonitorModeButton());
            popupMenu.add(getSyncModeButton());
            popupMenu.add(getAsyncModeButton());
            // The three mode items share one button group, so at most one is selected and the
            // selection is the mode resetControlMode reapplies.
            getModeGroup().add(getMonitorModeButton());
            getModeGroup().add(getSyncModeButton());
            getModeGroup().add(getAsyncModeButton());
        }
        return modeMenu;
    }
    
    private ButtonGroup getModeGroup() {
        if (modeGroup == null) {
            modeGroup = new ButtonGroup();
        }
        return modeGroup;
    }
    
    /**
     * Selected at creation only when initLocked is false; the listener is added afterwards, so
     * this first selection does not trigger a mode change.
     */
    private AbstractButton getMonitorModeButton() {
        if (monitorModeButton == null) {
            monitorModeButton = new JRadioButtonMenuItem(ControlMode.MONITOR.toString());
            if (!initLocked) {
                monitorModeButton.setSelected(true);
            }
            monitorModeButton.addItemListener(getModeListener());
        }
        return monitorModeButton;
    }
    
    /**
     * Selected at creation only when initLocked is true, again before the listener is added.
     */
    private AbstractButton getSyncModeButton() {
        if (syncModeButton == null) {
            syncModeButton = new JRadioButtonMenuItem(ControlMode.SYNC.toString());
            if (initLocked) {
                syncModeButton.setSelected(true);
            }
            syncModeButton.addItemListener(getModeListener());
        }
        return syncModeButton;
    }
    
    private AbstractButton getAsyncModeButton() {
        if (asyncModeButton == null) {
            asyncModeButton = new JRadioButtonMenuItem(ControlMode.ASYNC.toString());
            asyncModeButton.addItemListener(getModeListener());
        }
        return asyncModeButton;
    }
    
    /**
     * Every item event, selection or deselection, re-reads the group; the null check skips events
     * where no mode button reports selected.
     */
    private ItemListener getModeListener() {
        if (modeListener == null) {
            modeListener = new ItemListener() {
                public void itemStateChanged(ItemEvent itemEvent) {
                    ControlMode controlMode = getSelectedMode();
                    if (controlMode != null) {
                        doModeChange(controlMode);
                    }
                }
            };
        }
        return modeListener;
    }
    
    /**
     * Checks the buttons in a fixed order, Monitor, then Synchronous, then Asynchronous, and
     * returns null when none is selected.
     */
    private ControlMode getSelectedMode() {
        if (getMonitorModeButton().isSelected()) {
            return ControlMode.MONITOR;
        }
        if (getSyncModeButton().isSelected()) {
            return ControlMode.SYNC;
        }
        if (getAsyncModeButton().isSelected()) {
            return ControlMode.ASYNC;
        }
        return null;
    }
    
    /**
     * Returns the mode last applied by setControlMode, which can differ from the radio selection
     * while a locking worker runs or after stop() set DISABLED.
     */
    private ControlMode getControlMode() {
        return currentControlMode;
    }
    
    /**
     * Used by start() and by zoom changes to reapply the selected mode, including its card lock or
     * unlock.
     */
    private void resetControlMode() {
        ControlMode controlMode = getSelectedMode();
        if (controlMode != null) {
            doModeChange(controlMode);
        }
    }
    
    /**
     * Call ONLY after doing necessary actions to transition the lock switch
     */
    private void setControlMode(ControlMode mode) {
        // Sets controls, component mode, listener and monitor for the requested mode. The mode
        // field is updated only after the switch, so code called from inside still sees the
        // previous mode.
        switch (mode) {
            case SYNC:
                getModeMenu().setEnabled(true);
                getSaveStateMenu().setEnabled(true);
                // In SYNC the Self Test button is enabled only when the card reported support;
                // otherwise it keeps its current state.
                if (isSelfTestSupported)
                {
                    getSelftestButton().setEnabled(true);
                }
                getPathButton().setEnabled(true);
                getResetButton().setEnabled(true);
                getApplyButton().setEnabled(false);

                getRevertButton().setEnabled(false);
                getZoomButton().setEnabled(true);
                getHeaderLabel().setText("");
                setAllComponentsMode(Constants.Mode.ACTIVE);
                // SYNC removes the pending-set listener, since components act in ACTIVE mode
                // rather than through Apply.
                removeAllComponentsListener(getChangeListener());
                setAllComponentsEnabled(true);
                // Polling starts only when visible; visible(true) starts it later for a panel that
                // is hidden now.
                if (isVisible) {
                    startMonitor();
                }
                break;
            case ASYNC:
                getModeMenu().setEnabled(true);
                getSaveStateMenu().setEnabled(true);
                if (isSelfTestSupported)
                {
                    getSelftestButton().setEnabled(true);
                }
                getPathButton().setEnabled(true);
                getResetButton().setEnabled(true);
                getApplyButton().setEnabled(false);
                getRevertButton().setEnabled(false);
                getZoomButton().setEnabled(true);
                getHeaderLabel().setText("");
                // ASYNC puts components in PASSIVE mode and routes their edits to the pending set;
                // the monitor is stopped so the display shows pending edits rather than live
                // readback.
                setAllComponentsMode(Constants.Mode.PASSIVE);
                addAllComponentsListener(getChangeListener());
                setAllComponentsEnabled(true);
                stopMonitor();
                break;
            case DISABLED:
                getModeMenu().setEnabled(false);
                getSaveStateMenu().setEnabled(false);
                getSelftestButton().setEnabled(false);
                getPathButton().setEnabled(false);
                getResetButton().setEnabled(false);
                getApplyButton().setEnabled(false);
                getRevertButton().setEnabled(false);
                getZoomButton().setEnabled(false);
                getHeaderLabel().setText("Idle");
                // DISABLED does not touch the radio selection, so resetControlMode can later
                // restore the last active mode.
                setAllComponentsEnabled(false);
                stopMonitor();
                break;
            case MONITOR:
                getModeMenu().setEnabled(true);
                getSaveStateMenu().setEnabled(true);
                getSelftestButton().setEnabled(false);
                getPathButton().setEnabled(false);
                getResetButton().setEnabled(false);
                getApplyButton().setEnabled(false);
                getRevertButton().setEnabled(false);
                getZoomButton().setEnabled(true);
                getHeaderLabel().setText("");
                // MONITOR shows components in DISPLAY mode with path, reset and self-test controls
                // disabled.
                setAllComponentsMode(Constants.Mode.DISPLAY);
                removeAllComponentsListener(getChangeListener());
                setAllComponentsEnabled(true);
                if (isVisible) {
                    startMonitor();
                }
                break;
        }
        // Recorded last, after every control has been switched.
        currentControlMode = mode;
    }
    
    /**
     * Created disabled; every mode except DISABLED enables it.
     */
    private AbstractButton getSaveStateMenu() {
        if (saveStateMenu == null) {
            saveStateMenu = new MenuButton("Saved States");
            saveStateMenu.setEnabled(false);
            JPopupMenu popupMenu = ((MenuButton)saveStateMenu).getPopupMenu();
            popupMenu.add(getSaveStateButton());
            popupMenu.add(getLoadStateButton());
            popupMenu.add(getEraseStateButton());
        }
        return saveStateMenu;
    }
    
    /**
     * Each saved-state item opens the same name dialog in a different mode; doSaveState decides
     * what is done with the chosen id.
     */
    private AbstractButton getSaveStateButton() {
        if (saveStateButton == null) {
            saveStateButton = new JMenuItem("Save State");
            saveStateButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    doSaveStateDialog(SaveStateMode.SAVE);
                }
            });
        }
        return saveStateButton;
    }
    
    private AbstractButton getLoadStateButton() {
        if (loadStateButton == null) {
            loadStateButton = new JMenuItem("Load State");
            loadStateButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    doSaveStateDialog(SaveStateMode.LOAD);
                }
            });
        }
        return loadStateButton;
    }
    
    private AbstractButton getEraseStateButton() {
        if (eraseStateButton == null) {
            eraseStateButton = new JMenuItem("Erase State");
            eraseStateButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    doSaveStateDialog(SaveStateMode.ERASE);
                }
            });
        }
        return eraseStateButton;
    }

    /**
     * The Self Test dialog is reopened after each INITIATE request so the user can run it again;
     * any other input mode closes the loop.
     */
    private AbstractButton getSelftestButton() {

        if (selftestButton == null) {
            selftestButton = new JButton( "Self Test");
            selftestButton.setEnabled(false);

            selftestButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // The dialog is centered on the panel's root pane each time the button is
                    // pressed.
                    getSelftestDialog().setLocationRelativeTo(getRootPane());

                    while (true) {
                        getSelftestDialog().setVisible(true);
                        PerformDialog.InputMode mode = getSelftestDialog().getInputMode();
                        if (mode == PerformDialog.InputMode.INITIATE) {
                            doPerform();
                            // The input mode is cleared before the next reopen, so a later close
                            // without a new request ends the loop.
                            getSelftestDialog().clearInputMode();
                        } else {
                            break;
                        }
                    }

                }
            });
        }

        return selftestButton;

    }

    /**
     * Created on first use with the frame of the current root pane.
     */
    private PerformDialog getSelftestDialog() {
        // Conditional updates.
        if (performDialog == null) {
            JRootPane rootPane = getRootPane();
            performDialog = new PerformDialog(JOptionPane.getFrameForComponent(rootPane),"Self Test",sfpCalls);
        }
        return performDialog;
    }

    /**
     * Runs the self test in a worker: it asks for confirmation, starts the test, polls until the
     * card reports it finished, then done() fetches and shows the results. The perform button
     * shows progress text and stays disabled until done() restores it.
     */
    private void doPerform() {
        sfpCalls.progressStart();
        getSelftestDialog().updatePerformButtonText("Test in progress");
        getSelftestDialog().disablePerformButton();
        new SwingWorker<Void, Void>() {
            public Void doInBackground() throws ConnectionException {

                try {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                boolean selfTestInProgress = true;

                    int choice = JOptionPane.showConfirmDialog(ControlPanel.this,
                            "Please disconnect the frontpanel cable before proceeding...\n" +
                            "'Yes' to Continue and 'No'/'Cancel' to Abort");

                    // Only Yes runs the test; No, Cancel or closing the prompt set the flag false,
                    // and done() then fetches nothing.
                    if (choice == JOptionPane.YES_OPTION)
                    {
                        isSelfTestExecuted = true;
                    }
                    else
                    {
                        isSelfTestExecuted = false;
                    }

                    if (isSelfTestExecuted) {

                        getSelftestDialog().setEnabled(false);
                        // Set before the test starts so the monitor thread stops reading coils on
                        // its next pass.
                        isSelfTestRunning = true;
                        //Start self test
                        EXP2Restful.switchSelfTestInitiate(client, slot, chassis);
                        // Polls every 300 ms until the card reports that the test is no longer in
                        // progress. The coil monitor is paused meanwhile.
                        while (selfTestInProgress) {
                            // wait for self-test
                            Thread.sleep(300);
                            // Polls every 300 ms until the card stops reporting the test as
                            // running.
                            selfTestInProgress = EXP2Restful.switchWaitforSelfTestInProgress(client, slot, chassis);
                        }
                        isSelfTestRunning = false;
                        getSelftestDialog().setEnabled(true);
                    }
                } catch (IOException | InterruptedException ioe) {
                    // The coil monitor resumes, and no results are read of a test that was lost.
                    isSelfTestRunning = false;
                    isSelfTestExecuted = false;
                    getSelftestDialog().setEnabled(true);
                    sfpCalls.statusWarning("Self test failed: " + ioe.getMessage());
                }
                return null;
            }
            // Runs on the event thread after the worker; the perform button is restored first,
            // then the results and totals are fetched over REST only when the test ran.
            public void done() {
                sfpCalls.progressFinish();
                getSelftestDialog().updatePerformButtonText("Start Test");
                getSelftestDialog().enablePerformButton();

                try {
                    get();
                    Client client = sfpCalls.getConnectedClient();
                    int slot = sfpCalls.getSlot();
                    int chassis = sfpCalls.getChassis();
                    if (isSelfTestExecuted) {
                        // Relay details are fetched in nine separate REST calls and passed to the
                        // dialog together.
                        getSelftestDialog().updateRelay( EXP2Restful.switchGetSelfTestRelayOdometer(client, slot, chassis),
                                EXP2Restful.switchGetSelfTestHighPathRes(client, slot, chassis),
                                EXP2Restful.switchGetSelfTestLowPathRes(client, slot, chassis),
                                EXP2Restful.switchGetSelfTestRelayStatus(client, slot, chassis),
                                EXP2Restful.switchGetSelfTestRelayPathResStatus(client,slot,chassis),
                                EXP2Restful.switchGetSelfTestHighPathResVariation(client, slot, chassis),
                                EXP2Restful.switchGetSelfTestLowPathResVariation(client, slot, chassis),
                                EXP2Restful.switchGetSelfTestStatus(client, slot, chassis),
                                EXP2Restful.switchGetSelfTestThreshold(client, slot, chassis));
                        // Total counts are fetched in nine more REST calls; any I/O failure among
                        // them leaves the dialog with what had been set before and shows a
                        // warning.
                        getSelftestDialog().updateStatistics(EXP2Restful.switchGetTotal_Switches(client, slot, chassis),
                                EXP2Restful.switchGetTotal_Tested(client, slot, chassis),
                                EXP2Restful.switchGetTotal_Passed(client, slot, chassis),
                                EXP2Restful.switchGetTotal_Failed(client, slot, chassis),
                                EXP2Restful.switchGetTotal_Shorted(client, slot, chassis),
                                EXP2Restful.switchGetTotal_Opened(client, slot, chassis),
                                EXP2Restful.switchGetTotal_HighVal(client, slot, chassis),
                                EXP2Restful.switchGetTotal_NotDetermined(client, slot, chassis),
                                EXP2Restful.switchGetTotal_Unknown(client, slot, chassis));
                    }
                } catch (InterruptedException ie) {
                } catch (ExecutionException ee) {
                } catch (IOException ioe) {
                    sfpCalls.statusWarning("Self test failed: " + PlatformCore.getMessage(ioe));
                }
            }
        }.execute();

    }

    /**
     * Created disabled. The handler loops over the Paths dialog, running each requested action and
     * reopening the dialog, until it closes with any other input mode.
     */
    private AbstractButton getPathButton() {
        if (pathButton == null) {
            pathButton = new JButton("Path");
            pathButton.setEnabled(false);
            pathButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    getPathDialog().setLocationRelativeTo(getRootPane());
                    while (true) {
                        getPathDialog().setVisible(true);
                        PathDialog.InputMode mode = getPathDialog().getInputMode();
                        if (mode == PathDialog.InputMode.CONNECT) {
                            // The top input is either raw text, which is parsed into paths, or the
                            // selected entries of the discovered list.
                            Object input = getPathDialog().getTopInput();
                            if (input instanceof String) {
                                doConnect((String)input);
                            } else if (input instanceof Object[]) {
                                // Non-Path entries, such as the "..." marker from discovery, stay
                                // null in the array; the connect workers skip null paths.
                                Object[] inputArray = (Object[])input;
                                Path[] paths = new Path[inputArray.length];
                                for (int i = 0; i < inputArray.length; i++) {
                                    if (inputArray[i] instanceof Path) {
                                        paths[i] = (Path)inputArray[i];
                                    }
                                }
                                doConnect(paths,ConnectMode.CONNECT);
                            }
                        } else if (mode == PathDialog.InputMode.HELP) {
                            doConnectHelp();
                        } else if (mode == PathDialog.InputMode.DISCOVER) {
                            doDiscoverPaths();
                        } else if (mode == PathDialog.InputMode.INFO) {
                            // INFO, RECONNECT and DISCONNECT all act on the selection from the
                            // bottom list of connected paths.
                            Object[] inputArray = getPathDialog().getBottomInput();
                            Path[] paths = new Path[inputArray.length];
                            for (int i = 0; i < inputArray.length; i++) {
                                if (inputArray[i] instanceof Path) {
                                    paths[i] = (Path)inputArray[i];
                                }
                            }
                            doConnectInfo(paths);
                        } else if (mode == PathDialog.InputMode.RECONNECT) {
                            Object[] inputArray = getPathDialog().getBottomInput();
                            Path[] paths = new Path[inputArray.length];
                            for (int i = 0; i < inputArray.length; i++) {
                                if (inputArray[i] instanceof Path) {
                                    paths[i] = (Path)inputArray[i];
                                }
                            }
                            doConnect(paths,ConnectMode.RECONNECT);
                        } else if (mode == PathDialog.InputMode.DISCONNECT) {
                            Object[] inputArray = getPathDialog().getBottomInput();
                            Path[] paths = new Path[inputArray.length];
                            for (int i = 0; i < inputArray.length; i++) {
                                if (inputArray[i] instanceof Path) {
                                    paths[i] = (Path)inputArray[i];
                                }
                            }
                            doConnect(paths,ConnectMode.DISCONNECT);
                        } else {
                            break;
                        }
                        // Cleared before the dialog is reopened, so closing it without a new
                        // request ends the loop.
                        getPathDialog().clearInputMode();
                    }
                }
            });
        }
        return pathButton;
    }
    
    /**
     * Created on first use with the frame of the current root pane.
     */
    private PathDialog getPathDialog() {
        // Conditional updates.
        if (pathDialog == null) {
            JRootPane rootPane = getRootPane();
            pathDialog = new PathDialog(JOptionPane.getFrameForComponent(rootPane),"Paths");
        }
        return pathDialog;
    }
    
    /**
     * Built only in debug mode, from getToolBar; groups search statistics, connection dumps and
     * external channel controls.
     */
    private AbstractButton getDebugMenu() {
        if (debugMenu == null) {
            debugMenu = new MenuButton("Debug");
            JPopupMenu popupMenu = ((MenuButton)debugMenu).getPopupMenu();
            popupMenu.add(getShowStatsItem());
            popupMenu.add(getClearStatsItem());
            popupMenu.addSeparator();
            popupMenu.add(getShowSearchItem());
            popupMenu.add(getShowInUseItem());
            popupMenu.add(getShowConnectionsItem());
            popupMenu.addSeparator();
            popupMenu.add(getSetExternalChannelButton());
            popupMenu.add(getClearExternalChannelButton());
            popupMenu.addSeparator();
            popupMenu.add(getAddExternalConnectionButton());
            popupMenu.add(getRemoveExternalConnectionButton());
        }
        return debugMenu;
    }

    private AbstractButton getShowStatsItem() {
        if (showStatsButton == null) {
            showStatsButton = new JMenuItem("Show Search Stats");
            showStatsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Shows the search statistics text in the side pane.
                    showInfo(searchStats.toString());
                }
            });
        }
        return showStatsButton ;
    }
    
    private AbstractButton getClearStatsItem() {
        if (clearStatsButton == null) {
            clearStatsButton = new JMenuItem("Clear Search Stats");
            clearStatsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Clears the counters kept by searchStats; the next searches start from zero.
                    searchStats.clear();
                }
            });
        }
        return clearStatsButton ;
    }

    private AbstractButton getShowSearchItem() {
        if (showSearchButton == null) {
            showSearchButton = new JMenuItem("Show Search");
            showSearchButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    showInfo(Connections.showSearch());
                }
            });
        }
        return showSearchButton ;
    }
    
    private AbstractButton getShowInUseItem() {
        if (showInUseButton == null) {
            showInUseButton = new JMenuItem("Show In Use");
            showInUseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Dumps the in-use state of every base and meta channel into the side pane.
                    showInfo(Connections.showInUse(baseChannels.values(),metaChannels.values()));
                }
            });
        }
        return showInUseButton ;
    }
    
    private AbstractButton getShowConnectionsItem() {
        if (showConnectionsButton == null) {
            showConnectionsButton = new JMenuItem("Show Connections");
            showConnectionsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    showInfo(Connections.showConnections(baseChannels.values(),metaChannels.values()));
                }
            });
        }
        return showConnectionsButton ;
    }
    
    private AbstractButton getSetExternalChannelButton() {
        if (setExternalChannelButton == null) {
            setExternalChannelButton = new JMenuItem("Set As External Channel");
            setExternalChannelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // The chooser lists only channels that are not external now, so a channel can
                    // be marked external without picking an already external one.
                    setExternal(showChannelDialog("Set As External Channel",
                            sortExternalChannels(false).toArray()),true);
                }
            });
        }
        return setExternalChannelButton;
    }
    
    private AbstractButton getClearExternalChannelButton() {
        if (clearExternalChannelButton == null) {
            clearExternalChannelButton = new JMenuItem("Set As Internal Channel");
            clearExternalChannelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Here the chooser lists only external channels, and the chosen one is set
                    // back to internal.
                    setExternal(showChannelDialog("Set As Internal Channel",
                            sortExternalChannels(true).toArray()),false);
                }
            });
        }
        return clearExternalChannelButton;
    }
    
    private AbstractButton getAddExternalConnectionButton() {
        if (addExternalConnectionButton == null) {
            addExternalConnectionButton = new JMenuItem("Add External Connection");
            addExternalConnectionButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // The first chooser lists every external channel. For a base channel the
                    // second list drops the meta channels; for a meta channel it keeps only meta
                    // channels matching the first. The dummy connection is then created between
                    // the two picks.
                    List<?> externalChannels = sortExternalChannels(true);
                    Object selected = showChannelDialog("From Channel:",externalChannels.toArray());
                    if (selected instanceof BaseChannel) {
                        BaseChannel fromChannel = (BaseChannel)selected;
                        // The list is a new ArrayList from sortExternalChannels, so removing
                        // entries here does not affect the channel maps.
                        externalChannels.removeAll(metaChannels.values());
                        selected = showChannelDialog("From channel " + fromChannel + " to channel:",
                                externalChannels.toArray());
                        if (selected instanceof BaseChannel) {
                            BaseChannel toChannel = (BaseChannel)selected;
                                    getExternalConnections().add(Connections.createDummyConnection(fromChannel,toChannel));
                        }
                    } else if (selected instanceof MetaChannel) {
                        MetaChannel fromChannel = (MetaChannel)selected;
                        ListIterator<?> iter = externalChannels.listIterator();
                        while (iter.hasNext()) {
                            Object channel = iter.next();
                            // Non-meta channels and meta channels that do not match the first
                            // choice are removed.
                            if (!(channel instanceof MetaChannel) || !((MetaChannel)channel).matches(fromChannel)) {
                                // If it isn't a metachannel or doesn't match then remove it.
                                iter.remove();
                            }
                        }
                        selected = showChannelDialog("From channel " + fromChannel + " to channel:",
                                externalChannels.toArray());
                        if (selected instanceof MetaChannel) {
                            MetaChannel toChannel = (MetaChannel)selected;
                            try {
                                // For meta channels creation can fail with ConnectionException,
                                // which is shown as a warning and leaves the list unchanged.
                                getExternalConnections().add(Connections.createDummyConnection(fromChannel,toChannel));
                            } catch (ConnectionException e) {
                                sfpCalls.statusWarning(e.getMessage());
                            }
                        }
                    }
                }
            });
        }
        return addExternalConnectionButton;
    }
    
    private AbstractButton getRemoveExternalConnectionButton() {
        if (removeExternalConnectionButton == null) {
            removeExternalConnectionButton = new JMenuItem("Remove External Connection");
            removeExternalConnectionButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // The chooser lists the existing dummy connections; the chosen one is removed
                    // from the list only after it is destroyed successfully.
                    Object selected = showChannelDialog("Remove External Connection",getExternalConnections().toArray());
                    if (selected instanceof Connections.DummyConnection) {
                        try {
                            Connections.destroyDummyConnection((Connections.DummyConnection)selected);
                            getExternalConnections().remove(selected);
                        } catch (ConnectionException e) {
                            sfpCalls.statusWarning(e.getMessage());
                        }
                    }
                }
            });
        }
        return removeExternalConnectionButton;
    }
    
    /**
     * Returns null when the user cancels; callers check the type of the result, so a cancel does
     * nothing.
     */
    private Object showChannelDialog(String title,Object[] types) {
        return JOptionPane.showInputDialog(getToolBar().getRootPane(),title,
                null,JOptionPane.PLAIN_MESSAGE,null,types,null);
    }
    
    /**
     * Collects base and meta channels whose external flag equals the argument, sorts them by name,
     * and returns a new mutable list.
     */
    private List<?> sortExternalChannels(boolean isExternal) {
        List<Channel> channels = new ArrayList<Channel>();
        for (Map.Entry<String,BaseChannel> entry : baseChannels.entrySet()) {
            BaseChannel channel = entry.getValue();
            if (channel.isExternal() == isExternal) {
                channels.add(channel);
            }
        }
        for (Map.Entry<String,MetaChannel> entry : metaChannels.entrySet()) {
            MetaChannel channel = entry.getValue();
            if (channel.isExternal() == isExternal) {
                channels.add(channel);
            }
        }
        Collections.sort(channels,new Connections.ChannelNameComparator());
        return channels;
    }
    
    /**
     * Anything that is not a Channel, including null from a cancelled chooser, is ignored.
     */
    private void setExternal(Object selected,boolean isExternal) {
        if (selected instanceof Channel) {
            ((Channel)selected).setExternalOverride(isExternal);
        }
    }
    
    /**
     * Disables Apply and Revert before the reset, since the reset discards pending edits.
     */
    private AbstractButton getResetButton() {
        if (resetButton == null) {
            resetButton = new JButton("Reset");
            resetButton.setEnabled(false);
            resetButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    getApplyButton().setEnabled(false);
                    getRevertButton().setEnabled(false);
                    doReset();
                }
            });
        }
        return resetButton;
    }

    /**
     * Starts with the side pane hidden: divider size 0 and all extra width given to the left.
     * showInfo reveals the side pane, and clearInfo hides it again.
     */
    private JSplitPane getSplitPane() {
        if (splitPane == null) {
            splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            splitPane.setOneTouchExpandable(true);
            splitPane.setDividerSize(0);
            splitPane.setResizeWeight(1.0);
            splitPane.setLeftComponent(getMainPanel());
            splitPane.setRightComponent(getSideScrollPane());
        }
        return splitPane;
    }

    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());
            mainPanel.add(getHeaderPanel(),BorderLayout.NORTH);
            mainPanel.add(getCenterScrollPane(),BorderLayout.CENTER);
        }
        return mainPanel;
    }
    
    /**
     * One grid row: Apply and Revert at their natural size, the status label stretching to take
     * the extra width, then the zoom spinner.
     */
    private JPanel getHeaderPanel() {
        if (headerPanel == null) {
            headerPanel = new JPanel();
            headerPanel.setLayout(new GridBagLayout());
            int x = 0;
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = x++;
            c.gridy = 0;
            headerPanel.add(getApplyButton(),c);
            c.gridx = x++;
            c.gridy = 0;
            headerPanel.add(getRevertButton(),c);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            c.gridx = x++;
            c.gridy = 0;
            headerPanel.add(getHeaderLabel(),c);
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            c.gridx = x++;
            c.gridy = 0;
            headerPanel.add(getZoomButton(),c);
        }
        return headerPanel;
    }
    
    /**
     * Applying commits the pending paths, so the list is cleared and a later lock or Revert no
     * longer undoes them; doSetState then writes the pending set to the card.
     */
    private AbstractButton getApplyButton() {
        if (applyButton == null) {
            applyButton = new JButton("Apply");
            applyButton.setEnabled(false);
            applyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    getApplyButton().setEnabled(false);
                    getRevertButton().setEnabled(false);
                    getPendingPaths().clear();
                    doSetState();
                }
            });
        }
        return applyButton;
    }
    
    /**
     * Revert undoes pending paths, restores the path dialog and rereads the card state.
     */
    private AbstractButton getRevertButton() {
        if (revertButton == null) {
            revertButton = new JButton("Revert");
            revertButton.setEnabled(false);
            revertButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    getApplyButton().setEnabled(false);
                    getRevertButton().setEnabled(false);
                    doRevertPending();
                }
            });
        }
        return revertButton;
    }
    
    /**
     * Status text set by modes and workers: "Pending...", "Settling...", "Settled" or "Idle".
     */
    private JLabel getHeaderLabel() {
        if (headerLabel == null) {
            headerLabel = new JLabel();
            headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        }
        return headerLabel;
    }
    
    /**
     * The spinner cycles through the Scale values with its text field read-only. The default is
     * set before the listener is added, so building the spinner does not trigger a rebuild.
     */
    private JSpinner getZoomButton() {
        if (zoomButton == null) {
            zoomButton = new JSpinner();
            zoomButton.setEnabled(false);
            zoomButton.setModel(new SpinnerListModel(Constants.Scale.values()));
            ((JSpinner.DefaultEditor)zoomButton.getEditor()).getTextField().setEditable(false);
            ((JSpinner.DefaultEditor)zoomButton.getEditor()).getTextField().setColumns(10);
            zoomButton.setValue(Constants.Scale.DEFAULT);
            zoomButton.addChangeListener(getZoomListener());
        }
        return zoomButton;
    }
    
    /**
     * Every zoom step rebuilds all components through setAllComponentsScale.
     */
    private ChangeListener getZoomListener() {
        if (zoomListener == null) {
            zoomListener = new ChangeListener() {
                public void stateChanged(ChangeEvent evt) {
                    setAllComponentsScale((Constants.Scale)getZoomButton().getModel().getValue());
                }
            };
        }
        return zoomListener;
    }
    
    private JScrollPane getCenterScrollPane() {
        if (centerScrollPane == null) {
            centerScrollPane = new JScrollPane();
            centerScrollPane.setViewportView(getCenterPanel());
            // Might want to limit to a "page".
            centerScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        }
        return centerScrollPane;
    }
    
    /**
     * Before the first configuration load the panel shows only a logo image, if the resource is
     * found; initComponents removes it.
     */
    private JPanel getCenterPanel() {
        if (centerPanel == null) {
            // A FlowPanel.
            centerPanel = new FlowPanel();
            URL resource = DefaultSfp.class.getResource("images/VTI_logo_with_shadow.png");
            if (resource != null) {
                ImageIcon icon = new ImageIcon(resource,"Example Corp");
                if (icon != null) {
                    centerPanel.add(new JLabel(icon));
                }
            }
        }
        return centerPanel;
    }
    
    /**
     * Leading flow with baseline alignment, shared across rebuilds.
     */
    private LayoutManager getCenterPanelLayout() {
        if (centerPanelLayout == null) {
            centerPanelLayout = new FlowLayout(FlowLayout.LEADING);
            ((FlowLayout)centerPanelLayout).setAlignOnBaseline(true);
        }
        return centerPanelLayout;
    }
    
    private JScrollPane getSideScrollPane() {
        if (infoScrollPane == null) {
            infoScrollPane = new JScrollPane();
            Dimension dim = new Dimension(0,0);
            // A minimum size of zero lets the split pane divider collapse the side pane
            // completely.
            infoScrollPane.setMinimumSize(dim);
        }
        return infoScrollPane;
    }

    private JTextPane getInfoPane() {
        if (infoPane == null) {
            infoPane = new JTextPane();
            // The pane is read-only HTML. Automatic form submission is turned off so submits
            // arrive as FormSubmitEvents for processFormListners.
            infoPane.setEditable(false);
            infoPane.setContentType("text/html");
            EditorKit editorKit = infoPane.getEditorKit();
            if (editorKit instanceof HTMLEditorKit) {
                ((HTMLEditorKit)editorKit).setAutoFormSubmission(false);
            }
            infoPane.addHyperlinkListener(getInfoLinkListener());
        }
        return infoPane;
    }

    /**
     * Form submissions go to the listener registered for their target; any other activated link is
     * passed to showDocument.
     */
    private HyperlinkListener getInfoLinkListener() {
        if (infoLinkListener == null) {
            infoLinkListener = new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent evt) {
                    if (evt instanceof FormSubmitEvent) {
                        processFormListners((FormSubmitEvent)evt);
                    } else if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        sfpCalls.showDocument(evt.getURL());
                    }
                }
            };
        }
        return infoLinkListener;
    }
    
    /**
     * Looks up the listener by the event's target frame name and passes it the parsed fields;
     * submissions with no matching listener are dropped.
     */
    private void processFormListners(FormSubmitEvent evt) {
        if (formListeners != null) {
            FormSubmitListener formListener = formListeners.get(evt.getTarget());
            if (formListener != null) {
                formListener.formSubmit(evt,parseFormData(evt.getData()));
            }
        }
    }
    
    /**
     * Splits on "&", then keeps the text before and after the first "=" of each pair, with no URL
     * decoding. For example "a=1&b=&c" gives a=1, b="", c=""; "x=1=2" gives x=1, and a repeated
     * key keeps its last value.
     */
    private HashMap<String,String> parseFormData(String data) {
        HashMap<String,String> map = new HashMap<String,String>();
        String[] values = data.split("&");
        for (String value : values) {
            String[] keyValue = value.split("=");
            map.put(keyValue[0],(keyValue.length > 1) ? keyValue[1] : "");
        }
        return map;
    }
    
    /**
     * SYNC and ASYNC lock the card before switching; MONITOR and DISABLED use the unlocking path.
     */
    private void doModeChange(final ControlMode mode) {
        if ((mode == ControlMode.SYNC) || (mode == ControlMode.ASYNC)) {
            // Locking mode change.
            doLockingModeChange(mode);
        } else {
            // Unlocking mode change.
            doUnlockingModeChange(mode);
        }
    }
    
    /**
     * In a worker: locks the card, tolerating ALREADY_LOCKED, and undoes pending asynchronous
     * paths in the pending set. On success done() restores the path dialog, applies the mode, and
     * in ASYNC reads the card state. On failure Monitor Only is selected, which runs the unlocking
     * path through the mode listener.
     */
    private void doLockingModeChange(final ControlMode mode) {
        sfpCalls.progressStart();
         new SwingWorker<Void, Void>() {
            public Void doInBackground() throws IOException {
                try {
                    // The lock succeeds when no exception is thrown.
                    PlatformCore.lock(sfpCalls.getConnectedClient(),sfpCalls.getSlot());
                } catch (Client.RetvalException e) {

                    // Ignore this one return code.
                    if (((int)e.getRetval() != Errors.ALREADY_LOCKED)) {
                        throw e;
                    }
                }
                // Disconnect any connections already made in asynchronous mode.
                revertPaths();
                return null;
            }
            public void done() {
                sfpCalls.progressFinish();
                try {
                    get();
                    // Default list in asynchronous mode.
                    revertPathDialog();
                    // All OK.
                    setControlMode(mode);
                     // Get the state of the switches when in asynchronous mode.
                    if (mode == ControlMode.ASYNC) {
                        // ASYNC starts from the card's current state, which also clears the
                        // pending indicators.
                        doGetState();
                    }
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    // Locking failed, revert to Lock Monitor Mode.
                    JOptionPane.showMessageDialog(getToolBar().getRootPane(),
                            "Lock failed, reverting to monitor mode","Lock failed",
                            JOptionPane.WARNING_MESSAGE);
                    // Revert to monitor mode.
                    getMonitorModeButton().setSelected(true);
                }
            }
        }.execute();
    }
    
    /**
     * When the panel has been told it is locked, the mode is changed locally; otherwise the worker
     * unlocks the card, undoes pending paths, and then done() applies the mode.
     */
    private void doUnlockingModeChange(final ControlMode mode) {
        if (isLocked) {
            setControlMode(mode);
        } else {
            sfpCalls.progressStart();
            new SwingWorker<Void, Void>() {
                public Void doInBackground() {
                    try {
                        PlatformCore.unlock(sfpCalls.getConnectedClient(),sfpCalls.getSlot());
                        revertPaths();
                    } catch (IOException e) {
                        // Ignore communication errors.
                    }
                    return null;
                }
                // Runs even when the unlock failed, since communication errors are ignored in the
                // worker.
                public void done() {
                    sfpCalls.progressFinish();
                    // Default list for monitor only (doesn't do anything).
                    revertPathDialog();
                    // All OK.
                    setControlMode(mode);
                }
            }.execute();
        }
    }
    
    
    /**
     * Shows fixed help text about path syntax in the side pane.
     */
    private void doConnectHelp() {
        showInfo("<html>\n<head>\n<title>Path Help</title>\n</head>\n<body>\n<h1>Path Help</h1>\n<p>Paths are specified as a list of connected channels. When entering a path, one can either specify two end-points, or a complete list of channels connecting the starting point to the end.</p>\n<p>When only two end-points are specified, a search is performed to find the shortest complete path between the end-points. If a path is found, switches will be closed to establish the path.</p>\n<p>When more than two channels are specified, they must define a complete path from the starting point to the end. If the path is complete, switches will be closed to establish the path.</p>\n<h2>Path Format</h2>\n<p>Two end-points of a path can be specified as:</p>\n<blockquote><pre>A->B</pre></blockquote>\n<p>where <em>A</em> and <em>B</em> are channel names.</p>\n<p>A complete path can be specified in two ways. Either as:</p>\n<blockquote><pre>A->B,\nB->C,\nC->D</pre></blockquote>\n<p>or abbreviated as:</p>\n<blockquote><pre>A->B->C->D</pre></blockquote>\n<p>Multiple paths can be specified in one string by separating the paths with semicolons:</p>\n<blockquote><pre>A->B;\nB->C, C->D;\nE->F->G</pre></blockquote>\n<p>In any path string, spaces and new-lines are allowed around channel names.</p>\n</body>\n</html>");
    }
    
    /**
     * Searches for external channel pairs that could be connected, without changing any coil. Meta
     * channels are searched first, then base channels. Each source is removed from the set before
     * its search, so a pair found as A to B is not found again as B to A. Results stream into the
     * dialog's top list in name order.
     */
    private void doDiscoverPaths() {
        sfpCalls.progressStart();
        // Prevent event handlers.
        getPathDialog().setEnabled(false);
        // Clear the dialog elements that are to be discovered.
        getPathDialog().removeAllTopElements();
        // None of the connections are made, we are just looking for lists of
        // channels that can be connected.
        new SwingWorker<Void,Object>() {
            public Void doInBackground() throws ConnectionException {
                int limit = 0;
                List<Channel> sources = new ArrayList<Channel>();
                Set<Channel> channelSet = new LinkedHashSet<Channel>();
                Set<Channel> candidateSet = new HashSet<Channel>();
                Collection<Map<String,? extends Channel>> channelMaps = new ArrayList<Map<String,? extends Channel>>();
                channelMaps.add(metaChannels);
                channelMaps.add(baseChannels);
                // The inner loop removes every channel from the set, so meta channels are paired
                // only with meta channels and base channels only with base channels.
                for (Map<String,? extends Channel> channelMap : channelMaps) {
                    // Make a list of all of the external channels.
                    for (Map.Entry<String,? extends Channel> channelEntry : channelMap.entrySet()) {
                        Channel value = channelEntry.getValue();
                        if (value.isExternal()) {
                            sources.add(value);
                        }
                    }
                    // Sort them.
                    Collections.sort(sources,new Connections.ChannelNameComparator());
                    // Add them to the set.
                    channelSet.addAll(sources);
                    sources.clear();
                    // Check each one for paths.
                    Iterator<Channel> iter1 = channelSet.iterator();
                    while (iter1.hasNext()) {
                        Channel source = iter1.next();
                        // Remove the source from the list.
                        iter1.remove();
                        // Get the paths.
                        Connections.canConnect(source,channelSet,candidateSet,searchStats);
                        // Sort the resulting paths.
                        sources.addAll(candidateSet);
                        candidateSet.clear();
                        Collections.sort(sources,new Connections.ChannelNameComparator());
                        // Show them.
                        for (Channel destination : sources) {
                            Path path = new Path(new Channel[]{source,destination});
                            // At most DISCOVER_PATHS_LIMIT paths are published: counts 0 through
                            // 1999 publish, and the next match publishes "..." and stops the
                            // search.
                            if (limit++ < DISCOVER_PATHS_LIMIT) {
                                publish(path);
                            } else {
                                publish("...");
                                return null;
                            }
                        }
                        sources.clear();
                    }
                }
                return null;
            }
            // Runs on the event thread with batches of published paths and the "..." marker.
            protected void process(List<Object> chunks) {
                getPathDialog().addTopElements(chunks);
            }
            // The dialog is enabled again even if the search failed.
            public void done() {
                sfpCalls.progressFinish();
                getPathDialog().setEnabled(true);
                try {
                    get();
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Discover paths failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /**
     * Parses the typed text into paths on a worker. Each path is split on PATH_DELIMITER and then
     * into channels on CHANNEL_DELIMITER, and a path needs at least two channels. A name is looked
     * up as a base channel first and then as a meta channel, and an unknown name fails the whole
     * input. done() logs the text in debug mode and connects the parsed paths.
     */
    private void doConnect(final String connect) {
        sfpCalls.progressStart();
        // Prevent event handlers.
        getPathDialog().setEnabled(false);
        // Note: no other UI updates are done until the connect completes.
        new SwingWorker<Path[],Void>() {
            public Path[] doInBackground() throws ConnectionException {
                String[] pathStrings = Arrays.parseList(connect,Constants.PATH_DELIMITER);
                Collection<Path> paths = new ArrayList<Path>();
                for (String pathString : pathStrings) {
                    String[] channelNames = Arrays.parseList(pathString,Constants.CHANNEL_DELIMITER);
                    if (channelNames.length <= 0) {
                        throw new ConnectionException("Empty channel list.");
                    }
                    if (channelNames.length < 2) {
                        throw new ConnectionException("Path '" + pathString + "' must have more than one channel.");
                    }
                    Channel[] channels = new Channel[channelNames.length];
                    for (int i = 0; i < channelNames.length; i++) {
                        String channelName = channelNames[i];
                        // Check the individual channels first then look for a meta name match.
                        Channel channel = baseChannels.get(channelName);
                        if (channel == null) {
                            channel = metaChannels.get(channelName);
                            if (channel == null) {
                                throw new ConnectionException("No connections found to channel '" + channelName + "'");
                            }
                        }
                        channels[i] = channel;
                    }
                    paths.add(new Path(channels));
                }
                return paths.toArray(new Path[0]);
            }
            // The debug log is opened only in debug mode; a failure to open it is ignored and the
            // connect still goes ahead.
            public void done() {
                sfpCalls.progressFinish();
                getPathDialog().setEnabled(true);
                try {
                    try {
                        getDebugLog();
                        // There is no log unless in debug mode.
                        if (log != null) {
                            log.writeln(connect);
                        }
                    } catch (IOException e) {
                        // Ignore, so nothing to log.
                    }
                    // get() rethrows parse errors as ExecutionException, which shows a warning
                    // instead of connecting.
                    doConnect(get(),ConnectMode.CONNECT);
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Connect failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }

    /**
     * Only SYNC and ASYNC act; in other modes the request is dropped.
     */
    private void doConnect(Path[] paths,ConnectMode mode) {
        ControlMode controlMode = getControlMode();
        if (controlMode == ControlMode.SYNC) {
            doSyncConnect(paths,mode);
        } else if (controlMode == ControlMode.ASYNC) {
            doAsyncConnect(paths,mode);
        }
    }

    /**
     * In a worker: reads the live coil state from the card, masks out coils excluded from clear
     * and reset, applies each path's connect mode to that set, and writes it back. The write
     * happens even when a path fails, so paths before the failure still take effect; the saved
     * error is rethrown afterwards.
     */
    private void doSyncConnect(final Path[] paths,final ConnectMode mode) {
        sfpCalls.progressStart();
        getPathDialog().setEnabled(false);
        new SwingWorker<Void,Path>() {
            public Void doInBackground() throws IOException, ConnectionException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                IntegerBitSet bitSet = new IntegerBitSet(getClearBitSet());
                SwitchCore.getCoilStates(client,slot,true,bitSet,chassis);
                // Mask out the coils not affected by clear or reset.
                bitSet.andNot(getClearResetMask());
                // Remember the exception so we may apply bitSet anyway.
                ConnectionException exception = null;
                try {
                    for (Path path : paths) {
                        // Only do paths that are valid.
                        if (path != null) {
                            Connections.connectMode(bitSet,path,mode,searchStats);
                            // Give the UI a chance to update.
                            publish(path);
                        }
                    }
                } catch (ConnectionException e) {
                    // Save the exception to throw later.
                    exception = e;
                }
                // Don't use the clearBitSet andNot() here... the result may
                // not be all zeros if some components have not had updated
                // states yet.
                SwitchCore.setCoilStates(client,slot,true,bitSet,getClearResetMask(),chassis,getDebugLog());
                if (exception != null) {
                    throw exception;
                }
                return null;
            }
            // Runs on the event thread as paths finish: CONNECT adds them to the bottom list and
            // DISCONNECT removes them, while RECONNECT leaves the list unchanged.
            protected void process(List<Path> paths) {
                if (mode == ConnectMode.CONNECT) {
                    getPathDialog().addBottomElements(paths);
                } else if (mode == ConnectMode.DISCONNECT) {
                    getPathDialog().removeBottomElements(paths);
                }
            }
            // Whether or not the connect failed, the header shows settling and the card state is
            // read back.
            public void done() {
                sfpCalls.progressFinish();
                getPathDialog().setEnabled(true);
                try {
                    // Catch any exceptions.
                    get();
                    // Clear the entered paths.
                    if (mode == ConnectMode.CONNECT) {
                        getPathDialog().clearTopInput();
                    }
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Connect failed: " + PlatformCore.getMessage(e));
                }
                // Show settling state while the connect is settling.
                getHeaderLabel().setText("Settling...");
                // Refresh the displayed state.
                doGetState();
            }
        }.execute();
    }

    /**
     * In a worker: applies each path to the pending set only, without touching the card. Connects
     * and disconnects are recorded so Revert or a mode change can undo them; RECONNECT is not
     * recorded.
     */
    private void doAsyncConnect(final Path[] paths,final ConnectMode mode) {
        sfpCalls.progressStart();
        // Prevent event handlers.
        getPathDialog().setEnabled(false);
        new SwingWorker<Void,Path>() {
            public Void doInBackground() throws IOException, ConnectionException {
                for (Path path : paths) {
                    // Only do paths that are valid.
                    if (path != null) {
                        Connections.connectMode(getPendingBitSet(),path,mode,searchStats);
                        // Give the UI a chance to update.
                        publish(path);
                    }
                }
                return null;
            }
            protected void process(List<Path> paths) {
                for (Path path : paths) {
                    if (mode == ConnectMode.CONNECT || mode == ConnectMode.DISCONNECT) {
                        getPendingPaths().add(new PendingPath(mode,path));
                    }
                }
                if (mode == ConnectMode.CONNECT) {
                    getPathDialog().addBottomElements(paths);
                } else if (mode == ConnectMode.DISCONNECT) {
                    getPathDialog().removeBottomElements(paths);
                }
            }
            public void done() {
                sfpCalls.progressFinish();
                getPathDialog().setEnabled(true);
                try {
                    // Catch any exceptions.
                    get();
                    // Clear the entered paths.
                    if (mode == ConnectMode.CONNECT) {
                        getPathDialog().clearTopInput();
                    }
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Connect failed: " + PlatformCore.getMessage(e));
                }
                // Show the pending state.
                setAllComponentsValues(getPendingBitSet(),getAppliedBitSet(),true);
                updatePendingState();
            }
        }.execute();
    }

    /**
     * Undoes recorded asynchronous paths in the pending set, newest first, applying the opposite
     * operation; for example, connect P1 then disconnect P2 is undone as reconnect P2, then
     * disconnect P1. The list itself is left for revertPathDialog to clear.
     */
    private void revertPaths() {
        ListIterator<PendingPath> iter = getPendingPaths().listIterator(getPendingPaths().size());
        while (iter.hasPrevious()) {
            PendingPath pendingPath = iter.previous();
            try {
                if (pendingPath.mode == ConnectMode.CONNECT) {
                    Connections.connectMode(getPendingBitSet(),pendingPath.path,ConnectMode.DISCONNECT,null);
                } else if (pendingPath.mode == ConnectMode.DISCONNECT) {
                    Connections.connectMode(getPendingBitSet(),pendingPath.path,ConnectMode.CONNECT,null);
                }
            } catch (ConnectionException e) {
                // Shouldn't happen.
            }
        }
    }
    
    /**
     * Reverses recorded paths in the dialog's bottom list and then clears the record, so it must
     * run after revertPaths, which needs the record.
     */
    private void revertPathDialog() {
        for (PendingPath pendingPath : getPendingPaths()) {
            if (pendingPath.mode == ConnectMode.CONNECT) {
                getPathDialog().removeBottomElement(pendingPath.path);
            } else if (pendingPath.mode == ConnectMode.DISCONNECT) {
                getPathDialog().addBottomElement(pendingPath.path);
            }
        }
        getPendingPaths().clear();
    }
    
    /**
     * Undoes pending paths in a worker, then restores the dialog list and rereads the card, which
     * overwrites the pending and applied sets with the live state.
     */
    private void doRevertPending() {
        sfpCalls.progressStart();
        // Prevent event handlers.
        getPathDialog().setEnabled(false);
        new SwingWorker<Void,Void>() {
            public Void doInBackground() {
                revertPaths();
                return null;
            }
            public void done() {
                sfpCalls.progressFinish();
                getPathDialog().setEnabled(true);
                try {
                    // Catch any exceptions.
                    get();
                    // The bottom list of applied paths is the same as the
                    // default path list.
                    revertPathDialog();
                    // Ensure the UI is up to date.
                    doGetState();
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Connect failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /**
     * Builds path information text in a worker and shows it in the side pane.
     */
    private void doConnectInfo(final Path[] paths) {
        sfpCalls.progressStart();
        // Prevent event handlers.
        getPathDialog().setEnabled(false);
        new SwingWorker<String,Void>() {
            public String doInBackground() throws IOException {
                return Connections.showPathInfo(paths);
            }
            public void done() {
                sfpCalls.progressFinish();
                getPathDialog().setEnabled(true);
                try {
                    showInfo(get());
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Connect info failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }


    /**
     * Writes the current TTL drive and mask values, then the pending coil set, to the card. The
     * TTL values are read from the components on the event thread before the worker starts, and a
     * TTL write failure does not stop the coil write.
     */
    private void doSetState() {
        // Get the TTL state, because the state of the relays is affecting
        // the TTLs network. If this isn't restored things can get messed up.
        IntegerBitSet ttlDrives = new IntegerBitSet();
        IntegerBitSet ttlMasks = new IntegerBitSet();
        getAllTtlValues(ttlDrives,ttlMasks);
        sfpCalls.progressStart();
        new SwingWorker<Void,Void>() {
            public Void doInBackground() throws IOException, ConfigurationException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                try {
                    SwitchCore.setTtlStates(client,slot,ttlDrives,ttlMasks,chassis);
                } catch (IOException e) {
                }
                SwitchCore.setCoilStates(client,slot,true,getPendingBitSet(),getClearResetMask(),chassis,null);
                return null;
            }
            // On success the header shows settling and the state is read back, which also ends the
            // pending indicators.
            public void done() {
                // Progress finish must always be called if start is called.
                sfpCalls.progressFinish();
                try {
                    get();
                    getHeaderLabel().setText("Settling...");
                    doGetState();
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Set state failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /**
     * In a worker: reads coils with confidence if any component needs it, copies the readback into
     * both the pending and applied sets, which drops any unapplied edits, and reads the TTL state
     * with failures ignored. done() marks the state settled, turns off pending indicators, and
     * draws coils and TTLs.
     */
    private void doGetState() {
        sfpCalls.progressStart();
        new SwingWorker<CoilAndTtlState,Void>() {
            public CoilAndTtlState doInBackground() throws IOException, ConfigurationException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                CoilAndTtlState coilAndTtlState = new CoilAndTtlState();
                coilAndTtlState.coil = new SwitchCore.CoilState(getClearBitSet().length()/IntegerBitSet.INT_BITS,
                        doesAnyComponentNeedConfidence());
                coilAndTtlState.ttl = new SwitchCore.TtlState(SwitchCore.getTtlCount(getDisplays()));
                coilAndTtlState.coil.get(client,slot,true,chassis);
                getPendingBitSet().set(coilAndTtlState.coil.bitSet);
                getAppliedBitSet().set(coilAndTtlState.coil.bitSet);
                try {
                    coilAndTtlState.ttl.get(client,slot);
                } catch (IOException e) {
                    // Ignore TTLs for the moment.
                }
                return coilAndTtlState;
            }
            public void done() {
                sfpCalls.progressFinish();
                try {
                    CoilAndTtlState coilAndTtlState = get();
                    getHeaderLabel().setText("Settled");
                    setAsyncIndicators(false);
                    setAllComponentsValues(coilAndTtlState.coil.bitSet,coilAndTtlState.coil.confidenceBitSet);
                    setAllTtlValues(coilAndTtlState.ttl.drives,coilAndTtlState.ttl.inputs,coilAndTtlState.ttl.masks);
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Get state failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /**
     * Fetches the list of saved-state names in a worker, with a flag set only for SAVE, then asks
     * the user to pick one; an empty list shows "No saved states." and a cancel does nothing.
     */
    private void doSaveStateDialog(final SaveStateMode saveStateMode) {
        sfpCalls.progressStart();
        new SwingWorker<NamedInteger[],Void>() {
            public NamedInteger[] doInBackground() throws IOException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                return SwitchCore.getSavedStateNames(client,slot,(saveStateMode == SaveStateMode.SAVE),chassis);
            }
            public void done() {
                sfpCalls.progressFinish();
                try {
                    NamedInteger[] stateNames = get();
                    JRootPane rootPane = getToolBar().getRootPane();
                    if (stateNames.length > 0) {
                        Object nameId = JOptionPane.showInputDialog(rootPane,null,saveStateMode.toString(),
                                JOptionPane.PLAIN_MESSAGE,null,stateNames,null);
                        if (nameId instanceof NamedInteger) {
                            doSaveState(saveStateMode,((NamedInteger)nameId).intValue());
                        }
                    } else {
                        JOptionPane.showMessageDialog(rootPane,"No saved states.");
                    }                    
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Get saved state names failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }

    /**
     * SAVE and ERASE act in any mode. LOAD writes straight to the card in SYNC, goes into the
     * pending set in ASYNC, and does nothing in other modes.
     */
    private void doSaveState(SaveStateMode saveStateMode,int id) {
        ControlMode controlMode = getControlMode();
        switch (saveStateMode) {
            case SAVE:
                doSetSavedState(id);
                break;
            case LOAD:
                if (controlMode == ControlMode.SYNC) {
                    doLoadState(id);
                } else if (controlMode == ControlMode.ASYNC) {
                    doGetSavedState(id);
                }
                break;
            case ERASE:
                doEraseSavedState(id);
                break;
        }
    }
    
    /**
     * Saves the state currently shown by the components, not a fresh card readback; the values are
     * collected on the event thread before the worker starts.
     */
    private void doSetSavedState(final int id) {
        final IntegerBitSet bitSet = new IntegerBitSet(getClearBitSet());
        getAllComponentsValues(bitSet);
        sfpCalls.progressStart();
        new SwingWorker<Void,Void>() {
            public Void doInBackground() throws IOException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                SwitchCore.setSavedState(client,slot,id,bitSet,chassis);
                return null;
            }
            public void done() {
                sfpCalls.progressFinish();
                try {
                    get();
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Set saved state failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /**
     * Reads a saved state into the pending set and shows it as pending edits; nothing is written
     * to the card until Apply.
     */
    private void doGetSavedState(final int id) {
        sfpCalls.progressStart();
        new SwingWorker<Void,Void>() {
            public Void doInBackground() throws IOException, ConfigurationException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                SwitchCore.getSavedState(client,slot,id,getPendingBitSet(),chassis);
                return null;
            }
            public void done() {
                sfpCalls.progressFinish();
                try {
                    get();
                    setAllComponentsValues(getPendingBitSet(),getAppliedBitSet(),true);
                    updatePendingState();
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Get saved state failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /**
     * Reads the saved state into a new set built from the cleared template and writes it to the
     * card with the clear-reset mask; the display is not refreshed here.
     */
    private void doLoadState(final int id) {
        sfpCalls.progressStart();
        new SwingWorker<Void,Void>() {
            public Void doInBackground() throws IOException, ConfigurationException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                IntegerBitSet bitSet;
                bitSet = new IntegerBitSet(getClearBitSet());
                SwitchCore.getSavedState(client,slot,id,bitSet,chassis);
                SwitchCore.setCoilStates(client,slot,true,bitSet,getClearResetMask(),chassis,null);
                return null;
            }
            public void done() {
                sfpCalls.progressFinish();
                try {
                    get();
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Load saved state failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /**
     * Resets the card, ignoring return-code errors. Then it loads saved state 1 if a reset state
     * exists, or writes the cleared coil set otherwise. Finally it clears every channel's
     * connections. done() empties the path dialog and the external connection list and, in ASYNC,
     * reads the card state.
     */
    private void doReset() {
        sfpCalls.progressStart();
        new SwingWorker<Void,Void>() {
            public Void doInBackground() throws IOException, ConfigurationException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                IntegerBitSet bitSet;
                bitSet = new IntegerBitSet(getClearBitSet());
                try {
                PlatformCore.reset(client,slot,chassis);
                } catch (Client.RetvalException e) {
                    // Error return codes from the reset are ignored.
                }
                if (SwitchCore.getResetStateExists(client,slot,chassis)) {
                    // This starts a separate load worker and does not wait for it, so the channel
                    // reset below can run before the load has finished.
                    doLoadState(1);
                } else {
                    // Use bitSet that isn't ANDed with clearBitSet() here, as
                    // the logic for this feature may change so that rather
                    // than being completely clear, some relays may be closed.
                    SwitchCore.setCoilStates(client,slot,true,bitSet,getClearResetMask(),chassis,null);
                }
                // Either way the paths are gone: done() clears the dialog's list of them.
                Connections.reset(baseChannels.values());
                Connections.reset(metaChannels.values());
                return null;
            }
            public void done() {
                sfpCalls.progressFinish();
                try {
                    get();
                    getPathDialog().clear();
                    getExternalConnections().clear();
                    if (getControlMode() == ControlMode.ASYNC) {
                        doGetState();
                    }
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Load reset state failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /**
     * Erases the chosen saved state on the card; the display is not changed.
     */
    private void doEraseSavedState(final int id) {
        sfpCalls.progressStart();
        new SwingWorker<Void,Void>() {
            public Void doInBackground() throws IOException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                SwitchCore.eraseState(client,slot,id,chassis);
                return null;
            }
            public void done() {
                sfpCalls.progressFinish();
                try {
                    get();
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Erase saved state failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }

    /**
     * Returns null unless in debug mode. The log file is created on first use and named from the
     * model and the time stored in logDate, formatted as year, month (Calendar months count from
     * 0, hence +1), day, hour and a two-digit minute. Every line written to it is also shown
     * through statusInfo.
     */
    public DebugLog getDebugLog() throws IOException {
        if (sfpCalls.isDebug()) {
            if (log == null) {
                String filename = String.format("%s_%d_%d_%d__%d_%02d.log",model,
                        logDate.get(Calendar.YEAR),logDate.get(Calendar.MONTH)+1,logDate.get(Calendar.DAY_OF_MONTH),
                        logDate.get(Calendar.HOUR_OF_DAY),logDate.get(Calendar.MINUTE));
                try {
                    log = new DebugLog(filename);
                } catch (IOException e) {
                    // Failed to create new log file.
                    throw new IOException("Failed to open debug log file: " + e.getMessage());
                }
                log.addListener(new DebugLog.DebugListener() {
                    public void debugUpdate(String line) {
                        sfpCalls.statusInfo(line);
                    }
                });
            }
        }
        return log;
    }
    
    
    /*
     * Private classes.
     */
    
    static class CoilAndTtlState {
        /**
         * Carries both readbacks from doGetState's worker to done(); both fields are set before
         * the worker returns.
         */
        public SwitchCore.CoilState coil = null;
        public SwitchCore.TtlState ttl = null;
    }

    /**
     * One asynchronous path change, recorded by doAsyncConnect so revertPaths can undo it and
     * revertPathDialog can restore the dialog list.
     */
    private static class PendingPath {
        private ConnectMode mode;
        private Path path;

        public PendingPath(ConnectMode mode,Path path) {
            this.mode = mode;
            this.path = path;
        }
    }
    
    /**
     * The label text is used for the mode radio buttons; DISABLED has no button and is set only by
     * stop().
     */
    private enum ControlMode {
        MONITOR("Monitor Only"),
        SYNC("Synchronous Control"),
        ASYNC("Asynchronous Control"),
        DISABLED("Disabled");
        
        private String string;
        
        ControlMode(String string) {
            this.string = string;
        }
        
        public String toString() {
            return string;
        }
    }

    /**
     * The label text becomes the title of the saved-state name chooser.
     */
    private enum SaveStateMode {
        SAVE("Save State"),
        LOAD("Load State"),
        ERASE("Erase State");
        
        private String string;
        
        SaveStateMode(String string) {
            this.string = string;
        }
        
        public String toString() {
            return string;
        }
    }

}
