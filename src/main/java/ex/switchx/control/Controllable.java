/*
 * Components are used only through these methods: a listener hears of changes, single bits are
 * read and written by bit number, and values by value index, with mode and confidence values as
 * separate queries.
 */
package ex.switchx.control;

import javax.swing.event.ChangeListener;

/**
 * A control panel component that shows and sets a range of coil bits.
 */
public interface Controllable {

    public void addChangeListener(ChangeListener listener);
    public void removeChangeListener(ChangeListener listener);

    /**
     * The contains checks let a caller ask whether a bit number or value index falls in this
     * component's range.
     */
    public boolean containsBit(int bit);
    public boolean containsValue(int valueIndex);

    public boolean getBit(int bit);
    public int getValue(int valueIndex);
    public int getValue(int valueIndex, int value);

    public void setBit(int bit, boolean bitState, boolean visualizeOnly, boolean ensureAll);
    public void setValue(int valueIndex, int value, int bitMask, boolean doAll);

    public Constants.Mode getMode();
    public void setMode(Constants.Mode mode);

    public boolean hasConfidenceValues();
}
