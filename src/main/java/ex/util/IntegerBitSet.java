/*
 * Stores a bit string of any length as a Vector of 32-bit words, with word 0 holding bits 0 to 31,
 * and offers bit, word and whole-set operations plus hex parsing and printing. Bit and word writes
 * go through setValue, which grows the vector on demand and widens a dirty word range that callers
 * read and then reset with clean. Missing or null words read as 0 through intValue. complement,
 * clear(), set() and writes through asList change the vector directly and leave the dirty range
 * alone.
 */
package ex.util;

import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Vector;

public class IntegerBitSet {

	public static int LONG_BITS = Long.SIZE;
	public static int INT_BITS = Integer.SIZE;
	public static int SHORT_BITS = Short.SIZE;
	public static int BYTE_BITS = Byte.SIZE;
	public static int NIBBLE_BITS = Byte.SIZE >> 1;

	public static int LONG_BYTES = LONG_BITS / BYTE_BITS;
	public static int INT_BYTES = INT_BITS / BYTE_BITS;
	public static int SHORT_BYTES = SHORT_BITS / BYTE_BITS;

	public static int LONG_NIBBLES = LONG_BITS / NIBBLE_BITS;
	public static int INT_NIBBLES = INT_BITS / NIBBLE_BITS;
	public static int SHORT_NIBBLES = SHORT_BITS / NIBBLE_BITS;
	public static int BYTE_NIBBLES = BYTE_BITS / NIBBLE_BITS;

	private static int PARSE_RADIX = 16;

	/**
	 * Slots may hold null after setValue pads the vector, and readers treat them as 0.
	 */
	private Vector<Integer> bits = null;
	/**
	 * Lowest and highest word index changed through setValue since the last clean; -1 means
	 * nothing is dirty.
	 */
	int dirtyMin = -1;
	int dirtyMax = -1;

	public IntegerBitSet() {
		bits = (new Vector<Integer>());
	}

	public IntegerBitSet(int[] integers) {
		bits = (new Vector<Integer>());
		for (int i : integers) {
			bits.add(i);
		}
	}

	public IntegerBitSet(IntegerBitSet that) {
		bits = (new Vector<Integer>(that.bits));
	}

	public IntegerBitSet(List<Integer> bitList) {
		bits = (new Vector<Integer>(bitList));
	}

	/**
	 * Unlike the other constructors, this one leaves every parsed word marked dirty.
	 */
	public IntegerBitSet(String hexString) {
		bits = (new Vector<Integer>());
		IntegerBitSet.parse(this, hexString);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		final Formatter fmt = new Formatter(sb);
		// Walks from the last word down so the most significant word prints first: words [0x1,
		// 0xff] give "000000ff00000001".
		final ListIterator<Integer> li = bits.listIterator(bits.size());
		Integer i;
		while (li.hasPrevious()) {
			i = li.previous();
			fmt.format("%08x", intValue(i));
		}
		return sb.toString().trim();
	}

	/**
	 * Overloads Object.equals rather than overriding it, and a null slot is unequal to 0.
	 */
	public boolean equals(IntegerBitSet that) {
		return (that.bits.equals(bits));
	}

	public List<Integer> asList() {
		return bits;
	}

	public int[] toArray() {
		return IntegerBitSet.toArray(this);
	}

	public static int[] toArray(IntegerBitSet that) {
		return (Arrays.primitive(that.asList()));
	}

	public static IntegerBitSet valueOf(String hexString) {
		return new IntegerBitSet(hexString);
	}

	/**
	 * Takes 8-digit chunks from the right end, with chunk i becoming word i: "123456789" gives
	 * word 0 = 0x23456789 and word 1 = 0x1. Parsing each chunk as a long and then narrowing turns
	 * "ffffffff" into -1 instead of overflowing int.
	 */
	public static void parse(final IntegerBitSet ibs, final String hexString) throws NumberFormatException {
		final int length = hexString.length();
		final int intCount = (length + INT_NIBBLES - 1) / INT_NIBBLES;
		int i, j;
		for (i = 0; i < intCount; i++) {
			j = length - (i * INT_NIBBLES);
			int start = j - INT_NIBBLES;
			start = start < 0 ? 0 : start;
			String hexSubstring = hexString.substring(start, j);
			ibs.setValue(i, (int) Long.parseLong(hexSubstring, PARSE_RADIX));
		}
		// Higher words are zeroed rather than removed, so the word count never shrinks, and an
		// empty string zeroes the whole set.
		for (i = intCount, j = ibs.bits.size(); i < j; i++) {
			ibs.setValue(i, 0);
		}
	}

	public int length() {
		return bits.size() * INT_BITS;
	}

	void clean() {
		dirtyMin = -1;
		dirtyMax = -1;
	}

	int dirtyIntOffset() {
		return dirtyMin;
	}

	/**
	 * The range is inclusive, so 2 to 5 gives 4; the result is 0 when clean.
	 */
	int dirtyIntLength() {
		if (dirtyMin < 0 || dirtyMax < 0 || dirtyMin > dirtyMax) {
			return 0;
		}
		return (1 + dirtyMax - dirtyMin);
	}

	public void complement() {
		for (int i = 0, j = bits.size(); i < j; ++i) {
			bits.set(i, ~(bits.get(i)));
		}
	}

	public void clear() {
		for (int i = 0; i < bits.size(); ++i) {
			bits.set(i, 0);
		}
	}

	public void clear(int bitIndex) {
		// Bit 37 maps to word 1 with mask bit 5; an index past the end grows the vector.
		setValue(bitIndex / INT_BITS, (getValue(bitIndex / INT_BITS) & (~(1 << bitIndex % INT_BITS))));
	}

	public void set() {
		for (int i = 0; i < bits.size(); ++i) {
			bits.set(i, -1);
		}
	}

	public void set(int bitIndex) {
		setValue(bitIndex / INT_BITS, (getValue(bitIndex / INT_BITS) | (1 << bitIndex % INT_BITS)));
	}

	public void set(int bitIndex, boolean setToTrue) {
		if (setToTrue) {
			set(bitIndex);
		} else {
			clear(bitIndex);
		}
	}

	/**
	 * Within the current size, the value is stored and the dirty range widened only if it differs
	 * from the stored one, and a null slot differs from 0. Past the end, setSize pads with nulls
	 * so the word lands at intIndex: with 2 words, setValue(5, 7) nulls slots 2 to 4, stores 7 at
	 * 5 and, if clean, marks 2 to 5 dirty.
	 */
	public void setValue(int intIndex, int intValue) {
		int length = bits.size();
		if (intIndex < length) {
			if (!Objects.equals(bits.get(intIndex), intValue)) {
				if (intIndex < dirtyMin || dirtyMin < 0) {
					dirtyMin = intIndex;
				}
				if (intIndex > dirtyMax || dirtyMax < 0) {
					dirtyMax = intIndex;
				}
				bits.set(intIndex, intValue);
			}
		} else {
			if (dirtyMin < 0) {
				dirtyMin = length;
			}
			dirtyMax = intIndex;
			bits.setSize(intIndex);
			bits.add(Integer.valueOf(intValue));
		}
	}

	public void set(int[] ints) {
		for (int i = 0; i < ints.length; ++i) {
			setValue(i, ints[i]);
		}
	}

	/**
	 * Words of this set beyond that's length stay unchanged.
	 */
	public void set(IntegerBitSet that) {
		int i = 0;
		for (Integer bitInt : that.asList()) {
			if (bitInt != null) {
				setValue(i, bitInt);
			} else {
				setValue(i, 0);
			}
			++i;
		}
	}

	public boolean get(int bitIndex) {
		return (getValue(bitIndex / INT_BITS) & (1 << bitIndex % INT_BITS)) != 0;
	}

	public int getValue(int intIndex) {
		return intValue(intIndex < bits.size() ? bits.get(intIndex) : null);
	}

	public int cardinality() {
		int count = 0;
		for (Integer i : bits) {
			count += Integer.bitCount(intValue(i));
		}
		return count;
	}

	/**
	 * The binary operations walk only this set's words, never growing it and ignoring extra words
	 * of that; here words without a partner are cleared.
	 */
	public void and(IntegerBitSet that) {
		int length = bits.size();
		int i;
		Iterator<Integer> iter = that.bits.iterator();
		for (i = 0; i < length && iter.hasNext(); ++i) {
			setValue(i, getValue(i) & intValue(iter.next()));
		}
		for (; i < length; ++i) {
			setValue(i, 0);
		}
	}

	public void andNot(IntegerBitSet that) {
		final int length = bits.size();
		Iterator<Integer> iter = that.bits.iterator();
		for (int i = 0; i < length && iter.hasNext(); ++i) {
			setValue(i, getValue(i) & ~intValue(iter.next()));
		}
	}

	public void or(int bitIndex, boolean bitValue) {
		set(bitIndex, get(bitIndex) || bitValue);
	}

	public void or(int intIndex, Integer i) {
		setValue(intIndex, getValue(intIndex) | intValue(i));
	}

	public void or(IntegerBitSet that) {
		final int length = bits.size();
		Iterator<Integer> iter = that.bits.iterator();
		for (int i = 0; i < length && iter.hasNext(); ++i) {
			setValue(i, getValue(i) | intValue(iter.next()));
		}
	}

	/**
	 * Words without a partner become all ones, as when ORing with the complement of 0.
	 */
	public void orNot(IntegerBitSet that) {
		int length = bits.size();
		int i;
		Iterator<Integer> iter = that.bits.iterator();
		for (i = 0; i < length && iter.hasNext(); ++i) {
			setValue(i, getValue(i) | ~intValue(iter.next()));
		}
		for (; i < length; ++i) {
			setValue(i, -1);
		}
	}

	public void xor(IntegerBitSet that) {
		int length = bits.size();
		int i;
		Iterator<Integer> iter = that.bits.iterator();
		for (i = 0; i < length && iter.hasNext(); ++i) {
			setValue(i, getValue(i) ^ intValue(iter.next()));
		}
		// XOR with 0 keeps each remaining word, so neither the value nor the dirty range changes.
		for (int v = 0; i < length; ++i) {
			setValue(i, getValue(i) ^ v);
		}
	}

	public void andOr(IntegerBitSet iMask, IntegerBitSet iData) {
		final int length = bits.size();
		int m, d;
		Iterator<Integer> iterMask = iMask.bits.iterator();
		Iterator<Integer> iterData = iData.bits.iterator();
		for (int i = 0; i < length; ++i) {
			m = intValue(iterMask.hasNext() ? iterMask.next() : null);
			d = intValue(iterData.hasNext() ? iterData.next() : null);
			// Each bit becomes the majority of the current, mask and data bits: 1100, 1010 and
			// 0110 give 1110. Missing mask or data words count as 0.
			setValue(i, ((getValue(i) ^ d) & (m ^ d)) ^ d);
		}
	}

	/**
	 * Missing words of that count as null, so a longer that which differs only past this set's
	 * size returns -1.
	 */
	public int diffOffset(IntegerBitSet that) {
		for (int i = 0; i < bits.size(); ++i) {
			if (!Objects.equals(bits.get(i), i < that.bits.size() ? that.bits.get(i) : null)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index start becomes word 0 of the new set, whose dirty range is clean.
	 */
	public IntegerBitSet subset(int start) {
		if (start >= bits.size()) {
			return null;
		}
		return new IntegerBitSet(bits.subList(start, bits.size()));
	}

	public static final int intValue(Integer i) {
		return i != null ? i : 0;
	}

}
