/*
 * Turns org.json values into the library's own containers. mapWithString parses the text and hands
 * the object to fromJson, which rebuilds it recursively with MRGSMap, MRGSList and plain values.
 */
package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class MRGSJson {

    /**
     * Reads JSON object text, or returns null when it is not one. Whole numbers come back as
     * Integer (Long when too large).
     */
    public static MRGSMap mapWithString(String json) {
        try {
            // The cast holds because new JSONObject only succeeds on object text; for "[1, 2]" the
            // constructor throws and null is returned.
            return (MRGSMap) fromJson(new JSONObject(json));
        } catch (JSONException e) {
            MRGSLog.v("MRGSJson not a JSON object: " + json);
            return null;
        }
    }

    /**
     * JSONObject to MRGSMap and JSONArray to MRGSList, all the way down; JSON null to null.
     */
    static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            MRGSMap map = new MRGSMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // JSON null becomes a null value stored under its key, so containsKey stays true
                // for it.
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            MRGSList list = new MRGSList();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        // Strings, booleans and numbers pass through unchanged; a fraction such as 2.5 stays a
        // Double.
        return value == JSONObject.NULL ? null : value;
    }
}
