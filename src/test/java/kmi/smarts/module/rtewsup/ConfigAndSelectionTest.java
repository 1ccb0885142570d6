/*
 * Checks the error text ModConfigParams throws for bad settings and how ChannelMatcher and
 * EwExportManager.isSelectedChannel choose channels, then runs the ChannelMatcherTest program and
 * checks its printed output.
 */
package kmi.smarts.module.rtewsup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kmi.smarts.lib.SMARTSException;
import kmi.smarts.module.rtewsup.test.ChannelMatcherTest;
import kmi.tools.Parameters;

class ConfigAndSelectionTest
{
    /**
     * Builds Properties from alternating keys and values, so an even count is needed, and returns
     * the message of the SMARTSException the constructor must throw.
     */
    static String configError(String... keyValues)
    {
        Properties propsObj = new Properties();
        for(int i=0; i<keyValues.length; i+=2)
            propsObj.setProperty(keyValues[i], keyValues[i + 1]);
        return assertThrows(SMARTSException.class,
                              () -> new ModConfigParams(new Parameters(propsObj))).getMessage();
    }

    @Test
    void configErrorsThrowFirstErrorText()
    {
        // Only one error is reported: EwModuleId 0 is named though EwInstallId 256 is also bad,
        // with the value echoed in parentheses; a bad ListenPortNums entry echoes the whole list
        // text.
        assertEquals("Configuration parameter 'EwModuleId' out of range (0)",
                     configError("EwModuleId", "0", "EwInstallId", "256"));
        assertEquals("Configuration parameter 'EwInstallId' out of range (0)",
                     configError("EwInstallId", "0", "ListenPortNums", "x"));
        assertEquals("Invalid value(s) in 'ListenPortNums' list (16005,abc)",
                     configError("ListenPortNums", "16005,abc"));
        assertEquals("Invalid value(s) in 'ListenPortNums' list (65536)",
                     configError("ListenPortNums", "65536"));
        assertEquals("Invalid value(s) in 'ListenPortNums' list ( , )",
                     configError("ListenPortNums", " , "));
    }

    /**
     * The channel is fixed as station KMI, channel HNN, network KM; only the entry, channel number
     * and location vary.
     */
    static boolean selects(String entry, int chanNum, String locStr)
    {
        return new ChannelMatcher(entry).isMatch(chanNum, "HNN", "KMI", "KM", locStr);
    }

    @Test
    void channelMatcherRules()
    {
        assertTrue(selects("KMI.HNN.KM.00", 1, "00"));
        assertFalse(selects("KMI.HNZ.KM.00", 1, "00"));
        // This fails on the network field, XX against KM; "KMI.HNN" below passes because fields
        // left off the end match anything, and the all-digits "2" compares the channel number
        // alone.
        assertFalse(selects("KMI.HNN.XX", 1, "00"));
        assertTrue(selects("*.HNN.*.*", 1, "00"));
        assertTrue(selects("KMI.HNN.KM.--", 1, null));
        assertTrue(selects("KMI.HNN.KM.--", 1, ""));
        assertFalse(selects("KMI.HNN.KM.--", 1, "00"));
        assertTrue(selects("KMI.HNN", 1, "00"));
        assertTrue(selects("2", 2, "00"));
        assertFalse(selects("2", 1, "00"));

        // A null set selects every channel; otherwise one matching entry is enough, so channel 3
        // is taken through "3" though HNN fails "KMI.HNZ".
        assertTrue(EwExportManager.isSelectedChannel(null, 1, "HNN", "KMI", "KM", null));
        assertTrue(EwExportManager.isSelectedChannel(Set.of("KMI.HNZ", "3"),
                                                             3, "HNN", "KMI", "KM", null));
        assertFalse(EwExportManager.isSelectedChannel(Set.of("KMI.HNZ", "3"),
                                                             1, "HNN", "KMI", "KM", null));
    }

    @Test
    void channelMatcherTestProgramSelectsItsChannel()
    {
        PrintStream origOut = System.out;
        ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
        // Standard output is restored in the finally block so that a failure in the program still
        // leaves later tests printing normally.
        System.setOut(new PrintStream(outBuf, true));
        try
        {
            ChannelMatcherTest.main(new String[0]);
        }
        finally
        {
            System.setOut(origOut);
        }
        assertTrue(outBuf.toString().trim().endsWith("sel=true"), outBuf.toString());
    }
}
