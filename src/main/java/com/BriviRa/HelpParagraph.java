/*
 * Holds one answer string and makes it Parcelable so it can travel through a Parcel; equality and
 * hashing depend on the text alone.
 */
package com.BriviRa;

import android.os.Parcel;
import android.os.Parcelable;

public class HelpParagraph implements Parcelable {

    private String text;

    public HelpParagraph(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof HelpParagraph)) return false;

        HelpParagraph paragraph = (HelpParagraph) o;

        // A null text equals only another null text; when both are non-null they compare by
        // String.equals.
        if (getText()!=null  ) {
            return getText().equals(paragraph.getText());
        }else
        if (paragraph.getText()!=null  ){
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Null text hashes to 0, which matches equals treating two null texts as equal.
        return getText()!=null ? getText().hashCode() : 0;
    }

    protected HelpParagraph(Parcel in) {
        // Fields must be read in the order writeToParcel wrote them; with a single string, that
        // order is just the text.
        text = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<HelpParagraph> CREATOR = new Parcelable.Creator<HelpParagraph>() {
        @Override
        public HelpParagraph createFromParcel(Parcel in) {
            return new HelpParagraph(in);
        }

        @Override
        public HelpParagraph[] newArray(int size) {
            return new HelpParagraph[size];
        }
    };
}
