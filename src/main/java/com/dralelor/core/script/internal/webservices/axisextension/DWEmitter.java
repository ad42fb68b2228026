package com.dralelor.core.script.internal.webservices.axisextension;

import com.dralelor.core.script.internal.webservices.ClientBindingGenerator;

import java.util.Iterator;
import java.util.Vector;

import org.apache.axis.wsdl.symbolTable.SymTabEntry;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.Utils;
import org.apache.commons.lang.StringUtils;

/**
 * The emitter of the client binding generator.
 * <p>
 * With namespaces on, every XML namespace is mapped to the package
 * <code>namespacePrefix + "." + Utils.makePackageName(namespace)</code>, so that the
 * generated classes of all namespaces lie below the package of the web reference.
 * <p>
 * The emitter is created inside the constructor of the generator, before the fields of the
 * generator are set: they are read when the code is generated.
 */
public class DWEmitter extends Emitter
{
	private final ClientBindingGenerator generator;

	/** Constructor.
	 * @param generator  the generator that uses this emitter.
	 */
	public DWEmitter(ClientBindingGenerator generator)
	{
		super();
		this.generator = generator;
	}

	/**
	 * Maps the namespaces of all symbols before the code is generated.
	 */
	@Override
	protected void sanityCheck(SymbolTable symbolTable)
	{
		if (generator.useNamespaces)
		{
			for (Iterator<?> it = symbolTable.getHashMap().values().iterator(); it.hasNext(); )
			{
				Vector<?> entries = (Vector<?>) it.next();
				for (int i = 0; i < entries.size(); i++)
				{
					mapNamespace(((SymTabEntry) entries.elementAt(i)).getQName().getNamespaceURI());
				}
			}
		}
		super.sanityCheck(symbolTable);
	}

	@Override
	public String getPackage(String namespace)
	{
		if (generator.useNamespaces)
		{
			mapNamespace(namespace);
		}
		return super.getPackage(namespace);
	}

	private void mapNamespace(String namespace)
	{
		if (namespaces != null && namespace != null && !namespaces.containsKey(namespace))
		{
			String packageName = StringUtils.isBlank(namespace) ? null : Utils.makePackageName(namespace);
			namespaces.put(namespace, StringUtils.isBlank(packageName)
				? generator.namespacePrefix : generator.namespacePrefix + "." + packageName);
		}
	}
}
