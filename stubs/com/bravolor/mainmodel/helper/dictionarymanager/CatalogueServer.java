package com.bravolor.mainmodel.helper.dictionarymanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the catalogue and apps-list servers, which can't be had here. It serves, on
 * 127.0.0.1:8765 (where res/values/config.xml points the app), the catalogue version and list in
 * the shape Manager stores and AppDataHolder reads, each dictionary's zip (a copy of the shipped
 * src/main/assets/database.db named &lt;uid&gt;.db, encrypted with the password AppsFragment derives
 * from the unit's uid and size), and the apps list version and list in the shape AppAdsManager
 * reads (AppData): one app with a web page, one known only by its store package id. Tests start
 * it; so does the launcher for the Single type (see README).
 */
public class CatalogueServer implements AutoCloseable {

    public static final int PORT = 8765;
    /** Dictionary units of the catalogue: uid and declared zip size. */
    public static final String[] UIDS = {"en_es_sample", "es_en_sample"};
    public static final int SIZE = 40960;

    /** When set, the zips are encrypted with another password (AppsFragment then reports -3). */
    public volatile boolean wrongPassword;
    /** When set, the catalogue also lists an app unit (type 1) known by its store package id. */
    public volatile boolean withStoreApp;
    /** When set, the second half of a zip is sent three seconds after the first: the download stays in progress. */
    public volatile boolean holdZip;

    private final HttpServer server;
    private final byte[] database;

    public CatalogueServer() throws IOException {
        database = Files.readAllBytes(new File("src/main/assets/database.db").toPath());
        server = bind();
        server.createContext("/app_units/version.json", ex -> send(ex, "{\"version\":1}".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/app_units/list.json", ex -> send(ex, unitList().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/app_units/files/", this::sendZip);
        server.createContext("/apps/version.json", ex -> send(ex, "{\"version\":1}".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/apps/list.json", ex -> send(ex, appList().getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    /** Another run on this machine may hold the port for a while: waits up to a minute for it. */
    private static HttpServer bind() throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (java.net.BindException e) {
                if (attempt >= 120) throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    private String unitList() {
        String[][] languages = {{"en-US", "es-ES"}, {"es-ES", "fr-FR"}};
        String[] titles = {"English Spanish Sample", "Spanish French Sample"};
        StringBuilder units = new StringBuilder();
        for (int i = 0; i < UIDS.length; i++) {
            if (i > 0) units.append(',');
            units.append("{\"uid\":\"").append(UIDS[i]).append("\",\"type\":3,\"size\":").append(SIZE)
                    .append(",\"actual_size\":").append(database.length)
                    .append(",\"title\":{\"list\":[{\"lang\":\"en\",\"data\":\"").append(titles[i]).append("\"}]}")
                    .append(",\"language\":{\"list\":[{\"lang\":\"1\",\"data\":\"").append(languages[i][0])
                    .append("\"},{\"lang\":\"2\",\"data\":\"").append(languages[i][1]).append("\"}]}}");
        }
        if (withStoreApp)
            units.append(",{\"uid\":\"german_app\",\"type\":1,\"package_id\":\"org.example.german\",")
                    .append("\"title\":{\"list\":[{\"lang\":\"en\",\"data\":\"German App\"}]}}");
        return "{\"appObjects\":[" + units + "]}";
    }

    private static String appList() {
        return "{\"version\":1,\"appObjects\":["
                + "{\"packageId\":\"org.example.german\",\"url\":\"https://example.org/german\","
                + "\"title\":{\"list\":[{\"locale\":\"en\",\"text\":\"German Dictionary\"}]},"
                + "\"language\":{\"locale1\":\"en-US\",\"locale2\":\"de-DE\"}},"
                + "{\"packageId\":\"org.example.french\","
                + "\"title\":{\"list\":[{\"locale\":\"en\",\"text\":\"French Dictionary\"}]},"
                + "\"language\":{\"locale1\":\"fr-FR\",\"locale2\":\"es-ES\"}}]}";
    }

    /** The rule of AppsFragment's extraction: two interleavings of the uid and the size digits. */
    public static String password(String uid, int size) {
        String sKey = String.valueOf(size);
        String key = "";
        do {
            key = key + uid.charAt(key.length() % uid.length()) + sKey.charAt(key.length() % sKey.length());
        } while (key.length() - uid.length() < 17);
        String pKey = "";
        do {
            pKey = pKey + sKey.charAt(pKey.length() % sKey.length()) + uid.charAt(pKey.length() % uid.length()) + sKey.charAt(pKey.length() % sKey.length());
        } while (pKey.length() - uid.length() < 17);
        return key + pKey;
    }

    private void sendZip(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/app_units/files/".length());
        String uid = name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
        String password = wrongPassword ? "not-the-password" : password(uid, SIZE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        parameters.setFileNameInZip(uid + ".db");
        try (ZipOutputStream zip = new ZipOutputStream(bytes, password.toCharArray())) {
            zip.putNextEntry(parameters);
            zip.write(database);
            zip.closeEntry();
        }
        byte[] body = bytes.toByteArray();
        if (!holdZip) {
            send(exchange, body);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, body.length / 2);
            out.flush();
            Thread.sleep(3000);
            out.write(body, body.length / 2, body.length - body.length / 2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
