// Stand-in of the app's REST backend for tests and local runs: the routes and how each answer is
// computed from the seed data and what users sent.
package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Handler;
import backend.BackendServer.Part;
import backend.BackendServer.Raw;
import backend.BackendServer.Req;
import backend.Data.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;

/**
 * Keeps a LinkedHashMap of handlers keyed by method and path, and route() dispatches each request
 * through it in a fixed order. An exact key is tried first, and a HEAD request falls back to the
 * GET handler. Next come the prefix paths: store locations, barcodes, html pages, images, uploads
 * and short links. A path registered only under another method gets 405, and anything else gets
 * 404. Handlers find the caller from the secretId or user-code header, or else from the device id,
 * and work out a point from lat/lon, a ZIP, or a city and state. They answer through ok() or by
 * throwing Fail, and keep all their state in the shared Data object and its seed. The brand
 * sections and the favourites carry an etag: a matching If-None-Match gets 304, and a matching
 * etag parameter gets an empty list.
 */
final class Api {
    static final String R = "/coupons-n/rest";
    private final Data d;
    private final Pages pages;
    private final Map<String, Handler> routes = new LinkedHashMap<>();

    Api(Data d) {
        this.d = d;
        this.pages = new Pages(d);
        // A. user and account
        on("POST", R + "/user/add", this::register);
        on("PUT", R + "/user/add", this::updateZip);
        on("GET", R + "/user/profile", this::profile);
        on("POST", R + "/user/locationalerts", this::locationAlerts);
        on("POST", R + "/user/login", this::login);
        on("POST", R + "/user/register", this::createAccount);
        on("GET", R + "/user/forgotpassword", this::forgotPassword);
        on("POST", R + "/user/changepassword", this::changePassword);
        on("POST", R + "/user/logout", this::logout);
        on("POST", R + "/user/addprofile", this::addProfile);
        on("POST", R + "/user/alerts", this::emailAlerts);
        on("POST", R + "/user/pushtoken", this::pushToken);
        // B. app properties, app info, promo
        on("GET", "/rest/appprops", this::appProps);                       // api host
        on("GET", R + "/newapp", this::newApp);
        on("GET", R + "/message/appmsg", this::promo);
        // C. categories
        on("GET", R + "/stores/categories", this::categories);
        on("GET", R + "/find/business/categories", this::businessCategories);
        // D. store lists
        on("GET", R + "/stores/nearby", this::nearbyStores);
        on("GET", R + "/stores/local", this::localStores);
        on("GET", R + "/sponsoredstores/local", this::sponsoredLocal);
        on("GET", R + "/stores/retailsections", this::brandSections);
        on("GET", R + "/sponsoredstores/brand", this::sponsoredBrand);
        on("GET", R + "/stores/retail", this::retailSearch);
        on("GET", R + "/web/retail/top/stores", this::topStores);
        on("GET", R + "/stores/list/brand", this::storeNames);             // /stores/locations/<id> is a prefix route, in route()
        // E. offers, likes, user coupons
        on("GET", R + "/retail/store/coupons", this::storeOffers);
        on("POST", R + "/coupons/like", r -> vote(r, 1));
        on("POST", R + "/coupons/dislike", r -> vote(r, -1));
        on("POST", R + "/coupons/user/create", this::createCoupon);
        on("GET", R + "/coupons/user/list", r -> ok("coupons", needUser(r).myCoupons)); // the user's coupons as /coupons/user/create received them (no app caller; for checking)
        // F. favourites
        on("POST", R + "/favorites/stores/add", r -> favoriteStores(r, true));
        on("POST", R + "/favorites/stores/remove", r -> favoriteStores(r, false));
        on("GET", R + "/favorites/mystores", this::myFavoriteStores);
        on("POST", R + "/favorites/coupons", this::favoriteCoupons);
        // G. malls
        on("GET", R + "/mall/nearby", this::nearbyMalls);
        on("GET", R + "/mall/stores", this::mallStores);
        // H. search page, I. deals
        on("GET", R + "/find/business", r -> pages.businessSearch(r, this));
        on("GET", "/products/appprdcts/srchproducts", this::deals);
        // J. ads
        on("GET", R + "/ads/intad", r -> ad(r, "interstitial"));
        on("GET", R + "/ads/banner", r -> ad(r, "banner"));
        // K. alerts, location, geofences
        on("POST", R + "/user/wkndalerts", this::weekendAlerts);
        on("POST", R + "/apsn/triggertime", this::timeAlerts);
        on("POST", R + "/user/update", this::locationUpdate);
        on("GET", R + "/stores/nearby/mlocs", this::geofences);
        // L. shopping lists
        on("GET", R + "/shoppinglist", this::shoppingLists);
        on("POST", R + "/shoppinglist/sync", this::syncShoppingLists);
        // M. analytics, short links, barcodes, give-away, coupon page
        on("POST", "/analytics/event", this::analyticsEvent);
        on("GET", R + "/tinyurl", this::tinyUrl);
        on("GET", R + "/barcode", this::barcode);
        on("GET", R + "/reward/details", this::rewardDetails);
        on("GET", R + "/reward/regstatus", this::rewardRegStatus);
        on("POST", R + "/reward/register", this::rewardRegister);
        on("POST", R + "/reward/invitees", this::rewardInvitees);
        on("GET", R + "/couponurl/html", r -> pages.couponPage(r));
        // N. Google's sign-in user info (an outside service; the hosts setting points it here)
        on("GET", "/oauth2/v1/userinfo", this::googleUserInfo);
        // O. Twitter's sign-in and posting (an outside service; the hosts setting points it here)
        Twitter twitter = new Twitter();
        on("POST", "/oauth/request_token", twitter::requestToken);
        on("GET", "/oauth/authorize", twitter::authorizePage);
        on("POST", "/oauth/authorize", twitter::authorize);
        on("POST", "/oauth/access_token", twitter::accessToken);
        on("GET", "/1.1/account/verify_credentials.json", twitter::verifyCredentials);
        on("GET", "/1.1/users/lookup.json", twitter::lookupUsers);
        on("POST", "/1.1/statuses/update.json", twitter::update);
        on("GET", "/1.1/statuses/user_timeline.json", twitter::userTimeline);
    }

    private void on(String method, String path, Handler h) { routes.put(method + " " + path, h); }

    Object route(Req r) throws Exception {
        Handler h = routes.get(r.method + " " + r.path);
        if (h == null && "HEAD".equals(r.method)) h = routes.get("GET " + r.path);
        if (h != null) return h.handle(r);
        boolean get = "GET".equals(r.method) || "HEAD".equals(r.method);
        if (get && r.path.startsWith(R + "/stores/locations/")) return locateStore(r, r.path.substring((R + "/stores/locations/").length()));
        if (get && r.path.startsWith(R + "/barcode/")) return barcodeOf(r.path.substring((R + "/barcode/").length()));
        if (get && r.path.startsWith("/resources/html/")) return pages.page(r, r.path.substring("/resources/html/".length()), this);
        if (get && r.path.startsWith("/images/")) return Pages.png(r.path);
        if (get && r.path.startsWith("/uploads/")) return upload(r.path.substring("/uploads/".length()));
        if (get && r.path.startsWith("/s/")) return shortLink(r.path.substring(3));
        for (String key : routes.keySet())
            if (key.endsWith(" " + r.path)) throw new Fail(405, 405, 405, r.method + " not allowed on " + r.path);
        throw new Fail(404, 404, 404, "No such path: " + r.method + " " + r.path);
    }

    // ---------------------------------------------------------------- envelope and common input
    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = Data.obj("status", 200, "error", null);
        m.putAll(Data.obj(kv));
        return m;
    }

    static Map<String, Object> error(int status, int code, String msg) {
        return Data.obj("status", status, "error", Data.obj("code", code, "msg", msg));
    }

    static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    static Fail noLocation(String msg) { return new Fail(400, 2106, msg); }

    static String deviceId(Req r) {
        String id = r.header("unique-id");
        if (empty(id)) id = r.header("device-id");
        if (empty(id)) return null;
        int colon = id.indexOf(':');
        return colon > 0 ? id.substring(0, colon) : id;
    }

    /** The caller: the secretId header (or user-code), else the user registered from this device id. */
    User user(Req r) {
        for (String h : new String[]{"secretId", "user-code"}) {
            String sid = r.header(h);
            if (!empty(sid) && d.users.containsKey(sid.trim())) return d.users.get(sid.trim());
        }
        String dev = deviceId(r);
        if (dev != null) for (User u : d.users.values()) if (dev.equals(u.deviceId)) return u;
        return null;
    }

    User needUser(Req r) {
        User u = user(r);
        if (u == null) throw new Fail(401, 401, "Unknown user: register first (POST " + R + "/user/add) and send the secretId header");
        return u;
    }

    /** lat+lon | zipCode (or zip) | city+state; else the user's own point when allowed; else error 2106. */
    double[] point(Req r, User u, boolean fallBackToUser) {
        String lat = r.param("lat"), lon = r.param("lon");
        if (!empty(lat) && !empty(lon)) {
            try {
                double la = Double.parseDouble(lat.trim()), lo = Double.parseDouble(lon.trim());
                if (Math.abs(la) <= 90 && Math.abs(lo) <= 180 && !(la == 0 && lo == 0)) return new double[]{la, lo};
            } catch (NumberFormatException ignored) { }
            throw noLocation("Unable to determine your location from lat=" + lat + ", lon=" + lon + ". Please set your location.");
        }
        String zip = !empty(r.param("zipCode")) ? r.param("zipCode") : r.param("zip");
        if (!empty(zip)) {
            Zip z = d.zips.get(zip.trim());
            if (z == null) throw noLocation("We could not find the ZIP code " + zip.trim() + ". Please enter a valid ZIP code.");
            return new double[]{z.lat, z.lon};
        }
        String city = r.param("city"), state = r.param("state");
        if (!empty(city)) {
            Zip z = empty(state) ? null : d.cityState(city, state);
            if (z == null) throw noLocation("We could not find " + city + (empty(state) ? "" : ", " + state) + ". Please check the city and state.");
            return new double[]{z.lat, z.lon};
        }
        double[] own = fallBackToUser ? d.userPoint(u) : null;
        if (own == null) throw noLocation("No location given. Please set your location.");
        return own;
    }

    static Double radius(Req r, Double def) {
        String s = r.param("radius");
        if (empty(s)) return def;
        try {
            double v = Double.parseDouble(s.trim());
            return v > 0 ? v : def;
        } catch (NumberFormatException e) {
            throw new Fail(400, 400, "radius must be a number: " + s);
        }
    }

    static boolean matches(Store s, String q) {
        if (empty(q)) return true;
        String hay = (s.name + " " + s.category + " " + s.description).toLowerCase(Locale.ROOT);
        for (String w : q.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!hay.contains(w)) return false;
        return true;
    }

    /** Stores passing the filter, each at its location nearest to pt, within radius, nearest first. */
    List<Map<String, Object>> near(double[] pt, Double radius, Predicate<Store> f, boolean coupons, User u, String base) {
        List<Object[]> hits = new ArrayList<>();
        for (Store s : d.stores.values()) {
            if (!f.test(s)) continue;
            Loc l = d.nearest(s, pt);
            if (l == null) continue;
            double dist = d.distance(pt[0], pt[1], l.lat, l.lon);
            if (radius == null || dist <= radius) hits.add(new Object[]{s, l, dist});
        }
        hits.sort(Comparator.comparingDouble(h -> (Double) h[2]));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] h : hits) out.add(d.storeJson((Store) h[0], (Loc) h[1], (Double) h[2], coupons, u, base));
        return out;
    }

    static boolean isBrand(Store s) { return "Brand".equalsIgnoreCase(s.type); }

    // ---------------------------------------------------------------- A. user and account
    private Object register(Req r) {
        String zip = r.param("zip");
        Zip z;
        if (!empty(zip)) {
            z = d.zips.get(zip.trim());
            if (z == null) throw noLocation("We could not find the ZIP code " + zip.trim() + ". Please enter a valid ZIP code.");
        } else if (!empty(r.param("lat")) && !empty(r.param("lon"))) {
            double[] pt = point(r, null, false);
            z = d.nearestZip(pt[0], pt[1]);
        } else throw noLocation("Please enter your ZIP code.");
        User u = user(r);
        boolean existed = u != null;
        if (u == null) {
            u = new User();
            u.uid = String.valueOf(d.nextUid++);
            u.secretId = d.randomId();
            d.users.put(u.secretId, u);
        }
        String dev = deviceId(r);
        if (dev != null) u.deviceId = dev;
        u.homeZip = z.zip;
        if (!empty(r.param("userName"))) u.userName = r.param("userName");
        if (!empty(r.param("email"))) u.email = r.param("email").trim();
        if (!empty(r.param("name"))) u.givenName = r.param("name").trim();
        if (!empty(r.param("referrer_id"))) u.referrerId = r.param("referrer_id");
        if (!empty(r.param("utm_source"))) u.utmSource = r.param("utm_source");
        return ok("uid", u.uid, "secretId", u.secretId, "email", u.email, "zipCode", u.homeZip,
                "userExists", existed, "locationAlert", u.locationAlert, "weekendAlert", u.weekendAlert);
    }

    private Object updateZip(Req r) {
        User u = needUser(r);
        String zip = r.param("zip");
        if (empty(zip) || !d.zips.containsKey(zip.trim()))
            throw noLocation("We could not find the ZIP code " + (zip == null ? "" : zip.trim()) + ". Please enter a valid ZIP code.");
        u.homeZip = zip.trim();
        return ok();
    }

    private Object profile(Req r) {
        User u = needUser(r);
        return ok("id", u.uid, "email", u.email, "family_name", u.familyName, "birthday", u.birthday, "gender", u.gender,
                "given_name", u.givenName, "userExists", u.password != null, "locationAlert", u.locationAlert, "weekendAlert", u.weekendAlert);
    }

    static boolean bool(Req r, String name) {
        String v = r.param(name);
        if (v == null) throw new Fail(400, 400, name + " is required");
        v = v.trim();
        return v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes");
    }

    private Object locationAlerts(Req r) {
        needUser(r).locationAlert = bool(r, "subscribe");
        return ok();
    }

    private Object weekendAlerts(Req r) {
        needUser(r).weekendAlert = bool(r, "subscribe");
        return ok();
    }

    private Object emailAlerts(Req r) {
        User u = needUser(r);
        u.emailAlert = bool(r, "subscribe");
        if (!empty(r.param("email"))) u.email = r.param("email").trim();
        return ok();
    }

    private Map<String, Object> session(User u) {
        u.session = d.randomId();
        u.token = d.randomId();
        if (u.profileId == null) u.profileId = "P" + u.uid;
        return ok("token", u.token, "session", u.session, "profileId", u.profileId);
    }

    private static String email(Req r) {
        String e = r.param("email");
        if (empty(e) || !e.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, 1002, "Please enter a valid email address.");
        return e.trim().toLowerCase(Locale.ROOT);
    }

    private User byEmail(String email) {
        for (User u : d.users.values()) if (email.equalsIgnoreCase(u.email) && u.password != null) return u;
        return null;
    }

    private Object login(Req r) {
        User u = byEmail(email(r));
        if (u == null || !u.password.equals(r.param("password"))) throw new Fail(401, 1001, "Invalid email or password.");
        return session(u);
    }

    private Object createAccount(Req r) {
        String email = email(r), pw = r.param("password");
        if (pw == null || pw.length() < 4) throw new Fail(400, 1005, "The password must have at least 4 characters.");
        User other = byEmail(email), u = user(r);
        if (other != null && other != u) throw new Fail(409, 1003, "An account with this email already exists.");
        if (u == null) {
            u = new User();
            u.uid = String.valueOf(d.nextUid++);
            u.secretId = d.randomId();
            u.deviceId = deviceId(r);
            d.users.put(u.secretId, u);
        }
        u.email = email;
        u.password = pw;
        return session(u);
    }

    private Object forgotPassword(Req r) {
        if (byEmail(email(r)) == null) throw new Fail(404, 1004, "There is no account for this email.");
        return ok();
    }

    private Object changePassword(Req r) {
        User u = needUser(r);
        if (u.password == null || !u.password.equals(r.param("oldpassword"))) throw new Fail(401, 1001, "The old password is wrong.");
        String pw = r.param("newpassword");
        if (pw == null || pw.length() < 4) throw new Fail(400, 1005, "The password must have at least 4 characters.");
        u.password = pw;
        return session(u);
    }

    private Object logout(Req r) {
        User u = needUser(r);
        u.session = null;
        u.token = null;
        return ok();
    }

    private Object addProfile(Req r) {
        User u = needUser(r);
        String v;
        if (!empty(v = r.param("given_name")) || !empty(v = r.param("first_name"))) u.givenName = v;
        if (!empty(v = r.param("family_name")) || !empty(v = r.param("last_name"))) u.familyName = v;
        if (!empty(v = r.param("gender"))) u.gender = v;
        if (!empty(v = r.param("birthday"))) u.birthday = v;
        if (!empty(v = r.param("email"))) u.email = v.trim();
        if (u.profileId == null) u.profileId = "P" + u.uid;
        return ok("profileId", u.profileId);
    }

    private Object pushToken(Req r) {
        String token = !empty(r.param("token")) ? r.param("token") : r.param("regId");
        if (empty(token)) throw new Fail(400, 400, "token is required");
        User u = user(r);
        if (u != null) u.pushToken = token.trim();
        String dev = deviceId(r);
        if (u == null && dev == null) throw new Fail(401, 401, "Unknown device: send the secretId or unique-id header");
        if (dev != null) d.devicePushTokens.put(dev, token.trim());
        return ok();
    }

    // ---------------------------------------------------------------- B. properties, version, promo
    private Object appProps(Req r) {
        List<Map<String, Object>> props = new ArrayList<>();
        d.seed.properties.forEach((k, v) -> props.add(Data.obj("name", k, "value", Data.abs(r.base, v))));
        return ok("properties", props);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; }
    }

    private Object newApp(Req r) {
        String mine = r.header("App-Ver");
        return ok("version", d.seed.latestAppVersion,
                "new_app_available", !empty(mine) && compareVersions(mine.trim(), d.seed.latestAppVersion) < 0);
    }

    private Object promo(Req r) {
        for (Promo p : d.seed.promos) if (p.startDays <= 0 && p.endDays >= 0) return ok("message", p.message);
        return ok("message", "");
    }

    // ---------------------------------------------------------------- C. categories
    private Object categories(Req r) {
        String t = r.param("type");
        if (empty(t)) throw new Fail(400, 400, "type is required (2 = local, 4 = brands)");
        List<Category> l = new ArrayList<>();
        for (Category c : d.seed.categories) if (String.valueOf(c.kind).equals(t.trim())) l.add(c);
        l.sort(Comparator.comparingInt((Category c) -> -c.weight).thenComparing(c -> c.name));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Category c : l) out.add(Data.obj("id", c.id, "name", c.name, "imageUrl", r.base + "/images/category/" + c.id + ".png", "weight", c.weight));
        return ok("categories", out);
    }

    List<String> businessCategoryNames() {
        List<String> out = new ArrayList<>();
        d.seed.categories.stream().filter(c -> c.kind == 2).sorted(Comparator.comparingInt(c -> -c.weight)).forEach(c -> out.add(c.name));
        return out;
    }

    private Object businessCategories(Req r) { return ok("categories", businessCategoryNames()); }

    // ---------------------------------------------------------------- D. store lists
    private Object nearbyStores(Req r) {
        User u = user(r);
        double[] pt = point(r, u, true);
        return ok("retailStores", near(pt, radius(r, 25.0), Api::isBrand, true, u, r.base));
    }

    private Object localStores(Req r) {
        User u = user(r);
        double[] pt = point(r, u, true);
        String q = r.param("searchString");
        Double rad = radius(r, empty(q) ? 25.0 : 50.0);
        return ok("localStores", near(pt, rad, s -> "Local".equalsIgnoreCase(s.type) && matches(s, q), true, u, r.base));
    }

    private Object sponsoredLocal(Req r) {
        User u = user(r);
        double[] pt = point(r, u, true);
        return ok("sponsoredStores", near(pt, radius(r, 25.0), s -> "local".equals(s.sponsored), true, u, r.base),
                "aid", d.newAid("sponsored-local", u));
    }

    private Object sponsoredBrand(Req r) {
        User u = user(r);
        double[] pt = point(r, u, true);
        boolean coupons = !"false".equalsIgnoreCase(r.param("coupons"));
        List<Map<String, Object>> stores = near(pt, null, s -> "brand".equals(s.sponsored), coupons, u, r.base);
        // the give-aways ("rewards" stores, which have no location) come last among the sponsored brands
        for (Store s : d.stores.values()) if ("rewards".equalsIgnoreCase(s.type)) stores.add(d.storeJson(s, null, null, coupons, u, r.base));
        return ok("sponsoredStores", stores, "aid", d.newAid("sponsored-brand", u));
    }

    /** Brand stores grouped by section; etag = hash of the sections; an equal etag gets no sections. */
    private Object brandSections(Req r) {
        User u = user(r);
        boolean coupons = "true".equalsIgnoreCase(r.param("coupons"));
        List<Map<String, Object>> sections = new ArrayList<>();
        for (Section sec : d.seed.sections) {
            List<Store> l = new ArrayList<>();
            // "all" (titled "All Stores") lists every brand: the app filters one category within it.
            for (Store s : d.stores.values()) if (sec.key.equals(s.section) || ("all".equals(sec.key) && isBrand(s))) l.add(s);
            l.sort("all".equals(sec.key) ? Comparator.comparing((Store s) -> s.name)
                    : Comparator.comparingInt((Store s) -> s.popular == null ? Integer.MAX_VALUE : s.popular).thenComparing(s -> s.name));
            List<Map<String, Object>> stores = new ArrayList<>();
            for (Store s : l) stores.add(d.storeJson(s, null, null, coupons, u, r.base));
            if (!stores.isEmpty()) sections.add(Data.obj("title", sec.title, "key", sec.key, "stores", stores));
        }
        String etag = Data.hash(BackendServer.GSON.toJson(sections));
        Object unchanged = unchanged(r, etag);
        if (unchanged != null) return unchanged;
        boolean same = etag.equalsIgnoreCase(r.param("etag") == null ? "" : r.param("etag").trim());
        return ok("sections", same ? new ArrayList<>() : sections, "etag", etag, "aid", d.newAid("brands", u));
    }

    /** If-None-Match with the current etag -> HTTP 304 (the etag query parameter instead gets an empty list). */
    static Raw unchanged(Req r, String etag) {
        String inm = r.header("If-None-Match");
        if (inm == null || !inm.replace("\"", "").replace("W/", "").trim().equalsIgnoreCase(etag)) return null;
        Raw raw = new Raw(304, "application/json", new byte[0]);
        raw.headers.put("ETag", "\"" + etag + "\"");
        return raw;
    }

    private Object retailSearch(Req r) {
        User u = user(r);
        String q = r.param("searchString");
        double[] pt = null;
        try { pt = point(r, u, true); } catch (Fail f) { if (hasLocationParams(r)) throw f; }
        Double rad = radius(r, null);
        List<Object[]> hits = new ArrayList<>();
        for (Store s : d.stores.values()) {
            if (!isBrand(s) || !matches(s, q)) continue;
            Loc l = d.nearest(s, pt);
            Double dist = l == null || pt == null ? null : d.distance(pt[0], pt[1], l.lat, l.lon);
            if (rad != null && (dist == null || dist > rad)) continue;
            hits.add(new Object[]{s, l, dist});
        }
        hits.sort(Comparator.comparingDouble(h -> h[2] == null ? Double.MAX_VALUE : (Double) h[2]));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] h : hits) out.add(d.storeJson((Store) h[0], (Loc) h[1], (Double) h[2], true, u, r.base));
        return ok("retailStores", out);
    }

    static boolean hasLocationParams(Req r) {
        return !empty(r.param("lat")) || !empty(r.param("zipCode")) || !empty(r.param("zip")) || !empty(r.param("city"));
    }

    /** Brand stores ranked by how many users keep them as favourites, then by the seed's rank. */
    private Object topStores(Req r) {
        Map<Long, Integer> favs = new HashMap<>();
        for (User u : d.users.values()) for (long id : u.favStores) favs.merge(id, 1, Integer::sum);
        List<Store> l = new ArrayList<>();
        for (Store s : d.stores.values()) if (isBrand(s)) l.add(s);
        l.sort(Comparator.comparingInt((Store s) -> -favs.getOrDefault(s.id, 0))
                .thenComparingInt(s -> s.popular == null ? Integer.MAX_VALUE : s.popular).thenComparing(s -> s.name));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Store s : l) out.add(Data.obj("id", s.id, "name", s.name, "mediumUrl", r.base + "/images/medium/" + s.id + ".png"));
        return ok("brandstores", out);
    }

    private Object storeNames(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        d.stores.values().stream().filter(Api::isBrand).sorted(Comparator.comparing(s -> s.name.toLowerCase(Locale.ROOT)))
                .forEach(s -> out.add(Data.obj("id", s.id, "name", s.name)));
        return ok("brandstores", out);
    }

    private Store store(String id) {
        try {
            Store s = d.stores.get(Long.parseLong(id.trim()));
            if (s != null) return s;
        } catch (NumberFormatException | NullPointerException ignored) { }
        throw new Fail(404, 404, "No such store: " + id);
    }

    /** Every location of one store within the radius of the given point, nearest first. */
    private Object locateStore(Req r, String id) {
        User u = user(r);
        Store s = store(id);
        double[] pt = point(r, u, true);
        Double rad = radius(r, 25.0);
        List<Object[]> hits = new ArrayList<>();
        for (Loc l : s.locations) {
            double dist = d.distance(pt[0], pt[1], l.lat, l.lon);
            if (rad == null || dist <= rad) hits.add(new Object[]{l, dist});
        }
        hits.sort(Comparator.comparingDouble(h -> (Double) h[1]));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] h : hits) out.add(d.storeJson(s, (Loc) h[0], (Double) h[1], true, u, r.base));
        return ok("storeLocations", out);
    }

    // ---------------------------------------------------------------- E. offers, likes, user coupons
    private Object storeOffers(Req r) {
        User u = user(r);
        Store s = store(r.param("sid"));
        String aid = r.param("aid");
        if (!empty(aid) && d.aids.containsKey(aid)) d.impressions.merge(s.id, 1, Integer::sum);
        return ok("coupons", d.offersJson(s.id, u, r.base), "addtabs", d.tabsJson(s, r.base));
    }

    private Offer offer(String id) {
        try {
            Offer o = d.offers.get(Long.parseLong(id.trim()));
            if (o != null) return o;
        } catch (NumberFormatException | NullPointerException ignored) { }
        throw new Fail(404, 404, "No such coupon: " + id);
    }

    /** value=true sets the caller's like (dislike), false clears it; count = the new total. */
    private Object vote(Req r, int sign) {
        User u = needUser(r);
        Offer o = offer(r.param("cid"));
        boolean set = bool(r, "value");
        Map<String, Integer> v = d.votes.computeIfAbsent(o.id, k -> new HashMap<>());
        if (set) v.put(u.uid, sign);
        else if (Objects.equals(v.get(u.uid), sign)) v.remove(u.uid);
        return ok("count", d.voteCount(o.id, sign));
    }

    String saveUpload(Part p) {
        String name = (p.filename == null || p.filename.isEmpty() ? p.name : p.filename).replaceAll("[^A-Za-z0-9._-]", "_");
        String key = (d.nextUpload++) + "/" + name;
        d.uploads.put(key, new Upload(p.type, p.bytes));
        return key;
    }

    private Object createCoupon(Req r) {
        User u = needUser(r);
        String title = r.param("coupon_title");
        if (empty(title)) throw new Fail(400, 400, "coupon_title is required");
        Map<String, Object> c = Data.obj("id", u.myCoupons.size() + 1, "coupon_title", title.trim(),
                "store_name", r.param("store_name"), "expiry_date", r.param("expiry_date"), "coupon_code", r.param("coupon_code"),
                "image", null, "created", System.currentTimeMillis());
        for (Part p : r.parts) if (p.filename != null) c.put("image", "/uploads/" + saveUpload(p));
        String storeName = r.param("store_name");
        for (Store s : d.stores.values()) if (s.name.equalsIgnoreCase(storeName == null ? "" : storeName.trim())) c.put("storeId", s.id);
        u.myCoupons.add(c);
        return ok();
    }

    // ---------------------------------------------------------------- F. favourites
    private static List<Long> ids(Req r, String name) {
        List<Long> out = new ArrayList<>();
        for (String v : r.all(name))
            for (String s : v.split(",")) {
                if (s.trim().isEmpty()) continue;
                try { out.add(Long.parseLong(s.trim())); } catch (NumberFormatException e) { throw new Fail(400, 400, name + " must be numbers: " + s); }
            }
        return out;
    }

    private Object favoriteStores(Req r, boolean add) {
        User u = needUser(r);
        List<Long> ids = ids(r, "storeId");
        if (ids.isEmpty()) throw new Fail(400, 400, "storeId is required");
        for (long id : ids) {
            if (!add) u.favStores.remove(id);
            else if (d.stores.containsKey(id)) u.favStores.add(id);
        }
        return ok();
    }

    /** The caller's favourite stores (at their location nearest the user, with offers); etag = hash of the list. */
    private Object myFavoriteStores(Req r) {
        User u = needUser(r);
        double[] pt = d.userPoint(u);
        List<Map<String, Object>> out = new ArrayList<>();
        for (long id : u.favStores) {
            Store s = d.stores.get(id);
            Loc l = d.nearest(s, pt);
            Double dist = l == null || pt == null ? null : d.distance(pt[0], pt[1], l.lat, l.lon);
            out.add(d.storeJson(s, l, dist, true, u, r.base));
        }
        String etag = Data.hash(BackendServer.GSON.toJson(out));
        Object unchanged = unchanged(r, etag);
        if (unchanged != null) return unchanged;
        boolean same = etag.equalsIgnoreCase(r.param("etag") == null ? "" : r.param("etag").trim());
        return ok("myFavoriteStores", same ? new ArrayList<>() : out, "etag", etag);
    }

    /** Replaces the caller's favourite coupons; reports the ids that do not exist or have expired. */
    private Object favoriteCoupons(Req r) {
        User u = needUser(r);
        List<Map<String, Object>> deleted = new ArrayList<>();
        u.favCoupons.clear();
        for (long id : ids(r, "couponId")) {
            Offer o = d.offers.get(id);
            if (o != null && d.active(o)) u.favCoupons.add(id);
            else deleted.add(Data.obj("id", id));
        }
        return ok("deletedCouponIds", deleted);
    }

    // ---------------------------------------------------------------- G. malls
    private Object nearbyMalls(Req r) {
        User u = user(r);
        double[] pt = point(r, u, true);
        Double rad = radius(r, 25.0);
        List<Object[]> hits = new ArrayList<>();
        for (Mall m : d.malls.values()) {
            double dist = d.distance(pt[0], pt[1], m.lat, m.lon);
            if (rad == null || dist <= rad) hits.add(new Object[]{m, dist});
        }
        hits.sort(Comparator.comparingDouble(h -> (Double) h[1]));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] h : hits) {
            Mall m = (Mall) h[0];
            Zip z = d.zips.get(m.zip);
            out.add(Data.obj("id", m.id, "name", m.name, "location", Data.obj("address", m.address, "zip", m.zip,
                    "city", z == null ? "" : z.city, "state", z == null ? "" : z.state, "lat", m.lat, "lon", m.lon,
                    "distance", Data.round2((Double) h[1]))));
        }
        return ok("aid", d.newAid("malls", u), "malls", out);
    }

    private Object mallStores(Req r) {
        User u = user(r);
        Mall m;
        try { m = d.malls.get(Integer.parseInt(r.param("id").trim())); } catch (RuntimeException e) { m = null; }
        if (m == null) throw new Fail(404, 404, "No such mall: " + r.param("id"));
        double[] pt = d.userPoint(u);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Store s : d.stores.values())
            for (Loc l : s.locations)
                if (l.mallId != null && l.mallId == m.id)
                    out.add(d.storeJson(s, l, pt == null ? null : d.distance(pt[0], pt[1], l.lat, l.lon), true, u, r.base));
        out.sort(Comparator.comparing(x -> ((String) x.get("name")).toLowerCase(Locale.ROOT)));
        return ok("stores", out, "plan_url", Data.abs(r.base, m.planUrl));
    }

    // ---------------------------------------------------------------- I. deals
    List<Deal> findDeals(String query) {
        List<Deal> out = new ArrayList<>();
        for (Deal x : d.seed.deals) {
            String hay = (x.title + " " + x.retailerName + " " + x.provider + " " + x.keywords).toLowerCase(Locale.ROOT);
            boolean all = true;
            if (!empty(query)) for (String w : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) all &= hay.contains(w);
            if (all) out.add(x);
        }
        return out;
    }

    Map<String, Object> dealJson(Deal x, String base) {
        return Data.obj("id", x.id, "title", x.title, "price", x.price,
                "buyUrl", x.buyUrl != null ? Data.abs(base, x.buyUrl) : base + "/resources/html/deals.html?id=" + x.id,
                "provider", x.provider,
                "retailerLogo", x.retailerLogo != null ? Data.abs(base, x.retailerLogo) : base + "/images/retailer/" + x.provider.replaceAll("\\W", "") + ".png",
                "imageUrl", x.imageUrl != null ? Data.abs(base, x.imageUrl) : base + "/images/deal/" + x.id + ".png",
                "retailerName", x.retailerName);
    }

    private Object deals(Req r) {
        String query = r.param("query");
        int start = 0, size = 10;
        String st = r.param("start");
        if (!empty(st)) {
            try { start = Math.max(0, Integer.parseInt(st.trim())); } catch (NumberFormatException e) { throw new Fail(400, 400, "start must be a number"); }
        }
        List<Deal> all = findDeals(query);
        List<Map<String, Object>> page = new ArrayList<>();
        for (int i = start; i < Math.min(all.size(), start + size); i++) page.add(dealJson(all.get(i), r.base));
        int next = start + page.size();
        return ok("startPosition", String.valueOf(next), "resultsCount", page.size(), "linkbackText", "More deals",
                "linkbackUrl", r.base + "/resources/html/deals.html" + (empty(query) ? "" : "?query=" + java.net.URLEncoder.encode(query, java.nio.charset.StandardCharsets.UTF_8)),
                "data", page, "lastPage", next >= all.size(), "resultStart", start, "resultCount", page.size(), "resultTotal", all.size());
    }

    // ---------------------------------------------------------------- J. ads
    static String absHtml(String html, String base) {
        return html == null ? null : html.replace("='/", "='" + base + "/").replace("=\"/", "=\"" + base + "/");
    }

    /** The ad of this kind targeted at the ZIP, else the nearest one whose circle holds the point, else an untargeted one. */
    private Object ad(Req r, String kind) {
        double[] pt = point(r, user(r), false);
        String zip = r.param("zipCode");
        Ad best = null;
        double bestScore = Double.MAX_VALUE;
        for (Ad a : d.seed.ads) {
            if (!kind.equals(a.kind)) continue;
            double score;
            if (a.zips != null && zip != null && a.zips.contains(zip.trim())) score = -1;
            else if (a.lat != null && a.lon != null) {
                double dist = d.distance(pt[0], pt[1], a.lat, a.lon);
                if (a.radius != null && dist > a.radius) continue;
                score = dist;
            } else if (a.zips == null) score = Double.MAX_VALUE / 2;
            else continue;
            if (score < bestScore) { best = a; bestScore = score; }
        }
        if ("banner".equals(kind)) return ok("payload", best == null ? null : absHtml(best.html, r.base));
        return best == null ? ok("payload", null, "payload_url", null, "image_url", null, "title", null)
                : ok("payload", absHtml(best.html, r.base), "payload_url", Data.abs(r.base, best.url),
                "image_url", Data.abs(r.base, best.image), "title", best.title);
    }

    // ---------------------------------------------------------------- K. alerts, location, geofences
    private static final Set<String> DAYS = Set.of("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su");

    private Object timeAlerts(Req r) {
        User u = needUser(r);
        JsonObject body;
        try { body = JsonParser.parseString(r.text()).getAsJsonObject(); } catch (RuntimeException e) { throw new Fail(400, 400, "body must be JSON {\"schedules\":[...]}"); }
        List<Object> schedules = new ArrayList<>();
        JsonElement arr = body.get("schedules");
        if (arr != null && arr.isJsonArray())
            for (JsonElement e : arr.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                String days = o.has("alertdays") ? o.get("alertdays").getAsString() : "", time = o.has("alerttime") ? o.get("alerttime").getAsString() : "";
                for (String day : days.split(","))
                    if (!DAYS.contains(day.trim())) throw new Fail(400, 400, "alertdays must be days like Mo,Tu: " + days);
                if (!time.matches("\\d{1,2}:\\d{1,2}.*")) throw new Fail(400, 400, "alerttime must be like 9:30 PST: " + time);
                schedules.add(Data.obj("alertdays", days, "alerttime", time));
            }
        u.schedules.clear();
        u.schedules.addAll(schedules);
        return ok();
    }

    private Object locationUpdate(Req r) {
        User u = needUser(r);
        if (empty(r.param("lat")) || empty(r.param("lon"))) throw noLocation("lat and lon are required");
        double[] pt = point(r, u, false);
        u.lastLat = pt[0];
        u.lastLon = pt[1];
        u.lastType = r.param("type");
        u.lastTs = System.currentTimeMillis();
        u.locationLog.add(Data.obj("lat", pt[0], "lon", pt[1], "type", u.lastType, "ts", u.lastTs));
        if (u.locationLog.size() > 200) u.locationLog.remove(0);
        return ok();
    }

    /** The store locations with live offers nearest the point (up to limit, within 100 miles/km); distance in metres. */
    private Object geofences(Req r) {
        if (empty(r.param("lat")) || empty(r.param("lon"))) throw noLocation("lat and lon are required");
        double[] pt = point(r, user(r), false);
        int limit = 20;
        try { if (!empty(r.param("limit"))) limit = Math.max(1, Integer.parseInt(r.param("limit").trim())); } catch (NumberFormatException ignored) { }
        List<double[]> hits = new ArrayList<>();
        for (Store s : d.stores.values()) {
            if (d.activeOffers(s.id).isEmpty()) continue;
            for (Loc l : s.locations) {
                double dist = d.distance(pt[0], pt[1], l.lat, l.lon);
                if (dist <= 100) hits.add(new double[]{l.lat, l.lon, dist * (d.miles() ? 1609.344 : 1000)});
            }
        }
        hits.sort(Comparator.comparingDouble(h -> h[2]));
        List<Map<String, Object>> out = new ArrayList<>();
        for (double[] h : hits.subList(0, Math.min(limit, hits.size()))) out.add(Data.obj("lat", h[0], "lon", h[1], "distance", Math.round(h[2])));
        return ok("locations", out);
    }

    // ---------------------------------------------------------------- L. shopping lists
    private Object shoppingLists(Req r) { return ok("jsonshoppingLists", needUser(r).lists); }

    private static int intOf(JsonObject o, String k, int def) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? (int) Double.parseDouble(o.get(k).getAsString().trim()) : def; } catch (RuntimeException e) { return def; }
    }

    private static String strOf(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** The posted lists replace the caller's; server ids are kept per externalId; uploaded images get URLs. */
    @SuppressWarnings("unchecked")
    private Object syncShoppingLists(Req r) {
        User u = needUser(r);
        String json = r.param("shopping_list");
        if (json == null) for (Part p : r.parts) if (p.name.equals("shopping_list")) json = p.text();
        JsonArray arr;
        try { arr = JsonParser.parseString(json).getAsJsonArray(); } catch (RuntimeException e) { throw new Fail(400, 400, "shopping_list must be a JSON array of lists"); }
        Map<String, String> files = new HashMap<>();
        for (Part p : r.parts)
            if (p.filename != null) {
                String url = r.base + "/uploads/" + saveUpload(p);
                files.put(p.filename, url);
                files.put(p.name, url);
            }
        List<Map<String, Object>> lists = new ArrayList<>();
        for (JsonElement le : arr) {
            JsonObject lo = le.getAsJsonObject();
            int ext = intOf(lo, "externalId", 0);
            Map<String, Object> old = null;
            for (Map<String, Object> l : u.lists) if (((Integer) l.get("externalId")) == ext) old = l;
            List<Map<String, Object>> items = new ArrayList<>();
            JsonElement ie = lo.get("items");
            if (ie != null && ie.isJsonArray())
                for (JsonElement e : ie.getAsJsonArray()) {
                    JsonObject io = e.getAsJsonObject();
                    int iext = intOf(io, "externalId", 0);
                    Integer id = null;
                    if (old != null)
                        for (Map<String, Object> it : (List<Map<String, Object>>) old.get("items")) if ((Integer) it.get("externalId") == iext) id = (Integer) it.get("id");
                    String img = strOf(io, "imagePath");
                    String url = files.containsKey(img) ? files.get(img) : img.startsWith("http") ? img : "";
                    if (url.isEmpty()) for (Map.Entry<String, String> f : files.entrySet()) if (!img.isEmpty() && img.endsWith(f.getKey())) url = f.getValue();
                    items.add(Data.obj("id", id != null ? id : d.nextItemId++, "externalId", iext, "name", strOf(io, "name"),
                            "notes", strOf(io, "notes"), "quantity", intOf(io, "quantity", 1), "status", intOf(io, "status", 0),
                            "imagePath", url, "thumbImage", url));
                }
            lists.add(Data.obj("id", old != null ? old.get("id") : d.nextListId++, "externalId", ext, "name", strOf(lo, "name"), "items", items));
        }
        u.lists.clear();
        u.lists.addAll(lists);
        return ok("jsonshoppingLists", u.lists);
    }

    // ---------------------------------------------------------------- M. analytics, links, barcodes, give-away
    private Object analyticsEvent(Req r) {
        String type = r.param("eventType");
        if (empty(type)) throw new Fail(400, 400, "eventType is required");
        User u = user(r);
        Map<String, Object> e = Data.obj("eventType", type, "uid", u == null ? null : u.uid, "ts", System.currentTimeMillis());
        for (int i = 1; i <= 5; i++) e.put("param" + i, r.param("param" + i));
        d.analytics.add(e);
        return ok();
    }

    /** The user info of the account the access token was issued to; an unknown token gets 401. */
    private Object googleUserInfo(Req r) {
        // Only tokens listed in the seed's googleAccounts are recognised, and the answer is that
        // seed entry minus its token field, whereas Google's endpoint checks tokens it issued
        // itself.
        String token = r.param("access_token");
        if (!empty(token) && d.seed.googleAccounts != null)
            for (Map<String, String> a : d.seed.googleAccounts)
                if (token.equals(a.get("token"))) {
                    Map<String, Object> info = new LinkedHashMap<>(a);
                    info.remove("token");
                    return info;
                }
        throw new Fail(401, 401, 401, "Invalid Credentials");
    }

    private Object tinyUrl(Req r) {
        String link = r.param("link");
        if (empty(link)) throw new Fail(400, 400, "link is required");
        String code = Data.hash(link).substring(0, 7);
        d.shortLinks.put(code, link);
        return ok("shareLink", r.base + "/s/" + code);
    }

    private Object shortLink(String code) {
        String to = d.shortLinks.get(code);
        if (to == null) throw new Fail(404, 404, 404, "No such short link: " + code);
        Raw raw = Raw.html(302, "<a href='" + Pages.esc(to) + "'>moved</a>");
        raw.headers.put("Location", to);
        return raw;
    }

    private Object barcode(Req r) {
        String code = !empty(r.param("upc")) ? r.param("upc") : r.param("code");
        if (empty(code)) throw new Fail(400, 400, "upc is required");
        return barcodeOf(code);
    }

    private Object barcodeOf(String code) {
        for (Deal x : d.seed.deals)
            if (code.trim().equals(x.upc)) {
                String cat = x.keywords == null ? "" : x.keywords.split(" ")[0];
                return ok("basic", Data.obj("name", x.title, "category", cat));
            }
        throw new Fail(404, 404, "No product with barcode " + code);
    }

    private Object upload(String key) {
        Upload u = d.uploads.get(key);
        if (u == null) throw new Fail(404, 404, 404, "No such upload: " + key);
        return new Raw(200, u.type, u.bytes);
    }

    private Reward reward(String id) {
        if (empty(id)) {   // no id: the giveaway whose draw is next
            for (Reward w : d.rewards.values()) if (w.drawDays >= 0) return w;
            throw new Fail(404, 404, "There is no giveaway running.");
        }
        try {
            Reward w = d.rewards.get(Long.parseLong(id.trim()));
            if (w != null) return w;
        } catch (NumberFormatException ignored) { }
        throw new Fail(404, 404, "No such giveaway: " + id);
    }

    private Object rewardDetails(Req r) {
        Reward w = reward(r.param("rewardId") != null ? r.param("rewardId") : r.param("reward_id"));
        SimpleDateFormat f = new SimpleDateFormat("MM-dd-yyyy HH:mm zz", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        User u = user(r);
        Map<String, Object> reg = u == null ? null : u.rewardRegs.get(w.id);
        return ok("rewarddata", Data.obj("id", w.id, "name", w.name, "description", w.description,
                "drawDate", f.format(new Date(d.startedAt + w.drawDays * 86_400_000L)),
                "imageUrl", Data.abs(r.base, w.imageUrl), "pastWinners", w.pastWinners),
                "user_reg_status", reg != null, "invitees_count", reg == null ? 0 : ((List<?>) reg.get("invitees")).size());
    }

    private Object rewardRegStatus(Req r) {
        User u = needUser(r);
        String id = r.param("rewardId") != null ? r.param("rewardId") : r.param("reward_id");
        Long rid = empty(id) ? u.lastRewardId : Long.valueOf(reward(id).id);
        Map<String, Object> reg = rid == null ? null : u.rewardRegs.get(rid);
        return ok("user_reg_status", reg != null, "invitees_count", reg == null ? 0 : ((List<?>) reg.get("invitees")).size());
    }

    @SuppressWarnings("unchecked")
    private static void addInvitees(List<Map<String, Object>> into, JsonArray arr) {
        for (JsonElement e : arr) {
            JsonObject o = e.getAsJsonObject();
            String email = strOf(o, "email").trim();
            if (email.isEmpty() || into.stream().anyMatch(x -> email.equalsIgnoreCase((String) x.get("email")))) continue;
            into.add(Data.obj("email", email, "name", strOf(o, "name"), "phone", strOf(o, "phone")));
        }
    }

    @SuppressWarnings("unchecked")
    private Object rewardRegister(Req r) {
        User u = needUser(r);
        JsonObject o;
        try { o = JsonParser.parseString(r.text()).getAsJsonObject(); } catch (RuntimeException e) { throw new Fail(400, 400, "body must be JSON {reward_id,email,name,phone,invitees}"); }
        Reward w = reward(strOf(o, "reward_id"));
        String email = strOf(o, "email").trim(), name = strOf(o, "name").trim();
        if (name.isEmpty()) throw new Fail(400, 1006, "Please enter your name.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, 1002, "Please enter a valid email address.");
        Map<String, Object> reg = u.rewardRegs.computeIfAbsent(w.id, k -> Data.obj("invitees", new ArrayList<Map<String, Object>>()));
        reg.put("email", email);
        reg.put("name", name);
        reg.put("phone", strOf(o, "phone"));
        if (o.has("invitees") && o.get("invitees").isJsonArray()) addInvitees((List<Map<String, Object>>) reg.get("invitees"), o.getAsJsonArray("invitees"));
        u.lastRewardId = w.id;
        return ok("invitees_count", ((List<?>) reg.get("invitees")).size());
    }

    @SuppressWarnings("unchecked")
    private Object rewardInvitees(Req r) {
        User u = needUser(r);
        String id = r.param("rewardId") != null ? r.param("rewardId") : r.param("reward_id");
        Long rid = empty(id) ? u.lastRewardId : reward(id).id;
        Map<String, Object> reg = rid == null ? null : u.rewardRegs.get(rid);
        if (reg == null) throw new Fail(400, 1010, "Please register for the giveaway first.");
        JsonArray arr;
        try { arr = JsonParser.parseString(r.text()).getAsJsonArray(); } catch (RuntimeException e) { throw new Fail(400, 400, "body must be a JSON array [{email,name,phone}]"); }
        addInvitees((List<Map<String, Object>>) reg.get("invitees"), arr);
        return ok("invitees_count", ((List<?>) reg.get("invitees")).size());
    }
}
