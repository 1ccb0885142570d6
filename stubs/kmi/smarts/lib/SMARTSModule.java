/*
 * STAND-IN for the SMARTS host's kmi.smarts.lib.SMARTSModule, which no registry serves.
 * The base of a module that the host (here ModuleHost) loads and hands data packets to.
 */
package kmi.smarts.lib;

import kmi.tools.Parameters;

public abstract class SMARTSModule
{
    static volatile boolean shutdownPendingFlag = false;

    Parameters configObj = null;
    private int debugMask = 0;

    protected void onCreate()
    {
    }

    protected void onFirstArrival(String sourceName, SMARTSData data)
    {
    }

    protected void onArrival(String sourceName, SMARTSData data)
    {
    }

    protected void onQuit()
    {
    }

    public abstract String getCategory();

    /** Returns the module's configuration. */
    public Parameters getConfig()
    {
        return configObj;
    }

    /** Tells the host the module may be shut down at once; this host always does so. */
    public void setReadyForShutdown()
    {
    }

    /** This host has no way to disable a module. */
    public boolean isEnabled()
    {
        return true;
    }

    /** Returns true where a bit of the given mask is set in the debug mask. */
    public boolean isDebugMask(int mask)
    {
        return (debugMask & mask) != 0;
    }

    public void setDebugMask(int debugMask)
    {
        this.debugMask = debugMask;
    }

    public static boolean isShutdownPending()
    {
        return shutdownPendingFlag;
    }
}
