// Stand-in for the app's server: a small working replacement answering the calls the app makes
// (login, offline configuration, table and SQLite sync, transactions, documents, photos, GPS,
// widget, push registration, map), computed from the request and the data in data/.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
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

/** An HTTP server on 127.0.0.1 answering the app's calls from a {@link Store}. */
public class AppServer implements HttpHandler {

    static final String WIDGET = "widget";
    static final String GPS = "gps/track";

    private final HttpServer http;
    private final Store store;
    /** Builds the SQLite zips one at a time, so polls see a queue. */
    private final ExecutorService builder = Executors.newSingleThreadExecutor();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /** SQLite downloads being built, by token and kind, until a poll finds them done. */
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    /** Zips the app fetches as files/<name>. */
    private final Map<String, File> files = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<JSONObject> gpsPoints = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> registrations = Collections.synchronizedList(new ArrayList<>());
    private int jobCount;

    private AppServer(int port) throws Exception {
        store = new Store();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.setExecutor(workers);
    }

    /** A running server on the port (0: any free port). */
    public static AppServer start(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        AppServer server = new AppServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        AppServer server = start(Integer.getInteger("stubserver.port", 8089));
        System.out.println("Server listening on http://127.0.0.1:" + server.getPort() + "/ (hostUrl " + server.getHostUrl() + ")");
        Thread.currentThread().join();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The host the app's settings name (hostUrl). */
    public String getHostUrl() {
        return "127.0.0.1:" + getPort();
    }

    /** Stops the server and deletes its work files. */
    public void stop() {
        http.stop(0);
        builder.shutdownNow();
        workers.shutdownNow();
        for (File f : store.workDir.listFiles()) {
            f.delete();
        }
        store.workDir.delete();
    }

    public Store getStore() {
        return store;
    }

    /** The documents uploaded so far, in the order they came. */
    public List<JSONObject> getUploads() {
        synchronized (store) {
            return new ArrayList<>(store.uploads);
        }
    }

    public List<JSONObject> getGpsPoints() {
        return new ArrayList<>(gpsPoints);
    }

    public List<JSONObject> getPushRegistrations() {
        return new ArrayList<>(registrations);
    }

    /** The path without leading, trailing or doubled slashes, as requests and the configuration's calls are compared. */
    static String trimPath(String path) {
        return path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    @Override
    public void handle(HttpExchange ex) {
        try {
            route(new Req(ex));
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                send(ex, 500, "application/json", new JSONObject().put("errMsg", String.valueOf(e.getMessage())).toString());
            } catch (Exception e2) {
                ex.close();
            }
        }
    }

    private void route(Req r) throws Exception {
        String p = r.path;
        if (p.equals("login")) {
            login(r);
        } else if (p.equals("offline/offlineconfig.xml")) {
            send(r.ex, 200, "text/xml; charset=UTF-8", store.configXml);
        } else if (p.equals("API/register")) {
            register(r);
        } else if (p.equals("map/getMapConfigJson.action")) {
            send(r.ex, 200, "application/json", mapConfig().toString());
        } else if (p.startsWith("map/download_")) {
            byte[] zip = checkToken(r) == null ? MapAnswers.offlineZip(store, p, r.jsonParam()) : null;
            if (zip == null) {
                send(r.ex, 404, "text/plain", "Not found: /" + p);
            } else {
                send(r.ex, 200, "application/zip", zip);
            }
        } else if (dataSource(p, r.p("dataSourceId")) != null) {
            mapBounds(r, dataSource(p, r.p("dataSourceId")));
        } else if (p.startsWith("images/") && p.endsWith(".png")) {
            image(r);
        } else if (p.equals(GPS)) {
            gps(r);
        } else if (p.equals(WIDGET)) {
            JSONObject user = sessionUser(r);
            json(r, user == null ? error("No user is logged in") : widgetInfo(user, new JSONObject()));
        } else if (p.startsWith("app/")) {
            appPage(r, store.tables.get(p.substring(4).toUpperCase()));
        } else if (p.startsWith("files/")) {
            download(r, files.get(p.substring(6)));
        } else if (p.equals("doclink/view")) {
            document(r);
        } else if (p.equals(call("TX_SERVER_TIME"))) {
            json(r, checkToken(r) != null ? error("Invalid session token") : new JSONObject().put("TXTIMESTAMP", Store.now()));
        } else if (p.equals(call("RESOURCE_DOWNLOAD"))) {
            resources(r);
        } else if (p.equals(call("TX_SERVICE"))) {
            commit(r);
        } else if (p.equals(call("ATTACHMENT_UPLOAD"))) {
            upload(r);
        } else if (p.equals(call("ATTACHMENT_ACTION"))) {
            attachments(r);
        } else if (p.equals(call("DB_DOWNLOAD")) || p.equals(call("DB_DELTA_DOWNLOAD"))) {
            sqlitePoll(r, p.equals(call("DB_DELTA_DOWNLOAD")));
        } else if (store.tableForAction(p, false) != null) {
            tableSync(r, store.tableForAction(p, false), false);
        } else if (store.tableForAction(p, true) != null) {
            tableSync(r, store.tableForAction(p, true), true);
        } else {
            // the web pages and their files
            byte[] data = Store.resource("www/" + (p.length() == 0 ? "index.html" : p));
            if (data == null) {
                send(r.ex, 404, "text/plain", "Not found: /" + p);
            } else {
                String type = p.endsWith(".xsl") ? "text/xml"
                        : p.endsWith(".png") ? "image/png"
                        : p.length() == 0 || p.endsWith("htm") || p.endsWith("html") ? "text/html; charset=UTF-8"
                        : "application/octet-stream";
                send(r.ex, 200, type, data);
            }
        }
    }

    /** The path of the call the offline configuration names by tag, or one no request has when it names none. */
    private String call(String tag) {
        String value = store.configValue(tag);
        return value == null ? "\u0000" : trimPath(value);
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("errMsg", message);
    }

    /** The error answer when the request's token is no session, else null. */
    private JSONObject checkToken(Req r) throws Exception {
        return store.user(r.p("token")) == null ? error("Invalid session token, please log in again") : null;
    }

    /** The user of the request's token, else of its session cookie, else the one who logged in last. */
    private JSONObject sessionUser(Req r) {
        JSONObject user = store.user(r.p("token"));
        user = user != null ? user : store.user(r.cookie("EMMSESSION"));
        return user != null ? user : store.user(store.lastToken);
    }

    private void json(Req r, JSONObject answer) throws Exception {
        send(r.ex, 200, "application/json; charset=UTF-8", answer.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws Exception {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    /** The login (EZMaxLoginTask, EZMaxLoginUtil): the user, a new token, its settings, map and widget lists. */
    private void login(Req r) throws Exception {
        JSONObject param = r.jsonParam();
        JSONObject user = store.login(param.optString("username"), param.optString("password"));
        if (user == null) {
            json(r, error("Invalid username or password"));
            return;
        }
        String token = store.tokenOf(user);
        JSONObject settings = new JSONObject(user.getJSONObject("settings").toString());
        settings.put("widgetWebServiceURL", "/widget").put("gpsSendWebServiceURL", "/gps/track");
        JSONObject answer = new JSONObject().put("username", user.getString("username")).put("token", token)
                .put("personId", user.getString("personId")).put("alias", user.getString("client") + "_" + user.getString("personId"))
                .put("tags", user.getJSONArray("tags")).put("nativeAppSettings", settings).put("mapInfo", mapConfig())
                .put("deviceType", r.p("deviceType"));
        r.ex.getResponseHeaders().add("Set-Cookie", "EMMSESSION=" + token + "; Path=/");
        json(r, widgetInfo(user, answer));
    }

    /** The widget's lists (login and the widget call): the user's favourite tables, quick inserts and the sync count. */
    private JSONObject widgetInfo(JSONObject user, JSONObject into) throws Exception {
        JSONArray favorites = new JSONArray();
        JSONArray quickInserts = new JSONArray();
        int total = 0;
        for (Store.Table t : store.tables.values()) {
            int count = store.rows(t, -1).size();
            total += count;
            String name = t.name.toLowerCase();
            if (listed(user.getJSONArray("favorites"), t.name)) {
                favorites.put(new JSONObject().put("DESCRIPTION", t.name + " (" + count + ")").put("URL", "/app/" + name)
                        .put("IMAGE", "/images/" + name + ".png"));
            }
            if (listed(user.getJSONArray("quickInserts"), t.name)) {
                quickInserts.put(new JSONObject().put("DESCRIPTION", "New " + t.name).put("URL", "/app/" + name + "?new=1"));
            }
        }
        return into.put("FAVORITEAPPARR", favorites).put("QUICKINSERTARR", quickInserts)
                .put("OFFLINESYNCOBJ", new JSONObject().put("DESCRIPTION", "Sync " + total + " records").put("IMAGE", "/images/sync.png"));
    }

    private static boolean listed(JSONArray names, String name) throws Exception {
        for (int i = 0; i < names.length(); i++) {
            if (names.getString(i).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The page a widget entry opens (/app/<table>): the table's rows as HTML. */
    private void appPage(Req r, Store.Table t) throws Exception {
        if (t == null) {
            send(r.ex, 404, "text/plain", "Not found: /" + r.path);
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><h1>" + t.name + "</h1><table>");
        for (Map<String, String> row : store.rows(t, -1)) {
            html.append("<tr>");
            for (String value : row.values()) {
                html.append("<td>").append(value.replace("&", "&amp;").replace("<", "&lt;")).append("</td>");
            }
            html.append("</tr>");
        }
        send(r.ex, 200, "text/html; charset=UTF-8", html.append("</table></body></html>").toString());
    }

    /** The push registration (EZMaxJobIntentService): one registration per deviceId, the newest kept. */
    private void register(Req r) throws Exception {
        JSONObject reg = r.jsonParam();
        if (reg.optString("deviceId").length() == 0) {
            json(r, error("deviceId is missing"));
            return;
        }
        synchronized (registrations) {
            for (JSONObject old : new ArrayList<>(registrations)) {
                if (old.getString("deviceId").equals(reg.getString("deviceId"))) {
                    registrations.remove(old);
                }
            }
            registrations.add(reg);
            json(r, new JSONObject().put("status", "registered").put("deviceId", reg.getString("deviceId"))
                    .put("registrations", registrations.size()));
        }
    }

    /** The GPS tracking call (gpsSendWebServiceURL): records the point, answers the user's point count. */
    private void gps(Req r) throws Exception {
        JSONObject param = r.jsonParam();
        if (!param.has("gpsLatitude") || !param.has("gpsLongitude")) {
            json(r, error("gpsLatitude and gpsLongitude are required"));
            return;
        }
        JSONObject user = sessionUser(r);
        String username = user == null ? "" : user.getString("username");
        gpsPoints.add(new JSONObject().put("username", username).put("latitude", param.getDouble("gpsLatitude"))
                .put("longitude", param.getDouble("gpsLongitude")).put("time", Store.now()));
        int count = 0;
        for (JSONObject point : getGpsPoints()) {
            count += point.getString("username").equals(username) ? 1 : 0;
        }
        json(r, new JSONObject().put("status", "OK").put("points", count));
    }

    /**
     * The JSON table sync (a table's INIT_ACTION, or DELTA_ACTION with LAST_SYNC_TIME): one page of the
     * table's rows (pageSize from stubserver.pageSize, default 3); a delta marks rows R and deleted keys D.
     */
    private void tableSync(Req r, Store.Table t, boolean delta) throws Exception {
        JSONObject bad = checkToken(r);
        long since = -1;
        if (bad == null && delta) {
            String lastSync = r.jsonParam().optString("LAST_SYNC_TIME");
            if (lastSync.length() == 0) {
                bad = error("LAST_SYNC_TIME is missing");
            } else {
                since = Store.parseTime(lastSync);
            }
        }
        if (bad != null) {
            json(r, bad);
            return;
        }
        List<Map<String, String>> rows = store.rows(t, since);
        if (delta) {
            for (String key : store.deletedKeys(t, since)) {
                Map<String, String> gone = new LinkedHashMap<>();
                gone.put(t.key, key);
                gone.put("TXDBACTION", "D");
                rows.add(gone);
            }
        }
        int size = Integer.getInteger("stubserver.pageSize", 3);
        int page = r.p("pagination.currentPageNum") == null ? 1 : Integer.parseInt(r.p("pagination.currentPageNum"));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(rows.size(), page * size); i++) {
            JSONObject row = new JSONObject(rows.get(i));
            if (delta && !row.has("TXDBACTION")) {
                row.put("TXDBACTION", "R");
            }
            out.put(row);
        }
        json(r, new JSONObject().put(t.name, out).put("PAGINATION", new JSONObject().put("currentPageNum", page)
                .put("pageSize", size).put("total", rows.size()).put("totalPageNum", Math.max(1, (rows.size() + size - 1) / size))));
    }

    /** Where the app posts a transaction's attachment (fileuploadinfo's DOCSERVERPOSTURL). */
    private String uploadUrl(Req r) throws Exception {
        return "http://" + r.ex.getRequestHeaders().getFirst("Host") + "/" + call("ATTACHMENT_UPLOAD") + "?token=" + r.p("token");
    }

    /** The transaction commit (TX_SERVICE): applies jsonParam's TRANSACTIONS, answers each one and the new keys. */
    private void commit(Req r) throws Exception {
        JSONObject bad = checkToken(r);
        JSONArray txs = bad == null ? r.jsonParam().optJSONArray("TRANSACTIONS") : null;
        if (txs == null) {
            String message = bad != null ? bad.getString("errMsg") : "No TRANSACTIONS in jsonParam";
            json(r, new JSONObject().put("TRANSACTIONS", new JSONObject().put("transerror", message)));
            return;
        }
        JSONObject result = store.applyTransactions(txs, uploadUrl(r));
        json(r, new JSONObject().put("TRANSACTIONS", result.get("TRANSACTIONS")).put("TX_MAP", result.get("TX_MAP")));
    }

    /**
     * The SQLite sync poll (DB_DOWNLOAD, DB_DELTA_DOWNLOAD): the first poll applies the body's TRANSACTIONS
     * batches and queues the database's build; later polls answer PROCESS with the queue position until
     * it is built, then COMP with the zip to fetch and the transactions' errors, key map and attachments.
     */
    private void sqlitePoll(Req r, boolean delta) throws Exception {
        JSONObject bad = checkToken(r);
        if (bad != null) {
            json(r, bad);
            return;
        }
        String key = r.p("token") + (delta ? "/delta" : "/full");
        int position = 0;
        Job job;
        synchronized (jobs) {
            job = jobs.get(key);
            if (job == null) {
                long since = -1;
                if (delta) {
                    String lastSync = r.jsonParam().optString("LAST_SYNC_TIME");
                    if (lastSync.length() == 0) {
                        json(r, error("LAST_SYNC_TIME is missing"));
                        return;
                    }
                    since = Store.parseTime(lastSync);
                }
                JSONArray txs = new JSONArray();
                JSONArray batches = r.body.trim().startsWith("{") ? new JSONObject(r.body).optJSONArray("TRANSACTIONS") : null;
                for (int b = 0; batches != null && b < batches.length(); b++) {
                    JSONArray batch = batches.optJSONArray(b);
                    for (int i = 0; batch != null && i < batch.length(); i++) {
                        txs.put(batch.get(i));
                    }
                }
                job = new Job();
                job.seq = ++jobCount;
                job.txResult = store.applyTransactions(txs, uploadUrl(r));
                long from = since;
                String timestamp = Store.now();
                job.zip = builder.submit(() -> store.buildSqliteZip(from, timestamp));
                jobs.put(key, job);
            }
            if (job.zip.isDone()) {
                jobs.remove(key);
            } else {
                for (Job other : jobs.values()) {
                    position += other.seq <= job.seq && !other.zip.isDone() ? 1 : 0;
                }
            }
        }
        if (position > 0) {
            json(r, new JSONObject().put("STATUS", "PROCESS").put("POSITION", position)
                    .put("THRESHOLD", Integer.getInteger("stubserver.queueThreshold", 0)));
            return;
        }
        String id = UUID.randomUUID() + ".zip";
        files.put(id, job.zip.get());
        json(r, new JSONObject().put("STATUS", "COMP").put("ACTION", "files/" + id)
                .put("ERRORCOUNT", String.valueOf(job.txResult.getJSONArray("ERRORS").length())).put("ERRORS", job.txResult.get("ERRORS"))
                .put("TXAUTOKEYMAP", new JSONArray().put(job.txResult.get("TX_MAP"))).put("ATTACHMENTS", job.txResult.get("ATTACHMENTS")));
    }

    /** A zip an earlier answer named (files/<name>). */
    private void download(Req r, File file) throws Exception {
        if (checkToken(r) != null) {
            send(r.ex, 403, "text/plain", "Invalid session token");
        } else if (file == null) {
            send(r.ex, 404, "text/plain", "Not found: /" + r.path);
        } else {
            send(r.ex, 200, "application/zip", Files.readAllBytes(file.toPath()));
        }
    }

    /** A document download from the page (doclink/view?id=): the document as an attachment under its file name. */
    private void document(Req r) throws Exception {
        byte[] content = checkToken(r) == null ? store.document(r.p("id")) : null;
        if (content == null) {
            send(r.ex, 404, "text/plain", "Not found: document " + r.p("id"));
        } else {
            r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + store.documentName(r.p("id")) + "\"");
            send(r.ex, 200, "application/octet-stream", content);
        }
    }

    /** The resource download (RESOURCE_DOWNLOAD): a zip of the configuration's FILEs under emmoffline/, with its MD5. */
    private void resources(Req r) throws Exception {
        JSONObject bad = checkToken(r);
        if (bad != null) {
            json(r, bad);
            return;
        }
        String[] names;
        byte[][] contents;
        synchronized (store) {
            NodeList list = store.config.getElementsByTagName("FILE");
            names = new String[list.getLength()];
            contents = new byte[list.getLength()][];
            for (int i = 0; i < names.length; i++) {
                String dir = ((Element) list.item(i)).getAttribute("dir");
                String path = (dir.length() > 0 ? dir + "/" : "") + list.item(i).getTextContent().trim();
                names[i] = "emmoffline/" + path;
                contents[i] = Store.resource("www/" + path);
            }
        }
        File zip = new File(store.workDir, "resources" + UUID.randomUUID() + ".zip");
        Store.zip(zip, names, contents);
        StringBuilder sum = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip.toPath()))) {
            sum.append(String.format("%02x", b));
        }
        files.put(zip.getName(), zip);
        json(r, new JSONObject().put("ACTION", "files/" + zip.getName()).put("CHECKSUM", sum.toString()));
    }

    /** A multipart upload (ATTACHMENT_UPLOAD, the photo and video uploads): stores the file as a document. */
    private void upload(Req r) throws Exception {
        JSONObject answer = new JSONObject();
        if (store.user(r.p("token")) == null) {
            answer.put("message", "Invalid session token");
        } else if (r.file == null) {
            answer.put("message", "No file was uploaded");
        } else {
            String id = store.storeDocument(r.params.containsKey("ownerTable") ? r.p("ownerTable") : "", String.valueOf(r.p("ownerId")),
                    String.valueOf(r.p("docName")), String.valueOf(r.p("docDesc")), String.valueOf(r.p("docType")), r.fileName, r.file);
            answer.put("message", "").put("DOCINFOID", id);
        }
        json(r, answer);
    }

    /** The attachment request (ATTACHMENT_ACTION): a zip of the asked documents under attachments/<id>/. */
    private void attachments(Req r) throws Exception {
        JSONObject bad = checkToken(r);
        if (bad != null) {
            json(r, bad);
            return;
        }
        JSONArray requested = r.jsonParam().optJSONArray("attachments");
        List<String> names = new ArrayList<>(Arrays.asList("attachments/"));
        List<byte[]> contents = new ArrayList<>(Arrays.asList((byte[]) null));
        JSONArray answer = new JSONArray();
        for (int i = 0; requested != null && i < requested.length(); i++) {
            String id = requested.getJSONObject(i).optString("DOCINFOID");
            byte[] content = store.document(id);
            if (content == null) {
                answer.put(new JSONObject().put("DOCINFOID", id).put("URL", "").put("DOWNLOADED", "0")
                        .put("MESSAGE", "Document " + id + " was not found"));
            } else {
                String name = store.documentName(id);
                names.addAll(Arrays.asList("attachments/" + id + "/", "attachments/" + id + "/" + name));
                contents.addAll(Arrays.asList(null, content));
                answer.put(new JSONObject().put("DOCINFOID", id).put("URL", "/" + id + "/" + name).put("DOWNLOADED", "1").put("MESSAGE", ""));
            }
        }
        JSONObject result = new JSONObject().put("STATUS", "COMP").put("ATTACHMENTS", answer);
        if (names.size() > 1) {
            File zip = new File(store.workDir, "attachments" + UUID.randomUUID() + ".zip");
            Store.zip(zip, names.toArray(new String[0]), contents.toArray(new byte[0][]));
            files.put(zip.getName(), zip);
            result.put("ACTION", "files/" + zip.getName());
        }
        json(r, result);
    }

    /** The map's configuration (map/getMapConfigJson.action, login's mapInfo), centred on its features unless it names a center. */
    private JSONObject mapConfig() throws Exception {
        JSONObject config = new JSONObject(store.mapConfig.toString());
        JSONArray sources = config.getJSONArray("dataSources");
        double lat = 0;
        double lon = 0;
        int count = 0;
        for (int i = 0; i < sources.length(); i++) {
            JSONObject ds = sources.getJSONObject(i);
            for (JSONObject feature : features(ds, null)) {
                lat += feature.getDouble(ds.getJSONObject("latlngMap").getString("latitude"));
                lon += feature.getDouble(ds.getJSONObject("latlngMap").getString("longitude"));
                count++;
            }
        }
        if (!config.has("center") && count > 0) {
            config.put("center", new JSONObject().put("latitude", lat / count).put("longitude", lon / count));
        }
        return config;
    }

    /** The data source with the id whose onBoundsChanged call is the path, or null. */
    private JSONObject dataSource(String path, String id) throws Exception {
        JSONArray sources = store.mapConfig.getJSONArray("dataSources");
        for (int i = 0; id != null && i < sources.length(); i++) {
            JSONObject ds = sources.getJSONObject(i);
            if (ds.getString("dataSourceId").equals(id) && trimPath(ds.getString("onBoundsChanged").split("\\?")[0]).equals(path)) {
                return ds;
            }
        }
        return null;
    }

    /** The data source's rows that have a position (inside bounds, when given), with their GEOHASH. */
    private List<JSONObject> features(JSONObject ds, JSONObject bounds) throws Exception {
        String latCol = ds.getJSONObject("latlngMap").getString("latitude");
        String lonCol = ds.getJSONObject("latlngMap").getString("longitude");
        List<JSONObject> out = new ArrayList<>();
        for (Map<String, String> row : store.rows(store.tables.get(ds.getString("table")), -1)) {
            if (row.get(latCol).length() == 0 || row.get(lonCol).length() == 0) {
                continue;
            }
            double lat = Double.parseDouble(row.get(latCol));
            double lon = Double.parseDouble(row.get(lonCol));
            if (bounds == null || lon >= bounds.getDouble("xmin") && lon <= bounds.getDouble("xmax")
                    && lat >= bounds.getDouble("ymin") && lat <= bounds.getDouble("ymax")) {
                out.add(new JSONObject(row).put("GEOHASH", geohash(lat, lon, 9)));
            }
        }
        return out;
    }

    /** The map's data-source call (onBoundsChanged): the source's features inside jsonParam's bounds, or all of them. */
    private void mapBounds(Req r, JSONObject ds) throws Exception {
        JSONObject bounds = r.jsonParam();
        json(r, new JSONObject().put(ds.getString("dataSourceId"), new JSONArray(features(ds, bounds.has("xmin") ? bounds : null))));
    }

    /** The geohash of the position, length characters long. */
    static String geohash(double lat, double lon, int length) {
        String base32 = "0123456789bcdefghjkmnpqrstuvwxyz";
        double[] latRange = { -90, 90 };
        double[] lonRange = { -180, 180 };
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bits = 0;
        int ch = 0;
        while (hash.length() < length) {
            double[] range = even ? lonRange : latRange;
            double value = even ? lon : lat;
            double mid = (range[0] + range[1]) / 2;
            ch = ch << 1 | (value >= mid ? 1 : 0);
            range[value >= mid ? 0 : 1] = mid;
            even = !even;
            if (++bits == 5) {
                hash.append(base32.charAt(ch));
                bits = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }

    /** An icon the widget's entries name (images/<name>.png): a disc coloured by the path. */
    private void image(Req r) throws Exception {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(r.path.hashCode() | 0xFF000000, true));
        g.fillOval(2, 2, 28, 28);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(r.ex, 200, "image/png", out.toByteArray());
    }

    /** A request: its trimmed path, query and form parameters, the uploaded file of a multipart body, or the raw body. */
    static class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        String body = "";
        String fileName;
        byte[] file;

        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            String uri = ex.getRequestURI().toString();
            path = trimPath(URLDecoder.decode(uri.split("\\?")[0], "UTF-8"));
            parseQuery(uri.indexOf('?') < 0 ? null : uri.substring(uri.indexOf('?') + 1));
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            byte[] data = out.toByteArray();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(data, StandardCharsets.UTF_8));
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(data, "--" + type.substring(type.indexOf("boundary=") + 9));
            } else {
                body = new String(data, StandardCharsets.UTF_8);
            }
        }

        private void parseQuery(String query) throws Exception {
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.length() > 0) {
                    params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        /** The parts of a multipart body: the one with a filename is the file, the others are parameters. */
        private void parseMultipart(byte[] data, String boundary) {
            String s = new String(data, StandardCharsets.ISO_8859_1);
            int pos = s.indexOf(boundary);
            while (pos >= 0 && !s.startsWith("--", pos + boundary.length())) {
                int headerEnd = s.indexOf("\r\n\r\n", pos);
                int next = s.indexOf("\r\n" + boundary, headerEnd);
                if (headerEnd < 0 || next < 0) {
                    break;
                }
                String headers = s.substring(pos, headerEnd);
                byte[] content = Arrays.copyOfRange(data, headerEnd + 4, next);
                int f = headers.indexOf("filename=\"");
                if (f >= 0) {
                    fileName = headers.substring(f + 10, headers.indexOf('"', f + 10));
                    file = content;
                } else {
                    int n = headers.indexOf("name=\"") + 6;
                    params.put(headers.substring(n, headers.indexOf('"', n)), new String(content, StandardCharsets.UTF_8));
                }
                pos = next + 2;
            }
        }

        String p(String name) {
            return params.get(name);
        }

        JSONObject jsonParam() throws Exception {
            String json = p("jsonParam");
            return json == null || json.trim().length() == 0 ? new JSONObject() : new JSONObject(json);
        }

        String cookie(String name) {
            String cookies = ex.getRequestHeaders().getFirst("Cookie");
            for (String c : cookies == null ? new String[0] : cookies.split(";\\s*")) {
                if (c.startsWith(name + "=")) {
                    return c.substring(name.length() + 1);
                }
            }
            return null;
        }
    }

    /** A SQLite download being built: its place in the queue, the zip to come and the result of the poll's transactions. */
    private static class Job {
        int seq;
        Future<File> zip;
        JSONObject txResult;
    }
}
