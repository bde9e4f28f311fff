/*
 * Holds a publicly shared device's identity, scene, location, time zone, key, picture URLs and
 * popularity counters, mapped from JSON through Nson. Two items are equal when their physical_id
 * strings match, and hashCode follows the same rule. getImageUrl picks one of the three picture
 * URLs from a stored image-load preference. toJsonUrl packs the same three URLs into a one-element
 * JSON array keyed "1", "2" and "3".
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import com.nine.nson.Nson;

import app.model2.JsonModel;
import app.prefs.ImagePrefs;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************************
 * 公开设备信息
 * 
 *****************************************************************************/
public class PublicDeviceItem extends JsonModel implements Comparator {
    private static final long serialVersionUID = 1L;

    // 场景类型

    public static final int TYPE_SCENE_FEATURED = 1;
    public static final int TYPE_SCENE_BUSINESS = 2;
    public static final int TYPE_SCENE_ATTRACTION = 3;
    public static final int TYPE_SCENE_DESTINATION = 4;

    public int type;
    public String typeName;// 类型名称

    public String physical_id;
    public String device_name = null;
    public String description = null;
    public String device_scene = null;// 设备场景
    public String device_location = null;// 设备地址
    public String own_idc = null;// 设备所属IDC
    public String time_zone = null;// 设备时区
    public String offset_seconds = null;// 设备时区偏差（秒）
    public String aes_key = null;// 密钥
    public String pic_small = null; // 小图
    public String pic_big = null; // 大图
    public String pic = null; // 默认

    // 公开设备相关信息
    public int click;
    public int device_extend_capacity = 0;// 扩展容量
    public long device_supply_capacity = 0;// 供应容量
    public int is_like;// 是否喜欢
    public int like;

    /**
     * 返回原始数据封装对象 {@link PublicDeviceItem}。
     * 
     * @param object Json对象
     * @return 对应Json对象的原始数据封装对象
     */
    public static PublicDeviceItem createFromJson(JSONObject object) {
        // Delegates to JsonModel's generic factory, passing this class.
        return JsonModel.createFromJson(PublicDeviceItem.class, object);
    }

    @Override
    public boolean equals(Object object) {
        // The instanceof test also rejects null.
        if (!(object instanceof PublicDeviceItem)) {
            return false;
        }
        PublicDeviceItem pDevice = (PublicDeviceItem)object;
        // TextUtils.equals treats two null ids as equal, so items lacking physical_id are all
        // equal to each other; hashCode gives 0 for a null id to stay consistent with that.
        return TextUtils.equals(physical_id, pDevice.physical_id);
    }

    @Override
    public int hashCode() {
        return physical_id == null ? 0 : physical_id.hashCode();
    }

    @Override
    public boolean fromJsonObj(JSONObject object) {
        try {
            Nson.fromJson(this, object);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return 0;
    }

    public String getImageUrl() {
        String imageUrl;
        // 1: 默认图, 2: 大图, 3: 小图
        int imageLoadType = ImagePrefs.getImageInt("default_image_load_type", 3);
        // pic_big wins whenever the preference is 2 or 3 and pic_big is non-empty. For example,
        // preference 3 with pic_big "b" returns "b", not pic_small.
        if (!((imageLoadType == 2 || imageLoadType == 3) && !TextUtils
                .isEmpty(pic_big))) {
            // Reached with preference 2 or 3 only when pic_big is empty, and then pic is returned
            // even if it is empty too. Preference 1 returns pic when it is non-empty. Every other
            // case, such as preference 1 with an empty pic or an unknown value, falls to
            // pic_small.
            if ((imageLoadType == 3 && TextUtils.isEmpty(pic_big))
                    || (imageLoadType == 2 && TextUtils.isEmpty(pic_big))
                    || (imageLoadType == 1 && !TextUtils.isEmpty(pic))) {
                imageUrl = pic;
            } else {
                imageUrl = pic_small;
            }
        } else {
            imageUrl = pic_big;
        }
        return imageUrl;
    }

    /**
     * Sets the scene type constant and its display name together so they stay paired.
     */
    public void setTypeValue(int type, String typeName) {
        this.type = type;
        this.typeName = typeName;
    }

    /**
     * JSON keys for toJsonUrl, numbered like the preference values in getImageUrl.
     */
    public static final String IMG_TYPE_DEF = "1";
    public static final String IMG_TYPE_BIG = "2";
    public static final String IMG_TYPE_SMALL = "3";

    /**
     * Produces a string such as [{"1":pic,"2":pic_big,"3":pic_small}]. org.json's put drops a key
     * whose value is null, so missing pictures are simply absent. Returns null if building the
     * JSON throws.
     */
    public String toJsonUrl() {
        try {
            JSONArray jsonPicArray = new JSONArray();
            JSONObject jsonPicObject = new JSONObject();
            jsonPicObject.put(IMG_TYPE_DEF, pic);
            jsonPicObject.put(IMG_TYPE_BIG, pic_big);
            jsonPicObject.put(IMG_TYPE_SMALL, pic_small);

            jsonPicArray.put(jsonPicObject);
            return jsonPicArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
