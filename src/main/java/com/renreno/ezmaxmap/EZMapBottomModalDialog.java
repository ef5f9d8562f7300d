package com.renreno.ezmaxmap;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxmap.models.EZMapBasemapViewModel;

/**
 * Basemap picker shown from the basemap button of EZMapActivity.
 * It lists the basemaps the activity put into EZMapBasemapViewModel and writes the picked row
 * to its index; the activity's observer of index swaps the basemap and the selection flags.
 */
public class EZMapBottomModalDialog extends BottomSheetDialogFragment
        implements EZMapBasemapAdapter.OnBasemapClickListener {

    private EZMapBasemapViewModel mBasemapViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_basemap_dialog, container, false);

        // The activity's view model, so the list and index are the ones the map observes.
        mBasemapViewModel = ViewModelProviders.of(getActivity()).get(EZMapBasemapViewModel.class);

        RecyclerView basemapList = view.findViewById(R.id.basemap_list);
        basemapList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        basemapList.setAdapter(new EZMapBasemapAdapter(mBasemapViewModel.basemaps.getValue(), this));

        return view;
    }

    @Override
    public void onBasemapClick(int position) {
        // setValue runs the activity's observer at once, so the selection flags are updated
        // before the adapter redraws its rows.
        mBasemapViewModel.index.setValue(position);
    }
}
