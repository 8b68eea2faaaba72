package suggest;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;

/**
 * Stand-in for the search engine's suggestion service, on this machine's loopback address. It
 * completes the typed text ("q") from the word list it is given and answers as that service does:
 * a JSON array of the query and the array of completions.
 */
public class SuggestServer {
    private final HttpServer server;

    public SuggestServer(final List<String> words) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/complete/search", exchange -> {
            String q = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : (query == null ? "" : query).split("&")) {
                if (param.startsWith("q=")) {
                    q = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8.name());
                }
            }
            JSONArray completions = new JSONArray();
            for (String word : words) {
                if (word.toLowerCase().startsWith(q.toLowerCase())) {
                    completions.put(word);
                }
            }
            byte[] body = new JSONArray().put(q).put(completions).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to give as the suggestion setting: completions are asked with the text appended. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/complete/search?client=firefox&q=";
    }

    public void stop() {
        server.stop(0);
    }
}
