package kmi.smarts.module.rtewsup;

import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.module.RockToEW;

/** 
 *  Thread to change user messages to log-only output after a
 *  certain period of time.
 */
public class UserMsgToLogOnlyChangeThread extends Thread {

  /**
   * Create thread.
   */
  public UserMsgToLogOnlyChangeThread()
  {
    super("UserMsgToLogOnlyChangeThread");
    // As a daemon this thread never keeps the JVM alive, so on an early exit the switch to
    // log-only output simply never happens.
    setDaemon(true);  // todo:  make sure this is appropriate
  }//end constructor

  /**
   * The body of the thread is defined here.
   */
  public void run()
  {
    //wait 10 seconds before changing output mode
    try { Thread.sleep(10000L); }
    catch(InterruptedException ex) { return; }

    // Skipped during shutdown, so user messages keep their normal output while the module closes
    // down.
    if (! SMARTSModule.isShutdownPending())
    {
      if (RockToEW.isDebugLevel1())
        RockToEW.usrMsgDebug("Changing user messages to log-only output");
      RockToEW.setUserMsgToLogOnlyFlag();

    }
  }//endRun

}//end UserMsgToLogOnlyChangeThread
