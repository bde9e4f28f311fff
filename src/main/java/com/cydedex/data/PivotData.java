/*
 * Holds one chart series: a display name, line colour, x-axis labels, lists of average and minimum
 * points, and three time-keyed maps of maximum, minimum and plain values. It has getters and
 * setters and no logic of its own, and the setters store the caller's collections directly, so
 * later changes to those collections show through the getters.
 */
package com.cydedex.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PivotData {

    private String name;    //在折线图注释中显示的名字
    
    /**
     * Null until setDateTime is called, as are data and mindata.
     */
    private List<Map<String, String>> dateTime; // x轴上特殊显示的一些刻度
    
    private List<Map<String, Integer>> data;    //平均值集合，Integer为数据量的大小,String为数据量对应的时间
    
    private int color;  //图表线的颜色   

    private List<Map<String, Integer>> mindata; //最小值集合
    
    /**
     * The three maps start as empty HashMaps, so their getters return null only after a setter is
     * given null.
     */
    private Map<Long,Integer> maxValue = new HashMap<Long, Integer>();  //最大值集合,key为时间,value为该时间对应的最大值
    private Map<Long,Integer> minValue = new HashMap<Long, Integer>();  //最小值集合,key为时间,value为该时间对应的最小值
    private Map<Long,Integer> value = new HashMap<Long, Integer>();  //温湿度相关数据,key为时间,value为该时间对应的值
    
    /** name setter */
    public void setName(String name) {
        this.name = name;
    }

    /** name getter */
    public String getName() {
        return name;
    }

    /** dateTime getter */
    public List<Map<String, String>> getDateTime() {
        return dateTime;
    }

    /** dateTime setter */
    public void setDateTime(List<Map<String, String>> dateTime) {
        this.dateTime = dateTime;
    }

    /** data setter */
    public void setData(List<Map<String, Integer>> data) {
        this.data = data;
    }

    /** data getter */
    public List<Map<String, Integer>> getData() {
        return data;
    }

    /** color setter */
    public void setColor(int color) {
        this.color = color;
    }

    /** color getter */
    public int getColor() {
        return color;
    }

    /** mindata getter */
    public List<Map<String, Integer>> getMindata() {
        return mindata;
    }

    /** mindata setter */
    public void setMindata(List<Map<String, Integer>> mindata) {
        this.mindata = mindata;
    }

    /** maxValue getter */
    public Map<Long, Integer> getMaxValue() {
        return maxValue;
    }
    /** maxValue setter */
    public void setMaxValue(Map<Long, Integer> maxValue) {
        this.maxValue = maxValue;
    }
    
    /** minValue getter */
    public Map<Long, Integer> getMinValue() {
        return minValue;
    }
    /** minValue setter */
    public void setMinValue(Map<Long, Integer> minValue) {
        this.minValue = minValue;
    }
    /** value getter */
    public Map<Long, Integer> getValue() {
        return value;
    }

    /** value setter */
    public void setValue(Map<Long, Integer> value) {
        this.value = value;
    }

}
