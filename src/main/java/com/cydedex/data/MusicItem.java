/*
 * Holds one music entry (name, photo, music and a time_duration value) and fills its public fields
 * from a JSONObject through Nson. Its getters and setters read and write those same fields.
 */
package com.cydedex.data;

import app.model2.JsonModel;

import com.nine.nson.Nson;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class MusicItem extends JsonModel
{
    public String name;
    public String photo;
    public String music;
    public int time_duration;

    /**
     * Passes this class to JsonModel's generic createFromJson factory.
     */
    public static MusicItem createFromJsonObj(JSONObject json) {
        return createFromJson(MusicItem.class, json);
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        // Returns true only when Nson raises no exception. Any exception is printed and false is
        // returned.
        try {
            Nson.fromJson(this, json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * The duration accessors are named getDuration and setDuration but work on the time_duration
     * field.
     */
    public int getDuration() {
        return time_duration;
    }

    public String getMusic() {
        return music;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setDuration (int duration) {
        this.time_duration = duration;
    }

    public void setMusic (String music) {
        this.music = music;
    }

    public void setName (String name) {
        this.name = name;
    }

    public void setPhoto (String url) {
        this.photo = url;
    }

}
