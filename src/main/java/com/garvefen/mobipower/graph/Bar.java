/*
 * Holds one bar's state for BarGraph: the target value, the value currently drawn, a date, colors,
 * and a Path and Region. BarGraph's onDraw rewrites the Path and Region on every frame, and its
 * touch handling reads them back to find which bar was pressed. The animation moves the drawn
 * value step by step toward the target.
 */
package com.garvefen.mobipower.graph;

import android.graphics.Path;
import android.graphics.Region;

import com.garvefen.mobipower.util.Utils;

public class Bar {

    private final Path mPath = new Path();
    private final Region mRegion = new Region();

    private int mColorAlpha = 255;
    private int mColor = 0xff33b5e5;
    /**
     * -1 marks the selected color as not yet derived; getSelectedColor fills it in lazily.
     */
    private int mSelectedColor = -1;
    /**
     * Starts at 0, so a new bar is drawn empty until setValue or the animation raises it.
     */
    private int mValue;
    private int mTargetValue;
    private long mDate;

    public Bar(int mTargetValue, long mDate) {
        this.mTargetValue = mTargetValue;
        this.mDate = mDate;
    }

    public int getColorAlpha() {
        return mColorAlpha;
    }

    public void setColorAlpha(int mColorAlpha) {
        this.mColorAlpha = mColorAlpha;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int mValue) {
        this.mValue = mValue;
    }

    public int getTargetValue() {
        return mTargetValue;
    }

    public void setTargetValue(int mTargetValue) {
        this.mTargetValue = mTargetValue;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int mColor) {
        this.mColor = mColor;
    }

    /**
     * The first call darkens the passed color and caches it. Later calls return the cached value
     * and ignore their argument until setSelectedColor replaces it.
     */
    public int getSelectedColor(int color) {
        if (-1 == mSelectedColor) {
            mSelectedColor = Utils.darkenColor(color);
        }

        return mSelectedColor;
    }

    public void setSelectedColor(int mSelectedColor) {
        this.mSelectedColor = mSelectedColor;
    }

    /**
     * Returns the shared instance itself, which the graph resets and refills in place on each
     * draw.
     */
    public Path getPath() {
        return mPath;
    }

    /**
     * Also mutated in place by the graph. It bounds the Path when the Path is turned into a
     * hit-test region.
     */
    public Region getRegion() {
        return mRegion;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long mDate) {
        this.mDate = mDate;
    }

}
