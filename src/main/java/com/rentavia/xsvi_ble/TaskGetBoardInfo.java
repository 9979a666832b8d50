/*
 * Reads a device's identifying data over BLE on a background thread. After a one-second pause it
 * requests six characteristics one at a time, then two custom-message blocks, calling WaitForData
 * after each request so they go out in sequence. When it is done, or after an interruption, it
 * sends a local DATA_READ_COMPLETE broadcast using the service as context.
 */
package com.rentavia.xsvi_ble;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TaskGetBoardInfo extends AsyncTask<Void, Integer, Void> {
	private final String TAG = "TaskGetBoardInfo";
	/**
	 * Pause in milliseconds before the first request.
	 */
	private final int SERVICE_DELAY_TIME = 1000;

	Messenger	ble_messenger;
	private BleService ble_service = null;
	public Context  my_context = null;
	
	TaskGetBoardInfo(BleService service){
		this.ble_service	= service;
		ble_messenger 		= this.ble_service.GetMessenger();
		my_context			= service;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
				
		if(ble_service != null){
			try {
				Thread.sleep(SERVICE_DELAY_TIME);

				Log.i(TAG, "DoInBackGround");

				Log.i(TAG, "Get Manuf Name");
				ble_service.GetGenericAccessCharacteristic(MainActivity.MANUF_NAME_UUID);
				ble_service.WaitForData();

				Log.i(TAG, "Get Hardware Version");
				ble_service.GetGenericAccessCharacteristic(MainActivity.BLUE_NRG_HARDWARE_VERSION_UUID);
				ble_service.WaitForData();

				Log.i(TAG, "Get Name");
				ble_service.GetGenericAccessCharacteristic(MainActivity.NAME_UUID);
				ble_service.WaitForData();
				
				Log.i(TAG, "Get Firmware Version");
				ble_service.GetGenericAccessCharacteristic(MainActivity.BLUE_NRG_FIRMWARE_VERSION_UUID);
				ble_service.WaitForData();
				
				Log.i(TAG, "Get Software Version");
				ble_service.GetGenericAccessCharacteristic(MainActivity.SOFTWARE_VERSION_UUID);
				ble_service.WaitForData();
				
				Log.i(TAG, "Get Serial Number");
				ble_service.GetGenericAccessCharacteristic(MainActivity.SERIAL_NUMBER_UUID);
				ble_service.WaitForData();

				Log.i(TAG, "Get Custom Message - block 0");
				// The same command object is reused for block 1 by changing its data byte.
				XsviCommand msg = new XsviCommand(XSVI_COMMANDS.XSVI_N_GET_CUSTOM_MESSAGE);
				msg.SetData((byte)0);
				msg.SendMessage(ble_messenger);

				ble_service.WaitForData();

				Log.i(TAG, "Get Custom Message - block 1");
				msg.SetData((byte)1);
				msg.SendMessage(ble_messenger);

				ble_service.WaitForData();
				
			} catch (InterruptedException e) {
				// An interrupt skips the remaining requests, but the completion broadcast below is
				// still sent.
				Log.i(TAG, "DoInBackGround Error");
				e.printStackTrace();
			}
		}

		// Called directly from the background thread, so the broadcast runs off the UI thread.
		onPostExecute("Done Getting Data");
		
		return null;
	}
	
	/**
	 * Because it takes a String, it does not override AsyncTask's onPostExecute(Void) and runs
	 * only through the explicit call above.
	 */
	void onPostExecute(String result) {
		Log.i(TAG, "onPostExecute:" + result );
		
		Intent intent = new Intent("DATA_READ_COMPLETE");
		LocalBroadcastManager.getInstance(my_context).sendBroadcast(intent);

	}
}
