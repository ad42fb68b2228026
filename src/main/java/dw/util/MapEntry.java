/*
 * Wraps a single java.util.Map.Entry for scripts, exposing only its key and value after toAPI
 * conversion. Instances come only through Factory, since the constructor is private.
 */
package dw.util;

import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.capi.adapter.AdapterFactory;

public class MapEntry extends Adapter<java.util.Map.Entry<Object, Object>> {
	public static class Factory extends
			AdapterFactory<MapEntry, java.util.Map.Entry<Object, Object>> {

		@Override
		public MapEntry ctor(java.util.Map.Entry<Object, Object> iobj) {
			return new MapEntry(iobj);
		}

		public static Factory instance = new Factory();

	}

	private MapEntry(java.util.Map.Entry<Object, Object> iobj) {
		super(iobj);

	}

	public Object getKey() {
		return AdapterFactory.toAPI(this.impl.getKey());
	}

	public Object getValue() {
		return AdapterFactory.toAPI(this.impl.getValue());
	}

}
