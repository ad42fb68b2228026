package com.dralelor.core.script.internal.hooks;

import com.dralelor.core.script.capi.Engine;
import com.dralelor.core.script.capi.EnvironmentCallBack;
import com.dralelor.core.script.internal.module.ModuleFileSystem;
import com.dralelor.core.script.internal.module.ModuleId;
import com.dralelor.core.script.internal.module.PackageJSON;
import com.dralelor.kernel.logging.KernelLogger;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;

/**
 * Hook architecture and implementation. The core of this implementation is the {@code HookRegistry}
 * which maintains the information on which script implements which extension point definition.
 */
public class HookRegistry
{
    /*
     * Logger.
     */
    private static KernelLogger CUSTOM_LOGGER =
                    KernelLogger.getCustomLogger("hooks");

    /*
     * The cache time for a loaded hook file in milliseconds.
     */
    static final long CACHE_TIME = 1000 * 20;

    /*
     * Accessor for the global script registry that keeps track of which scripts implement which
     * hook. Cartridge scoped map to a list of script names which are used to resolve them with the
     * engine module file system.
     */
    private HookRegistry.ScriptRegistry registry = new ScriptRegistry();

    /**
     * Compared by identity with the engine's file system to detect a replacement.
     */
    private ModuleFileSystem cachedFileSystem;

    /**
     * Any cartridge registry loaded earlier than this time is reloaded on its next lookup.
     */
    private long clearTime = System.currentTimeMillis();

    /*
     * The Engine owning this hook registry.
     */
    private Engine engine;

    /**
     * Associates the registry with the passed engine.
     * @param engine The engine to associate with this instance.
     */
    public HookRegistry(Engine engine)
    {
        this.engine = engine;
    }

    /**
     * Get the engine's module file system. A changed file system invalidates all loaded registries.
     */
    ModuleFileSystem getModuleFileSystem()
    {
        // On a file system change, clearTime becomes one millisecond before now. Example: a change
        // found at 10 000 sets 9 999, so a registry loaded at 9 998 reloads and one loaded at 10
        // 000 does not.
        if (cachedFileSystem != engine.getModuleFileSytem())
        {
            cachedFileSystem = engine.getModuleFileSytem();
            clearTime = System.currentTimeMillis() - 1;
        }
        return cachedFileSystem;
    }

    /**
     * Check whether hooks are registered for the given extension point.
     * @param extensionPoint The extension point to check.
     * @return
     * True or false.
     */
    public boolean hasEntries(EnvironmentCallBack env, String extensionPoint)
    {
        // Stops at the first cartridge with hooks. The lookup may load that cartridge's registry
        // as a side effect.
        List<String> cartridges = env.getCartridgeList();
        for (String cartridge : cartridges)
        {
            List<ScriptHook> list = registry.find(cartridge, extensionPoint);
            if (!list.isEmpty())
                return true;
        }
        return false;
    }

    /**
     * Obtain registered hook modules for an extension point.
     * @param extensionPoint The extension point to return the hook modules for.
     * 
     * @return The list of hook modules. The list is ordered by the
     * cartridge order and "registration order of the module".
     */
    public List<ScriptHook> getEntries(EnvironmentCallBack env, String extensionPoint)
    {
        List<String> cartridges = env.getCartridgeList();
        List<ScriptHook> result = new ArrayList<HookRegistry.ScriptHook>();

        // Result order is the cartridge list order, then the order of the hooks file entries.
        for (String cartridge : cartridges)
        {
            List<ScriptHook> list = registry.find(cartridge, extensionPoint);
            result.addAll(list);
        }
        return result;
    }

    /**
     * The target function in a JavaScript hook.
     */
    public static class ScriptHook
    {
        /**
         * The extension point this script is used for.
         */
        private final String extensionPoint;
        /**
         * The module that implements the extension point.
         */
        private final ModuleId moduleId;

        /**
         * Store the arguments.
         * @param extensionPoint The extension point name.
         * @param hookModuleId The modeul id of the module that exports the function for this extension point.
         */
        public ScriptHook(String extensionPoint, ModuleId hookModuleId)
        {
            this.extensionPoint = extensionPoint;
            this.moduleId = hookModuleId;
        }

        /**
         * Get the extension point name.
         * @return
         * The name.
         */
        public String getExtensionPoint()
        {
            return extensionPoint;
        }

        /**
         * Get the script module id.
         * @return
         * The module id.
         */
        public ModuleId getModuleId()
        {
            return moduleId;
        }
    }

    /**
     * Maintains a thread safe registry of hook entry points. The data structure is built towards a low cost read access but
     * updates can be expensive and a bit unsafe.
     */
    class ScriptRegistry
    {
        /**
         * Map cartridge name to registered hooks.
         */
        private ConcurrentMap<String, CartridgeRegistry> cartridges =
                        new ConcurrentHashMap<String, CartridgeRegistry>();

        private ReentrantLock loadLock = new ReentrantLock();

        /**
         * Trigger loading of a cartridge registry if not yet done or expired and refreshed in case the file system
         * changed. Then get all registered scripts for the given extension point.
         * @param cartridge The name of the cartridge to get the script hook
         *                  registrations from.
         * @param extensionPoint The extension point to get the registration for.
         * @return
         * List of registered hook modules.
         */
        List<ScriptHook> find(String cartridge, String extensionPoint)
        {
            CartridgeRegistry registry = cartridges.get(cartridge);

            // a changed file system moves the clear time
            getModuleFileSystem();
            // Reload when nothing is cached, when the cache is older than CACHE_TIME, or when the
            // file system changed. Example: a registry loaded at 1 000 is stale from 21 001.
            if ((registry == null || registry.getLoadTime() + CACHE_TIME < System
                            .currentTimeMillis())
                            || (registry.getLoadTime() < clearTime))
            {
                // with nothing loaded yet to fall back on, wait for a load in progress
                if (registry == null)
                {
                    // Blocking is needed only when there is nothing to serve. With a cached
                    // registry, tryLock lets readers keep using the old one while another thread
                    // reloads.
                    loadLock.lock();
                }
                // After lock() above, the thread already holds the lock, so tryLock is skipped and
                // the single unlock balances it. A thread that waited for the lock still loads
                // again.
                if (loadLock.isHeldByCurrentThread() || loadLock.tryLock())
                {
                    try
                    {
                        // load the entries
                        registry = new CartridgeRegistry(cartridge);
                        // The registry is filled completely before it is published, so readers
                        // never see a partial map. If load throws, the previous entry stays and
                        // the lock is still released.
                        registry.load();
                        cartridges.put(cartridge, registry);
                    }
                    finally
                    {
                        loadLock.unlock();
                    }
                }
            }

            // Note: Registry might have been reloaded by another thread.
            registry = cartridges.get(cartridge);
            if (registry != null)
            {
                List<ScriptHook> list = registry.find(extensionPoint);
                if (list != null)
                    return list;
            }
            // Unknown cartridges and extension points yield an immutable empty list.
            return Collections.emptyList();
        }
    }

    /**
     * Maintains the hook enties for a cartridge. Can be refreshed at any time by reloading the package json and hook files.
     * The map maintained in this class is not thread safe but the map is stored in a concurrent map.
     */
    class CartridgeRegistry
    {
        /**
         * The name of the cartridge that this registry belongs to.
         */
        private String cartridgeName;
        /**
         * Extension point name to call to the registered hook modules. The hook modules are given as modules
         * ids for cartridge and the list is ordered by execution order.
         */
        private Map<String, List<ScriptHook>> hookMap = new HashMap<String, List<ScriptHook>>();

        /**
         * The time of loading this registry. If the client notes a loadTime which is younger that this load time then the
         * client knows that the registry information is up to date. No need to use synchronization for the loadTime.
         */
        private long loadTime;

        /**
         * Instantiate the cartridge hook registry for the given cartridge and set the load time so that the
         * next time access to this information adds it will trigger a load.
         *
         * @param cartridgeName The cartridge to load the hooks for.
         */
        CartridgeRegistry(String cartridgeName)
        {
            this.cartridgeName = cartridgeName;
            // Zero is older than any clearTime and any cache window, so a registry that was never
            // loaded always counts as stale.
            loadTime = 0L;
        }

        long getLoadTime()
        {
            return loadTime;
        }

        private void assertRelativePath(String path)
        {
            // Anything else throws IllegalArgumentException and aborts loading the whole
            // cartridge.
            Preconditions.checkArgument(path.startsWith("./") || path.startsWith("../")
                            || path.startsWith("~/"), "path to hooks must be relative");
        }

        /**
         * Trigger reload of the registry.
         */
        private void load()
        {
            // Taken before reading, so the cache window is counted from the start of the load.
            loadTime = System.currentTimeMillis();
            ModuleId packagePath =
                            new ModuleId(cartridgeName + '/' + "package.json");
            PackageJSON packageJson = new PackageJSON();
            // A cartridge without a readable package.json gets an empty registry, which is cached
            // like any other.
            if (packageJson.load(getModuleFileSystem(), packagePath))
            {
                // Get the hooks file, if any.
                String hooksName = packageJson.getString("hooks");
                if (hooksName != null)
                {
                    assertRelativePath(hooksName);

                    // The hooks path is resolved against the directory of package.json.
                    ModuleId hooksModuleId = packagePath.resolveRelativeToParent(hooksName);
                    loadHooksFile(hooksModuleId);
                }
            }
        }

        private void loadHooksFile(ModuleId hooksModuleId)
        {
            // A missing hooks file only produces a warning and leaves the registry empty.
            Reader reader = getModuleFileSystem().readFile(hooksModuleId);
            if (reader != null)
            {
                CUSTOM_LOGGER.info("Reading '" + hooksModuleId + "'...");
                ObjectMapper mapper = new ObjectMapper();
                try
                {
                    JsonNode root = mapper.readValue(reader, JsonNode.class);
                    if (root != null)
                    {
                        JsonNode hooks = root.get("hooks");
                        // This IOException, like a parse error, is rethrown unchecked at the catch
                        // below after the reader is closed.
                        if (hooks == null || !(hooks instanceof ArrayNode))
                        {
                            throw new IOException(
                                            "missing top level 'hooks' entry or not an array in hooks file");
                        }
                        Iterator<JsonNode> nodes = ((ArrayNode)hooks).getElements();
                        while (nodes.hasNext())
                        {
                            JsonNode hook = nodes.next();
                            loadHookNode(hooksModuleId, hook);
                        }
                    }
                }
                catch (IOException ioexc)
                {
                    Throwables.propagate(ioexc);
                }
                finally
                {
                    Closeables.closeQuietly(reader);
                }
            }
            else
            {
                // A missing hooks file is only logged.
                CUSTOM_LOGGER
                                .warn("Reference to hooks file at '" + hooksModuleId
                                                + "',  but file doesn't exist.");
            }
        }

        private void loadHookNode(ModuleId hooksModuleId, JsonNode node) throws IOException
        {
            // Missing keys abort the whole file. Keys whose values are not text give null and are
            // skipped silently.
            if (node.has("name") && node.has("script"))
            {
                String name = node.get("name").getTextValue();
                String script = node.get("script").getTextValue();
                if (name != null && script != null)
                {
                    assertRelativePath(script);
                    // Resolved relative to the directory of the hooks file, not of package.json.
                    ModuleId hookModuleId = hooksModuleId.resolveRelativeToParent(script);
                    ScriptHook entry = new ScriptHook(name, hookModuleId);
                    add(entry);
                    CUSTOM_LOGGER.info("Adding script '" + name + "' = '" + hookModuleId
                                    + "' from " + hooksModuleId);
                }
            }
            else
            {
                throw new IOException(
                                "missing 'name' and/or 'script' entry for hook in hooks module: "
                                                + hooksModuleId);
            }
        }

        private void add(ScriptHook entry)
        {
            // Duplicates are kept. Several modules for one extension point run in file order.
            List<ScriptHook> list = hookMap.get(entry.getExtensionPoint());
            if (list == null)
            {
                list = new ArrayList<ScriptHook>();
                hookMap.put(entry.getExtensionPoint(), list);
            }
            list.add(entry);
        }

        /**
         * Return hooks for the given extension point. maybe null.
         *
         * @param extensionPoint
         * @return A list of hooks.
         */
        List<ScriptHook> find(String extensionPoint)
        {
            // Null for an extension point without hooks; ScriptRegistry.find maps that to an empty
            // list.
            return hookMap.get(extensionPoint);
        }
    }
}
