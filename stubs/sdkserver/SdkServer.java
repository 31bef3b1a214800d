/*
 * Stand-in for the SDK's own server, which is not on these machines: a small HTTPS server on
 * 127.0.0.1 that speaks the SDK's protocol. It decrypts what is posted ("data=<message>", see
 * EncryptionUtils), records it, and answers each action the SDK sends: update_config with the
 * config it was given, the others with {"status":1}; a GET of /v2/ (app suggestions) gets the
 * suggestions it was given. All answers are encrypted as ApiCaller expects. Its certificate comes
 * from the keystore that the build makes (target/adx-server.p12); clients trust it through
 * sslContext().
 */
package sdkserver;

import com.facebook.adx.commons.EncryptionUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SdkServer {
    public static final String KEYSTORE_PROPERTY = "adx.server.keystore";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final List<String> STATUS_ACTIONS = Arrays.asList(
            "gcm_register", "log_install", "update_order", "PURCHASED", "PURCHASE_ERROR");

    /** Every request received, oldest first: its decrypted params plus "path". */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final HttpsServer server;
    private final SSLContext sslContext;
    private volatile String config = "{}";
    private volatile String suggestions = "[]";

    public SdkServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty(KEYSTORE_PROPERTY, "target/adx-server.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    /** "127.0.0.1:port", the host to point the SDK at. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** An SSL context that trusts this server's certificate. */
    public SSLContext sslContext() {
        return sslContext;
    }

    /** The config JSON that update_config answers with. */
    public void setConfig(String json) {
        config = json;
    }

    /** The JSON that the app-suggestion request answers with. */
    public void setSuggestions(String json) {
        suggestions = json;
    }

    /** The params of the requests received with this action. */
    public List<Map<String, String>> received(String action) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (received) {
            for (Map<String, String> request : received) {
                if (action.equals(request.get("action"))) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer = null;
        try {
            Map<String, String> params;
            if ("GET".equals(exchange.getRequestMethod())) {
                params = parseForm(exchange.getRequestURI().getRawQuery());
                answer = path.startsWith("/v2/") ? suggestions : null;
            } else {
                Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                params = parseForm(new String(new EncryptionUtils().decrypt(form.get("data")), StandardCharsets.UTF_8));
                String action = params.get("action");
                answer = "update_config".equals(action) ? config
                        : STATUS_ACTIONS.contains(action) ? "{\"status\":1}" : null;
            }
            params.put("path", path);
            received.add(params);
            if (answer != null) {
                answer = new EncryptionUtils().encrypt(answer.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            answer = null;
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
