/*
 * Keeps a running size estimate for each DOM tree and checks it against the XML quota whenever a
 * mutation could grow the tree. The estimate is cached as user data on the tree's top node. Each
 * mutating override derives the new total from the cached size plus or minus calcNodeSize of the
 * nodes involved, passes it to DralelorRhinoQuota, stores it, and then performs the DOM call.
 * Removals skip the quota check. When nothing is cached, getDocumentSize walks the whole tree once
 * and caches the result, and clearDocumentSize drops the cache to force that walk again.
 */
package com.dralelor.core.script.internal.engine;

import org.mozilla.javascript.DralelorRhinoQuota;
import org.mozilla.javascript.xmlimpl.DralelorRhinoXML;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class enforces a maximum document size, if used via the
 * DralelorRhinoXML plugin.
 */
public class DralelorRhinoXMLImpl extends DralelorRhinoXML {

	@Override
	public void appendChild(Node self, Node newChild) throws DOMException {
		final int newSize = getDocumentSize(self) + calcNodeSize(newChild);
		// The quota call comes before both the store and the DOM call, so if it throws, the cached
		// size and the tree stay unchanged.
		DralelorRhinoQuota.getInstance().quotaXMLSize(newSize);
		storeDocumentSize(self, newSize);
		self.appendChild(newChild);
	}

	@Override
	public void insertBefore(Node self, Node newChild, Node refChild)
			throws DOMException {
		final int newSize = getDocumentSize(self) + calcNodeSize(newChild);
		DralelorRhinoQuota.getInstance().quotaXMLSize(newSize);
		storeDocumentSize(self, newSize);
		self.insertBefore(newChild, refChild);
	}

	@Override
	public void removeChild(Node self, Node oldChild) throws DOMException {
		final int newSize = getDocumentSize(self) - calcNodeSize(oldChild);
		storeDocumentSize(self, newSize);
		self.removeChild(oldChild);
	}

	@Override
	public void replaceChild(Node self, Node newChild, Node oldChild)
			throws DOMException {
		// Example: cached size 100, new child sizes 12, old child sizes 8, so 104 is checked
		// against the quota.
		final int newSize = getDocumentSize(self) + calcNodeSize(newChild)
				- calcNodeSize(oldChild);
		DralelorRhinoQuota.getInstance().quotaXMLSize(newSize);
		storeDocumentSize(self, newSize);
		self.replaceChild(newChild, oldChild);
	}

	@Override
	public void setAttributeNS(Element self, String namespaceURI,
			String localName, String value) {
		final String oldValue = self.getAttributeNS(namespaceURI, localName);
		// A null attribute value counts as length 0, on either side of the change.
		final int oldLength = (oldValue != null) ? oldValue.length() : 0;
		final int newLength = (value != null) ? value.length() : 0;
		// Example: cached size 50, value changing from "ab" to "abcd", giving 50 + 4 - 2 = 52.
		final int newSize = getDocumentSize(self) + newLength - oldLength;
		DralelorRhinoQuota.getInstance().quotaXMLSize(newSize);
		storeDocumentSize(self, newSize);
		self.setAttributeNS(namespaceURI, localName, value);
	}

	@Override
	public void removeNamedItemNS(Node node, NamedNodeMap map,
			String namespaceURI, String localName) {
		// Only the length of localName is subtracted here.
		final int newSize = getDocumentSize(node) - localName.length();
		storeDocumentSize(node, newSize);
		map.removeNamedItemNS(namespaceURI, localName);
	}

	@Override
	public Node renameNode(Document doc, Node node, String namespaceURI, String qualifiedName) {
		// Prefix length plus local name length, with a null part counting as 0.
		int oldLength = 0 + ((node.getPrefix() != null) ? node.getPrefix().length() : 0) + ((node.getLocalName() != null) ? node.getLocalName()
				.length() : 0);

		final String oldNamespaceURI = node.getNamespaceURI();
		final String oldName = node.getNodeName();
		// The old namespace and qualified name are captured before renaming so the catch block can
		// restore them.
		Node newNode = doc.renameNode(node, namespaceURI, qualifiedName);

		int newLength = 0 + ((newNode.getPrefix() != null) ? newNode.getPrefix().length() : 0) + ((newNode.getLocalName() != null) ? newNode.getLocalName()
				.length() : 0);

		// The doubling matches the element case of calcNodeSize. Example: renaming "a" to "abc"
		// with size 40 gives 40 - 2 + 6 = 44.
		final int newSize = getDocumentSize(doc) - 2 * oldLength + 2 * newLength;
		// Here the quota is checked after the DOM change, so a refusal must rename back and
		// rethrow, leaving the stored size as it was.
		try {
			DralelorRhinoQuota.getInstance().quotaXMLSize(newSize);
		} catch (RuntimeException e) {
			// refused: undo the rename
			doc.renameNode(newNode, oldNamespaceURI, oldName);
			throw e;
		}
		storeDocumentSize(doc, newSize);
		return newNode;
	}

	/**
	 * Clears the size stored in the user data of the document, so that it
	 * is recalculated on the next access.
	 *
	 * @param node A node in the document whose stored size is to be cleared.
	 */
	@Override
	public void clearDocumentSize(Node node) {
		Node top = getTopNode(node);
		// Storing null under the key removes the cached size, so the next getDocumentSize
		// recomputes it from the tree.
		top.setUserData(DralelorRhinoXMLImpl.class.getName(), null, null);
	}

	/**
	 * Climbs parent links until there is no parent or the parent is a document type node. For an
	 * attached node this ends at the Document; a detached subtree ends at its own root and gets
	 * its own cached size. A null input returns null.
	 */
	static Node getTopNode(Node node) {
		if (node != null) {
			while (node.getParentNode() != null
					&& node.getParentNode().getNodeType() != Node.DOCUMENT_TYPE_NODE) {
				node = node.getParentNode();
			}
		}
		return node;
	}

	/**
	 * Returns 0 for a null node. On the first access it computes the size and caches it for later
	 * calls.
	 */
	static int getDocumentSize(Node node) {
		int size = 0;
		Node top = getTopNode(node);
		if (top != null) {
			Object value = top.getUserData(DralelorRhinoXMLImpl.class
					.getName());
			if (value == null) {
				size = calcNodeSize(top);
				storeDocumentSize(top, size);
			} else {
				size = ((Integer) value).intValue();

			}
		}
		return size;
	}

	static void storeDocumentSize(Node node, int size) {
		Node top = getTopNode(node);
		if (top != null) {
			top.setUserData(DralelorRhinoXMLImpl.class.getName(),
					new Integer(size), null);
		}
	}

	/**
	 * Element names count double, attributes count name plus value, and text, CDATA and comments
	 * count their value. Other node types add only their attributes and children. Example: element
	 * "item" with id="7" and text "hi" gives 8 + 3 + 2 = 13.
	 */
	static int calcNodeSize(Node node) {
		int size = 0;

		final int prefixSize = (node.getPrefix() != null) ? node.getPrefix()
				.length() : 0;
		final int nameSize = (node.getNodeName() != null) ? node.getNodeName()
				.length() : 0;
		final int valueSize = (node.getNodeValue() != null) ? node
				.getNodeValue().length() : 0;

		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			size += 2 * (prefixSize + nameSize);
			break;

		case Node.ATTRIBUTE_NODE:
			size += prefixSize + nameSize + valueSize;
			break;

		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			size += valueSize;
			break;

		case Node.COMMENT_NODE:
			size += valueSize;
			break;

		default:
			break;
		}

		// Attributes are summed by calcNodeMapSize, not by recursing through the attribute case.
		if (node.hasAttributes()) {
			size += calcNodeMapSize(node.getAttributes());
		}

		if (node.hasChildNodes()) {
			size += calcNodeListSize(node.getChildNodes());
		}

		return size;
	}

	static int calcNodeListSize(NodeList nodeList) {
		int size = 0;
		for (int i = 0; i < nodeList.getLength(); i++) {
			size += calcNodeSize(nodeList.item(i));
		}
		return size;
	}

	/**
	 * Uses the same prefix + name + value formula as the attribute case, without descending into
	 * an attribute's children.
	 */
	static int calcNodeMapSize(NamedNodeMap nodeMap) {
		int size = 0;
		for (int i = 0; i < nodeMap.getLength(); i++) {
			Node node = nodeMap.item(i);
			final int prefixSize = (node.getPrefix() != null) ? node
					.getPrefix().length() : 0;
			final int nameSize = (node.getNodeName() != null) ? node
					.getNodeName().length() : 0;
			final int valueSize = (node.getNodeValue() != null) ? node
					.getNodeValue().length() : 0;

			size += prefixSize + nameSize + valueSize;
		}
		return size;
	}
}
