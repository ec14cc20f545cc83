/*
 * Renders a tree node whose value is a PlaceNode as a single text row showing its place name;
 * expanding or collapsing the node changes nothing in the view.
 */
package com.pelvelin.cfaexam.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvelin.cfaexam.R;

public class PlaceNodeBinder extends com.unnamed.b.atv.model.TreeNode.BaseNodeViewHolder<PlaceNodeBinder.PlaceNode> {

    public PlaceNodeBinder(Context context) {
        super(context);
    }

    @Override
    public void toggle(boolean expand) {
    }

    @Override
    public View createNodeView(com.unnamed.b.atv.model.TreeNode node, PlaceNode value) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_place_node, null, false);
        TextView placeName = view.findViewById(R.id.place_name);
        placeName.setText(value.placeName);
        return view;
    }


    /**
     * placeId travels with the node but is never shown; only placeName reaches the view.
     */
    public static class PlaceNode {

        public int placeId;
        public String placeName;

        public PlaceNode(int placeId, String placeName) {
            this.placeId = placeId;
            this.placeName = placeName;
        }

    }
}
