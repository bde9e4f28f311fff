/*
 * Represents an unregistered face whose face_url holds a JSON array of image URLs as text.
 * getFaceSize and getFaceUrl both parse that text into faceList on first use and reuse the cached
 * list afterwards. Once the list exists, later changes to face_url are not seen.
 */
package com.cydedex.data.face;

import app.model2.JsonModel;

import com.nine.nson.Nson;
import com.nine.nson.annotation.ParserAnnotation;

import app.util2.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ParserAnnotation(method = "createFromJson")
public class UnRegisterFaceItem extends JsonModel {
    public String face_id = ""; // 面部ID
    /**
     * The "[]" default makes an item never filled from JSON parse to an empty list.
     */
    public String face_url = "[]"; // 图片的URL列表
    /**
     * Lazily built cache of the URLs parsed from face_url; null means not parsed yet.
     */
    private List<String> faceList = null;
    
    public static UnRegisterFaceItem createFromJson(JSONObject obj) {
        return JsonModel.createFromJson(UnRegisterFaceItem.class, obj);
    }

    @Override
    public boolean fromJsonObj(JSONObject obj) {
        try {            
            Nson.fromJson(this, obj);
            return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
    
    public int getFaceSize(){
    	try {
    		// faceList is assigned before parsing, so if face_url is not a valid JSON array the
    		// list stays empty. Both methods then keep returning 0 or null without parsing again.
    		if(faceList == null && face_url != null){
    			
    			faceList = new ArrayList<String>();
    			JSONArray facs = new JSONArray(face_url);
    			for(int i = 0;i<facs.length();i++){
    				String url = facs.getString(i);
    				faceList.add(url);
    			}
    		}
    		// An empty or still-null list yields 0.
    		if(!CommonUtils.isListEmpty(faceList)){
    			return faceList.size();
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return 0;
    }
    
    /**
     * 获取未注册人脸
     * @param index 索引
     */
    public String getFaceUrl(int index){
    	
    	try{
	    	// Same lazy parse as getFaceSize; whichever method runs first fills the shared cache.
	    	if(faceList == null && face_url != null){
	    		
	    		faceList = new ArrayList<String>();
	    		JSONArray facs = new JSONArray(face_url);
	    		for(int i = 0;i<facs.length();i++){
	    			String url = facs.getString(i);
	    			faceList.add(url);
	    		}
	    	}
	    	
	    	// An index at or past the end returns null; for example, index 2 on a two-URL list
	    	// gives null.
	    	if(!CommonUtils.isListEmpty(faceList) && index<faceList.size()){
	    		return faceList.get(index);
	    	}
    	}catch(JSONException e){
    		e.printStackTrace();
    	}
    	
    	return null;
    }
}
