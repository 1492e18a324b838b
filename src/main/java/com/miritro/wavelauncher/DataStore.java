package com.miritro.wavelauncher;

import android.content.Context;
import android.util.Log;

import com.miritro.wavelauncher.model.WaveItem;
import com.miritro.wavelauncher.model.WaveItemJsonSerializer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data store that saves the wave items into a local file.
 *
 */
public class DataStore {
    /**
     * Tag used for every log line written by this store.
     */
    private static final String TAG = "WaveLauncher.DataStore";
    /**
     * Name of the private app file; save and load must use the same name or load will find
     * nothing.
     */
    private static final String FILE_NAME = "DataStore";
    private static final int BUFFER_SIZE = 2048;

    /**
     * Writes and saves the values into the Data Store.
     *
     * @param waveItems the items to save
     * @return true if the values were saved successfully
     */
    public static synchronized boolean save(Context context, WaveItem[] waveItems) {
        boolean result = true;
        try {
            FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            PrintWriter writer = new PrintWriter(out);
            JSONArray array = new JSONArray();
            for (WaveItem item : waveItems) {
                array.put(WaveItemJsonSerializer.write(item));
            }
            // The file holds one JSON array, one object per item in slot order, which is what load
            // expects.
            writer.print(array.toString());
            writer.flush();
            if (writer.checkError()) {
                result = false;
            }
            out.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
            result = false;
        }
        return result;
    }

    /**
     * Loads the values from the Data Store.
     *
     * @param waveItems the array to fill; slots not found in the file get new empty items
     */
    public static synchronized void load(Context context, WaveItem[] waveItems) {
        // First load data from the main DataStore file.
        int numItems = 0;
        // The caller's array length caps how many stored items are read; extra entries in the file
        // are ignored.
        int maxItems = waveItems.length;
        try {
            FileInputStream fis = context.openFileInput(FILE_NAME);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis), BUFFER_SIZE);
            char[] buffer = new char[BUFFER_SIZE];
            StringBuilder builder = new StringBuilder(BUFFER_SIZE);
            int count;
            // Reads in chunks of BUFFER_SIZE until end of stream, so files larger than 2048 chars
            // are read whole.
            while ((count = reader.read(buffer, 0, BUFFER_SIZE)) > 0) {
                builder.append(buffer, 0, count);
            }
            reader.close();
            JSONArray array = new JSONArray(builder.toString());
            int numStored = array.length();
            // With 5 stored items and a 3-slot array, only items 0 to 2 are read.
            if (numStored > maxItems) numStored = maxItems;
            for (int i = 0; i < numStored; i++) {
                JSONObject object = array.getJSONObject(i);
                WaveItem item = WaveItemJsonSerializer.read(object);
                waveItems[i] = item;
                numItems = i + 1;
                item.loadInternalData(context);
            }
        } catch (FileNotFoundException fe) {
            Log.e(TAG, "Wave file not found. A new one will be created.");
        } catch (Exception e) {
            // A parse error partway through leaves numItems at the slots filled so far, so the
            // failed slot and the later ones get new empty items below.
            Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
        }
        for (int i = numItems; i < maxItems; i++) {
            try {
                WaveItem waveItem = new WaveItem();
                waveItem.loadInternalData(context);
                waveItems[i] = waveItem;
            } catch (Exception e) {
                Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
                // Stops filling at the first failure, so the remaining slots keep whatever they
                // held before.
                break;
            }
        }
    }
}
