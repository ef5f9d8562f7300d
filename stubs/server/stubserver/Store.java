// Stand-in for the app's server: its data (tables, users, documents, configuration), kept in memory.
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

/**
 * The server's data, read from data/: offlineconfig.xml (the tables and the calls), tables/<name>.json,
 * users.json and mapconfig.json; uploaded documents are kept in a work folder.
 */
public class Store {

    static final String DATA = "/stubserver/data/";
    /** The format of the sync timestamps (TXTIMESTAMP, LAST_SYNC_TIME). */
    static final String TS_FORMAT = "MM/dd/yyyy HH:mm:ss";

    final String configXml;
    final Document config;
    final Map<String, Table> tables = new LinkedHashMap<>();
    final Map<String, List<Row>> rows = new LinkedHashMap<>();
    /** The deleted rows of each table (key only), for delta syncs. */
    final Map<String, List<Row>> deleted = new LinkedHashMap<>();
    final JSONArray users;
    final JSONObject mapConfig;
    /** The logged-in users by token. */
    final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    String lastToken;
    /** The uploaded documents' files by DOCINFOID. */
    final Map<String, File> docFiles = new LinkedHashMap<>();
    final List<JSONObject> uploads = new ArrayList<>();
    final File workDir;

    Store() throws Exception {
        configXml = text("offlineconfig.xml");
        config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(configXml.getBytes("UTF-8")));
        readTables("SELECTION", true);
        readTables("ENTITY", false);
        users = new JSONArray(text("users.json"));
        mapConfig = new JSONObject(text("mapconfig.json"));
        workDir = File.createTempFile("stubserver", "");
        workDir.delete();
        workDir.mkdirs();
    }

    /** The bytes of a file under data/, or null when there is none. */
    static byte[] resource(String name) throws Exception {
        InputStream in = Store.class.getResourceAsStream(DATA + name);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static String text(String name) throws Exception {
        return new String(resource(name), "UTF-8");
    }

    /** The tables the configuration declares under tag (columns, key, domains, indexes, actions) and their rows. */
    private void readTables(String tag, boolean selection) throws Exception {
        NodeList list = config.getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) {
            Element el = (Element) list.item(i);
            Table t = new Table();
            t.name = el.getAttribute("name");
            t.selection = selection;
            t.delta = el.getElementsByTagName("DELTA_ACTION").getLength() > 0;
            NodeList cols = el.getElementsByTagName("COLUMN");
            for (int c = 0; c < cols.getLength(); c++) {
                Element col = (Element) cols.item(c);
                String name = col.getTextContent().trim();
                t.columns.add(name);
                if ("Y".equals(col.getAttribute("uniquekey"))) {
                    t.key = name;
                    t.keyIsAutokey = "Y".equals(col.getAttribute("autokey"));
                    t.autokeyPrefix = col.getAttribute("autokeyprefix").length() > 0 ? col.getAttribute("autokeyprefix") : "OFFLN";
                }
                if (col.getAttribute("domain").length() > 0) {
                    t.domains.put(name, col.getAttribute("domain"));
                }
            }
            NodeList idx = el.getElementsByTagName("INDEX");
            for (int c = 0; c < idx.getLength(); c++) {
                t.indexes.put(((Element) idx.item(c)).getAttribute("name"), idx.item(c).getTextContent().trim());
            }
            NodeList acts = el.getElementsByTagName("ACTION");
            for (int c = 0; c < acts.getLength(); c++) {
                t.actions.add(((Element) acts.item(c)).getAttribute("name"));
            }
            tables.put(t.name, t);
            List<Row> tableRows = new ArrayList<>();
            JSONArray data = new JSONArray(text("tables/" + t.name + ".json"));
            for (int r = 0; r < data.length(); r++) {
                Row row = new Row();
                for (String col : t.columns) {
                    row.values.put(col, data.getJSONObject(r).optString(col, ""));
                }
                tableRows.add(row);
            }
            rows.put(t.name, tableRows);
            deleted.put(t.name, new ArrayList<>());
        }
    }

    /** The text of the configuration's first tag element, or null. */
    synchronized String configValue(String tag) {
        NodeList list = config.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    /** The table whose INIT_ACTION (or DELTA_ACTION) is the path, or null. */
    synchronized Table tableForAction(String path, boolean delta) {
        NodeList list = config.getElementsByTagName(delta ? "DELTA_ACTION" : "INIT_ACTION");
        for (int i = 0; i < list.getLength(); i++) {
            if (AppServer.trimPath(list.item(i).getTextContent().trim()).equals(path)) {
                return tables.get(((Element) list.item(i).getParentNode()).getAttribute("name"));
            }
        }
        return null;
    }

    static String now() {
        return new SimpleDateFormat(TS_FORMAT).format(new Date());
    }

    static long parseTime(String ts) throws Exception {
        return new SimpleDateFormat(TS_FORMAT).parse(ts).getTime();
    }

    /** The user with the name (any case) and password, given a new session token; null when none matches. */
    synchronized JSONObject login(String username, String password) throws Exception {
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equalsIgnoreCase(username) && u.getString("password").equals(password)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, u);
                lastToken = token;
                return u;
            }
        }
        return null;
    }

    /** The user's first session token, or null. */
    synchronized String tokenOf(JSONObject user) {
        for (Map.Entry<String, JSONObject> e : sessions.entrySet()) {
            if (e.getValue() == user) {
                return e.getKey();
            }
        }
        return null;
    }

    synchronized JSONObject user(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Copies of the table's rows changed at or after since (all of them when since < 0). */
    synchronized List<Map<String, String>> rows(Table t, long since) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Row r : rows.get(t.name)) {
            if (since < 0 || r.changed >= since) {
                out.add(new LinkedHashMap<>(r.values));
            }
        }
        return out;
    }

    /** The keys of the table's rows deleted at or after since. */
    synchronized List<String> deletedKeys(Table t, long since) {
        List<String> out = new ArrayList<>();
        for (Row r : deleted.get(t.name)) {
            if (r.changed >= since) {
                out.add(r.values.get(t.key));
            }
        }
        return out;
    }

    /** Deletes the table's row with the key, remembering it for delta syncs; false when there is none. */
    public synchronized boolean delete(String table, String key) {
        Table t = tables.get(table);
        Row r = find(t, key);
        if (r == null) {
            return false;
        }
        rows.get(t.name).remove(r);
        Row gone = new Row();
        gone.values.put(t.key, key);
        gone.changed = System.currentTimeMillis();
        deleted.get(t.name).add(gone);
        return true;
    }

    /** A copy of the table's row with the key, or null. */
    public synchronized Map<String, String> row(String table, String key) {
        Row r = find(tables.get(table), key);
        return r == null ? null : new LinkedHashMap<>(r.values);
    }

    private Row find(Table t, String key) {
        for (Row r : rows.get(t.name)) {
            if (key.equals(r.values.get(t.key))) {
                return r;
            }
        }
        return null;
    }

    /** One more than the table's highest numeric key. */
    private String nextKey(Table t) {
        long max = 0;
        for (Row r : rows.get(t.name)) {
            try {
                max = Math.max(max, Long.parseLong(r.values.get(t.key)));
            } catch (NumberFormatException e) {
                // not a numeric key
            }
        }
        return String.valueOf(max + 1);
    }

    /** Updates the row with the values' key, or adds it (other columns empty); either way it is changed now. */
    private Row put(Table t, Map<String, String> values) {
        Row r = find(t, values.get(t.key));
        if (r == null) {
            r = new Row();
            for (String col : t.columns) {
                r.values.put(col, "");
            }
            rows.get(t.name).add(r);
        }
        r.values.putAll(values);
        r.changed = System.currentTimeMillis();
        return r;
    }

    /**
     * Applies the app's queued transactions in order (the transaction commit and the SQLite sync poll).
     * An EMM_FILE_UPLOAD answers where to post the attachment, with its owner's new key if an earlier
     * transaction gave one. The result holds each transaction's answer (TRANSACTIONS), the keys given
     * to offline rows (TX_MAP), the failed ones (ERRORS) and the uploaded attachments' DOCINFOIDs (ATTACHMENTS).
     */
    synchronized JSONObject applyTransactions(JSONArray txs, String uploadUrl) throws Exception {
        JSONArray results = new JSONArray();
        JSONArray txMap = new JSONArray();
        JSONArray errors = new JSONArray();
        JSONArray attachments = new JSONArray();
        Map<String, String> newKeys = new LinkedHashMap<>();
        for (int i = 0; i < txs.length(); i++) {
            JSONObject tx = txs.getJSONObject(i);
            String action = tx.optString("syncaction");
            String entity = tx.optString("entityname");
            JSONObject result = new JSONObject().put("_id", tx.optString("_id"));
            try {
                JSONObject request = new JSONObject(tx.optString("transjsonrequest", "{}"));
                if ("EMM_FILE_UPLOAD".equalsIgnoreCase(action)) {
                    JSONObject doc = request.getJSONArray("EMMDOCINFO").getJSONObject(0);
                    String owner = doc.optString("OWNERENTITYID");
                    if (newKeys.containsKey(doc.optString("OWNERENTITY") + "." + owner)) {
                        owner = newKeys.get(doc.optString("OWNERENTITY") + "." + owner);
                    }
                    result.put("transsuccess", "Attachment " + doc.optString("DOCNAME") + " of " + owner + " accepted");
                    result.put("fileuploadinfo", new JSONObject().put("_ID", doc.optString("_ID"))
                            .put("DOCSERVERPOSTURL", uploadUrl + "&ownerTable=" + doc.optString("OWNERENTITY")).put("OWNERENTITYID", owner)
                            .put("DOCNAME", doc.optString("DOCNAME")).put("DOCDESCRIPTION", doc.optString("DOCDESCRIPTION"))
                            .put("DOCURLNAME", doc.optString("DOCURLNAME")).put("DOCTYPE", doc.optString("DOCTYPE")));
                    String docInfoId = "";
                    for (JSONObject up : uploads) {
                        if (up.getString("ownerId").equals(owner) && up.getString("docName").equals(doc.optString("DOCNAME"))) {
                            docInfoId = up.getString("DOCINFOID");
                        }
                    }
                    attachments.put(new JSONObject().put("_id", doc.optString("_ID")).put("docinfoid", docInfoId));
                } else {
                    result.put("transsuccess", apply(entity, action, request, txMap, newKeys));
                }
            } catch (Exception e) {
                result.put("transerror", e.getMessage());
                errors.put(new JSONObject().put("txId", tx.optString("_id")).put("syncAction", action).put("entityName", entity)
                        .put("responseMessage", e.getMessage()).put("txRequest", tx.optString("transjsonrequest")));
            }
            results.put(result);
        }
        return new JSONObject().put("TRANSACTIONS", results).put("TX_MAP", txMap).put("ERRORS", errors).put("ATTACHMENTS", attachments);
    }

    /**
     * Applies one transaction's rows of the entity: checks the action, the columns, the key and the
     * domains of every row before storing any; a new row whose key has the autokey prefix gets the
     * next key (noted in txMap and newKeys). Throws with the reason when the transaction is refused.
     */
    private String apply(String entity, String action, JSONObject request, JSONArray txMap, Map<String, String> newKeys) throws Exception {
        Table t = tables.get(entity);
        if (t == null || t.selection) {
            throw new Exception("Unknown entity " + entity);
        }
        if (!t.actions.contains(action)) {
            throw new Exception("Action " + action + " is not defined for " + entity);
        }
        JSONArray changes = null;
        for (String k : request.keySet()) {
            if (k.equalsIgnoreCase(entity)) {
                changes = request.getJSONArray(k);
            }
        }
        if (changes == null || changes.length() == 0) {
            throw new Exception("No " + entity + " rows in the transaction");
        }
        List<Map<String, String>> checked = new ArrayList<>();
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            Map<String, String> values = new LinkedHashMap<>();
            for (String k : change.keySet()) {
                String col = null;
                for (String c : t.columns) {
                    if (c.equalsIgnoreCase(k)) {
                        col = c;
                    }
                }
                if (col != null) {
                    values.put(col, change.isNull(k) ? "" : change.getString(k));
                } else if (!k.equalsIgnoreCase("_id") && !k.equalsIgnoreCase("ISDIRTY")) {
                    throw new Exception("Unknown column " + k + " of " + entity);
                }
            }
            String key = values.get(t.key);
            if (key == null || key.length() == 0) {
                throw new Exception("Missing " + t.key + " of " + entity);
            }
            for (Map.Entry<String, String> d : t.domains.entrySet()) {
                String value = values.get(d.getKey());
                if (value != null && value.length() > 0 && !inDomain(d.getValue(), value)) {
                    throw new Exception(value + " is not a valid " + d.getKey() + " (domain " + d.getValue() + ")");
                }
            }
            checked.add(values);
        }
        List<String> keys = new ArrayList<>();
        for (Map<String, String> values : checked) {
            String key = values.get(t.key);
            if (find(t, key) == null && t.keyIsAutokey && key.startsWith(t.autokeyPrefix)) {
                String newKey = nextKey(t);
                values.put(t.key, newKey);
                newKeys.put(t.name + "." + key, newKey);
                txMap.put(new JSONObject().put("entityname", t.name).put("columns", new JSONArray()
                        .put(new JSONObject().put("column", t.key).put("old", key).put("new", newKey))));
            }
            put(t, values);
            keys.add(values.get(t.key));
        }
        return entity + " " + keys + " " + action + " applied";
    }

    /** Whether a selection table (DOMAINID, VALUE) lists the value in the domain. */
    private boolean inDomain(String domain, String value) throws Exception {
        for (Table t : tables.values()) {
            if (t.selection && t.columns.contains("DOMAINID") && t.columns.contains("VALUE")) {
                for (Row r : rows.get(t.name)) {
                    if (domain.equals(r.values.get("DOMAINID")) && value.equals(r.values.get("VALUE"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Keeps an uploaded file as a new DOCLINKS row and an upload; answers its DOCINFOID. */
    synchronized String storeDocument(String ownerTable, String ownerId, String docName, String docDesc, String docType, String fileName,
            byte[] content) throws Exception {
        Table t = tables.get("DOCLINKS");
        String id = nextKey(t);
        File file = new File(workDir, "doc" + id + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        docFiles.put(id, file);
        Map<String, String> values = new LinkedHashMap<>();
        values.put("DOCINFOID", id);
        values.put("OWNERTABLE", ownerTable);
        values.put("OWNERID", ownerId);
        values.put("DOCNAME", docName);
        values.put("DESCRIPTION", docDesc);
        values.put("URLNAME", fileName);
        put(t, values);
        uploads.add(new JSONObject().put("DOCINFOID", id).put("ownerTable", ownerTable).put("ownerId", ownerId).put("docName", docName)
                .put("docDesc", docDesc).put("docType", docType).put("fileName", fileName).put("size", content.length).put("path", file.getPath()));
        return id;
    }

    /** The content of the DOCLINKS row's document (uploaded, else data/docs/<URLNAME>), or null when there is no such row. */
    synchronized byte[] document(String docInfoId) throws Exception {
        Row r = find(tables.get("DOCLINKS"), docInfoId);
        if (r == null) {
            return null;
        }
        File f = docFiles.get(docInfoId);
        return f != null ? Files.readAllBytes(f.toPath()) : resource("docs/" + r.values.get("URLNAME"));
    }

    synchronized String documentName(String docInfoId) {
        return find(tables.get("DOCLINKS"), docInfoId).values.get("URLNAME");
    }

    /**
     * The zipped SQLite database of the SQLite sync (download.sqlite): every table with all its rows; with
     * since >= 0 a table with a DELTA_ACTION holds only the rows changed since (TXDBACTION R) and the keys
     * deleted since (D). Only the full one has the indexes. TBL_TXTIME holds the timestamp of the next delta.
     */
    synchronized File buildSqliteZip(long since, String timestamp) throws Exception {
        File db = new File(workDir, "db" + UUID.randomUUID() + ".sqlite");
        Class.forName("org.sqlite.JDBC");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
            Statement st = c.createStatement();
            for (Table t : tables.values()) {
                boolean deltaRows = since >= 0 && t.delta;
                StringBuilder create = new StringBuilder("CREATE TABLE " + t.name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
                StringBuilder insert = new StringBuilder("INSERT INTO " + t.name + " (" + String.join(", ", t.columns));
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
                PreparedStatement ps = c.prepareStatement(insert.append(") VALUES (").append(marks).append(")").toString());
                for (Map<String, String> row : rows(t, deltaRows ? since : -1)) {
                    int i = 1;
                    for (String col : t.columns) {
                        ps.setString(i++, row.get(col));
                    }
                    ps.executeUpdate();
                }
                ps.close();
                if (deltaRows) {
                    for (String key : deletedKeys(t, since)) {
                        ps = c.prepareStatement("INSERT INTO " + t.name + " (" + t.key + ", TXDBACTION) VALUES (?, 'D')");
                        ps.setString(1, key);
                        ps.executeUpdate();
                        ps.close();
                    }
                }
                if (since < 0) {
                    for (Map.Entry<String, String> index : t.indexes.entrySet()) {
                        st.execute("CREATE INDEX " + index.getKey() + " ON " + t.name + " (" + index.getValue() + ")");
                    }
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
        File zip = new File(workDir, db.getName() + ".zip");
        zip(zip, new String[] { "download.sqlite" }, new byte[][] { Files.readAllBytes(db.toPath()) });
        db.delete();
        return zip;
    }

    /** Writes a zip of the named entries; a null content makes an empty entry (a folder when its name ends in /). */
    static void zip(File file, String[] names, byte[][] contents) throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < names.length; i++) {
            zip.putNextEntry(new ZipEntry(names[i]));
            if (contents[i] != null) {
                zip.write(contents[i]);
            }
            zip.closeEntry();
        }
        zip.close();
    }

    /** A table the configuration declares. */
    static class Table {
        String name;
        /** The unique key column. */
        String key;
        /** The prefix of the keys the app gives rows made offline (autokeyprefix, default OFFLN). */
        String autokeyPrefix;
        /** A SELECTION (read-only lists such as domains) rather than an ENTITY. */
        boolean selection;
        /** The table has a DELTA_ACTION. */
        boolean delta;
        boolean keyIsAutokey;
        final List<String> columns = new ArrayList<>();
        /** The domain of each column that has one. */
        final Map<String, String> domains = new LinkedHashMap<>();
        /** The columns of each index, by the index's name. */
        final Map<String, String> indexes = new LinkedHashMap<>();
        final Set<String> actions = new LinkedHashSet<>();
    }

    static class Row {
        final Map<String, String> values = new LinkedHashMap<>();
        /** When the row last changed; a row read from data/ starts a whole second before its reading, before any sync timestamp. */
        long changed = System.currentTimeMillis() / 1000 * 1000 - 1000;
    }
}
