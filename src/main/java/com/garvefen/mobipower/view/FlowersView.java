/*
 * Animates up to 20 copies of one bitmap falling down the view. A caller loads the image, sets
 * bounds with SetView, clears isEnd, then repeatedly calls addRandomFlower and redraws. Each call
 * gives unset slots a random x and a start above the top, and moves the rest down by their own
 * speed. onDraw paints every live slot and sets isEnd once nothing is drawn.
 */
package com.garvefen.mobipower.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.garvefen.mobipower.R;

import java.util.Random;

public class FlowersView extends View {
	Bitmap bitmap_flower = null;
	private static final Random RNG = new Random();
	private boolean isEnd = true;
	private final Paint mPaint = new Paint();
	private class Coordinate {
        public int x;
        public int y;

        public Coordinate(int newX, int newY) {
            x = newX;
            y = newY;
        }

        public boolean equals(Coordinate other) {
            if (x == other.x && y == other.y) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "Coordinate: [" + x + "," + y + "]";
        }

		public void setXY(int x2, int y2) {
			x = x2;
			y = y2;
		}
    }
	/**
	 * Drawn positions; a slot is null once its flower passes view_height.
	 */
	private Coordinate[] flowers = new Coordinate[20];
	int view_height = 0;
	int view_width = 0;
	/**
	 * Per-slot x, y and fall speed; an x of 0 marks a slot waiting for a random start.
	 */
	private  int [] flowerX = new int[20];
	private  int [] flowerY = new int[20];
	private  int [] flowerZ = new int[20];
	public FlowersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FlowersView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public boolean isEnd() {
		return isEnd;
	}
	public void setEnd(boolean isEnd) {
		this.isEnd = isEnd;
	}
	
	public void LoadFlowerImage() {
		 bitmap_flower = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.wish_bag)).getBitmap();
	}
	public void LoadFlowerImage(int intDrawable) {
		Resources r = this.getContext().getResources();
		bitmap_flower = ((BitmapDrawable) r.getDrawable(intDrawable)).getBitmap();
	}
	public void SetView(int height,int width) {
		// Shrinks the area, e.g. SetView(1920, 1080) gives a floor of 1820 and an x range of 1 to
		// 1029; nextInt needs view_width above 1, so width must exceed 51 before the first
		// addRandomFlower.
		view_height = height - 100;
		view_width = width - 50;
	}
	/**
	 * Resets only positions and speeds; existing Coordinate objects stay until the next
	 * addRandomFlower rewrites them.
	 */
	public void clearAllFlower() {
		flowerX =  new int[20];
		flowerY =  new int[20];
		flowerZ = new int[20];
	}
	public void addRandomFlower() {
				calculateNextCoordinate();
			for (int i = 0; i < 20; i++) {
				if(flowers[i]== null) {
					flowers[i] = new Coordinate(flowerX[i], flowerY[i]);
				} else {
					flowers[i].setXY(flowerX[i], flowerY[i]);
				}
				if(flowerY[i] >= view_height) {
					// The flower is hidden but its flowerX stays nonzero, so the slot keeps
					// falling and is never given a new start unless clearAllFlower runs.
					flowers[i] = null;
				}
			}
	}
	private void calculateNextCoordinate() {
		for (int i = 0; i < 20; i++) {
			if (flowerX[i] == 0) {
				flowerY[i] = RNG.nextInt(1000) - 1000; // -1000 to -1
				flowerX[i] = RNG.nextInt((view_width) - 1) + 1;
				// Speed is 10 to 29 pixels per addRandomFlower call.
				flowerZ[i] = RNG.nextInt(20)+10;
			} else {
				flowerY[i] += flowerZ[i];
			}

		}
	}
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(!isEnd) {
			boolean nothingDrawn = true;
			for (int x = 0; x < 20; x++) {
				if(flowers[x] !=null && bitmap_flower != null && !bitmap_flower.isRecycled()) {
					canvas.drawBitmap(bitmap_flower,flowers[x].x,flowers[x].y, mPaint);
					nothingDrawn = false;
				}
			}
			// The animation ends when every slot is null or the bitmap is missing or recycled.
			if(nothingDrawn)
				isEnd  = true;
		}
	}
}
