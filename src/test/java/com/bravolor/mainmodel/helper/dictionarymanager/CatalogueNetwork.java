/*
 * Static helpers that set up Robolectric's emulated network and service binding before the app's
 * catalogue and download work starts. connectNetwork registers capabilities with internet access
 * for the active network. bindDownloadService builds the download service in this process and
 * registers its binder, so a later bindService by the app receives it. It also saves and restores
 * the message flow's receiver around the service's creation, so the downloader's side keeps the
 * receiver it already had.
 */
package com.bravolor.mainmodel.helper.dictionarymanager;

/** Test driver: what the catalogue's jobs need of Robolectric's network and services. */
public class CatalogueNetwork {

    /** Robolectric's default network lacks the internet capability Helper.isNetworkConnected asks for. */
    public static void connectNetwork(android.content.Context context) {
        android.net.ConnectivityManager manager = context.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        org.robolectric.Shadows.shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to whatever network the manager reports as active,
        // replacing Robolectric's default set for it.
        org.robolectric.Shadows.shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * Robolectric runs the app's processes in this one and hands a bound service no binder of its
     * own: FileDownloader's download service (MyApplication sets the downloader up) is built here
     * and its binder given to bindService. Its handler takes over the message flow that the
     * downloader's side (set once per run) reads; in one process that side is given it back.
     */
    public static void bindDownloadService(android.content.Context context) throws Exception {
        com.liulishuo.filedownloader.message.MessageSnapshotFlow flow = com.liulishuo.filedownloader.message.MessageSnapshotFlow.getImpl();
        // The private receiver is read by reflection before the service is built, because building
        // the service replaces it.
        java.lang.reflect.Field receiver = flow.getClass().getDeclaredField("receiver");
        receiver.setAccessible(true);
        Object client = receiver.get(flow);
        Class<com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService> service =
                com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService.class;
        android.content.Intent intent = new android.content.Intent(context, service);
        // create() runs the service's onCreate before onBind asks it for the binder handed to the
        // app.
        android.os.IBinder binder = org.robolectric.Robolectric.buildService(service, intent).create().get().onBind(intent);
        // The saved receiver is put back only if one was set; when none was, the service's
        // receiver stays.
        if (client != null) flow.setReceiver((com.liulishuo.filedownloader.message.MessageSnapshotFlow.MessageReceiver) client);
        // The binder is registered against the service's component. This must happen before the
        // app binds, or its bindService gets nothing.
        org.robolectric.Shadows.shadowOf((android.app.Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindService(new android.content.ComponentName(context, service), binder);
    }
}
