/*
 * Selects whether a CAN message is sent once or as a pre/post pair.
 */
package com.rentavia.xsvi_ble;

//******************************************************************************************
enum CAN_SEND_TYPE
{
  CAN_SEND_SINGLE,
  CAN_SEND_PRE_POST
}
