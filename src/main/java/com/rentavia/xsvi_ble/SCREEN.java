/*
 * Screens an item can open; groups use option buttons and parameters use option radios.
 */
package com.rentavia.xsvi_ble;

enum SCREEN {
    SCREEN_CONFIG,
    SCREEN_OPTION_BUTTONS,
    SCREEN_OPTION_RADIOS,
    SCREEN_OPTION_CHECKBOXES,
    SCREEN_OPTION_TEST,
    SCREEN_OPTION_TEXT,
    SCREEN_CLOCK,
    SCREEN_DATE
}
