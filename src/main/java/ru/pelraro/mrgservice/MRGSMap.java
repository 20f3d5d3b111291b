/*
 * A plain hash map that the JSON reader fills and that asJsonString writes back as JSON object
 * text.
 */
package ru.pelraro.mrgservice;

import org.json.JSONObject;

import java.util.HashMap;

public class MRGSMap extends HashMap<Object, Object> {

    /**
     * Keys are written as strings; nested maps and lists become JSON objects and arrays.
     */
    public String asJsonString() {
        return new JSONObject(this).toString();
    }
}
