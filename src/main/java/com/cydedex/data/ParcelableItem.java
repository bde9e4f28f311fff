/*
 * Base for parcelable records that build themselves from JSON: createFromJson instantiates the
 * subclass by reflection and calls its fromJsonObj, returning null when the JSON is null or
 * parsing reports failure.
 */
package com.cydedex.data;

import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 实现 Parcelable 接口的数据基础类
 * 说明: 每个子类必须重载 fromJsonObj 接口
 * 
 */
public abstract class ParcelableItem implements Parcelable, Cloneable
{
    public abstract boolean fromJsonObj(JSONObject json);
    
    /**
     * The class needs an accessible no-argument constructor; otherwise newInstance fails and a
     * RuntimeException naming the class is thrown.
     */
    public static <T extends ParcelableItem> T createFromJson(Class<T> cls, JSONObject json)
    {
        T obj = null;
        if (json != null)
        {
            try
            {
                obj = cls.newInstance();
            }
            catch (Exception e)
            {
                throw new RuntimeException(cls.getSimpleName() + "::newInstance() failed.");
            }
            
            if (obj != null)
            {
                if (!obj.fromJsonObj(json))
                {
                    obj = null;
                }
            }
        }
        
        return obj;
    }

    @SuppressWarnings("unchecked")
    public final <T extends ParcelableItem> T copy()
    {
        try
        {
            return (T)clone();
        }
        catch (CloneNotSupportedException e)
        {
        }
        
        return (T)this;
    }
}
