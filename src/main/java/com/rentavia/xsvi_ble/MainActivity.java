/*
 * Runs the app's single screen: it loads the saved vehicle list and the vehicle map file, binds to
 * BleService, scans for devices whose name matches the XSVI filter, and swaps fragments between
 * configuration, option and clock/date screens. BleService reaches back through SetMainActivity
 * and setCallbacks, and its local broadcasts (connected, disconnected, write complete, RSSI, scan
 * start/stop) drive the status flags, the RSSI label and the progress dialog. Once a link is up,
 * UpdateUserData loads the chosen vehicle file into vehicleData and hands TaskSendConfigData the
 * service messenger. SetWriteWaitingForWriteComplete, WaitForWriteComplete and the write-complete
 * broadcast form a flag handshake that paces characteristic writes.
 */
package com.rentavia.xsvi_ble;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends FragmentActivity implements IServiceCallbacks {
    /**
     * Sent to the service in the START_SCAN message bundle under the key "DEVICE_NAME_FILTER".
     */
    public static final String DEVICE_NAME_FILTER = "XSVI";

    private final static int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private final static int PERMISSION_REQUEST_WRITE_EXT_STORAGE = 2;

    /**
     * GATT identifiers of the device. Every one shares the same last four groups and differs only
     * in the first, so a one-digit slip there silently names another characteristic.
     */
    public final static UUID GENERIC_ACCESS_UUID = UUID.fromString("12ab1910-978b-11e6-ae22-56b6b6499611");
    public final static UUID NAME_UUID = UUID.fromString("12ab1911-978b-11e6-ae22-56b6b6499611");
    public final static UUID SERIAL_NUMBER_UUID = UUID.fromString("12ab1912-978b-11e6-ae22-56b6b6499611");
    public final static UUID BLUE_NRG_FIRMWARE_VERSION_UUID = UUID.fromString("12ab1913-978b-11e6-ae22-56b6b6499611");
    public final static UUID BLUE_NRG_HARDWARE_VERSION_UUID = UUID.fromString("12ab1914-978b-11e6-ae22-56b6b6499611");
    public final static UUID SOFTWARE_VERSION_UUID = UUID.fromString("12ab1915-978b-11e6-ae22-56b6b6499611");
    public final static UUID MANUF_NAME_UUID = UUID.fromString("12ab1916-978b-11e6-ae22-56b6b6499611");

    /**
     * Held as strings rather than UUID objects, so they must go through UUID.fromString before use
     * with Android's GATT classes, which take UUID values.
     */
    public static final String SERVICE_UUID = "12ab1917-978b-11e6-ae22-56b6b6499611";
    public static final String COMMAND_SEND_UUID = "12ab1919-978b-11e6-ae22-56b6b6499611";
    public static final String SEND_DATA_UUID = "12ab1925-978b-11e6-ae22-56b6b6499611";
    public static final String CAN_SEND_UUID = "12ab1920-978b-11e6-ae22-56b6b6499611";
    public static final String CAN_RECEIVE_UUID = "12ab1929-978b-11e6-ae22-56b6b6499611";
    public static final String CAN_HEARTBEAT_DATA_UUID = "12ab1921-978b-11e6-ae22-56b6b6499611";
    public static final String CAN_RAP_DATA_UUID = "12ab1922-978b-11e6-ae22-56b6b6499611";
    public static final String CAN_GEAR_DATA_UUID = "12ab1923-978b-11e6-ae22-56b6b6499611";
    public static final String ACK_UUID = "12ab1918-978b-11e6-ae22-56b6b6499611";


    public static final String OPTION_DATA_UUID = "12ab1926-978b-11e6-ae22-56b6b6499611";
    public static final String VEHICLE_DATA_UUID = "12ab1924-978b-11e6-ae22-56b6b6499611";


    public static final String DATA_READ_COMPLETE = "DATA_READ_COMPLETE";

    /**
     * In milliseconds. startScan posts STOP_SCAN this long (10 s) after it sends START_SCAN.
     */
    private static final int MAX_DEVICE_DISCOVERY_TIME = 10000;

    /**
     * Created by StartRssiReader and cancelled in onDestroy, which stops the background polling
     * thread.
     */
    private Timer rssiTimer;

    private int paramId;
    private String MapFileVersion;

    public String packageName;

    /**
     * Replaced with vehicleData.GetGroup() after each vehicle file load and taken back from the
     * options fragment on back press. Most readers cast it to ParameterGroup.
     */
    private ParameterBaseClass parameterData;
    private VehicleData vehicleData;

    /**
     * Handed out by reference through the getters below, so callers that change these lists change
     * the activity's own copy.
     */
    private ArrayList<HeartbeatCanMessage> heartbeatCanMessages;
    private ArrayList<HeartbeatCanMessage> CanFilterMessages;
    private ArrayList<SetCanMessage> setCanMessages;

    private ArrayList<CanMessage> baseCanMessages;
    private String strVehicleType;
    private GearCanMessage gearCanMessage;
    private RapCanMessage accMessage;
    private RapCanMessage illumMessage;
    private RapCanMessage brakeMessage;

    private Context my_context;

    private CalendarData calendar_data;

    public enum CALENDAR_UPDATE_CALLBACK {
        CALENDAR_UPDATE_NONE,
        CALENDAR_UPDATE_TIME,
        CALENDAR_UPDATE_DATE
    }
    /**
     * Tells UpdateCallbackFragment which picker fragment to refresh; CALENDAR_UPDATE_NONE makes
     * that call do nothing.
     */
    private CALENDAR_UPDATE_CALLBACK calendar_update_callback;

    private VehicleInfo vehicle_info;

    private TextView textAppIcon;
    private Spinner spinnerVehicleSelect;
    private ArrayAdapter<String> adapterVehicleSelect = null;

    private View view;

    // service variables
    private Messenger mMessenger = null;
    /**
     * Set from the bound service in onServiceConnected. It is null before binding, after a failed
     * bind or REGISTER send, and after the service disconnects.
     */
    private Messenger bleMessenger = null;


    /**
     * Built while the activity is constructed on the main thread, so the delayed STOP_SCAN
     * runnable also runs on the main thread.
     */
    private final Handler stopBleScanHandler = new Handler();
    /**
     * Request code passed with the location settings resolution dialog.
     */
    private final int REQUEST_LOCATION = 199;
    private GoogleApiClient googleApiClient;
    /**
     * Set only through UpdateBleStatus from the BLE_CONNECTED and BLE_DISCONNECTED broadcasts. It
     * gates UpdateUserData and the RSSI polling task.
     */
    public boolean bleConnected = false;

    private TextView textRssi;

    /**
     * True while the radio or text option screen is shown. onBackPressed reads it to decide
     * whether Back just returns to the option buttons.
     */
    private boolean displayingParameters;

    private BleService.STATE mState = BleService.STATE.UNKNOWN;

    private ArrayList<VehicleData> vehicleDataList;

    private String bucket = "metra-xsvi";

    private BleService bleService;
    private boolean bound = false;
    /**
     * Written on the main thread by the broadcast receiver and polled on a worker thread. Being
     * volatile lets the polling loop see the cleared value.
     */
    private volatile boolean waiting_for_write_complete;
    /**
     * At most one progress dialog is tracked; DisplayProgressDialog dismisses the old one before
     * it shows a new one.
     */
    private DialogProgress progress_dialog;

    private ArrayList<String> vehicles;

    /**
     * Set from the permission result callback, and set to true by the permission dialog's button.
     */
    private boolean bluetooth_enabled = false;
    private boolean file_save_enabled = false;

    /**
     * Created once with the activity and reused by every SelectFragment replace, so fragment
     * fields survive screen switches.
     */
    private final FragmentManageVehicles mFragmentManageVehicles = new FragmentManageVehicles();
    private final FragmentOptionsButtons mFragmentOptionsButton = new FragmentOptionsButtons();
    protected final FragmentOptionsRadioButtons mFragmentOptionsRadioButton = new FragmentOptionsRadioButtons();
    protected final FragmentOptionsTextBoxes mFragmentOptionsTextBoxes = new FragmentOptionsTextBoxes();
    protected final FragmentClockSettings mFragmentClockSettings = new FragmentClockSettings();
    protected final FragmentDateSettings mFragmentDateSettings = new FragmentDateSettings();
    protected final FragmentSettingsHeader mFragmentSettingsHeader = new FragmentSettingsHeader();
    protected final FragmentManageVehicleHeader mFragmentConfigHeader = new FragmentManageVehicleHeader();

    /**
     * Filled from the service when the first scan after start-up stops.
     */
    Map<String, String> deviceList = null;

    /**
     * Registered in CheckPermissions during onCreate. registerForActivityResult has to be called
     * before the activity reaches STARTED.
     */
    ActivityResultLauncher<String[]> permissionsLauncher;

    /**
     * Grows by plain concatenation in AddConnectionStatus; nothing here resets it.
     */
    private String connection_status = "";
    /**
     * The activity's private preferences, holding the "UpdateTime" and "VehicleTypeVersion" keys.
     */
    private SharedPreferences MapVersionFile = null;
    private String MapFileUpdateDateTime = "";

    /*
     ***********************************************************************************************
     * INITIALIZATION
     ***********************************************************************************************
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. The saved vehicle list is read before anything is shown, and the map file
        // is updated before the available list is read. The status receiver is registered before
        // the service is bound, so early broadcasts are not lost. Permissions are requested while
        // registering a result launcher is still allowed.
        super.onCreate(savedInstanceState);

        vehicle_info = new VehicleInfo();

        calendar_update_callback = CALENDAR_UPDATE_CALLBACK.CALENDAR_UPDATE_NONE;

        setContentView(R.layout.layout_main);
        my_context = getApplicationContext();

        textAppIcon = (TextView) findViewById(R.id.textApp);

        vehicleDataList = new ArrayList<>();

        VehicleData.ReadConfigFile(this, vehicleDataList);

        textRssi = (TextView) findViewById(R.id.textRssi);

        // Shown before the map file update. Later calls to DisplayProgressDialog or
        // DismissProgressDialog replace or close it.
        DisplayProgressDialog("Updating");

        VehicleFile.UpdateVehicleMapFile(this);
        ArrayList<String> files = VehicleFile.GetAvailableVehicleList();

        Log.i("Available Vehicles", Integer.toString(files.size()));
        for (String elem : files)
        {
            Log.i("XXXX---->", elem);
        }

        calendar_data = new CalendarData(this);

        // Starts with an empty VehicleData. Its group feeds the option buttons, which stay
        // disabled until DataUpdateComplete enables them.
        vehicleData = new VehicleData();
        heartbeatCanMessages = new ArrayList<>();
        setCanMessages = new ArrayList<>();
        baseCanMessages = new ArrayList<>();
        gearCanMessage = new GearCanMessage();
        illumMessage = new RapCanMessage();
        accMessage = new RapCanMessage();
        brakeMessage = new RapCanMessage();

        parameterData = vehicleData.GetGroup();
        mFragmentOptionsButton.SetParameterData((ParameterGroup)parameterData);

        mFragmentOptionsButton.SetButtonEnables(false);

        // These actions stay registered for the activity's whole life and are unregistered in
        // onDestroy.
        IntentFilter filter_extended = new IntentFilter();
        filter_extended.addAction("BLE_CHAR_WRITE_COMPLETE");
        filter_extended.addAction("BLE_CONNECTED");
        filter_extended.addAction("BLE_DISCONNECTED");
        filter_extended.addAction("BLE_RSSI");
        filter_extended.addAction("VEHICLE_MAP_FILE_DOWNLOADED");

        LocalBroadcastManager.getInstance(this).registerReceiver(BleStatusChangedReceiver, filter_extended);

        CheckPermissions();

        // Only when the GPS provider is off does EnableLocation ask Play services to prompt the
        // user.
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER)){
            EnableLocation();
        }

        // Bind to the BLE service
        ConfigureBluetooth();

        // Start updating the RSSI
        StartRssiReader();
    }


    /**
     * Set before opening a clock or date picker, so that UpdateCallbackFragment later refreshes
     * the right fragment.
     */
    public void SetCalendarUpdateCallback(CALENDAR_UPDATE_CALLBACK callback)
    {
        calendar_update_callback = callback;
    }

    public CALENDAR_UPDATE_CALLBACK GetCalendarUpdateCallback()
    {
        return calendar_update_callback;
    }

    public void UpdateCallbackFragment()
    {
        if (calendar_update_callback == CALENDAR_UPDATE_CALLBACK.CALENDAR_UPDATE_DATE) {
            mFragmentDateSettings.UpdateDateDisplay();
        } else if (calendar_update_callback == CALENDAR_UPDATE_CALLBACK.CALENDAR_UPDATE_TIME) {
            mFragmentClockSettings.UpdateClockDisplay();
        }
    }


    /**
     * bindService with BIND_AUTO_CREATE starts the service if needed. onServiceConnected arrives
     * later and asynchronously, so bleService and bleMessenger stay null until then.
     */
    private void ConfigureBluetooth() {
        bindService(new Intent(this, BleService.class), bleConnection, BIND_AUTO_CREATE);

        EnableBle();
    }


    /**
     * The task runs on the Timer's own background thread. Its first run is immediate, then it
     * repeats every 500 * 3 = 1500 ms.
     */
    void StartRssiReader()
    {
        rssiTimer = new Timer();
        UpdateRssiTask updateRssiTask = new UpdateRssiTask();

        // Update the RSSI every 1.5 seconds
        int rssiUpdateDelay = 500;
        rssiTimer.scheduleAtFixedRate(updateRssiTask, 0, rssiUpdateDelay*3);
    }


    /**
     * Because super is not called, the framework's saved view and fragment state is dropped too. A
     * recreated activity rebuilds everything in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is intentionally not saved
    }


    @Override
    public void onStart() {
        super.onStart();

        Log.i("onStart", "Binding to bleConnection");
    }

    @Override
    public void onStop() {
        Log.i("--->", "onStop");

        super.onStop();
    }


    /**
     * The service is told to disconnect before unbinding, while the reference is still valid. The
     * timer is cancelled so its task stops calling into the service.
     */
    @Override
    protected void onDestroy() {

        Log.i("------->XSVI", "onDestroy");

        if (bleService != null) {
            bleService.disconnect();
        }
        unbindService(bleConnection);
        rssiTimer.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(BleStatusChangedReceiver);

        super.onDestroy();
    }

    public BleService GetBleService() { return bleService; }
    /**
     * Only logs when the messenger is null; callers must still check the returned value.
     */
    public Messenger getBleMessenger() {
        if (bleMessenger == null) {
            Log.e("getBleMessenger", "bleMessenger is null");
        }
        return bleMessenger;
    }


    /**
     * Launches one request for all seven permissions. In the callback, each flag is overwritten
     * per entry, so it ends up holding the grant of whichever of its permissions the result map
     * yields last.
     */
    private void CheckPermissions() {

        String[] REQUIRED_PERMISSIONS = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        permissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
            @Override
            public void onActivityResult(Map<String, Boolean> result) {
                for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                    String permission = entry.getKey();
                    boolean isGranted = entry.getValue();
                    Log.i(permission, " : " + isGranted);
                    if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        bluetooth_enabled = isGranted;
                    } else if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        bluetooth_enabled = isGranted;
                    } else if (permission.equalsIgnoreCase(Manifest.permission.BLUETOOTH_CONNECT)) {
                        bluetooth_enabled = isGranted;
                    } else if (permission.equalsIgnoreCase(Manifest.permission.BLUETOOTH_SCAN)) {
                        bluetooth_enabled = isGranted;
                    } else if (permission.equalsIgnoreCase(Manifest.permission.BLUETOOTH_ADVERTISE)) {
                        bluetooth_enabled = isGranted;
                    } else if (permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        file_save_enabled = isGranted;
                    } else if (permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        file_save_enabled = isGranted;
                    }
                }
                Log.i("status","TEST");
            }
        });
        ArrayList<String> permissions = new ArrayList<>();
        permissions.addAll(Arrays.asList(REQUIRED_PERMISSIONS));
        askForPermissions(permissions);
    }


    /**
     * Copies the list into the array the launcher needs. An empty list shows the explanation
     * dialog instead of launching a request; with the fixed seven-entry list the launch path is
     * taken.
     */
    private void askForPermissions(ArrayList<String> permissions) {
        int size = permissions.size();
        String[] permissionsArray = new String[size];
        for (int i = 0; i < size; i++) {
            permissionsArray[i] = permissions.get(i);
        }
        if (size > 0) {
            permissionsLauncher.launch(permissionsArray);
        } else {
            showPermissionDialog();
        }
    }


    AlertDialog alertDialog;
    /**
     * The dialog is built and shown only on the first call; once alertDialog is set, later calls
     * do nothing. Its button marks both flags enabled and dismisses.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permission required")
                .setMessage("Some permissions are need to be allowed to use this app without any problems.")
                .setPositiveButton("Settings", (dialog, which) -> {
                    file_save_enabled = true;
                    bluetooth_enabled = true;
                    dialog.dismiss();
                });
        if (alertDialog == null) {
            alertDialog = builder.create();
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
    }


    /**
     * Only the first call does anything. It builds and connects the Play services client and runs
     * a one-time location settings check for a high-accuracy request (30 s interval, 5 s fastest).
     */
    private void EnableLocation() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            // Reconnects right away whenever the connection to Play services is
                            // suspended.
                            googleApiClient.connect();
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            Log.w("Location error","Location error " + connectionResult.getErrorCode());
                        }
                    }).build();
            googleApiClient.connect();

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            builder.setAlwaysShow(true);

            // A successful check needs no action. RESOLUTION_REQUIRED opens the system dialog tied
            // to REQUEST_LOCATION. Every other status code, and a failure to start the dialog, is
            // ignored.
            LocationServices.getSettingsClient(this).checkLocationSettings(builder.build()).addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(Task<LocationSettingsResponse> task) {
                    try {
                        LocationSettingsResponse response = task.getResult(ApiException.class);
                    } catch (ApiException ex) {
                        switch (ex.getStatusCode()) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    ResolvableApiException resolvableApiException = (ResolvableApiException) ex;
                                    resolvableApiException.startResolutionForResult(MainActivity.this, REQUEST_LOCATION);
                                } catch (IntentSender.SendIntentException | ClassCastException e) {

                                }
                                break;
                        }
                    }
                }
            });
        }
    }


    /**
     * Reads the current group back from the fragment. On the option-button screen, Back from a
     * radio or text screen returns to the buttons and is consumed. Otherwise the fragment gets a
     * chance to consume it, and if it does not, the default Back runs. displayingParameters is
     * read before SelectFragment clears it.
     */
    @Override
    public void onBackPressed() {
        boolean result = false;

        parameterData = mFragmentOptionsButton.GetParameterData();
        if (parameterData.optionScreenID == SCREEN.SCREEN_OPTION_BUTTONS) {
            result = displayingParameters;
            SelectFragment(SCREEN.SCREEN_OPTION_BUTTONS);
            mFragmentSettingsHeader.SetStatusText(parameterData.GetLabel());
            if (result == false) {
                result = mFragmentOptionsButton.onBackPressed();
            }
        }

        if (result == false) {
            super.onBackPressed();
        }
    }


    /**
     * Shows the option buttons with the current group's label in the header.
     */
    public void selectOptionButtonScreen(int paramId)
    {
        SelectFragment(SCREEN.SCREEN_OPTION_BUTTONS);
        mFragmentSettingsHeader.SetStatusText(parameterData.GetLabel());
    }


    /**
     * Switches on the clicked view's id. Every branch except Back sets a toast text, so Back
     * produces no toast. The OBD2 and TPM buttons only toast.
     */
    public void ActionBarClick(View view) {
        String strText = null;

        switch (view.getId()) {
            case R.id.buttonBack: {
                onBackPressed();
            }
            break;
            case R.id.buttonHelp: {
                strText = "Help clicked";
                DialogAbout dlgAbout = new DialogAbout();
                dlgAbout.setCancelable(false);
                dlgAbout.show(getSupportFragmentManager(),"About");
            }
            break;
            case R.id.buttonConfig: {
                strText = "Configuration clicked";
                SelectFragment(SCREEN.SCREEN_CONFIG);
            }
            break;
            case R.id.buttonODB2: {
                strText = "ODB2 clicked";
            }
            break;
            case R.id.buttonSettings:
                strText = "Settings clicked";

                SelectFragment(SCREEN.SCREEN_OPTION_BUTTONS);

                break;
            case R.id.buttonTPM: {
                strText = "Tire Pressure Monitor clicked";
            }
            break;
        }

        if (strText != null) {
            Toast toast = Toast.makeText(this, strText, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
        }
    }


    /**
     * vehicle_index must be in range, since ArrayList.get throws for any other index.
     */
    public String GetVehicleType(int vehicle_index)
    {
        VehicleData vehicleData = vehicleDataList.get(vehicle_index);
        return VehicleData.GetVehicleType(this, vehicleData.strVehicleMake, vehicleData.strVehicleModel);
    }


    public String GetCustomMessage()
    {
        return mFragmentSettingsHeader.GetCustomMessage();
    }


    public int GetVehicleID(int vehicle_index)
    {
        VehicleData vehicleData = vehicleDataList.get(vehicle_index);
        return VehicleData.GetVehicleId(this, vehicleData.strVehicleMake, vehicleData.strVehicleModel);
    }


    public CalendarData GetCalendarData() { return calendar_data; }

    public ParameterGroup GetParameterGroups() {
        return (ParameterGroup) parameterData;
    }


    /**
     * When connected, it reloads vehicleData from the vehicle file, resets the screen to the new
     * group and starts an asynchronous send of the configuration. When not connected, it changes
     * the UI only if bResetOnFailure is set: the dialog is closed and the buttons are disabled and
     * hidden.
     */
    public void UpdateUserData(String strVehicleType, boolean bResetOnFailure)
    {
        if (bleConnected) {
            VehicleData.ReadVehicleFile(strVehicleType, vehicleData);

            SelectFragment(SCREEN.SCREEN_OPTION_BUTTONS);
            mFragmentSettingsHeader.SetStatusText("Settings");
            parameterData = vehicleData.GetGroup();
            mFragmentOptionsButton.SetParameterData((ParameterGroup) parameterData);
            mFragmentOptionsButton.onResume();

            // Send the new configuration data to the controller
            TaskSendConfigData taskSendConfigData = new TaskSendConfigData(this, bleMessenger);
            taskSendConfigData.execute();

        } else {
            if (bResetOnFailure == true) {
                DismissProgressDialog();
                selectOptionButtonScreen(0);
                mFragmentOptionsButton.SetButtonEnables(false);
                mFragmentOptionsButton.HideAllButtons();
            }
        }
    }


    public void HideOptionButtons()
    {
        mFragmentOptionsButton.HideAllButtons();
    }


    public void SetButtonEnables(boolean enabled)
    {
        mFragmentOptionsButton.SetButtonEnables(enabled);
    }


    /**
     * Returns early while the activity is finishing or destroyed, when a fragment transaction is
     * no longer useful. Each screen replaces both the main and header containers. Clock and date
     * leave displayingParameters as it was, and an unmatched screen commits an empty transaction.
     */
    public void SelectFragment(final SCREEN screen_id) {

        if ((isFinishing()) || (isDestroyed()))
        {
            return;
        }

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch (screen_id) {
            case SCREEN_CONFIG:
                ft.replace(R.id.main_content, mFragmentManageVehicles);
                ft.replace(R.id.header_content, mFragmentConfigHeader);
                displayingParameters = false;
                Log.i("$$$$$% SelectFragment", "mFragmentManageVehicles");
                break;

            case SCREEN_OPTION_BUTTONS:
                ft.replace(R.id.main_content, mFragmentOptionsButton);
                ft.replace(R.id.header_content, mFragmentSettingsHeader);
                displayingParameters = false;
                Log.i("$$$$$% SelectFragment", "mFragmentOptionsButton");
                break;

            case SCREEN_OPTION_RADIOS:
                ft.replace(R.id.main_content, mFragmentOptionsRadioButton);
                ft.replace(R.id.header_content, mFragmentSettingsHeader);
                displayingParameters = true;
                Log.i("$$$$$% SelectFragment", "mFragmentOptionsRadioButton");
                break;

            case SCREEN_OPTION_TEXT:
                ft.replace(R.id.main_content, mFragmentOptionsTextBoxes);
                ft.replace(R.id.header_content, mFragmentSettingsHeader);
                displayingParameters = true;
                Log.i("$$$$$% SelectFragment", "mFragmentOptionsTextBoxes");
                break;

            case SCREEN_CLOCK:
                ft.replace(R.id.main_content, mFragmentClockSettings);
                ft.replace(R.id.header_content, mFragmentSettingsHeader);
                Log.i("$$$$$% SelectFragment", "mFragmentClockSettings");
                break;

            case SCREEN_DATE:
                ft.replace(R.id.main_content, mFragmentDateSettings);
                ft.replace(R.id.header_content, mFragmentSettingsHeader);
                Log.i("$$$$$% SelectFragment", "mFragmentDateSettings");
                break;

            default:
                break;
        }
        // Allowing state loss avoids the IllegalStateException that a plain commit throws after
        // the activity's state has been saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * Passing null as the encoding lets the pull parser detect the encoding from the stream
     * itself.
     */
    public static XmlPullParser CreateParser(InputStream inputStream ) throws XmlPullParserException {
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();
        if (parser != null) {
            parser.setInput(inputStream, null);
        }
        return parser;
    }


    /**
     * Must be called before the write is issued. If the completion broadcast came first, it would
     * clear the flag early, this call would set it again, and WaitForWriteComplete would spin
     * forever.
     */
    public void SetWriteWaitingForWriteComplete()
    {
        waiting_for_write_complete = true;
    }


    /**
     * Polls every 1 ms until waiting_for_write_complete is cleared. Only the
     * "BLE_CHAR_WRITE_COMPLETE" case in BleStatusChangedReceiver clears it, and that receiver runs
     * on the main thread. Callers must therefore be on a worker thread, or the loop never sees the
     * flag drop. An InterruptedException is logged and the loop keeps waiting.
     */
    public void WaitForWriteComplete()
    {
        while(waiting_for_write_complete) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Non-static inner holder, so each instance keeps a reference to the activity.
     */
    class VehicleInfo {
        String manufacturer;
        String model;
        String id;
    }


    //****************
    // WIRELESS FUNCTIONS
    //****************

    private final ServiceConnection bleConnection = new ServiceConnection() {
        // Runs on the main thread once binding succeeds. The binder cast works because the service
        // hands back its local binder in this process.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            try {
                BleService.LocalBinder localBinder = (BleService.LocalBinder) iBinder;
                bleService = localBinder.getService();
                bleService.SetMainActivity(MainActivity.this);
                bound = true;

                bleService.setCallbacks(MainActivity.this);
                bleMessenger = bleService.GetMessenger();

                // REGISTER is the first message the service receives; its replyTo is the
                // activity's mMessenger field.
                Message msg = Message.obtain(null, BleService.BLE_COMMAND.REGISTER.getValue());

                if (msg != null) {
                    msg.replyTo = mMessenger;
                    bleMessenger.send(msg);
                } else {
                    bleMessenger = null;
                }

            } catch (Exception e) {
                // Any failure during setup leaves bleMessenger null. The scan below then registers
                // its receiver but sends neither START_SCAN nor STOP_SCAN.
                Log.w("ServiceConnection", "Error connecting to bleConnection", e);
                bleMessenger = null;
            }

            startScan();

            // Show the settings of the first saved vehicle
            if (vehicleDataList.size() > 0) {
                mFragmentSettingsHeader.SetSelectedVehicleIndex(0);
                SelectFragment(SCREEN.SCREEN_OPTION_BUTTONS);
            }
        }

        // Only the messenger is cleared here; bleService and bound keep their values.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleMessenger = null;
        }
    };



    /**
     * Replaces any open progress dialog with one titled "Connecting".
     */
    public void ConnectionStarted()
    {
        DisplayProgressDialog("Connecting");
    }


    /**
     * Dismisses any previous dialog first, so only one progress dialog is tracked. The title
     * travels in the "TITLE" argument, and the dialog cannot be cancelled by the user.
     */
    public void DisplayProgressDialog(String title)
    {
        if (progress_dialog != null) {
            progress_dialog.dismiss();
        }

        progress_dialog = new DialogProgress();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        progress_dialog.setArguments(args);
        progress_dialog.setCancelable(false);
        final FragmentManager fm = getSupportFragmentManager();
        progress_dialog.Show(fm, "Connect");
    }


    /**
     * Uses dismissAllowingStateLoss so it also works after the state has been saved. Clearing the
     * field makes repeated calls harmless.
     */
    public void DismissProgressDialog()
    {
        if (progress_dialog != null) {
            progress_dialog.dismissAllowingStateLoss();
            progress_dialog = null;
        }
    }


    /**
     * Both alert variants use the "alert" tag; show(ft, tag) commits the transaction it is given.
     */
    public void DisplayAlert(String title, String msg)
    {
        DialogAlert dialog = DialogAlert.newInstance(title, msg);
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        dialog.show(ft, "alert");
    }


    public void DisplayAlertFullScreen(String title, String msg)
    {
        DialogAlert dialog = DialogAlert.newInstance(title, msg, true);
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        dialog.show(ft, "alert");
    }


    /**
     * Sends the vehicle type now selected in the header. Passing false means a link that has
     * already dropped leaves the screen untouched.
     */
    public void ConnectionComplete()
    {
        String vehicleType = mFragmentSettingsHeader.GetVehicleType();
        UpdateUserData(vehicleType, false);
    }


    /**
     * groupIndex picks a group inside the current top-level group and parameterIndex picks a
     * parameter inside that group. The message carries that parameter's id, parent, status offset,
     * mask and option index, with a value byte of 0.
     */
    public OptionMessage GetOptionData(int groupIndex, int parameterIndex)
    {
        ParameterGroup parameterGroups = (ParameterGroup) parameterData;
        ParameterGroup group = parameterGroups.GetGroup(groupIndex);

        Parameter parameter = group.GetParameter(parameterIndex);

        int buttonID = parameter.GetId();
        int parentID = parameter.GetParentId();
        int offset = parameter.GetStatusID();
        int mask = parameter.GetMask();
        int option_index = parameter.GetOptionIndex();

        Log.i("Group " + group.GetLabel(),  "Parameter " + parameter.GetLabel());
        Log.i(">>>", "Status ID:" + Integer.toHexString(offset) + " Mask:" + Integer.toHexString(mask) + " Option Index:" + Integer.toHexString(option_index));

        return new OptionMessage(buttonID, parentID, offset, (byte) 0x00, mask, option_index);
    }


    /**
     * Walks every group, parameter and option, logging each one, and sleeps 15 ms per option. For
     * example, 3 groups of 4 parameters with 5 options each gives 60 options and blocks the
     * calling thread for at least 900 ms.
     */
    private void SendOptionData()
    {
        ParameterGroup parameterGroups = (ParameterGroup) parameterData;
        for(int i = 0; i < parameterGroups.NumberGroups(); i++) {
            ParameterGroup group = parameterGroups.GetGroup(i);
            Log.i("Group " + group.GetLabel(),  "# Parameters: " + group.NumberParameters());

            for(int k = 0; k < group.NumberParameters(); k++) {
                Parameter parameter = group.GetParameter(k);

                Log.i(">>>> Parameter #" , k + " " + parameter.GetLabel() + " # Options: " + parameter.NumberOptions());
                Log.i(">>>>>>", "Status ID:" + Integer.toHexString(parameter.GetStatusID()) + " Mask:" + Integer.toHexString(parameter.GetMask()) + " Option Index:" + Integer.toHexString(parameter.GetOptionIndex()));

                for (int j = 0; j < parameter.NumberOptions(); j++) {
                    ParameterOption option = parameter.GetOption(j);

                    Log.i(">>>>>> Option #" + j, option.GetLabel());

                    int TEST_TIME = 15;
                    try {
                        Thread.sleep(TEST_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Order matters: the fragment gets the group, is shown, and has its buttons enabled before the
     * board-info task starts and the progress dialog closes.
     */
    public void DataUpdateComplete()
    {
        mFragmentOptionsButton.SetParameterData((ParameterGroup) parameterData);
        SelectFragment(SCREEN.SCREEN_OPTION_BUTTONS);
        mFragmentOptionsButton.SetButtonEnables(true);

        new TaskGetBoardInfo(bleService).execute();

        DismissProgressDialog();
    }


    public void MessageUpdateComplete()
    {
        DismissProgressDialog();
    }


    public ArrayList<HeartbeatCanMessage> GetHeartbeatCanMessages()
    {
        return heartbeatCanMessages;
    }

    public GearCanMessage GetGearCanMessage()
    {
        return gearCanMessage;
    }

    public RapCanMessage GetIllumCanMessage()
    {
        return illumMessage;
    }

    public RapCanMessage GetAccCanMessage()
    {
        return accMessage;
    }

    public RapCanMessage GetBrakeCanMessage()
    {
        return brakeMessage;
    }

    public VehicleData GetVehicleData()
    {
        return vehicleData;
    }


    /**
     * The option buttons follow the link state, so they are usable only while connected.
     */
    public void UpdateBleStatus(boolean status)
    {
        bleConnected = status;
        mFragmentOptionsButton.SetButtonEnables(bleConnected);

        ImageButton buttonBleStatus = (ImageButton) findViewById(R.id.buttonConfig);
    }


    /**
     * Reads the activity's private preferences. Values go through toString, so entries that are
     * not strings are included as text.
     */
    public HashMap<String, String> GetSavedXsviList()
    {
        String key;

        HashMap<String, String> deviceList = new HashMap<String, String>();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        Map<String, ?> list = prefs.getAll();
        for (Map.Entry<String, ?> entry : list.entrySet()) {
            if (entry.getKey().startsWith("XSVI ")) {
                key = entry.getKey();
                Log.i("GetSavedXsviList", key + ": " + entry.getValue().toString());
                // Keys are the interface names, "XSVI " plus an id, as the configure dialog shows
                // them. Other preference keys are skipped.
                deviceList.put(key, entry.getValue().toString());
            }
        }

        return deviceList;
    }


    /**
     * Rereads the saved configuration into the same list object. If any vehicle exists, it loads
     * the first one's file into the shared vehicleData field; the local variable shadows that
     * field, hence the explicit this.
     */
    public void UpdateVehicleDataList()
    {
        VehicleData.ReadConfigFile(this, vehicleDataList);

        if (vehicleDataList.size() > 0) {
            VehicleData vehicleData = vehicleDataList.get(0);
            String strVehicleType = VehicleData.GetVehicleType(this, vehicleData.strVehicleMake, vehicleData.strVehicleModel);
            VehicleData.ReadVehicleFile(strVehicleType, this.vehicleData);
        }
    }


    public ArrayList<VehicleData> GetVehicleDataList()
    {
        Log.i("GetVehicleDataList", "XXXXX");
        return vehicleDataList;
    }


    /**
     * Returns null for an index at or past the end, but a negative index still throws from
     * ArrayList.get.
     */
    public VehicleData GetVehicleData(int vehicle_index) {
        VehicleData vehicleData = null;
        if (vehicle_index < vehicleDataList.size()) {
            vehicleData = vehicleDataList.get(vehicle_index);
        }
        return vehicleData;
    }

    String GetConnectedDeviceData()
    {
        return mFragmentSettingsHeader.GetConnectedDeviceId();
    }


    /**
     * LocalBroadcastManager delivers on the main thread, so these cases can touch views directly.
     * Only the write-complete case releases WaitForWriteComplete.
     */
    private final BroadcastReceiver BleStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "BLE_DISCONNECTED": {
                    UpdateBleStatus(false);
                }
                break;
                case "BLE_CONNECTED": {
                    UpdateBleStatus(true);
                }
                break;
                case "BLE_CHAR_WRITE_COMPLETE":
                    Log.i("*** BleStatusChanged", "waiting_for_write_complete = false");
                    waiting_for_write_complete = false;
                    break;
                case "BLE_RSSI":
                    // The service sends the RSSI as a string extra; for example "-67" is shown as
                    // "(-67)".
                    String rssi = intent.getExtras().getString("EXTRA_DATA");

                    textRssi.setText("(" + rssi + ")");

                    break;
            }

        }
    };

    /**
     * Called from onCreate just after the permission request is launched, before its result comes
     * back. On a first run it therefore returns early. No result from the enable request is
     * collected.
     */
    @Override
    public void EnableBle() {
        Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        startActivity(i);
        Log.i("BroadcastReceiver", "ENABLE_BLUETOOTH");
    }

    /**
     * UNKNOWN until the service is bound.
     */
    public BleService.STATE GetBleState() {
        if (bleService == null) {
            return BleService.STATE.UNKNOWN;
        }
        return bleService.GetState();
    }

    /**
     * Registers BleDeviceFound before sending START_SCAN, so the scan-started broadcast is not
     * missed. The name filter travels in the message bundle, and STOP_SCAN is scheduled on the
     * main-thread handler MAX_DEVICE_DISCOVERY_TIME later.
     */
    private void startScan() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("DEVICE_FOUND");
        filter.addAction("BLE_SCAN_STARTED");
        filter.addAction("BLE_SCAN_STOPPED");
        LocalBroadcastManager.getInstance(this).registerReceiver(BleDeviceFound, filter);

        try {
            Message msg = Message.obtain(null, BleService.BLE_COMMAND.START_SCAN.getValue());
            if (msg != null) {
                Bundle bundle = new Bundle();
                bundle.putString("DEVICE_NAME_FILTER", DEVICE_NAME_FILTER);
                msg.setData(bundle);
                Messenger bleMessenger = getBleMessenger();
                if (bleMessenger != null) {
                    bleMessenger.send(msg);
                    // The stop runnable fetches the messenger again when it runs, rather than
                    // reusing the one that sent START_SCAN.
                    stopBleScanHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Message stopMsg = Message.obtain(null, BleService.BLE_COMMAND.STOP_SCAN.getValue());
                                if (stopMsg != null) {
                                    getBleMessenger().send(stopMsg);
                                }
                            } catch (RemoteException e) {
                                Log.w("stopBleScanHandler", "Lost connection to service", e);
                            }
                        }
                    }, MAX_DEVICE_DISCOVERY_TIME);
                }
            }
        } catch (RemoteException e) {
            Log.w("MAIN", "Lost connection to service", e);
        }
    }



    public void SetTextLevel(String message) {
        mFragmentSettingsHeader.SetStatusText(message);
    }


    /**
     * DEVICE_FOUND is in the filter but matches no case here, so those broadcasts are ignored. A
     * scan start shows the "SCANNING" dialog, and a scan stop closes it.
     */
    private final BroadcastReceiver BleDeviceFound = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "BLE_SCAN_STARTED":
                    DisplayProgressDialog("SCANNING");
                    break;

                case "BLE_SCAN_STOPPED":
                    Log.i("BroadcastReceiver", "Stop Scan");

                    DismissProgressDialog();
                    // While the manage-vehicles screen is visible, the receiver stays registered
                    // for the scans that screen starts. Otherwise this is the start-up scan: the
                    // receiver unregisters itself, takes the service's device list, and opens
                    // either the first vehicle's settings or the config screen when no vehicle is
                    // saved.
                    if (mFragmentManageVehicles.isVisible()) {
                        Log.i("BLE_SCAN_STOPPED", "Managing Vehicles");

                    } else {

                        Log.i("BLE_SCAN_STOPPED", "Initial Scan");

                        // This is the initial scan done on start up
                        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this);
                        // bleService is set by this point, because startScan runs only from
                        // onServiceConnected.
                        deviceList = bleService.GetDeviceList();


                        if (vehicleDataList.size() > 0) {
                            mFragmentSettingsHeader.SetSelectedVehicleIndex(0);
                            SelectFragment(SCREEN.SCREEN_OPTION_BUTTONS);
                        } else {
                            SelectFragment(SCREEN.SCREEN_CONFIG);
                        }
                    }
                    break;
            }
        }
    };


    /**
     * Compares ids against every stored entry, so duplicates are all updated and an unmatched id
     * changes nothing.
     */
    public void ProcessSetCanMessage(CanMessage message)
    {
        for (int i = 0; i < setCanMessages.size(); i++) {
            SetCanMessage setMessage = setCanMessages.get(i);
            if (message.id == setMessage.id) {
                setMessage.Update(message);
            }
        }
    }


    /**
     * Handles hex with a "0x" prefix (case-insensitive after lowercasing) and decimal otherwise;
     * spaces around the value are trimmed. For example, "0x1F" gives 31 and " 42 " gives 42. null
     * and unparsable text give -1. Hex goes through a long and is then cast, so "0xFFFFFFFF" also
     * gives -1 and "0x100000000" gives 0.
     */
    private int XmlStringToInt(String xml_string)
    {
        long value = -1;
        try {
            if (xml_string == null) {
                return (int) value;
            }

            xml_string = xml_string.toLowerCase();
            xml_string = xml_string.trim();

            if (xml_string.startsWith("0x")) {
                value = Long.parseLong(xml_string.substring(2), 16);
            } else {
                value = Integer.valueOf(xml_string).intValue();
            }
        } catch (Exception e) {
            Log.e("XmlStringToInt", e.getMessage());
            value = -1;
        }

        return (int) value;
    }


    /**
     * Appends with no separator, so callers include their own spacing or newlines.
     */
    public void AddConnectionStatus(String status)
    {
        connection_status = connection_status + status;
    }


    public String GetConnectionStatus()
    {
        return connection_status;
    }


    /**
     * Returns "Unknown" when no update time has been stored yet.
     */
    public String GetMapFileDateTime()
    {
        MapVersionFile = getPreferences(MODE_PRIVATE);
        MapFileUpdateDateTime = MapVersionFile.getString("UpdateTime", "Unknown");
        return MapFileUpdateDateTime;
    }


    /**
     * The format uses the default locale and time zone. apply() writes the preferences
     * asynchronously, but the in-memory values are visible at once.
     */
    void SetMapFileDateTime()
    {
        // Stamps the current time, formatted as MM/dd/yyyy, HH:mm. It is saved with
        // " (Downloaded)" appended, and the version is saved as "Local File".
        Date date = new Date();
        MapFileUpdateDateTime = new SimpleDateFormat("MM/dd/yyyy, HH:mm").format(date);
        MapVersionFile = getPreferences(MODE_PRIVATE);
        MapFileVersion = "Local File";
        SharedPreferences.Editor editor = MapVersionFile.edit();
        editor.putString("VehicleTypeVersion", MapFileVersion);
        editor.putString("UpdateTime", MapFileUpdateDateTime + " (Downloaded)");
        editor.apply();
    }


    /**
     * Runs on the Timer thread and asks for a reading only while a link is up and the service is
     * bound.
     */
    class UpdateRssiTask extends TimerTask {

        @Override
        public void run()
        {
            if ((bleConnected == true) && (bleService != null)) {
                bleService.ReadConnectedRssi();
            }
        }
    }

}
