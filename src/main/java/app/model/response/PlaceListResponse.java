/*
 * Serializable holder for a place list reply; only data has a getter here, and each PlaceItem
 * carries string fields.
 */
package app.model.response;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 地方列表
 */
public class PlaceListResponse implements Serializable {

    private String result;
    private String addition;
    private ArrayList<PlaceItem> data;


    public ArrayList<PlaceItem> getData() {
        return data;
    }


    public static class PlaceItem implements  Serializable{

        public String pp_id;
        public String pp_name;
        public String pp_index;
        public String pp_img_url;
        public String pp_coord;
        public String create_time;

        /**
         * Starts false for every new item.
         */
        public boolean isSelect = false;
    }

}
