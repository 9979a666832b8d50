/*
 * Tests the vehicle list on the configure screen: adding through the configure dialog and keeping
 * the list across a restart, and refusing a blank name or a missing interface. It also covers
 * overwriting a name that differs only in case, editing, and deleting after a confirm. The rest
 * checks the ten-vehicle limit, the confirm dialog's default labels, hidden makes revealed by
 * taps, and a scan that lists only XSVI boards.
 */
package com.rentavia.xsvi_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;

import com.rentavia.xsvi_ble.stubs.XsviBoard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ManageVehiclesTest extends AppTest {
    /**
     * Collects the names of the visible rows among the ten row slots, in slot order.
     */
    List<String> listed() {
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            if (phone.view("frameManageVehicle" + i).getVisibility() == View.VISIBLE) {
                names.add(text("textVehicle" + i));
            }
        }
        return names;
    }

    @Test
    public void addedVehiclesAreListedAndKeptAcrossARestart() throws Exception {
        startWithServer();
        addVehicle("Van A", "Ford", "Transit - 2015-2019");
        addVehicle("Van B", "Ram", "ProMaster - 2014-2021");
        assertEquals(List.of("Van A", "Van B"), listed());
        String config = new String(Files.readAllBytes(new File(phone.app.getFilesDir(), "Config.xml").toPath()),
                StandardCharsets.UTF_8);
        // A saved vehicle goes into Config.xml with year 0, plus the interface name and address
        // found by the scan.
        assertTrue(config, config.contains("name=\"Van B\" make=\"Ram\" model=\"ProMaster - 2014-2021\" year=\"0\""
                + " xsvi_id=\"XSVI 0417\" xsvi_address=\"00:80:E1:26:04:17\""));
        // The activity's preferences also map the interface name to the board's address.
        assertEquals(board.address, phone.activity.getPreferences(Context.MODE_PRIVATE).getString("XSVI 0417", null));

        phone.quit();
        phone.start();
        // After the restart, the spinner starts on the first saved vehicle.
        assertEquals("Van A", ((Spinner) phone.view("spinnerVehicleSelect")).getSelectedItem());
        phone.click("buttonConfig");
        assertEquals(List.of("Van A", "Van B"), listed());
    }

    @Test
    public void aBlankNameOrAMissingInterfaceIsRefused() throws Exception {
        startWithServer();
        phone.click("buttonAddVehicle");
        // With the name cleared, the blank-name check fails first. Once a name is typed, the
        // missing interface fails next, since no scan was run.
        phone.click("buttonClearVehicleName");
        phone.click("buttonSave");
        assertEquals("Name cannot be blank", text("textMessage"));
        phone.click("buttonYes");
        type("editVehicleName", "Van A");
        phone.click("buttonSave");
        assertEquals("You must select an Interface", text("textMessage"));
        phone.click("buttonYes");
        // Each Yes closes only the message; the configure dialog stays open and no vehicle is
        // stored.
        assertTrue(phone.dialog() instanceof DialogConfigureVehicle);
        assertTrue(phone.activity.GetVehicleDataList().isEmpty());
    }

    @Test
    public void aTakenNameAsksToOverwriteAndYesReplacesTheVehicle() throws Exception {
        startWithServer();
        addVehicle("Van A", "Ford", "Transit - 2015-2019");
        // Names are compared without regard to case, so van a asks to overwrite Van A. Yes then
        // leaves one vehicle with the new name and make.
        addVehicle("van a", "Ram", "ProMaster - 2014-2021");
        assertEquals("Vehicle already exists.\r\nOverwrite \"Van A\"?", text("textMessage"));
        phone.click("buttonYes");
        assertEquals(List.of("van a"), listed());
        assertEquals("Ram", phone.activity.GetVehicleData(0).GetVehicleMake());
    }

    @Test
    public void editChangesAVehicleAndDeleteRemovesOneAfterYes() throws Exception {
        startWithServer();
        addVehicle("Van A", "Ford", "Transit - 2015-2019");
        addVehicle("Van B", "Ford", "F-150 - 2018-2020");
        // Edit opens the dialog filled from the second row; renaming it and scanning again replace
        // that vehicle in place.
        phone.click("buttonEditVehicle2");
        assertEquals("Van B", text("editVehicleName"));
        type("editVehicleName", "Van C");
        scan();
        phone.click("buttonSave");
        assertEquals(List.of("Van A", "Van C"), listed());

        phone.click("buttonDeleteVehicle1");
        assertEquals("Do you want to delete vehicle \r\n\"Van A\"?", text("textMessage"));
        // No leaves the list as it was; only Yes removes the row.
        phone.click("buttonNo");
        assertEquals(List.of("Van A", "Van C"), listed());
        phone.click("buttonDeleteVehicle1");
        phone.click("buttonYes");
        assertEquals(List.of("Van C"), listed());
    }

    @Test
    public void tenSavedVehiclesLeaveNoRoomToAddAnother() throws Exception {
        StringBuilder config = new StringBuilder("<configuration>");
        for (int i = 1; i <= 10; i++) {
            // Cuts the 15-character opening tag and the 16-character closing tag from MY_VAN,
            // leaving one user element per pass, renamed Van 1 to Van 10.
            config.append(MY_VAN.substring(15, MY_VAN.length() - 16).replace("My Van", "Van " + i));
        }
        save(config + "</configuration>");
        startWithServer();
        phone.click("buttonConfig");
        assertEquals(10, listed().size());
        // With ten vehicles the add button is disabled; one delete enables it again.
        assertFalse(phone.view("buttonAddVehicle").isEnabled());
        phone.click("buttonDeleteVehicle10");
        phone.click("buttonYes");
        assertTrue(phone.view("buttonAddVehicle").isEnabled());
    }

    @Test
    public void aConfirmGivenOnlyATitleAndAMessageShowsThem() throws Exception {
        startWithServer();
        DialogConfirm.newInstance("Title", "Message").show(phone.activity.getSupportFragmentManager(), "confirm");
        phone.tick();
        // Given only a title and a message, the no and yes buttons show A and B.
        assertEquals(List.of("Title", "Message", "A", "B"),
                List.of(text("textTitle"), text("textMessage"), text("buttonNo"), text("buttonYes")));
    }

    @Test
    public void tapsRevealHiddenThenDevelopingMakes() throws Exception {
        startWithServer();
        phone.click("buttonAddVehicle");
        assertEquals(List.of("Ford", "Ram"), items("spinVehicleMake"));
        // The make list grows by one hidden make on the third tap of the title, then by one more
        // on the sixth tap of the make label. Fewer taps change nothing.
        phone.click("title");
        phone.click("title");
        assertEquals(List.of("Ford", "Ram"), items("spinVehicleMake"));
        phone.click("title");
        assertEquals(List.of("Ford", "Nissan", "Ram"), items("spinVehicleMake"));
        for (int i = 0; i < 5; i++) {
            phone.click("textVehicleMake");
        }
        assertEquals(List.of("Ford", "Nissan", "Ram"), items("spinVehicleMake"));
        phone.click("textVehicleMake");
        assertEquals(List.of("Chevrolet", "Ford", "Nissan", "Ram"), items("spinVehicleMake"));
    }

    @Test
    public void aScanListsOnlyXsviBoards() throws Exception {
        // A board with another name is powered on before the app starts; the scan still lists only
        // the XSVI board.
        new XsviBoard("Headset", "11:22:33:44:55:66").powerOn();
        startWithServer();
        phone.click("buttonAddVehicle");
        scan();
        assertEquals(List.of("XSVI 0417"), items("spinXsvi"));
    }
}
