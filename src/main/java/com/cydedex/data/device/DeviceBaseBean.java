/*
 * Holds a device's properties, attributes and extras maps, an int flag word and three lists, all
 * reached through plain getters and setters. The constructor creates empty HashMaps, so the map
 * getters return a non-null map unless setProperties is given null. The lists have no initial
 * value.
 */
package com.cydedex.data.device;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceBaseBean {
    private Map properties = null;
    private Map attributes = null;
    private Map extras = null;

    private int flags = 0;

    /**
     * itemList, tagList and subList start as null, so getItemList and getTagList return null until
     * their setters run.
     */
    private List itemList;

    private List tagList;
    private List subList;

    public DeviceBaseBean() {
        properties = new HashMap<>();
        attributes = new HashMap<>();
        extras = new HashMap<>();
    };

    public Map getAttributes() {
        return attributes;
    }

    public Map getExtras() {
        return extras;
    }

    public int getFlags() {
        return flags;
    }

    public Map getProperties() {
        return properties;
    }

    public List getItemList() {
        return itemList;
    }

    public void setItemList(List itemList) {
        this.itemList = itemList;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public List getTagList() {
        return tagList;
    }

    public void setTagList(List tagList) {
        this.tagList = tagList;
    }

    public void setSubList(List subList) {
        this.subList = subList;
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }
}
