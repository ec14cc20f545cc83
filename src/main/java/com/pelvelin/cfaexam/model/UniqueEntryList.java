/*
 * Appends a QuestionEntry only when no existing entry matches all four values. Level, chapter and
 * order are compared as integers, while the price is compared as a string, ignoring case. So "1.0"
 * and "1" count as different. The check is a linear scan of the list.
 */
package com.pelvelin.cfaexam.model;

import java.util.ArrayList;
import java.util.List;

public class UniqueEntryList {

    public List<QuestionEntry> entries = new ArrayList<QuestionEntry>();

    public void addUnique(int level, int chapter, int order, String price) {
        boolean isExisted = false;
        for (QuestionEntry entry : entries) {
            if (entry.level == level && entry.chapter == chapter && entry.order == order && entry.price.equalsIgnoreCase(price)) {
                isExisted = true;
                break;
            }
        }
        if(!isExisted) {
            final QuestionEntry entry = new QuestionEntry();
            entry.setLevel(level);
            entry.setChapter(chapter);
            entry.setOrder(order);
            entry.setPrice(price);
            entries.add(entry);
        }// end of if
    }// end of addUnique()

}
