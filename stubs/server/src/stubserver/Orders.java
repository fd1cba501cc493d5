/*
 * The backend stand-in's endpoints for orders and timers; the notifications and push token are Info's.
 * Orders are the ones checkout made (Store.orders()); changeStatus is the back office's part.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Orders {
    /** transaction_type of an order the back office marked delivered or cancelled. */
    public static final int DELIVERED = 2, CANCELLED = 3;
    /** transaction_type of an open order: the payment codes checkout takes. */
    static final Set<Integer> OPEN = Set.of(0, 1, 4, 5, 6, 7);

    /** The request's user's orders, or its device session's without a user; newest first. */
    static List<JsonObject> of(Store store, StubServer.Request req) {
        String owner = Store.owner(req), key = owner.equals(req.get("user_id")) ? "user_id" : "session_id";
        List<JsonObject> mine = new ArrayList<>();
        synchronized (store.orders()) {
            for (JsonObject o : store.orders()) {
                if (owner.equals(o.get(key).getAsString())) mine.add(o.deepCopy());
            }
        }
        Collections.reverse(mine);
        return mine;
    }

    /** When an order can be picked up: its order time plus its pickup time (seconds). */
    static Instant pickup(JsonObject order) {
        return LocalDateTime.parse(order.get("order_time").getAsString()).toInstant(ZoneOffset.UTC)
                .plusSeconds((long) Double.parseDouble(order.get("pickup_time").getAsString()));
    }

    /** The back office changes an order's status; its user hears "orderStatus". */
    public static void changeStatus(StubServer server, String orderId, int transactionType) {
        JsonObject order = null;
        synchronized (server.store.orders()) {
            for (JsonObject o : server.store.orders()) if (o.get("order_id").getAsString().equals(orderId)) order = o;
        }
        order.addProperty("transaction_type", transactionType);
        order.addProperty("delivered_status", transactionType == DELIVERED ? "1" : "0");
        JsonObject event = new JsonObject();
        event.add("user_id", order.get("user_id"));
        event.add("order_id", order.get("order_id"));
        event.addProperty("transaction_type", transactionType);
        server.socket.emit("orderStatus", event, null);
    }

    static void register(StubServer server) {
        Store store = server.store;

        server.route("order/my_orders", req -> {
            if (store.unknownUser(req)) return Api.status(401, "Your session has expired, please sign in again");
            List<JsonObject> orders = of(store, req);
            JsonArray products = new JsonArray();
            orders.forEach(o -> products.addAll(o.getAsJsonArray("product_data")));
            JsonObject o = Api.status(200, orders.isEmpty() ? "You have no orders yet" : "Orders");
            o.add("order_data", Store.array(orders));
            o.add("product_data", products);
            return o;
        });

        // Minutes left until pickup, per driver of the user's open orders (the latest pickup of each)
        server.route("timer_duration", req -> {
            if (store.unknownUser(req)) return Api.status(401, "Your session has expired, please sign in again");
            Map<String, JsonObject> timers = new LinkedHashMap<>();
            for (JsonObject order : of(store, req)) {
                long left = Instant.now().until(pickup(order), ChronoUnit.SECONDS);
                String driver = order.get("driver_id").getAsString();
                if (!OPEN.contains(order.get("transaction_type").getAsInt()) || left <= 0 || timers.containsKey(driver)) continue;
                JsonObject t = new JsonObject();
                t.addProperty("driver_id", driver);
                t.add("name", order.get("driver_name"));
                t.addProperty("duration", (int) Math.ceil(Double.parseDouble(order.get("pickup_time").getAsString()) / 60));
                t.addProperty("time_left", (int) Math.ceil(left / 60.0));
                timers.put(driver, t);
            }
            JsonObject o = Api.status(200, timers.isEmpty() ? "No timers" : "Timers");
            o.add("all_timers", Store.array(new ArrayList<>(timers.values())));
            return o;
        });
    }
}
