// Part of the hub stand-in (see HubServer): the notice board and each clan's board, event banners,
// and profile pictures.
package hubstub;

import static hubstub.HubServer.error;
import static hubstub.HubServer.ok;

import hubstub.Accounts.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Board {
    static final String[] CATEGORIES = {"All", "Notice", "Event"};

    final Accounts accounts;
    /** Articles, newest last: {article_id, category_id, game_clan_id, title, content, create_time}. */
    final List<JSONObject> articles = new ArrayList<>();
    /** Clan timelines: the category of each clan, and the posts, oldest first. */
    final java.util.Map<String, Integer> timelineCategories = new java.util.HashMap<>();
    final List<JSONObject> timeline = new ArrayList<>();
    /** Event banners: {banner_id, banner_url, banner_type_name, priority}. */
    final JSONArray banners = new JSONArray();

    Board(Accounts accounts) {
        this.accounts = accounts;
        try {
            post("", 1, "Welcome", "The hub is open.");
            post("", 2, "First event", "Play every day for a gift.");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject post(String clanId, int category, String title, String content) throws JSONException {
        JSONObject article = new JSONObject().put("article_id", articles.size() + 1).put("category_id", category)
                .put("game_clan_id", clanId).put("title", title).put("content", content)
                .put("create_time", System.currentTimeMillis());
        articles.add(article);
        return article;
    }

    private List<JSONObject> of(String clanId, int category) {
        List<JSONObject> found = new ArrayList<>();
        for (int i = articles.size() - 1; i >= 0; i--) {
            JSONObject a = articles.get(i);
            if (a.optString("game_clan_id").equals(clanId) && (category == 0 || a.optInt("category_id") == category)) {
                found.add(a);
            }
        }
        return found;
    }

    private long lastTime(String clanId, int category) {
        List<JSONObject> list = of(clanId, category);
        return list.isEmpty() ? 0 : list.get(0).optLong("create_time");
    }

    /** Answers a board, banner or picture path, or null when the path is none of them. */
    JSONObject route(String path, JSONObject args, User u) throws JSONException {
        boolean clan = path.startsWith("clan/board/");
        String clanId = clan ? args.optString("game_clan_id") : "";
        String rest = clan ? path.substring("clan/".length()) : path;
        if (clan && clanId.isEmpty()) {
            return error(902, "game_clan_id is required");
        }
        switch (rest) {
            case "board/category": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < CATEGORIES.length; i++) {
                    list.put(new JSONObject().put("category_id", i).put("name", CATEGORIES[i]).put("last_time", lastTime(clanId, i)));
                }
                return ok(list);
            }
            case "board/notice":
                return ok(new JSONArray(of(clanId, 1)));
            case "board/article/list":
                return ok(new JSONArray(of(clanId, args.optInt("category_id", 0))));
            case "board/article":
                for (JSONObject a : articles) {
                    if (a.optString("article_id").equals(args.optString("article_id")) && a.optString("game_clan_id").equals(clanId)) {
                        return ok(a);
                    }
                }
                return error(5901, "no such article");
            case "board/article/lasttime":
                return ok(lastTime(clanId, 0));
            default:
                break;
        }
        switch (path) {
            case "clan/timeline/category": {
                // one timeline category per clan
                String clanKey = args.optString("game_clan_id");
                if (clanKey.isEmpty()) {
                    return error(902, "game_clan_id is required");
                }
                int category = timelineCategories.computeIfAbsent(clanKey, k -> timelineCategories.size() + 1);
                return ok(new JSONArray().put(new JSONObject().put("category_id", category)));
            }
            case "clan/timeline/article/regist":
                if (args.optString("title").trim().isEmpty()) {
                    return error(902, "the message is empty");
                }
                timeline.add(new JSONObject().put("article_id", timeline.size() + 1).put("category_id", args.optInt("category_id"))
                        .put("title", args.getString("title")).put("nick_name", u.nick).put("user_id", String.valueOf(u.id))
                        .put("create_time", System.currentTimeMillis()));
                return ok(timeline.size());
            case "clan/timeline/article/list": {
                JSONArray list = new JSONArray();
                for (int i = timeline.size() - 1; i >= 0 && list.length() < args.optInt("limit_count", 100); i--) {
                    if (timeline.get(i).optInt("category_id") == args.optInt("category_id")) {
                        list.put(timeline.get(i));
                    }
                }
                return ok(list);
            }
            case "clan/timeline/article/lasttime": {
                Integer category = timelineCategories.get(args.optString("game_clan_id"));
                long last = 0;
                for (JSONObject t : timeline) {
                    last = category != null && t.optInt("category_id") == category ? t.optLong("create_time") : last;
                }
                return ok(last);
            }
            case "modify/userinfo/picture":
                if (args.optInt("fileData_size") <= 0) {
                    return error(902, "fileData is required");
                }
                u.profileImage = accounts.hub.url() + "/images/profile/" + u.id + "-" + args.optInt("fileData_size") + ".jpg";
                return ok(new JSONObject().put("profile_image", u.profileImage));
            case "modify/userinfo/picture/remove":
                u.profileImage = "";
                return ok(new JSONObject().put("profile_image", ""));
            default:
                return null;
        }
    }
}
