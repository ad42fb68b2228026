/*
 * Script-facing LinkedHashMap backed by java.util.LinkedHashMap, which keeps insertion order.
 * Shared map behaviour comes from Map, and instances are built through the nested Factory.
 */
package dw.util;

import com.dralelor.core.script.capi.adapter.AdapterFactory;

public class LinkedHashMap extends Map<java.util.LinkedHashMap<Object, Object>> {

    public static class Factory extends AdapterFactory<LinkedHashMap, java.util.LinkedHashMap<Object, Object>> {

        @Override
        public LinkedHashMap ctor(java.util.LinkedHashMap<Object, Object> iobj) {
            return new LinkedHashMap(iobj);
        }

        public static Factory instance = new Factory();
    }

    public LinkedHashMap() {
        this(new java.util.LinkedHashMap<Object, Object>());
    }

    private LinkedHashMap(java.util.LinkedHashMap<Object, Object> obj) {
        super(obj);
    }

    @Override
    public LinkedHashMap clone() {
        // The shallow clone keeps the same order and shares keys and values with the original.
        return Factory.instance.wrap((java.util.LinkedHashMap<Object, Object>) impl.clone());
    }
}
