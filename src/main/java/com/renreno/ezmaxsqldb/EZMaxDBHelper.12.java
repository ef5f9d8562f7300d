package com.renreno.ezmaxsqldb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZMaxDBHelper extends SQLiteOpenHelper {

    public JSONObject getDataWithUniqueColumn(String columnName, String values, String tableName, ArrayList<String> coordinateColumns, SpatialReference spatialReference, int tableType) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        JSONObject result = new JSONObject();
        JSONArray rows = new JSONArray();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ");
            // tableType 1 selects the online map tables, anything else the offline ones
            query.append(tableType == 1 ? "TBL_MAP_" : "TBL_MAP_OFFLN_");
            query.append(tableName);
            query.append(" WHERE ");
            query.append(columnName);
            query.append(" IN (");
            query.append(values);
            query.append(")");
            Cursor cursor = writableDatabase.rawQuery(query.toString(), null);
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    String value = cursor.isNull(column) ? "" : cursor.getString(column);
                    row.put(cursor.getColumnName(column), value);
                }
                float xValue = Float.valueOf(row.getString(coordinateColumns.get(1)));
                float yValue = Float.valueOf(row.getString(coordinateColumns.get(0)));
                Point project = (Point) GeometryEngine.project(new Point(xValue, yValue, spatialReference), SpatialReference.create(4326));
                row.put("emm4326_x", project.getX());
                row.put("emm4326_y", project.getY());
                rows.put(row);
            }
            result.put(tableName, rows);
            cursor.close();
            writableDatabase.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            writableDatabase.close();
        }
        return result;
    }

    public JSONObject getDataWithCoordinates(double x, double y, String tableName, ArrayList<String> coordinateColumns, SpatialReference spatialReference, int tableType) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        JSONObject result = new JSONObject();
        JSONArray rows = new JSONArray();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ");
            query.append(tableType == 1 ? "TBL_MAP_" : "TBL_MAP_OFFLN_");
            query.append(tableName);
            query.append(" WHERE ");
            query.append(coordinateColumns.get(1));
            query.append(" = '");
            query.append(x);
            query.append("' AND ");
            query.append(coordinateColumns.get(0));
            query.append(" = '");
            query.append(y);
            query.append("'");
            Cursor cursor = writableDatabase.rawQuery(query.toString(), null);
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    String value = cursor.isNull(column) ? "" : cursor.getString(column);
                    row.put(cursor.getColumnName(column), value);
                }
                float xValue = Float.valueOf(row.getString(coordinateColumns.get(1)));
                float yValue = Float.valueOf(row.getString(coordinateColumns.get(0)));
                Point point = (Point) GeometryEngine.project(new Point(xValue, yValue, spatialReference), SpatialReference.create(4326));
                row.put("emm4326_x", point.getX());
                row.put("emm4326_y", point.getY());
                rows.put(row);
            }
            if (rows.length() > 0) {
                result.put(tableName, rows);
            }
            cursor.close();
            writableDatabase.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            writableDatabase.close();
        }
        return result;
    }

    public JSONObject getDataWithMixId(HashMap<String, String> idsByTable, Envelope envelope, Map<String, ArrayList<String>> coordinateColumnsByTable, SpatialReference spatialReference, int tableType) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        JSONObject result = new JSONObject();
        try {
            String tablePrefix = tableType == 1 ? "TBL_MAP_" : "TBL_MAP_OFFLN_";
            for (Map.Entry<String, String> entry : idsByTable.entrySet()) {
                String tableName = entry.getKey();
                StringBuilder query = new StringBuilder();
                query.append("SELECT * FROM ");
                query.append(tablePrefix);
                query.append(tableName);
                query.append(" WHERE _id IN (");
                query.append(entry.getValue());
                query.append(")");
                Cursor cursor = writableDatabase.rawQuery(query.toString(), null);
                JSONArray rows = new JSONArray();
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int column = 0; column < cursor.getColumnCount(); column++) {
                        String value = cursor.isNull(column) ? "" : cursor.getString(column);
                        row.put(cursor.getColumnName(column), value);
                    }
                    row.put("xmin", String.valueOf(envelope.getXMin()));
                    row.put("xmax", String.valueOf(envelope.getXMax()));
                    row.put("ymin", String.valueOf(envelope.getYMin()));
                    row.put("ymax", String.valueOf(envelope.getYMax()));
                    ArrayList<String> coordinateColumns = coordinateColumnsByTable.get(tableName);
                    float xValue = Float.valueOf(row.getString(coordinateColumns.get(1)));
                    float yValue = Float.valueOf(row.getString(coordinateColumns.get(0)));
                    Point point = (Point) GeometryEngine.project(new Point(xValue, yValue, spatialReference), SpatialReference.create(4326));
                    row.put("emm4326_x", point.getX());
                    row.put("emm4326_y", point.getY());
                    rows.put(row);
                }
                result.put(tableName, rows);
                cursor.close();
            }
            writableDatabase.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            writableDatabase.close();
        }
        return result;
    }

    public JSONObject getDataWithSearchQuery(String tableName, String query, ArrayList<String> coordinateColumns, SpatialReference spatialReference) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        JSONObject result = new JSONObject();
        JSONArray rows = new JSONArray();
        try {
            Cursor cursor = writableDatabase.rawQuery(query, null);
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    String value = cursor.isNull(column) ? "" : cursor.getString(column);
                    row.put(cursor.getColumnName(column), value);
                }
                float xValue = Float.valueOf(row.getString(coordinateColumns.get(1)));
                float yValue = Float.valueOf(row.getString(coordinateColumns.get(0)));
                Point point = (Point) GeometryEngine.project(new Point(xValue, yValue, spatialReference), SpatialReference.create(4326));
                row.put("emm4326_x", point.getX());
                row.put("emm4326_y", point.getY());
                rows.put(row);
            }
            if (rows.length() > 0) {
                result.put(tableName, rows);
            }
            cursor.close();
            writableDatabase.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            writableDatabase.close();
        }
        return result;
    }

    public boolean checkTableExistence(String tableName) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        try {
            return checkTableExist(writableDatabase, tableName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            writableDatabase.close();
        }
    }

    public String getMapDocUrl(String ownerEntity, String ownerEntityId) {
        String docUrl = "";
        try {
            Cursor cursor = getWritableDatabase().rawQuery("SELECT DOCURLNAME FROM EMMDOCINFO WHERE OWNERENTITY = ? AND OWNERENTITYID = ? AND MESSAGE IS NULL ORDER BY _ID DESC LIMIT 1", new String[]{ownerEntity, ownerEntityId});
            if (cursor.moveToFirst()) {
                docUrl = cursor.getString(0);
            }
            if (docUrl.length() > 0) {
                String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(docUrl);
                String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
                // image documents are copied to the offline map document folder
                if (mimeTypeFromExtension != null && mimeTypeFromExtension.contains("image")) {
                    EZMaxMediaUtil.bCopyFile(docUrl, Environment.getExternalStorageDirectory() + "/EMM Folders/offlinemapdoc");
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return docUrl;
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
