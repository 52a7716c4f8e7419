// Stand-in for OpenWeatherMap's API 2.5, which can't be reached here: an HTTP server on localhost
// that answers the app's calls (forecast/daily, forecast, group, weather) from the cities of
// stubs/server/cities.tsv, named and nested as that API names them.
package weatherstub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class WeatherServer {
    record City(int id, String name, double lat, double lon, double temp, double min, double max, int humidity,
                double pressure, double speed, int deg, int clouds, double rain, double snow, String main, String icon) {
        static City parse(String[] f) {
            return new City(Integer.parseInt(f[0]), f[1], d(f[2]), d(f[3]), d(f[4]), d(f[5]), d(f[6]), Integer.parseInt(f[7]),
                    d(f[8]), d(f[9]), Integer.parseInt(f[10]), Integer.parseInt(f[11]), d(f[12]), d(f[13]), f[14], f[15]);
        }
    }

    private final List<City> cities = new ArrayList<>();
    private final HttpServer server;

    public WeatherServer() throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs/server/cities.tsv"))) {
            if (!line.startsWith("#")) cities.add(City.parse(line.split("\t")));
        }
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        Object body;
        // Any appid value is accepted, even an empty one; the real service answers 401 to a key it
        // doesn't know.
        if (!query.containsKey("appid")) {
            status = 401;
            body = object("cod", 401, "message", "Invalid API key");
        } else {
            try {
                body = answer(exchange.getRequestURI().getPath(), query);
            } catch (NoSuchElementException e) {
                status = 404;
                body = object("cod", "404", "message", "city not found");
            }
        }
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object answer(String path, Map<String, String> query) {
        switch (path) {
            case "/forecast/daily": {
                City city = find(query);
                List<Object> days = new ArrayList<>();
                long noon = LocalDate.now(ZoneOffset.UTC).atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
                for (int i = 0; i < Integer.parseInt(query.getOrDefault("cnt", "7")); i++) {
                    // Each day's temp carries only day, min and max; the real service also sends
                    // night, eve and morn.
                    days.add(object("dt", noon + i * 86400L, "temp", object("day", city.temp + i, "min", city.min + i, "max", city.max + i),
                            "pressure", city.pressure, "humidity", city.humidity, "weather", weather(city), "speed", city.speed,
                            "deg", city.deg, "clouds", city.clouds, "rain", city.rain, "snow", city.snow));
                }
                return object("city", object("id", city.id, "name", city.name), "list", days);
            }
            case "/forecast": {
                City city = find(query);
                List<Object> hours = new ArrayList<>();
                long start = System.currentTimeMillis() / 1000 / 10800 * 10800;
                // Always eight 3-hour steps, with cnt ignored; the real forecast call gives 40
                // steps unless cnt limits them.
                for (int i = 0; i < 8; i++) {
                    hours.add(object("dt", start + i * 10800L, "main", object("temp", city.temp - 2 + i * 0.5), "weather", weather(city)));
                }
                return object("city", object("id", city.id, "name", city.name), "list", hours);
            }
            case "/group": {
                List<Object> list = new ArrayList<>();
                for (String id : query.getOrDefault("id", "").split(",")) list.add(current(byId(id)));
                // No cnt field beside list, which the real group reply carries.
                return object("list", list);
            }
            case "/weather":
                return current(cities.stream().filter(c -> c.name.equalsIgnoreCase(query.get("q"))).findFirst().orElseThrow());
            default:
                throw new NoSuchElementException(path);
        }
    }

    /** The city asked for by id, else the one nearest to lat and lon. */
    private City find(Map<String, String> query) {
        if (query.containsKey("id")) return byId(query.get("id"));
        double lat = d(query.get("lat")), lon = d(query.get("lon"));
        City nearest = null;
        for (City c : cities) {
            if (nearest == null || distance(c, lat, lon) < distance(nearest, lat, lon)) nearest = c;
        }
        return nearest;
    }

    private City byId(String id) {
        return cities.stream().filter(c -> String.valueOf(c.id).equals(id)).findFirst().orElseThrow();
    }

    private static double distance(City c, double lat, double lon) {
        return (c.lat - lat) * (c.lat - lat) + (c.lon - lon) * (c.lon - lon);
    }

    private static Object current(City city) {
        return object("id", city.id, "name", city.name, "dt", System.currentTimeMillis() / 1000,
                "main", object("temp", city.temp), "weather", weather(city));
    }

    private static List<Object> weather(City city) {
        return List.of(object("main", city.main, "icon", city.icon));
    }

    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }
}
