/*
 * Gives every test a fresh XsviBoard with three option values preset and a Phone built around it,
 * runs under Robolectric on an 800 by 480 dp screen, and stops the phone after each test. Tests
 * call save before startWithServer or startConnected, because save writes Config.xml into the
 * app's files folder, which the started app then reads. The helpers read views by their id names,
 * walk the option buttons of the settings tree and fetch the last frame the board received.
 */
package com.rentavia.xsvi_ble;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.rentavia.xsvi_ble.stubs.FtpStandIn;
import com.rentavia.xsvi_ble.stubs.Phone;
import com.rentavia.xsvi_ble.stubs.XsviBoard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts each test with the board stand-in in reach and the FTP stand-in serving stubs/ftp. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public abstract class AppTest {
    /**
     * One vehicle whose interface name matches the board below. Tests take MY_VAN.substring(15) to
     * drop the 15-character opening tag and keep the user element, and cut 16 characters from the
     * end to drop the closing tag.
     */
    static final String MY_VAN = "<configuration><user id=\"0\" name=\"My Van\" make=\"Ford\""
            + " model=\"Transit - 2015-2019\" year=\"0\" xsvi_id=\"XSVI 0417\" xsvi_address=\"00:80:E1:26:04:17\"/></configuration>";

    protected XsviBoard board = new XsviBoard("XSVI 0417", "00:80:E1:26:04:17");
    protected Phone phone;

    @Before
    public void setUpPhone() throws Exception {
        // The values the board reports when asked: the Daytime Running Lights screen reads 0x0110,
        // where 1 checks its second choice, and Headlamp Delay reads 0x0111 as 30.
        board.options.put(0x0110, 1);
        board.options.put(0x0111, 30);
        board.options.put(0x0120, 1);
        phone = new Phone(board);
    }

    @After
    public void tearDownPhone() {
        phone.stop();
    }

    MainActivity startWithServer() throws Exception {
        phone.serve(FtpStandIn.DEFAULT_FOLDER);
        return phone.start();
    }

    /** Starts with "My Van" saved, connects to its board and waits for the board info. */
    MainActivity startConnected() throws Exception {
        save(MY_VAN);
        startWithServer();
        phone.click("buttonConnect");
        // The board info counts as arrived once the custom message contains the depot text.
        phone.waitFor("board info", () -> phone.activity.GetCustomMessage().contains("Depot"));
        return phone.activity;
    }

    void save(String config) throws Exception {
        File files = phone.app.getFilesDir();
        files.mkdirs();
        Files.write(new File(files, "Config.xml").toPath(), config.getBytes(StandardCharsets.UTF_8));
    }

    String text(String idName) {
        return ((TextView) phone.view(idName)).getText().toString();
    }

    /** The texts of the option buttons that show. */
    List<String> optionButtons() {
        List<String> texts = new ArrayList<>();
        // Checks slots 1 to 20 and keeps only the visible ones, in slot order.
        for (int i = 1; i <= 20; i++) {
            if (phone.view("buttonOption" + i).getVisibility() == View.VISIBLE) {
                texts.add(text("buttonOption" + i));
            }
        }
        return texts;
    }

    boolean checked(String idName) {
        return ((CompoundButton) phone.view(idName)).isChecked();
    }

    void type(String idName, String value) {
        ((TextView) phone.view(idName)).setText(value);
    }

    void back() {
        phone.activity.onBackPressed();
        phone.tick();
    }

    /** Opens the setting reached through these option buttons, from the top level. */
    void open(int... buttons) {
        for (int button : buttons) {
            phone.click("buttonOption" + button);
        }
        phone.tick();
    }

    /** The last command frame the board received, up to its data's end. */
    byte[] lastCommand(int length) {
        List<byte[]> commands = board.writes(XsviBoard.COMMAND);
        // copyOf keeps only the first length bytes of the frame, and pads with zeros if the frame
        // is shorter.
        return Arrays.copyOf(commands.get(commands.size() - 1), length);
    }

    List<String> items(String idName) {
        Spinner spinner = phone.view(idName);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    /** Adds a vehicle through the configure dialog, its interface found by a scan. */
    void addVehicle(String name, String make, String model) {
        phone.click("buttonAddVehicle");
        type("editVehicleName", name);
        phone.select("spinVehicleMake", make);
        phone.select("spinVehicleModel", model);
        scan();
        phone.click("buttonSave");
    }

    void scan() {
        phone.click("buttonScan");
        // addVehicle relies on this scan to pick an interface before Save; without one, Save
        // refuses with a message.
        phone.advance(6);
        phone.tick();
    }
}
