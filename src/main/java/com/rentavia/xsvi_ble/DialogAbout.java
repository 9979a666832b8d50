/*
 * Shows an untitled About dialog with three info panels and an OK button. onCreateView inflates
 * the layout and caches the text views, then onActivityCreated fills them. Device details come
 * from the platform Build fields and display metrics, board and vehicle details come from the
 * hosting MainActivity and BleService when a BLE link is up, and app details come from
 * setAppAboutInfo. Taps on the app panel are counted, and after five of them the app panel is
 * rebuilt with the build date.
 */
package com.rentavia.xsvi_ble;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class DialogAbout extends DialogFragment implements android.view.View.OnClickListener {
    private TextView about_device;
    private TextView about_app;
    private TextView about_board;
    private TextView about_vehicle;
    private Button button_ok;
    /**
     * Counts taps on the app panel; onClick compares it with five, and onHiddenChanged sets it
     * back to zero.
     */
    private int about_app_clicks = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The title bar must be dropped before the dialog's content is set, so it is requested
        // here while the view is being built.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.layout_about, container, false);
        about_device = (TextView) view.findViewById(R.id.about_device);
        about_app= (TextView) view.findViewById(R.id.about_app);
        // The app panel and the OK button share this fragment as click listener; onClick tells
        // them apart by view id.
        about_app.setOnClickListener(this);
        about_device= (TextView) view.findViewById(R.id.about_device);
        about_board = (TextView) view.findViewById(R.id.about_board);
        about_vehicle= (TextView) view.findViewById(R.id.about_vehicle);
        button_ok = (Button) view.findViewById(R.id.buttonOK);
        button_ok.setOnClickListener(this);

        return view;
    }

    /**
     * Runs after onCreateView, so the cached text views are already set. The activity is cast to
     * MainActivity here and below, so the dialog only works when hosted by that activity.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        DisplayMetrics dm = new DisplayMetrics();
        // Fills dm with the default display's size in pixels and its physical dots per inch, used
        // in the Dimens and Dpi lines.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Context context = getActivity().getApplicationContext();
        // about device
        String model_info = "Model: " + android.os.Build.MANUFACTURER + "  " + android.os.Build.MODEL;
        String os_info = "\nOS: " + android.os.Build.VERSION.RELEASE + " - API: " + android.os.Build.VERSION.SDK_INT;
        String screen_info = "\nDisplay: " + GetScreenSize();
        String density_info = "\n    Dimens: " + dm.widthPixels + "W x " + dm.heightPixels + "H";
        density_info += "\n    Density: " + getDensityName(context);
        // Dpi values are printed with two decimals, so 420.0 becomes 420.00.
        density_info += "\n      - Dpi: " + String.format("%.2f", dm.xdpi) + "W x "
                + String.format("%.2f", dm.ydpi) + "H";
        String device = model_info;
        device += os_info;
        device += screen_info;
        device += density_info;
        about_device.setText(device);
        // about board
        if(((MainActivity) getActivity()).bleConnected) {
            device = "Model - Address: " + ((MainActivity)getActivity()).GetConnectedDeviceData() + "\nVersion: " + BleService.GetBoardSoftwareVersion();
            device += "\nBLE\n    HW Version: " + BleService.GetBLEHardwareVersion();
            device += "\n    FW Version: " + BleService.GetBLEFirmwareVersion();
            about_board.setText(device);
            // about vehicle
            String vehicle;
            VehicleData vd = ((MainActivity) getActivity()).GetVehicleData();
            String vehicle_id  = String.valueOf(vd.GetVehicleId());
            String make = vd.GetVehicleMake();
            String model = vd.GetVehicleModel();
            String year = vd.GetVehicleYear();
            String custom_message =  ((MainActivity) getActivity()).GetCustomMessage();
            Log.i("^^^^^^^","Make: " + make + " model: " + model + "  custom: " + custom_message);
            vehicle = "ID: " + vehicle_id;
            // custom_message goes on its own line after the year, with no label.
            vehicle += "\nMake: " + make + "\nModel: " + model + "\nYear: " + year + "\n" + custom_message;
                        about_vehicle.setText(vehicle);
        } else {
            about_board.setText("Not Connected to a Board");
            about_vehicle.setText("Not Connected to a Board");
        }

        // about app
        setAppAboutInfo(false);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds the app panel text from the package version name, the data file version from
     * VehicleFile and the map file time from MainActivity. BuildConfig.TIMESTAMP is read as epoch
     * milliseconds and formatted in the default locale's short date-time style. That build time is
     * appended after the version only when show_build_date is true.
     */
    private void setAppAboutInfo(boolean show_build_date) {
        DateFormat dtf = DateFormat.getInstance();
        String bd = dtf.format(new Date(BuildConfig.TIMESTAMP));
        String app_info = "Name: AX-CUSTOM-BT";
        app_info += "\nVer: " + getVersionName();
        if (show_build_date) app_info += " (" + bd + ")";
        app_info += "\nCompile SDK: 31";
        app_info += "\nMin SDK: 21";
        app_info += "\nData File Version: " + VehicleFile.GetMapFileVersion();
        app_info += "\nUpdated: " + ((MainActivity) getActivity()).GetMapFileDateTime();
        about_app.setText(app_info);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Resets the tap count, so after the fragment is hidden or shown again the build date
        // needs a fresh run of taps.
        about_app_clicks = 0;
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == button_ok.getId()) {
            dismiss();
        } else {
            // repeated taps on the app info reveal the build date
            if ( id == about_app.getId()) {
                about_app_clicks++;
                // The test is strictly greater than five, so the sixth tap shows the build date
                // and every later tap rebuilds the same text.
                if (about_app_clicks > 5) {
                    setAppAboutInfo(true);
                }
            }
        }
    }

    private String GetScreenSize() {
        // Masking keeps only the size bits of screenLayout; any value other than the four named
        // sizes, such as undefined, yields "?".
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        String size;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE :
                size = "Large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL :
                size = "Normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL :
                size = "Small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                size = "X-Large";
                break;
            default:
                size = "?";
                break;
        }
        return size;
    }

    private String getVersionName() {
        String packageName = getActivity().getPackageName();
        String versionName = "";
        try {
            // If the package lookup throws, the empty string set above is returned.
            versionName = getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Maps the density scale to a bucket name by checking thresholds from the highest down, so the
     * first match wins. For example, 2.625 fails 4.0 and 3.0 but passes 2.0, giving xhdpi;
     * anything under 1.0 is ldpi.
     */
    private static String getDensityName(Context context) {
        double density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }
}
