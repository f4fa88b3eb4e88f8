/*
 * Declares what a soft front panel host offers the panels it runs: its title and visible tab, a
 * progress state and status messages, the selected chassis and slot, the connected client with
 * connect and disconnect callbacks, and document display.
 */
package ex;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;

/**
 * What a soft front panel offers to its panels: connection, selected slot, status and progress.
 */
public interface Sfp {

	public String getVersion();
	public String getTitle();
	public void setTitle(String title);

	public void setVisibleTab(Component tab);
	public Component getVisibleTab();

	public boolean isApplication();

	public void progressStart();
	public void progressFinish();
	public boolean inProgress();

	public void statusInfo(String message);
	public void statusWarning(String message);

	public boolean isDebug();

	public int getChassis();
	public int getSlot();
	public Collection<Slot> getSlots();

	/**
	 * Both client methods declare IOException, so callers must handle a failed connection.
	 */
	public Client getConnectedClient() throws IOException;
	public void dupConnectedClient(Client client) throws IOException;

	public void onConnect(Runnable r);
	public void onDisconnect(Runnable r);

	public void showDocument(URL url);

	public String getDeviceFamily();
}
