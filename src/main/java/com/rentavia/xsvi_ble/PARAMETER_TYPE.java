/*
 * Four parameter kinds, each with an int code from 0x0 to 0x3 returned by getIdCode.
 */
package com.rentavia.xsvi_ble;

enum PARAMETER_TYPE
{
    PARAMETER_TYPE_UNDEFINED(0x0),
    PARAMETER_TYPE_CAN_MESSAGE(0x1),
    PARAMETER_TYPE_COMMAND(0x2),
    PARAMETER_TYPE_OPTION_ID(0x3);

    private final int id;

    PARAMETER_TYPE(int id) {
        this.id = id;
    }

    public int getIdCode() {
        return id;
    }
}
