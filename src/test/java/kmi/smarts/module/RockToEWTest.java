/*
 * Runs the RockToEW module inside a ModuleHost with generated config files, feeds it text packets
 * through deliverPacket and reads what it exports with an EwTestClient on a loopback port. Each
 * test calls startModule, which writes both files into the JUnit temporary directory and picks a
 * free port, and delivers packets before connecting, so the checks rely on the module queuing
 * output until a client arrives.
 */
package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kmi.smarts.lib.ModuleHost;
import kmi.smarts.module.rtewsup.EwMessage;
import kmi.smarts.module.rtewsup.EwTestClient;
import kmi.smarts.module.rtewsup.EwTraceBuf;

/**
 * The module started through the host stand-in, with an import client on its port.
 */
class RockToEWTest
{
    /**
     * Three channels of digitizer D1: channel 1 is HNZ with location 00, channel 2 is HNN with no
     * location, and channel 3 is VEC, marked as a state-of-health channel.
     */
    static final String HW_CFG = "SMARTSId=KMI\nNetworkId=KM\nNChannels=3\n" +
                                 "D1.ch1.Id=HNZ\nD1.ch1.LocationCode=00\n" +
                                 "D1.ch2.Id=HNN\n" +
                                 "D1.ch3.Id=VEC\nD1.ch3.SOH=true\n";

    @TempDir
    Path tmpDir;
    int portNum;
    ModuleHost hostObj;

    ModuleHost startModule(String moduleCfgExtra) throws Exception
    {
        // Quitting the running host first lets one test start the module twice, each time on a new
        // port.
        if(hostObj != null)
            hostObj.quit();
        portNum = EwTestClient.freePort();
        // Alive messages are off and only loopback is used; the extra text goes last, and the file
        // at the same path is rewritten each time.
        Path moduleCfg = Files.writeString(tmpDir.resolve("module.cfg"),
                  "EwModuleId=42\nEwInstallId=7\nListenPortAddr=127.0.0.1\nListenPortNums=" +
                  portNum + "\nSendAliveIntvlSecs=0\n" + moduleCfgExtra);
        Path hwCfg = Files.writeString(tmpDir.resolve("hw.cfg"), HW_CFG);
        return hostObj = new ModuleHost(RockToEW.class.getName(), moduleCfg.toString(),
                                                                          hwCfg.toString());
    }

    @AfterEach
    void quitModule()
    {
        if(hostObj != null)
            hostObj.quit();
    }

    @Test
    void relaysPacketsQueuedBeforeConnectAsTraceBuf2() throws Exception
    {
        startModule("");
        // As the checks below bear out, the fields are digitizer, channel number, sample rate,
        // start in milliseconds and samples: channel 1 at 100 Hz from 1765540800500 ms with three
        // samples gives a start of 1765540800.5 s and an end two periods of 0.01 s later,
        // 1765540800.52 s.
        hostObj.deliverPacket("D1 1 100 1765540800500 1 -2 3");
        hostObj.deliverPacket("D1 2 50 1765540801000 7 8");
        try(EwTestClient clientObj = new EwTestClient(portNum))
        {
            EwMessage msgObj = clientObj.nextData();
            // The module and installation ids, 42 and 7, are the ones written into module.cfg.
            assertEquals(19, msgObj.msgLogoObj.typeVal);
            assertEquals(42, msgObj.msgLogoObj.moduleVal);
            assertEquals(7, msgObj.msgLogoObj.instIdVal);
            EwTraceBuf traceObj = EwTraceBuf.createFromBytes(msgObj.createMessageDataArray(), true);
            assertEquals("KMI HNZ KM 00", traceObj.station + ' ' + traceObj.channel + ' ' +
                                                      traceObj.network + ' ' + traceObj.location);
            assertEquals(1765540800.5, traceObj.startTime, 1e-6);
            assertEquals(1765540800.52, traceObj.endTime, 1e-6);
            assertEquals(100.0, traceObj.samplingRate);
            assertArrayEquals(new int[] {1, -2, 3}, traceObj.sampleDataArray);

            traceObj = clientObj.nextTraceBuf();
            assertEquals("HNN", traceObj.channel);
            assertNull(traceObj.location);
            assertEquals(1765540801.0, traceObj.startTime, 1e-6);
            assertEquals(50.0, traceObj.samplingRate);
            assertArrayEquals(new int[] {7, 8}, traceObj.sampleDataArray);
        }
    }

    @Test
    void channelNamesLeaveOutUnlistedChannel() throws Exception
    {
        // The "--" location matches HNN's missing location, while HNZ fails on its channel name,
        // so only the HNN packet is queued.
        startModule("ChannelNames=KMI.HNN.KM.--\n");
        hostObj.deliverPacket("D1 1 100 1765540800000 1");
        hostObj.deliverPacket("D1 2 100 1765540800000 2");
        try(EwTestClient clientObj = new EwTestClient(portNum))
        {
            assertEquals("HNN", clientObj.nextTraceBuf().channel);
        }
    }

    @Test
    void sohChannelSentOnlyWhenEnabled() throws Exception
    {
        startModule("");
        // Without SohChansEnabledFlag the VEC packet is not exported, so HNZ arrives first.
        hostObj.deliverPacket("D1 3 1 1765540800000 1210");
        hostObj.deliverPacket("D1 1 100 1765540800000 1");
        try(EwTestClient clientObj = new EwTestClient(portNum))
        {
            assertEquals("HNZ", clientObj.nextTraceBuf().channel);
        }

        startModule("SohChansEnabledFlag=true\n");
        hostObj.deliverPacket("D1 3 1 1765540800000 1210");
        try(EwTestClient clientObj = new EwTestClient(portNum))
        {
            EwTraceBuf traceObj = clientObj.nextTraceBuf();
            assertEquals("VEC", traceObj.channel);
            assertArrayEquals(new int[] {1210}, traceObj.sampleDataArray);
        }
    }

    @Test
    void markersOtherDigitizersAndUnknownChannelsSendNothing() throws Exception
    {
        startModule("");
        // Markers, channel 9 beyond NChannels=3 and digitizer D2 must produce nothing, leaving the
        // HNN packet first.
        hostObj.deliverPacket("EOF");
        hostObj.deliverPacket("TRIGGER");
        hostObj.deliverPacket("D1 9 100 1765540800000 1 2");
        hostObj.deliverPacket("D2 1 100 1765540800000 3 4");
        hostObj.deliverPacket("D1 2 100 1765540800000 5");
        try(EwTestClient clientObj = new EwTestClient(portNum))
        {
            EwTraceBuf traceObj = clientObj.nextTraceBuf();
            assertEquals("HNN", traceObj.channel);
            assertArrayEquals(new int[] {5}, traceObj.sampleDataArray);
        }
    }

    @Test
    void nothingServedAfterFailedStartup() throws Exception
    {
        // The appended EwModuleId=0 is out of range, as ConfigAndSelectionTest shows, so startup
        // fails, no listener opens and the connect is refused.
        startModule("EwModuleId=0\n");
        hostObj.deliverPacket("D1 1 100 1765540800000 1");
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", portNum).close());
    }

    @Test
    void longPacketSplitIntoMessagesOfAtMost1000Samples() throws Exception
    {
        startModule("");
        // 2500 samples valued 0, 3, 6 and so on at 100 Hz must come out as 1000, 1000 and 500
        // samples; the third part starts at sample 2000, so its values run from 6000 to (2000 +
        // 499) * 3 = 7497 and its start is 20 s after the packet's.
        StringBuilder lineBuf = new StringBuilder("D1 2 100 1765540800000");
        for(int i=0; i<2500; ++i)
            lineBuf.append(' ').append(i * 3);
        hostObj.deliverPacket(lineBuf.toString());
        try(EwTestClient clientObj = new EwTestClient(portNum))
        {
            for(int partIdx=0; partIdx<3; ++partIdx)
            {
                EwTraceBuf traceObj = clientObj.nextTraceBuf();
                int numSamples = (partIdx < 2) ? 1000 : 500;
                assertEquals(numSamples, traceObj.numSamples);
                assertEquals(numSamples, traceObj.sampleDataArray.length);
                assertEquals(partIdx * 1000 * 3, traceObj.sampleDataArray[0]);
                assertEquals((partIdx * 1000 + numSamples - 1) * 3,
                                               traceObj.sampleDataArray[numSamples - 1]);
                assertEquals(1765540800.0 + partIdx * 10, traceObj.startTime, 1e-6);
                assertEquals(traceObj.startTime + (numSamples - 1) / 100.0, traceObj.endTime, 1e-6);
            }
        }
    }
}
