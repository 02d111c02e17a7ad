// Stand-in of the app's REST backend for tests and local runs: the seed data (loaded from
// /backend/seed.json), the in-memory state users add to it, and the shaping of stores and offers
// into the JSON the app's model classes (com.mm.views.model) read.
package backend;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;

final class Data {
    // ---- seed shapes (field names = seed.json keys) ----
    static final class Zip { String zip, city, state; double lat, lon; }
    static final class Category { int id, kind, weight; String name; }
    static final class Section { String key, title; }
    static final class Tab { String label, url; int order; }
    static final class Loc { String address, zip, phone; double lat, lon; Integer mallId; transient Store store; }
    static final class Store {
        long id; String type, name, category, section, description, phone, url, web_offer_url, webImageUrl, sponsored;
        Integer popular; List<Tab> addtabs = new ArrayList<>(); List<Loc> locations = new ArrayList<>();
    }
    static final class Mall { int id; String name, address, zip, planUrl; double lat, lon; }
    static final class Offer {
        long id, storeId; String name, couponCode, couponurl, endDate; Integer startDays, endDays;
        int redeemType = 1, priority; Boolean instore, online;
    }
    static final class Ad { int id; String kind, title, html, url, image; List<String> zips; Double lat, lon, radius; }
    static final class Promo { String message; int startDays, endDays; }
    static final class Deal { String id, title, price, buyUrl, provider, retailerLogo, imageUrl, retailerName, keywords, upc; }
    static final class Reward { long id; String name, description, imageUrl; int drawDays; List<String> pastWinners = new ArrayList<>(); }
    static final class Seed {
        String latestAppVersion; List<Zip> zips; List<Category> categories; List<Section> sections; List<Store> stores;
        List<Mall> malls; List<Offer> offers; List<Ad> ads; List<Promo> promos; LinkedHashMap<String, String> properties;
        List<Deal> deals; List<Reward> rewards; Map<String, String> pages;
        List<Map<String, String>> googleAccounts;   // Google sign-in: the user info of each account's access token
    }

    // ---- what users add ----
    static final class User {
        String uid, secretId, deviceId, userName, homeZip, email, password, profileId, session, token;
        String givenName, familyName, gender, birthday, pushToken, referrerId, utmSource;
        boolean locationAlert, weekendAlert, emailAlert;
        Double lastLat, lastLon; String lastType; long lastTs;
        final List<Object> schedules = new ArrayList<>();
        final List<Map<String, Object>> locationLog = new ArrayList<>(), myCoupons = new ArrayList<>();
        final LinkedHashSet<Long> favStores = new LinkedHashSet<>(), favCoupons = new LinkedHashSet<>();
        final List<Map<String, Object>> lists = new ArrayList<>();      // shopping lists (GroupList shape)
        final Map<Long, Map<String, Object>> rewardRegs = new LinkedHashMap<>();
        Long lastRewardId;
    }
    static final class Upload { final String type; final byte[] bytes; Upload(String t, byte[] b) { type = t; bytes = b; } }

    final Seed seed;
    final long startedAt = System.currentTimeMillis();
    final Map<String, Zip> zips = new LinkedHashMap<>();
    final Map<Long, Store> stores = new LinkedHashMap<>();
    final Map<Integer, Mall> malls = new LinkedHashMap<>();
    final Map<Long, Offer> offers = new LinkedHashMap<>();
    final Map<Long, Reward> rewards = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();          // by secretId
    final Map<Long, Map<String, Integer>> votes = new HashMap<>();  // offer id -> uid -> +1 like / -1 dislike
    final Map<String, String> aids = new HashMap<>();              // issued list tokens -> list kind
    final Map<Long, Integer> impressions = new HashMap<>();        // store id -> offer list views carrying an aid
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, String> shortLinks = new LinkedHashMap<>();
    final Map<String, String> devicePushTokens = new HashMap<>();
    final List<Map<String, Object>> analytics = new ArrayList<>();
    int nextUid = 1001, nextListId = 1, nextItemId = 1, nextUpload = 1, nextAid = 1;

    Data() {
        try (InputStream in = Data.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null) throw new IllegalStateException("/backend/seed.json not on the classpath");
            seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (Zip z : seed.zips) zips.put(z.zip, z);
        for (Store s : seed.stores) { stores.put(s.id, s); for (Loc l : s.locations) l.store = s; }
        for (Mall m : seed.malls) malls.put(m.id, m);
        for (Offer o : seed.offers) offers.put(o.id, o);
        for (Reward r : seed.rewards) rewards.put(r.id, r);
    }

    // ---- geography ----
    boolean miles() { return !"0".equals(seed.properties.get("DISTANCE_IN_MILES")); }

    double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = miles() ? 3958.8 : 6371.0;
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static double round2(double d) { return Math.round(d * 100) / 100.0; }

    Zip cityState(String city, String state) {
        for (Zip z : seed.zips)
            if (z.city.equalsIgnoreCase(city.trim()) && z.state.equalsIgnoreCase(state.trim())) return z;
        return null;
    }

    Zip nearestZip(double lat, double lon) {
        Zip best = null;
        for (Zip z : seed.zips) if (best == null || distance(lat, lon, z.lat, z.lon) < distance(lat, lon, best.lat, best.lon)) best = z;
        return best;
    }

    /** The user's own reference point: a location posted in the last day, else the home ZIP. */
    double[] userPoint(User u) {
        if (u == null) return null;
        if (u.lastLat != null && System.currentTimeMillis() - u.lastTs < 86_400_000L) return new double[]{u.lastLat, u.lastLon};
        Zip z = u.homeZip == null ? null : zips.get(u.homeZip);
        return z == null ? null : new double[]{z.lat, z.lon};
    }

    Loc nearest(Store s, double[] pt) {
        Loc best = null;
        for (Loc l : s.locations)
            if (best == null || (pt != null && distance(pt[0], pt[1], l.lat, l.lon) < distance(pt[0], pt[1], best.lat, best.lon))) best = l;
        return best;
    }

    // ---- offers ----
    String day(int offset) {
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(startedAt + offset * 86_400_000L));
    }

    boolean active(Offer o) {
        return (o.startDays == null || o.startDays <= 0) && (o.endDays == null || o.endDays >= 0);
    }

    boolean isNew(Offer o) { return active(o) && o.startDays != null && o.startDays >= -7; }

    /** Active offers of a store, headline first (priority, then newest). */
    List<Offer> activeOffers(long storeId) {
        List<Offer> list = new ArrayList<>();
        for (Offer o : seed.offers) if (o.storeId == storeId && active(o)) list.add(o);
        list.sort(Comparator.comparingInt((Offer o) -> -o.priority)
                .thenComparingInt(o -> o.startDays == null ? Integer.MIN_VALUE : -o.startDays));
        return list;
    }

    int voteCount(long offerId, int sign) {
        int n = 0;
        for (int v : votes.getOrDefault(offerId, Map.of()).values()) if (v == sign) n++;
        return n;
    }

    Map<String, Object> offerJson(Offer o, User u, String base) {
        Store s = stores.get(o.storeId);
        Map<String, Integer> v = votes.getOrDefault(o.id, Map.of());
        Integer mine = u == null ? null : v.get(u.uid);
        List<Offer> ofStore = activeOffers(o.storeId);
        Offer newest = ofStore.stream().filter(x -> x.startDays != null).max(Comparator.comparingInt(x -> x.startDays)).orElse(null);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", o.id);
        m.put("name", o.name);
        m.put("imageurl", base + "/images/offer/" + o.id + ".png");
        m.put("enddate", o.endDays != null ? day(o.endDays) : (o.endDate != null ? o.endDate : "OnGoing"));
        m.put("redeemType", o.redeemType);
        m.put("couponurl", o.couponurl != null ? abs(base, o.couponurl)
                : base + "/coupons-n/rest/couponurl/html?cid=" + o.id + (u == null ? "" : "&uid=" + u.uid));
        m.put("couponCode", o.couponCode == null ? "" : o.couponCode);
        m.put("likes", voteCount(o.id, 1));
        m.put("dislikes", voteCount(o.id, -1));
        m.put("liked", mine != null && mine == 1);
        m.put("disliked", mine != null && mine == -1);
        m.put("newcoupon", isNew(o));
        m.put("vendor", s == null ? null : s.name);
        m.put("latest", newest == o);
        m.put("instore", o.instore != null ? o.instore : o.redeemType == 1);
        m.put("online", o.online != null ? o.online : o.redeemType == 2);
        m.put("priority", o.priority);
        return m;
    }

    List<Map<String, Object>> offersJson(long storeId, User u, String base) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Offer o : activeOffers(storeId)) l.add(offerJson(o, u, base));
        return l;
    }

    static String abs(String base, String url) {
        return url == null || url.isEmpty() || !url.startsWith("/") ? url : base + url;
    }

    List<Map<String, Object>> tabsJson(Store s, String base) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Tab t : s.addtabs) l.add(obj("label", t.label, "url", abs(base, t.url), "order", t.order));
        return l;
    }

    /** A store in the one shape the app reads everywhere (NearbyMallStore). */
    Map<String, Object> storeJson(Store s, Loc l, Double dist, boolean coupons, User u, String base) {
        List<Offer> act = activeOffers(s.id);
        Zip z = l == null ? null : zips.get(l.zip);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("type", s.type);
        m.put("category", s.category);
        m.put("name", s.name);
        m.put("tagLine", act.isEmpty() ? "" : act.get(0).name);
        m.put("streetAddress", l == null ? "" : l.address);
        m.put("city", z == null ? "" : z.city);
        m.put("state", z == null ? "" : z.state);
        m.put("zip", l == null ? "" : l.zip);
        m.put("phone", l != null && l.phone != null ? l.phone : (s.phone == null ? "" : s.phone));
        m.put("description", s.description == null ? "" : s.description);
        m.put("logo", base + "/images/logo/" + s.id + ".png");
        m.put("newcoupon", act.stream().anyMatch(this::isNew));
        m.put("webImageUrl", s.webImageUrl == null ? base + "/images/web/" + s.id + ".png" : abs(base, s.webImageUrl));
        m.put("web_offer_url", s.web_offer_url == null ? "" : abs(base, s.web_offer_url));
        m.put("lat", l == null ? 0.0 : l.lat);
        m.put("lon", l == null ? 0.0 : l.lon);
        m.put("distance", dist == null ? 0.0 : round2(dist));
        m.put("count", act.size());
        m.put("url", s.url == null ? "" : abs(base, s.url));
        m.put("addtabs", tabsJson(s, base));
        m.put("coupons", coupons ? offersJson(s.id, u, base) : new ArrayList<>());
        return m;
    }

    // ---- small helpers ----
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 10; i++) b.append(String.format("%02x", d[i]));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    String newAid(String kind, User u) {
        String aid = hash(kind + ":" + (u == null ? "-" : u.uid) + ":" + (nextAid++) + ":" + startedAt).substring(0, 12);
        aids.put(aid, kind);
        return aid;
    }

    String randomId() { return UUID.randomUUID().toString().replace("-", ""); }
}
