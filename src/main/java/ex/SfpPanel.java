package ex;

/**
 * A tab of a soft front panel, started, stopped and told of its visibility by the {@link Sfp}.
 */
public interface SfpPanel {

	public void start();
	public boolean isStarted();
	public void stop();
	public void close();

	/**
	 * visible reports whether the tab is shown, and locked reports the module's lock state.
	 */
	public void visible(boolean visible);
	public void locked(boolean locked);
}
