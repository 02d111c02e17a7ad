// Stand-in of the app's REST backend for tests and local runs: the HTML pages the app opens in its
// WebView (static pages from the seed, pages built from the data) and placeholder PNG images for
// every image URL the data hands out.
package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Raw;
import backend.BackendServer.Req;
import backend.Data.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Pages {
    private final Data d;
    private static final Map<String, byte[]> PNGS = new HashMap<>();

    Pages(Data d) { this.d = d; }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static Raw doc(int code, String title, String body) {
        return Raw.html(code, "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>"
                + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>");
    }

    /** /resources/html/<name>: the seed's static pages, plus store, deals and grocery pages built from the data. */
    Raw page(Req r, String name, Api api) {
        String fixed = d.seed.pages.get(name);
        if (fixed != null) return Raw.html(200, Api.absHtml(fixed, r.base));
        switch (name) {
            case "store.html": return storePage(r);
            case "deals.html": return dealsPage(r, api);
            case "grocery.html": return groceryPage(r, api);
            default: return doc(404, "Page not found", "<p>" + esc(name) + "</p>");
        }
    }

    private String offersHtml(long storeId) {
        StringBuilder b = new StringBuilder("<ul>");
        for (Offer o : d.activeOffers(storeId))
            b.append("<li>").append(esc(o.name)).append(o.couponCode == null ? "" : " &mdash; code <b>" + esc(o.couponCode) + "</b>")
                    .append(" <i>(").append(o.endDays != null ? "expires " + d.day(o.endDays) : esc(o.endDate)).append(")</i></li>");
        return b.append("</ul>").toString();
    }

    private Raw storePage(Req r) {
        Store s;
        try { s = d.stores.get(Long.parseLong(r.param("id").trim())); } catch (RuntimeException e) { s = null; }
        if (s == null) return doc(404, "Store not found", "");
        StringBuilder b = new StringBuilder("<img src='" + r.base + "/images/logo/" + s.id + ".png' width='96'><p>" + esc(s.description) + "</p>");
        if ("weekly".equals(r.param("tab"))) b.append("<h3>This week</h3>");
        b.append(offersHtml(s.id)).append("<h3>Locations</h3><ul>");
        for (Loc l : s.locations) {
            Zip z = d.zips.get(l.zip);
            b.append("<li>").append(esc(l.address)).append(", ").append(z == null ? "" : esc(z.city + ", " + z.state)).append(' ').append(esc(l.zip)).append("</li>");
        }
        return doc(200, s.name, b.append("</ul>").toString());
    }

    private Raw dealsPage(Req r, Api api) {
        StringBuilder b = new StringBuilder("<ul>");
        String id = r.param("id");
        for (Deal x : api.findDeals(r.param("query")))
            if (Api.empty(id) || id.equals(x.id))
                b.append("<li><img src='").append(r.base).append("/images/deal/").append(esc(x.id)).append(".png' width='48'> ")
                        .append(esc(x.title)).append(" &mdash; <b>").append(esc(x.price)).append("</b> at ").append(esc(x.retailerName)).append("</li>");
        return doc(200, "Today's deals", b.append("</ul>").toString());
    }

    private Raw groceryPage(Req r, Api api) {
        User u = api.user(r);
        double[] pt;
        try { pt = api.point(r, u, true); } catch (Fail f) { pt = new double[]{d.seed.zips.get(0).lat, d.seed.zips.get(0).lon}; }
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> s : api.near(pt, 50.0, x -> "Grocery".equals(x.category), false, u, r.base))
            b.append("<h3>").append(esc((String) s.get("name"))).append(" <small>").append(s.get("distance")).append(d.miles() ? " mi" : " km")
                    .append("</small></h3>").append(offersHtml((Long) s.get("id")));
        return doc(200, "Grocery coupons near you", b.length() == 0 ? "<p>No grocery stores near you yet.</p>" : b.toString());
    }

    /** UNIVERSAL_DOWNLOAD_URL and offer couponurl: /coupons-n/rest/couponurl/html?cid=..&uid=..&ref=.. */
    Raw couponPage(Req r) {
        Offer o;
        try { o = d.offers.get(Long.parseLong(r.param("cid").trim())); } catch (RuntimeException e) { o = null; }
        if (o == null) return doc(404, "Coupon not found", "");
        Store s = d.stores.get(o.storeId);
        String end = o.endDays != null ? (d.active(o) ? "Expires on " : "Expired on ") + d.day(o.endDays) : o.endDate;
        return doc(200, o.name, "<p>" + esc(s == null ? "" : s.name) + "</p><img src='" + r.base + "/images/offer/" + o.id + ".png' width='200'>"
                + (o.couponCode == null ? "" : "<p>Code: <b>" + esc(o.couponCode) + "</b></p>") + "<p>" + esc(end) + "</p>"
                + "<p>" + (o.redeemType == 2 ? "Redeem online" : "Show this coupon in store") + "</p>");
    }

    /** The business search results page (stores near the place that match the text and category). */
    Raw businessSearch(Req r, Api api) {
        User u = api.user(r);
        double[] pt;
        try { pt = api.point(r, u, true); } catch (Fail f) { return doc(200, "Location not found", "<p>" + esc(f.getMessage()) + "</p>"); }
        // The app's list puts "All" first and keeps the space after each comma of the stored list.
        String q = r.param("searchString"), cat = r.param("category") == null ? null : r.param("category").trim();
        List<Map<String, Object>> hits = api.near(pt, 25.0, s -> Api.matches(s, q)
                && (Api.empty(cat) || cat.equalsIgnoreCase("All") || cat.equalsIgnoreCase(s.category)), false, u, r.base);
        StringBuilder b = new StringBuilder("<p>" + hits.size() + " result(s) for <b>" + esc(q == null ? "" : q) + "</b>"
                + (Api.empty(cat) ? "" : " in " + esc(cat)) + "</p><ul>");
        for (Map<String, Object> s : hits)
            b.append("<li><a href='").append(r.base).append("/resources/html/store.html?id=").append(s.get("id")).append("'>")
                    .append(esc((String) s.get("name"))).append("</a> &mdash; ").append(esc((String) s.get("streetAddress"))).append(", ")
                    .append(esc((String) s.get("city"))).append(" (").append(s.get("distance")).append(d.miles() ? " mi" : " km").append(")<br>")
                    .append(esc((String) s.get("tagLine"))).append("</li>");
        return doc(200, "Search results", b.append("</ul>").toString());
    }

    /** A small solid-colour PNG whose colour follows the path, so every image URL in the data loads. */
    static Raw png(String path) {
        byte[] bytes;
        synchronized (PNGS) {
            bytes = PNGS.computeIfAbsent(path, Pages::encodePng);
        }
        Raw raw = new Raw(200, "image/png", bytes);
        raw.headers.put("Cache-Control", "max-age=86400");
        return raw;
    }

    private static byte[] encodePng(String path) {
        int w = path.contains("banner") ? 320 : 96, h = path.contains("banner") ? 50 : 96, rgb = path.hashCode();
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;                                                   // filter: none
            for (int x = 0; x < w; x++) {
                boolean edge = x < 3 || y < 3 || x >= w - 3 || y >= h - 3;
                raw[i++] = (byte) (edge ? 255 : (rgb >> 16) | 0x40);
                raw[i++] = (byte) (edge ? 255 : (rgb >> 8) | 0x40);
                raw[i++] = (byte) (edge ? 255 : rgb | 0x40);
            }
        }
        Deflater def = new Deflater();
        def.setInput(raw);
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!def.finished()) z.write(buf, 0, def.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
