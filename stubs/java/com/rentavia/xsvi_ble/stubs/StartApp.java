/*
 * The start: runs the app under Robolectric, its host here, with the two stand-ins (XsviBoard and
 * FtpStandIn), as README.md shows. Prints what each screen shows and saves it as target/<name>.png.
 *
 * -Dsteps="step; step; ..." drives the app as a user would, one step at a time:
 *   click ID [times] | type ID TEXT | select ID ITEM | back | wait SECONDS | can ID HEXBYTES |
 *   ftp on|off | restart | board | shot NAME
 * -Dphone=DIR keeps the app's storage (Config.xml, preferences, vehicle files) in DIR between runs.
 * -Dftp=off starts with the FTP server unreachable.
 */
package com.rentavia.xsvi_ble.stubs;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class StartApp {
    private Phone phone;

    @Test
    public void start() throws Exception {
        phone = new Phone(new XsviBoard("XSVI 0417", "00:80:E1:26:04:17"));
        phone.board.options.put(0x0110, 1);
        phone.board.options.put(0x0111, 30);
        phone.board.options.put(0x0120, 1);
        if (!"off".equals(System.getProperty("ftp"))) {
            phone.serve(FtpStandIn.DEFAULT_FOLDER);
        }
        String storage = System.getProperty("phone");
        if (storage != null) {
            Phone.copy(new File(storage).toPath(), phone.app.getDataDir().toPath());
        }
        phone.launch();
        phone.tick();
        shot("launch");
        phone.settle();
        phone.advance(11);
        phone.settle();
        shot("start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (!step.isBlank()) {
                System.out.println("> " + step.trim());
                run(List.of(step.trim().split("\\s+", 3)));
                phone.settle();
            }
        }
        if (!steps.isBlank()) {
            shot("end");
        }
        if (storage != null) {
            phone.quit();
            Phone.copy(phone.app.getDataDir().toPath(), new File(storage).toPath());
        }
        phone.stop();
    }

    private void run(List<String> w) throws Exception {
        switch (w.get(0)) {
            case "click":
                for (int i = w.size() > 2 ? Integer.parseInt(w.get(2)) : 1; i > 0; i--) {
                    phone.click(w.get(1));
                }
                break;
            case "type":
                ((android.widget.TextView) phone.view(w.get(1))).setText(w.size() > 2 ? w.get(2) : "");
                break;
            case "select":
                phone.select(w.get(1), w.get(2));
                break;
            case "back":
                // On a phone, a back press goes to a showing dialog first; calling the activity's
                // onBackPressed here skips the dialog.
                phone.activity.onBackPressed();
                break;
            case "wait":
                phone.advance(Integer.parseInt(w.get(1)));
                break;
            case "can":
                phone.board.receiveCanFrame(Integer.decode(w.get(1)), false, hex(w.get(2)));
                break;
            case "ftp":
                if (w.get(1).equals("off")) {
                    phone.ftp.stop();
                } else {
                    phone.serve(FtpStandIn.DEFAULT_FOLDER);
                }
                break;
            case "restart":
                phone.quit();
                phone.start();
                break;
            case "board":
                System.out.println("board: connected=" + phone.board.isConnected() + " options=" + phone.board.options
                        + " clock=" + hex(phone.board.clock) + " notifications=" + phone.board.enabled);
                for (Map.Entry<UUID, List<byte[]>> e : phone.board.written.entrySet()) {
                    for (byte[] value : e.getValue()) {
                        System.out.println("board: " + e.getKey().toString().substring(4, 8) + " <- " + hex(value));
                    }
                }
                break;
            case "shot":
                shot(w.get(1));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + w);
        }
    }

    private void shot(String name) throws Exception {
        System.out.println("=== " + name + " ===\n" + phone.screen());
        phone.png(new File("target/" + name + ".png"));
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
