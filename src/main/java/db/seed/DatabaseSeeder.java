/*
 * Seeds test rows into an SQLite database from a JSON string resource, and does so only when the
 * Espresso test class can be loaded. isEspressoPresent does that class check once and caches the
 * result. seedDatabase calls it first, then parses the JSON and runs raw INSERT statements in four
 * sections: favorites, bookmarks with their items, notes, then history, each gated by
 * AppUtils.isFeatureEnabledByLevel. Favorites, notes and history also add fifty rows on items
 * picked at random from items_info. Dates step backwards per row, so rows get distinct, descending
 * timestamps.
 */
package db.seed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import app.resources.StringIds;

public abstract class DatabaseSeeder {
    /**
     * Null until the first check, then holds whether the Espresso class was found.
     */
    private static AtomicBoolean espressoChecked;

    /**
     * Synchronized so that concurrent first callers cannot both run the lookup. The Class.forName
     * result is cached in a static field, so later calls only read it.
     */
    public static synchronized boolean isEspressoPresent() {
        if(espressoChecked == null) {
            boolean present = false;
            try {
                // Succeeds only when the Espresso library is on the classpath; a
                // ClassNotFoundException leaves present false.
                Class.forName("androidx.test.espresso.Espresso");
                present = true;
            }
            catch(ClassNotFoundException e) {
            }
            espressoChecked = new AtomicBoolean(present);
        }
        return espressoChecked.get();
    }

    /** Fills the database with test data described by a JSON string resource, only when running under Espresso. */
    public static void seedDatabase(SQLiteDatabase database, AppDatabaseHelper helper, Context context) {
        Log.v("database", "database: runSQL 1");
        // Outside Espresso runs nothing is written.
        if(!isEspressoPresent()) {
            return;
        }
        String seedJson = context.getString(StringIds.seedData);
        Log.v("database", "database: runSQL 2. " + seedJson);
        // A blank resource means there is no seed data, and parsing is skipped.
        if(seedJson.trim().isEmpty()) {
            return;
        }
        try {
            org.json.JSONObject jSONObject = new org.json.JSONObject(seedJson);
            // item_title and item_id are optional, with null and -1 marking them absent. When
            // present, each one adds an extra favorite and an extra note further down.
            String itemTitle = jSONObject.has("item_title") ? jSONObject.getString(
                        "item_title") : null;
            int itemId = jSONObject.has("item_id") ? jSONObject.getInt(
                        "item_id") : -1;
            // Favorites
            if(AppUtils.isFeatureEnabledByLevel(context, 3)) {
                org.json.JSONArray jSONArray = jSONObject.has("favorite") ? jSONObject.getJSONArray(
                            "favorite") : new org.json.JSONArray();
                // item_id joins the favorite list, so it is inserted like any other integer entry.
                if(itemId > -1) {
                    jSONArray.put(itemId);
                }
                // Leaves room for 50 more entries
                int countEntries = jSONArray.length() + 50; // f_id number
                // f_id counts down from length + 50. With three JSON entries plus item_id, the
                // list gets ids 54 to 51 and the random rows get 50 to 1, if every insert
                // succeeds. Favorite dates are in milliseconds, starting 1,000,000 ms before now
                // and dropping 10,000,000 ms per row.
                long timeEntries = System.currentTimeMillis() - 1000000; // f_created_date
                for(int idx = 0; idx < jSONArray.length(); idx++) {
                    Object o = jSONArray.get(idx);
                    try {
                        // Integers are item ids, and strings are item titles resolved through
                        // items_info. Any other value type is skipped without moving the counters.
                        if(o instanceof Integer) {
                            database.execSQL("INSERT INTO `favorite`(`f_id`,`f_i_id`,`f_created_date`) VALUES ("
                                                     + countEntries + "," + jSONArray.getInt(idx) + "," + timeEntries + ")");
                        }
                        else if(o instanceof String) {
                            database.execSQL("INSERT INTO `favorite`(`f_id`,`f_i_id`,`f_created_date`) VALUES ("
                                                     + countEntries + ", (SELECT `ii_i_id` FROM `items_info` WHERE `ii_i_title` = '"
                                                     + jSONArray.getString(idx) + "'),"
                                                     + timeEntries + ")");
                        }
                        // The counters advance only after a successful insert, so a failed entry's
                        // f_id and date are reused by the next entry.
                        timeEntries -= 10000000;
                        countEntries--;
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // 50 entries with random items; a failed insert is retried
                for(int i = 0; i < 50; i++) {
                    try {
                        // The subquery yields an item id from 1 to count - 1; with 10 rows in
                        // items_info, that is 1 through 9.
                        database.execSQL("INSERT INTO `favorite`(`f_id`,`f_i_id`,`f_created_date`) VALUES ("
                                                 + countEntries + ","
                                                 + "(ABS(RANDOM()) % ((select count(*) from items_info) - 1) + 1),"
                                                 + timeEntries + ")");
                        timeEntries -= 10000000;
                        countEntries--;
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        // Restoring i repeats this slot, and because the counters were not
                        // advanced, the retry uses the same f_id and date.
                        i--;
                    }
                }
                if(itemTitle != null && !itemTitle.isEmpty()) {
                    try {
                        // f_id is left out, so its value comes from the table's handling of the
                        // missing column. The date is one step older than the last successful
                        // favorite.
                        database.execSQL("INSERT INTO `favorite`(`f_i_id`,`f_created_date`) VALUES ("
                                                 + "(SELECT `ii_i_id` FROM `items_info` WHERE `ii_i_title` = '" + itemTitle + "'),"
                                                 + timeEntries + ")");
                    }
                    catch(Exception e) {
                    }
                }
            }
            
            // Bookmarks
            if(AppUtils.isFeatureEnabledByLevel(context, 5)) {
                org.json.JSONArray jSONArray = jSONObject.has("bookmark") ? jSONObject.getJSONArray(
                            "bookmark") : new org.json.JSONArray();
                // Bookmark dates are in seconds, unlike the millisecond favorites, starting at now
                // and stepping back 1,000 seconds per successful row.
                long timeEntries = (int) (System.currentTimeMillis() / 1000);
                for(int i = 0; i < jSONArray.length(); i++) {
                    org.json.JSONObject entry = jSONArray.getJSONObject(i);
                    // id and color are required. A missing key throws JSONException outside the
                    // inner try, and the outer catch then ends all remaining seeding. A missing
                    // title defaults to the bookmarkTitle string plus the id, so id 4 gets that
                    // text followed by " 4".
                    int b_id = entry.getInt("id");
                    String title = (entry.has("title") ? entry.getString("title") : context.getString(StringIds.bookmarkTitle) + " " + b_id);
                    int color = entry.getInt("color");
                    try {
                        database.execSQL("INSERT INTO `bookmarks`(`b_id`,`b_title`,`b_color`,`b_created_date`,`b_updated_date`) VALUES ("
                                                 + b_id + ",\"" + title + "\","
                                                 + color + ","
                                                 + timeEntries + ","
                                                 + timeEntries + ")");
                        timeEntries -= 1000;
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                
                // Bookmark items
                jSONArray = jSONObject.has("bookmark_item") ? jSONObject.getJSONArray("bookmark_item") : new org.json.JSONArray();
                
                // Item dates start 1,000 seconds before now, trailing the first bookmark.
                timeEntries = (int) (System.currentTimeMillis() / 1000) - 1000;
                for(int idx = 0; idx < jSONArray.length(); idx++) {
                    org.json.JSONObject entry = jSONArray.getJSONObject(idx);
                    Object id = entry.get("id");
                    int j = entry.getInt("bookmark");
                    try {
                        // A numeric id is used directly, and a string id is looked up as an item
                        // title. Other types insert nothing and keep the date.
                        if(id instanceof Integer) {
                            int i_id = entry.getInt("id");
                            // bi_id is the array length minus the index whether or not earlier
                            // inserts failed; with three items, the ids are 3, 2, 1.
                            database.execSQL("INSERT INTO `bookmark_items`(`bi_id`,`bi_b_id`,`bi_i_id`,`bi_created_date`) VALUES ("
                                                     + (jSONArray.length() - idx) + "," + j + "," + i_id + "," + timeEntries + ")");
                        }
                        else if(id instanceof String) {
                            String title = entry.getString("id");
                            database.execSQL("INSERT INTO `bookmark_items`(`bi_id`,`bi_b_id`,`bi_i_id`,`bi_created_date`) VALUES ("
                                                     + (jSONArray.length() - idx) + "," + j + ",(SELECT `ii_i_id` FROM `items_info` WHERE `ii_i_title` = '"
                                                     + title + "')," + timeEntries + ")");
                        }
                        timeEntries -= 1000;
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // Notes
            if(AppUtils.isFeatureEnabledByLevel(context, 8)) {
                org.json.JSONArray jSONArray = jSONObject.has("note") ? jSONObject.getJSONArray("note") : new org.json.JSONArray();
                // Note dates start 1,100 seconds before now and step back 1,123 seconds per
                // successful row.
                long timeEntries = (int) (System.currentTimeMillis() / 1000) - 1100;
                for(int idx = 0; idx < jSONArray.length(); idx++) {
                    org.json.JSONObject entry = jSONArray.getJSONObject(idx);
                    // Without an id, the random-item subquery text is spliced into the statement
                    // in place of a number.
                    String i_id = entry.has("id") ? String.valueOf(entry.getInt("id")) :
                                          "(ABS(RANDOM()) % ((select count(*) from items_info) - 1) + 1)";
                    
                    int position = entry.has("position") ? entry.getInt("position") : 0;
                    // Default note text numbers entries from 1 by their position in the array.
                    String note = entry.has("note") ? entry.getString("note") : context.getString(StringIds.noteTitle) + " " + (idx + 1);
                    try {
                        database.execSQL("INSERT INTO `note`(`n_i_id`,`n_note`,`n_position`,`n_created_date`,`n_updated_date`) VALUES ("
                                                 + i_id + ",\"" + note + "\"," + position + ","
                                                 + timeEntries + ","
                                                 + timeEntries + ")");
                        timeEntries -= 1123;
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // 50 notes on random items; a failed insert is retried
                for(int i = 0; i < 50; i++) {
                    // Numbering continues after the JSON notes; with two of them, the extra notes
                    // are numbered 3 to 52. A retried slot keeps its number because i is restored.
                    String note = context.getString(StringIds.noteTitle) + " " + (jSONArray.length() + i + 1);
                    try {
                        database.execSQL("INSERT INTO `note`(`n_i_id`,`n_note`,`n_position`,`n_created_date`,`n_updated_date`) VALUES ("
                                                 + "(ABS(RANDOM()) % ((select count(*) from items_info) - 1) + 1)," + "\"" + note + "\"," + "0,"
                                                 + timeEntries + ","
                                                 + timeEntries + ")");
                        timeEntries -= 1123;
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        i--;
                    }
                }
                // The item_title note and the item_id note share the date left by the last random
                // note, since neither one decrements it.
                if(itemTitle != null) {
                    if(!itemTitle.isEmpty()) {
                        try {
                            database.execSQL(
                                    "INSERT INTO `note`(`n_i_id`,`n_note`,`n_position`,`n_created_date`,`n_updated_date`) VALUES ("
                                            + "(SELECT `ii_i_id` FROM `items_info` WHERE `ii_i_title` = '" + itemTitle + "'),"
                                            + "\"" + context.getString(StringIds.noteTitle) + "\","
                                            + "0,"
                                            + timeEntries + ","
                                            + timeEntries + ")");
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(itemId > -1) {
                    try {
                        database.execSQL("INSERT INTO `note`(`n_i_id`,`n_note`,`n_position`,`n_created_date`,`n_updated_date`) VALUES ("
                                                 + itemId + ",\"" + context.getString(StringIds.noteTitle) + "\"," + "0,"
                                                 + timeEntries + ","
                                                 + timeEntries + ")");
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // History
            if(!AppUtils.isFeatureEnabledByLevel(context, 2)) {
                // Only history is skipped here, since it is the last section.
                return;
            }
            org.json.JSONArray jSONArray = jSONObject.has("history") ? jSONObject.getJSONArray("history") : new org.json.JSONArray();
            // History dates start 1,029 seconds before now and step back 1,029 seconds per
            // successful row.
            long timeEntries = (int) (System.currentTimeMillis() / 1000) - 1029;
            for(int i = 0; i < jSONArray.length(); i++) {
                // Each entry is read as an item id. A value that getInt cannot convert throws
                // JSONException to the outer catch.
                int j = jSONArray.getInt(i);
                // hi_id counts down from the length; with two entries, the ids are 2 then 1.
                String query = "INSERT INTO `history`(`hi_id`,`hi_i_id`,`hi_created_date`,`hi_updated_date`) VALUES ("
                                       + (jSONArray.length() - i) + "," + j + "," + timeEntries + "," + timeEntries + ")";
                try {
                    database.execSQL(query);
                    timeEntries -= 1029;
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            // 50 history entries on random items; a failed insert is retried
            for(int i = 0; i < 50; i++) {
                // Random rows take hi_id from length + 50 down to length + 1, which sits above the
                // JSON rows; with two entries, the ids are 52 to 3.
                String query = "INSERT INTO `history`(`hi_id`,`hi_i_id`,`hi_created_date`,`hi_updated_date`) VALUES ("
                                       + (jSONArray.length() + 50 - i) + ","
                                       + "(ABS(RANDOM()) % ((select count(*) from items_info) - 1) + 1)," + timeEntries
                                       + "," + timeEntries + ")";
                try {
                    database.execSQL(query);
                    timeEntries -= 1029;
                }
                catch(Exception e) {
                    e.printStackTrace();
                    i--;
                }
            }
        }
        catch(org.json.JSONException err) {
            // Parse errors and missing required keys end up here, and the rest of the seeding is
            // skipped. Rows already inserted stay in the database.
            err.printStackTrace();
        }
    }
}
