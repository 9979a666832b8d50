/*
 * Models one configurable setting in a tree of ParameterGroup nodes, with an ordered list of
 * ParameterOption choices, and turns it into a 20-byte frame that is written to a BLE
 * characteristic through a Messenger. Several constructors fill different identifier sets (CAN id,
 * group, parameter id, status mapping, mask), and each one picks a PARAMETER_OPTION_TYPE. Options
 * are appended afterwards with AddOption or AddOptionSelect. SendMessage calls GetByteData, which
 * reads each option's bits when it is called, so options and their bits must be in place before
 * sending.
 */
package com.rentavia.xsvi_ble;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.ArrayList;

public class Parameter extends ParameterBaseClass {

    /**
     * Kind of addressing a parameter uses; each kind carries a numeric code that getIdCode
     * returns.
     */
    enum PARAMETER_OPTION_TYPE {
        PARAMETER_OPTION_UNDEFINED(0),
        PARAMETER_OPTION_CAN_MESSAGE(1),
        PARAMETER_OPTION_GROUP(2),
        PARAMETER_TYPE_OPTION_ID(3);

        private final int id;
        PARAMETER_OPTION_TYPE(int id) { this.id = id; }
        public int getIdCode() { return id; }
    };

    /**
     * Starts as undefined, but every constructor below replaces it.
     */
    PARAMETER_OPTION_TYPE parameterOptionType = PARAMETER_OPTION_TYPE.PARAMETER_OPTION_UNDEFINED;

    /**
     * UI kind of the parameter; every constructor takes it and GetType returns it.
     */
    enum PARAMETER_TYPE {
        RADIO_BUTTON(0),
        CHECKBOX(1),
        CLOCK(2),
        DATE(3),
        TEXT(4);
        PARAMETER_TYPE(int value) {
            this.value = value;
        }
        PARAMETER_TYPE(int value, int min, int max) {
            this.value = value;
            this.min = min;
            this.max = max;
        }
        private final int value;
        private int min, max;
    };

    private PARAMETER_TYPE parameter_type;

    /**
     * Index into options of the chosen option; only AddOptionSelect changes it here, so otherwise
     * it stays 0.
     */
    int selectedOption = 0;
    private ArrayList<ParameterOption> options;
    private boolean enabled;
    private String label;
    private int groupId;
    private int paramID;
    private int mask;
    private int parameterIndex;
    private int status_id;  // status_id this maps to
    private int option_index;
    private int canID;
    private int id, parent_id;

    /**
     * Basic form: sets the shared base fields for a radio-screen parameter and defaults to
     * CAN-message addressing, leaving all numeric identifiers at 0.
     */
    public Parameter(ParameterGroup parent, PARAMETER_TYPE type, String label) {
        this.parent = parent;
        data_type = PARAMETER_DATA_TYPE.PARAMETER;
        optionScreenID = SCREEN.SCREEN_OPTION_RADIOS;
        parameter_type = type;
        this.label = label;
        enabled = true;
        parameterOptionType = PARAMETER_OPTION_TYPE.PARAMETER_OPTION_CAN_MESSAGE;
        options = new ArrayList<>();
    }

    /**
     * Integer.valueOf throws NumberFormatException on a non-numeric idString.
     */
    public Parameter(ParameterGroup parent, PARAMETER_TYPE type, PARAMETER_OPTION_TYPE parameterOptionType, String label, byte groupId, String idString) {
        this.parent = parent;
        data_type = PARAMETER_DATA_TYPE.PARAMETER;
        optionScreenID = SCREEN.SCREEN_OPTION_RADIOS;
        parameter_type = type;
        this.parameterOptionType = parameterOptionType;
        this.label = label;
        // A byte above 127 sign-extends here, so 0x80 is stored as -128; the (byte) cast in
        // GetByteData turns it back into 0x80.
        this.groupId = groupId;
        id = Integer.valueOf(idString);
        enabled = true;
        options = new ArrayList<>();
    }

    public Parameter(ParameterGroup parent, PARAMETER_TYPE type, String label, int id, int parent_id, int status_id, int mask, int option_index) {
        // Delegates to the status-mapping constructor, then adds the tree ids, which that
        // constructor leaves at 0.
        this(parent, type, label, status_id, mask, option_index);
        this.id = id;
        this.parent_id = parent_id;
    }

    /**
     * Status form: maps the parameter to a status id, bit mask and option index, with CAN-message
     * addressing.
     */
    public Parameter(ParameterGroup parent, PARAMETER_TYPE type, String label, int status_id, int mask, int option_index) {
        this.parent = parent;
        data_type = PARAMETER_DATA_TYPE.PARAMETER;
        optionScreenID = SCREEN.SCREEN_OPTION_RADIOS;
        parameter_type = type;
        this.label = label;
        this.status_id = status_id;
        this.mask = mask;
        this.option_index  = option_index;
        enabled = true;
        parameterOptionType = PARAMETER_OPTION_TYPE.PARAMETER_OPTION_CAN_MESSAGE;
        options = new ArrayList<>();
    }

    public Parameter(ParameterGroup parent, PARAMETER_TYPE type, String label, int canID, byte groupId, int paramID, byte parameterIndex, byte mask) {
        // Starts from the basic form, and the CAN-message addressing it sets is then replaced by
        // group addressing.
        this(parent, type, label);
        this.canID = canID;
        this.groupId = groupId;
        this.paramID = paramID;
        this.parameterIndex = parameterIndex;
        parameterOptionType = PARAMETER_OPTION_TYPE.PARAMETER_OPTION_GROUP;
        this.mask = mask;
    }

    public Parameter(ParameterGroup parent, PARAMETER_TYPE type, PARAMETER_OPTION_TYPE parameterOptionType, String label, int canID, byte groupId, int paramID, byte parameterIndex, byte mask) {
        // Same as the group form, except that the caller's option type replaces GROUP and the
        // parameter id is also used as the id that GetId returns.
        this(parent, type, label, canID, groupId, paramID, parameterIndex, mask);
        this.parameterOptionType = parameterOptionType;
        this.id = paramID;
    }

    /**
     * Group addressing with only ids and a label; canID, mask and parameterIndex stay 0, so
     * GetByteData sends 0 for them.
     */
    public Parameter(ParameterGroup parent, int paramID, int groupId, PARAMETER_TYPE type, String label) {
        this.parent = parent;
        data_type = PARAMETER_DATA_TYPE.PARAMETER;
        optionScreenID = SCREEN.SCREEN_OPTION_RADIOS;
        parameter_type = type;
        this.label = label;
        this.paramID = paramID;
        this.groupId = groupId;
        enabled = true;
        parameterOptionType = PARAMETER_OPTION_TYPE.PARAMETER_OPTION_GROUP;
        options = new ArrayList<>();
    }

    public PARAMETER_TYPE GetType() { return parameter_type; }
    public void SetEnabled(boolean enable) { this.enabled = enable; }
    public boolean GetEnabled() { return enabled; }
    /**
     * Appends without changing the selection and returns the new count, for example 3 after the
     * third option.
     */
    public int AddOption(ParameterOption po) {
        options.add(po);
        return options.size();
    }
    /**
     * Appends and selects the new option: adding a third option sets selectedOption to 2 and
     * returns 3.
     */
    public int AddOptionSelect(ParameterOption po) {
        options.add(po);
        selectedOption = options.size()-1;
        return options.size();
    }
    public int NumberOptions() { return options.size(); }

    public int GetId() { return id; }
    public int GetParentId() { return parent_id; }

    /**
     * Prefixes only the direct parent's label, so a parameter "Beam" under "Lights" reads "Lights
     * - Beam"; with no parent it reads " Beam".
     */
    public String GetLevelLabel() {
        String levelLabel = "";
        if( parent != null )
            levelLabel = parent.GetLabel() + " - ";
        else
            levelLabel = " ";
        levelLabel += label;
        return levelLabel;
    }

    public String GetLabel() { return label; }
    public int GetParamId() { return paramID; }
    public int GetGroupId() { return groupId; }
    /**
     * Throws IndexOutOfBoundsException for an index outside 0..NumberOptions()-1.
     */
    ParameterOption GetOption(int index) { return options.get(index); }

    public int GetStatusID() { return status_id; }
    public int GetMask() { return mask;  }
    public int GetOptionIndex() { return option_index; }
    public int GetParameterIndex() { return parameterIndex; }

    /**
     * Returns the internal list itself, so changes made through it alter what GetByteData sends.
     */
    ArrayList<ParameterOption> GetOptionList() { return options; }
    public int GetCanID() { return canID; }

    public PARAMETER_OPTION_TYPE GetOptionType() { return parameterOptionType; }

    /**
     * Wraps the frame from GetByteData in a SEND_BYTE_CHARACTERISTIC message that names the target
     * service and characteristic UUIDs. Any exception, including RemoteException from send or a
     * null messenger, is logged and dropped, so the caller gets no failure signal.
     */
    public void SendMessage(Messenger mService) {
        try {
            byte data[] = GetByteData();
            Message msg = Message.obtain(null, BleService.BLE_COMMAND.SEND_BYTE_CHARACTERISTIC.getValue());
            if (msg != null) {
                Bundle b = new Bundle();
                b.putString("SERVICE_UUID", "12ab1917-978b-11e6-ae22-56b6b6499611");
                b.putString("CHARACTERISTIC_UUID", "12ab1926-978b-11e6-ae22-56b6b6499611");
                b.putByteArray("CHARACTERISTIC_BYTES", data);
                msg.setData(b);
                mService.send(msg);
            }
        }
        catch( Exception exc ) {
            Log.w("ContentValues", "Parameter SendMessage", exc);
        }
    }

    public byte[] GetByteData()
    {
        // Layout: byte 0 is the send code, bytes 1-2 hold paramID low byte first (0x0102 gives
        // 0x02, 0x01), bytes 3-5 hold the low bytes of groupId, parameterIndex and mask, byte 6 is
        // the option count, and bytes 7 onward hold one option-bits byte each; unused bytes stay
        // 0.
        byte[] data = new byte[20];
        data[0] = (byte) OPTION_SEND.OPTION_SEND_PARAMETER.getIdCode();
        data[1] = (byte) paramID;
        data[2] = (byte) (paramID >> 8);
        data[3] = (byte) groupId;
        data[4] = (byte) parameterIndex;
        data[5] = (byte) mask;

        byte numOptions = (byte) options.size();
        // Ten options fill bytes 7..16 of the 20-byte array; more would not fit, so the count is
        // sent as 0 with no option bytes.
        if( numOptions > 10 )
            numOptions = 0;  // too many options to fit; send none
        data[6] = numOptions;
        for( int i = 0; i < numOptions; i++ ) {
            data[7+i] = options.get(i).GetOptionBits();
        }

        return data;
    }
}
