/*
 * STAND-IN for the SMARTS tools library's kmi.tools.Parameters, which no registry serves.
 * It holds key=value settings (parsed with java.util.Properties) and has only the members
 * that this module calls.
 */
package kmi.tools;

import java.util.Properties;

public class Parameters
{
    protected final Properties propsObj;

    public Parameters(Properties propsObj)
    {
        this.propsObj = propsObj;
    }

    /** Returns the value for the given key, or null if not given. */
    public String getValue(String key)
    {
        return propsObj.getProperty(key);
    }

    /** Returns the value for the given key, or the default if not given. */
    public String getValue(String key, String defaultStr)
    {
        return propsObj.getProperty(key, defaultStr);
    }

    /** Returns the integer value for the given key, or the default if not given. */
    public int getInt(String key, int defaultVal)
    {
        String valueStr = getValue(key);
        return (valueStr != null) ? Integer.parseInt(valueStr.trim()) : defaultVal;
    }

    /** Returns the boolean value for the given key, or the default if not given. */
    public boolean getBoolean(String key, boolean defaultFlag)
    {
        String valueStr = getValue(key);
        return (valueStr != null) ? Boolean.parseBoolean(valueStr.trim()) : defaultFlag;
    }
}
