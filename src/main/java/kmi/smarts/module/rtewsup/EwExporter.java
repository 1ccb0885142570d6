package kmi.smarts.module.rtewsup;

import static kmi.smarts.module.RockToEW.isDebugLevel2;
import static kmi.smarts.module.RockToEW.isDebugLevel4;
import static kmi.smarts.module.RockToEW.usrMsgDebug;
import static kmi.smarts.module.RockToEW.usrMsgInfo;
import static kmi.smarts.module.RockToEW.usrMsgWarning;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

/**
 * Thread that listens on one port for an Earthworm import client, serves one client at a
 * time, and sends it the queued messages in order, with heartbeats in both directions.
 */
public class EwExporter extends NotifyThread
{
    protected final String listenAddrStr;
    protected final int portNum;
    protected final int maxQueueSize;
    protected final int retryDelayMS;
    protected final int sendAliveIntvlSecs;
    protected final EwMessage aliveMsgObj;
    protected final int recvAliveIntvlSecs;
    protected final String recvAliveMsgTextStr;
    protected final int dropTimeoutSecs;
    /** Messages waiting to be sent, oldest first; guards itself. */
    protected final LinkedList<QueuedMsg> msgQueueObj = new LinkedList<QueuedMsg>();
    /**
     * Volatile because terminate, called from another thread, reads these to close them.
     */
    protected volatile ServerSocket serverSocketObj = null;
    protected volatile Socket clientSocketObj = null;
    /** Longest wait (ms) between checks of the queue and the timeouts. */
    protected static final int CHECK_INTVL_MS = 1000;

    /**
     * @param listenAddr address to listen on, or null for all local addresses.
     * @param portNum port number to listen on.
     * @param maxQueueSize maximum number of messages held in the queue.
     * @param retryDelayMS delay between tries to open the port, and after a failed write.
     * @param sendAliveIntvlSecs interval for sending the alive message; <=0 for none.
     * @param aliveMsg alive message sent to the client.
     * @param recvAliveIntvlSecs connection is closed if nothing is received from the client
     * for this many seconds; <=0 for no check.
     * @param recvAliveMsgText text of the client's alive message.
     * @param dropTimeoutSecs queued messages are dropped when the oldest has waited this many
     * seconds for a client; <=0 for never.
     */
    public EwExporter(String listenAddr, int portNum, int maxQueueSize, int retryDelayMS,
                      int sendAliveIntvlSecs, EwMessage aliveMsg, int recvAliveIntvlSecs,
                      String recvAliveMsgText, int dropTimeoutSecs)
    {
        super("EwExporter-" + portNum);
        this.listenAddrStr = listenAddr;
        this.portNum = portNum;
        this.maxQueueSize = maxQueueSize;
        this.retryDelayMS = retryDelayMS;
        this.sendAliveIntvlSecs = sendAliveIntvlSecs;
        this.aliveMsgObj = aliveMsg;
        this.recvAliveIntvlSecs = recvAliveIntvlSecs;
        this.recvAliveMsgTextStr = recvAliveMsgText;
        this.dropTimeoutSecs = dropTimeoutSecs;
    }


    /**
     * Adds a message to the end of the queue; never blocks.  When the queue is full the oldest
     * message is dropped.
     */
    public void addMsgToQueue(EwMessage msgObj)
    {
        synchronized(msgQueueObj)
        {
            // The size() > 0 test stops an endless loop when maxQueueSize is 0 or less; the queue
            // then still holds the one newest message.
            while(msgQueueObj.size() >= maxQueueSize && msgQueueObj.size() > 0)
            {
                msgQueueObj.removeFirst();
                usrMsgWarning(getName() + ":  Message queue full (" + maxQueueSize +
                                                            "); oldest message dropped");
            }
            // QueuedMsg records the queue time here; checkDropTimeout measures the oldest entry's
            // wait from it.
            msgQueueObj.addLast(new QueuedMsg(msgObj));
        }
        // Wakes serveClient if it is waiting for something to send.
        notifyThread();
    }


    /**
     * Stops this thread, closing the listen socket and any connection.
     */
    public void terminate()
    {
        // The flag is set before the sockets are closed. The accept or write they interrupt then
        // fails with isTerminated already true, so it ends without a warning or a retry delay.
        super.terminate();
        closeObj(serverSocketObj);
        closeObj(clientSocketObj);
    }


    public void run()
    {
        while(!isTerminated())
        {
            // Runs on every pass, which is at least about once per CHECK_INTVL_MS while no client
            // is connected, since accept times out. It does not run while a client is being
            // served.
            checkDropTimeout();
            if(serverSocketObj == null && !openServerSocket())
            {
                waitForDelay(retryDelayMS);
                continue;
            }
            Socket socketObj;
            try
            {
                // Returns after CHECK_INTVL_MS with SocketTimeoutException when no client arrives,
                // so the loop can recheck termination and the drop timeout.
                socketObj = serverSocketObj.accept();
            }
            catch(SocketTimeoutException ex)
            {   //no client yet
                continue;
            }
            catch(IOException ex)
            {
                if(isTerminated())
                    break;
                usrMsgWarning(getName() + ":  Error waiting for connection:  " + ex);
                // The socket is dropped and reopened on a later pass after the retry delay.
                closeObj(serverSocketObj);
                serverSocketObj = null;
                waitForDelay(retryDelayMS);
                continue;
            }
            serveClient(socketObj);
        }
        closeObj(serverSocketObj);
    }


    /**
     * Opens the listen socket.
     * @return true if opened; false if not (a warning is shown).
     */
    protected boolean openServerSocket()
    {
        try
        {
            // Backlog of 50 pending connections; a null address listens on all local addresses.
            ServerSocket socketObj = new ServerSocket(portNum, 50,
                   (listenAddrStr != null) ? InetAddress.getByName(listenAddrStr) : null);
            socketObj.setSoTimeout(CHECK_INTVL_MS);
            serverSocketObj = socketObj;
            usrMsgInfo(getName() + ":  Listening for import connection on " +
                        ((listenAddrStr != null) ? listenAddrStr : "all addresses") +
                        ", port " + portNum);
            return true;
        }
        catch(IOException ex)
        {
            usrMsgWarning(getName() + ":  Unable to open listen port " + portNum +
                          " (retrying in " + retryDelayMS + " ms):  " + ex);
            return false;
        }
    }


    /**
     * Sends queued and alive messages to the connected client until it goes, fails to answer
     * in time or a write fails.
     */
    protected void serveClient(Socket socketObj)
    {
        clientSocketObj = socketObj;
        usrMsgInfo(getName() + ":  Import client connected from " +
                                                        socketObj.getRemoteSocketAddress());
        ReceiveThread rcvThreadObj = null;
        try
        {
            OutputStream outStmObj = socketObj.getOutputStream();
            rcvThreadObj = new ReceiveThread(socketObj.getInputStream());
            rcvThreadObj.start();
            // Starting at 0 makes the first alive message due at once, so a new client receives it
            // before any queued message.
            long lastAliveSentMS = 0;
            while(!isTerminated() && !rcvThreadObj.endedFlag)
            {
                long nowMS = System.currentTimeMillis();
                // 1000L makes the product long, so large interval values cannot overflow int.
                if(recvAliveIntvlSecs > 0 &&
                             nowMS - rcvThreadObj.lastRecvTimeMS > recvAliveIntvlSecs * 1000L)
                {
                    usrMsgWarning(getName() + ":  Nothing received from import client in " +
                                        recvAliveIntvlSecs + " seconds; closing connection");
                    break;
                }
                EwMessage msgObj = null;
                QueuedMsg entryObj = null;
                // A due alive message goes ahead of queued messages.
                if(sendAliveIntvlSecs > 0 &&
                                   nowMS - lastAliveSentMS >= sendAliveIntvlSecs * 1000L)
                {
                    msgObj = aliveMsgObj;
                    lastAliveSentMS = nowMS;
                }
                else
                {
                    synchronized(msgQueueObj)
                    {
                        // The entry is only peeked at. A message whose write fails stays queued
                        // for the next client.
                        if(msgQueueObj.size() > 0)
                            msgObj = (entryObj = msgQueueObj.getFirst()).msgObj;
                    }
                }
                if(msgObj == null)
                {   //nothing to send; wait for a message or the next alive time
                    // Waits no later than the next alive time. With a 30 s interval and the last
                    // alive sent 29.6 s ago, the wait is 400 ms.
                    long waitMS = CHECK_INTVL_MS;
                    if(sendAliveIntvlSecs > 0)
                        waitMS = Math.min(waitMS,
                                      lastAliveSentMS + sendAliveIntvlSecs * 1000L - nowMS);
                    // addMsgToQueue and the end of ReceiveThread both wake this wait early.
                    waitForNotify(waitMS);
                    continue;
                }
                try
                {
                    EwUtils.writeEwMessage(outStmObj, msgObj);
                }
                catch(IOException ex)
                {
                    if(!isTerminated())
                    {
                        usrMsgWarning(getName() + ":  Error sending message to import " +
                                               "client; dropping connection:  " + ex);
                        // Pauses before the next accept, unless terminating.
                        waitForDelay(retryDelayMS);
                    }
                    break;
                }
                if(isDebugLevel4())
                    usrMsgDebug(getName() + ":  Sent message; " + msgObj);
                if(entryObj != null)
                {   //remove the message once written (unless dropped meanwhile)
                    synchronized(msgQueueObj)
                    {
                        // addMsgToQueue may have dropped this entry while it was being written.
                        // The identity check keeps a different message from being removed.
                        if(msgQueueObj.size() > 0 && msgQueueObj.getFirst() == entryObj)
                            msgQueueObj.removeFirst();
                    }
                }
            }
        }
        catch(IOException ex)
        {
            usrMsgWarning(getName() + ":  Error using import connection:  " + ex);
        }
        finally
        {
            // Runs on every exit path, so the receive thread stops and clientSocketObj is cleared
            // before the next accept.
            if(rcvThreadObj != null)
                rcvThreadObj.terminate();
            closeObj(socketObj);
            clientSocketObj = null;
        }
        if(!isTerminated())
            usrMsgInfo(getName() + ":  Import connection closed; waiting for next client");
    }


    /**
     * Drops all queued messages if the oldest has waited longer than the drop timeout.
     */
    protected void checkDropTimeout()
    {
        if(dropTimeoutSecs <= 0)
            return;
        synchronized(msgQueueObj)
        {
            // Only the oldest entry's age counts; once it is over the limit, newer entries are
            // dropped with it.
            if(msgQueueObj.size() > 0 && System.currentTimeMillis() -
                          msgQueueObj.getFirst().queuedTimeMS > dropTimeoutSecs * 1000L)
            {
                usrMsgWarning(getName() + ":  No import client took messages within " +
                        dropTimeoutSecs + " seconds; dropping " + msgQueueObj.size() +
                        " queued message(s)");
                msgQueueObj.clear();
            }
        }
    }


    /**
     * Waits the given time, or until terminated.
     */
    protected void waitForDelay(long delayMS)
    {
        long endTimeMS = System.currentTimeMillis() + delayMS;
        long remainMS;
        // Loops because waitForNotify also returns on a notify, such as a new message, and the
        // full delay must still pass.
        while(!isTerminated() && (remainMS = endTimeMS - System.currentTimeMillis()) > 0)
            waitForNotify(remainMS);
    }


    /**
     * Accepts null, and ignores close errors because the object is being discarded.
     */
    protected static void closeObj(Closeable obj)
    {
        try
        {
            if(obj != null)
                obj.close();
        }
        catch(IOException ex)
        {}
    }


    /**
     * A queued message and the time it was queued.
     */
    protected static class QueuedMsg
    {
        public final EwMessage msgObj;
        public final long queuedTimeMS = System.currentTimeMillis();

        public QueuedMsg(EwMessage msgObj)
        {
            this.msgObj = msgObj;
        }
    }


    /**
     * Thread that reads what the connected client sends and records when it last arrived.
     */
    protected class ReceiveThread extends NotifyThread
    {
        protected final InputStream inStmObj;
        /**
         * Starts at creation, so the receive timeout counts from connection time until the first
         * message.
         */
        protected volatile long lastRecvTimeMS = System.currentTimeMillis();
        /** Set when the client's stream has ended or failed. */
        protected volatile boolean endedFlag = false;

        public ReceiveThread(InputStream inStmObj)
        {
            super(EwExporter.this.getName() + "-recv");
            this.inStmObj = inStmObj;
        }

        public void run()
        {
            try
            {
                EwMessage msgObj;
                // Null means the client ended the stream.
                while((msgObj = EwUtils.readNextEwMessage(inStmObj)) != null)
                {
                    lastRecvTimeMS = System.currentTimeMillis();
                    if(isDebugLevel2())
                    {
                        usrMsgDebug(getName() + ":  Received " +
                           (msgObj.getMessageDataAsStr().equals(recvAliveMsgTextStr) ?
                            "heartbeat" : "message") + " from import client; " + msgObj);
                    }
                }
                if(!isTerminated())
                    usrMsgInfo(getName() + ":  Import client closed the connection");
            }
            catch(Exception ex)
            {
                // The terminate path closes the socket, which makes the read fail; no warning is
                // given then.
                if(!isTerminated())
                    usrMsgWarning(getName() + ":  Error reading from import client:  " + ex);
            }
            // Set before notifying, so serveClient sees the flag as soon as it wakes rather than
            // after its wait times out.
            endedFlag = true;
            EwExporter.this.notifyThread();
        }
    }

} // end of EwExporter.java
