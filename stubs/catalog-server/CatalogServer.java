/*
 * STAND-IN for the remote N64 catalog server behind RemoteGameStore.INDEX_URL
 * (https://cdn.example/n64/index.json). That server cannot be had here, so this one serves the
 * catalog and its files from a folder on this machine: HTTPS on port 443 with a self-signed
 * certificate and HTTP on port 80, both on a loopback address, 127.0.0.1 unless given (the JVM
 * maps cdn.example there through -Djdk.net.hosts.file). The ROMs in files/ are made-up images with
 * an N64 header, no real game.
 *
 * Usage: java CatalogServer.java KEYSTORE.p12 PASSWORD FOLDER [ADDRESS]
 * Prints "ready" once both ports listen; runs until killed.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CatalogServer {
  private static Path root;

  public static void main(String[] args) throws Exception {
    char[] password = args[1].toCharArray();
    root = Path.of(args[2]).toAbsolutePath().normalize();
    String address = args.length > 3 ? args[3] : "127.0.0.1";

    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Path.of(args[0]))) {
      keys.load(in, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);

    HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.createContext("/", CatalogServer::serve);
    HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
    http.createContext("/", CatalogServer::serve);
    https.start();
    http.start();
    System.out.println("ready");
  }

  private static void serve(HttpExchange exchange) throws java.io.IOException {
    Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
    String scheme = exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
    System.out.println(scheme + " " + exchange.getRequestURI().getPath());
    if (!file.startsWith(root) || !Files.isRegularFile(file)) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    byte[] body = Files.readAllBytes(file);
    String name = file.getFileName().toString();
    exchange.getResponseHeaders().set("Content-Type",
        name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png" : "application/octet-stream");
    exchange.sendResponseHeaders(200, body.length);
    // Files go out in 4 KiB pieces with a short pause, as over a real link, so progress shows.
    try (OutputStream out = exchange.getResponseBody()) {
      for (int offset = 0; offset < body.length; offset += 4096) {
        out.write(body, offset, Math.min(4096, body.length - offset));
        out.flush();
        if (!name.endsWith(".json")) Thread.sleep(40);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
