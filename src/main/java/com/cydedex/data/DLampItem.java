/*
 * A lamp device that also carries video resolutions and a light_schedule value. The resolution is
 * kept as a JSON string and is parsed lazily by getStream into a per-stream Size map cached in
 * streamList. expandFromJson first runs the LampItem parsing, then reads its own keys, and clears
 * the cache whenever a new resolution arrives so the next getStream parses again.
 */
package com.cydedex.data;

import com.cydedex.common.Size;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DLampItem extends LampItem {
	
	public static final String STREAM_HD = "HD";
	public static final String STREAM_LD = "LD";
	public static final String STREAM_SD = "SD";
	
	private static final long serialVersionUID = 1L;

	public static final String[] STREAM_LIST = {
		"HD", "SD", "LD"
	};
	
	/**
	 * 视频分辨率（JSON，宽*高）
	 */
	public String resolution = null;
	
	public int light_schedule = 0;
	
	/**
	 * 视频分辨率列表 hd, sd, ld
	 */
	private HashMap<String, Size> streamList = null;

	public DLampItem(String physical_id) {
		super(physical_id, 6);
	}
	
	public boolean isWideScreen()
	{
		Size hd = getStream(STREAM_HD);
		// Wide when the HD height is below its width, e.g. "1280*720" gives 720 < 1280, so true;
		// false when no HD size can be obtained.
		return (hd != null && hd.height < hd.width);
	}

	@Override
	public boolean expandFromJson(JSONObject jsonObject) {

		boolean bRet = super.expandFromJson(jsonObject);
		
		try {
			
			if(jsonObject.has("resolution")) {
				resolution = jsonObject.getString("resolution");
				streamList = null;
			}

			if(jsonObject.has("light_schedule"))
				light_schedule = jsonObject.getInt("light_schedule");

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Returns the superclass result; errors on this class's own keys are only printed and do
		// not change it.
		return bRet;
	}
	
	@Override
	public JSONObject expandToJson(JSONObject jsonObj) {

		JSONObject jsonObject = super.expandToJson(jsonObj);
		
		try {
			jsonObject.put("resolution", resolution);
			jsonObject.put("light_schedule", light_schedule);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return jsonObject;
	}

	public Size getStream(String stream)
	{
		try {
			// Parses once per resolution string, expected to look like
			// {"HD":"1280*720","SD":...,"LD":...}; later calls read the cached map.
			if (streamList == null && resolution != null) {
				streamList = new HashMap<String, Size>();
				JSONObject jsonObj = new JSONObject(resolution);
				for (String id : STREAM_LIST) {
					// A missing HD, SD or LD key throws, and the exception is caught below; the
					// map keeps the entries parsed so far and stays non-null, so later calls do
					// not retry.
					String[] sizes = jsonObj.getString(id).split("\\*");
					if (sizes != null && 2 <= sizes.length) {
						// trim lets spaced values such as "1280 * 720" parse.
						int width = Integer.valueOf(sizes[0].trim());
						int height = Integer.valueOf(sizes[1].trim());
						streamList.put(id, new Size(width, height));
					}
				}
			}
			if (streamList != null) {
				return streamList.get(stream);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
