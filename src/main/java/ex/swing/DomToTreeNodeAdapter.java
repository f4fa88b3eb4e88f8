/*
 * Presents a DOM subtree as a Swing MutableTreeNode. Each child request builds a new adapter
 * instead of reusing one, so nodes are matched by the wrapped DOM node and not by adapter
 * identity. The optional map does two jobs: its keys choose which element names appear as
 * children, limited to elements not marked hidden, and its values replace node names in labels.
 * Without a map, every DOM child counts, text and whitespace nodes included. insert, remove and
 * setUserObject edit the DOM directly.
 */
package ex.swing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Adapt a DOM node to the TreeNode interface.
 * 
 * By default, returns node names and text nodes to users
 */
public class DomToTreeNodeAdapter implements MutableTreeNode {
	private static String nameAttribute = "name";
	private static String idAttribute = "id";
	private static String hiddenAttribute = "hidden";
	private Node node = null;
	private MutableTreeNode parent = null;
	private HashMap<String, String> map = null;

	public DomToTreeNodeAdapter(Node node) {
		this.node = node;
	}
	public DomToTreeNodeAdapter(Node node, HashMap<String, String> map) {
		this.node = node;
		this.map = map;
	}
	public DomToTreeNodeAdapter(MutableTreeNode parent, Node node, HashMap<String, String> map) {
		this.node = node;
		this.parent = parent;
		this.map = map;
	}

	/**
	 * Example: an element "item" with map {item: Entry}, no name attribute and id="7" gives
	 * "Entry: 7". getAttribute returns "" for a missing attribute, so isEmpty tests for absence. A
	 * text node "  hi " gives "#text: hi".
	 */
	public String toString()	{
		// first calculate node name
		String nodeName = node.getNodeName();
		if (map != null) {
			String val = map.get(nodeName);
			if (val != null)
				nodeName = val;
		}
		if (node instanceof Element) {
			// append the name attribute, else the id attribute, else the text content
			String name = ((Element)node).getAttribute(nameAttribute);
			String id = ((Element)node).getAttribute(idAttribute);
			if (!name.isEmpty())
				nodeName += ": " + name;
			else if (!id.isEmpty())
				nodeName += ": " + id;
			else if (node.hasChildNodes()) {
				String s = DomToTreeNodeAdapter.textNodesToString(node.getChildNodes());
				if (!s.isEmpty())
					nodeName += ": " + s;
			}
		}
		String value = node.getNodeValue();
		if (value != null) {
			value = value.trim();
			if (!value.isEmpty()) { // text nodes
				if (!nodeName.isEmpty())
					nodeName += ": ";
				nodeName += value;
			}
		}
		return nodeName;
	}

	/**
	 * Compares wrapped DOM nodes because getChildAt returns a fresh adapter on every call. Each
	 * getChildAt call rescans the children, so the cost grows with the square of the child count.
	 */
	public int getIndex(TreeNode child) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (((DomToTreeNodeAdapter)child).node == 
					((DomToTreeNodeAdapter)getChildAt(i)).node) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gets the child node at the index; if a map is set, only
	 * non-hidden elements whose names are keys of the map are counted.
	 */
	public Node getChildAtInternal(int index) {
		// n counts matching elements until it reaches index. Example: children [text, <a>, <b>,
		// <a>] with map key a and index 1 stop at the second <a>. If index is at or past the
		// filtered count, the loop ends and result is the last DOM child. hidden is true only when
		// the attribute reads "true" in any case.
		Node result = node.getChildNodes().item(index); // default result
		if (map != null) {
			int n = 0;
			for (int i = 0; i < node.getChildNodes().getLength(); i++) {
				result = node.getChildNodes().item(i);
				if (result instanceof Element) {
					Element element = (Element)result;
					boolean hidden = false;
					try {
						hidden = Boolean.parseBoolean(element.getAttribute(hiddenAttribute));
					} catch (NumberFormatException ex) {
						hidden = false;
					}
					if (!hidden) {
						if (map.keySet().contains(result.getNodeName())) {
							if (n++ == index) break;
						} 
					}
				}
			}
		}
		return result;
	}

	public MutableTreeNode getChildAt(int index) {
		Node node = getChildAtInternal(index);
		// Passes on this node as parent and the same map, so the filter applies all the way down
		// the tree.
		return new DomToTreeNodeAdapter(this, node, map);
	}

	/**
	 * This filter must match getChildAtInternal's, or child indexes would point at the wrong DOM
	 * nodes.
	 */
	public int getChildCount() {
		if (map != null) {
			int n = 0;
			for (int i = 0; i < node.getChildNodes().getLength(); i++) {
				Node node = this.node.getChildNodes().item(i);
				if (node instanceof Element) {
					Element element = (Element)node;
					boolean hidden = false;
					try {
						hidden = Boolean.parseBoolean(element.getAttribute(hiddenAttribute));
					} catch (NumberFormatException ex) {
						hidden = false;
					}
					if (!hidden) {
						if (map.keySet().contains(node.getNodeName()))
							n++;
					}
				}
			}
			return n;
		} else {
			// all children are valid if no map exists to inform us that some children aren't valid
			return node.getChildNodes().getLength();
		}
	}

	public Enumeration<MutableTreeNode> children() {
		List<MutableTreeNode> list = new ArrayList<MutableTreeNode>();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			list.add(getChildAt(i));
		}
		return Collections.enumeration(list);
	}

	public boolean isLeaf() {
		return getChildCount() == 0;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(MutableTreeNode parent) {
		this.parent = parent;
	}

	public void removeFromParent() {
		if (parent != null) {
			parent.remove(this);
			parent = null;
		}
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public Node getUserObject() {
		return node;
	}
	public void setUserObject(Object obj) {
		// The new node replaces the old one in its DOM parent, if there is one, and then becomes
		// the wrapped node.
		if (obj != null && this.node != obj) {
			Node parent = this.node.getParentNode();
			if (parent != null) {
				parent.replaceChild((Node)obj, node);
			}
			this.node = (Node)obj;
		}
	}

	public void insert(MutableTreeNode child, int index) {
		NodeList list = node.getChildNodes();
		// index is a raw DOM child index, not a filtered one; an index at or past the end appends.
		if (index < list.getLength()) {
			node.insertBefore(((DomToTreeNodeAdapter)child).getUserObject(), list.item(index));
		} else {
			node.appendChild(((DomToTreeNodeAdapter)child).getUserObject());
		}		
	}

	public void remove(int index) {
		// Unlike insert, this uses the filtered index through getChildAtInternal.
		node.removeChild(getChildAtInternal(index));
	}

	public void remove(MutableTreeNode child) {
		Node delete = ((DomToTreeNodeAdapter)child).getUserObject();
		// remove following text nodes (whitespace) here, as well
		Node ws;
		// Removes every text node directly following the child, such as indentation, before the
		// child itself. getNextSibling is read again on each pass because each removal shifts the
		// siblings.
		while ((ws = delete.getNextSibling()) instanceof Text) {
			node.removeChild(ws);
		}
		node.removeChild(delete);
	}

	/**
	 * Find the DomToTreeNodeAdapter that pairs with the provided Node by searching 
	 * the children of the provided DomToTreeNodeAdapter for the node.
	 * @return The matching DomToTreeNodeAdapter (null if not found)
	 */
	public static DomToTreeNodeAdapter getAdapter(DomToTreeNodeAdapter adapter, Node node) {
		// Depth-first search over the filtered children, building adapters as it goes; returns
		// null if the node is not found.
		int count = adapter.getChildCount();
		for (int i = 0; i < count; i++) {
			DomToTreeNodeAdapter kid = (DomToTreeNodeAdapter)adapter.getChildAt(i);
			if (kid.getUserObject() == node) return kid;
			DomToTreeNodeAdapter result = getAdapter(kid, node);
			if (result != null) return result;
		}
		return null;
	}

	public static String textNodesToString(NodeList list) {
		StringBuilder sb = new StringBuilder();
		int ln = list.getLength();
		for (int i = 0; i < ln; i++) {
			Node node = list.item(i);
			// Only direct TEXT_NODE children count; CDATA and text inside nested elements are
			// skipped. Example: "a", <b>x</b>, "c" gives "ac".
			if (node.getNodeType() == Node.TEXT_NODE) {
				sb.append(node.getNodeValue());
			}
		}
		return sb.toString().trim();
	}

}
