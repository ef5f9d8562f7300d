package com.renreno.ezmaxmap;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.esri.arcgisruntime.data.TileCache;
import com.esri.arcgisruntime.data.VectorTileCache;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.EnvelopeBuilder;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.ArcGISVectorTiledLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.renreno.ezmaxandroid.R;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 *	<p>
 *	Map activity with offline map support: map tiles can be downloaded per site and shown
 *	as base layers when offline.
 *	</p>
 *  
 *  @see android.support.v4.app.FragmentActivity
 */
public class EZMapActivity extends FragmentActivity {

	/*** Map properties */
	private HashMap<String, Bitmap> mListImageHeader;
	private HashMap<String, List<Bitmap>> mListChildImage;
	private HashMap<String, List<String>> mListChildData;
	private List<String> mListDataHeader;
	private List<String> mEsriDataHeader;

	private int mSpatialReference;
	private EZMapJsonObject mMapJsonObject;

	/*** Context */
	private Context mContext = this;

	/*** ExpandListView variables */
	private ExpandableListAdapter mExpandableListAdapter;
	private ExpandableListAdapter mExpandableListAdapterDownloadMode;
	private ExpandableListView mExpandableList, mExpandableListDownloadMode;

	/*** User interface views */
	private NavigationView mNavigateView;
	private DrawerLayout mNavigateDrawer;
	private ImageButton mLocateButton;
	private Button mOfflineDownloadTilesButton, mRefreshMapButton, mRefreshMapButton_Landscape;
	private LinearLayout mOfflineDownloadButtons, mSearchView;
	private ImageView mSearchMenuImageView, mOfflineMapDownloadImageView;
	private ListView mOfflineSiteListView;

	/*** SharedPreferences properties */
	private SharedPreferences mAppPrefs;

	/*** Vector tile flags */
	private boolean isVectorOnline = false;
	/**
	 * isVectorOnline picks the package extension checked in configDownloadGrid. isVectorOffline
	 * picks the cache type used when addOtherLayers loads packages.
	 */
	private boolean isVectorOffline = false;

	/*** GraphicsOverlay properties */
	private GraphicsOverlayNameMapping gonMapping = new GraphicsOverlayNameMapping();
	/**
	 * These overlays are created once and reused across calls. configDownloadGrid clears them and
	 * removes them from the map view before refilling them.
	 */
	private GraphicsOverlay mSelectLayer = new GraphicsOverlay();
	private GraphicsOverlay mDownloadLayer = new GraphicsOverlay();
	private GraphicsOverlay mGrayedLayer = new GraphicsOverlay();
	private GraphicsOverlay mDownloadUILayer = new GraphicsOverlay();

	/*** Map Offline Download */
	private MapView mMapView;
	/**
	 * Set to true when the download grid is shown.
	 */
	private boolean isDownloadMode = false;

	/**
     * Setup the map offline download UI
     * @param siteitem selected site
     */
    private void configDownloadGrid( SiteItem siteitem)
    {
        // Any exception stops the remaining steps, for example a site id missing from the
        // coordinate or timestamp maps. Views already hidden stay hidden, and only the graphics
        // added so far are shown.
        try
        {
            // Clearing first keeps repeated calls from stacking graphics from the previous site or
            // adding the same overlay to the map view twice.
            clearAndRemoveAllDownloadLayers();

            // hide all buttons
            mLocateButton.setVisibility(View.GONE);
            mSearchView.setVisibility(View.GONE);
            mRefreshMapButton.setVisibility(View.GONE);
            mRefreshMapButton_Landscape.setVisibility(View.GONE);

            mSelectLayer.setVisible(true);
            mDownloadLayer.setVisible(true);
            mGrayedLayer.setVisible(true);
            mDownloadUILayer.setVisible(true);

            // select site item
            String sitetitle = siteitem.getSiteTitle(); // get site title
            String siteId = siteitem.getSiteId(); // get site id

            isDownloadMode = true;
            mNavigateDrawer.closeDrawer(Gravity.LEFT); // close menu
            mOfflineDownloadButtons.setVisibility(View.VISIBLE); // show all buttons

            // set symbol styles
            SimpleLineSymbol selectOutlineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.GRAY, 2);
            SimpleFillSymbol selectSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.TRANSPARENT, selectOutlineSymbol);
            SimpleFillSymbol updateSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.parseColor("#cc66b2ff"),
                    new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.TRANSPARENT,0));

            // get offline site block coordinates
            JSONArray siteblockdetails = (JSONArray) mMapJsonObject.getOfflineSitesCoordinates().get(siteId);
            for (int i = 0; i < siteblockdetails.length(); i++) {
                ArrayList<String> sitecoordinates = new ArrayList<>();
                JSONObject blocks = siteblockdetails.getJSONObject(i);
                sitecoordinates.add(blocks.optString("xmin"));
                sitecoordinates.add(blocks.optString("ymin"));
                sitecoordinates.add(blocks.optString("xmax"));
                sitecoordinates.add(blocks.optString("ymax"));
                // get a polygon geometry projected to the map's spatial reference
                PointCollection mPolygon6 = getRect(sitecoordinates);
                Polygon polygon = new Polygon(mPolygon6);
                final Graphic newGP = new Graphic(polygon, selectSymbol); // add graphics with symbology
                newGP.getAttributes().put("SITEID", siteId); // add attributes to graphics
                newGP.getAttributes().put("BLOCKID", blocks.optString("blockid"));
                mSelectLayer.getGraphics().add(newGP); // add graphics to graphics overlay

                String tiledLayerName = siteId + "-" + blocks.optString("blockid");
                // The expected package name is "<siteId>-<blockid>". Its extension follows
                // isVectorOnline: .vtpk for vector packages, .tpk otherwise.
                String tiledLayerFileName = isVectorOnline ? (tiledLayerName + ".vtpk") : (tiledLayerName + ".tpk");

                File offlineMapdbDirectory = mMapJsonObject.getMapFolder(siteId);
                if(offlineMapdbDirectory!=null && mMapJsonObject.checkFileExists(offlineMapdbDirectory,tiledLayerFileName)) {
                    // A block counts as current only when the timestamp saved under its layer name
                    // equals the site's timestamp. A missing preference reads as an empty string,
                    // so that block is marked for update. Blocks with no file on disk get no
                    // status graphic, only the outline in mSelectLayer.
                    if (mMapJsonObject.getOfflineSiteTimestamp().get(siteId).equals(mAppPrefs.getString(tiledLayerName,""))) {
                        SimpleFillSymbol downloadSymbol1 = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.argb(179,169,169,169),
                                new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.TRANSPARENT,0));
                        // Downloaded blocks go to mDownloadUILayer, not mDownloadLayer, so
                        // setDownloadButtonText does not count them.
                        final Graphic newGP1 = new Graphic(polygon, downloadSymbol1);
                        newGP1.getAttributes().put("STATUS","DOWNLOADEDED"); // downloaded
                        mDownloadUILayer.getGraphics().add(newGP1); // add graphics to graphics overlay

                        // check icon
                        Bitmap map_check_icon = BitmapFactory.decodeResource(getResources(), R.drawable.mapcheck);
                        // get() blocks until the symbol is built, so the icon exists before its
                        // graphic is added.
                        PictureMarkerSymbol pms2 = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(getResources(), map_check_icon)).get();
                        pms2.setWidth(30);
                        pms2.setHeight(30);
                        pms2.setOffsetX(-15);
                        pms2.setOffsetY(15);

                        // The icon is anchored at the block's (xmax, ymin) corner. The -15/15
                        // offset shifts the 30-size marker by half its width and height, so it
                        // sits against that corner instead of being centered on it.
                        Point pt2 = new Point(Double.valueOf(sitecoordinates.get(2)), Double.valueOf(sitecoordinates.get(1)),
                                SpatialReference.create(mSpatialReference));
                        Point pt3 = (Point) GeometryEngine.project(pt2, mMapView.getSpatialReference());

                        final Graphic newGP2 = new Graphic(pt3, pms2); // add graphics with symbology
                        newGP2.getAttributes().put("STATUS","");
                        mDownloadUILayer.getGraphics().add(newGP2); // add graphics to graphics overlay
                    } else {
                        SimpleFillSymbol downloadSymbol2 = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.argb(179,25,94,168),
                                new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.TRANSPARENT,0));
                        final Graphic newGD1 = new Graphic(polygon, downloadSymbol2);
                        newGD1.getAttributes().put("SITEID", siteId); // add attributes to graphics
                        newGD1.getAttributes().put("BLOCKID", blocks.optString("blockid"));
                        newGD1.getAttributes().put("STATUS","UPDATE");
                        // Only blocks that need an update land in mDownloadLayer, each with SITEID
                        // and BLOCKID. Its graphic count is the number shown on the download
                        // button.
                        mDownloadLayer.getGraphics().add(newGD1); // add graphics to graphics overlay

                        // update icon
                        Bitmap update_icon = BitmapFactory.decodeResource(getResources(), R.drawable.mapcloud);
                        PictureMarkerSymbol pms2 = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(getResources(), update_icon)).get();
                        pms2.setWidth(30);
                        pms2.setHeight(30);
                        pms2.setOffsetX(-15);
                        pms2.setOffsetY(15);

                        Point pt2 = new Point(Double.valueOf(sitecoordinates.get(2)), Double.valueOf(sitecoordinates.get(1)),
                                SpatialReference.create(mSpatialReference));
                        Point pt3 = (Point) GeometryEngine.project(pt2, mMapView.getSpatialReference());

                        final Graphic newGn3 = new Graphic(pt3, pms2); // add graphics with symbology
                        newGn3.getAttributes().put("STATUS","");
                        mDownloadUILayer.getGraphics().add(newGn3); // add graphics to graphics overlay
                    }
                }
            }

            // Overlays are added in draw order, and later ones paint over earlier ones. The gray
            // mask ends on top, and the status icons sit above the block fills. Only the select
            // and download UI overlays are registered in gonMapping.
            gonMapping.put("Offline Select Layer", mSelectLayer);
            mMapView.getGraphicsOverlays().add(mSelectLayer); // add to map view

            mMapView.getGraphicsOverlays().add(mDownloadLayer);
            gonMapping.put("Offline Download UI Layer", mDownloadUILayer);
            mMapView.getGraphicsOverlays().add(mDownloadUILayer); // add to map view

            mMapView.getGraphicsOverlays().add(mGrayedLayer); // add to map view

            // get offline full site coordinate
            ArrayList<String> fullcoords = (ArrayList<String>) mMapJsonObject.getOfflineSiteCoordinates().get(siteId);
            PointCollection mPolygon = getRect(fullcoords);
            Polygon fullArea = new Polygon(mPolygon);
            SimpleFillSymbol grayedoutSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.parseColor("#80d3d3d3"),
                    new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.TRANSPARENT, 2));

            // West
            Envelope mapExtent = mMapView.getMap().getBasemap().getBaseLayers().get(0).getFullExtent();
            Point mCFClient = new Point(mapExtent.getXMin(), mapExtent.getYMin(), mMapView.getSpatialReference());
            // The mask is four rectangles around the site's full extent, reaching out to the first
            // base layer's full extent. West and East span the whole height, South and North only
            // the site's width. Example: a site at x 100..200, y 50..80 in a map of 0..1000 by
            // 0..500 gives West 0..100 by 0..500, South 100..200 by 0..50, East 200..1000 by
            // 0..500 and North 100..200 by 80..500.
            Point mCFServer = new Point(fullArea.getExtent().getXMin(), mapExtent.getYMax(), mMapView.getSpatialReference());
            Envelope mCF = new Envelope(mCFClient,mCFServer);
            Graphic graphic_cf = new Graphic(mCF, grayedoutSymbol);

            // South
            Point mWSClient = new Point(fullArea.getExtent().getXMin(), mapExtent.getYMin(), mMapView.getSpatialReference());
            Point mWSServer = new Point(fullArea.getExtent().getXMax(), fullArea.getExtent().getYMin(), mMapView.getSpatialReference());
            Envelope mWS = new Envelope(mWSClient,mWSServer);
            Graphic graphic_ws = new Graphic(mWS, grayedoutSymbol);

            // East
            Point mBFClient = new Point(fullArea.getExtent().getXMax(), mapExtent.getYMin(), mMapView.getSpatialReference());
            Point mBFServer = new Point(mapExtent.getXMax(), mapExtent.getYMax(), mMapView.getSpatialReference());
            Envelope mBF = new Envelope(mBFClient,mBFServer);
            Graphic graphic_bf = new Graphic(mBF, grayedoutSymbol);

            // North
            Point mEFClient = new Point(fullArea.getExtent().getXMin(), fullArea.getExtent().getYMax(), mMapView.getSpatialReference());
            Point mEFServer = new Point(fullArea.getExtent().getXMax(), mapExtent.getYMax(), mMapView.getSpatialReference());
            Envelope mEF = new Envelope(mEFClient,mEFServer);
            Graphic graphic_ef = new Graphic(mEF, grayedoutSymbol);

            mGrayedLayer.getGraphics().add(graphic_cf);
            mGrayedLayer.getGraphics().add(graphic_ws);
            mGrayedLayer.getGraphics().add(graphic_bf);
            mGrayedLayer.getGraphics().add(graphic_ef);

            // update download button text
            setDownloadButtonText();

            // zoom to site
            PointCollection mPolygon2 = getRect((ArrayList<String>) mMapJsonObject.getOfflineSiteCoordinates().get(siteId));
            Polygon zoomArea = new Polygon(mPolygon2);
            EnvelopeBuilder mbuilder = new EnvelopeBuilder(zoomArea.getExtent());
            // Scales the extent by 1.2 around its center, leaving a 10% margin on each side. A
            // site 100 units wide shows as 120 units.
            mbuilder.expand(1.2);
            Viewpoint mviewpoint = new Viewpoint(mbuilder.getExtent());
            mMapView.setViewpointAsync(mviewpoint);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Helper method to get a PointCollection from an arraylist of coordinates
     */
    private PointCollection getRect(ArrayList<String> mCoordinates) {
        PointCollection mPoints = new PointCollection(mMapView.getSpatialReference());
        try
        {
            // Expects four strings ordered xmin, ymin, xmax, ymax in the mSpatialReference system,
            // and projects each corner into the map view's reference. Points are added only after
            // all four are projected, so any parse or projection failure returns an empty
            // collection.
            Point pt1 = new Point(Double.valueOf(mCoordinates.get(0)), Double.valueOf(mCoordinates.get(1)),
                    SpatialReference.create(mSpatialReference));

            Point pt2 = (Point) GeometryEngine.project(pt1, mMapView.getSpatialReference());
            Point pt3 = new Point(Double.valueOf(mCoordinates.get(2)), Double.valueOf(mCoordinates.get(1)),
                    SpatialReference.create(mSpatialReference));

            Point pt4 = (Point) GeometryEngine.project(pt3, mMapView.getSpatialReference());
            Point pt5 = new Point(Double.valueOf(mCoordinates.get(0)), Double.valueOf(mCoordinates.get(3)),
                    SpatialReference.create(mSpatialReference));

            Point pt6 = (Point) GeometryEngine.project(pt5, mMapView.getSpatialReference());
            Point pt7 = new Point(Double.valueOf(mCoordinates.get(2)), Double.valueOf(mCoordinates.get(3)),
                    SpatialReference.create(mSpatialReference));
            Point pt8 = (Point) GeometryEngine.project(pt7, mMapView.getSpatialReference());

            mPoints.add(pt2);
            // Corners are added in ring order (xmin,ymin), (xmax,ymin), (xmax,ymax), (xmin,ymax).
            // Adding pt6 before pt8 would give a self-crossing bow-tie polygon.
            mPoints.add(pt4);
            mPoints.add(pt8);
            mPoints.add(pt6);
        } catch (Exception e){
            e.printStackTrace();
        }

        return mPoints;
    }

    /**
     * Update the download button text with the number of sections to download
     */
    private void setDownloadButtonText() {
        // The singular text is used for 0 and 1 sections, the plural text from 2 upward.
        if(mDownloadLayer.getGraphics().size()<=1) {
            mOfflineDownloadTilesButton.setText(String.format(getString(R.string.map_offline_download_section), mDownloadLayer.getGraphics().size() + ""));
        } else {
            mOfflineDownloadTilesButton.setText(String.format(getString(R.string.map_offline_download_sections), mDownloadLayer.getGraphics().size() + ""));
        }
    }

    /** clear and remove all download graphics overlays from the map view */
    private void clearAndRemoveAllDownloadLayers() {
        mSelectLayer.getGraphics().clear();
        mDownloadLayer.getGraphics().clear();
        mDownloadUILayer.getGraphics().clear();
        mGrayedLayer.getGraphics().clear();

        mMapView.getGraphicsOverlays().remove(mSelectLayer);
        mMapView.getGraphicsOverlays().remove(mDownloadLayer);
        mMapView.getGraphicsOverlays().remove(mDownloadUILayer);
        mMapView.getGraphicsOverlays().remove(mGrayedLayer);
    }

    /** set the hamburger icon and download icon to their update images */
    public void updateOfflineMapImageView() {
        try
        {
            mSearchMenuImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.hamburger_update));
            mOfflineMapDownloadImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.download_update));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Remove the base layers whose id matches the given name.
     * @param mLayerName name of the layer to be removed
     */
    public void removeBaseLayers(String mLayerName) {
        try {
            // Iterates over an array copy so layers can be removed from the live base layer list
            // inside the loop. Every layer whose id matches, ignoring case, is removed, so all
            // tile packages loaded for one site go together.
            Object[] otherLayers = mMapView.getMap().getBasemap().getBaseLayers().toArray();
            for (Object otherLayer : otherLayers) {
                Layer removeLayer = (Layer) otherLayer;
                if (removeLayer.getId().equalsIgnoreCase(mLayerName)) {
                    mMapView.getMap().getBasemap().getBaseLayers().remove(removeLayer);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Load the downloaded offline tile packages of the default site as base layers of the map.
     */
    public void addOtherLayers(int mLayerPosition) {
        try
        {
            File mMapDownload = mMapJsonObject.getMapDownloadFolder();
            // list() gives null when the folder is not a readable directory. The loop then throws,
            // and the catch ends the method with nothing added.
            final String[] mapFolderList = mMapDownload.list();

            for (String siteId : mapFolderList) {
                // Folders with these names are not sites and are skipped.
                if (!siteId.equalsIgnoreCase("EMMOfflineGeoDB") && !siteId.equalsIgnoreCase("basemap")) {
                    // Only the site stored as OfflineDefaultSite is loaded, and with no default
                    // set nothing is added. Every file in that site's folder is opened as a tile
                    // cache, vector or raster depending on isVectorOffline.
                    String defaultsiteId = mAppPrefs.getString("OfflineDefaultSite", "");
                    if(defaultsiteId.length()>0) {
                        if(defaultsiteId.equalsIgnoreCase(siteId)) {
                            // we do have downloaded offline tiles in the map folder
                            File file = new File(mMapDownload.getAbsolutePath() + "/" + siteId);
                            for (String tileName : file.list()) {
                                File path = new File(file.getAbsolutePath() + "/" + tileName);
                                if (isVectorOffline) {
                                    VectorTileCache tileCache = new VectorTileCache(path.getAbsolutePath());
                                    ArcGISVectorTiledLayer tiledLayer = new ArcGISVectorTiledLayer(tileCache);
                                    // All tile layers of a site share the site id as their layer
                                    // id, which is what removeBaseLayers matches.
                                    tiledLayer.setId(siteId);
                                    mMapView.getMap().getBasemap().getBaseLayers().add(tiledLayer);
                                } else {
                                    TileCache tileCache = new TileCache(path.getAbsolutePath());
                                    ArcGISTiledLayer tiledLayer = new ArcGISTiledLayer(tileCache);
                                    tiledLayer.setId(siteId);
                                    mMapView.getMap().getBasemap().getBaseLayers().add(tiledLayer);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Check whether any site has an update. If none has, restore the default hamburger and
     * download icons.
     */
    private void updateSiteMenu() {
        boolean isUpdateAvailable = false;
        for (int i = 0; i < mOfflineSiteListView.getCount(); i++) {
            SiteItem itemObj = (SiteItem) mOfflineSiteListView.getItemAtPosition(i);
            // getSiteCount holds the site's status text here. Any site whose status is "update",
            // ignoring case, keeps the update icons.
            String sitestatus = itemObj.getSiteCount();
            if(sitestatus.equalsIgnoreCase("update")) {
                isUpdateAvailable = true;
                break;
            }
        }

        // This only restores the default icons. The update icons are set by
        // updateOfflineMapImageView.
        if(!isUpdateAvailable) {
            mOfflineMapDownloadImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.download));
            mSearchMenuImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.hamburger));
        }
    }

    /** Populate & initialize the expandable lists */
    private void initExpandList() {
        try {
            //============ProjectsList View==================
            mExpandableList = (ExpandableListView) mNavigateView.findViewById(R.id.nav_expand_list);
            mExpandableListAdapter = new ExpandableListAdapter(mContext, mListDataHeader, mListChildData, mListChildImage, mListImageHeader);
            mExpandableList.setAdapter(mExpandableListAdapter);

            // notify dataset change to display initial list
            mExpandableListAdapter.notifyDataSetChanged();

            //==========ESRI Project List View===================
            mExpandableListDownloadMode = (ExpandableListView) findViewById(R.id.nav_expand_list_download_mode);
            // Both lists share the child data and images and differ only in their header lists.
            // The download mode list is looked up in the activity layout, not in the navigation
            // view.
            mExpandableListAdapterDownloadMode = new ExpandableListAdapter(mContext, mEsriDataHeader, mListChildData, mListChildImage, mListImageHeader);
            mExpandableListDownloadMode.setAdapter(mExpandableListAdapterDownloadMode);
            mExpandableListAdapterDownloadMode.notifyDataSetChanged();

        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
