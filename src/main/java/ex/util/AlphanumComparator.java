/*
 * Orders strings so that runs of digits compare by numeric size and all other runs compare as
 * text. compare walks both strings in step, taking one maximal run at a time from getChunk and
 * moving each marker forward by that run's length. The first pair of runs that differs decides the
 * order. If one string ends first, the difference in total length decides.
 */
package ex.util;

import java.util.Comparator;

@SuppressWarnings("all")
public class AlphanumComparator implements Comparator<String> {
    /**
     * Returns the longest run starting at marker that is all digits or all non-digits, chosen by
     * the first character; marker must be below slength.
     */
    private final String getChunk(String s, int slength, int marker) {
        StringBuilder chunk = new StringBuilder();
        char c = s.charAt(marker);
        chunk.append(c);
        marker++;
        if (Character.isDigit(c)) {
            while (marker < slength) {
                c = s.charAt(marker);
                if (!Character.isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        } else {
            while (marker < slength) {
                c = s.charAt(marker);
                if (Character.isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        }
        return chunk.toString();
    }
    
    public int compare(String s1, String s2) {
        int thisMarker = 0;
        int thatMarker = 0;
        int s1Length = s1.length();
        int s2Length = s2.length();
        
        while (thisMarker < s1Length && thatMarker < s2Length) {
            String thisChunk = getChunk(s1, s1Length, thisMarker);	
            thisMarker += thisChunk.length();
            
            String thatChunk = getChunk(s2, s2Length, thatMarker);
            thatMarker += thatChunk.length();
            
            // If both chunks contain numeric characters, sort them numerically
            int result = 0;
            // A chunk that starts with a digit is all digits, so both chunks are whole numbers
            // here.
            if (Character.isDigit(thisChunk.charAt(0)) && Character.isDigit(thatChunk.charAt(0))) {
                // Simple chunk comparison by length.
                int thisChunkLength = thisChunk.length();
                // A longer digit run means a larger number; for "file9" against "file10", 1 - 2 =
                // -1, so "file9" sorts first.
                result = thisChunkLength - thatChunk.length();
                // If equal, the first different number counts
                if (result == 0) {
                    for (int i = 0; i < thisChunkLength; i++) {
                        result = thisChunk.charAt(i) - thatChunk.charAt(i);
                        if (result != 0) {
                            return result;
                        }
                    }
                }
            } else {
                // Text chunks, or a digit chunk against text, use String.compareTo, which is
                // case-sensitive.
                result = thisChunk.compareTo(thatChunk);
            }
            
            if (result != 0)
                return result;
        }
        
        // Reached when every compared chunk matched; for "a1" against "a1b", 2 - 3 = -1.
        return s1Length - s2Length;
    }
}
