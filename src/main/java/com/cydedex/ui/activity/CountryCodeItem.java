/*
 * Holds one country entry, namely region, dialling code and country name, plus the sort letter
 * that CountryCodeActivity assigns before sorting; fromJsonObj returns false without reading the
 * object, so fields are set through the constructor.
 */
package com.cydedex.ui.activity;

import app.model2.JsonModel;

import org.json.JSONObject;

public class CountryCodeItem extends JsonModel {

	private static final long serialVersionUID = 1L;

	public String mCode;

	public String mCountry;
	
	public String mRegion;
	
	/**
	 * Null until setSortLetters is called; the activity's comparators and lookups read it.
	 */
	private String sortLetters; //sorting letters

	public CountryCodeItem(String region, String code, String country) {
		this.mRegion = region;
		this.mCode = code;
		this.mCountry = country;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	@Override
	public boolean fromJsonObj(JSONObject jObj) {
		return false;
	}
}
