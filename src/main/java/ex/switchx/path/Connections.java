package ex.switchx.path;

import ex.util.AlphanumComparator;
import ex.util.IntegerBitSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

///////////////////////////////////////////////////////////////////////

/**
Provides methods for creating and manipulating conductor paths.
Note that all methods are static.

@see Channel
@see Connection
*/

public class Connections {

    // For defining paths:

    private static final int ITERATION_LIMIT = 1 << 20;
    /**
     * Visit numbers only ever increase; a mark counts as current only when it equals the number of
     * the ongoing search.
     */
    private static int pathVisitSeqNumber = 0;
    private static int infoVisitSeqNumber = 0;
    private static int pathSeqNumber = 0;
    private static Channel lastSearched = null;

    ///////////////////////////////////////////////////////////////////

    /**
     * Resets all channels and connections.
     */

    public static synchronized void reset(Collection<? extends Channel> channels) {
	for (Channel channel : channels) {
	    channel.reset();
	    for (Connection connection : channel.getConnections()) {
		connection.reset();
	    }
	}
    }

    ///////////////////////////////////////////////////////////////////

    public enum ConnectMode {
	CONNECT,
	RECONNECT,
	DISCONNECT
    }

    public static void connectMode(IntegerBitSet actives,
				   Path path,
				   ConnectMode mode,
				   Stats stats)
	throws ConnectionException {
	connectMode(new IntegerBitSet[] { actives }, path, mode, stats);
    }

    public static void connectMode(IntegerBitSet[] actives,
				   Path path,
				   ConnectMode mode,
				   Stats stats)
	throws ConnectionException {
	switch (mode) {
	case CONNECT:
	    connect(actives, path, stats);
	    break;
	case RECONNECT:
	    reconnect(actives, path);
	    break;
	case DISCONNECT:
	    disconnect(actives, path);
	    break;
	}
    }

    /**
     * Finds a path and connects it.
     */

    public static synchronized void connect(IntegerBitSet[] actives,
					    Path path)
	throws ConnectionException {
	connect(actives, path, null);
    }

    /**
     * Gives the path a new number, finds a route, then marks it in use. Exactly two channels
     * trigger a search; more than two are taken as an explicit route; fewer throws. If the search
     * throws, path.end and path.start keep their old values, but path.number has already been
     * replaced.
     */
    public static synchronized void connect(IntegerBitSet[] actives,
					    Path path,
					    Stats stats)
	throws ConnectionException {

	Channel channel1 = path.channels[0];
	Channel channel2 = path.channels[path.channels.length - 1];
	// The number tags in-use state, so every path gets a distinct value even if connecting later
	// fails.
	path.number = ++pathSeqNumber;

	if (path.channels.length > 2) {

	    // The path is specified explicitly.

	    path.end = canConnect(path.channels, path.number);
	}
	else if (path.channels.length > 1) {

	    // Find a path between the two channels.

	    path.end = canConnect(channel1, channel2, path.number, stats);
	}
	else {
	    throw new ConnectionException("Path must have more than one " +
					  "channel.");
	}

	// Connect the specified channels.

	path.start = setConnections(actives,
				    path.end, channel1, channel2,
				    path.number, true);
    }

    /**
     * Reapplies in-use marks and throw states along the route already stored in the path. This
     * needs the parent links from the last search to still be intact, which isConnected checks
     * first.
     */
    public static synchronized void reconnect(IntegerBitSet[] actives,
					      Path path)
	throws ConnectionException {
	if (!isConnected(path)) {
	    throw new ConnectionException("Path '" + path +
					  "' not established.");
	}

	Channel channel1 = path.channels[0];
	Channel channel2 = path.channels[path.channels.length - 1];
	setConnections(actives, path.end, channel1, channel2, path.number, true);
    }

    public static synchronized void disconnect(IntegerBitSet[] actives,
					       Path path)
	throws ConnectionException {
	if (!isConnected(path)) {
	    throw new ConnectionException("Path '" + path +
					  "' not established");
	}

	Channel channel1 = path.channels[0];
	Channel channel2 = path.channels[path.channels.length - 1];
	setConnections(actives, path.end, channel1, channel2, path.number, false);
    }

    /**
     * Walks from path.end back through the stored parents and reports whether path.start is
     * reached. Before any connect, end is null and the result is false. A chain longer than
     * ITERATION_LIMIT throws instead of returning.
     */
    private static boolean isConnected(Path path)
	throws ConnectionException {

	Channel channel2 = path.channels[path.channels.length - 1];
	Connection parent = null;
	Connection child = path.end;

	if (child != null) {
	    if (child == path.start) {
		return true;
	    }
	    // The first parent depends on which side of the end connection touches channel2. A matrix
	    // is always entered on a throw, so its throw parent is used even though channel2 is also
	    // on a throw.
	    if (child.hasPole(channel2)) {
		parent = child.getThrowParent();
	    }
	    else if (child.hasThrow(channel2) >= 0) {
		if (child.isMatrix()) {
		    parent = child.getThrowParent();
		}
		else {
		    parent = child.getPoleParent();
		}
	    }
	}

	for (int i = 0; i < ITERATION_LIMIT; i++) {
	    if (parent == null) {
		return false;
	    }
	    if (parent == path.start) {
		return true;
	    }

	    Connection grandparent = parent.getParent(child);
	    child = parent;
	    parent = grandparent;
	}
	throw new ConnectionException("Iteration limit exceeded while " +
				      "checking if path is connected");
    }

    ///////////////////////////////////////////////////////////////////

    public static synchronized void canConnect(Channel channel1,
					       Set<Channel> channel2s,
					       Set<Channel> found,
					       Stats stats)
	throws ConnectionException {
	search(channel1, channel2s, found, ++pathSeqNumber, stats);
    }

    /**
     * Follows an explicit channel list hop by hop. Each consecutive pair needs a direct connection
     * that is not in use by this path and not yet visited in this search. Parents are chained so
     * setConnections can walk back. Throws if any hop has no connection.
     */
    private static Connection canConnect(Channel[] channels, int number)
	throws ConnectionException {

	int visitSeqNumber = ++pathVisitSeqNumber;
	Connection parent = null;

	for (int i = 1; i < channels.length; i++) {
	    Channel channel1 = channels[i - 1];
	    Channel channel2 = channels[i];
	    boolean found = false;

	    // Skip the in-use test for the last channel.

	    if (!channel2.isInUse(number) || (i == channels.length - 1)) {

		// Look through the channel's connections for
		// one that goes between the two specified channels.

		forConnections:
		for (Connection connection : channel1.getConnections()) {

		    // Check this connection to see if it hasn't already
		    // been used in this set or in another previous set.

		    if (!connection.isInUse(number) &&
			(!connection.isPoleVisited(visitSeqNumber)) &&
			(!connection.isThrowVisited(visitSeqNumber))) {

			// Clear this connection's ancestors.

			connection.clearPoleParent();
			connection.clearThrowParent();

			// Check this connection to see if it
			// connects the two desired channels.

			if (connection.hasPole(channel1)) {
			    if (connection.hasThrow(channel2) >= 0) {

				// Connect the objects together.

				connection.setPoleVisited(visitSeqNumber);
				connection.setPoleParent(parent);
				parent = connection;
				found = true;
				break forConnections;
			    }
			}
			else {
			    int throwNumber = connection.hasThrow(channel1);
			    if (throwNumber >= 0) {
				if (connection.isMatrix()) {
				    if (connection.hasThrow(channel2) >= 0) {

					// Connect the objects together.

					connection.setThrowVisited
					    (visitSeqNumber);
					connection.setThrowParent
					    (parent, throwNumber);
					parent = connection;
					found = true;
					break forConnections;
				    }
				}
				else if (connection.hasPole(channel2)) {

				    // Connect the objects together.

				    connection.setThrowVisited(visitSeqNumber);
				    connection.setThrowParent(parent,
							      throwNumber);
				    parent = connection;
				    found = true;
				    break forConnections;
				}
			    }
			}
		    }
		} // for connection
	    }
	    if (!found) {
		throw new ConnectionException("No direct path found between " +
					      "channels '" +
					      channel1 + "' and '" +
					      channel2 + "'.");
	    }
	} // for Channel
	return parent;
    }

    private static Connection canConnect(Channel channel1,
					 Channel channel2,
					 int pathNumber,
					 Stats stats)
	throws ConnectionException {
	Connection connection
	    = search(channel1,
		     Collections.singleton(channel2),
		     new HashSet<Channel>(),
		     pathNumber,
		     stats);
	if (connection == null) {
	    throw new ConnectionException("No path found between " +
					  "channels '" + channel1.getName() +
					  "' and '" + channel2 + "'.");
	}
	return connection;
    }

    /**
     * Breadth-first search from channel1 that stops once every channel in channel2s has been
     * reached, or returns null when the queue empties. Each call takes a fresh visit number, so
     * marks left by earlier searches count as unvisited without being cleared. Returns the
     * connection being examined when the last target was reached; its stored parents lead back to
     * channel1.
     */
    private static Connection search(Channel channel1,
				     Set<Channel> channel2s,
				     Set<Channel> found,
				     int pathNumber,
				     Stats stats)
	throws ConnectionException {

	// Search the graph breadth-first.  Keep looking until all of
	// the requested channels have been found or there are no
	// untested channels left.

	long startTime = 0;

	if (stats != null) {
	    stats.searches++;
	    startTime = System.nanoTime();
	}

	int visitSeqNumber = ++pathVisitSeqNumber;
	Queue<Channel> channels = new ArrayDeque<Channel>();
	Queue<Connection> connections = new ArrayDeque<Connection>();

	// Keep the secondary next channels and connections separately
	// so they are queued after the preferred ones of each visit.

	Collection<Channel> channels2 = new ArrayList<Channel>();
	Collection<Connection> connections2 = new ArrayList<Connection>();

	// Saved so showSearch can replay the marks of the most recent search.
	lastSearched = channel1;
	Channel channel = channel1;
	Connection parent = null;

	for (int i = 0; i < ITERATION_LIMIT; i++) {

	    // Check all of the channel's connections.

	    Connection connection
		= visit(channel,
			parent,
			channel2s,
			found,
			visitSeqNumber,
			pathNumber,
			stats,
			channels, connections,
			channels2, connections2);
	    if (connection != null) {
		if (stats != null) {
		    stats.finds++;
		    // Adds the tier count at the moment of the find to the total.
		    stats.iterations += i;
		    stats.time += System.nanoTime() - startTime;
		}
		return connection;
	    }

	    // Record the breadth of this iteration.

	    if (stats != null) {
		stats.breadth = Math.max(stats.breadth, channels.size());
	    }

	    // Proceed to the next tier.

	    try {
		// An empty queue throws NoSuchElementException, which ends the search with no route found.
		channel = channels.remove();
		parent = connections.remove();
	    }
	    catch (NoSuchElementException e) {
		return null;
	    }
	}

	// The iterations are limited to prevent an infinite loop.

	throw new ConnectionException("Iteration limit exceeded during " +
				      "path search");
    }

    /**
     * Expands one channel. Each unused connection may be entered on its pole side or its throw
     * side, recording parent, depth and visited/skipped marks under visitSeqNumber. Returns a
     * connection as soon as foundChannels holds every requested channel; otherwise returns null
     * after queuing the next channels.
     */
    private static Connection visit(Channel channel,
				    Connection parent,
				    Set<Channel> channels,
				    Set<Channel> foundChannels,
				    int visitSeqNumber,
				    int pathNumber,
				    Stats stats,
				    Collection<Channel> nextChannels,
				    Collection<Connection> nextConnections,
				    Collection<Channel> nextChannels2,
				    Collection<Connection> nextConnections2) {

	// Save the depth if a parent exists.

	int depth = 0;

	if (parent != null) {
	    if (parent.hasPole(channel)) {
		depth = parent.getThrowDepth() + 1;
	    }
	    else if (parent.hasThrow(channel) >= 0) {
		depth = parent.getPoleDepth() + 1;
	    }
	    else {
		depth = -1;
	    }
	}

	for (Connection connection : channel.getConnections()) {

	    // Skip this connection if it's in use.

	    if (connection.isInUse(pathNumber)) {
		continue;
	    }

	    // Examine the pole side unless it has already been
	    // visited or skipped.

	    if ((!connection.isPoleVisited(visitSeqNumber)) &&
		(!connection.isPoleSkipped(visitSeqNumber))) {

		// Clear this connection's ancestor.

		connection.clearPoleParent();

		// Check this connection to see if the path
		// enters it on the pole side.

		if (connection.hasPole(channel)) {

		    if (stats != null) {
			stats.visits++;
		    }

		    // Check this connection to make sure it's not the
		    // case that the ancestors' throw connection is used
		    // to get back to the current connection.

		    if ((!connection.isThrowVisited(visitSeqNumber)) ||
			(!checkAncestor(parent, connection, stats))) {

			// If the connection is dependent, check to make
			// sure that a dependee using the same throw
			// is or isn't an ancestor.

			int matchThrowNumber = -1;

			if (connection.isDependentVisited(visitSeqNumber) &&
			    connection.dependentCanConflict()) {
			    matchThrowNumber
				= checkDependentAncestor(parent,
							 connection,
							 stats);
			}

			// Store the relationship between the
			// connections so they can be traversed
			// again later when the direction of
			// travel is known.

			connection.setPoleVisited(visitSeqNumber);
			connection.setPoleParent(parent);
			connection.setPoleDepth(depth);

			// The pole side is now taken, so skip
			// the throw side.

			connection.setThrowSkipped(visitSeqNumber);
			connection.clearThrowParent();
			connection.setThrowDepth(depth);

			// Queue the throw channels to be visited next.

			if (matchThrowNumber < 0) {
			    add(connection.getAllThrows(),
				connection,
				channels, foundChannels, pathNumber,
				nextChannels2, nextConnections2);
			}
			else if (matchThrowNumber == Integer.MAX_VALUE) {
			    add(connection.getAllThrows(),
				connection,
				channels, foundChannels, pathNumber,
				nextChannels2, nextConnections2);
			}
			else {
			    add(connection.getThrow(matchThrowNumber),
				connection,
				channels, foundChannels, pathNumber,
				nextChannels, nextConnections);
			}
		    }
		}
	    }

	    // Examine the throw side unless it has already been
	    // visited or skipped.

	    if ((!connection.isThrowVisited(visitSeqNumber)) &&
		(!connection.isThrowSkipped(visitSeqNumber))) {

		// Clear this connection's ancestor.

		connection.clearThrowParent();

		// Check this connection to see if the path
		// enters it on the throw side.

		int sourceNumber = connection.hasThrow(channel);

		if (sourceNumber >= 0) {

		    if (stats != null) {
			stats.visits++;
		    }

		    // Check this connection to make sure it's not the
		    // case that the ancestors' pole connection is used
		    // to get back to the current connection.

		    if ((!connection.isPoleVisited(visitSeqNumber)) ||
			(!checkAncestor(parent, connection, stats))) {

			// If the connection is dependent, check to make
			// sure that a dependee using the same throw
			// is or isn't an ancestor.

			int matchThrowNumber = -1;

			if (connection.isDependentVisited(visitSeqNumber) &&
			    connection.dependentCanConflict()) {
			    matchThrowNumber
				= checkDependentAncestor(parent,
							 connection,
							 stats);
			}
			// Enter on this throw only with no dependent constraint or when it is the throw the
			// constraint requires. Integer.MAX_VALUE never equals a real throw index, so in that
			// case the throw side is not entered.
			if ((matchThrowNumber < 0) ||
			    (sourceNumber == matchThrowNumber)) {

			    // Unless the connection has independent
			    // throws, skip its pole side.

			    if (!connection.isMultiThrow()) {
				connection.setPoleSkipped(visitSeqNumber);
				connection.clearPoleParent();
				connection.setPoleDepth(depth);
			    }

			    // Store the relationship between the
			    // connections to be used later.

			    connection.setThrowVisited(visitSeqNumber);
			    connection.setThrowParent(parent, sourceNumber);
			    connection.setThrowDepth(depth);

			    // A matrix leads from one throw to the other
			    // throws; other connections lead from a throw
			    // to the pole.

			    if (connection.isMatrix()) {
				if (matchThrowNumber < 0) {
				    add(connection.getAllThrows(),
					connection,
					channels, foundChannels, pathNumber,
					nextChannels2, nextConnections2);
				}
				else if (matchThrowNumber == Integer.MAX_VALUE) {
				    add(connection.getAllThrows(),
					connection,
					channels, foundChannels, pathNumber,
					nextChannels2, nextConnections2);
				}
				else {
				    add(connection.getThrow(matchThrowNumber),
					connection,
					channels, foundChannels, pathNumber,
					nextChannels, nextConnections);
				}
			    }
			    else {
				if (matchThrowNumber < 0) {
				    add(connection.getPole(),
					connection,
					channels, foundChannels, pathNumber,
					nextChannels2, nextConnections2);
				}
				else {
				    add(connection.getPole(),
					connection,
					channels, foundChannels, pathNumber,
					nextChannels, nextConnections);
				}
			    }
			}
		    }
		}
	    }

	    // If we've found all of the channels, then stop
	    // searching and return the last connection.

	    if (foundChannels.size() == channels.size()) {
		return connection;
	    }
	}
	// Secondary candidates go after the preferred ones from this same visit, so throws pinned by a
	// dependent match are explored first at each tier.
	nextConnections.addAll(nextConnections2);
	nextChannels.addAll(nextChannels2);

	// Clear the lists to prepare for later visits.

	nextConnections2.clear();
	nextChannels2.clear();

	return null;
    }

    private static void add(Channel[] nextChannels,
			    Connection nextConnection,
			    Set<Channel> channels,
			    Set<Channel> foundChannels,
			    int pathNumber,
			    Collection<Channel> changedChannels,
			    Collection<Connection> changedConnections) {
	for (Channel nextChannel : nextChannels) {
	    add(nextChannel,
		nextConnection,
		channels, foundChannels, pathNumber,
		changedChannels, changedConnections);
	}
    }

    /**
     * Records the channel as found if it is a target, even when it is in use or external. Only
     * channels that are free for this path and not external are queued for further expansion.
     */
    private static void add(Channel nextChannel,
			    Connection nextConnection,
			    Set<Channel> channels,
			    Set<Channel> foundChannels,
			    int pathNumber,
			    Collection<Channel> nextChannels,
			    Collection<Connection> nextConnections) {
	if (nextChannel != null) {
	    // The channel and its connection are appended together, so the two queues stay in step;
	    // search removes one from each per tier.
	    if (channels.contains(nextChannel)) {
		foundChannels.add(nextChannel);
	    }
	    if (!nextChannel.isInUse(pathNumber) && !nextChannel.isExternal()) {
		nextChannels.add(nextChannel);
		nextConnections.add(nextConnection);
	    }
	}
    }

    /**
     * Returns true if the connection already appears among the parent's ancestors, which would
     * make the path loop back through it. Reaching ITERATION_LIMIT also returns true, so an overly
     * long chain is treated as a loop and the side is not entered.
     */
    private static boolean checkAncestor(Connection parent,
					 Connection connection,
					 Stats stats) {

	if (stats != null) {
	    stats.ancestorChecks++;
	}

	Connection child = connection;

	for (int i = 0; i < ITERATION_LIMIT; i++) {
	    if (parent == null) {
		return false;
	    }
	    if (parent == connection) {
		return true;
	    }

	    // Work backward up the graph to the first connection.

	    Connection grandparent = parent.getParent(child);
	    child = parent;
	    parent = grandparent;
	}
	return true;
    }

    /**
     * Walks up the stored parents looking for an ancestor that has this connection as a dependent.
     * Returns -1 if none, the throw index the connection must match, or Integer.MAX_VALUE when
     * there is no specific match or the walk hits ITERATION_LIMIT.
     */
    private static int checkDependentAncestor(Connection parent,
					      Connection connection,
					      Stats stats) {
	if (stats != null) {
	    stats.dependentAncestorChecks++;
	}
	Connection child = connection;
	for (int i = 0; i < ITERATION_LIMIT; i++) {
	    if (parent == null) {
		return -1;
	    }

	    // Check whether the connection is a dependent
	    // of this ancestor.

	    if (parent.hasDependent(connection) >= 0) {

		// Then check to see if the path coming from the
		// parent toward the child is using a throw element
		// for a dependent.

		int throwElement = -1;

		if (parent.hasPole(child)) {

		    // The path passes from pole to throw side.

		    throwElement = parent.getThrowParentIndex();
		}
		else {
		    // The path passes from throw to pole side.

		    throwElement = parent.hasThrow(child);
		}

		// If it does, then check to see if the connection
		// has the corresponding element and return the
		// result as the required match.

		if (throwElement >= 0) {
		    throwElement = connection.hasMatchingThrow(parent, throwElement);
		}
		// Integer.MAX_VALUE means a dependent ancestor exists but no single throw is required;
		// callers treat it like -1 and queue all throws as secondary candidates.
		return (throwElement < 0) ? Integer.MAX_VALUE : throwElement;
	    }

	    // Work backward up the graph to the first connection.

	    Connection grandparent = parent.getParent(child);
	    child = parent;
	    parent = grandparent;
	}

	// The iteration limit was reached.

	return Integer.MAX_VALUE;
    }

    /**
     * Walks back from the last connection through the parents stored during the search, marking
     * each pole/throw element in use (or freeing it when connect is false) and setting throw state
     * in the connection's group bit set. A group outside the range of actives gets a null set.
     * Returns the first connection, the one with no parent, which becomes path.start.
     */
    private static Connection setConnections(IntegerBitSet[] actives,
					     Connection connection, // Last link
					     Channel channel1, // Specified chan 1
					     Channel channel2, // Specified chan 2
					     int pathNumber,
					     boolean connect)  // Mark as connected
	throws ConnectionException {

	// Use the connection parents that were stored during
	// the search for a path, instead of duplicating the search.
	// Mark the connections as being used.

	Connection current = connection;
	Connection child = null;

	for (int i = 0; i < ITERATION_LIMIT; i++) {
	    int activeOffset = current.getGroup();
	    IntegerBitSet activeSet = null;
	    if ((activeOffset >= 0) && (activeOffset < actives.length)) {
		activeSet = actives[activeOffset];
	    }
	    current.setInUse(pathNumber, connect);
	    Connection parent = null;

	    // child is the connection visited just before on the way back, or null for the last link.
	    // In that case channel2 tells which side the path leaves from.
	    if (!current.hasPole(child) && !current.hasPole(channel2)) {

		// The path leaves this connection on the throw side.

		int throwOffset1;
		if ((throwOffset1 = current.hasThrow(child)) >= 0
		    || (throwOffset1 = current.hasThrow(channel2)) >= 0) {
		    if (current.isMatrix()) {

			// A matrix connects one throw to another.

			parent = current.getThrowParent();
			int throwOffset2;
			// At the first connection the entry throw has no parent connection, so it is found
			// through channel1 instead.
			if ((throwOffset2 = current.hasThrow(parent)) >= 0
			    || (throwOffset2 = current.hasThrow(channel1)) >= 0) {
			    current.getThrow(throwOffset1).setInUse(pathNumber, connect);
			    current.getThrow(throwOffset2).setInUse(pathNumber, connect);
			    current.setThrowState(activeSet, throwOffset1, throwOffset2, connect);
			}
		    }
		    else {

			// Get the corresponding pole ancestor.

			parent = current.getPoleParent();
			current.getPole().setInUse(pathNumber, connect);
			current.getThrow(throwOffset1).setInUse(pathNumber, connect);
			current.setThrowState(activeSet, throwOffset1, connect);
		    }
		}
	    }
	    else {

		// The path leaves this connection on the pole side,
		// so it came in on a throw.

		parent = current.getThrowParent();
		int throwOffset1;
		if ((throwOffset1 = current.hasThrow(parent)) >= 0
		    || (throwOffset1 = current.hasThrow(channel1)) >= 0) {
		    current.getPole().setInUse(pathNumber, connect);
		    current.getThrow(throwOffset1).setInUse(pathNumber, connect);
		    current.setThrowState(activeSet, throwOffset1, connect);
		}
	    }
	    if (parent == null) {
		return current;
	    }
	    child = current;
	    current = parent;
	}
	throw new ConnectionException("Iteration limit exceeded while " +
				      "setting connections");
    }

    ///////////////////////////////////////////////////////////////////

    // Methods to create and destroy dummy connections.

    public interface DummyConnection extends Connection { }

    /**
     * Adds a one-throw connection with channel 1 on the pole and channel 2 on throw 0. Both
     * channels lose their external override, so search will queue them again.
     */
    public static synchronized DummyConnection createDummyConnection
	(BaseChannel baseChannel1,
	 BaseChannel baseChannel2) {

	// Create a new, empty connection.

	DummyBaseConnection baseConnection = new DummyBaseConnection();
	BaseConnection[] empty = new BaseConnection[0];

	baseConnection.setName(baseChannel1.getName() +
			       " to " +
			       baseChannel2.getName());

	// Connect the two channels together using this connection,
	// the first on the pole side and the second on the throw
	// side, and clear their external overrides.

	baseChannel1.addConnection(baseConnection);
	baseChannel1.finishConnections(empty);
	baseChannel1.setExternalOverride(false);
	baseConnection.setPole(baseChannel1);

	baseChannel2.addConnection(baseConnection);
	baseChannel2.finishConnections(empty);
	baseChannel2.setExternalOverride(false);
	baseConnection.setThrow(0, baseChannel2);
	return baseConnection;
    }

    public static synchronized DummyConnection createDummyConnection
	(MetaChannel metaChannel1,
	 MetaChannel metaChannel2) throws ConnectionException {

	bridge:
	{
	    // The labelled block serves as a guard: a match skips the throw and continues below.
	    if (metaChannel1.matches(metaChannel2)) {
		break bridge;
	    }
	    throw new ConnectionException("Cannot connect '" +
					  metaChannel1 +
					  "' to '" +
					  metaChannel2 +
					  "' because their multi-wire " +
					  "types don't match");
	}

	// Create a new, empty connection.

	DummyMetaConnection metaConnection = new DummyMetaConnection();
	MetaConnection[] empty = new MetaConnection[0];

	metaConnection.setName(metaChannel1.getName() +
			       " to " +
			       metaChannel2.getName());

	// Connect the two channels together using this connection,
	// the first on the pole side and the second on the throw
	// side, and clear their external overrides.

	metaChannel1.addConnection(metaConnection);
	metaChannel1.finishConnections(empty);
	metaChannel1.setExternalOverride(false);
	metaConnection.setPole(metaChannel1);

	metaChannel2.addConnection(metaConnection);
	metaChannel2.finishConnections(empty);
	metaChannel2.setExternalOverride(false);
	metaConnection.setThrow(0, metaChannel2);
	return metaConnection;
    }

    /**
     * Undoes createDummyConnection: detaches both ends and marks them external again, so searches
     * will not expand through them. Refused while the connection is in use.
     */
    public static synchronized void destroyDummyConnection(DummyConnection
							    connection)
	throws ConnectionException {

	if (connection.isInUse()) {
	    throw new ConnectionException("Cannot destroy connection '" +
					  connection + "' because it is " +
					  "currently in-use");
	}

	// Remove the pole side and mark it as being external.

	connection.getPole().removeConnection(connection);
	connection.getPole().setExternalOverride(true);

	// Remove the throw side and mark it as being external.

	connection.getThrow(0).removeConnection(connection);
	connection.getThrow(0).setExternalOverride(true);
    }

    ///////////////////////////////////////////////////////////////////

    // Methods that give information about paths/searches/usage/etc.

    public static synchronized String showPathInfo(Path[] paths) {
	StringBuilder buf = new StringBuilder();
	buf.append("<html>\n" +
		   "<head>\n" +
		   "<title>Path Details</title>\n" +
		   "</head>\n" +
		   "<body>\n");
	buf.append("<h1>Path Details</h1>\n");
	for (Path path : paths) {
	    if (path != null) {
		buf.append("<h2>");
		buf.append(path);
		buf.append("</h2>\n");
		buf.append("<h3>Specified Channels</h3>\n");
		buf.append("<blockquote>");
		buf.append("<pre>");
		for (int i = 1; i < path.channels.length; i++) {
		    buf.append(path.channels[i - 1]);
		    buf.append("->");
		    buf.append(path.channels[i]);
		    if ((i + 1) < path.channels.length) {
			buf.append(",\n");
		    }
		}
		buf.append("</pre>");
		buf.append("</blockquote>\n");
		buf.append("<h3>Connected Channels</h3>\n");
		buf.append("<blockquote>");
		buf.append("<pre>");
		String[] connected = connectedChannels(path);
		for (int i = 1; i < connected.length; i++) {
		    buf.append(connected[i - 1]);
		    buf.append("->");
		    buf.append(connected[i]);
		    if ((i + 1) < connected.length) {
			buf.append(",\n");
		    }
		}
		buf.append("</pre>");
		buf.append("</blockquote>\n");
	    }
	}
	buf.append("</body>\n</html>");
	return buf.toString();
    }

    /**
     * Rebuilds the route's channel names from channel2 back to channel1 by following parents.
     * Pushing onto a stack turns the result into start-to-end order. "!" stands for a link whose
     * channel cannot be determined.
     */
    private static String[] connectedChannels(Path path) {
	final String UNKNOWN_LINK = "!";
	Deque<String> stack = new ArrayDeque<String>();
	Channel channel1 = path.channels[0];
	Channel channel2 = path.channels[path.channels.length - 1];
	Connection parent = null;
	Connection child = path.end;

	if (child != null) {
	    // A single-connection route has no parents to walk, so only the two end channels are
	    // listed.
	    if (child == path.start) {
		return new String[] { channel1.getName(), channel2.getName() };
	    }
	    if (child.hasPole(channel2)) {
		stack.push(channel2.getName());
		parent = child.getThrowParent();
	    }
	    else if (child.hasThrow(channel2) >= 0) {
		stack.push(channel2.getName());
		if (child.isMatrix()) {
		    parent = child.getThrowParent();
		}
		else {
		    parent = child.getPoleParent();
		}
	    }
	    else {
		stack.push(UNKNOWN_LINK);
	    }
	}

	while (parent != null) {
	    String name = null;
	    if (parent.hasPole(child)) {
		name = parent.getPole().getName();
	    }
	    else {
		int i = parent.hasThrow(child);
		if (i >= 0) {
		    name = parent.getThrow(i).getName();
		}
	    }
	    if (name != null) {
		stack.push(name);
	    }
	    else {
		stack.push(UNKNOWN_LINK);
	    }
	    Connection grandparent = parent.getParent(child);
	    child = parent;
	    parent = grandparent;
	}
	if ((child == null) ||
	    (!(child.hasPole(channel1) || (child.hasThrow(channel1) >= 0)))) {
	    stack.push(UNKNOWN_LINK);
	}
	else {
	    stack.push(channel1.getName());
	}
	return stack.toArray(new String[0]);
    }

    /**
     * Breadth-first replay over connections marked by the most recent search, starting at the
     * channel last searched. A separate info visit number keeps each connection to one row. Rows
     * are sorted as strings, so depth sorts lexically, for example "10" before "9".
     */
    public static synchronized String showSearch() {
	List<String> parents = new ArrayList<String>();
	int visitSeqNumber = pathVisitSeqNumber;
	int infoSeqNumber = ++infoVisitSeqNumber;
	Queue<Channel> channels = new ArrayDeque<Channel>();
	if (lastSearched != null) {
	    channels.add(lastSearched);
	}
	try {
	    // Ends only when the queue empties: remove throws and the catch builds the page.
	    while (true) {
		Channel channel = channels.remove();
		for (Connection connection : channel.getConnections()) {
		    if (!connection.isInfoVisited(infoSeqNumber)) {
			connection.setInfoVisited(infoSeqNumber);
			if (connection.isPoleVisited(visitSeqNumber) ||
			    connection.isPoleSkipped(visitSeqNumber)) {
			    Connection parent
				= connection.getPoleParent();
			    parents
				.add((Integer.toString(connection.getPoleDepth())) +
				     "\n" +
				     (connection.isPoleSkipped(visitSeqNumber) ?
				      "X\n" : "\n") +
				     ((parent == null) ? "" : parent.getName()) + "\n" +
				     connection.getName() + "\n" +
				     "pole-to-throw\n");
			}
			if (connection.isThrowVisited(visitSeqNumber) ||
			    connection.isThrowSkipped(visitSeqNumber)) {
			    Connection parent
				= connection.getThrowParent();
			    parents
				.add((Integer.toString(connection.getThrowDepth())) +
				     "\n" +
				     (connection.isThrowSkipped(visitSeqNumber) ?
				      "X\n" : "\n") +
				     ((parent == null) ? "" : parent.getName()) + "\n" +
				     connection.getName() + "\n" +
				     "throw-to-pole\n");
			}
			// Entered on the pole side, the search went on to the throws, and the other way round.
			if (connection.isThrowVisited(visitSeqNumber)) {
			    channels.add(connection.getPole());
			}
			if (connection.isPoleVisited(visitSeqNumber)) {
			    for (Channel ch : connection.getAllThrows()) {
				channels.add(ch);
			    }
			}
		    }
		}
	    }
	}
	catch (NoSuchElementException e) {
	    Collections.sort(parents);
	    StringBuilder b = new StringBuilder();
	    b.append("<html>\n" +
		     "<head>\n" +
		     "<title>Search</title>\n" +
		     "</head>\n" +
		     "<body>\n");
	    b.append("<h1>Search</h1>\n");
	    b.append("<table>\n");
	    b.append("<tr>" +
		     "<th>Depth</th>" +
		     "<th>Skipped</th>" +
		     "<th>Parent</th>" +
		     "<th>Connection</th>" +
		     "<th>Direction</th>" +
		     "</tr>\n");
	    for (String parent : parents) {
		b.append("<tr><td>");
		b.append(parent.replace("\n", "</td><td>"));
		b.append("</td></tr>\n");
	    }
	    b.append("</table>\n");
	    b.append("</body>\n</html>");
	    return b.toString();
	}
    }

    /**
     * One table per channel set: channels first, then their connections, each sorted as text. A
     * positive use is shown as in-use and a negative one as reserved, both by absolute path
     * number. Zero leaves the path cell blank so unused entries sort first.
     */
    public static synchronized String showInUse
	(Collection<? extends Channel>... channelSets) {

	List<String> inUses = new ArrayList<String>();
	List<String> ordered = new ArrayList<String>();
	// A set, so a connection shared by two channels in the set is listed once.
	Collection<Connection> connections = new HashSet<Connection>();

	for (Collection<? extends Channel> channels : channelSets) {

	    // List each channel with its use and collect all of
	    // its connections.  Before going to the next set,
	    // display this one and clear the collections to get
	    // ready for the next set.

	    for (Channel channel : channels) {
		int use = channel.getInUse();
		if (use == 0) {

		    // Nothing else will be displayed, so
		    // leave a blank line where this path
		    // number would have been.

		    ordered.add("\n" + channel.getName() + "\nchannel\n");
		}
		else {
		    ordered
			.add(Integer.toString(Math.abs(use)) +
			     "\n" + channel.getName() +
			     "\nchannel\n" +
			     ((use > 0) ? "in-use" : "reserved"));
		}
		for (Connection connection : channel.getConnections()) {
		    connections.add(connection);
		}
	    }
	    Collections.sort(ordered);
	    inUses.addAll(ordered);
	    ordered.clear();

	    // Add some space as a breaker.

	    inUses.add("\n\n\n\n");

	    // List each collected connection with its use.

	    for (Connection connection : connections) {
		int use = connection.getInUse();
		if (use == 0) {

		    // Nothing else will be displayed, so
		    // leave a blank line where this path
		    // number would have been.

		    ordered
			.add("\n" + connection.getName() + "\nconnection\n");
		}
		else {
		    ordered
			.add(Integer.toString(Math.abs(use)) +
			     "\n" + connection.getName() +
			     "\nconnection\n" +
			     ((use > 0) ? "in-use" : "reserved"));
		}
	    }
	    connections.clear();
	    Collections.sort(ordered);
	    inUses.addAll(ordered);
	    ordered.clear();

	    // Add some space as a breaker.

	    inUses.add("\n\n\n\n");
	}

	// Return the information in a convenient frame.

	StringBuilder b = new StringBuilder();
	b.append("<html>\n" +
		 "<head>\n" +
		 "<title>In Use</title>\n" +
		 "</head>\n" +
		 "<body>\n");
	b.append("<h1>In Use</h1>\n");
	b.append("<table>\n");
	b.append("<tr><th>Path</th><th>Name</th><th>Type</th><th>Use</th></tr>\n");
	for (String use : inUses) {
	    b.append("<tr><td>");
	    b.append(use.replace("\n", "</td><td>"));
	    b.append("</td></tr>\n");
	}
	b.append("</table>\n");
	b.append("</body>\n</html>");
	return b.toString();
    }

    /**
     * Lists each channel with the connections touching it and the side it sits on. The throw index
     * is shown only for multi-throw connections.
     */
    public static synchronized String showConnections
	(Collection<? extends Channel>... channelSets) {

	// List the connections in a channel set.

	final List<String> ordered = new ArrayList<String>();
	List<String> elements = new ArrayList<String>();

	for (Collection<? extends Channel> channels : channelSets) {
	    elements.clear();
	    for (Channel channel : channels) {

		StringBuilder channelEntry = new StringBuilder();
		channelEntry.append(channel.getName());
		if (channel.isExternal()) {
		    channelEntry.append(" (external)");
		}

		for (Connection connection : channel.getConnections()) {
		    channelEntry.append("\n");
		    channelEntry.append(connection.getName());
		    if (connection.hasPole(channel)) {
			channelEntry.append(" pole");
		    }
		    else {
			int throwNumber = connection.hasThrow(channel);
			if (throwNumber >= 0) {
			    channelEntry.append(" throw");
			    if (connection.isMultiThrow()) {
				channelEntry.append(" ");
				channelEntry.append(throwNumber);
			    }
			}
		    }
		}
		elements.add(channelEntry.toString());
	    }
	    Collections.sort(elements);
	    ordered.addAll(elements);
	}

	// Return the information in a convenient frame.

	StringBuilder b = new StringBuilder();
	b.append("<html>\n" +
		 "<head>\n" +
		 "<title>Connections</title>\n" +
		 "</head>\n" +
		 "<body>\n");
	b.append("<h1>Connections</h1>\n");
	b.append("<dl>");
	for (String element : ordered) {
	    b.append("<dt>");
	    b.append(element.replace("\n", "\n<dd>"));
	    b.append("\n\n");
	}
	b.append("</dl>");
	b.append("</body>\n</html>");
	return b.toString();
    }

    ///////////////////////////////////////////////////////////////////

    public static class ChannelNameComparator implements Comparator<Channel> {
	private AlphanumComparator comparator = new AlphanumComparator();
	public int compare(Channel o1, Channel o2) {
	    return comparator.compare(o1.getName(), o2.getName());
	}
    }

    ///////////////////////////////////////////////////////////////////

    // Inner classes.

    private static class DummyBaseConnection extends BaseConnection
	implements DummyConnection {

	public DummyBaseConnection() {
	    super(1);
	}
    }

    /**
     * One-throw meta connection wrapping a single base connection; the -1 entries are passed as
     * given to the MetaConnection constructor.
     */
    private static class DummyMetaConnection extends MetaConnection
	implements DummyConnection {

	public DummyMetaConnection() {
	    super(new BaseConnection[] { new BaseConnection(1) },
		  new int[] { -1 },
		  new int[][] { { -1 } },
		  1);
	}
    }

    public static class Path {
	private Channel[] channels = null;
	private Connection start = null, end = null;
	private int number = 0;
	public Path(Channel[] channels) {
	    super();
	    this.channels = channels;
	}
	public String toString() {
	    if ((channels != null) && (channels.length > 0)) {
		return (channels[0] +
			" to " +
			channels[channels.length - 1]);
	    }
	    return "-";
	}
    }

    public static class Stats {
	private int searches = 0;
	private int finds = 0;
	private int visits = 0;
	private int iterations = 0;
	private int breadth = 0;
	private int ancestorChecks = 0;
	private int dependentAncestorChecks = 0;
	private long time = 0;
	public void clear() {
	    searches = 0;
	    finds = 0;
	    visits = 0;
	    iterations = 0;
	    breadth = 0;
	    ancestorChecks = 0;
	    dependentAncestorChecks = 0;
	    time = 0;
	}
	public String toString() {
	    StringBuilder b = new StringBuilder();
	    b.append("<html>\n" +
		     "<head>\n" +
		     "<title>Search Stats</title>\n" +
		     "</head>\n" +
		     "<body>\n");
	    b.append("<h1>Search Stats</h1>\n");
	    b.append("<table>\n");
	    b.append("<tr><th>Searches</th><td>");
	    b.append(searches);
	    b.append("</td></tr>\n");
	    b.append("<tr><th>Finds</th><td>");
	    b.append(finds);
	    b.append("</td></tr>\n");
	    b.append("<tr><th>Visits</th><td>");
	    b.append(visits);
	    b.append("</td></tr>\n");
	    b.append("<tr><th>Iterations</th><td>");
	    b.append(iterations);
	    b.append("</td></tr>\n");
	    b.append("<tr><th>Breadth</th><td>");
	    b.append(breadth);
	    b.append("</td></tr>\n");
	    b.append("<tr><th>Ancestor<br>Checks</th><td>");
	    b.append(ancestorChecks);
	    b.append("</td></tr>\n");
	    b.append("<tr><th>Dependent<br>Ancestor<br>Checks" +
		     "</th><td>");
	    b.append(dependentAncestorChecks);
	    b.append("</td></tr>\n");
	    b.append("<tr><th>Time</th><td>");
	    // time holds nanoseconds; dividing by 1,000,000 gives milliseconds, so 2,500,000 ns shows
	    // as 2.5 ms.
	    b.append(time / 1000000.0);
	    b.append(" ms</td></tr>\n");
	    b.append("</table>\n");
	    b.append("</body>\n</html>");
	    return b.toString();
	}
    }

}

///////////////////////////////////////////////////////////////////////
