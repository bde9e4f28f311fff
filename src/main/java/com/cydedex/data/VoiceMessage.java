/*
 * Models a voice message record with id, name, url and a use counter. It is filled from a
 * JSONObject through Nson and ordered by id.
 */
package com.cydedex.data;

import app.model2.JsonModel;

import com.nine.nson.Nson;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class VoiceMessage extends JsonModel implements java.lang.Comparable<VoiceMessage>
{
    private static final long serialVersionUID = 1L;

    public String id = null;
    public String name = null;
    public String url = null;
    /**
     * Any nonzero value counts as used in isUsed.
     */
    public int use = 0;

    public static final int MEDIA_TYPE = 0;

    public static final int STATE_OFF       = 0;
    public static final int STATE_ON        = 1;
    public static final int STATE_NULL      = -1;

    public static VoiceMessage createFromJson(JSONObject json) {
        return createFromJson(VoiceMessage.class, json);
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        // Returns true only when Nson raises no exception. Otherwise it prints the trace and
        // returns false.
        try {
            Nson.fromJson(this, json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean isUsed (){
        return use != 0;
    }

    @Override
    public int compareTo(VoiceMessage another)
    {
        // Compares the other id against this one, so sorting gives descending, case-insensitive id
        // order: ids "a" and "B" sort as "B", "a".
        return another.id.compareToIgnoreCase(id);
    }
}
