/*
 * The backend stand-in's state: the seed data (drivers with their boxes, products, coupons, texts)
 * read from data.json, and what clients change at run time, all in memory.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class Store {
    public JsonObject data;
    /** What clients changed, by name (carts, users, orders ...): each part of the API keeps its own. */
    private final Map<String, Object> state = new ConcurrentHashMap<>();

    Store(JsonObject data) {
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T state(String name, Supplier<T> make) {
        return (T) state.computeIfAbsent(name, k -> make.get());
    }

    /** Back to the seed data, forgetting every change. */
    synchronized void reset(Path home) throws IOException {
        data = load(home).data;
        state.clear();
    }

    /** Reads data.json and every data-*.json beside it (their top-level keys together). */
    static Store load(Path home) throws IOException {
        JsonObject data = new JsonObject();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(home, "data*.json")) {
            for (Path file : files) {
                JsonObject part = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
                part.entrySet().forEach(e -> data.add(e.getKey(), e.getValue()));
            }
        }
        return new Store(data);
    }

    public List<JsonObject> list(String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(name)) out.add(e.getAsJsonObject());
        return out;
    }

    public JsonObject find(String list, String key, String value) {
        for (JsonObject o : list(list)) {
            if (o.has(key) && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    /** Whose cart, favourites and orders a call means: the user's when signed in, else the device session's. */
    public static String owner(StubServer.Request req) {
        return guest(req) ? req.get("session_id") : req.get("user_id");
    }

    static boolean guest(StubServer.Request req) {
        return req.get("user_id").isEmpty() || "null".equals(req.get("user_id"));
    }

    /** A user_id that names no user: the real server's expired session, 401. */
    public boolean unknownUser(StubServer.Request req) {
        return !guest(req) && !users().containsKey(req.get("user_id"));
    }

    /** Users by "_id" (seeded from data's "users"; sign-up adds to it). */
    public Map<String, JsonObject> users() {
        return state("users", () -> {
            Map<String, JsonObject> users = new ConcurrentHashMap<>();
            if (data.has("users")) list("users").forEach(u -> users.put(u.get("_id").getAsString(), u));
            return users;
        });
    }

    /** An owner's cart: product_id to quantity, in the order added. */
    public Map<String, Integer> cart(String owner) {
        Map<String, Map<String, Integer>> carts = state("carts", ConcurrentHashMap::new);
        return carts.computeIfAbsent(owner, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** An owner's favourite product ids. */
    public Set<String> favourites(String owner) {
        Map<String, Set<String>> favourites = state("favourites", ConcurrentHashMap::new);
        return favourites.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet());
    }

    /** Orders, oldest first (seeded from data's "orders"; checkout adds to it). */
    public List<JsonObject> orders() {
        return state("orders", () -> Collections.synchronizedList(data.has("orders") ? list("orders") : new ArrayList<>()));
    }

    /** A product of the seed data; its "quantity" is the stock left in its box. */
    public JsonObject product(String productId) {
        return find("products", "product_id", productId);
    }

    /** The driver whose boxes hold boxId. */
    public JsonObject driverOfBox(String boxId) {
        for (JsonObject d : list("drivers")) {
            for (JsonElement b : d.getAsJsonArray("boxes")) {
                if (b.getAsJsonObject().get("box_id").getAsString().equals(boxId)) return d;
            }
        }
        return null;
    }

    /** Great-circle distance in km. */
    public static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }
}
