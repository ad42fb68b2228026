/*
 * Script-facing HashSet backed by java.util.HashSet. The public constructors and clone register
 * each new set with ScriptContext.quotaCollectionCreate. The private constructor used by the
 * Factory does not register.
 */
package dw.util;

import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.internal.engine.ScriptContext;

public class HashSet extends Set<java.util.HashSet<Object>> {

    public static class Factory extends AdapterFactory<HashSet, java.util.HashSet<Object>> {

        @Override
        public HashSet ctor(java.util.HashSet<Object> iobj) {
            return new HashSet(iobj);
        }

        public static Factory instance = new Factory();
    }

    public HashSet() {
        this(new java.util.HashSet<Object>());
        // Registration follows construction, so the quota sees a fully built set.
        ScriptContext.quotaCollectionCreate(this);
    }

    private HashSet(java.util.HashSet<Object> obj) {
        super(obj);
    }

    public HashSet(Collection<java.util.Collection<Object>> collection) {
        // The contents of the given collection are copied into a new set, so duplicates collapse.
        super(new java.util.HashSet<>(collection.__impl()));
        ScriptContext.quotaCollectionCreate(this);
    }

    @Override
    public HashSet clone() {
        HashSet result = Factory.instance.wrap((java.util.HashSet<Object>) impl.clone());
        // The copy counts as a new collection for the quota. Its elements are shared with the
        // original through the shallow clone.
        ScriptContext.quotaCollectionCreate(result);
        return result;
    }

}
