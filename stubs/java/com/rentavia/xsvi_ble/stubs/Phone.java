/*
 * The host's part, as a phone plays it, for running the app under Robolectric: grants the
 * permissions the app asks for (the user's Allow), switches Bluetooth on, builds BleService and
 * hands its binder to bindService (Robolectric does not create bound services), powers the XSVI
 * board stand-in on, launches MainActivity, runs the main looper while the app works, and reads
 * the screen back as text and as a PNG. Used by StartApp and by the tests.
 */
package com.rentavia.xsvi_ble.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rentavia.xsvi_ble.BleService;
import com.rentavia.xsvi_ble.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final XsviBoard board;
    public FtpStandIn ftp;
    public BleService service;
    public MainActivity activity;
    private ActivityController<MainActivity> controller;

    public Phone(XsviBoard board) {
        this.board = board;
        // Every permission is granted before launch, so no prompt ever shows here; on a phone the
        // user answers each request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        board.powerOn();
    }

    /** Starts the FTP stand-in serving folder. */
    public Phone serve(File folder) throws Exception {
        ftp = new FtpStandIn(app, folder);
        return this;
    }

    /** A new process: the app's static broadcast hub starts empty, as in a fresh process. */
    public MainActivity launch() throws Exception {
        Field hub = LocalBroadcastManager.class.getDeclaredField("mInstance");
        hub.setAccessible(true);
        hub.set(null, null);
        service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                service.onBind(new Intent(app, BleService.class)));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches and lets the start-up scan (10 s) and the data update finish. */
    public MainActivity start() throws Exception {
        launch();
        settle();
        advance(11);
        settle();
        return activity;
    }

    public void quit() {
        if (controller != null) {
            controller.pause().stop().destroy();
            settle();
            controller = null;
        }
    }

    public void stop() {
        try {
            quit();
        } finally {
            if (ftp != null) {
                ftp.stop();
            }
        }
    }

    /** Runs the main looper until the app has been quiet for a second and a half. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30000;
        while (System.currentTimeMillis() - quietSince < 1500 && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            }
            tick();
            sleep(10);
        }
    }

    /** Runs the main looper until condition holds; fails after 20 s. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "\n" + screen());
            }
            tick();
            sleep(10);
        }
        tick();
    }

    /** Runs what is due and lets the app's clock run on by one frame, so views lay out. */
    public void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Lets the app's clock run on, delayed messages included. */
    public void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The dialog in front, if one shows. */
    public DialogFragment dialog() {
        DialogFragment top = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                top = (DialogFragment) f;
            }
        }
        return top;
    }

    /** The view with that id name, in the dialog in front or else on the screen. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        DialogFragment dialog = dialog();
        View found = dialog == null ? null : dialog.getDialog().getWindow().getDecorView().findViewById(id);
        if (found == null) {
            found = activity.findViewById(id);
        }
        if (found == null) {
            throw new AssertionError("no view " + idName + " shows\n" + screen());
        }
        return (T) found;
    }

    /** Taps a view; as on a phone, a tap on a disabled view does nothing. */
    public void click(String idName) {
        View v = view(idName);
        if (!v.isEnabled()) {
            System.out.println(idName + " is disabled: the tap does nothing");
            return;
        }
        // performClick runs the listener even for a view that is hidden or covered by a dialog,
        // which a finger on a phone could not tap.
        v.performClick();
        tick();
    }

    /** Picks the item whose text is item in a spinner. */
    public void select(String idName, String item) {
        Spinner spinner = view(idName);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(item)) {
                spinner.setSelection(i);
                tick();
                return;
            }
        }
        throw new AssertionError(idName + " has no item " + item);
    }

    /** What the screen shows, and the dialog in front, as lines of text. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        dump(activity.getWindow().getDecorView(), out);
        DialogFragment dialog = dialog();
        if (dialog != null) {
            out.append("--- dialog ---\n");
            dump(dialog.getDialog().getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void dump(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = null;
        if (v instanceof CompoundButton) {
            text = (((CompoundButton) v).isChecked() ? "(x) " : "( ) ") + ((TextView) v).getText();
        } else if (v instanceof Button) {
            text = "[" + ((Button) v).getText() + "]" + (v.isEnabled() ? "" : " (disabled)");
        } else if (v instanceof TextView && ((TextView) v).length() > 0) {
            text = ((TextView) v).getText().toString();
        } else if (v instanceof ImageButton) {
            text = "[" + v.getContentDescription() + "]";
        } else if (v instanceof Spinner) {
            text = "<" + ((Spinner) v).getSelectedItem() + ">";
        }
        if (text != null) {
            out.append(text.trim()).append('\n');
        }
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Saves the screen, with the dialog in front drawn over it, as a PNG. */
    public void png(File file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.jumpDrawablesToCurrentState();
        screen.draw(canvas);
        DialogFragment dialog = dialog();
        if (dialog != null) {
            View window = dialog.getDialog().getWindow().getDecorView();
            window.jumpDrawablesToCurrentState();
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Copies a folder's files into another, keeping names (the phone's storage between runs). */
    public static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
