/*
 * Runs an interactive export test. The constructor enables debug feedback, builds a heartbeat
 * message, and starts an EwExporter on the default export port. It then starts a sender thread
 * that queues a tracebuf2 message on each two-second wait timeout. The main thread blocks on
 * standard input until it reads a line equal to Q in any case, or reaches end of input. It then
 * terminates the sender first and the exporter second.
 */
package kmi.smarts.module.rtewsup.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import kmi.smarts.module.RockToEW;
import kmi.smarts.module.rtewsup.EwExporter;
import kmi.smarts.module.rtewsup.EwMessage;
import kmi.smarts.module.rtewsup.EwMsgLogo;
import kmi.smarts.module.rtewsup.EwTraceBuf;
import kmi.smarts.module.rtewsup.EwUtils;
import kmi.smarts.module.rtewsup.ModConfigParams;
import kmi.smarts.module.rtewsup.NotifyThread;

public class ExportTest
{
  /**
   * Module id stamped into the heartbeat logo and into the logo of every trace message.
   */
  public static final int MOD_EXPORTTEST_VAL = 98;
  /**
   * A null bind address is passed to the exporter as is, together with the default export port.
   */
  public static final String BIND_ADDR_STR = null;
  public static final int BIND_PORT_NUM = EwUtils.EXPORT_PORT_NUM;


  /**
   * Assigned in the constructor before the sender thread is started, and read by that thread to
   * enqueue messages.
   */
  public final EwExporter ewExporterObj;


  public ExportTest(String[] args)
  {
    //--create RockToEWTest obj to make user-feedback available
    new RockToEWTest(0xffff);

    //--create exporter object

    //create alive-message
    final EwMessage hbMessage = new EwMessage(
          new EwMsgLogo(EwUtils.TYPE_HEARTBEAT_VAL, MOD_EXPORTTEST_VAL, EwUtils.INST_UNKNOWN_VAL),
          EwUtils.stringToBytes(EwUtils.DEF_ALIVEMSG_TEXT));

    // The exporter gets the heartbeat message built above and the default alive text, along with
    // the default queue size, retry delay, receive-alive interval and drop timeout.
    ewExporterObj = new EwExporter(BIND_ADDR_STR, BIND_PORT_NUM,
                        ModConfigParams.DEF_MAX_QUEUE_SIZE, ModConfigParams.DEF_RETRY_DELAY_MS,
                        10, hbMessage, ModConfigParams.DEF_RECV_ALIVE_INTVL_SECS,
                        EwUtils.DEF_ALIVEMSG_TEXT, ModConfigParams.DEF_DROP_TIMEOUT_SECS);
    ewExporterObj.start();


    //--start thread to send test messages
    NotifyThread sendThreadObj = new SenderThread(this);
    sendThreadObj.start();

    //--block waiting for quit command-input from user
    System.out.println("Hit 'Q' to quit");
    try
    {
      BufferedReader bufReader = new BufferedReader(
                                          new InputStreamReader(System.in));
      String line;
      do
      {
        // readLine returns null at end of input, which ends the loop as "Q" does.
        line = bufReader.readLine();
      } while(line != null && ! "Q".equalsIgnoreCase(line));
    }
    catch(IOException ex)
    {  //should not happen
      ex.printStackTrace();
    }

    //terminate sender-thread
    sendThreadObj.terminate();

    //terminate exporter
    ewExporterObj.terminate();
  }//end constructor


  public static void main(String[] args)
  {
    new ExportTest(args);
  }//endMain


  /**
   * Constructed in the test only for the effect of calling setDebugMask; the instance is not kept.
   */
  public static class RockToEWTest extends RockToEW
  {
    public RockToEWTest(int debugMask)
    {
      setDebugMask(debugMask);
    }

  }//end class RockToEWTest


  private static class SenderThread extends NotifyThread
  {
    private final ExportTest exportTest;

    public SenderThread(ExportTest exportTest)
    {
      super("SenderThread");
      this.exportTest = exportTest;
    }

    public void run()
    {
      System.out.println("DEBUG:  SendThread started");

      //create tracebuf object
      EwTraceBuf traceBufObj = new EwTraceBuf();
      traceBufObj.isTraceBuf2Flag = true;       //use tracebuf2 format
      // Pin starts at 0 and is incremented before each send, so the first message carries pin 1.
      traceBufObj.pin = 0;
      traceBufObj.samplingRate = 10.0;
      traceBufObj.station = "TstSta";
      traceBufObj.network = "TstNet";
      traceBufObj.channel = "TCh";
      traceBufObj.location = "TL";
      traceBufObj.dataType = EwUtils.DATATYPE_S4_STR;
      traceBufObj.quality = "";
      traceBufObj.pad = "";
      traceBufObj.sampleDataArray = new int[] {0,1,2,3,4,5,6,7,8,9};
      // Taking the count from the array length keeps numSamples consistent with the sample data.
      traceBufObj.numSamples = traceBufObj.sampleDataArray.length;

      while(! isTerminated())
      {
        waitForNotify(2000L);  //wait for termination request or 2-second timeout
        // Rechecking after waking keeps a termination notice from producing one more message.
        if (isTerminated()) break;

        //update 'traceBufObj' params
        traceBufObj.pin++;
        // The start time is wall-clock seconds as a double. With 10 samples at 10.0 Hz, the end
        // time is start plus (10-1)/10 = 0.9 s, the time of the last sample.
        traceBufObj.startTime = System.currentTimeMillis()/1000.0;
        traceBufObj.endTime = traceBufObj.startTime +
                        (traceBufObj.numSamples-1)/traceBufObj.samplingRate;

        //create message object
        EwMsgLogo logo = new EwMsgLogo(EwUtils.TYPE_TRACEBUF2_VAL, MOD_EXPORTTEST_VAL,
                                       EwUtils.INST_UNKNOWN_VAL);
        // A new logo and message are built on each pass while the same trace object is reused, so
        // the bytes come from the fields just updated.
        EwMessage ewMsgObj = new EwMessage(logo, traceBufObj.generateDataBytes());

        //enqueue message object
        exportTest.ewExporterObj.addMsgToQueue(ewMsgObj);
      }

      System.out.println("DEBUG:  SendThread stopped");
    }
  }//end class SenderThread
}//end ExportTest
