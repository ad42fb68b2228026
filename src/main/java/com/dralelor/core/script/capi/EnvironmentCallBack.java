package com.dralelor.core.script.capi;

import java.io.File;
import java.util.List;

/**
 * Interface used by the evaluation scope to acquire information about the
 * environment from the cartridge and the cartridge middleware layer.
 */
public interface EnvironmentCallBack
{

    /**
     * Get business logger for information exchange.
     * 
     * @return the script logger.
     */
    public LogCallBack getScriptLog();

    /**
     * Returns the base directory for a script package. This is (usually) a
     * subdirectory in the extraction directory, e.g.
     * "&lt;cartridge-version&gt;/cartridge/scripts".
     */
    public File getWorkDirectory();

    /**
     * Returns the file for the web service description.
     * 
     * @param cartridgeName
     *            the name of the cartridge this service belongs to, e.g.
     *            "app_storefront_core" or "app_storefront_core:1.0"
     * @param referenceName
     *            a service name that can be mapped to the final service
     *            endpoint
     * @return a file for the web service definition, e.g. WSDL
     */
    public File getWSDLForWebReference(String cartridgeName,
                                       String referenceName);

    /**
     * Returns the file for the web service properties description.
     * 
     * @param cartridgeName
     *            the name of the cartridge this service belongs to, e.g.
     *            "app_storefront_core" or "app_storefront_core:1.0"
     * @param referenceName
     *            a service name that can be mapped to the final service
     *            endpoint
     * @return a file for the web service properties, i.e. Policy file.
     */
    public File getWSDLPropertiesForWebReference(String cartridgeName,
                                                 String referenceName);

    /**
     * Resolve a module relative to the specified cartridge and scripts relative
     * to it.
     * 
     * @param cartridgeName
     *            relative cartridge name
     * @param scriptName
     *            relative script name
     */
    public File getImportScriptFile(String cartridgeName, String scriptName);

    /**
     * Return a qualified cartridge name based on the specified cartridge name.
     * 
     * @param cartridgeName
     *            cartridge name
     * @param scriptName
     *            script name
     */
    public String getImportScriptCartridgeName(String cartridgeName,
                                               String scriptName);

    /**
     * Return the list of cartridge names relevant in a cartridge application
     * architecture. Cartridges are ordered by relevance starting with the most
     * specialized ones.
     */
    public List<String> getCartridgeList();
}
