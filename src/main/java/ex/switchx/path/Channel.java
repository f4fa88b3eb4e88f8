package ex.switchx.path;

/**
 * A conductor that connections join: a plain channel of one card or a multiwire channel made of
 * several.
 *
 * @see Connections
 */
public interface Channel {

  /** Clears the in-use, external and source state set while connecting paths. */
  public void reset();

  public String getName();

  /** The connections that join this channel, or null until they have been finished. */
  public Connection[] getConnections();

  public void removeConnection( Connection connection );

  public void setInUse( int value, boolean use );
  public int getInUse();
  public boolean isInUse( int exMaster );
  public boolean isInUse();

  /**
   * The external and source overrides stay set until reset clears them with the in-use state, so
   * each new connecting pass needs reset first.
   */
  public void setExternalOverride( boolean external );
  public boolean isExternal();

  public void setSourceOverride( boolean source );
  public boolean isSource();
}
