package com.rentavia.xsvi_ble;

public interface IDialogConfirmListener
{
    // callback, the dialog confirmed the operation
    void onDialogConfirmClick(boolean confirmation);
}
