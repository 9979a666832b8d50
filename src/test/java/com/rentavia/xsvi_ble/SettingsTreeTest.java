/*
 * Tests the settings tree of a connected app: group buttons lead to subgroups and parameters, Back
 * climbs one level at a time and finishes the activity at the top, and a disabled parameter gets
 * no button. Parameter screens read their option value from the board on opening and send the new
 * value on a radio choice or keypad Enter, which the board then stores. A vehicle file with no
 * selected option is also loaded on its own, and the numeric keypad is tested alone for range and
 * sign.
 */
package com.rentavia.xsvi_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTreeTest extends AppTest {
    @Test
    public void groupsLeadToSubGroupsAndParametersAndBackGoesUpALevel() throws Exception {
        startConnected();
        // Lighting is top-level button 1, and Exterior is its second subgroup.
        open(1);
        assertEquals(List.of("Interior", "Exterior"), optionButtons());
        assertEquals("Lighting", text("textConnectionState"));
        open(2);
        assertEquals(List.of("Daytime Running Lights", "Headlamp Delay"), optionButtons());
        back();
        assertEquals(List.of("Interior", "Exterior"), optionButtons());
        back();
        assertEquals(List.of("Lighting", "Clock", "Security"), optionButtons());
        assertEquals("Settings", text("textConnectionState"));
        assertFalse(phone.activity.isFinishing());
        back();
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void aDisabledParameterGetsNoButtonAndTheShownOnesOpenTheirOwn() throws Exception {
        startConnected();
        // With Daytime Running Lights disabled, Headlamp Delay moves up to button 1, and its title
        // joins the subgroup and parameter names.
        phone.activity.GetParameterGroups().GetGroup(0).GetGroup(1).GetParameter(0).SetEnabled(false);
        open(1, 2);
        assertEquals(List.of("Headlamp Delay"), optionButtons());
        open(1);
        assertEquals("Exterior - Headlamp Delay", text("textConnectionState"));
    }

    @Test
    public void aParameterWithoutASelectedOptionLoadsWithItsOptions() throws Exception {
        startWithServer();
        // The file goes in VehicleDirectory under the app's files folder as Vehicle_Test.xml,
        // matching the name Test passed to ReadVehicleFile. Its radio parameter has two id_option
        // entries and no selected one.
        Files.write(new File(phone.app.getFilesDir(), "VehicleDirectory/Vehicle_Test.xml").toPath(),
                ("<vehicle Manufacturer=\"Ford\" Model=\"Transit\" year=\"2015\" Id=\"7\"><group label=\"Lighting\">"
                + "<parameter label=\"Lights\" type=\"radio\" id=\"0x0110\"><id_option label=\"Off\" value=\"0\"/>"
                + "<id_option label=\"On\" value=\"1\"/></parameter></group></vehicle>").getBytes(StandardCharsets.UTF_8));
        VehicleData vehicle = new VehicleData();
        VehicleData.ReadVehicleFile("Test", vehicle);
        assertEquals(2, vehicle.GetGroup().GetGroup(0).GetParameter(0).NumberOptions());
    }

    @Test
    public void aRadioParameterShowsTheBoardValueAndSendsTheChosenOne() throws Exception {
        startConnected();
        open(1, 2, 1);
        // Opening sends the read command 5, 0, 0x10, 1 for option 0x0110, and the board's value 1
        // checks the second choice.
        phone.waitFor("the option state", () -> checked("radioOption2"));
        assertArrayEquals(new byte[] {5, 0, 0x10, 1}, lastCommand(4));
        assertEquals("Exterior - Daytime Running Lights", text("textConnectionState"));
        assertEquals(List.of("Off", "On", "Auto"), List.of(text("radioOption1"), text("radioOption2"), text("radioOption3")));

        phone.click("radioOption3");
        assertEquals("Daytime Running Lights set to Auto", ShadowToast.getTextOfLatestToast());
        // Picking Auto sends command 10 with the zero-based index 2, and the board stores 2.
        assertArrayEquals(new byte[] {10, 0, 0x10, 1, 2, 0}, lastCommand(6));
        assertEquals(Integer.valueOf(2), board.options.get(0x0110));

        back();
        open(1);
        // Reopening reads 2 back, which moves the check from On to Auto.
        phone.waitFor("the new option state", () -> checked("radioOption3"));
        assertFalse(checked("radioOption2"));
    }

    @Test
    public void anOptionTheBoardLacksShowsNotAvailable() throws Exception {
        startConnected();
        open(3, 1);
        // The board lacks this option, so a single unclickable row says so and the other rows are
        // hidden.
        phone.waitFor("the option state", () -> text("radioOption1").equals("Option Not Available"));
        assertFalse(phone.view("radioOption1").isClickable());
        assertFalse(phone.view("radioOption2").isShown());
    }

    @Test
    public void aNumericParameterIsEditedOnTheKeypadAndSent() throws Exception {
        startConnected();
        open(1, 2, 2);
        phone.waitFor("the option state", () -> text("textOption1").equals("30"));
        // The read command for 0x0111 goes out on opening, and the board's 30 fills the field.
        assertArrayEquals(new byte[] {6, 0, 0x11, 1}, lastCommand(4));
        phone.click("textOption1");
        assertEquals("30", text("textData"));
        assertEquals("Range: 5 — 120", text("textRange"));
        // Typing replaces the opening 30: 9, then 99; a third 9 is refused because 999 exceeds
        // 120. Backspace gives 9, then clear gives 0 and the 4 key gives 4, both below 5 with
        // Enter off, and 47 is in range.
        press(new String[] {"button_9", "button_9", "button_9", "button_backspace", "button_clear", "button_4", "button_7"},
                new String[] {"9", "99", "99", "9", "0", "4", "47"},
                new boolean[] {true, true, true, true, false, false, true});
        // Enter closes the keypad, shows 47 and sends it to the board.
        phone.click("button_enter");
        assertEquals(null, phone.dialog());
        assertEquals("47", text("textOption1"));
        assertEquals("Headlamp Delay set to 47", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(47), board.options.get(0x0111));

        // Cancel hands back the value the keypad opened with: the one the board last reported.
        phone.click("textOption1");
        phone.click("button_1");
        phone.click("button_cancel");
        assertEquals("30", text("textOption1"));
        assertEquals(Integer.valueOf(30), board.options.get(0x0111));
    }

    /** Presses the keypad's keys and checks what shows and whether Enter is enabled after each. */
    void press(String[] keys, String[] shown, boolean[] enter) {
        for (int i = 0; i < keys.length; i++) {
            phone.click(keys[i]);
            assertEquals(keys[i], shown[i], text("textData"));
            assertEquals(keys[i], enter[i], phone.view("button_enter").isEnabled());
        }
    }

    /** Shows the keypad, presses the keys, then cancels. */
    void keypad(DialogNumericKeypad keypad, String[] keys, String[] shown, boolean[] enter) {
        keypad.show(phone.activity.getSupportFragmentManager(), "keypad");
        phone.tick();
        press(keys, shown, enter);
        phone.click("button_cancel");
    }

    @Test
    public void theKeypadKeepsEachEntryASignedNumberInRange() throws Exception {
        startWithServer();
        // With bounds 5 and 1, the 7 key is refused, and the 0 shown stays below 1, so Enter is
        // off.
        keypad(DialogNumericKeypad.newInstance("0", 5, 1, 0), new String[] {"button_7"}, new String[] {"0"},
                new boolean[] {false});
        // With bounds 5 and -5, the sign key makes -1, and 3 gives -13, below -5, with Enter off.
        // Two backspaces reach 0, and 9 is refused as over 5 while the display turns to +0.
        keypad(DialogNumericKeypad.newInstance("1", 5f, -5f, 1),
                new String[] {"button_plus_minus", "button_3", "button_backspace", "button_backspace", "button_9"},
                new String[] {"-1", "-13", "-1", "0", "+0"}, new boolean[] {true, false, true, true, true});
        // Clear shows 0, below the lower bound 1, so Enter is off.
        keypad(DialogNumericKeypad.newInstance("2", 5f, 1f, 1), new String[] {"button_clear"}, new String[] {"0"},
                new boolean[] {false});
    }
}
