/*
 * The backend stand-in's endpoints for the basket, coupons, deals and checkout.
 * Coupons are seeded from data-basket.json ("coupons"); a device session's applied coupons, per
 * driver, are kept in Store state "applied_coupons"; checkout adds to Store.orders().
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Basket {
    /** Seconds a box needs to get an order ready, before the way there. */
    static final int PREPARE_SECONDS = 900;
    /** Speed (km/h) the way to the box is reckoned at. */
    static final double KMH = 30;
    static final DateTimeFormatter ORDER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** A device session's applied coupons: {coupon_id, driver_id}, in the order applied. */
    static List<JsonObject> applied(Store store, String session) {
        Map<String, List<JsonObject>> all = store.state("applied_coupons", ConcurrentHashMap::new);
        return all.computeIfAbsent(session, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    static JsonObject user(Store store, String owner) {
        return store.users().get(owner);
    }

    /** A driver as the basket's Driver reads it, with distance and pickup time from lat, lon. */
    static JsonObject driverData(JsonObject d, double lat, double lon, int onWheel) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"driver_id", "driver_name", "box_id", "box_name", "box_name_h", "box_address", "lat", "lon"}) {
            o.add(key, d.get(key));
        }
        double km = Store.km(lat, lon, d.get("lat").getAsDouble(), d.get("lon").getAsDouble());
        long way = Math.round(km / KMH * 3600);
        o.addProperty("distance", Math.round(km * 100) / 100.0);
        o.addProperty("pickup_time", String.valueOf(PREPARE_SECONDS + way));
        o.addProperty("time_without_waiting", String.valueOf(way));
        o.addProperty("count_on_wheel", String.valueOf(onWheel));
        return o;
    }

    /** An applied coupon as the basket's AppliedCouponModel reads it. */
    static JsonObject appliedCoupon(JsonObject c, String driverId) {
        JsonObject o = new JsonObject();
        o.add("coupon_code", c.get("code"));
        o.add("coupon_name", c.get("name"));
        o.add("coupon_name_h", c.get("name_h"));
        o.add("coupon_id", c.get("_id"));
        o.add("coupon_type", c.get("type"));
        o.addProperty("discount", Double.parseDouble(c.get("percentage".equals(c.get("type").getAsString()) ? "percentage" : "fixeddiscount").getAsString()));
        o.addProperty("driver_id", driverId);
        return o;
    }

    /** Why the coupon can't be used now for this driver and total, or null if it can. */
    static String refusal(JsonObject c, String driverId, JsonElement total) {
        Instant now = Instant.now();
        if (c.get("status").getAsInt() != 1) return "This coupon is not active";
        if (now.isBefore(Instant.parse(c.get("start_time").getAsString()))) return "This coupon is not valid yet";
        if (now.isAfter(Instant.parse(c.get("expire_time").getAsString()))) return "This coupon has expired";
        boolean today = false;
        for (JsonElement day : c.getAsJsonArray("working_days")) {
            today |= day.getAsJsonObject().get("day").getAsString().equalsIgnoreCase(LocalDate.now().getDayOfWeek().name());
        }
        if (!today) return "This coupon is not valid today";
        if (!c.get("driver_id").getAsString().isEmpty() && !c.get("driver_id").getAsString().equals(driverId)) {
            return "This coupon is not valid for this box";
        }
        if ("fixeddiscount".equals(c.get("type").getAsString()) && total != null && !total.isJsonNull()
                && total.getAsDouble() < Double.parseDouble(c.get("fixeddiscount").getAsString())) {
            return "The coupon is worth more than your basket total";
        }
        return null;
    }

    static void register(StubServer server) {
        Store store = server.store;

        server.route("cart/cart-list", req -> {
            if (store.unknownUser(req)) return Api.status(401, "Your session has expired, please sign in again");
            String owner = Store.owner(req);
            JsonArray products = new JsonArray();
            Map<String, Integer> onWheel = new LinkedHashMap<>();
            synchronized (store) {
                for (Map.Entry<String, Integer> e : store.cart(owner).entrySet()) {
                    JsonObject item = Shop.item(store, e.getKey(), owner);
                    products.add(item);
                    onWheel.merge(item.get("driver_id").getAsString(), e.getValue(), Integer::sum);
                }
            }
            JsonArray drivers = new JsonArray();
            onWheel.forEach((id, n) -> drivers.add(driverData(store.find("drivers", "driver_id", id), req.num("lat"), req.num("lon"), n)));
            JsonArray coupons = new JsonArray();
            for (JsonObject a : new ArrayList<>(applied(store, req.get("session_id")))) {
                if (onWheel.containsKey(a.get("driver_id").getAsString())) {
                    coupons.add(appliedCoupon(store.find("coupons", "_id", a.get("coupon_id").getAsString()), a.get("driver_id").getAsString()));
                }
            }
            JsonObject coins = new JsonObject();
            coins.addProperty("coins", user(store, owner) == null ? 0 : user(store, owner).get("coins").getAsInt());
            JsonObject o = Api.status(200, products.size() == 0 ? "Your basket is empty" : "Basket");
            o.add("basket_products", products);
            o.add("driver_data", drivers);
            o.add("coupons", coupons);
            o.add("coins", coins);
            o.add("deal_discount", new JsonObject());
            return o;
        });

        server.route("coupon/apply-coupon", req -> {
            JsonObject c = store.find("coupons", "code", req.get("discount_coupon").trim());
            if (c == null) return Api.status(400, "Invalid coupon code");
            JsonArray ids = req.json == null ? null : req.json.getAsJsonArray("driver_ids");
            String driverId = ids == null || ids.isEmpty() ? "" : ids.get(0).getAsString();
            String why = refusal(c, driverId, req.json == null ? null : req.json.get("total"));
            if (why != null) return Api.status(400, why);
            List<JsonObject> applied = applied(store, req.get("session_id"));
            synchronized (applied) {
                for (JsonObject a : applied) {
                    if (a.get("coupon_id").equals(c.get("_id")) && a.get("driver_id").getAsString().equals(driverId)) {
                        return Api.status(400, "This coupon is already applied");
                    }
                }
                JsonObject a = new JsonObject();
                a.add("coupon_id", c.get("_id"));
                a.addProperty("driver_id", driverId);
                applied.add(a);
            }
            JsonObject coupon = new JsonObject();
            for (String key : new String[]{"_id", "name", "type", "start_time", "expire_time", "code"}) coupon.add(key, c.get(key));
            JsonObject o = Api.status(200, "Coupon applied");
            o.add("coupon", coupon);
            return o;
        });

        server.route("coupon/delete-coupon-from-cart", req -> {
            boolean removed = applied(store, req.get("session_id")).removeIf(a -> a.get("coupon_id").getAsString().equals(req.get("coupon_id"))
                    && a.get("driver_id").getAsString().equals(req.get("driver_id")));
            return removed ? Api.status(200, "Coupon removed") : Api.status(400, "This coupon is not applied");
        });

        server.route("coupon/coupon-listing-for-app", req -> {
            if (store.unknownUser(req)) return Api.status(401, "Your session has expired, please sign in again");
            List<JsonObject> applied = new ArrayList<>(applied(store, req.get("session_id")));
            JsonArray data = new JsonArray();
            for (JsonObject c : store.list("coupons")) {
                if (c.get("status").getAsInt() != 1 || Instant.now().isAfter(Instant.parse(c.get("expire_time").getAsString()))) continue;
                JsonObject copy = c.deepCopy();
                copy.addProperty("isApplied", applied.stream().anyMatch(a -> a.get("coupon_id").equals(c.get("_id"))));
                data.add(copy);
            }
            JsonObject o = Api.status(200, "Coupons");
            o.add("data", data);
            return o;
        });

        server.route("order/checkout", req -> {
            if (store.unknownUser(req) || req.get("user_id").isEmpty()) return Api.status(401, "Your session has expired, please sign in again");
            String owner = Store.owner(req);
            JsonObject body = req.json, user = user(store, owner);
            JsonObject driver = store.find("drivers", "driver_id", req.get("driver_id"));
            if (driver == null) return Api.status(400, "No such box");
            int coins = req.json.has("coins") ? req.json.get("coins").getAsInt() : 0;
            JsonObject order = new JsonObject();
            JsonArray productData = new JsonArray();
            synchronized (store) {
                if (coins > user.get("coins").getAsInt()) return Api.status(400, "You don't have that many coins");
                Map<String, Integer> cart = store.cart(owner);
                JsonArray ids = body.has("product_id") ? body.getAsJsonArray("product_id") : new JsonArray();
                for (int i = 0; i < ids.size(); i++) {
                    if (!cart.containsKey(ids.get(i).getAsString())) return Api.status(400, "Your basket has changed, please look at it again");
                }
                String orderId = "o" + (store.orders().size() + 1);
                for (int i = 0; i < ids.size(); i++) {
                    JsonObject p = store.product(ids.get(i).getAsString());
                    JsonObject line = new JsonObject();
                    line.addProperty("order_id", orderId);
                    line.add("product_name", p.get("product_name"));
                    line.add("product_name_h", p.get("product_name_h"));
                    line.add("product_images", p.get("product_image"));
                    line.add("price", p.get("price"));
                    line.addProperty("quantity", cart.remove(ids.get(i).getAsString()));
                    line.addProperty("coupon_type", p.has("coupon_type") ? p.get("coupon_type").getAsString() : "");
                    line.addProperty("special_price", p.has("special_price") ? p.get("special_price").getAsString() : "");
                    productData.add(line);
                }
                user.addProperty("coins", user.get("coins").getAsInt() - coins);
                order.addProperty("order_id", orderId);
                order.addProperty("order_no", 1000 + store.orders().size() + 1);
                order.addProperty("invoice", "INV-" + (1000 + store.orders().size() + 1));
            }
            applied(store, req.get("session_id")).removeIf(a -> a.get("driver_id").getAsString().equals(req.get("driver_id")));
            order.addProperty("user_id", req.get("user_id"));
            order.addProperty("session_id", req.get("session_id"));
            for (String key : new String[]{"driver_id", "driver_name", "box_name", "box_name_h"}) order.add(key, driver.get(key));
            order.addProperty("box_id", req.get("box_id"));
            for (String key : new String[]{"pickup_address", "pickup_time", "time_without_waiting", "tip", "transaction_id"}) {
                order.addProperty(key, req.get(key));
            }
            order.addProperty("total", req.num("product_total"));
            order.addProperty("coins", coins);
            order.addProperty("order_time", ORDER_TIME.format(Instant.now().atOffset(ZoneOffset.UTC)));
            order.addProperty("transaction_type", Integer.parseInt(req.get("transaction_type")));
            order.addProperty("transaction_method", req.get("transaction_type"));
            order.addProperty("delivered_status", "0");
            JsonArray coupons = new JsonArray();
            if (body.has("discount_coupons")) {
                for (JsonElement e : body.getAsJsonArray("discount_coupons")) {
                    JsonObject a = e.getAsJsonObject(), c = new JsonObject();
                    for (String key : new String[]{"coupon_id", "coupon_name", "coupon_name_h", "coupon_type", "coupon_code", "discount", "driver_id"}) {
                        c.addProperty(key, a.has(key) ? a.get(key).getAsString() : "");
                    }
                    c.addProperty("price", a.has("price") ? Float.parseFloat(a.get("price").getAsString()) : 0f);
                    coupons.add(c);
                }
            }
            order.add("discount_coupons", coupons);
            order.add("product_data", productData);
            store.orders().add(order);
            JsonObject checkout = new JsonObject();
            checkout.addProperty("end_time", LocalTime.now().plus(Long.parseLong(req.get("pickup_time")), ChronoUnit.SECONDS)
                    .format(DateTimeFormatter.ofPattern("HH:mm")));
            JsonObject o = Api.status(200, "Your order has been placed");
            o.add("checkout", checkout);
            return o;
        });

        // A new order announced by the app (its driver_id): kept with that driver's latest order.
        server.socket.on("addNewOrder", (client, args) -> {
            String driverId = args.get(0).getAsJsonObject().get("driver_id").getAsString();
            List<JsonObject> orders = store.orders();
            synchronized (orders) {
                for (int i = orders.size() - 1; i >= 0; i--) {
                    if (orders.get(i).get("driver_id").getAsString().equals(driverId)) {
                        orders.get(i).addProperty("announced", true);
                        return;
                    }
                }
            }
        });
    }
}
