// Part of the hub stand-in (see HubServer): users, their tokens and logins, in memory.
package hubstub;

import static hubstub.HubServer.error;
import static hubstub.HubServer.ok;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

class Accounts {
    static final long REJOIN_DELAY_MILLIS = 24L * 60 * 60 * 1000;

    static final class User {
        long id;
        String udid;
        String androidId;
        String externalType;
        String externalId;
        String nick = "";
        String gender = "";
        String country = "";
        int age = -1;
        int level = 1;
        int shard;
        String profileImage = "";
        /** External accounts linked to this user, by type. */
        final Map<String, String> linkedExternal = new HashMap<>();
        String accessToken;
        String refreshToken;
    }

    final HubServer hub;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<String, User> refreshTokens = new HashMap<>();
    /** APK digests per package name (JSON text), for the integrity check. */
    final Map<String, String> digests = new HashMap<>();
    final Services services = new Services(this);
    private long nextId = 100001;

    Accounts(HubServer hub) {
        this.hub = hub;
    }

    void expireTokens() {
        tokens.clear();
    }

    /** The user whose access token the request carries, or null. */
    User user(JSONObject args) {
        return tokens.get(args.optString("access_token"));
    }

    static JSONObject expired() {
        return error(3401, "expired or unknown access token");
    }

    User guest(String udid) {
        for (User u : users.values()) {
            if (u.externalId == null && udid.equals(u.udid)) {
                return u;
            }
        }
        return null;
    }

    User create(String udid, String androidId) {
        User u = new User();
        u.id = nextId++;
        u.udid = udid;
        u.androidId = androidId;
        u.nick = "Guest" + u.id;
        users.put(u.id, u);
        return u;
    }

    /** Hands out a new token pair for the user. */
    JSONObject issueTokens(User u, JSONObject result) throws JSONException {
        tokens.remove(u.accessToken);
        refreshTokens.remove(u.refreshToken);
        u.accessToken = UUID.randomUUID().toString();
        u.refreshToken = UUID.randomUUID().toString();
        tokens.put(u.accessToken, u);
        refreshTokens.put(u.refreshToken, u);
        return result.put("access_token", u.accessToken).put("refresh_token", u.refreshToken);
    }

    JSONObject info(User u) throws JSONException {
        return new JSONObject().put("user_id", String.valueOf(u.id)).put("nick_name", u.nick)
                .put("age", u.age).put("gender", u.gender).put("country", u.country).put("profile_image", u.profileImage);
    }

    JSONObject route(String path, JSONObject args, JSONObject headers) throws JSONException {
        switch (path) {
            case "m/auth/crc/checkEx": {
                String held = digests.get(args.optString("package_name"));
                JSONArray posted = args.optJSONArray("crc_files");
                return ok(held != null && posted != null && new JSONArray(held).toString().equals(posted.toString()));
            }
            case "m/auth2/check": {
                String udid = args.optString("udid");
                if (udid.isEmpty()) {
                    return error(5105, "no device information");
                }
                if (guest(udid) != null) {
                    return ok(null);
                }
                // another guest account already plays on this device (same Android id, other udid)
                for (User u : users.values()) {
                    if (u.externalId == null && !args.optString("android_id").isEmpty()
                            && args.optString("android_id").equals(u.androidId)) {
                        return error(5101, "another account is linked to this device");
                    }
                }
                return error(5100, "new device");
            }
            case "m/auth2/check/update": {
                for (User u : users.values()) {
                    if (u.externalId == null && args.optString("android_id").equals(u.androidId)) {
                        if (args.optBoolean("reset")) {
                            u.androidId = null; // the old account stays, unlinked from the device
                        } else {
                            u.udid = args.optString("udid");
                        }
                        return ok(null);
                    }
                }
                return error(5100, "no account on this device");
            }
            case "m/auth2/loginEx":
            case "m/auth2/loginEx/acode":
                return loginEx(path.endsWith("acode"), args);
            case "m/auth/regist":
                return args.optString("udid").isEmpty() ? error(5105, "no device information") : ok(null);
            case "m/auth/login":
            case "m/auth/loginEx": {
                JSONObject device = new JSONObject().put("udid", args.optString("udid"));
                JSONObject login = new JSONObject().put("deviceInfo", device);
                if (path.endsWith("/login")) {
                    login.put("loginInfo", new JSONObject().put("id", args.optString("external_id"))
                            .put("type", args.optString("external_type_name", "external")));
                }
                return loginEx(false, login);
            }
            case "auth/refresh": {
                User u = refreshTokens.get(args.optString("refresh_token"));
                return u == null ? error(3400, "invalid refresh token") : ok(issueTokens(u, new JSONObject()));
            }
            case "auth/logout": {
                User u = user(args);
                if (u == null) {
                    return error(3400, "not logged in");
                }
                tokens.remove(u.accessToken);
                refreshTokens.remove(u.refreshToken);
                return ok("logged out");
            }
            case "m/auth2/verify":
                return user(args) == null ? error(3400, "invalid session") : ok(true);
            case "leave": {
                User u = user(args);
                if (u == null) {
                    return expired();
                }
                users.remove(u.id);
                tokens.remove(u.accessToken);
                refreshTokens.remove(u.refreshToken);
                return ok("left");
            }
            case "leave/limitdate":
                return user(args) == null ? expired() : ok(System.currentTimeMillis() + REJOIN_DELAY_MILLIS);
            case "m/auth/olduser":
            case "modify/userinfo": {
                User u = user(args);
                return u == null ? expired() : ok(info(u));
            }
            default:
                return services.route(path, args);
        }
    }

    JSONObject loginEx(boolean activationCode, JSONObject args) throws JSONException {
        JSONObject device = args.optJSONObject("deviceInfo");
        JSONObject login = args.optJSONObject("loginInfo");
        String udid = device == null ? "" : device.optString("udid");
        if (activationCode && !services.activationCodes.contains(args.optString("activation_code"))) {
            return error(5600, "unknown activation code");
        }
        User u;
        if (login != null) {
            if (login.optString("id").isEmpty() || login.optString("type").isEmpty()) {
                return error(902, "external id and type are required");
            }
            u = services.linkedOwner(login.getString("type"), login.getString("id"));
        } else {
            if (udid.isEmpty()) {
                return error(5105, "no device information");
            }
            u = guest(udid);
        }
        boolean creation = u == null;
        if (creation) {
            u = create(udid, device == null ? null : device.optString("android_id", null));
            if (login != null) {
                u.externalType = login.getString("type");
                u.externalId = login.getString("id");
            }
            if (device != null) {
                u.country = device.optString("country", "");
                String mcc = device.optString("mccCode", "");
                u.shard = mcc.matches("\\d+") ? Integer.parseInt(mcc) % 100 : 0;
            }
        }
        JSONObject result = info(u).put("access", false).put("level", u.level).put("creation", creation)
                .put("shard_id", u.shard);
        return ok(issueTokens(u, result));
    }
}
