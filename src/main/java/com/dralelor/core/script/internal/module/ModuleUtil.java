package com.dralelor.core.script.internal.module;

import com.dralelor.core.script.internal.engine.InstanceScope;
import com.dralelor.core.script.util.ContextUtil;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

// module information of a script scope: the 'module' object with its 'id'
// and the cartridge the running script belongs to.

public class ModuleUtil
{
    // defines 'module' with the given id on the scope
    public static void setModuleId(Scriptable scope, String moduleId)
    {
        Scriptable module = ContextUtil.safeGetContext().newObject(scope);
        ScriptableObject.putProperty(module, "id", moduleId);
        ScriptableObject.defineProperty(scope, "module", module, ScriptableObject.DONTENUM);
    }

    // the cartridge of the top-level instance scope, or, inside a CommonJS
    // module, the first part of the module id
    public static String getCurrentCartridge(Scriptable scope)
    {
        Scriptable top = ScriptableObject.getTopLevelScope(scope);
        if (top instanceof InstanceScope)
            return ((InstanceScope)top).getScriptCartridgeName();

        Object module = ScriptableObject.getProperty(top, "module");
        if (!(module instanceof Scriptable))
            return null;
        Object id = ScriptableObject.getProperty((Scriptable)module, "id");
        if (!(id instanceof String))
            return null;
        String moduleId = (String)id;
        int slash = moduleId.indexOf('/');
        return slash > 0 ? moduleId.substring(0, slash) : moduleId;
    }
}
