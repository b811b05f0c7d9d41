package com.daldedex.mobox.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A category: its name and its entries in insertion order.
 */
public class EntryGroup {
    public String name;
    public List<Entry> entries = new ArrayList<>();

    public EntryGroup(String name) {
        this.name = name;
    }
}
