/*
 * Keeps up to 100 time-cost records in memory and in a private SharedPreferences file. Each record
 * is stored as Gson JSON under its slot number, and an int key holds the last slot written. The
 * singleton is created on first use through InstanceHolder, and its constructor reloads every
 * stored JSON string. cacheRecord fills slots in ring order and overwrites the oldest slot after
 * 100, and clearRecords empties both stores.
 */
package com.welvetec.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.welvetec.opendoor.AppContextHolder;
import com.welvetec.opendoor.Logger;
import com.welvetec.statistics.model.PassTimeCostRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class TimeCostRecordCache {

    static final class InstanceHolder {
        static TimeCostRecordCache instance = new TimeCostRecordCache();
    }

    /**
     * AppContextHolder.appContext must already be set when the singleton is first created.
     */
    private SharedPreferences preferences = AppContextHolder.appContext.getSharedPreferences("com.welvetec.opendoor.timecost", Context.MODE_PRIVATE);

    private List<PassTimeCostRecord> records = new ArrayList<>();

    private TimeCostRecordCache() {
        long start = System.currentTimeMillis();
        try {
            Collection<?> values = preferences.getAll().values();
            for (Object value : values) {
                // the record index is stored as an int next to the records
                if (!(value instanceof String)) {
                    continue;
                }
                String jsonRecord = (String) value;
                if (!TextUtils.isEmpty(jsonRecord)) {
                    PassTimeCostRecord timeCostRecord = new Gson().fromJson(jsonRecord, PassTimeCostRecord.class);
                    if (timeCostRecord != null) {
                        records.add(timeCostRecord);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log("TimeCostRecordCache", "load OpenTimeCostRecord cost " + (System.currentTimeMillis() - start) + " ms");
    }

    public synchronized void cacheRecord(PassTimeCostRecord record) {
        // A record that is already held, as judged by its equals, is not stored again.
        if (!records.contains(record)) {
            String jsonRecord = new Gson().toJson(record);
            int recordIndex = preferences.getInt("open.time.cost.record.index", -1);
            // Example: no stored index gives (-1+1)%100 = 0; after slot 99 comes (99+1)%100 = 0,
            // so slot 0 is overwritten.
            recordIndex = (recordIndex + 1) % 100;//最多只保存100条
            // The list grows until it holds 100 records; after that, the list entry at the slot is
            // replaced, matching the overwritten preference key.
            if (recordIndex < records.size()) {
                records.set(recordIndex, record);
            } else {
                records.add(record);
            }
            // commit writes synchronously, which is one reason the caller runs this on a
            // background thread.
            preferences.edit().putString(String.valueOf(recordIndex), jsonRecord).commit();
            preferences.edit().putInt("open.time.cost.record.index", recordIndex).commit();
        }
    }

    /**
     * Returns a copy, so callers can iterate over it while new records are cached.
     */
    public synchronized List<PassTimeCostRecord> getRecords() {
        List<PassTimeCostRecord> result = new ArrayList<>();
        result.addAll(records);
        return result;
    }

    public synchronized void clearRecords() {
        long start = System.currentTimeMillis();
        records.clear();
        // Clearing also removes the index key, so numbering starts again at slot 0.
        preferences.edit().clear().commit();
        Logger.log("TimeCostRecordCache", "clear cost time == " + (System.currentTimeMillis() - start));
    }

}
