package ex.switchx.path;

/**
 * Defines collapsed channel data.
 */
public class MetaChannel extends AbstractChannel<MetaConnection> implements Channel {

  /** The channels represented by this meta-channel. */
  private Channel[] baseChannels = null;


  /**
   * Constructor for {@link MetaChannel}.
   *
   * @param baseChannels The channels represented by this meta-channel.
   */
  public MetaChannel( Channel[] baseChannels ) {
    super();
    this.baseChannels = baseChannels;
  }


  /**
   * Returns the channels represented by this meta-channel.
   *
   * @return The original channels.
   */
  public Channel[] getBaseChannels() {
    return baseChannels;
  }


  public void setInUse( int inUse, boolean use) {
    for (Channel c : baseChannels) {
      if (c != null) {
        c.setInUse(inUse, use);
      }
    }
  }


  public int getInUse() {
    // MIN_VALUE is returned when every base channel is null or the array is empty.
    int result = Integer.MIN_VALUE;
    for (Channel c : baseChannels) {
      if (c != null) {
        result = Math.max(result, c.getInUse());
      }
    }
    return result;
  }


  /**
   * In use if any base channel is; an empty array is never in use.
   */
  public boolean isInUse( int inUse ) {
    for (Channel c : baseChannels) {
      if (c != null && c.isInUse(inUse)) {
        return true;
      }
    }
    return false;
  }


  public boolean isInUse() {
    for (Channel c : baseChannels) {
      if (c != null && c.isInUse()) {
        return true;
      }
    }
    return false;
  }


  public void setExternalOverride( boolean external )
  {
    for (Channel c : baseChannels) {
      if (c != null) {
        c.setExternalOverride(external);
      }
    }
  }


  /**
   * External only if every non-null base channel is; an empty or all-null array counts as
   * external.
   */
  public boolean isExternal()
  {
    for (Channel c : baseChannels) {
      if (c != null && !c.isExternal()) {
        return false;
      }
    }
    return true;
  }


  public void setSourceOverride( boolean source )
  {
    for (Channel c : baseChannels) {
      if (c != null) {
        c.setSourceOverride(source);
      }
    }
  }


  /**
   * A source if any base channel is.
   */
  public boolean isSource()
  {
    for (Channel c : baseChannels) {
      if (c != null && c.isSource()) {
        return true;
      }
    }
    return false;
  }


  /**
   * Compares the given meta-channel to this one, see {@link #matches(Channel[], Channel[])}.
   *
   * @param other The other meta-channel to match against.
   * @return True if the result of {@link #matches(Channel[], Channel[])} is positive.
   */
  public boolean matches( MetaChannel other ) {
    // Any positive result counts, so equal arrays (0) and arrays differing by null slots (-1) do
    // not match.
    return matches(this.baseChannels, other.baseChannels) > 0;
  }


  /**
   * Compares two channel arrays position by position.
   *
   * @param  aChannels The first channel array.
   * @param  bChannels The second channel array.
   * @return -1 if a position holds a channel in one array and none in the other;<br>
   *          otherwise one more than the last position at which the channels differ
   *          (0 if they are all the same).
   */
  public static int matches(Channel[] aChannels, Channel[] bChannels) {
    int matchedChannels = -1;

    final int maxChannels = Math.max(aChannels.length, bChannels.length);
    for ( int i = 0; i < maxChannels; i++ ) {
      final Channel aChannel = i < aChannels.length ? aChannels[i] : null;
      final Channel bChannel = i < bChannels.length ? bChannels[i] : null;
      // Channels are compared by identity, not equals().
      if (aChannel != bChannel) {
        if (aChannel == null || bChannel == null) {
          // A channel against an empty slot or a shorter array ends the comparison at once.
          return -1;
        }
        matchedChannels = i;
      }
    }
    // Example: arrays differing only at index 2 give 3; identical arrays give 0.
    return matchedChannels + 1;
  }

}
