/*
 * Adapts a list of group titles and a map from each title to its child strings into an expandable
 * list. Group rows show the title in bold, and child rows split each string on "@" into a name and
 * a value, with two background colours alternating by position. Both kinds of row reuse a recycled
 * view when one is passed in and inflate a new one only when none is.
 */
package com.pelvelin.cfaexam.about2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.pelvelin.cfaexam.R;

import java.util.List;
import java.util.Map;

public class AboutExpandableListAdapter extends BaseExpandableListAdapter {
	private Context context;
    // group titles
    private List<String> groupNames;
    // child data in format of header title, child title
    private Map<String, List<String>> childMap;
    private boolean showGroupBackground = false;
    
    public AboutExpandableListAdapter(Context context, List<String> groupNames,
            Map<String, List<String>> childMap, boolean showGroupBackground) {
        this.context = context;
        this.groupNames = groupNames;
        this.childMap = childMap;
        this.showGroupBackground = showGroupBackground;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.childMap.get(this.groupNames.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only positions, which is why hasStableIds returns false.
        return childPosition;
    }

    /**
     * 返回子节点
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        String pairText = (String)getChild(groupPosition, childPosition);
        
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater)this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.listview_item_tech_tvm, null);
        }
        
        TextView childName = convertView.findViewById(R.id.expandedListItemName);
        TextView childValue = convertView.findViewById(R.id.expandedListItemValue);
        
        // "QQ@123456789" splits into "QQ" and "123456789". A string without "@" gives a
        // one-element array, so pairValues[1] throws, and any text after a second "@" is not
        // shown.
        String[] pairValues = pairText.split("@");
        childName.setText(pairValues[0]);
        childValue.setText(pairValues[1]);

        int evenRowId = R.color.state_value_row_bg_color_even;
        int oddRowId = R.color.state_value_row_bg_color_odd;
        // Position 0 takes the even colour, 1 the odd colour and 2 the even colour again. The
        // background is set on every call because a recycled view still carries the colour of the
        // row it last showed.
        int rowColor = childPosition % 2 == 1 ? oddRowId : evenRowId;
        convertView.setBackgroundResource(rowColor);
        
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.childMap.get(this.groupNames.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * 返回父节点
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        String groupTitle = (String)getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater)this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.listview_group, null);
        }
        TextView listGroupTitle = convertView.findViewById(R.id.listGroupTitle);
        listGroupTitle.setTypeface(null, Typeface.BOLD);
        listGroupTitle.setText(groupTitle);

        // When false, the background is left as it is, so the view keeps whatever background it
        // already has.
        if (showGroupBackground) {
            convertView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.list_group_bg_color));
        }
        
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
