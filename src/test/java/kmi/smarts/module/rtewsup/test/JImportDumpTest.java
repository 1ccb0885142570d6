/*
 * Tests JImportDump, which summarises received trace buffers per station, network and location as
 * a list of channels with packet counts plus a gap count. One test feeds traces straight to
 * processReceivedMsg on an unconnected instance. The other runs main() in a thread against a live
 * EwExporter, with System.in and System.out swapped for a pipe and a buffer so the test can read
 * the console output and type the quit key.
 */
package kmi.smarts.module.rtewsup.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kmi.smarts.module.rtewsup.EwExporter;
import kmi.smarts.module.rtewsup.EwMessage;
import kmi.smarts.module.rtewsup.EwMsgLogo;
import kmi.smarts.module.rtewsup.EwTestClient;
import kmi.smarts.module.rtewsup.EwTraceBuf;

class JImportDumpTest
{
    /**
     * Each trace holds 10 zero samples at 10 per second, so it ends 0.9 s after it starts and a
     * contiguous next trace starts 1.0 s later.
     */
    static EwTraceBuf trace(String channel, double startTime)
    {
        EwTraceBuf traceObj = new EwTraceBuf();
        traceObj.isTraceBuf2Flag = true;
        traceObj.station = "KMI";
        traceObj.network = "KM";
        traceObj.channel = channel;
        traceObj.samplingRate = 10.0;
        traceObj.numSamples = 10;
        traceObj.startTime = startTime;
        traceObj.endTime = startTime + 0.9;
        traceObj.sampleDataArray = new int[10];
        return traceObj;
    }

    @Test
    void trackingCountsGapsAndOrdersChannelsByNumber()
    {
        // an unparsable port makes the constructor return before connecting
        JImportDump dumpObj = new JImportDump(new String[] { "localhost:none" });
        dumpObj.processReceivedMsg(trace("CH10", 100.0));
        dumpObj.processReceivedMsg(trace("CH2", 100.0));
        // CH10 at 101.0 follows its trace at 100.0 without a break, so no gap is counted; CH2 is
        // listed first though it arrived second, since 2 comes before 10 by number.
        assertEquals("KMI.KM.-- CH2-(1) CH10-(2) numGaps=0",
                     dumpObj.processReceivedMsg(trace("CH10", 101.0)));
        // CH2's previous trace ended at 100.9, so a start of 103.0 instead of 101.0 counts one
        // gap.
        assertEquals("KMI.KM.-- CH2-(2) CH10-(2) numGaps=1",
                     dumpObj.processReceivedMsg(trace("CH2", 103.0)));
    }

    /**
     * Polls every 50 ms for up to 5 s and returns quietly on timeout, leaving the assertions that
     * follow to report a failure.
     */
    static void waitForOutput(ByteArrayOutputStream outBuf, String textStr)
                                                               throws InterruptedException
    {
        long endTimeMS = System.currentTimeMillis() + 5000;
        while(!outBuf.toString().contains(textStr) && System.currentTimeMillis() < endTimeMS)
            Thread.sleep(50);
    }

    @Test
    void dumpShowsMessagesFromExporter() throws Exception
    {
        int portNum = EwTestClient.freePort();
        EwExporter exporterObj = new EwExporter("127.0.0.1", portNum, 10, 200, 0, null, 0,
                                                                             "alive", 0);
        InputStream origIn = System.in;
        PrintStream origOut = System.out;
        PipedOutputStream keysStm = new PipedOutputStream();
        ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
        // The pipe lets the test type 'Q' to main's console loop; output goes to an autoflushing
        // buffer so waitForOutput sees each line as soon as it is printed.
        System.setIn(new PipedInputStream(keysStm));
        System.setOut(new PrintStream(outBuf, true));
        Thread dumpThreadObj = new Thread(() ->
                         JImportDump.main(new String[] { "-v", "127.0.0.1:" + portNum }));
        try
        {
            exporterObj.start();
            exporterObj.addMsgToQueue(new EwMessage(new EwMsgLogo(19, 42, 7),
                                             trace("HNZ", 100.0).generateDataBytes()));
            // the exporter opens its port in its own thread; connect once it listens
            waitForOutput(outBuf, "Listening for import connection");
            dumpThreadObj.start();
            // The HNZ channel summary shows that the dump has connected and processed the queued
            // message.
            waitForOutput(outBuf, "KMI.KM.-- HNZ-(1)");
            keysStm.write("Q\n".getBytes());
            keysStm.flush();
            // A join timeout does not fail here; the check that this thread has ended comes after
            // the finally block.
            dumpThreadObj.join(3000);

            // end of input quits as 'Q' does
            System.setIn(new ByteArrayInputStream(new byte[0]));
            Thread eofThreadObj = new Thread(() ->
                         JImportDump.main(new String[] { "127.0.0.1:" + portNum }));
            // As a daemon, the thread cannot keep the JVM alive if main does not end on end of
            // input.
            eofThreadObj.setDaemon(true);
            eofThreadObj.start();
            eofThreadObj.join(3000);
            assertTrue(!eofThreadObj.isAlive());
        }
        finally
        {
            // Console streams are restored and the exporter terminated even when a wait or
            // assertion throws, so later tests get the real console back.
            System.setIn(origIn);
            System.setOut(origOut);
            exporterObj.terminate();
        }
        String outStr = outBuf.toString();
        // The "null" at the end of the expected text is the unset location as the dump prints it.
        assertTrue(outStr.contains("TRACEBUF2 message:  TYPE_TRACEBUF2: KMI HNZ KM null"), outStr);
        assertTrue(!dumpThreadObj.isAlive());
    }
}
