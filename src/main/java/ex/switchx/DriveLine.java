/*
 * Converts between absolute relay-driver bit numbers and text labels, classifies each bit by its
 * position, and chooses blocks of consecutive relay lines for a component. A board spans
 * BOARD_WIDTH bits split into ports of PORT_WIDTH bits, where the top bit of each port is a reset
 * line, the bit below it is a don't-care line, and bits at or above BOARD_MAX within a board are
 * extra. The static position tests feed the trimming helpers and the block search.
 * availableConsecutiveDriveLines lists candidate runs, portAlignedBits keeps those starting on a
 * port boundary, and getBlock takes the lowest aligned run, else the lowest run of all. The
 * document-based variant also drops runs whose bank already holds visible relays of the other
 * latching kind. An instance only wraps one bit number and exposes it through Number and
 * Comparable.
 */
package ex.switchx;

import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Relay;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Represents a line in the relay driver.  Convertible to and from
 * string labels: relay (K), don't-care (X) and reset (R) lines,
 * optionally preceded by a board number, e.g. K1_3, X1_1, R1_1.
 * Extends Number for convenience.
 * 
*/
public class DriveLine extends Number implements Comparable<DriveLine>
{
	public static final long serialVersionUID = -1L;
    // Board parameters
    public static int BOARD_WIDTH = 128;
    /**
     * Bits of a board from BOARD_MAX up to BOARD_WIDTH - 1 count as extra. With these values, 12
     * ports of 8 bits fill bits 0 to 95, and bits 96 to 127 are extra. None of these fields is
     * final, and every conversion reads them at call time.
     */
    public static int BOARD_MAX = 96;
    /**
     * In each port, offset 7 is the reset line and offset 6 is the don't-care line, which leaves 6
     * relay lines per port.
     */
    public static int PORT_WIDTH = 8;
    /**
     * firstBit and the per-port toBits methods reject a port at or above this count.
     */
    public static int BOARD_PORTS = 12;
    public static int RDB_CONNECTOR_WIDTH = 20;

    // Label prefixes
    public static String RELAY_PREFIX = "K";
    public static String DONT_CARE_PREFIX = "X";
    public static String RESET_PREFIX = "R";
    /**
     * parseInt also compiles WORD_DELIMITER as a regular expression, so any regex metacharacter in
     * it would change how labels split.
     */
    public static String WORD_DELIMITER = "_";

    // Matches the alphabetic prefix of a label
    private static String PREFIX_EXPRESSION = "\\p{Alpha}+";
    
    // Absolute drive line bit number
    private int index = -1;
    
    /**
     * No range check is made; a negative value is kept as is, and toString prints it as a plain
     * integer.
     */
    public DriveLine(int index)
    {
        this.index = index;
    }
    
    /**
     * Parsing goes through parseInt, so a label with an unknown prefix or non-numeric parts throws
     * NumberFormatException.
     */
    public DriveLine(String label)
    {
        this.index = parseInt(label);
    }
    
    /**
     * Orders by absolute bit number only, so every line of board 2 sorts after every line of board
     * 1 whatever its prefix.
     */
    public int compareTo(DriveLine that)
    {
        return this.index == that.index ? 0 : (this.index > that.index ? 1 : -1);
    }
    
    /**
     * Always uses the long form, with the board number.
     */
    @Override public String toString() { return toString(index); }

    static public String toString(int index)
    {
        return toString(index, false);
    }

    /**
     * Builds the label of a bit; the shortened form omits the board number.
     * 
     * @param index
     * @param shortened
     * @return
     */
    static public String toString(int index, boolean shortened)
    {
        // Negative bit numbers have no label and print as plain integers, which parseInt reads
        // back unchanged because they have no letter prefix.
        if (index < 0) return Integer.toString(index);
        StringBuilder sb = new StringBuilder();
        // The board is 1-based in labels, while port here is the bit offset within the whole
        // board: index 149 gives board 2 and offset 21.
        int board = (index / BOARD_WIDTH) + 1;
        int port = index % BOARD_WIDTH;
        // Offset 7 within a port is the reset line, and (port + 1) / PORT_WIDTH is its 1-based
        // port number, so offset 15 gives R1_2.
        if (port % PORT_WIDTH == PORT_WIDTH - 1)
        {
            sb.append(RESET_PREFIX);
            if (!shortened)
            {
                sb.append(Integer.toString(board));
                sb.append(WORD_DELIMITER);
            }
            sb.append(Integer.toString((port + 1) / PORT_WIDTH));
        }
        else if (port % PORT_WIDTH == PORT_WIDTH - 2)
        {
            // The don't-care line at offset 6 is numbered by port the same way: offset 6 gives
            // X1_1 and offset 22 gives X1_3.
            sb.append(DONT_CARE_PREFIX);
            if (!shortened)
            {
                sb.append(Integer.toString(board));
                sb.append(WORD_DELIMITER);
            }
            sb.append(Integer.toString((port + 2) / PORT_WIDTH));
        }
        else
        {
            sb.append(RELAY_PREFIX);
            if (!shortened)
            {
                sb.append(Integer.toString(board));
                sb.append(WORD_DELIMITER);
            }
            // Relay numbers count only the 6 relay lines per port, 1-based and continuing across
            // ports. Subtracting 2 per completed port turns offset 8 (relay 9) into 7 and offset
            // 21 (relay 22) into 18, so index 149 prints as K2_18.
            int relay = port + 1;
            sb.append(Integer.toString(relay - 2 * (relay / PORT_WIDTH)));
        }
        return sb.toString();
    }
    
    /**
     * Same parsing and exceptions as the String constructor.
     */
    static public DriveLine valueOf(String value)
    {
        return new DriveLine(value);
    }
    
    /**
     * This is the inverse of toString for both the long and the shortened form. A label without a
     * board number is placed on the first board, so a shortened label taken from another board
     * does not round-trip.
     */
    static public int parseInt(String value)
    {
        int result;
        Pattern prefix = Pattern.compile(PREFIX_EXPRESSION);
        Pattern delimiter = Pattern.compile(WORD_DELIMITER);
        // The letter run need not be at the start: find() takes the first run of ASCII letters
        // anywhere in the string, and replaceFirst removes just that run.
        Matcher r = prefix.matcher(value);
        if (r.find())
        {
            // Determine the prefix type
            String prefixString = r.group();
            value = r.replaceFirst("");
            // Determine the board number, if present
            int board = 0;
            Matcher m = delimiter.matcher(value);
            if (m.find())
            {
                // The label board is 1-based; the decrement makes it 0-based, so K2_1 starts
                // counting from 128.
                board = Integer.parseInt(value.substring(0, m.start()));
                board--;
                value = value.substring(m.end());
            }
            // Whatever is left after the prefix and board must be a plain integer, else
            // Integer.parseInt throws NumberFormatException.
            int number = Integer.parseInt(value);
            // Reset and don't-care numbers are 1-based port numbers: R1_2 gives 0 + 16 - 1 = 15,
            // and X2_1 gives 128 + 8 - 2 = 134.
            if (prefixString.equals(RESET_PREFIX)) result = board * BOARD_WIDTH + number * PORT_WIDTH - 1;
            else if (prefixString.equals(DONT_CARE_PREFIX)) result = board * BOARD_WIDTH + number * PORT_WIDTH - 2;            
            else if (prefixString.equals(RELAY_PREFIX))
            {
                // The relay number becomes 0-based, then 2 bits are skipped for each full group of
                // 6 relays below it: K1_7 gives 6 + 2 = 8, and K1_12 gives 11 + 2 = 13.
                number--;
                result = board * BOARD_WIDTH + number + 2*(number / (PORT_WIDTH - 2));
            }
            else throw new NumberFormatException("unknown prefix, \"" + prefixString + "\"");
        }
        else result = Integer.parseInt(value);
        return result;
    }
    
    /**
     * Each candidate starts at a relay line present in lines and takes the next howMany
     * relay-position bit numbers from there, stepping over don't-care and reset offsets. A
     * candidate is kept only if every one of those numbers is in lines. Results go into a HashSet,
     * so equal lists collapse into one.
     */
    static public Collection<Collection<Integer>> availableConsecutiveDriveLines(Collection<Integer> lines, int howMany)
    {
        Collection<Collection<Integer>> results = new HashSet<Collection<Integer>>();
        // Sorting a copy leaves the caller's collection untouched and yields the start points in
        // ascending order.
        List<Integer> sorted = new ArrayList<Integer>(lines);
        Collections.sort(sorted);
        for (ListIterator<Integer> iterator = sorted.listIterator(); iterator.hasNext();)
        {
            Integer current = iterator.next(); // Try again
            // Non-relay lines are skipped by advancing the same iterator, so they are also used up
            // as start points. Reaching the end while skipping ends the whole search.
            while (!isRelay(current))
            {
                if (iterator.hasNext()) current = iterator.next();
                else return results;
            }
            boolean ok = true;
            Collection<Integer> consecutives = new ArrayList<Integer>();
            for (int index = 0, offset = 0; index < howMany; ++index)
            {
                while (!isRelay(current + index + offset)) ++offset;
                // A missing bit marks the candidate bad, but the loop still runs to the end; the
                // partial list is then thrown away.
                if (!sorted.contains(current + index + offset)) ok = false;
                else consecutives.add(current + index + offset);
            }
            if (ok) results.add(consecutives);
        }
        return results;
    }
    
    /**
     * Returns the first relay-position bit above previous, or -1 once the scan reaches the extra
     * range. Previous 5 gives 8, while 93 gives -1, because 94 and 95 are not relay lines and 96
     * is extra.
     */
    static public int nextConsecutiveDriveLine(int previous)
    {
        for (int n = previous + 1; !isExtra(n); ++n)
        {
            if (isRelay(n)) return n;
        }
        return -1;
    }
    
    /**
     * Returns the full set of consecutive available drive lines.
     * Takes resets into account.
     * 
     * @param document
     * @param relay
     * @param lines
     * @param howMany
     * @return
     * @throws ConfigurationException
     */
    static public Collection<Collection<Integer>> availableConsecutiveDriveLines(Document document, Relay relay, Collection<Integer> lines, int howMany) throws ConfigurationException
    {
        // Unlike the other overload, lines are read in the order given rather than sorted. A run
        // also cannot reach into the extra range, because nextConsecutiveDriveLine returns -1
        // there.
        Collection<Collection<Integer>> consecutives = new ArrayList<Collection<Integer>>();
        Integer previous = null;
        Deque<Integer> window = new ArrayDeque<Integer>();    
        for (Integer line : lines)
        {
            if (null != line)
            {
                // A line continues the run only if it is exactly the next relay line after
                // previous; any gap or out-of-order line breaks the run.
                if (null != previous && line.intValue() == nextConsecutiveDriveLine(previous.intValue()))
                {
                    window.addLast(line);
                    previous = line;
                }
                else if (isRelay(line))
                {
                    // A relay line that does not continue the run starts a new one. A non-relay
                    // line that does not continue it leaves both the window and previous
                    // unchanged, so the run can still resume after it.
                    window.clear();
                    window.addLast(line);
                    previous = line;
                }
                if (window.size() == howMany)
                {
                    consecutives.add(new ArrayList<Integer>(window));
                    window.removeFirst();
                }
            }
        }
        // Runs are filtered by bank here, before the caller picks one.
        return checkBanks(document, relay, consecutives);
    }
    
    /**
     * Returns the sub-set of bit-blocks that is aligned against an output port.
     * 
     * @param candidates
     * @return
     */
    static public Collection<Collection<Integer>> portAlignedBits(Collection<Collection<Integer>> candidates)
    {
        Collection<Collection<Integer>> aligned = new HashSet<Collection<Integer>>();
        for (Collection<Integer> candidate : candidates)
        {
            // A block counts as aligned when its lowest bit is the first bit of a port, that is, a
            // multiple of PORT_WIDTH. Each candidate must be non-empty, since Collections.min
            // throws NoSuchElementException on an empty collection.
            if (0 == Collections.min(candidate) % PORT_WIDTH) aligned.add(candidate);
        }
        return aligned;
    }
    
    static public Collection<Integer> resetLines(Collection<Integer> lines)
    {
        // Keeps the reset lines in input order, duplicates included.
        Collection<Integer> resets = new ArrayList<Integer>();
        for (Integer line : lines)
        {
            if (isReset(line)) resets.add(line);
        }
        return resets;
    }
    
    /**
     * Finds the set of consecutive lines starting at the lowest-possible 
     * available drive line with no blanks, aligning preferably with an
     * output port.
     * 
     * Preference is given to lines aligned with ports, then lines with lowest numerical position
     * 
     * @param available
     * @param howMany
     * @return
     */
    static public Collection<Integer> getBlock(Collection<Integer> available, int howMany) throws ConfigurationException
    {
        // With available bits 2 to 13 and howMany 3, runs start at 2 to 5 and at 8 to 11; start 5
        // gives [5, 8, 9]. [8, 9, 10] is the only aligned run, so it wins over the lower [2, 3,
        // 4].
        Collection<Integer> block = new ArrayList<Integer>();
        Collection<Collection<Integer>> consecutives = availableConsecutiveDriveLines(available, howMany);
        Collection<Collection<Integer>> aligned = portAlignedBits(consecutives);
        if (!aligned.isEmpty())
        {
            for (Collection<Integer> bits : aligned)
            {
                // Keeps whichever aligned block has the lowest first bit.
                if (block.isEmpty()) block.addAll(bits);
                else if (Collections.min(bits) < Collections.min(block))
                {
                    block.clear();
                    block.addAll(bits);
                }
            }
        }
        else if (!consecutives.isEmpty())
        {
            // When no block is aligned, the lowest-starting run of all is taken.
            for (Collection<Integer> bits : consecutives)
            {
                if (block.isEmpty()) block.addAll(bits);
                else if (Collections.min(bits) < Collections.min(block))
                {
                    block.clear();
                    block.addAll(bits);
                }
            }
        }
        // An empty result becomes an exception, so a returned block is never empty.
        if (block.isEmpty()) throw new ConfigurationException("No drive lines available for component");
        return block;
    }
    
    /**
     * Finds the set of consecutive lines starting at the lowest-possible 
     * available drive line with no blanks, aligning preferably with an
     * output port.
     * 
     * This method will NOT trim bits automatically.
     * 
     * Preference is given to lines aligned with ports, then lines with lowest numerical position
     * 
     * @param document
     * @param relay
     * @param available
     * @param howMany
     * @return
     * @throws ConfigurationException
     */
    static public Collection<Integer> getBlock(Document document, Relay relay, Collection<Integer> available, int howMany) throws ConfigurationException
    {
        // Makes the same choice as the other getBlock, but only among runs that also pass the bank
        // check.
        Collection<Integer> block = new ArrayList<Integer>();
        Collection<Collection<Integer>> consecutives = availableConsecutiveDriveLines(document, relay, available, howMany);
        Collection<Collection<Integer>> aligned = portAlignedBits(consecutives);
        if (!aligned.isEmpty())
        {
            for (Collection<Integer> bits : aligned)
            {
                if (block.isEmpty()) block.addAll(bits);
                else if (Collections.min(bits) < Collections.min(block))
                {
                    block.clear();
                    block.addAll(bits);
                }
            }
        }
        else if (!consecutives.isEmpty())
        {
            for (Collection<Integer> bits : consecutives)
            {
                if (block.isEmpty()) block.addAll(bits);
                else if (Collections.min(bits) < Collections.min(block))
                {
                    block.clear();
                    block.addAll(bits);
                }
            }
        }
        // noAvailableBanksMessage always throws, so the return below is reached only with a
        // non-empty block.
        if (block.isEmpty()) noAvailableBanksMessage(relay);
        return block;
    }
    
    /**
     * Removes the blocks whose bank already holds relays of the other
     * kind (latching versus non-latching).
     * 
     * @param document
     * @param relay
     * @param collections
     * @throws ConfigurationException
     */
    static private Collection<Collection<Integer>> checkBanks(Document document, Relay relay, Collection<Collection<Integer>> collections) throws ConfigurationException
    {
        // The relay node list is fetched once and shared by every bank check below. Each check
        // still builds a new Relay from every node.
        NodeList nodeList = Configurations.findAllRelays(document);
        Collection<Collection<Integer>> banned = new HashSet<Collection<Integer>>();
        // kept starts as a HashSet copy, so duplicate blocks collapse and the result has no
        // defined order.
        Collection<Collection<Integer>> kept = new HashSet<Collection<Integer>>(collections);
        for (Collection<Integer> collection : collections)
        {
            Integer tempMinimum = Collections.min(collection);
            // Only the block's lowest bit selects the board and bank, so a block running past a
            // bank boundary is judged by the bank it starts in.
            Integer bitRelative = tempMinimum % BOARD_WIDTH;
            // Each branch matches one board by the block's lowest bit: 0-based board b covers
            // minimums from 128b up to 128b + 94. Minimum 200, for example, falls on board 1 with
            // relative bit 72, which is the third bank. Minimums at relative 95 or above, or on
            // board 8 and beyond, match no branch and are kept unchecked.
            if (tempMinimum >= 0 && tempMinimum < 95) // board index 1
            {
                int boardIndex = 0;
                if (bitRelative >= 0 && bitRelative <= 31)
                {
                    if (!checkFirstBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 32 && bitRelative <= 63)
                {
                    if (!checkSecondBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 64 && bitRelative <= 95)
                {
                    if (!checkThirdBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
            }
            else if (tempMinimum >= 0 + (BOARD_WIDTH * 1) && tempMinimum < 95 + (BOARD_WIDTH * 1)) // board index 2
            {
                int boardIndex = 1;
                if (bitRelative >= 0 && bitRelative <= 31)
                {
                    if (!checkFirstBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 32 && bitRelative <= 63)
                {            
                    if (!checkSecondBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 64 && bitRelative <= 95)
                {            
                    if (!checkThirdBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
            }
            else if (tempMinimum >= 0 + (BOARD_WIDTH * 2) && tempMinimum < 95 + (BOARD_WIDTH * 2)) // board index 3
            {
                int boardIndex = 2;
                if (bitRelative >= 0 && bitRelative <= 31)
                {
                    if (!checkFirstBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 32 && bitRelative <= 63)
                {            
                    if (!checkSecondBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 64 && bitRelative <= 95)
                {            
                    if (!checkThirdBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
            }
            else if (tempMinimum >= 0 + (BOARD_WIDTH * 3) && tempMinimum < 95 + (BOARD_WIDTH * 3)) // board index 4
            {
                int boardIndex = 3;
                if (bitRelative >= 0 && bitRelative <= 31)
                {
                    if (!checkFirstBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 32 && bitRelative <= 63)
                {            
                    if (!checkSecondBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 64 && bitRelative <= 95)
                {            
                    if (!checkThirdBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
            }
            else if (tempMinimum >= 0 + (BOARD_WIDTH * 4) && tempMinimum < 95 + (BOARD_WIDTH * 4)) // board index 5
            {
                int boardIndex = 4;
                if (bitRelative >= 0 && bitRelative <= 31)
                {
                    if (!checkFirstBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 32 && bitRelative <= 63)
                {            
                    if (!checkSecondBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 64 && bitRelative <= 95)
                {            
                    if (!checkThirdBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
            }
            else if (tempMinimum >= 0 + (BOARD_WIDTH * 5) && tempMinimum < 95 + (BOARD_WIDTH * 5)) // board index 6
            {
                int boardIndex = 5;
                if (bitRelative >= 0 && bitRelative <= 31)
                {
                    if (!checkFirstBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 32 && bitRelative <= 63)
                {            
                    if (!checkSecondBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 64 && bitRelative <= 95)
                {            
                    if (!checkThirdBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
            }
            else if (tempMinimum >= 0 + (BOARD_WIDTH * 6) && tempMinimum < 95 + (BOARD_WIDTH * 6)) // board index 7
            {
                int boardIndex = 6;
                if (bitRelative >= 0 && bitRelative <= 31)
                {
                    if (!checkFirstBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 32 && bitRelative <= 63)
                {            
                    if (!checkSecondBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 64 && bitRelative <= 95)
                {            
                    if (!checkThirdBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
            }
            else if (tempMinimum >= 0 + (BOARD_WIDTH * 7) && tempMinimum < 95 + (BOARD_WIDTH * 7)) // board index 8
            {
                int boardIndex = 7;
                if (bitRelative >= 0 && bitRelative <= 31)
                {
                    if (!checkFirstBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 32 && bitRelative <= 63)
                {            
                    if (!checkSecondBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
                else if (bitRelative >= 64 && bitRelative <= 95)
                {            
                    if (!checkThirdBank(nodeList, relay, boardIndex)) banned.add(collection);
                }
            }
        }
        if (null != banned) kept.removeAll(banned);
        return kept;
    }
    
    /**
     * Returns false as soon as a visible relay with any throw in bits 0 to 31 of the board differs
     * in latching kind from thatRelay. Hidden relays are ignored, and a null node list passes.
     */
    static private boolean checkFirstBank(NodeList nodeList, Relay thatRelay, int boardIndex) throws ConfigurationException
    {
        int lowerBound = 0 + (BOARD_WIDTH * boardIndex);
        int upperBound = 31 + (BOARD_WIDTH * boardIndex);
        if (null != nodeList)
        {
            for (int n = 0; n < nodeList.getLength(); ++n)
            {
                Node node = nodeList.item(n);
                Relay existingRelay = new Relay(node);
                if (!existingRelay.hidden)
                {
                    for (Relay.Connection connection : existingRelay.connections)
                    {
                        for (Relay.Throw theThrow : connection.thros)
                        {
                            if (theThrow.index >= lowerBound && theThrow.index <= upperBound)
                            {
                                // A matching kind ends the scan of this connection's throws only;
                                // later connections and later relays are still checked.
                                if (!compareIndexes(existingRelay.reset, thatRelay.reset)) return false;
                                else break;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Applies the same test to bits 32 to 63 of the board. It keeps scanning after a matching
     * throw, but that gives the same result, because the latching kind belongs to the whole relay.
     */
    static private boolean checkSecondBank(NodeList nodeList, Relay thatRelay, int boardIndex) throws ConfigurationException
    {
        int lowerBound = 32 + (BOARD_WIDTH * boardIndex);
        int upperBound = 63 + (BOARD_WIDTH * boardIndex);
        if (null != nodeList)
        {
            for (int n = 0; n < nodeList.getLength(); ++n)
            {
                Node node = nodeList.item(n);
                Relay existingRelay = new Relay(node);
                if (!existingRelay.hidden)
                {
                    for (Relay.Connection connection : existingRelay.connections)
                    {
                        for (Relay.Throw theThrow : connection.thros)
                        {
                            if (theThrow.index >= lowerBound && theThrow.index <= upperBound
                                    && !compareIndexes(existingRelay.reset, thatRelay.reset)) return false;
                        }
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Applies the same test to bits 64 to 95 of the board; board index 1, for example, covers 192
     * to 223.
     */
    static private boolean checkThirdBank(NodeList nodeList, Relay thatRelay, int boardIndex) throws ConfigurationException
    {
        int lowerBound = 64 + (BOARD_WIDTH * boardIndex);
        int upperBound = 95 + (BOARD_WIDTH * boardIndex);
        if (null != nodeList)
        {
            for (int n = 0; n < nodeList.getLength(); ++n)
            {
                Node node = nodeList.item(n);
                Relay existingRelay = new Relay(node);
                if (!existingRelay.hidden)
                {
                    for (Relay.Connection connection : existingRelay.connections)
                    {
                        for (Relay.Throw theThrow : connection.thros)
                        {
                            if (theThrow.index >= lowerBound && theThrow.index <= upperBound
                                    && !compareIndexes(existingRelay.reset, thatRelay.reset)) return false;
                        }
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * True when both relays have a reset or neither has one, that is, both Latching or both
     * Non-Latching as noAvailableBanksMessage names them.
     */
    static private boolean compareIndexes(Relay.Reset existingRelayReset, Relay.Reset thatRelayReset)
    {
        return ((null == existingRelayReset) == (null == thatRelayReset));
    }
    
    /**
     * Never returns normally. The message names the kind of thatRelay, which is Latching when it
     * has a reset.
     */
    static public void noAvailableBanksMessage(Relay thatRelay) throws ConfigurationException
    {
        String kind = "Non-Latching";
        if (null != thatRelay.reset) kind = "Latching";
        throw new ConfigurationException(""
                + "The " + kind + " banks are full.  Increase the number of relay driver"
                + " boards (RDB's) in the system by increasing the count in the 'system' tab");
    }
    
    /**
     * Returns the first drive line bit number for a given board and port number
     * 
     * @param board
     * @param port
     * @return
     */
    static public int firstBit(int board, int port)
    {
        // The board is 0-based here, so board 1, port 2 gives 128 + 16 = 144. Ports at or above
        // BOARD_PORTS give -1.
        if (port >= BOARD_PORTS) return -1;
        return board * BOARD_WIDTH + port * PORT_WIDTH;
    }
    
    /**
     * Returns the board number for a given drive line bit
     * 
     * @param bit
     * @return
     */
    static public int board(int bit)
    {
        // Gives a 0-based board, unlike the 1-based board in labels: bit 149 is board 1 here but
        // K2_18 as a label.
        return bit / BOARD_WIDTH;
    }
    
    /**
     * Returns the bank number of a given drive line bit
     * 
     * @param bit
     * @return
     */
    static public int bank(int bit)
    {
        // Banks are 32-bit thirds of a board's used range. Relative bits 64 and up, including the
        // extra bits 96 to 127, all return 2.
        int bitRelative = bit % BOARD_WIDTH;
        if (bitRelative < 32) return 0;
        else if (bitRelative < 64) return 1;
        return 2;
    }
    
    /**
     * Lists every bit of the given number of boards, including extra, don't-care and reset lines:
     * 2 boards give 0 to 255.
     */
    static public Collection<Integer> toBits(int boards)
    {
        Collection<Integer> collection = new ArrayList<Integer>();
        int bitNumber = 0;
        for (int board = 0; board < boards; ++board)
        {
            for (int bit = 0; bit < BOARD_WIDTH; ++bit)
            {
                collection.add(bitNumber++);
            }
        }
        return collection;
    }

    /**
     * Drops don't-care and extra bits but keeps reset lines. Each board yields 96 - 12 = 84 bits:
     * 72 relay lines and 12 resets.
     */
    static public Collection<Integer> toTrimmedBits(int boards)
    {
        Collection<Integer> collection = new ArrayList<Integer>();
        int bitNumber = 0;
        for (int board = 0; board < boards; ++board)
        {
            for (int bit = 0; bit < BOARD_WIDTH; ++bit)
            {
                if (!isDontCare(bitNumber) && !isExtra(bitNumber)) collection.add(bitNumber);
                ++bitNumber;
            }
        }
        return collection;
    }

    /**
     * Gives the 8 bits of one port, or an empty list when firstBit rejects the port.
     */
    static public Collection<Integer> toBits(int board, int port)
    {
        ArrayList<Integer> collection = new ArrayList<Integer>();
        int bitNumber = firstBit(board, port);
        if (bitNumber >= 0)
        {
            for (int bit = 0; bit < PORT_WIDTH; ++bit)
            {
                collection.add(bitNumber++);
            }
        }
        return collection;
    }
    
    /**
     * Gives 7 bits for a valid port. With these values every port lies below BOARD_MAX, so only
     * the don't-care bit is dropped: board 0, port 0 gives 0 to 5 and 7.
     */
    static public Collection<Integer> toTrimmedBits(int board, int port)
    {
        ArrayList<Integer> collection = new ArrayList<Integer>();
        int bitNumber = firstBit(board, port);
        if (bitNumber >= 0)
        {
            for (int bit = 0; bit < PORT_WIDTH; ++bit)
            {
                if (!isDontCare(bitNumber) && !isExtra(bitNumber)) collection.add(bitNumber);
                ++bitNumber;
            }
        }
        return collection;
    }
    
    /**
     * Removes don't-care and extra lines from a collection of bit numbers.
     * 
     * @param bits
     */
    static public void trim(Collection<Integer> bits)
    {
        // Edits bits in place through its iterator, so the collection must support
        // Iterator.remove; a null element fails on unboxing.
        for (Iterator<Integer> iterator = bits.iterator(); iterator.hasNext();)
        {
            int bit = iterator.next();
            if (isDontCare(bit) || isExtra(bit)) iterator.remove();
        }
    }
    
    public boolean isRelay()
    {
        return isRelay(index); 
    }
    
    static public boolean isRelay(int index)
    {
        // Looks only at the offset within a port and ignores the extra range, so bit 96 counts as
        // a relay line.
        int port = index % PORT_WIDTH;
        return port != PORT_WIDTH - 1 && port != PORT_WIDTH - 2;
    }
    
    public boolean isReset()
    {
        return isReset(index);
    }
    
    static public boolean isReset(int index)
    {
        // Matches offset 7 of each port: 7, 15 and so on. The pattern restarts cleanly on each
        // board because 128 is a multiple of 8.
        return index % PORT_WIDTH == PORT_WIDTH - 1;
    }
    
    public boolean isDontCare()
    {
        return isDontCare(index);
    }
    
    static public boolean isDontCare(int index)
    {
        // Matches offset 6 of each port: 6, 14, 22 and so on.
        return index % PORT_WIDTH == PORT_WIDTH - 2;
    }
    
    public boolean isExtra()
    {
        return isExtra(index);
    }
    
    static public boolean isExtra(int index)
    {
        // Matches bits 96 to 127 of each board, such as 100 and 228.
        return index % BOARD_WIDTH >= BOARD_MAX;
    }
    
    /**
     * Trims all lines not marked as relay lines from a collection of bit numbers.
     * Retains only relay lines.
     * 
     * @param bits
     */
    static public void retainRelays(Collection<Integer> bits)
    {
        // Extra-range bits that sit on relay offsets are kept, since isRelay ignores BOARD_MAX.
        for (Iterator<Integer> iterator = bits.iterator(); iterator.hasNext();)
        {
            int bit = iterator.next();
            if (!isRelay(bit)) iterator.remove();
        }
    }
    
    /**
     * Converts the absolute bit number to one designed for using
     * with relays only, ie., for ignoring dont care and reset lines
     * 
     * @param index
     * @return
     */
    static public int getDriveLineIndex(int index)
    {
        // Subtracts 2 for every full port below the bit, counting across boards with no allowance
        // for the extra range: 8 gives 6, 13 gives 11, and 128 gives 96.
        return index - (index / PORT_WIDTH) * 2;
    }

    /**
     * byteValue and shortValue truncate larger bit numbers the way plain casts do; 300 becomes 44
     * as a byte.
     */
    @Override public byte byteValue()   { return (byte) index; }
    @Override public short shortValue() { return (short) index; }
    @Override public int intValue()     { return index; }
    @Override public long longValue()   { return index; }
    @Override public float floatValue() { return index; }
    @Override public double doubleValue() { return index; }
}

// EOF
