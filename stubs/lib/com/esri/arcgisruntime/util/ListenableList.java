// Stand-in for the ArcGIS Runtime API (no registry serves it): the live lists of layers, overlays, graphics.
package com.esri.arcgisruntime.util;

import java.util.ArrayList;

/** A live, list-backed collection owned by a map, view or overlay. */
public class ListenableList<E> extends ArrayList<E> {
}
