/*
 * Image reference made of a picture id and three URL variants, filled from JSON through Nson.
 */
package com.cydedex.data;

import com.nine.nson.Nson;

import org.json.JSONObject;

import app.model2.JsonModel;

public class PictureItem extends JsonModel {

    private static final long serialVersionUID = 1L;

    public String picture_id;

    /**
     * URLs default to empty strings rather than null, so unset variants can still be used as
     * strings.
     */
    public String url = "";
    public String small_url = "";
    public String big_url = "";

    public PictureItem() {

    }

    public PictureItem(String picture_id) {
        this.picture_id = picture_id;
    }

    public PictureItem(String picture_id, String url, String small_url, String big_url) {
        this.picture_id = picture_id;
        this.url = url;
        this.small_url = small_url;
        this.big_url = big_url;
    }

    public static PictureItem createFromJson(JSONObject jsonObj) {
        return createFromJson(PictureItem.class, jsonObj);
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            Nson.fromJson(this, jsonObj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
