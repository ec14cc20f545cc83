package com.pelvelin.cfaexam.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.pelvelin.cfaexam.R;

public class HeaderNodeBinder extends c.c.a.a.c.a_2.a_3<IconTextNode> {
    /**
     * Assigned only in a(), so it refers to the arrow of the most recently built view; i() must
     * not run before a().
     */
    private PrintView arrowIcon;

    public HeaderNodeBinder(Context context) {
        super(context);
    }

    @Override
    public void i(boolean expand) {
            // expand true shows the down arrow, false the right arrow.
            arrowIcon.setIconText(e.getResources().getString(expand ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
    }

    @Override
    public View a(c.c.a.a.c.a_2 node, IconTextNode iconTextNode) {
        View view = LayoutInflater.from(e).inflate(R.layout.layout_header_node, null, false);
        TextView value = view.findViewById(R.id.node_value);
        value.setText(iconTextNode.text);
        PrintView iconView = view.findViewById(R.id.icon);
        iconView.setIconText(e.getResources().getString(iconTextNode.iconRes));
        arrowIcon = view.findViewById(R.id.arrow_icon);
        //如果是最后一级节点隐藏下拉图标
        if (node.l()) {
            arrowIcon.setVisibility(View.INVISIBLE);
        }
        return view;
    }
}
