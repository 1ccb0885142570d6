package kmi.smarts.module.rtewsup;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Import client for the tests: connects on loopback and reads messages with a time limit.
 */
public class EwTestClient implements AutoCloseable
{
    public final Socket socketObj;
    public final InputStream inStmObj;

    /** Connects to the given loopback port, waiting up to 5 s for it to listen. */
    public EwTestClient(int portNum) throws Exception
    {
        long endTimeMS = System.currentTimeMillis() + 5000;
        Socket connectedObj = null;
        // Retries refused connections until the exporter is listening or 5 s have passed.
        while(connectedObj == null)
        {
            try
            {
                connectedObj = new Socket("127.0.0.1", portNum);
            }
            catch(ConnectException ex)
            {
                if(System.currentTimeMillis() > endTimeMS)
                    throw ex;
                Thread.sleep(50);
            }
        }
        socketObj = connectedObj;
        // Reads throw SocketTimeoutException after 5 s, so a test cannot hang on a missing
        // message.
        socketObj.setSoTimeout(5000);
        inStmObj = new BufferedInputStream(socketObj.getInputStream());
    }

    /** Returns a port that is free now. */
    public static int freePort() throws IOException
    {
        // The port is released on return, so it can be taken again before the caller binds it.
        try(ServerSocket socketObj = new ServerSocket(0))
        {
            return socketObj.getLocalPort();
        }
    }

    /** Next message (null at end of stream); SocketTimeoutException if none within 5 s. */
    public EwMessage next() throws Exception
    {
        return EwUtils.readNextEwMessage(inStmObj);
    }

    /** Next message that is not a heartbeat. */
    public EwMessage nextData() throws Exception
    {
        EwMessage msgObj;
        while((msgObj = next()) != null && msgObj.getMessageTypeVal() == EwUtils.TYPE_HEARTBEAT_VAL);
        return msgObj;
    }

    /** Next TRACEBUF2 message, skipping heartbeats. */
    public EwTraceBuf nextTraceBuf() throws Exception
    {
        EwMessage msgObj = nextData();
        if(msgObj.getMessageTypeVal() != EwUtils.TYPE_TRACEBUF2_VAL)
            throw new AssertionError("Not a TRACEBUF2 message:  " + msgObj);
        return EwTraceBuf.createFromBytes(msgObj.createMessageDataArray(), true);
    }

    /** Sends a message of the given type and text. */
    public void send(int typeVal, String text) throws IOException
    {
        EwUtils.writeEwMessage(socketObj.getOutputStream(),
                         new EwMessage(new EwMsgLogo(typeVal, 99, 255), EwUtils.stringToBytes(text)));
    }

    public void close() throws IOException
    {
        socketObj.close();
    }
}
