package com.rentavia.xsvi_ble;

/**
 * Kinds of RAP entry; each code lands in header byte 6, with 0xff for other.
 */
enum RAP_TYPE {
    RAP_UNDEFINED(0),
    RAP_ILLUM(1),
    RAP_ACC(2),
    RAP_BRAKE(3),
    RAP_OTHER(0xff);
    private final int value;
    private RAP_TYPE(int value ) { this.value = value; }
    int getValue() { return value; }
}
