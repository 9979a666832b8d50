/*
 * A CanMessage that also carries a transmit interval, turned into a 16-byte packet of id, frame
 * flag, data length, data bytes and interval, then posted to the BLE service through a Messenger.
 * The constructors parse the id, a comma-separated data list and the flag from strings.
 * SendMessage calls the base Update before building the packet, and GetByteData also logs the id,
 * length and data bytes.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

//****************************************************************************************************
public class HeartbeatCanMessage extends CanMessage
{
    /**
     * Only the low 16 bits reach the packet, so 70000 goes out as 4464.
     */
    private int xmitInterval;
    private int xmitCounter;


    //****************************************************************************************************
    HeartbeatCanMessage(String id, String data, String extendedFrame)
    {
        this.xmitInterval = 0;
        this.xmitCounter = 0;

        // The id is parsed only when a data string is also given; otherwise the id inherited from
        // CanMessage is kept.
        if(id != null && data != null)
        {
            this.id = StringToInt(id);
        }

        // Each comma-separated value becomes one data byte; no data string gives no bytes. The
        // packet has room for only 8, in bytes 6-13.
        String parts[] = (data != null) ? data.split(",") : new String[0];

        this.dataLength = (byte)parts.length;
        this.data = new byte[parts.length];

        for(int i = 0; i < this.dataLength; i++)
        {
            this.data[i] = (byte)StringToInt(parts[i]);
        }

        // A null flag string leaves the inherited extendedFrame value unchanged; any string other
        // than true, in any letter case, clears it.
        if(extendedFrame != null)
        {
            if(extendedFrame.equalsIgnoreCase("true")) {this.extendedFrame = true;}
            else {this.extendedFrame = false;}
        }
    }

    HeartbeatCanMessage(String id, String data, String extendedFrame, String xmitInterval)
    {
        // Runs the three-argument constructor first, which zeroes the interval before it is parsed
        // here.
        this(id, data, extendedFrame);

        this.xmitInterval = StringToInt(xmitInterval);
    }


    //****************************************************************************************************
    // 0  : Id
    // 1  : Id
    // 2  : Id
    // 3  : Id
    // 4  : Extended Frame
    // 5  : Data Length
    // 6  : Data
    // 7  : Data
    // 8  : Data
    // 9  : Data
    // 10 : Data
    // 11 : Data
    // 12 : Data
    // 13 : Data
    // 14 : Transmit Interval
    // 15 : Transmit Interval


    //****************************************************************************************************
    @Override
    public byte[] GetByteData()
    {
        // Slots past dataLength stay zero; three data bytes fill 6 to 8 and leave 9 to 13 at 0.
        byte values[] = new byte[16];

        // The id is written little-endian across bytes 0 to 3.
        values[0] = (byte) this.id;
        values[1] = (byte) (this.id >> 8);
        values[2] = (byte) (this.id >> 16);
        values[3] = (byte) (this.id >> 24);

        values[4] = (byte)( this.extendedFrame ? 1 : 0 );
        values[5] = this.dataLength;

        for(int i = 0; i < this.dataLength; i++)
        { values[6 + i] = this.data[i]; }

        // add in the transmission interval
        values[14] = (byte)this.xmitInterval;
        // The interval goes low byte first in 14, high byte in 15.
        values[15] = (byte)(this.xmitInterval >> 8);

        // The data bytes are formatted only for the log line below and do not affect the packet.
        String dstr = "";

        for(int i = 0; i < this.dataLength; i++)
        {
            dstr += "0x" + Integer.toHexString(this.data[i]);

            dstr += ", ";
        }

        Log.i("Heartbeat Message Data", "0x" + Integer.toHexString(this.id) + " - " + Integer.toString(this.dataLength) + " - " + dstr);
        return values;
    }


    //****************************************************************************************************
    @Override
    public void SendMessage(Messenger serviceMessenger)
    {
        try
        {
            // Update from CanMessage runs before the bytes are built, so the packet reflects
            // whatever state it leaves.
            Update();

            // get the data
            byte []values = GetByteData();

            // Send bluetooth data
            Message msg = Message.obtain(null, BleService.BLE_COMMAND.SEND_BYTE_CHARACTERISTIC.getValue());

            if(msg != null)
            {
                Bundle bundle = new Bundle();
                bundle.putString("SERVICE_UUID", "12ab1917-978b-11e6-ae22-56b6b6499611");
                // The heartbeat characteristic differs from the one GearCanMessage writes.
                bundle.putString("CHARACTERISTIC_UUID", "12ab1921-978b-11e6-ae22-56b6b6499611");
                bundle.putByteArray("CHARACTERISTIC_BYTES", values);
                msg.setData(bundle);
                serviceMessenger.send(msg);
            }
        }
        catch (RemoteException e)
        {
            // Failure is only logged, not passed to the caller.
            Log.w("ContentValues", "Lost connection to service", e);
        }
    }
}
