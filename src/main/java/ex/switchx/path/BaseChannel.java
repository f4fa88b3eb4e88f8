package ex.switchx.path;

/**
 * The base channel implementation tracks a single in-use specifier and
 * external and source override states.
 */
public class BaseChannel extends AbstractChannel<BaseConnection> implements Channel
{
  /** The in-use specifier of this channel. */
  private int inUse = 0;

  /** A tag for channels that are never reported as in use. */
  private boolean neverInUse = false;

  /** The current external override state, and the state restored by {@link #reset()}. */
  private boolean external = false;
  /**
   * Reset value kept separately so overrides are temporary while setters are permanent.
   */
  private boolean externalReset = false;

  /** The current source override state, and the state restored by {@link #reset()}. */
  private boolean source = false;
  private boolean sourceReset = false;

  /**
   * Constructor for {@link BaseChannel}.
   */
  public BaseChannel() {
    super();
  }


  @Override
  public void reset() {
    super.reset();
    // Clearing in-use on reset releases the channel regardless of who held it.
    inUse = 0;
    // Overrides are discarded; the last values given to setExternal() and setSource() return.
    external = externalReset;
    source = sourceReset;
  }


  /**
   * Causes this channel never to be reported as in use.
   *
   * @param neverInUse Will make <code>isInUse()</code> return false.
   */
  public void setNeverInUse( boolean neverInUse ) {
    this.neverInUse = neverInUse;
  }


  /**
   * Sets the in-use specifier for this channel.
   * This merely sets the current in-use specifier to the value passed,
   * or to 0 ("not in use") if <code>use</code> is false.
   */
  public void setInUse( int value, boolean use) {
    // A release stores 0 whatever value is passed, so no owner check is made.
    inUse = use ? value : 0;
  }


  /**
   * Return the current in-use specifier for this channel, or 0 if there is none.
   *
   * @return The in-use specifier.
   */
  public int getInUse() {
    return inUse;
  }


  /**
   * Determines whether or not this channel is set as in use with respect to a specific
   * ExMaster.
   *
   * @param exMaster The ExMaster whose in-use specifier is desired.
   * @return False if this channel is not in use, its specifier is <code>-exMaster</code>,
   *         or this channel is marked as {@link #neverInUse}, true otherwise.
   */
  public boolean isInUse( int exMaster )
  {
    // A specifier of -exMaster marks a hold by that ExMaster's own dependent tagging, which does
    // not count as in use for it.
    return inUse != -exMaster && inUse != 0 && !neverInUse;
  }


  /**
   * Determines whether or not this channel is set as in use.
   *
   * @return False if this channel is not in use or is marked as {@link #neverInUse}, true otherwise.
   */
  public boolean isInUse()
  {
    return inUse != 0 && !neverInUse;
  }


  /**
   * Sets or removes the external-only override for this channel.
   * This is stored and automatically applied by {@link #reset()}.
   */
  public void setExternal( boolean external )
  {
    this.external = external;
    // Updating the reset value too makes this setting survive reset(), unlike
    // setExternalOverride().
    externalReset = external;
  }


  /**
   * See the description in {@link Channel#setExternalOverride(boolean)}.
   */
  public void setExternalOverride( boolean external )
  {
    // Not stored for reset, so reset() undoes it.
    this.external = external;
  }


  /**
   * Returns the current external (not internal) state for this channel.
   *
   * @return True if the channel is external only, false otherwise.
   */
  public boolean isExternal()
  {
    return external;
  }


  /**
   * Sets or removes the source tag for this channel.
   * This is stored and automatically applied by {@link #reset()}.
   */
  public void setSource( boolean source )
  {
    this.source = source;
    // Same permanent/override split as for the external state.
    sourceReset = source;
  }


  /**
   * See the description in {@link Channel#setSourceOverride(boolean)}.
   */
  public void setSourceOverride( boolean source )
  {
    this.source = source;
  }


  /**
   * See the description in {@link Channel#isSource()}.
   */
  public boolean isSource()
  {
    return source;
  }

}
