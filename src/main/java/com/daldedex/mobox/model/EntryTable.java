package com.daldedex.mobox.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All categories by name, in insertion order, and the size text of the data file.
 */
public class EntryTable {
    private Map<String, EntryGroup> groups = new LinkedHashMap<>();
    private String title = "";

    public Collection<EntryGroup> getGroups() {
        return groups.values();
    }

    public EntryGroup getOrCreateGroup(String name) {
        EntryGroup group = groups.get(name);
        if (group == null) {
            group = new EntryGroup(name);
            groups.put(name, group);
        }
        return group;
    }

    public boolean hasGroup(String name) {
        return groups.containsKey(name);
    }

    /**
     * Keeps the group at its place in the order.
     */
    public void renameGroup(String oldName, String newName) {
        Map<String, EntryGroup> renamed = new LinkedHashMap<>();
        for (EntryGroup group : groups.values()) {
            if (group.name.equals(oldName)) {
                group.name = newName;
            }
            renamed.put(group.name, group);
        }
        groups = renamed;
    }

    public void removeGroup(String name) {
        groups.remove(name);
    }

    public void addEntry(String group, Entry entry) {
        getOrCreateGroup(group).entries.add(entry);
    }

    public void removeEntry(String group, Entry entry) {
        EntryGroup entryGroup = groups.get(group);
        if (entryGroup != null) {
            entryGroup.entries.remove(entry);
        }
    }

    public boolean isEmpty() {
        return groups.isEmpty();
    }

    /**
     * The depth for a new entry: the entry count + 1, so never 0.
     */
    public int countLevels() {
        int count = 0;
        for (EntryGroup group : groups.values()) {
            count += group.entries.size();
        }
        return count + 1;
    }

    /**
     * Joins groups by name; an entry the group already holds is not added again.
     */
    public void mergeFrom(EntryTable other) {
        for (EntryGroup group : other.getGroups()) {
            EntryGroup target = getOrCreateGroup(group.name);
            for (Entry entry : group.entries) {
                if (!target.entries.contains(entry)) {
                    target.entries.add(entry);
                }
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
