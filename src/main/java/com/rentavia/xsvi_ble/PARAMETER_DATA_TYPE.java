/*
 * Two data selections, GROUP and PARAMETER, holding int codes 0 and 1 in a private field.
 */
package com.rentavia.xsvi_ble;

//****************************************************************************************************
// current parameter data selections
enum PARAMETER_DATA_TYPE
{
    GROUP(0),
    PARAMETER(1);

    private final int value;

    private PARAMETER_DATA_TYPE(int value) {
        this.value = value;
    }

}
