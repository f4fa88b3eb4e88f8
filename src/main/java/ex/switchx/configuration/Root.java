package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Root {

	static public enum Type {
		standard, template, library
	};
	
	public String schemaVersion = null;
	public String documentVersion = null;
	public Type type = null;
	public SystemInfo systemInfo = null;
	
	/**
	 * type is not a parameter, so a root built here is standard.
	 */
	public Root(String schemaVersion, String documentVersion, SystemInfo systemInfo) throws ConfigurationException {
		this.schemaVersion = schemaVersion;
		this.documentVersion = documentVersion;
		this.type =Type.standard;
		this.systemInfo = systemInfo;
	}
	
	public Root(Node node) throws ConfigurationException { 
		if (!node.getNodeName().equals(getTagName())) {
			throw new ConfigurationException("failed to compile the root from '" + node.getNodeName() + "' node");
		}
		Element element = (Element) node;
		this.schemaVersion = element.getAttribute("schemaVersion");
		this.documentVersion = element.getAttribute("documentVersion");
		String type = element.getAttribute("type");
		// A missing type attribute means standard. Any other text must match an enum constant
		// exactly, or valueOf throws IllegalArgumentException; for example, "Template" fails.
		if (type.isEmpty()) {
			this.type = Type.standard;
		} else {
			this.type = Type.valueOf(type);
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals(SystemInfo.getTagName())) {
				this.systemInfo = new SystemInfo(child);
			}
		}
	}
	
	/**
	 * The versions are checked before the tag name, so a null or empty version fails even on a
	 * correct element. Both attributes are overwritten in place.
	 */
	public static void set(Node node, String schemaVersion, String documentVersion) throws ConfigurationException {
		check(schemaVersion, documentVersion);
		if (!node.getNodeName().equals(getTagName())) {
			throw new ConfigurationException("failed to compile the root from '" + node.getNodeName() + "' node");
		}
		Element element = (Element) node;
		element.setAttribute("schemaVersion", schemaVersion);
		element.setAttribute("documentVersion", documentVersion);
	}
	
	public static String getTagName() {
		return "vtiSwitch";
	}
	
	public void toDocument(Document document) throws ConfigurationException {
		// The root is attached to the document last, so if set or systemInfo.toNode throws, the
		// document is left unchanged.
		Element root = document.createElement(getTagName());
		set(root, schemaVersion, documentVersion);
		if (null != systemInfo) {
			root.appendChild(Configurations.newline(document));
			root.appendChild(systemInfo.toNode(document));
			root.appendChild(Configurations.newline(document));
		}
		document.appendChild(root);		
	}
	
	public static void check(String schemaVersion, String documentVersion) throws ConfigurationException {
		if (null == schemaVersion || schemaVersion.isEmpty()) {
			throw new ConfigurationException("Schema version not specified");
		}
		if (null == documentVersion || documentVersion.isEmpty()) {
			throw new ConfigurationException("Document version not specified");
		}
	}

	@Override
	public String toString() {
		return "[Root "
				+ "schemaVersion:" + this.schemaVersion
				+ ",documentVersion:" + this.documentVersion
				+ ",systemInfo:" + this.systemInfo
				+ "]";
	}

}
