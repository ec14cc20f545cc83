package com.pelvelin.cfaexam.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.pelvelin.cfaexam.R;

public class ProfileNodeBinder extends c.c.a.a.c.a_2.a_3<IconTextNode> {

    public ProfileNodeBinder(Context context) {
        super(context);
    }

    /**
     * Overrides b() to supply the custom tree node style instead of the inherited value.
     */
    @Override
    public int b() {
        return R.style.TreeNodeStyleCustom;
    }

    /**
     * Unlike HeaderNodeBinder there is no arrow icon, so there is nothing to update here.
     */
    @Override
    public void i(boolean expand) {
    }

    @Override
    public View a(c.c.a.a.c.a_2 node, IconTextNode iconTextNode) {
        View view = LayoutInflater.from(e).inflate(R.layout.layout_profile_node, null, false);
        TextView value = view.findViewById(R.id.node_value);
        value.setText(iconTextNode.text);
        PrintView iconView = view.findViewById(R.id.icon);
        iconView.setIconText(e.getResources().getString(iconTextNode.iconRes));
        return view;
    }

}
