/*
 * Runs an EwExporter on a free loopback port and talks to it with EwTestClient to check message
 * order, alive messages, the queue limit, the drop timeout, the receive timeout and retrying a
 * busy port. After each test the exporter must stop within 3 s of terminate.
 */
package kmi.smarts.module.rtewsup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EwExporterTest
{
    int portNum;
    EwExporter exporterObj;

    EwExporter startExporter(int maxQueueSize, int sendAliveSecs, int recvAliveSecs,
                                                       int dropTimeoutSecs) throws Exception
    {
        portNum = EwTestClient.freePort();
        // The retry delay is 200 ms, and the alive message is type 3 with text "alive", the same
        // text expected as the client's heartbeat.
        exporterObj = new EwExporter("127.0.0.1", portNum, maxQueueSize, 200, sendAliveSecs,
                          new EwMessage(new EwMsgLogo(3, 42, 7), EwUtils.stringToBytes("alive")),
                          recvAliveSecs, "alive", dropTimeoutSecs);
        exporterObj.start();
        return exporterObj;
    }

    static EwMessage textMsg(String text)
    {
        return new EwMessage(new EwMsgLogo(2, 42, 7), EwUtils.stringToBytes(text));
    }

    @AfterEach
    void stopExporter() throws Exception
    {
        exporterObj.terminate();
        exporterObj.join(3000);
        assertFalse(exporterObj.isAlive());
    }

    @Test
    void queuedMessagesReachClientAndAliveRepeatsAtInterval() throws Exception
    {
        // The last-sent alive time starts at zero, so the first alive goes out before the queued
        // messages; the next comes about 1000 ms later, and the 800 to 2000 ms bounds allow for
        // thread timing.
        startExporter(10, 1, 0, 0);
        exporterObj.addMsgToQueue(textMsg("first"));
        exporterObj.addMsgToQueue(textMsg("second"));
        try(EwTestClient clientObj = new EwTestClient(portNum))
        {
            EwMessage msgObj = clientObj.next();
            long aliveTimeMS = System.currentTimeMillis();
            assertEquals(3, msgObj.getMessageTypeVal());
            assertEquals("alive", msgObj.getMessageDataAsStr());
            assertEquals("first", clientObj.next().getMessageDataAsStr());
            assertEquals("second", clientObj.next().getMessageDataAsStr());
            assertEquals("alive", clientObj.next().getMessageDataAsStr());
            long intervalMS = System.currentTimeMillis() - aliveTimeMS;
            assertTrue(intervalMS > 800 && intervalMS < 2000, "interval " + intervalMS);
        }
    }

    @Test
    void fullQueueKeepsNewestMessages() throws Exception
    {
        startExporter(3, 0, 0, 0);
        // With room for 3, adding msg4 drops msg1 and adding msg5 drops msg2.
        for(int i=1; i<=5; ++i)
            exporterObj.addMsgToQueue(textMsg("msg" + i));
        try(EwTestClient clientObj = new EwTestClient(portNum))
        {
            assertEquals("msg3", clientObj.next().getMessageDataAsStr());
            assertEquals("msg4", clientObj.next().getMessageDataAsStr());
            assertEquals("msg5", clientObj.next().getMessageDataAsStr());
        }
    }

    @Test
    void dropTimeoutEmptiesUnreadQueue() throws Exception
    {
        startExporter(10, 0, 0, 1);
        exporterObj.addMsgToQueue(textMsg("stale"));
        // The run loop checks the drop timeout on each pass, and accept returns within 1 s, so
        // within 2.5 s a pass finds "stale" older than 1 s and empties the queue.
        Thread.sleep(2500);
        exporterObj.addMsgToQueue(textMsg("fresh"));
        try(EwTestClient clientObj = new EwTestClient(portNum))
        {
            assertEquals("fresh", clientObj.next().getMessageDataAsStr());
        }
    }

    @Test
    void silentClientDroppedAndNextClientServed() throws Exception
    {
        startExporter(10, 0, 1, 0);
        try(EwTestClient silentObj = new EwTestClient(portNum))
        {
            // Nothing is sent, so after the 1 s receive limit the exporter closes the connection
            // and the read sees end of stream.
            assertNull(silentObj.next());      //closed by the exporter
        }
        try(EwTestClient clientObj = new EwTestClient(portNum))
        {
            for(int i=0; i<4; ++i)
            {   //heartbeats keep the connection open past the interval
                clientObj.send(3, "alive");
                Thread.sleep(400);
            }
            exporterObj.addMsgToQueue(textMsg("served"));
            assertEquals("served", clientObj.next().getMessageDataAsStr());
        }
    }

    @Test
    void busyPortRetriedUntilFree() throws Exception
    {
        int busyPortNum = EwTestClient.freePort();
        try(ServerSocket busyObj = new ServerSocket(busyPortNum, 50,
                                             java.net.InetAddress.getByName("127.0.0.1")))
        {
            portNum = busyPortNum;
            // A null alive message is allowed here because the send interval is 0; while this
            // socket holds the port, each open fails and is tried again after 200 ms.
            exporterObj = new EwExporter("127.0.0.1", portNum, 10, 200, 0, null, 0, "alive", 0);
            exporterObj.start();
            exporterObj.addMsgToQueue(textMsg("later"));
            Thread.sleep(500);
        }
        try(EwTestClient clientObj = new EwTestClient(portNum))
        {
            assertEquals("later", clientObj.next().getMessageDataAsStr());
        }
    }
}
