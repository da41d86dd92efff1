// Stand-in for the lecture-notes app's backend, which can't be had here: it takes the recorder's
// chunk uploads and stores them. Start: java stubs/BackendStub.java <port> <token> <folder>
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {

  private static final Pattern CHUNK = Pattern.compile("/api/sessions/([\\w-]+)/chunks/(\\d+)");

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
    System.out.println("backend stand-in on http://127.0.0.1:" + server.getAddress().getPort());
  }

  /**
   * PUT /api/sessions/<sessionId>/chunks/<idx>: 401 without "Bearer <token>", 409 for a chunk it
   * already holds, else 201 and the body stored as <folder>/<sessionId>/<idx>.wav.
   */
  public static HttpServer start(int port, String token, Path folder) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ex -> {
      byte[] body = ex.getRequestBody().readAllBytes();
      String path = ex.getRequestURI().getPath();
      Matcher m = CHUNK.matcher(path);
      int code;
      if (!"PUT".equals(ex.getRequestMethod()) || !m.matches()) {
        code = 404;
      } else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
        code = 401;
      } else {
        Path file = folder.resolve(m.group(1)).resolve(Integer.parseInt(m.group(2)) + ".wav");
        if (Files.exists(file)) {
          code = 409;
        } else {
          Files.createDirectories(file.getParent());
          Files.write(file, body);
          code = 201;
        }
      }
      System.out.println(ex.getRequestMethod() + " " + path + " " + body.length + " bytes -> " + code);
      ex.sendResponseHeaders(code, -1);
      ex.close();
    });
    server.start();
    return server;
  }
}
