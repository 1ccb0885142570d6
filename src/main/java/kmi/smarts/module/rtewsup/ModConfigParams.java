package kmi.smarts.module.rtewsup;

import java.util.ArrayList;
import java.util.HashSet;

import kmi.smarts.lib.SMARTSException;
import kmi.smarts.module.RockToEW;
import kmi.tools.Parameters;

/**
* Parameter data record for configuration-file values.
*/
public class ModConfigParams
{
  /** Earthworm module-id value.  Range is from 1 through 255.
      This determines the module_id to be used in the logo field on outgoing
      messages. */
  public final int ewModuleIdVal;
  /** Earthworm installation-id value.  Range is from 1 through 255.
      This determines the inst_id to be used in the logo field on incoming
      messages, or use 255 for any installation id. */
  public final int ewInstallIdVal;

  /** IP address string for network port to listen for module
      connections, or null if not given. */
  public final String listenPortAddrStr;
  /** Array of numbers used with 'ListenPortAddr' for network ports to listen
      for an incoming module connection. */
  public final int[] listenPortNumsArr;

  /** Maximum number of messages this module will hold in its 'send' queue. */
  public final int maxQueueSizeVal;

  /** Set containing string channel-names limiting the types of data-source
      channels to send, or null if no specific types specified (will send
      all if null). */
  public final HashSet channelNamesSetObj;
  /** True if messages with SOH (state-of-health) values should be converted
      and sent; false for regular channel data values (default is false). */
  public final boolean sohChansEnabledFlag;

  /** Optional number of seconds interval to send alive message; set to <=0 to
      disable this feature. */
  public final int sendAliveIntvlSecsVal;
  /** Optional text-value for alive message to send. */
  public final String sendAliveMsgTextStr;

  /** Optional number of seconds; if configured then the connection will be
      closed if no message is received for this amount of time. */
  public final int recvAliveIntvlSecsVal;
  /** Optional text-value used to detect an alive/heartbeat message on a 'recv'
      connection; if null then no check for alive messages is performed. */
  public final String recvAliveMsgTextStr;

  /** Optional time-delay between retries to open network port when client. */
  public final int retryDelayMSVal;

  /** A positive value >0 specifies the maximum number of seconds allowed
      before messages in the outgoing queue have to be sent. If there is a
      problem with connection and this time is exceeded then all messages in
      the outgoing queue are dropped. */
  public final int dropTimeoutSecsVal;

  /** Optional configuration parameter specifying an Earthworm module_id
      value. */
  public static final String KEY_EW_MODULE_ID = "EwModuleId";
  /** Optional default Earthworm module_id value. */
  public static final int DEF_EW_MODULE_ID = 99;
  /** Optional configuration parameter specifying an Earthworm inst_id
      value. */
  public static final String KEY_EW_INSTALL_ID = "EwInstallId";
  /** Optional default Earthworm inst_id value.  This value matches all
      installations. */
  public static final int DEF_EW_INSTALL_ID =
                                                     EwUtils.INST_UNKNOWN_VAL;

  /** Optional configuration parameter specifying IP address for network port
      to listen for module connections. */
  public static final String KEY_LISTEN_PORT_ADDR = "ListenPortAddr";
  /** String default value for 'ListenPortAddr' parameter. */
  public static final String DEF_LISTEN_PORT_ADDR = null;

  /** Optional configuration parameter specifying network port numbers for
      module network connections. */
  public static final String KEY_LISTEN_PORT_NUMS = "ListenPortNums";
  /** String default value for 'ListenPortNums' parameter. */
  public static final String DEF_LISTEN_PORT_NUMS =
                                                         Integer.toString(EwUtils.EXPORT_PORT_NUM);

  /** Optional configuration parameter specifying maximum number of messages
      to hold in outgoing queue. */
  public static final String KEY_MAX_QUEUE_SIZE = "MaxQueueSize";
  /** Default value for 'MaxQueueSize' parameter. */
  public static final int DEF_MAX_QUEUE_SIZE = 100;

  /** Optional configuration parameter specifying array of data-source channel-names
      to send to module. */
  public static final String KEY_CHANNEL_NAMES = "ChannelNames";
  /** Default value for 'ChannelNames' parameter. */
  public static final String DEF_CHANNEL_NAMES = null;

  /** Optional configuration parameter to specify whether SOH (state-of-health)
      data-channel values should be converted and sent. */
  public static final String KEY_SOH_CHANS_ENBFLAG = "SohChansEnabledFlag";
  /** Default value for 'sohChansEnabledFlag' parameter. */
  public static final boolean DEF_SOH_CHANS_ENBFLAG = false;

  /** Optional configuration parameter to specify number of seconds interval
      to send alive message; set to <=0 to disable this feature. */
  public static final String KEY_SEND_ALIVE_INTVL_SECS = "SendAliveIntvlSecs";
  /** Default value for 'sendAliveIntvlSecsVal' parameter: 30 seconds. */
  public static final int DEF_SEND_ALIVE_INTVL_SECS = 30;
  /** Optional configuration parameter to specify text-value for alive
      message to send. */
  public static final String KEY_SEND_ALIVE_MSG_TEXT = "SendAliveMsgText";
  /** Default value for 'sendAliveMsgTextStr' parameter. */
  public static final String DEF_SEND_ALIVE_MSG_TEXT = EwUtils.DEF_ALIVEMSG_TEXT;

  /** Optional configuration parameter to specify number of seconds; if
      configured then the connection will be closed if no message is received
      for this amount of time. */
  public static final String KEY_RECV_ALIVE_INTVL_SECS = "RecvAliveIntvlSecs";
  /** Default value for 'recvAliveIntvlSecsVal' parameter: 2.5 minutes. */
  public static final int DEF_RECV_ALIVE_INTVL_SECS = 150;
  /** Optional configuration parameter to specify text-value used to detect an
      alive/heartbeat message on a 'recv' connection; if null then no check
      for alive messages is performed. */
  public static final String KEY_RECV_ALIVE_MSG_TEXT = "RecvAliveMsgText";

  /** Optional configuration parameter to specify time-delay in milliseconds
      between network connection retries when client. */
  public static final String KEY_RETRY_DELAY_MS = "RetryDelayMS";
  /** Default value for 'retryDelayMSVal' parameter (2 seconds). */
  public static final int DEF_RETRY_DELAY_MS = 2 * 1000;

  /** Default value for 'recvAliveMsgTextStr' parameter. */
  public static final String DEF_RECV_ALIVE_MSG_TEXT = EwUtils.DEF_ALIVEMSG_TEXT;

  /** Optional configuration parameter to specify the maximum number of seconds
      allowed before messages in the outgoing queue have to be sent. If there
      is a problem with connection and this time is exceeded then all messages
      in the outgoing queue are dropped. */
  public static final String KEY_DROP_TIMEOUT_SECS = "DropTimeoutSecs";
  /** Default value for 'dropTimeoutSecsVal' parameter: 5 minutes. */
  public static final int DEF_DROP_TIMEOUT_SECS = 5 * 60;

  /**
   * Reads all settings from the given parameters; invalid id or port values are reported and then
   * raised together as one exception.
   */
  public ModConfigParams( Parameters props ) throws SMARTSException
  {
    //init string for exception
    String preExDescrStr = null;
    //set module-id value
    ewModuleIdVal = props.getInt(KEY_EW_MODULE_ID, DEF_EW_MODULE_ID);
    //if module-id value not in acceptable range then set pre-exception string
    if(ewModuleIdVal < EwUtils.MIN_MODULEID_VAL ||
                            ewModuleIdVal > EwUtils.MAX_MODULEID_VAL)
      RockToEW.usrMsgError(preExDescrStr = ("Configuration parameter '" + KEY_EW_MODULE_ID + "' out of range (" + ewModuleIdVal + ')'));
    //set installation-id value
    ewInstallIdVal = props.getInt(KEY_EW_INSTALL_ID, DEF_EW_INSTALL_ID);
    //if installation-id value not in acceptable range then set pre-exception string
    if(ewInstallIdVal < EwUtils.MIN_INSTALLID_VAL ||
                            ewInstallIdVal > EwUtils.MAX_INSTALLID_VAL)
    {
      // Every range error is reported to the user, but only the first becomes the exception text.
      RockToEW.usrMsgError(
                           "Configuration parameter '" + KEY_EW_INSTALL_ID + "' out of range (" +
                           ewInstallIdVal + ')');
      //if pre-exception string not already set then set it here
      if(preExDescrStr == null)
        preExDescrStr = "Configuration parameter '" + KEY_EW_INSTALL_ID + "' out of range (" +
                           ewInstallIdVal + ')';
    }

    //set IP address string (may be null)
    String listenPortAddrStr =
                             props.getValue(KEY_LISTEN_PORT_ADDR, DEF_LISTEN_PORT_ADDR);
    // A blank or whitespace-only address is stored as null, the same as no address given; a
    // non-blank one is kept untrimmed.
    this.listenPortAddrStr = (listenPortAddrStr == null ||
                                                         listenPortAddrStr.trim().length() <= 0 ? null : listenPortAddrStr);

    //set port numbers string (may be null)
    String listenPortNumsStr =
                             props.getValue(KEY_LISTEN_PORT_NUMS, DEF_LISTEN_PORT_NUMS);
    //process port numbers string into array
    this.listenPortNumsArr = processNumbersList(listenPortNumsStr,1,65535);
    //if array is null then set pre-exception string value
    if(this.listenPortNumsArr == null)
    {  //numbers list string not correct format
      // Raised for an empty list, a non-numeric entry, or a port outside 1..65535.
      String errStr = "Invalid value(s) in '" + KEY_LISTEN_PORT_NUMS + "' list (" + listenPortNumsStr + ')';
      //pop-up error
      RockToEW.usrMsgError(errStr);
      //if pre-exception string not already set then set it here
      if(preExDescrStr == null)
        preExDescrStr = errStr;
    }
    //check if pre-exception string is set; if so then throw exception
    if(preExDescrStr != null)
      throw new SMARTSException(preExDescrStr);

    //process max-queue-size value
    maxQueueSizeVal = props.getInt(KEY_MAX_QUEUE_SIZE, DEF_MAX_QUEUE_SIZE);
    //set channel-names string (may be null)
    String channelNamesStr = props.getValue(KEY_CHANNEL_NAMES, DEF_CHANNEL_NAMES);
    // Id and port checks are complete before this point; the remaining settings are read without
    // validation.
    ArrayList chanNamesList;
    // A string with only commas or blanks yields no entries and is treated as absent, so all
    // channels are sent.
    if(channelNamesStr != null && (chanNamesList = processListString(channelNamesStr)) != null)
    {  //channel-names list not empty
      // Duplicate channel names collapse to a single set entry.
      channelNamesSetObj = new HashSet(chanNamesList);
    }
    else  //channel-names string null or without values
      channelNamesSetObj = null;

    //process SOH channel values enabled flag
    sohChansEnabledFlag =
                             props.getBoolean(KEY_SOH_CHANS_ENBFLAG,DEF_SOH_CHANS_ENBFLAG);

    //set number of seconds interval to send alive message; set to <=0 to disable
    sendAliveIntvlSecsVal = props.getInt(KEY_SEND_ALIVE_INTVL_SECS,DEF_SEND_ALIVE_INTVL_SECS);
    //set text-value for alive message to send
    sendAliveMsgTextStr =
                            props.getValue(KEY_SEND_ALIVE_MSG_TEXT,DEF_SEND_ALIVE_MSG_TEXT);

    //set number of seconds without received message before connection is closed
    recvAliveIntvlSecsVal = props.getInt(KEY_RECV_ALIVE_INTVL_SECS,DEF_RECV_ALIVE_INTVL_SECS);

    //set text-value used to detect an 'alive/heartbeat' message
    recvAliveMsgTextStr =
                            props.getValue(KEY_RECV_ALIVE_MSG_TEXT,DEF_RECV_ALIVE_MSG_TEXT);

    //set time-delay between network connection retries when client
    retryDelayMSVal = props.getInt(KEY_RETRY_DELAY_MS,DEF_RETRY_DELAY_MS);

    //set maximum number of seconds allowed before messages in queue have to be
    // sent
    dropTimeoutSecsVal = props.getInt(KEY_DROP_TIMEOUT_SECS,DEF_DROP_TIMEOUT_SECS);
  }

 /**
 * Processes the given numbers-list string value.
 * @param listStr List string; if invalid values found then null is returned.
 * @param minVal Minimum value to allow.
 * @param maxVal Maximum value to allow.
 * @return Array containing the values given in the list string; null if an
 * invalid value is encountered.
 */
  public static int[] processNumbersList( String listStr, int minVal, int maxVal )
  {
    //init array list for port numbers
    ArrayList numbersList = null;
    //parse string into port numbers
    if((numbersList = processListString(listStr)) == null)
    {  //string not separated correctly
      // A null or empty list string counts as invalid, not as an empty array.
      return null;
    }
    //allocate ints array to hold port numbers
    int[] numbersArr = new int[numbersList.size()];
    //for each number in array list
    for(int nIdx=0;nIdx<numbersArr.length;++nIdx)
    {  //parse list string
      // Every entry must parse and be in range; a single bad value rejects the whole list.
      try
      {
        int val;
        //if value not in range
        if((val=Integer.parseInt((String)numbersList.get(nIdx))) < minVal ||
                                                                             val > maxVal)
          return null;                           //value not in range
        // Values keep list order and duplicates are kept, e.g. "16005, 16006,16005" gives three
        // entries.
        numbersArr[nIdx] = val;
      }
      catch(NumberFormatException ex)
      {  //unable to parse number
        return null;
      }
    }
    return numbersArr;
  }

 /**
 * Processes the given list string and returns an array list of string values.
 * The given string should contain one or more strings separated by ','
 * (surrounding white-space is trimmed; empty entries are skipped).
 * @param listStr List string.
 * @return Array list containing the values in the list string (null if the
 * string given is null or contains no values).
 */
  public static ArrayList processListString( String listStr )
  {
    //get length of list string
    int listStrLen = (listStr != null) ? listStr.length() : 0;
    //make sure list string has values
    if(listStrLen <= 0)
      return null;

    //allocate array-list object
    ArrayList arrayObj = new ArrayList();
    //index of starting point to parse values from string
    int chrIdx = 0;
    //get next value from list string
    for(int nIdx=chrIdx;chrIdx < listStrLen;nIdx=(chrIdx+1))
    {
      //find next separator in string
      if((chrIdx=listStr.indexOf(',',nIdx)) < 0)
        chrIdx = listStrLen;
      //extract span from string
      String tmpStr = listStr.substring(nIdx,chrIdx).trim();
      // Empty spans between adjacent commas or at the ends are dropped, e.g. ",a,,b," gives [a,
      // b].
      if(tmpStr.length() > 0)
        arrayObj.add(tmpStr);
    }
    // A list with no non-blank entries yields null, the same as a null input.
    return arrayObj.size() > 0 ? arrayObj : null;
  }
}
