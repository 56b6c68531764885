package com.bravolor.mainmodel;

import androidx.appcompat.app.g_2;

import base.BaseApplication;

import connection.UrlConnection;

import downloader.Downloader;

import logging.Logger;

public class MyApplication extends BaseApplication {

    private static Boolean sharedFlag = false;

    static {
        // Runs once when the class loads, before any activity is created.
        g_2.G(true);
    }

    public static void setSharedFlag(Boolean flag) {
        sharedFlag = flag;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("salamlar");
        // Both connect and read timeouts are 15000 ms, that is 15 seconds per download request.
        Downloader.setup(this).setConnectionCreator(new UrlConnection.Creator(new UrlConnection.Configuration().setConnectTimeout(15000).setReadTimeout(15000))).commit();
        // The printer is set after the first log call, so that first message may not be printed.
        Logger.setPrinter(new Logger.Printer());
        Logger.log("Application Create");

    }
}
