/*
 * Describes an option by its own id, a parent id, a CAN status frame (id, flag, option index,
 * mask) and a command frame held in CommandMessage. SendMessage writes a packet to one fixed
 * characteristic of the BLE service through a Messenger; OPTION_SEND_DATA selects the 12-byte
 * header built from the id and status fields. GetDataBlock1 lays the command frame, option index
 * and set value into a 20-byte block, and GetDataBlock2 builds a three-byte block tagged 2.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

//****************************************************************************************************
public class OptionMessage
{
    /**
     * Non-static inner class, so each instance needs an enclosing OptionMessage.
     */
    public class OptionStatusMessage
    {
        int id;
        int mask;
        int option_index;

        OptionStatusMessage(int id, int mask, int option_index)
        {
            this.id = id;
            this.mask = mask;
            this.option_index = option_index;
        }
    }

    /**
     * Pairs the CAN frame to send with the option index and value it sets; GetDataBlock1 reads all
     * three.
     */
    public class CommandMessage
    {
        CanMessage message;
        int option_index;
        int set_value;
    }

    private int id;
    private int parent_id;

    private int status_id;
    /**
     * Kept as a byte and copied straight into header byte 9.
     */
    private byte extended_frame;
    private int status_mask;
    private int status_option_index;

    private CommandMessage set_message;


    private static final byte STATUS_DATA[] = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
    /**
     * The no-argument constructor assigns this array by reference, so every instance built that
     * way shares it.
     */
    private static final byte SET_DATA[] =      { 0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, (byte)0x80};

    /**
     * set_message stays null here until SetCommandMessage is called.
     */
    OptionMessage(int id, int parent_id, int status_id, byte extended_frame,
                  int status_mask, int status_option_index)
    {
        this.id = id;
        this.parent_id = parent_id;

        this.status_id = status_id;
        this.extended_frame = extended_frame;
        this.status_mask = status_mask;
        this.status_option_index = status_option_index;
    }


    //**************************************************************************
    OptionMessage()
    {
        // -1 is written into the header as 0xFF, 0xFF.
        this.parent_id = -1;
        this.id = 0x01;

        // The default command frame has id 0xa2, the eight SET_DATA bytes, option index 0xaa and
        // value 0xbb; the status fields stay zero.
        this.set_message = new CommandMessage();
        this.set_message.message = new CanMessage();

        this.set_message.message.id = 0xa2;
        this.set_message.message.dataLength = 8;
        this.set_message.message.data = SET_DATA;
        this.set_message.option_index = 0xaa;
        this.set_message.set_value = 0xbb;
    }


    //**************************************************************************
    OptionMessage(int id, int parent_id)
    {
        // The status fields stay zero and set_message stays null.
        this.id = id;
        this.parent_id = parent_id;
    }

    //**************************************************************************
    void SetCommandMessage(CommandMessage setMessage)
    {
        this.set_message = setMessage;
    }

    //**************************************************************************
    int GetId()
    {
        return this.id;
    }


    //**************************************************************************
    // 0  : Data Type
    // 1  : ID
    // 2  : ID
    // 3  : Parent Id
    // 4  : Parent Id
    // 5  : Status Id
    // 6  : Status Id
    // 7  : Status Id
    // 8  : Status Id
    // 9  : Extended Frame
    // 10 : Status Option Index
    // 11 : Mask
    private byte[] GetDataHeader()
    {
        // Id and parent id keep only their low 16 bits, and the mask and option index only their
        // low 8; status id 0x18FEF100 fills bytes 5 to 8 with 0x00, 0xF1, 0xFE, 0x18.
        byte[] values = new byte[12];

        values[0] = 0;

        values[1] = (byte)this.id;
        values[2] = (byte)(this.id >> 8);

        values[3] = (byte)this.parent_id;
        values[4] = (byte)(this.parent_id >> 8);

        values[5] = (byte)this.status_id;
        values[6] = (byte)(this.status_id >> 8);
        values[7] = (byte)(this.status_id >> 16);
        values[8] = (byte)(this.status_id >> 24);

        values[9] = this.extended_frame;
        values[10] = (byte)this.status_option_index;
        values[11] = (byte)this.status_mask;

        return values;
    }


    //**************************************************************************
    // 0  : Data Type
    // 1  : Data Index (unused)
    // 2  : Id
    // 3  : Id
    // 4  : Id
    // 5  : Id
    // 6  : Extended Frame
    // 7  : Data Length
    // 8  : Data
    // 9  : Data
    // 10 : Data
    // 11 : Data
    // 12 : Data
    // 13 : Data
    // 14 : Data
    // 15 : Data
    // 16 : Option Index
    // 17 : Set Data Value
    private byte[] GetDataBlock1()
    {
        // Bytes 1, 18 and 19 stay zero; set_message and its data array of at least eight bytes
        // must be set first.
        byte[] values = new byte[20];

        values[0] = (byte) OPTION_SEND.OPTION_SEND_DATA.getIdCode();

        // leaves room in values[1] for a data index

        values[2] = (byte)this.set_message.message.id;
        values[3] = (byte)(this.set_message.message.id >> 8);
        values[4] = (byte)(this.set_message.message.id >> 16);
        values[5] = (byte)(this.set_message.message.id >> 24);
        values[6] = (byte)(this.set_message.message.extendedFrame ? 1 : 0);
        values[7] = this.set_message.message.dataLength;


        // Copies eight data bytes whatever dataLength holds.
        for(int i = 0; i < 8; i++) { values[i + 8] = this.set_message.message.data[i]; }

        values[16] = (byte)(this.set_message.option_index);
        values[17] = (byte)(this.set_message.set_value);

        return values;
    }

    //**************************************************************************
    private byte[] GetDataBlock2()
    {
        // Only the type byte is set; bytes 1 and 2 stay zero.
        byte[] values = new byte[3];

        values[0] = 2;

        return values;
    }

    //**************************************************************************
    public void SendMessage(Messenger serviceMessenger, OPTION_SEND send)
    {
        try
        {
            // Send bluetooth data
            Message msg = Message.obtain(null, BleService.BLE_COMMAND.SEND_BYTE_CHARACTERISTIC.getValue());

            if(msg != null)
            {
                byte[] values = null;
                // Every option packet goes to this one characteristic.
                String characteristic_uuid = "12ab1926-978b-11e6-ae22-56b6b6499611";

                // Only OPTION_SEND_DATA picks a packet, the header.
                switch (send)
                {
                    case OPTION_SEND_DATA:
                        values = GetDataHeader();
                        break;

                    case OPTION_SEND_PARAMETER:
                        break;
                }

                Bundle bundle = new Bundle();
                bundle.putString("SERVICE_UUID", "12ab1917-978b-11e6-ae22-56b6b6499611");
                bundle.putString("CHARACTERISTIC_UUID", characteristic_uuid);
                bundle.putByteArray("CHARACTERISTIC_BYTES", values);
                msg.setData(bundle);
                serviceMessenger.send(msg);

            }
        }
        catch (RemoteException e)
        {
            // A lost connection is only logged, not passed to the caller.
            Log.w("ContentValues", "Lost connection to service", e);
        }
    }
}
