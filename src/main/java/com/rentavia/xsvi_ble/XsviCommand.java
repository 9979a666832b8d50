/*
 * Builds a command frame for the XSVI device and hands it to BleService. A command holds an
 * XSVI_COMMANDS code plus an optional payload, and each constructor or SetData overload replaces
 * the earlier payload. GetCommandData packs code and payload into 16 bytes, which SendMessage
 * sends in a Message bundle through the service's Messenger.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class XsviCommand {

    /**
     * Payload bytes placed after the command code; number_bytes says how many GetCommandData
     * copies.
     */
    private byte [] byte_data;
    private int     number_bytes = 0;
    private XSVI_COMMANDS command;
    /**
     * Caller-set flag that plays no part in the frame.
     */
    private boolean selected = false;

    /**
     * Leaves command null, so SetCommand must be called before GetCommandData or SendMessage.
     */
    XsviCommand() {
    }

    XsviCommand(XSVI_COMMANDS xsvi_command) {
        command = xsvi_command;
    }

    /**
     * Stores iparam high byte first; for example, 0x0102 becomes 0x01 then 0x02, and bits above
     * the low 16 are dropped.
     */
    XsviCommand(XSVI_COMMANDS xsvi_command, int iparam) {
        command = xsvi_command;
        byte_data = new byte[2];
        number_bytes = 2;
        byte_data[0] = (byte)(iparam >> 8);
        byte_data[1] = (byte)(iparam &0xff);
    }

    public void SetCommand(XSVI_COMMANDS xsvi_command) {
        command = xsvi_command;
    }

    public XSVI_COMMANDS GetCommand() {
        return command;
    }

    public void SetData(byte bdata) {
        byte_data = new byte[1];
        number_bytes = 1;
        byte_data[0] = bdata;
    }

    public void SetData(byte bdata1, byte bdata2) {
        byte_data = new byte[2];
        number_bytes = 2;
        byte_data[0] = bdata1;
        byte_data[1] = bdata2;
    }

    /**
     * Copies element by element, so later changes to the caller's array do not affect the command.
     */
    public void SetData(byte [] data) {
        number_bytes = data.length;
        byte_data = new byte[number_bytes];
        for (int ii = 0; ii < number_bytes; ++ii) {
            byte_data[ii] = data[ii];
        }
    }

    /**
     * Stores the low 16 bits low byte first; for example, 0x0102 becomes 0x02 then 0x01.
     */
    public void SetData(int idata) {
        byte_data = new byte[2];
        number_bytes = 2;
        byte_data[0] = (byte)(idata &0xFF);
        byte_data[1] = (byte)((idata >> 8) & 0xFF);
    }

    /**
     * Reads byte 0 as the high byte; masking with 0xFF keeps bytes above 0x7F positive, so 0x01,
     * 0xFF gives 511.
     */
    public int GetDataInt() {
        return (byte_data[0]&0xFF) * 256 + (byte_data[1]&0xFF);
    }

    /**
     * A length beyond data.length makes arraycopy throw IndexOutOfBoundsException.
     */
    public void SetData(byte [] data, int length) {
        byte_data = new byte[length];
        number_bytes = length;
        System.arraycopy(data, 0, byte_data, 0, length);
    }

    public void SetSelected(boolean flag) {
        selected = flag;
    }

    public boolean IsSelected() {
        return selected;
    }

    /**
     * Frame is the id low byte, then high byte, then the payload, with the rest zero;
     * XSVI_N_GET_CLOCK with no payload gives 13, 0 and fourteen zeros. A payload over 14 bytes
     * throws.
     */
    public byte [] GetCommandData() {
        byte [] command_bytes = new byte [16];
        int ndx_bytes = 0;
        command_bytes[ndx_bytes++] = (byte)(command.getIdCode());
        command_bytes[ndx_bytes++] = (byte)(command.getIdCode() >> 8);
        for (int ii=0; ii<number_bytes; ++ii) {
            command_bytes[ndx_bytes++] = byte_data[ii];
        }
        return command_bytes;
    }

    public void SendMessage(Messenger mServiceMessenger) {
        try {
            // Put the command bytes into a bundle
            byte [] command_bytes = GetCommandData();
            Message msg = Message.obtain(null, BleService.BLE_COMMAND.SEND_BYTE_CHARACTERISTIC.getValue());
            if (msg != null) {
                Bundle bundle = new Bundle();
                bundle.putString("SERVICE_UUID", "12ab1917-978b-11e6-ae22-56b6b6499611");
                bundle.putString("CHARACTERISTIC_UUID", "12ab1919-978b-11e6-ae22-56b6b6499611");
                bundle.putByteArray("CHARACTERISTIC_BYTES", command_bytes);
                msg.setData(bundle);
                // Send the Message to the Service.
                mServiceMessenger.send(msg);
            }
        } catch (RemoteException e) {
            // A RemoteException, raised when the service side is gone, is logged and the command
            // is dropped.
            Log.w("ContentValues", "Lost connection to service", e);
        }

    }
}
