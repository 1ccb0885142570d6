/*
 * STAND-IN for the SMARTS host's kmi.smarts.lib.SDManipulator, which no registry serves.
 */
package kmi.smarts.lib;

public class SDManipulator
{
    public static boolean isEOFMarker(SMARTSData data)
    {
        return data.packetKind == SMARTSData.EOF_KIND;
    }

    public static boolean isSysTriggerInfo(SMARTSData data)
    {
        return data.packetKind == SMARTSData.TRIGGER_KIND;
    }
}
