/*
 * Renders an IconTextNode as a row with an icon and a text inside the TreeNodeStyleCustom
 * container style, with no expand indicator to update on toggle.
 */
package com.pelvelin.cfaexam.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.pelvelin.cfaexam.R;

public class ProfileNodeBinder extends com.unnamed.b.atv.model.TreeNode.BaseNodeViewHolder<IconTextNode> {

    public ProfileNodeBinder(Context context) {
        super(context);
    }

    /**
     * Overrides getContainerStyle() to supply the custom tree node style instead of the inherited value.
     */
    @Override
    public int getContainerStyle() {
        return R.style.TreeNodeStyleCustom;
    }

    @Override
    public void toggle(boolean expand) {
    }

    @Override
    public View createNodeView(com.unnamed.b.atv.model.TreeNode node, IconTextNode iconTextNode) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_profile_node, null, false);
        TextView value = view.findViewById(R.id.node_value);
        value.setText(iconTextNode.text);
        PrintView iconView = view.findViewById(R.id.icon);
        // iconRes is resolved to its string and handed to the PrintView as icon text, the same way
        // HeaderNodeBinder does it.
        iconView.setIconText(context.getResources().getString(iconTextNode.iconRes));
        return view;
    }

}
