/*
 * Stand-in for the sign-in services' profile hosts, which can't be had here: graph.facebook.com (the
 * Graph API's /me, which the Facebook SDK calls after login) and graph.instagram.com (the app's
 * Instagram user-info URL). It serves them over HTTPS on 127.0.0.1:443, where stubs/hosts resolves
 * both names, with a certificate for both made by keytool on first use (target/stub-tls/social.p12);
 * callers trust it by naming that file in javax.net.ssl.trustStore. An account signs in to a service
 * with token(profile); /me answers that token's profile (the fields asked for; Instagram's inside
 * "data", where the app reads them), or an OAuth error.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Social {
    public static final Path KEYSTORE = Paths.get("target", "stub-tls", "social.p12");
    public static final String PASSWORD = "stub-tls";

    private final HttpsServer https;
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();

    /** Makes the keystore (key and certificate for both hosts) unless it exists. */
    public static synchronized void makeKeystore() throws IOException, InterruptedException {
        if (Files.exists(KEYSTORE)) return;
        Files.createDirectories(KEYSTORE.getParent());
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", KEYSTORE.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", "social", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=graph.facebook.com", "-ext", "SAN=dns:graph.facebook.com,dns:graph.instagram.com")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    }

    public static Social start() throws Exception {
        makeKeystore();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return new Social(tls);
    }

    private Social(SSLContext tls) throws IOException {
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();
    }

    /** Signs an account (id, name, email / username) in to the service and returns its access token. */
    public String token(JsonObject profile) {
        String token = UUID.randomUUID().toString();
        accounts.put(token, profile);
        return token;
    }

    public void stop() {
        https.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = new HashMap<>();
            StubServer.Request.parseForm(ex.getRequestURI().getRawQuery(), q);
            StubServer.Request.parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            JsonObject account = q.get("access_token") == null ? null : accounts.get(q.get("access_token"));
            int code = 200;
            JsonObject answer = new JsonObject();
            if (!ex.getRequestURI().getPath().endsWith("/me")) {
                code = 404;
                answer.add("error", error("Unsupported request", 100));
            } else if (account == null) {
                code = 400;
                answer.add("error", error("Invalid OAuth access token", 190));
            } else {
                for (String field : q.getOrDefault("fields", "id").split(",")) {
                    if (account.has(field)) answer.add(field, account.get(field));
                }
                if (host.startsWith("graph.instagram.com")) {
                    JsonObject data = answer;
                    answer = new JsonObject();
                    answer.add("data", data);
                }
            }
            System.out.println("social: " + host + ex.getRequestURI().getPath() + " -> " + code);
            StubServer.send(ex, code, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static JsonObject error(String message, int code) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", "OAuthException");
        e.addProperty("code", code);
        return e;
    }
}
