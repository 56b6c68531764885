/*
 * Carries one dictionary entry between the database, the lists and the entry page: its stored
 * body, bookmark and note state, flags for local edits and the category it belongs to. readBody
 * turns the stored bytes into display text, choosing gzip or plain decoding from the compressor
 * preference and the edit flags, then passing the result through TextFormatter. Fields are public
 * and mutable, and nothing here validates them.
 */
package app.dictionary;

import android.content.Context;

import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.List;

import bookmark.ThreadItem;

import format.TextFormatter;
import logging.Logger;

/**
 * Plain data holder for one dictionary entry; equality and hashing use only id, so two instances
 * with different titles or bodies but the same id are equal.
 */
public class DictItem {

    public static String ITEM_ID_KEY = "item_id";

    public int id;
    public String title;
    public int favorite;
    public int favoriteDate;
    public int lang;
    public int lastSeen;
    /**
     * Stored entry text, gzip-compressed or raw depending on the compressor preference and the
     * edit flags; read through readBody.
     */
    public byte[] body;
    public String description;
    public String rawDescription;
    public int bookmarkItemId;
    public int bookmarkDate;
    public boolean hasNote = false;
    public boolean isEdited = false;
    public boolean isAdded = false;
    /**
     * The category attached to this entry; CategoryInfo itself extends DictItem, so a category can
     * carry one as well.
     */
    public CategoryInfo categoryItem;
    /**
     * One of the TYPE_ constants; CategoryInfo sets TYPE_TWO in its constructor.
     */
    public int type;
    public List<ThreadItem> bookmarkList;
    public int bookmarkCount = 0;
    public int bookmarkColor;

    /**
     * Byte constants, widened when assigned to the int type field.
     */
    public static byte TYPE_NONE = 0;
    public static byte TYPE_ONE = 1;
    public static byte TYPE_TWO = 2;
    public static byte TYPE_THREE = 3;

    public DictItem() {

    }

    /**
     * Returns the entry text, gunzipped only when the compressor preference is on and the entry
     * was neither edited nor added locally; edited or added bodies are read as raw bytes.
     */
    public String readBody(Context context) {
        String output;
        // Read on each call, so a preference change applies to the next body read.
        boolean usedCompressor = AppUtils.isCompressorSupported(context);
        Logger.log("usedCompressor: " + usedCompressor);
        Logger.log("body: " + body);
        Logger.log("isEdited: " + isEdited);
        Logger.log("isAdded: " + isAdded);
        // These log lines record the inputs that decide the branch below.
        Logger.log("title: " + title);
        // Edited and added entries skip decompression, so their bodies are expected to be stored
        // uncompressed even when the compressor is enabled.
        if (usedCompressor && !isEdited && !isAdded) {
            try {
                // A body that fails to decompress is reported to Crashlytics and yields an empty
                // string rather than an exception.
                output = Helper.decompressGzip(body);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                output = "";
            }
        } else {
            // Decodes with the platform default charset; a null body throws here, since only the
            // decompression branch is guarded.
            output = new String(body);
        }
        Logger.log("body: " + output);
        TextFormatter textFormatter;
        // A body that failed to decompress is empty here, so the formatter is skipped and readBody
        // returns an empty string.
        try {
            textFormatter = new TextFormatter(context);
            // Blank text is returned as is without formatting.
            if (!output.trim().isEmpty())
                output = textFormatter.format(title, output);
        } catch (Exception e) {
            // on failure the unformatted text is returned
        }
        return output;
    }

    /**
     * Only id is set; title, body and the other fields stay at their defaults.
     */
    public DictItem(int id) {
        // The flags are reset to the same values their field initializers already give.
        this.id = id;
        hasNote = false;
        isEdited = false;
        isAdded = false;
        bookmarkCount = 0;
    }

    public DictItem(int id, String title, int favorite, int lastSeen) {
        this.id = id;
        this.title = title;
        this.favorite = favorite;
        this.lastSeen = lastSeen;
        hasNote = false;
        isEdited = false;
        isAdded = false;
        bookmarkCount = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DictItem)) return false;
        DictItem word = (DictItem) o;
        // Identity is the id alone, consistent with hashCode returning id.
        return id == word.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        // Prints every field, body as its full byte list, so the output grows with the entry size.
        return "DictItem{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", favorite=" + favorite +
                ", favoriteDate=" + favoriteDate +
                ", lang=" + lang +
                ", lastSeen=" + lastSeen +
                ", body=" + Arrays.toString(body) +
                ", description='" + description + '\'' +
                ", rawDescription='" + rawDescription + '\'' +
                ", bookmarkItemId=" + bookmarkItemId +
                ", bookmarkDate=" + bookmarkDate +
                ", hasNote=" + hasNote +
                ", isEdited=" + isEdited +
                ", isAdded=" + isAdded +
                ", categoryItem=" + categoryItem +
                ", type=" + type +
                ", bookmarkList=" + bookmarkList +
                ", bookmarkCount=" + bookmarkCount +
                ", bookmarkColor=" + bookmarkColor +
                '}';
    }

}
