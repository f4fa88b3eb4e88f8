package ex.util;

@SuppressWarnings("all")
public class Arrays {
	/**
	 * Converts a collection of <code>Integer</code>s into a primitive array.
	 * 
	 * @param collection collection containing the objects
	 * @return the primitive array
	 */
	public static int[] primitive(java.util.Collection<Integer> collection) {
		// Null elements become 0 rather than failing the unboxing.
		int[] prim = new int[collection.size()];
		int j = 0;
		for (Integer i : collection)
			prim[j++] = (i == null) ? 0 : i.intValue();
		
		return prim;				
	}
	
	/**
	 * Converts an array of <code>Integer</code>s into a primitive array.
	 * 
	 * @param original array containing the objects
	 * @return the primitive array
	 */
	public static int[] primitive(Integer[] original) {
		int[] prim = new int[original.length];
		int j = 0;
		for (Integer i : original)
			prim[j++] = (i == null) ? 0 : i.intValue();
		
		return prim;				
	}

	/**
	 * Returns the sum of the integer values of a collection.
	 * 
	 * @param collection any collection of integers
	 * @return sum of all values.
	 */
	public static int sum(java.lang.Iterable<Integer> collection) {
		int value = 0;
		for (Integer integer : collection)
			value += integer;
		
		return value;
	}
	
	/**
	 * Computes the sum of an array of integers.
	 * 
	 * @param array the array with integers
	 * @return sum of all values of the array
	 */
	public static int sum(int[] array) {
		int value = 0;
		for (int i : array)
			value += i;
		
		return value;
	}
	
	/**
	 * Finds the maximum integer value of a collection.
	 * 
	 * @param collection collection of integers
	 * @return maximum value
	 */
	public static int max(java.lang.Iterable<Integer> collection) {
		// An empty collection yields Integer.MIN_VALUE, which cannot be told apart from a real
		// element of that value.
		int value = Integer.MIN_VALUE;
		for (Integer integer : collection)
			value = Math.max(value, integer);
		
		return value;
	}
	
	/**
	 * Finds the maximum integer value in an array.
	 * 
	 * @param array the array with integers
	 * @return the maximum value
	 */
	public static int max(int[] array) {
		int value = Integer.MIN_VALUE;
		for (int i : array)
			value = Math.max(value, i);
		
		return value;
	}
	
	/**
	 * Returns the index of an object in an array or -1 if
	 * the object could not be found.
	 * 
	 * @param array the array with values
	 * @param value the value to find
	 * @return the 0-based index of the element in the array
	 */
	public static int indexOf(Object[] array, Object value) {
		// Uses equals, not identity, and matches a null value against null elements.
		for (int i = 0; i < array.length; i++)
			if (array[i] == null ? value == null : array[i].equals(value))
				return i;
		
		return -1;
	}
		
	/**
	 * Tests if an array contains an object.
	 * 
	 * @param array the line of objects
	 * @param object the value to find in the array
	 * @return <code>true</code> if the object was found
	 */
	public static boolean contains(Object[] array, Object object) {
		return indexOf(array, object) >= 0;
	}

	/**
	 * Splits a list, skipping empty fields and consecutive duplicates.
	 */
	public static String[] parseList(String list, String delimiter) {
		java.util.Collection<String> result = new java.util.ArrayList<String>();
		String lastToken = null;
		// The delimiter is a regular expression, so characters such as "|" or "." need escaping.
		for (String field : list.split(delimiter)) {
			// Only adjacent repeats are dropped: "a,a,b,a" gives a, b, a.
			if (!field.isEmpty() && (lastToken == null || !lastToken.equals(field))) {
				result.add(field);
				lastToken = field;
			}
		}
		
		// Order of the fields is kept because the backing list is an ArrayList.
		return result.toArray(new String[0]);
	}
}
