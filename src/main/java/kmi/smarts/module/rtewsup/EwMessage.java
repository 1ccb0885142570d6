package kmi.smarts.module.rtewsup;

/**
* Data record for message that can be sent to/from an Earthworm transport ring.
*
* Objects of this type are immutable.
*/
public class EwMessage
{
  /** Logo type-module-installation values. */
  public final EwMsgLogo msgLogoObj;

  /** Message data as bytes.  Not null. */
  public final byte[] logoAndMsgDataArray;

  /**
  * Creates a new message object with the given packet data.
  * @throws NullPointerException If the given array is null.
  */
  public EwMessage( EwMsgLogo msgLogoObj, byte[] dataBytesArray, boolean dataHasLogoFlag )
  {
    // Stored as given, may be null; only the logo-less constructor path dereferences it, so a null
    // logo is allowed only when the data already carries its logo bytes.
    this.msgLogoObj = msgLogoObj;

    //make sure data given
    if(dataBytesArray == null)
      throw new NullPointerException("Message-data array is null");

    //if logo not part of data array
    if(!dataHasLogoFlag)
    {  //get logo bytes
      // Logo text precedes the payload, so the first LOGO_BYTES_LEN bytes of the combined array
      // are always the logo, e.g. 9 logo bytes plus 5 data bytes gives a 14-byte array.
      byte[] logoBytesArray = msgLogoObj.toMsgDataBytes();
      //create array with both logo and data
      byte[] msgBytesArray = new byte[logoBytesArray.length + dataBytesArray.length];
      //copy logo bytes into array
      System.arraycopy(logoBytesArray,0,msgBytesArray,0,logoBytesArray.length);
      //copy rest of (message-only) data bytes into array
      System.arraycopy(dataBytesArray,0,msgBytesArray,logoBytesArray.length,dataBytesArray.length);
      //set data plus logo into instance variable
      logoAndMsgDataArray = msgBytesArray;
    }
    else
    {  //logo part of data array; set into instance variable
      // The caller's array is kept by reference, so later changes to it show through this object.
      logoAndMsgDataArray = dataBytesArray;
    }
  }

  /**
  * Creates a new message object with the given packet data.
  * @throws NullPointerException If the given array is null.
  */
  public EwMessage( EwMsgLogo msgLogoObj, byte[] dataBytesArray )
  {
    // Data passed here must not already start with the logo, or the logo would appear twice.
    this(msgLogoObj,dataBytesArray,false);
  }

 /**
 * Returns a reference to the byte array containing the message's logo-and-data
 * bytes (this will not be null).
 */
  public byte[] getLogoAndMsgDataArray()
  {
    // The internal array is returned, not a copy; callers that modify it change this message.
    return logoAndMsgDataArray;
  }

 /**
 * Returns a copy of the byte array containing the message's data (not including
 * the logo bytes).
 */
  public byte[] createMessageDataArray()
  {
    //create array to hold message data
    byte[] msgArr = new byte[(logoAndMsgDataArray.length-EwMsgLogo.LOGO_BYTES_LEN)];
    //copy message bytes to new array
    System.arraycopy(logoAndMsgDataArray,EwMsgLogo.LOGO_BYTES_LEN,msgArr,0,msgArr.length);
    // Assumes the array holds at least LOGO_BYTES_LEN bytes; a shorter array makes the length
    // negative and the allocation throws.
    return msgArr;
  }

 /**
 * Returns the message type-value number for this message as obtained from the
 * <i>typeVal</i> value in the <i>msgLogoObj</i> instance variable, or -1 if the
 * message logo object is null.
 */
  public int getMessageTypeVal()
  {
    // A null logo is possible when the data-has-logo constructor was given one, so -1 stands in
    // for "no type".
    return (msgLogoObj != null) ? msgLogoObj.typeVal : -1;
  }

 /**
 * Returns the message-data string for this message (trimmed using the
 * <b>String.trim()</b> method).
 * @see #createMessageDataArray
 * @see EwUtils#bytesToString(byte[])
 */
  public String getMessageDataAsStr()
  {
    // Decoding stops at the first zero byte, so trailing zero padding never reaches the returned
    // string.
    return EwUtils.bytesToString(createMessageDataArray()).trim();
  }

 /**
 * Returns the length of the message data for this message.
 * @see #getMessageDataAsStr
 */
  public int getMessageDataLen()
  {
    // Counts every byte after the logo, including any zero padding, so this can exceed the length
    // of getMessageDataAsStr().
    return logoAndMsgDataArray.length-EwMsgLogo.LOGO_BYTES_LEN;
  }

 /**
 * Returns logo information for this message.
 */
  public String getLogoInfoStr()
  {
    // Falls back to a marker string when the logo is null, so callers never need a null check.
    return (msgLogoObj != null) ?
                                "type=" + msgLogoObj.typeVal + ", module=" + msgLogoObj.moduleVal +
                                 ", instID=" + msgLogoObj.instIdVal :
                                "<NoMsgLogo>";
  }

 /**
 * Returns logo and data information for this message.
 */
  public String getLogoAndDataAsStr()
  {
    return getLogoInfoStr() + "; \"" + getMessageDataAsStr() + '"';
  }

 /**
 * Returns logo and data length information for this message.
 */
  public String toString()
  {
    // Reports the length only, which avoids decoding the payload for log output.
    return getLogoInfoStr() + ", dataLen=" + getMessageDataLen();
  }
  
 /**
 * Creates a new EwMessage object from the given data bytes.
 * @return A new EwMessage object.
 * @throws BadMsgDataException if given data is invalid.
 */
  public static EwMessage createFromDataBytes( byte[] dataBytesArray )
                                                              throws EwUtils.BadMsgDataException
  {
    //extract logo from data array
    EwMsgLogo logoObj = EwMsgLogo.createFromDataBytes(dataBytesArray);
    //create and return new object
    return new EwMessage(logoObj,dataBytesArray,true);
  }
}
