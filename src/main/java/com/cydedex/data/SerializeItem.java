/*
 * Base for items that fill themselves from JSON. createFromJson builds an instance through the
 * no-argument constructor and keeps it only when fromJsonObj reports success.
 */
package com.cydedex.data;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 可序列化的数据基类
 */
public abstract class SerializeItem implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	
	/** 从json对象生成对应的对象 */
	public abstract boolean fromJsonObj(JSONObject json);
	
	/** 生成对象的json数据 */
	public JSONObject toJsonObj() {
		return new JSONObject();
	}
	
	/** 创建对象的克隆 */
	@SuppressWarnings("unchecked")
	public final <T extends SerializeItem> T copy() {
		SerializeItem copy = null;
		try {
			// Object.clone makes a shallow copy, so lists and nested objects are shared with the
			// original.
			copy = (SerializeItem)clone();
		} catch (CloneNotSupportedException e) {
			copy = this;
		}
		
		return (T)copy;
	}

	/**
	 * 从json对象创建一个Item对象
	 * <p>若json为null返回null;若创建或设置失败，返回null</p>
	 * 
	 * @param classType 生成对象类型
	 * @param json 创建参数数据
	 */
	public static <T extends SerializeItem> T createFromJson(Class<T> classType, JSONObject json) {
		if(json == null) {
			return null;
		}
		
		T item = null;
		try {
			// A subclass without an accessible no-argument constructor throws RuntimeException
			// here instead of returning null.
			item = classType.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(classType.getSimpleName() + "::newInstance() failed.");
		}
		return (item != null && item.fromJsonObj(json))  ? item : null ;
	}
}
