/*
 * Script-facing LinkedHashSet backed by java.util.LinkedHashSet, so iteration follows insertion
 * order. The public constructors and clone register new sets with
 * ScriptContext.quotaCollectionCreate. The Factory path through the private constructor does not
 * register.
 */
package dw.util;

import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.internal.engine.ScriptContext;

public class LinkedHashSet extends Set<java.util.LinkedHashSet<Object>> {

    public static class Factory extends AdapterFactory<LinkedHashSet, java.util.LinkedHashSet<Object>> {

        @Override
        public LinkedHashSet ctor(java.util.LinkedHashSet<Object> iobj) {
            return new LinkedHashSet(iobj);
        }

        public static Factory instance = new Factory();
    }

    public LinkedHashSet() {
        this(new java.util.LinkedHashSet<Object>());
        ScriptContext.quotaCollectionCreate(this);
    }

    private LinkedHashSet(java.util.LinkedHashSet<Object> obj) {
        super(obj);
    }

    public LinkedHashSet(Collection<java.util.Collection<Object>> collection) {
        // The source collection's internal contents are copied in their iteration order, and a
        // repeat of an element already present is dropped.
        super(new java.util.LinkedHashSet<>(collection.__impl()));
        ScriptContext.quotaCollectionCreate(this);
    }

    @Override
    public LinkedHashSet clone() {
        LinkedHashSet result = Factory.instance.wrap((java.util.LinkedHashSet<Object>) impl.clone());
        // The clone is registered as a separate collection for the quota.
        ScriptContext.quotaCollectionCreate(result);
        return result;
    }

}
