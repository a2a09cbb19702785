/*
 * Carries one tutorial page's two drawable ids between Activities as a Parcelable, so a list of
 * them can travel in an Intent extra. writeToParcel and the Parcel constructor must keep the same
 * order of the two ints, landscape id first, or a page would show the wrong image.
 */
package com.ixroria.materialhelptutorial;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tutorial page: a drawable id for landscape screens and one for portrait screens.
 */
public class TutorialItem implements Parcelable {

    private final int backgroundImageRes;
    private final int portraitImageRes;

    public TutorialItem(int backgroundImageRes, int portraitImageRes) {
        this.backgroundImageRes = backgroundImageRes;
        this.portraitImageRes = portraitImageRes;
    }

    protected TutorialItem(Parcel in) {
        backgroundImageRes = in.readInt();
        portraitImageRes = in.readInt();
    }

    public int getBackgroundImageRes() {
        return backgroundImageRes;
    }

    public int getPortraitImageRes() {
        return portraitImageRes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(backgroundImageRes);
        dest.writeInt(portraitImageRes);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special content flags.
        return 0;
    }

    public static final Creator<TutorialItem> CREATOR = new Creator<TutorialItem>() {
        @Override
        public TutorialItem createFromParcel(Parcel in) {
            return new TutorialItem(in);
        }

        @Override
        public TutorialItem[] newArray(int size) {
            return new TutorialItem[size];
        }
    };
}
