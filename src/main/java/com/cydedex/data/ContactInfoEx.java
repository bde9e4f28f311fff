/*
 * Pairs a contact with an is_friend flag, and isFriend counts only the value FRIEND. fromJsonObj
 * builds the contact from the whole JSON object when it has an "id" key, and returns true even
 * when that key is absent. The contact field is excluded from Nson.
 */
package com.cydedex.data;

import app.model2.JsonModel;

import com.nine.nson.annotation.ExcluderAnnotation;

import org.json.JSONObject;

public class ContactInfoEx extends JsonModel
{
    private static final long serialVersionUID = 1L;

    public static final int FRIEND = 1;

    public int is_friend;
    @ExcluderAnnotation
    public ContactInfo contact;

    public ContactInfoEx()
    {
        is_friend = 0;
        contact = null;
    }

    /**
     * is_friend keeps its default of 0 here.
     */
    public ContactInfoEx(ContactInfo info)
    {
        contact = info;
    }

    public static ContactInfoEx createFromJson(JSONObject json)
    {
        return createFromJson(ContactInfoEx.class, json);
    }

    // parse my all attribute, except the expand json
	public boolean fromJsonObj(JSONObject json)
	{
        try	{
            if (json.has("id")) {
              contact = ContactInfo.createFromJson(json);
            }
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
	}

    public boolean isFriend()
    {
        return is_friend == FRIEND;
    }
}
