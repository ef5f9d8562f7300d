package com.renreno.ezmaxmap;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.LinearUnitId;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.geometry.Unit;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZMapActivity extends FragmentActivity {
  private MapView mMapView;

  private String mDataQueryLimitRadius = "";
  private String mDataQueryLimitUnit = "";

  private GraphicsOverlayNameMapping gonMapping = new GraphicsOverlayNameMapping();
  private int mConnectionMode;
  private int mSpatialReference;

  private List<String> mEsriDataHeader;
  private List<String> mListDataHeader;

  private ProgressBar mMapviewProgressbar;

  private HashMap<String, GraphicsOverlay> mGraphicLayersMap;
  private ArrayList<String> mDataSourceKeyArray;
  private ArrayList<String> mDataSourceTitleArray;
  private HashMap<String, Boolean> mDataSourceToLoadMap;

  private HashMap<String, List<String>> mListChildData;
  private HashMap<String, List<Bitmap>> mListChildImage;
  private HashMap<String, GraphicsOverlay> mDataSourceKeyGraphicLayersMap;
  private Map<String, List<String>> mDsKeyCategoryMap;

  private Map<String, Bitmap> mMapMarkerBitmap;
  private Envelope mCurEnvelope = null;

  private double mCenterLat;
  private double mCenterLog;

  private Map<String, String> mDsCategoryTitleMap;
  private Map<String, Boolean> mDsCategoryOfflineUseMap;

  private EZMapJsonObject mMapJsonObject;
  private SharedPreferences mAppPrefs;

  private Envelope mRadiusEnvelope = null;

  // Returns the query bounds as a JSON string, widened to the configured radius when one is set
  private String getExtentBounds() {
    Envelope mapViewEnvelope;
    Envelope shiftedMapEnvelop;
    Envelope mapExtent;
    Point pMin, pMax;
    String qMapBounds = null;
    try {
      mapViewEnvelope = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent();
      SpatialReference srWGS84 = SpatialReference.create(mSpatialReference);

      pMin = new Point(mapViewEnvelope.getXMin(), mapViewEnvelope.getYMin(), srWGS84);
      pMax = new Point(mapViewEnvelope.getXMax(), mapViewEnvelope.getYMax(), srWGS84);

      pMin = (Point) GeometryEngine.project(pMin, mMapView.getSpatialReference());
      pMax = (Point) GeometryEngine.project(pMax, mMapView.getSpatialReference());

      mapExtent = new Envelope(pMin, pMax);
      double xMin = pMin.getX();
      double yMin = pMin.getY();
      double xMax = pMax.getX();
      double yMax = pMax.getY();

      // Only the first call can widen the bounds to the radius. Later calls replace the cached
      // envelope only when the view leaves it.
      if (mCurEnvelope == null) {
        if (mDataQueryLimitRadius.length() > 0 && mDataQueryLimitUnit.length() > 0) {
          LinearUnit linearUnit = new LinearUnit(LinearUnitId.MILES);

          // Unknown or unlisted unit strings fall back to miles.
          switch (mDataQueryLimitUnit) {
            case "KILO":
              linearUnit = new LinearUnit(LinearUnitId.KILOMETERS);
              break;

            case "METER":
              linearUnit = new LinearUnit(LinearUnitId.METERS);
              break;

            case "MILE_US":
              linearUnit = new LinearUnit(LinearUnitId.MILES);
              break;
          }

          Unit.fromUnitId(linearUnit.getUnitId());
          // The radius is converted into the map's own unit, so the map's spatial reference needs
          // a linear unit; otherwise the cast throws and null is returned.
          double radius = (double) linearUnit.convertTo((LinearUnit) mMapView.getSpatialReference().getUnit(), Double.valueOf(mDataQueryLimitRadius));

          // The radius is a half-width. With a radius of 5 miles on a map in meters, this gives
          // about 8046.72 m, so the box is about 16093.44 m on each side.
          double radiusWidth = radius * 2;
          double radiusHeight = radius * 2;
          Point newPin = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent().getCenter();
          Envelope radiusEnvelope = new Envelope(newPin, radiusWidth, radiusHeight);
          Point pRMin = new Point(radiusEnvelope.getXMin(), radiusEnvelope.getYMin(), mMapView.getSpatialReference());
          Point pRMax = new Point(radiusEnvelope.getXMax(), radiusEnvelope.getYMax(), mMapView.getSpatialReference());

          pRMin = (Point) GeometryEngine.project(pRMin, srWGS84);
          pRMax = (Point) GeometryEngine.project(pRMax, srWGS84);

          shiftedMapEnvelop = new Envelope(pRMin.getX(), pRMin.getY(), pRMax.getX(), pRMax.getY(), mMapView.getSpatialReference());

          // If the radius box already holds the view, the view extent is used. Otherwise the
          // radius box is used and kept in mRadiusEnvelope, so later moves recenter it.
          if (GeometryEngine.contains(shiftedMapEnvelop, mapExtent)) {
            // current map extent
            mCurEnvelope = new Envelope(xMin, yMin, xMax, yMax, mMapView.getSpatialReference());
          } else {
            // bigger map extent
            mCurEnvelope = shiftedMapEnvelop;
            mRadiusEnvelope = shiftedMapEnvelop;
          }
        } else {
          mCurEnvelope = new Envelope(xMin, yMin, xMax, yMax, mMapView.getSpatialReference());
        }
      } else {
        Envelope LCurEnvelope = new Envelope(xMin, yMin, xMax, yMax, mMapView.getSpatialReference());

        // Panning inside the cached envelope keeps the same bounds.
        if (!GeometryEngine.contains(mCurEnvelope, mapExtent)) {
          if (mRadiusEnvelope != null) {
            LinearUnit linearUnit = new LinearUnit(LinearUnitId.MILES);

            switch (mDataQueryLimitUnit) {
              case "KILO":
                linearUnit = new LinearUnit(LinearUnitId.KILOMETERS);
                break;

              case "METER":
                linearUnit = new LinearUnit(LinearUnitId.METERS);
                break;

              case "MILE_US":
                linearUnit = new LinearUnit(LinearUnitId.MILES);
                break;
            }

            double radius = (double) linearUnit.convertTo((LinearUnit) mMapView.getSpatialReference().getUnit(), Double.valueOf(mDataQueryLimitRadius));
            double radiusWidth = radius * 2;
            double radiusHeight = radius * 2;

            Point newPin = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent().getCenter();
            Envelope radiusEnvelope = new Envelope(newPin, radiusWidth, radiusHeight);
            Point pRMin = new Point(radiusEnvelope.getXMin(), radiusEnvelope.getYMin(), mMapView.getSpatialReference());
            Point pRMax = new Point(radiusEnvelope.getXMax(), radiusEnvelope.getYMax(), mMapView.getSpatialReference());

            pRMin = (Point) GeometryEngine.project(pRMin, srWGS84);
            pRMax = (Point) GeometryEngine.project(pRMax, srWGS84);

            shiftedMapEnvelop = new Envelope(pRMin.getX(), pRMin.getY(), pRMax.getX(), pRMax.getY(), mMapView.getSpatialReference());

            mCurEnvelope = shiftedMapEnvelop;
          } else {
            mCurEnvelope = LCurEnvelope;
          }
        }
      }

      // Coordinates are written as quoted strings, not as JSON numbers.
      qMapBounds = "{\"xmin\":\"" + String.valueOf(mCurEnvelope.getXMin()) + "\", \"xmax\":\"" + String.valueOf(mCurEnvelope.getXMax()) + "\", \"ymin\":\"" + String.valueOf(mCurEnvelope.getYMin()) + "\", \"ymax\":\"" + String.valueOf(mCurEnvelope.getYMax()) + "\"}";
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Returns null if any step above throws.
    return qMapBounds;
  }

  private void setupEsriGraphicLayer() {
    try {
      Bitmap b;
      mGraphicLayersMap = new HashMap<>();
      mDataSourceKeyGraphicLayersMap = new HashMap<>();
      mDsKeyCategoryMap = new HashMap<>();

      JSONArray arr = mMapJsonObject.getJSONArray("dataSources");
      if (arr.length() > 0) {
        for (int i = 0; i < arr.length(); i++) {
          JSONObject obj = arr.getJSONObject(i);
          String dataSourceKey = obj.getString("dataSourceId");
          String dataSourceTitle = obj.getString("title");
          String dataSourceCategory = obj.getString("category");
          b = null;
          if (mMapMarkerBitmap.containsKey(dataSourceKey)) {
            b = mMapMarkerBitmap.get(dataSourceKey);
          }
          GraphicsOverlay g = new GraphicsOverlay();


          // Each overlay is registered by data source key here and in
          // mDataSourceKeyGraphicLayersMap, and by title in mGraphicLayersMap; a repeated title
          // replaces the earlier entry.
          gonMapping.put(dataSourceKey, g);

          String dsTitle = mDsCategoryTitleMap.get(dataSourceCategory);

          // Groups data source titles under their category title in JSON order; the saved layer
          // preference relies on this same order.
          if (mDsKeyCategoryMap.containsKey(dsTitle)) {
            List<String> dsKeyArr = mDsKeyCategoryMap.get(dsTitle);
            dsKeyArr.add(dataSourceTitle);

            mDsKeyCategoryMap.put(dsTitle, dsKeyArr);
          } else {
            List<String> dsKeyArr = new ArrayList<>();
            dsKeyArr.add(dataSourceTitle);

            mDsKeyCategoryMap.put(dsTitle, dsKeyArr);
          }


          mDataSourceKeyGraphicLayersMap.put(dataSourceKey, g);
          mGraphicLayersMap.put(dataSourceTitle, g);

          // Mode 0 lists only categories flagged for offline use and mode 1 lists all of them; the
          // overlay is still added to the map in every mode.
          if(mConnectionMode == 0) {
            // Unboxing throws if the category has no offline flag, and the catch below then ends
            // the setup.
            if(mDsCategoryOfflineUseMap.get(dataSourceCategory)) {
              if (!mListDataHeader.contains(dsTitle) && !mListDataHeader.contains(dsTitle)) {
                mListDataHeader.add(dsTitle);
              }
              if (mListChildData.containsKey(dsTitle)) {
                List<String> grps = mListChildData.get(dsTitle);
                if (!grps.contains(dataSourceTitle)) {
                  grps.add(dataSourceTitle);
                  mListChildData.put(dsTitle, grps);
                }
              } else {
                List<String> grps = new ArrayList<>();
                grps.add(dataSourceTitle);
                mListChildData.put(dsTitle, grps);
              }
              if (mListChildImage.containsKey(dsTitle)) {
                List<Bitmap> grpImage = mListChildImage.get(dsTitle);
                // Sources that share one bitmap add it only once.
                if (!grpImage.contains(b)) {
                  grpImage.add(b);
                  mListChildImage.put(dsTitle, grpImage);
                }
              } else {
                List<Bitmap> grpImg = new ArrayList<>();
                grpImg.add(b);
                mListChildImage.put(dsTitle, grpImg);
              }
            }
          } else if(mConnectionMode == 1) {
            if (!mListDataHeader.contains(dsTitle) && !mListDataHeader.contains(dsTitle)) {
              mListDataHeader.add(dsTitle);
            }
            if (mListChildData.containsKey(dsTitle)) {
              List<String> grps = mListChildData.get(dsTitle);
              if (!grps.contains(dataSourceTitle)) {
                grps.add(dataSourceTitle);
                mListChildData.put(dsTitle, grps);
              }
            } else {
              List<String> grps = new ArrayList<>();
              grps.add(dataSourceTitle);
              mListChildData.put(dsTitle, grps);
            }
            if (mListChildImage.containsKey(dsTitle)) {
              List<Bitmap> grpImage = mListChildImage.get(dsTitle);
              if (!grpImage.contains(b)) {
                grpImage.add(b);
                mListChildImage.put(dsTitle, grpImage);
              }
            } else {
              List<Bitmap> grpImg = new ArrayList<>();
              grpImg.add(b);
              mListChildImage.put(dsTitle, grpImg);
            }
          }

          mMapView.getGraphicsOverlays().add(g);
        }


        // Restore saved layer visibility per category, or build and save defaults
        for (Map.Entry<String, List<String>> entry : mDsKeyCategoryMap.entrySet()) {
          String dsTitle = entry.getKey();
          List<String> dsTitleArray = entry.getValue();

          String shPref = mAppPrefs.getString("LayerPref_" + dsTitle, "");
          if (shPref.length() > 0) {
            String[] lPref = shPref.split(",");

            for (int j = 0; j < lPref.length; j++) {
              // Saved values are matched to data source titles by position in JSON order. Extra
              // saved entries are ignored, and titles with no saved entry keep their current
              // visibility.
              if(j <= dsTitleArray.size() - 1){
                if (mGraphicLayersMap.containsKey(dsTitleArray.get(j))) {
                  // Any value other than "true" (in any letter case) hides the layer.
                  mGraphicLayersMap.get(dsTitleArray.get(j)).setVisible(Boolean.valueOf(lPref[j]));
                }
              }
            }
          } else {
            // The first category without a saved preference rewrites the preferences of every
            // category from mDataSourceToLoadMap, overwriting any value saved earlier.
            for (Map.Entry<String, List<String>> entrys : mDsKeyCategoryMap.entrySet()) {
              SharedPreferences.Editor editor = mAppPrefs.edit();
              String dsTitles = entrys.getKey();
              List<String> dsTitleArra = entrys.getValue();
              String preference = "";
              for (String dsTitl : dsTitleArra) {
                // Titles map back to keys by position in the parallel title and key arrays; a
                // title missing from mDataSourceTitleArray gives index -1, the get throws, and the
                // rest of the setup is skipped.
                if (mDataSourceToLoadMap.containsKey(mDataSourceKeyArray.get(mDataSourceTitleArray.indexOf(dsTitl)))) {
                  preference += "true" + ",";
                  mGraphicLayersMap.get(dsTitl).setVisible(true);
                } else {
                  preference += "false" + ",";
                  mGraphicLayersMap.get(dsTitl).setVisible(false);
                }
              }
              // Drops the trailing comma, so "true,false," is stored as "true,false". Each list
              // holds at least one title, so a comma is always present.
              preference = preference.substring(0, preference.lastIndexOf(","));
              editor.putString("LayerPref_" + dsTitles, preference);
              editor.commit();
            }
          }
        }
        // The cluster overlay is added after all data source overlays, so it draws above them.
        GraphicsOverlay g = new GraphicsOverlay();
        gonMapping.put("mixedClusterLayer", g);
        mDataSourceKeyGraphicLayersMap.put("mixedClusterLayer", g);
        mGraphicLayersMap.put("mixedClusterLayer", g);
        // Point takes x as longitude and y as latitude.
        Point pMarker = new Point(mCenterLog, mCenterLat, SpatialReference.create(mSpatialReference));
        pMarker = (Point) GeometryEngine.project(pMarker, mMapView.getSpatialReference());
        SimpleMarkerSymbol pointSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.RED, 10);
        Graphic g1 = new Graphic(pMarker, pointSymbol);
        g.getGraphics().add(g1);
        mMapView.getGraphicsOverlays().add(g);
        // The cluster layer's preference is a single boolean, not a list.
        String str = mAppPrefs.getString("LayerPref_mixedClusterLayer", "");

        if(str.length() > 0){
          g.setVisible(Boolean.valueOf(str));
        } else {
          g.setVisible(true);
        }
      } else {
        // Without data sources no overlays are added, so the progress bar is hidden here.
        mMapviewProgressbar.setVisibility(View.GONE);
      }

      // Esri headers are appended after the data source categories, skipping any already listed.
      for (String str : mEsriDataHeader) {
        if (!mListDataHeader.contains(str)) {
          mListDataHeader.add(str);
        }
      }
    } catch (Exception e) {
      // An exception stops the setup partway; overlays already added stay on the map.
      e.printStackTrace();
    }
  }
}
