/*
 * Builds tree-node rows that show an icon, a text and an arrow. When the tree calls toggle with
 * the node's new state, the arrow's icon text switches between the ic_keyboard_arrow_down and
 * ic_keyboard_arrow_right string resources.
 */
package com.pelvelin.cfaexam.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.pelvelin.cfaexam.R;

public class HeaderNodeBinder extends com.unnamed.b.atv.model.TreeNode.BaseNodeViewHolder<IconTextNode> {
    /**
     * Assigned only in createNodeView(), so it refers to the arrow of the most recently built view; toggle() must
     * not run before createNodeView().
     */
    private PrintView arrowIcon;

    public HeaderNodeBinder(Context context) {
        super(context);
    }

    @Override
    public void toggle(boolean expand) {
            arrowIcon.setIconText(context.getResources().getString(expand ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
    }

    @Override
    public View createNodeView(com.unnamed.b.atv.model.TreeNode node, IconTextNode iconTextNode) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_header_node, null, false);
        TextView value = view.findViewById(R.id.node_value);
        value.setText(iconTextNode.text);
        PrintView iconView = view.findViewById(R.id.icon);
        // iconRes is a string resource id; its text is handed to the PrintView as its icon text.
        iconView.setIconText(context.getResources().getString(iconTextNode.iconRes));
        arrowIcon = view.findViewById(R.id.arrow_icon);
        //如果是最后一级节点隐藏下拉图标
        if (node.isLeaf()) {
            // INVISIBLE rather than GONE keeps the arrow's space in the layout, so leaf rows keep
            // the same shape as rows that have an arrow.
            arrowIcon.setVisibility(View.INVISIBLE);
        }
        return view;
    }
}
