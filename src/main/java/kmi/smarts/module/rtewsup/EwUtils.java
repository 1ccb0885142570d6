package kmi.smarts.module.rtewsup;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* Utility methods and constants for communication with Earthworm data streams.
*/
public class EwUtils
{
  /**
   * Static utility holder; no instances.
   */
  private EwUtils()
  {
  }

  /** Earthworm internal-standard message-type for internal error message. */
  public static final int TYPE_ERROR_VAL = 2;

  /** Earthworm internal-standard message-type for internal heartbeat message. */
  public static final int TYPE_HEARTBEAT_VAL = 3;

  /** Message-type value for TraceBuf2 type message. */
  public static final int TYPE_TRACEBUF2_VAL = 19;

  /** Message-type value for TraceBuf type message. */
  public static final int TYPE_TRACEBUF_VAL = 20;

  /** Minimum module-ID value. */
  public static final int MIN_MODULEID_VAL = 1;

  /** Maximum module-ID value. */
  public static final int MAX_MODULEID_VAL = 255;

  /** Minimum installation-ID value. */
  public static final int MIN_INSTALLID_VAL = 1;

  /** Maximum installation-ID value. */
  public static final int MAX_INSTALLID_VAL = 255;

  /** Installation-ID value that matches any installation. */
  public static final int INST_UNKNOWN_VAL = 255;

  /** Default port number for Earthworm message 'export' data stream. */
  public static final int EXPORT_PORT_NUM = 16005;

  /** Default text for 'alive' message. */
  public static final String DEF_ALIVEMSG_TEXT = "alive";

  /** The value used for the begin-message delimiter character. */
  public static final int MSG_START_VAL = 2;

  /** The value used for the end-message delimiter character. */
  public static final int MSG_END_VAL = 3;

  /** The value used for the packet byte-stuffing escape character. */
  public static final int MSG_ESC_VAL = 27;

  /** The value returned when the end of the data has been reached. */
  public static final int END_STREAM_VAL = -1;

  /** The array returned when the end of the data has been reached. */
  public static final byte[] END_STREAM_ARR = new byte[] { (byte)0 };

  /** Maximum message length accepted when reading. */
  public static final int MAX_READ_LENGTH = 9999999;

  /** String used for data type. */
  public static final String DATATYPE_S4_STR = "s4";

  /**
   * Converts the given bytes into a string value.  This method will break on
   * the first zero-value encountered.
   * @param dataBytesArray Array containing the bytes for the string.
   * @param startIdx First byte in array to use for string.
   * @param len Number of bytes in array to use for string.
   * @return A string value containing the original byte value (represented by
   * the low byte of each char value).
   */
  public static String bytesToString( byte[] dataBytesArray, int startIdx, int len )
  {
    //allocate StringBuffer
    StringBuffer strBuf = new StringBuffer();
    //init character-array limit index
    int limitIdx;
    //check length name size
    if(len > 0)
    {  //length value given; set limit index to start plus length
      // A length that runs past the array is clipped to the array end rather than failing.
      limitIdx = startIdx + len;
      //make sure limit index not beyond array end
      if(limitIdx > dataBytesArray.length)
      {  //limit index beyond end of array; reset to end
        limitIdx = dataBytesArray.length;
      }
    }
    else
    {  //length value not given; set limit index to data array length
      // Zero or negative len means "to the end of the array".
      limitIdx = dataBytesArray.length;
    }
    //extract characters and put into string buffer
    byte charBt;
    // Stops at the first zero byte, so zero-padded fields decode without padding; bytes above 127
    // sign-extend into high char values.
    for(int nIdx = startIdx;nIdx < limitIdx &&
                                                                 (charBt=dataBytesArray[nIdx]) != 0;++nIdx)
      strBuf.append((char)charBt);  //char value is obtained from low byte
    //convert string buffer to string and return it
    return strBuf.toString();
  }

  /**
   * Converts the given bytes into a string value.  This method will break on
   * the first zero-value encountered.
   * @param dataBytesArray Array containing the bytes for the string.
   * @return A string value containing the original byte value (represented by
   * the low byte of each char value).
   */
  public static String bytesToString( byte[] dataBytesArray )
  {
    // Length 0 reads up to the first zero or the end of the array.
    return bytesToString(dataBytesArray,0,0);
  }

  /**
   * Creates an array containing the bytes of the given string (represented by
   * the low byte of each char value).  No trailing 0 byte is included.
   * @param text The String to convert to a byte array.
   * @return An array containing the bytes of the given string.
   */
  public static byte[] stringToBytes( String text )
  {
    //create array to hold bytes
    byte[] bytesArray = new byte[text.length()];
    //place bytes (represented by low byte of each char value) into array
    for(int nIdx = 0;nIdx < text.length();++nIdx)
      bytesArray[nIdx] = (byte)text.charAt(nIdx);
    // Only the low 8 bits of each char survive, so chars above 255 are truncated.
    return bytesArray;
  }

 /**
 * Swaps byte-order values.
 */
  public static int swap( int value )
  {
    // Reverses the four bytes, e.g. 0x01020304 becomes 0x04030201; the unsigned shifts keep the
    // sign bit from spreading.
    return (value & 0xFF00_0000) >>> 24 |
                                          (value & 0x00FF_0000) >>> 8 |
                                          (value & 0x0000_FF00) << 8 |
                                          (value & 0x0000_00FF) << 24;
  }

 /**
 * Swaps byte-order values.
 */
  public static short swap( short value )
  {
    // The masks keep only 16 bits, so sign extension of the short cannot leak into the result.
    return (short)((value & 0xFF00) >>> 8 | (value & 0x00FF) << 8);
  }

 /**
 * Swaps byte-order values.
 */
  public static double swap( double value )
  {
    // Raw bits are used so NaN bit patterns survive the swap unchanged.
    long longVal = Double.doubleToRawLongBits(value);
    long rLngVal = (longVal & 0xFF00_0000_0000_0000L) >>> 56 |
                                              (longVal & 0x00FF_0000_0000_0000L) >>> 40 |
                                              (longVal & 0x0000_FF00_0000_0000L) >>> 24 |
                                              (longVal & 0x0000_00FF_0000_0000L) >>> 8 |
                                              (longVal & 0x0000_0000_FF00_0000L) << 8 |
                                              (longVal & 0x0000_0000_00FF_0000L) << 24 |
                                              (longVal & 0x0000_0000_0000_FF00L) << 40 |
                                              (longVal & 0x0000_0000_0000_00FFL) << 56;
    // The swapped bits are only meaningful as a double if the input was read with the opposite
    // byte order.
    return Double.longBitsToDouble(rLngVal);
  }

 /**
 * Writes the given string to the given stream as a zero-padded field of
 * the given length.
 */
  public static void writeStrDataBytes( DataOutputStream outStream,
                                        String strVal, int maxStrLen ) throws IOException
  {
    //get length of string
    int strLen = (strVal != null ? strVal.length() : 0);
    //process string
    if(strLen > 0)
    {  //string not empty
      // Strictly less than the width so at least one zero terminator always fits; e.g. "ABCDEFG"
      // in width 7 becomes "ABCDEF" plus 0.
      if(strLen < maxStrLen)
      {  //length of string is within bounds
        outStream.writeBytes(strVal);
      }
      else
      {  //length of string is too large; use only substring
        // Cuts to width-1 characters plus a zero, so the field is always exactly maxStrLen bytes.
        outStream.writeBytes(strVal.substring(0,maxStrLen-1));
        outStream.write(0);
        return;
      }
    }
    //pad any unused bytes with zeros (at least one)
    int padCount = maxStrLen-strLen;
    // The do-while writes at least one zero, so an empty or null string fills the whole width with
    // zeros.
    do
      outStream.write(0);  //pad with 0
    while(--padCount > 0);
  }

 /**
 * Reads next available message from the specified input stream.
 * @return The next available EwMessage object; null if end-of-stream encountered.
 * @throws java.io.IOException if error encountered in read.
 * @throws BadMsgDataException if the message is missing the logo header.
 */
  public static EwMessage readNextEwMessage( InputStream inpStream )
                                                          throws IOException, BadMsgDataException
  {
    // END_STREAM_ARR is compared by identity, so an empty or one-byte packet is never mistaken for
    // end of stream.
    byte[] dataBytesArray = readNextEwMsgData(inpStream);
    return (dataBytesArray != END_STREAM_ARR ?
                                             EwMessage.createFromDataBytes(dataBytesArray) :
                                             null);
  }

 /**
 * Reads data bytes for next available message from the specified input stream.
 * @return The bytes for the next available message; END_STREAM_ARR if end-of-stream
 * encountered.
 * @throws java.io.IOException if error encountered in read.
 */
  public static byte[] readNextEwMsgData( InputStream inpStream ) throws IOException
  {
    //flag that indicates we are in escape-character mode
    boolean inEscapeFlag = false;

        //loop over input-stream data
    for(int nIdx=0, readByte;(readByte=inpStream.read())!=END_STREAM_VAL;)
    {
      // Outside a packet, bytes are discarded until a start byte; an escaped start byte here is
      // skipped rather than starting a packet.
      if(inEscapeFlag)  //escaped state active
        //clear escaped state and continue to loop
        inEscapeFlag = false;
      else if(readByte == MSG_ESC_VAL)  //escape character found
        //set escaped state
        inEscapeFlag = true;
      else if(readByte == MSG_START_VAL)  //start of packet found
      {  //create array-output stream to hold packet
        // Escape state carries over from outside the packet, so an escape just before the start
        // byte makes the first packet byte literal.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        //loop reading bytes until end-of-packet or end-of-stream encountered
        for(nIdx = 0;(readByte = inpStream.read()) != END_STREAM_VAL;)
        {
          if(inEscapeFlag)
          {  //escape state in effect; add byte to packet buffer
            // The byte after an escape is stored literally, even if it is a start, end or escape
            // value.
            outStream.write(readByte);
            ++nIdx;
            //clear escape state
            inEscapeFlag = false;
          }
          else if(readByte == MSG_ESC_VAL)  //escape character found
          {  //set escape state
            inEscapeFlag = true;
          }
          else if(readByte == MSG_END_VAL)  //end-of-packet found
          {  //return packet array
            // The packet's start and end delimiters are not included in the returned bytes.
            return outStream.toByteArray();
          }
          else
          {  //add byte to packet buffer
            // An unescaped start byte inside a packet is stored as data; it does not restart the
            // packet.
            outStream.write(readByte);
            ++nIdx;
          }
          //for out-of-packet-bounds error check
          if(nIdx > MAX_READ_LENGTH)
          {  //packet too long
            // The limit counts unescaped payload bytes; escape bytes do not count toward it.
            throw new IOException(
                                     "Received message too large (" + nIdx + ")");
          }
        }
        //end-of-stream occurred before end-of-packet; return END_STREAM_ARR
        return END_STREAM_ARR;
      }
    }
    //end-of-stream occurred; return END_STREAM_ARR
    return END_STREAM_ARR;
  }

 /**
 * Writes message packet bytes for given EwMessage object to given output stream.
 * @throws java.io.IOException if an I/O error occurs.
 */
  public static void writeEwMessage( OutputStream outStream, EwMessage message )
                                                                          throws IOException
  {
    // The message array already starts with the logo bytes, so they are framed together with the
    // payload.
    writeEwMsgData(outStream,message.getLogoAndMsgDataArray());
  }

 /**
 * Writes message data bytes given as bytes to given output stream.
 * @throws java.io.IOException if an I/O error occurs.
 */
  public static void writeEwMsgData( OutputStream outStream, byte[] msgDataBytesArray )
                                                                          throws IOException
  {
    //put begin-packet character into output stream
    outStream.write(MSG_START_VAL);
        //for each data character in message
    byte b;
    // Each delimiter-valued byte is preceded by an escape, matching readNextEwMsgData, so any
    // binary payload round-trips.
    for(int nIdx=0;nIdx<msgDataBytesArray.length;++nIdx)
    {
      //if a control character
      if((b=msgDataBytesArray[nIdx]) == MSG_START_VAL || b == MSG_END_VAL ||
                                                                             b == MSG_ESC_VAL)
        outStream.write(MSG_ESC_VAL);  //put escape character into output stream
      // Every data byte is written; only a prefix escape is added.
      outStream.write(b);      //put data character into output stream
    }
    //put end-packet character into output stream
    outStream.write(MSG_END_VAL);
    //make sure output stream is flushed
    outStream.flush();
  }

 /**
 * Dump the bytes in an array to a string.
 */
  public static String dumpByteArray( byte[] byteArr )
  {
    // A null array yields a placeholder rather than an exception.
    if(byteArr == null)
      return "<null>";
    StringBuffer strBuf = new StringBuffer();
    for(int nIdx=0;nIdx<byteArr.length;++nIdx)
    {
      // Masking gives 0..255, so negative bytes do not print as ffffff..; single digits get a
      // leading zero, e.g. 10 gives "0A".
      int lByte = byteArr[nIdx] & 0xFF;
      if(lByte < 0x10)
        strBuf.append('0');
      strBuf.append(Integer.toHexString(lByte));
    }
    // The result is two hex digits per byte in upper case.
    return strBuf.toString().toUpperCase();
  }

 /**
 * Exception object for bad Earthworm message data received.
 */
  public static class BadMsgDataException extends Exception
  {
    /**
     * Checked exception carrying only a text description of the bad data.
     */
    public BadMsgDataException( String errMsgStr )
    {
      super(errMsgStr);
    }
  }

 /**
 * Returns the string value of the given object, or null if the object is null.
 */
  public static String toString( Object obj )
  {
    // Passes null through instead of the text "null".
    return (obj != null ? obj.toString() : null);
  }

 /**
 * Puts double quotes around given string, or returns "&lt;none&gt;" if null passed.
 */
  public static String dispStr( String strVal )
  {
    // Quoting shows leading or trailing blanks and empty strings in user messages.
    return (strVal != null ? "\"" + strVal + '"' : "<none>");
  }
}
