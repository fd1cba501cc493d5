/*
 * The backend stand-in's endpoints for about / privacy / terms / security texts, FAQ, contact us, server version,
 * and for the user's notifications and push token. Seed data: data-info.json.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class Info {
    /** Contact messages as sent (user_id, name, email, phone_number, message), oldest first. */
    static List<JsonObject> contactMessages(Store store) {
        return store.state("contact_messages", () -> Collections.synchronizedList(new ArrayList<>()));
    }

    static void register(StubServer server) {
        Store store = server.store;

        server.route("termsAndPolicies/getAllTermsAndPolicies", req -> {
            JsonObject o = Api.status(200, "Terms and policies");
            o.add("data", store.data.getAsJsonObject("terms_and_policies").deepCopy());
            return o;
        });

        server.route("faq/faq-listing", req -> {
            List<JsonObject> faqs = store.list("faqs");
            faqs.sort(Comparator.comparingInt(f -> f.get("order").getAsInt()));
            JsonObject o = Api.status(200, "FAQ listing");
            o.add("data", Store.array(faqs).deepCopy());
            return o;
        });

        server.route("user_app/server-version-listing", req -> {
            JsonObject o = Api.status(200, "Server version");
            JsonObject data = new JsonObject();
            data.add("version", store.data.get("server_version"));
            o.add("data", data);
            return o;
        });

        // an unknown user_id is answered 401 in the body (the app reads the body of a 200)
        server.route("contactUs/contactUsNow", req -> {
            if (!store.users().containsKey(req.get("user_id"))) return Api.status(401, "Unauthorized user");
            JsonObject m = new JsonObject();
            for (String k : new String[]{"user_id", "name", "email", "phone_number", "message"}) m.addProperty(k, req.get(k));
            contactMessages(store).add(m);
            return Api.status(200, "Your message has been sent");
        });

        // the app announces a sent message on the socket with {id, message}: kept with that message
        server.socket.on("ContactMessage", (client, args) -> {
            JsonObject event = args.get(0).getAsJsonObject();
            List<JsonObject> messages = contactMessages(store);
            synchronized (messages) {
                for (int i = messages.size() - 1; i >= 0; i--) {
                    JsonObject m = messages.get(i);
                    if (m.get("user_id").getAsString().equals(event.get("id").getAsString())
                            && m.get("message").getAsString().equals(event.get("message").getAsString()) && !m.has("socket_event")) {
                        m.add("socket_event", event);
                        return;
                    }
                }
            }
        });

        // the user's coupons (data-info.json) and the products on discount, as ProductNotification
        server.route("product_notification", req -> {
            String userId = req.get("user_id");
            if (!store.users().containsKey(userId)) return Api.status(401, "Unauthorized user");
            JsonArray users = new JsonArray(), products = new JsonArray();
            for (JsonObject c : store.list("user_coupons")) {
                if (!c.get("user_id").getAsString().equals(userId)) continue;
                JsonObject n = new JsonObject();
                n.addProperty("type", "user_discount");
                n.addProperty("coupon_type", c.get("coupon_type").getAsString());
                n.addProperty("coupon_code", c.get("coupon_code").getAsString());
                n.addProperty("content", c.get("content").getAsString());
                users.add(n);
            }
            for (JsonObject p : store.list("products")) {
                if (!p.has("special_price")) continue;
                String price = p.get("special_price").getAsString(), name = p.get("product_name").getAsString();
                JsonObject n = new JsonObject();
                n.addProperty("type", "product_discount");
                n.addProperty("product_name", name);
                n.addProperty("content", "specificproductpercentage".equals(p.get("coupon_type").getAsString())
                        ? price + "% off " + name + " while stock lasts" : name + " now " + price + " while stock lasts");
                products.add(n);
            }
            JsonObject o = Api.status(200, "Notifications");
            o.add("user_notification", users);
            o.add("product_notification", products);
            return o;
        });

        // the push token of a signed-in user's device
        server.route("update_device_info", req -> {
            JsonObject user = store.users().get(req.get("user_id"));
            if (user == null) return Api.status(401, "Unauthorized user");
            user.addProperty("device_id", req.get("device_id"));
            return Api.status(200, "Device info updated");
        });
    }
}
