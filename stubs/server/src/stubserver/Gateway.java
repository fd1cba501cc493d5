/*
 * Stand-in for the payment gateway the basket calls at https://secure.meshulam.co.il (billing: not
 * rebuilt). It takes no payment: createPaymentProcess gives a payment page on this stand-in,
 * getPaymentProcessInfo reports the transaction as not paid, approveTransaction refuses.
 * TLS: a certificate for the host made with keytool under target/gateway/ on first start; clients
 * trust it through javax.net.ssl.trustStore = trustStore(). The JVM reaches the host through
 * proxy() as its https proxy (https.proxyHost / https.proxyPort): a CONNECT to this host is tunnelled
 * to the stand-in, to any other host as the JVM resolves it (stubs/hosts: this machine only).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Gateway {
    public static final String HOST = "secure.meshulam.co.il";
    static final String PASSWORD = "stubpass";
    static final Path DIR = Paths.get("target", "gateway");

    /** Payment processes by processId: what createPaymentProcess was given. */
    public final Map<String, Map<String, String>> processes = new ConcurrentHashMap<>();
    private final HttpsServer https;
    private final ServerSocket proxy;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private Gateway() throws Exception {
        makeCertificate();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("gateway.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(pool);
        https.createContext("/", this::handle);
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public static Gateway start() throws Exception {
        Gateway gateway = new Gateway();
        gateway.https.start();
        gateway.pool.execute(gateway::acceptTunnels);
        return gateway;
    }

    /** The https proxy's port on 127.0.0.1. */
    public int proxy() {
        return proxy.getLocalPort();
    }

    /** A PKCS12 trust store holding the gateway's certificate (password PASSWORD). */
    public static Path trustStore() {
        return DIR.resolve("trust.p12");
    }

    public static String password() {
        return PASSWORD;
    }

    private static synchronized void makeCertificate() throws IOException, InterruptedException {
        if (Files.exists(trustStore())) return;
        Files.createDirectories(DIR);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String keys = DIR.resolve("gateway.p12").toString(), cert = DIR.resolve("gateway.crt").toString();
        keytool(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12", "-keystore", keys,
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool(keytool, "-exportcert", "-alias", "gateway", "-keystore", keys, "-storepass", PASSWORD, "-file", cert);
        keytool(keytool, "-importcert", "-noprompt", "-alias", "gateway", "-file", cert, "-storetype", "PKCS12",
                "-keystore", trustStore().toString(), "-storepass", PASSWORD);
    }

    private static void keytool(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                pool.execute(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One CONNECT host:port: answers 200, then copies bytes both ways. */
    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.write(b);
            }
            String[] target = head.toString(StandardCharsets.ISO_8859_1).split(" ")[1].split(":");
            try (Socket upstream = HOST.equals(target[0])
                    ? new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())
                    : new Socket(target[0], Integer.parseInt(target[1]))) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                pool.execute(() -> copy(upstream, c));
                copy(c, upstream);
            }
        } catch (IOException e) {
            // the client or the stand-in closed the connection
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = new HashMap<>();
            StubServer.Request.parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
            System.out.println("gateway: " + ex.getRequestMethod() + " " + path + " " + form);
            String call = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> process = processes.get(String.valueOf(form.get("processId")));
            if (path.startsWith("/pay/") && processes.containsKey(call)) {
                String page = "<html><body><p>Payments are not taken here.</p><a href=\""
                        + processes.get(call).get("cancelUrl") + "\">Cancel</a></body></html>";
                StubServer.send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
            } else if (call.equals("createPaymentProcess")) {
                Map<String, String> made = new HashMap<>(form);
                made.put("processId", UUID.randomUUID().toString().substring(0, 8));
                made.put("processToken", UUID.randomUUID().toString());
                processes.put(made.get("processId"), made);
                JsonObject data = new JsonObject();
                data.addProperty("url", "https://" + HOST + "/pay/" + made.get("processId"));
                data.addProperty("processId", made.get("processId"));
                data.addProperty("processToken", made.get("processToken"));
                json(ex, 200, answer(data));
            } else if (call.equals("getPaymentProcessInfo") && process != null
                    && process.get("processToken").equals(form.get("processToken"))) {
                JsonObject transaction = new JsonObject();
                transaction.addProperty("status", "לא שולם");
                transaction.addProperty("asmachta", "");
                transaction.addProperty("sum", process.get("sum"));
                transaction.addProperty("paymentsNum", "0");
                transaction.addProperty("fullName", process.get("pageField[fullName]"));
                JsonArray transactions = new JsonArray();
                transactions.add(transaction);
                JsonObject data = new JsonObject();
                data.addProperty("processId", process.get("processId"));
                data.addProperty("processToken", process.get("processToken"));
                data.add("transactions", transactions);
                json(ex, 200, answer(data));
            } else {
                // approveTransaction (nothing is ever paid here), an unknown process or call
                JsonObject refused = new JsonObject();
                refused.addProperty("status", 0);
                refused.addProperty("err", "No paid transaction to act on");
                json(ex, 400, refused);
            }
        } finally {
            ex.close();
        }
    }

    private static JsonObject answer(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        o.add("data", data);
        return o;
    }

    private static void json(HttpExchange ex, int code, JsonObject body) throws IOException {
        StubServer.send(ex, code, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
