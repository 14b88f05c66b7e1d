/*
 * Collects `Data` records and converts them to and from a JSON array text, one object per record.
 */
package com.garrevel.os.dataprocessing;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSet {

	protected Collection<Data> m_data = new ArrayList<Data>();
	
	public void add(Data data) {
		m_data.add(data);
	}
	
	/**
	 * Returns the backing collection itself, so adding to it adds to this set.
	 */
	public Collection<Data> getData() {
		return m_data;
	}
	
	public int size() {
		return m_data.size();
	}
	
	public String serializeToString() {
		return serializeToString(0);
	}
	
	/**
	 * Builds a fresh array from each record's live JSON object; `indent` is passed straight to
	 * org.json. A `JSONException` is printed and gives null.
	 */
	public String serializeToString(int indent) {
		JSONArray rez = new JSONArray();
		for (Data data : m_data) {
			rez.put(data.toJSON());
		}
		try {
			return rez.toString(indent);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Every array element must be a JSON object, otherwise `getJSONObject` throws and the
	 * exception propagates to the caller.
	 */
	public static DataSet deserializeFromString(String dataStr) throws JSONException {
		DataSet rez = new DataSet();
		JSONArray data = new JSONArray(dataStr);
		for (int i = 0; i < data.length(); i++) {
			JSONObject currDataJ = data.getJSONObject(i);
			Data currData = Data.fromJSON(currDataJ);
			rez.add(currData);
		}
		return rez;
	}
	
}
