package com.rentavia.xsvi_ble;

import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Fetches the vehicle map and vehicle files from the FTP server named by the ftp_* settings. Each
 * background call sets the status to waiting at once and leaves it at success or failed when its
 * thread ends, since VehicleFile polls the status with no time-out.
 */
public class FtpHandler {

    enum REMOTE_DOWNLOAD_STATUS {
        REMOTE_DOWNLOAD_WAITING,
        REMOTE_DOWNLOAD_SUCCESS,
        REMOTE_DOWNLOAD_FAILED
    }

    /**
     * In milliseconds, used for both the connect and each blocking read, so a silent server fails
     * after 15 seconds.
     */
    private static final int TIMEOUT = 15000;

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    /**
     * Starts at failed, so a status read before any call never shows waiting and a poll made then
     * ends at once.
     */
    private volatile REMOTE_DOWNLOAD_STATUS remote_download_status = REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_FAILED;
    /**
     * Empty rather than null, so callers can loop over it before the first listing.
     */
    private FTPFile[] vehicle_file_list = new FTPFile[0];

    FtpHandler(MainActivity activity) {
        host = activity.getString(R.string.ftp_host);
        port = activity.getResources().getInteger(R.integer.ftp_port);
        user = activity.getString(R.string.ftp_user);
        password = activity.getString(R.string.ftp_password);
    }

    REMOTE_DOWNLOAD_STATUS GetRemoteDownloadStatus() {
        return remote_download_status;
    }

    FTPFile[] GetVehicleFileList() {
        return vehicle_file_list;
    }

    //Fetch remote_file_name from the server into folder/local_file_name
    void DownloadFileInBackground(final String local_file_name, final File folder, final String remote_file_name) {
        InBackground(ftp -> Download(ftp, remote_file_name, folder, local_file_name));
    }

    //List the files of the server folder (its login folder when null)
    void UpdateRemoteFileStatus(final String folder) {
        Run(ftp -> {
            // Runs on the calling thread and does not set waiting first; only the background form
            // does.
            vehicle_file_list = (folder == null) ? ftp.listFiles() : ftp.listFiles(folder);
            // The listing alone does not decide success, because a refused LIST still returns an
            // array; the reply code does.
            return FTPReply.isPositiveCompletion(ftp.getReplyCode());
        });
    }

    void UpdateRemoteFileStatusInBackground(final String folder) {
        remote_download_status = REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_WAITING;
        new Thread(() -> UpdateRemoteFileStatus(folder)).start();
    }

    //Download each file of VehicleFile.GetVehicle_files_on_server() into folder
    void DownloadVehicleFilesInBackground(final File folder) {
        InBackground(ftp -> {
            boolean success = true;
            for (VehicleFile.VehicleFileData file : VehicleFile.GetVehicle_files_on_server()) {
                // &= does not short-circuit, so every file is still tried after one fails, and any
                // failure leaves the status failed.
                success &= Download(ftp, file.file_name, folder, file.file_name);
            }
            return success;
        });
    }

    private interface Transfer {
        boolean With(FTPClient ftp) throws IOException;
    }

    private void InBackground(final Transfer transfer) {
        // Set before the thread starts, so a poll made right after this call cannot see the
        // previous result.
        remote_download_status = REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_WAITING;
        new Thread(() -> Run(transfer)).start();
    }

    //Log in, run the transfer and leave the status at success or failed
    private void Run(Transfer transfer) {
        boolean success = false;
        try {
            FTPClient ftp = Connect();
            try {
                success = transfer.With(ftp);
            } finally {
                // In finally, so the connection closes even when the transfer throws.
                ftp.disconnect();
            }
        } catch (Exception e) {
            Log.e("FtpHandler", "FTP transfer with " + host + ":" + port + " failed", e);
        }
        remote_download_status = success ? REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_SUCCESS
                : REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_FAILED;
    }

    static void UpdateFileModifiedDate(File folder, String file_name, long time) {
        new File(folder, file_name).setLastModified(time);
    }

    private FTPClient Connect() throws IOException {
        FTPClient ftp = new FTPClient();
        ftp.setConnectTimeout(TIMEOUT);
        ftp.setDefaultTimeout(TIMEOUT);
        ftp.connect(host, port);
        // Login is only tried after a positive greeting; either failure closes the socket before
        // throwing.
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
            ftp.disconnect();
            throw new IOException("FTP login to " + host + ":" + port + " refused");
        }
        ftp.enterLocalPassiveMode();
        // Binary mode so the map and vehicle files arrive byte for byte, with no line-ending
        // changes.
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return ftp;
    }

    //Fetch into a temporary file and put it in place only when the transfer succeeds
    private static boolean Download(FTPClient ftp, String remote_file_name, File folder, String local_file_name) throws IOException {
        // For example, Map.xml is fetched into Map.xml.part, so the existing Map.xml stays whole
        // until a download completes.
        File part = new File(folder, local_file_name + ".part");
        boolean success = false;
        try (OutputStream out = new FileOutputStream(part)) {
            success = ftp.retrieveFile(remote_file_name, out);
        } finally {
            // The stream is already closed here, so the rename sees the whole file; a failed
            // rename counts as a failed download.
            success = success && part.renameTo(new File(folder, local_file_name));
            if (!success) {
                part.delete();
            }
        }
        return success;
    }
}
