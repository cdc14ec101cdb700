// Part of the hub stand-in (see HubServer): friend lists, friend requests, registered phone
// numbers and the contacts and social friends the clients upload.
package hubstub;

import static hubstub.HubServer.error;
import static hubstub.HubServer.ok;

import hubstub.Accounts.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class Friends {
    final Accounts accounts;
    /** Game friends of each user (both ways), and pending requests: to -> from. */
    final Map<Long, Set<Long>> friends = new HashMap<>();
    final Map<Long, Set<Long>> requests = new HashMap<>();
    /** Registered phone numbers: hash -> user, and user -> number. */
    final Map<String, Long> phoneHashes = new HashMap<>();
    final Map<Long, String> phones = new HashMap<>();
    /** Hub friends: users linked by a phone number one has in the contacts searched. */
    final Map<Long, Set<Long>> hubFriends = new HashMap<>();

    Friends(Accounts accounts) {
        this.accounts = accounts;
    }

    static Set<Long> of(Map<Long, Set<Long>> map, long id) {
        return map.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    JSONArray users(Iterable<Long> ids) throws JSONException {
        JSONArray list = new JSONArray();
        for (long id : ids) {
            User u = accounts.users.get(id);
            if (u != null) {
                list.put(new JSONObject().put("user_id", String.valueOf(u.id)).put("nick_name", u.nick));
            }
        }
        return list;
    }

    /** Whom an uploaded entry ({user_id}: a phone hash for "sms", else a social id) belongs to. */
    Long owner(String type, String id) {
        if ("sms".equals(type)) {
            return phoneHashes.get(id);
        }
        for (Map.Entry<Long, JSONObject> e : accounts.services.socialIds.entrySet()) {
            if (id.equals(e.getValue().optString(type, null))) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Routes a friends path, or answers null when the path is not one. */
    JSONObject route(String path, JSONObject args, User u) throws JSONException {
        switch (path) {
            case "friend":
                if (args.has("social_info")) {
                    // the contacts and social friends uploaded: the local ids of those who play
                    JSONArray localIds = new JSONArray();
                    JSONArray info = args.getJSONArray("social_info");
                    for (int i = 0; i < info.length(); i++) {
                        JSONObject entry = info.getJSONObject(i);
                        JSONArray entries = entry.optJSONArray("user");
                        for (int j = 0; entries != null && j < entries.length(); j++) {
                            Long owner = owner(entry.optString("type"), entries.getJSONObject(j).optString("user_id"));
                            if (owner != null && owner != u.id) {
                                localIds.put(entries.getJSONObject(j).getInt("local_id"));
                            }
                        }
                    }
                    return ok(new JSONObject().put("local_id", localIds));
                }
                return ok(users(of(friends, u.id)));
            case "friend/user":
                return route("friend", args, u);
            case "friend/app":
                return ok(users(of(hubFriends, u.id)));
            case "friend/invite": {
                User to = user(args);
                if (to == null || to == u) {
                    return error(5003, "unknown user");
                }
                if (of(friends, u.id).contains(to.id)) {
                    return error(5701, "already friends");
                }
                of(requests, to.id).add(u.id);
                return ok(new JSONObject().put("user_id", String.valueOf(to.id)));
            }
            case "friend/accept":
            case "friend/refuse": {
                User from = user(args);
                if (from == null || !of(requests, u.id).remove(from.id)) {
                    return error(5702, "no such friend request");
                }
                if (path.endsWith("accept")) {
                    of(friends, u.id).add(from.id);
                    of(friends, from.id).add(u.id);
                }
                return ok(new JSONObject().put("user_id", String.valueOf(from.id)));
            }
            case "friend/invite/list":
                return ok(users(of(requests, u.id)));
            case "m/test/userlist": {
                Set<Long> others = new LinkedHashSet<>(accounts.users.keySet());
                others.remove(u.id);
                return ok(new JSONObject().put("user_list", users(others)));
            }
            case "friendEx/phone":
                return ok(users(of(hubFriends, u.id)));
            case "friendEx/phone/search": {
                JSONArray found = new JSONArray();
                JSONArray hashes = args.optJSONArray("hash_phone_number");
                for (int i = 0; hashes != null && i < hashes.length(); i++) {
                    Long owner = phoneHashes.get(hashes.getString(i));
                    if (owner != null && owner != u.id) {
                        // who has the other's number in their contacts: hub friends, both ways
                        of(hubFriends, u.id).add(owner);
                        of(hubFriends, owner).add(u.id);
                        found.put(new JSONObject().put("hash_phone_number", hashes.getString(i))
                                .put("user_id", String.valueOf(owner)).put("nick_name", accounts.users.get(owner).nick));
                    }
                }
                return ok(found);
            }
            case "friendEx/phone/regist": {
                String hash = args.optString("hash_phone_number");
                if (hash.isEmpty()) {
                    return error(902, "phone number is required");
                }
                Long owner = phoneHashes.get(hash);
                if (owner != null && owner != u.id) {
                    return error(5703, "the phone number is registered by another user");
                }
                phoneHashes.values().remove(u.id);
                phoneHashes.put(hash, u.id);
                phones.put(u.id, args.optString("phone_number"));
                return ok(new JSONObject().put("phone_number", args.optString("phone_number")));
            }
            case "friendEx/phone/info":
                return ok(new JSONObject().put("registered", phones.containsKey(u.id))
                        .put("phone_number", phones.containsKey(u.id) ? phones.get(u.id) : JSONObject.NULL));
            default:
                return null;
        }
    }

    User user(JSONObject args) {
        try {
            return accounts.users.get(Long.parseLong(args.optString("user_id")));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
