// Stand-in for the ArcGIS Runtime API (no registry serves it): the tiling scheme of a tiled layer.
package com.esri.arcgisruntime.arcgisservices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Levels of detail, by falling scale; the standard Web Mercator scheme has levels 0..23. */
public class TileInfo {
    /** Scale of level 0 of the standard Web Mercator scheme (256 px tiles at 96 dpi). */
    private static final double LEVEL0_SCALE = 591657527.591555;
    private final List<LevelOfDetail> levelsOfDetail;

    private TileInfo(List<LevelOfDetail> levelsOfDetail) {
        this.levelsOfDetail = Collections.unmodifiableList(levelsOfDetail);
    }

    public static TileInfo webMercator() {
        List<LevelOfDetail> levels = new ArrayList<>();
        for (int level = 0; level <= 23; level++) {
            levels.add(new LevelOfDetail(level, LEVEL0_SCALE / (1L << level)));
        }
        return new TileInfo(levels);
    }

    public List<LevelOfDetail> getLevelsOfDetail() {
        return levelsOfDetail;
    }
}
