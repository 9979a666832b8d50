/*
 * STAND-IN for the XSVI vehicle interface board, a Bluetooth LE device that is not here.
 * It runs inside Robolectric: it advertises in LE scans as its name with its MAC address,
 * accepts the GATT connection, offers the main service (12ab1917-...) and the board-info service
 * (12ab1910-...), completes every write, keeps option values and its clock as the app sets them,
 * and answers each command written to 1919 with the notification the app reads, on SEND_DATA
 * (1925) once the app has enabled it. Frames seen on the vehicle's CAN bus are passed on the
 * same way (receiveCanFrame).
 */
package com.rentavia.xsvi_ble.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class XsviBoard {
    public static final UUID MAIN_SERVICE = uuid(17);
    public static final UUID INFO_SERVICE = uuid(10);
    public static final UUID ACK = uuid(18), COMMAND = uuid(19), CAN = uuid(20), HEARTBEAT = uuid(21),
            RAP = uuid(22), GEAR = uuid(23), VEHICLE_DATA = uuid(24), SEND_DATA = uuid(25),
            OPTION_DATA = uuid(26), CAN_RECEIVE = uuid(29);
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int[] NOTIFYING = {18, 25, 29};
    private static final int[] WRITABLE = {19, 20, 21, 22, 23, 24, 26};

    public final String name;
    public final String address;
    public int rssi = -67;
    /** Board-info strings, read from 1911..1916 in this order. */
    public String[] info = {"XSVI-CUSTOM", "SN-000417", "BlueNRG FW 7.2a", "BlueNRG HW 3.1", "2.0.3", "XSVI Stand-in"};
    public String customMessage = "Fleet 12 - Van 4 - Depot North";
    /** Option id -> value; ids not held here are reported as not available. */
    public final Map<Integer, Integer> options = new LinkedHashMap<>();
    /** hour, minute, 12 h (1), month, day, century, year: the order N_SET_CLOCK writes. */
    public byte[] clock;
    /** Every value the app wrote, per characteristic, in order. */
    public final Map<UUID, List<byte[]>> written = new LinkedHashMap<>();
    /** Characteristics whose notifications the app enabled, in the order it did. */
    public final List<UUID> enabled = new ArrayList<>();

    private final Set<UUID> notifying = new HashSet<>();
    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattService main;

    public XsviBoard(String name, String address) {
        this.name = name;
        this.address = address;
        LocalDateTime now = LocalDateTime.now();
        clock = new byte[] {(byte) now.getHour(), (byte) now.getMinute(), 0, (byte) now.getMonthValue(),
                (byte) now.getDayOfMonth(), (byte) (now.getYear() / 100), (byte) (now.getYear() % 100)};
    }

    static UUID uuid(int n) {
        return UUID.fromString("12ab19" + n + "-978b-11e6-ae22-56b6b6499611");
    }

    /** Starts advertising; Bluetooth must be on. */
    public void powerOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
    }

    public boolean isConnected() {
        return gatt != null;
    }

    public List<byte[]> writes(UUID characteristic) {
        return written.getOrDefault(characteristic, new ArrayList<>());
    }

    /** A frame seen on the vehicle's CAN bus: [id x4 LE, extended, length, data..., 2 bytes]. */
    public void receiveCanFrame(int id, boolean extended, byte[] data) {
        byte[] frame = new byte[8 + data.length];
        for (int i = 0; i < 4; i++) {
            frame[i] = (byte) (id >> (8 * i));
        }
        frame[4] = (byte) (extended ? 1 : 0);
        frame[5] = (byte) data.length;
        System.arraycopy(data, 0, frame, 6, data.length);
        notifyApp(frame);
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        main = new BluetoothGattService(MAIN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int n : NOTIFYING) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(n),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            main.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        for (int n : WRITABLE) {
            main.addCharacteristic(new BluetoothGattCharacteristic(uuid(n),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        BluetoothGattService boardInfo = new BluetoothGattService(INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < info.length; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(11 + i),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            c.setValue(info[i]);
            boardInfo.addCharacteristic(c);
        }
        shadow.addDiscoverableService(main);
        shadow.addDiscoverableService(boardInfo);
        shadow.setRssi(rssi);
        shadow.setGattCallback(new Link());
        radio.post(() -> {
            gatt = newGatt;
            shadow.notifyConnection(address);
        });
    }

    /** What the board answers to a 16-byte command frame [code lo, code hi, data...], or null. */
    byte[] answer(byte[] command) {
        int code = (command[0] & 255) | (command[1] & 255) << 8;
        int id = (command[2] & 255) | (command[3] & 255) << 8;
        switch (code) {
            case 5: case 6: case 7: {
                Integer value = options.get(id);
                return new byte[] {(byte) code, command[2], command[3], (byte) (value == null ? 0 : 1),
                        (byte) (value == null ? 0 : value)};
            }
            case 10:
                options.replace(id, command[4] & 255);
                return null;
            case 12:
                clock = Arrays.copyOfRange(command, 2, 9);
                return null;
            case 13: {
                byte[] reply = new byte[8];
                reply[0] = 13;
                System.arraycopy(clock, 0, reply, 1, 7);
                return reply;
            }
            case 15: {
                byte[] reply = new byte[19];
                Arrays.fill(reply, (byte) ' ');
                reply[0] = 15;
                reply[1] = command[2];
                byte[] text = customMessage.getBytes(StandardCharsets.US_ASCII);
                int from = command[2] * 17;
                if (from < text.length) {
                    System.arraycopy(text, from, reply, 2, Math.min(17, text.length - from));
                }
                return reply;
            }
            default:
                return null;
        }
    }

    private void notifyApp(byte[] value) {
        radio.post(() -> {
            if (gatt == null || !notifying.contains(SEND_DATA)) {
                return;
            }
            BluetoothGattCharacteristic c = main.getCharacteristic(SEND_DATA);
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        });
    }

    /** Sits between Robolectric's GATT and the app's callback, as the radio link would. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null;
                notifying.clear();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            UUID characteristic = d.getCharacteristic().getUuid();
            // Only the notification value turns a characteristic on here; the indication value,
            // which enables indications on a GATT server, counts as off.
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(characteristic);
                enabled.add(characteristic);
            } else {
                notifying.remove(characteristic);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            written.computeIfAbsent(c.getUuid(), k -> new ArrayList<>()).add(value);
            byte[] reply = COMMAND.equals(c.getUuid()) ? answer(value) : null;
            app.onCharacteristicWrite(g, c, status);
            if (reply != null) {
                notifyApp(reply);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            app.onReadRemoteRssi(g, value, status);
        }
    }
}
