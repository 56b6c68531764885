/*
 * Holds one training card's progress as independent boolean flags around a fixed item id, and can
 * write itself to a Parcel and rebuild from one so the flags survive saved state. The screen sets
 * the flags as the card moves from shown through revealed and flipped to answered. No setter
 * checks the flags against each other, so any ordering rules live with the callers.
 */
package com.bravolor.mainmodel.screen.training.flashcard;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One flashcard's state in a training session: the item id, whether the card was shown, revealed
 * (answer buttons shown) or flipped, and whether it was answered as known or unknown.
 */
public class FlashcardItem implements Parcelable {
    /**
     * Final and untouched by reset, so a replayed card keeps pointing at the same item.
     */
    private final int itemId;
    private boolean shown;
    private boolean revealed;
    private boolean flipped;
    private boolean answered;
    private boolean known;

    public FlashcardItem(int itemId) {
        this.itemId = itemId;
    }

    public int getItemId() {
        return itemId;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isRevealed() {
        return revealed;
    }

    public void setRevealed(boolean revealed) {
        this.revealed = revealed;
    }

    public boolean isFlipped() {
        return flipped;
    }

    /** Turns the card to its other side. */
    public void flip() {
        // Toggles rather than sets, so two flips bring the card back to its first side.
        flipped = !flipped;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isKnown() {
        return known;
    }

    public void markKnown() {
        known = true;
    }

    public void markUnknown() {
        known = false;
    }

    /** Clears every state flag but keeps the item id, so the card can be played again. */
    public void reset() {
        shown = false;
        revealed = false;
        flipped = false;
        answered = false;
        known = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Values go out in a fixed order: the id, then the five flags as one byte each (1 or 0).
        // The Parcel constructor reads them back in the same order, so adding a field means
        // changing both.
        dest.writeInt(itemId);
        dest.writeByte(shown ? (byte) 1 : (byte) 0);
        dest.writeByte(revealed ? (byte) 1 : (byte) 0);
        dest.writeByte(flipped ? (byte) 1 : (byte) 0);
        dest.writeByte(answered ? (byte) 1 : (byte) 0);
        dest.writeByte(known ? (byte) 1 : (byte) 0);
    }

    protected FlashcardItem(Parcel in) {
        itemId = in.readInt();
        // Any nonzero byte reads as true, which matches the 1 written for true.
        shown = in.readByte() != 0;
        revealed = in.readByte() != 0;
        flipped = in.readByte() != 0;
        answered = in.readByte() != 0;
        known = in.readByte() != 0;
    }

    public static final Creator<FlashcardItem> CREATOR = new Creator<FlashcardItem>() {
        @Override
        public FlashcardItem createFromParcel(Parcel source) {
            return new FlashcardItem(source);
        }

        @Override
        public FlashcardItem[] newArray(int size) {
            return new FlashcardItem[size];
        }
    };
}
