package kmi.smarts.module.rtewsup;

/**
* Data record for data-logo information used in Earthworm message data.  The
* logo information includes the Earthworm message-type value, module-id value,
* and installation-id value.
*
* Objects of this type are immutable.
*/
public class EwMsgLogo
{
  /** Earthworm message-type value.  Range should be from 0 through 255. */
  public final int typeVal;

  /** Earthworm module-id value.  Range should be from 0 through 255. */
  public final int moduleVal;

  /** Earthworm installation-id value.  Range should be from 0 through 255. */
  public final int instIdVal;

  /** Standard number of data bytes used to store logo (3*3). */
  public static final int LOGO_BYTES_LEN = 9;

  /**
  * Creates a new EwMsgLogo object using the given data values.
  */
  public EwMsgLogo( int typeVal, int moduleVal, int instIdVal )
                                                         throws IllegalArgumentException
  {
    //make sure all values are legal
    if(typeVal < 0 || typeVal > 255 ||
                         moduleVal < 0 || moduleVal > 255 || instIdVal < 0 || instIdVal > 255)
      throw new IllegalArgumentException("Message logo value(s) out of bounds");

    //put values into instance variables
    this.typeVal = typeVal;
    // Every field is range-checked before assignment, so a constructed logo always encodes to
    // exactly three 3-char fields.
    this.moduleVal = moduleVal;
    this.instIdVal = instIdVal;
  }
  
 /**
 * Returns data bytes for message corresponding to this object.
 */
  public byte[] toMsgDataBytes()
  {
    //create logo by combining 3-digit values
    String logoStr = valToStr(instIdVal) + valToStr(moduleVal) + valToStr(typeVal);
    //change logo string to bytes and return it
    return EwUtils.stringToBytes(logoStr);
  }

 /**
 * Returns 3-digit string for given value.  Numbers less than 100 will have
 * padding spaces prepended to them.
 */
  protected String valToStr( int val )
  {
    // Right-aligns to width 3, e.g. 7 gives "  7" and 42 gives " 42"; values above 999 would
    // overflow the field, but the constructor limits them to 255.
    return (val < 10) ? ("  "+val) : ((val < 100) ? (" "+val) : (""+val));
  }
  
 /**
 * Creates a new EwMsgLogo object from the given data bytes.
 * @return A new EwMsgLogo object.
 * @throws BadMsgDataException if given data is invalid.
 */
  public static EwMsgLogo createFromDataBytes( byte[] dataBytesArray )
                                                               throws EwUtils.BadMsgDataException
  {
    //change first nine data bytes to string
    String logoStr = EwUtils.bytesToString(dataBytesArray,0,LOGO_BYTES_LEN);
    //check if there is enough data
    if(logoStr.length() < LOGO_BYTES_LEN)  //not enough data
      throw new EwUtils.BadMsgDataException(
                                               "No enough data for message logo (\"" + logoStr + "\")");
    // Decoding stops at a zero byte, so a zero inside the first nine bytes shortens the string and
    // fails the length check above.
    try
    {  //parse logo into associated numbers
      // Field order is installation, module, type, matching toMsgDataBytes; e.g. "  1 99 19" gives
      // inst 1, module 99, type 19.
      int instIdVal = Integer.parseInt(logoStr.substring(0,3).trim());
      int moduleVal = Integer.parseInt(logoStr.substring(3,6).trim());
      int typeVal = Integer.parseInt(logoStr.substring(6,9).trim());
      //create and return logo object
      return new EwMsgLogo(typeVal,moduleVal,instIdVal);
    }
    catch(NumberFormatException ex)
    {  //unable to parse a number
      // Raised for non-digit text such as letters or an all-blank field, where trim leaves an
      // empty string.
      throw new EwUtils.BadMsgDataException(
                                          "Error parsing message logo values (\"" + logoStr + "\")");
    }
    catch(IllegalArgumentException ex)
    {  //at least one logo value out of range
      // The constructor's range check surfaces here, e.g. "300" for any field.
      throw new EwUtils.BadMsgDataException(
                                               ex.getMessage() + " (\"" + logoStr + "\")");
    }
  }
}
