/*
 * Keeps QuestionEntry objects ordered by numeric price, lowest first. Each entry is inserted just
 * before the first existing entry whose price is strictly greater. Equal prices therefore keep
 * their insertion order. For example, inserting "2" into prices [1, 2.5] puts it at index 1.
 */
package com.pelvelin.cfaexam.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SortedEntryList {

    public List<QuestionEntry> entries = new ArrayList<QuestionEntry>();

    public void insertSorted(int level, int chapter, int order, String price) {
        final QuestionEntry entry = new QuestionEntry();
        entry.setLevel(level);
        entry.setChapter(chapter);
        entry.setOrder(order);
        entry.setPrice(price);
        if(0 == entries.size()) {
            entries.add(entry);
        } else {
            boolean added = false;
            for (int index = 0; index < entries.size(); index++) {
                final QuestionEntry _entry = entries.get(index);
                // Prices are compared as BigDecimal, so "10" sorts after "9". A non-numeric price
                // throws NumberFormatException.
                if (new BigDecimal(_entry.price).compareTo(new BigDecimal(price)) > 0) {
                    entries.add(index, entry);
                    added = true;
                    break;
                }
            }
            if (!added) {
                entries.add(entry);
            }
        }
    }

}
