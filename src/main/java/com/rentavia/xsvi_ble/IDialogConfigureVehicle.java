package com.rentavia.xsvi_ble;

public interface IDialogConfigureVehicle
{
    // callback, the dialog saved the vehicle configuration
    void onSave(int index, VehicleData vehicleData);
}
