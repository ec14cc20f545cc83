package com.pelvelin.cfaexam.tree;

/**
 * Data of a book or chapter row in the chapter tree: the icon string drawn by PrintView, the id
 * from the book table and the text shown.
 */
public class IconTextNode {

    public int iconRes;
    public int id;
    public String text;

    public IconTextNode(int iconRes, int id, String text) {
        this.iconRes = iconRes;
        this.id = id;
        this.text = text;
    }
}
