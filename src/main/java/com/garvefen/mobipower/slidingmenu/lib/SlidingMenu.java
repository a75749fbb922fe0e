package com.garvefen.mobipower.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.garvefen.mobipower.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A left-hand sliding menu. It holds two frames: the behind frame (the menu) and the above frame
 * (the content) on top of it. Opening slides the above frame to the right until only the behind
 * offset of it stays on screen, and moves the behind frame along at the behind scroll scale. A
 * horizontal drag opens or closes it (where a drag may start is set by the touch mode; ignored
 * views never start one); while it is open a tap on the content closes it. While drawing, the
 * behind frame is darkened by the fade degree, the above frame casts the shadow drawable on its
 * left, and each frame's canvas is handed to its CanvasTransformer with the open fraction.
 */
public class SlidingMenu extends ViewGroup {

	/** A drag may start only near the left edge of the content. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A drag may start anywhere on the content. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** The content starts no drag. */
	public static final int TOUCHMODE_NONE = 2;

	private static final int MARGIN_WIDTH_DIP = 48;
	private static final int MAX_SETTLE_DURATION = 350;

	/** Changes a frame's canvas before the frame draws, given how far the menu is open (0 to 1). */
	public interface CanvasTransformer {
		public void transformCanvas(Canvas canvas, float percentOpen);
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;

	private int mBehindOffset;
	private float mBehindScrollScale;
	private int mTouchModeAbove;
	private Drawable mShadowDrawable;
	private int mShadowWidth;
	private boolean mFadeEnabled;
	private float mFadeDegree;
	private boolean mSlidingEnabled = true;
	private CanvasTransformer mBehindTransformer;
	private CanvasTransformer mAboveTransformer;
	private final List<View> mIgnoredViews = new ArrayList<View>();
	private final Paint mFadePaint = new Paint();

	/** The left edge of the above frame: 0 when closed, the behind width when open. */
	private int mAboveX = 0;
	private boolean mMenuShowing = false;
	private ValueAnimator mAnimator;

	private final int mTouchSlop;
	private final int mMarginWidth;
	private final int mMinFlingVelocity;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mDragging;
	private boolean mUnableToDrag;
	private VelocityTracker mVelocityTracker;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);
		mBehindOffset = a.getDimensionPixelSize(R.styleable.SlidingMenu_behindOffset, 0);
		mBehindScrollScale = a.getFloat(R.styleable.SlidingMenu_behindScrollScale, 0.33f);
		mTouchModeAbove = a.getInt(R.styleable.SlidingMenu_touchModeAbove, TOUCHMODE_MARGIN);
		mShadowDrawable = a.getDrawable(R.styleable.SlidingMenu_shadowDrawable);
		mShadowWidth = a.getDimensionPixelSize(R.styleable.SlidingMenu_shadowWidth, 0);
		mFadeEnabled = a.getBoolean(R.styleable.SlidingMenu_fadeEnabled, true);
		mFadeDegree = a.getFloat(R.styleable.SlidingMenu_fadeDegree, 0.33f);
		a.recycle();

		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMarginWidth = (int) (MARGIN_WIDTH_DIP * getResources().getDisplayMetrics().density);

		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind);
		addView(mAbove);
	}

	/** Puts the view in the above (content) frame, in place of what was there. */
	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	/** Puts the view in the behind (menu) frame, in place of what was there. */
	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	/** The width of the content that stays on screen while the menu is open. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		requestLayout();
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
		invalidate();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		mBehindTransformer = transformer;
		invalidate();
	}

	public void setAboveCanvasTransformer(CanvasTransformer transformer) {
		mAboveTransformer = transformer;
		invalidate();
	}

	/** Touches that start on this view never drag the menu. */
	public void addIgnoredView(View view) {
		if (!mIgnoredViews.contains(view)) {
			mIgnoredViews.add(view);
		}
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		smoothSlideTo(true);
	}

	public void showContent() {
		smoothSlideTo(false);
	}

	public void toggle() {
		smoothSlideTo(!mMenuShowing);
	}

	private int getBehindWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private float getPercentOpen() {
		int behindWidth = getBehindWidth();
		return behindWidth == 0 ? 0 : (float) mAboveX / behindWidth;
	}

	private int behindLeftFor(int aboveX) {
		return (int) (-(getBehindWidth() - aboveX) * mBehindScrollScale);
	}

	/** Moves the above frame's left edge to x, and the behind frame along with it. */
	private void setAboveX(int x) {
		mAboveX = x;
		mAbove.offsetLeftAndRight(x - mAbove.getLeft());
		mBehind.offsetLeftAndRight(behindLeftFor(x) - mBehind.getLeft());
		mBehind.setVisibility(x > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	private void smoothSlideTo(boolean open) {
		mMenuShowing = open;
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		int behindWidth = getBehindWidth();
		int target = open ? behindWidth : 0;
		if (behindWidth == 0 || target == mAboveX) {
			// Not laid out yet, or already there: onLayout places the frames.
			requestLayout();
			return;
		}
		mAnimator = ValueAnimator.ofInt(mAboveX, target);
		mAnimator.setDuration(Math.max(100, MAX_SETTLE_DURATION * Math.abs(target - mAboveX) / behindWidth));
		mAnimator.setInterpolator(new DecelerateInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setAboveX((Integer) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private boolean isAnimating() {
		return mAnimator != null && mAnimator.isRunning();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int behindWidth = Math.max(0, width - mBehindOffset);
		mBehind.measure(MeasureSpec.makeMeasureSpec(behindWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int behindWidth = getBehindWidth();
		if (!mDragging && !isAnimating()) {
			mAboveX = mMenuShowing ? behindWidth : 0;
		}
		mAboveX = Math.min(mAboveX, behindWidth);
		int behindLeft = behindLeftFor(mAboveX);
		mBehind.layout(behindLeft, 0, behindLeft + behindWidth, height);
		mAbove.layout(mAboveX, 0, mAboveX + width, height);
		mBehind.setVisibility(mAboveX > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		CanvasTransformer transformer = child == mAbove ? mAboveTransformer : mBehindTransformer;
		float percentOpen = getPercentOpen();
		canvas.save();
		// The transformer works in the frame's own coordinates.
		canvas.translate(child.getLeft(), child.getTop());
		if (transformer != null) {
			transformer.transformCanvas(canvas, percentOpen);
		}
		if (child == mAbove && mShadowDrawable != null && mShadowWidth > 0 && mAboveX > 0) {
			mShadowDrawable.setBounds(-mShadowWidth, 0, 0, child.getHeight());
			mShadowDrawable.draw(canvas);
		}
		canvas.translate(-child.getLeft(), -child.getTop());
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == mBehind && mFadeEnabled && child.getVisibility() == View.VISIBLE) {
			mFadePaint.setColor(Color.argb((int) (255 * mFadeDegree * (1 - percentOpen)), 0, 0, 0));
			canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), mFadePaint);
		}
		canvas.restore();
		return more;
	}

	private boolean isInIgnoredView(MotionEvent ev) {
		Rect rect = new Rect();
		int[] location = new int[2];
		for (View view : mIgnoredViews) {
			if (!view.isShown()) {
				continue;
			}
			view.getLocationOnScreen(location);
			rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
			if (rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				return true;
			}
		}
		return false;
	}

	/** Whether a touch that goes down here may become a drag of the menu. */
	private boolean canStartDrag(MotionEvent ev) {
		if (mMenuShowing) {
			return true;
		}
		if (isInIgnoredView(ev)) {
			return false;
		}
		switch (mTouchModeAbove) {
		case TOUCHMODE_FULLSCREEN:
			return true;
		case TOUCHMODE_MARGIN:
			return ev.getX() - mAboveX <= mMarginWidth;
		default:
			return false;
		}
	}

	private void startTouch(MotionEvent ev) {
		mDownX = mLastX = ev.getX();
		mDownY = ev.getY();
		mDragging = false;
		mUnableToDrag = !canStartDrag(ev);
		if (mVelocityTracker != null) {
			mVelocityTracker.clear();
		}
	}

	/** Starts a drag once the touch has moved far enough sideways. */
	private void checkDragStart(MotionEvent ev) {
		if (mDragging || mUnableToDrag) {
			return;
		}
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			if (mMenuShowing || dx > 0) {
				mDragging = true;
				mLastX = ev.getX();
				if (mAnimator != null) {
					mAnimator.cancel();
				}
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			} else {
				mUnableToDrag = true;
			}
		} else if (Math.abs(dy) > mTouchSlop) {
			mUnableToDrag = true;
		}
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private boolean isOnContent(MotionEvent ev) {
		return mMenuShowing && ev.getX() >= mAboveX;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			// While the menu is open, the content only listens for the tap that closes it.
			return isOnContent(ev);
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			return !mUnableToDrag;
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			if (mDragging) {
				float x = ev.getX();
				int aboveX = Math.max(0, Math.min(getBehindWidth(), mAboveX + (int) (x - mLastX)));
				mLastX += aboveX - mAboveX;
				setAboveX(aboveX);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				boolean open;
				if (Math.abs(velocity) > mMinFlingVelocity) {
					open = velocity > 0;
				} else {
					open = mAboveX > getBehindWidth() / 2;
				}
				mDragging = false;
				smoothSlideTo(open);
			} else if (isOnContent(ev)) {
				showContent();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				smoothSlideTo(mMenuShowing);
			}
			break;
		}
		return true;
	}
}
