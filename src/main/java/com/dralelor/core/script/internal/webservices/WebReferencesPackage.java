package com.dralelor.core.script.internal.webservices;

import com.dralelor.core.script.internal.module.ModuleUtil;
import com.dralelor.kernel.Kernel;

import org.mozilla.javascript.NativeJavaPackage;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * Top-level "webreferences" package. Every name read from it resolves to a web reference package.
 */
public class WebReferencesPackage extends NativeJavaPackage
{
	static final long serialVersionUID = -7347318224219839379L;

	public WebReferencesPackage(ClassLoader webrefLoader)
	{
		super("webreferences", webrefLoader);
	}

	/**
	 * Returns a package for the web reference with the specified name
	 * in the current cartridge.
	 */
	@Override
	public synchronized Object get(String name, Scriptable start)
	{
		// Each lookup builds a new package for the name within the calling cartridge. synchronized
		// makes concurrent lookups run one at a time.
		String cartridge = ModuleUtil.getCurrentCartridge(start);
		WebReferenceFactory factory = Kernel.getInstance().getBean(WebReferenceFactory.class);
		WebReference webref = factory.getReference (name, cartridge);
		WebReferencePackage webrefpkg = new WebReferencePackage (webref);
		
		// Sets this package as prototype and parent so that scope lookups from the new package
		// reach this one.
		ScriptRuntime.setObjectProtoAndParent(webrefpkg, this);
		
		return webrefpkg;
	}
	
	/** Always returns true.
	 * 
	 * @param name   the name of the object to test existence.
	 * @param start  the scope object.
	 * @return true
	 */
	@Override
	public boolean has(String name, Scriptable start)
	{
		// Since we must generate the service during runtime we return true
		return true;
	}
}
