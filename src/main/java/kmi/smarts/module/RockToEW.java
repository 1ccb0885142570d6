package kmi.smarts.module;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.module.rtewsup.DigChanMgr;
import kmi.smarts.module.rtewsup.EwExportManager;
import kmi.smarts.module.rtewsup.ModConfigParams;
import kmi.smarts.module.rtewsup.UserMsgToLogOnlyChangeThread;
import kmi.tools.UserMsg;

/*-----------------------------------------------------------
 * A SMARTS module that listens for and reads incoming SMARTSData 
 * packets and forwards them onto one or more Earthworm servers as
 * TRACEBUF2 messages.
 *-----------------------------------------------------------*/
public class RockToEW extends SMARTSModule
{
    /** The name of this program */
    public static final String PROGRAM_NAME = "RockToEW";
    /** The version number string for the program. */
    public static final String VERSION_NUM_STR = "1.61";
    /** The revision string for the program. */
    public static final String REVISION_STR = PROGRAM_NAME + ", Version " + VERSION_NUM_STR;

    protected final EwExportManager ewExportManagerObj = new EwExportManager();
    protected final DigChanMgr digChanMgrObj = new DigChanMgr(ewExportManagerObj);
    /**
     * Only the first RockToEW built in this JVM supplies debug-mask checks for the static
     * isDebugLevel methods; later instances never replace it.
     */
    private static RockToEW debugMaskSourceObj = null;
    /**
     * Static, so it applies to every instance; it is set only by setUserMsgToLogOnlyFlag and
     * cleared again on quit.
     */
    protected static boolean userMsgToLogOnlyFlag = false;
    /**
     * Stays false when config parsing or export startup fails, so onArrival then drops all data.
     */
    protected boolean moduleStartedFlag = false;

    // prompt used with lib.UserMsg calls
    public static final String UMPROMPTSTR = PROGRAM_NAME + ": ";   //for usrMsg calls


    /**
     * Construct RockToEW object.
     */
    public RockToEW()
    {
        // With no instance created, the static debug checks return false.
        if(debugMaskSourceObj == null)   //if no existing instance
            debugMaskSourceObj = this;      //save this instance for debug-mask checks
    }


    /**
     * Startup operation for this module.
     */
    protected void onCreate()
    {
        try
        {
            // Marked ready before any work is done, so a shutdown request is honoured even if
            // startup later fails.
            setReadyForShutdown();     //this module shuts down immediately, when told to
                                       //indicate that this module is ready to be shutdown

            //save version info to file
            // A failed write here only warns and startup goes on, because the inner catch
            // keeps the error away from the outer one; the file is closed either way.
            try(FileWriter fw = new FileWriter("/var/log/versions/rockhound-Acmesoft-RockToEW"))
            {
                fw.write("Acmesoft RockToEW, Version "+VERSION_NUM_STR+"\n");
            }
            catch(Exception ex)
            {   //handle this exception; don't just let it kill this module
                usrMsgWarning("Error writing version info (\"RockToEW, Version "
                                                        +VERSION_NUM_STR+"\") to file:  " + ex);
            }

            // Started before the config is read, so the log-only switch is watched even if startup
            // returns early.
            new UserMsgToLogOnlyChangeThread().start();       //start thread to monitor for external
                                                              // change to "UserMsgToLogOnly" parm

            ModConfigParams config = null;            //read configuration parameters
            try
            {
                // A config error ends startup with only a warning and leaves moduleStartedFlag
                // false.
                config = new ModConfigParams(getConfig());
            }
            catch(SMARTSException ex)
            {
                usrMsgWarning("Unable to startup module because of configuration error(s):  "+ex);
                return;
            }

            // Must run before moduleStartedFlag is set; deliverMessage needs the exporters and
            // logo this creates.
            ewExportManagerObj.startup(config);

            moduleStartedFlag = true;
        }
        catch(Exception ex)
        {
            // The message and stack trace go to the log first, then the message is raised as an
            // error.
            String errStr = "Unable to startup module:  " + ex;
            usrMsgLog(errStr);                                          //show other log entries
            usrMsgLog(getStackTraceString(ex));
            usrMsgError(errStr);
        }
    }


    /**
     * Method called for the first SDH packet received by the module,
     * immediately after the location timing information has been setup.
     * @param sourceName name of the data source for this packet.
     * @param mySMARTSData the SMARTS data in the packet.
     */
    protected void onFirstArrival(String sourceName, SMARTSData mySMARTSData)
    {
        super.onFirstArrival(sourceName, mySMARTSData);
        usrMsgInfo("Program revision: " + REVISION_STR);
    }

    
    /**
     * Method called for each SMARTSData arriving.
     * @param sourceName name of the data source for this packet.
     * @param mySMARTSData the SMARTS data in the packet.
     */
    protected void onArrival(String sourceName, SMARTSData mySMARTSData)
    {
      try
      {
        // Data that arrives before startup finishes is dropped, not queued.
        if(!moduleStartedFlag)    //if module not started (still awaiting startup params)
            return;               //ignore incoming data

        //if EOF marker or system-trigger control-data is received from upstream
        if (SDManipulator.isEOFMarker(mySMARTSData) ||
            SDManipulator.isSysTriggerInfo(mySMARTSData))
            return;     //do nothing; wait for more data

        // Checked after the marker test, so markers are skipped whether or not the module is
        // enabled.
        if(!isEnabled())  //if this module has been disabled then ignore incoming data
            return;

        //process the SMARTSData
        digChanMgrObj.processInputData(mySMARTSData);
      }
      catch(Exception ex)
      {
        // Errors are caught per packet, so one bad packet does not stop later arrivals.
        usrMsgWarning("Error processing arrived input data:  " + ex);
        usrMsgWarning(getStackTraceString(ex));
      }
    }

    
    /**
     * Method called when module is quitting.
     */
    protected void onQuit()
    {
        // Cleared so warnings and info raised during shutdown are shown, not only logged.
        userMsgToLogOnlyFlag = false;
        ewExportManagerObj.shutdown();
    }


    /**
     * The category for this module.
     */
    public String getCategory()
    {
        return "Telemetry";
    }


    /**
     * Verify that debug-level-1 code is enabled.
     * @return true if debug-level-1 mask is enabled.
     */
    public static boolean isDebugLevel1()
    {
        return (debugMaskSourceObj != null) ? debugMaskSourceObj.isDebugMask(1) : false;
    }

    /**
     * Verify that debug-level-2 code is enabled.
     * @return true if debug-level-2 mask is enabled.
     */
    public static boolean isDebugLevel2()
    {
        return (debugMaskSourceObj != null) ? debugMaskSourceObj.isDebugMask(2) : false;
    }

    /**
     * Verify that debug-level-3 code is enabled.
     * @return true if debug-level-3 mask is enabled.
     */
    public static boolean isDebugLevel3()
    {
        // Levels 3 and 4 pass mask values 4 and 8, while levels 1 and 2 pass 1 and 2.
        return (debugMaskSourceObj != null) ? debugMaskSourceObj.isDebugMask(4) : false;
    }

    /**
     * Verify that debug-level-4 code is enabled.
     * @return true if debug-level-4 mask is enabled.
     */
    public static boolean isDebugLevel4()
    {
        return (debugMaskSourceObj != null) ? debugMaskSourceObj.isDebugMask(8) : false;
    }

    /**
     * Verify that debug-level 'x' code is enabled.
     * @param bitNum debug-mask bit number to check
     * @return true if debug level 'x' is enabled.
     */
    public static boolean checkDebugMask(int bitNum)
    {
        // bitNum is passed to isDebugMask as is, with no conversion.
        return (debugMaskSourceObj != null) ? debugMaskSourceObj.isDebugMask(bitNum) : false;
    }


    //--- methods to display messages (use lib.UserMsg methods with prompt) ---

    public static void usrMsgError(String errorMsg)
    {
        UserMsg.error(UMPROMPTSTR + "[Error] " + errorMsg);
    }

    /**
     * Warnings, info and debug go to the log only once the log-only flag is set; errors always use
     * UserMsg.error.
     */
    public static void usrMsgWarning(String warnMsg)
    {
        warnMsg = UMPROMPTSTR + "[Warning] " + warnMsg;
        if(userMsgToLogOnlyFlag)   //if external change has set log-only flag
            UserMsg.log(warnMsg);
        else
            UserMsg.warning(warnMsg);
    }

    public static void usrMsgInfo(String infoMsg)
    {
        infoMsg = UMPROMPTSTR + "[Info] " + infoMsg;
        if(userMsgToLogOnlyFlag)   //if external change has set log-only flag
            UserMsg.log(infoMsg);
        else
            UserMsg.info(infoMsg);
    }

    public static void usrMsgDebug(String debugMsg)
    {
        debugMsg = UMPROMPTSTR + "[Debug] " + debugMsg;
        if(userMsgToLogOnlyFlag)
            UserMsg.log(debugMsg);  //log-only if log-only flag
        else
        {
            UserMsg.debug(debugMsg);    //show debug message
            // Debug output is also logged, since only the log-only path writes to the log
            // otherwise.
            UserMsg.log(debugMsg);      //log if not in log-only mode (else dup msg in log)
        }
    }

    public static void usrMsgLog(String logMsg)
    {
        UserMsg.log(UMPROMPTSTR + logMsg);
    }



    /**
     * Sets the user-message-to-log-only flag.
     */
    public static void setUserMsgToLogOnlyFlag()
    {
        userMsgToLogOnlyFlag = true;
    }

    /**
     * Decode a stack trace from a Throwable into a string.
     * @param throwable the Throwable object to decode
     * @return String object that contains a fully decoded stack
     *                trace of the Throwable object
     */
    public static String getStackTraceString(Throwable throwable)
    {
        // Returns "" if building the trace throws.
        String traceStr = "";
        StringWriter traceWriter = new StringWriter();

        try
        {
            PrintWriter out = new PrintWriter(traceWriter);
            throwable.printStackTrace(out);
            out.flush();
            traceStr = traceWriter.toString();

            //remove any end-of-line characters from end of string
            int idx = traceStr.length() - 1;
            // idx > 0 also keeps charAt(idx - 1) in range.
            if (idx > 0 && traceStr.charAt(idx) <= '\r')
            {
                if (traceStr.charAt(idx - 1) <= '\r') idx--;
                traceStr = traceStr.substring(0, idx);
            }
        }
        catch(Exception ex)
        {}

        return traceStr;
    }

} // RockToEW
