/*
 * Models a device's images, stored in the "image" table and keyed uniquely by physical_id in the
 * dev_id column. image_url holds JSON array text. getUrl parses that text once into the imageList
 * cache and then answers lookups by index and type from the cache. fromJsonObj clears the cache
 * after loading, so the next getUrl parses the new text.
 */
package com.cydedex.data;

import app.model2.JsonModel;

import com.nine.nson.Nson;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DBTableAnnotation(tableName = "image")
public class ImageItem extends JsonModel
{
	private static final long serialVersionUID = 1L;

    public static  final String TYPE_DEF = "1";

    /**
     * Every array element must contain each key listed here, and getUrl copies exactly these keys
     * into each map.
     */
    public final static String[] IMG_TYPE_LIST = {
                                                TYPE_DEF,
                                                };
    @DBFieldAnnotation(fieldName = "dev_id", isUnique = true)
    public String physical_id;
    @DBFieldAnnotation
    public String image_url = "[]";

    /**
     * Cache of the parsed image_url, built lazily by getUrl. Assigning image_url directly does not
     * clear it, so lookups keep returning the old entries.
     */
    private ArrayList<HashMap<String, String>> imageList = null;

    public static ImageItem createFromJson(JSONObject json)
    {
        return createFromJson(ImageItem.class, json);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ImageItem) {
            ImageItem that = (ImageItem) obj;
            return physical_id.equals(that.physical_id);
        }
        return false;
    }

	public boolean expandFromJson(JSONObject json)
	{
		return true;
	}
	
	public JSONObject expandToJson(JSONObject json)
	{
		return json;
	}
	
	public boolean expandFromString(String szJson) 
	{
        JSONObject json = null;
        try {
            json = new JSONObject(szJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return expandFromJson(json);
    }

	public String expandToString() 
	{
		return expandToJson(new JSONObject()).toString();
	}

    // parse my all attribute, except the expand json
	public boolean fromJsonObj(JSONObject json)
	{
        try	{
        	Nson.fromJson(this, json);
            // Reset after Nson loads image_url; otherwise the cache would still hold the previous
            // text.
            imageList = null;
            return expandFromJson(json);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
	}

	public String getUrl()
    {
        return getUrl(0, TYPE_DEF);
    }

    public String devId()
    {
        return physical_id;
    }

    /**
     * Copies only the two stored fields; the copy starts without a cache and parses image_url on
     * its first getUrl.
     */
    protected ImageItem clone()
    {
        ImageItem image = new ImageItem();
        image.physical_id = this.physical_id;
        image.image_url = this.image_url;
        return image;
    }

    /**
     * Returns null when nIndex is at or past the list size, when an element lacks a listed key, or
     * when parsing or lookup throws. With image_url [{"1":"a"},{"1":"b"}], getUrl(1, "1") gives
     * "b" and getUrl(2, "1") gives null.
     */
    public String getUrl(int nIndex, String szType)
    {
        try
        {
            if (imageList == null && image_url != null)
            {
                JSONArray array = new JSONArray(image_url);
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

                for (int nCount = 0; nCount < array.length(); nCount++)
                {
                    JSONObject json = array.getJSONObject(nCount);
                    HashMap<String, String> image = new HashMap<String, String>();
                    for (String szKey : IMG_TYPE_LIST)
                    {
                        image.put(szKey, json.getString(szKey));
                    }
                    list.add(image);
                }
                imageList = list;
            }

            if(nIndex < imageList.size())
            {
                return imageList.get(nIndex).get(szType);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
