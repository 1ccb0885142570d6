package kmi.smarts.module.rtewsup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* Trace-buffer contents for Earthworm trace-data messages.
*/
public class EwTraceBuf
{
  /** True if this TYPE_TRACEBUF2; false if TYPE_TRACEBUF. */
  public boolean isTraceBuf2Flag = false;

  /** Packet ID number. */
  public int pin;

  /** Number of samples in data array. */
  public int numSamples;

  /** First sample time (in UNIX time; seconds since 1970/01/01). */
  public double startTime;

  /** Last sample time (in UNIX time; seconds since 1970/01/01). */
  public double endTime;

  /** Sampling rate (in samples per second).  Units are Hz. */
  public double samplingRate;

  /** Site name. */
  public String station;

  /** Network name. */
  public String network;

  /** Station component/channel name. */
  public String channel;

  /** Station location (null if none given). */
  public String location;

  /** Two-char version ID. */
  public String version;

  /** Three-char data type ('s4','s2'). */
  public String dataType;

  /** Two-char quality indicator ('--','cp', 'qp', 'bd', 'df'). */
  public String quality;

  /** Structure-padding string. */
  public String pad;

  /** The sample data array. */
  public int[] sampleDataArray;

  /** Index of first sample in data array to use with transmission. */
  public int sampArrStartIdx = 0;
  /** Length (in samples) of data array to use with transmission. */
  public int sampArrLength = 0;

  /** String used for 'location' when it is empty. */
  public static final String LOC_NULL_STR = "--";

  /**
   * Fields keep their defaults until filled by fillFromDataBytes or set directly.
   */
  public EwTraceBuf()
  {
  }

 /**
 * Creates a new trace-buffer object from the given data bytes.
 * @throws IOException if error encountered in read/conversion.
 */
  public static EwTraceBuf createFromBytes( byte[] dataBytesArray, boolean traceBuf2Flag )
                                                                                    throws IOException
  {
    // Helper so callers get a filled object in one call; read errors propagate and no partial
    // object is returned.
    EwTraceBuf traceBufObj = new EwTraceBuf();
    traceBufObj.fillFromDataBytes(dataBytesArray,traceBuf2Flag);
    return traceBufObj;
  }

 /**
 * Fills in this object from the given data bytes.
 * @throws IOException if error encountered in read/conversion.
 */
  public void fillFromDataBytes( DataInputStream inpStream, boolean traceBuf2Flag )
                                                                            throws IOException
  {
    //read packet ID number
    pin = inpStream.readInt();
    //read number of samples in data array
    numSamples = inpStream.readInt();
    //read first sample time (in UNIX time; seconds since 1970/01/01)
    startTime = inpStream.readDouble();
    //read last sample time (in UNIX time; seconds since 1970/01/01)
    endTime = inpStream.readDouble();
    //read sampling rate (in samples per second)
    samplingRate = inpStream.readDouble();
    //read fixed-length block of string fields
    int fieldLen;
    // The string fields occupy a 32-byte block: 7 station + 9 network + 9 channel + 3 type + 2
    // quality + 2 pad for TRACEBUF, or 7 + 9 + 4 channel + 3 location + 2 version + 3 + 2 + 2 for
    // TRACEBUF2.
    byte[] miscBytesArr = new byte[(fieldLen=32)];
    // A single read() call; a short read leaves the remaining bytes zero, which decode as empty
    // strings.
    inpStream.read(miscBytesArr,0,fieldLen);
    // Offsets within the block advance by each field width, so the two layouts differ only in the
    // channel, location and version section.
    int dataIdx = 0;
    //read site name
    station = EwUtils.bytesToString(miscBytesArr,dataIdx,(fieldLen=7));
    dataIdx += fieldLen;
    //trim out blank spaces
    station = station.trim();
    //read network name
    network = EwUtils.bytesToString(miscBytesArr,dataIdx,(fieldLen=9));
    dataIdx += fieldLen;
    //trim out blank spaces
    network = network.trim();
    // The layout choice comes from the caller's flag, not from anything in the data.
    if(!traceBuf2Flag)
    {  //TYPE_TRACEBUF; don't expect location
      isTraceBuf2Flag = false;
      //read station component/channel name
      channel = EwUtils.bytesToString(miscBytesArr,dataIdx,(fieldLen=9)).trim();
      dataIdx += fieldLen;
      //set no location information (not present in TYPE_TRACEBUF data)
      location = null;
    }
    else
    {  //TYPE_TRACEBUF2; read expected location
      isTraceBuf2Flag = true;
      //read station component/channel name
      channel = EwUtils.bytesToString(miscBytesArr,dataIdx,(fieldLen=4)).trim();
      dataIdx += fieldLen;
      //read station location
      location = EwUtils.bytesToString(miscBytesArr,dataIdx,(fieldLen=3));
      dataIdx += fieldLen;
      //trim out blank spaces
      location = location.trim();
      // "--" is the wire marker for "no location" (LOC_NULL_STR) and is stored as null.
      if(location.length() <= 0 ||
                                     LOC_NULL_STR.equals(location))  //location name empty
        location = null;  //set location null if empty
      //skip two-char version ID
      dataIdx += 2;
    }
    //read three-char data type ('s4')
    dataType = EwUtils.bytesToString(miscBytesArr,dataIdx,(fieldLen=3)).trim();
    dataIdx += fieldLen;
    //read two-char quality indicator ('--','cp', 'qp', 'bd', 'df')
    quality = EwUtils.bytesToString(miscBytesArr,dataIdx,(fieldLen=2)).trim();

    //check if data type of packet indicates opposite endian (intel-integer, intel-short)
    boolean oppositeEndianFlag = (dataType.length() > 0 && dataType.charAt(0) == 'i');
    //swap byte-order values if necessary
    if(oppositeEndianFlag)
    {  //correct for opposite endian by swapping byte-order values
      // Header numbers are read big-endian first; once the data type shows little-endian ('i'),
      // each is reversed here.
      pin = EwUtils.swap(pin);
      numSamples = EwUtils.swap(numSamples);
      startTime = EwUtils.swap(startTime);
      endTime = EwUtils.swap(endTime);
      samplingRate = EwUtils.swap(samplingRate);
    }
    //make sure number of samples fits within maximum message length
    if(numSamples < 0 || numSamples > EwUtils.MAX_READ_LENGTH / 2)
      throw new IOException("Invalid number of samples (" + numSamples + ")");
    //create array to hold sample data
    sampleDataArray = new int[numSamples];
    //set start index and length values to use entire array
    sampArrStartIdx = sampArrLength = 0;

    //read sample data values into array
    int sNum = 0;
    // A '2' in the second position of the data type (e.g. "s2", "i2") means 16-bit samples;
    // anything else is read as 32-bit.
    if(dataType.length() > 1 &&
                                     dataType.charAt(1) == '2')
    {  //sample data is two-byte shorts
      while(sNum < numSamples)
      {
        // Each short is read big-endian and then reversed for 'i' data; sign extension happens as
        // it widens to int.
        if(oppositeEndianFlag)
          sampleDataArray[sNum++] = EwUtils.swap(inpStream.readShort());
        else
          sampleDataArray[sNum++] = inpStream.readShort();
      }
    }
    else
    {  //default: sample data is four-byte ints
      // Any type not matching the 16-bit test, including an empty type string, falls through to
      // 32-bit reads.
      while(sNum < numSamples)
      {
        if(oppositeEndianFlag)
          sampleDataArray[sNum++] = EwUtils.swap(inpStream.readInt());
        else
          sampleDataArray[sNum++] = inpStream.readInt();
      }
    }
  }

 /**
 * Fills in this object from the given data bytes.
 * @throws IOException if error encountered in read/conversion.
 */
  public void fillFromDataBytes( byte[] dataBytesArray, boolean traceBuf2Flag )
                                                                            throws IOException
  {
    //wrap byte-array input stream for reading of data
    fillFromDataBytes(new DataInputStream(new ByteArrayInputStream(dataBytesArray)),
                                                                                    traceBuf2Flag);
  }

 /**
 * Generates and returns data bytes for this object.
 * @return Data bytes for this object; null if an error occurs.
 */
  public byte[] generateDataBytes()
  {
    // Any failure, such as a missing station or a null sample array, makes this return null rather
    // than throw.
    try
    {
      //create stream so we can write and convert the object
      ByteArrayOutputStream msgBytesStream = new ByteArrayOutputStream();
      DataOutputStream outStream = new DataOutputStream(msgBytesStream);
      //create index range (so we can create array subset if necessary)
      int startIdx = sampArrStartIdx;
      // The header's sample count is the number of samples written below, which a subset or a
      // shorter array makes smaller than numSamples.
      int limitIdx = numSamples;  //default to use entire samples array
      if(limitIdx > sampleDataArray.length)  //do sanity check of array length
        limitIdx = sampleDataArray.length;
      int endIdx = limitIdx;
      //if array subset used then use subset range
      if(sampArrLength > 0)
      {  //use array subset
        // The subset end is clamped to the array's length, e.g. start 10, length 50 with 40 samples
        // writes samples 10 through 39.
        endIdx = sampArrStartIdx + sampArrLength;
        if(endIdx > sampleDataArray.length)  //do sanity check of array length
          endIdx = sampleDataArray.length;
      }
      // Output is always big-endian and written as "s4", whatever the byte order or sample width
      // of the data it was read from.
      outStream.writeInt(pin);  //packet ID number
      outStream.writeInt(Math.max(endIdx - startIdx, 0));  //number of samples written
      outStream.writeDouble(startTime);  //first sample time (in UNIX time; seconds since 1970/01/01)
      outStream.writeDouble(endTime);  //last sample time (in UNIX time; seconds since 1970/01/01)
      outStream.writeDouble(samplingRate);  //sampling rate (in samples per second)
      //write station name
      EwUtils.writeStrDataBytes(outStream,station,7);
      //write network name
      EwUtils.writeStrDataBytes(outStream,network,9);
      //if TYPE_TRACEBUF specified then create message without location info
      if(!isTraceBuf2Flag)
      {  //write channel name
        // Field widths match the 32-byte read layout; each field ends with at least one zero byte,
        // so text is cut to width-1 characters.
        EwUtils.writeStrDataBytes(outStream,channel,9);
      }
      else
      {  //write channel name
        // TRACEBUF2 layout: 4 channel + 3 location + 2 version, taking the same 9 bytes as the
        // TRACEBUF channel field.
        EwUtils.writeStrDataBytes(outStream,channel,4);
        //write location name
        EwUtils.writeStrDataBytes(outStream,(location!=null ? location : LOC_NULL_STR),
                                                                                               3);
        //write version ID
        outStream.writeBytes("20");
      }
      //write data type ('s4')
      EwUtils.writeStrDataBytes(outStream,EwUtils.DATATYPE_S4_STR,3);
      //write null quality string and padding
      EwUtils.writeStrDataBytes(outStream,null,4);

      //for each sample value
      for(int nIdx = startIdx; nIdx < endIdx; ++nIdx)
        //write sample value as four-byte int
        outStream.writeInt(sampleDataArray[nIdx]);
      // Flush pushes the DataOutputStream buffer into the byte stream before it is copied out.
      outStream.flush();
      return msgBytesStream.toByteArray();
    }
    catch(Exception ex)
    {
      return null;
    }
  }

 /**
 * Returns String representation for this object.
 */
  public String toString()
  {
    //return descriptive String
    return (isTraceBuf2Flag ? "TYPE_TRACEBUF2" : "TYPE_TRACEBUF") + ": " +
           (pin > 0 ? pin + " " : "") + station + ' ' + channel + ' ' + network +
           (isTraceBuf2Flag ? " " + location : "") + ", " + startTime + "->" + endTime + ", " +
           dataType + ' ' + quality + ' ' + numSamples;
  }
}
