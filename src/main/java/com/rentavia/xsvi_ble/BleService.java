/*
 * Runs a bound Android service that acts as a Bluetooth LE central for boards whose names contain
 * DEVICE_NAME_PREFIX: it scans, connects, discovers services, reads and writes characteristics and
 * turns on notifications. Clients send commands as Messages through the Messenger; MessageHandler
 * turns each what code into a call on the service or on the static GATT. GATT and scan callbacks
 * report back only through local broadcasts, and the service's own receiver listens for its
 * BLE_CHAR_READ broadcasts to fill the static board information strings and end a WaitForData
 * poll. Commands need an order: CONNECT, then DISCOVER_SERVICES after BLE_CONNECTED, then reads,
 * writes or notifications, since service lookups return nothing before discovery.
 */
package com.rentavia.xsvi_ble;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The class is also a legacy LeScanCallback through onLeScan, but startScan hands mLeScanCallback
 * to the newer scanner, so scans started here report through that callback.
 */
public class BleService extends Service implements BluetoothAdapter.LeScanCallback {

    private final static String TAG = "BleService";
    public static final String BLE_UUID = "BLE_UUID";
    /**
     * Descriptor that EnableNotification fills with the enable-notification value after turning
     * notification on locally.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The receiver matches each BLE_CHAR_READ broadcast against the string form of these UUIDs to
     * pick which static field takes the characteristic's string value.
     */
    public static final UUID BOARD_NAME_UUID                 = UUID.fromString("12ab1911-978b-11e6-ae22-56b6b6499611");
    public static final UUID BOARD_SERIAL_NUMBER_UUID        = UUID.fromString("12ab1912-978b-11e6-ae22-56b6b6499611");
    public static final UUID BLUE_NRG_FIRMWARE_VERSION_UUID  = UUID.fromString("12ab1913-978b-11e6-ae22-56b6b6499611");
    public static final UUID BLUE_NRG_HARDWARE_VERSION_UUID  = UUID.fromString("12ab1914-978b-11e6-ae22-56b6b6499611");
    public static final UUID BOARD_SOFTWARE_VERSION_UUID = UUID.fromString("12ab1915-978b-11e6-ae22-56b6b6499611");
    public static final UUID BOARD_MANUF_NAME_UUID           = UUID.fromString("12ab1916-978b-11e6-ae22-56b6b6499611");

    /**
     * Each board field holds "?" until a matching read arrives. They are static, so the static
     * getters below work without an instance and keep the last values across service instances.
     */
    public static String board_manuf_name = "?";
    public static String board_device_name = "?";
    private static String board_software_version = "?";
    private static String board_serial_number = "?";
    private static String ble_firmware_version = "?";
    private static String ble_hardware_version = "?";

    private static String deviceNameFilter = "";

    /**
     * Set by EnableNotification to every characteristic of the service that holds the notified
     * characteristic.
     */
    List<BluetoothGattCharacteristic> characteristics;

    /**
     * In this class mState becomes SCANNING in startScan, DONE_SCANNING in stopScan, and CONNECTED
     * or DISCONNECTED from onConnectionStateChange.
     */
    enum STATE{
        UNKNOWN,
        DISCONNECTED,
        SCANNING,
        DONE_SCANNING,
        BLUETOOTH_OFF,
        CONNECTED,
        DISCONNECTING
    }
    /**
     * Each value is a Message.what code that MessageHandler compares with getValue(). For example,
     * a client that sends what 4 starts a scan. The codes must stay distinct, or the first
     * matching branch wins.
     */
    enum BLE_COMMAND{
        REGISTER(0),
        CONNECT(1),
        DISCONNECT(2),
        DISCOVER_SERVICES(3),
        START_SCAN(4),
        STOP_SCAN(5),
        SCAN_AFTER_DISCONNECT(6),
        ENABLE_NOTIFICATION(7),
        SEND_BYTE_CHARACTERISTIC(8);

        private final int value;
        BLE_COMMAND(int value){
            this.value = value;
        }
        public int getValue() {return value;}
    };

    /**
     * Static with a weak reference, so a queued message does not keep a destroyed service alive.
     * The DISCOVER_SERVICES and SEND_BYTE_CHARACTERISTIC branches use the static GATT fields
     * directly rather than the referenced service.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<BleService> scanner_service;

        public MessageHandler(BleService service){
            scanner_service = new WeakReference<>(service);
        }

        public void handleMessage(@NonNull Message msg)
        {
            // When the service has been collected, the message is dropped with no log.
            BleService service = scanner_service.get();
            if(service != null){

                if(msg.what == BLE_COMMAND.REGISTER.getValue()){
                    Log.i(TAG,"BLE Registered");
                }
                else if(msg.what == BLE_COMMAND.START_SCAN.getValue()){
                    // A bundle without the DEVICE_NAME_FILTER key stores an empty string, so the
                    // field is never null.
                    deviceNameFilter = msg.getData().getString("DEVICE_NAME_FILTER");
                    if(deviceNameFilter == null)
                        deviceNameFilter = "";
                    service.startScan();
                    Log.i(TAG,"BLE Start Scan");
                }
                else if(msg.what == BLE_COMMAND.STOP_SCAN.getValue()){
                    service.stopScan();
                    Log.i(TAG,"BLE Stop Scan");
                }
                else if(msg.what == BLE_COMMAND.CONNECT.getValue()){
                    // The connect result is dropped. A missing DEVICE_ADDRESS gives null, which
                    // connect logs and ignores.
                    service.connect( msg.getData().getString("DEVICE_ADDRESS"));
                    Log.i(TAG,"BLE Connect");
                }
                else if(msg.what == BLE_COMMAND.DISCONNECT.getValue()){
                    service.disconnect();
                    Log.i(TAG,"BLE Disconnect");
                }
                else if(msg.what == BLE_COMMAND.SCAN_AFTER_DISCONNECT.getValue()){
                    // disconnect only asks for the link to drop; the scan starts right away, while
                    // onConnectionStateChange finishes the disconnect later on its own callback.
                    service.disconnect();
                    Log.i(TAG,"BLE Disconnect");
                    deviceNameFilter = msg.getData().getString("DEVICE_NAME_FILTER");
                    if(deviceNameFilter == null)
                        deviceNameFilter = "";
                    service.startScan();
                    Log.i(TAG,"BLE Start Scan");
                }
                else if(msg.what == BLE_COMMAND.DISCOVER_SERVICES.getValue()){
                    // Needs a GATT from an earlier CONNECT. The outcome arrives in
                    // onServicesDiscovered as BLE_SERVICES_DISCOVERED. The log shows 0 when no
                    // device was set, because Objects.hashCode(null) is 0.
                    if(mBluetoothGatt != null)
                        mBluetoothGatt.discoverServices();
                    Log.i(TAG,"BLE Discover Services " + Objects.hashCode(connected_device));
                }
                else if(msg.what == BLE_COMMAND.ENABLE_NOTIFICATION.getValue()){
                    // Both UUID strings come from the bundle and are parsed by UUID.fromString,
                    // which throws IllegalArgumentException for a malformed string and
                    // NullPointerException for a missing key.
                    service.EnableNotification(UUID.fromString(msg.getData().getString("SERVICE_UUID")),UUID.fromString(msg.getData().getString("CHARACTERISTIC_UUID")));
                    Log.i(TAG,"BLE Enable Notification");
                }
                else if(msg.what == BLE_COMMAND.SEND_BYTE_CHARACTERISTIC.getValue()){
                    // The true or false result is dropped. A finished write shows up only as the
                    // BLE_CHAR_WRITE_COMPLETE broadcast.
                    WriteCharacteristic(UUID.fromString(msg.getData().getString("SERVICE_UUID")),UUID.fromString(msg.getData().getString("CHARACTERISTIC_UUID")),msg.getData().getByteArray("CHARACTERISTIC_BYTES"));
                    Log.i(TAG,"BLE Send Byte Characteristic");
                }
                else{
                    // Codes outside BLE_COMMAND are logged and passed to the base Handler.
                    Log.i(TAG,"Invalid Message");
                    super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * In-process binding: a client casts the IBinder from onBind and calls getService() to reach
     * this instance directly.
     */
    public class LocalBinder extends Binder {
        BleService getService() {
            return BleService.this;
        }
    }

    /**
     * Context used by mLeScanCallback to send DEVICE_FOUND. SetMainActivity must set it before a
     * scan reports a matching device.
     */
    private MainActivity main_activity;

    /**
     * Keys are device addresses and values are names. It is cleared at each startScan. A second
     * address that reports a name already present is skipped, because the check is containsValue.
     */
    private final Map<String, String> mDevices = new HashMap<>(); // temporary list of devices found while scanning
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeScanner mLeScanner = null;
    /**
     * Last address given to connect. Only the reconnect branch in connect reads it.
     */
    private String mBluetoothDeviceAddress = "";
    /**
     * Static so the static MessageHandler branches and WriteCharacteristic can reach it. It is
     * null before the first connect and is reset to null when that same GATT reports a disconnect.
     */
    private static BluetoothGatt mBluetoothGatt;
    private BleService.STATE mState = BleService.STATE.DISCONNECTED;
    /**
     * Set by onReadRemoteRssi: the reported value on success, 0 on failure.
     */
    private int connected_rssi = 0;

    private final IBinder binder = new LocalBinder();
    /**
     * Clients get this from GetMessenger to send BLE_COMMAND messages to MessageHandler.
     */
    private final Messenger mMessenger;
    /**
     * new Handler() binds to the looper of the thread that builds the service. It runs the 4000 ms
     * data timeouts posted by SetWaitingForData.
     */
    private Handler mHandler;

    private static final String DEVICE_NAME_PREFIX = "XSVI";
    static final String ENABLE_BLUETOOTH = "ENABLE_BLUETOOTH";
    static final String DEVICE_FOUND = "DEVICE_FOUND";
    static final String DEVICE_NAME = "DEVICE_NAME";
    static final String DEVICE_NAME_FILTER = "DEVICE_NAME_FILTER";
    static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";
    static final String DEVICE_RSSI = "DEVICE_RSSI";
    static final String BLE_SCAN_STARTED = "BLE_SCAN_STARTED";
    static final String BLE_SCAN_STOPPED = "BLE_SCAN_STOPPED";
    static final String BLE_CONNECTED = "BLE_CONNECTED";
    static final String BLE_DISCONNECTED = "BLE_DISCONNECTED";
    static final String BLE_SERVICES_DISCOVERED = "BLE_SERVICES_DISCOVERED";
    static final String BLE_CHAR_READ = "BLE_CHAR_READ";
    static final String BLE_DATA_READ = "BLE_DATA_READ";
    static final String BLE_DESCRIPTOR_WRITE = "BLE_DESCRIPTOR_WRITE";
    static final String BLE_CHAR_NOTIFY = "BLE_CHAR_NOTIFY";
    static final String TYPE_CHARACTERISTIC_STRING = "CHARACTERISTIC_STRING";
    static final String TYPE_CHARACTERISTIC_BYTES = "CHARACTERISTIC_BYTES";
    static final String TYPE_CHARACTERISTIC_UUID = "CHARACTERISTIC_UUID";
    static final String TYPE_SERVICE_UUID = "SERVICE_UUID";
    static final String TYPE_DESCRIPTOR_BYTES = "DESCRIPTOR_BYTES";
    static final String TYPE_DESCRIPTOR_UUID = "DESCRIPTOR_UUID";
    static final String BLE_CHAR_WRITE_COMPLETE = "BLE_CHAR_WRITE_COMPLETE";
    static final String BLE_RSSI = "BLE_RSSI";
    /**
     * CHARACTERISTIC_UUID and TYPE_CHARACTERISTIC_UUID hold the same key, as do
     * CHARACTERISTIC_STRING and TYPE_CHARACTERISTIC_STRING, so a receiver can read an extra under
     * either constant.
     */
    public static final String CHARACTERISTIC_UUID = "CHARACTERISTIC_UUID";
    public static final String CHARACTERISTIC_STRING = "CHARACTERISTIC_STRING";
    static final String EXTRA_DATA = "EXTRA_DATA";
    static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    public static final String BLE_VALUE = "BLE_VALUE";
    static final String ERROR_INVALID_CHARACTERISTIC = "ERROR_INVALID_CHARACTERISTIC";
    static final String ERROR_INVALID_GATT = "ERROR_INVALID_GATT";
    static final String ERROR_INVALID_SERVICE = "ERROR_INVALID_SERVICE";
    static final String ERROR_DATA_TIME_OUT = "ERROR_DATA_TIME_OUT";

    private IServiceCallbacks serviceCallbacks;
    private static BluetoothDevice connected_device = null;

    /**
     * Only context-free objects are built here; getSystemService and broadcast registration wait
     * until onCreate or later.
     */
    public BleService() {
        super();
        mMessenger = new Messenger(new MessageHandler(this));
        mHandler = new Handler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here: the service has no context until it is attached, after construction.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                ReadGenericAccessReceiver,
                CreateIntentFilters());
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ReadGenericAccessReceiver);
        super.onDestroy();
    }

    public void SetMainActivity(MainActivity activity){ main_activity = activity; }

    /**
     * Both actions reach ReadGenericAccessReceiver, but only BLE_CHAR_READ leads to any work.
     */
    private static IntentFilter CreateIntentFilters(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BLE_CHAR_READ);
        return intentFilter;
    }

    /**
     * Read by the polling loop in WaitForData while other callbacks write the field, which is
     * volatile so the loop sees each change.
     */
    private boolean WaitingForData(){
        return waiting_for_data;
    }

    /**
     * Polls every 1 ms until the flag drops, which happens when the receiver sees BLE_CHAR_READ or
     * when the 4000 ms timeout fires. Both run on mHandler's looper and the broadcast manager's
     * main-thread delivery, so the caller must be on another thread or the flag never drops. An
     * interrupt is printed and polling continues.
     */
    public void WaitForData(){
        while(WaitingForData()){
            try { Thread.sleep(1); } catch (InterruptedException e) { e.printStackTrace(); }
        }
    }

    private volatile boolean waiting_for_data = false;
    /**
     * Clears every pending callback on mHandler, and only these timeouts are posted there, so each
     * call cancels the running timer. When waiting is true, it arms a new one that clears the flag
     * after 4000 ms and broadcasts ERROR_DATA_TIME_OUT with caller as EXTRA_DATA. Example: true at
     * 0 ms, then false at 1200 ms, so no error is sent.
     */
    private void SetWaitingForData(String caller, Boolean waiting){
        mHandler.removeCallbacksAndMessages(null);
        waiting_for_data = waiting;
        if(waiting && mHandler != null)
            mHandler.postDelayed(new Runnable(){
                public void run(){
                    waiting_for_data = false;
                    broadcastMessage(ERROR_DATA_TIME_OUT,caller);
                }
            }, 4000);
    }

    /**
     * Same as the overload above, but the timeout broadcast carries an empty string as EXTRA_DATA.
     */
    private void SetWaitingForData( Boolean waiting){
        mHandler.removeCallbacksAndMessages(null);
        waiting_for_data = waiting;
        if(waiting && mHandler != null)
            mHandler.postDelayed(new Runnable(){
                public void run(){
                    waiting_for_data = false;
                    broadcastMessage(ERROR_DATA_TIME_OUT,"");
                }
            }, 4000);
    }

    /**
     * Reads one characteristic from the service at MainActivity.GENERIC_ACCESS_UUID. The waiting
     * flag is raised before the read, so a caller's WaitForData blocks until the receiver handles
     * the reply or the timeout fires. With no GATT, it does nothing and leaves the flag unchanged.
     */
    public void GetGenericAccessCharacteristic(UUID CharacteristicUUID){
        if(mBluetoothGatt != null){
            BluetoothGattService service = mBluetoothGatt.getService(MainActivity.GENERIC_ACCESS_UUID);
            if(service == null){
                broadcastMessage(ERROR_INVALID_SERVICE);
            }
            else{
                SetWaitingForData(true);
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(CharacteristicUUID);
                if(characteristic != null){
                    readCharacteristic(characteristic);
                }
                else{
                    SetWaitingForData(false);
                    // The error carries the first 18 characters of the UUID. For BOARD_NAME_UUID
                    // that is "12ab1911-978b-11e6".
                    broadcastMessage(ERROR_INVALID_CHARACTERISTIC,CharacteristicUUID.toString().substring(0,18));
                }
            }
        }
    }

    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The adapter is set only by startScan or connect, so a read before either of them is
        // dropped with this warning. If that happens after the flag was raised, the flag clears
        // only by timeout.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    @Override
    public boolean onUnbind(Intent intent) {return false;}

    public void setCallbacks(IServiceCallbacks callbacks){ serviceCallbacks = callbacks; }

    public Messenger GetMessenger(){return mMessenger;}
    /**
     * Returns the live map that scan callbacks change, not a copy.
     */
    Map<String, String> GetDeviceList(){ return mDevices; }

    private void stopScan(){
        // If no scan has started, mLeScanner is null. The exception is caught and printed, and
        // neither the state nor a broadcast changes.
        try {
            mLeScanner.stopScan(mLeScanCallback);
            mState = BleService.STATE.DONE_SCANNING;
            broadcastMessage(BLE_SCAN_STOPPED);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void startScan(){
        try {
            // State and device list are reset before any step that can throw, so a failed start
            // still leaves SCANNING and an empty list.
            mState = BleService.STATE.SCANNING;
            mDevices.clear();
            if(mBluetoothAdapter == null){
                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
                mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }else{
                // The scanner is fetched again on each start, because the adapter returns no
                // scanner while Bluetooth is off.
                mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            if (!mBluetoothAdapter.isEnabled()) {
                // Only asks the client to turn Bluetooth on; the code goes on at once and may find
                // no scanner.
                serviceCallbacks.EnableBle();
            }

            // With no scanner or no BLUETOOTH_SCAN permission, nothing starts and BLE_SCAN_STARTED
            // is not sent.
            if (mLeScanner != null)if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                mLeScanner.startScan(mLeScanCallback);
                broadcastMessage(BLE_SCAN_STARTED);
                Log.i(TAG, "Scanning Started");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true once a connection attempt is started. Whether it succeeds is reported later by
     * onConnectionStateChange as BLE_CONNECTED or BLE_DISCONNECTED.
     */
    private boolean connect(final String address) {
        if (address == null) {
            Log.w(TAG, "Unspecified address.");
            return false;
        }

        if (mBluetoothAdapter == null) {
            final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (!mBluetoothAdapter.isEnabled()) {
            serviceCallbacks.EnableBle();
        }

        // Previously connected device.  Try to reconnect. //
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            mBluetoothDeviceAddress = address;
            Log.i(TAG, "Trying to use an existing mBluetoothGatt for connection.");

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return mBluetoothGatt.connect();
        }

        // getRemoteDevice rejects a malformed address with IllegalArgumentException.
        // connected_device is set before the null check.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        connected_device = device;
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // A connection to another board is closed first, so it is not left open.
        if (mBluetoothGatt != null)
            mBluetoothGatt.close();
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // Recorded after the GATT is created, so a later CONNECT to the same address takes the
        // reconnect branch.
        mBluetoothDeviceAddress = address;
        Log.i(TAG, "Trying to create a new connection.");
        return true;
    }

    /**
     * Only requests the disconnect. Closing the GATT and clearing the static reference happen in
     * onConnectionStateChange.
     */
    public void disconnect() {
        if(mBluetoothGatt != null){
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mBluetoothGatt.disconnect();
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if(device == null)
            return;
        String deviceName = device.getName();
        if((deviceName != null) && (deviceName.contains(DEVICE_NAME_PREFIX) && (!mDevices.containsValue(deviceName)))){
            String deviceHardwareAddress = device.getAddress(); // MAC address
            Log.i(TAG, "Device Found: " + deviceName + " = " + deviceHardwareAddress );
            mDevices.put(deviceHardwareAddress, deviceName);
            Intent intent = new Intent(DEVICE_FOUND);
            intent.putExtra(DEVICE_NAME, deviceName);
            intent.putExtra(DEVICE_ADDRESS, deviceHardwareAddress);
            intent.putExtra(DEVICE_RSSI, "100");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Handles scan results for startScan. A name must be non-null, contain DEVICE_NAME_PREFIX and
     * not be listed yet before it is stored and sent as DEVICE_FOUND. Batch results and failures
     * only reach the base class.
     */
    private final ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String deviceName = result.getDevice().getName();
            if(deviceName != null) {
                Log.i("BleServiceonLeScan", deviceName);
                if (deviceName.contains(DEVICE_NAME_PREFIX) && (!mDevices.containsValue(deviceName))) {
                    String deviceHardwareAddress = result.getDevice().getAddress(); // MAC address
                    Log.i(TAG, "Device Found: " + deviceName + " = " + deviceHardwareAddress);
                    mDevices.put(deviceHardwareAddress, deviceName); // not synchronized on mDevices
                    Intent intent = new Intent(DEVICE_FOUND);
                    intent.putExtra(DEVICE_NAME, deviceName);
                    intent.putExtra(DEVICE_ADDRESS, deviceHardwareAddress);
                    intent.putExtra(DEVICE_RSSI, "100");
                    LocalBroadcastManager.getInstance(main_activity).sendBroadcast(intent);
                }
            }
            super.onScanResult(callbackType, result);
        }
        @Override
        public void onBatchScanResults(List<ScanResult> results) { super.onBatchScanResults(results); }
        @Override
        public void onScanFailed(int errorCode) { super.onScanFailed(errorCode); }
    };

    /**
     * Turns each GATT event into a local broadcast; success-gated callbacks send nothing when
     * status is not GATT_SUCCESS.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt,    final int status,    final int newState) {
            // status is only logged; newState alone chooses the branch.
            Log.i("onConnectionStateChange", "Status: " + status);
            if(newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("onConnectionStateChange", "state: STATE_CONNECTED");
                mState = BleService.STATE.CONNECTED;
                broadcastMessage(BLE_CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("onConnectionStateChange", "state: STATE_DISCONNECTED");
                mState = BleService.STATE.DISCONNECTED;
                // On disconnect the callback's GATT is closed, and the static reference is dropped
                // when it is that GATT. After this, connect() always builds a new GATT and the
                // reconnect branch is not taken. Every later GATT call in this class checks for
                // null first.
                gatt.close();
                if (mBluetoothGatt == gatt)
                    mBluetoothGatt = null;
                broadcastMessage(BLE_DISCONNECTED);
            } else
                Log.i("onConnectionStateChange", "state: UNKNOWN");
        }

        // Kept from the last successful discovery.
        List<BluetoothGattService> services;

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status){
            if (BluetoothGatt.GATT_SUCCESS == status) {
                services = gatt.getServices();
                broadcastMessage(BLE_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notified values go out as BLE_CHAR_NOTIFY with UUID, string and raw bytes.
            broadcastMessage(BLE_CHAR_NOTIFY, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (BluetoothGatt.GATT_SUCCESS == status) {
                // Also consumed by this service's own receiver. A failed read sends nothing, so a
                // pending wait ends only by timeout.
                broadcastMessage(BLE_CHAR_READ, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (BluetoothGatt.GATT_SUCCESS == status) {
                // Signals that EnableNotification's descriptor write finished, with the parent
                // characteristic's UUID as EXTRA_DATA.
                broadcastMessage(BLE_DESCRIPTOR_WRITE, descriptor.getCharacteristic().getUuid().toString());
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (BluetoothGatt.GATT_SUCCESS == status) {
                // Reuses the BLE_CHAR_READ action with descriptor extras. The receiver sees the
                // parent characteristic's UUID under CHARACTERISTIC_UUID, so it handles this like
                // a characteristic read and also clears the waiting flag.
                broadcastMessage(BLE_CHAR_READ, descriptor);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (BluetoothGatt.GATT_SUCCESS == status) {
                broadcastMessage(BLE_CHAR_WRITE_COMPLETE, characteristic);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (BluetoothGatt.GATT_SUCCESS == status) {
                connected_rssi = rssi;
            }
            else{
                connected_rssi = 0;
            }
            // Sent on success and on failure, with the reported rssi, even when connected_rssi was
            // set to 0.
            broadcastMessage(BLE_RSSI, Integer.toString(rssi));
        }
    };

    private void broadcastMessage(final String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The data goes out under EXTRA_DATA.
     */
    private void broadcastMessage(final String action, final String data) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastMessage(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        intent.putExtra(CHARACTERISTIC_UUID, characteristic.getUuid().toString());
        // Packs the characteristic's value both as a string from offset 0 and as raw bytes, so
        // receivers can pick either form.
        intent.putExtra(CHARACTERISTIC_STRING, characteristic.getStringValue(0));
        intent.putExtra(TYPE_CHARACTERISTIC_BYTES, characteristic.getValue());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastMessage(final String action, final BluetoothGattDescriptor descriptor) {
        final Intent intent = new Intent(action);
        // The descriptor UUID goes in as a UUID object, while the characteristic UUID goes in as a
        // string.
        intent.putExtra(TYPE_DESCRIPTOR_UUID, descriptor.getUuid());
        intent.putExtra(TYPE_DESCRIPTOR_BYTES, descriptor.getValue());
        intent.putExtra(TYPE_CHARACTERISTIC_UUID, descriptor.getCharacteristic().getUuid().toString());
        intent.putExtra(TYPE_CHARACTERISTIC_STRING, descriptor.getCharacteristic().getStringValue(0));
        intent.putExtra(TYPE_CHARACTERISTIC_BYTES, descriptor.getCharacteristic().getValue());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Checks the GATT, then the service, then the characteristic, broadcasting the matching error
     * and stopping at the first one missing. Success is reported only by onDescriptorWrite as
     * BLE_DESCRIPTOR_WRITE. Android runs one GATT operation at a time, so clients should wait for
     * that before the next request.
     */
    private void EnableNotification(UUID ServiceUUID, UUID CharacteristicUUID) {
        BluetoothGattCharacteristic characteristicInput;
        BluetoothGattDescriptor config;

        BluetoothGattService service;
        if(mBluetoothGatt == null){
            broadcastMessage(ERROR_INVALID_GATT);
            return;
        }
        service = mBluetoothGatt.getService(ServiceUUID);
        if(service == null){
            broadcastMessage(ERROR_INVALID_SERVICE);
            return;
        }

        characteristicInput = service.getCharacteristic(CharacteristicUUID);
        if(characteristicInput == null){
            broadcastMessage(ERROR_INVALID_CHARACTERISTIC);
            return;
        }
        characteristics = service.getCharacteristics();

        // Turns on local delivery to onCharacteristicChanged; writing the descriptor then asks the
        // board to send notifications.
        mBluetoothGatt.setCharacteristicNotification(characteristicInput, true);
        config = characteristicInput.getDescriptor(CCCD);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(config);
    }

    /**
     * Static so MessageHandler can call it. It returns true once the write is handed to the GATT,
     * without checking that call's own result, and false when the GATT, service or characteristic
     * is missing.
     */
    private static boolean WriteCharacteristic(UUID ServiceUUID, UUID CharacteristicUUID, byte[] DATA) {
        BluetoothGattCharacteristic characteristicInput;
        BluetoothGattService service;
        if(mBluetoothGatt != null){
            service = mBluetoothGatt.getService(ServiceUUID);
            if(service != null){
                characteristicInput = service.getCharacteristic(CharacteristicUUID);
                if(characteristicInput != null){
                    characteristicInput.setValue(DATA);
                    mBluetoothGatt.writeCharacteristic(characteristicInput);
                    return true;
                }
            }
        }
        return false;
    }

    public BleService.STATE GetState(){
        return mState;
    }
    /**
     * The value arrives later through onReadRemoteRssi, which stores it and broadcasts BLE_RSSI.
     */
    public void ReadConnectedRssi() {
        if(mBluetoothGatt != null)
            mBluetoothGatt.readRemoteRssi();
    }

    public int GetConnectedRssi(){ return connected_rssi;}
    public static String GetBoardSoftwareVersion(){ return board_software_version; }
    public static String GetBoardSerialNumber(){ return board_serial_number; }
    public static String GetBLEFirmwareVersion(){ return ble_firmware_version; }
    public static String GetBLEHardwareVersion(){ return ble_hardware_version; }

    /**
     * Listens to this service's own broadcasts. The UUID extra comes from UUID.toString(), and
     * String.valueOf of a constant gives the same form, so equal UUIDs match.
     */
    private final BroadcastReceiver ReadGenericAccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i(TAG, "******* ReadGenericAccessReceiver " + action);
            // ACTION_DATA_AVAILABLE also arrives through the filter but falls through here.
            if (action.equals(BLE_CHAR_READ)) {
                String UUID = intent.getExtras().getString(CHARACTERISTIC_UUID);
                String STRING = intent.getExtras().getString(CHARACTERISTIC_STRING);
                if (UUID != null) {
                    if(UUID.equals(String.valueOf(BOARD_MANUF_NAME_UUID))){
                        board_manuf_name = STRING;
                        Log.i(TAG, "Manuf Name = " + board_manuf_name );
                    }
                    else if(UUID.equals(String.valueOf(BOARD_NAME_UUID)))
                        board_device_name = STRING;
                    else if(UUID.equals(String.valueOf(BOARD_SOFTWARE_VERSION_UUID)))
                        board_software_version = STRING;
                    else if(UUID.equals(String.valueOf(BOARD_SERIAL_NUMBER_UUID)))
                        board_serial_number = STRING;
                    else if(UUID.equals(String.valueOf(BLUE_NRG_FIRMWARE_VERSION_UUID)))
                        ble_firmware_version = STRING;
                    else if(UUID.equals(String.valueOf(BLUE_NRG_HARDWARE_VERSION_UUID)))
                        ble_hardware_version = STRING;
                }
                // Any BLE_CHAR_READ, matched or not, clears the flag and cancels the pending
                // timeout, which ends a WaitForData poll.
                SetWaitingForData(false);
            }
        }
    };
}
