// Stand-in of Twitter's sign-in (OAuth 1.0a) and posting: only the paths twitter4j calls for
// TwitterLoginActivity / TwitterActivity (the app's hosts setting points api.twitter.com here).
// Tokens, users and tweets live in memory; signatures are not checked (the app's keys are
// placeholders).
package backend;

import backend.BackendServer.Raw;
import backend.BackendServer.Req;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

final class Twitter {
    private static final class Account { long id; String screenName; final List<Map<String, Object>> tweets = new ArrayList<>(); }
    private static final class Pending { String secret, callback, verifier; Account account; }

    private final Map<String, Pending> requestTokens = new HashMap<>();
    private final Map<String, Account> accessTokens = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Random random = new Random();
    private long nextId = 1000;

    private String newToken(String prefix) { return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE); }

    /** The oauth_* values of the Authorization header, then of the form or query. */
    private static Map<String, String> oauth(Req r) {
        Map<String, String> m = new HashMap<>();
        String h = r.header("Authorization");
        if (h != null && h.startsWith("OAuth ")) {
            for (String p : h.substring(6).split(",")) {
                int eq = p.indexOf('=');
                if (eq > 0) m.put(p.substring(0, eq).trim(), Req.decode(p.substring(eq + 1).trim().replace("\"", "")));
            }
        }
        for (String k : new String[]{"oauth_token", "oauth_callback", "oauth_verifier"})
            if (!m.containsKey(k) && r.param(k) != null) m.put(k, r.param(k));
        return m;
    }

    private static Raw json(int code, Object body) {
        return new Raw(code, "application/json; charset=utf-8", BackendServer.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Raw error(int http, int code, String message) {
        return json(http, Data.obj("errors", List.of(Data.obj("code", code, "message", message))));
    }

    private static Raw form(String text) {
        return new Raw(200, "application/x-www-form-urlencoded", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String date(long millis) {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date(millis));
    }

    private static Map<String, Object> userJson(Account a) {
        // Gives only id, name and screen name, whereas Twitter's user objects carry many more
        // fields, such as followers_count and the profile image URLs.
        return Data.obj("id", a.id, "id_str", String.valueOf(a.id), "name", a.screenName, "screen_name", a.screenName);
    }

    /** POST oauth/request_token: a request token for the consumer, remembering the callback. */
    Object requestToken(Req r) {
        Map<String, String> o = oauth(r);
        if (Api.empty(o.get("oauth_consumer_key"))) return error(401, 32, "Could not authenticate you.");
        if (Api.empty(o.get("oauth_callback"))) return error(401, 417, "Desktop applications only support the oauth_callback value 'oob'");
        Pending p = new Pending();
        p.secret = newToken("");
        p.callback = o.get("oauth_callback");
        String token = newToken("rt");
        requestTokens.put(token, p);
        return form("oauth_token=" + token + "&oauth_token_secret=" + p.secret + "&oauth_callback_confirmed=true");
    }

    /** GET oauth/authorize: the sign-in page for a request token. */
    Object authorizePage(Req r) {
        String token = r.param("oauth_token");
        if (token == null || !requestTokens.containsKey(token)) return Raw.html(401, "<html><body><p>This sign-in link is not valid.</p></body></html>");
        return Raw.html(200, "<html><body><h3>Authorize the app to use your account?</h3>"
                + "<form method='post' action='/oauth/authorize'><input type='hidden' name='oauth_token' value='" + Pages.esc(token) + "'/>"
                + "<input name='screen_name' placeholder='Username'/><button type='submit'>Authorize app</button></form></body></html>");
    }

    /** POST oauth/authorize (the page's form): signs the user in and redirects to the app's callback with a verifier. */
    Object authorize(Req r) {
        String token = r.param("oauth_token"), name = r.param("screen_name");
        Pending p = token == null ? null : requestTokens.get(token);
        if (p == null) return Raw.html(401, "<html><body><p>This sign-in link is not valid.</p></body></html>");
        if (Api.empty(name)) return authorizePage(r);
        // Any screen name signs in with no password and gets an account on first use, whereas
        // Twitter asks for the password of an account that already exists.
        p.account = accounts.computeIfAbsent(name.trim().toLowerCase(Locale.ROOT), k -> {
            Account a = new Account();
            a.id = nextId++;
            a.screenName = name.trim();
            return a;
        });
        p.verifier = newToken("v");
        Raw raw = Raw.html(302, "<a>redirect</a>");
        raw.headers.put("Location", p.callback + (p.callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + p.verifier);
        return raw;
    }

    /** POST oauth/access_token: the authorized request token and its verifier for an access token. */
    Object accessToken(Req r) {
        Map<String, String> o = oauth(r);
        Pending p = o.get("oauth_token") == null ? null : requestTokens.get(o.get("oauth_token"));
        if (p == null || p.verifier == null || !p.verifier.equals(o.get("oauth_verifier"))) return error(401, 89, "Invalid request token or verifier.");
        requestTokens.remove(o.get("oauth_token"));
        String token = p.account.id + "-" + newToken("at");
        accessTokens.put(token, p.account);
        return form("oauth_token=" + token + "&oauth_token_secret=" + newToken("") + "&user_id=" + p.account.id + "&screen_name=" + p.account.screenName);
    }

    private Account signedIn(Req r) {
        String token = oauth(r).get("oauth_token");
        return token == null ? null : accessTokens.get(token);
    }

    /** GET 1.1/account/verify_credentials.json */
    Object verifyCredentials(Req r) {
        Account a = signedIn(r);
        return a == null ? error(401, 89, "Invalid or expired token.") : json(200, userJson(a));
    }

    /** GET 1.1/users/lookup.json?user_id=1,2 (or screen_name=a,b) */
    Object lookupUsers(Req r) {
        if (signedIn(r) == null) return error(401, 89, "Invalid or expired token.");
        List<Map<String, Object>> out = new ArrayList<>();
        String ids = Objects.toString(r.param("user_id"), ""), names = Objects.toString(r.param("screen_name"), "");
        // Takes any number of ids or names, whereas Twitter answers at most 100 per lookup.
        for (Account a : accounts.values())
            if (Arrays.asList(ids.split(",")).contains(String.valueOf(a.id)) || Arrays.asList(names.toLowerCase(Locale.ROOT).split(",")).contains(a.screenName.toLowerCase(Locale.ROOT)))
                out.add(userJson(a));
        return out.isEmpty() ? error(404, 17, "No user matches for specified terms.") : json(200, out);
    }

    /** POST 1.1/statuses/update.json status=...: the signed-in user's tweet (at most 280 characters, not a repeat). */
    Object update(Req r) {
        Account a = signedIn(r);
        if (a == null) return error(401, 89, "Invalid or expired token.");
        String text = r.param("status");
        if (Api.empty(text)) return error(403, 170, "Missing required parameter: status.");
        // Counts code points, whereas Twitter weighs characters (most CJK characters count as two
        // and every link as a fixed 23), so texts near the limit can pass or fail differently
        // here.
        if (text.codePointCount(0, text.length()) > 280) return error(403, 186, "Tweet needs to be a bit shorter.");
        for (Map<String, Object> t : a.tweets) if (text.equals(t.get("text"))) return error(403, 187, "Status is a duplicate.");
        long id = nextId++;
        Map<String, Object> tweet = Data.obj("id", id, "id_str", String.valueOf(id), "text", text,
                "created_at", date(System.currentTimeMillis()), "user", userJson(a));
        a.tweets.add(0, tweet);
        return json(200, tweet);
    }

    /** GET 1.1/statuses/user_timeline.json?screen_name= (or user_id=): the user's tweets, newest first. */
    Object userTimeline(Req r) {
        // Needs no access token here, whereas Twitter's API 1.1 answers this endpoint only for
        // authenticated requests.
        for (Account a : accounts.values())
            if (a.screenName.equalsIgnoreCase(Objects.toString(r.param("screen_name"), "")) || String.valueOf(a.id).equals(r.param("user_id")))
                return json(200, a.tweets);
        return error(404, 34, "Sorry, that page does not exist.");
    }
}
