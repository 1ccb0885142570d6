/*
 * STAND-IN for the SMARTS host's kmi.smarts.lib.SMARTSException, which no registry serves.
 */
package kmi.smarts.lib;

public class SMARTSException extends Exception
{
    public SMARTSException(String msg)
    {
        super(msg);
    }
}
