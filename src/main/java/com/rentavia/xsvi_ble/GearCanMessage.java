/*
 * Holds a CAN id, an extended-frame flag, an 8-byte mask and one 8-byte pattern each for park,
 * reverse, neutral and drive, filled either from comma-separated strings through SetData or from
 * arrays. SendMessage turns them into one of three byte packets, chosen by GEAR_SEND, and posts it
 * to the BLE service through a Messenger. Each packet begins with a type byte: 0 for the header
 * (id, flag, mask), 1 for park and reverse, 2 for neutral and drive, so sending every setting
 * takes three calls. The packet builders read eight bytes from each array, so the arrays must be
 * set first.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

//****************************************************************************************************
public class GearCanMessage
{
    /**
     * An id below zero marks the message as not yet set; Created checks only this field.
     */
    private int id;
    private boolean extendedFrame;
    private byte[] mask;
    private byte[] parkBits;
    private byte[] reverseBits;
    private byte[] neutralBits;
    private byte[] driveBits;

    /**
     * Leaves id at -1 so Created returns false; the mask and gear arrays stay null.
     */
    GearCanMessage()
    {
        this.id = -1;
    }

    /**
     * Sets only the id and frame flag; the mask and gear arrays stay null until SetData is called.
     */
    GearCanMessage(String id, String extendedFrame)
    {
        this.id = -1;
        if(id != null) {this.id = CanMessage.StringToInt(id); }

        if(extendedFrame != null)
        {
            this.extendedFrame = extendedFrame.equalsIgnoreCase("true");
        }

    }

    // determine if the can message has been created or defaulted
    boolean Created()
    {
        // Zero counts as set, so only the -1 default or a negative parsed id reads as not created.
        if(this.id >= 0) {return true;}

        return false;
    }

    //****************************************************************************************************
    void SetData(String id, String extendedFrame, String mask, String parkBits,
                 String reverseBits, String neutralBits, String driveBits)
    {
        // Every call starts from a false flag and fresh zeroed 8-byte arrays, so a two-value list
        // fills bytes 0 and 1 and leaves bytes 2 to 7 at zero.
        this.extendedFrame = false;
        this.mask = new byte[8];
        this.parkBits = new byte[8];
        this.reverseBits = new byte[8];
        this.neutralBits = new byte[8];
        this.driveBits = new byte[8];

        // A null id keeps the id already held, unlike the flag and arrays, which are reset above.
        if(id != null) {this.id = CanMessage.StringToInt(id);}

        if(extendedFrame != null)
        {
            this.extendedFrame = extendedFrame.equalsIgnoreCase("true");
        }

        if(mask != null)
        {
            String parts[] = mask.split(",");

            // The cast keeps only the low 8 bits of each parsed value, so 300 becomes 44.
            for (int i = 0; i < parts.length; i++) {this.mask[i] = (byte) CanMessage.StringToInt(parts[i]);}
        }

        if(parkBits != null)
        {
            String parts[] = parkBits.split(",");

            for (int i = 0; i < parts.length; i++) {this.parkBits[i] = (byte) CanMessage.StringToInt(parts[i]);}
        }

        if(reverseBits != null)
        {
            String parts[] = reverseBits.split(",");

            for (int i = 0; i < parts.length; i++) {this.reverseBits[i] = (byte) CanMessage.StringToInt(parts[i]);}
        }

        if(neutralBits != null)
        {
            String parts[] = neutralBits.split(",");

            for (int i = 0; i < parts.length; i++) {this.neutralBits[i] = (byte) CanMessage.StringToInt(parts[i]);}
        }

        if(driveBits != null)
        {
            String parts[] = driveBits.split(",");

            for (int i = 0; i < parts.length; i++) {this.driveBits[i] = (byte) CanMessage.StringToInt(parts[i]);}
        }

    }

    //****************************************************************************************************
    GearCanMessage(int id,
                   boolean extendedFrame,
                   byte mask[],
                   byte parkBits[],
                   byte reverseBits[],
                   byte neutralBits[],
                   byte driveBits[])
    {

        // Stores the caller's arrays as given, without copying, so later changes to them show up
        // in the packets.
        this.id = id;
        this.extendedFrame = extendedFrame;
        this.mask = mask;
        this.parkBits = parkBits;
        this.reverseBits = reverseBits;
        this.neutralBits = neutralBits;
        this.driveBits = driveBits;


    }

    //****************************************************************************************************
    private byte[] GetHeader()
    {
        // Type byte 0, the id little-endian in bytes 1 to 4, the flag in 5, the mask length in 6
        // and the mask in 7 to 14, with byte 15 left at zero; id 0x18FF1234 gives 0x34, 0x12,
        // 0xFF, 0x18.
        byte values[] = new byte[16];

        values[0] = 0;
        values[1] = (byte) id;
        values[2] = (byte) (id >> 8);
        values[3] = (byte) (id >> 16);
        values[4] = (byte) (id >> 24);
        values[5] = (byte) (extendedFrame ? 1 : 0);
        values[6] = (byte)mask.length;

        for(int i = 0; i < 8; i++) { values[i + 7] = mask[i]; }

        return values;
    }

    //****************************************************************************************************
    private byte[] GetData1() {
        // Type 1 packet of 17 bytes: the park pattern in bytes 1 to 8, the reverse pattern in 9 to
        // 16.
        byte values[] = new byte[1 + 8 + 8];

        values[0] = 1;

        for (int i = 0; i < 8; i++){values[i + 1] = parkBits[i];}

        for (int i = 0; i < 8; i++){values[i + 9] = reverseBits[i];}

        return values;
    }

    //****************************************************************************************************
    private byte[] GetData2() {
        // Type 2 packet with the same layout: neutral in bytes 1 to 8, drive in 9 to 16.
        byte values[] = new byte[1 + 8 + 8];

        values[0] = 2;

        for (int i = 0; i < 8; i++) { values[i + 1] = neutralBits[i]; }

        for (int i = 0; i < 8; i++) { values[i + 9] = driveBits[i]; }

        return values;
    }

    //****************************************************************************************************
    public void SendMessage(Messenger serviceMessenger, GEAR_SEND gear_send)
    {
        try
        {
            // Send bluetooth data
            Message msg = Message.obtain(null, BleService.BLE_COMMAND.SEND_BYTE_CHARACTERISTIC.getValue());
            if(msg != null)
            {
             // Any value other than GEAR_SEND_HEADER and GEAR_SEND_DATA_1 falls through to the
             // type 2 packet.
             byte values[] = (gear_send == GEAR_SEND.GEAR_SEND_HEADER) ? GetHeader()
                     : (gear_send == GEAR_SEND.GEAR_SEND_DATA_1) ? GetData1() : GetData2();

                Bundle bundle = new Bundle();
            bundle.putString("SERVICE_UUID", "12ab1917-978b-11e6-ae22-56b6b6499611");
            // Gear packets go to a different characteristic from the one HeartbeatCanMessage
            // writes.
            bundle.putString("CHARACTERISTIC_UUID", "12ab1923-978b-11e6-ae22-56b6b6499611");
            bundle.putByteArray("CHARACTERISTIC_BYTES", values);
            msg.setData(bundle);
            serviceMessenger.send(msg);
            }
        }
        catch (RemoteException e)
        {
            // A lost service connection is only logged; the caller gets no sign that the packet
            // was not sent.
            Log.w("ContentValues", "Lost connection to service", e);
        }
    }
}
