/*
 * Parses a module's package.json, read through the module file system, into a Jackson tree and
 * gives its top-level text values; getString answers null until load has succeeded.
 */
package com.dralelor.core.script.internal.module;

import java.io.IOException;
import java.io.Reader;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.mozilla.javascript.EvaluatorException;

// the content of a package.json file of a module or cartridge.

public class PackageJSON
{
    private JsonNode rootNode = null;

    // reads the file, false if it doesn't exist
    public boolean load(ModuleFileSystem fs, ModuleId moduleId)
    {
        Reader reader = fs.readFile(moduleId);
        if (reader == null)
            return false;

        try
        {
            rootNode = new ObjectMapper().readValue(reader, JsonNode.class);
            reader.close();
        }
        catch (IOException ioexc)
        {
            // The read failure becomes a script-level EvaluatorException naming the module,
            // without the IOException as cause.
            throw new EvaluatorException("error reading JSON in '" + moduleId + "'");
        }
        return true;
    }

    public String getString(String key)
    {
        JsonNode node = rootNode == null ? null : rootNode.get(key);
        // Jackson gives null text for non-text nodes, so a number or object value reads as null
        // here.
        return node == null ? null : node.getTextValue();
    }
}
