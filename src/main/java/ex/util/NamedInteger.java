/*
 * Wraps an int with an optional display name: toString shows the name when it is set and the
 * number otherwise, while ordering and every numeric conversion use only the number.
 */
package ex.util;

	public class NamedInteger extends Number implements Comparable<NamedInteger> {
		public static final long serialVersionUID = -1;
		private String name = null;
		private Integer number = null;
		public NamedInteger(int i, String s) {
			number = i;
			name = s;
		}
		public NamedInteger(int i) {
			number = i;
		}
		@Override public String toString() {
			return name == null ? number.toString() : name;
		}
		/**
		 * Two values with different names but equal numbers compare as 0.
		 */
		@Override public int compareTo(NamedInteger that) {
			return number.compareTo(that.number);
		}
		@Override public double doubleValue() {
			return number.doubleValue();
		}
		@Override public float floatValue() {
			return number.floatValue();
		}
		@Override public byte byteValue() {
			return number.byteValue();
		}
		@Override public int intValue() {
			return number;
		}
		@Override public long longValue() {
			return number.longValue();
		}
	}
