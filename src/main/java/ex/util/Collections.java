package ex.util;

public class Collections {
	/**
	 * Comparator for map entries by their keys.
	 */
	public static class MapEntryComparator<K extends java.lang.Comparable<K>, C extends java.util.Map.Entry<K, ?>> implements java.util.Comparator<C> {
	    /**
	     * Keys must be non-null; a null key throws NullPointerException.
	     */
	    public int compare(C o1, C o2) {
	        return o1.getKey().compareTo(o2.getKey());
	    }
	}
}
