/*
 * STAND-IN for the FTP server that holds the vehicle map and the vehicle files: Apache FtpServer
 * (org.apache.ftpserver:ftpserver-core) serving one folder, by default stubs/ftp, read-only, at the
 * host, port and login that the app's ftp_* settings name (this machine).
 */
package com.rentavia.xsvi_ble.stubs;

import android.content.Context;

import com.rentavia.xsvi_ble.R;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public final class FtpStandIn {
    public static final File DEFAULT_FOLDER = new File("stubs/ftp");

    private final FtpServer server;

    /** Starts serving folder; settings is a context of the app, whose ftp_* settings it follows. */
    public FtpStandIn(Context settings, File folder) throws Exception {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(settings.getString(R.string.ftp_host));
        listener.setPort(settings.getResources().getInteger(R.integer.ftp_port));
        BaseUser user = new BaseUser();
        user.setName(settings.getString(R.string.ftp_user));
        user.setPassword(settings.getString(R.string.ftp_password));
        user.setHomeDirectory(folder.getAbsolutePath());
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
    }

    public void stop() {
        server.stop();
    }
}
