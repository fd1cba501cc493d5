/*
 * The backend stand-in's endpoints for about / privacy / terms / security texts, FAQ, contact us, server version (JOBS.md 33 to 36).
 * Seed data: data-info.json.
 */
package stubserver;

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
    }
}
