/*
 * STAND-IN for the SMARTS host's kmi.smarts.lib.SMARTSData, which no registry serves.
 * One packet of samples from one digitizer channel, or an EOF or system-trigger marker.
 */
package kmi.smarts.lib;

public class SMARTSData
{
    static final int DATA_KIND = 0;
    static final int EOF_KIND = 1;
    static final int TRIGGER_KIND = 2;

    final int packetKind;
    private final String digitizerId;
    private final int chNumber;
    private final double sps;
    private final long startTime;
    private final int[] samples;

    SMARTSData(int packetKind, String digitizerId, int chNumber, double sps, long startTime,
                                                                                int[] samples)
    {
        this.packetKind = packetKind;
        this.digitizerId = digitizerId;
        this.chNumber = chNumber;
        this.sps = sps;
        this.startTime = startTime;
        this.samples = samples;
    }

    public String getDigitizerId()
    {
        return digitizerId;
    }

    public int getChNumber()
    {
        return chNumber;
    }

    public int getNSamples()
    {
        return samples.length;
    }

    /** Samples per second. */
    public double getSPS()
    {
        return sps;
    }

    /** Time of the first sample, in epoch milliseconds. */
    public long getStartTime()
    {
        return startTime;
    }

    public int[] getSamples()
    {
        return samples;
    }

    public boolean isSeismicData()
    {
        return packetKind == DATA_KIND;
    }
}
