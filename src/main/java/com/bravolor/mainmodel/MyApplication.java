/*
 * Application subclass that turns on vector drawables from resources when the class loads and, on
 * create, sets up the file downloader with its URL connection and installs the logger's printer.
 */
package com.bravolor.mainmodel;

import androidx.appcompat.app.AppCompatDelegate;

import base.BaseApplication;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;

import logging.Logger;

public class MyApplication extends BaseApplication {

    private static Boolean sharedFlag = false;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static void setSharedFlag(Boolean flag) {
        sharedFlag = flag;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("salamlar");
        // 15000 ms gives 15-second connect and read timeouts to the download connections; commit
        // applies the setup.
        FileDownloader.setupOnApplicationOnCreate(this).connectionCreator(new FileDownloadUrlConnection.Creator(new FileDownloadUrlConnection.Configuration().connectTimeout(15000).readTimeout(15000))).commit();
        Logger.setPrinter(new Logger.Printer());
        Logger.log("Application Create");

    }
}
