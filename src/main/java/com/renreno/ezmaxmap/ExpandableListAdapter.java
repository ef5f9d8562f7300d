/*
 * Feeds an expandable list with map layer groups, each keyed by a header title in _listDataHeader.
 * A group whose title has a child list in _listDataChild is drawn as a folder with a plus or minus
 * indicator. A group with no child list is drawn as a single layer with its header image and a
 * checkbox. Child rows show a name, a legend bitmap and a checkbox. Checkbox changes and row taps
 * go to the hosting EZMapActivity, which also supplies every checkbox state on each bind, so the
 * context passed in has to be that activity.
 */
package com.renreno.ezmaxmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renreno.ezmaxandroid.R;

import java.util.HashMap;
import java.util.List;

/**
 * Custom ExpandableListAdapter for EZMapActivity MapSelector.
 * Adapter extends BaseExpandableListAdapter
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Cast to EZMapActivity for reading and updating layer display state, and used to get the
     * layout inflater.
     */
    private Context _context;
    private List<String> _listDataHeader; // header titles
    private HashMap<String, Bitmap> _listImageHeader; // header images
    // child data in format of header title, child title
    private HashMap<String, List<String>> _listDataChild;
    /**
     * Parallel to _listDataChild: under the same header, the bitmap at index i is the legend for
     * child title i.
     */
    private HashMap<String, List<Bitmap>> _listImageChild; // child images

    // Constructor
    public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<String>> listChildData, HashMap<String, List<Bitmap>> listImageChild,
                                 HashMap<String, Bitmap> listImageHeader) {
        // Only references are stored, so each call reads the caller's collections as they are at
        // that moment.
        try {

            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
            this._listImageChild = listImageChild;
            this._listImageHeader = listImageHeader;
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Gets child titles

        try {
            // Looks up the group's header title, then the child title at the index. An
            // out-of-range index or a header with no child list ends in the catch, which returns
            // an empty string.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // Ids are plain positions, so they change when items move; hasStableIds returns false to
        // match.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Sets values to view for child objects

        try {
            // A group without a child list has a count of 0, and no row view is produced for it.
            if (getChildrenCount(groupPosition) == 0) return null;

            final String childText = (String) getChild(groupPosition, childPosition);
            Bitmap childImage = null; // child image
            // The image lookup has its own try, so a missing or short image list only leaves the
            // legend empty (a null bitmap) and does not abandon the whole row.
            try {
                childImage = this._listImageChild.get(this._listDataHeader.get(groupPosition)).get(childPosition);
            }
            catch (Exception e) {
                Log.d("View Exception",e.toString());
            }
            final ChildViewHolder childViewHolder;

            // A recycled view carries its holder as a tag keyed by the layout id, so findViewById
            // runs only when a row is first inflated.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.map_list_item, null);

                childViewHolder = new ChildViewHolder();
                childViewHolder.mChildCheckBox = convertView.findViewById(R.id.childCheckBox);
                childViewHolder.mChildLayout = convertView.findViewById(R.id.childListGroupLayout);
                convertView.setTag(R.layout.map_list_item, childViewHolder);
            }
            else {
                childViewHolder = (ChildViewHolder) convertView.getTag(R.layout.map_list_item);
            }

            // Item Click Listener
            childViewHolder.mChildLayout.setOnClickListener(new View.OnClickListener() {
                // Listeners are attached again on every bind because a recycled view may have been
                // bound to another group and child position before.
                public void onClick(View v) {
                    // The new state is the inverse of the box's current state. It goes to the
                    // activity with the group title, child index and child title, and is then
                    // applied to the box.
                    boolean isChecked = !childViewHolder.mChildCheckBox.isChecked(); //set checked
                    ((EZMapActivity) _context).updateChildLayerDisplay((String) getGroup(groupPosition), childPosition, isChecked, (String) getChild(groupPosition, childPosition));
                    Log.d("Group", groupPosition + " " + childPosition + " " + (String) getChild(groupPosition, childPosition));
                    childViewHolder.mChildCheckBox.setChecked(isChecked);
                }
            });

            // CheckBox EventListener
            childViewHolder.mChildCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((EZMapActivity) _context).updateChildLayerDisplay((String) getGroup(groupPosition), childPosition, isChecked, (String) getChild(groupPosition, childPosition));

                }
            });

            TextView childName = convertView
                    .findViewById(R.id.expandableListItem);
            ImageView legendImage = convertView.findViewById(R.id.legendSymbol);

            childName.setText(childText);
            legendImage.setImageBitmap(childImage);

            //checkbox checking depending on map boolean
            boolean isChecked = ((EZMapActivity) _context).getChildLayerDisplay((String) getGroup(groupPosition), childPosition, (String) getChild(groupPosition, childPosition));
            // The state comes from the activity on each bind, not from the view, so a recycled row
            // does not show the previous item's state.
            childViewHolder.mChildCheckBox.setChecked(isChecked);

        }
        catch (Exception e) { e.printStackTrace(); }
        // If a step throws, the view is returned as far as it was filled in; this is the incoming
        // convertView or null if inflation itself failed.
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        try {
            // A bad group index throws inside the try and also yields 0, the same as a header with
            // no child list.
            if (this._listDataChild.get(this._listDataHeader.get(groupPosition)) == null) {
                return 0;
            }
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
        }
        catch (Exception e) { return 0; }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Gets header titles

        try {
            return this._listDataHeader.get(groupPosition);
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public int getGroupCount() {

        try {
            return this._listDataHeader.size();
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Sets values to view for header

        try {
            final String headerTitle = (String) getGroup(groupPosition);
            final GroupViewHolder groupViewHolder;

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.map_list_group, null);

                // Layout heading texts
                groupViewHolder = new GroupViewHolder();
                groupViewHolder.mGroupCheckBox = convertView.findViewById(R.id.groupCheckBox);
                groupViewHolder.mGroupLayout = convertView.findViewById(R.id.listGroupLayout);
                convertView.setTag(R.layout.map_list_group, groupViewHolder);
            }
            else {
                groupViewHolder = (GroupViewHolder) convertView.getTag(R.layout.map_list_group);
            }

            // CheckBox EventListener
            groupViewHolder.mGroupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Attached again per bind for the same recycling reason as the child rows.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((EZMapActivity) _context).updateParentLayerDisplay((String) getGroup(groupPosition), isChecked);
                    Log.d("Group", groupPosition + " " + (String) getGroup(groupPosition));
                }
            });

            ImageView indicatorImage = (ImageView) convertView
                    .findViewById(R.id.indicatorSymbol);

            // Having a child list marks the group as a folder, so its checkbox is hidden and the
            // indicator shows expand state. Otherwise the indicator shows the header's own image
            // from _listImageHeader.
            if (this._listDataChild.get(this._listDataHeader.get(groupPosition)) != null) {
                // If group item is expandable
                if (isExpanded) {
                    indicatorImage.setImageResource(R.drawable.minus_arrow); // - sign
                }
                else {
                    indicatorImage.setImageResource(R.drawable.plus_arrow); // + sign
                }

                groupViewHolder.mGroupCheckBox.setVisibility(View.GONE);
            }
            else {
                // If group item is not expandable
                indicatorImage.setImageBitmap(this._listImageHeader
                        .get(this._listDataHeader.get(groupPosition)));

                groupViewHolder.mGroupCheckBox.setVisibility(View.VISIBLE);

                // The checked state is fetched by title and position on each bind, so recycled
                // group rows show the current layer display.
                boolean isChecked = ((EZMapActivity) _context).getParentLayerDisplay((String) getGroup(groupPosition), groupPosition);
                Log.d("Test CheckBox", "Group Position " + groupPosition + "Checked: " + isChecked);
                groupViewHolder.mGroupCheckBox.setChecked(isChecked);
            }


            TextView headerTxt = convertView
                    .findViewById(R.id.expandableListHeader);
            // A null typeface keeps the default font family and only applies bold.
            headerTxt.setTypeface(null, Typeface.BOLD);
            headerTxt.setText(headerTitle);
        }
        catch (Exception e) { e.printStackTrace(); }
        return convertView;
    }

    @Override
    public boolean hasStableIds() { return false; }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable, so the list can deliver clicks on child items.
        return true;
    }

    /**
     * Holders cache view lookups and are stored on the row views with the layout id as the tag
     * key.
     */
    public final class GroupViewHolder {

        CheckBox mGroupCheckBox;
        TextView mGroupText;
        LinearLayout mGroupLayout;
    }
    public final class ChildViewHolder {
        CheckBox mChildCheckBox;
        TextView mChildText;
        LinearLayout mChildLayout;
    }
}
