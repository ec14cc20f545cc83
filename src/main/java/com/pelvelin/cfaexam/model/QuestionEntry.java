package com.pelvelin.cfaexam.model;

/**
 * One question of a list: book (level), chapter, reading (order) and questionIndex (price). Gson
 * stores the favourites list through it, so the field names are its JSON names.
 */
public class QuestionEntry {
    public int level;
    public int chapter;
    public int order;
    public String price;

    public void setLevel(int level) {
        this.level = level;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
