// Stand-in for the app's server: the map's offline packages (download_maptpk_action,
// download_geodatabase_action, download_basemap_action of mapconfig.json's offlineMapDefs),
// zipped from the sites, blocks and geodatabases it defines and the rows of the data's tables.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** The zips the map's offline download fetches; a package is a JSON text the map's stand-ins read. */
final class MapAnswers {

    private MapAnswers() {
    }

    /**
     * The zip answering path with jsonParam, or null when the path is no download action or names
     * no known site block / geodatabase. Blocks hold "<siteid>-<blockid>.tpk": the block's extent
     * and the data-source rows inside it. Geodatabases hold "<geoId>.geodatabase" in the geodatabase
     * stand-in's JSON form, one table of points from the named table's rows. The basemap holds
     * "basemap.tpk" (and "basemap.vtpk" for vector offline maps) with the extent of all sites.
     */
    static byte[] offlineZip(Store store, String path, JSONObject param) throws Exception {
        JSONObject defs = store.mapConfig.optJSONObject("offlineMapDefs");
        if (defs == null) {
            return null;
        }
        JSONArray sites = defs.optJSONArray("sites");
        if (path.equals(AppServer.trimPath(defs.optString("download_maptpk_action")))) {
            for (int i = 0; sites != null && i < sites.length(); i++) {
                JSONObject site = sites.getJSONObject(i);
                JSONArray blocks = site.optJSONArray("siteBlocks");
                for (int j = 0; site.getString("siteid").equals(param.optString("siteid")) && j < blocks.length(); j++) {
                    JSONObject block = blocks.getJSONObject(j);
                    if (block.getString("blockid").equals(param.optString("blockid"))) {
                        JSONObject tpk = new JSONObject().put("siteid", site.getString("siteid")).put("blockid", block.getString("blockid"))
                                .put("timestamp", site.optString("timestamp")).put("extent", extent(block)).put("features", rowsInside(store, block));
                        return zip(site.getString("siteid") + "-" + block.getString("blockid") + ".tpk", tpk);
                    }
                }
            }
        } else if (path.equals(AppServer.trimPath(defs.optString("download_geodatabase_action")))) {
            JSONArray gdbs = defs.optJSONArray("geodatabases");
            for (int i = 0; gdbs != null && i < gdbs.length(); i++) {
                JSONObject gdb = gdbs.getJSONObject(i);
                if (gdb.getString("geoID").equals(param.optString("geoId")) && store.tables.containsKey(gdb.optString("table"))) {
                    return zip(gdb.getString("geoID") + ".geodatabase", new JSONObject().put("tables",
                            new JSONArray().put(pointTable(store, gdb.getString("table")))));
                }
            }
        } else if (path.equals(AppServer.trimPath(defs.optString("download_basemap_action")))) {
            JSONObject all = null;
            for (int i = 0; sites != null && i < sites.length(); i++) {
                JSONObject e = extent(sites.getJSONObject(i));
                all = all == null ? e : new JSONObject().put("xmin", Math.min(all.getDouble("xmin"), e.getDouble("xmin")))
                        .put("ymin", Math.min(all.getDouble("ymin"), e.getDouble("ymin"))).put("xmax", Math.max(all.getDouble("xmax"), e.getDouble("xmax")))
                        .put("ymax", Math.max(all.getDouble("ymax"), e.getDouble("ymax")));
            }
            JSONObject basemap = new JSONObject().put("name", "basemap").put("extent", all);
            return zip(store.mapConfig.optBoolean("isVectorOffline") ? "basemap.vtpk" : "basemap.tpk", basemap);
        }
        return null;
    }

    private static JSONObject extent(JSONObject o) throws Exception {
        return new JSONObject().put("xmin", o.getDouble("xmin")).put("ymin", o.getDouble("ymin"))
                .put("xmax", o.getDouble("xmax")).put("ymax", o.getDouble("ymax"));
    }

    /** The rows of every data source whose position lies inside the box, under their data source id. */
    private static JSONObject rowsInside(Store store, JSONObject box) throws Exception {
        JSONObject out = new JSONObject();
        JSONArray sources = store.mapConfig.getJSONArray("dataSources");
        for (int i = 0; i < sources.length(); i++) {
            JSONObject ds = sources.getJSONObject(i);
            JSONArray rows = new JSONArray();
            for (Map<String, String> row : store.rows(store.tables.get(ds.getString("table")), -1)) {
                double[] xy = position(ds, row);
                if (xy != null && xy[0] >= box.getDouble("xmin") && xy[0] <= box.getDouble("xmax")
                        && xy[1] >= box.getDouble("ymin") && xy[1] <= box.getDouble("ymax")) {
                    rows.put(new JSONObject(row));
                }
            }
            out.put(ds.getString("dataSourceId"), rows);
        }
        return out;
    }

    /** A geodatabase table of the table's rows as points, placed by the first data source on that table. */
    private static JSONObject pointTable(Store store, String table) throws Exception {
        JSONArray sources = store.mapConfig.getJSONArray("dataSources");
        JSONObject ds = null;
        for (int i = 0; ds == null && i < sources.length(); i++) {
            ds = table.equals(sources.getJSONObject(i).optString("table")) ? sources.getJSONObject(i) : null;
        }
        JSONArray features = new JSONArray();
        for (Map<String, String> row : store.rows(store.tables.get(table), -1)) {
            double[] xy = ds == null ? null : position(ds, row);
            if (xy != null) {
                features.put(new JSONObject().put("attributes", new JSONObject(row))
                        .put("geometry", new JSONObject().put("x", xy[0]).put("y", xy[1])));
            }
        }
        return new JSONObject().put("name", table).put("serviceLayerId", 0).put("wkid", store.mapConfig.optInt("spatialReference", 4326))
                .put("color", "#1C8BC7").put("features", features);
    }

    /** {x, y} of a row by the data source's latlngMap, or null when the row has no position. */
    private static double[] position(JSONObject ds, Map<String, String> row) throws Exception {
        String lat = row.get(ds.getJSONObject("latlngMap").getString("latitude"));
        String lon = row.get(ds.getJSONObject("latlngMap").getString("longitude"));
        if (lat == null || lon == null || lat.length() == 0 || lon.length() == 0) {
            return null;
        }
        return new double[] { Double.parseDouble(lon), Double.parseDouble(lat) };
    }

    private static byte[] zip(String name, JSONObject content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.toString(2).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
