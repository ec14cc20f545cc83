/*
 * Tree node with an integer key and a label. Its children sit in a TreeMap, so they iterate in
 * ascending key order.
 */
package com.pelvelin.cfaexam.model;

import java.util.TreeMap;

public class Node
{
    public int key;
    public String label;

    public TreeMap<Integer, Node> children;

    // constructor
    public Node(int key, String label)
    {
        this.children = new TreeMap<>();
        this.key = key;
        this.label = label;
    }


}
