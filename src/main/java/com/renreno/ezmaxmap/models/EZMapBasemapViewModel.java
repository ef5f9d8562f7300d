package com.renreno.ezmaxmap.models;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import java.util.ArrayList;

/**
 * Basemaps of the map screen, shared by EZMapActivity and EZMapBottomModalDialog.
 * index is the position of the chosen basemap in basemaps.
 */
public class EZMapBasemapViewModel extends ViewModel {
    public final MutableLiveData<ArrayList<EZMapBasemap>> basemaps = new MutableLiveData<>();
    public final MutableLiveData<Integer> index = new MutableLiveData<>();
}
