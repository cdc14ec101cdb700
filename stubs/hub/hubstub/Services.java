// Part of the hub stand-in (see HubServer): account services - external accounts, nickname and
// shard, country list, reward codes, SMS authentication, social ids, system popups, messages.
package hubstub;

import static hubstub.HubServer.error;
import static hubstub.HubServer.ok;

import hubstub.Accounts.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class Services {
    /** Mobile country codes the country list knows, with their countries. */
    static final String[][] COUNTRIES = {{"450", "KR", "Korea"}, {"440", "JP", "Japan"}, {"310", "US", "United States"},
            {"460", "CN", "China"}, {"520", "TH", "Thailand"}, {"234", "GB", "United Kingdom"}};

    final Accounts accounts;
    /** Activation codes the hub accepts; while there are any, activation is on. */
    final Set<String> activationCodes = new HashSet<>();
    /** The newest app version; a client below it is asked to update. */
    String latestVersion;
    /** SMS codes sent, by udid and by phone number (the SMS the hub sent). */
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, String> smsSent = new HashMap<>();
    /** Which user's recommend code rewarded which users. */
    final Map<Long, Long> rewardedBy = new HashMap<>();
    /** The maintenance popup a test set (id 0: none), and the popups shown at login. */
    int systemPopupId;
    String systemPopupTitle = "";
    String systemPopupContent = "";
    final JSONArray loginPopups = new JSONArray();
    /** Messages sent to each user, and social ids. */
    final Map<Long, List<JSONObject>> inbox = new HashMap<>();
    final Map<Long, JSONObject> socialIds = new HashMap<>();
    /** Push tokens by user id (or "udid:..." before a login). */
    final Map<String, String> pushTokens = new HashMap<>();
    private final Random random = new Random();
    final Friends friends;
    final Board board;

    Services(Accounts accounts) {
        this.accounts = accounts;
        this.friends = new Friends(accounts);
        this.board = new Board(accounts);
    }

    static String recommendCode(User u) {
        return "R" + Long.toString(u.id * 7919, 36).toUpperCase();
    }

    JSONObject route(String path, JSONObject args) throws JSONException {
        switch (path) {
            case "m/auth/external/check": {
                User guest = accounts.guest(args.optString("udid"));
                String type = args.optString("external_type_name");
                return ok(new JSONObject().put("external_type_name", type)
                        .put("linked", guest != null && guest.linkedExternal.containsKey(type)));
            }
            case "api/country": {
                // the country of the device's mobile country code comes first in the list
                String mcc = args.optString("mcc_code");
                String mccCountry = "";
                JSONArray list = new JSONArray();
                for (int pass = 0; pass < 2; pass++) {
                    for (String[] c : COUNTRIES) {
                        if (c[0].equals(mcc) == (pass == 0)) {
                            list.put(new JSONObject().put("mcc_code", c[0]).put("country_code", c[1]).put("name", c[2]));
                            mccCountry = pass == 0 ? c[1] : mccCountry;
                        }
                    }
                }
                return ok(new JSONObject().put("ip_country", "").put("mcc_country", mccCountry).put("country_list", list));
            }
            case "message/sendcode": {
                String phone = args.optString("send_phone_number").replaceAll("[^0-9]", "");
                if (phone.length() < 8) {
                    return error(902, "invalid phone number");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(args.optString("udid"), code);
                smsSent.put(phone, code);
                return ok("sent");
            }
            case "message/verifycode": {
                String code = smsCodes.get(args.optString("udid"));
                if (code == null || !code.equals(args.optString("code"))) {
                    return error(5301, "the code does not match");
                }
                smsCodes.remove(args.optString("udid"));
                return ok("verified");
            }
            case "push/regist": {
                // the push token of a device, kept per user (or per device before a login)
                if (args.optString("push_id").isEmpty()) {
                    return error(902, "push_id is required");
                }
                String owner = args.optString("user_id", "");
                pushTokens.put(owner.isEmpty() || owner.equals("null") ? "udid:" + args.optString("udid") : owner, args.getString("push_id"));
                return ok(null);
            }
            case "popup/system/version":
            case "popup/system2/version": {
                JSONArray popups = new JSONArray();
                if (latestVersion != null && compareVersions(args.optString("app_version"), latestVersion) < 0) {
                    popups.put(new JSONObject().put("type", "update").put("latest_version", latestVersion)
                            .put("client_version", args.optString("app_version")));
                }
                return ok(popupAnswer(popups));
            }
            case "popup/system/login":
            case "popup/system2/login":
                return ok(popupAnswer(loginPopups));
            case "popup/system":
                return ok(popupAnswer(new JSONArray()).put("system_popup_id", systemPopupId)
                        .put("system_popup_title", systemPopupTitle).put("system_popup_content", systemPopupContent));
            case "event/banner/list3":
                return ok(board.banners);
            case "popup/activation/check2":
                return activationCodes.contains(args.optString("code"))
                        ? ok(new JSONObject().put("code", args.optString("code")).put("valid", true))
                        : error(5600, "unknown activation code");
            default:
                break;
        }

        User u = accounts.user(args);
        if (u == null) {
            return Accounts.expired();
        }
        JSONObject friendsAnswer = friends.route(path, args, u);
        if (friendsAnswer == null) {
            friendsAnswer = board.route(path, args, u);
        }
        if (friendsAnswer != null) {
            return friendsAnswer;
        }
        switch (path) {
            case "m/auth/external/status_ex": {
                User owner = linkedOwner(args.optString("external_type_name"), args.optString("external_id"));
                return ok(new JSONObject().put("linked", owner != null).put("is_mine", owner == u)
                        .put("user_id", owner == null ? JSONObject.NULL : String.valueOf(owner.id)));
            }
            case "m/auth/external/regist2": {
                String type = args.optString("external_type_name");
                String id = args.optString("external_id");
                User owner = linkedOwner(type, id);
                if (owner == u) {
                    return error(5410, "already linked to this account");
                }
                if (owner != null && !args.optBoolean("leave")) {
                    return error(5411, "linked to another account");
                }
                if (owner != null) {
                    owner.linkedExternal.remove(type);
                }
                u.linkedExternal.put(type, id);
                return ok(new JSONObject().put("external_id", id).put("external_type_name", type));
            }
            case "modify/nickname":
            case "modify/nicknameCh": {
                if (args.has("nick_name") && args.optString("nick_name").trim().isEmpty()) {
                    return error(5201, "nickname is empty");
                }
                if (args.has("nick_name")) {
                    u.nick = args.getString("nick_name");
                }
                if (args.has("level")) {
                    u.level = args.optInt("level", u.level);
                }
                if (args.has("shard_id")) {
                    u.shard = args.optInt("shard_id", u.shard);
                }
                return ok(accounts.info(u).put("shard_id", u.shard).put("level", u.level));
            }
            case "reward/code": {
                String code = args.optString("recommend_code");
                User from = null;
                for (User other : accounts.users.values()) {
                    from = recommendCode(other).equals(code) ? other : from;
                }
                if (from == null || from == u) {
                    return error(5500, "invalid recommend code");
                }
                if (rewardedBy.containsKey(u.id)) {
                    return error(5502, "already rewarded");
                }
                rewardedBy.put(u.id, from.id);
                return ok(new JSONObject().put("fr_user_id", String.valueOf(from.id)).put("channel", args.optString("channel")));
            }
            case "reward/check":
                // whether this user was rewarded as someone's invitee
                return ok(rewardedBy.containsKey(u.id));
            case "reward/url/invitation": {
                // a link per user that carries the user's recommend code (code=true), or the
                // market link with the referrer alone (code=false)
                String code = recommendCode(u);
                String referrer = args.optString("referrer", "");
                boolean withCode = !"false".equals(args.optString("code"));
                String market = "market://details?id=" + args.optString("package_name") + "&referrer="
                        + java.net.URLEncoder.encode(referrer + (withCode ? "&recommend_code=" + code : ""), java.nio.charset.StandardCharsets.UTF_8);
                String link = accounts.hub.url() + "/invite/" + (withCode ? code : "market") + "?market=" + args.optString("market");
                JSONObject message = new JSONObject().put("button_message", "Play")
                        .put("body_message", withCode ? "Join me! My code is " + code : "Join me!")
                        .put("message_image", accounts.hub.url() + "/invite/image.png");
                return ok(new JSONObject().put("original_url", market).put("short_url", link)
                        .put("recommend_code", withCode ? code : JSONObject.NULL).put("message", message)
                        .put("country", args.optString("country", "")));
            }
            case "friend/social":
                socialIds.put(u.id, new JSONObject().put(args.optString("social_type_name"), args.optString("social_user_id")));
                return args.optString("social_user_id").isEmpty() ? error(902, "social id is empty") : ok(socialIds.get(u.id));
            case "push/sendMessage": {
                if (args.optString("message").isEmpty()) {
                    return error(902, "message is empty");
                }
                User to;
                try {
                    to = accounts.users.get(Long.parseLong(args.optString("receiver")));
                } catch (NumberFormatException e) {
                    to = null;
                }
                if (to == null) {
                    return error(5003, "unknown receiver");
                }
                JSONObject message = new JSONObject(args.toString()).put("sender", String.valueOf(u.id));
                message.remove("access_token");
                inbox.computeIfAbsent(to.id, k -> new ArrayList<>()).add(message);
                return ok(new JSONObject().put("receiver", String.valueOf(to.id)).put("count", inbox.get(to.id).size()));
            }
            default:
                return error(404, "unknown path " + path);
        }
    }

    /** The user an external account belongs to: logged in with it, or linked to it. */
    User linkedOwner(String type, String id) {
        for (User u : accounts.users.values()) {
            if (id.equals(u.linkedExternal.get(type)) || (id.equals(u.externalId) && type.equals(u.externalType))) {
                return u;
            }
        }
        return null;
    }

    JSONObject popupAnswer(JSONArray popups) throws JSONException {
        return new JSONObject().put("activation", !activationCodes.isEmpty()).put("popup_list", popups);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }
}
