/*
 * Models a contact stored in the "friend" table; fields marked for the database are persisted, and
 * the rest only travel through JSON. Parsing is split in two. fromJsonObj fills the plain fields
 * through Nson, while label, note, sharemoment and hidemoment form a separate expand JSON that
 * expandFromJson and expandToJson handle, also as text through expandFromString and
 * expandToString. toJsonObj joins both parts into one object, and showName picks a display label
 * from the same fields.
 */
package com.cydedex.data;

import android.text.TextUtils;

import app.model2.JsonModel;
import com.cydedex.social.SocialPlatform;

import com.nine.nson.Nson;
import com.nine.nson.annotation.ExcluderAnnotation;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import org.json.JSONException;
import org.json.JSONObject;

@DBTableAnnotation(tableName = "friend")
public class ContactInfo extends JsonModel
{
    private static final long serialVersionUID = 1L;

    /**
     * Identity of the contact: equals and hashCode both use only this value, and the table column
     * is unique.
     */
    @DBFieldAnnotation(isUnique=true, notNull=false)
    public String   id;
    @DBFieldAnnotation(notNull=false)
    public String   account_id;
    @DBFieldAnnotation(notNull=false)
    public String   email;
    @DBFieldAnnotation(notNull=false)
    public String   username;
    @DBFieldAnnotation(notNull=false)
    public String   nickname;
    @DBFieldAnnotation(notNull=false)
    public String   photoid;
    public String   about;

    @DBFieldAnnotation
    public int      gender;
    public int      showdevice;

    @DBFieldAnnotation(notNull=false)
    public String   location_level1;
    @DBFieldAnnotation(notNull=false)
    public String   location_level2;
    @DBFieldAnnotation(notNull=false)
    public String   location_level3;

    @DBFieldAnnotation(notNull=false)
    public int      account_type;
    @DBFieldAnnotation
    public long 	create_time;


    public int      add;
    public long     timestamp1;
    public long     timestamp2;
    public String   own_idc;
    public int      flag;

    /**
     * The four expand fields start with defaults, so a contact whose expand JSON lacks a key still
     * has a value: label and note start empty, sharemoment at 1 and hidemoment at 0.
     */
    @DBFieldAnnotation(notNull = false)
    public String label = "";
    @DBFieldAnnotation(notNull = false)
    public String note = "";
    @DBFieldAnnotation(notNull = false)
    public int sharemoment = 1;
    @DBFieldAnnotation(notNull = false)
    public int hidemoment = 0;
    
    /**
     * Excluded from Nson, so it is set only through setSortLetters and is never read from or
     * written to JSON.
     */
    @ExcluderAnnotation
    private String   sortLetters;

    public ContactInfo()
    {
    }

    public ContactInfo(String id)
    {
        this.id = id;
    }

    /**
     * Copies profile fields from a user record; the user's photo_url goes into photoid, and the
     * expand fields keep their defaults.
     */
    public ContactInfo(UserInfo friendInfo)
    {
        id = friendInfo.id;
        email = friendInfo.email;
        username = friendInfo.username;
        nickname = friendInfo.nickname;
        photoid = friendInfo.photo_url;
        about = friendInfo.about;

        gender = friendInfo.gender;
        showdevice = friendInfo.showdevice;

        location_level1 = friendInfo.location_level1;
        location_level2 = friendInfo.location_level2;
        location_level3 = friendInfo.location_level3;

    }

    public static ContactInfo createFromJson(JSONObject json)
    {
        return createFromJson(ContactInfo.class, json);
    }

    /**
     * Only keys that are present overwrite fields, so missing keys keep earlier values. If a
     * present key holds a value of the wrong type, getString or getInt throws and the method
     * returns false, but fields assigned before that key stay changed.
     */
    public boolean expandFromJson(JSONObject json)
    {
        try {
            if (json.has("label")) {
                label = json.getString("label");
            }
            if (json.has("note")) {
                note = json.getString("note");
            }
            if (json.has("sharemoment")) {
                sharemoment = json.getInt("sharemoment");
            }
            if (json.has("hidemoment")) {
                hidemoment = json.getInt("hidemoment");
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ContactInfo) {
            ContactInfo that = (ContactInfo) obj;
            return id.equals(that.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public JSONObject expandToJson(JSONObject json)
    {
        try {
            json.put("label", label);
            json.put("note", note);
            json.put("sharemoment", sharemoment);
            json.put("hidemoment", hidemoment);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public String expandToString() 
    {
        return expandToJson(new JSONObject()).toString();
    }

    /**
     * Returns false for text that is not a JSON object; otherwise it returns whatever
     * expandFromJson reports.
     */
    public boolean expandFromString(String szJson) 
    {
        boolean success = false;
        try {
            success = expandFromJson(new JSONObject(szJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }
    
	// parse my all attribute, except the expand json
	public boolean fromJsonObj(JSONObject json)
	{
        try	{
        	// Only Nson fills fields here; this method does not call expandFromJson, and any
        	// exception gives false.
        	Nson.fromJson(this, json);
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
	}
    
    public SocialPlatform getAccountType()
    {
        return SocialPlatform.valueOf(account_type);
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    /**
     * Picks the name by priority: a non-empty note, then nickname, then username, otherwise id.
     * With note "" and nickname "Ann" it returns "Ann".
     */
    public String showName()
    {
        if (!TextUtils.isEmpty(note)) {
            return note;
        }

        if (!TextUtils.isEmpty(nickname))
        {
            return nickname;
        }

        if (!TextUtils.isEmpty(username))
        {
            return username;
        }

        return id;
    }

    @Override
    public JSONObject toJsonObj() {
        // The base fields are written first, then expandToJson adds the four expand keys to the
        // same object, replacing any base keys with the same names.
        JSONObject json = super.toJsonObj();
        return expandToJson(json);
    }

}
