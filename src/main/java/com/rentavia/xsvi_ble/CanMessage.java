/*
 * Models one CAN frame (id, extended flag and up to eight data bytes) plus an optional bit-mask
 * edit that a settings option applies to it. It sends the frame to the BLE service as a 20-byte
 * characteristic write. An option either owns its data or points at a parent frame through
 * baseMessage. In that case Update edits the parent's array, and GetByteData copies the parent's
 * id, flag and data before packing. SendMessage runs Update then GetByteData, so the mask is
 * applied on every send, while the pre/post mode instead hands a zeroed frame and the current
 * frame to TaskSendCanMessages.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

//******************************************************************************************
public class CanMessage
{
   protected int id;
   protected boolean extendedFrame;
   protected byte dataLength;
   protected byte[] data;
   /**
    * -1 means there is no single-byte option; otherwise it indexes data, or the parent's data.
    */
   private int optionIndex;
   /**
    * Update ANDs the byte with this mask and then ORs in optionSet; the defaults -1 and 0 leave
    * the byte unchanged.
    */
   protected byte optionClear;
   protected byte optionSet;
   protected boolean selected;
   private boolean multiByte;
   /**
    * Eight-entry masks used only when multiByte is set, applied byte by byte like the single-byte
    * pair.
    */
   private byte[] multiOptionSet;
   private byte[] multiOptionClear;
   /**
    * When set, this object is an option and the id and data that are sent come from the parent.
    */
   private CanMessage baseMessage = null;
   private int setId = 0;
   private CAN_SEND_TYPE sendType = CAN_SEND_TYPE.CAN_SEND_SINGLE;
   private MainActivity mainActivity = null;

//******************************************************************************************
  CanMessage()
  {
    // No data array is made here, so data stays null until a constructor or SetData fills it.
    this.selected = false;
    this.optionIndex = -1;
    this.optionClear = -1;
    this.optionSet = 0;
    this.multiByte = false;
    this.multiOptionSet = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0 };
    this.multiOptionClear = new byte[]{ -1, -1, -1, -1, -1, -1, -1, -1 };
  }

//******************************************************************************************
  CanMessage( String idStr, String dataStr, String extStr )
  {
    this();
    String[] byteStr;

    if (idStr != null && dataStr != null)
    {
      // The id is parsed only when both strings are present; otherwise it stays 0.
      this.id = StringToInt( idStr );
    }
    // A null dataStr gives no data bytes and leaves the id at 0, as a null idStr does.
    byteStr = (dataStr != null) ? dataStr.split( "," ) : new String[0];
    this.dataLength = (byte)byteStr.length;
    this.data = new byte[byteStr.length];
    for (int i = 0; i < this.dataLength; ++i)
    {
      // Each comma entry is trimmed and parsed, so "0x10, 5" gives 16 and 5.
      this.data[i] = (byte)StringToInt( byteStr[i] );
    }
    if (extStr != null)
    {
      // Only "true", in any case, sets the flag; any other text leaves it false.
      this.extendedFrame = (extStr.equalsIgnoreCase( "true" ) == true ? true : false);
    }
    this.sendType = CAN_SEND_TYPE.CAN_SEND_SINGLE;
  }

//******************************************************************************************
  CanMessage( String idStr, String dataStr, String extStr,
              String index, String clear, String set )
  {
    this( idStr, dataStr, extStr );

    if (index != null)
    {
      this.optionIndex = StringToInt( index );
    }
    if (clear != null)
    {
      this.optionClear = (byte)StringToInt( clear );
    }
    if (set != null)
    {
      this.optionSet = (byte)StringToInt( set );
    }
  }

//******************************************************************************************
  CanMessage( String idStr, String dataStr, String extStr,
              String index, String clear, String set,
              CAN_SEND_TYPE send )
  {
    this( idStr, dataStr, extStr, index, clear, set );
    this.sendType = send;
  }

  //******************************************************************************************
  CanMessage(int can_id, boolean extFrame, byte[] canData)
  {
    this();
    this.id = can_id;
    this.extendedFrame = extFrame;
    // Keeps the caller's array, so later Update calls change it in place.
    this.data = canData;
    this.dataLength = (byte)canData.length;
  }

//******************************************************************************************
//* creates a CAN Message option that changes one byte of a base message
//******************************************************************************************
  CanMessage( CanMessage parent, String index, String clear, String set )
  {
    // The option has no data of its own; GetId and GetByteData use the parent's.
    this();
    this.baseMessage = parent;

    if (index != null)
    {
      this.optionIndex = StringToInt( index );
    }
    if (clear != null)
    {
      this.optionClear = (byte)StringToInt( clear );
    }
    if (set != null)
    {
      this.optionSet = (byte)StringToInt( set );
    }
    this.sendType = CAN_SEND_TYPE.CAN_SEND_SINGLE;
  }

//******************************************************************************************
  CanMessage( Boolean isMulti, CanMessage parent, String clear, String set )
  {
    this();
    this.baseMessage = parent;
    if (isMulti == true)
    {
      this.multiByte = isMulti;
      // Masks here are 0x-prefixed hex of 16 digits, one byte per pair.
      this.multiOptionClear = hexStringToByteArray( clear );
      this.multiOptionSet = hexStringToByteArray( set );
    }
    else
    {
      if (clear != null)
      {
        this.optionClear = (byte)StringToInt( clear );
      }
      if (set != null)
      {
        this.optionSet = (byte)StringToInt( set );
      }
    }
    this.sendType = CAN_SEND_TYPE.CAN_SEND_SINGLE;
  }

//******************************************************************************************
//* the flag is not used; builds the same message as the three string form
//******************************************************************************************
  CanMessage( Boolean isMulti, String idStr, String dataStr, String extStr )
  {
    this();
    String[] byteStr;

    if (idStr != null && dataStr != null)
    {
      this.id = StringToInt( idStr );
    }
    byteStr = (dataStr != null) ? dataStr.split( "," ) : new String[0];
    this.dataLength = (byte)byteStr.length;
    this.data = new byte[byteStr.length];
    for (int i = 0; i < this.dataLength; ++i)
    {
      this.data[i] = (byte)StringToInt( byteStr[i] );
    }
    if (extStr != null)
    {
      this.extendedFrame = (extStr.equalsIgnoreCase( "true" ) == true ? true : false);
    }
    this.sendType = CAN_SEND_TYPE.CAN_SEND_SINGLE;
  }

//******************************************************************************************
  CanMessage( Boolean isMulti, String idStr, String dataStr, String extStr,
              String clear, String set )
  {
    this( idStr, dataStr, extStr );
    if (isMulti == true)
    {
      this.multiByte = isMulti;
      // Masks here are comma lists parsed by StringToInt; Update reads eight entries.
      this.multiOptionClear = StringToByteArray( clear );
      this.multiOptionSet   = StringToByteArray( set );
    }
    else
    {
      if (clear != null)
      {
        this.optionClear = (byte)StringToInt( clear );
      }
      if (set != null)
      {
        this.optionSet = (byte)StringToInt( set );
      }
    }
  }

//******************************************************************************************
  CanMessage( Boolean isMulti, String idStr, String dataStr, String extStr,
              String clear, String set, CAN_SEND_TYPE send)
  {
    this( isMulti, idStr, dataStr, extStr, clear, set );
    this.sendType = send;
  }

//******************************************************************************************
  CanMessage( CanMessage source )
  {
    this();
    this.id = source.id;
    this.extendedFrame = source.extendedFrame;
    this.dataLength = source.dataLength;
    // Shares the source's data array, so edits through either object show in both.
    this.data = source.data;
  }

//******************************************************************************************
  public void SetMainActivity( MainActivity activity )
  {
    mainActivity = activity;
  }

//******************************************************************************************
  public int GetId()
  {
    if (baseMessage != null)
    {
      return baseMessage.id;
    }
    return id;
  }

//******************************************************************************************
  public void SetData( byte[] newData )
  {
    data = newData;
    dataLength = (byte)newData.length;
  }

//******************************************************************************************
  public void PutSetId( String idStr )
  {
    setId = StringToInt( idStr );
  }

  //******************************************************************************************
  public void PutSetId( int setId )
  {
    this.setId = setId;
  }

//******************************************************************************************
  public int GetSetId()
  {
    return setId;
  }

//******************************************************************************************
  public void Update()
  {
    // Multi-byte masks are applied to the parent's data if there is a parent, otherwise to this
    // object's own data.
    if (multiByte == true)
    {
      if (baseMessage != null)
      {
        for (int i = 0; i < 8; i++)
        {
          baseMessage.data[i] &= multiOptionClear[i];
          baseMessage.data[i] |= multiOptionSet[i];
        }
      }
      else if (data != null)
      {
        for (int i = 0; i < 8; i++)
        {
          data[i] &= multiOptionClear[i];
          data[i] |= multiOptionSet[i];
        }
      }
    }
    else if (optionIndex >= 0)
    {
      if (data != null)
      {
        // Example: byte 0x35 with clear 0xF0 and set 0x02 gives 0x30, then 0x32, so selected is
        // false because 0x32 differs from 0x02.
        data[optionIndex] &= optionClear;
        data[optionIndex] |= optionSet;
        this.selected = (data[optionIndex] == optionSet);
      }
      if (baseMessage != null)
      {
        // When both data and a parent exist, the parent is edited last and its byte decides
        // selected.
        baseMessage.data[optionIndex] &= optionClear;
        baseMessage.data[optionIndex] |= optionSet;
        this.selected = (baseMessage.data[optionIndex] == optionSet);
      }
    }
  }

//******************************************************************************************
  public void SetSelected( boolean isSelected )
  {
    this.selected = isSelected;
  }

//******************************************************************************************
  public boolean IsSelected()
  {
    // The selection is recomputed from the current byte, so a change made by another option on the
    // same parent shows here.
    if (data != null && optionIndex >= 0)
    {
      this.selected = (data[optionIndex] == optionSet);
    }
    else
    {
      // Only options with an index can be read through the parent; a multi-byte option keeps
      // the selection it was given.
      if (baseMessage != null && optionIndex >= 0)
      {
        this.selected = (baseMessage.data[optionIndex] == optionSet);
      }
    }
    return this.selected;
  }

  //******************************************************************************************
  public byte[] GetByteData()
  {
    String canDataDisplay = "";

//* finalize the setting of the CAN Message based on the way it was created
    if (baseMessage != null)
    {
      // Copies the parent's fields into this object, after which data refers to the parent's
      // array.
      this.id = baseMessage.id;
      this.extendedFrame = baseMessage.extendedFrame;
      this.dataLength = baseMessage.dataLength;
      this.data = baseMessage.data;
    }
    // Layout is id in bytes 0 to 3, low byte first, then the flag in 4, the length in 5, data in 6
    // to 13, index in 14 (-1 becomes 0xFF), set in 15, clear in 16 and a newline in 17; 18 and 19
    // stay 0.
    byte[] bytes = new byte[20];
    bytes[0] = (byte)this.id;
    bytes[1] = (byte)(this.id >> 8);
    bytes[2] = (byte)(this.id >> 16);
    bytes[3] = (byte)(this.id >> 24);
    bytes[4] = (byte)(this.extendedFrame == true ? 1 : 0);
    bytes[5] = this.dataLength;

    // Up to eight data bytes are copied; a shorter frame leaves the rest of the eight as 0.
    for (int i = 0; i < 8 && i < data.length; ++i)
    {
      bytes[i + 6] = data[i];
    }
    bytes[14] = (byte)optionIndex;
    bytes[15] = optionSet;
    bytes[16] = optionClear;
    bytes[17] = '\n';

    // Builds the log text only; it does not affect the returned bytes.
    for (int i = 0; i < dataLength; ++i)
    {
      canDataDisplay += "0x" + Integer.toHexString( data[i] );
      canDataDisplay += ", ";
    }
    Log.i("CAN Message Data", "0x" + Integer.toHexString(this.id) + " - " +
                              Integer.toString(this.dataLength) + " - " + canDataDisplay);
    return bytes;
  }

  //******************************************************************************************
  public void SendMessage( Messenger toService )
  {
    try
    {
      // Applies the option before packing so the sent bytes carry the edited data.
      this.Update();
      byte[] bytes = GetByteData();
      Message msg = Message.obtain( null,
                                    BleService.BLE_COMMAND.SEND_BYTE_CHARACTERISTIC.getValue() );
      if (msg != null)
      {
        Bundle bundle = new Bundle();
        bundle.putString( "SERVICE_UUID", "12ab1917-978b-11e6-ae22-56b6b6499611" );
        bundle.putString( "CHARACTERISTIC_UUID", "12ab1920-978b-11e6-ae22-56b6b6499611" );
        bundle.putByteArray( "CHARACTERISTIC_BYTES", bytes );
        msg.setData( bundle );
        switch (sendType)
        {
          case CAN_SEND_SINGLE:
            toService.send( msg );
            break;
          case CAN_SEND_PRE_POST:
            // The pre frame has the same id and length but all-zero data.
            CanMessage preMessage = new CanMessage();
            preMessage.id = this.id;
            preMessage.extendedFrame = this.extendedFrame;
            preMessage.dataLength = this.dataLength;
            preMessage.data = new byte[this.dataLength];
            preMessage.sendType = CAN_SEND_TYPE.CAN_SEND_SINGLE;

            CanMessage postMessage = new CanMessage();
            postMessage.id = this.id;
            postMessage.extendedFrame = this.extendedFrame;
            postMessage.dataLength = this.dataLength;
            // The post frame shares the current data array after Update.
            postMessage.data = this.data;
            postMessage.sendType = CAN_SEND_TYPE.CAN_SEND_SINGLE;

            // Passes the activity given to SetMainActivity, which is null if that was never
            // called; the prepared msg is not sent in this case.
            new TaskSendCanMessages( mainActivity, toService, null,
                                     preMessage, postMessage )
                    .execute();
            break;
        }
      }
    }
    catch (RemoteException e)
    {
      Log.w( "ContentValues", "Lost connection to service", e );
    }
  }

//******************************************************************************************
  public static int StringToInt( String number )
  {
    int result = 0;
    try
    {
      // Hex needs the 0x prefix; parsing as long lets "0xFFFFFFFF" fit before the cast gives -1.
      number = number.toLowerCase().trim();
      if (number.startsWith( "0x" ))
      {
        number = number.substring( 2 );
        result = (int)Long.parseLong( number, 16 );
      }
      else
      {
        result = Integer.valueOf( number );
      }
    }
    catch (Exception e)
    {
      // On any parse failure the error is logged and 0 is returned.
      Log.e( "StringToInt", e.getMessage() );
    }
    return result;
  }

//******************************************************************************************
  public static long byteArrayToLong( byte[] b )
  {
    long result = 0;
    // Reads the first eight bytes big-endian, e.g. {0,0,0,0,0,0,1,2} gives 0x0102.
    for (int i = 0; i < 8; i++)
    {
      result <<= 8;
      result |= (b[i] & 0xFF);
    }
    return result;
  }

//******************************************************************************************
  public static byte[] longToByteArray( long value )
  {
    byte[] result = new byte[8];
    // Fills from the last byte back, so it is the inverse of byteArrayToLong.
    for (int i = 7; i >= 0; i--)
    {
      result[i] = (byte)(value & 0xFF);
      value >>= 8;
    }
    return result;
  }

//******************************************************************************************
  public static byte[] hexStringToByteArray( String mask )
  {
    int len = 8;
    byte[] data = new byte[len];
    for (int i = 0; i < len; i++)
    {
      // Skips the two-character prefix, so "0x0102030405060708" gives bytes 1 through 8; the
      // string needs at least 18 characters.
      data[i] = (byte)Integer.parseInt( mask.substring( (i * 2) + 2,
                                                        ((i * 2) + 4) ), 16 );
    }
    return data;
  }

  //******************************************************************************************
  public static byte[] StringToByteArray( String data )
  {
    byte[] bytes;

    String[] byteStr = data.split(",");

    byte length = (byte)byteStr.length;

    bytes = new byte[byteStr.length];
    for (int i = 0; i < length; ++i)
    {
      // Entries may be decimal or 0x hex, and each is cast to a byte.
      bytes[i] = (byte)StringToInt( byteStr[i] );
    }
    return bytes;
  }
}
