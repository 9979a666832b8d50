/*
 * Sends a CAN id filter to the BLE service. The id and extended-frame flag are packed into five
 * bytes and put in a Bundle with the service and characteristic UUID strings. The Bundle rides a
 * send-characteristic Message sent through the given Messenger.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

//******************************************************************************************
public class CanFilterMessage
{
  protected int id;
  protected boolean extendedFrame;

//******************************************************************************************
  CanFilterMessage ( int can_id, boolean extFrame )
  {
    this.id = can_id;
    this.extendedFrame = extFrame;
  }

//******************************************************************************************
  public void SendMessage( Messenger toService )
  {
    try
    {
      byte[] bytes = new byte[5];

      // The id goes out low byte first, e.g. 0x123 gives 0x23, 0x01, 0x00, 0x00.
      bytes[0] = (byte)this.id;
      bytes[1] = (byte)(this.id >> 8);
      bytes[2] = (byte)(this.id >> 16);
      bytes[3] = (byte)(this.id >> 24);
      bytes[4] = (byte)(this.extendedFrame == true? 1 : 0);
      Message msg = Message.obtain( null,
                                    BleService.BLE_COMMAND.SEND_BYTE_CHARACTERISTIC.getValue() );
      if (msg != null)
      {
        Bundle bundle = new Bundle();
        bundle.putString( "SERVICE_UUID", "12ab1917-978b-11e6-ae22-56b6b6499611" );
        bundle.putString( "CHARACTERISTIC_UUID", "12ab1920-978b-11e6-ae22-56b6b6499611" );
        bundle.putByteArray( "CHARACTERISTIC_BYTES", bytes );
        msg.setData( bundle );
        // A RemoteException here means the service side is gone; it is only logged.
        toService.send( msg );
      }
    }
    catch (RemoteException e)
    {
      Log.w( "ContentValues", "Lost connection to service", e );
    }
  }
}
