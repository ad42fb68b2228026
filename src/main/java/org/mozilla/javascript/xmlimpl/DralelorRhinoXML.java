/*
 * Sends each change to an XML DOM tree (appending, inserting, removing or replacing children,
 * setting or removing namespaced attributes, renaming nodes) through one replaceable hook object.
 * That lets an installed implementation run its own code around each change. The default
 * implementation forwards every call straight to the matching org.w3c.dom method and keeps no
 * state.
 */
package org.mozilla.javascript.xmlimpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class DralelorRhinoXML
{
	private static DralelorRhinoXML instance = new DralelorRhinoXMLNil();

	public static DralelorRhinoXML getInstance()
	{
		return instance;
	}

	public static void setInstance(DralelorRhinoXML dx)
	{
		instance = dx;
	}

	public abstract void appendChild( Node self, Node newChild );
	public abstract void insertBefore( Node self, Node newChild, Node refChild ) throws org.w3c.dom.DOMException;
	public abstract void removeChild( Node self, Node oldChild ) throws org.w3c.dom.DOMException;
	public abstract void replaceChild( Node self, Node newChild, Node oldChild ) throws org.w3c.dom.DOMException;
	public abstract void setAttributeNS( Element self, String namespaceURI, String qualifiedName, String value ); 
	/**
	 * node is the element that owns the attribute map self; the default ignores it and removes
	 * only from self.
	 */
	public abstract void removeNamedItemNS( Node node, NamedNodeMap self, String namespaceURI, String name );
	/**
	 * Returns the result of Document.renameNode, which may be the same node renamed or a new node
	 * replacing it, so callers must use the returned node.
	 */
	public abstract Node renameNode( Document doc, Node node, String namespaceURI, String qualifiedName );
	public abstract void clearDocumentSize( Node node );

	/**
	 * Default: self is the node being changed, and any DOMException from the DOM call reaches the
	 * caller unchanged.
	 */
	public static class DralelorRhinoXMLNil extends DralelorRhinoXML
	{
		public void appendChild( Node self, Node newChild )
		{
			self.appendChild( newChild );
		}
		/**
		 * Following DOM rules, a null reference child appends newChild at the end.
		 */
		public void insertBefore( Node self, Node newChild, Node refChlid ) throws DOMException
		{
			self.insertBefore( newChild, refChlid );
		}
		public void removeChild( Node self, Node oldChild ) throws DOMException
		{
			self.removeChild( oldChild );
		}
		public void replaceChild( Node self, Node newChild, Node oldChild ) throws DOMException
		{
			self.replaceChild( newChild, oldChild );
		}
		public void setAttributeNS( Element self, String namespaceURI, String qualifiedName, String value )
		{
			self.setAttributeNS( namespaceURI, qualifiedName, value );
		}
		public void removeNamedItemNS( Node node, NamedNodeMap self, String namespaceURI, String name )
		{
			self.removeNamedItemNS( namespaceURI, name );
		}
		public Node renameNode( Document doc, Node node, String namespaceURI, String qualifiedName )
		{
			return doc.renameNode( node, namespaceURI, qualifiedName );
		}
		/**
		 * The default keeps no per-document record, so there is nothing to clear.
		 */
		public void clearDocumentSize( Node node ) { }
	}
}
