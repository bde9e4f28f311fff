/*
 * A doorbell device with chime, answering and voice-message settings, and a lazily parsed
 * resolution cache that works as in DLampItem. A simple bell (DEV_TYPE_SBell) can be bound to
 * another device through the inherited passive_device list: setBindDevice stores a single
 * AccessItem marked use_on, and getBindDevice resolves the first use_on entry through DeviceMgr.
 * getImageUrl then uses the bound device's image for simple bells.
 */
package com.cydedex.data;

import com.cydedex.common.Size;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DbellItem extends DeviceItem {

	private static final long serialVersionUID = 1L;

	public static final String STREAM_HD = "HD";
	public static final String STREAM_LD = "LD";
	public static final String STREAM_SD = "SD";

	public static final String[] STREAM_LIST = {
			"HD", "SD", "LD"
	};

	public int chime = 1;
	public int answering = 1;
	
	public int use_voice_message = 1;
	public String voice_message = null;
	
	public String resolution = null;
	
	private HashMap<String, Size> streamList = null;
	
	public DbellItem(String physical_id, int type) {
		super(physical_id, type);
		// Set after the superclass constructor, so every new doorbell starts with mute at 1
		// whatever the parent assigns.
		mute = 1;
	}
	
	public boolean isSimpleDbell()
	{
		return (this.device_type == DEV_TYPE_SBell);
	}
	public boolean isChimeon() {
		return (chime != 0);
	}
	
	public boolean isAnsweron() {
		return (answering != 0);
	}
	
	public boolean isWideScreen()
	{
		Size hd = getStream(STREAM_HD);
		return (hd != null && hd.height < hd.width);
	}
	
	public DeviceItem getBindDevice()
	{
		// The first entry with use_on non-zero wins; the result is whatever
		// DeviceMgr.getInstanceDevice returns for that id, and null when the list is null, empty
		// or has no such entry.
		if (!Utils.isEmpty(passive_device))
		{
			for (AccessItem item : passive_device)
			{
				if (item.isUseon())
				{
					return DeviceMgr.getInstanceDevice(item.physical_id);
				}
			}
		}
		return null;
	}
	
	public boolean setBindDevice(DeviceItem item)
	{
		// Returns whether the binding changed: null clears the list and returns true only if a
		// list existed; a device always replaces any entries with exactly one.
		boolean rv = false;
		if (item == null)
		{
			if (passive_device != null)
				rv = true;
			passive_device = null;
		}
		else
		{
			if (passive_device == null)
				passive_device = new ArrayList<AccessItem>();
			else if (passive_device.size() > 0){
				passive_device.clear();
			}
				
			AccessItem access = new AccessItem(item);
			// use_on must be 1 so that getBindDevice picks this entry.
			access.use_on = 1;
			passive_device.add(access);
			rv = true;
		}
		return rv;
	}
	
	public Size getStream(String stream)
	{
		try {
			if (streamList == null && resolution != null) {
				streamList = new HashMap<String, Size>();
				JSONObject jsonObj = new JSONObject(resolution);
				for (String id : STREAM_LIST) {
					String[] sizes = jsonObj.getString(id).split("\\*");
					if (sizes != null && 2 <= sizes.length) {
						// No trim here, so "1280 * 720" fails Integer parsing; the exception is
						// caught and null is returned.
						int width = Integer.valueOf(sizes[0]);
						int height = Integer.valueOf(sizes[1]);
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

	@Override
	public String getImageUrl(int channel_id, String size)
	{
		// Only simple bells with a bound device delegate, passing the same channel and size; all
		// others use the superclass URL.
		if (isSimpleDbell()) {
			DeviceItem bindItem = getBindDevice();
			if (bindItem != null)
				return bindItem.getImageUrl(channel_id, size);
		}
		return super.getImageUrl(channel_id, size);
	}
	
	@Override
	public boolean expandFromJson(JSONObject jsonObj) {
		
		try {
			
			if(jsonObj.has("chime"))
				chime = jsonObj.getInt("chime");
			
			if(jsonObj.has("answering"))
				answering = jsonObj.getInt("answering");
			
			if(jsonObj.has("use_voice_message"))
				use_voice_message = jsonObj.getInt("use_voice_message");
			
			if(jsonObj.has("voice_message"))
				voice_message = jsonObj.getString("voice_message");
			
			if(jsonObj.has("resolution")) {
				resolution = jsonObj.getString("resolution");
				streamList = null;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns true even after a JSONException, with keys read before the error already
		// applied.
		return true;
	}

	@Override
	public JSONObject expandToJson(JSONObject jsonObj) {

		try {

			jsonObj.put("chime", chime);
			jsonObj.put("answering", answering);
			
			jsonObj.put("use_voice_message", use_voice_message);
			jsonObj.put("voice_message", voice_message);
			
			// A null resolution or voice_message is dropped from the output by org.json rather
			// than written as null.
			jsonObj.put("resolution", resolution);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObj;
	}
}
