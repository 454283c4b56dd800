/* Stand-in for the outside servers that the app talks to. Each address in the hosts file beside this one
 * gets a server on port 80 that serves the pool's CA certificate at /ca.cert.pem and, as the geo-IP
 * service does, the caller's country from countries.csv at /json/. */
package pool;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ServerPool {
    public volatile byte[] certificate;
    public final Map<String, String[]> countries = new ConcurrentHashMap<>();

    public static ServerPool start(Path dir) throws IOException {
        ServerPool pool = new ServerPool();
        pool.load(dir);
        for (String address : rows(dir.resolve("hosts")).stream().map(row -> row.split("\\s+")[0]).distinct()
                .collect(Collectors.toList())) {
            HttpServer server = HttpServer.create(new InetSocketAddress(address, 80), 0);
            server.createContext("/ca.cert.pem", exchange -> answer(exchange, pool.certificate));
            server.createContext("/json/", exchange -> {
                // The lookup uses the caller's address, and the answer holds only the code and
                // name. An address missing from the table gets a 404, where a geo-IP service would
                // answer for any address.
                String[] country = pool.countries.get(exchange.getRemoteAddress().getAddress().getHostAddress());
                answer(exchange, country == null ? null : String.format(
                        "{\"country_code\": \"%s\", \"country_name\": \"%s\"}", (Object[]) country).getBytes());
            });
            server.start();
        }
        return pool;
    }

    /** (Re)reads the certificate and the country table from their files. */
    public void load(Path dir) throws IOException {
        certificate = Files.readAllBytes(dir.resolve("ca.cert.pem"));
        countries.clear();
        for (String row : rows(dir.resolve("countries.csv"))) {
            String[] cells = row.split(",");
            countries.put(cells[0], new String[]{cells[1], cells[2]});
        }
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static List<String> rows(Path file) throws IOException {
        return Files.readAllLines(file).stream().map(String::trim)
                .filter(row -> !row.isEmpty() && !row.startsWith("#")).collect(Collectors.toList());
    }
}
