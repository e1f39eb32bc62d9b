/*
 * Stands in for the data side of the app's remote backend (the catalogue, live-TV guide and account
 * server that data/RemoteInterface calls): it holds the catalogue, channels and accounts of
 * stubs/backend/catalogue.json plus the per-user state (sessions, wish lists, channel favourites,
 * purchases, watch reports) in memory, and answers each endpoint from them. Sign-in accepts the
 * accounts of the data file; billing never takes a payment: only markPaid (a test's own Java call)
 * makes an entitlement.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BackendStore {

    private static final String[] OFFER_KINDS = {"buyOffer", "rentOffer", "subOffer"};
    private static final List<String> RATINGS = java.util.Arrays.asList("G", "PG", "PG-13", "R", "NC-17");
    private static final long HOUR = 3600000L;

    private final JSONObject data;
    private final List<JSONObject> products = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> items = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> offers = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> offerOwner = new HashMap<String, JSONObject>();
    private final Map<String, String> offerKind = new HashMap<String, String>();
    private final Map<String, JSONObject> categories = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Set<String>> categoriesOfSku = new HashMap<String, Set<String>>();
    private final Map<String, JSONObject> channels = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> regions = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, List<JSONObject>> purchases = new HashMap<String, List<JSONObject>>();
    private final Map<String, Set<String>> wishLists = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> favourites = new HashMap<String, Set<String>>();
    private final List<Map<String, String>> watchReports = new ArrayList<Map<String, String>>();
    private final JSONObject liveTv;
    private int orderCounter = 1000;

    BackendStore() throws IOException {
        byte[] bytes = readResource("catalogue.json");
        if (bytes == null) {
            throw new IOException("backend/catalogue.json not found on the class path or under stubs/");
        }
        try {
            data = new JSONObject(new String(bytes, "UTF-8"));
            JSONArray ja = data.getJSONArray("products");
            for (int i = 0; i < ja.length(); i++) {
                products.add(ja.getJSONObject(i));
                index(ja.getJSONObject(i));
            }
            ja = data.getJSONArray("categories");
            for (int i = 0; i < ja.length(); i++) {
                JSONObject c = ja.getJSONObject(i);
                categories.put(c.getString("entity_id"), c);
                JSONArray skus = c.optJSONArray("products");
                for (int j = 0; skus != null && j < skus.length(); j++) {
                    if (!categoriesOfSku.containsKey(skus.getString(j))) {
                        categoriesOfSku.put(skus.getString(j), new HashSet<String>());
                    }
                    categoriesOfSku.get(skus.getString(j)).add(c.getString("entity_id"));
                }
            }
            ja = data.getJSONArray("channels");
            for (int i = 0; i < ja.length(); i++) {
                channels.put(ja.getJSONObject(i).getString("channelPk"), ja.getJSONObject(i));
            }
            ja = data.getJSONArray("regions");
            for (int i = 0; i < ja.length(); i++) {
                regions.put(ja.getJSONObject(i).getString("regionPk"), ja.getJSONObject(i));
            }
            ja = data.getJSONArray("accounts");
            for (int i = 0; i < ja.length(); i++) {
                accounts.put(ja.getJSONObject(i).getString("username"), ja.getJSONObject(i));
            }
            liveTv = data.getJSONObject("liveTv");
            offers.put(liveTv.getString("sku"), liveTv);
            offerOwner.put(liveTv.getString("sku"), liveTv);
            offerKind.put(liveTv.getString("sku"), "subOffer");
        } catch (JSONException e) {
            throw new IOException("bad backend/catalogue.json: " + e.getMessage());
        }
    }

    /** Reads backend/<name> from the class path, else stubs/backend/<name> under the working directory. */
    static byte[] readResource(String name) throws IOException {
        InputStream in = BackendStore.class.getResourceAsStream("/backend/" + name);
        if (in == null) {
            File f = new File("stubs/backend/" + name);
            if (!f.isFile()) {
                return null;
            }
            in = new FileInputStream(f);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private void index(JSONObject item) throws JSONException {
        items.put(item.getString("sku"), item);
        JSONObject o = item.optJSONObject("offers");
        for (int k = 0; o != null && k < OFFER_KINDS.length; k++) {
            JSONArray list = o.getJSONArray(OFFER_KINDS[k]);
            for (int i = 0; i < list.length(); i++) {
                String sku = list.getJSONObject(i).getString("sku");
                offers.put(sku, list.getJSONObject(i));
                offerOwner.put(sku, item);
                offerKind.put(sku, OFFER_KINDS[k]);
            }
        }
        for (String key : new String[] {"seasons", "episodes"}) {
            JSONArray children = item.optJSONArray(key);
            for (int i = 0; children != null && i < children.length(); i++) {
                index(children.getJSONObject(i));
            }
        }
    }

    // ---- the endpoints ----

    synchronized Object handle(String endpoint, Map<String, String> q) throws JSONException {
        String user = sessions.get(q.get("sessionId"));
        if ("customerapi/account/login".equals(endpoint)) {
            return login(q);
        } else if ("customerapi/account/register".equals(endpoint)) {
            return register(q);
        } else if ("customerapi/account/forgotPassword".equals(endpoint)) {
            String email = value(q, "email");
            return findAccount(email) != null ? ok("Password reset instructions were sent to " + email, null)
                    : fail("No account found for " + email);
        } else if ("catalogapi/category/getCategoryDetailsByName".equals(endpoint)) {
            for (JSONObject c : categories.values()) {
                if (c.getString("name").equalsIgnoreCase(value(q, "name"))) {
                    return ok("OK", category(c, user));
                }
            }
            return fail("Unknown category");
        } else if ("catalogapi/category/getCategoryDetailsWithProducts".equals(endpoint)) {
            JSONObject c = categories.get(value(q, "categoryId"));
            return c == null ? fail("Unknown category") : ok("OK", category(c, user));
        } else if ("productapi/product/getAllProducts".equals(endpoint)) {
            return ok("OK", page(filterProducts(null, parseFilters(q.get("filters")), user), q));
        } else if ("catalogsearchapi/result/search".equals(endpoint)) {
            return ok("OK", page(filterProducts(value(q, "q"), parseFilters(q.get("filters")), user), q));
        } else if ("productapi/product/getProductDetails".equals(endpoint)) {
            JSONObject item = items.get(value(q, "sku"));
            return item == null ? fail("Unknown product") : ok("OK", render(item, user));
        } else if ("productapi/product/getLikeMoreProducts".equals(endpoint)) {
            return likeMore(value(q, "sku"), user);
        } else if ("catalogapi/category/getAllGenre".equals(endpoint)) {
            return ok("OK", new JSONObject().put("genre", data.getJSONArray("genres")));
        } else if ("deviceapi/device".equals(endpoint)) {
            return ok("OK", new JSONObject().put("version", data.getDouble("version")));
        } else if ("reportingapi/report/watch".equals(endpoint)) {
            return watch(q, user);
        } else if ("regions".equals(endpoint)) {
            JSONArray ja = new JSONArray();
            for (JSONObject r : regions.values()) {
                ja.put(new JSONObject().put("name", r.getString("name")).put("regionPk", r.getString("regionPk")));
            }
            return ja;
        } else if ("channels".equals(endpoint)) {
            return channels(value(q, "regionId"), user);
        } else if ("schedules".equals(endpoint)) {
            return schedules(q);
        }
        // everything below needs a signed-in user
        if (!endpoint.startsWith("customerapi/account/") && !endpoint.startsWith("productapi/product/")) {
            return null;
        }
        if (user == null) {
            return fail("Please sign in");
        }
        JSONObject account = accounts.get(user);
        if ("customerapi/account/getUserAccountInfo".equals(endpoint)) {
            JSONObject info = new JSONObject();
            for (String key : new String[] {"mcAccountNumber", "firstname", "lastname", "username", "email"}) {
                info.put(key, account.getString(key));
            }
            return ok("OK", info);
        } else if ("customerapi/account/logout".equals(endpoint)) {
            sessions.remove(q.get("sessionId"));
            return ok("Signed out", null);
        } else if ("customerapi/account/updateProfile".equals(endpoint)) {
            return updateProfile(account, q);
        } else if ("customerapi/account/forgotPin".equals(endpoint)) {
            String type = q.containsKey("pinType") ? value(q, "pinType") : "parental";
            return ok("Your " + type + " PIN reminder was sent to " + account.getString("email"), null);
        } else if ("customerapi/account/getPurchaseHistory".equals(endpoint)) {
            return ok("OK", page(entitlements(user, false, "name".equals(q.get("sort"))), q));
        } else if ("productapi/product/getAllEntitlements".equals(endpoint)) {
            return ok("OK", page(entitlements(user, true, "name".equals(q.get("sort"))), q));
        } else if ("productapi/product/permissions".equals(endpoint)) {
            return permissions(value(q, "sku"), user, account);
        } else if ("productapi/product/purchase".equals(endpoint)) {
            return purchase(q, user, account);
        } else if ("productapi/product/getWishlist".equals(endpoint)) {
            return ok("OK", page(wishList(user, parseFilters(q.get("filters"))), q));
        } else if ("productapi/product/addWishlist".equals(endpoint)) {
            return add(mine(wishLists, user), value(q, "sku"), items.containsKey(value(q, "sku")), "wish list");
        } else if ("productapi/product/removeWishlist".equals(endpoint)) {
            return remove(mine(wishLists, user), value(q, "sku"), "wish list");
        } else if ("productapi/product/addEPGFavouriteChannel".equals(endpoint)) {
            return add(mine(favourites, user), value(q, "sku"), channels.containsKey(value(q, "sku")), "favourite channels");
        } else if ("productapi/product/removeEPGFavouriteChannel".equals(endpoint)) {
            return remove(mine(favourites, user), value(q, "sku"), "favourite channels");
        } else if ("productapi/product/getAllEPGFavouriteChannel".equals(endpoint)) {
            return ok("OK", new JSONArray(favouriteChannels(user, false)));
        } else if ("productapi/product/getUserFavouriteChannelDetails".equals(endpoint)) {
            return ok("OK", page(favouriteChannels(user, "name".equals(q.get("sort"))), q));
        }
        return null;
    }

    synchronized boolean markPaid(String username, String offerSku) throws JSONException {
        if (!accounts.containsKey(username) || !offers.containsKey(offerSku)) {
            return false;
        }
        if (paidOffer(username, offerSku) == null) {
            String kind = offerKind.get(offerSku);
            long now = System.currentTimeMillis();
            long days = "rentOffer".equals(kind) ? 2 : "subOffer".equals(kind) ? 30 : 3650;
            orderCounter++;
            if (!purchases.containsKey(username)) {
                purchases.put(username, new ArrayList<JSONObject>());
            }
            purchases.get(username).add(new JSONObject().put("sku", offerSku).put("date", now)
                    .put("expiry", now + days * 24 * HOUR).put("order", "ORD-" + orderCounter)
                    .put("entitlementId", "ENT-" + orderCounter));
        }
        return true;
    }

    synchronized List<Map<String, String>> getWatchReports() {
        return new ArrayList<Map<String, String>>(watchReports);
    }

    // ---- accounts ----

    private JSONObject login(Map<String, String> q) throws JSONException {
        String version = q.get("version");
        if (version != null && version.length() > 0 && parseDouble(version) < data.getDouble("version")) {
            return fail("Please update the application").put("code", -100);
        }
        JSONObject account = accounts.get(value(q, "username"));
        if (account == null || !account.getString("password").equals(value(q, "password"))) {
            return fail("Invalid username or password");
        }
        return ok("Welcome, " + account.getString("firstname"), newSession(account.getString("username")));
    }

    private JSONObject register(Map<String, String> q) throws JSONException {
        String email = value(q, "email");
        if (email.indexOf('@') < 1 || value(q, "password").length() == 0 || value(q, "firstname").length() == 0) {
            return fail("Please enter your email, password and name");
        }
        if (!value(q, "parentalpin").matches("\\d{4}") || !value(q, "purchasepin").matches("(\\d{4})?")) {
            return fail("PINs must have 4 digits");
        }
        if (findAccount(email) != null) {
            return fail("An account already exists for " + email);
        }
        JSONObject account = new JSONObject().put("username", email).put("email", email)
                .put("password", value(q, "password")).put("firstname", value(q, "firstname"))
                .put("lastname", value(q, "lastname")).put("parentalpin", value(q, "parentalpin"))
                .put("purchasepin", value(q, "purchasepin")).put("maxRating", "R")
                .put("mcAccountNumber", String.valueOf(100000001 + accounts.size()));
        accounts.put(email, account);
        return ok("Your account was created", newSession(email));
    }

    private JSONObject findAccount(String email) throws JSONException {
        for (JSONObject a : accounts.values()) {
            if (a.getString("username").equalsIgnoreCase(email) || a.getString("email").equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private String newSession(String username) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, username);
        return id;
    }

    /** Changes only what the request carries; a password or PIN changes only when its old value matches. */
    private JSONObject updateProfile(JSONObject account, Map<String, String> q) throws JSONException {
        String[][] secrets = {{"password", "password"}, {"parentalpin", "parental PIN"}, {"purchasepin", "purchase PIN"}};
        for (String[] s : secrets) {
            if (q.containsKey(s[0])) {
                if (!account.getString(s[0]).equals(value(q, "old_" + s[0]))) {
                    return fail("The current " + s[1] + " is not correct");
                }
                if (value(q, s[0]).length() == 0 || (!s[0].equals("password") && !value(q, s[0]).matches("\\d{4}"))) {
                    return fail("The new " + s[1] + " is not valid");
                }
            }
        }
        String email = value(q, "email");
        if (email.length() > 0) {
            JSONObject other = findAccount(email);
            if (email.indexOf('@') < 1 || (other != null && other != account)) {
                return fail("The email address " + email + " cannot be used");
            }
            account.put("email", email);
        }
        for (String key : new String[] {"firstname", "lastname", "password", "parentalpin", "purchasepin"}) {
            if (q.containsKey(key)) {
                account.put(key, value(q, key));
            }
        }
        return ok("Your profile was updated", null);
    }

    // ---- catalogue ----

    private JSONObject category(JSONObject c, String user) throws JSONException {
        JSONObject out = new JSONObject(c.toString());
        JSONArray list = new JSONArray();
        JSONArray skus = c.optJSONArray("products");
        for (int i = 0; skus != null && i < skus.length(); i++) {
            list.put(render(items.get(skus.getString(i)), user));
        }
        return out.put("products", new JSONObject().put("data", list));
    }

    /** A copy of a product, season or episode as the user sees it: genre objects and offers with isEntitled. */
    private JSONObject render(JSONObject item, String user) throws JSONException {
        JSONObject out = new JSONObject(item.toString());
        decorate(out, user);
        return out;
    }

    private void decorate(JSONObject item, String user) throws JSONException {
        JSONArray genreIds = item.optJSONArray("genre");
        if (genreIds != null) {
            JSONArray genres = new JSONArray();
            for (int i = 0; i < genreIds.length(); i++) {
                genres.put(genre(genreIds.getString(i)));
            }
            item.put("genre", genres);
        }
        JSONObject o = item.optJSONObject("offers");
        for (int k = 0; o != null && k < OFFER_KINDS.length; k++) {
            JSONArray list = o.getJSONArray(OFFER_KINDS[k]);
            for (int i = 0; i < list.length(); i++) {
                JSONObject offer = list.getJSONObject(i);
                JSONObject paid = user == null ? null : paidOffer(user, offer.getString("sku"));
                Object component = offer.remove("component_uuid");
                offer.put("isEntitled", paid != null);
                if (paid != null) {
                    offer.put("entitlements", new JSONObject().put("entitlementId", paid.getString("entitlementId"))
                            .put("component_uuid", component));
                }
            }
        }
        for (String key : new String[] {"seasons", "episodes"}) {
            JSONArray children = item.optJSONArray(key);
            for (int i = 0; children != null && i < children.length(); i++) {
                decorate(children.getJSONObject(i), user);
            }
        }
    }

    private JSONObject genre(String id) throws JSONException {
        JSONArray all = data.getJSONArray("genres");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("genreId").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return new JSONObject().put("genreId", id).put("name", id);
    }

    /** Top-level products matching the keyword (titles and descriptions) and the filters genre, categoryId, video_content_type. */
    private List<JSONObject> filterProducts(String keyword, Map<String, List<String>> filters, String user) throws JSONException {
        Set<String> inCategories = null;
        if (filters.containsKey("categoryId")) {
            for (String id : filters.get("categoryId")) {
                if (id.length() > 0) {
                    if (inCategories == null) {
                        inCategories = new HashSet<String>();
                    }
                    inCategories.addAll(closure(id));
                }
            }
        }
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject p : products) {
            if (keyword != null && !matchesKeyword(p, keyword.trim().toLowerCase(Locale.US))) {
                continue;
            }
            if (filters.containsKey("video_content_type")
                    && !filters.get("video_content_type").contains(p.optString("video_content_type"))) {
                continue;
            }
            if (filters.containsKey("genre") && !intersects(p.optJSONArray("genre"), filters.get("genre"))) {
                continue;
            }
            if (inCategories != null && !inCategory(p.getString("sku"), inCategories)) {
                continue;
            }
            result.add(render(p, user));
        }
        return result;
    }

    private static boolean matchesKeyword(JSONObject p, String keyword) {
        for (String key : new String[] {"name", "short_title", "short_desc", "short_description", "medium_desc", "long_desc"}) {
            if (p.optString(key).toLowerCase(Locale.US).contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private static boolean intersects(JSONArray values, List<String> wanted) throws JSONException {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (wanted.contains(values.getString(i))) {
                return true;
            }
        }
        return false;
    }

    /** The category and every category reachable from it through its promo_category_N links. */
    private Set<String> closure(String id) {
        Set<String> seen = new HashSet<String>();
        List<String> todo = new ArrayList<String>(Collections.singletonList(id));
        while (!todo.isEmpty()) {
            String c = todo.remove(todo.size() - 1);
            if (c.length() == 0 || !categories.containsKey(c) || !seen.add(c)) {
                continue;
            }
            for (int n = 1; n <= 10; n++) {
                todo.add(categories.get(c).optString("promo_category_" + n));
            }
        }
        return seen;
    }

    /** Whether the item (or the show it belongs to) is listed in one of the categories. */
    private boolean inCategory(String sku, Set<String> cats) {
        JSONObject item = items.get(sku);
        String parent = item == null ? "" : item.optString("parent_sku");
        for (String s : new String[] {sku, parent}) {
            Set<String> of = categoriesOfSku.get(s);
            if (of != null && !Collections.disjoint(of, cats)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject likeMore(String sku, String user) throws JSONException {
        JSONObject item = items.get(sku);
        if (item == null) {
            return fail("Unknown product");
        }
        if (items.containsKey(item.optString("parent_sku"))) {
            item = items.get(item.optString("parent_sku"));
        }
        List<String> genres = new ArrayList<String>();
        for (int i = 0; item.optJSONArray("genre") != null && i < item.getJSONArray("genre").length(); i++) {
            genres.add(item.getJSONArray("genre").getString(i));
        }
        final Map<JSONObject, Integer> score = new HashMap<JSONObject, Integer>();
        List<JSONObject> like = new ArrayList<JSONObject>();
        for (JSONObject p : products) {
            int s = 0;
            JSONArray g = p.optJSONArray("genre");
            for (int i = 0; g != null && i < g.length(); i++) {
                s += genres.contains(g.getString(i)) ? 2 : 0;
            }
            s += p.optString("video_content_type").equals(item.optString("video_content_type")) ? 1 : 0;
            if (s > 1 && p != item) {
                score.put(p, s);
                like.add(p);
            }
        }
        Collections.sort(like, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return score.get(b) - score.get(a);
            }
        });
        JSONArray out = new JSONArray();
        for (int i = 0; i < like.size() && i < 10; i++) {
            out.put(render(like.get(i), user));
        }
        return ok("OK", out);
    }

    // ---- entitlements and billing ----

    /** The user's purchase of the offer that has not expired yet, or null. */
    private JSONObject paidOffer(String user, String offerSku) throws JSONException {
        List<JSONObject> mine = purchases.get(user);
        for (int i = 0; mine != null && i < mine.size(); i++) {
            if (mine.get(i).getString("sku").equals(offerSku) && mine.get(i).getLong("expiry") > System.currentTimeMillis()) {
                return mine.get(i);
            }
        }
        return null;
    }

    private boolean entitledTo(String user, JSONObject item) throws JSONException {
        JSONObject o = item.optJSONObject("offers");
        for (int k = 0; o != null && k < OFFER_KINDS.length; k++) {
            JSONArray list = o.getJSONArray(OFFER_KINDS[k]);
            for (int i = 0; i < list.length(); i++) {
                if (paidOffer(user, list.getJSONObject(i).getString("sku")) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private JSONObject permissions(String sku, String user, JSONObject account) throws JSONException {
        JSONObject item = items.get(sku);
        if (item == null) {
            return fail("Unknown product");
        }
        JSONArray permissions = new JSONArray().put("trailer");
        int rating = RATINGS.indexOf(item.optString("parental_rating"));
        int max = RATINGS.indexOf(account.optString("maxRating"));
        if (entitledTo(user, item) && (rating < 0 || max < 0 || rating <= max)) {
            permissions.put("playback");
        }
        return ok("OK", new JSONObject().put("permissions", permissions));
    }

    /** The billing stand-in: it checks the request, then never takes a payment. */
    private JSONObject purchase(Map<String, String> q, String user, JSONObject account) throws JSONException {
        JSONObject offer = offers.get(value(q, "sku"));
        if (offer == null) {
            return fail("Unknown offer");
        }
        if (!offer.getString("productId").equals(value(q, "productId"))) {
            return fail("The offer does not belong to this product");
        }
        if (paidOffer(user, offer.getString("sku")) != null) {
            return fail("You already have this offer");
        }
        String pin = value(q, "pin");
        if (pin.length() > 0 && !pin.equals(account.getString("purchasepin"))) {
            return fail("The purchase PIN is not correct");
        }
        if (pin.length() == 0 && value(q, "paymentInformation").indexOf("creditDetails\":\"\"") >= 0) {
            return fail("Please enter your purchase PIN or card number");
        }
        return fail("Payment could not be taken");
    }

    private List<JSONObject> entitlements(String user, boolean activeOnly, boolean byName) throws JSONException {
        SimpleDateFormat iso = utc("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat order = utc("yyyy-MM-dd HH:mm:ss");
        List<JSONObject> result = new ArrayList<JSONObject>();
        List<JSONObject> mine = purchases.get(user);
        for (int i = mine == null ? -1 : mine.size() - 1; i >= 0; i--) {
            JSONObject p = mine.get(i);
            if (activeOnly && p.getLong("expiry") < System.currentTimeMillis()) {
                continue;
            }
            JSONObject offer = offers.get(p.getString("sku"));
            JSONObject e = render(offerOwner.get(p.getString("sku")), user);
            Date date = new Date(p.getLong("date"));
            e.put("purchase_date", iso.format(date)).put("expiry_date", iso.format(new Date(p.getLong("expiry"))))
                    .put("order_date", order.format(date)).put("order_number", p.getString("order"))
                    .put("product_title", (items.containsKey(e.optString("parent_sku")) ? items.get(e.optString("parent_sku"))
                            .getString("name") + ": " : "") + e.optString("name") + " (" + offer.optString("title", "Subscribe") + ")")
                    .put("product_image", e.optString("image_url"))
                    .put("order_total", String.format(Locale.US, "%.2f", offer.getDouble("price")));
            result.add(e);
        }
        if (byName) {
            sortByName(result, false);
        }
        return result;
    }

    private JSONObject watch(Map<String, String> q, String user) throws JSONException {
        if (value(q, "asset_id").length() == 0) {
            return fail("asset_id is required");
        }
        Map<String, String> report = new LinkedHashMap<String, String>();
        for (String key : new String[] {"asset_id", "entitlement_id", "device_id", "device_type", "username"}) {
            report.put(key, value(q, key));
        }
        report.put("account", user == null ? "" : user);
        watchReports.add(report);
        return ok("Recorded", null);
    }

    // ---- wish list and favourite channels ----

    private static Set<String> mine(Map<String, Set<String>> perUser, String user) {
        if (!perUser.containsKey(user)) {
            perUser.put(user, new LinkedHashSet<String>());
        }
        return perUser.get(user);
    }

    private JSONObject add(Set<String> list, String sku, boolean known, String what) throws JSONException {
        if (!known) {
            return fail("Unknown item " + sku);
        }
        list.add(sku);
        return ok("Added to your " + what, null);
    }

    private JSONObject remove(Set<String> list, String sku, String what) throws JSONException {
        return list.remove(sku) ? ok("Removed from your " + what, null) : fail("Not in your " + what);
    }

    private List<JSONObject> wishList(String user, Map<String, List<String>> filters) throws JSONException {
        Set<String> excluded = new HashSet<String>();
        if (filters.containsKey("ctExclude")) {
            for (String id : filters.get("ctExclude")) {
                excluded.addAll(closure(id));
            }
        }
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (String sku : mine(wishLists, user)) {
            if (!inCategory(sku, excluded)) {
                result.add(render(items.get(sku), user).put("entity_id", sku));
            }
        }
        // kept in the order added (date); by name on request; "order":"desc" reverses either
        boolean descending = "desc".equals(first(filters, "order"));
        if ("name".equals(first(filters, "sort"))) {
            sortByName(result, descending);
        } else if (descending) {
            Collections.reverse(result);
        }
        return result;
    }

    private List<JSONObject> favouriteChannels(String user, boolean byName) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (String pk : mine(favourites, user)) {
            JSONObject c = channels.get(pk);
            result.add(new JSONObject().put("sku", pk).put("name", c.getString("stationCode"))
                    .put("short_description", "Channel " + c.get("channelNumber")).put("image_url", c.getString("imageUrl"))
                    .put("video_content_type", "channel"));
        }
        if (byName) {
            sortByName(result, false);
        }
        return result;
    }

    // ---- live TV ----

    private Object channels(String regionId, String user) throws JSONException {
        JSONObject region = regions.get(regionId);
        if (region == null) {
            return fail("Unknown region");
        }
        JSONArray list = new JSONArray();
        JSONArray pks = region.getJSONArray("channels");
        for (int i = 0; i < pks.length(); i++) {
            JSONObject c = new JSONObject(channels.get(pks.getString(i)).toString());
            c.remove("slotMinutes");
            c.remove("programmes");
            list.put(c);
        }
        JSONObject paid = user == null ? null : paidOffer(user, liveTv.getString("sku"));
        return new JSONObject().put("channels", list).put("entitlement", new JSONObject()
                .put("entitlementUuid", paid != null ? paid.getString("entitlementId") : "")
                .put("productUuid", liveTv.getString("productId")));
    }

    /** Programmes on each channel's fixed clock-aligned grid, for every slot that overlaps the window asked. */
    private Object schedules(Map<String, String> q) throws JSONException {
        JSONObject region = regions.get(value(q, "regionId"));
        double minutes = parseDouble(value(q, "duration"));
        if (region == null || Double.isNaN(minutes)) {
            return fail("Unknown region or duration");
        }
        long duration = (long) Math.max(1, Math.min(7 * 24 * 60, minutes)) * 60000L;
        long start;
        try {
            start = utc(value(q, "startTime").indexOf('.') > 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'")
                    .parse(value(q, "startTime")).getTime();
        } catch (ParseException e) {
            return fail("startTime must look like 2014-01-31T18:00:00.000Z");
        }
        SimpleDateFormat fmt = utc("yyyy-MM-dd'T'HH:mm:ss'.000Z'");
        List<String> wanted = null;
        String filters = value(q, "filters");
        if (filters.startsWith("seid:equals:[")) {
            wanted = java.util.Arrays.asList(filters.substring(13).replace("]", "").split(";"));
        }
        JSONArray result = new JSONArray();
        JSONArray pks = region.getJSONArray("channels");
        for (int i = 0; i < pks.length(); i++) {
            if (wanted != null && !wanted.contains(pks.getString(i))) {
                continue;
            }
            JSONObject c = channels.get(pks.getString(i));
            long slot = c.getInt("slotMinutes") * 60000L;
            JSONArray programmes = c.getJSONArray("programmes");
            JSONArray events = new JSONArray();
            for (long t = Math.floorDiv(start, slot) * slot; t < start + duration; t += slot) {
                JSONObject p = new JSONObject(programmes.getJSONObject((int) Math.floorMod(t / slot, (long) programmes.length())).toString());
                p.put("duration", c.getInt("slotMinutes")).put("imageUrl", c.getString("imageUrl"));
                events.put(new JSONObject().put("program", p).put("programSchedule", new JSONObject()
                        .put("startDate", fmt.format(new Date(t))).put("endDate", fmt.format(new Date(t + slot)))));
            }
            result.put(new JSONObject().put("channel", new JSONObject().put("channelId", c.getString("channelPk")))
                    .put("events", events));
        }
        return result;
    }

    // ---- helpers ----

    static JSONObject ok(String message, Object data) throws JSONException {
        JSONObject jo = new JSONObject().put("status", true).put("message", message);
        return data == null ? jo : jo.put("data", data);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("status", false).put("message", message);
    }

    private static String value(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v;
    }

    private static String first(Map<String, List<String>> filters, String key) {
        List<String> v = filters.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static JSONArray page(List<JSONObject> list, Map<String, String> q) {
        int offset = (int) Math.max(0, orZero(parseDouble(value(q, "offset"))));
        double limit = parseDouble(value(q, "limit"));
        int end = Double.isNaN(limit) || limit < 0 ? list.size() : (int) Math.min(list.size(), offset + limit);
        JSONArray ja = new JSONArray();
        for (int i = offset; i < end; i++) {
            ja.put(list.get(i));
        }
        return ja;
    }

    private static double orZero(double d) {
        return Double.isNaN(d) ? 0 : d;
    }

    private static void sortByName(List<JSONObject> list, final boolean descending) {
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = a.optString("name").compareToIgnoreCase(b.optString("name"));
                return descending ? -c : c;
            }
        });
    }

    /**
     * Reads a filters value: JSON where it is valid, else the app's loose form where values holding "["
     * go in unquoted (e.g. {"categoryId":[10,13]} or ids that are not numbers). Every value becomes a list.
     */
    static Map<String, List<String>> parseFilters(String s) {
        Map<String, List<String>> out = new HashMap<String, List<String>>();
        if (s == null || s.trim().length() == 0) {
            return out;
        }
        try {
            JSONObject jo = new JSONObject(s);
            for (Iterator<String> keys = jo.keys(); keys.hasNext();) {
                String key = keys.next();
                List<String> values = new ArrayList<String>();
                JSONArray ja = jo.optJSONArray(key);
                for (int i = 0; ja != null && i < ja.length(); i++) {
                    values.add(ja.opt(i).toString());
                }
                if (ja == null) {
                    values.add(jo.get(key).toString());
                }
                out.put(key, values);
            }
            return out;
        } catch (JSONException e) {
            // loose form below
        }
        String body = s.trim().replaceAll("^\\{|\\}$", "");
        for (String pair : splitTop(body, ',')) {
            int colon = pair.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String value = pair.substring(colon + 1).trim();
            List<String> values = new ArrayList<String>();
            if (value.startsWith("[")) {
                for (String v : value.replaceAll("^\\[|\\]$", "").split(",")) {
                    if (v.trim().length() > 0) {
                        values.add(unquote(v));
                    }
                }
            } else {
                values.add(unquote(value));
            }
            out.put(unquote(pair.substring(0, colon)), values);
        }
        return out;
    }

    private static List<String> splitTop(String s, char sep) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        boolean quoted = false;
        int from = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '[') {
                depth++;
            } else if (!quoted && c == ']') {
                depth--;
            } else if (!quoted && depth == 0 && c == sep) {
                parts.add(s.substring(from, i));
                from = i + 1;
            }
        }
        parts.add(s.substring(from));
        return parts;
    }

    private static String unquote(String s) {
        return s.trim().replaceAll("^\"|\"$", "");
    }
}
