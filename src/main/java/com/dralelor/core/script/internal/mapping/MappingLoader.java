/*
 * Reads an XML mapping description and adds a ClassMapping to a Mapping for each recognized child
 * element of the root. Each element becomes a ClassMapping that is resolved against the given
 * class loader before it is added, and elements that fail to resolve are dropped. Success is
 * judged by whether the shared log is empty, so errors from parsing and from resolving both count.
 */
package com.dralelor.core.script.internal.mapping;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

/**
 * Loads documents that describe the mappings between API classes, Java types and their repspective 
 * adpters mappings.
 */
public class MappingLoader
{
	public MappingLoader() {}
	
	/**
	 * Behaves like loadMapping; the result is whether the log is empty, so a log that already held
	 * text makes this return false even when nothing new failed.
	 */
	public boolean appendMapping(Mapping mapping, InputStream stream, ClassLoader loader, StringBuilder log)
	{
		this.loadMapping(mapping, stream, loader, log);
		return log.length() == 0;
	}
	
	public boolean loadMapping(Mapping mapping, InputStream stream, ClassLoader loader, StringBuilder log)
	{		
		try
        {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        factory.setValidating(false);
	        factory.setCoalescing(true);
	        factory.setExpandEntityReferences(true);
	        factory.setIgnoringComments(true);
	        factory.setIgnoringElementContentWhitespace(true);
	        // do not resolve external entities
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        factory.setXIncludeAware(false);
	        DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(stream);
            Element elm =  doc.getDocumentElement();
            // Only direct children of the root are read: class gives an API class, java gives a
            // plain Java type outside the API, and namespace gives an API namespace; other
            // elements and non-element nodes are ignored.
            for(int i = 0; i < elm.getChildNodes().getLength(); i++)
            {
                Node node = elm.getChildNodes().item(i);
                if(node.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element element = (Element)node;
                    if("class".equals(element.getTagName()))
                    {
                        ClassMapping classMapping = this.parseClass(element, true, false, loader, log);
                        if(classMapping != null)
                            mapping.addClassMapping(classMapping);
                    }
                    else if("java".equals(element.getTagName()))
                    {
                    	ClassMapping classMapping = this.parseClass(element, false, false, loader, log);
                        if(classMapping != null)
                            mapping.addClassMapping(classMapping);
                    }
                    else if("namespace".equals(element.getTagName()))
                    {
                    	ClassMapping classMapping = this.parseClass(element, true, true, loader, log);
                        if(classMapping != null)
                            mapping.addClassMapping(classMapping);
                    }
                }
            }
        } 
                    
        catch (SAXParseException ex)
	    {
	    	// Parse errors are reported with their line and column; parse fails before the loop
	    	// runs, so no mapping from this stream is added.
	    	log.append("ERROR: Reading scripting API description in line " + ex.getLineNumber() + ", column " + ex.getColumnNumber() + "[" + ex + "]\n");
	    }                
        catch (Exception ex)
        {
            ex.printStackTrace();
            log.append("ERROR: reading scripting API description [" + ex + "]\n");
        }
		// The result reflects the whole log, including any text written before this call.
		return log.length() == 0;
	}
	
    private ClassMapping parseClass(Element classElement, boolean implsAPI, boolean isNamespace, ClassLoader loader, StringBuilder log)
    {
    	String className = classElement.hasAttribute("class") ? classElement.getAttribute("class") : null;
    	String adapterClassName = classElement.hasAttribute("adapter") ? classElement.getAttribute("adapter") : null;
    	// A missing class attribute is logged, but the mapping is still built and resolved with a
    	// null class name.
    	if(className == null)
    		log.append("ERROR: Missing attribute 'class'\n");
        ClassMapping cmap = new ClassMapping(className, adapterClassName, implsAPI, isNamespace);
        if(!cmap.resolve(loader, log))
            // unresolved mappings are skipped, the error is already logged
            return null;
        return cmap;
    }
	    
	
}
