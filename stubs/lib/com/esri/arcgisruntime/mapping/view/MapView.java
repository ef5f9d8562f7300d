// Stand-in for the ArcGIS Runtime API (no registry serves it): the view showing a map.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.esri.arcgisruntime.concurrent.DoneFuture;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.util.ListenableList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Keeps a map, graphics overlays and a viewpoint (centre and scale, in the map's spatial reference).
 * Screen and map relate linearly: one pixel is scale / (96 dpi * 39.37 in/m) metres (degrees for
 * WGS 84: metres / 111319.49). Before layout the screen size stands in for the view size.
 * Identify tolerances are in dp.
 */
public class MapView extends FrameLayout {
    private static final double PIXELS_PER_METRE = 96 * 39.37;
    private static final double METRES_PER_DEGREE = 2 * Math.PI * 6378137.0 / 360;
    /** Scale of the whole world (level 0 of the Web Mercator scheme), shown when nothing else is known. */
    private static final double WORLD_SCALE = 591657527.591555;
    private final ListenableList<GraphicsOverlay> graphicsOverlays = new ListenableList<>();
    private final LocationDisplay locationDisplay = new LocationDisplay();
    private ArcGISMap map;
    private Point center;
    private double scale = Double.NaN;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the map and shows its initial viewpoint, else its first base layer's extent, else the world. */
    public void setMap(ArcGISMap map) {
        this.map = map;
        center = null;
        scale = Double.NaN;
        if (map == null) {
            return;
        }
        map.loadAsync();
        Viewpoint initial = map.getInitialViewpoint();
        List<Layer> baseLayers = map.getBasemap().getBaseLayers();
        Envelope full = baseLayers.isEmpty() ? null : baseLayers.get(0).getFullExtent();
        setViewpointAsync(initial != null ? initial : full != null ? new Viewpoint(full)
                : new Viewpoint(new Point(0, 0, getSpatialReference()), WORLD_SCALE));
    }

    public ArcGISMap getMap() {
        return map;
    }

    /** The map's spatial reference; null without a map. */
    public SpatialReference getSpatialReference() {
        return map == null ? null : map.getSpatialReference();
    }

    public ListenableList<GraphicsOverlay> getGraphicsOverlays() {
        return graphicsOverlays;
    }

    public LocationDisplay getLocationDisplay() {
        return locationDisplay;
    }

    /** The stand-in draws nothing, so there is no attribution text and nothing to pause or resume. */
    public void setAttributionTextVisible(boolean visible) {
    }

    public void pause() {
    }

    public void resume() {
    }

    int viewWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int viewHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    private double unitsPerPixel() {
        double metres = scale / PIXELS_PER_METRE;
        return getSpatialReference().isGeographic() ? metres / METRES_PER_DEGREE : metres;
    }

    /** The current scale; NaN before a map is shown. */
    public double getMapScale() {
        return scale;
    }

    /** The visible extent, or the centre and scale; null before a map is shown. */
    public Viewpoint getCurrentViewpoint(Viewpoint.Type type) {
        if (center == null) {
            return null;
        }
        if (type == Viewpoint.Type.CENTER_AND_SCALE) {
            return new Viewpoint(center, scale);
        }
        return new Viewpoint(new Envelope(center, viewWidth() * unitsPerPixel(), viewHeight() * unitsPerPixel()));
    }

    /** Centres on the point (projected into the map's reference) at the scale, kept within the map's max scale. */
    public ListenableFuture<Boolean> setViewpointCenterAsync(Point point, double newScale) {
        if (getSpatialReference() == null) {
            return DoneFuture.of(false);
        }
        center = (Point) GeometryEngine.project(point, getSpatialReference());
        scale = map.getMaxScale() > 0 && newScale < map.getMaxScale() ? map.getMaxScale() : newScale;
        return DoneFuture.of(true);
    }

    /** Shows a centre and scale, or fits an extent into the view. */
    public ListenableFuture<Boolean> setViewpointAsync(Viewpoint viewpoint) {
        Geometry target = viewpoint.getTargetGeometry();
        if (target instanceof Point) {
            return setViewpointCenterAsync((Point) target, viewpoint.getTargetScale());
        }
        if (getSpatialReference() == null) {
            return DoneFuture.of(false);
        }
        Envelope extent = GeometryEngine.project(target, getSpatialReference()).getExtent();
        double unitsPerPixel = Math.max(extent.getWidth() / viewWidth(), extent.getHeight() / viewHeight());
        double fit = unitsPerPixel * PIXELS_PER_METRE * (getSpatialReference().isGeographic() ? METRES_PER_DEGREE : 1);
        return setViewpointCenterAsync(extent.getCenter(), fit > 0 ? fit : scale);
    }

    /** The map location under a screen pixel; null before a map is shown. */
    public Point screenToLocation(android.graphics.Point screenPoint) {
        if (center == null) {
            return null;
        }
        return new Point(center.getX() + (screenPoint.x - viewWidth() / 2.0) * unitsPerPixel(),
                center.getY() - (screenPoint.y - viewHeight() / 2.0) * unitsPerPixel(), getSpatialReference());
    }

    /** The screen pixel of a map location; null before a map is shown. */
    public android.graphics.Point locationToScreen(Point location) {
        if (center == null) {
            return null;
        }
        Point p = (Point) GeometryEngine.project(location, getSpatialReference());
        return new android.graphics.Point((int) Math.round(viewWidth() / 2.0 + (p.getX() - center.getX()) / unitsPerPixel()),
                (int) Math.round(viewHeight() / 2.0 - (p.getY() - center.getY()) / unitsPerPixel()));
    }

    /** Map distance of a tolerance in dp. */
    private double toleranceInMapUnits(double tolerance) {
        return tolerance * getResources().getDisplayMetrics().density * unitsPerPixel();
    }

    public ListenableFuture<IdentifyGraphicsOverlayResult> identifyGraphicsOverlayAsync(GraphicsOverlay graphicsOverlay,
            android.graphics.Point screenPoint, double tolerance, boolean returnPopupsOnly) {
        return DoneFuture.of(new IdentifyGraphicsOverlayResult(graphicsOverlay, hitGraphics(graphicsOverlay, screenPoint, tolerance)));
    }

    /** Results for the overlays with hits, topmost overlay first. */
    public ListenableFuture<List<IdentifyGraphicsOverlayResult>> identifyGraphicsOverlaysAsync(android.graphics.Point screenPoint,
            double tolerance, boolean returnPopupsOnly) {
        List<IdentifyGraphicsOverlayResult> results = new ArrayList<>();
        for (int i = graphicsOverlays.size() - 1; i >= 0; i--) {
            List<Graphic> hits = hitGraphics(graphicsOverlays.get(i), screenPoint, tolerance);
            if (!hits.isEmpty()) {
                results.add(new IdentifyGraphicsOverlayResult(graphicsOverlays.get(i), hits));
            }
        }
        return DoneFuture.of(results);
    }

    /** The visible graphics of a visible overlay within the tolerance of the point, topmost first. */
    private List<Graphic> hitGraphics(GraphicsOverlay overlay, android.graphics.Point screenPoint, double tolerance) {
        List<Graphic> hits = new ArrayList<>();
        Point tap = screenToLocation(screenPoint);
        if (tap == null || !overlay.isVisible()) {
            return hits;
        }
        double radius = toleranceInMapUnits(tolerance);
        for (int i = overlay.getGraphics().size() - 1; i >= 0; i--) {
            Graphic graphic = overlay.getGraphics().get(i);
            if (graphic.isVisible() && graphic.getGeometry() != null
                    && GeometryEngine.distanceBetween(tap, graphic.getGeometry()) <= radius) {
                hits.add(graphic);
            }
        }
        return hits;
    }

    public ListenableFuture<IdentifyLayerResult> identifyLayerAsync(Layer layer, android.graphics.Point screenPoint,
            double tolerance, boolean returnPopupsOnly) {
        return DoneFuture.of(new IdentifyLayerResult(layer, hitFeatures(layer, screenPoint, tolerance)));
    }

    /** Results for the operational layers with hits, topmost layer first. */
    public ListenableFuture<List<IdentifyLayerResult>> identifyLayersAsync(android.graphics.Point screenPoint,
            double tolerance, boolean returnPopupsOnly) {
        List<IdentifyLayerResult> results = new ArrayList<>();
        List<Layer> layers = map == null ? new ArrayList<Layer>() : map.getOperationalLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            List<Feature> hits = hitFeatures(layers.get(i), screenPoint, tolerance);
            if (!hits.isEmpty()) {
                results.add(new IdentifyLayerResult(layers.get(i), hits));
            }
        }
        return DoneFuture.of(results);
    }

    /** The features of a visible feature layer within the tolerance of the point. */
    private List<Feature> hitFeatures(Layer layer, android.graphics.Point screenPoint, double tolerance) {
        List<Feature> hits = new ArrayList<>();
        Point tap = screenToLocation(screenPoint);
        if (tap == null || !layer.isVisible() || !(layer instanceof FeatureLayer)) {
            return hits;
        }
        double radius = toleranceInMapUnits(tolerance);
        try {
            for (Feature feature : ((FeatureLayer) layer).getFeatureTable().queryFeaturesAsync(new QueryParameters()).get()) {
                if (feature.getGeometry() != null && GeometryEngine.distanceBetween(tap, feature.getGeometry()) <= radius) {
                    hits.add(feature);
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            // A table that failed to load has nothing to hit.
        }
        return hits;
    }
}
