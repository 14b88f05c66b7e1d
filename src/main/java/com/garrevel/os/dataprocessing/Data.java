/*
 * Keeps one record as a JSON object of named values. The typed `set` overloads write into that
 * object and the typed getters read it back, while `toJSON` and `fromJSON` expose or wrap the same
 * object for `DataSet`. Failures from org.json are printed and turned into silent no-ops or null
 * results rather than thrown.
 */
package com.garrevel.os.dataprocessing;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Data {

	protected JSONObject m_properties = new JSONObject();
	
	/**
	 * Copies the keys into a new set, so changing the returned set leaves the record untouched.
	 */
	public Set<String> getProperties() {
		Set<String> rez = new HashSet<String>();
		Iterator<String> keyI = m_properties.keys();
		while (keyI.hasNext()) {
			String key = keyI.next();
			rez.add(key);
		}
		return rez;
	}
	
	/**
	 * If org.json refuses the put with `JSONException`, the trace is printed and the call returns
	 * as though the value were stored.
	 */
	public void set(String name, String value) {
		try {
			m_properties.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void set(String name, Long value) {
		try {
			m_properties.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void set(String name, Integer value) {
		try {
			m_properties.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void set(String name, Double value) {
		try {
			m_properties.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void set(String name, Boolean value) {
		try {
			m_properties.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Stringifies whatever is stored, so a value set with `set("n", 5L)` reads back as "5". A
	 * missing name makes `get` throw, which yields null.
	 */
	public String getString(String name) {
		try {
			return m_properties.get(name).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public Long getLong(String name) {
		try {
			return m_properties.getLong(name);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public Double getDouble(String name) {
		try {
			return m_properties.getDouble(name);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public Boolean getBoolean(String name) {
		try {
			return m_properties.getBoolean(name);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Returns the live backing object, so edits made to it change this record.
	 */
	public JSONObject toJSON() {
		return m_properties;
	}
	
	/**
	 * Wraps `json` without copying it, so the record and the caller share one object afterwards.
	 */
	public static Data fromJSON(JSONObject json) {
		Data rez = new Data();
		rez.m_properties = json;
		return rez;
	}
	
}
