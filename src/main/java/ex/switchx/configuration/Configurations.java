/*
 * Reads, searches and edits an XML configuration held as a DOM Document, together with library
 * documents that supply definitions. Most find* methods locate a section element among the root's
 * direct children (channels, relays, passiveDevices, attenuators, parallelios and others) and
 * return its matching descendants. The compile* methods turn those nodes into model objects,
 * lists, or maps keyed by id or name, while addTo*, remove and replaceNode edit the tree and keep
 * newline text around each child. The create* methods compile library definitions, take drive-line
 * bits that usedBits reports as free and add hidden channels to the document; the updateInternal*
 * methods add and remove internal relay and PIO nodes to match a bit or board count. Whole-tree
 * walks use the private TraversalState enum to know whether a text node sits in a channel, a relay
 * throw or common, a PIO bit or an attenuator, and every member is static.
 */
package ex.switchx.configuration;

import ex.switchx.DriveLine;
import ex.switchx.configure.Pin;
import ex.util.Arrays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class Configurations {

    /**
     * Public, static and non-final: these defaults are shared by every user of the class and can
     * be reassigned at run time by any caller.
     */
    public static String defaultSchemaVersion = "0.0.0";
    public static String defaultDocumentVersion = "0.0.0";

    public static String defaultManufacturer = "";
    public static String defaultModel = "";
    public static int defaultNumColumns = 0;
    public static int defaultNumRows = 0;
    public static String defaultDescription = "";

    public static String defaultLibraryName = "EX7000_library.dcf";
    public static String libVtexEnvironmentVariable = "VTEXLibs";

    /**
     * Reads documentVersion only when the root element's tag equals Root.getTagName(). DOM
     * getAttribute returns an empty string for a missing attribute, so a missing or empty value
     * and a foreign root all yield "" rather than null.
     */
    static public String getVersion(Document doc) {
        String version = "";
        Element root = doc.getDocumentElement();
        if (root != null && root.getNodeName().equals(Root.getTagName())) {
            String attr = root.getAttribute("documentVersion");
            if (!attr.isEmpty()) {
                version = attr;
            }
        }
        return version;
    }

    /**
     * Falls back to Root.Type.standard for a foreign root or an empty type attribute. Otherwise
     * the text must spell a constant exactly, because Enum.valueOf is case-sensitive and throws
     * IllegalArgumentException for any other name.
     */
    static public Root.Type getType(Document doc) {
        Root.Type type = Root.Type.standard;
        Element root = doc.getDocumentElement();
        if (root != null && root.getNodeName().equals(Root.getTagName())) {
            String attr = root.getAttribute("type");
            if (!attr.isEmpty()) {
                type = Root.Type.valueOf(attr);
            }
        }
        return type;
    }

    static public SystemInfo compileSystemInfo(Node sysInfoNode) throws ConfigurationException {
        // Null in, null out, so a document without a system info element compiles to null rather
        // than reaching the SystemInfo constructor.
        return (sysInfoNode != null ? new SystemInfo(sysInfoNode) : null);
    }

    static public SystemInfo compileSystemInfo(Document doc) throws ConfigurationException {
        Node sysinfo = findSystemInfo(doc);
        return compileSystemInfo(sysinfo);
    }

    /**
     * Searches the whole document at any depth and returns the first matching element in document
     * order; later ones are ignored.
     */
    static public Node findSystemInfo(Document doc) {
        NodeList sysInfoList = doc.getElementsByTagName(SystemInfo.getTagName());
        if (sysInfoList.getLength() > 0) {
            return sysInfoList.item(0);
        }
        return null;
    }

    static public Library compileLibrary(Node libraryNode) throws ConfigurationException {
        return new Library(libraryNode);
    }

    /**
     * Returns library names only; no Library objects are built on this path.
     */
    static public Collection<String> compileAllLibraries(Document doc) throws ConfigurationException {
        NodeList libNodes = findAllLibraries(doc);
        return compileAllLibraries(libNodes);
    }

    /**
     * Collects the non-empty name attributes into a HashSet, so duplicate names collapse and
     * document order is lost. Non-element nodes are skipped, and a null list gives an empty set.
     */
    static public Collection<String> compileAllLibraries(NodeList libNodes) throws ConfigurationException {
        Collection<String> libraryNames = new HashSet<String>();
        if (libNodes != null) {
            for (int i = 0; i < libNodes.getLength(); i++) {
                Node node = libNodes.item(i);
                if (node instanceof Element) {
                    Element element = (Element)node;
                    String name = element.getAttribute("name");
                    if (!name.isEmpty()) {
                        libraryNames.add(name);
                    }
                }
            }
        }
        return libraryNames;
    }

    /**
     * Linear scan in document order that returns the first library whose Library.getName matches.
     * name must not be null, because equals is called on it. Returns null when nothing matches or
     * there is no libraries section.
     */
    static public Node findLibrary(Document doc, String name) {
        NodeList libList = findAllLibraries(doc);
        if (null != libList) {
            int len = libList.getLength();
            for (int i = 0; i < len; i++) {
                Node lib = libList.item(i);
                if (name.equals(Library.getName(lib))) {
                    return lib;
                }
            }
        }
        return null;
    }

    /**
     * Only the first direct child of the root named libraries is searched, and
     * getElementsByTagName then returns every Library-tagged descendant of it at any depth as a
     * live list. A document without that child gives null, which the callers here test for. The
     * other section lookups below follow this pattern with their own section names.
     */
    static public NodeList findAllLibraries(Document doc) {
        Element root =  doc.getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals("libraries")) {
                return ((Element)child).getElementsByTagName(Library.getTagName());
            }
        }
        return null;
    }

    /**
     * Passing null as the section makes addToElement reuse the first libraries element in the
     * document, or create one under the root.
     */
    static public Node addToLibraries(Document doc, Node libraryNode) {
        return addToLibraries(doc, null, libraryNode);
    }

    static public Node addToLibraries(Document doc, Node librariesNode, Node libraryNode) {
        return addToElement(doc, "libraries", librariesNode, libraryNode);
    }

    /**
     * Merges every relayDefinitionRemap element of each library, found at any depth, into one map
     * from the decoded key to the relayDefinitionID text.
     */
    static public Map<Integer, String> compileRelayDefinitionRemap(Collection<Document> libraryDocs) throws ConfigurationException {
        Map<Integer, String> relayDefRemap = new HashMap<Integer, String>();
        for (Document libraryDoc : libraryDocs) {
            NodeList relayDefRemapNodes = libraryDoc.getElementsByTagName(RelayDefinitionRemap.getTagName());
            if (relayDefRemapNodes != null) {
                for (int i = 0; i < relayDefRemapNodes.getLength(); i++) {
                    Node node = relayDefRemapNodes.item(i);
                    if (node instanceof Element) {
                        Element element = (Element)node;
                        // Integer.decode accepts decimal, 0x or # hexadecimal and leading-zero
                        // octal, so "0x10", "#10" and "020" all give key 16. An empty or malformed
                        // key throws NumberFormatException.
                        int key = Integer.decode(element.getAttribute("key"));
                        String relDefId = element.getAttribute("relayDefinitionID");
                        // A key seen again, in the same library or a later one, replaces the
                        // earlier id, so the last document in iteration order wins.
                        relayDefRemap.put(key, relDefId);
                    }
                }
            }
        }
        return relayDefRemap;
    }

    static public Node addToRelayDefinitionRemap(Document doc, Node relayDefinitionRemapNode) {
        return addToRelayDefinitionRemap(doc, null, relayDefinitionRemapNode);
    }

    static public Node addToRelayDefinitionRemap(Document doc, Node relayDefinitionRemapsNode, Node relayDefinitionRemapNode) {
        return addToElement(doc, "relayDefinitionRemaps", relayDefinitionRemapsNode, relayDefinitionRemapNode);
    }

    /**
     * Builds a from-to port map from every portRemap element found anywhere in each library
     * document, decoding both attributes like the relay definition remap does. A repeated from
     * value keeps the last to value seen.
     */
    static public Map<Integer, Integer> compilePortRemaps(Collection<Document> libraryDocs) throws ConfigurationException {
        Map<Integer, Integer> portRemaps = new HashMap<Integer, Integer>();
        for (Document libraryDoc : libraryDocs) {
            NodeList portRemapNodes = libraryDoc.getElementsByTagName("portRemap");
            if (portRemapNodes != null) {
                for (int i = 0; i < portRemapNodes.getLength(); i++) {
                    Node node = portRemapNodes.item(i);
                    if (node instanceof Element) {
                        Element element = (Element)node;
                        int from = Integer.decode(element.getAttribute("from"));
                        int to = Integer.decode(element.getAttribute("to"));
                        portRemaps.put(from, to);
                    }
                }
            }
        }
        return portRemaps;
    }

    static public Node addToChannelDefinitions(Document doc, Node cdNode) {
        return addToChannelDefinitions(doc, null, cdNode);
    }

    static public Node addToChannelDefinitions(Document doc, Node cdsNode, Node cdNode) {
        return addToElement(doc, "channelDefinitions", cdsNode, cdNode);
    }

    static public Map<String, ChannelDefinition> compileAllChannelDefinitions(Document doc) throws ConfigurationException {
        NodeList channelDefinitionNodes = findAllChannelDefinitions(doc);
        return compileAllChannelDefinitions(channelDefinitionNodes);
    }

    /**
     * Tries "0", "1", "2" and so on, and returns the first candidate not used as a compiled
     * channel definition key: with ids "0" and "1" taken, the result is "2". Ids that are not
     * plain decimal strings never collide, and each candidate rescans all keys.
     */
    static public String uniqueChannelDefinitionID(Document doc) throws ConfigurationException {

        /* Generate a unique ID */

        String id = null;

        Map<String, ChannelDefinition> channelDefinitions = compileAllChannelDefinitions(doc);

        boolean unique = false;
        int counter = 0;
        while (false == unique) {
            // The candidate is assumed free until a matching key is found in this round.
            unique = true;
            id = Integer.toString(counter);
            for (String name : channelDefinitions.keySet()) {
                if (name.equals(id)) {
                    unique = false;
                }
            }
            // Incremented after the check, so id still holds the candidate that just passed when
            // the loop ends.
            counter++;
        }

        return id;

    }

    /**
     * Definitions are keyed by their parsed id, so of two definitions with the same id only the
     * later one stays in the map. A null list gives an empty map.
     */
    static public Map<String, ChannelDefinition> compileAllChannelDefinitions(NodeList channelDefinitionNodes) throws ConfigurationException {
        Map<String, ChannelDefinition> channelDefinitions = new HashMap<String, ChannelDefinition>();
        if (channelDefinitionNodes != null) {
            for (int i = 0; i < channelDefinitionNodes.getLength(); i++) {
                Node cdNode = channelDefinitionNodes.item(i);
                ChannelDefinition cd = new ChannelDefinition(cdNode);
                channelDefinitions.put(cd.id, cd);
            }
        }
        return channelDefinitions;
    }

    static public NodeList findAllChannelDefinitions(Document doc) {
        Element root =  doc.getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals("channelDefinitions")) {
                return ((Element)child).getElementsByTagName(ChannelDefinition.getTagName());
            }
        }
        return null;
    }

    /**
     * Searches the documents in iteration order and returns the first definition whose id
     * attribute equals id, so an earlier library shadows a later one with the same id.
     */
    static public Node findChannelDefinition(Collection<Document> docs, String id) {
        for (Document doc : docs) {
            NodeList cdList = findAllChannelDefinitions(doc);
            if (null != cdList) {
                for (int i = 0; i < cdList.getLength(); i++) {
                    if (id.equals(parseChannelDefinitionID(cdList.item(i)))) {
                        return cdList.item(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Casts straight to Element, so the node must be an element; an absent id attribute reads as
     * the empty string.
     */
    static public String parseChannelDefinitionID(Node cdNode) {
        Element cdElement = (Element)cdNode;
        return cdElement.getAttribute("id");
    }

    /**
     * Throws on the first existing definition with this id and returns normally otherwise,
     * including when the document has no channelDefinitions section. The document is never
     * changed.
     */
    static public void duplicateChannelDefinition(Document doc, String id) throws ConfigurationException {
        NodeList cdList = findAllChannelDefinitions(doc);
        if (null != cdList) {
            for (int i = 0; i < cdList.getLength(); i++) {
                if (id.equals(parseChannelDefinitionID(cdList.item(i)))) {
                    throw new ConfigurationException("Duplicate channel type name");
                }
            }
        }
    }

    static public Channel compileChannel(Node channelNode) throws ConfigurationException {
        return new Channel(channelNode);
    }

    /**
     * Keys channels by name across all documents; a name repeated later in the collection replaces
     * the earlier channel.
     */
    static public Map<String, Channel> compileChannelMap(Collection<Document> docs) throws ConfigurationException {
        Map<String, Channel> chanMap = new HashMap<String, Channel> ();
        Collection<Channel> channels = compileAllChannels(docs);
        for (Channel chan : channels) {
            chanMap.put(chan.name, chan);
        }
        return chanMap;
    }

    static public Map<String, Channel> compileChannelMap(Document doc) throws ConfigurationException {
        Map<String, Channel> chanMap = new HashMap<String, Channel> ();
        Collection<Channel> channels = compileAllChannels(doc);
        for (Channel chan : channels) {
            chanMap.put(chan.name, chan);
        }
        return chanMap;
    }

    /**
     * The first document's list becomes the accumulator, and each later document's channels are
     * appended to it, preserving document order. With an empty collection the loop never runs and
     * null is returned.
     */
    static public Collection<Channel> compileAllChannels(Collection<Document> docs) throws ConfigurationException {
        Collection<Channel> channels = null;
        for (Document doc : docs) {
            if (channels == null) {
                channels = compileAllChannels(findAllChannels(doc));
            }
            else {
                channels.addAll(compileAllChannels(findAllChannels(doc)));
            }
        }
        return channels;
    }

    static public Collection<Channel> compileAllChannels(Document doc) throws ConfigurationException {
        NodeList channelNodes = findAllChannels(doc);
        return compileAllChannels(channelNodes);
    }

    static public Collection<Channel> compileAllChannels(NodeList channelNodes) throws ConfigurationException {
        // Channels keep the NodeList order; a null list, meaning there is no channels section,
        // gives an empty list.
        Collection<Channel> channels = new ArrayList<Channel>();
        if (channelNodes != null) {
            for (int i = 0; i < channelNodes.getLength(); i++) {
                channels.add(new Channel(channelNodes.item(i)));
            }
        }
        return channels;
    }

    static public NodeList findAllChannels(Document doc) {
        Element root =  doc.getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals("channels")) {
                return ((Element)child).getElementsByTagName(Channel.getTagName());
            }
        }
        return null;
    }

    /**
     * Returns the channels section element itself, not its children, or null when the root has no
     * such direct child.
     */
    static public Node findChannels(Document doc) {
        Element root =  doc.getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals("channels")) {
                return child;
            }
        }
        return null;
    }

    static public Node addToChannels(Document doc, Node channelNode) {
        return addToChannels(doc, null, channelNode);
    }

    static public Node addToChannels(Document doc, Node channelsNode, Node channelNode) {
        return addToElement(doc, "channels", channelsNode, channelNode);
    }

    /**
     * A channel's name is its own text content, not an attribute: processText joins the direct
     * text children and trims them, so "\n  CH1\n" gives "CH1".
     */
    static public String parseChannelName(Node channelNode) {
        return processText(channelNode.getChildNodes());
    }

    /**
     * Compares name with each channel's trimmed text and throws on the first equal one; name must
     * not be null.
     */
    static public void duplicateChannel(Document doc, String name) throws ConfigurationException {
        NodeList channelList = findAllChannels(doc);
        if (null != channelList) {
            for (int i = 0; i < channelList.getLength(); i++) {
                if (name.equals(parseChannelName(channelList.item(i)))) {
                    throw new ConfigurationException("Duplicate channel name");
                }
            }
        }
    }

    /**
     * Returns the first channel in document order whose trimmed text equals name, or null when
     * none matches or there is no channels section.
     */
    static public Node findChannel(Document doc, String name) {
        NodeList channelList = findAllChannels(doc);
        if (null != channelList) {
            for (int i = 0; i < channelList.getLength(); i++) {
                if (name.equals(parseChannelName(channelList.item(i)))) {
                    return channelList.item(i);
                }
            }
        }
        return null;
    }

    /**
     * Locates the channel by name and compiles the whole Channel only to read its
     * channelDefinitionID.
     */
    static public String parseChannelDefinition(Document doc, String name) throws ConfigurationException {
        Node channelNode = Configurations.findChannel(doc, name);
        Channel channel = new Channel(channelNode);
        return channel.channelDefinitionID;
    }

    /**
     * Copies into a TreeSet, so repeated strings collapse and the result iterates in natural
     * string order: ["b", "a", "b"] gives [a, b]. A TreeSet rejects null elements with
     * NullPointerException.
     */
    static public Set<String> removeMultipleReferences(Collection<String> collection) {
    	Set<String> uniqueSet = new TreeSet<String>();
    	for (String s : collection)
    		uniqueSet.add(s);
    	return uniqueSet;
    }

    static public Multiwire compileMultiwires(Node multiwireNode) throws ConfigurationException {
        return new Multiwire(multiwireNode);
    }

    /**
     * Uses the same accumulation as compileAllChannels over documents: the first document's list
     * is extended in order, and an empty collection returns null.
     */
    static public Collection<Multiwire> compileAllMultiwires(Collection<Document> docs) throws ConfigurationException {
        Collection<Multiwire> multiwires = null;
        for (Document doc : docs) {
            if (multiwires == null) {
                multiwires = compileAllMultiwires(findAllMultiwires(doc));
            }
            else {
                multiwires.addAll(compileAllMultiwires(findAllMultiwires(doc)));
            }
        }
        return multiwires;
    }

    static public Collection<Multiwire> compileAllMultiwires(Document doc) throws ConfigurationException {
        NodeList multiwireNodes = findAllMultiwires(doc);
        return compileAllMultiwires(multiwireNodes);
    }

    static public Collection<Multiwire> compileAllMultiwires(NodeList multiwireNodes) throws ConfigurationException {
        Collection<Multiwire> multiwires = new ArrayList<Multiwire>();
        if (multiwireNodes != null) {
            for (int i = 0; i < multiwireNodes.getLength(); i++) {
                multiwires.add(new Multiwire(multiwireNodes.item(i)));
            }
        }
        return multiwires;
    }

    /**
     * Multiwires live under a root child named multiWireChannels, and only the first such child is
     * searched.
     */
    static public NodeList findAllMultiwires(Document doc) {
        Element root =  doc.getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals("multiWireChannels")) {
                return ((Element)child).getElementsByTagName(Multiwire.getTagName());
            }
        }
        return null;
    }

    static public Node addToMultiwires(Document doc, Node multiwireNode) {
        return addToMultiwires(doc, null, multiwireNode);
    }

    static public Node addToMultiwires(Document doc, Node multiwiresNode, Node multiwireNode) {
        return addToElement(doc, "multiWireChannels", multiwiresNode, multiwireNode);
    }

    /**
     * Emits emuChannelPrefix plus the multiwire name for each multiwire whose functions, as
     * checked by Arrays.contains, include externalFunction. With prefix "EMU_", a matching
     * multiwire "MW1" yields "EMU_MW1". The order follows the multiwires collection, and names are
     * not de-duplicated.
     */
    static public Collection<String> getMeasurementChannelNames(String externalFunction, Collection<Channel> externalChannels,
            Collection<Multiwire> multiwires, String emuChannelPrefix) {
        Collection<String> channelNames = new ArrayList<String>();
        for (Multiwire multiwire : multiwires) {
            if (Arrays.contains(multiwire.functions, externalFunction)) {
                channelNames.add(emuChannelPrefix + multiwire.name);
            }
        }
        return channelNames;
    }

    static public Relay compileRelay(Node relayNode) throws ConfigurationException {
        return new Relay(relayNode);
    }

    /**
     * Returns one flat list in a fixed order: relays from the relays section, then passive
     * devices, then the relay embedded in each attenuator. Passive devices go in as Relay
     * subtypes, and an attenuator whose relay field is null contributes nothing.
     */
    static public Collection<Relay> compileAllRelays(Document doc) throws ConfigurationException {
        Collection<Relay> relays = new ArrayList<Relay>();
        NodeList relayNodes = findAllRelays(doc);
        if (relayNodes != null) {
            for (int i = 0; i < relayNodes.getLength(); i++) {
                relays.add(new Relay(relayNodes.item(i)));
            }
        }
        NodeList pdNodes = findAllPassiveDevices(doc);
        if (pdNodes != null) {
            for (int i = 0; i < pdNodes.getLength(); i++) {
                relays.add(new PassiveDevice(pdNodes.item(i)));
            }
        }
        NodeList attenuatorNodes = findAllAttenuators(doc);
        if (attenuatorNodes != null) {
            for (int i = 0; i < attenuatorNodes.getLength(); i++) {
                Attenuator attenuator = new Attenuator(attenuatorNodes.item(i));
                if (attenuator.relay != null)
                    relays.add(attenuator.relay);
            }
        }
        return relays;
    }

    /**
     * Matches the name attribute of each relay element in document order, casting each item to
     * Element. Returns null when nothing matches or there is no relays section.
     */
    static public Node findRelay(Document doc, String name) {
        NodeList relayList = findAllRelays(doc);
        if (null != relayList) {
            int len = relayList.getLength();
            for (int i = 0; i < len; i++) {
                Node relay = relayList.item(i);
                if (name.equals(getName((Element)relay))) {
                    return relay;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first match from the first document that has one, so earlier documents shadow
     * later ones.
     */
    static public Node findRelay(Collection<Document> docs, String name) {
        Node relay = null;
        for (Document doc : docs) {
            relay = findRelay(doc, name);
            if (null != relay) {
                return relay;
            }
        }
        return null;
    }

    static public NodeList findAllRelays(Document doc) {
        Element root =  doc.getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals("relays")) {
                return ((Element)child).getElementsByTagName(Relay.getTagName());
            }
        }
        return null;
    }

    static public Node addToRelays(Document doc, Node relayNode) {
        return addToRelays(doc, null, relayNode);
    }

    static public Node addToRelays(Document doc, Node systemRelaysNode, Node relayNode) {
        return addToElement(doc, "relays", systemRelaysNode, relayNode);
    }

    /**
     * Reads the name attribute. It is also used for passive devices, whose elements carry their
     * name the same way.
     */
    static public String parseRelayName(Node relayNode) {
        Element relayElement = (Element)relayNode;
        return relayElement.getAttribute("name");
    }

    /**
     * Checks only the relays section; names used by passive devices or attenuators are checked by
     * their own duplicate methods.
     */
    static public void duplicateRelay(Document doc, String name) throws ConfigurationException {
        NodeList relayList = findAllRelays(doc);
        if (null != relayList) {
            for (int i = 0; i < relayList.getLength(); i++) {
                if (name.equals(parseRelayName(relayList.item(i)))) {
                    throw new ConfigurationException("Duplicate relay name");
                }
            }
        }
    }

    static public void duplicateComponent(Document doc, String name) throws ConfigurationException {
    }

    /**
     * Throws on the first passive device whose name attribute equals name; the document is not
     * changed.
     */
    static public void duplicatePassiveDevice(Document doc, String name) throws ConfigurationException {
        NodeList pdList = findAllPassiveDevices(doc);
        if (null != pdList) {
            for (int i = 0; i < pdList.getLength(); i++) {
                if (name.equals(parseRelayName(pdList.item(i)))) {
                    throw new ConfigurationException("Duplicate passive device name");
                }
            }
        }
    }

    /**
     * Reconciles the internal relays in the relays section with two targets: one internal relay
     * per bit in usedBits, and one dummy RDB per physical relay number from 0 to numUsedBits - 1.
     * Existing internal relays that satisfy a target are kept and that target is crossed off; the
     * rest are removed. Targets still open after the scan get new internal relay nodes appended.
     * Non-internal relays are never touched.
     */
    static public void updateInternalRelays(Document doc, int numUsedBits, Collection<Integer> usedBits) throws ConfigurationException {
        // Bits that still lack an internal relay. Bits that are found are removed during the scan,
        // and whatever remains gets a new relay afterwards.
        Collection<Integer> bitsToRemove = new TreeSet<Integer>(usedBits);
        // Dummy RDB numbers that still lack a relay; numUsedBits 3 gives {0, 1, 2}.
        Collection<Integer> internalRelaysToRemove = new TreeSet<Integer>();
        for (int i = 0; i < numUsedBits; i++) {
            internalRelaysToRemove.add(i);
        }
        NodeList relayNodes = findAllRelays(doc);
        if (relayNodes != null) {
            for (int i = 0; i < relayNodes.getLength(); i++) {
                Node relayNode = relayNodes.item(i);
                if (relayNode instanceof Element) {
                    Element relayElement = (Element)relayNode;
                    if (isInternal(relayElement)) {
                        // For a relay, firstBit reads the bitOffset of its first throw; an empty
                        // or non-numeric attribute makes Integer.parseInt throw
                        // NumberFormatException here.
                        Integer bit = firstBit(relayElement);
                        if (bit != null && bitsToRemove.contains(bit)) {
                            bitsToRemove.remove(bit);
                            // The existing node is kept for this bit, forced hidden and stripped
                            // of its mapID attribute.
                            if (!isHidden(relayElement)) {
                                setHidden(relayElement, true);
                            }
                            relayElement.removeAttribute("mapID");
                        }
                        else {
                            // This relay is not a bit relay that is still wanted, so it survives
                            // only as a dummy RDB whose number is still open. A second dummy with
                            // the same number, or an internal relay for a bit no longer used,
                            // falls through to removal.
                            Integer physicalRelayNumber = getDummyRdb(relayElement);
                            if (physicalRelayNumber != null && internalRelaysToRemove.contains(physicalRelayNumber)) {
                                internalRelaysToRemove.remove(physicalRelayNumber);
                            }
                            else {
                                remove(relayNode);
                                // getElementsByTagName returns a live list, so removing this node
                                // shifts the next relay down to index i; stepping back keeps that
                                // relay from being skipped.
                                --i;
                            }
                        }
                    }
                }
            }
        }

        // addToRelays returns the relays section it appended to. Passing it back on the next call
        // skips the lookup, and on the first call the section is created if the document has none.
        Node lastNode = null;
        Relay.Throw.Type t = Relay.Throw.Type.NO;
        // One template relay, of class internal with a single connection holding a single throw,
        // is reused: each round below overwrites its fields before toNode builds that round's
        // node.
        Relay internalRelay = new Relay(null, null, null, "rdb", "internal", true, null,
                true, false, Collections.singleton(new Relay.Connection(Relay.NO_CHANNEL, null, Collections.singleton(new Relay.Throw(-1, -1, true,
                        null, Relay.NO_CHANNEL, null, t, false, false, false)))), null);

        for (int physicalRelayNumber : internalRelaysToRemove) {
            // Names are one-based: physical relay 0 becomes Relay.DUMMY_RDB followed by "1", and
            // getDummyRdb(String) subtracts 1 when reading it back. The group is the zero-based
            // number.
            internalRelay.name = Relay.DUMMY_RDB + (physicalRelayNumber + 1);
            internalRelay.group = Integer.toString(physicalRelayNumber);
            internalRelay.definition = null;
            internalRelay.map = "name";
            lastNode = addToRelays(doc, lastNode, internalRelay.toNode(doc));
        }

        for (int bit : bitsToRemove) {
            // Bits that DriveLine reports as don't-care or extra get no internal relay.
            if (!(DriveLine.isDontCare(bit)) && !(DriveLine.isExtra(bit))) {
                internalRelay.name = DriveLine.toString(bit);
                // Integer division puts each run of DriveLine.BOARD_WIDTH consecutive bits in one
                // group, so bit 0 is in group "0" and bit BOARD_WIDTH starts group "1".
                internalRelay.group = Integer.toString(bit / DriveLine.BOARD_WIDTH);
                internalRelay.definition = "SPST";
                internalRelay.map = null;
                // Points the template's throw at this bit, with the mapped name
                // DriveLine.toString(bit, true), before the node is serialised.
                for (Relay.Connection c : internalRelay.connections) {
                    for (Relay.Throw th : c.thros) {
                        th.index = bit;
                        th.map = DriveLine.toString(bit, true);
                    }
                }
                lastNode = addToRelays(doc, lastNode, internalRelay.toNode(doc));
            }
        }
    }

    // return null if the XML element is not a dummy RDB
    static public Integer getDummyRdb(Element relayElement) {
        // Requires class internal as well as a dummy-style name, so a user relay with such a name
        // still yields null.
        Integer physicalRelayNumber = null;
        if (isInternal(relayElement)) {
            String relayName = getName(relayElement);
            physicalRelayNumber = getDummyRdb(relayName);
        }
        return physicalRelayNumber;
    }

    // return null if the Relay is not a dummy RDB
    static public Integer getDummyRdb(Relay relay) {
        // Applies the same rule as the element form, reading the class and name fields of the
        // compiled relay.
        Integer physicalRelayNumber = null;
        if (isInternal(relay)) {
            physicalRelayNumber = getDummyRdb(relay.name);
        }
        return physicalRelayNumber;
    }

    // return null if the relay name is not a dummy RDB
    static public Integer getDummyRdb(String relayName) {
        Integer physicalRelayNumber = null;
        // After the prefix test, the text after the first three characters is trimmed and parsed
        // as a one-based number, then made zero-based: a tail of " 12" gives 11. An empty or
        // non-numeric tail gives null, and a null name throws NullPointerException.
        if (relayName.startsWith(Relay.DUMMY_RDB)) {
            try {
                physicalRelayNumber = Integer.valueOf(relayName.substring(3).trim()) - 1;
            } catch (NumberFormatException e) {
                physicalRelayNumber = null;
            }
        }
        return physicalRelayNumber;
    }

    /**
     * Returns the smallest throw index over all connections, negative indexes included. With no
     * throws at all, the starting value 999999 is returned unchanged.
     */
    static public int calculateLowDriveLine(Collection<Relay.Connection> connections) {
        int lowest = 999999;
        for (Relay.Connection c : connections) {
            for (Relay.Throw th : c.thros) {
                if (th.index < lowest) {
                    lowest = th.index;
                }
            }
        }
        return lowest;
    }

    /**
     * Builds, but does not insert, the relay or relays of one library relay definition for a new
     * device named relayName. Drive lines are taken from the given lines minus those the document
     * already uses, each throw index in the definition is moved onto an allocated block, and pin
     * channels are renamed to member_pin. The hidden default channels of each member are added to
     * doc immediately, while the returned relays are left for the caller to add. Throws
     * ConfigurationException for an unknown definition id or a relay name already in use.
     */
    static public Collection<Relay> createRelays(Document doc, Map<String, Document> libraryDocs,
            Collection<Integer> usedDriveLines, String relayName, String relayDefinitionID, boolean autoCutoff)
                    throws ConfigurationException {
        Node relayDefinitionNode = findRelayDefinition(libraryDocs.values(), relayDefinitionID);
        if (null == relayDefinitionNode) {
            throw new ConfigurationException("Unknown relayDefinition ID '" + relayDefinitionID + "'");
        }

        RelayDefinition rd = Configurations.compileRelayDefinition(relayDefinitionNode);
        // Holds the caller's lines minus every bit usedBits(doc) finds in the document. A TreeSet
        // copy is taken first, so the parameter itself is not modified.
        Collection<Integer> unusedDriveLines = new TreeSet<Integer>(usedDriveLines);
        unusedDriveLines.removeAll(usedBits(doc));
        // The span of drive lines the whole definition needs, always counted from index 0; see
        // numBitsNecessary(RelayDefinition).
        int requestedNumDriveLines = Configurations.numBitsNecessary(rd);
        // Candidate lines for a latching reset, as DriveLine.resetLines picks them from the free
        // lines. They are sorted ascending so the search below finds the lowest match first.
        ArrayList<Integer> freeBits = new ArrayList<Integer>(DriveLine.resetLines(unusedDriveLines));
        Collections.sort(freeBits);

        // Make sure that the name is not a duplicate before adding it.
        Configurations.duplicateRelay(doc, relayName);

        int groupCounter;
        Collection<Relay> relays = new ArrayList<Relay>();

        // There are one or more relays here. If there are multiple relays then give them all the same group options.
        // If there is more than one member of the group then rename them <name>_<membernumber>.
        groupCounter = (rd.relays.size() > 1) ? 0 : -1;

        // Members are numbered from 1 only in a multi-member group: relayName "K1" with two
        // members gives "K1_1" and "K1_2", both in group "K1". A single member keeps the name "K1"
        // and its group unchanged.
        for (Relay r : rd.relays) {
            r = new Relay(r);
            // definition records the library id, which is the key compileRelayDefinitions later
            // uses to find this definition again.
            r.definition = rd.id;
            r.name = relayName;
            r.amplifier = rd.amplifier;

            if (groupCounter >= 0) {
                //  multi-member group
                r.group = relayName;
                groupCounter += 1;
                r.name += "_" + groupCounter;
            }

            // A reset line with a non-negative index is reassigned to the first candidate above
            // maxDriveLine(r), the highest throw index in the definition's own numbering, or else
            // to the lowest candidate. With throws up to 2 and candidates [1, 5, 9], the reset
            // gets 5; with candidates [0, 1], it falls back to 0. Collections.min throws
            // NoSuchElementException when there are no candidates.
            if (null != r.reset && r.reset.index >= 0) {
                int lowestResetIndex = maxDriveLine(r);

                Integer driveLine = Collections.min(freeBits);
                boolean lowestCandidateFound = false;
                for (Integer i : freeBits) {
                    // The flag keeps the first, and therefore lowest, qualifying candidate, so
                    // later larger candidates do not overwrite it.
                    if ((i > lowestResetIndex) && (lowestCandidateFound == false)) {
                        driveLine = i;
                        lowestCandidateFound = true;
                    }
                }
                r.reset.index = driveLine;
            }

            // Only resets marked automaticCutoff take the caller's autoCutoff choice as their
            // nonlatching flag.
            if (null != r.reset && true == r.reset.automaticCutoff) {
                r.reset.nonlatching = autoCutoff;
            }

            // The block of drive lines for this member, sorted ascending so that position k in the
            // list is the k-th allocated line.
            ArrayList<Integer> newFreeBits = new ArrayList<Integer>(DriveLine.getBlock(doc, r, unusedDriveLines, requestedNumDriveLines));
            Collections.sort(newFreeBits);

            // relabel all of the relay pin channels
            for (Relay.Connection c : r.connections) {
                // store original name in pinName field
                c.pinName = new String(c.channel);
                // The channel becomes member_pin: member "K1_1" with pin "COM" gives "K1_1_COM",
                // while a pin named "OC" stays "OC".
                c.channel = defaultChannelName(r.name, c.channel);
                for (Relay.Throw th : c.thros) {
                    // store original channel name in pinName field
                    th.pinName = new String(th.channel);
                    th.channel = defaultChannelName(r.name, th.channel);

                    // remap the relay thrown to point to the block of driving
                    // lines allocated for this relay instance
                    th.index = newFreeBits.get(DriveLine.getDriveLineIndex(th.index));

                    // remap complement (if applicable)
                    if (th.complementIndex >= 0) {
                        // The complement index goes through the same mapping as the throw index:
                        // DriveLine.getDriveLineIndex of the definition's index picks a position
                        // in the sorted block, and a position past the block's end throws
                        // IndexOutOfBoundsException.
                        th.complementIndex = newFreeBits.get(DriveLine.getDriveLineIndex(th.complementIndex));
                    }
                }
            }

            // The relay is added to the result here but is never placed in doc by this method.
            relays.add(r);

            // add default internal hidden channel(s).
            for (Channel c : rd.channels) {
                // Each default channel of the definition is rebuilt with new Channel(c), renamed
                // after this member, marked hidden and appended to the channels section of doc.
                c = new Channel(c);
                c.name = defaultChannelName(r.name, c.name);
                c.hidden = true;
                addToChannels(doc, c.toNode(doc));
            }
        }
        return relays;
    }

    /**
     * Builds, without inserting, the passive devices of one library definition, named like
     * createRelays members: deviceName alone, or deviceName_1, deviceName_2 and so on in a
     * multi-member group. No drive lines are allocated. The hidden default channels of each member
     * are added to doc at once. Throws ConfigurationException for an unknown definition id.
     */
    static public Collection<PassiveDevice> createPassiveDevices(Document doc, Map<String, Document> libraryDocs,
            String deviceName, String deviceDefinitionID) throws ConfigurationException {
        Node deviceDefinitionNode = findPassiveDeviceDefinition(libraryDocs.values(), deviceDefinitionID);
        if (null == deviceDefinitionNode) {
            throw new ConfigurationException("Unknown passiveDeviceDefinition ID '" + deviceDefinitionID + "'");
        }

        PassiveDeviceDefinition dd = Configurations.compilePassiveDeviceDefinition(deviceDefinitionNode);

        int groupCounter;
        Collection<PassiveDevice> devices = new ArrayList<PassiveDevice>();
        // There are one or more devices here. If there are multiple relays then give them all the same group options.
        // If there is more than one member of the group then rename them <name>_<membernumber>.
        groupCounter = (dd.relays.size() > 1) ? 0 : -1;

        for (Relay r : dd.relays) {
            // getRelayOutDevice renames pin channels with deviceName itself, not the _n member
            // name. In a group, every member's pin channels therefore share the deviceName_
            // prefix, while the hidden channels below use the member name.
            r = new Relay(getRelayOutDevice(r, deviceName));

            PassiveDevice pd = new PassiveDevice();
            pd.definition = dd.id;
            pd.name = deviceName;

            if (groupCounter >= 0) {
                //  multi-member group
                pd.group = deviceName;
                groupCounter += 1;
                pd.name += "_" + groupCounter;
            }

            // Only these three relay fields are carried over to the new PassiveDevice; definition,
            // name and group are set above.
            pd.neverInUse = r.neverInUse;
            pd.connections = r.connections;
            pd.throwsAreMutuallyExclusive = r.throwsAreMutuallyExclusive;

            devices.add(pd);

            // add default internal hidden channel(s).
            for (Channel c : dd.channels) {
                c = new Channel(c);
                c.name = defaultChannelName(pd.name, c.name);
                c.hidden = true;
                addToChannels(doc, c.toNode(doc));
            }
        }
        return devices;
    }

    /**
     * Numbers boards in steps of 12 and counts relays from 1: board 1, relay 2 gives "SW" + (12 +
     * 2 + 1) = "SW15".
     */
    static public String defaultRelayName(int boardNumber, int relayNumber) {
        String defaultName = "SW";
        defaultName = defaultName + Integer.toString (boardNumber * 12 + relayNumber + 1);
        return defaultName;
    }

    /**
     * Joins relay and pin with an underscore, so ("K1", "NO") gives "K1_NO". The pin "OC" keeps
     * its bare name, and a null argument gives null.
     */
    static public String defaultChannelName(String relayName, String pinName) {
        if (null != relayName && null != pinName) {
            if (pinName.equals("OC")) {
                return "OC"; // don't prepend relay name prefix
            }
            return relayName + "_" + pinName;
        }
        return null;
    }

    /**
     * Applies the same scan as calculateLowDriveLine to one relay's connections.
     */
    static public int lowDriveLine (Relay r) {
        int index = 999999;
        for (Relay.Connection c : r.connections) {
            for (Relay.Throw th : c.thros) {
                if (th.index < index) {
                    index = th.index;
                }
            }
        }
        return index;
    }

    /**
     * Returns the smallest bit in the attenuator's bits, or 999999 when it has none.
     */
    static public int lowDriveLine (Attenuator a) {
        int index = 999999;
        for (Integer bit : a.bits) {
            if (bit < index) {
                index = bit;
            }
        }
        return index;
    }

    /**
     * Collects every common and throw channel name of the relay into a set, so a channel wired to
     * several pins appears once.
     */
    static public Collection<String> channelList_(Relay r) {
        Collection<String> channelNames = new HashSet<String>();
        for (Relay.Connection connection : r.connections) {
            channelNames.add(connection.channel);
            for (Relay.Throw th : connection.thros) {
                channelNames.add(th.channel);
            }
        }
        return channelNames;
    }

    /**
     * Looks at every channel not in configuration mode, gathers the distinct channel definition
     * ids they use, finds each definition in the libraries and returns the largest settlingTime
     * parsed as a double. The result starts at 0.0, so no channels, or only non-positive times,
     * give 0.0.
     */
    static public double maxRelaySettlingTime(Document doc, Collection<Document> libraryDocs) throws ConfigurationException {
        double maxSettlingTime = 0.0;
        double settlingTime = 0.0;
        try {

            Collection<String> channelDefinitionIDs = new HashSet<String>();
            NodeList channels = findAllChannels(doc);
            // A NullPointerException anywhere in the scan, such as channels.getLength() on a
            // document without a channels section, is caught below and the maximum found so far is
            // returned. A NumberFormatException from an unparsable settlingTime is not caught.
            for (int i = 0; i < channels.getLength(); i++) {
                Channel c = new Channel(channels.item(i));
                if (false == c.isConfiguration) { // Save off channel definitions that are in use
                    channelDefinitionIDs.add(c.channelDefinitionID);
                }
            }
            for (String id : channelDefinitionIDs) {
                ChannelDefinition cd = new ChannelDefinition(findChannelDefinition(libraryDocs, id));
                settlingTime = Double.parseDouble(cd.characteristics.settlingTime);
                if (settlingTime > maxSettlingTime) {
                    maxSettlingTime = settlingTime;
                }
            }

        } catch (NullPointerException e) {}
        return maxSettlingTime;
    }

    /**
     * Returns the highest throw index, starting from 0, so a relay with no throws or only negative
     * indexes gives 0.
     */
    static public int maxDriveLine(Relay relay) {
        int value = 0;
        for (Relay.Connection c : relay.connections) {
            for (Relay.Throw th : c.thros) {
                if (th.index > value) {
                    value = th.index;
                }
            }
        }
        return value;
    }

    /**
     * Returns the inclusive DriveLine index span from the lowest to the highest bit: indices 2 and
     * 5 give 5 - 2 + 1 = 4. An empty bit set makes TreeSet.last throw NoSuchElementException.
     */
    static public int numBitsNecessary(Relay relay) {
        TreeSet<Integer> bits = new TreeSet<Integer>(relay.bits);
        return DriveLine.getDriveLineIndex(bits.last()) - DriveLine.getDriveLineIndex(bits.first()) + 1;
    }

    /**
     * Applies the same span rule as numBitsNecessary(Relay) to the PIO's bits.
     */
    static public int numBitsNecessaryForPio(Pio pio) {
        TreeSet<Integer> bits = new TreeSet<Integer>(pio.bits);
        return DriveLine.getDriveLineIndex(bits.last()) - DriveLine.getDriveLineIndex(bits.first()) + 1;
    }

    // Removes the default internal channels of the relay's common and throw pins.
    static public void removeDefaultInternalChannels(Document doc, Relay relay) {
        // Each name comes from defaultChannelName of relay.name and the connection's or throw's
        // channel field. remove ignores the null that findChannel returns when no channel has that
        // name.
        for (Relay.Connection c : relay.connections) {
            Node node = findChannel(doc, defaultChannelName(relay.name, c.channel));
            Configurations.remove(node);
            for (Relay.Throw th : c.thros) {
                node = findChannel(doc, defaultChannelName(relay.name, th.channel));
                Configurations.remove(node);
            }
        }
    }

    // Returns the relay, attenuator and passive device node lists, in that order.
    static public List<NodeList> findAllDevicesWithChannels(Document doc) {
        // Each entry may be null when its section is missing, so callers test every entry; the
        // list itself always holds three entries.
        List<NodeList> resultList = new ArrayList<NodeList>();
        NodeList relayList = findAllRelays(doc);
        NodeList attenuatorList = findAllAttenuators(doc);
        NodeList pdList = findAllPassiveDevices(doc);

        resultList.add(relayList);
        resultList.add(attenuatorList);
        resultList.add(pdList);

        return resultList;
    }

    /**
     * Seeds the map with every non-empty relay definition id mapped to null, then fills in those
     * the libraries define. Ids found in no library stay mapped to null.
     */
    static public Map<String, RelayDefinition> compileRelayDefinitions(Collection<Document> libraryDocs,
            Collection<Relay> relays) throws ConfigurationException {
        Map<String, RelayDefinition> relayDefinitions = new HashMap<String, RelayDefinition>();
        for (Relay r : relays) {
            if (!r.definition.isEmpty()) {
                relayDefinitions.put(r.definition, null);
            }
        }
        compileRelayDefinitions(libraryDocs, relayDefinitions);
        return relayDefinitions;
    }

    /**
     * Adds the non-empty ids named by the remap values to the caller's map, then compiles every id
     * now in it, including ones already present, replacing earlier values when a definition is
     * found.
     */
    static public void compileRelayDefinitions(Collection<Document> libraryDocs,
            Map<Integer, String> remaps,
            Map<String, RelayDefinition> relayDefinitions) throws ConfigurationException {
        for (Map.Entry<Integer, String> remapEntry : remaps.entrySet()) {
            String id = remapEntry.getValue();
            if (!id.isEmpty()) {
                relayDefinitions.put(id, null);
            }
        }
        compileRelayDefinitions(libraryDocs, relayDefinitions);
    }

    /**
     * Unlike findAllRelayDefinitions, this walks every root child named relayDefinitions and reads
     * only their direct relayDefinition children. A later library that defines the same id
     * overwrites the earlier one.
     */
    private static void compileRelayDefinitions(Collection<Document> libraryDocs,
            Map<String, RelayDefinition> relayDefinitions) throws ConfigurationException {
        for (Document libraryDoc : libraryDocs) {
            Element rootElement = libraryDoc.getDocumentElement();
            for (Node rdNode = rootElement.getFirstChild(); rdNode != null ; rdNode = rdNode.getNextSibling()) {
                if (rdNode.getNodeName().equals("relayDefinitions")) {
                    for (Node node = rdNode.getFirstChild(); node != null; node = node.getNextSibling()) {
                        if (node.getNodeName().equals(RelayDefinition.getTagName())) {
                            if (node instanceof Element) {
                                Element element = (Element)node;
                                String id = element.getAttribute("id");
                                if (relayDefinitions.containsKey(id)) {
                                    RelayDefinition rd = compileRelayDefinition(node);
                                    relayDefinitions.put(id, rd);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    static public RelayDefinition compileRelayDefinition(Node relayDefinitionNode) throws ConfigurationException {
        return new RelayDefinition(relayDefinitionNode);
    }

    /**
     * Merges the definitions of every document that have the given amplifier flag; a later
     * document's id replaces an earlier one, and an empty collection returns null.
     * findRelayDefinition(Collection, id) gives the opposite priority, where the first document
     * wins.
     */
    static public Map<String, RelayDefinition> compileAllRelayDefinitions(Collection<Document> docs, boolean isAmplifier) throws ConfigurationException {
        Map<String, RelayDefinition> relayDefinitions = null;
        for (Document doc : docs) {
            if (relayDefinitions == null) {
                relayDefinitions =  compileAllRelayDefinitions(findAllRelayDefinitions(doc), isAmplifier);
            }
            else {
                relayDefinitions.putAll(compileAllRelayDefinitions(findAllRelayDefinitions(doc), isAmplifier));
            }
        }
        return relayDefinitions;
    }

    static public Map<String, RelayDefinition> compileAllRelayDefinitions(Document doc, boolean isAmplifier) throws ConfigurationException {
        NodeList relayDefinitionNodes = findAllRelayDefinitions(doc);
        return compileAllRelayDefinitions(relayDefinitionNodes, isAmplifier);
    }

    /**
     * Keeps only definitions whose amplifier flag equals isAmplifier, keyed by id; of equal ids,
     * the last one is kept.
     */
    static public Map<String, RelayDefinition> compileAllRelayDefinitions(NodeList relayDefinitionNodes, boolean isAmplifier) throws ConfigurationException {
        Map<String, RelayDefinition> relayDefinitions = new HashMap<String, RelayDefinition>();
        if (relayDefinitionNodes != null) {
            for (int i = 0; i < relayDefinitionNodes.getLength(); i++) {
                RelayDefinition rd = new RelayDefinition(relayDefinitionNodes.item(i));
                if (rd.amplifier == isAmplifier) {
                    relayDefinitions.put(rd.id, rd);
                }
            }
        }
        return relayDefinitions;
    }

    static public NodeList findAllRelayDefinitions(Document doc) {
        Element root =  doc.getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals("relayDefinitions")) {
                return ((Element)child).getElementsByTagName(RelayDefinition.getTagName());
            }
        }
        return null;
    }

    static public Node findRelayDefinition(Document doc, String id) {
        NodeList relayDefinitionNodes = findAllRelayDefinitions(doc);
        if (null != relayDefinitionNodes) {
            int len = relayDefinitionNodes.getLength();
            for (int i = 0; i < len; i++) {
                Node relayDefinitionNode = relayDefinitionNodes.item(i);
                if (id.equals(RelayDefinition.getId(relayDefinitionNode))) {
                    return relayDefinitionNode;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first document's match, so an earlier library shadows later ones with the same
     * id.
     */
    static public Node findRelayDefinition(Collection<Document> docs, String id) {
        Node relayDefinitionNode = null;
        for (Document doc : docs) {
            relayDefinitionNode = findRelayDefinition(doc, id);
            if (null != relayDefinitionNode) {
                return relayDefinitionNode;
            }
        }
        return null;
    }

    /**
     * Counts the drive lines a definition spans, from index 0 to its highest non-negative throw or
     * complement index, over all its relays. Index 0 is always in the set, so a definition whose
     * indexes are all negative still needs getDriveLineIndex(0) - getDriveLineIndex(0) + 1 = 1
     * line.
     */
    static public int numBitsNecessary(RelayDefinition relayDefinition) {
        TreeSet<Integer> bits = new TreeSet<Integer>();

        // Special Rule: A relay is assumed to use index 0
        bits.add(0);

        for (Relay relay : relayDefinition.relays) {
            for (Relay.Connection c : relay.connections) {
                for (Relay.Throw th : c.thros) {
                    if (th.index >= 0) {
                        bits.add(th.index);
                    }
                    if (th.complementIndex >= 0) {
                        bits.add(th.complementIndex);
                    }
                }
            }
        }
        return DriveLine.getDriveLineIndex(bits.last()) - DriveLine.getDriveLineIndex(bits.first()) + 1;
    }

    static public PassiveDeviceDefinition compilePassiveDeviceDefinition(Node pdNode) throws ConfigurationException {
        return new PassiveDeviceDefinition(pdNode);
    }

    /**
     * Merges every document's definitions by id, with later documents replacing earlier ones; an
     * empty collection returns null.
     */
    static public Map<String, PassiveDeviceDefinition> compileAllPassiveDeviceDefinitions(Collection<Document> docs) throws ConfigurationException {
        Map<String, PassiveDeviceDefinition> deviceDefinitions = null;
        for (Document doc : docs) {
            if (deviceDefinitions == null) {
                deviceDefinitions =  compileAllPassiveDeviceDefinitions(findAllPassiveDeviceDefinitions(doc));
            }
            else {
                deviceDefinitions.putAll(compileAllPassiveDeviceDefinitions(findAllPassiveDeviceDefinitions(doc)));
            }
        }
        return deviceDefinitions;
    }

    static public Map<String, PassiveDeviceDefinition> compileAllPassiveDeviceDefinitions(Document doc) throws ConfigurationException {
        NodeList pdDefinitionNodes = findAllPassiveDeviceDefinitions(doc);
        return compileAllPassiveDeviceDefinitions(pdDefinitionNodes);
    }

    /**
     * Needs no null check, because findAllPassiveDeviceDefinitions always returns a list from
     * getElementsByTagName.
     */
    static public Map<String, PassiveDeviceDefinition> compileAllPassiveDeviceDefinitions(NodeList pdDefinitionNodes) throws ConfigurationException {
        Map<String, PassiveDeviceDefinition> deviceDefinitions = new HashMap<String, PassiveDeviceDefinition>();
        for (int i = 0; i < pdDefinitionNodes.getLength(); i++) {
            PassiveDeviceDefinition pd = new PassiveDeviceDefinition(pdDefinitionNodes.item(i));
            deviceDefinitions.put(pd.id, pd);
        }
        return deviceDefinitions;
    }

    static public Node findPassiveDeviceDefinition(Document doc, String id) {
        NodeList pdDefinitionNodes = findAllPassiveDeviceDefinitions(doc);
        for (int i = 0; i < pdDefinitionNodes.getLength(); i++) {
            Node pdDefinitionNode = pdDefinitionNodes.item(i);
            if (id.equals(PassiveDeviceDefinition.getId(pdDefinitionNode))) {
                return pdDefinitionNode;
            }
        }
        return null;
    }

    /**
     * The first document with a match wins.
     */
    static public Node findPassiveDeviceDefinition(Collection<Document> docs, String id) {
        Node pdDefinitionNode = null;
        for (Document doc : docs) {
            pdDefinitionNode = findPassiveDeviceDefinition(doc, id);
            if (null != pdDefinitionNode) {
                return pdDefinitionNode;
            }
        }
        return null;
    }

    /**
     * Unlike the section lookups, this searches the whole document at any depth, so definitions
     * are found wherever they sit and the list is never null.
     */
    static public NodeList findAllPassiveDeviceDefinitions(Document doc) {
        return doc.getElementsByTagName(PassiveDeviceDefinition.getTagName());
    }

    /**
     * The first document's list accumulates the rest in order; an empty collection returns null.
     */
    static public Collection<PassiveDevice> compileAllPassiveDevices(Collection<Document> docs) throws ConfigurationException {
        Collection<PassiveDevice> passiveDevices = null;
        for (Document doc : docs) {
            if (null == passiveDevices) {
                passiveDevices = compileAllPassiveDevices(findAllPassiveDevices(doc));
            }
            else {
                passiveDevices.addAll(compileAllPassiveDevices(findAllPassiveDevices(doc)));
            }
        }
        return passiveDevices;
    }

    static public Collection<PassiveDevice> compileAllPassiveDevices(Document doc) throws ConfigurationException {
        NodeList pdNodes = findAllPassiveDevices(doc);
        return compileAllPassiveDevices(pdNodes);
    }

    static public Collection<PassiveDevice> compileAllPassiveDevices(NodeList pdNodes) throws ConfigurationException {
        Collection<PassiveDevice> passiveDevices = new ArrayList<PassiveDevice>();
        if (pdNodes != null) {
            for (int i = 0; i < pdNodes.getLength(); i++) {
                passiveDevices.add(new PassiveDevice(pdNodes.item(i)));
            }
        }
        return passiveDevices;
    }

    static public NodeList findAllPassiveDevices(Document doc) {
        Element root =  doc.getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals("passiveDevices")) {
                return ((Element)child).getElementsByTagName(PassiveDevice.getTagName());
            }
        }
        return null;
    }

    /**
     * Returns the first passive device in document order whose name attribute equals name, or
     * null.
     */
    static public Node findPassiveDevice(Document doc, String name) {
        NodeList passiveDevices = findAllPassiveDevices(doc);
        if (null != passiveDevices) {
            for (int i = 0; i < passiveDevices.getLength(); i++) {
                Node pdNode = passiveDevices.item(i);
                if (name.equals(getName((Element)pdNode))) {
                    return pdNode;
                }
            }
        }
        return null;
    }

    static public Node addToPassiveDevices(Document doc, Node passiveDeviceNode) {
        return addToPassiveDevices(doc, null, passiveDeviceNode);
    }

    static public Node addToPassiveDevices(Document doc, Node passiveDevicesNode, Node passiveDeviceNode) {
        return addToElement(doc, "passiveDevices", passiveDevicesNode, passiveDeviceNode);
    }

    static public Pio compilePio(Node pioNode) throws ConfigurationException {
        return new Pio(pioNode);
    }

    static public Collection<Pio> compileAllPios(Collection<Document> docs) throws ConfigurationException {
        Collection<Pio> pios = null;
        for (Document doc : docs) {
            if (pios == null) {
                pios = compileAllPios(findAllPios(doc));
            }
            else {
                pios.addAll(compileAllPios(findAllPios(doc)));
            }
        }
        return pios;
    }

    static public Collection<Pio> compileAllPios(Document doc) throws ConfigurationException {
        NodeList pioNodes = findAllPios(doc);
        return compileAllPios(pioNodes);
    }

    static public Collection<Pio> compileAllPios(NodeList pioNodes) throws ConfigurationException {
        Collection<Pio> pios = new ArrayList<Pio>();
        if (pioNodes != null) {
            for (int i = 0; i < pioNodes.getLength(); i++) {
                pios.add(new Pio(pioNodes.item(i)));
            }
        }
        return pios;
    }

    /**
     * PIOs live under the first root child named parallelios.
     */
    static public NodeList findAllPios(Document doc) {
        Element root =  doc.getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals("parallelios")) {
                return ((Element)child).getElementsByTagName(Pio.getTagName());
            }
        }
        return null;
    }

    static public Node findPios(Document doc) {
        Element root =  doc.getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals("parallelios")) {
                return child;
            }
        }
        return null;
    }

    static public Node addToPios(Document doc, Node pioNode) {
        return addToPios(doc, null, pioNode);
    }

    static public Node addToPios(Document doc, Node piosNode, Node pioNode) {
        return addToElement(doc, "parallelios", piosNode, pioNode);
    }

    /**
     * Uses the same counting scheme as uniqueChannelDefinitionID, comparing the candidates "0",
     * "1" and so on against every PIO's name.
     */
    static public String uniquePio(Document doc) throws ConfigurationException {

        /* Generate a unique ID */

        String id = null;

        Collection<Pio> pios = compileAllPios(doc);

        boolean unique = false;
        int counter = 0;
        while (false == unique) {
            unique = true;
            id = Integer.toString(counter);
            for (Pio pio : pios) {
                if (pio.name.equals(id)) {
                    unique = false;
                }
            }
            counter++;
        }

        return id;

    }

    /**
     * Reads each PIO's name attribute and throws on the first one equal to name; the document is
     * not changed.
     */
    static public void duplicatePio(Document doc, String name) throws ConfigurationException {
        NodeList pioList = Configurations.findAllPios(doc);
        if (null != pioList) {
            for (int i = 0; i < pioList.getLength(); i++) {
                if (name.equals(parsePioName(pioList.item(i)))) {
                    throw new ConfigurationException("Duplicate parallel port name");
                }
            }
        }
    }

    static public String parsePioName(Node pioNode) {
        Element element = (Element)pioNode;
        return element.getAttribute("name");
    }

    /**
     * Makes the hard PIOs match the board count: boards 0 to numberDRBoards - 1 each keep one hard
     * PIO, and any other hard PIO is removed. Boards left without one get a new node named "TTL"
     * plus the one-based board number, so board 0 becomes "TTL1". PIOs of other types are not
     * touched.
     */
    static public void updateInternalPios(Document doc, int numberDRBoards) throws ConfigurationException {
        Collection<Integer> internalBoardsToRemove = new HashSet<Integer>();
        for (int i = 0; i < numberDRBoards; i++) {
            internalBoardsToRemove.add(i);
        }

        NodeList pioNodes = findAllPios(doc);
        if (pioNodes != null) {
            for (int i = 0; i < pioNodes.getLength(); i++) {
                Node pioNode = pioNodes.item(i);
                if (pioNode instanceof Element) {
                    Element pioElement = (Element)pioNode;
                    // Every PIO must carry a type attribute naming a Pio.Type constant; an empty
                    // or unknown value makes valueOf throw IllegalArgumentException.
                    Pio.Type type = Pio.Type.valueOf(pioElement.getAttribute("type"));
                    if (type == Pio.Type.hard) {
                        Pio pio = new Pio(pioNode);
                        // The set is typed as a Collection, so remove takes the board as an
                        // Integer value and never as a list position.
                        if (internalBoardsToRemove.contains(pio.board)) {
                            internalBoardsToRemove.remove(pio.board);
                        }
                        else {
                            remove(pioNode);
                            // Applies the same live-list step back as in updateInternalRelays.
                            --i;
                        }
                    }
                }
            }
        }

        Node lastNode = null;
        // A single template hard PIO is reused, with its name and board set before each toNode
        // call.
        Pio internalPio = new Pio(null, Pio.Type.hard, "text", null, "pio", false, false, Collections.<Integer>emptySet(), -1);
        // HashSet iteration has no defined order, so the new PIOs may be appended in any board
        // order.
        for (int boardNumber : internalBoardsToRemove) {
            internalPio.name = "TTL" + Integer.toString(boardNumber + 1);
            internalPio.board = boardNumber;
            lastNode = addToPios(doc, lastNode, internalPio.toNode(doc));
        }
    }

    static public Attenuator compileAttenuator(Node attenuatorNode) throws ConfigurationException {
        return new Attenuator(attenuatorNode);
    }

    /**
     * Uses the same accumulation as the other multi-document compilers; an empty collection
     * returns null.
     */
    static public Collection<Attenuator> compileAllAttenuators(Collection<Document> docs) throws ConfigurationException {
        Collection<Attenuator> attenuators = null;
        for (Document doc : docs) {
            if (attenuators == null) {
                attenuators = compileAllAttenuators(findAllAttenuators(doc));
            }
            else {
                attenuators.addAll(compileAllAttenuators(findAllAttenuators(doc)));
            }
        }
        return attenuators;
    }

    static public Collection<Attenuator> compileAllAttenuators(Document doc) throws ConfigurationException {
        NodeList attenuatorNodes = findAllAttenuators(doc);
        return compileAllAttenuators(attenuatorNodes);
    }

    static public Collection<Attenuator> compileAllAttenuators(NodeList attenuatorNodes) throws ConfigurationException {
        Collection<Attenuator> attenuators = new ArrayList<Attenuator>();
        if (attenuatorNodes != null) {
            for (int i = 0; i < attenuatorNodes.getLength(); i++) {
                attenuators.add(new Attenuator(attenuatorNodes.item(i)));
            }
        }
        return attenuators;
    }

    /**
     * Matches Attenuator.getName of each attenuator in document order and returns null when none
     * matches.
     */
    static public Node findAttenuator(Document doc, String name) {
        NodeList attenuatorList = findAllAttenuators(doc);
        if (null != attenuatorList) {
            int len = attenuatorList.getLength();
            for (int i = 0; i < len; i++) {
                Node attenuator = attenuatorList.item(i);
                if (name.equals(Attenuator.getName(attenuator))) {
                    return attenuator;
                }
            }
        }
        return null;
    }

    static public NodeList findAllAttenuators(Document doc) {
        Element root =  doc.getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals("attenuators")) {
                return ((Element)child).getElementsByTagName(Attenuator.getTagName());
            }
        }
        return null;
    }

    static public Node addToAttenuators(Document doc, Node attenuatorNode) {
        return addToAttenuators(doc, null, attenuatorNode);
    }

    static public Node addToAttenuators(Document doc, Node attenuatorsNode, Node attenuatorNode) {
        return addToElement(doc, "attenuators", attenuatorsNode, attenuatorNode);
    }

    /**
     * Attenuators carry their name as an attribute, not as text the way channels do.
     */
    static public String parseAttenuatorName(Node attenuatorNode) {
        Element attenuatorElement = (Element)attenuatorNode;
        return attenuatorElement.getAttribute("name");
    }

    /**
     * Throws on the first attenuator whose name attribute equals name.
     */
    static public void duplicateAttenuator(Document doc, String name) throws ConfigurationException {
        NodeList attenuatorList = findAllAttenuators(doc);
        if (attenuatorList != null) {
            for (int i = 0; i < attenuatorList.getLength(); i++) {
                if (name.equals(parseAttenuatorName(attenuatorList.item(i)))) {
                    throw new ConfigurationException("Duplicate attenuator name");
                }
            }
        }
    }

    /**
     * Returns the lowest non-negative decimal string not used as an attenuator name; "0" when
     * there is no attenuators element yet.
     */
    static public String uniqueAttenuatorName(Document doc) throws ConfigurationException {
        String name = null;

        NodeList attenuatorList = findAllAttenuators(doc);

        boolean unique = false;
        int counter = 0;
        while (false == unique) {
            unique = true;
            name = Integer.toString(counter);
            // The list is read again for each candidate, so the cost grows with both the
            // attenuator count and the first free number.
            if (null != attenuatorList) {
                for (int i = 0; i < attenuatorList.getLength(); i++) {
                    if (name.equals(parseAttenuatorName(attenuatorList.item(i)))) {
                        unique = false;
                    }
                }
            }
            counter++;
        }

        return name;
    }

    /**
     * With a non-zero step, the definition's declared width is used as is. Otherwise each pair's
     * second element is read as hexadecimal, its bit length floor(log2 v) + 1 is taken, and the
     * largest is kept: "1F" = 31 gives 5, and "40" = 64 gives 7. No pairs gives 0, and text that
     * is not hexadecimal becomes a ConfigurationException.
     */
    static public int numBitsNecessary(AttenuatorDefinition ad) throws ConfigurationException {
        int calculatedWidth = 0;
        if (ad.step != 0.0) {
            calculatedWidth = ad.width;
        }
        else {
            try {
                for (Vector<String> entry : ad.pairs) {
                    int value = Integer.valueOf(entry.elementAt(1), 16);
                    // For v = 0, Math.log returns negative infinity and the int cast gives
                    // Integer.MIN_VALUE, so a zero entry never raises the width.
                    int w = ((int)(Math.floor(Math.log(value)/Math.log(2.0)))) + 1;
                    if (w > calculatedWidth) {
                        calculatedWidth = w;
                    }
                }
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("Library invalid");
            }
        }
        return calculatedWidth;
    }

    /**
     * Builds, without inserting, an attenuator from a library definition. It allocates
     * numBitsNecessary(ad) lines from the given lines minus those the document uses, and builds
     * the output relay, with channels renamed to attenuatorName_pin, when the definition has one.
     * The definition's channels, renamed and hidden, are appended to doc right away. Throws
     * ConfigurationException for an unknown definition id.
     */
    static public Attenuator createAttenuator(Document doc, Map<String, Document> libraryDocs,
            Collection<Integer> usedDriveLines, String attenuatorName, String attenuatorDefinitionID) throws ConfigurationException {
        Node attenuatorDefinitionNode = findAttenuatorDefinition(libraryDocs.values(), attenuatorDefinitionID);
        if (null == attenuatorDefinitionNode) {
            throw new ConfigurationException("Unknown attenuatorDefinition ID '" + attenuatorDefinitionID + "'");
        }

        AttenuatorDefinition ad = new AttenuatorDefinition(attenuatorDefinitionNode);

        Collection<Integer> unusedDriveLines = new TreeSet<Integer>(usedDriveLines);
        unusedDriveLines.removeAll(usedBits(doc));

        // Keys are the allocated physical lines and values are their mask positions, numbered 0,
        // 1, 2 in the order getBlock returns the lines: a block [8, 9, 10] gives {8=0, 9=1, 10=2}.
        Map<Integer, Integer> maskBitToPhysicalBitOffset = new TreeMap<Integer, Integer>();
        int numBits = Configurations.numBitsNecessary(ad);
        int maskBit = 0;
        for (int bit : DriveLine.getBlock(unusedDriveLines, numBits)) {
            maskBitToPhysicalBitOffset.put(bit, maskBit++);
        }

        Relay relay = null;
        if (null != ad.relay) {
            relay = new Relay(getRelayOutDevice(ad.relay, attenuatorName));
        }

        // relabel all of the attenuator pin channels
        Attenuator attenuator = new Attenuator(attenuatorName, attenuatorDefinitionID, "text", "", "pio", maskBitToPhysicalBitOffset, relay);
        // Unlike createRelays, the definition's channel objects are renamed in place rather than
        // rebuilt; ad is compiled fresh on every call.
        for (Channel c : ad.channels) {
            c.name = defaultChannelName(attenuatorName, c.name);
            c.hidden = true;
            addToChannels(doc, c.toNode(doc));
        }

        return attenuator;
    }

    /**
     * Uses the same seed-and-fill scheme as compileRelayDefinitions: every non-empty definition id
     * of the attenuators starts mapped to null and is filled from the direct children of each
     * attenuatorDefinitions section. Later libraries overwrite earlier ones, and unknown ids stay
     * null.
     */
    static public Map<String, AttenuatorDefinition> compileAttenuatorDefinitions(Collection<Document> libraryDocs,
            Collection<Attenuator> attenuators) throws ConfigurationException {
        Map<String, AttenuatorDefinition> attenuatorDefinitions = new HashMap<String, AttenuatorDefinition>();
        for (Attenuator a : attenuators) {
            if (!a.definition.isEmpty()) {
                attenuatorDefinitions.put(a.definition, null);
            }
        }

        for (Document libraryDoc : libraryDocs) {
            Element rootElement = libraryDoc.getDocumentElement();
            for (Node rdNode = rootElement.getFirstChild(); rdNode != null ; rdNode = rdNode.getNextSibling()) {
                if (rdNode.getNodeName().equals("attenuatorDefinitions")) {
                    for (Node node = rdNode.getFirstChild(); node != null; node = node.getNextSibling()) {
                        if (node.getNodeName().equals(AttenuatorDefinition.getTagName())) {
                            if (node instanceof Element) {
                                Element element = (Element)node;
                                String id = element.getAttribute("id");
                                if (attenuatorDefinitions.containsKey(id)) {
                                    AttenuatorDefinition ad = compileAttenuatorDefinition(node);
                                    attenuatorDefinitions.put(id, ad);
                                }
                            }
                        }
                    }
                }
            }
        }
        return attenuatorDefinitions;
    }

    static public AttenuatorDefinition compileAttenuatorDefinition(Node attenuatorDefinitionNode) throws ConfigurationException {
        return new AttenuatorDefinition(attenuatorDefinitionNode);
    }

    /**
     * Merges by id with later documents winning; an empty collection returns null.
     */
    static public Map<String, AttenuatorDefinition> compileAllAttenuatorDefinitions(Collection<Document> docs) throws ConfigurationException {
        Map<String, AttenuatorDefinition> attenuatorDefinitions = null;
        for (Document doc : docs) {
            if (attenuatorDefinitions == null) {
                attenuatorDefinitions =  compileAllAttenuatorDefinitions(findAllAttenuatorDefinitions(doc));
            }
            else {
                attenuatorDefinitions.putAll(compileAllAttenuatorDefinitions(findAllAttenuatorDefinitions(doc)));
            }
        }
        return attenuatorDefinitions;
    }

    static public Map<String, AttenuatorDefinition> compileAllAttenuatorDefinitions(Document doc) throws ConfigurationException {
        NodeList attenuatorDefinitionNodes = findAllAttenuatorDefinitions(doc);
        return compileAllAttenuatorDefinitions(attenuatorDefinitionNodes);
    }

    static public Map<String, AttenuatorDefinition> compileAllAttenuatorDefinitions(NodeList attenuatorDefinitionNodes) throws ConfigurationException {
        Map<String, AttenuatorDefinition> attenuatorDefinitions = new HashMap<String, AttenuatorDefinition>();
        if (attenuatorDefinitionNodes != null) {
            for (int i = 0; i < attenuatorDefinitionNodes.getLength(); i++) {
                AttenuatorDefinition ad = new AttenuatorDefinition(attenuatorDefinitionNodes.item(i));
                attenuatorDefinitions.put(ad.id, ad);
            }
        }
        return attenuatorDefinitions;
    }

    static public NodeList findAllAttenuatorDefinitions(Document doc) {
        Element root =  doc.getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals("attenuatorDefinitions")) {
                return ((Element)child).getElementsByTagName(AttenuatorDefinition.getTagName());
            }
        }
        return null;
    }

    static public Node findAttenuatorDefinition(Document doc, String id) {
        NodeList attenuatorDefinitionNodes = Configurations.findAllAttenuatorDefinitions(doc);
        if (null != attenuatorDefinitionNodes) {
            int len = attenuatorDefinitionNodes.getLength();
            for (int i = 0; i < len; i++) {
                Node attenuatorDefinitionNode = attenuatorDefinitionNodes.item(i);
                if (id.equals(AttenuatorDefinition.getId(attenuatorDefinitionNode))) {
                    return attenuatorDefinitionNode;
                }
            }
        }
        return null;
    }

    /**
     * The first document with a match wins.
     */
    static public Node findAttenuatorDefinition(Collection<Document> docs, String id) {
        Node attenuatorDefinitionNode = null;
        for (Document doc : docs) {
            attenuatorDefinitionNode = findAttenuatorDefinition(doc, id);
            if (null != attenuatorDefinitionNode) {
                return attenuatorDefinitionNode;
            }
        }
        return null;
    }

    static public Display compileDisplay(Node displayNode) throws ConfigurationException {
        return new Display(displayNode);
    }

    /**
     * Merges displays by id with later documents winning; an empty collection returns null.
     */
    static public Map<String, Display> compileAllDisplays(Collection<Document> docs) throws ConfigurationException {
        Map<String, Display> displays = null;
        for (Document doc : docs) {
            if (displays == null) {
                displays = compileAllDisplays(findAllDisplays(doc));
            }
            else {
                displays.putAll(compileAllDisplays(findAllDisplays(doc)));
            }
        }
        return displays;
    }

    static public Map<String, Display> compileAllDisplays(Document doc) throws ConfigurationException {
        NodeList displayNodes = findAllDisplays(doc);
        return compileAllDisplays(displayNodes);
    }

    static public Map<String, Display> compileAllDisplays(NodeList displayNodes) throws ConfigurationException {
        Map<String, Display> displays = new HashMap<String, Display>();
        if (displayNodes != null) {
            for (int i = 0; i < displayNodes.getLength(); i++) {
                Display display = new Display(displayNodes.item(i));
                displays.put(display.id, display);
            }
        }
        return displays;
    }

    static public NodeList findAllDisplays(Document doc) {
        Element root =  doc.getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals("displays")) {
                return ((Element)child).getElementsByTagName(Display.getTagName());
            }
        }
        return null;
    }

    /**
     * Returns the first bit a device element occupies, chosen by element kind. For a relay it is
     * the bitOffset attribute of the first throw among its connection children; for a non-internal
     * PIO, the trimmed text of the first bitOffset child that has child nodes; for an attenuator,
     * the physicalBitOffset of its first maskBit child. Any other node, an internal PIO, or a
     * device without such a child gives null, and an empty or non-numeric value throws
     * NumberFormatException.
     */
    static public Integer firstBit(Node node) {
        if (node instanceof Element) {
            Element element = (Element)node;
            String nodeName = node.getNodeName();
            if (nodeName.equals(Relay.getTagName())) {
                for (Node child = node.getFirstChild(); child != null ; child = child.getNextSibling()) {
                    if ((child instanceof Element) && (child.getNodeName().equals("connection"))) {
                        // A connection without a throw child moves the search on to the next
                        // connection, so the first throw in document order is used.
                        for (Node grandchild = child.getFirstChild(); grandchild != null; grandchild = grandchild.getNextSibling()) {
                            if (grandchild.getNodeName().equals("throw")) {
                                Element throwElement = (Element)grandchild;
                                String bitOffset = throwElement.getAttribute("bitOffset");
                                return Integer.parseInt(bitOffset);
                            }
                        }
                    }
                }
            }
            else if (nodeName.equals(Pio.getTagName()) && !isInternal(element)) {
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element) {
                        if (child.getNodeName().equals("bitOffset") && child.hasChildNodes()) {
                            return Integer.parseInt(Configurations.processText(child.getChildNodes()));
                        }
                    }
                }
            }
            else if (nodeName.equals(Attenuator.getTagName())) {
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element) {
                        if (child.getNodeName().equals("maskBit")) {
                            String bitOffset = ((Element)child).getAttribute("physicalBitOffset");
                            return Integer.parseInt(bitOffset);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the empty string, never null, when the element has no name attribute.
     */
    static public String getName(Element element) {
        return element.getAttribute("name");
    }

    static public boolean isInternal(Node node) {
        if (node instanceof Element) {
            Element element = (Element)node;
            return isInternal(element);
        }
        return false;
    }

    /**
     * Only the exact, case-sensitive value "internal" counts.
     */
    static public boolean isInternal(Element element) {
        String clas = element.getAttribute("class");
        return clas.equals("internal");
    }

    /**
     * A relay with a null class is not internal.
     */
    static public boolean isInternal(Relay relay) {
        return relay.clas != null && relay.clas.equals("internal");
    }

    /**
     * Boolean.parseBoolean accepts "true" in any case, returns false for everything else,
     * including a missing attribute's empty string, and does not throw.
     */
    static public boolean isHidden(Element element) {
        String hidden = element.getAttribute("hidden");
        boolean ret = false;
        try {
            ret = Boolean.parseBoolean(hidden);
        }
        catch (NumberFormatException e) {
            ret = false;
        }
        return ret;
    }

    static public void setHidden(Element element, boolean hidden) {
        element.setAttribute("hidden", Boolean.toString(hidden));
    }

    static public boolean isConfiguration(Node node) {
        Element element = (Element)node;
        return isConfiguration(element);
    }

    /**
     * Only the exact lowercase "true" counts, which is stricter than isHidden, where "TRUE" is
     * also accepted.
     */
    static public boolean isConfiguration(Element element) {
        String configurationMode = element.getAttribute("isConfiguration");
        return configurationMode.equals("true");
    }

    /**
     * Concatenates only direct children of type TEXT_NODE, skipping elements and CDATA sections,
     * and trims once at the end: children "  A", <b/>, "B  " give "AB".
     */
    static public String processText(NodeList textList) {
        StringBuilder sb = new StringBuilder();
        int len = textList.getLength();
        for (int i = 0; i < len; i++) {
            Node node = textList.item(i);
            if (node.getNodeType() == Node.TEXT_NODE) {
                sb.append(node.getNodeValue());
            }
        }
        return sb.toString().trim();
    }

    /**
     * Does nothing when both are the same node or oldNode has no parent. newNode must belong to
     * the same document as oldNode, or replaceChild throws a DOMException.
     */
    static public void replaceNode(Node newNode, Node oldNode) {
        if (oldNode != newNode) {
            Node parent = oldNode.getParentNode();
            if (null != parent) {
                parent.replaceChild(newNode, oldNode);
            }
        }
    }

    /**
     * With no container given, the first element named elementName anywhere in the document is
     * used, or a new one is appended under the root. newNode is then appended to it and the
     * container is returned, so a caller adding several nodes can pass it back and skip the
     * lookup.
     */
    static public Node addToElement(Document doc, String elementName, Node elementNode, Node newNode) {
        Node node;
        if (elementNode == null) {
            NodeList elementNodes = doc.getElementsByTagName(elementName);
            if (elementNodes.getLength() > 0) {
                node = elementNodes.item(0);
            }
            else {
                node = doc.createElement(elementName);
                add(doc, doc.getDocumentElement(), node);
            }
        }
        else {
            node = elementNode;
        }
        add(doc, node, newNode);
        return node;
    }

    /**
     * A trailing text node of the parent is overwritten with "\n\n", discarding whatever it held;
     * otherwise a newline is appended. The child then follows, and a closing newline goes after
     * it.
     */
    static public void add(Document doc, Node parent, Node child) {
        Node lastChild = parent.getLastChild();
        if (lastChild instanceof Text) {
            Text text = (Text)lastChild;
            text.setData("\n\n");
        }
        else {
            parent.appendChild(newline(doc));
        }
        parent.appendChild(child);
        parent.appendChild(newline(doc));
    }

    /**
     * Removes the node together with every text sibling directly after it, so whitespace does not
     * pile up after repeated removals; a null node is ignored.
     */
    static public void remove(Node node) {
        if (node != null) {
            Node parent = node.getParentNode();
            Node next = node.getNextSibling();

            // Remove all trailing text nodes.

            while (next instanceof Text) {
                parent.removeChild(next);
                // Read again after each removal, because the removed text's own next sibling has
                // become the node's next sibling.
                next = node.getNextSibling();
            }

            parent.removeChild(node);
        }
    }

    static public Text newline(Document doc) {
        return doc.createTextNode("\n");
    }

    // Walk the document and collect the names of the elements that reference the given node.
    static public Collection<String> findReferences(Document doc, Node referenceNode) throws ConfigurationException {
        
        ChannelDefinition cd = null;
        Channel c = null;
        RelayDefinition rd = null;
        AttenuatorDefinition ad = null;
        Display display = null;
        
        // The tag of referenceNode picks what to look for, and exactly one of the five holders
        // above is set. Any other kind of node returns null rather than an empty list.
        if (referenceNode.getNodeName().equals(ChannelDefinition.getTagName())) {
            cd = new ChannelDefinition(referenceNode);
        }
        else if (referenceNode.getNodeName().equals(Channel.getTagName())) {
            c = new Channel(referenceNode);
        }
        else if (referenceNode.getNodeName().equals(RelayDefinition.getTagName())) {
            rd = new RelayDefinition(referenceNode);
        }
        else if (referenceNode.getNodeName().equals(AttenuatorDefinition.getTagName())) {
            ad = new AttenuatorDefinition(referenceNode);
        }
        else if (referenceNode.getNodeName().equals(Display.getTagName())) {
            display = new Display(referenceNode);
        }
        else {
            return null;
        }

        // Holds the name or definition id of the channel, relay, passive device or attenuator
        // whose contents are being read; text found later is reported against it.
        String buf = null;

        Collection<String> references = new ArrayList<String>();

        TraversalState state = null;
        // Pre-order walk over elements and text only; state carries what the previous node meant,
        // so a text node can be read in context.
        NodeIterator iter = ((DocumentTraversal)doc).createNodeIterator(doc.getDocumentElement(), NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT, null, true);
        for (Node node = iter.nextNode(); node != null; node = iter.nextNode()) {
            TraversalState nextState = null;
            if (node instanceof Element) {
                Element element = (Element)node;
                String nodeName = element.getTagName();
                // A channel's definition id is remembered so that its name, the text that follows,
                // can be reported when cd matches.
                if (nodeName.equals(Channel.getTagName())) {
                    buf = element.getAttribute("channelDefinitionID");
                    nextState = TraversalState.IN_CHANNEL;
                }
                else if ((nodeName.equals(Relay.getTagName()) && !isInternal(element)) || nodeName.equals(PassiveDevice.getTagName())) {
                    buf = element.getAttribute("name");
                    if (rd != null && element.getAttribute("relayDefinitionID").equals(rd.id)) {
                        references.add(buf);
                    }
                    if (display != null && element.getAttribute("displayID").equals(display.id)) {
                        references.add(buf);
                    }
                    nextState = TraversalState.IN_RELAY;
                }
                else if (nodeName.equals(Pio.getTagName()) && !isInternal(element)) {
                    if (display != null && element.getAttribute("displayID").equals(display.id)) {
                        references.add(element.getAttribute("name"));
                    }
                }
                else if (nodeName.equals(Attenuator.getTagName())) {
                    buf = element.getAttribute("name");
                    if (ad != null && element.getAttribute("attenuatorDefinitionID").equals(ad.id)) {
                        references.add(element.getAttribute("name"));
                    }
                    if (display != null && element.getAttribute("displayID").equals(display.id)) {
                        references.add(element.getAttribute("name"));
                    }
                    nextState = TraversalState.IN_RELAY;
                }
                else if (state == TraversalState.IN_RELAY) {
                    if (nodeName.equals("throw")) {
                        nextState = TraversalState.IN_RELAY_THROW;
                    }
                    else if (nodeName.equals("common")) {
                        nextState = TraversalState.IN_RELAY_COMMON;
                    }
                    else {
                        nextState = state;
                    }
                }
            }
            else if (node instanceof Text) {
                String value = node.getNodeValue().trim();
                if (value.isEmpty()) {
                    nextState = state;
                }
                // Text of a channel whose definition id equals cd.id is the channel's name, which
                // is added as a reference.
                if (state == TraversalState.IN_CHANNEL) {
                    if (cd != null && buf.equals(cd.id)) {
                        references.add(value);
                    }
                }
                else if (state == TraversalState.IN_RELAY_THROW) {
                    // After one throw or common text, the walk drops back to the device state, so
                    // a device naming the channel on several pins is listed once per pin.
                    nextState = TraversalState.IN_RELAY;
                    if (c != null && value.equals(c.name)) {
                        references.add(buf);
                    }
                }
                else if (state == TraversalState.IN_RELAY_COMMON) {
                    nextState = TraversalState.IN_RELAY;
                    if (c != null && value.equals(c.name)) {
                        references.add(buf);
                    }
                }
                else {
                    nextState= state;
                }
            }
            state = nextState;
        }
        return references;
    }

    /**
     * Builds from new Relay(r) a relay named deviceName and marked hidden, where each connection
     * and throw keeps its library channel in pinName and takes deviceName_pin as its channel: pin
     * "A" of device "ATT1" becomes channel "ATT1_A". A null relay gives null.
     */
    static public Relay getRelayOutDevice(Relay r, String deviceName) {
        Relay relayOut = null;
        if (null != r) {

            relayOut = new Relay(r);
            relayOut.name = new String(deviceName);
            relayOut.hidden = true;
            Collection<Relay.Connection> connections = new ArrayList<Relay.Connection>();
            for (Relay.Connection c : relayOut.connections) {
                // store default pin channel name in pinName field

                c.pinName = c.channel;
                c.channel = defaultChannelName(deviceName, c.pinName);

                // relabel all Throw channels as well
                Collection<Relay.Throw> thrownConnections = new ArrayList<Relay.Throw>();
                for (Relay.Throw th : c.thros) {

                    th.pinName = th.channel;
                    th.channel = defaultChannelName(deviceName, th.pinName);

                    thrownConnections.add(th);
                }
                c.thros = thrownConnections;
                connections.add(c);
            }
            relayOut.connections = connections;
        }
        return relayOut;
    }

    /**
     * Returns a sorted, de-duplicated set of every channel's trimmed text name.
     */
    static public Set<String> getListOfChannels(Document doc) throws ConfigurationException {
        Set<String> remainingChannels = new TreeSet<String>();
        NodeList channelNodes = findAllChannels(doc);
		for (int i = 0; i < channelNodes.getLength(); i++) {
            remainingChannels.add(parseChannelName(channelNodes.item(i)));
		}
		return remainingChannels;
    }

    /**
     * Returns deviceName_pin for every device pin whose common or throw channel equals
     * channel.name. Internal relays are skipped. Relay throws whose common or throw is "OC" are
     * skipped; attenuator and passive device pins are not. A ConfigurationException while parsing
     * ends the walk and returns what has been collected so far.
     */
    static public Set<String> getChannelConnections(Document doc, Channel channel) {
        Set<String> connections = new HashSet<String>();
        try {
            List<NodeList> allDevicesWithChannels = findAllDevicesWithChannels(doc);
            for (NodeList devicesWithChannels : allDevicesWithChannels) {
                if (null != devicesWithChannels) {

                    for (int j = 0; j < devicesWithChannels.getLength(); j++) {

                        // If it is a relay
                        if (((Element)devicesWithChannels.item(j)).getTagName().equals(Relay.getTagName())) {
                            Node relayNode = devicesWithChannels.item(j);
                            if (relayNode instanceof Element) {
                                if (isInternal((Element)relayNode)) {
                                    continue;
                                }
                            }
                            Relay r = new Relay(relayNode);
                            // check to see if anything connected to common is a match.
                            for (Relay.Connection c : r.connections) {
                                String tmpCommonName = c.channel;
                                for (Relay.Throw th : c.thros) {

                                    String tmpThrownName = th.channel;

                                    if (false == tmpCommonName.equals("OC") && false == tmpThrownName.equals("OC")) {
                                        // If the channel does map to the common, then it is connected out to a real world pin.
                                        // Add the pin name to the list (each pin could have multiple connections).
                                        if (tmpCommonName.equals(channel.name)) {
                                            // The reported name uses the pin name, not the
                                            // channel: relay "K1" whose "COM" pin is wired to the
                                            // channel gives "K1_COM".
                                            String connectedTo = defaultChannelName(r.name, c.pinName);
                                            connections.add(connectedTo);
                                        }
                                        // check to see if any of the throws "thrown" are a match.
                                        if (tmpThrownName.equals(channel.name)) {
                                            String connectedTo = defaultChannelName(r.name, th.pinName);
                                            connections.add(connectedTo);
                                        }

                                    }
                                }
                            }

                        }
                        // If it is an Attenuator
                        else if (((Element)devicesWithChannels.item(j)).getTagName().equals(Attenuator.getTagName())) {
                            Attenuator a = new Attenuator(devicesWithChannels.item(j));
                            if (null != a.relay) {

                                // check to see if anything connected to common is a match.
                                for (Relay.Connection c : a.relay.connections) {
                                    String tmpCommonName = c.channel;
                                    for (Relay.Throw th : c.thros) {
                                        String tmpThrownName = th.channel;
                                        // If the channel does map to the common, then it is connected out to a real world pin.
                                        // Add the pin name to the list (each pin could have multiple connections).
                                        if (tmpCommonName.equals(channel.name)) {
                                            String connectedTo = defaultChannelName(a.name, c.pinName);
                                            connections.add(connectedTo);
                                        }
                                        // check to see if any of the throws "thrown" are a match.
                                        if (tmpThrownName.equals(channel.name)) {
                                            String connectedTo = defaultChannelName(a.name, th.pinName);
                                            connections.add(connectedTo);
                                        }
                                    }
                                }
                            }
                        }
                        else if (((Element)devicesWithChannels.item(j)).getTagName().equals(PassiveDevice.getTagName())) {
                            PassiveDevice pd = new PassiveDevice(devicesWithChannels.item(j));

                            // check to see if anything connected to common is a match.
                            for (Relay.Connection c : pd.connections) {
                                String tmpCommonName = c.channel;
                                for (Relay.Throw th : c.thros) {
                                    String tmpThrownName = th.channel;
                                    // If the channel does map to the common, then it is connected out to a real world pin.
                                    // Add the pin name to the list (each pin could have multiple connections).
                                    if (tmpCommonName.equals(channel.name)) {
                                        String connectedTo = defaultChannelName(pd.name, c.pinName);
                                        connections.add(connectedTo);
                                    }
                                    // check to see if any of the throws "thrown" are a match.
                                    if (tmpThrownName.equals(channel.name)) {
                                        String connectedTo = defaultChannelName(pd.name, th.pinName);
                                        connections.add(connectedTo);
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
        catch(ConfigurationException e) {}
        return connections;
    }

    /**
     * For every channel in the document, compares the pins of the device being edited, by the
     * channel chosen in each pin's combo box, with the connections the document already records,
     * then rewrites the channel's isConfiguration flag. A channel picked more than twice on the
     * device, or more than once while also wired elsewhere, is rejected with a
     * ConfigurationException. A channel with exactly two ends, counting both, is marked as in
     * configuration, and any other channel has the flag cleared.
     */
    static public void checkDeviceConnections(String deviceName, TreeMap<String, Pin> pinList, Document doc) throws ConfigurationException {
        for (String channel : getListOfChannels(doc)) {
            int numberOfTimesIUsedOnDevice = 0;
            // Get this channel node
            Node channelNode = findChannel(doc, channel);
            Channel c = new Channel(channelNode);
            Set<String> connections = getChannelConnections(doc, c);
            // Starts as every recorded connection and drops those belonging to this device's own
            // pins, leaving the connections made elsewhere. Example: channel W1 is recorded on
            // "K2_COM" and "DEV_A", and pin A of device DEV picks W1. The size 2, minus "DEV_A",
            // leaves 1, and the device uses the channel once, so 1 + 1 marks W1 in configuration.
            int unusedCount = connections.size();
            // Match up our saved connection information with the connections on this channel.
            for (Pin pin : pinList.values()) {
                if (channel.equals(pin.getChannelsComboBox().getSelectedItem())) {
                    numberOfTimesIUsedOnDevice++;
                }
                for (String connection : connections) {
                    if (connection.equals(defaultChannelName(deviceName, pin.getPinName()))) {
                        unusedCount--;
                    }
                }
            }
            if (numberOfTimesIUsedOnDevice > 1 && unusedCount > 0) { // the channel is connected to something else, and on this device.
                throw new ConfigurationException("Wire "+ channel + " is being used by " + connections + "\n and more than once in this device");
            }
            if (numberOfTimesIUsedOnDevice > 2) {
                throw new ConfigurationException("Wire "+ channel + " has been chosen more than twice");
            }
            if ((numberOfTimesIUsedOnDevice == 1 && unusedCount == 1) || // This channel is being used once on this device, and externally by the remaining connection.
                (numberOfTimesIUsedOnDevice == 2 && unusedCount == 0) || // This channel is being used twice on this device, and externally by the 0 connection.
                (numberOfTimesIUsedOnDevice == 0 && unusedCount == 2))   // This channel is being used zero times on this device, and externally by the 2 connections.
            {
                // This branch writes only when the flag changes from false, while the else branch
                // always replaces the node. findChannel runs afresh each round, so a replaced node
                // is never reused.
                if (false == c.isConfiguration) {
                    c.isConfiguration = true;
                    replaceNode(c.toNode(doc),channelNode);
                }
            }
            else {
                c.isConfiguration = false;
                replaceNode(c.toNode(doc),channelNode);

            }
        }
    }

    /**
     * If, after selecting newName, the combo box's selection is not newName, the pin's default
     * channel deviceName_pin is selected instead.
     */
    static public void setName(TreeMap<String, Pin> pinList, String pin, String newName, String deviceName) {
        pinList.get(pin).getChannelsComboBox().setSelectedItem(newName);
        if (false == newName.equals(pinList.get(pin).getChannelsComboBox().getSelectedItem())) {
            pinList.get(pin).getChannelsComboBox().setSelectedItem(defaultChannelName(deviceName, pin));
        }
    }

    /**
     * Returns new Pins for the connection's common pin and its non-hidden throws whose names are
     * not yet keys of pinList, without modifying pinList. A pin name repeated within the
     * connection yields one Pin per occurrence.
     */
    static public List<Pin> addPins(TreeMap<String, Pin> pinList, Relay.Connection connection) {
        List<Pin> tmpPins = new ArrayList<Pin>();
        if (false == pinList.containsKey(connection.pinName)) {
            tmpPins.add(new Pin(connection.pinName));
        }
        for (Relay.Throw th : connection.thros) {
            if (false == th.hidden) {
                if (false == pinList.containsKey(th.pinName)) {
                    tmpPins.add(new Pin(th.pinName, th.type));
                }
            }
        }
        return tmpPins;
    }

    /**
     * Walk states for findReferences, usedBits and findAndReplaceChannelName; a null state means
     * the walk is outside any element they track.
     */
    static private enum TraversalState {
        IN_CHANNEL,
        IN_RELAY,
        IN_RELAY_THROW,
        IN_RELAY_COMMON,
        IN_PIO,
        IN_PIO_BIT,
        IN_ATTENUATOR
    }

    /**
     * Collects every drive-line bit the document's devices already occupy. These are the throw
     * bitOffset and complementOffset and the latchingReset bitOffset of non-internal relays, the
     * bitOffset text of PIOs, and the physicalBitOffset of attenuator mask bits. Internal relays
     * are left in the null state, so their bits are not counted.
     */
    static public Collection<Integer> usedBits(Document doc) {
        Collection<Integer> usedBits = new HashSet<Integer>();
        String text;

        TraversalState state = null;
        NodeIterator iter = ((DocumentTraversal)doc).createNodeIterator(doc.getDocumentElement(), NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT, null, true);
        for (Node node = iter.nextNode(); node != null; node = iter.nextNode()) {
            String bitOffsetString = null;
            String complementBitOffsetString = null;
            TraversalState nextState = null;
            if (node instanceof Element) {
                Element element = (Element)node;
                String name = element.getTagName();
                if (name.equals(Relay.getTagName())) {
                    if (!isInternal(element)) {
                        nextState = TraversalState.IN_RELAY;
                    }
                }
                else if (name.equals(Pio.getTagName())) {
                    nextState = TraversalState.IN_PIO;
                }
                else if (name.equals(Attenuator.getTagName())) {
                    nextState = TraversalState.IN_ATTENUATOR;                    
                }
                else if (state == TraversalState.IN_RELAY) {
                    if (name.equals("throw")) {
                        nextState = state;
                        bitOffsetString = element.getAttribute("bitOffset");
                        complementBitOffsetString = element.getAttribute("complementOffset");
                    }
                    else if (name.equals("latchingReset")) {
                        nextState = state;
                        bitOffsetString = element.getAttribute("bitOffset");
                    }
                    else if (name.equals("throwsAreMutuallyExclusive") ||
                             name.equals("connection") ||
                             name.equals("common")) {
                        nextState = state;
                    }
                }
                else if (state == TraversalState.IN_PIO) {
                    // The bit of a PIO is the text of its bitOffset child, read when the next
                    // non-empty text arrives.
                    if (name.equals("bitOffset")) {
                        nextState = TraversalState.IN_PIO_BIT;
                    }
                }
                else if (state == TraversalState.IN_ATTENUATOR) {
                    if (name.equals("maskBit")) {
                        nextState = state;
                        bitOffsetString = element.getAttribute("physicalBitOffset");
                    }
                }
            }
            else if (node instanceof Text) {
                text = node.getNodeValue().trim();
                if (text.isEmpty()) {
                    nextState = state;
                }
                else if (state == TraversalState.IN_PIO_BIT) {
                    nextState = TraversalState.IN_PIO;
                    bitOffsetString = text;
                }
                else {
                    nextState= state;
                }
            }

            // A throw without complementOffset reads it as an empty string, so the second parse
            // throws only after bitOffset has been added; the empty catch keeps that bit and drops
            // just the complement. A bad bitOffset adds nothing.
            if (bitOffsetString != null) {
                try {
                    int bitOffset = Integer.parseInt(bitOffsetString);
                    usedBits.add(bitOffset);
                    if (null != complementBitOffsetString) {
                        int complementBitOffset = Integer.parseInt(complementBitOffsetString);
                        usedBits.add(complementBitOffset);
                    }
                }
                catch (NumberFormatException e) {}
            }

            state = nextState;
        }
        return usedBits;
    }

    // Walk the document and rename every channel, throw and common text that matches the original channel name.
    static public void findAndReplaceChannelName(Document doc, String originalChannelName, String newChannelName) {

        // Channel text, and the throw and common text of any relay, internal or not, or passive
        // device, is renamed when its trimmed value equals originalChannelName exactly. The whole
        // node value is replaced, dropping its surrounding whitespace.
        TraversalState state = null;
        NodeIterator iter = ((DocumentTraversal)doc).createNodeIterator(doc.getDocumentElement(), NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT, null, true);
        for (Node node = iter.nextNode(); node != null; node = iter.nextNode()) {
            TraversalState nextState = null;
            if (node instanceof Element) {
                Element element = (Element)node;
                String name = element.getTagName();
                if (name.equals(Channel.getTagName())) {
                    nextState = TraversalState.IN_CHANNEL;
                }
                else if (name.equals(Relay.getTagName()) || name.equals(PassiveDevice.getTagName())) {
                    nextState = TraversalState.IN_RELAY;
                }
                else if (state == TraversalState.IN_RELAY) {
                    if (name.equals("throw")) {
                        nextState = TraversalState.IN_RELAY_THROW;
                    }
                    else if (name.equals("common")) {
                        nextState = TraversalState.IN_RELAY_COMMON;
                    }
                    else if (name.equals("latchingReset") ||
                             name.equals("throwsAreMutuallyExclusive") ||
                             name.equals("connection")) {
                        nextState = state;
                    }
                }
            }
            else if (node instanceof Text) {
                String value = node.getNodeValue().trim();
                if (value.isEmpty()) {
                    nextState = state;
                }
                else if (state == TraversalState.IN_CHANNEL ||
                         state == TraversalState.IN_RELAY_THROW ||
                         state == TraversalState.IN_RELAY_COMMON) {
                    // Any non-empty text in these states, matching or not and channel text
                    // included, moves the walk to the relay state.
                    nextState = TraversalState.IN_RELAY;
                    if (value.equals(originalChannelName)) {
                        node.setNodeValue(newChannelName);
                    }
                }
                else {
                    nextState= state;
                }
            }
            state = nextState;
        }
    }

    /**
     * Rejects null, empty, and any value not matching [a-zA-Z][a-zA-Z_0-9]+, which needs a leading
     * letter and at least two characters in all. "A1" and "Pin_2" pass, while "A", "1A" and "_x"
     * throw ConfigurationException.
     */
    static public void iviCompliantRepCapName(String elementName, String value) throws ConfigurationException {
        String requirements = "Valid identifiers may contain only the following characters: a-z, A-Z, 0-9, and _ (underscore).";
        if (value == null) {
            throw new ConfigurationException("Identifier for a '" + elementName + "' element is null. " + requirements);
        }
        if (value.isEmpty()) {
            throw new ConfigurationException("Identifier for a '" + elementName + "' element is empty. " + requirements);
        }
        if (!Pattern.compile("[a-zA-Z][a-zA-Z_0-9]+").matcher(value).matches()) {
            throw new ConfigurationException("Identifier '" + value + "' for a '" + elementName + "' element is not valid. " + requirements);
        }
    }
}
