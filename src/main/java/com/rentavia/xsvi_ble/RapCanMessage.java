/*
 * Describes a CAN frame match as an id, an extended-frame flag, an 8-byte mask and off and on bit
 * patterns, which SetData can parse from strings. SendMessage writes it to a BLE characteristic in
 * two separate calls chosen by RAP_SEND: a 16-byte header tagged 0 and a 17-byte data frame tagged
 * 1. The no-argument constructor marks it undefined, which blocks sending until SetData sets a
 * type.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class RapCanMessage {
    private int id;
    private boolean extendedFrame;
    private byte[] mask;
    private byte[] offBits;
    private byte[] onBits;
    RAP_TYPE rap_type;

    RapCanMessage() {
        rap_type = RAP_TYPE.RAP_UNDEFINED;
    }

    /**
     * Leaves rap_type null, which SendMessage does not block; header byte 6 then stays 0.
     * GetHeader and GetData read 8 bytes from each array, so shorter arrays throw.
     */
    RapCanMessage(int id, boolean extendedFrame, byte[] mask, byte[] offBits, byte[] onBits) {
        this.id = id;
        this.extendedFrame = extendedFrame;
        this.mask = mask;
        this.offBits = offBits;
        this.onBits = onBits;
    }

    void SetData(RAP_TYPE rapType, String canidString, String extendedAsString, String maskAsString, String offMaskAsString, String onMaskAsString) {
        this.rap_type = rapType;
        extendedFrame = false;
        // Fresh zeroed arrays on every call: a list with fewer than 8 entries leaves the remaining
        // bytes 0, and one with more than 8 throws ArrayIndexOutOfBoundsException.
        mask = new byte[8];
        offBits = new byte[8];
        onBits = new byte[8];

        if( canidString != null )
            id =  CanMessage.StringToInt(canidString);
        // Only "true", in any letter case, sets the flag; any other text leaves it false.
        if( extendedAsString != null )
            extendedFrame = extendedAsString.equalsIgnoreCase("true");
        if( maskAsString != null ) {
            String bytes[] = maskAsString.split(",");
            for (int i = 0; i < bytes.length; i++)
                mask[i] = (byte) CanMessage.StringToInt(bytes[i]);
        }
        if( offMaskAsString != null ) {
            String bytes[] = offMaskAsString.split(",");
            for (int i = 0; i < bytes.length; i++)
                offBits[i] = (byte) CanMessage.StringToInt(bytes[i]);
        }
        if( onMaskAsString != null ) {
            String bytes[] = onMaskAsString.split(",");
            for (int i = 0; i < bytes.length; i++)
                onBits[i] = (byte) CanMessage.StringToInt(bytes[i]);
        }
    }

    private byte[] GetHeader()
    {
        // Bytes: 0 is the tag, 1-4 hold the id low byte first (0x18FEF100 gives 00 F1 FE 18), 5 is
        // the extended flag, 6 the type code, 7 the mask length (8 after SetData), and 8-15 the
        // mask.
        byte[] headerBytes = new byte[16];
        int i;
        headerBytes[0] = 0;
        headerBytes[1] = (byte)id;
        headerBytes[2] = (byte)(id >> 8);
        headerBytes[3] = (byte)(id >> 16);
        headerBytes[4] = (byte)(id >> 24);
        headerBytes[5] = (byte)(extendedFrame ? 1 : 0);
        if( rap_type != null )
            headerBytes[6] = (byte)rap_type.getValue();
        if( mask != null )
            headerBytes[7] = (byte)(mask.length);
        for( i = 0; i < 8; i++ )
            headerBytes[8+i] = mask[i];

        return headerBytes;
    }

    private byte[] GetData()
    {
        // Tag 1, then the off bits in 1-8 and the on bits in 9-16.
        byte[] dataBytes = new byte[16+1];
        int i;
        dataBytes[0] = 1;
        for( i = 0; i < 8; i++ )
            dataBytes[1+i] = offBits[i];
        for( i = 0; i < 8; i++ )
            dataBytes[9+i] = onBits[i];

        return dataBytes;
    }

    /**
     * Returns true only once the message has been handed to the messenger; a RemoteException is
     * logged and gives false, and other exceptions reach the caller.
     */
    public boolean SendMessage(Messenger mService, RAP_SEND rapSend) {
        boolean sent = false;
        if( rap_type == RAP_TYPE.RAP_UNDEFINED )
            return false;
        try {
            Message msg = Message.obtain(null, BleService.BLE_COMMAND.SEND_BYTE_CHARACTERISTIC.getValue());
            if (msg != null) {
                byte[] dataBytes = rapSend == RAP_SEND.RAP_SEND_HEADER ? GetHeader() : GetData();
                Bundle b = new Bundle();
                b.putString("SERVICE_UUID", "12ab1917-978b-11e6-ae22-56b6b6499611");
                b.putString("CHARACTERISTIC_UUID", "12ab1922-978b-11e6-ae22-56b6b6499611");
                b.putByteArray("CHARACTERISTIC_BYTES", dataBytes);
                msg.setData(b);
                mService.send(msg);
                sent = true;
            }
        } catch (RemoteException e) {
            Log.w("ContentValues", "Lost connection to service", e);
        }

        return sent;
    }
};
