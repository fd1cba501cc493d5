/*
 * The backend stand-in's endpoints for sign-in, sign-up, OTP, profile and settings.
 * Users live in Store.users(); OTPs and the text messages that carry them in this part's state. An SMS
 * is "sent" by printing it and keeping it for the stand-in-only address stub/sms?to=+CCNUMBER, where
 * the phone's owner (a test) reads it.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class Account {
    static final String[] PROFILE = {"name", "phone_number", "email", "address", "city", "state", "post_code", "description",
            "profile_picture", "order_notification", "discount_notification", "offer_notification"};
    static final String[] EDITABLE = {"name", "device_id", "phone_number", "address", "city", "state", "post_code", "description"};
    private static final Random RANDOM = new Random();

    static void register(StubServer server) {
        Store store = server.store;

        server.route("user_app/loginapi", req -> {
            JsonObject user = byEmail(store, req.get("email"));
            if (user == null || !user.get("password").getAsString().equals(decode(req.get("password")))) {
                return Api.status(400, "Wrong e-mail or password");
            }
            startSession(user, req);
            JsonObject o = Api.status(200, "Signed in successfully");
            o.add("user_data", userData(user));
            return o;
        });

        // sign-up with e-mail and password: the account has no phone yet (EnterMobileActivity adds it)
        server.route("user_app/registrationapiPhone", req -> {
            if (req.get("email").isEmpty()) return Api.status(400, "An e-mail address is needed");
            if (byEmail(store, req.get("email")) != null) return Api.status(409, "This e-mail is already registered");
            if (!decode(req.get("password")).equals(decode(req.get("password_confirmation")))) return Api.status(400, "The passwords do not match");
            JsonObject user = newUser(store, req, decode(req.get("password")));
            JsonObject o = Api.status(200, "Registered successfully");
            o.add("register_data", id(user));
            return o;
        });

        // sign-in through Google, Facebook or Instagram: the known account, else a new one
        server.route("user_app/registrationapi", req -> {
            JsonObject user = byEmail(store, req.get("email"));
            if (user != null) {
                startSession(user, req);
                JsonObject o = Api.status(200, "Signed in successfully");
                o.add("user_data", userData(user));
                return o;
            }
            user = newUser(store, req, "");
            JsonObject o = Api.status(200, "Registered successfully");
            o.add("register_data", id(user));
            return o;
        });

        // the phone check of the sign-up pane: phone_no is +CC and the number
        server.route("user_app/sendOtpMobile", req -> {
            if (req.get("phone_no").length() < 10) return Api.status(400, "Invalid mobile number");
            sendOtp(store, req.get("phone_no"));
            return Api.status(200, "OTP sent");
        });

        server.route("user_app/verifyMobileOtp", req -> {
            if (!checkOtp(store, req.get("phone_no"), req.get("otp"))) return Api.status(400, "Invalid OTP");
            JsonObject o = Api.status(200, "Mobile number verified");
            JsonObject found = new JsonObject();
            found.addProperty("_id", "otp-" + req.get("phone_no").substring(1));
            found.addProperty("phone_no", req.get("phone_no"));
            o.add("found", found);
            return o;
        });

        // EnterMobileActivity (JSON SendOTPParam): a number of another account answers 401 unless forceOTP
        server.route("user_app/send_otp", req -> {
            JsonObject user = store.users().get(req.get("user_id"));
            if (user == null) return Api.status(404, "No such account");
            String code = req.get("phone_code"), number = national(req.get("phone_no"));
            if (number.length() < 9) return Api.status(400, "Invalid mobile number");
            JsonObject owner = null;
            for (JsonObject u : store.users().values()) {
                if (u != user && code.equals(string(u, "phone_code")) && number.equals(national(string(u, "phone_number")))) owner = u;
            }
            if (owner != null && !"true".equals(req.get("forceOTP"))) {
                JsonObject o = Api.status(401, "This number belongs to the account of " + owner.get("email").getAsString()
                        + ". Yes: move it to this account and delete that one. No: sign in to that account.");
                JsonObject data = id(owner);
                for (String k : new String[]{"name", "email", "phone_number"}) data.addProperty(k, string(owner, k));
                o.add("user_data", data);
                return o;
            }
            pending(store).put(user.get("_id").getAsString(), code);
            sendOtp(store, code + number);
            JsonObject o = Api.status(200, "OTP sent");
            if (owner != null) {
                o.addProperty("user_id", owner.get("_id").getAsString());
                o.addProperty("new_user_id", user.get("_id").getAsString());
            }
            return o;
        });

        // a wrong code is an HTTP error, as the app expects (it then shows invalid_otp)
        server.route("user_app/verify_otp", req -> {
            JsonObject user = store.users().get(req.get("user_id"));
            if (user == null) return Api.status(401, "Unauthorized");
            String code = pending(store).get(req.get("user_id")), number = national(req.get("phone_no"));
            if (code == null || !checkOtp(store, code + number, req.get("otp"))) {
                return new StubServer.Reply(400, Api.status(400, "Invalid OTP"));
            }
            pending(store).remove(req.get("user_id"));
            user.addProperty("phone_code", code);
            user.addProperty("phone_number", number);
            JsonObject o = Api.status(200, "Mobile number verified");
            JsonObject data = id(user);
            for (String k : new String[]{"name", "email", "phone_number"}) data.addProperty(k, string(user, k));
            o.add("user", data);
            return o;
        });

        server.route("user_app/verifyAccountDelete", req ->
                store.users().remove(req.get("user_id")) == null ? Api.status(404, "No such account") : Api.status(200, "Account deleted"));

        server.route("user/remember_password", req -> {
            JsonObject user = byEmail(store, req.get("email"));
            if (user == null) return Api.status(404, "No account is registered with this e-mail");
            // No mail is sent here: the password is only printed to standard output, though the
            // reply tells the app it was sent to the address.
            System.out.println("stub: mail to " + user.get("email").getAsString() + ": your password is " + user.get("password").getAsString());
            return Api.status(200, "Your password has been sent to " + user.get("email").getAsString());
        });

        server.route("user_app/my_profile", req -> {
            JsonObject user = store.users().get(req.get("user_id"));
            if (user == null) return Api.status(401, "Unauthorized");
            JsonObject o = Api.status(200, "Profile");
            o.add("user_detail", detail(user));
            return o;
        });

        // form (user_id in the body) or multipart with the picture (every field in the query)
        server.route("user_app/edit_profile", req -> {
            JsonObject user = store.users().get(req.get("user_id"));
            if (user == null) return Api.status(401, "Unauthorized");
            for (String k : EDITABLE) {
                if (req.params.containsKey(k)) user.addProperty(k, req.get(k));
            }
            if (req.contentType.startsWith("multipart/form-data")) {
                String picture = "uploads/" + user.get("_id").getAsString() + ".jpg";
                write(StubServer.HOME.resolve("files").resolve(picture), filePart(req));
                user.addProperty("profile_picture", picture);
            }
            JsonObject o = Api.status(200, "Profile updated successfully");
            o.add("user_detail", detail(user));
            return o;
        });

        // notification_status 0 = on, 1 = off
        server.route("notification_status", req -> {
            JsonObject user = store.users().get(req.get("user_id"));
            if (user == null) return Api.status(401, "Unauthorized");
            String key = req.get("notification_type") + "_notification";
            if (!user.has(key)) return Api.status(400, "Unknown notification type");
            user.addProperty(key, req.get("notification_status"));
            return Api.status(200, "Notification settings saved");
        });

        server.route("order_history", req -> {
            String userId = req.get("user_id");
            if (!store.users().containsKey(userId)) return Api.status(401, "Unauthorized");
            store.orders().removeIf(order -> userId.equals(string(order, "user_id")));
            return Api.status(200, "Your order history has been cleared");
        });

        server.route("user_app/deleteUser/*", req -> store.users().remove(req.tail) == null
                ? new StubServer.Reply(404, Api.status(404, "No such account")) : Api.status(200, "Account deleted"));

        // stand-in only: the last text message sent to a number (+CC and the number)
        server.route("stub/sms", req -> {
            String text = sms(store).get(req.get("to"));
            if (text == null) return new StubServer.Reply(404, Api.status(404, "No message to " + req.get("to")));
            JsonObject o = new JsonObject();
            o.addProperty("to", req.get("to"));
            o.addProperty("text", text);
            return o;
        });
    }

    static JsonObject byEmail(Store store, String email) {
        for (JsonObject u : store.users().values()) {
            if (u.get("email").getAsString().equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    /** The app sends passwords Base64-encoded (Android's DEFAULT flags end them with a line break). */
    static String decode(String base64) {
        try {
            return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    static JsonObject newUser(Store store, StubServer.Request req, String password) {
        AtomicInteger next = store.state("account.nextId", () -> new AtomicInteger(100));
        JsonObject u = new JsonObject();
        String id = "u" + next.incrementAndGet();
        u.addProperty("_id", id);
        u.addProperty("user_id", id);
        u.addProperty("name", req.get("name"));
        u.addProperty("email", req.get("email"));
        u.addProperty("password", password);
        u.addProperty("login_type", req.get("login_type"));
        u.addProperty("phone_number", "");
        u.addProperty("phone_code", "");
        u.addProperty("coins", 0);
        u.addProperty("profile_picture", "user.jpg");
        for (String k : new String[]{"address", "city", "state", "post_code", "description"}) u.addProperty(k, "");
        for (String k : new String[]{"order", "discount", "offer"}) u.addProperty(k + "_notification", "0");
        startSession(u, req);
        store.users().put(id, u);
        return u;
    }

    static void startSession(JsonObject user, StubServer.Request req) {
        user.addProperty("device_id", req.get("device_id"));
        user.addProperty("session_id", req.get("session_id"));
    }

    static JsonObject id(JsonObject user) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", user.get("_id").getAsString());
        return o;
    }

    static JsonObject userData(JsonObject user) {
        JsonObject o = id(user);
        o.addProperty("user_id", user.get("_id").getAsString());
        for (String k : new String[]{"name", "email", "phone_number"}) o.addProperty(k, string(user, k));
        return o;
    }

    static JsonObject detail(JsonObject user) {
        JsonObject o = new JsonObject();
        for (String k : PROFILE) o.addProperty(k, string(user, k));
        return o;
    }

    static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** A national number without its leading zeros. */
    static String national(String number) {
        return number.replaceFirst("^0+", "");
    }

    static Map<String, String> otps(Store store) {
        return store.state("account.otps", ConcurrentHashMap::new);
    }

    static Map<String, String> sms(Store store) {
        return store.state("account.sms", ConcurrentHashMap::new);
    }

    /** user_id to the country code of the number its OTP went to. */
    static Map<String, String> pending(Store store) {
        return store.state("account.pending", ConcurrentHashMap::new);
    }

    static void sendOtp(Store store, String phone) {
        String otp = String.format("%04d", RANDOM.nextInt(10000));
        otps(store).put(phone, otp);
        String text = "Your verification code is " + otp;
        sms(store).put(phone, text);
        System.out.println("stub: SMS to " + phone + ": " + text);
    }

    static boolean checkOtp(Store store, String phone, String otp) {
        return otp.equals(otps(store).get(phone)) && otps(store).remove(phone) != null;
    }

    /** The bytes of the first file in a multipart body. */
    static byte[] filePart(StubServer.Request req) {
        String boundary = "--" + req.contentType.substring(req.contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(req.body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("filename=");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        return Arrays.copyOfRange(req.body, start, text.indexOf("\r\n" + boundary, start));
    }

    static void write(Path file, byte[] bytes) {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
