package com.rentavia.xsvi_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentavia.xsvi_ble.stubs.FtpStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class VehicleDataUpdateTest extends AppTest {
    @Test
    public void theServerMapAndItsVehicleFilesAreDownloadedAtStart() throws Exception {
        startWithServer();
        File folder = new File(phone.app.getFilesDir(), "VehicleDirectory");
        // Each served file must match its local copy of the same name; the name is the failure
        // message.
        for (File served : FtpStandIn.DEFAULT_FOLDER.listFiles()) {
            assertArrayEquals(served.getName(), Files.readAllBytes(served.toPath()),
                    Files.readAllBytes(new File(folder, served.getName()).toPath()));
        }
        assertFalse(phone.dialog() instanceof DialogProgress);
        phone.click("buttonHelp");
        String about = text("about_app");
        assertTrue(about, about.contains("\nData File Version: 1.1\n"));
        String today = new java.text.SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date());
        // (?s) lets .* cross line breaks, so only the end of the text is pinned: today's date, an
        // hh:mm time and the Downloaded mark.
        assertTrue(about, about.matches("(?s).*\nUpdated: " + today + ", \\d\\d:\\d\\d \\(Downloaded\\)"));
        assertEquals("Not Connected to a Board", text("about_board"));
    }

    @Test
    public void withTheServerUnreachableTheAlertShowsAndTheBundledMapIsUsed() throws Exception {
        // Nothing is served here, so the update cannot reach the FTP host.
        phone.start();
        assertTrue(phone.dialog() instanceof DialogAlert);
        assertEquals("No Internet Connection", text("textTitle"));
        phone.click("buttonOk");
        phone.settle();
        assertEquals(null, phone.dialog());
        phone.click("buttonAddVehicle");
        phone.settle();
        // These makes come from the map the app ships with, since none was downloaded.
        assertEquals(List.of("Ford", "Ram"), items("spinVehicleMake"));
    }

    @Test
    public void aLocalVehicleFileNewerThanTheServersIsKept() throws Exception {
        File folder = new File(phone.app.getFilesDir(), "VehicleDirectory");
        folder.mkdirs();
        File mine = new File(folder, "Vehicle_FORD_TRANSIT.xml");
        Files.write(mine.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        // 172,800,000 ms ahead of now makes the local copy newer than the served one.
        mine.setLastModified(System.currentTimeMillis() + 2 * 24 * 3600 * 1000L);
        startWithServer();
        assertEquals("mine", new String(Files.readAllBytes(mine.toPath()), StandardCharsets.UTF_8));
        // The other vehicle file still downloads, so only the newer local one was spared.
        assertTrue(new File(folder, "Vehicle_FORD_F150.xml").length() > 100);
    }

    @Test
    public void aFailedTransferLeavesTheLocalMapAsItWas() throws Exception {
        // A temporary folder serves every file but mapVehicles.xml, so the map transfer fails
        // while the server is up.
        File served = Files.createTempDirectory("ftp").toFile();
        for (File file : FtpStandIn.DEFAULT_FOLDER.listFiles()) {
            if (!file.getName().equals("mapVehicles.xml")) {
                Files.copy(file.toPath(), new File(served, file.getName()).toPath());
            }
        }
        File folder = new File(phone.app.getFilesDir(), "VehicleDirectory");
        folder.mkdirs();
        File map = new File(folder, "mapVehicles.xml");
        Files.copy(new File(FtpStandIn.DEFAULT_FOLDER, "mapVehicles.xml").toPath(), map.toPath());
        byte[] before = Files.readAllBytes(map.toPath());
        phone.serve(served).start();
        assertEquals("No Internet Connection", text("textTitle"));
        assertArrayEquals(before, Files.readAllBytes(map.toPath()));
        assertFalse(new File(folder, "mapVehicles.xml.part").exists());
    }
}
