package kmi.smarts.module.rtewsup;

import static kmi.smarts.module.RockToEW.isDebugLevel1;
import static kmi.smarts.module.RockToEW.isDebugLevel3;
import static kmi.smarts.module.RockToEW.isDebugLevel4;
import static kmi.smarts.module.RockToEW.usrMsgDebug;
import static kmi.smarts.module.RockToEW.usrMsgWarning;

import java.util.Date;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.Parameters;

/**
 * Maps channel numbers of the one digitizer this module serves to DigChannel objects and hands
 * selected data to the export manager.
 */
public class DigChanMgr
{
    protected final EwExportManager ewExportManagerObj;
    /**
     * Slot i holds channel number i+1; a null slot marks a channel that is absent, skipped or
     * ignored.
     */
    protected DigChannel[] digChannelsArray = new DigChannel[0];
    /**
     * Guards digChannelsArray and moduleDigitizerIdStr across processInputData and getChannelObj.
     */
    protected final Object digChanArrSyncObj = new Object();
    /**
     * Fixed by the first packet that has a usable ID and whose channels build; packets with any
     * other ID are then rejected.
     */
    protected String moduleDigitizerIdStr = null;

    // parameter tag-strings that contain hardware configuration info
    public static final String HWCFG_STANAME_STR = "SMARTSId";      //digitizer name ("station" name)
    public static final String HWCFG_NETWORK_STR = "NetworkId";     //digitizer network name
    public static final String HWCFG_CHANID_STR  = "Id";            //channel ID
    public static final String HWCFG_CHANLOC_STR = "LocationCode";  //channel location code
    public static final String HWCFG_CHANNET_STR = "NetworkCode";   //channel network name
    public static final String HWCFG_CHANSTA_STR = "StationCode";   //channel station name
    public static final String HWCFG_SOH_STR     = "SOH";           //channel SOH flag
    public static final String HWCFG_NCHANS_STR  = "NChannels";     //number-of-channels for
                                                                    // current digitizer



    public DigChanMgr(EwExportManager ewExportManagerObj)
    {
        if(ewExportManagerObj == null)
            throw new NullPointerException("Export-manager object is null");
        this.ewExportManagerObj = ewExportManagerObj;
    }


    /**
     * Called when data has arrived for this module.
     * @param mySMARTSData the incoming data.
     */
    public void processInputData(SMARTSData mySMARTSData)
    {
        synchronized(digChanArrSyncObj)   // process data arrivals one at a time
        {
            //if digitizer ID not yet established (associated digitizer has not
            // yet sent data) and first digitizer ID found on this data packet
            // is not null or empty
            String digIdStr;
            // The ID is locked only after createDigChannels succeeds, so a failed build is tried
            // again on the next packet.
            if(moduleDigitizerIdStr == null &&
               (digIdStr=mySMARTSData.getDigitizerId()) != null &&
                digIdStr.length() > 0)
            {   //first digitizer ID found on this packet is not null or empty
                if(!createDigChannels(digIdStr))   //create data structure to record channel data
                    return;             //if create failed then get out
                moduleDigitizerIdStr = digIdStr;    //save associated digitizer ID
            }
            else //digitizer ID already established or null or empty
            {   //get digitizer ID from data packet
                digIdStr = mySMARTSData.getDigitizerId();
                if(digIdStr == null || digIdStr.length() <= 0)
                {   //digitizer ID null or empty
                    usrMsgWarning("Input data received with null or empty digitizer-ID value");
                    return;
                }
                // Compares exactly, with case and spaces kept.
                if(!digIdStr.equals(moduleDigitizerIdStr))
                {   //digitizer ID does not match associated digitizer-ID for this module
                    usrMsgWarning("Input data received with unexpected digitizer-ID value "+
                                        "(\"" + digIdStr + "\"); rejected");
                    return;
                }
            }

            //process incoming data values
            DigChannel channelObj;
            int chNumber = mySMARTSData.getChNumber();
            // Unknown or out-of-range numbers give null and take the else branch.
            if((channelObj=getChannelObj(chNumber)) != null)
            {   //channel object found for given channel number
                if(isDebugLevel4())
                    usrMsgDebug("processInputData:  Input data received; " + channelObj +
                                    ", digID=" + dispStr(mySMARTSData.getDigitizerId()) +
                                    ", numSamps=" + mySMARTSData.getNSamples() +
                                    ", sps=" + mySMARTSData.getSPS() +
                                    ", start = " + new Date(mySMARTSData.getStartTime()));
                ewExportManagerObj.deliverMessage(channelObj, mySMARTSData);
            }
            else if(chNumber > 0 || mySMARTSData.getNSamples() > 0)
            {   //channel object not found; data from invalid channel
                if(isDebugLevel3())     //if debugging on
                {
                    usrMsgDebug("processInputData:  Input data received with unexpected "+
                                    "channel-index value (" + chNumber + "); rejected");
                    usrMsgDebug("processInputData:  Rejected data info; isSeismicData=" +
                                    mySMARTSData.isSeismicData() +
                                    ", digID=" + dispStr(mySMARTSData.getDigitizerId()) +
                                    ", numSamps=" + mySMARTSData.getNSamples() +
                                    ", sps=" + mySMARTSData.getSPS() +
                                    ", start = " + new Date(mySMARTSData.getStartTime()));
                }
            }
        }
    }


    /**
     * Create and fill DigChannel objects in an array.
     * @param digIdStr the hardware ID "number" for this digitizer.
     * @return true if channel objects fetch successful.
     */
    protected boolean createDigChannels(String digIdStr)
    {
      try
      {
        String valueStr;
        String prefixStr;
        // Channel keys are "<digID>.ch<n>.<tag>", e.g. "D1.ch3.Id" for channel 3 of digitizer
        // "D1".
        Parameters params = RuntimeParams.getParams();
        String staName, netId, chId, chNet, chSta, chLoc;
        int numChans, cNum, numCreated, numSelected;
        boolean sohEnabledFlag, sohFlag, selectedFlag;

        //get station name
        if((valueStr=params.getValue(HWCFG_STANAME_STR)) == null ||
                        (staName=valueStr.trim()).length() <= 0)
        {
            usrMsgWarning("Station name (\"" + HWCFG_STANAME_STR +
                                "\") parameter value not found in hardware configuration");
            return false;
        }

        //get number of channels
        if((numChans = params.getInt(HWCFG_NCHANS_STR, -1)) <= 0 || numChans > 9999)
        {
            usrMsgWarning("Unable to fetch valid number-of-channels parameter value " +
                            "(" + numChans + ") from hardware configuration");
            return false;
        }

        //get network name for digitizer
        if((valueStr=params.getValue(HWCFG_NETWORK_STR)) == null ||
                        (netId=valueStr.trim()).length() <= 0)
            netId = null;           //network-name for digitizer not found (which is okay)

        // netId may be null here; dispStr prints it for display.
        if(isDebugLevel1())
            usrMsgDebug("createDigChannels:  digID=\"" + digIdStr + "\", numChans=" +
                        numChans + ", staName=\"" + staName + "\", netID=" + dispStr(netId));

        // Read from the export manager's config, so startup must have run before this.
        sohEnabledFlag = ewExportManagerObj.isSohChannelsEnabled();

        // The old array is replaced here, even if this build then fails and returns false.
        digChannelsArray = new DigChannel[numChans];   //create storage for hardware-channel data
        numCreated = 0;
        numSelected = 0;

        //for each channel (numbers 1 thru 'numChans'), fetch info from hardware config
        for(cNum = 1; cNum <= numChans; ++cNum)
        {
            prefixStr =  digIdStr + ".ch" + cNum + '.';  //prefix for this channel

            //get channel name
            if((valueStr=params.getValue(prefixStr + HWCFG_CHANID_STR)) == null ||
                        (chId=valueStr.trim()).length() <= 0)
            {   //ID not found for this channel (which is not unexpected)
                digChannelsArray[cNum-1] = null;    //save null for this channel
                if(isDebugLevel1())    //put debug message here
                    usrMsgDebug("createDigChannels:  No ID value found for channel number "
                               + cNum + " (\"" + prefixStr + HWCFG_CHANID_STR + "\")");
                continue;
            }

            //get SOH flag value
            if((valueStr=params.getValue(prefixStr + HWCFG_SOH_STR, "false")) != null)
                sohFlag = "true".equalsIgnoreCase(valueStr);
            else
                sohFlag = false;

            if(!sohEnabledFlag && sohFlag)        //if SOH channel and not configured
            {
                digChannelsArray[cNum-1] = null;    //save null for this channel
                if(isDebugLevel1())    //put debug message here
                    usrMsgDebug("createDigChannels:  Ignoring SOH channel; " +
                                                    "chNum=" + cNum + ", chID=\"" + chId + '"');
                continue;
            }

            //get channel location code
            if((valueStr=params.getValue(prefixStr + HWCFG_CHANLOC_STR)) != null)
                chLoc = valueStr.trim();
            else
                chLoc = null;           //location code for channel not found (which is okay)

            //get channel network name
            if((valueStr=params.getValue(prefixStr + HWCFG_CHANNET_STR)) == null ||
                            (chNet=valueStr.trim()).length() <= 0)
                chNet = netId;          //no channel network name; use digitizer network name
            else if(isDebugLevel1())    //put debug message here
                usrMsgDebug("createDigChannels: channel network=" + chNet);

            //get channel station name
            if((valueStr=params.getValue(prefixStr + HWCFG_CHANSTA_STR)) == null ||
                            (chSta=valueStr.trim()).length() <= 0)
                chSta = staName;        //no channel station name; use digitizer station name
            else if(isDebugLevel1())    //put debug message here
                usrMsgDebug("createDigChannels: channel station=" + chSta);

            //check if this channel is to be selected
            selectedFlag = ewExportManagerObj.isSelectedChannel(cNum, chId, chSta, chNet, chLoc);

            if(isDebugLevel1())    //put debug message here
                usrMsgDebug("createDigChannels:  Created channel; " +
                             new DigChannel(cNum, chId, chSta, chNet, chLoc, selectedFlag) +
                              ", SOH=" + sohFlag);

            //save data-object created from channel data to the array
            digChannelsArray[cNum-1] = new DigChannel(cNum, chId, chSta, chNet, chLoc,
                                                                            selectedFlag);
            ++numCreated;
            if(selectedFlag)
                ++numSelected;
        }

        // Failing here leaves the digitizer ID unset, so the next packet retries the build.
        if(numCreated <= 0)                 //if no channel IDs found for this digitizer
        {
            usrMsgWarning("No valid channel IDs found for digitizer ID \"" + digIdStr + '"');
            return false;
        }

        // Only a warning: channels are kept but none will be sent, since deliverMessage skips
        // unselected ones.
        if(numSelected <= 0)
        {
            usrMsgWarning("No channel IDs for digitizer ID \"" + digIdStr +
                                "\" matched to '" + ModConfigParams.KEY_CHANNEL_NAMES + "' parameter");
        }

        return true;
      }
      catch(Exception ex)
      {
          usrMsgWarning("createDigChannels:  Error in method:  " + ex);
          if(isDebugLevel1())    //put debug message here
              usrMsgDebug("createDigChannels:  digIdStr = \"" + digIdStr  + "\"");
          return false;
      }
    }


    /*--- methods ---*/

    /**
     * Return DigChannel object for given channel number.
     * @param chNumber channel number to match.
     * @return the DigChannel object at given channel index (or null if no match).
     */
    public DigChannel getChannelObj(int chNumber)
    {
        synchronized(digChanArrSyncObj)
        {
            // Channel numbers are 1-based; 0, negative or too large numbers return null.
            return (chNumber > 0 && chNumber <= digChannelsArray.length) ?
                                    digChannelsArray[chNumber - 1] : null;
        }
    }


    public static String dispStr(String str)
    {
        return EwUtils.dispStr(str);
    }

} // end of DigChanMgr.java
