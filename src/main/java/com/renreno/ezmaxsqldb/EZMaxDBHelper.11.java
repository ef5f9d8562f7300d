package com.renreno.ezmaxsqldb;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ch.hsr.geohash.GeoHash;

import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.renreno.ezmaxandroid.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZMaxDBHelper extends SQLiteOpenHelper {
    private static Context mContext;
    private static Object object = new Object();

    public void createOfflineClusterMapData(String query, String mapName, int dbPath, ArrayList<String> xyFieldName, JSONObject whereMap, HashMap<String, GeodatabaseFeatureTable> layerList, HashMap<String, ServiceFeatureTable> featureTableList, SpatialReference mapSpatialReference) {
        SQLiteDatabase db = this.getWritableDatabase();
        String tblPrefix = "";
        String idxPrefix = "";
        if(dbPath == 1) {
            tblPrefix = "TBL_MAP_";
            idxPrefix = "GEOHASH_INDEX_";
        } else {
            tblPrefix = "TBL_MAP_OFFLN_";
            idxPrefix = "GEOHASH_INDEX_OFFLN_";
        }
        try {
            db.execSQL("DROP TABLE IF EXISTS " + tblPrefix + mapName);
            db.execSQL("CREATE TABLE " + tblPrefix + mapName + " AS " + query);
            db.execSQL("ALTER TABLE " + tblPrefix + mapName + " ADD GEOHASH TEXT");

            if(whereMap.length() > 0) {
                Cursor tempCursor = db.rawQuery(query + " LIMIT 1", null);
                if(tempCursor.getCount() > 0) {
                    if(tempCursor.getColumnIndex(xyFieldName.get(1)) == -1) {
                        db.execSQL("ALTER TABLE " + tblPrefix + mapName + " ADD " + xyFieldName.get(1) + " TEXT");
                    }
                    if(tempCursor.getColumnIndex(xyFieldName.get(0)) == -1) {
                        db.execSQL("ALTER TABLE " + tblPrefix + mapName + " ADD " + xyFieldName.get(0) + " TEXT");
                    }
                }
            }

            db.execSQL("CREATE INDEX " + idxPrefix + mapName + " ON " + tblPrefix + mapName + " (GEOHASH);");
            db.beginTransaction();
            Cursor cursor = db.rawQuery("SELECT * FROM " + tblPrefix + mapName, null);
            if(whereMap.length() == 0) {
                while (cursor.moveToNext()) {
                    String temp = cursor.getString(cursor.getColumnIndex("_id"));
                    double x = cursor.getDouble(cursor.getColumnIndex(xyFieldName.get(1)));
                    double y = cursor.getDouble(cursor.getColumnIndex(xyFieldName.get(0)));
                    String geoString = GeoHash.geoHashStringWithCharacterPrecision(y, x, 12);
                    db.execSQL("UPDATE " + tblPrefix + mapName + " SET GEOHASH = '" + geoString + "' WHERE _id = " + temp);
                }


            } else if(layerList != null && featureTableList != null) {
                String sql = "";


                Iterator<String> iter = whereMap.keys();
                try{
                    while(iter.hasNext()) {
                        for(int i = 0; i < cursor.getCount(); i++) {
                            String key = iter.next();
                            String value = whereMap.getString(key);
                            String dbVal = cursor.getString(cursor.getColumnIndex(key));
                            if(sql.length() == 0) {
                                if(i == 0) {
                                    sql += value + " in ('" + dbVal + "'";
                                } else {
                                    sql += ", '" + dbVal + "'";
                                }
                            } else {
                                if(i == 0) {
                                    sql += " AND " + value + " in ('" + dbVal + "'";
                                } else {
                                    sql += ", '" + dbVal + "'";
                                }
                            }
                        }
                        sql += ")";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ArrayList<Feature> resultList = new ArrayList<>();
                try{
                    QueryParameters params = new QueryParameters();
                    params.setWhereClause(sql);

                    Iterator<Map.Entry<String, GeodatabaseFeatureTable>> gbIter = layerList.entrySet().iterator();
                    while(gbIter.hasNext()) {
                        GeodatabaseFeatureTable temp = gbIter.next().getValue();
                        FeatureQueryResult tempResult = temp.queryFeaturesAsync(params).get();
                        for(Feature feature : tempResult) {
                            resultList.add(feature);
                        }
                    }

                    Iterator<Map.Entry<String, ServiceFeatureTable>> tbIter = featureTableList.entrySet().iterator();
                    while(tbIter.hasNext()) {
                        ServiceFeatureTable temp = tbIter.next().getValue();
                        FeatureQueryResult tempResult = temp.queryFeaturesAsync(params).get();
                        for(Feature feature : tempResult) {
                            resultList.add(feature);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try{
                    Iterator<Feature> resultIter = resultList.iterator();
                    while (resultIter.hasNext()) {
                        String updateQuery = "";
                        List<Object> updateArgs = new ArrayList<>();
                        Feature temp = resultIter.next();
                        // continues with the key iterator used to build the query above
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = whereMap.getString(key);
                            String featureValue = temp.getAttributes().get(value).toString();
                            if(updateQuery.length() == 0) {
                                updateQuery += key + "=?";
                            } else {
                                updateQuery += " AND " + key + "=?";
                            }
                            updateArgs.add(featureValue);
                        }

                        Point emmaPoint = getGeometryPoint(temp.getGeometry());
                        if(emmaPoint == null) {
                            continue;
                        }

                        Point epsg4326Point = (Point)GeometryEngine.project(emmaPoint, SpatialReference.create(4326));
                        String geoString = GeoHash.geoHashStringWithCharacterPrecision(epsg4326Point.getY(), epsg4326Point.getX(), 12);

                        Point geohashPoint = (Point)GeometryEngine.project(emmaPoint, mapSpatialReference);
                        try {
                            List<Object> bindArgs = new ArrayList<>();
                            bindArgs.add(geoString);
                            bindArgs.add(String.valueOf(geohashPoint.getY()));
                            bindArgs.add(String.valueOf(geohashPoint.getX()));
                            bindArgs.addAll(updateArgs);
                            db.execSQL("UPDATE " + tblPrefix + mapName + " SET GEOHASH = ?," + xyFieldName.get(0) + " = ?,"+ xyFieldName.get(1) + " = ? where " + updateQuery, bindArgs.toArray());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        } catch (SQLException e) {
            throw new RuntimeException(String.format(mContext.getString(R.string.runtime_database_sql_error), e.getMessage()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.close();
        }
    }

    private Point getGeometryPoint(Geometry geometry) {
        Point emmaPoint = new Point(0, 0);
        try {
            if (geometry.getGeometryType() == GeometryType.ENVELOPE) {
                emmaPoint = ((Envelope) geometry).getCenter();
            } else if (geometry.getGeometryType() == GeometryType.MULTIPOINT) {
                emmaPoint = ((Multipoint) geometry).getPoints().get(0);
            } else if (geometry.getGeometryType() == GeometryType.POINT) {
                emmaPoint = (Point) geometry;
            } else if (geometry.getGeometryType() == GeometryType.POLYGON) {
                emmaPoint = (Point) ((Polygon) geometry).getParts().getPartsAsPoints().iterator().next();
            } else if (geometry.getGeometryType() == GeometryType.POLYLINE) {
                emmaPoint = (Point) ((Polyline) geometry).getParts().getPartsAsPoints().iterator().next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  emmaPoint;
    }

    public JSONArray getGroupHash(int groupWord, Envelope bound, String jointQuery, List<String> tableList, int dbPath) {
        SQLiteDatabase db = this.getWritableDatabase();
        String tblPrefix = "";
        JSONArray jArr = new JSONArray();
        try {
            if(dbPath == 1) {
                tblPrefix = "TBL_MAP_";
            } else {
                tblPrefix = "TBL_MAP_OFFLN_";
            }
            String clusterSQL = "SELECT TBL_MAP_TEMP.GEOHASH AS GEOHASH, COUNT(TBL_MAP_TEMP._id) AS CLUSTER_COUNT,AVG(TBL_MAP_TEMP.LONGITUDEX) AS EMMAVEX, AVG(TBL_MAP_TEMP.LATITUDEY) AS EMMAVEY, (CASE WHEN COUNT(TBL_MAP_TEMP._id)=1 THEN TBL_MAP_TEMP._id ELSE -1 END) AS _id,(CASE WHEN COUNT(TBL_MAP_TEMP._id)=1 THEN TBL_MAP_TEMP.MAPTBL ELSE '' END) AS MAP_TABLE_NAME FROM (" + jointQuery + ") TBL_MAP_TEMP WHERE CAST(LONGITUDEX as float) BETWEEN " + bound.getXMin() + " AND " + bound.getXMax() + " AND CAST(LATITUDEY as float) BETWEEN " + bound.getYMin() + " AND " + bound.getYMax() + " GROUP BY SUBSTR(GEOHASH, 1, " + groupWord + ")";
            Cursor cursor = db.rawQuery(clusterSQL,null);
            while(cursor.moveToNext()) {
                JSONObject jObj = new JSONObject();
                for(int i = 0; i < cursor.getColumnCount(); i++) {
                    if(cursor.getColumnName(i).equalsIgnoreCase("EMMAVEX") || cursor.getColumnName(i).equalsIgnoreCase("EMMAVEY")) {
                        jObj.put(cursor.getColumnName(i), "" + cursor.getDouble(i));
                    } else {
                        jObj.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                int clusterCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("CLUSTER_COUNT")));
                if(clusterCount > 1) {
                    if (cursor.getString(cursor.getColumnIndex("MAP_TABLE_NAME")).length() > 0) {
                        Cursor cursorAll = db.rawQuery("SELECT _id FROM " + cursor.getString(cursor.getColumnIndex("MAP_TABLE_NAME")) + " WHERE GEOHASH = ?", new String[] { cursor.getString(cursor.getColumnIndex("GEOHASH")) });
                        String idStr = "";
                        while (cursorAll.moveToNext()) {
                            String id = cursorAll.getString(cursorAll.getColumnIndex("_id"));
                            idStr += id + ",";
                        }
                        jObj.put("_id", idStr.substring(0, idStr.lastIndexOf(",")));

                    } else {
                        String idStr = "";
                        int qtCount = 0;
                        for(int i = 0; i < tableList.size(); i++) {
                            String tblName = tableList.get(i);
                            if(checkTableExist(db, tblPrefix + tblName)) {
                                Cursor cursorAll = db.rawQuery("SELECT _id FROM " + tblPrefix + tblName + " WHERE GEOHASH = ?", new String[] { cursor.getString(cursor.getColumnIndex("GEOHASH")) });
                                while (cursorAll.moveToNext()) {
                                    String id = cursorAll.getString(cursorAll.getColumnIndex("_id"));
                                    idStr += tblName + "_" + id + ",";
                                    qtCount += 1;
                                }
                                cursorAll.close();
                            }
                        }
                        jObj.put("_id", idStr.substring(0, idStr.lastIndexOf(",")));
                        if(clusterCount == qtCount) {
                            jObj.put("ISSAMEXYCLUSTER", true);
                        } else {
                            jObj.put("ISSAMEXYCLUSTER", false);
                        }
                    }
                } else {
                    jObj.put("ISSAMEXYCLUSTER", true);
                }
                jArr.put(jObj);
            }
            cursor.close();
            db.close();
        } catch(Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.close();
        }

        return jArr;
    }

    public JSONObject getDataWithId(String idStr, String selectTable, Envelope envelope, ArrayList<String> xyFieldName, SpatialReference mapSpatialReference, int dbPath) {
        SQLiteDatabase db = this.getWritableDatabase();
        String tblPrefix = "";

        JSONObject result = new JSONObject();
        JSONArray jArr = new JSONArray();
        try {
            if(dbPath == 1) {
                tblPrefix = "TBL_MAP_";
            } else {
                tblPrefix = "TBL_MAP_OFFLN_";
            }
            String clusterSQL = "SELECT * FROM " + tblPrefix + selectTable + " WHERE _id IN (" + idStr + ")";
            Cursor cursor = db.rawQuery(clusterSQL, null);
            while(cursor.moveToNext()) {
                JSONObject jObj = new JSONObject();
                for(int i = 0; i < cursor.getColumnCount(); i++) {
                    String resultVal = "";
                    if (cursor.isNull(i)) {
                        resultVal = "";
                    } else {
                        resultVal = cursor.getString(i);
                    }
                    jObj.put(cursor.getColumnName(i), resultVal);
                }
                jObj.put("xmin", String.valueOf(envelope.getXMin()));
                jObj.put("xmax", String.valueOf(envelope.getXMax()));
                jObj.put("ymin", String.valueOf(envelope.getYMin()));
                jObj.put("ymax", String.valueOf(envelope.getYMax()));

                float point_x = Float.valueOf(jObj.getString(xyFieldName.get(1)));
                float point_y = Float.valueOf(jObj.getString(xyFieldName.get(0)));

                com.esri.arcgisruntime.geometry.Point geoPoint = new com.esri.arcgisruntime.geometry.Point(point_x, point_y, mapSpatialReference);
                Point epsg4326Point = (Point)GeometryEngine.project(geoPoint, SpatialReference.create(4326));
                jObj.put("emm4326_x", epsg4326Point.getX());
                jObj.put("emm4326_y", epsg4326Point.getY());

                jArr.put(jObj);
            }
            result.put(selectTable, jArr);
            cursor.close();
            db.close();

        } catch(Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.close();
        }

        return result;
    }
}
