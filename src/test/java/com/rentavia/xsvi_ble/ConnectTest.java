/*
 * Tests what a connect to the saved vehicle's board sets up, and that Disconnect and quitting undo
 * it. It also checks that the chosen vehicle survives the list shrinking beneath it, and what the
 * about dialog shows once connected.
 */
package com.rentavia.xsvi_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rentavia.xsvi_ble.stubs.XsviBoard;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ConnectTest extends AppTest {
    @Test
    public void connectRunsTheChainAndDisconnectReturnsToNotConnected() throws Exception {
        startConnected();
        // A connect leaves exactly ACK and SEND_DATA in board.enabled, in that order. Its first
        // VEHICLE_DATA write is a vehicle frame with ID 101, the ID the about dialog shows.
        assertEquals(List.of(XsviBoard.ACK, XsviBoard.SEND_DATA), board.enabled);
        VehicleData transit = new VehicleData();
        transit.SetVehicleID(101);
        assertArrayEquals(transit.GetByteData(), board.writes(XsviBoard.VEHICLE_DATA).get(0));
        assertEquals("Settings", text("textConnectionState"));
        assertEquals("Disconnect", text("buttonConnect"));
        // Once connected, the top level lists the three settings groups as option buttons.
        assertEquals(List.of("Lighting", "Clock", "Security"), optionButtons());
        assertTrue(phone.view("buttonOption1").isEnabled());
        // After connect, the board's serial number is available from a static BleService call.
        assertEquals("SN-000417", BleService.GetBoardSerialNumber());
        assertTrue(phone.activity.GetCustomMessage().startsWith("Fleet 12 - Van 4 - Depot North"));
        phone.waitFor("the signal strength", () -> text("textRssi").equals("(-67)"));

        phone.click("buttonConnect");
        phone.waitFor("the disconnect", () -> text("textConnectionState").equals("Not Connected"));
        assertEquals("Connect", text("buttonConnect"));
        assertEquals(View.GONE, phone.view("buttonOption1").getVisibility());
        assertFalse(board.isConnected());

        // A closed app no longer takes the service's broadcasts.
        phone.quit();
        // Had the broadcast been handled, the field would show (-50); the old (-67) must remain.
        LocalBroadcastManager.getInstance(phone.app).sendBroadcast(new Intent("BLE_RSSI").putExtra("EXTRA_DATA", "-50"));
        phone.tick();
        assertEquals("(-67)", text("textRssi"));
    }

    @Test
    public void theLastVehicleChosenStillConnectsAfterTheListShrinks() throws Exception {
        // Inserts a renamed copy of the user element before the closing tag, giving My Van
        // followed by Van B.
        save(MY_VAN.replace("</configuration>", MY_VAN.substring(15).replace("My Van", "Van B")));
        startWithServer();
        phone.select("spinnerVehicleSelect", "Van B");
        phone.click("buttonConfig");
        // Deleting entry 1 removes My Van, so Van B moves from position 2 to position 1 before the
        // connect.
        phone.click("buttonDeleteVehicle1");
        phone.click("buttonYes");
        phone.click("buttonSettings");
        phone.click("buttonConnect");
        phone.waitFor("board info", () -> phone.activity.GetCustomMessage().contains("Depot"));
        assertEquals("Van B", ((Spinner) phone.view("spinnerVehicleSelect")).getSelectedItem());
    }

    @Test
    public void aboutShowsTheBoardAndTheVehicleAndSixTapsAddTheBuildDate() throws Exception {
        startConnected();
        phone.click("buttonHelp");
        assertEquals("Model - Address: XSVI 0417\nVersion: 2.0.3\nBLE\n    HW Version: BlueNRG HW 3.1\n"
                + "    FW Version: BlueNRG FW 7.2a", text("about_board"));
        assertTrue(text("about_vehicle"), text("about_vehicle").startsWith(
                "ID: 101\nMake: Ford\nModel: Transit\nYear: 2015-2019\nFleet 12 - Van 4 - Depot North"));
        String app = text("about_app");
        for (int i = 0; i < 5; i++) {
            phone.click("about_app");
        }
        // Five taps leave the text unchanged; the sixth inserts the build time, in the default
        // DateFormat, after the version.
        assertEquals(app, text("about_app"));
        phone.click("about_app");
        String built = DateFormat.getInstance().format(new Date(BuildConfig.TIMESTAMP));
        assertEquals(app.replace("Ver: 2_1", "Ver: 2_1 (" + built + ")"), text("about_app"));
    }
}
