/*
 * Stand-in for the MARS update host https://updates.example, which can't be had here. It serves,
 * on 127.0.0.1:443, the files of a folder it is given: latest.json at
 * /api/android/updates/latest.json and app-release.apk at /api/downloads/app-release.apk, each read
 * again on every request; anything else is 404. Its TLS key is the keystore that the build makes
 * in target/, which the test JVM also trusts; stubs/hosts points updates.example here.
 */
package com.cytenex.speechwrapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
    private static final Map<String, String[]> FILES = Map.of(
        "/api/android/updates/latest.json", new String[] {"latest.json", "application/json"},
        "/api/downloads/app-release.apk", new String[] {"app-release.apk", "application/vnd.android.package-archive"});

    private final HttpsServer server;

    public UpdateServer(Path folder, Path keystore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore.toFile())) {
            keys.load(input, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
    }

    private static void serve(Path folder, HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] file = FILES.get(exchange.getRequestURI().getPath());
            Path path = file == null ? null : folder.resolve(file[0]);
            if (!"GET".equals(exchange.getRequestMethod()) || path == null || !Files.isRegularFile(path)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(path);
            exchange.getResponseHeaders().set("Content-Type", file[1]);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
