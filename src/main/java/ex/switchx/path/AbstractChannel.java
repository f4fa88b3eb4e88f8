package ex.switchx.path;

import ex.util.Arrays;

import java.util.Collection;
import java.util.HashSet;

/**
 * An abstract base implementation for {@link Channel}.
 * Does not implement any mechanism for tracking the load or in-use state of the channel.
 * Simply keeps track of the names and connections.
 *
 * @param <C> the type of {@link AbstractConnection} associated with this channel.
 *
 * @see Channel
 * @see AbstractConnection
 */
public abstract class AbstractChannel <C extends AbstractConnection<C>> implements Channel {

  /** A name. */
  private String name = null;

  /** The connections involving this channel. */
  private C[] connections = null;

  /** A backup copy of the connections involving this channel. */
  private C[] savedConnections = null;

  /** Temporary storage for connections during processing. */
  private Collection<C> temp = null;



  /**
   * Constructor for {@link AbstractChannel}.
   */
  public AbstractChannel() {
    super();
  }


  /**
   * See the description in {@link Channel#reset()}.
   */
  public void reset() {
    // Only restores when a saved list exists; otherwise the current list, including any removals,
    // is kept as is.
    if (savedConnections != null) {
      connections = savedConnections;
    }
  }


  /**
   * See the description in {@link Channel#setName(String)}.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * See the description in {@link Channel#getName()}.
   */
  public String getName() {
    return name;
  }


  /**
   * Temporarily adds <code>connection</code> to this channel's connection list.
   * The connection list is finalized by calling {@link #finishConnections(AbstractConnection[])}.
   * <p>
   * Until then, {@link #getConnections()} returns null.
   * </p>
   *
   * @param connection the connection to add to the list.
   *
   * @see #finishConnections(AbstractConnection[])
   */
  public void addConnection( C connection ) {
    // A local copy avoids rereading the field; the field is set only once the collection is built.
    Collection<C> temp = this.temp;
    if (temp == null) {
      // A HashSet drops duplicate additions, so the finished array holds each connection once, in
      // no defined order.
      temp = new HashSet<C>();
      // move any already finished connections into the temporary collection
      if (this.connections != null) {
        for ( C c : this.connections ) {
          temp.add( c );
        }
        // Clearing the finished array makes getConnections() return null until finishConnections()
        // runs again, and lets finishConnections() take the temporary set.
        this.connections = null;
      }
      this.temp = temp;
    }
    temp.add( connection );
  }

  /**
   * Finalizes the connection list for this channel, installing the connections provided.
   * This also must be called <b>only once</b>.  Calling it again causes which of the calls'
   * connections are kept to be undefined.
   *
   * @param connections the connection list, or the array to store the added connections in.
   */
  public void finishConnections( C[] connections ) {
    finishConnections( connections, false );
  }

  /**
   * Finalizes the connection list for this channel, installing the connections provided.
   * If <code>save</code> is true, this also stores the connection list in the channel's
   * "saved connections" slot, which is used by {@link #reset()}.
   * This method must be called <b>only once</b>.  Calling it again causes which of the call's
   * connections are kept to be undefined.
   *
   * @param connections the connection list, or the array to store the added connections in.
   * @param save If true, save this connection list as the saved connection list for this conenction.
   */
  public void finishConnections( C[] connections, boolean save ) {
    // If connections were already finished and no addConnection() came since, the passed array is
    // ignored; only the save step applies.
    if (this.connections == null) {
      // use the added connections, or the array passed in if there were no addConnection() calls
      this.connections = (temp != null) ? temp.toArray(connections) : connections;
      // release the temporary collection
      temp = null;
    }
    // Saving shares the same array, which removeConnection() never modifies in place, so the saved
    // list survives removals.
    if (save) {
      savedConnections = this.connections;
    }
  }

  /**
   * See the description in {@link Channel#getConnections()}.
   */
  public C[] getConnections() {
    return connections;
  }

  /**
   * Removes the given connection, if present, from this channel's connections.
   * This does not affect the saved connections.
   *
   * @param connection The connection.
   */
  public void removeConnection( Connection connection ) {
    if (connections != null) {
      // Only the first matching slot is removed; removal does not preserve order.
      final int i = Arrays.indexOf(connections, connection);
      if (i >= 0) {

        // Shuffle the last connection into that slot of a copy one shorter, so the
        // result lacks the given connection and the original array stays untouched.
        final C[] remaining = java.util.Arrays.copyOf(connections, connections.length - 1);
        // When the removed connection was last, the truncated copy already excludes it. Example:
        // length 3, i 1 gives [c0, c2].
        if (i < remaining.length) {
          remaining[i] = connections[connections.length - 1];
        }
        connections = remaining;
      }
    }
  }


  /**
   * Returns the receiver's name as its "string representation".
   * @return The name.
   */
  @Override
  public String toString() {
    return name;
  }
}
