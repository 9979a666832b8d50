package com.rentavia.xsvi_ble;

public interface IDialogNumericKeypadListener
{
    // callback, a value was entered on the keypad
    void onDialogNumericKeypadClick(String value);
}
