/*
 * Chooses which frame RapCanMessage.SendMessage writes: the header or the bit data.
 */
package com.rentavia.xsvi_ble;

enum RAP_SEND {
    RAP_SEND_HEADER,
    RAP_SEND_DATA;
}
