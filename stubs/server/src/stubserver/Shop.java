/*
 * The backend stand-in's endpoints for products, cart changes from the list, favourites and drivers
 * (JOBS.md 4 to 14). A cart belongs to Store.owner(request); its quantities move the box's stock.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;

class Shop {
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

    static Object payload(Store store, String productId, String owner, String message) {
        JsonObject o = Api.status(200, message);
        o.add("payload", item(store, productId, owner));
        return o;
    }

    static void register(StubServer server) {
        Store store = server.store;

        server.route("cart/add-products-to-cart", req -> {
            String id = req.get("final_product_id"), owner = Store.owner(req);
            JsonObject product = store.product(id);
            if (product == null) return Api.status(404, "No such product");
            synchronized (store) {
                if (product.get("quantity").getAsInt() < 1) return Api.status(400, "No more of this product in the box");
                product.addProperty("quantity", product.get("quantity").getAsInt() - 1);
                store.cart(owner).merge(id, 1, Integer::sum);
            }
            return payload(store, id, owner, "Product added to cart");
        });

        server.route("cart/decrease-products-from-cart", req -> {
            String id = req.get("final_product_id"), owner = Store.owner(req);
            synchronized (store) {
                Map<String, Integer> cart = store.cart(owner);
                if (!cart.containsKey(id)) return Api.status(400, "This product is not in your cart");
                JsonObject product = store.product(id);
                product.addProperty("quantity", product.get("quantity").getAsInt() + 1);
                if (cart.get(id) <= 1) cart.remove(id); else cart.put(id, cart.get(id) - 1);
            }
            return payload(store, id, owner, "Product quantity decreased");
        });

        server.route("cart/delete-products-to-cart", req -> {
            String id = req.get("final_product_id"), owner = Store.owner(req);
            synchronized (store) {
                Integer had = store.cart(owner).remove(id);
                if (had == null) return Api.status(400, "This product is not in your cart");
                JsonObject product = store.product(id);
                product.addProperty("quantity", product.get("quantity").getAsInt() + had);
            }
            return payload(store, id, owner, "Product removed from cart");
        });

        server.route("cart/basket_count", req -> {
            JsonObject o = Api.status(200, "Basket count");
            o.addProperty("data", store.cart(Store.owner(req)).values().stream().mapToInt(Integer::intValue).sum());
            return o;
        });
    }
}
