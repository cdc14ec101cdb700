// Part of the hub stand-in (see HubServer): purchase transactions, the virtual test store with a
// balance per user, the grey-market catalogue, and Alipay orders (paid only when a test says so).
package hubstub;

import static hubstub.HubServer.error;
import static hubstub.HubServer.ok;

import hubstub.Accounts.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

class Purchases {
    /** The test store's and the grey market's products: id, price, title, description. */
    static final String[][] PRODUCTS = {{"gem100", "1200", "100 Gems", "A pouch of gems"},
            {"gem500", "5500", "500 Gems", "A chest of gems"}};

    final Accounts accounts;
    /** Transactions: id -> {user, market_product_id, game_product_id, finished}. */
    final Map<String, JSONObject> transactions = new LinkedHashMap<>();
    /** The test store's balance of each user (starts empty). */
    final Map<Long, Integer> cash = new HashMap<>();
    /** Alipay orders a test's own call marked as paid. */
    final Set<String> paidOrders = new HashSet<>();
    private int sequence;

    Purchases(Accounts accounts) {
        this.accounts = accounts;
    }

    JSONObject route(String path, JSONObject args) throws JSONException {
        switch (path) {
            case "/account/iap/v1/grey/product": {
                JSONArray list = new JSONArray();
                for (String[] p : PRODUCTS) {
                    list.put(new JSONObject().put("market_product_id", p[0]).put("amount_cn", Integer.parseInt(p[1]) / 100.0)
                            .put("market_product_name", p[2]).put("market_product_description", p[3]));
                }
                return ok(list);
            }
            case "/account/iap/v1/receipt":
                return ok(paidOrders.contains(args.optString("order_id")));
            case "/account/iap/v1/alipay/api":
                // the Alipay page: it shows the order and completes nothing by itself
                return new JSONObject().put("__html", "<html><body><h1>Alipay</h1><p>Order "
                        + args.optString("out_trade_no") + ": " + args.optString("subject") + ", " + args.optString("total_fee")
                        + " CNY</p><p><a href=\"/account/iap/v1/alipay/callback?out_trade_no=" + args.optString("out_trade_no")
                        + "\">Close</a></p></body></html>");
            default:
                break;
        }
        User u = accounts.user(args);
        if (u == null) {
            return Accounts.expired();
        }
        switch (path) {
            case "/account/iap/v1/transaction": {
                if (args.optString("market_product_id").isEmpty()) {
                    return error(902, "market_product_id is required");
                }
                String tid = "T" + (++sequence) + "-" + u.id;
                transactions.put(tid, new JSONObject(args.toString()).put("user", u.id).put("finished", false));
                transactions.get(tid).remove("access_token");
                return ok(tid);
            }
            case "/account/iap/v1/transaction/finish": {
                JSONArray ids = args.optJSONArray("transaction_ids");
                JSONArray finished = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject t = transactions.get(ids.optString(i));
                    if (t != null && t.getLong("user") == u.id && !t.getBoolean("finished")) {
                        t.put("finished", true);
                        finished.put(ids.getString(i));
                    }
                }
                return finished.length() == 0 ? error(5801, "no open transaction among them") : ok(finished);
            }
            case "/vstore/v1/products": {
                JSONArray list = new JSONArray();
                for (String[] p : PRODUCTS) {
                    list.put(new JSONObject().put("product_id", p[0]).put("price", Integer.parseInt(p[1]))
                            .put("title", p[2]).put("description", p[3]));
                }
                return ok(new JSONObject().put("productslist", list));
            }
            case "/vstore/v1/charge":
                return ok(new JSONObject().put("cash", cash.getOrDefault(u.id, 0)));
            case "/vstore/v1/purchase": {
                String[] product = null;
                for (String[] p : PRODUCTS) {
                    product = p[0].equals(args.optString("productId")) ? p : product;
                }
                if (product == null) {
                    return error(7002, "unknown product");
                }
                int balance = cash.getOrDefault(u.id, 0);
                int price = Integer.parseInt(product[1]);
                if (balance < price) {
                    return error(7001, "the balance does not cover the price");
                }
                cash.put(u.id, balance - price);
                return ok(new JSONObject().put("productId", product[0]).put("cash", balance - price));
            }
            default:
                return error(404, "unknown path " + path);
        }
    }
}
