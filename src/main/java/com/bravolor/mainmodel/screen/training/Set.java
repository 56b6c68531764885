/*
 * A Set travels between screens as a Parcelable, and the subclass chosen fixes the source. Each
 * subclass constructor forces its own source code, so copying from another kind switches the
 * source. writeToParcel writes a kind tag first, then the common fields, then the subclass fields.
 * CREATOR reads them back in exactly that order, so the two methods must change together.
 */
package com.bravolor.mainmodel.screen.training;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What a training, quiz or listening session is made of. Built by the set pickers (Favorites,
 * History, the training hub), completed by TrainingSetupDialog and read by the session screens.
 *
 * <p>type 1 loads items by source, type 2 is a custom set (items are given, nothing is queried).
 * source: -1 favorites, -2 bookmarks, -3 history, -4 random. count is the item limit, orderType
 * the sort (0 newest first, 1 random, 2 by title), lang the language (0 first, 1 second, 2 both),
 * showType the side shown first (1 the word, 2 the definition).
 */
public class Set implements Parcelable {

    /**
     * Tag written first in the parcel; each subclass returns its own from kind, and CREATOR maps
     * it back to that class.
     */
    private static final int KIND_PLAIN = 0;
    private static final int KIND_FAVORITE = 1;
    private static final int KIND_HISTORY = 2;
    private static final int KIND_BOOKMARK = 3;
    private static final int KIND_RANDOM = 4;

    /**
     * No setter: only the copy constructor and CREATOR change it, so a newly constructed Set is
     * always type 1.
     */
    private int type = 1;
    private int source;
    public int count = 10;
    public int orderType = 0;
    private int showType = 1;
    private boolean ttsEnabled;
    private String title;
    public int lang = 2;
    public int difficulty = 0;
    /**
     * Never null through getExtras, which recreates it when a read parcel left it null.
     */
    private Bundle extras = new Bundle();

    public Set() {
    }

    /** Copies the common settings of another set. */
    public Set(Set other) {
        // A null source leaves every default in place, for example count 10 and lang 2.
        if (other == null) return;
        type = other.type;
        source = other.source;
        count = other.count;
        orderType = other.orderType;
        showType = other.showType;
        ttsEnabled = other.ttsEnabled;
        title = other.title;
        lang = other.lang;
        difficulty = other.difficulty;
        // Copies the bundle so extras added to the copy later do not reach the original.
        // other.getExtras is used so a null extras in other is never passed in.
        extras = new Bundle(other.getExtras());
    }

    public int getType() {
        return type;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public boolean isTtsEnabled() {
        return ttsEnabled;
    }

    public void setTtsEnabled(boolean ttsEnabled) {
        this.ttsEnabled = ttsEnabled;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Per-session options, e.g. "auto_next_question" for the quiz. */
    public Bundle getExtras() {
        if (extras == null) extras = new Bundle();
        return extras;
    }

    /**
     * Package-private hook that writeToParcel uses as the tag; subclasses override it, and nothing
     * else decides the kind.
     */
    int kind() {
        return KIND_PLAIN;
    }

    public static class FavoriteSet extends Set {
        public FavoriteSet() {
            // Fixed source. FavoriteSet adds no fields, so its parcel holds only the common part.
            setSource(-1);
        }

        public FavoriteSet(Set other) {
            super(other);
            // Source is forced to -1 after copying, so new FavoriteSet(historySet) keeps count,
            // order and extras but becomes a favorites set and drops the history fields.
            setSource(-1);
        }

        @Override
        int kind() {
            return KIND_FAVORITE;
        }
    }

    public static class HistorySet extends Set {
        /** 1 last day, 2 last week, 3 last month, 4 all; 0 none chosen yet (the dialog then
         *  offers the period last used). */
        public int historyType = 0;
        /** Seconds since the epoch; history newer than this is used, -1 for all. */
        public int sinceTimestamp = -1;

        public HistorySet() {
            setSource(-3);
        }

        public HistorySet(Set other) {
            super(other);
            setSource(-3);
            // Only a HistorySet source carries period data. From any other kind the defaults 0 and
            // -1 stay, so the dialog offers the last used period.
            if (other instanceof HistorySet) {
                historyType = ((HistorySet) other).historyType;
                sinceTimestamp = ((HistorySet) other).sinceTimestamp;
            }
        }

        @Override
        int kind() {
            return KIND_HISTORY;
        }
    }

    public static class BookmarkSet extends Set {
        /** Bookmark ids; empty means all bookmarks. */
        public List<Integer> itemIds = new ArrayList<>();

        public BookmarkSet() {
            setSource(-2);
        }

        public BookmarkSet(Set other) {
            super(other);
            setSource(-2);
            // Copied into a new list so the two sets never share ids; a null list in the source
            // leaves the new empty list.
            if (other instanceof BookmarkSet && ((BookmarkSet) other).itemIds != null)
                itemIds = new ArrayList<>(((BookmarkSet) other).itemIds);
        }

        @Override
        int kind() {
            return KIND_BOOKMARK;
        }
    }

    public static class RandomSet extends Set {
        /** Category ids; empty or null means all categories. */
        public List<Integer> itemIds = new ArrayList<>();

        public RandomSet() {
            setSource(-4);
        }

        public RandomSet(Set other) {
            super(other);
            setSource(-4);
            // Same copy rule as BookmarkSet, applied to category ids.
            if (other instanceof RandomSet && ((RandomSet) other).itemIds != null)
                itemIds = new ArrayList<>(((RandomSet) other).itemIds);
        }

        @Override
        int kind() {
            return KIND_RANDOM;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The kind tag must come first, because CREATOR reads it before anything else to pick the
        // class to fill.
        dest.writeInt(kind());
        dest.writeInt(type);
        dest.writeInt(source);
        dest.writeInt(count);
        dest.writeInt(orderType);
        dest.writeInt(showType);
        dest.writeInt(ttsEnabled ? 1 : 0);
        dest.writeString(title);
        dest.writeInt(lang);
        dest.writeInt(difficulty);
        // Written through getExtras, so a bundle is always present in the parcel.
        dest.writeBundle(getExtras());
        // Subclass fields follow the common ones; FavoriteSet and plain Set write nothing here.
        if (this instanceof HistorySet) {
            dest.writeInt(((HistorySet) this).historyType);
            dest.writeInt(((HistorySet) this).sinceTimestamp);
        } else if (this instanceof BookmarkSet) {
            dest.writeList(((BookmarkSet) this).itemIds);
        } else if (this instanceof RandomSet) {
            dest.writeList(((RandomSet) this).itemIds);
        }
    }

    /** One creator for every kind: the first int written tells which class to build. */
    public static final Creator<Set> CREATOR = new Creator<Set>() {
        @Override
        public Set createFromParcel(Parcel in) {
            int kind = in.readInt();
            Set set;
            // Any tag other than 1 to 4 builds a plain Set. The subclass constructors set source,
            // which the next reads overwrite with the stored value.
            if (kind == KIND_FAVORITE) set = new FavoriteSet();
            else if (kind == KIND_HISTORY) set = new HistorySet();
            else if (kind == KIND_BOOKMARK) set = new BookmarkSet();
            else if (kind == KIND_RANDOM) set = new RandomSet();
            else set = new Set();
            set.type = in.readInt();
            set.source = in.readInt();
            set.count = in.readInt();
            set.orderType = in.readInt();
            set.showType = in.readInt();
            set.ttsEnabled = in.readInt() != 0;
            set.title = in.readString();
            set.lang = in.readInt();
            set.difficulty = in.readInt();
            set.extras = in.readBundle(Set.class.getClassLoader());
            // These instanceof branches mirror writeToParcel; because the subclasses are siblings,
            // their order does not matter.
            if (set instanceof HistorySet) {
                ((HistorySet) set).historyType = in.readInt();
                ((HistorySet) set).sinceTimestamp = in.readInt();
            } else if (set instanceof BookmarkSet) {
                // A fresh list is filled and then assigned, replacing the empty list from the
                // constructor. The loader is Integer's, the only element type written.
                List<Integer> ids = new ArrayList<>();
                in.readList(ids, Integer.class.getClassLoader());
                ((BookmarkSet) set).itemIds = ids;
            } else if (set instanceof RandomSet) {
                List<Integer> ids = new ArrayList<>();
                in.readList(ids, Integer.class.getClassLoader());
                ((RandomSet) set).itemIds = ids;
            }
            return set;
        }

        @Override
        public Set[] newArray(int size) {
            return new Set[size];
        }
    };
}
