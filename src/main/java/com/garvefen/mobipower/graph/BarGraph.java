/*
 * Custom view that draws a vertical bar chart over a stretched background bitmap. It adds
 * horizontal grid lines and y-axis labels, and colors each bar by the fifth of the scale its
 * target value falls in. setBars stores the list and calls initParameter, which rounds the largest
 * target up to the scale maximum that onDraw uses for labels and bar heights.
 * animateToTargetValues runs a ValueAnimator that steps each bar's drawn value toward its target
 * and redraws. onDraw records each bar's outline in that bar's Path and Region; onTouchEvent
 * hit-tests those to highlight a pressed bar and report a click.
 */
package com.garvefen.mobipower.graph;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.util.Utils;

import java.util.ArrayList;

public class BarGraph extends View implements GraphAnimate {
    /**
     * Used as the log tag for the compatibility message in animateToTargetValues.
     */
    public static String TAG = Utils.class.getName();
    private ArrayList<Bar> mBars = new ArrayList<Bar>();
    private Paint mPaint = new Paint();
    private RectF mBoundsRect = new RectF();
    private RectF mArcRect = new RectF();
    /**
     * Pixel margin on each side of the label column; also the x position of the labels.
     */
    private int spacing = 30;
    /**
     * Overwritten on every draw with the measured width of the scale-maximum label.
     */
    private int coordinateValueWidth = 50;
    private Paint mColumnPaint = new Paint();
    /**
     * Rounded scale maximum computed by initParameter; stays 0 until bars with data are set.
     */
    private int afterIncrementNumber;
    /**
     * Value covered by one grid band, equal to the scale maximum divided by mRegionNumber.
     */
    private float distanceValue;

    /**
     * Must not exceed the length of mColumnColor, because judgeColor indexes that array by band.
     */
    private int mRegionNumber = 5;
    /** colors of the value regions, from lowest to highest **/
    private int[] mColumnColor = new int[]{R.color.graph_region_color_one,R.color.graph_region_color_two,
                                          R.color.graph_region_color_three,R.color.graph_region_color_four,
                                          R.color.graph_region_color_five};
    /** graph animation duration */
    private int mDuration = 2200;
    /**  graph animation target variable*/
    private int mDrawingMaxValue = 0;
    /**
     * Index of the bar currently pressed, or -1 when none is.
     */
    private int mSelectedIndex = -1;
    /** graph animation target value */
    private int mTargetMaxValue = 0;
    private Interpolator mInterpolator;
    private Animator.AnimatorListener mAnimationListener;
    private ValueAnimator mValueAnimator;
    private OnBarClickedListener mListener;


    public BarGraph(Context context) {
        super(context);
    }

    public BarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Scans for the largest target value, which starts from 0, so the scale is never negative.
     * With no bars, the old scale is kept and only a redraw is requested.
     */
    public void initParameter() {
        int mMaxValue = 0;

        if (null != mBars && mBars.size() > 0) {
            for (int i = 0; i < mBars.size(); i++) {
                if (mBars.get(i).getTargetValue() > mMaxValue) {
                    mMaxValue = mBars.get(i).getTargetValue();
                }
            }

            //  Round the maximum up by its leading digit: even adds 2, odd adds 1
            if (mMaxValue >= 0) {
                // Number of decimal digits, used to put the bumped leading digit back at the same
                // magnitude.
                int length = String.valueOf(mMaxValue).length();
                int firstNumber = 0;
                if (mMaxValue >= 0) {
                    firstNumber = Integer.parseInt(String.valueOf(mMaxValue).substring(0, 1));
                    if (firstNumber % 2 == 0)
                        firstNumber += 2;
                    else {
                        firstNumber += 1;
                    }
                }

                // For example, a max of 347 has leading digit 3, which becomes 4, giving 400 and a
                // band of 80. A max of 820 gives 10×100 = 1000. A max of 0 gives a scale of 2.
                afterIncrementNumber = (int) (firstNumber * Math.pow(10, length - 1));
                distanceValue = (float) (afterIncrementNumber * 1.0 / mRegionNumber);
                invalidate();
            }
        } else {
            invalidate();

        }
    }

    public ArrayList<Bar> getBars() {
        return mBars;
    }

    /**
     * The list is kept by reference, so later changes to the caller's list show up on the next
     * draw.
     */
    public void setBars(ArrayList<Bar> bars) {
        this.mBars = bars;

        initParameter();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0x00);


        Resources resources = getContext().getResources();

        //draw coordinate system background
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.graphbar_bg);  //fetch bitmap
        Matrix matrix = new Matrix();
        // x and y are scaled independently, so the background fills the view without keeping its
        // aspect ratio.
        float yScle = (float) (getHeight() * 1.0 / bitmap.getHeight());
        float xScle = (float) (getWidth() * 1.0 / bitmap.getWidth());
        matrix.postScale(xScle, yScle);
        canvas.drawBitmap(bitmap, matrix, mPaint);

        //calculation bar column spacing
        float betweenColumnSpacing = (float) (40 - mBars.size());
        float textHeightSpacing = (float) (0);

        //calculation coordinate value width
        String value = String.valueOf(afterIncrementNumber);
        coordinateValueWidth = (int) mPaint.measureText(value);
        // Splits the width left after the gaps, both margins and the label column evenly among the
        // bars. For example, width 1000, 10 bars (gap 30) and a 40 px label give
        // (1000−300−60−40)/10 = 60 px per bar. The gap shrinks by one pixel for each added bar.
        float columnWidth = (float) ((1.0 * (getWidth() - mBars.size() * betweenColumnSpacing - spacing * 2 - coordinateValueWidth)) / mBars.size());


        // 2 dp stroke for the grid lines.
        mPaint.setStrokeWidth(2 * resources.getDisplayMetrics().density);
        mPaint.setAntiAlias(true);
        mColumnPaint.setAntiAlias(true);

        //draw coordinate axis line
        float coordinateYDistance = (float) (getHeight() * 1.0 / mRegionNumber);

        // Lines sit at n×height/5 for n from 0 to 4, so the top edge gets a line and the bottom
        // edge does not. For a height of 500 they fall at 0, 100, 200, 300 and 400.
        mPaint.setColor(resources.getColor(R.color.coordinate_line_color));
        for (int n = 0; n < mRegionNumber; n++) {
            canvas.drawLine(textHeightSpacing, n * coordinateYDistance, getWidth(), n * coordinateYDistance, mPaint);

        }

        //draw coordinate value
        mPaint.setTextSize(getWidth() / 30);
        mPaint.setColor(resources.getColor(R.color.coordinate_value_color));
        for (int m = 0; m < mRegionNumber; m++) {
            // Labels count down from the top. With a scale of 400 they read 400, 320, 240, 160 and
            // 80, and 0 is never labeled. Each baseline is pushed down by the text size so the top
            // label stays inside the view.
            canvas.drawText((String.format("%.0f", distanceValue * (mRegionNumber - m))), spacing, (m * coordinateYDistance + (getWidth() / 30)), mPaint);

        }

        // Set so that adding one gap puts the first bar's left edge right after the label column.
        int oldright = spacing * 2 + coordinateValueWidth - (int) betweenColumnSpacing;
        int left;
        int right;
        int bottom;
        int top;
        int count = 0;

        float drawingMaxValue;
        if (isAnimating()) {
            // During animation the bars are scaled to the animated maximum. A 0 becomes 1 in both
            // branches to avoid dividing by zero.
            drawingMaxValue = mDrawingMaxValue == 0 ? 1 : mDrawingMaxValue;
        } else {
            drawingMaxValue = afterIncrementNumber == 0 ? 1 : afterIncrementNumber;
        }
        // Equals the full view height, because textHeightSpacing is 0.
        float linePercent = getHeight() - textHeightSpacing;


        //drawing bar column
        for (Bar bar : mBars) {
            left = (int) (oldright + betweenColumnSpacing);
            int oval = (int) (1.0 * columnWidth / 2);
            // The added half-width lowers the rectangle so the semicircular cap's peak lands
            // exactly at the value height. For height 500, value 200, scale 400 and width 60: top
            // = 500−250+30 = 280, and the cap peaks at 250.
            top = (int) (getHeight() - linePercent * (bar.getValue() * 1.0 / drawingMaxValue) + oval);
            right = (int) (left + columnWidth);
            bottom = (int) (getHeight() - textHeightSpacing);
            oldright = right;

            mBoundsRect.set(left, top, right, bottom);
            mArcRect.set(left, top - oval, right, top + oval);

            // The highlight color applies only when a click listener is set.
            if (count == mSelectedIndex && null != mListener) {
                mColumnPaint.setColor(resources.getColor(R.color.graph_bar_selected_color));

            } else {
                // Uses the target value, not the animated one, so a bar keeps its color throughout
                // the animation.
                mColumnPaint.setColor(resources.getColor(judgeColor(bar.getTargetValue(), afterIncrementNumber)));
            }
            // Comes after setColor because setColor also replaces the alpha.
            mColumnPaint.setAlpha(200);

            canvas.drawArc(mArcRect, -180, 180, true, mColumnPaint);
            canvas.drawRoundRect(mBoundsRect, 0, 0, mColumnPaint);
            count++;
            Path p = bar.getPath();
            p.reset();
            // Hit area covers the rectangle plus the box around the cap.
            p.addRect(mBoundsRect.left, mBoundsRect.top - oval, mBoundsRect.right, mBoundsRect.bottom, Path.Direction.CW);
            bar.getRegion().set((int) mBoundsRect.left, (int) mBoundsRect.top - oval, (int) mBoundsRect.right, (int) mBoundsRect.bottom);

        }
    }

    /**
     * the method to judge the color of a bar from the region its value falls in
     *
     * @param targetValues
     * @param maxValue
     */
    public int judgeColor(int targetValues, int maxValue)

    {
        // The fraction of maxValue picks the region, e.g. 347 of 400 is 0.87, the fifth color. A
        // shared boundary goes to the lower region; outside 0..1 (or with no scale yet) the
        // nearest region.
        int color = 0;
        double intervalLength = 1.0 / mRegionNumber;
        double targets = targetValues * 1.0 / maxValue;
        // Clamps the fraction into 0..1. If maxValue and the target are both 0, the NaN fails both
        // tests and becomes 0.
        targets = targets > 1 ? 1 : targets >= 0 ? targets : 0;

        for (int k = 0; k < mRegionNumber; k++) {

            if (k * intervalLength <= targets && targets <= (k + 1) * intervalLength) {
                color = mColumnColor[k];
                break;
            }
        }

        // Returns a color resource id, which onDraw resolves through Resources; 0 only if no band
        // matched.
        return color;
    }


    @Override
    public Interpolator getInterpolator() {
        return mInterpolator;
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    @Override
    public boolean isAnimating() {
        // False when no animation has ever been started.
        return mValueAnimator != null ? mValueAnimator.isRunning() : false;
    }


    @Override
    public boolean cancelAnimating() {
        if (mValueAnimator != null)
            mValueAnimator.cancel();

        // Returns false whether or not an animation was running.
        return false;
    }

    /**
     * animation effects
     */
    @Override
    @TargetApi(12)
    public void animateToTargetValues() {
        // On API levels below 12 nothing animates; a message is logged instead.
        if (Build.VERSION.SDK_INT >= 12) {

            // Cancels any earlier animator so two update loops don't both step the same values.
            if (mValueAnimator != null) {
                mValueAnimator.cancel();
            }

            for (Bar bar : mBars) {
                // The starting scale is the larger of the previous animated maximum and the bars'
                // current values.
                mDrawingMaxValue = Math.max(mDrawingMaxValue, bar.getValue());
                // Set inside the loop, so with no bars the target scale keeps its previous value.
                mTargetMaxValue = afterIncrementNumber;
            }


            final ValueAnimator va = ValueAnimator.ofFloat(0, 1);
            mValueAnimator = va;
            va.setDuration(getDuration());

            if (null == mInterpolator) {
                mInterpolator = new LinearInterpolator();
            }

            va.setInterpolator(mInterpolator);

            if (mAnimationListener != null) {
                va.addListener(mAnimationListener);
            }

            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float finishPercent = animation.getAnimatedFraction();

                    for (Bar bar : mBars) {
                        // Each frame moves the value by the elapsed fraction of the distance still
                        // left, so progress compounds. Going from 0 to 100, a fraction of 0.1
                        // gives 10, then 0.3 gives 10+90×0.3 = 37. At fraction 1 the value lands
                        // exactly on the target.
                        float surplus = bar.getTargetValue() - bar.getValue();
                        bar.setValue((int) (bar.getValue() + surplus * finishPercent));
                    }
                    float surplusMax = mTargetMaxValue - mDrawingMaxValue;
                    // The scale follows the same compounding step, so it also ends exactly at the
                    // rounded maximum.
                    mDrawingMaxValue = (int) (mDrawingMaxValue + surplusMax * finishPercent);
                    postInvalidate();
                }
            });

            va.start();

        } else {

            Utils.logMessage(TAG, "BarGraph " + "compatibility error ,Animation not supported on api level 11 and below. Returning without animating.");

        }


    }

    @Override
    public void setAnimationListener(Animator.AnimatorListener animationListener) {
        mAnimationListener = animationListener;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * callback the column number when clicked on a column
     */
    public interface OnBarClickedListener {
        /**
         * The index is the bar's position in the list from getBars.
         */
        public void onClick(int index);
    }

    public void setOnBarClickedListener(OnBarClickedListener l) {
        mListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Point point = new Point();
        point.x = (int) event.getX();
        point.y = (int) event.getY();
        int count = 0;
        Region region = new Region();

        for (Bar bar : mBars) {
            // Clips the bar's outline to its bounds. A bar that has not been drawn yet has an
            // empty path and never matches.
            region.setPath(bar.getPath(), bar.getRegion());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (region.contains(point.x, point.y)) {
                        // If several regions contain the point, the last matching bar wins.
                        mSelectedIndex = count;
                        postInvalidate();
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    // Fires only when the release lands on the same bar that was pressed.
                    if (count == mSelectedIndex && null != mListener && region.contains(point.x, point.y)) {
                        mListener.onClick(mSelectedIndex);
                    }
                    break;
            }
            count++;
        }

        // Cleared after the loop, so the listener receives the index before the selection resets.
        if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
            mSelectedIndex = -1;
            postInvalidate();
        }

        // Consuming every event keeps the view receiving the rest of the gesture, including the up
        // event.
        return true;
    }

}
