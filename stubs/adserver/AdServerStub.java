// A plain stand-in for the ad server, on this machine only (127.0.0.1, a free port), over HTTPS
// with a self-signed key that the build makes with keytool. It is no ad server: it answers each
// path with the file of that name in the folder it is given (the session, module and crash
// requests with install.json, appmodule.json and crash.json, the blank path with index.json),
// serves the ads' files (zip, video, image) the same way, and keeps every request it gets.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServerStub {
    private final HttpsServer server;
    private final File folder;
    /** each request as its path, a space and its body */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public AdServerStub(File folder) throws Exception {
        this.folder = folder;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** the domain to put in the SDK's domain list */
    public String domain() {
        return "localhost:" + server.getAddress().getPort() + "/";
    }

    /** the url of a file in the folder */
    public String url(String fileName) {
        return "https://" + domain() + fileName;
    }

    /** the requests made to a path */
    public List<String> requestsTo(String path) {
        List<String> found = new ArrayList<String>();
        synchronized (requests) {
            for (String request : requests) {
                if (request.startsWith(path + " ")) {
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
        String path = exchange.getRequestURI().getPath().substring(1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        requests.add(path + " " + body);
        String name = path.isEmpty() ? "index" : path;
        File file = new File(folder, name).isFile() ? new File(folder, name) : new File(folder, name + ".json");
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] content = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }
        exchange.close();
    }
}
