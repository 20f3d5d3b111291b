/*
 * Persists a list as UTF-8 JSON array text. save rewrites the whole file each time, and open reads
 * it back through MRGSJson, so nested maps return as MRGSMap and arrays as MRGSList.
 */
package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A list of Object, saved to a file as a JSON array.
 */
public class MRGSList extends ArrayList<Object> {

    /**
     * The list saved at path, or null when none is saved there or it can't be read.
     */
    public static MRGSList open(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The whole file is read into one buffer sized by its length.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return (MRGSList) MRGSJson.fromJson(new JSONArray(new String(data, "UTF-8")));
        } catch (IOException | JSONException e) {
            MRGSLog.error(e);
            return null;
        }
    }

    /**
     * Overwrites the file; a write failure is only logged and leaves the in-memory list as it was.
     */
    public void save(String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new JSONArray(this).toString().getBytes("UTF-8"));
        } catch (IOException e) {
            MRGSLog.error(e);
        }
    }
}
