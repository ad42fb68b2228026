/*
 * Stand-in for the platform's side of the script engine: the environment that the platform hands in with
 * every evaluation. Here it is a folder that holds one sub-folder per cartridge.
 */
package com.dralelor.platform;

import com.dralelor.core.script.capi.EnvironmentCallBack;
import com.dralelor.core.script.capi.LogCallBack;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * An environment over a folder of cartridges: <code>cart:path</code> or a path in the current cartridge names
 * <code>&lt;root&gt;/cart/path</code>; web references are <code>&lt;root&gt;/cart/webreferences/Name.wsdl</code>
 * with an optional <code>Name.properties</code> beside it.
 */
public class FolderEnvironmentCallBack implements EnvironmentCallBack
{
    private final File root;

    private final List<String> cartridges;

    private final LogCallBack log = new Log4jLogCallBack();

    private final File workDirectory = new File(System.getProperty("java.io.tmpdir"), "dralelor-work");

    /**
     * @param cartridges
     *            the cartridge path in its order; the sorted sub-folders of the root when none are given
     */
    public FolderEnvironmentCallBack(File root, String... cartridges)
    {
        this.root = root;
        this.cartridges = Arrays.asList(cartridges);
    }

    public LogCallBack getScriptLog()
    {
        return log;
    }

    public File getWorkDirectory()
    {
        workDirectory.mkdirs();
        return workDirectory;
    }

    public File getWSDLForWebReference(String cartridgeName, String referenceName)
    {
        return new File(root, cartridgeName + "/webreferences/" + referenceName + ".wsdl");
    }

    public File getWSDLPropertiesForWebReference(String cartridgeName, String referenceName)
    {
        return new File(root, cartridgeName + "/webreferences/" + referenceName + ".properties");
    }

    public File getImportScriptFile(String cartridgeName, String scriptName)
    {
        String cartridge = getImportScriptCartridgeName(cartridgeName, scriptName);
        if (cartridge == null || cartridge.isEmpty())
        {
            return null;
        }
        return new File(new File(root, cartridge), scriptName.substring(scriptName.indexOf(':') + 1));
    }

    public String getImportScriptCartridgeName(String cartridgeName, String scriptName)
    {
        int colon = scriptName.indexOf(':');
        return colon < 0 ? cartridgeName : scriptName.substring(0, colon);
    }

    public List<String> getCartridgeList()
    {
        if (!cartridges.isEmpty())
        {
            return cartridges;
        }
        String[] names = root.list((dir, name) -> new File(dir, name).isDirectory());
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
