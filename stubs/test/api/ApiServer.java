/*
 * Tests call put before a fetch and read events afterwards; url reports the port the server was
 * actually bound to.
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the REST API server, on 127.0.0.1 and a free port: GET /notification/{id} answers
 * {"notification": ...} with the JSON put in for that id, or 404; POST /event records the event.
 */
public class ApiServer {

  private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
  private final Map<String, String> notifications = new ConcurrentHashMap<>();
  public final List<String> events = new CopyOnWriteArrayList<>();

  public ApiServer() throws IOException {
    server.createContext("/notification/", exchange -> {
      final String notification = notifications.get(exchange.getRequestURI().getPath().substring("/notification/".length()));
      answer(exchange, notification == null ? 404 : 200, "{\"notification\":" + notification + "}");
    });
    server.createContext("/event", exchange -> {
      events.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
      answer(exchange, 201, "{}");
    });
    server.start();
  }

  private static void answer(HttpExchange exchange, int status, String body) throws IOException {
    final byte[] bytes = body.getBytes("UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void put(String id, String notificationJson) {
    notifications.put(id, notificationJson);
  }

  public void stop() {
    server.stop(0);
  }
}
