/*
 * Writes up to three CAN messages over BLE, in order, on a background thread, then tells
 * MainActivity the update is done. Each write raises the activity's pending-write flag before
 * sending and calls WaitForWriteComplete afterwards, with short pauses between writes. message2
 * and message3, when present, are each sent twice.
 */
package com.rentavia.xsvi_ble;

import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

public class TaskSendCanMessages extends AsyncTask<Void, Integer, Void> {
	private MainActivity main_activity;
	private Messenger bleMessenger;
	private CanMessage message1 = null;
	private CanMessage message2 = null;
	private CanMessage message3 = null;

	
	/**
	 * Messages that are not given stay null and are skipped.
	 */
	TaskSendCanMessages(MainActivity c, Messenger m, CanMessage message1){
		main_activity = c;
		bleMessenger = m;
		this.message1 = message1;
		
	}

	TaskSendCanMessages(MainActivity c, Messenger m, CanMessage message1, CanMessage message2){
		this(c, m, message1);
		this.message2 = message2;
	}

	TaskSendCanMessages(MainActivity c, Messenger m, CanMessage message1, CanMessage message2, CanMessage message3){
		this(c, m, message1, message2);
		this.message3 = message3;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d("TaskSendCanMessages","Sending Data");
		if(main_activity != null){
			try {
				if(message1 != null){
					main_activity.SetWriteWaitingForWriteComplete();
					message1.SendMessage(bleMessenger);
					main_activity.WaitForWriteComplete();
					
					Thread.sleep(50);  
				}
				
				if(message2 != null){
					main_activity.SetWriteWaitingForWriteComplete();
					message2.SendMessage(bleMessenger);
					main_activity.WaitForWriteComplete();

					Thread.sleep(50);  
				}

				if(message2 != null){
					main_activity.SetWriteWaitingForWriteComplete();
					message2.SendMessage(bleMessenger);
					main_activity.WaitForWriteComplete();

					Thread.sleep(30);  
				}

				if(message3 != null){
					main_activity.SetWriteWaitingForWriteComplete();
					message3.SendMessage(bleMessenger);
					main_activity.WaitForWriteComplete();
					
					Thread.sleep(30);  
				}

				if(message3 != null){
					main_activity.SetWriteWaitingForWriteComplete();
					message3.SendMessage(bleMessenger);
					main_activity.WaitForWriteComplete();
				}

			
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Reached even after an interrupt, so MessageUpdateComplete is still called; nothing
			// runs when main_activity is null.
			onPostExecute();
		}
		return null;
	}

	/**
	 * A no-argument method rather than AsyncTask's override, so it runs on the background thread.
	 */
	void onPostExecute() {
		Log.i("TaskSendCanMessages", "Done Sending Data");

		main_activity.MessageUpdateComplete();
	}

}
