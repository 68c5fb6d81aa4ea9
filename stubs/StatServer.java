// Stand-in for the stat server (stubs/): counts the starts of each app named in the query
// (?app=...) and answers each with the news item held in a JSON file.
// Run: java stubs/StatServer.java PORT stubs/news.json
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        byte[] news = Files.readAllBytes(Paths.get(args[1]));
        Map<String, Integer> starts = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stat", exchange -> {
            String app = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("app=")) {
                    app = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
            }
            System.out.println(app + " started " + starts.merge(app, 1, Integer::sum) + " time(s)");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, news.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(news);
            }
        });
        server.start();
        System.out.println("stat server on port " + port);
    }
}
