/*
 * Holds one introduction entry: index, title, description, and an image reference whose kind
 * image_type marks as IMAGE_TYPE_LOCALE or IMAGE_TYPE_NET. It is filled only through the
 * constructor, because fromJsonObj reads nothing and always reports false.
 */
package com.cydedex.data;

import app.model2.JsonModel;

import org.json.JSONObject;

public class IntroduceItem extends JsonModel
{
    public static final int IMAGE_TYPE_LOCALE = 0;
    public static final int IMAGE_TYPE_NET = 1;

    public int index;
    public String title;
    public String desc;
    public int image_type;
    public String url;

    public IntroduceItem(int index, String title, String desc, int image_type, String url)
    {
        this.index = index;
        this.title = title;
        this.desc = desc;
        this.image_type = image_type;
        this.url = url;
    }

    @Override
    public boolean fromJsonObj(JSONObject json)
    {
        return false;
    }
}
