/*
 * STAND-IN for the SMARTS host's kmi.smarts.lib.RuntimeParams, which no registry serves.
 * It holds the hardware configuration that ModuleHost loads.
 */
package kmi.smarts.lib;

import kmi.tools.Parameters;

public class RuntimeParams
{
    static Parameters paramsObj = null;

    /** Returns the host's hardware configuration. */
    public static Parameters getParams()
    {
        return paramsObj;
    }
}
