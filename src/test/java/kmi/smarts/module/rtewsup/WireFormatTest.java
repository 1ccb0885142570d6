/*
 * Checks that EwUtils frames messages onto a stream and reads them back intact, that EwMsgLogo
 * rejects malformed logo text, and that EwTraceBuf decodes what it encodes as well as a
 * little-endian buffer built by hand. All input is built in memory with byte-array streams and
 * ByteBuffer, so no sockets are involved.
 */
package kmi.smarts.module.rtewsup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class WireFormatTest
{
    @Test
    void framingRoundTripsStartEndAndEscapeBytes() throws Exception
    {
        // Five of these seven bytes are 2, 3 or 27, the values the test name marks as start, end
        // and escape bytes.
        byte[] dataArr = { 2, 3, 27, 0, 65, 27, 27 };
        EwMessage msgObj = new EwMessage(new EwMsgLogo(19, 42, 7), dataArr);
        ByteArrayOutputStream outStm = new ByteArrayOutputStream();
        EwUtils.writeEwMessage(outStm, msgObj);
        EwUtils.writeEwMessage(outStm, msgObj);
        byte[] streamArr = outStm.toByteArray();
        // Each message takes 23 bytes: 2 framing bytes, a 9-byte logo, the 7 data bytes and 5
        // escape bytes, one for each data byte that is 2, 3 or 27; two messages give 46.
        assertEquals(2 * (2 + 9 + dataArr.length + 5), streamArr.length);

        ByteArrayInputStream inStm = new ByteArrayInputStream(streamArr);
        // Both copies must come back whole, so the reader has to end the first message exactly
        // where the second begins.
        for(int i=0; i<2; ++i)
        {
            EwMessage readObj = EwUtils.readNextEwMessage(inStm);
            assertEquals("type=19, module=42, instID=7", readObj.getLogoInfoStr());
            assertArrayEquals(dataArr, readObj.createMessageDataArray());
        }
        // Once the stream is exhausted the reader returns null rather than throwing.
        assertNull(EwUtils.readNextEwMessage(inStm));
    }

    @Test
    void badLogosRejected()
    {
        // The four cases are a logo with only two fields, a non-digit in a field, a value of 300,
        // and a NUL inside a field.
        for(String logoStr : new String[] { "  7 42", "  7 4x 19", "300 42 19", "  7\0 42 19" })
            assertThrows(EwUtils.BadMsgDataException.class,
                         () -> EwMsgLogo.createFromDataBytes(EwUtils.stringToBytes(logoStr)));
    }

    @Test
    void traceBuf2RoundTrip() throws Exception
    {
        EwTraceBuf traceObj = new EwTraceBuf();
        traceObj.isTraceBuf2Flag = true;
        traceObj.pin = 5;
        traceObj.numSamples = 3;
        // Start and end are 0.02 s apart, the span from the first to the third sample at 100
        // samples per second.
        traceObj.startTime = 1765540800.25;
        traceObj.endTime = 1765540800.27;
        traceObj.samplingRate = 100.0;
        traceObj.station = "KMI";
        traceObj.network = "KM";
        traceObj.channel = "HNZ";
        traceObj.dataType = "s4";
        traceObj.quality = "";
        traceObj.sampleDataArray = new int[] { -1, 0, Integer.MAX_VALUE };

        EwTraceBuf readObj = EwTraceBuf.createFromBytes(traceObj.generateDataBytes(), true);
        assertEquals(traceObj.toString(), readObj.toString());
        // The location was never set on the written trace, so the decoded trace must leave it null
        // too.
        assertNull(readObj.location);
        assertArrayEquals(traceObj.sampleDataArray, readObj.sampleDataArray);

        // a subset from a nonzero start index carries the count of the samples it holds
        traceObj.sampArrStartIdx = 1;
        readObj = EwTraceBuf.createFromBytes(traceObj.generateDataBytes(), true);
        assertArrayEquals(new int[] { 0, Integer.MAX_VALUE }, readObj.sampleDataArray);
    }

    /**
     * Builds a raw little-endian buffer: a 64-byte header of two ints, three doubles and 32 bytes
     * of zero-padded text, then the samples as 2-byte shorts when the data type ends in "2", else
     * as 4-byte ints.
     */
    static byte[] littleEndianTraceBuf(String dataType, int[] samplesArr)
    {
        boolean shortFlag = dataType.endsWith("2");
        ByteBuffer bufObj = ByteBuffer.allocate(64 + samplesArr.length * (shortFlag ? 2 : 4))
                                                         .order(ByteOrder.LITTLE_ENDIAN);
        // Pin 9, the sample count, start 100.0, end 100.5 and a rate of 4.0, all of which the
        // decoder must read in little-endian order.
        bufObj.putInt(9).putInt(samplesArr.length).putDouble(100.0).putDouble(100.5)
                                                                        .putDouble(4.0);
        // Text fields sit at fixed offsets in these 32 bytes: station at 0, network at 7, channel
        // at 16, location at 20 and data type at 25; every other byte stays zero.
        byte[] stringsArr = new byte[32];
        System.arraycopy(EwUtils.stringToBytes("ABC"), 0, stringsArr, 0, 3);
        System.arraycopy(EwUtils.stringToBytes("XX"), 0, stringsArr, 7, 2);
        System.arraycopy(EwUtils.stringToBytes("BHZ"), 0, stringsArr, 16, 3);
        System.arraycopy(EwUtils.stringToBytes("01"), 0, stringsArr, 20, 2);
        System.arraycopy(EwUtils.stringToBytes(dataType), 0, stringsArr, 25, 2);
        bufObj.put(stringsArr);
        for(int sample : samplesArr)
        {
            if(shortFlag)
                bufObj.putShort((short)sample);
            else
                bufObj.putInt(sample);
        }
        return bufObj.array();
    }

    @Test
    void littleEndianSamplesRead() throws Exception
    {
        // The values -2, 300 and 7 all fit in a short, so the "i2" case compares equal without
        // truncation.
        int[] samplesArr = { -2, 300, 7 };
        for(String dataType : new String[] { "i4", "i2" })
        {
            EwTraceBuf readObj = EwTraceBuf.createFromBytes(
                                         littleEndianTraceBuf(dataType, samplesArr), true);
            // The expected text lists station, channel, network and location in that order, not
            // the order they sit in the buffer.
            assertEquals("TYPE_TRACEBUF2: 9 ABC BHZ XX 01, 100.0->100.5, " + dataType + "  3",
                                                                       readObj.toString());
            assertEquals(4.0, readObj.samplingRate);
            assertArrayEquals(samplesArr, readObj.sampleDataArray);
        }
    }
}
