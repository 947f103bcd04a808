package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the licence server and the games server (AccessGate.SERVER and GAMES_SERVER),
 * which can't be had. It never issues a licence: /activation/challenge answers a fresh random
 * nonce, /activation/activate and /games/authorize always refuse with 403 and an "error" text.
 * AccessGate's https addresses reach it through the JVM's https proxy setting (pom.xml's argLine):
 * this class listens on localhost as that proxy, lets CONNECT through to the two servers' hosts
 * only, and serves them over TLS with the certificate build/resources.sh makes in target/stubs/.
 * Start it with: java -cp target/classes standin.LicenceServer [port, 8443 by default]
 */
public final class LicenceServer {
    static final String REFUSAL = "{\"error\":\"Licença recusada: este servidor substituto não emite licenças.\"}";
    /** One line per answered request: host, path and status. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer https;
    private final ServerSocket proxy;

    public LicenceServer(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/server.p12")) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/activation/challenge", x -> answer(x, 200, "{\"nonce\":\"" + nonce() + "\"}"));
        https.createContext("/activation/activate", x -> answer(x, 403, REFUSAL));
        https.createContext("/games/authorize", x -> answer(x, 403, REFUSAL));
        https.setExecutor(threads);
        https.start();
        proxy = new ServerSocket(port, 50, https.getAddress().getAddress());
        threads.execute(() -> {
            while (!proxy.isClosed()) try { Socket client = proxy.accept(); threads.execute(() -> tunnel(client)); } catch (IOException ignored) {}
        });
    }

    public int port() { return proxy.getLocalPort(); }

    public void stop() throws IOException { proxy.close(); https.stop(0); threads.shutdownNow(); }

    private String nonce() { byte[] b = new byte[32]; random.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    private void answer(HttpExchange x, int status, String json) throws IOException {
        x.getRequestBody().readAllBytes();
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
        String line = x.getRequestHeaders().getFirst("Host") + " " + x.getRequestURI().getPath() + " " + status;
        requests.add(line); System.out.println(line);
    }

    /** Answers one proxy request: a CONNECT to either server's host is piped to the TLS server. */
    private void tunnel(Socket client) {
        try (client; Socket server = new Socket()) {
            InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b; head.size() < 8192 && !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) != -1; ) head.write(b);
            String request = head.toString(StandardCharsets.ISO_8859_1);
            if (!request.startsWith("CONNECT licenses.example:443 ") && !request.startsWith("CONNECT games.example:443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); return;
            }
            server.connect(https.getAddress());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            threads.execute(() -> { try (client) { server.getInputStream().transferTo(out); } catch (IOException ignored) {} });
            in.transferTo(server.getOutputStream());
        } catch (IOException ignored) {}
    }

    public static void main(String[] args) throws Exception {
        LicenceServer server = new LicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Licence server stand-in: https proxy on localhost:" + server.port());
    }
}
