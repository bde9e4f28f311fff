package com.cydedex.data;

import org.json.JSONObject;

import app.model2.JsonModel;

public class PipeItem extends JsonModel {

    //    hub_id (string): hub id
    public String hub_id;

    //    pipe_index (int): 通道索引
    public int pipe_index;

    //    pipe_name (string): 区域名称
    public String pipe_name;


    /**
     * Returns false for every input and leaves all fields untouched.
     */
    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        return false;
    }
}
