package ex.switchx.path;

import ex.util.Arrays;
import ex.util.IntegerBitSet;

/**
 * An abstract base implementation for {@link Connection}.
 * This does not implement any mechanism for tracking the load or in-use state of the connection.
 * Manages pointers to poles, throws, and dependents, and also keeps track of the
 * state of the last path search done through this connection.
 * <p>
 * To materially alter the <i>state</i> of a connection, use {@link #setThrowState(ex.util.IntegerBitSet, int, int, boolean)}.
 * </p>
 * @param <C> the type of {@link AbstractConnection} associated with this connection.
 *
 * @see Connection
 * @see AbstractChannel
 */
public abstract class AbstractConnection <C extends AbstractConnection<C>> implements Connection {

  /** A name. */
  private String name = null;

  /** Whether (true) or not (false) this connection is a matrix crosspoint. */
  private boolean matrix = false;

  /** The pole of this connection. */
  protected AbstractChannel<C> pole = null;

  /** The throws of this connection. (Use {@link #getAllThrows()} or {@link #getThrow(int)} to read this.) */
  protected AbstractChannel<C>[] thros = null;

  /** The connections that conflict with this connection. */
  protected C[] dependents = null;

  /** Transient state, the parent reached through the pole during path search. */
  private Connection poleParent = null;

  /** Transient state, identification of last pole visit. */
  private int poleVisited = 0;
  /** Transient state, identification of last pole skip. */
  private int poleSkipped = 0;
  /** Transient state, depth reached through the pole. */
  private int poleDepth = 0;

  /** Transient state, the parent reached through a throw during path search. */
  private Connection throwParent = null;
  /** Transient state, which throw we came from in our parent. */
  private int throwParentIndex = -1;
  /** Transient state, identification of last throw visit. */
  private int throwVisited = 0;
  /** Transient state, identification of last throw skip. */
  private int throwSkipped = 0;
  /** Transient state, depth reached through a throw. */
  private int throwDepth = 0;

  /**
   * Transient state, identification of the last visit of a connection
   * this connection is a dependent of.
   */
  public int dependentVisited = 0;

  /**
   * Transient state, identification of last info search to use this connection.
   */
  private int infoVisited = 0;

  /**
   * Constructor for {@link AbstractConnection}.
   */
  public AbstractConnection() {
    super();
  }

  /**
   * Resets this connection from any previous path search.
   * Clears previous "XXXParent" assignments and resets the "XXXVisited",
   * "XXXSkipped" and "XXXDepth" values.
   */
  @Override
  public void reset() {
    // Every visit, skip and depth marker returns to 0, so search numbers used later should be
    // nonzero to avoid matching a reset connection.
    poleParent = null;
    poleVisited = 0;
    poleSkipped = 0;
    poleDepth = 0;
    throwParent = null;
    // -1 means no throw parent, matching clearThrowParent().
    throwParentIndex = -1;
    throwVisited = 0;
    throwSkipped = 0;
    throwDepth = 0;
    dependentVisited = 0;
    infoVisited = 0;
  }


  /**
   * Sets the name for this connection.
   *
   * @param name the new name.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * See the description in {@link Connection#getName()}.
   */
  public String getName() {
    return name;
  }


  /**
   * Sets the pole channel for this connection.
   *
   * @param pole The pole channel.
   */
  public void setPole( AbstractChannel<C> pole ) {
    this.pole = pole;
  }

  /**
   * See the description in {@link Connection#getPole()}.
   */
  public AbstractChannel<C> getPole() {
    return pole;
  }


  /**
   * Sets a throw channel for this connection.
   *
   * @param index the ordinal index of the throw to set.
   * @param aThrow The throw channel.
   * @throws IndexOutOfBoundsException if the index is out of range
   *         (<tt>index &lt; 0 || index &gt;= thros.length</tt>)
   */
  public void setThrow(int index, AbstractChannel<C> aThrow) {
    // The throw array is sized by the subclass constructor; this never grows it.
    thros[index] = aThrow;
  }

  /**
   * See the description in {@link Connection#getThrow(int)}.
   */
  public AbstractChannel<C> getThrow(int index) {
    return thros[index];
  }

  /**
   * See the description in {@link Connection#getAllThrows()}.
   */
  public Channel[] getAllThrows() {
    return thros;
  }

  /**
   * See the description in {@link Connection#isMultiThrow()}.
   */
  public boolean isMultiThrow() {
    // Assumes the throw array was created; a zero-throw connection is not multi-throw.
    return thros.length > 1;
  }


  /**
   * Sets the list of dependent connections for this connection.
   *
   * @param aConnections The dependents list.
   */
  public void setDependents( C[] aConnections ) {
    dependents = aConnections;
  }

  /**
   * See the description in {@link Connection#getDependents()}.
   */
  public C[] getDependents() {
    return dependents;
  }

  /**
   * See the description in {@link
   * Connection#setMatrix(boolean)}.
   */
  public void setMatrix( boolean state ) {
    matrix = state;
  }

  /**
   * See the description in {@link Connection#isMatrix()}.
   */
  public boolean isMatrix() {
    return matrix;
  }


  /**
   * See the description in {@link Connection#hasPole(Channel)}.
   */
  public boolean hasPole( Channel channel ) {
    return channel != null && channel == pole;
  }

  /**
   * See the description in {@link Connection#hasPole(Connection)}.
   */
  public boolean hasPole( Connection connection ) {
    // null returns false; we don't want all connections with null poles to conflict.
    return connection != null && connection != this && pole != null && Arrays.contains(pole.getConnections(), connection);
  }

  /**
   * See the description in {@link Connection#hasThrow(Channel)}.
   */
  public int hasThrow( Channel channel ) {
    // A null channel yields -1 rather than matching an empty throw slot.
    return channel != null ? Arrays.indexOf(thros, channel) : -1;
  }

  /**
   * See the description in {@link Connection#hasThrow(Connection)}.
   * <p>
   * This implementation returns the first throw index whose channel contains the connection.
   * </p>
   */
  public int hasThrow( Connection connection ) {
    // null returns false (not connected); we don't want all connections with null poles
    // to conflict.
    if (connection != null && connection != this) {
      // Null throw slots are skipped so an unset throw never matches.
      for (int i = 0; i < thros.length; i++) {
        final Channel aThrow = thros[i];
        if (aThrow != null && Arrays.contains(aThrow.getConnections(), connection)) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * See the description in {@link Connection#hasDependent(Connection)}.
   */
  public int hasDependent( Connection connection ) {
    // Unlike the other checks, a null argument is passed straight through.
    return Arrays.indexOf(dependents, connection);
  }


  /**
   * See the description in {@link Connection#clearPoleParent()}.
   */
  public void clearPoleParent() {
    poleParent = null;
  }

  /**
   * See the description in {@link Connection#clearThrowParent()}.
   */
  public void clearThrowParent() {
    throwParent = null;
    throwParentIndex = -1;
  }

  /**
   * See the description in {@link
   * Connection#setPoleParent(Connection)}.
   */
  public void setPoleParent( Connection connection ) {
    poleParent = connection;
  }

  /**
   * See the description in {@link Connection#setThrowParent(Connection, int)}.
   */
  public void setThrowParent( Connection connection, int throwIndex ) {
    throwParent = connection;
    throwParentIndex = throwIndex;
  }

  /**
   * See the description in {@link Connection#getPoleParent()}.
   */
  public Connection getPoleParent() {
    return poleParent;
  }

  /**
   * See the description in {@link Connection#getThrowParent()}.
   */
  public Connection getThrowParent() {
    return throwParent;
  }

  /**
   * See the description in {@link Connection#getThrowParentIndex()}.
   */
  public int getThrowParentIndex() {
    return throwParentIndex;
  }

  /**
   * See the description in {@link Connection#getParent(Connection)}.
   */
  public Connection getParent(Connection connection) {
    // A matrix crosspoint, or a connection on this one's pole, is reached through the throw side,
    // so the throw parent is returned; a connection on a throw gets the pole parent; anything else
    // gets null.
    return (hasPole(connection) || matrix) ? throwParent : ((hasThrow(connection) >= 0) ? poleParent : null);
  }


  /**
   * See the description in {@link Connection#setPoleVisited(int)}.
   */
  public void setPoleVisited( int visitNumber ) {
    poleVisited = visitNumber;

    // Marking dependents lets a search skip conflicting connections for the same visit number; the
    // dependents array must not be null.
    for (AbstractConnection<C> c : dependents) {
      c.dependentVisited = visitNumber;
    }
  }

  /**
   * See the description in {@link Connection#setThrowVisited(int)}.
   */
  public void setThrowVisited( int visitNumber ) {
    throwVisited = visitNumber;

    // Same dependent marking as for a pole visit.
    for (AbstractConnection<C> c : dependents) {
      c.dependentVisited = visitNumber;
    }
  }


  /**
   * Visit checks compare for equality, so each search needs a fresh number to invalidate earlier
   * marks without a reset.
   */
  public boolean isPoleVisited( int visitNumber ) {
    return poleVisited == visitNumber;
  }

  public boolean isThrowVisited( int visitNumber ) {
    return throwVisited == visitNumber;
  }

  public boolean isDependentVisited( int visitNumber ) {
    return dependentVisited == visitNumber;
  }


  /**
   * See the description in
   * <code>Connection.setInfoVisited(int infoVisited)</code>.
   *
   * @see Connection#setInfoVisited(int)
   */
  public void setInfoVisited( int infoVisited ) {
    this.infoVisited = infoVisited;
  }

  /**
   * See the description in <code>Connection.isInfoVisited(int infoVisited)</code>.
   *
   * @see Connection#isInfoVisited(int)
   */
  public boolean isInfoVisited( int infoVisited ) {
    return this.infoVisited == infoVisited;
  }


  /**
   * See the description in {@link Connection#setPoleSkipped(int)}.
   */
  public void setPoleSkipped( int skipNumber ) {
    poleSkipped = skipNumber;
  }

  /**
   * See the description in {@link Connection#setThrowSkipped(int)}.
   */
  public void setThrowSkipped( int skipNumber ) {
    throwSkipped = skipNumber;
  }

  /**
   * Skip checks use the same equality scheme as visit checks.
   */
  public boolean isPoleSkipped( int skipNumber ) {
    return poleSkipped == skipNumber;
  }

  public boolean isThrowSkipped( int skipNumber ) {
    return throwSkipped == skipNumber;
  }


  /**
   * See the description in {@link Connection#setPoleDepth(int)}.
   */
  public void setPoleDepth( int poleDepth ) {
    this.poleDepth = poleDepth;
  }

  /**
   * See the description in {@link Connection#setThrowDepth(int)}.
   */
  public void setThrowDepth( int throwDepth ) {
    this.throwDepth = throwDepth;
  }


  /**
   * See the description in {@link Connection#getPoleDepth()}.
   */
  public int getPoleDepth() {
    return poleDepth;
  }

  /**
   * See the description in {@link Connection#getThrowDepth()}.
   */
  public int getThrowDepth() {
    return throwDepth;
  }


  /**
   * See the description in {@link Connection#setThrowState(IntegerBitSet, int, boolean) }.
   */
  public void setThrowState( IntegerBitSet state, int index, boolean set ) {
    // -1 as the second throw index matches no throw, so only one throw is driven.
    setThrowState(state, index, -1, set);
  }


  /**
   * Returns the name of this connection.
   *
   * @return The name.
   */
  @Override
  public String toString() {
    return name;
  }
}
