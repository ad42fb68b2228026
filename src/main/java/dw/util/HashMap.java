/*
 * Script-facing HashMap backed by java.util.HashMap, with shared behaviour inherited from Map and
 * instances built through the nested Factory.
 */
package dw.util;

import com.dralelor.core.script.capi.adapter.AdapterFactory;

public class HashMap extends Map<java.util.HashMap<Object, Object>> {

    public static class Factory extends AdapterFactory<HashMap, java.util.HashMap<Object, Object>> {

        @Override
        public HashMap ctor(java.util.HashMap<Object, Object> iobj) {
            return new HashMap(iobj);
        }

        public static Factory instance = new Factory();
    }

    public HashMap() {
        this(new java.util.HashMap<Object, Object>());
    }

    private HashMap(java.util.HashMap<Object, Object> obj) {
        super(obj);
    }

    @Override
    public HashMap clone() {
        // HashMap.clone is shallow, so keys and values are shared with the original.
        return Factory.instance.wrap((java.util.HashMap<Object, Object>) impl.clone());
    }

}
