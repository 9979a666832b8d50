package com.rentavia.xsvi_ble;

/**
 * Selects which of the three gear frames SendMessage builds.
 */
enum GEAR_SEND {
    /**
     * HEADER describes the frame; DATA_1 and DATA_2 each carry two of the four values.
     */
    GEAR_SEND_HEADER,
    GEAR_SEND_DATA_1,
    GEAR_SEND_DATA_2;
}
