// Stand-in for the app's server: its data (tables, users, documents, configuration), kept in memory.
// RECOVERED: decompiled from the compiled class after an accidental deletion at 19:15 UTC (its comments
// are lost); the owner may replace it with the original text.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import stubserver.AppServer;

public class Store {
    static final String DATA = "/stubserver/data/";
    static final String TS_FORMAT = "MM/dd/yyyy HH:mm:ss";
    final String configXml;
    final Document config;
    final Map<String, Table> tables = new LinkedHashMap<String, Table>();
    final Map<String, List<Row>> rows = new LinkedHashMap<String, List<Row>>();
    final Map<String, List<Row>> deleted = new LinkedHashMap<String, List<Row>>();
    final JSONArray users;
    final JSONObject mapConfig;
    final Map<String, JSONObject> sessions = new LinkedHashMap<String, JSONObject>();
    String lastToken;
    final Map<String, File> docFiles = new LinkedHashMap<String, File>();
    final List<JSONObject> uploads = new ArrayList<JSONObject>();
    final File workDir;

    Store() throws Exception {
        this.configXml = Store.text("offlineconfig.xml");
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        this.config = f.newDocumentBuilder().parse(new ByteArrayInputStream(this.configXml.getBytes("UTF-8")));
        this.readTables("SELECTION", true);
        this.readTables("ENTITY", false);
        this.users = new JSONArray(Store.text("users.json"));
        this.mapConfig = new JSONObject(Store.text("mapconfig.json"));
        this.workDir = File.createTempFile("stubserver", "");
        this.workDir.delete();
        this.workDir.mkdirs();
    }

    static byte[] resource(String name) throws Exception {
        int n;
        InputStream in = Store.class.getResourceAsStream(DATA + name);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static String text(String name) throws Exception {
        return new String(Store.resource(name), "UTF-8");
    }

    private void readTables(String tag, boolean selection) throws Exception {
        NodeList list = this.config.getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); ++i) {
            Element el = (Element)list.item(i);
            Table t = new Table();
            t.name = el.getAttribute("name");
            t.selection = selection;
            t.delta = el.getElementsByTagName("DELTA_ACTION").getLength() > 0;
            NodeList cols = el.getElementsByTagName("COLUMN");
            for (int c = 0; c < cols.getLength(); ++c) {
                Element col = (Element)cols.item(c);
                String name = col.getTextContent().trim();
                t.columns.add(name);
                if ("Y".equals(col.getAttribute("uniquekey"))) {
                    t.key = name;
                    t.keyIsAutokey = "Y".equals(col.getAttribute("autokey"));
                    String string = t.autokeyPrefix = col.getAttribute("autokeyprefix").length() > 0 ? col.getAttribute("autokeyprefix") : "OFFLN";
                }
                if (col.getAttribute("domain").length() <= 0) continue;
                t.domains.put(name, col.getAttribute("domain"));
            }
            NodeList idx = el.getElementsByTagName("INDEX");
            for (int c = 0; c < idx.getLength(); ++c) {
                t.indexes.put(((Element)idx.item(c)).getAttribute("name"), idx.item(c).getTextContent().trim());
            }
            NodeList acts = el.getElementsByTagName("ACTION");
            for (int c = 0; c < acts.getLength(); ++c) {
                t.actions.add(((Element)acts.item(c)).getAttribute("name"));
            }
            this.tables.put(t.name, t);
            ArrayList<Row> list2 = new ArrayList<Row>();
            JSONArray data = new JSONArray(Store.text("tables/" + t.name + ".json"));
            for (int r = 0; r < data.length(); ++r) {
                Row row = new Row();
                for (String col : t.columns) {
                    row.values.put(col, data.getJSONObject(r).optString(col, ""));
                }
                list2.add(row);
            }
            this.rows.put(t.name, list2);
            this.deleted.put(t.name, new ArrayList());
        }
    }

    synchronized String configValue(String tag) {
        NodeList list = this.config.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    synchronized Table tableForAction(String path, boolean delta) {
        NodeList list = this.config.getElementsByTagName(delta ? "DELTA_ACTION" : "INIT_ACTION");
        for (int i = 0; i < list.getLength(); ++i) {
            if (!AppServer.trimPath(list.item(i).getTextContent().trim()).equals(path)) continue;
            return this.tables.get(((Element)list.item(i).getParentNode()).getAttribute("name"));
        }
        return null;
    }

    static String now() {
        return new SimpleDateFormat(TS_FORMAT).format(new Date());
    }

    static long parseTime(String ts) throws Exception {
        return new SimpleDateFormat(TS_FORMAT).parse(ts).getTime();
    }

    synchronized JSONObject login(String username, String password) throws Exception {
        for (int i = 0; i < this.users.length(); ++i) {
            JSONObject u = this.users.getJSONObject(i);
            if (!u.getString("username").equalsIgnoreCase(username) || !u.getString("password").equals(password)) continue;
            String token = UUID.randomUUID().toString().replace("-", "");
            this.sessions.put(token, u);
            this.lastToken = token;
            return u;
        }
        return null;
    }

    synchronized String tokenOf(JSONObject user) {
        for (Map.Entry<String, JSONObject> e : this.sessions.entrySet()) {
            if (e.getValue() != user) continue;
            return e.getKey();
        }
        return null;
    }

    synchronized JSONObject user(String token) {
        return token == null ? null : this.sessions.get(token);
    }

    synchronized List<Map<String, String>> rows(Table t, long since) {
        ArrayList<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Row r : this.rows.get(t.name)) {
            if (since >= 0L && r.changed < since) continue;
            out.add(new LinkedHashMap<String, String>(r.values));
        }
        return out;
    }

    synchronized List<String> deletedKeys(Table t, long since) {
        ArrayList<String> out = new ArrayList<String>();
        for (Row r : this.deleted.get(t.name)) {
            if (r.changed < since) continue;
            out.add(r.values.get(t.key));
        }
        return out;
    }

    public synchronized boolean delete(String table, String key) {
        Table t = this.tables.get(table);
        Row r = this.find(t, key);
        if (r == null) {
            return false;
        }
        this.rows.get(t.name).remove(r);
        Row gone = new Row();
        gone.values.put(t.key, key);
        gone.changed = System.currentTimeMillis();
        this.deleted.get(t.name).add(gone);
        return true;
    }

    public synchronized Map<String, String> row(String table, String key) {
        Row r = this.find(this.tables.get(table), key);
        return r == null ? null : new LinkedHashMap<String, String>(r.values);
    }

    private Row find(Table t, String key) {
        for (Row r : this.rows.get(t.name)) {
            if (!key.equals(r.values.get(t.key))) continue;
            return r;
        }
        return null;
    }

    private String nextKey(Table t) {
        long max = 0L;
        for (Row r : this.rows.get(t.name)) {
            try {
                max = Math.max(max, Long.parseLong(r.values.get(t.key)));
            }
            catch (NumberFormatException numberFormatException) {}
        }
        return String.valueOf(max + 1L);
    }

    private Row put(Table t, Map<String, String> values) {
        Row r = this.find(t, values.get(t.key));
        if (r == null) {
            r = new Row();
            for (String col : t.columns) {
                r.values.put(col, "");
            }
            this.rows.get(t.name).add(r);
        }
        r.values.putAll(values);
        r.changed = System.currentTimeMillis();
        return r;
    }

    synchronized JSONObject applyTransactions(JSONArray txs, String uploadUrl) throws Exception {
        JSONArray results = new JSONArray();
        JSONArray txMap = new JSONArray();
        JSONArray errors = new JSONArray();
        JSONArray attachments = new JSONArray();
        LinkedHashMap<String, String> newKeys = new LinkedHashMap<String, String>();
        for (int i = 0; i < txs.length(); ++i) {
            JSONObject tx = txs.getJSONObject(i);
            String action = tx.optString("syncaction");
            String entity = tx.optString("entityname");
            JSONObject result = new JSONObject().put("_id", (Object)tx.optString("_id"));
            try {
                JSONObject request = new JSONObject(tx.optString("transjsonrequest", "{}"));
                if ("EMM_FILE_UPLOAD".equalsIgnoreCase(action)) {
                    JSONObject doc = request.getJSONArray("EMMDOCINFO").getJSONObject(0);
                    String owner = doc.optString("OWNERENTITYID");
                    if (newKeys.containsKey(doc.optString("OWNERENTITY") + "." + owner)) {
                        owner = (String)newKeys.get(doc.optString("OWNERENTITY") + "." + owner);
                    }
                    result.put("transsuccess", (Object)("Attachment " + doc.optString("DOCNAME") + " of " + owner + " accepted"));
                    result.put("fileuploadinfo", (Object)new JSONObject().put("_ID", (Object)doc.optString("_ID")).put("DOCSERVERPOSTURL", (Object)(uploadUrl + "&ownerTable=" + doc.optString("OWNERENTITY"))).put("OWNERENTITYID", (Object)owner).put("DOCNAME", (Object)doc.optString("DOCNAME")).put("DOCDESCRIPTION", (Object)doc.optString("DOCDESCRIPTION")).put("DOCURLNAME", (Object)doc.optString("DOCURLNAME")).put("DOCTYPE", (Object)doc.optString("DOCTYPE")));
                    String docInfoId = "";
                    for (JSONObject up : this.uploads) {
                        if (!up.getString("ownerId").equals(owner) || !up.getString("docName").equals(doc.optString("DOCNAME"))) continue;
                        docInfoId = up.getString("DOCINFOID");
                    }
                    attachments.put((Object)new JSONObject().put("_id", (Object)doc.optString("_ID")).put("docinfoid", (Object)docInfoId));
                } else {
                    result.put("transsuccess", (Object)this.apply(entity, action, request, txMap, newKeys));
                }
            }
            catch (Exception e) {
                result.put("transerror", (Object)e.getMessage());
                errors.put((Object)new JSONObject().put("txId", (Object)tx.optString("_id")).put("syncAction", (Object)action).put("entityName", (Object)entity).put("responseMessage", (Object)e.getMessage()).put("txRequest", (Object)tx.optString("transjsonrequest")));
            }
            results.put((Object)result);
        }
        return new JSONObject().put("TRANSACTIONS", (Object)results).put("TX_MAP", (Object)txMap).put("ERRORS", (Object)errors).put("ATTACHMENTS", (Object)attachments);
    }

    private String apply(String entity, String action, JSONObject request, JSONArray txMap, Map<String, String> newKeys) throws Exception {
        String key;
        Table t = this.tables.get(entity);
        if (t == null || t.selection) {
            throw new Exception("Unknown entity " + entity);
        }
        if (!t.actions.contains(action)) {
            throw new Exception("Action " + action + " is not defined for " + entity);
        }
        JSONArray changes = null;
        for (String k : request.keySet()) {
            if (!k.equalsIgnoreCase(entity)) continue;
            changes = request.getJSONArray(k);
        }
        if (changes == null || changes.length() == 0) {
            throw new Exception("No " + entity + " rows in the transaction");
        }
        ArrayList<Map<String, String>> checked = new ArrayList<Map<String, String>>();
        for (int i = 0; i < changes.length(); ++i) {
            JSONObject change = changes.getJSONObject(i);
            Map<String, String> values = new LinkedHashMap();
            for (Object k2 : change.keySet()) {
                String col = null;
                for (String c : t.columns) {
                    if (!c.equalsIgnoreCase((String)k2)) continue;
                    col = c;
                }
                if (col != null) {
                    values.put(col, change.isNull((String)k2) ? "" : change.getString((String)k2));
                    continue;
                }
                if (((String)k2).equalsIgnoreCase("_id") || ((String)k2).equalsIgnoreCase("ISDIRTY")) continue;
                throw new Exception("Unknown column " + (String)k2 + " of " + entity);
            }
            key = (String)values.get(t.key);
            if (key == null || key.length() == 0) {
                throw new Exception("Missing " + t.key + " of " + entity);
            }
            java.util.Iterator<?> it = t.domains.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry d = (Map.Entry)it.next();
                String value = values.get(d.getKey());
                if (value == null || value.length() <= 0 || this.inDomain((String)d.getValue(), value)) continue;
                throw new Exception(value + " is not a valid " + (String)d.getKey() + " (domain " + (String)d.getValue() + ")");
            }
            checked.add(values);
        }
        ArrayList<String> keys = new ArrayList<String>();
        for (Map<String, String> values : checked) {
            key = (String)values.get(t.key);
            if (this.find(t, key) == null && t.keyIsAutokey && key.startsWith(t.autokeyPrefix)) {
                String newKey = this.nextKey(t);
                values.put(t.key, newKey);
                newKeys.put(t.name + "." + key, newKey);
                txMap.put((Object)new JSONObject().put("entityname", (Object)t.name).put("columns", (Object)new JSONArray().put((Object)new JSONObject().put("column", (Object)t.key).put("old", (Object)key).put("new", (Object)newKey))));
            }
            this.put(t, values);
            keys.add(values.get(t.key));
        }
        return entity + " " + keys + " " + action + " applied";
    }

    private boolean inDomain(String domain, String value) throws Exception {
        for (Table t : this.tables.values()) {
            if (!t.selection || !t.columns.contains("DOMAINID") || !t.columns.contains("VALUE")) continue;
            for (Row r : this.rows.get(t.name)) {
                if (!domain.equals(r.values.get("DOMAINID")) || !value.equals(r.values.get("VALUE"))) continue;
                return true;
            }
        }
        return false;
    }

    synchronized String storeDocument(String ownerTable, String ownerId, String docName, String docDesc, String docType, String fileName, byte[] content) throws Exception {
        Table t = this.tables.get("DOCLINKS");
        String id = this.nextKey(t);
        File file = new File(this.workDir, "doc" + id + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        this.docFiles.put(id, file);
        LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
        values.put("DOCINFOID", id);
        values.put("OWNERTABLE", ownerTable);
        values.put("OWNERID", ownerId);
        values.put("DOCNAME", docName);
        values.put("DESCRIPTION", docDesc);
        values.put("URLNAME", fileName);
        this.put(t, values);
        this.uploads.add(new JSONObject().put("DOCINFOID", (Object)id).put("ownerTable", (Object)ownerTable).put("ownerId", (Object)ownerId).put("docName", (Object)docName).put("docDesc", (Object)docDesc).put("docType", (Object)docType).put("fileName", (Object)fileName).put("size", content.length).put("path", (Object)file.getPath()));
        return id;
    }

    synchronized byte[] document(String docInfoId) throws Exception {
        Row r = this.find(this.tables.get("DOCLINKS"), docInfoId);
        if (r == null) {
            return null;
        }
        File f = this.docFiles.get(docInfoId);
        return f != null ? Files.readAllBytes(f.toPath()) : Store.resource("docs/" + r.values.get("URLNAME"));
    }

    synchronized String documentName(String docInfoId) {
        return this.find((Table)this.tables.get((Object)"DOCLINKS"), (String)docInfoId).values.get("URLNAME");
    }

    synchronized File buildSqliteZip(long since, String timestamp) throws Exception {
        File db = new File(this.workDir, "db" + UUID.randomUUID() + ".sqlite");
        Class.forName("org.sqlite.JDBC");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());){
            Statement st = c.createStatement();
            for (Table t : this.tables.values()) {
                boolean deltaRows = since >= 0L && t.delta;
                StringBuilder create = new StringBuilder("CREATE TABLE " + t.name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
                StringBuilder insert = new StringBuilder("INSERT INTO " + t.name + " (" + String.join((CharSequence)", ", t.columns));
                StringBuilder marks = new StringBuilder();
                for (String col : t.columns) {
                    create.append(", ").append(col).append(" TEXT");
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                }
                if (deltaRows) {
                    create.append(", TXDBACTION TEXT");
                    insert.append(", TXDBACTION");
                    marks.append(", 'R'");
                }
                st.execute(create.append(")").toString());
                PreparedStatement ps = c.prepareStatement(insert.append(") VALUES (").append((CharSequence)marks).append(")").toString());
                for (Map<String, String> map : this.rows(t, deltaRows ? since : -1L)) {
                    int i = 1;
                    for (String col : t.columns) {
                        ps.setString(i++, map.get(col));
                    }
                    ps.executeUpdate();
                }
                ps.close();
                for (String string : deltaRows ? this.deletedKeys(t, since) : new ArrayList()) {
                    ps = c.prepareStatement("INSERT INTO " + t.name + " (" + t.key + ", TXDBACTION) VALUES (?, 'D')");
                    ps.setString(1, string);
                    ps.executeUpdate();
                    ps.close();
                }
                for (Map.Entry entry : since < 0L ? t.indexes.entrySet() : new LinkedHashMap().entrySet()) {
                    st.execute("CREATE INDEX " + (String)entry.getKey() + " ON " + t.name + " (" + (String)entry.getValue() + ")");
                }
            }
            st.execute("CREATE TABLE TBL_TXTIME (TXTIMESTAMP TEXT, TXTIMESTAMPFORMAT TEXT)");
            PreparedStatement ps = c.prepareStatement("INSERT INTO TBL_TXTIME (TXTIMESTAMP, TXTIMESTAMPFORMAT) VALUES (?, ?)");
            ps.setString(1, timestamp);
            ps.setString(2, TS_FORMAT);
            ps.executeUpdate();
            ps.close();
            st.close();
        }
        File zip = new File(this.workDir, db.getName() + ".zip");
        Store.zip(zip, new String[]{"download.sqlite"}, new byte[][]{Files.readAllBytes(db.toPath())});
        db.delete();
        return zip;
    }

    static void zip(File file, String[] names, byte[][] contents) throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < names.length; ++i) {
            zip.putNextEntry(new ZipEntry(names[i]));
            if (contents[i] != null) {
                zip.write(contents[i]);
            }
            zip.closeEntry();
        }
        zip.close();
    }

    static class Table {
        String name;
        String key;
        String autokeyPrefix;
        boolean selection;
        boolean delta;
        boolean keyIsAutokey;
        final List<String> columns = new ArrayList<String>();
        final Map<String, String> domains = new LinkedHashMap<String, String>();
        final Map<String, String> indexes = new LinkedHashMap<String, String>();
        final Set<String> actions = new LinkedHashSet<String>();

        Table() {
        }
    }

    static class Row {
        final Map<String, String> values = new LinkedHashMap<String, String>();
        long changed = System.currentTimeMillis() / 1000L * 1000L - 1000L;

        Row() {
        }
    }
}
