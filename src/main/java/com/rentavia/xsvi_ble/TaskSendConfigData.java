/*
 * Sends the activity's vehicle data over BLE on a background thread after a 10 ms pause, and waits
 * for the write to complete before reporting DataUpdateComplete.
 */
package com.rentavia.xsvi_ble;

import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

public class TaskSendConfigData extends AsyncTask<Void, Integer, Void> {
	private MainActivity main_activity;
	private Messenger bleMessenger;
	
	TaskSendConfigData(MainActivity c, Messenger m){
		main_activity = c;
		bleMessenger = m;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d("TaskSendConfigData","Sending Data");
		try {
			Thread.sleep(10);  
			main_activity.SetWriteWaitingForWriteComplete();
			
			main_activity.GetVehicleData().SendMessage(bleMessenger);
			main_activity.WaitForWriteComplete();
		
			// Placed inside the try, so an interrupt skips the completion call.
			onPostExecute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	void onPostExecute() {
		Log.i("TaskSendConfigData", "Done Sending Data");

		main_activity.DataUpdateComplete();
	}

}
