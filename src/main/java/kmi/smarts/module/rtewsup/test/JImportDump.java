package kmi.smarts.module.rtewsup.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import kmi.smarts.module.rtewsup.EwMessage;
import kmi.smarts.module.rtewsup.EwMsgLogo;
import kmi.smarts.module.rtewsup.EwTraceBuf;
import kmi.smarts.module.rtewsup.EwUtils;
import kmi.smarts.module.rtewsup.NotifyThread;

/**
 * Command-line utility to connect to an Earthworm Export_SCN module and
 * print a brief summary of received TRACEBUF, TRACEBUF2 and error messages.
 */
public class JImportDump
{
   /** The export address to use if none is specified. */
   public static final String DEF_EXPORT_ADDR = "localhost";

   /** Interval between heartbeat messages in seconds. */
   public static final int HEARTBT_INTVL_SECS = 30;
   /** Module ID value for heartbeat message. */
   public static final int MOD_JIMPORTDUMP_VAL = 99;

   /** Flag for verbose diagnostic output. */
   protected boolean verboseModeFlag = false;

   /** Incoming data stream. */
   protected InputStream socketInStmObj = null;
   /** Outgoing data stream. */
   protected OutputStream socketOutStmObj = null;

   /** Hashtable used to track each message-ID. */
   protected final HashMap messageTrackingTableObj = new HashMap();
   /** Number of 'gaps' in received messages. */
   protected int receivedMessageGapCount = 0;

   /**
    * Big constructor.
    * The entire application is driven by the constructor.
    */
   public JImportDump( String[] argsArr )
   {
        // first part of command-line arg (if it doesn't contain a '-')
      String argHostPortStr = null;

        // parse command-line arguments
      for(int i=0; i < argsArr.length; ++i)
      {
         if("-v".equalsIgnoreCase(argsArr[i]))
            verboseModeFlag = true;
         else if(argHostPortStr != null || "-h".equalsIgnoreCase(argsArr[i]))
         {
            // "-h", a second positional argument, or any argument after the host/port one, prints
            // the usage text and exits; all but "-h" print an error line first.
            if(!"-h".equalsIgnoreCase(argsArr[i]))
               System.err.println("Unrecognized parameter:  " + argsArr[i]);
            System.out.println(
                 "Usage:  JImportDump [-v] [hostAddress:]portNumber");
            System.exit(0);
            return;
         }
         else
            argHostPortStr = argsArr[i];
      }

        // process (probably) combined host/port command-line argument
      String remHostAddrStr;
      int remPortNumVal;
      if(argHostPortStr != null)    // if arg exists then process it
      {
         int sepIdx;
         String remPortStr;
         // Only the first ':' splits the host from the port. With ":16005" the host is empty, and
         // the whole text is passed to Socket as given.
         if((sepIdx=argHostPortStr.indexOf(':')) >= 0)
         {     // if string contains ':' then it's possibly "host:port" spec.
            remHostAddrStr = argHostPortStr.substring(0,sepIdx);
            remPortStr = argHostPortStr.substring(sepIdx+1);
         }
         else
         {     // no ':' separator present, so interpret string as just a port
            remHostAddrStr = DEF_EXPORT_ADDR;
            remPortStr = argHostPortStr;
         }
         try
         {
            remPortNumVal = Integer.parseInt(remPortStr);
         }
         catch(NumberFormatException ex)
         {
            System.err.println("Unable to parse parameter as " +
                 "'hostAddress:portNumber'");
            // The constructor returns early here and in the other setup failures below, without
            // starting any threads, so the program ends.
            return;
         }
      }
      else     // no host/port parameter; so use default settings
      {
         remHostAddrStr = DEF_EXPORT_ADDR;
         remPortNumVal = EwUtils.EXPORT_PORT_NUM;  // default port number
      }


      Socket socketObj;
        // attempt to connect to specified export module
      try
      {
         socketObj = new Socket(remHostAddrStr,remPortNumVal);
      }
      catch(Exception ex)
      {
         System.err.println("Error establishing connection to exporter at " +
              remHostAddrStr + ':' + remPortNumVal + ":  " + ex);
         return;
      }

        // get data streams for communications
      try
      {
         socketInStmObj = socketObj.getInputStream();
         socketOutStmObj = socketObj.getOutputStream();
      }
      catch(Exception ex)
      {
         System.err.println(
              "Error establishing I/O streams for socket:  " + ex);
         return;
      }

      System.out.println("Hit 'Q' to quit");

      NotifyThread rcvThreadObj;
      NotifyThread hrtbSendThreadObj;

        // start threads
      try
      {
           // create and start the data-receiving thread
         rcvThreadObj = new ReceiveDataThread(this);
         rcvThreadObj.start();

           // create and start the heartbeat-sending thread
         hrtbSendThreadObj = new HeartbeatOutThread(this,HEARTBT_INTVL_SECS);
         hrtbSendThreadObj.start();
      }
      catch(Exception ex)
      {
         System.err.println("Error starting send/receive threads:  " + ex);
         return;
      }

      try
      {
         BufferedReader inputObj = new BufferedReader(
              new InputStreamReader(System.in));
         String lineStr;     // 'Q' or end of input quits
         while((lineStr=inputObj.readLine()) != null && !"Q".equalsIgnoreCase(lineStr));
      }
      catch(IOException ex)
      {
         ex.printStackTrace();
      }

      // The threads are asked to stop before the socket is closed. The receiver then treats the
      // read error caused by the close as a normal exit instead of an error.
      rcvThreadObj.terminate();
      hrtbSendThreadObj.terminate();

        // close connection
      try
      {
         // Both directions are shut down before the streams are closed. A failure here is
         // reported, and the socket close below still runs.
         socketObj.shutdownInput();
         socketObj.shutdownOutput();
         socketInStmObj.close();
         socketOutStmObj.close();
      }
      catch(IOException ex)
      {
         System.err.println("Error closing socket streams:  " + ex);
      }
      try
      {
         socketObj.close();
      }
      catch(IOException ex)
      {
         System.err.println("Error closing socket:  " + ex);
      }
   }

   /**
    * Processes given received message and generates text to display.
    * @param msgTraceBufObj the received message object.
    * @return The rendered data in text form.
    */
   protected String processReceivedMsg(EwTraceBuf msgTraceBufObj)
   {
        // create tracking object for the received message
      final MessageTrackBlock newMsgTrackBlockObj =
           new MessageTrackBlock(msgTraceBufObj);
      final String msgIdStr = newMsgTrackBlockObj.getMessageIdStr();
      final Object oldEntryObj;

        // keep track of the number of messages received and gaps
        // (time inconsistencies) for each message ID
      if((oldEntryObj=messageTrackingTableObj.get(msgIdStr)) instanceof
           MessageTrackBlock)
      {     // a previous message received of this type
         final MessageTrackBlock oldMsgTrackBlockObj = (MessageTrackBlock)oldEntryObj;
              // increment message count
         newMsgTrackBlockObj.setMessageCount(
              oldMsgTrackBlockObj.getMessageCount()+1);
              // check if there's a time gap
         if(newMsgTrackBlockObj.isMsgTimeGap(oldMsgTrackBlockObj))
            ++receivedMessageGapCount;
      }
      messageTrackingTableObj.put(msgIdStr,newMsgTrackBlockObj);

        // for 1st line of output display: create sorted array of tracked
        // messages and add to string buffer
      final AbstractList messageTrackBlockListObj = new ArrayList(
           messageTrackingTableObj.values());
      // Sorting uses MessageTrackBlock.compareTo, which casts without checking. This only works
      // because every value put into the table is a MessageTrackBlock.
      Collections.sort(messageTrackBlockListObj);

      final StringBuffer sb = new StringBuffer(
           newMsgTrackBlockObj.getStaNetLocStr());
      for(Iterator iterObj = messageTrackBlockListObj.iterator();
           iterObj.hasNext(); )
      {
         sb.append(' ').append(iterObj.next().toString());
      }
      // The gap count is one total across all IDs, not a count per channel.
      sb.append(" numGaps=").append(receivedMessageGapCount);

      return sb.toString();
   }

   /**
    * Big main function.
    * Usage:  Just specify host and port number to connect to
    *         (ex.: "JImportDump exporter.example:7501")
    *         Hitting 'Q' exits the program.
    * @param argsArr optional first argument is [hostAddress:]portNumber to
    * connect to.  Also "-v" switch supported.
    */
   public static void main(String [] argsArr)
   {
      new JImportDump(argsArr);
   }

//=======================================================================
//Inner Classes
//=======================================================================

   /**
    * Thread class that sits in a loop reading and processing
    * received messages from the export module.
    */
   protected static class ReceiveDataThread extends NotifyThread
   {
      private final JImportDump dump;

      /**
       * Constructor.
       * @param dump the application object supplying the input stream.
       */
      public ReceiveDataThread(final JImportDump dump)
      {
         super("ReceiveDataThread");
         this.dump = dump;
      }

      /**
       * Executed when this thread is started.
       */
      public void run()
      {
         try
         {
            EwTraceBuf ringMsgObj = null;

            // Printing ten newlines and then moving up nine lines keeps space below the summary
            // line for later messages, even when the terminal starts at the bottom. The cursor
            // position saved next is where every summary line is drawn.
            System.out.print("\n\n\n\n\n\n\n\n\n\n");
            System.out.print(JImportDump.ANSI_CURUPNINE);
               // set cursor position
            System.out.print(JImportDump.ANSI_SAVECURPOS);

            while(!isTerminated())
            {     // main loop; repeat until quit requested
               try
               {
                    // wait for next message from export module; convert to object
                  final EwMessage ewMsgObj;
                  // This blocks until a full message arrives or the stream ends. It is mainly
                  // closing the socket from the main thread that unblocks it during shutdown,
                  // which is why termination is checked straight after it returns.
                  ewMsgObj = EwUtils.readNextEwMessage(dump.socketInStmObj);
                  if(isTerminated())
                     break;      // leave loop & quit if terminating
                  if(ewMsgObj == null)  // if reached end-of-stream then
                  {     // display message and quit
                     System.err.println("\nEnd-of-stream detected while " +
                          "receiving message data; aborting thread");
                     break;
                  }

                  final String descrStr;
                  final byte[] msgByteArr = ewMsgObj.createMessageDataArray();

                  switch(ewMsgObj.getMessageTypeVal())
                  {
                     // Heartbeats are shown only in verbose mode, and error messages are always
                     // shown. Types 20 and 19 differ only in the flag passed to the parser.
                     case EwUtils.TYPE_HEARTBEAT_VAL:     // if heartbeat message
                             // do optional printing of message
                        descrStr = dump.verboseModeFlag ? ("heartbeat message:  \"" +
                             EwUtils.bytesToString(msgByteArr).trim() + "\"") : null;
                        break;

                     case EwUtils.TYPE_ERROR_VAL:     // if error message
                        descrStr = "error message:  \"" + EwUtils.bytesToString(
                             msgByteArr).trim() + "\"";
                        break;

                     case EwUtils.TYPE_TRACEBUF_VAL:     // if TRACEBUF message
                             // create data object
                        ringMsgObj = EwTraceBuf.createFromBytes(msgByteArr,
                             false);
                             // do optional printing of message
                        descrStr = dump.verboseModeFlag ? ("TRACEBUF message:  " +
                             ringMsgObj + '\n' + EwUtils.dumpByteArray(msgByteArr)) : null;
                        break;

                     case EwUtils.TYPE_TRACEBUF2_VAL:     // if TRACEBUF2 message
                             // create data object
                        ringMsgObj = EwTraceBuf.createFromBytes(msgByteArr,true);
                             // do optional printing of message
                        descrStr = dump.verboseModeFlag ? ("TRACEBUF2 message:  " +
                             ringMsgObj + '\n' + EwUtils.dumpByteArray(msgByteArr)) : null;
                        break;

                     default:  // if message is none of the above
                             // do printing of message
                        descrStr = "unexpected-type message, length=" + msgByteArr.length;
                        break;
                  }

                  if(ringMsgObj != null)     // if data message then process it
                  {
                     // The output first moves the cursor back to the saved position and then
                     // returns to the start of the line, so the summary line is rewritten in place
                     // instead of scrolling.
                     System.out.print(JImportDump.ANSI_RESTCURPOS + "\r" +
                                      dump.processReceivedMsg(ringMsgObj));
                     ringMsgObj = null;        // indicate nothing to process
                  }

                  if(descrStr != null)     // if message description then print message
                  {
                     System.out.println("\nReceived:  " + ewMsgObj.getLogoInfoStr() +
                          "; " + descrStr);
                  }
               }
               catch(Exception ex)
               {     // message-reading or processing exception; show problem
                  // Exceptions caused by closing the socket during shutdown end the loop quietly.
                  // Other errors are reported and retried after one second, so a persistent fault
                  // prints about once per second.
                  if(isTerminated())
                     break;      // leave loop & quit if terminating
                  System.err.println("\nError receiving message data:  " + ex);
                     // wait short time before trying again
                  waitForNotify(1000);
               }
            }
         }
         catch(Exception ex)
         {
            System.err.println("\nError in data-receiving thread:  " + ex);
            ex.printStackTrace();
         }
      }
   }

   /**
    * Thread class that sends a heartbeat message to the export module
    * at the requested interval.
    */
   protected static class HeartbeatOutThread extends NotifyThread
   {
      /** Interval between heartbeat messages in milliseconds. */
      protected final int heartBtIntervalMS;
      private final JImportDump dump;

      /**
       * Constructor.
       * @param dump the application object supplying the output stream.
       * @param intervalSecs the interval between heartbeat messages
       * in seconds.
       */
      public HeartbeatOutThread(final JImportDump dump, int intervalSecs)
      {
         super("HeartbeatOutThread");
         this.dump = dump;
         heartBtIntervalMS = intervalSecs * 1000;
      }

      /**
       * Executed when this thread is started.
       */
      public void run()
      {
         // An interval of zero or less turns heartbeats off. With the default of 30 seconds the
         // wait is 30000 ms.
         if(heartBtIntervalMS <= 0)
            return;

         try
         {
              // create heartbeat message to use (type 3, institution 255)
            final EwMessage ewMsgObj = new EwMessage(
                 new EwMsgLogo(EwUtils.TYPE_HEARTBEAT_VAL,MOD_JIMPORTDUMP_VAL,
                 EwUtils.INST_UNKNOWN_VAL),EwUtils.stringToBytes(EwUtils.DEF_ALIVEMSG_TEXT));

            while(!isTerminated())
            {  // main loop; repeat until quit requested
               try
               {     // send heartbeat message to export module
                  // The same message object is reused for every send. A failed write is reported,
                  // and the thread keeps trying at the next interval.
                  EwUtils.writeEwMessage(dump.socketOutStmObj,ewMsgObj);
               }
               catch(IOException ex)
               {  // send exception; show problem
                  System.err.println("Error sending heartbeat message:  " + ex);
               }
                  // wait for heartbeat interval or termination request
               waitForNotify(heartBtIntervalMS);
            }
         }
         catch(Exception ex)
         {
            System.err.println("Error in heartbeat sending thread:  " + ex);
            ex.printStackTrace();
         }
      }
   }

   /**
    * Object that stores a message and the number of times that message
    * has been received.
    */
   protected static class MessageTrackBlock implements Comparable
   {
      /** The received trace-buffer message. */
      public final EwTraceBuf msgTraceBufObj;
      /** Message ID string ("STA.CHN.NET.LOC"). */
      private final String messageIdStr;
      /** Message ID string with CHN removed ("STA.NET.LOC"). */
      private final String staNetLocStr;
      /** Alphabetic prefix of channel code. */
      private final String channelPrefixStr;
      /** Numeric value of trailing numeric characters at end of
          channel code, or zero if no trailing digits. */
      private final int channelNumberVal;
      /** Number of times message has been received. */
      private int messageCount = 1;

      /**
       * Constructs object for the specified trace-buffer message.
       * @param msgTraceBufObj the trace-buffer message.
       */
      public MessageTrackBlock(final EwTraceBuf msgTraceBufObj)
      {
         this.msgTraceBufObj = msgTraceBufObj;

         // Both ID strings replace a null or blank location with "--", so records with and without
         // a location code never share a key. Example: station ABC, channel BHZ, network XX and an
         // empty location give "ABC.BHZ.XX.--".
         messageIdStr = "" + msgTraceBufObj.station + '.' +
              msgTraceBufObj.channel + '.' + msgTraceBufObj.network +
              '.' + ((msgTraceBufObj.location != null &&
              msgTraceBufObj.location.trim().length() > 0) ?
              msgTraceBufObj.location : EwTraceBuf.LOC_NULL_STR);

         // This key leaves out the channel, so all channels of one station sort next to each
         // other. The header line printed with the list takes its value from the newest message.
         staNetLocStr = "" + msgTraceBufObj.station + '.' +
              msgTraceBufObj.network + '.' + ((msgTraceBufObj.location != null &&
              msgTraceBufObj.location.trim().length() > 0) ?
              msgTraceBufObj.location : EwTraceBuf.LOC_NULL_STR);

         if(msgTraceBufObj.channel != null)
         {
            int idx1 = msgTraceBufObj.channel.length();
            // This scans back from the end of the channel code over trailing digits. Example:
            // "HH12" stops at index 2, giving the prefix "HH" and the number 12. "BHZ" stops at
            // index 3, which means there are no trailing digits.
            while(idx1 > 0 && Character.isDigit(msgTraceBufObj.channel.charAt(idx1-1)))
            {
               --idx1;
            }
            int channelNumberVal = 0;
            if(idx1 < msgTraceBufObj.channel.length())
            {  // channel code has trailing digits
               try
               {
                  channelNumberVal = Integer.parseInt(msgTraceBufObj.channel.substring(
                       idx1));
               }
               catch(NumberFormatException ex)
               {
                  // If the trailing digits overflow int, the whole code is kept as the prefix and
                  // the number stays 0, so sorting falls back to a plain string order.
                  idx1 = msgTraceBufObj.channel.length();
               }
               this.channelPrefixStr = msgTraceBufObj.channel.substring(0,idx1);
               this.channelNumberVal = channelNumberVal;
            }
            else
            {
               this.channelPrefixStr = "";
               this.channelNumberVal = 0;
            }
         }
         else
         {
            this.channelPrefixStr = "";
            this.channelNumberVal = 0;
         }
      }

      /**
       * Returns the message ID code string.
       */
      public String getMessageIdStr()
      {
         return messageIdStr;
      }

      /**
       * Returns the message "Station.Network.Location" string.
       */
      public String getStaNetLocStr()
      {
         return staNetLocStr;
      }

      /**
       * Returns this object as a string.
       */
      public String toString()
      {
         return "" + msgTraceBufObj.channel + '-' + '(' + messageCount + ')';
      }

      /**
       * Sets the message count.
       * @param messageCount the message count value to set.
       */
      public void setMessageCount(int messageCount)
      {
         this.messageCount = messageCount;
      }

      /**
       * Gets the message count.
       * @return The message count value.
       */
      public int getMessageCount()
      {
         return messageCount;
      }

      /**
       * Checks timetag with given old timetag info.
       * @param oldMsgTrackBlockObj the timetag info to compare with.
       * @return true if there is a tag 'gap'; false if there is not.
       */
      public boolean isMsgTimeGap(final MessageTrackBlock oldMsgTrackBlockObj)
      {
         final double timetagPeriod;
         // A zero or negative span means the packet's period is unknown, so no gap is reported.
         // The threshold is half a packet's span. Example: with start 100.0 and end 101.0 the span
         // is 1.0, so a previous end before 99.5 counts as a gap.
         if(oldMsgTrackBlockObj != null && (timetagPeriod=msgTraceBufObj.endTime -
              msgTraceBufObj.startTime) > 0.0)
         {     // old timetag object was given and period is nonzero; OK to check
            // Packets may arrive out of order. The branch measures the space between whichever
            // packet starts first and the other one, so a late-arriving earlier packet can still
            // show a gap.
            if(oldMsgTrackBlockObj.msgTraceBufObj.startTime <
                 msgTraceBufObj.startTime)
            {     // old start time is before this start time
                    // check for timetag 'gap'
               if(msgTraceBufObj.startTime -
                    oldMsgTrackBlockObj.msgTraceBufObj.endTime >
                    timetagPeriod/2.0)
                  return true;
            }
            else
            {     // old start time is at or after this start time
                    // check for timetag 'gap'
               if(oldMsgTrackBlockObj.msgTraceBufObj.startTime -
                    msgTraceBufObj.endTime > timetagPeriod/2.0)
                  return true;
            }
         }
         return false;
      }

      /**
       * Compares this object with specified object for order.
       * @param obj Object to be compared.
       */
      public int compareTo(Object obj)
      {
         int tmpVal;
         // Entries are ordered by station/network/location, then by channel prefix, then by the
         // channel's numeric suffix. This puts "CH2" before "CH10", which a plain string order
         // would reverse. Subtracting the suffixes cannot overflow because both come from parseInt
         // of digit-only strings, so neither is negative.
         return ((tmpVal=staNetLocStr.compareTo(
              ((MessageTrackBlock)obj).staNetLocStr)) != 0) ? tmpVal :
              ((tmpVal=channelPrefixStr.compareTo(
              ((MessageTrackBlock)obj).channelPrefixStr)) != 0) ? tmpVal :
              (channelNumberVal - ((MessageTrackBlock)obj).channelNumberVal);
      }

      /**
       * Checks for equality of this object with given object.
       * @param obj Object to be compared.
       * @return true if the two objects are equal; false if not.
       */
      public boolean equals(Object obj)
      {
         // Equality and hashing use the full ID including channel, but compareTo ignores any
         // channel difference that parses to the same prefix and number (for example "CH01" and
         // "CH1"). Sorting treats such entries as equal, while the table keeps them apart.
         return obj instanceof MessageTrackBlock &&
              messageIdStr.equals(((MessageTrackBlock)obj).getMessageIdStr());
      }

      /**
       * Returns the hash value for this object.
       */
      public int hashCode()
      {
         return messageIdStr.hashCode();
      }
   }

   public static final String ANSI_SAVECURPOS = "\u001b[s"; // save cursor location
   public static final String ANSI_RESTCURPOS = "\u001b[u"; // move cursor to saved location
   public static final String ANSI_CURUPNINE  = "\u001b[9A"; // move cursor up nine lines
}
