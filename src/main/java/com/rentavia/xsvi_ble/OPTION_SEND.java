/*
 * Chooses which option packet SendMessage builds; each constant keeps an int code, 0x0 or 0x10.
 */
package com.rentavia.xsvi_ble;

enum OPTION_SEND
{
    OPTION_SEND_DATA(0x0),
    OPTION_SEND_PARAMETER(0x10);

    private final int id;

    OPTION_SEND(int id) {
        this.id = id;
    }

    public int getIdCode() {
        return id;
    }
}
