/*
 * Tracks one quiz question by id, with flags for whether it was answered and whether the answer
 * was correct. It can be passed between Android components through a Parcel. reset clears both
 * flags but keeps the id.
 */
package com.bravolor.mainmodel.helper.training;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionItem implements Parcelable {
    private final int id;
    private boolean answered;
    private boolean correctAnswered;

    public QuestionItem(int id) {
        this.id = id;
        this.answered = false;
        this.correctAnswered = false;
    }

    public int getId() {
        return id;
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isCorrectAnswered() {
        return correctAnswered;
    }

    public void reset() {
        this.answered = false;
        this.correctAnswered = false;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public void setCorrectAnswered(boolean correctAnswered) {
        this.correctAnswered = correctAnswered;
    }

    @Override
    public String toString() {
        return "QuestionItem{" +
                "answered=" + answered +
                ", correctAnswered=" + correctAnswered +
                ", id=" + id +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, then answered, then correctAnswered, with each flag stored as byte 1 or 0. The
     * Parcel constructor reads the values back in this same order, so a change to one method needs
     * the same change in the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeByte(this.answered ? (byte) 1 : (byte) 0);
        dest.writeByte(this.correctAnswered ? (byte) 1 : (byte) 0);
    }

    protected QuestionItem(Parcel in) {
        this.id = in.readInt();
        // Any nonzero byte reads back as true.
        this.answered = in.readByte() != 0;
        this.correctAnswered = in.readByte() != 0;
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel. newArray returns an array whose
     * slots are all null.
     */
    public static final Creator<QuestionItem> CREATOR = new Creator<QuestionItem>() {
        @Override
        public QuestionItem createFromParcel(Parcel source) {
            return new QuestionItem(source);
        }

        @Override
        public QuestionItem[] newArray(int size) {
            return new QuestionItem[size];
        }
    };
}
