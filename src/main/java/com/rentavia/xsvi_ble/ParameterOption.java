/*
 * One selectable choice of a parameter, whose type decides what SendMessage sends: the stored CAN
 * message, an XsviCommand, or an OptionId holding an id, a value and a range. The constructors
 * create the OptionId only for the option-id type. SetCommand switches the type to command, and
 * SetCommandData then fills the command bytes and records the option bits that Parameter packs
 * into its frame.
 */
package com.rentavia.xsvi_ble;

import android.os.Messenger;

public class ParameterOption {

    private String label;
    private PARAMETER_TYPE type = PARAMETER_TYPE.PARAMETER_TYPE_UNDEFINED;
    private CanMessage setMessage;
    private StatusCanMessage statusMessage;
    private XsviCommand command;
    private byte optionBits;
    private OptionId option_id;

    public ParameterOption(String label, PARAMETER_TYPE type, int id, int value) {
        this.label = label;
        this.type = type;
        if( type == PARAMETER_TYPE.PARAMETER_TYPE_OPTION_ID )
            option_id = new OptionId(id, value);
    }

    public ParameterOption(String label, PARAMETER_TYPE type, int id, int value, int min, int max) {
        this.label = label;
        this.type = type;
        if( type == PARAMETER_TYPE.PARAMETER_TYPE_OPTION_ID )
            option_id = new OptionId(id, value, min, max);
    }

    /**
     * Valid only for option-id options; for any other type option_id is null, and these calls
     * throw NullPointerException.
     */
    public int GetMin() {  return option_id.min;  }
    public int GetMax() {  return option_id.max;  }
    public void SetValue(int value) { option_id.value = value; }

    public PARAMETER_TYPE GetType() {  return type; }
    public String GetLabel() { return label; }

    public void SetCommand(XSVI_COMMANDS command) {
        type = PARAMETER_TYPE.PARAMETER_TYPE_COMMAND;
        this.command = new XsviCommand(command);
    }
    /**
     * SetCommand must be called first; until then command is null.
     */
    public void SetCommandData(byte[] data) {
        command.SetData(data, data.length);
    }
    public void SetCommandData(int cmdId, byte canId, byte canIdExt, byte canIdExt2, byte optionBits, int value)
    {
        // Eight bytes: cmdId low byte first in 0-1, the three CAN id bytes in 2-4, option bits in
        // 5, and value low byte first in 6-7, so value 300 gives 0x2C, 0x01.
        byte data[] = new byte[8];
        data[0] = (byte)cmdId;
        data[1] = (byte)((cmdId >> 8) & 0xff);
        data[2] = canId;
        data[3] = canIdExt;
        data[4] = canIdExt2;
        data[5] = optionBits;
        data[6] = (byte)value;
        data[7] = (byte)((value >> 8) & 0xff);

        SetCommandData(data);
        this.optionBits = optionBits;
    }
    public XsviCommand GetCommand() { return command; }

    public byte GetOptionBits() { return optionBits; }
    public void SendMessage(Messenger mService) {
        // Types other than the three tested here send nothing.
        if( type == PARAMETER_TYPE.PARAMETER_TYPE_CAN_MESSAGE )
            setMessage.SendMessage(mService);
        else if( type == PARAMETER_TYPE.PARAMETER_TYPE_COMMAND )
            command.SendMessage(mService);
        else if( type == PARAMETER_TYPE.PARAMETER_TYPE_OPTION_ID )
            option_id.Send(mService);
    }
}
