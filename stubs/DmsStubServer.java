/*
 * Stand-in for the DMS web server, which can't be had here: a small working replacement of the two calls
 * the app makes, for the tests and the example only. JDK HTTP server on 127.0.0.1 at a free port.
 *   POST /app/WeUpload/UploadFile  stores the multipart "image" part, answers its URL as JSON
 *   GET  /Content/Chrome/Android.apk  the APK file it was given, 404 without one
 */
package com.dy.webapp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Pattern;

public class DmsStubServer {

    private final HttpServer server;
    public final File folder;
    public volatile File apk;

    public DmsStubServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/WeUpload/UploadFile", this::upload);
        server.createContext("/Content/Chrome/Android.apk", this::apk);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String json;
        try {
            String image = null;
            // parts[0] is what comes before the first delimiter line; a part starts with the CRLF that ends its delimiter
            String[] parts = ("\r\n" + body).split("\r\n--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9)));
            for (int i = 1; i < parts.length; i++) {
                int headEnd = parts[i].indexOf("\r\n\r\n");
                if (parts[i].startsWith("\r\n") && headEnd > 0 && parts[i].substring(0, headEnd).contains("name=\"image\"")) {
                    image = parts[i].substring(headEnd + 4);
                }
            }
            if (image == null) throw new IOException("没有图片");
            String name = UUID.randomUUID() + ".jpg";
            Files.write(new File(folder, name).toPath(), image.getBytes(StandardCharsets.ISO_8859_1));
            json = "{\"success\":\"true\",\"imageUrl\":\"" + address() + name + "\"}";
        } catch (IOException e) {
            json = "{\"success\":\"false\",\"reason\":\"" + e.getMessage() + "\"}";
        }
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void apk(HttpExchange exchange) throws IOException {
        File file = apk;
        if (file == null) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
