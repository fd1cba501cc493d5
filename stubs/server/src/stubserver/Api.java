/*
 * The backend stand-in's REST endpoints (paths under /api/v1/), each doing its work on Store.
 * Answers carry the app's "status" field; errors the app reads from the body come as HTTP 200.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class Api {
    /** How far (km) a driver may be from the user to count as near. */
    static final double NEAR_KM = 30;

    static JsonObject status(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    static void register(StubServer server) {
        Store store = server.store;
        Account.register(server);
        Shop.register(server);
        Basket.register(server);
        Orders.register(server);
        Info.register(server);

        // type 0: the nearest visible driver within NEAR_KM; type 1: every visible driver by distance
        server.route("user_app/location_driver", req -> {
            double lat = req.num("lat"), lon = req.num("lon");
            List<JsonObject> drivers = new ArrayList<>();
            for (JsonObject d : store.list("drivers")) {
                if (d.get("visibility_on_app").getAsInt() != 1) continue;
                JsonObject copy = d.deepCopy();
                copy.addProperty("distance", Math.round(Store.km(lat, lon, d.get("lat").getAsDouble(), d.get("lon").getAsDouble()) * 100) / 100.0);
                drivers.add(copy);
            }
            drivers.sort(Comparator.comparingDouble(d -> d.get("distance").getAsDouble()));
            if ("0".equals(req.get("type"))) {
                drivers.removeIf(d -> d.get("distance").getAsDouble() > NEAR_KM);
                if (drivers.size() > 1) drivers.subList(1, drivers.size()).clear();
            }
            if (drivers.isEmpty()) return status(404, "No driver is near your location right now");
            JsonObject o = status(200, "Drivers found");
            o.add("driver_location_data", Store.array(drivers));
            return o;
        });
    }
}
