/*
 * Runs a JDK HttpServer on the loopback interface that answers each request path with the matching
 * file under the stubs directory, or with 404. Tests build addresses with url, read the expected
 * bytes directly with bytes, and stop the server through close.
 */
package global.flix.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Serves the files under stubs/ as they are, in place of the download server and media host. */
final class Stubs implements AutoCloseable {
  private static final Path ROOT = Paths.get("stubs").toAbsolutePath().normalize();
  private final HttpServer server;

  Stubs() throws IOException {
    // Port 0 takes any free port, which is why url reads the port back from the bound address.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // The leading slash is cut so the path resolves under ROOT; after normalizing, any path that
      // lands outside ROOT or is not a regular file gets 404.
      Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        byte[] body = Files.readAllBytes(file);
        // The length is sent before the body, and the exchange is closed on both branches.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
      exchange.close();
    });
    server.start();
  }

  String url(String path) {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort()
        + "/" + path;
  }

  static byte[] bytes(String path) throws IOException {
    return Files.readAllBytes(ROOT.resolve(path));
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
