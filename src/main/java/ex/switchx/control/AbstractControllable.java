/*
 * Base Swing panel for controls that expose a range of bits. It translates the caller's bit
 * numbers into the subclass's internal indices through fixIndex before delegating to the abstract
 * Internal methods. The value methods group bits into INT_BITS-wide words: getValue reads each
 * present bit of a word into an int, and setValue writes each present bit from one. A synchronized
 * busy counter drops incoming setBit and setValue calls while any startBusy is unmatched by
 * finishBusy. Change listeners are notified through fireStateChanged.
 */
package ex.switchx.control;

import ex.util.IntegerBitSet;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractControllable extends JPanel implements Controllable {
    public static final long serialVersionUID = -1;

    // Event listener support
    private Collection<ChangeListener> changeListeners = null;
    /**
     * Created lazily once and reused, so every notification carries the same event object with
     * this panel as its source.
     */
    private ChangeEvent changeEvent = null;

    /**
     * Nesting depth of startBusy calls; finishBusy never lowers it below zero, so an extra finish
     * is ignored.
     */
    private int busy = 0;

    public AbstractControllable() {
        super();
    }

    public void addChangeListener(ChangeListener listener) {
        getChangeListenersInternal().add(listener);
    }
    public void removeChangeListener(ChangeListener listener) {
        getChangeListenersInternal().remove(listener);
    }
    public ChangeListener[] getChangeListeners() {
        // The zero-length array only supplies the element type; toArray allocates an array of the
        // right size.
        ChangeListener[] listeners = new ChangeListener[0];
        return getChangeListenersInternal().toArray(listeners);
    }
    protected void fireStateChanged() {
        for (ChangeListener listener : getChangeListenersInternal())
            listener.stateChanged(getChangeEvent());
    }
    private Collection<ChangeListener> getChangeListenersInternal() {
        if (changeListeners == null)
            changeListeners = new ArrayList<ChangeListener>();
        return changeListeners;
    }
    private ChangeEvent getChangeEvent() {
        if (changeEvent == null)
            changeEvent = new ChangeEvent(this);
        return changeEvent;
    }

    protected synchronized void startBusy() {
        ++busy;
    }
    protected synchronized void finishBusy() {
        if (busy>0)
            --busy;
    }
    protected synchronized boolean isBusy() {
        return busy > 0;
    }

    abstract protected int fixIndex(int bit);
    abstract protected int bitLength();

    @Override
    public boolean containsBit(int bit) {
        return containsBitInternal(fixIndex(bit));
    }

    @Override
    public boolean containsValue(int valueIndex) {
        // True if the 32-bit window for this value index overlaps the internal range at all.
        // Example: with len 10, value 0 maps to first 0 and last 31, and it matches because first
        // lies in range.
        int len = bitLength();
        int first = fixIndex(valueIndex * IntegerBitSet.INT_BITS);

        int last = first + IntegerBitSet.INT_BITS - 1;
        return (first >= 0 && first < len) || (last >= 0 && last < len) || (first < 0 && last >= len);
    }

    abstract protected boolean containsBitInternal(int bit);
    @Override
    public boolean getBit(int bit) {
        return getBitInternal(fixIndex(bit));
    }
    abstract protected boolean getBitInternal(int bit);

    @Override
    public int getValue(int valueIndex) {
        return getValue(valueIndex, 0);
    }
    @Override
    public int getValue(int valueIndex, int value) {
        // Bits that are not present keep their state from the value argument, so a caller can
        // merge into an existing word. For example, for word 0 with value 0, where only bits 0 and
        // 2 are present and both are set, the result is 5.
        if (containsValue(valueIndex)) {
            for (int i=0; i<IntegerBitSet.INT_BITS; ++i) {
                int bit = i+valueIndex*IntegerBitSet.INT_BITS;
                if (containsBit(bit)) {
                    if (getBit(bit))
                        value |= 1 << i;
                    else
                        value &= ~(1 << i);
                }
            }
        }
        return value;
    }

    @Override
    public void setBit(int bit, boolean bitState, boolean visualizeOnly, boolean ensureAll) {
        // Calls made while busy are dropped, not queued.
        if (isBusy())
            return;

        setBitInternal(fixIndex(bit), bitState, visualizeOnly, ensureAll);
    }
    abstract protected void setBitInternal(int bit, boolean bitState, boolean visualizeOnly, boolean ensureAll);

    @Override
    public void setValue(int valueIndex, int value, int bitMask, boolean doAll) {
        if (isBusy())
            return;

        if (containsValue(valueIndex)) {
            for (int i=0; i<IntegerBitSet.INT_BITS; ++i) {
                // For word 1, loop position i is external bit INT_BITS + i; each mask bit becomes
                // that bit's visualizeOnly flag, and doAll becomes its ensureAll.
                int bit = i+valueIndex*IntegerBitSet.INT_BITS;
                if (containsBit(bit))
                    setBitInternal(fixIndex(bit), (value & (1 << i)) != 0, (bitMask & (1 << i)) != 0, doAll);
            }
        }
    }
}
