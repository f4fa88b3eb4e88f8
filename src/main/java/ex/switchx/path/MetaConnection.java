package ex.switchx.path;

import ex.util.IntegerBitSet;

/**
 * Defines collapsed connection data.
 */
public class MetaConnection extends AbstractConnection<MetaConnection> implements Connection {

  /** The connections represented by this meta-connection. */
  private Connection[] baseConnections = null;

  /** For each base connection, the throw index used for the pole of this meta-connection. */
  private int[] poleRemap = null;

  /** Table[throwIndex][baseConnectionIndex] mapping a throw of this meta-connection
    to the throw of each base connection. */
  private int[][] throwRemap = null;


  /**
   * Constructor for {@link MetaConnection}.
   *
   * @param baseConnections The connections represented by this meta-connection.
   * @param poleRemap For each base connection, the throw index used for the pole.
   * @param throwRemap Table[throwIndex][baseConnectionIndex] mapping a throw of this
   *                   meta-connection to the throw of each base connection.
   * @param numThrows The number of throws of this connection.
   */
  public MetaConnection( Connection[] baseConnections, int[] poleRemap, int[][] throwRemap, int numThrows ) {
    super();
    this.baseConnections = baseConnections;
    this.poleRemap = poleRemap;
    this.throwRemap = throwRemap;
    thros = new MetaChannel[numThrows];
    dependents = new MetaConnection[0];
  }


  /**
   * Meta connections keep no throw bits, so no dependent throw can match.
   */
  public int hasMatchingThrow( Connection dependent, int throwIndex ) {
    return -1;
  }


  public boolean dependentCanConflict() {
    return false;
  }


  public int getGroup() {
    // -1 means no common group: any base with a negative group or groups that disagree; also
    // all-null bases.
    int result = -1;
    for (Connection c : baseConnections) {
      if (c != null) {
        final int group = c.getGroup();
        if (group < 0) {
          return -1;
        }
        if (result < 0) {
          result = group;
        } else if (group != result) {
          return -1;
        }
      }
    }
    return result;
  }


  public void setInUse( int inUse, boolean use) {
    for (Connection c : baseConnections) {
      if (c != null) {
        c.setInUse(inUse, use);
      }
    }
  }


  public int getInUse() {
    int result = Integer.MIN_VALUE;
    for (Connection c : baseConnections) {
      if (c != null) {
        result = Math.max(result, c.getInUse());
      }
    }
    return result;
  }


  public boolean isInUse( int inUse ) {
    for (Connection c : baseConnections) {
      if (c != null && c.isInUse(inUse)) {
        return true;
      }
    }
    return false;
  }


  public boolean isInUse() {
    for (Connection c : baseConnections) {
      if (c != null && c.isInUse()) {
        return true;
      }
    }
    return false;
  }


  public void setThrowState( IntegerBitSet state, int pole, int thro, boolean set ) {
    for (int i = 0; i < baseConnections.length; i++) {
      // skip over null base connections
      final Connection base = baseConnections[i];

      // A throw index beyond the remap table skips that base entirely, so nothing is set.
      final int m = throwRemap.length;
      if (base != null && pole < m && thro < m) {
        // A negative index stands for the pole, mapped through poleRemap; otherwise the throw is
        // mapped per base connection.
        base.setThrowState(state,
            pole < 0 ? poleRemap[i] : throwRemap[pole][i],
            thro < 0 ? poleRemap[i] : throwRemap[thro][i],
            set);
      }
    }
  }

}
