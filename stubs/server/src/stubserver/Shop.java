/*
 * The backend stand-in's endpoints for products, cart changes from the list, favourites and drivers.
 * A cart belongs to Store.owner(request); its quantities move the box's stock.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Shop {
    /** Seconds a product stays in a cart (the app counts down cart_expire_time). */
    static final int CART_LIFETIME = 900;

    /** A product as the app's ProductItem reads it, for this owner: its stock left, cart quantity, favourite. */
    static JsonObject item(Store store, String productId, String owner) {
        JsonObject p = store.product(productId).deepCopy();
        JsonObject driver = store.driverOfBox(p.get("box_id").getAsString());
        p.addProperty("driver_id", driver.get("driver_id").getAsString());
        Integer inCart = store.cart(owner).get(productId);
        p.addProperty("cart_quantity", inCart == null ? 0 : inCart);
        p.addProperty("cart_expire_time", CART_LIFETIME);
        p.addProperty("fav_status", store.favourites(owner).contains(productId) ? 1 : 0);
        return p;
    }

    /** The boxes a driver serves: its own ("boxes"), then those data's "box_drivers" gives it. */
    static List<JsonObject> boxesOf(Store store, JsonObject driver) {
        List<JsonObject> boxes = new ArrayList<>();
        for (JsonElement b : driver.getAsJsonArray("boxes")) boxes.add(b.getAsJsonObject());
        String id = driver.get("driver_id").getAsString();
        for (JsonObject bd : store.data.has("box_drivers") ? store.list("box_drivers") : new ArrayList<JsonObject>()) {
            if (!bd.get("driver_id").getAsString().equals(id)) continue;
            String boxId = bd.get("box_id").getAsString();
            for (JsonElement b : store.driverOfBox(boxId).getAsJsonArray("boxes")) {
                if (b.getAsJsonObject().get("box_id").getAsString().equals(boxId)) boxes.add(b.getAsJsonObject());
            }
        }
        return boxes;
    }

    /** The box boxId as the driver serves it, or null if it does not. */
    static JsonObject servedBox(Store store, JsonObject driver, String boxId) {
        return boxesOf(store, driver).stream().filter(b -> b.get("box_id").getAsString().equals(boxId)).findFirst().orElse(null);
    }

    /**
     * The back office's switch: a driver shown on the app or not. Hiding one tells every client
     * (socket driverInactive, with the driver's box_drivers).
     */
    public static void driverVisibility(StubServer server, String driverId, int visibility) {
        JsonObject driver = server.store.find("drivers", "driver_id", driverId);
        driver.addProperty("visibility_on_app", visibility);
        if (visibility != 0) return;
        JsonArray boxDrivers = new JsonArray();
        for (JsonObject box : boxesOf(server.store, driver)) {
            JsonObject bd = new JsonObject();
            bd.addProperty("driver_id", driverId);
            bd.addProperty("box_id", box.get("box_id").getAsString());
            boxDrivers.add(bd);
        }
        JsonObject event = new JsonObject();
        event.addProperty("visibility_on_app", 0);
        event.add("box_drivers", boxDrivers);
        server.socket.emit("driverInactive", event, null);
    }

    static Object payload(Store store, String productId, String owner, String message) {
        JsonObject o = Api.status(200, message);
        o.add("payload", item(store, productId, owner));
        return o;
    }

    static void register(StubServer server) {
        Store store = server.store;

        server.route("cart/add-products-to-cart", req -> {
            String id = req.get("final_product_id"), owner = Store.owner(req);
            if (store.unknownUser(req)) return Api.status(401, "Unauthorized");
            JsonObject product = store.product(id);
            if (product == null) return Api.status(404, "No such product");
            synchronized (store) {
                if (product.get("quantity").getAsInt() < 1) return Api.status(400, "No more of this product in the box");
                product.addProperty("quantity", product.get("quantity").getAsInt() - 1);
                store.cart(owner).merge(id, 1, Integer::sum);
                // the device that filled the cart (removeAllDriverProductsFromCart names it)
                Map<String, Set<String>> sessions = store.state("cart_sessions", ConcurrentHashMap::new);
                sessions.computeIfAbsent(req.get("session_id"), k -> ConcurrentHashMap.newKeySet()).add(owner);
            }
            return payload(store, id, owner, "Product added to cart");
        });

        server.route("cart/decrease-products-from-cart", req -> {
            String id = req.get("final_product_id"), owner = Store.owner(req);
            if (store.unknownUser(req)) return Api.status(401, "Unauthorized");
            synchronized (store) {
                Map<String, Integer> cart = store.cart(owner);
                if (!cart.containsKey(id)) return Api.status(400, "No Product in cart to delete");
                JsonObject product = store.product(id);
                product.addProperty("quantity", product.get("quantity").getAsInt() + 1);
                if (cart.get(id) <= 1) cart.remove(id); else cart.put(id, cart.get(id) - 1);
            }
            return payload(store, id, owner, "Product quantity decreased");
        });

        server.route("cart/delete-products-to-cart", req -> {
            String id = req.get("final_product_id"), owner = Store.owner(req);
            if (store.unknownUser(req)) return Api.status(401, "Unauthorized");
            synchronized (store) {
                Integer had = store.cart(owner).remove(id);
                if (had == null) return Api.status(400, "This product is not in your cart");
                JsonObject product = store.product(id);
                product.addProperty("quantity", product.get("quantity").getAsInt() + had);
            }
            return payload(store, id, owner, "Product removed from cart");
        });

        server.route("cart/basket_count", req -> {
            if (store.unknownUser(req)) return Api.status(401, "Unauthorized");
            JsonObject o = Api.status(200, "Basket count");
            o.addProperty("data", store.cart(Store.owner(req)).values().stream().mapToInt(Integer::intValue).sum());
            return o;
        });

        // what another driver took away: its products leave the carts this device filled
        server.route("cart/removeAllDriverProductsFromCart", req -> {
            JsonObject driver = store.find("drivers", "driver_id", req.get("driver_id"));
            if (driver == null) return Api.status(404, "No such driver");
            Set<String> owners = new HashSet<>(store.<Map<String, Set<String>>>state("cart_sessions", ConcurrentHashMap::new)
                    .getOrDefault(req.get("session_id"), Set.of()));
            owners.add(req.get("session_id"));
            int removed = 0;
            synchronized (store) {
                for (String owner : owners) {
                    Map<String, Integer> cart = store.cart(owner);
                    for (String id : new ArrayList<>(cart.keySet())) {
                        JsonObject product = store.product(id);
                        if (servedBox(store, driver, product.get("box_id").getAsString()) == null) continue;
                        product.addProperty("quantity", product.get("quantity").getAsInt() + cart.remove(id));
                        removed++;
                    }
                }
            }
            JsonObject o = Api.status(200, "Driver's products removed from cart");
            o.addProperty("data", removed);
            return o;
        });

        // the products of a driver's box, for this owner
        server.route("user_app/nearest_driver_product", req -> {
            if (store.unknownUser(req)) return Api.status(401, "Unauthorized");
            JsonObject driver = store.find("drivers", "driver_id", req.get("driver_id"));
            if (driver == null) return Api.status(404, "No such driver");
            String boxId = req.get("box_id").isEmpty() ? driver.get("box_id").getAsString() : req.get("box_id");
            JsonArray products = new JsonArray();
            for (JsonObject p : store.list("products")) {
                if (!p.get("box_id").getAsString().equals(boxId)) continue;
                JsonObject item = item(store, p.get("product_id").getAsString(), Store.owner(req));
                item.addProperty("driver_id", req.get("driver_id"));
                products.add(item);
            }
            JsonObject o = Api.status(200, products.size() == 0 ? "No products in this box" : "Products found");
            o.add("driver_product_data", products);
            return o;
        });

        server.route("box_drivers/box_drivers-listing/*", req -> {
            JsonObject driver = store.find("drivers", "driver_id", req.tail);
            JsonObject o = Api.status(200, "Boxes of the driver");
            o.add("data", Store.array(driver == null ? new ArrayList<>() : boxesOf(store, driver)));
            return o;
        });

        server.route("user_app/product-detail", req -> {
            if (store.unknownUser(req)) return Api.status(401, "Unauthorized");
            if (store.product(req.get("productId")) == null) return Api.status(404, "Product not found");
            JsonObject detail = item(store, req.get("productId"), Store.owner(req));
            if (!req.get("driverId").isEmpty()) detail.addProperty("driver_id", req.get("driverId"));
            JsonObject o = Api.status(200, "Product detail");
            o.add("product_detail", detail);
            return o;
        });

        // status 1 adds the product to the owner's favourites, 0 takes it out (form or JSON body)
        server.route("user_app/favourite_status", req -> {
            if (store.unknownUser(req)) return Api.status(401, "Unauthorized");
            String id = req.get("product_id");
            if (store.product(id) == null) return Api.status(404, "Product not found");
            Set<String> favourites = store.favourites(Store.owner(req));
            if ("1".equals(req.get("status"))) favourites.add(id); else favourites.remove(id);
            JsonObject o = Api.status(200, "1".equals(req.get("status")) ? "Added to favourites" : "Removed from favourites");
            o.addProperty("fav_status", favourites.contains(id) ? 1 : 0);
            return o;
        });

        // each favourite with the visible drivers whose boxes hold it
        server.route("user_app/favourite_products", req -> {
            if (store.unknownUser(req)) return Api.status(401, "Unauthorized");
            String owner = Store.owner(req);
            JsonArray favourites = new JsonArray();
            for (JsonObject p : store.list("products")) {
                String id = p.get("product_id").getAsString();
                if (!store.favourites(owner).contains(id)) continue;
                JsonObject item = item(store, id, owner);
                JsonArray drivers = new JsonArray();
                for (JsonObject d : store.list("drivers")) {
                    JsonObject box = servedBox(store, d, p.get("box_id").getAsString());
                    if (d.get("visibility_on_app").getAsInt() != 1 || box == null) continue;
                    JsonObject driver = new JsonObject();
                    for (String key : new String[]{"driver_id", "driver_name", "box_unique_id", "lat", "lon"}) driver.add(key, d.get(key));
                    // the driver is offered under the box it serves this product from
                    for (String key : new String[]{"box_id", "box_name", "box_name_h", "product_type"}) driver.add(key, box.get(key));
                    drivers.add(driver);
                }
                item.add("driver_list", drivers);
                favourites.add(item);
            }
            JsonObject o = Api.status(200, "Favourite products");
            o.add("favourite_products", favourites);
            return o;
        });

        // presence (status, lat, long) and the push token (device_id) of a device, by session
        server.route("user_app/update_token", req -> {
            if (store.unknownUser(req)) return Api.status(401, "Unauthorized");
            Map<String, JsonObject> devices = store.state("devices", ConcurrentHashMap::new);
            JsonObject device = devices.computeIfAbsent(req.get("session_id"), k -> new JsonObject());
            req.params.forEach(device::addProperty);
            return Api.status(200, "Device updated");
        });

        server.route("user/updateUserLocation", req -> {
            JsonObject user = store.users().get(req.get("user_id"));
            if (user == null) return Api.status(401, "Unauthorized");
            for (String key : new String[]{"lat", "long", "location"}) user.addProperty(key, req.get(key));
            return Api.status(200, "Location updated");
        });

        // the device is no longer the user's
        server.route("user_app/logoutapi", req -> {
            if (store.unknownUser(req)) return Api.status(401, "Unauthorized");
            JsonObject device = store.<Map<String, JsonObject>>state("devices", ConcurrentHashMap::new).get(req.get("session_id"));
            if (device != null) device.addProperty("user_id", "");
            return Api.status(200, "Logged out successfully");
        });

        server.route("back_office/driver_visibility", req -> {
            if (store.find("drivers", "driver_id", req.get("driver_id")) == null) return Api.status(404, "No such driver");
            driverVisibility(server, req.get("driver_id"), (int) req.num("visibility_on_app"));
            return Api.status(200, "Driver visibility changed");
        });

        // one client's stock change reaches the others
        server.socket.on("update_product_quantity", (client, args) -> server.socket.emit("updateQuantity", args.get(0), client));
    }
}
