/*
 * Wraps any Java object as an opaque script value. Its string and primitive forms show only the
 * wrapped class name. As a collection it lists no ids, yet it never reports itself as empty.
 */
package dw.system;

import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.capi.adapter.CollectionSupport;
import com.dralelor.core.script.capi.adapter.IdArray;

public class InternalObject extends Adapter<Object> implements CollectionSupport
{
	public static class Factory extends AdapterFactory<InternalObject, Object> 
	{ 
		public InternalObject ctor(Object iobj) { return new InternalObject(iobj); }
		public static Factory instance = new Factory(); 
	} 
	/**
	 * Private, so instances come only from Factory.ctor.
	 */
	private InternalObject(Object iobj) { super(iobj); }
	
	@Override
	public String valueOf() { return toString(); }
	
	@Override
	public String toString() { return "[InternalObject <"+impl.getClass().getName()+">]"; }

	@Override
	public boolean __empty() { return false; }

	@Override
	public Object[] __getIds() { return IdArray.EMTPY_IDS; }
}
