/*
 * Presses each action bar button in turn on an app started with one saved vehicle and no
 * connection, and checks each one's effect: a toast for the ODB2 and tire pressure buttons, the
 * add-vehicle button shown by Config, Not Connected under Settings, the about dialog that OK
 * closes, and Back finishing the activity.
 */
package com.rentavia.xsvi_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ActionBarTest extends AppTest {
    @Test
    public void eachActionBarButtonDoesItsPart() throws Exception {
        save(MY_VAN);
        startWithServer();
        phone.click("buttonODB2");
        assertEquals("ODB2 clicked", ShadowToast.getTextOfLatestToast());
        phone.click("buttonTPM");
        assertEquals("Tire Pressure Monitor clicked", ShadowToast.getTextOfLatestToast());
        phone.click("buttonConfig");
        assertTrue(phone.view("buttonAddVehicle").isShown());
        phone.click("buttonSettings");
        assertEquals("Not Connected", text("textConnectionState"));
        phone.click("buttonHelp");
        assertTrue(phone.dialog() instanceof DialogAbout);
        phone.click("buttonOK");
        assertNull(phone.dialog());
        phone.click("buttonBack");
        assertTrue(phone.activity.isFinishing());
    }
}
