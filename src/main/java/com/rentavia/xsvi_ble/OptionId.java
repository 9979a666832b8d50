/*
 * Holds an option id, its value and a range (0 to 100 unless given), and Send packs id and value
 * into a three-byte XSVI_N_SET_OPTION_STATE command.
 */
package com.rentavia.xsvi_ble;

import android.os.Messenger;
import android.util.Log;

class OptionId
{
    int id;
    int min;
    int value;
    int max;

    OptionId(int id, int value)
    {
        this.min = 0;
        this.max = 100;

        this.id = id;
        this.value = value;
    }

    OptionId(int id, int value, int min, int max)
    {
        this.id = id;
        this.value = value;
        this.min = min;
        this.max = max;
    }

    void Send(Messenger serviceMessenger)
    {
        try
        {
            XsviCommand cmd = new XsviCommand(XSVI_COMMANDS.XSVI_N_SET_OPTION_STATE);

            byte data[] = new byte[3];

            // The id goes low byte first over two bytes and the value as one byte, so id 0x0105
            // with value 50 gives 0x05, 0x01, 0x32.
            data[0] = (byte)this.id;
            data[1] = (byte)(this.id >> 8);
            data[2] = (byte)this.value;

            cmd.SetData(data);
            cmd.SendMessage(serviceMessenger);
        }
        catch (Exception e)
        {
            // Any exception from building or sending is caught and logged, not passed on.
            Log.w("ContentValues", "Lost connection to service", e);
        }
    }
}
