/*
 * STAND-IN for the SMARTS tools library's kmi.tools.UserMsg, which no registry serves.
 * Every message is printed on the console; the log is the console too, each log line
 * marked "[log]".
 */
package kmi.tools;

public class UserMsg
{
    public static void error(String msg)
    {
        System.err.println(msg);
    }

    public static void warning(String msg)
    {
        System.err.println(msg);
    }

    public static void info(String msg)
    {
        System.out.println(msg);
    }

    public static void debug(String msg)
    {
        System.out.println(msg);
    }

    public static void log(String msg)
    {
        System.out.println("[log] " + msg);
    }
}
