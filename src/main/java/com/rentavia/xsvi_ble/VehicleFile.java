/*
 * Keeps the device's local copy of the vehicle map file and vehicle files in step with an FTP
 * server, using static state shared across background threads. UpdateVehicleMapFile stores the
 * activity, registers the local broadcast receiver and downloads the map file. The success
 * broadcast from that download makes the receiver parse the map into vehicle_map_data and then
 * list the server's vehicle files, and the listing's own broadcast starts the download of newer
 * files on another thread. Each stage polls the FtpHandler status in a sleep loop, so
 * UpdateVehicleMapFile must run first: it sets mainActivity and the first ftp_handler that later
 * stages use. The remaining methods open, list and check files under the app's vehicle directory.
 */
package com.rentavia.xsvi_ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.net.ftp.FTPFile;
import org.xmlpull.v1.XmlPullParser;

import static com.rentavia.xsvi_ble.FtpHandler.REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_SUCCESS;
import static com.rentavia.xsvi_ble.FtpHandler.REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_WAITING;

public class VehicleFile {
    /**
     * Parsed map entries; UpdateVehicleMapFile replaces it with an empty list and each map parse
     * appends to it, so it stays empty until a parse has run.
     */
    public static ArrayList<VehicleMapData> vehicle_map_data;
    /**
     * Server files selected for download by UpdateVehicleFileList; it is replaced only on a
     * successful listing, so after a failure it keeps the previous list, or null before the first
     * success.
     */
    private static ArrayList<VehicleFileData> Vehicle_files_on_server;
    private static File map_vehicles_file;
    private static String map_vehicles_file_name = "mapVehicles.xml";
    /**
     * Both parts start as "0" and are overwritten from the version tag's major and minor
     * attributes when the map file is parsed.
     */
    private static String map_file_version_major = "0";
    private static String map_file_version_minor = "0";
    private static long last_file_download_time = 0L;
    private static FTPFile vehicle_file_array [];
    /**
     * Replaced by each UpdateVehicleMapFile and UpdateVehicleFileList thread;
     * DownloadNewVehicleFilesFromServer uses whichever instance was stored last, which is the one
     * whose listing just finished.
     */
    private static FtpHandler ftp_handler;
    private static final String VEHICLE_DIRECTORY = "VehicleDirectory";
    private static String download_file_name = "mapVehicles.xml";
    /**
     * Set only by UpdateVehicleMapFile; most other methods dereference it, so calling them earlier
     * throws NullPointerException.
     */
    private static MainActivity mainActivity;
    final static String VEHICLE_FILE_LIST_UPDATED = "VEHICLE_FILE_LIST_UPDATED";
    final static String VEHICLE_MAP_FILE_DOWNLOADED = "VEHICLE_MAP_FILE_DOWNLOADED";

    /**
     * Chains the update stages on the main thread: a finished map download triggers parsing and
     * the server listing, and a finished listing starts the file download on a new thread because
     * that step blocks while polling.
     */
    private static final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case VEHICLE_MAP_FILE_DOWNLOADED:
                    Log.i("VehicleFile", "VEHICLE_MAP_FILE_DOWNLOADED");
                    // Passes the static list, so parsed entries accumulate there rather than in a
                    // fresh list.
                    BuildMapFileData(map_vehicles_file_name, vehicle_map_data);
                    UpdateVehicleFileList();
                    break;

                case VEHICLE_FILE_LIST_UPDATED:
                    //Download the new vehicle files from the server, off the main thread
                    new Thread(VehicleFile::DownloadNewVehicleFilesFromServer).start();
                    break;
            }
        }
    };

    /**
     * Returns "0.0" until a version tag has been parsed.
     */
    static String GetMapFileVersion() {
        return map_file_version_major + "." + map_file_version_minor;
    }

    /**
     * One vehicle tag from the map file; BuildMapFileData fills the fields from its attributes and
     * builds file_name from vehicle_type.
     */
    protected static class VehicleMapData {
        String Manufacturer;
        String Model;
        String Years;
        String vehicle_type;
        String file_name;
        int id;
    }

    /**
     * file_date holds the server timestamp in epoch milliseconds.
     */
    public static class VehicleFileData {
        String file_name;
        long   file_date;
    }

    //Get the current list of vehicle files on the ftp server
    static void UpdateVehicleFileList() {

        // Runs on the caller's thread against the handler left by an earlier stage, so ftp_handler
        // must already be set; the background thread below then replaces it with a new handler.
        ftp_handler.UpdateRemoteFileStatus(null);

        new Thread(new Runnable() {
            public void run() {
                try {
                    ftp_handler = new FtpHandler(mainActivity);

                    ftp_handler.UpdateRemoteFileStatusInBackground(null);

                    FtpHandler.REMOTE_DOWNLOAD_STATUS remote_download_status;
                    // Polls every millisecond while the status is waiting; any other status ends
                    // the loop.
                    do {
                        remote_download_status = ftp_handler.GetRemoteDownloadStatus();
                        Thread.sleep(1);
                    } while (remote_download_status == REMOTE_DOWNLOAD_WAITING);

                    if (remote_download_status == REMOTE_DOWNLOAD_SUCCESS) {
                        Vehicle_files_on_server = new ArrayList<>();
                        vehicle_file_array = ftp_handler.GetVehicleFileList();

                        for (int ii=0; vehicle_file_array.length > ii; ++ii) {
                            FTPFile ffile = vehicle_file_array[ii];
                            String file_name = ffile.getName();
                            // Only names beginning with Vehicle are considered; other entries,
                            // such as mapVehicles.xml, are skipped.
                            if (file_name.startsWith("Vehicle")) {
                                // Returns 0 when there is no local copy, which puts the limit one
                                // day below zero, so any server file with a non-negative timestamp
                                // is selected.
                                long local_file_time = GetVehicleFileTime(file_name);
                                VehicleFileData vehicle_data = new VehicleFileData();
                                vehicle_data.file_name = file_name;
                                vehicle_data.file_date = ffile.getTimestamp().getTimeInMillis();
                                Calendar server_time = Calendar.getInstance();
                                server_time.setTimeInMillis(vehicle_data.file_date);

                                //Download if the server file is newer than one day before the local file time
                                long limit_time = local_file_time - (60 * 60 * 24 * 1000);
                                // Used only to format the log output below.
                                SimpleDateFormat p = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
                                // Example: a local copy modified at 1,000,000,000 ms gives a limit
                                // of 913,600,000 ms, so a server stamp of 950,000,000 ms is
                                // selected even though it is older than the local copy, while
                                // 900,000,000 ms is not.
                                if (limit_time < vehicle_data.file_date) {
                                    Vehicle_files_on_server.add(vehicle_data);
                                    Log.i(file_name, "Server Time = "
                                            + p.format(server_time.getTime())
                                            + " Last Download Time = "
                                            + p.format(local_file_time)
                                            + " Update Time = "
                                            + p.format(limit_time)
                                            + "  >>> DOWNLOAD");

                                }
                                else {
                                    Log.i(file_name, "Server Time = "
                                            + p.format(server_time.getTime())
                                            + " Last Download Time = "
                                            + p.format(local_file_time)
                                            + " Update Time = "
                                            + p.format(limit_time));
                                }
                            }
                        }
                    } else {
                        DisplayInternetFailMessage();
                    }
                } catch (Exception e) {
                    Log.e("ftp_handler error ", String.valueOf(e.getMessage()));
                }
                // Broadcast whether the listing succeeded, failed or threw, so the download stage
                // always runs afterwards.
                Intent intent = new Intent(VEHICLE_FILE_LIST_UPDATED);
                LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent);
            }
        }).start();
    }

    public static ArrayList<VehicleFileData> GetVehicle_files_on_server() {
        return Vehicle_files_on_server;
    }

    public static ArrayList<VehicleMapData> GetVehicleMapFiles() {
        return vehicle_map_data;
    }

    //Display a message to notify user of Internet connection failure
    private static void DisplayInternetFailMessage() {
        // Shows an alert and dismisses the progress dialog through the activity; callers invoke it
        // from background threads.
        mainActivity.DisplayAlert("No Internet Connection",
                "Connect to the Internet to enable download of the latest Vehicle List");
        mainActivity.DismissProgressDialog();
    }

    //Update the map data used to select vehicles
    static void UpdateVehicleMapFile(MainActivity activity) {
        final String remote_target_map_file = "mapVehicles.xml";
        mainActivity = activity;
        // Clears the parsed entries before the download that refills them.
        vehicle_map_data = new ArrayList<>();

        // Create a new filter
        IntentFilter filter = new IntentFilter();
        // Add actions to filter
        filter.addAction(VEHICLE_MAP_FILE_DOWNLOADED);
        filter.addAction(VEHICLE_FILE_LIST_UPDATED);

        // Register new receiver
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(broadcastReceiver, filter);

        // Resets the name so the asset copy, the download and the later parse all use
        // mapVehicles.xml.
        map_vehicles_file_name = "mapVehicles.xml";

        new Thread(new Runnable() {
            public void run() {
                try {
                    File vehicle_directory = new File(mainActivity.getFilesDir(), VEHICLE_DIRECTORY);
                    if (!vehicle_directory.isDirectory()) {
                        vehicle_directory.mkdirs();
                    }

                    map_vehicles_file = new File(vehicle_directory, map_vehicles_file_name);
                    //Copy the file from the assets folder
                    if (!map_vehicles_file.exists()) {
                        // The bundled asset under Vehicles/ seeds the local copy so a map file
                        // exists even before any download.
                        CopyAssetFile(map_vehicles_file_name);
                    }

                    ftp_handler = new FtpHandler(mainActivity);
                    if (vehicle_directory.isDirectory()) {
                        // Downloads the remote mapVehicles.xml into the vehicle directory under
                        // the same local name.
                        ftp_handler.DownloadFileInBackground(map_vehicles_file_name, vehicle_directory, remote_target_map_file);
                        FtpHandler.REMOTE_DOWNLOAD_STATUS remote_download_status;
                        // Polls every 10 ms while the status is waiting.
                        do {
                            remote_download_status = ftp_handler.GetRemoteDownloadStatus();
                            Thread.sleep(10);
                        } while (remote_download_status == REMOTE_DOWNLOAD_WAITING);
                        Log.i("UpdateVehicleMapFile", "Status = " + remote_download_status);
                        if (remote_download_status == REMOTE_DOWNLOAD_SUCCESS) {
                            // The receiver handles this broadcast by parsing the map and starting
                            // the server listing; the local file's modified time is then set to
                            // now.
                            SendMapFileDownloadedMessage();
                            FtpHandler.UpdateFileModifiedDate(vehicle_directory, remote_target_map_file, System.currentTimeMillis());
                        } else {
                            DisplayInternetFailMessage();
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including an interrupted wait, is logged and ends the stage
                    // without a broadcast, so the later stages do not run.
                    Log.e("ftp_handler error ", String.valueOf(e.getMessage()));
                }
            }
        }).start();

    }

    static String GetMapVehicleFileName() {
        return map_vehicles_file_name;
    }

    public static ArrayList<String> GetAvailableVehicleList() {
        return GetCurrentFileList();
    }

    //A list of the vehicle file names currently loaded
    private static ArrayList<String> GetCurrentFileList() {
        ArrayList<String> list_of_files = new ArrayList<>();

        File vehicle_directory = new File(mainActivity.getFilesDir(), VEHICLE_DIRECTORY);
        if (!vehicle_directory.isDirectory()) {
            vehicle_directory.mkdirs();
        }

        //Collect the names of the files in the directory
        if (vehicle_directory.isDirectory()) {
            // Every entry in the directory is listed, the map file as well as vehicle files.
            File[] arrayFiles = vehicle_directory.listFiles();
            for (File arrayFile : arrayFiles) {
                list_of_files.add(arrayFile.getName());
            }
        }
        return list_of_files;
    }

    //A list of the vehicle file names and time stamp values from the shared preferences
    private static HashMap<String, String> GetSharedPreferenceFileList() {
        // Keys are kept only when they start with Vehicle_, and each value is stored as its string
        // form whatever type it was saved as.
        HashMap<String, String> vehicle_files = new HashMap<>();
        // Reads the activity's own preferences file, not the app's default shared preferences.
        SharedPreferences shared_pref = mainActivity.getPreferences(Context.MODE_PRIVATE);
        Map<String, ?> vehicle_var = shared_pref.getAll();
        Set<? extends Map.Entry<String, ?>> pref_set = vehicle_var.entrySet();
        for (Map.Entry<String, ?> stringMap : pref_set) {
            String preference_id = stringMap.getKey();
            if (preference_id.startsWith("Vehicle_")) {
                Log.i("Vehicle Version IDs", preference_id + ": " + stringMap.getValue().toString());
                vehicle_files.put(preference_id, stringMap.getValue().toString());
            }
        }
        return vehicle_files;
    }

    //Remove entries in the hash map that do not exist in the vehicle directory
    private static void RemoveNonExistentFiles(
            ArrayList<String> list_of_files, HashMap<String, String> vehicle_files) {
        // Removal goes through the iterator, since removing from the map directly while looping
        // would throw ConcurrentModificationException.
        Iterator<Map.Entry<String, String>> iterator = vehicle_files.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String file_entry = entry.getKey();
            // Keys are matched against exact file names, so an entry survives only if a file of
            // that name is in the list.
            int ndx = list_of_files.indexOf(file_entry);
            if (ndx < 0) {
                //Remove entry from the map
                iterator.remove();
            }
        }
    }

    private static void SendMapFileDownloadedMessage() {
        Intent intent = new Intent(VEHICLE_MAP_FILE_DOWNLOADED);
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent);
    }

    private static void UpdateServerFileList() {
    }

    //Determine if the vehicle file is on the local device
    private static boolean FileExistsInVehicleDirectory(String file_name) {
        // The directory is created if missing, so false comes back only when the directory still
        // cannot be made or the file is absent.
        File vehicle_directory = new File(mainActivity.getFilesDir(), VEHICLE_DIRECTORY);
        if (!vehicle_directory.isDirectory()) {
            vehicle_directory.mkdirs();
        }

        if (vehicle_directory.isDirectory()) {
            File new_file = new File(vehicle_directory, file_name);
            return new_file.exists();
        }
        return false;
    }

    //Determine if the file is in local storage
    static boolean FileExistsInLocalStorage(String file_name) {
        // Checks the root of the files directory, not the vehicle directory.
        File new_file = new File(mainActivity.getFilesDir(), file_name);
        if (new_file.exists()) {
            return true;
        }

        return false;
    }

    //Get an input stream to read the vehicle map file
    public static InputStream GetVehicleMapFileStream(String file_name) {

        // Null is returned when the file is absent or opening fails; the caller owns the returned
        // stream and must close it.
        InputStream map_data = null;

        try {
            File vehicle_directory = new File(mainActivity.getFilesDir(), VEHICLE_DIRECTORY);
            if (!vehicle_directory.isDirectory()) {
                vehicle_directory.mkdirs();
            }

            if (vehicle_directory.isDirectory()) {
                File map_file = new File(vehicle_directory, file_name);
                if (map_file.exists()) {
                    map_data = new FileInputStream(map_file);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return map_data;
    }

    //Get an input stream to read the vehicle file
    public static InputStream GetVehicleFileStream(String vehicle_name) {

        InputStream vehicle_data = null;

        try {
            File vehicle_directory = new File(mainActivity.getFilesDir(), VEHICLE_DIRECTORY);
            if (!vehicle_directory.isDirectory()) {
                vehicle_directory.mkdirs();
            }

            if (vehicle_directory.isDirectory()) {
                // The stored name is the given name prefixed with Vehicle_; for example, Truck.xml
                // opens Vehicle_Truck.xml.
                File vehicle_file = new File(vehicle_directory, "Vehicle_" + vehicle_name);
                if (vehicle_file.exists()) {
                    vehicle_data = new FileInputStream(vehicle_file);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return vehicle_data;
    }

    //Copy the file from on location to another in internal storage
    private static void CopyFile(String source_folder, String filename, String dest_directory, String target_file_name) {
        InputStream in = null;
        OutputStream out = null;

        try {

            // Both folders are resolved under the app's files directory; a missing source file
            // leaves the target untouched.
            File vehicle_directory = new File(mainActivity.getFilesDir(), source_folder);
            File new_vehicle_directory = new File(mainActivity.getFilesDir(), dest_directory);

            File vehicle_file = new File(vehicle_directory, filename);
            if (vehicle_file.exists()) {
                in = new FileInputStream(vehicle_file);

                File new_vehicle_file = new File(new_vehicle_directory, target_file_name);
                new_vehicle_file.createNewFile();
                out = new FileOutputStream(new_vehicle_file);

                // The whole file is read into one buffer sized from available().
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                out.write(buffer);

                in.close();
                out.close();
                in = null;
                // Nulling after the close keeps the finally block from closing the streams a
                // second time.
                out = null;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void CopyAssetFile(String src_file_name) {
        InputStream map_data;
        OutputStream out;

        try {
            AssetManager assets_manager = mainActivity.getAssets();
            // Source is the Vehicles folder in the app assets; the copy goes to the vehicle
            // directory under the same name.
            map_data = assets_manager.open("Vehicles/" + src_file_name);
            File vehicle_directory = new File(mainActivity.getFilesDir(), VEHICLE_DIRECTORY);
            if (!vehicle_directory.isDirectory()) {
                vehicle_directory.mkdirs();
            }

            File new_map_file = new File(vehicle_directory, src_file_name);
            new_map_file.createNewFile();
            out = new FileOutputStream(new_map_file);

            byte[] buffer = new byte[map_data.available()];
            map_data.read(buffer);
            out.write(buffer);

            map_data.close();
            out.close();
        } catch (IOException e) {
            // Failures are only logged, together with the file name, and the method returns
            // normally.
            e.printStackTrace();
            Log.e("Filename:", src_file_name);
        }
    }

    //Build the list of available vehicles from the map vehicles file
    private static void BuildMapFileData(
            String   map_file_name,
            ArrayList<VehicleMapData> vehicle_map_data) {
        try {
            VehicleMapData vehicle_data;
            File vehicle_directory = new File(mainActivity.getFilesDir(), VEHICLE_DIRECTORY);
            if (!vehicle_directory.isDirectory()) {
                vehicle_directory.mkdirs();
            }

            // Reads the local copy in the vehicle directory; a missing file throws, is caught
            // below and leaves the list unchanged.
            File map_file = new File(vehicle_directory, map_file_name);
            InputStream map_data = new FileInputStream(map_file);

            XmlPullParser parser = MainActivity.CreateParser(map_data);

            if (parser != null) {

                int eventType = parser.getEventType();

                // Walks every parser event; tag names are lowercased so vehicle and version match
                // in any case, while attribute names must match exactly.
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    String name = parser.getName();
                    if (name != null) {
                        name = name.toLowerCase();
                    }

                    // getName is null for non-tag events, but the switch only runs on start tags,
                    // where a name is present.
                    if (eventType == XmlPullParser.START_TAG) {
                        switch (name) {
                            case "vehicle":
                                // Missing attributes leave their fields null, or 0 for id.
                                vehicle_data = new VehicleMapData();
                                String temp_str = parser.getAttributeValue(null, "Manufacturer");
                                if (temp_str != null) {
                                    vehicle_data.Manufacturer = temp_str;
                                }

                                temp_str = parser.getAttributeValue(null, "Model");
                                if (temp_str != null) {
                                    vehicle_data.Model = temp_str;
                                }

                                temp_str = parser.getAttributeValue(null, "Years");
                                if (temp_str != null) {
                                    vehicle_data.Years = temp_str;
                                }

                                temp_str = parser.getAttributeValue(null, "vehicle_type");
                                if (temp_str != null) {
                                    vehicle_data.vehicle_type = temp_str;
                                    // The vehicle file name is derived from vehicle_type; for
                                    // example, type Van gives Vehicle_Van.xml.
                                    vehicle_data.file_name = "Vehicle_" + temp_str + ".xml";
                                }

                                temp_str = parser.getAttributeValue(null, "id");
                                if (temp_str != null) {
                                    // A non-numeric id throws NumberFormatException, which ends
                                    // the rest of the parse; entries added before it stay in the
                                    // list.
                                    vehicle_data.id = Integer.valueOf(temp_str);
                                }
                                vehicle_map_data.add(vehicle_data);
                                break;

                            case "version":
                                // Overwrites the version that GetMapFileVersion reports; a missing
                                // attribute stores null.
                                map_file_version_major = parser.getAttributeValue(null, "major");
                                map_file_version_minor = parser.getAttributeValue(null, "minor");
                                break;
                        }
                    }
                    eventType = parser.next();
                }
            }
            map_data.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Update the local file list with new files from the server
    static void DownloadNewVehicleFilesFromServer() {
        GetCurrentFileList();
        // Nothing is downloaded when the listing selected no files or no listing has succeeded
        // yet, but the progress dialog is still dismissed.
        if (Vehicle_files_on_server != null && Vehicle_files_on_server.size() > 0) {

            File vehicle_directory = new File(mainActivity.getFilesDir(), VEHICLE_DIRECTORY);

            //Download the files
            ftp_handler.DownloadVehicleFilesInBackground(vehicle_directory);

            FtpHandler.REMOTE_DOWNLOAD_STATUS remote_download_status;
            // Polls every 1 ms, on its own thread, until the status is success or failed; any
            // other status keeps it looping.
            do {
                remote_download_status = ftp_handler.GetRemoteDownloadStatus();
                try { Thread.sleep(1); } catch (InterruptedException e) { e.printStackTrace(); }
            } while (remote_download_status != REMOTE_DOWNLOAD_SUCCESS
                    && remote_download_status != FtpHandler.REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_FAILED);

            if (remote_download_status == REMOTE_DOWNLOAD_SUCCESS) {
                Log.i("Vehicle File", "Files downloaded from server");
                mainActivity.SetMapFileDateTime();  //Set the file date/time file
            } else {
                Log.i("Vehicle File", "Error downloading files from server");
                DisplayInternetFailMessage();
            }
        }
        mainActivity.DismissProgressDialog();
    }

    //Get the file date/time
    static long GetVehicleFileTime(String vehicle_file_name) {
        // Returns the local copy's last-modified time in epoch milliseconds, or 0 when the
        // directory or file does not exist; UpdateVehicleFileList compares it with server
        // timestamps.
        File vehicle_directory = new File(mainActivity.getFilesDir(), VEHICLE_DIRECTORY);
        if (vehicle_directory.isDirectory()) {
            File f = new File(vehicle_directory, vehicle_file_name);
            if (f.exists()) {
                return f.lastModified();
            }
        }
        return 0L;
    }
}
