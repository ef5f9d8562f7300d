// Stand-in for the app's server: a small working replacement answering the calls the app makes
// (login, offline configuration, table and SQLite sync, transactions, documents, photos, GPS,
// widget, push registration, map), computed from the request and the data in data/.
// RECOVERED: decompiled from the compiled class after an accidental deletion at 19:15 UTC (its comments
// are lost); the owner may replace it with the original text.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import stubserver.Store;

public class AppServer
implements HttpHandler {
    static final String WIDGET = "widget";
    static final String GPS = "gps/track";
    private final HttpServer http;
    private final Store store;
    private final ExecutorService builder = Executors.newSingleThreadExecutor();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
    private final Map<String, File> files = Collections.synchronizedMap(new LinkedHashMap());
    private final List<JSONObject> gpsPoints = Collections.synchronizedList(new ArrayList());
    private final List<JSONObject> registrations = Collections.synchronizedList(new ArrayList());
    private int jobCount;

    private AppServer(int port) throws Exception {
        this.store = new Store();
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.http.createContext("/", this);
        this.http.setExecutor(this.workers);
    }

    public static AppServer start(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        AppServer server = new AppServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        AppServer server = AppServer.start(Integer.getInteger("stubserver.port", 8089));
        System.out.println("Server listening on http://127.0.0.1:" + server.getPort() + "/ (hostUrl " + server.getHostUrl() + ")");
        Thread.currentThread().join();
    }

    public int getPort() {
        return this.http.getAddress().getPort();
    }

    public String getHostUrl() {
        return "127.0.0.1:" + this.getPort();
    }

    public void stop() {
        this.http.stop(0);
        this.builder.shutdownNow();
        this.workers.shutdownNow();
        for (File f : this.store.workDir.listFiles()) {
            f.delete();
        }
        this.store.workDir.delete();
    }

    public Store getStore() {
        return this.store;
    }

    public List<JSONObject> getUploads() {
        Store store = this.store;
        synchronized (store) {
            return new ArrayList<JSONObject>(this.store.uploads);
        }
    }

    public List<JSONObject> getGpsPoints() {
        return new ArrayList<JSONObject>(this.gpsPoints);
    }

    public List<JSONObject> getPushRegistrations() {
        return new ArrayList<JSONObject>(this.registrations);
    }

    static String trimPath(String path) {
        return path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    @Override
    public void handle(HttpExchange ex) {
        try {
            this.route(new Req(ex));
        }
        catch (Throwable e) {
            e.printStackTrace();
            try {
                AppServer.send(ex, 500, "application/json", new JSONObject().put("errMsg", (Object)String.valueOf(e.getMessage())).toString());
            }
            catch (Exception e2) {
                ex.close();
            }
        }
    }

    private void route(Req r) throws Exception {
        String p = r.path;
        if (p.equals("login")) {
            this.login(r);
        } else if (p.equals("offline/offlineconfig.xml")) {
            AppServer.send(r.ex, 200, "text/xml; charset=UTF-8", this.store.configXml);
        } else if (p.equals("API/register")) {
            this.register(r);
        } else if (p.equals("map/getMapConfigJson.action")) {
            AppServer.send(r.ex, 200, "application/json", this.mapConfig().toString());
        } else if (p.startsWith("map/download_")) {
            byte[] zip = checkToken(r) == null ? MapAnswers.offlineZip(store, p, r.jsonParam()) : null;
            send(r.ex, zip == null ? 404 : 200, zip == null ? "text/plain" : "application/zip", zip == null ? ("Not found: /" + p).getBytes(StandardCharsets.UTF_8) : zip);
        } else if (this.dataSource(p, r.p("dataSourceId")) != null) {
            this.mapBounds(r, this.dataSource(p, r.p("dataSourceId")));
        } else if (p.startsWith("images/") && p.endsWith(".png")) {
            this.image(r);
        } else if (p.equals(GPS)) {
            this.gps(r);
        } else if (p.equals(WIDGET)) {
            JSONObject user = this.sessionUser(r);
            this.json(r, user == null ? AppServer.error("No user is logged in") : this.widgetInfo(user, new JSONObject()));
        } else if (p.startsWith("app/")) {
            this.appPage(r, this.store.tables.get(p.substring(4).toUpperCase()));
        } else if (p.startsWith("files/")) {
            this.download(r, this.files.get(p.substring(6)));
        } else if (p.equals("doclink/view")) {
            this.document(r);
        } else if (p.equals(this.call("TX_SERVER_TIME"))) {
            this.json(r, this.checkToken(r) != null ? AppServer.error("Invalid session token") : new JSONObject().put("TXTIMESTAMP", (Object)Store.now()));
        } else if (p.equals(this.call("RESOURCE_DOWNLOAD"))) {
            this.resources(r);
        } else if (p.equals(this.call("TX_SERVICE"))) {
            this.commit(r);
        } else if (p.equals(this.call("ATTACHMENT_UPLOAD"))) {
            this.upload(r);
        } else if (p.equals(this.call("ATTACHMENT_ACTION"))) {
            this.attachments(r);
        } else if (p.equals(this.call("DB_DOWNLOAD")) || p.equals(this.call("DB_DELTA_DOWNLOAD"))) {
            this.sqlitePoll(r, p.equals(this.call("DB_DELTA_DOWNLOAD")));
        } else {
            Store.Table table = this.store.tableForAction(p, false);
            if (table != null) {
                this.tableSync(r, table, false);
            } else {
                table = this.store.tableForAction(p, true);
                if (table != null) {
                    this.tableSync(r, table, true);
                } else {
                    byte[] data = Store.resource("www/" + (p.length() == 0 ? "index.html" : p));
                    if (data == null) {
                        AppServer.send(r.ex, 404, "text/plain", "Not found: /" + p);
                    } else {
                        AppServer.send(r.ex, 200, p.endsWith(".xsl") ? "text/xml" : (p.endsWith(".png") ? "image/png" : (p.length() == 0 || p.endsWith("htm") || p.endsWith("html") ? "text/html; charset=UTF-8" : "application/octet-stream")), data);
                    }
                }
            }
        }
    }

    private String call(String tag) {
        String value = this.store.configValue(tag);
        return value == null ? "\u0000" : AppServer.trimPath(value);
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("errMsg", (Object)message);
    }

    private JSONObject checkToken(Req r) throws Exception {
        return this.store.user(r.p("token")) == null ? AppServer.error("Invalid session token, please log in again") : null;
    }

    private JSONObject sessionUser(Req r) {
        JSONObject user = this.store.user(r.p("token"));
        user = user != null ? user : this.store.user(r.cookie("EMMSESSION"));
        return user != null ? user : this.store.user(this.store.lastToken);
    }

    private void json(Req r, JSONObject answer) throws Exception {
        AppServer.send(r.ex, 200, "application/json; charset=UTF-8", answer.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws Exception {
        AppServer.send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1L : (long)data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private void login(Req r) throws Exception {
        JSONObject param = r.jsonParam();
        JSONObject user = this.store.login(param.optString("username"), param.optString("password"));
        if (user == null) {
            this.json(r, AppServer.error("Invalid username or password"));
            return;
        }
        String token = this.store.tokenOf(user);
        JSONObject settings = new JSONObject(user.getJSONObject("settings").toString());
        settings.put("widgetWebServiceURL", (Object)"/widget").put("gpsSendWebServiceURL", (Object)"/gps/track");
        JSONObject answer = new JSONObject().put("username", (Object)user.getString("username")).put("token", (Object)token).put("personId", (Object)user.getString("personId")).put("alias", (Object)(user.getString("client") + "_" + user.getString("personId"))).put("tags", (Object)user.getJSONArray("tags")).put("nativeAppSettings", (Object)settings).put("mapInfo", (Object)this.mapConfig()).put("deviceType", (Object)r.p("deviceType"));
        r.ex.getResponseHeaders().add("Set-Cookie", "EMMSESSION=" + token + "; Path=/");
        this.json(r, this.widgetInfo(user, answer));
    }

    private JSONObject widgetInfo(JSONObject user, JSONObject into) throws Exception {
        JSONArray favorites = new JSONArray();
        JSONArray quickInserts = new JSONArray();
        int total = 0;
        for (Store.Table t : this.store.tables.values()) {
            int count = this.store.rows(t, -1L).size();
            total += count;
            String name = t.name.toLowerCase();
            if (AppServer.listed(user.getJSONArray("favorites"), t.name)) {
                favorites.put((Object)new JSONObject().put("DESCRIPTION", (Object)(t.name + " (" + count + ")")).put("URL", (Object)("/app/" + name)).put("IMAGE", (Object)("/images/" + name + ".png")));
            }
            if (!AppServer.listed(user.getJSONArray("quickInserts"), t.name)) continue;
            quickInserts.put((Object)new JSONObject().put("DESCRIPTION", (Object)("New " + t.name)).put("URL", (Object)("/app/" + name + "?new=1")));
        }
        return into.put("FAVORITEAPPARR", (Object)favorites).put("QUICKINSERTARR", (Object)quickInserts).put("OFFLINESYNCOBJ", (Object)new JSONObject().put("DESCRIPTION", (Object)("Sync " + total + " records")).put("IMAGE", (Object)"/images/sync.png"));
    }

    private static boolean listed(JSONArray names, String name) throws Exception {
        for (int i = 0; i < names.length(); ++i) {
            if (!names.getString(i).equals(name)) continue;
            return true;
        }
        return false;
    }

    private void appPage(Req r, Store.Table t) throws Exception {
        if (t == null) {
            AppServer.send(r.ex, 404, "text/plain", "Not found: /" + r.path);
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><h1>" + t.name + "</h1><table>");
        for (Map<String, String> row : this.store.rows(t, -1L)) {
            html.append("<tr>");
            for (String value : row.values()) {
                html.append("<td>").append(value.replace("&", "&amp;").replace("<", "&lt;")).append("</td>");
            }
            html.append("</tr>");
        }
        AppServer.send(r.ex, 200, "text/html; charset=UTF-8", html.append("</table></body></html>").toString());
    }

    private void register(Req r) throws Exception {
        JSONObject reg = r.jsonParam();
        if (reg.optString("deviceId").length() == 0) {
            this.json(r, AppServer.error("deviceId is missing"));
            return;
        }
        List<JSONObject> list = this.registrations;
        synchronized (list) {
            for (JSONObject old : new ArrayList<JSONObject>(this.registrations)) {
                if (!old.getString("deviceId").equals(reg.getString("deviceId"))) continue;
                this.registrations.remove(old);
            }
            this.registrations.add(reg);
            this.json(r, new JSONObject().put("status", (Object)"registered").put("deviceId", (Object)reg.getString("deviceId")).put("registrations", this.registrations.size()));
        }
    }

    private void gps(Req r) throws Exception {
        JSONObject param = r.jsonParam();
        if (!param.has("gpsLatitude") || !param.has("gpsLongitude")) {
            this.json(r, AppServer.error("gpsLatitude and gpsLongitude are required"));
            return;
        }
        JSONObject user = this.sessionUser(r);
        String username = user == null ? "" : user.getString("username");
        this.gpsPoints.add(new JSONObject().put("username", (Object)username).put("latitude", param.getDouble("gpsLatitude")).put("longitude", param.getDouble("gpsLongitude")).put("time", (Object)Store.now()));
        int count = 0;
        for (JSONObject point : this.getGpsPoints()) {
            count += point.getString("username").equals(username) ? 1 : 0;
        }
        this.json(r, new JSONObject().put("status", (Object)"OK").put("points", count));
    }

    private void tableSync(Req r, Store.Table t, boolean delta) throws Exception {
        JSONObject bad = this.checkToken(r);
        long since = -1L;
        if (bad == null && delta) {
            String lastSync = r.jsonParam().optString("LAST_SYNC_TIME");
            if (lastSync.length() == 0) {
                bad = AppServer.error("LAST_SYNC_TIME is missing");
            } else {
                since = Store.parseTime(lastSync);
            }
        }
        if (bad != null) {
            this.json(r, bad);
            return;
        }
        List<Map<String, String>> rows = this.store.rows(t, since);
        for (String key : delta ? this.store.deletedKeys(t, since) : new ArrayList()) {
            LinkedHashMap<String, String> gone = new LinkedHashMap<String, String>();
            gone.put(t.key, key);
            gone.put("TXDBACTION", "D");
            rows.add(gone);
        }
        int size = Integer.getInteger("stubserver.pageSize", 3);
        int page = r.p("pagination.currentPageNum") == null ? 1 : Integer.parseInt(r.p("pagination.currentPageNum"));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(rows.size(), page * size); ++i) {
            JSONObject row = new JSONObject(rows.get(i));
            out.put((Object)(delta && !row.has("TXDBACTION") ? row.put("TXDBACTION", (Object)"R") : row));
        }
        this.json(r, new JSONObject().put(t.name, (Object)out).put("PAGINATION", (Object)new JSONObject().put("currentPageNum", page).put("pageSize", size).put("total", rows.size()).put("totalPageNum", Math.max(1, (rows.size() + size - 1) / size))));
    }

    private String uploadUrl(Req r) throws Exception {
        return "http://" + r.ex.getRequestHeaders().getFirst("Host") + "/" + this.call("ATTACHMENT_UPLOAD") + "?token=" + r.p("token");
    }

    private void commit(Req r) throws Exception {
        JSONArray txs;
        JSONObject bad = this.checkToken(r);
        JSONArray jSONArray = txs = bad == null ? r.jsonParam().optJSONArray("TRANSACTIONS") : null;
        if (txs == null) {
            String message = bad != null ? bad.getString("errMsg") : "No TRANSACTIONS in jsonParam";
            this.json(r, new JSONObject().put("TRANSACTIONS", (Object)new JSONObject().put("transerror", (Object)message)));
            return;
        }
        JSONObject result = this.store.applyTransactions(txs, this.uploadUrl(r));
        this.json(r, new JSONObject().put("TRANSACTIONS", result.get("TRANSACTIONS")).put("TX_MAP", result.get("TX_MAP")));
    }

    private void sqlitePoll(Req r, boolean delta) throws Exception {
        Job job;
        JSONObject bad = this.checkToken(r);
        if (bad != null) {
            this.json(r, bad);
            return;
        }
        String key = r.p("token") + (delta ? "/delta" : "/full");
        int position = 0;
        Map<String, Job> map = this.jobs;
        synchronized (map) {
            job = this.jobs.get(key);
            if (job == null) {
                long since = -1L;
                if (delta) {
                    String lastSync = r.jsonParam().optString("LAST_SYNC_TIME");
                    if (lastSync.length() == 0) {
                        this.json(r, AppServer.error("LAST_SYNC_TIME is missing"));
                        return;
                    }
                    since = Store.parseTime(lastSync);
                }
                JSONArray txs = new JSONArray();
                JSONArray batches = r.body.trim().startsWith("{") ? new JSONObject(r.body).optJSONArray("TRANSACTIONS") : null;
                for (int b = 0; batches != null && b < batches.length(); ++b) {
                    JSONArray batch = batches.optJSONArray(b);
                    for (int i = 0; batch != null && i < batch.length(); ++i) {
                        txs.put(batch.get(i));
                    }
                }
                job = new Job();
                job.seq = ++this.jobCount;
                job.txResult = this.store.applyTransactions(txs, this.uploadUrl(r));
                long from = since;
                String timestamp = Store.now();
                job.zip = this.builder.submit(() -> this.store.buildSqliteZip(from, timestamp));
                this.jobs.put(key, job);
            }
            if (job.zip.isDone()) {
                this.jobs.remove(key);
            } else {
                for (Job other : this.jobs.values()) {
                    position += other.seq <= job.seq && !other.zip.isDone() ? 1 : 0;
                }
            }
        }
        if (position > 0) {
            this.json(r, new JSONObject().put("STATUS", (Object)"PROCESS").put("POSITION", position).put("THRESHOLD", (Object)Integer.getInteger("stubserver.queueThreshold", 0)));
            return;
        }
        String id = UUID.randomUUID() + ".zip";
        this.files.put(id, job.zip.get());
        this.json(r, new JSONObject().put("STATUS", (Object)"COMP").put("ACTION", (Object)("files/" + id)).put("ERRORCOUNT", (Object)String.valueOf(job.txResult.getJSONArray("ERRORS").length())).put("ERRORS", job.txResult.get("ERRORS")).put("TXAUTOKEYMAP", (Object)new JSONArray().put(job.txResult.get("TX_MAP"))).put("ATTACHMENTS", job.txResult.get("ATTACHMENTS")));
    }

    private void download(Req r, File file) throws Exception {
        if (this.checkToken(r) != null) {
            AppServer.send(r.ex, 403, "text/plain", "Invalid session token");
        } else if (file == null) {
            AppServer.send(r.ex, 404, "text/plain", "Not found: /" + r.path);
        } else {
            AppServer.send(r.ex, 200, "application/zip", Files.readAllBytes(file.toPath()));
        }
    }

    private void document(Req r) throws Exception {
        byte[] content;
        byte[] byArray = content = this.checkToken(r) == null ? this.store.document(r.p("id")) : null;
        if (content == null) {
            AppServer.send(r.ex, 404, "text/plain", "Not found: document " + r.p("id"));
        } else {
            r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + this.store.documentName(r.p("id")) + "\"");
            AppServer.send(r.ex, 200, "application/octet-stream", content);
        }
    }

    private void resources(Req r) throws Exception {
        byte[][] contents;
        String[] names;
        JSONObject bad = this.checkToken(r);
        if (bad != null) {
            this.json(r, bad);
            return;
        }
        Store store = this.store;
        synchronized (store) {
            NodeList list = this.store.config.getElementsByTagName("FILE");
            names = new String[list.getLength()];
            contents = new byte[list.getLength()][];
            for (int i = 0; i < names.length; ++i) {
                String dir = ((Element)list.item(i)).getAttribute("dir");
                String path = (dir.length() > 0 ? dir + "/" : "") + list.item(i).getTextContent().trim();
                names[i] = "emmoffline/" + path;
                contents[i] = Store.resource("www/" + path);
            }
        }
        File zip = new File(this.store.workDir, "resources" + UUID.randomUUID() + ".zip");
        Store.zip(zip, names, contents);
        StringBuilder sum = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip.toPath()))) {
            sum.append(String.format("%02x", b));
        }
        this.files.put(zip.getName(), zip);
        this.json(r, new JSONObject().put("ACTION", (Object)("files/" + zip.getName())).put("CHECKSUM", (Object)sum.toString()));
    }

    private void upload(Req r) throws Exception {
        JSONObject answer = new JSONObject();
        if (this.store.user(r.p("token")) == null) {
            answer.put("message", (Object)"Invalid session token");
        } else if (r.file == null) {
            answer.put("message", (Object)"No file was uploaded");
        } else {
            String id = this.store.storeDocument(r.params.containsKey("ownerTable") ? r.p("ownerTable") : "", String.valueOf(r.p("ownerId")), String.valueOf(r.p("docName")), String.valueOf(r.p("docDesc")), String.valueOf(r.p("docType")), r.fileName, r.file);
            answer.put("message", (Object)"").put("DOCINFOID", (Object)id);
        }
        this.json(r, answer);
    }

    private void attachments(Req r) throws Exception {
        JSONObject bad = this.checkToken(r);
        if (bad != null) {
            this.json(r, bad);
            return;
        }
        JSONArray requested = r.jsonParam().optJSONArray("attachments");
        ArrayList<String> names = new ArrayList<String>(Arrays.asList("attachments/"));
        List<byte[]> contents = new ArrayList<byte[]>(Arrays.asList((byte[]) null));
        JSONArray answer = new JSONArray();
        for (int i = 0; requested != null && i < requested.length(); ++i) {
            String id = requested.getJSONObject(i).optString("DOCINFOID");
            byte[] content = this.store.document(id);
            if (content == null) {
                answer.put((Object)new JSONObject().put("DOCINFOID", (Object)id).put("URL", (Object)"").put("DOWNLOADED", (Object)"0").put("MESSAGE", (Object)("Document " + id + " was not found")));
                continue;
            }
            String name = this.store.documentName(id);
            names.addAll(Arrays.asList("attachments/" + id + "/", "attachments/" + id + "/" + name));
            contents.addAll(Arrays.asList(null, content));
            answer.put((Object)new JSONObject().put("DOCINFOID", (Object)id).put("URL", (Object)("/" + id + "/" + name)).put("DOWNLOADED", (Object)"1").put("MESSAGE", (Object)""));
        }
        JSONObject result = new JSONObject().put("STATUS", (Object)"COMP").put("ATTACHMENTS", (Object)answer);
        if (names.size() > 1) {
            File zip = new File(this.store.workDir, "attachments" + UUID.randomUUID() + ".zip");
            Store.zip(zip, names.toArray(new String[0]), contents.toArray(new byte[0][]));
            this.files.put(zip.getName(), zip);
            result.put("ACTION", (Object)("files/" + zip.getName()));
        }
        this.json(r, result);
    }

    private JSONObject mapConfig() throws Exception {
        JSONObject config = new JSONObject(this.store.mapConfig.toString());
        JSONArray sources = config.getJSONArray("dataSources");
        double lat = 0.0;
        double lon = 0.0;
        int count = 0;
        for (int i = 0; i < sources.length(); ++i) {
            for (JSONObject feature : this.features(sources.getJSONObject(i), null)) {
                lat += feature.getDouble(sources.getJSONObject(i).getJSONObject("latlngMap").getString("latitude"));
                lon += feature.getDouble(sources.getJSONObject(i).getJSONObject("latlngMap").getString("longitude"));
                ++count;
            }
        }
        if (!config.has("center") && count > 0) {
            config.put("center", (Object)new JSONObject().put("latitude", lat / (double)count).put("longitude", lon / (double)count));
        }
        return config;
    }

    private JSONObject dataSource(String path, String id) throws Exception {
        JSONArray sources = this.store.mapConfig.getJSONArray("dataSources");
        for (int i = 0; id != null && i < sources.length(); ++i) {
            JSONObject ds = sources.getJSONObject(i);
            if (!ds.getString("dataSourceId").equals(id) || !AppServer.trimPath(ds.getString("onBoundsChanged").split("\\?")[0]).equals(path)) continue;
            return ds;
        }
        return null;
    }

    private List<JSONObject> features(JSONObject ds, JSONObject bounds) throws Exception {
        String latCol = ds.getJSONObject("latlngMap").getString("latitude");
        String lonCol = ds.getJSONObject("latlngMap").getString("longitude");
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        for (Map<String, String> row : this.store.rows(this.store.tables.get(ds.getString("table")), -1L)) {
            if (row.get(latCol).length() == 0 || row.get(lonCol).length() == 0) continue;
            double lat = Double.parseDouble(row.get(latCol));
            double lon = Double.parseDouble(row.get(lonCol));
            if (bounds != null && (!(lon >= bounds.getDouble("xmin")) || !(lon <= bounds.getDouble("xmax")) || !(lat >= bounds.getDouble("ymin")) || !(lat <= bounds.getDouble("ymax")))) continue;
            out.add(new JSONObject(row).put("GEOHASH", (Object)AppServer.geohash(lat, lon, 9)));
        }
        return out;
    }

    private void mapBounds(Req r, JSONObject ds) throws Exception {
        JSONObject bounds = r.jsonParam();
        this.json(r, new JSONObject().put(ds.getString("dataSourceId"), (Object)new JSONArray(this.features(ds, (JSONObject)(bounds.has("xmin") ? bounds : null)))));
    }

    static String geohash(double lat, double lon, int length) {
        String base32 = "0123456789bcdefghjkmnpqrstuvwxyz";
        double[] latRange = new double[]{-90.0, 90.0};
        double[] lonRange = new double[]{-180.0, 180.0};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bits = 0;
        int ch = 0;
        while (hash.length() < length) {
            double[] range = even ? lonRange : latRange;
            double value = even ? lon : lat;
            double mid = (range[0] + range[1]) / 2.0;
            ch = ch << 1 | (value >= mid ? 1 : 0);
            range[value >= mid ? 0 : 1] = mid;
            boolean bl = even = !even;
            if (++bits != 5) continue;
            hash.append(base32.charAt(ch));
            bits = 0;
            ch = 0;
        }
        return hash.toString();
    }

    private void image(Req r) throws Exception {
        BufferedImage img = new BufferedImage(32, 32, 2);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(r.path.hashCode() | 0xFF000000, true));
        g.fillOval(2, 2, 28, 28);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write((RenderedImage)img, "png", out);
        AppServer.send(r.ex, 200, "image/png", out.toByteArray());
    }

    static class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        String body = "";
        String fileName;
        byte[] file;

        Req(HttpExchange ex) throws Exception {
            int n;
            this.ex = ex;
            String uri = ex.getRequestURI().toString();
            this.path = AppServer.trimPath(URLDecoder.decode(uri.split("\\?")[0], "UTF-8"));
            this.parseQuery(uri.indexOf(63) < 0 ? null : uri.substring(uri.indexOf(63) + 1));
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            byte[] data = out.toByteArray();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                this.parseQuery(new String(data, StandardCharsets.UTF_8));
            } else if (type.startsWith("multipart/form-data")) {
                this.parseMultipart(data, "--" + type.substring(type.indexOf("boundary=") + 9));
            } else {
                this.body = new String(data, StandardCharsets.UTF_8);
            }
        }

        private void parseQuery(String query) throws Exception {
            for (String pair : query == null ? new String[]{} : query.split("&")) {
                int eq = pair.indexOf(61);
                if (pair.length() <= 0) continue;
                this.params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        private void parseMultipart(byte[] data, String boundary) {
            String s = new String(data, StandardCharsets.ISO_8859_1);
            int pos = s.indexOf(boundary);
            while (pos >= 0 && !s.startsWith("--", pos + boundary.length())) {
                int headerEnd = s.indexOf("\r\n\r\n", pos);
                int next = s.indexOf("\r\n" + boundary, headerEnd);
                if (headerEnd < 0 || next < 0) break;
                String headers = s.substring(pos, headerEnd);
                byte[] content = Arrays.copyOfRange(data, headerEnd + 4, next);
                int f = headers.indexOf("filename=\"");
                if (f >= 0) {
                    this.fileName = headers.substring(f + 10, headers.indexOf(34, f + 10));
                    this.file = content;
                } else {
                    int n = headers.indexOf("name=\"") + 6;
                    this.params.put(headers.substring(n, headers.indexOf(34, n)), new String(content, StandardCharsets.UTF_8));
                }
                pos = next + 2;
            }
        }

        String p(String name) {
            return this.params.get(name);
        }

        JSONObject jsonParam() throws Exception {
            String json = this.p("jsonParam");
            return json == null || json.trim().length() == 0 ? new JSONObject() : new JSONObject(json);
        }

        String cookie(String name) {
            String cookies = this.ex.getRequestHeaders().getFirst("Cookie");
            for (String c : cookies == null ? new String[]{} : cookies.split(";\\s*")) {
                if (!c.startsWith(name + "=")) continue;
                return c.substring(name.length() + 1);
            }
            return null;
        }
    }

    private static class Job {
        int seq;
        Future<File> zip;
        JSONObject txResult;

        private Job() {
        }
    }
}
