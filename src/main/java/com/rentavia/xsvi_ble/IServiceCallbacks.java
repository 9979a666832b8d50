/*
 * Declares one callback, EnableBle, taking no arguments and returning nothing, for implementers to
 * supply.
 */
package com.rentavia.xsvi_ble;

public interface IServiceCallbacks
{
    void EnableBle ();
}
