/*
 * Provides the settings-screen header: a vehicle spinner, a status label and a connect/disconnect
 * button, and drives the BLE link by sending messages to the service Messenger that MainActivity
 * holds. Choosing a vehicle stores its type and id; the button either sends CONNECT with that
 * vehicle's stored address or starts a background task that sends DISCONNECT and polls the
 * activity's BLE state until it reads DISCONNECTED. A local broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, carries on the setup chain (service discovery, then
 * notifications on two characteristics) and parses notification bytes into option, clock,
 * custom-message and CAN updates forwarded to MainActivity. The connected address, vehicle choice
 * and custom message live in fields that other code reads through the getters.
 */
package com.rentavia.xsvi_ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Listens to its own spinner and button, so both callbacks land in this class.
 */
public class FragmentSettingsHeader extends Fragment
        implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    //Variables
    private static MainActivity main_Activity;
    View myView = null;
    private NoDefaultSpinner spinnerVehicleSelect;
    private TextView textStatus;
    private Button buttonConnect;
    private BleService.STATE BleState;
    private ArrayAdapter<String> adapterVehicleSelect = null;
    private String strVehicleType;
    private int intVehicleId;
    /**
     * Empty means no device chosen yet; ConnectToXsvi sends nothing while it is empty.
     */
    private String connectedDeviceAddress = "";
    private String connectedDeviceId = "";
    private ArrayList<String> vehiclesNames;
    /**
     * -1 means no vehicle chosen; it is set by the spinner, by SetSelectedVehicleIndex, or clamped
     * in onCreateView.
     */
    private int selectedVehicleIndex = -1;
    /**
     * Built up from one or more notification chunks, the first chunk replacing the text and later
     * ones appending.
     */
    private String custom_message = "";

    private static final String TAG = "SetHeader";
    public FragmentSettingsHeader() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Kept in a static field so the static TaskDisconnect can reach the activity; it is
        // assigned again in onCreateView.
        main_Activity = (MainActivity) getActivity();
        // Registered here and removed in onDestroy, so BLE events keep arriving while the view is
        // destroyed and recreated.
        LocalBroadcastManager.getInstance(main_Activity).registerReceiver(BleStatusChangeReceiver,
                MakeBleStatusIntentFilters());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        myView = inflater.inflate(R.layout.layout_settigs_header, container, false);

        main_Activity = (MainActivity) getActivity();

        BleState = main_Activity.GetBleState();


        textStatus = (TextView) myView.findViewById(R.id.textConnectionState);
        textStatus.setVisibility(View.VISIBLE);

        buttonConnect = (Button) myView.findViewById(R.id.buttonConnect);
        buttonConnect.setOnClickListener(this);
        buttonConnect.setEnabled(true);

        ArrayList<String> vehicleNames = new ArrayList<String>();

        VehicleData.GetNames(main_Activity, vehicleNames);

        Context context = container.getContext();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.layout_spinner_selected_item, vehicleNames) {
            @Override
            public boolean isEnabled(int position){
                // Reports every position inside the list as selectable.
                return position < getCount();
            }
        };

        // Apply the adapter to the spinner
        spinnerVehicleSelect = (NoDefaultSpinner) myView.findViewById(R.id.spinnerVehicleSelect);
        spinnerVehicleSelect.setAdapter(adapter);
        // Clamps an index saved from an earlier, longer list.
        if (selectedVehicleIndex >= spinnerVehicleSelect.getCount()) {
            // With an empty list this gives -1, the same value as no vehicle chosen.
            selectedVehicleIndex = spinnerVehicleSelect.getCount() - 1;
        }
        // Restores the earlier choice without animation; the listener is attached only after this.
        spinnerVehicleSelect.setSelection(selectedVehicleIndex, false);

        spinnerVehicleSelect.setOnItemSelectedListener(this);

        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The BLE state may have changed while the fragment was paused, so the controls are
        // rebuilt from the activity on each resume.
        SetConnectControls();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(main_Activity).unregisterReceiver(BleStatusChangeReceiver);

        Log.i(">>>>>>>>>>>>>>", "Fragment Settings Header onDestroy");

        super.onDestroy();
    }

    public String GetConnectedDeviceAddress()
    {
        return connectedDeviceAddress;
    }

    public String GetConnectedDeviceId()
    {
        return connectedDeviceId;
    }

    public String GetCustomMessage()
    {
        return custom_message;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == buttonConnect.getId()) {
            if(main_Activity.GetBleState() != BleService.STATE.CONNECTED) {
                SelectXsvi();
            } else {
                // The onPreExecute overload below is called by hand to pass the activity and show
                // the dialog before execute starts the background work.
                TaskDisconnect doDisconnect = new TaskDisconnect();
                doDisconnect.onPreExecute(main_Activity);
                doDisconnect.execute();
            }
        }
    }

    public void SetSelectedVehicleIndex(int index) {
        selectedVehicleIndex = index;
    }

    public int GetSelectedVehicleIndex() {
        return selectedVehicleIndex;
    }

    /**
     * The action strings here must match the cases handled in BleStatusChangeReceiver, or those
     * events never arrive.
     */
    private static IntentFilter MakeBleStatusIntentFilters() {
        Log.i(">>>>>>>>>>>>>>>", "Fragment Settings Header - MakeBleStatusIntentFilters ");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLE_CONNECTED");
        intentFilter.addAction("BLE_DISCONNECTED");
        intentFilter.addAction("BLE_CHAR_NOTIFY");
        intentFilter.addAction("BLE_SERVICES_DISCOVERED");
        intentFilter.addAction("BLE_DESCRIPTOR_WRITE");

        return intentFilter;
    }

    String GetVehicleType() {
        return strVehicleType;
    }

    int GetVehicleId() {
        return intVehicleId;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        selectedVehicleIndex = position;
        // Type and id are stored on selection, so GetVehicleType and GetVehicleId follow the
        // spinner before any connect.
        strVehicleType = main_Activity.GetVehicleType(position);
        intVehicleId = main_Activity.GetVehicleID(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.i("--->", "onNothingSelected");
    }

    public void SetStatusText(String text) {
        if (textStatus != null) {
            textStatus.setText(text);
        }
    }

    public void SetConnectButtonText(String text) {
        if (buttonConnect != null)
            buttonConnect.setText(text);
    }

    public void SetConnectControls() {
        // Reads the state afresh from the activity instead of relying on the cached BleState
        // field.
        BleState = main_Activity.GetBleState();

        if (BleState.equals(BleService.STATE.CONNECTED)) {
            spinnerVehicleSelect.setEnabled(false);
            SetConnectButtonText("Disconnect");
            SetStatusText("Settings");
        } else {
            spinnerVehicleSelect.setEnabled(true);
            SetConnectButtonText("Connect");
            SetStatusText("Not Connected");
            main_Activity.HideOptionButtons();
        }

        // The button is enabled only when the spinner has entries, whatever the state; an empty
        // list leaves it disabled even while connected.
        buttonConnect.setEnabled(spinnerVehicleSelect.getCount() > 0);
    }

    private void SelectXsvi() {
        // Type, id and device address are all taken from the same selectedVehicleIndex, so they
        // always describe one vehicle.
        strVehicleType = main_Activity.GetVehicleType(selectedVehicleIndex);
        intVehicleId = main_Activity.GetVehicleID(selectedVehicleIndex);

        // When already connected, the old link is dropped first and the task reconnects
        // afterwards.
        if (main_Activity.GetBleState() == BleService.STATE.CONNECTED) {
            TaskConnectAfterDisconnect doConnect = new TaskConnectAfterDisconnect();
            doConnect.onPreExecute(main_Activity, selectedVehicleIndex, 0);
            doConnect.execute();
        } else {
            connectedDeviceAddress = main_Activity.GetVehicleData(selectedVehicleIndex).GetXsviAddress();
            connectedDeviceId = main_Activity.GetVehicleData(selectedVehicleIndex).GetXsviId();

            ConnectToXsvi();
        }
    }

    /**
     * Returns the index of the first vehicle, in list order, whose XSVI address matches any
     * scanned key ignoring case, and records that address; with no match it returns -1 and leaves
     * connectedDeviceAddress unchanged. It only chooses a device and sends nothing.
     */
    public int ConnectToXSVI(Map<String, String> ScannedDevices, ArrayList<VehicleData> vehicleData) {
        for (int Index = 0; Index < vehicleData.size(); Index++){
            String ScannedAddress = vehicleData.get(Index).GetXsviAddress();
            Iterator iterator = ScannedDevices.keySet().iterator();
            while (iterator.hasNext()) {
                String Key = (String) iterator.next();
                Log.i("ConnectToXSVI", "key: " + Key);
                if (ScannedAddress.equalsIgnoreCase(Key)) {
                    Log.i("Match Found", ScannedAddress);
                    connectedDeviceAddress = ScannedAddress;
                    return Index;
                }
            }
        }
        return -1;
    }

    private void ConnectToXsvi() {
        try {
            // Does nothing when there is no activity or no address.
            if (main_Activity != null && !connectedDeviceAddress.isEmpty()) {
                Messenger msgr = main_Activity.getBleMessenger();
                if (msgr != null) {
                    // The spinner is locked while the connection attempt runs; SetConnectControls
                    // unlocks it again once a state broadcast arrives.
                    main_Activity.DisplayProgressDialog("Connecting");

                    spinnerVehicleSelect.setEnabled(false);

                    Bundle msg_data = new Bundle();
                    msg_data.putString("DEVICE_ADDRESS", connectedDeviceAddress);
                    // The address travels in the bundle under DEVICE_ADDRESS; the service's answer
                    // comes back later as a BLE_CONNECTED broadcast.
                    Message msg = Message.obtain(null, BleService.BLE_COMMAND.CONNECT.getValue());
                    msg.setData(msg_data);
                    msgr.send(msg);
                } else {
                    // Without a Messenger no request can be sent, so any progress dialog is
                    // dismissed.
                    main_Activity.DismissProgressDialog();
                }
            }
        } catch (Exception e) {
            // A failed send is only logged; the controls stay as they were.
            Log.w("SetHeaderConnectToXsvi", "Cannot connect to XSVI", e);
        }
    }

    /**
     * An inner class, so it can write connectedDeviceAddress and call ConnectToXsvi on this
     * fragment.
     */
    private class TaskConnectAfterDisconnect extends AsyncTask<Void, Integer, Void> {

        MainActivity activity;
        int position;
        long id;
        long start_time;
        long current_time;

        /**
         * An overload of AsyncTask's no-argument onPreExecute and not called by execute, so it
         * must run before execute: it sets the position to reconnect to and the start time the
         * timeout is measured from.
         */
        protected void onPreExecute(MainActivity ind_activity, int ind_position, long ind_id)
        {
            activity = ind_activity;
            position = ind_position;
            id = ind_id;
            start_time = SystemClock.elapsedRealtime();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                Log.i(">>>>>>>>>>>>>>>", "TaskConnectAfterDisconnect - doInBackground ");


                Message msg = Message.obtain(null, BleService.BLE_COMMAND.DISCONNECT.getValue());
                activity.getBleMessenger().send(msg);


                // Polls every 20 ms; once more than 5000 ms have passed since onPreExecute, about
                // 250 polls, it gives up waiting.
                while (activity.GetBleState() != BleService.STATE.DISCONNECTED) {
                    Thread.sleep(20);
                    current_time = SystemClock.elapsedRealtime();
                    if ((current_time - start_time) > 5000) {   // 5 second
                        Log.i(">>>>>>>>>>>>>>>", "TaskConnectAfterDisconnect - DISCONNECT TIMEOUT ");
                        // Even on timeout the reconnect to the chosen vehicle is still attempted.
                        OnPostExecute();
                        return null;
                    }
                }

                // Waits 50 ms, shows the Connecting dialog, then waits another 150 ms, 200 ms in
                // all after the state reads DISCONNECTED, before connecting.
                Thread.sleep(50);

                main_Activity.DisplayProgressDialog("Connecting");

                Thread.sleep(150);

                Log.i(">>>>>>>>>>>>>>>", "TaskConnectAfterDisconnect - Done Disconnect ");

                OnPostExecute();

            } catch (Exception e) {
                Log.w("SetHeader", "Error waiting for disconnect for XSVI", e);
            }

            return null;

        }

        /**
         * Called directly by doInBackground, not through AsyncTask's onPostExecute; it loads the
         * address of the vehicle at position and then sends CONNECT.
         */
        protected void OnPostExecute() {
            connectedDeviceAddress = main_Activity.GetVehicleData(position).GetXsviAddress();
            ConnectToXsvi();


            Log.i("SetHeaderOnPostExecute", Integer.toString(position));
        }
    }

    /**
     * A static class, so it reaches the activity only through the static main_Activity field;
     * position is never assigned here and is logged as 0.
     */
    private static class TaskDisconnect extends AsyncTask<Void, Integer, Void> {

        MainActivity activity;
        int position;
        long id;
        long start_time;
        long current_time;

        /**
         * Must be called before execute: it records the start of the 5000 ms timeout and shows the
         * Disconnecting dialog.
         */
        void onPreExecute(MainActivity ind_activity)
        {
            activity = ind_activity;
            start_time = SystemClock.elapsedRealtime();

            main_Activity.DisplayProgressDialog("Disconnecting");
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                Log.i(">>>>>>>>>>>>>>>", "TaskDisconnect - doInBackground ");

                Message msg = Message.obtain(null, BleService.BLE_COMMAND.DISCONNECT.getValue());
                activity.getBleMessenger().send(msg);


                // Same polling as the reconnect task: 20 ms steps, ending after more than 5000 ms
                // without DISCONNECTED.
                while (activity.GetBleState() != BleService.STATE.DISCONNECTED) {
                    Thread.sleep(20);
                    current_time = SystemClock.elapsedRealtime();
                    if ((current_time - start_time) > 5000) {   // 5 second
                        Log.i(">>>>>>>>>>>>>>>", "TaskDisconnect - DISCONNECT TIMEOUT ");
                        OnPostExecute();
                        return null;
                    }
                }


                // Pauses 200 ms in total after the state reads DISCONNECTED before finishing.
                Thread.sleep(50);

                Thread.sleep(150);

                Log.i(">>>>>>>>>>>>>>>", "TaskDisconnect - Done Disconnect ");

                OnPostExecute();

            } catch (Exception e) {
                Log.w(TAG, "Error waiting for disconnect from XSVI", e);
            }

            return null;
        }

        /**
         * Runs after both a timeout and a completed disconnect, returning to the option-buttons
         * screen, hiding the buttons and dismissing the dialog.
         */
        protected void OnPostExecute() {

            Log.i("SetHeaderOnPostExecute", Integer.toString(position));

            main_Activity.SelectFragment(SCREEN.SCREEN_OPTION_BUTTONS);

            main_Activity.HideOptionButtons();
            main_Activity.DismissProgressDialog();
        }

    }

    // Handles the BLE status events broadcast by the BLE service.
    private final BroadcastReceiver BleStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Connection setup is a chain: BLE_CONNECTED asks for service discovery,
            // BLE_SERVICES_DISCOVERED enables notification on the first characteristic, and its
            // descriptor write enables the second; any other descriptor write ends the connection
            // setup.
            switch (action) {
                case "BLE_CONNECTED":
                    // Updating the controls first locks the spinner and relabels the button before
                    // discovery is requested.
                    SetConnectControls();
                    try {
                        Message msg = Message.obtain(null, BleService.BLE_COMMAND.DISCOVER_SERVICES.getValue());
                        if (msg != null) {
                            main_Activity.getBleMessenger().send(msg);
                            Log.i("SetHeaderBroadcastRec", "BLE_CONNECTED");
                        }
                    } catch (Exception e) {
                        Log.w("SetHeaderBroadcastRec", "Error sending to bleService", e);
                    }
                    break;

                case "BLE_DISCONNECTED":
                    //Update the user data when disconnecting.
                    main_Activity.UpdateUserData(strVehicleType, true);
                    SetConnectControls();
                    break;

                case "BLE_SERVICES_DISCOVERED":
                    try {
                        Message msg = Message.obtain(null, BleService.BLE_COMMAND.ENABLE_NOTIFICATION.getValue());
                        if (msg != null) {
                            Bundle msg_data = new Bundle();
                            // The service and characteristic UUID strings are passed to the
                            // service unchanged; the same service UUID is used again in the
                            // descriptor step.
                            msg_data.putString("SERVICE_UUID", "12ab1917-978b-11e6-ae22-56b6b6499611");
                            msg_data.putString("CHARACTERISTIC_UUID", "12ab1918-978b-11e6-ae22-56b6b6499611");
                            msg.setData(msg_data);
                            main_Activity.getBleMessenger().send(msg);
                            Log.i("SetHeaderBroadcastRec", "BLE_SERVICES_DISCOVERED");
                            Log.i("SetHeader", "SET ACK ENABLE_NOTIFICATION");
                        }
                    } catch (Exception e) {
                        Log.w("SetHeaderBroadcastRec", "Error sending to bleService", e);
                    }
                    break;

                case "BLE_CHAR_NOTIFY":
                    // The notification payload arrives as a byte array under CHARACTERISTIC_BYTES;
                    // its first byte selects how the rest is read.
                    byte[] bytes = (byte[]) intent.getExtras().get("CHARACTERISTIC_BYTES");
                    if (bytes == null || bytes.length == 0) {
                        Log.w("SetHeaderBroadcastRec", "Empty BLE_CHAR_NOTIFY data");
                        break;
                    }
                    if (bytes[0] == XSVI_COMMANDS.XSVI_GET_OPTION_STATE.getIdCode()) {
                        if (bytes.length < 5) {
                            Log.w("SetHeaderBroadcastRec", "Short option state data");
                            break;
                        }
                        // The option id is little-endian in bytes 1 and 2: bytes[1] = 0x34 and
                        // bytes[2] = 0x12 give 0x1234, which is 4660.
                        int optionId = ((bytes[2] & 255) << 8) | (bytes[1] & 255);
                        // Data and index are passed on as signed bytes, without masking.
                        byte optionData = bytes[3];
                        byte optionIndex = bytes[4];

                        main_Activity.mFragmentOptionsRadioButton.SetParameterData(optionId,
                                optionData, optionIndex);
                        Log.i("Option State", optionId + " - " + optionData + " - " + optionIndex);
                    } else if (bytes[0] == XSVI_COMMANDS.XSVI_GET_TEXT_OPTION_STATE.getIdCode()) {
                        if (bytes.length < 5) {
                            Log.w("SetHeaderBroadcastRec", "Short text option state data");
                            break;
                        }
                        int optionId = ((bytes[2] & 255) << 8) | (bytes[1] & 255);
                        byte optionData = bytes[3];
                        byte optionIndex = bytes[4];

                        main_Activity.mFragmentOptionsTextBoxes.SetParameterData(optionId,
                                optionData, optionIndex);
                        Log.i("Option State", optionId + " - " + optionData + " - " + optionIndex);
                    } else if (bytes[0] == XSVI_COMMANDS.XSVI_GET_PARAM_STATE.getIdCode()) {
                        if (bytes.length < 5) {
                            Log.w("SetHeaderBroadcastRec", "Short parameter state data");
                            break;
                        }
                        int optionId = ((bytes[2] & 255) << 8) | (bytes[1] & 255);
                        byte optionData = bytes[3];
                        byte optionIndex = bytes[4];

                        main_Activity.mFragmentOptionsRadioButton.SetParameterData(optionId,
                                optionData, optionIndex);
                        Log.i("Option State", optionId + " - " + optionData + " - " + optionIndex);
                    } else if (bytes[0] == XSVI_COMMANDS.XSVI_N_GET_CLOCK.getIdCode()) {
                        if (bytes.length < 8) {
                            Log.w("SetHeaderBroadcastRec", "Short clock data");
                            break;
                        }
                        // Clock layout: hour, minute, a 12/24 flag where only the value 1 counts
                        // as true, day, month, century and year, so at least 8 bytes are required.
                        byte hour = bytes[1];
                        byte minute = bytes[2];
                        boolean is12_24 = (bytes[3] == 1);
                        byte day = bytes[4];
                        byte month = bytes[5];
                        byte cen = bytes[6];
                        byte year = bytes[7];

                        main_Activity.GetCalendarData().SetDateTime(day, month, cen, year, hour, minute, is12_24);

                        // The log joins century and year as cen * 100 + year.
                        Log.i("Get Calendar", Integer.toString(day) + "/" + Integer.toString(month) + "/" + Integer.toString(cen * 100 + year)
                        + " " + " " + Integer.toString(hour) + ":" + Integer.toString(minute));
                    } else if (bytes[0] == XSVI_COMMANDS.XSVI_N_GET_CUSTOM_MESSAGE.getIdCode()) {
                        if (bytes.length < 2) {
                            Log.w("SetHeaderBroadcastRec", "Short custom message data");
                            break;
                        }
                        // A chunk index of 0 starts a new message; any other index appends to the
                        // existing text.
                        byte sentence_index = bytes[1];
                        // Always copies 17 bytes starting at byte 2; Arrays.copyOfRange pads with
                        // zero bytes when the payload is shorter than 19 bytes.
                        byte[] message_byte = Arrays.copyOfRange(bytes, 2, 19);
                        if (sentence_index == 0) {
                            // The bytes are decoded with the platform default charset.
                            custom_message = new String(message_byte);
                        } else {
                            custom_message += new String(message_byte);
                        }

                        Log.i("Custom Message", custom_message);
                    } else {
                        // Any first byte not matched above treats the payload as a CAN frame.
                        if (bytes.length < 8) {
                            Log.w("SetHeaderBroadcastRec", "Short CAN message data");
                            break;
                        }
                        CanMessage canMessage;
                        // The CAN id is little-endian in bytes 0 to 3: 01 02 00 00 gives
                        // 0x00000201, which is 513.
                        int canId = ((bytes[3] & 255) << 24) | ((bytes[2] & 255) << 16) | ((bytes[1] & 255) << 8) | (bytes[0] & 255);

                        // Any positive byte 4 marks an extended id; byte 5 is not read.
                        boolean extendedId = (bytes[4] > 0 ? true : false);
                        // The data runs from byte 6 up to, but not including, the last two bytes:
                        // a 12-byte payload gives bytes 6 to 9, and an 8-byte payload gives an
                        // empty array.
                        byte[] data = Arrays.copyOfRange(bytes, 6, bytes.length - 2);
                        canMessage = new CanMessage(canId, extendedId, data);
                        main_Activity.ProcessSetCanMessage(canMessage);

                            Log.i(">>>>>>>>>>>>>>", "INVALID BROADCAST MESSAGE RECEIVED");
                    }

                        Log.i(">>>>>>>>>>>>>>", "Fragment Settings Header - BLE_CHAR_NOTIFY");
                        Log.i("SetHeaderBroadcastRec", "BLE_CHAR_NOTIFY");

                    break;

                case "BLE_DESCRIPTOR_WRITE":
                    try {
                        // EXTRA_DATA carries the UUID of the characteristic whose descriptor was
                        // written.
                        String bgUuid = intent.getExtras().getString("EXTRA_DATA");
                        // After the first characteristic's descriptor write, notification is
                        // enabled on the second; a write for any other UUID reports the connection
                        // as complete to the activity.
                        if (bgUuid.equalsIgnoreCase("12ab1918-978b-11e6-ae22-56b6b6499611")) {
                            Message msg = Message.obtain(null, BleService.BLE_COMMAND.ENABLE_NOTIFICATION.getValue());
                            if (msg != null) {
                                Bundle msg_data = new Bundle();
                                msg_data.putString("SERVICE_UUID", "12ab1917-978b-11e6-ae22-56b6b6499611");
                                msg_data.putString("CHARACTERISTIC_UUID", "12ab1925-978b-11e6-ae22-56b6b6499611");
                                msg.setData(msg_data);
                                ((MainActivity) getActivity()).getBleMessenger().send(msg);
                                Log.i("BroadcastReceiver", "BLE_DESCRIPTOR_WRITE");
                                Log.i("SetHeader", "SET SEND_DATA ENABLE_NOTIFICATION");
                            }
                        } else {
                            ((MainActivity) getActivity()).ConnectionComplete();
                        }
                    } catch (Exception e) {
                        Log.w("BroadcastReceiver", "Error sending to bleService", e);
                    }
                    break;

                default:
                    break;
            }
        }
    };
}
