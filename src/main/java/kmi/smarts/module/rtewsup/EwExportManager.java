package kmi.smarts.module.rtewsup;

import static kmi.smarts.module.RockToEW.isDebugLevel1;
import static kmi.smarts.module.RockToEW.isDebugLevel4;
import static kmi.smarts.module.RockToEW.usrMsgDebug;
import static kmi.smarts.module.RockToEW.usrMsgWarning;

import java.util.Iterator;
import java.util.Set;

import kmi.smarts.lib.SMARTSData;

/**
 * Splits channel data into TraceBuf2 messages and queues each on every Earthworm exporter.
 */
public class EwExportManager
{
    protected ModConfigParams modConfigParamsObj = null;
    /**
     * One exporter per port in listenPortNumsArr; stays empty if none are given, so messages are
     * then built but sent nowhere.
     */
    protected EwExporter[] ewExporterArray = new EwExporter[0];
    protected EwMsgLogo dataMessageLogoObj = null;
    /**
     * One reused message object; deliverMessage is synchronized because it changes its fields per
     * call.
     */
    protected EwTraceBuf dataMsgTraceBufObj = null;
    // maximum number of samples allowed in EW TraceBuf message
    protected final int MAXSAMPS_PER_TRACEBUF = 1000;

    public EwExportManager()
    {
    }


    /**
     * A null params leaves the manager unconfigured, so deliverMessage then only warns.
     */
    public synchronized void startup(ModConfigParams params)
    {
        if(params == null)    //object is null
            return;
        // save internal reference to configuration parameters
        this.modConfigParamsObj = params;

        //create message to send as "alive" message from module (if Earthworm server has it
        // enabled it will echo this message back to the module at given interval(s)
        EwMessage aliveMsgObj = new EwMessage(
                new EwMsgLogo(EwUtils.TYPE_HEARTBEAT_VAL,          //create "alive" message logo
                              params.ewModuleIdVal,
                              params.ewInstallIdVal),
                EwUtils.stringToBytes(params.sendAliveMsgTextStr) //message text/data bytes
              );                                                  // to be sent to each exporter

        //for each target Earthworm server/"connection" set in the config parameters
        if(params.listenPortNumsArr != null)
        {   //create Earthworm-message exporter object; then add to array
            // Each exporter thread is started as soon as it is built, in port order.
            ewExporterArray = new EwExporter[params.listenPortNumsArr.length];
            for(int i=0; i<params.listenPortNumsArr.length; ++i)
            {   //create thread to export messages
                EwExporter exporterObj = new EwExporter(
                                    params.listenPortAddrStr,           //target URL addr
                                    params.listenPortNumsArr[i],        //target port number
                                    params.maxQueueSizeVal,             //max elements in msg queue
                                    params.retryDelayMSVal,             //delay intvl when writing
                                    params.sendAliveIntvlSecsVal,       //interval for "alive" msg
                                    aliveMsgObj,                        //message to send for
                                                                        // "alive" msg
                                    params.recvAliveIntvlSecsVal,       //interval (in seconds)
                                                                        // 'alive' msgs from module
                                    params.recvAliveMsgTextStr,         //'alive' msg text to
                                                                        // be sent back to module
                                    params.dropTimeoutSecsVal           //timeout in seconds when
                                                                        // to 'drop' connection
                         );
                exporterObj.start();            //start exporter thread
                ewExporterArray[i] = exporterObj;
            }
        }

        // Data messages use logo type 19, and "alive" messages use type 3, each with the
        // configured module and install IDs.
        dataMessageLogoObj = new EwMsgLogo(                         //create message logo
                EwUtils.TYPE_TRACEBUF2_VAL,                         //message type
                params.ewModuleIdVal,                               //module ID
                params.ewInstallIdVal                               //installation ID
                );

        // create trace-buf (TB2) message object, set processing-id and mod-id
        dataMsgTraceBufObj = new EwTraceBuf();
        dataMsgTraceBufObj.isTraceBuf2Flag = true;
        dataMsgTraceBufObj.pin = 0;  //pin from original message (set to zero for now)
        // All samples go out as 4-byte signed integers.
        dataMsgTraceBufObj.dataType = EwUtils.DATATYPE_S4_STR;   //type of sample (4 byte signed integers)
        dataMsgTraceBufObj.quality = "";      //quality bits (set to blanks for now)
        dataMsgTraceBufObj.pad = "";          //padding (set to empty for now)
    }


    public synchronized void shutdown()
    {
        if(ewExporterArray != null)
        {
            // Stops every exporter built by startup; this is a no-op if startup made none.
            for(int i=0; i<ewExporterArray.length; ++i)
                ewExporterArray[i].terminate();
        }
    }


    public synchronized void deliverMessage(DigChannel digChanObj, SMARTSData mySMARTSData)
    {
        // if params not yet setup then return
        if(modConfigParamsObj == null)
        {
            usrMsgWarning("EwExportManager:  Module configuration parameters not setup; " +
                                    "unable to deliver message");
            return;
        }

        // digChanObj must not be null; the caller passes only found channels.
        if(!digChanObj.selectFlag)          //if channel-ID does not match parameter
        {
            if(isDebugLevel4())
                usrMsgDebug("EwExportManager.deliverMessage:  No match to '" +
                      ModConfigParams.KEY_CHANNEL_NAMES + "' parameter; message not delivered; " +
                      digChanObj);
            return;   //don't send autoposts to this channel
        }

        // deliver incoming SMARTSData to all exporter elements

        //setup input values for trace-buf object and generate data-bytes (assure no leads/trails)
        dataMsgTraceBufObj.station = digChanObj.stationNameStr;
        dataMsgTraceBufObj.network = digChanObj.networkNameStr;
        dataMsgTraceBufObj.channel = digChanObj.channelIdStr; 
        dataMsgTraceBufObj.location = digChanObj.locationCodeStr;
        dataMsgTraceBufObj.samplingRate = mySMARTSData.getSPS();
        dataMsgTraceBufObj.sampleDataArray = mySMARTSData.getSamples();
        long startMSecs = mySMARTSData.getStartTime();
        // Converts milliseconds to seconds, e.g. 1500 ms gives 1.5.
        dataMsgTraceBufObj.startTime = startMSecs / 1000.0;
        int myNSamples = mySMARTSData.getNSamples();

        // divide samples into one or more Earthworm TraceBuf messages
        int sampIdx = 0;
        // Example: 2500 samples give chunks of 1000, 1000 and 500. Zero samples still send one
        // empty message.
        int msgNumSamples = myNSamples;
        if (msgNumSamples > MAXSAMPS_PER_TRACEBUF)
            msgNumSamples = MAXSAMPS_PER_TRACEBUF;
        while (true)
        {
            dataMsgTraceBufObj.numSamples = msgNumSamples;

            //if current sample-data portion corresponds to entire packet
            if (msgNumSamples >= myNSamples)
            {
                dataMsgTraceBufObj.sampArrLength = 0;
                dataMsgTraceBufObj.sampArrStartIdx = 0;
            }
            else    //curr sample-data portion is a subset of packet
            {
                dataMsgTraceBufObj.sampArrStartIdx = sampIdx;
                dataMsgTraceBufObj.sampArrLength = msgNumSamples;
            }

            //if num-samples and sampling-rate both greater than zero, update end-time for this message
            if (dataMsgTraceBufObj.numSamples > 0 && dataMsgTraceBufObj.samplingRate > 0.0)
                dataMsgTraceBufObj.endTime = dataMsgTraceBufObj.startTime +
                      (dataMsgTraceBufObj.numSamples-1) / dataMsgTraceBufObj.samplingRate;
            else    //end-time is start-time
                dataMsgTraceBufObj.endTime = dataMsgTraceBufObj.startTime;

            //create Earthworm message from logo info and message data bytes
            EwMessage myEwMsgObj = new EwMessage(dataMessageLogoObj,
                                dataMsgTraceBufObj.generateDataBytes());

            //add message to each exporter's message queue
            for(int eIdx=0; eIdx<ewExporterArray.length; ++eIdx)
                ewExporterArray[eIdx].addMsgToQueue(myEwMsgObj);

            //done adding this message to queues?
            sampIdx += msgNumSamples;
            if (sampIdx >= myNSamples)
                break;

            msgNumSamples = myNSamples - sampIdx;
            if (msgNumSamples > MAXSAMPS_PER_TRACEBUF)
                msgNumSamples = MAXSAMPS_PER_TRACEBUF;

            // calculate start-time for next message
            if (dataMsgTraceBufObj.samplingRate > 0.0)
                dataMsgTraceBufObj.startTime = (startMSecs/1000.0) +
                                     (sampIdx / dataMsgTraceBufObj.samplingRate);
            else
                dataMsgTraceBufObj.startTime = (startMSecs/1000.0);
        }
    }


    /**
     * Verify that match exists between given channel parameters and parameter values set
     * @param chanNum channel number.
     * @param chanIdStr channel name to test.
     * @param chanStaStr station name.
     * @param chanNetStr network name.
     * @param chanLocStr location code.
     * @return  true if match exists (or no list of channel names given in params).
     */
    public boolean isSelectedChannel(int chanNum, String chanIdStr, String chanStaStr,
                             String chanNetStr, String chanLocStr)
    {
        // Fails if startup has not set the config yet.
        return isSelectedChannel(modConfigParamsObj.channelNamesSetObj,
                                                    chanNum, chanIdStr, chanStaStr,
                                                    chanNetStr, chanLocStr);
    }


    /**
     * Verify that match exists between given channel parameters and parameter values set
     * @param channelNamesSetObj set of channel names to match against.
     * @param chanNum channel number.
     * @param chanIdStr channel name to test.
     * @param chanStaStr station name.
     * @param chanNetStr network name.
     * @param chanLocStr location code.
     * @return true if match exists (or no list of channel names given in params).
     */
    public static boolean isSelectedChannel(Set channelNamesSetObj, int chanNum,
                        String chanIdStr, String chanStaStr, String chanNetStr, String chanLocStr)
    {
        // A null set selects every channel.
        if(channelNamesSetObj == null)
            return true;      //if no channel-name list in params then return true

        boolean retFlag;
        String chanNameStr;
        Iterator iterObj = channelNamesSetObj.iterator();

        //for each name in array
        chanNameStr = null;
        // The loop also stops early if an entry turns into null, and later entries are not
        // checked.
        for(retFlag=false; iterObj.hasNext() &&
                           (chanNameStr=EwUtils.toString(iterObj.next())) != null; )
        {   //channel name found for current array index

            //create matcher object for this channel name
            ChannelMatcher chanMatchObj = new ChannelMatcher(chanNameStr);

            //if current channel-name data matches the given name
            if(chanMatchObj.isMatch(chanNum, chanIdStr, chanStaStr, chanNetStr, chanLocStr))
            {   //channel-name matched; return true to caller
                retFlag = true;
                break;        //get out of loop
            }
        }

        // chanNameStr is the last name tried, or null if the set was empty.
        if(isDebugLevel1())    //put debug message here
            usrMsgDebug("EwExportManager.isSelectedChannel:  ChannelName=\"" + chanNameStr + "\", " +
                DigChannel.toString(chanNum, chanIdStr, chanStaStr, chanNetStr, chanLocStr, retFlag));

        return retFlag;
    }


    /**
     * Return the current state of the 'SOHChannelsEnabled' config-params value.
     * @return true if SOH-channels enabled by config params; false if not.
     */
    public boolean isSohChannelsEnabled()
    {
        // Fails if startup has not set the config yet.
        return modConfigParamsObj.sohChansEnabledFlag;
    }


} // end of EwExportManager.java
