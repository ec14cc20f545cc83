/*
 * Plain data holder for one exam item: public level, chapter, order and rank numbers, and a price
 * kept as a string. The setters assign values without checking them.
 */
package com.pelvelin.cfaexam.model;

public class ExamItem {
    public int level;
    public int chapter;
    public String price;
    public int order;
    public int rank;

    public void setLevel(int level) {
        this.level = level;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
