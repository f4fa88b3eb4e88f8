/*
 * Entry point and host for the switch soft front panel: main() hands a new instance to
 * initStandalone(), and the DefaultSfp base calls back into these overrides for the title,
 * version, slot query and tabs. Each tab panel is built by reflection from a class name through
 * the context class loader, so a build that lacks a panel class simply gets null for that tab.
 * Whether the configure panel class can be loaded also decides the window title and whether
 * initStandaloneCheck() goes on to the key check.
 */
package ex.switchx;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.Slot;
import ex.util.Registry;

import java.awt.Component;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;

public class SwitchSfp extends DefaultSfp implements Sfp {
	public static final long serialVersionUID = -1;
	
	public static void main(String args[]) {
	    SwitchSfp sfpCalls = new SwitchSfp();
	    initStandalone(sfpCalls, args);
	}
	
	/**
	 * Cached panels; each stays null until its class loads and its constructor succeeds, and a
	 * null value makes the next getter call try again.
	 */
	private Component infoPanel = null;
	private Component controlPanel = null;
	private Component configurePanel = null;
	
	@Override public boolean initStandaloneCheck() {
		// Debug mode passes the check without looking for the configure panel.
		if (isDebug()) return true;
		
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
        	// Without the configure panel class the check passes; only builds that include it
        	// reach checkProductKey().
        	classLoader.loadClass("ex.switchx.configure.ConfigurePanel");
        } catch (ClassNotFoundException cnfex) {
        	return true;
        }
		
		return checkProductKey();
	}
	
	private boolean checkProductKey() {
		return true;
	}
	
	private boolean activateProductKey() {
		String registryKey = null;
		while ((registryKey = JOptionPane.showInputDialog("Enter a valid key. Contact support@acme.example for more information")) != null) {
			if (Registry.isValidRegistrationKey(registryKey)) {
				Registry.setRegistryKey(Registry.getSerialKey(), registryKey);
				return true;
			}
			
			JOptionPane.showMessageDialog(null, "Invalid key.");
		}

		return false;
	}
	
	@Override public String getTitle() {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
        	// Being able to load the configure panel class selects the configurator title; if the
        	// class is absent, the soft front panel title is used.
        	classLoader.loadClass("ex.switchx.configure.ConfigurePanel");
        	return "Acme EX7000 System Configurator";
        } catch (ClassNotFoundException cnfex) {
        	return "Acme Switch Soft Front Panel";
        }
	}
	
	@Override public String getVersion() {
		// InfoPanel shows this value as the Soft Front Panel Version.
		return "3.13.3";
	}
	
	@Override protected Slot.Type query(final Client client, final int slotNumber, final int chassis)
		throws IOException {
		// Slot type detection is delegated to SwitchCore.
		return SwitchCore.query(client, slotNumber, chassis);
	}
	
	@Override protected Component[] getTabs() {
		// This order sets the tab order; an entry is null when its panel could not be created.
		return new Component[] {
			getInfoPanel(),
			getControlPanel(),
			getConfigurePanel()
		};
	}
	
	@Override protected Component getDefaultTab() {
		// Prefers the control panel, then the configure panel; returns null when neither could be
		// created.
		Component controlPanel = getControlPanel();
		if (controlPanel != null) return controlPanel;
		
		Component configurePanel = getConfigurePanel();
		if (configurePanel != null) return configurePanel;
		
		return null;
	}
	
	private Component getInfoPanel() {
		if (infoPanel == null) {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
	        try {
	            Class<?> infoPanelClass = classLoader.loadClass("ex.switchx.InfoPanel");
	            // Looks up the public constructor that takes an Sfp and passes this instance, so
	            // the panel can reach the connection and status methods.
	            Constructor<?> ctor = infoPanelClass.getConstructor(Sfp.class);
	            
	            Object infoPanelObject = ctor.newInstance(this);
	            infoPanel = (Component) infoPanelObject;
	            infoPanel.setName("Device Info");
	        } catch (InvocationTargetException itex) {
	        } catch (NoSuchMethodException msex) {
	        } catch (IllegalAccessException cnfex) {
	        } catch (ClassNotFoundException msex) {
	        } catch (InstantiationException msex) {
	        }
		}
		
		// Returns null when loading, lookup or construction failed, because every reflective
		// exception above is swallowed.
		return infoPanel;
	}
	
	private Component getControlPanel() {
		if (controlPanel == null) {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
	        try {
	            Class<?> controlPanelClass = classLoader.loadClass("ex.switchx.control.ControlPanel");
	            // The control panel constructor takes an extra boolean, and this call always
	            // passes true.
	            Constructor<?> ctor = controlPanelClass.getConstructor(Sfp.class, boolean.class);
	            
	            Object controlPanelObject = ctor.newInstance(this, true);
	            controlPanel = (Component) controlPanelObject;
	            controlPanel.setName("Monitor and Control");
	        } catch (InvocationTargetException itex) {
	        } catch (NoSuchMethodException msex) {
	        } catch (IllegalAccessException cnfex) {
	        } catch (ClassNotFoundException msex) {
	        } catch (InstantiationException msex) {
	        }
		}
		
		return controlPanel;
	}
	
	private Component getConfigurePanel() {
		if (configurePanel == null) {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
	        try {
	            Class<?> configurePanelClass = classLoader.loadClass("ex.switchx.configure.ConfigurePanel");
	            Constructor<?> ctor = configurePanelClass.getConstructor(Sfp.class);
	            
	            Object configurePanelObject = ctor.newInstance(this);
	            configurePanel = (Component) configurePanelObject;
	            configurePanel.setName("Configure System");
	        } catch (InvocationTargetException itex) {
	        } catch (NoSuchMethodException msex) {
	        } catch (IllegalAccessException cnfex) {
	        } catch (ClassNotFoundException msex) {
	        } catch (InstantiationException msex) {
	        }
		}
		
		return configurePanel;
	}
}
