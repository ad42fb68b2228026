/*
 * Builds a script-accessible client for one named web reference. The constructor finds the WSDL
 * and its optional properties file through the current script environment and parses the WSDL with
 * imports. It then generates client binding classes into a shared work directory and opens a class
 * loader over that directory. getService and getDefaultService later load the generated locator
 * class from that loader and return a stub whose read timeout is clamped by WebReferenceConfig.
 * The constructor also writes the factory's timeout limits into WebReferenceConfig's static
 * fields, so the latest construction sets them for every reference.
 */
package com.dralelor.core.script.internal.webservices;

import com.dralelor.core.activity.Activity;
import com.dralelor.core.activity.ActivityType;
import com.dralelor.core.script.internal.engine.ScriptContext;
import com.dralelor.kernel.Kernel;
import com.dralelor.kernel.logging.KernelLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.apache.axis.client.Stub;
import org.apache.axis.wsdl.toJava.Utils;
import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.ScriptRuntime;

public class WebReference
{

	/**
	 * Generated classes live in the package "webreferences.<refname>"; isWebReferenceClass checks
	 * only this name prefix.
	 */
	public static final String WEBREFERENCES_PACKAGE = "webreferences";
	// timestamp update delta to avoid frequent checks on the WSDL file
	public static final int TIMESTAMP_DELTA = 6000;
	public static final String SERIVCE_CONNECTION_TIMEOUT = "dralelor.script.webReference.connectionTimeout";
	static final String MIN_SERIVCE_CONNECTION_TIMEOUT = "dw.timeout.min.con.webref";
	static final String MAX_SERIVCE_CONNECTION_TIMEOUT = "dw.timeout.max.con.webref";
	/**
	 * Key in the reference's properties file; Boolean.parseBoolean makes only a case-insensitive
	 * "true" enable namespaces, and a missing key leaves them off.
	 */
	private static final String USE_NAMESPACE_PROP = "namespace";

	/**
	 * Filled lazily by getGeneratorDirectory; the same "webrefgen" directory serves all
	 * references, whose code is kept apart by package name.
	 */
	protected File genDir;

	/*
	 * Checks whether the class belongs to the generated web reference package
	 */
	public static boolean isWebReferenceClass(Class<?> clazz)
	{
		return clazz.getName().startsWith(WEBREFERENCES_PACKAGE);
	}

	private final String refname;
	private final String wsdlCartridge;
	private final File wsdlFile;
	private final File wsdlPropsFile;
	/**
	 * Decides both how bindings are generated and how getService maps a service name to its
	 * locator class.
	 */
	private boolean useNamespaces = false;
	private final long wsdlTimeStamp;
	/**
	 * Time of the last real file check; hasWSDLChanged uses it to skip checks closer together than
	 * TIMESTAMP_DELTA.
	 */
	private long checkTimeStamp = 0;
	private final String wsdlPackageName;
	private Definition wsdl;
	private ClassLoader webrefClassLoader;

	WebReference(String cartridge, String wsdlRefName, int maxSFTimeoutMillis, int maxJobTimeoutMillis, 
		     int connectionTimeoutMillis, int minConnectionTimeoutMillis, int maxConnectionTimeoutMillis)
	{
		// Get file and entry name from references setting from context cartridge
		wsdlFile = ScriptContext.getCurrentEnvCallBack().getWSDLForWebReference(cartridge, wsdlRefName);
		wsdlPropsFile = ScriptContext.getCurrentEnvCallBack().getWSDLPropertiesForWebReference(cartridge, wsdlRefName);
		// Runs before the WSDL existence check, so an unreadable properties file is reported even
		// when the WSDL is missing.
		initUseNamespaces();
		wsdlCartridge = cartridge;

		if (wsdlFile == null || !wsdlFile.exists())
		{
			throw ScriptRuntime.constructError("ReferenceError", "WSDL file for webreference '" + wsdlRefName + "' doesn't exist.");
		}

		refname = wsdlRefName;
		wsdlTimeStamp = wsdlFile.lastModified();
		
		// Starting at now means the file is first compared at least 6000 ms after construction.
		checkTimeStamp = System.currentTimeMillis();

		// Set default connection timeouts
		WebReferenceConfig.setDefaultConnectionTimeout(connectionTimeoutMillis);
		// These are static setters, so the values apply to all references, not just this one.
		WebReferenceConfig.setMinimumConnectionTimeout(minConnectionTimeoutMillis);
		WebReferenceConfig.setMaximumConnectionTimeout(maxConnectionTimeoutMillis);

		// Set the maximum read timeouts
		WebReferenceConfig.setMaximumSFReadTimeout(maxSFTimeoutMillis);
		WebReferenceConfig.setMaximumJobReadTimeout(maxJobTimeoutMillis);

		// For example, reference "Orders" yields package "webreferences.Orders".
		wsdlPackageName = WEBREFERENCES_PACKAGE + "." + wsdlRefName;
		boolean success = false;
		// Collects the generator's output, which becomes the error text when generation reports
		// failure.
		ByteArrayOutputStream errorOut = new ByteArrayOutputStream();
		try
		{
			WSDLFactory wsdlFactory = WSDLFactory.newInstance();

			WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
			wsdlReader.setFeature("javax.wsdl.verbose", false);
			// Imports are resolved through the locator below, which also gets the generator
			// directory.
			wsdlReader.setFeature("javax.wsdl.importDocuments", true);

			WSDLLocator loc = new WebReferenceWSDLLocator(wsdlFile.getAbsolutePath(), this.getGeneratorDirectory().getAbsolutePath(), wsdlRefName );

			// Cache the info of the wsdl
			wsdl = wsdlReader.readWSDL(loc);
			// Only logs; any problem inside is swallowed, so it never stops the load.
			logBindingStyles();

			// Create source code
			ClientBindingGenerator cbg = new ClientBindingGenerator(useNamespaces, wsdlPackageName);
			// Generation can fail without an exception by returning false, which is handled after
			// the try block.
			success = cbg.generate(wsdlFile.getAbsolutePath(), getGeneratorDirectory().getAbsolutePath(), wsdlPackageName, errorOut, this.useNamespaces);

			// The loader covers the whole generator directory with the thread's context class
			// loader as parent; getService loads locators only through it.
			webrefClassLoader = new URLClassLoader(new URL[] {this.getGeneratorDirectory().toURI().toURL()},
						Thread.currentThread().getContextClassLoader());
		}
		catch (Exception exc)
		{
			// Any failure in parsing, generation or URL conversion becomes a script ReferenceError
			// carrying the exception text.
			throw ScriptRuntime.constructError("ReferenceError", "Failed to load and compile WSDL for '" + wsdlFile + "'." + " Reason: " + exc);
		}

		if (!success)
		{
			throw ScriptRuntime.constructError("ReferenceError", "Failed to load and compile WSDL for '" + wsdlFile + "'.\n" + errorOut.toString());
		}
	}
	
	private void initUseNamespaces()
	{
		if (this.wsdlPropsFile != null && this.wsdlPropsFile.exists())
		{
			try (FileReader reader = new FileReader(this.wsdlPropsFile))
			{
				Properties props = new Properties ();
				props.load(reader);
				// A missing key gives null, which parseBoolean turns into false.
				String prop_val = (String) props.get(USE_NAMESPACE_PROP);
				this.useNamespaces = Boolean.parseBoolean(prop_val);
			}
			catch (Exception exc)
			{
				throw ScriptRuntime.constructError("ReferenceError", "Failed to load properties file for WSDL '" + wsdlFile + "'." + " Reason: " + exc);
			}
		}
	}

	private File getGeneratorDirectory()
	{			
		if (genDir == null)
		{
			File work = ScriptContext.getCurrentEnvCallBack().getWorkDirectory();
			genDir = new File(work, "webrefgen");
			if (!genDir.exists())
			{
				// The exists check comes first because mkdirs returns false for a directory that
				// is already there.
				if( !genDir.mkdirs() )
				{
					throw ScriptRuntime.constructError("ReferenceError",
							"Creating dynamic webservice binding source folder '" + genDir.getAbsolutePath() + "' failed.");
				}
			}
		}
		return genDir;
	}

	public ClassLoader getWebRefClassLoader()
	{
		return webrefClassLoader;
	}

	/**
	 * Try to determine if the WSDL file was changed outside
	 * of the Script context.
	 */
	public boolean hasWSDLChanged()
	{
		// Throttles file access: with a check at t=0, a call at t=5000 returns false without
		// reading the file, while one at t=6001 compares lastModified. A deleted file reports 0
		// and so counts as changed.
		long now = System.currentTimeMillis();
		if (now > checkTimeStamp + TIMESTAMP_DELTA)
		{
			checkTimeStamp = now;
			//see if last modified dates currently match
			return wsdlFile.lastModified() != wsdlTimeStamp;
		}
		return false;
	}

	/**
	 * Get service and port from the passed WebReference.
	 * The port is determined as follows.
	 *  1) take the first service by name
	 *  2) sort the ports by name and take the first port that has a SOAP address 
	 */
	public Object getDefaultService()
	{
		if (wsdl != null)
		{
			if (wsdl.getServices().size() > 0)
			{
				// Services are ordered case-insensitively by local name and the first one is used,
				// e.g. "orderService" before "Payment".
				List<QName> serviceQNames = this.getServiceQNames();
				Service service = (Service) wsdl.getServices().get(serviceQNames.get(0));

				// Ports are tried in case-insensitive name order, e.g. "soapPort" before
				// "SoapPort12".
				List<String> portNames = new ArrayList<String> (service.getPorts().keySet());
				Collections.sort(portNames, new Comparator<String>()
				{
					@Override
					public int compare(String s0, String s1)
					{
						return s0.compareToIgnoreCase(s1);
					}
				});

				String portName = null;
				for (Iterator<String> ppi = portNames.iterator(); ppi.hasNext(); )
				{
					portName = ppi.next();
					Port port = service.getPort(portName);

					// A port qualifies only if one of its extensibility elements is a SOAPAddress.
					Iterator bi = port.getExtensibilityElements().iterator();
					while (bi != null && bi.hasNext())
					{
						Object binding = bi.next();
						if (binding instanceof SOAPAddress)
						{
							// Passing the QName skips the name matching in the String overload.
							return getService(service.getQName(), portName);
						}
					}
				}

				// Reached when no port of the first service has a SOAP address.
				throw ScriptRuntime.typeError("Couldn't determine default port in service '" + this.refname + "'.");
			}
			else
			{
				throw ScriptRuntime.typeError("Couldn't determine default service in service '" + this.refname + "'.");
			}
		}

		throw ScriptRuntime.typeError("Internal Error: WebReference not initialized in a propert way.");
	}

	private void logBindingStyles()
	{
		// silently ignore all issues
		if (this.wsdl == null)
		{
			return;
		}
		try
		{
			Map bindings = wsdl.getBindings();
			if (bindings != null && bindings.values() != null)
			{
				for (Iterator iter = bindings.values().iterator(); iter != null && iter.hasNext(); )
				{
					Binding binding = (Binding) iter.next();
					if (binding != null)
					{
						List elements = binding.getExtensibilityElements();
						if (elements != null)
						{
							for (Iterator elementIter = elements.iterator(); elementIter != null && elementIter.hasNext(); )
							{
								Object target = elementIter.next();
								if (target instanceof SOAPBinding)
								{
									// The style logged comes from the SOAP binding element, for
									// example "document" or "rpc".
									String message = "WSDL file: " + wsdl.getDocumentBaseURI() + ", Binding: " + binding.getQName() + ", Style: " + ((SOAPBinding) target).getStyle();

									KernelLogger.getAPILog(WebReference.class).info(message);
								}
							}
						}
					}

				}
			}
		}
		catch (Throwable t)
		{
		}
	}

	private List<QName> getServiceQNames()
	{
		if (wsdl != null)
		{
			if (wsdl.getServices().size() > 0)
			{
				List<QName> serviceQNames = new ArrayList<QName> (wsdl.getServices().keySet());
				Collections.sort(serviceQNames, new Comparator<QName>()
					{
						@Override
						public int compare(QName q0, QName q1)
						{
							// Only local parts are compared; namespaces do not affect the order.
							return (q0.getLocalPart()).compareToIgnoreCase(q1.getLocalPart());
						}
					});
				return serviceQNames;
			}
			else
			{
				throw ScriptRuntime.typeError("Couldn't determine default service in service '" + this.refname + "'.");
			}
		}

		throw ScriptRuntime.typeError("Internal Error: WebReference not initialized in a propert way.");
	}

	/**
	 * Get service and port from the passed WebReference
	 */
	public Object getService(String serviceName, String portName)
	{
		if (!useNamespaces)
		{
			// Without namespaces the QName carries only the local name, which is all the QName
			// overload uses in that mode.
			return this.getService(new QName(serviceName), portName);
		}
		// A service matches if its local part equals either the given name or its Axis Java class
		// form, and the first match in sorted order wins.
		String simpleClassName = Utils.xmlNameToJavaClass(serviceName);
		QName foundIt = null;
		List<QName> serviceQNames = getServiceQNames();
		
		for (QName serviceQName : serviceQNames)
		{
			String localPart = serviceQName.getLocalPart();
			if (localPart != null && (localPart.equals(serviceName) || localPart.equals(simpleClassName)))
			{
				foundIt = serviceQName;
				break;
			}
		}
		if (foundIt != null)
		{
			return this.getService(foundIt, portName);
		}
		throw ScriptRuntime.typeError("Couldn't determine service '" + serviceName + "' in service '" + this.refname + "'.");
	}

	/**
	 * Get service and port from the passed WebReference
	 */
	public Object getService(QName serviceQName, String portName)
	{
		if (wsdl != null)
		{			
			String serviceClassName = null;
			Class<?> serviceClass = null;	
			String serviceName = serviceQName.getLocalPart();
			String simpleClassName = Utils.xmlNameToJavaClass(serviceName);
			// With namespaces, the generated class sits in a sub-package derived from the service
			// namespace, so that package is prefixed to the class name.
			if (useNamespaces)
			{
				String namespace = serviceQName.getNamespaceURI();
				if (!StringUtils.isBlank(namespace))
				{
					String packageName = Utils.makePackageName(namespace);
					if (!StringUtils.isBlank(packageName))
					{
						simpleClassName = packageName + "." + simpleClassName;
					}
				}
			}
			
			try
			{
				// For reference "Orders" and class name "OrderService", this first tries
				// "webreferences.Orders.OrderServiceLocator" and then
				// "webreferences.Orders.OrderService_ServiceLocator".
				serviceClassName = wsdlPackageName + "." + simpleClassName + "Locator";
				serviceClass = webrefClassLoader.loadClass(serviceClassName);
			}
			catch (ClassNotFoundException exc)
			{
			}
			if (serviceClass == null)
			{
				try // try the alternative locator class name
				{
					serviceClassName = wsdlPackageName + "." + simpleClassName + "_ServiceLocator";
				    serviceClass = webrefClassLoader.loadClass(serviceClassName);
				}
				catch (ClassNotFoundException exc)
				{
					// Both names failing means the generated code or loader does not hold the
					// locator.
					throw ScriptRuntime.typeError("Internal Error: Couldn't find service locator class. Mostly likely internal issue with WebReference code generation or class loading."); 
				}
			}
			
			try
			{
				serviceClass = webrefClassLoader.loadClass(serviceClassName);				
				javax.xml.rpc.Service service = (javax.xml.rpc.Service)serviceClass.newInstance();
				// The port is looked up by its bare local name, with no service interface class.
				Object stub = service.getPort(new QName(portName), null);
				((Stub)stub)._setProperty("__wsdlFileName", wsdlFile.getAbsolutePath());
				// Applied to each new stub, so later changes to the context timeout or limits
				// affect only stubs created afterwards.
				initTimeouts((Stub) stub);
				return stub;
			}
			catch (Exception ex)
			{
				// Wraps any failure here, such as instantiation or a returned port that is not an
				// Axis Stub.
				throw ScriptRuntime.typeError("Failed to create service for '" + serviceName + "' and port '" + portName + "'. " + "Reason: " + ex);
			}
		}

		throw ScriptRuntime.typeError("Internal Error: WebReference not initialized in a propert way.");
	}

	/**
	 * Initialize the read timeout for the stub, clamped to the configured limits.
	 */
	private void initTimeouts(Stub stub)
	{
		//Initialize the read timeout
		int stubReadTimeout = 0;
		ScriptContext cx = ScriptContext.getCurrentContext();
		if (cx != null && cx.getTimeout() > 0)
		{
			// The script context's timeout is the starting value; without one it stays 0 and is
			// later raised to the minimum.
			stubReadTimeout = (int) cx.getTimeout();
		}

		int maxStubReadTimeout = 0;

		Activity activity = Kernel.getInstance().getCurrentActivity();
		// Storefront activities use the storefront limit; every other activity, or none, uses the
		// job limit.
		if (activity != null && ActivityType.STOREFRONT.getName().equals(activity.getType().getName()))
		{
			maxStubReadTimeout = WebReferenceConfig.getMaximumSFReadTimeout();
		}
		else
		{
			maxStubReadTimeout = WebReferenceConfig.getMaximumJobReadTimeout();
		}

		//Set the stub read timeout
		if (stubReadTimeout > maxStubReadTimeout)
		{
			// For example, a 200000 ms script timeout in a storefront with a 120000 ms limit
			// becomes 120000, while 10000 ms rises to the fixed 30000 ms minimum. A value is only
			// lowered or raised, never both.
			stubReadTimeout = maxStubReadTimeout;
		}
		else if (stubReadTimeout < WebReferenceConfig.getMinimumReadTimeout().intValue())
		{
			stubReadTimeout = WebReferenceConfig.getMinimumReadTimeout().intValue();
		}

		// Axis Stub timeouts are in milliseconds.
		stub.setTimeout(stubReadTimeout);
	}

	public String getPackageName()
	{
		return wsdlPackageName;
	}
}
