package kmi.smarts.module.rtewsup;

/**
 * Immutable description of one digitizer channel; network and location may be null.
 */
public class DigChannel
{
    public final int channelNumber;
    public final String channelIdStr;
    public final String stationNameStr;
    public final String networkNameStr;
    public final String locationCodeStr;
    /**
     * When false, deliverMessage drops this channel's data.
     */
    public final boolean selectFlag;

    public DigChannel(int channelNumber, String channelIdStr, String stationNameStr,
               String networkNameStr, String locationCodeStr, boolean selectFlag)
    {
        this.channelNumber = channelNumber;
        this.channelIdStr = channelIdStr;
        this.stationNameStr = stationNameStr;
        this.networkNameStr = networkNameStr;
        this.locationCodeStr = locationCodeStr;
        this.selectFlag = selectFlag;
    }

    public String toString()
    {
        return toString(channelNumber, channelIdStr, stationNameStr,
                                networkNameStr, locationCodeStr, selectFlag);
    }

    /**
     * Create a display string for the given channel members.
     * @param channelNumber channel number.
     * @param channelIdStr channel ID.
     * @param stationNameStr station name.
     * @param networkNameStr network name.
     * @param locationCodeStr location code.
     * @param selectFlag true if channel selected; false if not.
     * @return  string containing information about the channel.
     */
    public static String toString(int channelNumber,String channelIdStr,String stationNameStr,
                     String networkNameStr,String locationCodeStr,boolean selectFlag)
    {
        // Null fields are passed through dispStr for display.
        return "chNum=" + channelNumber +
               ", sta=" + EwUtils.dispStr(stationNameStr) +
               ", cha=" + EwUtils.dispStr(channelIdStr) +
               ", net=" + EwUtils.dispStr(networkNameStr) +
               ", loc=" + EwUtils.dispStr(locationCodeStr) +
               ", sel=" + selectFlag;
    }

} // end of DigChannel.java
