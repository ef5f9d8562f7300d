// Stand-in for the ArcGIS Runtime API (no registry serves it): a local geodatabase file.
package com.esri.arcgisruntime.data;

import android.graphics.Color;
import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.PartCollection;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.loadable.LoadableBase;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.Symbol;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geodatabase file. A file that can't be read fails to load. A readable file holding JSON of this
 * form lists its tables; any other readable file (e.g. a real SQLite geodatabase) loads with none:
 * {"tables": [{"name": "Hydrants", "serviceLayerId": 0, "wkid": 4326, "color": "#FF0000",
 *   "features": [{"attributes": {"ID": 1, "NAME": "H1"}, "geometry": {"x": 10.7, "y": 59.9}}]}]}
 * Geometry: {"x","y"} point, {"points": [[x,y],..]} multipoint, {"paths": [[[x,y],..],..]} polyline,
 * {"rings": [[[x,y],..],..]} polygon, {"xmin","ymin","xmax","ymax"} envelope. "wkid" defaults to 4326;
 * "color" (optional) gives the table a symbol (by the first feature's geometry) for its layer's legend.
 */
public class Geodatabase extends LoadableBase {
    private final String path;
    private final List<GeodatabaseFeatureTable> tables = new ArrayList<>();

    public Geodatabase(String path) {
        this.path = path;
    }

    @Override
    protected ArcGISRuntimeException doLoad() {
        ArcGISRuntimeException error = checkSource(path);
        if (error != null) {
            return error;
        }
        try {
            // A readable file that is not JSON, such as a real SQLite geodatabase, loads here with
            // no tables, whereas the ArcGIS Runtime opens such a file and exposes the tables
            // stored in it.
            if (!startsWithBrace(path)) {
                return null;
            }
            JSONArray list = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8))
                    .optJSONArray("tables");
            for (int i = 0; list != null && i < list.length(); i++) {
                tables.add(readTable(list.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            tables.clear();
            return new ArcGISRuntimeException("Can't read geodatabase " + path + ": " + e.getMessage());
        }
        return null;
    }

    /** True when the file's first non-blank character is '{' (a JSON geodatabase). */
    private static boolean startsWithBrace(String path) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            int c;
            do {
                c = in.read();
            } while (c != -1 && Character.isWhitespace(c));
            return c == '{';
        }
    }

    private static GeodatabaseFeatureTable readTable(JSONObject json) throws JSONException {
        SpatialReference sr = SpatialReference.create(json.optInt("wkid", 4326));
        JSONArray rows = json.optJSONArray("features");
        List<Feature> features = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Map<String, Object> attributes = new LinkedHashMap<>();
            JSONObject attrs = row.optJSONObject("attributes");
            for (Iterator<String> keys = attrs == null ? Collections.<String>emptyIterator() : attrs.keys(); keys.hasNext(); ) {
                String key = keys.next();
                attributes.put(key, attrs.isNull(key) ? null : attrs.get(key));
            }
            JSONObject geometry = row.optJSONObject("geometry");
            features.add(new Feature(attributes, geometry == null ? null : readGeometry(geometry, sr)));
        }
        Symbol symbol = null;
        if (json.has("color") && !features.isEmpty() && features.get(0).getGeometry() != null) {
            int color = Color.parseColor(json.getString("color"));
            switch (features.get(0).getGeometry().getGeometryType()) {
                case POINT: case MULTIPOINT:
                    symbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, color, 10);
                    break;
                case POLYLINE:
                    symbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, color, 2);
                    break;
                default:
                    symbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, color,
                            new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.BLACK, 1));
            }
        }
        GeodatabaseFeatureTable table = new GeodatabaseFeatureTable(json.getString("name"), json.optLong("serviceLayerId"), symbol);
        table.features.addAll(features);
        return table;
    }

    private static Geometry readGeometry(JSONObject json, SpatialReference sr) throws JSONException {
        if (json.has("x")) {
            return new Point(json.getDouble("x"), json.getDouble("y"), sr);
        }
        if (json.has("xmin")) {
            return new Envelope(json.getDouble("xmin"), json.getDouble("ymin"), json.getDouble("xmax"), json.getDouble("ymax"), sr);
        }
        if (json.has("points")) {
            return new Multipoint(readPoints(json.getJSONArray("points"), sr));
        }
        boolean rings = json.has("rings");
        JSONArray list = json.getJSONArray(rings ? "rings" : "paths");
        PartCollection parts = new PartCollection(sr);
        for (int i = 0; i < list.length(); i++) {
            parts.add(readPoints(list.getJSONArray(i), sr));
        }
        return rings ? new Polygon(parts) : new Polyline(parts);
    }

    private static PointCollection readPoints(JSONArray list, SpatialReference sr) throws JSONException {
        PointCollection points = new PointCollection(sr);
        for (int i = 0; i < list.length(); i++) {
            points.add(new Point(list.getJSONArray(i).getDouble(0), list.getJSONArray(i).getDouble(1), sr));
        }
        return points;
    }

    public List<GeodatabaseFeatureTable> getGeodatabaseFeatureTables() {
        return Collections.unmodifiableList(tables);
    }

    /** The table with this display name, or null. */
    public GeodatabaseFeatureTable getGeodatabaseFeatureTable(String name) {
        for (GeodatabaseFeatureTable table : tables) {
            if (table.getDisplayName().equals(name)) {
                return table;
            }
        }
        return null;
    }
}
