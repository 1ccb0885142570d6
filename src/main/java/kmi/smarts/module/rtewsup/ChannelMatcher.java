package kmi.smarts.module.rtewsup;

/**
 * Matches digitizer channels against one entry of the 'ChannelNames' parameter.  An entry is
 * "STA.CHA.NET.LOC": each field given must equal the channel's value, '*' matches any value,
 * "--" in the location field matches a channel without a location, and fields left off the
 * end match any value.  An entry made only of digits selects that channel number.
 */
public class ChannelMatcher
{
    /** The wildcard field value. */
    public static final String WILDCARD_STR = "*";

    /** Entry fields in order station, channel, network, location. */
    protected final String[] fieldStrArr;
    /** Channel number for an all-digits entry; -1 if the entry is not a number. */
    protected final int channelNumberVal;

    public ChannelMatcher(String channelName)
    {
        // The -1 limit keeps trailing empty fields, so "KMI.HNN." gives three fields with an empty
        // network field rather than two fields.
        fieldStrArr = channelName.trim().split("\\.", -1);
        // At most nine digits keeps parseInt within int range. "2" gives 2, while "KMI" or "1.2"
        // (two fields) gives -1 and is matched by name.
        channelNumberVal = (fieldStrArr.length == 1 && fieldStrArr[0].matches("[0-9]{1,9}")) ?
                                                        Integer.parseInt(fieldStrArr[0]) : -1;
    }

    /**
     * Verify that the given channel matches this entry.
     * @param chanNum channel number.
     * @param chanIdStr channel name.
     * @param chanStaStr station name.
     * @param chanNetStr network name (may be null).
     * @param chanLocStr location code (may be null).
     * @return true if the channel matches.
     */
    public boolean isMatch(int chanNum, String chanIdStr, String chanStaStr,
                                                    String chanNetStr, String chanLocStr)
    {
        // A numeric entry is checked against the channel number only; the name fields are ignored.
        if(channelNumberVal >= 0)
            return chanNum == channelNumberVal;

        String[] chanStrArr = { chanStaStr, chanIdStr, chanNetStr, chanLocStr };
        // An entry with more than four fields never matches any channel.
        if(fieldStrArr.length > chanStrArr.length)
            return false;
        for(int i=0; i<fieldStrArr.length; ++i)
        {
            if(WILDCARD_STR.equals(fieldStrArr[i]))
                continue;
            // "--" stands for no location, as in a TRACEBUF2 message
            if(i == 3 && EwTraceBuf.LOC_NULL_STR.equals(fieldStrArr[i]) &&
                                             (chanLocStr == null || chanLocStr.length() <= 0))
                continue;
            // A null channel value never equals a given field, so a channel without a network
            // matches only '*' or an omitted field.
            if(!fieldStrArr[i].equals(chanStrArr[i]))
                return false;
        }
        return true;
    }

} // end of ChannelMatcher.java
