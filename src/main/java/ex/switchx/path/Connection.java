/*
 * Covers the links and marks a connection carries for path search: its pole, throws and
 * dependents; pole and throw parents; visit, skip and info marks; depths; in-use counts; and throw
 * state bits. These are links a search can follow back, and marks it reads and clears with reset.
 */
package ex.switchx.path;

import ex.util.IntegerBitSet;

/**
 * A switch element joining a pole channel to one or more throw channels, with the marks that
 * the path search in {@link Connections} leaves on it.
 */
public interface Connection {

  public void reset();

  public String getName();

  public Channel getPole();
  public Channel getThrow( int index );
  public Channel[] getAllThrows();
  public boolean isMultiThrow();

  public Connection[] getDependents();
  public boolean isMatrix();

  public boolean hasPole( Channel channel );
  public boolean hasPole( Connection connection );
  /**
   * Unlike hasPole, these return an int rather than a yes or no.
   */
  public int hasThrow( Channel channel );
  public int hasThrow( Connection connection );
  public int hasDependent( Connection connection );
  public int hasMatchingThrow( Connection dependent, int throwIndex );
  public boolean dependentCanConflict();

  public void clearPoleParent();
  public void clearThrowParent();
  /**
   * A connection keeps two parent links, one reached through its pole and one through a throw; the
   * throw link also records which throw index it came through.
   */
  public void setPoleParent( Connection connection );
  public void setThrowParent( Connection connection, int throwIndex );
  public Connection getPoleParent();
  public Connection getThrowParent();
  public int getThrowParentIndex();
  public Connection getParent( Connection connection );

  /**
   * Visit, info and skip marks are set and tested with a number passed in, so each check names the
   * pass it asks about.
   */
  public void setPoleVisited( int visitNumber );
  public void setThrowVisited( int visitNumber );
  public boolean isPoleVisited( int visitNumber );
  public boolean isThrowVisited( int visitNumber );
  public boolean isDependentVisited( int visitNumber );
  public void setInfoVisited( int infoVisited );
  public boolean isInfoVisited( int infoVisited );

  public void setPoleSkipped( int skipNumber );
  public void setThrowSkipped( int skipNumber );
  public boolean isPoleSkipped( int skipNumber );
  public boolean isThrowSkipped( int skipNumber );

  public void setPoleDepth( int poleDepth );
  public void setThrowDepth( int throwDepth );
  public int getPoleDepth();
  public int getThrowDepth();

  public int getGroup();

  /**
   * These in-use members have the same signatures as those on Channel.
   */
  public void setInUse( int value, boolean use );
  public int getInUse();
  public boolean isInUse( int exMaster );
  public boolean isInUse();

  /**
   * Both overloads take a state bit set from the caller; the first picks a throw by index, the
   * second by pole and throw.
   */
  public void setThrowState( IntegerBitSet state, int index, boolean set );
  public void setThrowState( IntegerBitSet state, int pole, int thro, boolean set );
}
