/*
 * Checks what MainActivity does from launch until the start-up scan ends, driving it through the
 * phone and board that AppTest provides. Each test moves the main looper's clock by hand, so the
 * scan's delayed stop runs only when a test advances it.
 */
package com.rentavia.xsvi_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.widget.Spinner;

import com.rentavia.xsvi_ble.stubs.FtpStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartUpTest extends AppTest {
    @Test
    public void withNoSavedVehicleTheStartUpScanLeadsToManageVehicles() throws Exception {
        phone.serve(FtpStandIn.DEFAULT_FOLDER);
        phone.launch();
        // One 10 ms step shows the progress dialog while the scan is still running.
        phone.tick();
        assertTrue(phone.dialog() instanceof DialogProgress);
        assertEquals("SCANNING", text("progress_title"));
        phone.settle();
        // Eleven seconds passes the 10 s start-up scan; the settle before it lets the scan start,
        // and the one after lets its end and the data update run.
        phone.advance(11);
        phone.settle();
        assertNull(phone.dialog());
        assertTrue(phone.view("buttonAddVehicle").isShown());
        // The scan recorded the board's advertised name under its MAC address.
        assertEquals("XSVI 0417", phone.activity.deviceList.get(board.address));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(phone.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withASavedVehicleTheStartUpScanLeadsToItsSettings() throws Exception {
        save(MY_VAN);
        startWithServer();
        assertEquals("My Van", ((Spinner) phone.view("spinnerVehicleSelect")).getSelectedItem());
        assertEquals("Not Connected", text("textConnectionState"));
        assertEquals("Connect", text("buttonConnect"));
    }

    @Test
    public void startUpAsksForPermissionsAndRunsTheLocationCheckWhenGpsIsOff() throws Exception {
        // Phone's constructor grants every permission, so two are revoked here to make the app ask
        // for them.
        shadowOf(phone.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        phone.launch();
        phone.settle();
        // All seven are asked for in one request, in this order, the still-granted ones included;
        // the array comparison holds the order too.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions);
        // Play services is not here, so the location settings check fails as it would without it.
        assertEquals("Location error 9", ShadowLog.getLogsForTag("Location error").get(0).msg);
    }
}
