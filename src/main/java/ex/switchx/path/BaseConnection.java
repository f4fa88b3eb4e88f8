package ex.switchx.path;

import ex.util.IntegerBitSet;

import java.util.Arrays;

/**
 * The base connection implementation tracks a single in-use specifier and throw bit states.
 */
public class BaseConnection extends AbstractConnection<BaseConnection> implements Connection
{
  /** The group identifier for this connection's in-use specifier group. */
  private int group;

  /**
   * An array of bit indices of state that are set when each throw of this connection is allocated.
   * <tt>throwBits[i] < 0</tt> indicates there is no bit to tag.
   */
  private int[] throwBits = null;

  /** Bit indices that are set to the complement of the corresponding {@link #throwBits}. */
  private int[] throwBitComplements = null;

  /** An array of boolean flags indicating whether {@link #throwBits} are active-high (true) or active low (false). */
  private boolean[] throwBitsActiveHigh = null;

  /** An array of boolean flags indicating whether or not the element in throwBits[] will get set
  for throws that aren't <code>i</code> or <code>j</code> when releasing. */
  private boolean[] throwBitsNormallyClosed = null;


  /** Bit index set when the throw state is changed, or -1 for none. */
  private int resetBit = -1;

  /** Whether the reset bit is only set when releasing. */
  private boolean automaticReset = false;


  /** The in-use specifier of this connection. */
  private int inUse = 0;

  /** A tag for connections that are never reported as in use. */
  private boolean neverInUse = false;


  /**
   * Constructor for {@link BaseConnection}.
   *
   * @param numThrows The number of throws of this connection.
   */
  public BaseConnection(int numThrows) {
    super();
    // The throw count is fixed here; later throw-bit arrays take their length from it.
    thros = new BaseChannel[numThrows];
    // An empty dependents array lets loops over it run without null checks.
    dependents = new BaseConnection[0];
  }


  @Override
  public void reset() {
    super.reset();
    inUse = 0;
  }


  /**
   * Sets the state bit for the throw at <code>index</code>.
   */
  public void setThrowBit(int index, int bitIndex, boolean activeHigh, boolean linked)
  {
    // at first call, init the array and rest
    if (throwBits == null)
    {
      // All three arrays are created together, so the active-high and normally-closed arrays exist
      // whenever throwBits does.
      throwBits = new int[thros.length];
      // -1 marks throws with no bit, so unset throws are skipped in setThrowState().
      Arrays.fill(throwBits, -1);
      throwBitsActiveHigh = new boolean[thros.length];
      throwBitsNormallyClosed = new boolean[thros.length];
    }

    throwBits[index] = bitIndex;
    throwBitsActiveHigh[index] = activeHigh;
    throwBitsNormallyClosed[index] = linked;
  }


  /**
   * Sets the complement state bit for the throw at <code>i</code>.
   */
  public void setThrowBitComplement(int i, int bitIndex)
  {
    // at first call, init the array
    if (throwBitComplements == null)
    {
      throwBitComplements = new int[thros.length];
      // -1 marks throws without a complement bit.
      Arrays.fill(throwBitComplements, -1);
    }

    throwBitComplements[i] = bitIndex;
  }


  /**
   * Sets the reset bit of this connection.
   * @param bitIndex the bit index, or a negative value for none.
   * @param automatic if true, the bit is only set when releasing.
   */
  public void setResetBit( int bitIndex, boolean automatic ) {
    resetBit = bitIndex;
    automaticReset = automatic;
  }


  /**
   * Returns the index of the throw using the given bit with the given polarity, or -1 if there is none.
   */
  public int hasThrowBit( int bit, boolean activeHigh )
  {
    if (throwBits != null)
      for (int i = 0; i < throwBits.length; i++) {
        // Negative bits are excluded, so a search for -1 never matches an unset throw.
        if (throwBits[i] >= 0 && throwBits[i] == bit
            && throwBitsActiveHigh[i] == activeHigh) {
          return i;
        }
      }
    return -1;
  }


  /**
   * See the description in {@link Connection#hasMatchingThrow(Connection, int)}.
   * <p>
   * This method compares the throw bit of <code>dependent</code> on
   * <code>throwIndex</code> to the throw bits of this connection and returns
   * the index of the throw of this connection with the same bit and polarity.
   * </p>
   *
   * @see Connection#hasMatchingThrow(Connection, int)
   */
  public int hasMatchingThrow( Connection dependent, int throwIndex ) {
    // Looks up the stored dependent so its private bit arrays can be read; -1 if it is not a
    // dependent.
    int i = hasDependent(dependent);
    return (i >= 0) ? hasThrowBit(dependents[i].throwBits[throwIndex], dependents[i].throwBitsActiveHigh[throwIndex]) : -1;
  }


  /**
   * See the description in {@link Connection#dependentCanConflict()}.
   */
  public boolean dependentCanConflict() {
    // Requires throwBits to be set on this connection and every dependent; no dependents means no
    // conflict.
    for (BaseConnection c : dependents) {
      // a conflict is possible unless both are single-throw and share the same bit and polarity
      if (throwBits.length > 1 || c.throwBits.length > 1 ||
          throwBits[0] != c.throwBits[0] || throwBitsActiveHigh[0] != c.throwBitsActiveHigh[0]) {
        return true;
      }
    }
    return false;
  }


  /**
   * Assigns the group identifier for this connection's in-use specifiers.
   *
   * @param group The new group identifier.
   */
  public void setGroup(int group) {
    this.group = group;
  }


  /**
   * See the description in {@link Connection#getGroup()}.
   */
  public int getGroup() {
    return group;
  }


  /**
   * Causes this connection never to be reported as in use.
   *
   * @param neverInUse Will make <code>isInUse()</code> return false.
   */
  public void setNeverInUse( boolean neverInUse ) {
    this.neverInUse = neverInUse;
  }


  /**
   * Sets the in-use specifier for this connection.
   * This merely sets the current in-use specifier to the value passed,
   * or to 0 ("not in use") if <code>use</code> is false.
   * The dependents are also marked with <code>-value</code> or released accordingly.
   */
  public void setInUse( int value, boolean use) {
    inUse = use ? value : 0;

    // if we're releasing, and we can't find any other allocated conflicts, we can release dependents
    // else, if we're allocating, we can splat over dependents
    // the boolean condition looks for allocated conflicts to differentiate the cases
    for (int i = 0; !use && i < dependents.length; i++) {
      // Example: release with value 5 while one dependent holds 5 sets use true, so dependents at
      // 0 become -5 again instead of being freed.
      use = dependents[i].inUse == value;
    }

    // if we're releasing, only change dependents that have us tagged
    // if we're allocating, only change dependents that are not in use
    final int matchValue = use ? 0 : -value;
    // Allocating tags only free dependents with -value; releasing frees only those tagged -value,
    // leaving other holders alone.
    final int replaceValue = use ? -value : 0;

    for (BaseConnection c : dependents) {
      if (c.inUse == matchValue)
        c.inUse = replaceValue;
    }
  }


  /**
   * Return the current in-use specifier for this connection, or 0 if there is none.
   *
   * @return The in-use specifier.
   */
  public int getInUse() {
    return inUse;
  }


  /**
   * Determines whether or not this connection is set as in use with respect to a specific ExMaster.
   *
   * @param exMaster The ExMaster whose in-use specifier is desired.
   * @return False if this connection is not in use, its specifier is <code>-exMaster</code>,
   *         or this connection is marked as {@link #neverInUse}, true otherwise.
   */
  public boolean isInUse( int exMaster )
  {
    return inUse != -exMaster && inUse != 0 && !neverInUse;
  }


  /**
   * Determines whether or not this connection is set as in use.
   *
   * @return  False if this connection is not in use or is marked as {@link #neverInUse}, true otherwise.
   */
  public boolean isInUse()
  {
    return inUse != 0 && !neverInUse;
  }


  /**
   * See the description in {@link Connection#setThrowState(IntegerBitSet, int, int, boolean)}.
   */
  public void setThrowState( IntegerBitSet state, int pole, int thro, boolean set ) {
    if (state != null) {
      // A nonautomatic reset bit is always set; an automatic one only on release (set false).
      if (resetBit >= 0 && (!automaticReset || !set)) {
        state.set(resetBit);
      }
      if (throwBits != null) {
        for (int l = 0; l < throwBits.length; l++) {
          // Selected throws take the requested state; others are on only when normally closed and
          // releasing. Polarity then flips it: active-low stores the inverse.
          final boolean value = throwBitsActiveHigh[l] == ((l == pole || l == thro) ? set : (throwBitsNormallyClosed[l] && !set));
          if (throwBits[l] >= 0) {
            state.set(throwBits[l], value);
          }
          // The complement bit always holds the opposite of the computed value, even when the
          // throw has no main bit.
          if (throwBitComplements != null && throwBitComplements[l] >= 0) {
            state.set(throwBitComplements[l], !value);
          }
        }
      }
    }
  }

}
