// Stand-in for the publisher's API server (not the real service). It serves every request the app makes
// from its data folder (stubs/publisher-server/data), computing each answer from the request and that data.
// See stubs/README.md for the endpoints.
package stub.publisher;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.*;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class PublisherServer {

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";

    private final File dataDir;
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer server;
    private ExecutorService executor;
    private int port;
    private boolean verbose;

    // State, rebuilt from the data folder by reset().
    private JsonObject app;
    private JsonArray users, packages, adverts;
    private final Map<Integer, JsonObject> pubs = new HashMap<Integer, JsonObject>(), arts = new HashMap<Integer, JsonObject>();
    private final Map<Integer, Integer> pubPackage = new HashMap<Integer, Integer>(), pagePub = new HashMap<Integer, Integer>();
    private final List<String> events = new ArrayList<String>(), openReports = new ArrayList<String>();
    private final Map<Integer, Integer> downloads = new HashMap<Integer, Integer>(); // downloadId -> userId
    private final Map<Integer, int[]> orders = new HashMap<Integer, int[]>(); // orderId -> {cpId, userId, paid 0/1}
    private final Set<String> payments = new HashSet<String>(); // payment references and tokens registered by tests
    private int nextSession, nextDownload, nextOrder;

    private static class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public PublisherServer(File dataDir) {
        this.dataDir = dataDir;
        reset();
    }

    /** PublisherServer [port] [dataDir]: serves until killed. */
    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 1 ? args[1] : "stubs/publisher-server/data");
        PublisherServer s = new PublisherServer(data);
        s.verbose = true;
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Publisher stand-in (" + data + ") at " + s.baseUrl());
    }

    /** Listens on 127.0.0.1 (port 0: a free one) and returns the port. */
    public synchronized int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this.port = server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** The trackevent bodies received, in order. */
    public synchronized List<String> events() {
        return new ArrayList<String>(events);
    }

    /** The OpenNewspaper paths received (no leading "/"), in order. */
    public synchronized List<String> openReports() {
        return new ArrayList<String>(openReports);
    }

    /** Tests only: a payment reference or purchase token that AuthorizeDownload and RequestSubscription accept, until reset(). */
    public synchronized void registerPayment(String reference) {
        payments.add(reference);
    }

    /** Fresh state from the data folder; orders, downloads, sessions, events and reports dropped. */
    public synchronized void reset() {
        app = read("app.json").getAsJsonObject();
        users = read("users.json").getAsJsonArray();
        packages = read("packages.json").getAsJsonArray();
        adverts = read("adverts.json").getAsJsonArray();
        pubs.clear();
        arts.clear();
        pubPackage.clear();
        pagePub.clear();
        for (JsonElement c : packages) {
            for (JsonElement p : c.getAsJsonObject().getAsJsonArray("Publications")) {
                int pubId = num(p, "PublicationID");
                pubs.put(pubId, p.getAsJsonObject());
                pubPackage.put(pubId, num(c, "ContentPackageID"));
                for (JsonElement pg : p.getAsJsonObject().getAsJsonArray("Pages")) pagePub.put(num(pg, "PublicationPageId"), pubId);
                for (JsonElement a : p.getAsJsonObject().getAsJsonArray("Contents")) {
                    JsonObject art = a.getAsJsonObject();
                    art.addProperty("PublicationID", pubId);
                    arts.put(num(art, "ContentID"), art);
                }
            }
        }
        events.clear();
        openReports.clear();
        downloads.clear();
        orders.clear();
        payments.clear();
        nextSession = 3001;
        nextDownload = 7001;
        nextOrder = 5001;
    }

    private JsonElement read(String name) {
        try (Reader r = Files.newBufferedReader(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + new File(dataDir, name), e);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Answer a;
        String path = ex.getRequestURI().getRawPath();
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port) + "/";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            synchronized (this) {
                a = route(ex.getRequestMethod(), path.substring(1), body.toString("UTF-8"), base);
            }
        } catch (Exception e) {
            a = text(500, JSON, gson.toJson(err(String.valueOf(e))), "");
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + path + " -> " + a.status + " " + a.type + " " + a.body.length);
        ex.getResponseHeaders().set("Content-Type", a.type);
        ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(a.body);
        out.close();
    }

    private Answer route(String method, String rawPath, String body, String base) throws Exception {
        String[] s = rawPath.split("/", -1);
        for (int i = 0; i < s.length; i++) s[i] = URLDecoder.decode(s[i].replace("+", "%2B"), "UTF-8");
        String first = s[0];
        if (s.length > 3 && s[1].endsWith(".svc") && s[2].equals("json")) { // <Name>/<Name>Service.svc/json/<Operation>/...
            String op = s[3];
            if (op.equals("GetContentPackages")) return json(contentPackages(s), base);
            if (op.equals("Authenticate")) return json(authenticate(s[4], s[5]), base);
            if (op.equals("ForgotPassword")) {
                return json(user(s[4]) == null ? err("Onbekend e-mailadres") : ok("Message", "Een nieuw wachtwoord is verstuurd naar " + s[4]), base);
            }
            if (op.equals("UpdateUser")) return json(updateUser(s), base);
            if (op.equals("PrepareDownload")) return json(prepareDownload(num(s[4]), num(s[5]), base), base);
            if (op.equals("GetPublication")) return json(publication(num(s[4]), num(s[5])), base);
            if (op.equals("GetTOFiles")) return json(toFiles(num(s[4]), num(s[5])), base);
            if (op.equals("OpenNewspaper")) {
                openReports.add(rawPath);
                return json(ok(), base);
            }
            if (op.equals("GetSharingTemplate")) {
                JsonObject o = ok();
                for (Map.Entry<String, JsonElement> e : app.getAsJsonObject("SharingTemplate").entrySet()) o.add(e.getKey(), e.getValue());
                return json(o, base);
            }
            if (op.equals("RequestOrder") || op.equals("RequestSubscriptionOrder")) return json(requestOrder(num(s[4]), num(s[6])), base);
            if (op.equals("RequestSubscription")) return json(requestSubscription(num(s[4]), s[5], s.length > 6 ? s[6] : ""), base);
            if (op.equals("AuthorizeDownload")) {
                int[] order = orders.get(num(s[5]));
                if (order == null || order[0] != num(s[4])) return json(err("unknown order"), base);
                if (order[2] == 0 && !(s.length > 7 && payments.contains(s[7]))) return json(err("unknown payment"), base);
                order[2] = 1;
                return json(prepareDownload(order[0], order[1], base), base);
            }
        }
        if (first.equals("Download") && s.length > 4) {
            if (s[2].equals("pdf")) return pagePdf(num(s[3]), num(s[4]));
            if (s[2].equals("image")) {
                JsonObject a = arts.get(num(s[3]) / 10);
                if (a == null || num(s[3]) % 10 != 2 || !a.has("Photo")) return notFound(rawPath);
                if (!validDownload(num(s[4]), pubPackage.get(num(a, "PublicationID")))) return forbidden();
                return image(str(a, "Category"), 400, 260, "jpg");
            }
            if (s[2].equals("to") && s.length > 5) return toFile(num(s[3]), s[4], String.join("/", Arrays.copyOfRange(s, 5, s.length)), base);
        }
        if (first.equals("trackevent") && method.equals("POST")) {
            events.add(body);
            return text(200, "text/plain; charset=utf-8", "ok", "");
        }
        if (first.equals("advertise") && s.length > 1) return advertise(s, base);
        if (first.equals("livenews") && s.length > 1 && s[1].equals("feed")) return json(ok("Items", app.get("LiveNews")), base);
        if (first.equals("preview") && s.length > 3 && pubs.containsKey(num(s[3]))) {
            return image(str(pubs.get(num(s[3])), "PublicationName"), 199, 245, "png");
        }
        if (first.equals("subscription")) {
            if (s.length == 1 || s[1].isEmpty()) {
                return text(200, HTML, new String(Files.readAllBytes(new File(dataDir, "subscription.html").toPath()), StandardCharsets.UTF_8), base);
            }
            return page(s[1].equals("email") ? "Bedankt! Je gratis kranten staan klaar." : "Word abonnee");
        }
        if (first.equals("web") && s.length > 1) return page(s[1]);
        return notFound(rawPath);
    }

    // ---- 1. issue list, newest first

    private JsonObject contentPackages(String[] s) {
        if (s.length < 8 || !s[4].equals(str(app, "AppId"))) return err("unknown app id: " + (s.length > 4 ? s[4] : ""));
        int version = num(s[7]);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : packages) {
            JsonObject cp = e.getAsJsonObject().deepCopy();
            cp.addProperty("DownloadToken", "cp-" + num(cp, "ContentPackageID") + "-" + s[5] + "-" + s[6]);
            for (JsonElement p : cp.getAsJsonArray("Publications")) {
                JsonObject pub = p.getAsJsonObject();
                pub.addProperty("NumberOfPages", pub.getAsJsonArray("Pages").size());
                pub.addProperty("PublicationThumbnail", num(pub, "PublicationID"));
                pub.remove("Pages");
                pub.remove("Contents");
            }
            list.add(cp);
        }
        list.sort(new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return str(b, "PublicationDate").compareTo(str(a, "PublicationDate"));
            }
        });
        return ok("ForceUpdate", version < app.get("MinVersionCode").getAsInt(), "SuggestUpdate", version < app.get("LatestVersionCode").getAsInt(),
                "ChannelProducts", app.get("ChannelProducts"), "ContentPackages", gson.toJsonTree(list));
    }

    // ---- 2, 4. session

    private JsonObject authenticate(String email, String password) {
        JsonObject u = user(email);
        if (u == null || password.isEmpty() || !str(u, "Password").equals(password)) return err("Ongeldig e-mailadres of wachtwoord");
        int uid = num(u, "UserID"), session = nextSession++;
        String sub = str(u, "SubscriptionType");
        return ok("UserID", uid, "SessionID", session, "SubscriptionID", str(u, "SubscriptionID"), "SubscriptionType", sub.isEmpty() ? "none" : sub,
                "DownloadToken", "dt-" + uid + "-" + session, "SecondaryDownloadToken", "dt2-" + uid + "-" + session,
                "LiveNewsDownloadToken", "ln-" + uid + "-" + session, "Credits", num(u, "Credits"));
    }

    /** UpdateUser/{userId}/{sessionId}/{email}/{voornaam}/{naam}/30: the user (found or made) gets RegistrationCredits more. */
    private JsonObject updateUser(String[] s) {
        String email = s[6];
        if (!email.contains("@")) return err("Ongeldig e-mailadres");
        JsonObject u = user(num(s[4]));
        if (u == null) u = user(email);
        if (u == null) {
            int max = 0;
            for (JsonElement e : users) max = Math.max(max, num(e, "UserID"));
            u = o("UserID", max + 1, "Email", email, "Credits", 0);
            users.add(u);
        }
        u.addProperty("Credits", num(u, "Credits") + app.get("RegistrationCredits").getAsInt());
        return ok("Credits", num(u, "Credits"));
    }

    // ---- 5-9. downloads

    private JsonObject prepareDownload(int cpId, int uid, String base) {
        if (!pubPackage.containsValue(cpId)) return err("unknown content package");
        if (!entitled(cpId, uid, true)) return o("ReturnCode", "refused", "Message", "download refused");
        int downloadId = nextDownload++;
        downloads.put(downloadId, uid);
        return ok("DownloadID", downloadId, "OrderID", paidOrder(cpId, uid), "DownloadStatus", "ready", "DownloadServer", base);
    }

    /** Free package, a paid order, a subscription, or (when useCredit) a credit, which then becomes a paid order. */
    private boolean entitled(int cpId, int uid, boolean useCredit) {
        for (JsonElement c : packages) {
            if (num(c, "ContentPackageID") == cpId && c.getAsJsonObject().get("Free").getAsBoolean()) return true;
        }
        if (paidOrder(cpId, uid) != 0) return true;
        JsonObject u = user(uid);
        if (u == null) return false;
        String sub = str(u, "SubscriptionType");
        if ((!sub.isEmpty() && !sub.equalsIgnoreCase("none")) || u.has("PlaySubscription")) return true;
        if (useCredit && num(u, "Credits") > 0) {
            u.addProperty("Credits", num(u, "Credits") - 1);
            orders.put(nextOrder++, new int[] {cpId, uid, 1});
            return true;
        }
        return false;
    }

    private int paidOrder(int cpId, int uid) {
        for (Map.Entry<Integer, int[]> e : orders.entrySet()) {
            if (e.getValue()[0] == cpId && e.getValue()[1] == uid && e.getValue()[2] == 1) return e.getKey();
        }
        return 0;
    }

    /** A download id serves its reader for every package that reader may download (a used credit is a paid order). */
    private boolean validDownload(int downloadId, Integer cpId) {
        return cpId != null && downloads.containsKey(downloadId) && entitled(cpId, downloads.get(downloadId), false);
    }

    private JsonObject publication(int pubId, int downloadId) {
        JsonObject pub = pubs.get(pubId);
        if (pub == null) return err("unknown publication");
        if (!validDownload(downloadId, pubPackage.get(pubId))) return err("invalid download");
        JsonArray contents = new JsonArray(), extras = new JsonArray();
        for (JsonElement e : pub.getAsJsonArray("Contents")) {
            JsonObject a = e.getAsJsonObject();
            int cid = num(a, "ContentID");
            JsonArray items = new JsonArray();
            items.add(item(cid * 10 + 1, "text", str(a, "Title"), str(a, "IntroText"), str(a, "ShortText"), str(a, "Author"), str(a, "HtmlText"), ""));
            if (a.has("Photo")) {
                items.add(item(cid * 10 + 2, "image", "", "", "", "", str(a, "Photo"),
                        "@BASE@Download/DownloadService.svc/image/" + (cid * 10 + 2) + "/" + downloadId));
            }
            if (a.has("ShareUrl")) items.add(item(cid * 10 + 3, "shareurl", str(a, "ShareUrl"), "", "", "", "", ""));
            contents.add(o("ContentID", cid, "PublicationPageID", a.get("PublicationPageID"), "Category", a.get("Category"), "Items", items));
            if (a.has("Enrichments")) { // one "extra" page item per enrichment
                int id = cid * 10 + 4;
                for (Map.Entry<String, JsonElement> en : a.getAsJsonObject("Enrichments").entrySet()) {
                    JsonArray xi = new JsonArray();
                    xi.add(item(id, en.getKey(), str(a, "Title"), "", "", "", "", en.getValue().getAsString()));
                    extras.add(o("PublicationPageContentItemID", id++, "PublicationPageID", a.get("PublicationPageID"), "ContentID", cid,
                            "ContentType", "extra", "Items", xi));
                }
            }
        }
        return ok("PublicationId", pubId, "PublicationPages", pages(pub), "Contents", contents, "PageContentItems", extras);
    }

    private static JsonObject item(int id, String type, String title, String intro, String shortText, String author, String html, String url) {
        return o("ContentItemId", id, "ContentType", type, "Title", title, "IntroText", intro, "ShortText", shortText, "Author", author,
                "HtmlText", html, "ContentItemUrl", url);
    }

    /** The pages in order: PageNumber = position, PageLabel = number, "left"/"right" alternating from "left". */
    private static JsonArray pages(JsonObject pub) {
        JsonArray out = new JsonArray(), pages = pub.getAsJsonArray("Pages");
        for (int i = 0; i < pages.size(); i++) {
            JsonObject p = pages.get(i).getAsJsonObject();
            out.add(o("PublicationPageId", p.get("PublicationPageId"), "PageNumber", i + 1, "PageLabel", String.valueOf(i + 1),
                    "PageCategory", p.get("PageCategory"), "PagePositionType", i % 2 == 0 ? "left" : "right"));
        }
        return out;
    }

    private Answer pagePdf(int pageId, int downloadId) {
        Integer pubId = pagePub.get(pageId);
        if (pubId == null) return notFound("page " + pageId);
        if (!validDownload(downloadId, pubPackage.get(pubId))) return forbidden();
        JsonObject pub = pubs.get(pubId);
        List<String> lines = new ArrayList<String>();
        lines.add(str(pub, "PublicationName"));
        for (JsonElement p : pages(pub)) {
            if (num(p, "PublicationPageId") == pageId) lines.add("Pagina " + num(p, "PageNumber") + " - " + str(p.getAsJsonObject(), "PageCategory"));
        }
        for (JsonElement c : packages) {
            if (num(c, "ContentPackageID") == pubPackage.get(pubId)) lines.add(str(c.getAsJsonObject(), "Title"));
        }
        for (JsonElement a : pub.getAsJsonArray("Contents")) {
            if (num(a, "PublicationPageID") == pageId) lines.add(str(a.getAsJsonObject(), "Title"));
        }
        return new Answer(200, "application/pdf", pdf(lines));
    }

    private JsonObject toPublication(int cpId) {
        for (JsonObject pub : pubs.values()) {
            if (Integer.valueOf(cpId).equals(pubPackage.get(num(pub, "PublicationID")))
                    && str(pub, "PublicationTitleFormat").equals("TabletOptimized") && str(pub, "PublicationType").equals("main")) return pub;
        }
        return null;
    }

    private JsonObject toFiles(int cpId, int downloadId) {
        JsonObject pub = toPublication(cpId);
        if (pub == null) return err("no tablet-optimized edition");
        if (!validDownload(downloadId, cpId)) return err("invalid download");
        JsonArray files = new JsonArray();
        files.add("publication.json");
        files.add("articles.json");
        for (JsonElement p : pub.getAsJsonArray("Pages")) files.add("page_" + num(p, "PublicationPageId") + ".html");
        for (JsonElement a : pub.getAsJsonArray("Contents")) {
            if (a.getAsJsonObject().has("Photo")) files.add("images/" + (num(a, "ContentID") * 10 + 2) + ".jpg");
        }
        if (new File(dataDir, "html/" + cpId + "/index.html").exists()) files.add("../html/index.html");
        return ok("Files", files);
    }

    private Answer toFile(int cpId, String downloadId, String file, String base) throws IOException {
        // "to/<cp>/<dl>/../html/index.html" may arrive normalized as "to/<cp>/html/index.html".
        File reader = new File(dataDir, "html/" + cpId + "/index.html");
        if ((file.equals("../html/index.html") || downloadId.equals("html") && file.equals("index.html")) && reader.exists()) {
            return new Answer(200, HTML, Files.readAllBytes(reader.toPath()));
        }
        JsonObject pub = toPublication(cpId);
        if (pub == null) return notFound(file);
        if (!validDownload(num(downloadId), cpId)) return forbidden();
        if (file.equals("publication.json")) {
            JsonArray pages = new JsonArray();
            for (JsonElement p : pages(pub)) {
                JsonObject q = p.getAsJsonObject();
                pages.add(o("PublicationPageId", q.get("PublicationPageId"), "PageNumber", q.get("PageNumber"), "PageCategory", q.get("PageCategory")));
            }
            return json(o("PublicationId", pub.get("PublicationID"), "PublicationPages", pages), base);
        }
        if (file.equals("articles.json")) {
            JsonArray arr = new JsonArray();
            for (JsonElement e : pub.getAsJsonArray("Contents")) {
                JsonObject a = e.getAsJsonObject(), o = new JsonObject();
                for (String k : new String[] {"ContentID", "PublicationPageID", "Category", "Title", "IntroText", "Author", "HtmlText", "ShareUrl"}) o.add(k, a.get(k));
                JsonArray images = new JsonArray();
                int id = num(a, "ContentID") * 10 + 2;
                if (a.has("Photo")) images.add(o("FileName", "images/" + id + ".jpg", "Id", id, "Caption", a.get("Photo")));
                o.add("Images", images);
                arr.add(o);
            }
            return json(arr, base);
        }
        for (JsonElement p : pages(pub)) {
            int pageId = num(p, "PublicationPageId");
            if (!file.equals("page_" + pageId + ".html")) continue;
            String category = str(p.getAsJsonObject(), "PageCategory");
            StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + category
                    + "</title></head><body><div class=\"page\" data-page=\"" + num(p, "PageNumber") + "\"><h1>" + category + "</h1>");
            for (JsonElement e : pub.getAsJsonArray("Contents")) {
                JsonObject a = e.getAsJsonObject();
                if (num(a, "PublicationPageID") != pageId) continue;
                h.append("<article data-id=\"").append(num(a, "ContentID")).append("\"><h2>").append(str(a, "Title"))
                        .append("</h2><p class=\"intro\">").append(str(a, "IntroText")).append("</p>");
                if (a.has("Photo")) h.append("<img src=\"images/").append(num(a, "ContentID") * 10 + 2).append(".jpg\" alt=\"").append(str(a, "Photo")).append("\">");
                h.append(str(a, "HtmlText")).append("<p class=\"author\">").append(str(a, "Author")).append("</p></article>");
            }
            return text(200, HTML, h.append("</div></body></html>").toString(), base);
        }
        if (file.startsWith("images/") && file.endsWith(".jpg")) {
            JsonObject a = arts.get(num(file.substring(7, file.length() - 4)) / 10);
            if (a != null && a.has("Photo") && num(a, "PublicationID") == num(pub, "PublicationID")) return image(str(a, "Category"), 400, 260, "jpg");
        }
        return notFound(file);
    }

    // ---- 13. adverts (data: adverts.json, each with its "type")

    private Answer advertise(String[] s, String base) {
        String kind = s[1];
        if (kind.equals("image") && s.length > 2) {
            String name = s[2];
            boolean land = name.contains("landscape");
            if (name.startsWith("banner")) return image(name, 320, 50, "jpg");
            if (name.startsWith("splash") || name.contains("interstitial")) return image(name, land ? 800 : 480, land ? 480 : 800, "jpg");
            return image(name, 300, 250, "jpg");
        }
        // tointerstitial/{userId}/{yyyyMMdd}/{pageCount}/{sub}: only the ads within the page count; without the suffix: all.
        int pageCount = kind.equals("tointerstitial") && s.length > 4 ? num(s[4]) : Integer.MAX_VALUE;
        String type = kind.equals("banner") && s.length > 2 ? "banner-" + s[2] : kind;
        JsonArray list = new JsonArray();
        for (JsonElement e : adverts) {
            JsonObject ad = e.getAsJsonObject().deepCopy();
            if (str(ad, "type").equals(type) && (!ad.has("page") || num(ad, "page") <= pageCount)) {
                ad.remove("type");
                list.add(ad);
            }
        }
        if (kind.endsWith("interstitial")) return json(list, base);
        if (kind.equals("splash") || kind.equals("banner") || kind.equals("livenews")) return json(list.isEmpty() ? new JsonObject() : list.get(0), base);
        return notFound(kind);
    }

    // ---- 17. orders

    private JsonObject requestOrder(int cpId, int uid) {
        if (!pubPackage.containsValue(cpId)) return err("unknown content package");
        boolean paid = entitled(cpId, uid, false);
        int orderId = nextOrder++;
        orders.put(orderId, new int[] {cpId, uid, paid ? 1 : 0});
        return ok("OrderID", orderId, "Authorized", paid);
    }

    private JsonObject requestSubscription(int uid, String productId, String token) {
        JsonObject u = user(uid);
        if (u == null) return err("unknown user");
        if (!payments.contains(token)) return err("unknown purchase token");
        u.addProperty("PlaySubscription", productId);
        return ok("Authorized", true);
    }

    // ---- helpers

    private JsonObject user(int uid) {
        for (JsonElement e : users) if (num(e, "UserID") == uid) return e.getAsJsonObject();
        return null;
    }

    private JsonObject user(String email) {
        for (JsonElement e : users) if (str(e.getAsJsonObject(), "Email").equalsIgnoreCase(email)) return e.getAsJsonObject();
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int num(JsonElement o, String key) {
        return o.getAsJsonObject().get(key).getAsInt();
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A JSON object from key, value pairs. */
    private static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : gson.toJsonTree(v));
        }
        return o;
    }

    private static JsonObject ok(Object... kv) {
        JsonObject o = o(kv);
        JsonObject r = o("ReturnCode", "ok");
        for (Map.Entry<String, JsonElement> e : o.entrySet()) r.add(e.getKey(), e.getValue());
        return r;
    }

    private static JsonObject err(String message) {
        return o("ReturnCode", "error", "Message", message);
    }

    /** JSON with "@BASE@" turned into this server's URL as the request reached it. */
    private Answer json(JsonElement e, String base) {
        return text(200, JSON, gson.toJson(e), base);
    }

    private static Answer text(int status, String type, String text, String base) {
        return new Answer(status, type, text.replace("@BASE@", base).getBytes(StandardCharsets.UTF_8));
    }

    private Answer notFound(String what) {
        return text(404, JSON, gson.toJson(err("not found: " + what)), "");
    }

    private Answer forbidden() {
        return text(403, JSON, gson.toJson(err("invalid download")), "");
    }

    private static Answer page(String title) {
        return text(200, HTML, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1></body></html>", "");
    }

    /** A solid-colour image with the word on it. */
    private static Answer image(String word, int w, int h, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((word.hashCode() & 0xff) / 255f, 0.5f, 0.6f)));
        g.fillRect(0, 0, w, h);
        try {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(h / 4, 2 * w / Math.max(1, word.length())))));
            g.drawString(word, (w - g.getFontMetrics().stringWidth(word)) / 2, h / 2);
        } catch (Throwable t) {
            // no fonts on this machine: the colour alone
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Answer(200, format.equals("png") ? "image/png" : "image/jpeg", out.toByteArray());
    }

    /** A one-page A4 PDF showing the lines in Helvetica (the first one large), with a correct xref table. */
    static byte[] pdf(List<String> lines) {
        StringBuilder c = new StringBuilder("0.2 0.2 0.6 RG 4 w 30 30 535 782 re S\nBT /F1 36 Tf 60 740 Td (" + pdfText(lines.get(0)) + ") Tj /F1 20 Tf");
        for (int i = 1; i < lines.size(); i++) c.append(" 0 ").append(i == 1 ? -60 : -34).append(" Td (").append(pdfText(lines.get(i))).append(") Tj");
        c.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
            "<< /Length " + c.length() + " >>\nstream\n" + c + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** ASCII only (accents dropped), with PDF string escapes. */
    private static String pdfText(String s) {
        String a = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7e]", "");
        return a.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
