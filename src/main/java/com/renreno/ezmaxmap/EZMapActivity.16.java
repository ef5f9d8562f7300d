package com.renreno.ezmaxmap;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.TileCache;
import com.esri.arcgisruntime.data.VectorTileCache;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.ArcGISVectorTiledLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.layers.LegendInfo;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZMapActivity extends FragmentActivity {

    private MapView mMapView;
    private SharedPreferences mAppPrefs;
    private Context mContext = this;
    private EZMapVarsObject mMapVarsObject;
    private int mConnectionMode;
    private List<String> mEsriDataHeader;
    private HashMap<String, List<String>> mListChildData;
    private String mHttpStr = "";
    private String mHostUrl = "";
    private String mServerToken = "";
    private HashMap<String, List<Bitmap>> mListChildImage;
    private HashMap<String, List<FeatureLayer>> mEsriFeatureLayerMap;
    private HashMap<String, String> mFeatureLayerAlias;
    private EZMapJsonObject mMapJsonObject;
    private LinkedHashMap<String, String> mEsriMapServersDisplayNameMap;
    private ListView mOfflineSiteListView;
    private boolean isVectorOnline = false;
    private boolean isResetArea = false;
    private ArrayList<String> mEsriMapModulesIdArray;
    private GraphicsOverlay mDownloadLayer = new GraphicsOverlay();
    private GraphicsOverlay mDownloadUILayer = new GraphicsOverlay();

    /**
     * Fetches the shared basemap, then every block of the site that is new or outdated, then the
     * site's geodatabases, updating the list row's progress as it goes. Map and adapter changes
     * are posted to the UI thread. Any exception stops the remaining steps and is only printed.
     */
    private void downloadOfflineTiles(final SiteItem siteItem) {
        try {
            SiteListAdapter adapterTemp = (SiteListAdapter) mOfflineSiteListView.getAdapter();
            File downloadFolder = mMapJsonObject.getMapDownloadFolder();
            final File geoFolder = mMapJsonObject.getMapGeoFolder();
            File basemapFolder = mMapJsonObject.getMapBasemapFolder();

            String downloadMapUrl = "";
            // The leading "/" check keeps exactly one slash between host and action. Both "/a" and
            // "a" give "<host>/a". The same rule applies to the next two URLs.
            if (mMapJsonObject.getOfflineMapDefs().optString("download_maptpk_action").startsWith("/"))
                downloadMapUrl = mHttpStr + mHostUrl + mMapJsonObject.getOfflineMapDefs().optString("download_maptpk_action");
            else
                downloadMapUrl = mHttpStr + mHostUrl + "/" + mMapJsonObject.getOfflineMapDefs().optString("download_maptpk_action");

            String geoDownloadUrl = "";
            if (mMapJsonObject.getOfflineMapDefs().optString("download_geodatabase_action").startsWith("/"))
                geoDownloadUrl = mHttpStr + mHostUrl + mMapJsonObject.getOfflineMapDefs().optString("download_geodatabase_action");
            else
                geoDownloadUrl = mHttpStr + mHostUrl + "/" + mMapJsonObject.getOfflineMapDefs().optString("download_geodatabase_action");

            String basemapDownloadUrl = "";
            if (mMapJsonObject.getOfflineMapDefs().optString("download_basemap_action").startsWith("/"))
                basemapDownloadUrl = mHttpStr + mHostUrl + mMapJsonObject.getOfflineMapDefs().optString("download_basemap_action");
            else
                basemapDownloadUrl = mHttpStr + mHostUrl + "/" + mMapJsonObject.getOfflineMapDefs().optString("download_basemap_action");

            // The basemap URL carries only the token, with no jsonParam, so the same basemap is
            // requested for every site.
            basemapDownloadUrl += "?token=" + mServerToken;

            // The graphics are copied into an array so this loop works on a snapshot. Downloaded
            // graphics are removed from mDownloadLayer later, so they drop out of the next call's
            // snapshot.
            Graphic[] gssArr = mDownloadLayer.getGraphics().toArray(new Graphic[mDownloadLayer.getGraphics().size()]);

            double totalSites = 0;
            HashMap<String, String> siteMap = new HashMap<String, String>();
            HashMap<String, Graphic> siteGraphic = new HashMap<String, Graphic>();
            for (Graphic graphic : gssArr) {
                JSONObject jsonObj = new JSONObject();
                final Map<String, Object> geoAttrs = graphic.getAttributes();
                // Each pending graphic must carry SITEID and BLOCKID attributes. The key
                // "siteId-blockId" (for example "S1-7") names the preference entry, the zip file
                // and the tile package.
                String siteId = geoAttrs.get("SITEID").toString();
                String blockId = geoAttrs.get("BLOCKID").toString();
                jsonObj.put("siteid", siteId);
                jsonObj.put("blockid", blockId);
                siteGraphic.put(siteId + "-" + blockId, graphic);
                String finalUrl = downloadMapUrl + "?jsonParam=" + Uri.encode(jsonObj.toString()) + "&token=" + mServerToken;
                // download blocks never fetched before, or whose stored timestamp is outdated
                if (mAppPrefs.getString(siteId + "-" + blockId, "").length() == 0) {
                    siteMap.put(siteId + "-" + blockId, finalUrl);
                } else {
                    if (!mMapJsonObject.getOfflineSiteTimestamp().get(siteId).equals(mAppPrefs.getString(siteId + "-" + blockId, "")))
                        siteMap.put(siteId + "-" + blockId, finalUrl);
                }
            }

            if (siteMap.size() > 0) {
                // Only when resetting the area in connection mode 0, and only when some block is
                // queued, the site's existing base layer (id equal to the site id) is removed so
                // the fresh tiles replace it.
                if (isResetArea) {
                    if (mConnectionMode == 0) {
                        Layer[] layers = mMapView.getMap().getBasemap().getBaseLayers().toArray(new Layer[mMapView.getMap().getBasemap().getBaseLayers().size()]);
                        for (final Layer layer : layers) {
                            if (layer.getId().equalsIgnoreCase(siteItem.getSiteId())) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMapView.getMap().getBasemap().getBaseLayers().remove(layer);
                                    }
                                });
                            }
                        }
                    }
                }
            }

            // The basemap is fetched on every call, whether or not any block is queued.
            if (gridDownload(basemapFolder, "basemap", basemapDownloadUrl)) {
                File basemapFile = EZMaxMediaUtil.unzipEMMDb(basemapFolder.getAbsolutePath() + "/" + "basemap.zip", basemapFolder.getAbsolutePath());
                // The zip is deleted after unzipping, whether or not the unzip returned a file.
                new File(basemapFolder.getAbsolutePath() + "/" + "basemap.zip").delete();
                if (basemapFile != null) {
                    if (mMapJsonObject.getConnectionMode() == 0) {
                        if (mMapJsonObject.isVector()) {
                            VectorTileCache localVectorTileCache = new VectorTileCache(downloadFolder.getAbsolutePath() + "/" + "basemap.vtpk");
                            final ArcGISVectorTiledLayer localTiledLayer = new ArcGISVectorTiledLayer(localVectorTileCache);
                            localTiledLayer.setId("Basemap");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Index 0 keeps the basemap at the bottom of the base layers,
                                    // so site tile layers appended later draw above it.
                                    mMapView.getMap().getBasemap().getBaseLayers().add(0, localTiledLayer);
                                }
                            });
                        } else {
                            TileCache localTileCache = new TileCache(downloadFolder.getAbsolutePath() + "/" + "basemap.tpk");
                            final ArcGISTiledLayer localTiledLayer = new ArcGISTiledLayer(localTileCache);
                            localTiledLayer.setId("Basemap");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mMapView.getMap().getBasemap().getBaseLayers().add(0, localTiledLayer);
                                }
                            });
                        }
                    }
                }
            }

            for (Map.Entry<String, String> currSiteUrl : siteMap.entrySet()) {
                String siteKey = currSiteUrl.getKey();
                // The key is split at the first "-", so a site id must not contain "-", while a
                // block id may. For example, "S1-7" gives site "S1" and block "7".
                String currSiteId = siteKey.substring(0, siteKey.indexOf("-"));
                String userTiles = siteKey.substring(siteKey.indexOf("-") + 1);

                if (gridDownload(downloadFolder, siteKey, currSiteUrl.getValue())) {
                    totalSites++;
                    ArrayList<String> geoIdList = mMapJsonObject.getOfflineSiteGeoDB().get(siteItem.getSiteId());
                    // Progress counts the blocks queued in this call plus every geodatabase listed
                    // for the site, whether or not it needs downloading. With 3 blocks and 2
                    // geodatabases, the second finished download gives 2 / 5 * 100 = 40.00 %.
                    // totalSites is a double so the division is not truncated to an integer.
                    double percStatus = (totalSites / (siteMap.size() + geoIdList.size())) * 100;
                    siteItem.setSiteCount(String.format("%.2f", percStatus) + " %");
                    // Alpha 00 makes this colour fully transparent.
                    siteItem.setSiteCountColor("#00FFFFFF");
                    siteItem.setProgressPercentage(percStatus);

                    // The first site to finish any download becomes the default offline site and
                    // is toggled on.
                    if (mAppPrefs.getString("OfflineDefaultSite", "").length() == 0) {
                        SharedPreferences.Editor editor = mAppPrefs.edit();
                        editor.putString("OfflineDefaultSite", siteItem.getSiteId());
                        editor.commit();
                        siteItem.setIsSiteToggle(true);
                    }
                    updateSiteListView(adapterTemp);

                    String siteZipName = siteKey + ".zip";
                    // Each site's blocks unpack into downloadFolder/<siteId>, for example
                    // S1/S1-7.tpk.
                    File ezUpdateLibDirectory = new File(downloadFolder.getAbsolutePath() + "/" + currSiteId);
                    if (!ezUpdateLibDirectory.exists()) {
                        ezUpdateLibDirectory.mkdirs();//directory is created;
                    }
                    File defFile = EZMaxMediaUtil.unzipEMMDb(downloadFolder.getAbsolutePath() + "/" + siteZipName, ezUpdateLibDirectory.getAbsolutePath());
                    new File(downloadFolder.getAbsolutePath() + "/" + siteZipName).delete();
                    if (defFile != null) {
                        // The timestamp is saved only when unzipping produced a file. A block
                        // whose unzip failed stays queued on the next call.
                        SharedPreferences.Editor editor = mAppPrefs.edit();
                        editor.putString(siteKey, mMapJsonObject.getOfflineSiteTimestamp().get(siteItem.getSiteId()));
                        editor.commit();
                    }

                    if (defFile != null) {
                        String defaultOfflineSite = mAppPrefs.getString("OfflineDefaultSite", "");
                        // Tile layers are added to the map only for the default offline site.
                        // Other sites are downloaded but not displayed here.
                        if (defaultOfflineSite.length() > 0 && defaultOfflineSite.equalsIgnoreCase(siteItem.getSiteId())) {
                            // isVectorOnline chooses between the .vtpk vector package and the .tpk
                            // raster package of the same block.
                            if (isVectorOnline) {
                                String vtFileName = siteKey + ".vtpk";
                                File statFolder = new File(downloadFolder.getAbsolutePath() + "/" + currSiteId);
                                File localTileFile = new File(statFolder.getAbsolutePath() + "/" + vtFileName);
                                VectorTileCache localVectorTileCache2 = new VectorTileCache(localTileFile.getAbsolutePath());
                                final ArcGISVectorTiledLayer localTiledLayer2 = new ArcGISVectorTiledLayer(localVectorTileCache2);
                                localTiledLayer2.setId(currSiteId);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMapView.getMap().getBasemap().getBaseLayers().add(localTiledLayer2);
                                    }
                                });
                            } else {
                                String tileFileName = siteKey + ".tpk";
                                File statFolder = new File(downloadFolder.getAbsolutePath() + "/" + currSiteId);
                                File localTileFile = new File(statFolder.getAbsolutePath() + "/" + tileFileName);
                                TileCache localTileCache2 = new TileCache(localTileFile.getAbsolutePath());
                                final ArcGISTiledLayer localTiledLayer2 = new ArcGISTiledLayer(localTileCache2);
                                localTiledLayer2.setId(currSiteId);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMapView.getMap().getBasemap().getBaseLayers().add(localTiledLayer2);
                                    }
                                });
                            }
                        }
                        // The finished block's graphic moves from the pending layer to the UI
                        // layer as a grey fill with a zero-width outline.
                        Graphic siteGraphic1 = siteGraphic.get(siteKey);
                        Polygon siteGeometry = (Polygon) siteGraphic1.getGeometry();
                        // This is an ARGB colour: alpha 0xCC is 204/255, about 80% opaque grey.
                        SimpleFillSymbol symb = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.parseColor("#CCA9A9A9"),
                                new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, 0, 0));
                        Graphic siteGraphic2 = new Graphic(siteGeometry, symb);
                        siteGraphic2.getAttributes().put("STATUS", "DOWNLOADEDED");
                        mDownloadLayer.getGraphics().remove(siteGraphic1);
                        mDownloadUILayer.getGraphics().add(siteGraphic2);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDownloadButtonText();
                            }
                        });
                    }
                }
            }

            HashMap<String, String> geoDBMap = new HashMap<String, String>();
            for (int i = 0; i < mMapJsonObject.getOfflineSiteGeoDB().get(siteItem.getSiteId()).size(); i++) {
                String currSiteId = siteItem.getSiteId();
                String currGeoId = mMapJsonObject.getOfflineSiteGeoDB().get(currSiteId).get(i);
                String currTS = mMapJsonObject.getOfflineGeoDBTS().get(currGeoId);
                JSONObject geoJSON = new JSONObject();
                geoJSON.put("geoId", currGeoId);
                String finalUrl = geoDownloadUrl + "?jsonParam=" + Uri.encode(geoJSON.toString()) + "&token=" + mServerToken;
                // Geodatabase timestamps are stored per site under "GEOTS_<siteId>_<geoId>".
                if (mAppPrefs.getString("GEOTS_" + currSiteId + "_" + currGeoId, "").length() == 0) {
                    geoDBMap.put(currGeoId, finalUrl);
                } else {
                    if (!currTS.equalsIgnoreCase(mAppPrefs.getString("GEOTS_" + currSiteId + "_" + currGeoId, "")))
                        geoDBMap.put(currGeoId, finalUrl);
                }
            }
            // Before any geodatabase is replaced, operational layers whose id matches a folder in
            // geoFolder, or that folder's display name, are removed. addGeoDB then re-adds them,
            // which keeps duplicates off the map.
            if (geoDBMap.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> geoDBList = new ArrayList<String>();
                        for (String geodb : geoFolder.list()) {
                            geoDBList.add(mMapVarsObject.getEsriMapServersDisplayNameMap().containsKey(geodb) ? mMapVarsObject.getEsriMapServersDisplayNameMap().get(geodb) : geodb);
                        }
                        Layer[] layers = mMapView.getMap().getOperationalLayers().toArray(new Layer[mMapView.getMap().getOperationalLayers().size()]);
                        for (Layer layer : layers) {
                            if (geoDBList.contains(layer.getId())) {
                                mMapView.getMap().getOperationalLayers().remove(layer);
                            }
                        }
                    }
                });
            } else {
                // With nothing to fetch for geodatabases, the bar is pushed to 100 directly.
                siteItem.setProgressPercentage(100);
                updateSiteListView(adapterTemp);
            }
            for (Map.Entry<String, String> currSiteUrl : geoDBMap.entrySet()) {
                String geoDBKey = currSiteUrl.getKey();
                if (gridDownload(downloadFolder, geoDBKey, currSiteUrl.getValue())) {
                    totalSites++;
                    ArrayList<String> geoIdList = mMapJsonObject.getOfflineSiteGeoDB().get(siteItem.getSiteId());
                    double percStatus = (totalSites / (siteMap.size() + geoIdList.size())) * 100;
                    siteItem.setSiteCount(String.format("%.2f", percStatus) + " %");
                    siteItem.setSiteCountColor("#00FFFFFF");
                    siteItem.setProgressPercentage(percStatus);

                    if (mAppPrefs.getString("OfflineDefaultSite", "").length() == 0) {
                        SharedPreferences.Editor editor = mAppPrefs.edit();
                        editor.putString("OfflineDefaultSite", siteItem.getSiteId());
                        editor.commit();
                        siteItem.setIsSiteToggle(true);
                    }
                    updateSiteListView(adapterTemp);

                    String geoZipName = geoDBKey + ".zip";
                    // Each geodatabase unpacks into geoFolder/<geoId>. addGeoDB opens the first
                    // file found there.
                    File defFile = EZMaxMediaUtil.unzipEMMDb(downloadFolder.getAbsolutePath() + "/" + geoZipName, geoFolder.getAbsolutePath() + "/" + geoDBKey);
                    new File(downloadFolder.getAbsolutePath() + "/" + geoZipName).delete();
                    if (defFile != null) {
                        SharedPreferences.Editor editor = mAppPrefs.edit();
                        editor.putString("GEOTS_" + siteItem.getSiteId() + "_" + geoDBKey, mMapJsonObject.getOfflineGeoDBTS().get(geoDBKey));
                        editor.commit();
                    }
                }
            }
            // This runs whenever something was queued, even if every download failed.
            if (geoDBMap.size() > 0) {
                addGeoDB();
            }
            // The row then shows "files in site folder / coordinates for the site", for example
            // "4/6". A null folder counts as 0.
            int totalCoordinates = ((JSONArray) mMapJsonObject.getOfflineSitesCoordinates().get(siteItem.getSiteId())).length();
            File siteFolder = mMapJsonObject.getMapFolder(siteItem.getSiteId());
            int siteFolderCount = 0;
            if (siteFolder != null) {
                siteFolderCount = siteFolder.list().length;
            }
            siteItem.setSiteCount(siteFolderCount + "/" + totalCoordinates);
            siteItem.setSiteCountColor("#00FFFFFF");
            siteItem.setProgressVisible(View.GONE);
            updateSiteListView(adapterTemp);
            updateSiteMenu();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the first file of every geoFolder subfolder whose name is in mEsriMapModulesIdArray.
     * Once it loads, one feature layer per table is added to the map and the list data, and stored
     * visibility is applied. The file name without ".geodatabase" is the lookup key for the
     * display name.
     */
    private void addGeoDB() {
        try {
            final File geoFolder = mMapJsonObject.getMapGeoFolder();
            for (final String geoDBFolder : geoFolder.list()) {

                if (mEsriMapModulesIdArray.contains(geoDBFolder)) {
                    // File.list() gives no fixed order, so each folder is expected to hold a
                    // single geodatabase.
                    String[] geoDBNamesArr = new File(geoFolder.getAbsolutePath() + "/" + geoDBFolder).list();
                    if (geoDBNamesArr.length > 0) {
                        final File f = new File(geoDBNamesArr[0]);
                        final String fileName = geoDBNamesArr[0].replace(".geodatabase", "");
                        final String displayName = mEsriMapServersDisplayNameMap.containsKey(fileName) ? mEsriMapServersDisplayNameMap.get(fileName) : fileName;

                        if (!mEsriDataHeader.contains(displayName)) {
                            mEsriDataHeader.add(displayName);
                        }

                        // f holds only the file name, so the full path is folder plus that name.
                        final Geodatabase geoDB = new Geodatabase(geoFolder.getAbsolutePath() + "/" + geoDBFolder + "/" + f);
                        geoDB.loadAsync();
                        geoDB.addDoneLoadingListener(new Runnable() {
                            @Override
                            public void run() {
                                mMapVarsObject.getGeoDBMap().put(fileName, geoDB);
                                final GeodatabaseFeatureTable[] geoDBFeatureTable = geoDB.getGeodatabaseFeatureTables().toArray(new GeodatabaseFeatureTable[geoDB.getGeodatabaseFeatureTables().size()]);
                                final List<FeatureLayer> geoDBFeatureLayerList = new ArrayList<FeatureLayer>();
                                HashMap<String, Bitmap> geoDBImageMap = new HashMap<String, Bitmap>();
                                final List<String> listDataHeader = new ArrayList<String>();
                                final ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
                                for (int i = 0; i < geoDBFeatureTable.length; i++) {
                                    final GeodatabaseFeatureTable gdbTable = geoDBFeatureTable[i];
                                    GeodatabaseFeatureTable currGdbTable = geoDB.getGeodatabaseFeatureTable(gdbTable.getDisplayName());
                                    currGdbTable.loadAsync();
                                    final FeatureLayer fLayer = new FeatureLayer(currGdbTable);
                                    // Every feature layer from one geodatabase gets the same id,
                                    // the display name. Aliases are therefore looked up by
                                    // "layerName_displayName".
                                    fLayer.setId(displayName);
                                    listDataHeader.add(mFeatureLayerAlias.containsKey(fLayer.getName() + "_" + fLayer.getId()) ? mFeatureLayerAlias.get(fLayer.getName() + "_" + fLayer.getId()) : fLayer.getName());
                                    try {
                                        // future.get() blocks this listener until the legend and
                                        // the swatch are ready. If either step throws, no bitmap
                                        // is added, and bitmapList then has fewer entries than
                                        // listDataHeader.
                                        final ListenableFuture<List<LegendInfo>> future = fLayer.fetchLegendInfosAsync();
                                        final List<LegendInfo> legends = future.get();
                                        final Bitmap symbolBitmap = legends.get(0).getSymbol()
                                                .createSwatchAsync(mContext, 0x00FFFFFF).get();
                                        // Legend swatches are scaled to 64x64 pixels for the list.
                                        bitmapList.add(Bitmap.createScaledBitmap(symbolBitmap, 64, 64, true));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mMapView.getMap().getOperationalLayers().add(fLayer);
                                        }
                                    });
                                    geoDBFeatureLayerList.add(fLayer);
                                    // This maps "<folder>_<serviceLayerId>" to the layer name.
                                    mMapVarsObject.getMapGeoDBDisplayNameIDMap().put(geoDBFolder + "_" + gdbTable.getServiceLayerId(), fLayer.getName());
                                }
                                mListChildData.put(displayName, listDataHeader);
                                mListChildImage.put(displayName, bitmapList);
                                String layerCheckbox = "";
                                SharedPreferences prefs2 = EZMapActivity.this.mAppPrefs;
                                // "LayerPref_<displayName>" holds one visibility flag per feature
                                // table, in table order, for example "true,false,true". Entry i
                                // applies to layer i, so the list must not hold more entries than
                                // there are tables.
                                String xx1 = prefs2.getString("LayerPref_" + displayName, "");
                                if (xx1.length() > 0) {
                                    String[] strArr = xx1.split(",");
                                    for (int i = 0; i < strArr.length; i++) {
                                        geoDBFeatureLayerList.get(i).setVisible(Boolean.valueOf(strArr[i]));
                                    }
                                } else {
                                    // On first load every layer is stored as visible. For example,
                                    // 3 layers give "true,true,true".
                                    for (int i = 0; i < geoDBFeatureLayerList.size(); i++) {
                                        if (i != geoDBFeatureLayerList.size() - 1)
                                            layerCheckbox = layerCheckbox + "true,";
                                        else
                                            layerCheckbox = layerCheckbox + "true";
                                    }
                                    SharedPreferences.Editor editor = mAppPrefs.edit();
                                    editor.putString("LayerPref_" + displayName, layerCheckbox);
                                    editor.commit();
                                }
                                mEsriFeatureLayerMap.put(displayName, geoDBFeatureLayerList);
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posted to the UI thread so callers on any thread can refresh the adapter.
     */
    private void updateSiteListView(final SiteListAdapter adapterTemp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapterTemp.notifyDataSetChanged();
            }
        });
    }

    /**
     * Saves the download as <folder>/<fileKey>.zip, for example "S1-7.zip". Returns false when the
     * download reports failure or throws.
     */
    private boolean gridDownload(File downloadFolder, String fileKey, String url) {
        boolean defFile = false;
        try {
            defFile = EZMaxHttpUtil.downloadFile(url, downloadFolder.getAbsolutePath() + "/" + fileKey + ".zip");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return defFile;
    }


}
