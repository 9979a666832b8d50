/*
 * Shared base for groups and parameters, holding the data kind, the screen to show and the parent
 * link.
 */
package com.rentavia.xsvi_ble;

public abstract class ParameterBaseClass {
    PARAMETER_DATA_TYPE data_type;
    SCREEN optionScreenID;
    ParameterBaseClass parent;

    PARAMETER_DATA_TYPE DataType() { return data_type; }
    SCREEN GetOptionScreenID() { return optionScreenID; }
    abstract String GetLabel();
}
