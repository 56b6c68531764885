/*
 * Collects key-value pairs in insertion order and turns them into "key-value" strings. For
 * example, add("a","b") then build() gives ["a-b"], and an empty list gives an empty array.
 */
package com.bravolor.mainmodel.helper.dictionarymanager.shareable;

import java.util.ArrayList;
import java.util.List;

public class SMap {
    public String key;
    public String value;
    public List<SMap> list;

    public SMap() {
        list = new ArrayList<>();
    }

    /**
     * Pairs made here keep list as null, so add or build only work on instances made with the
     * no-argument constructor.
     */
    public SMap(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public SMap add(String key, String value) {
        list.add(new SMap(key, value));
        return this;
    }

    public String[] build() {

        List<String> result = new ArrayList<>();
        for (SMap item : list) result.add(item.key + "-" + item.value);
        return result.toArray(new String[0]);

    }


}
