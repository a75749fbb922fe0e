/*
 * Stamps a semi-transparent text watermark onto a bitmap and stores images as PNG files in a
 * MobiPower/pic folder on external storage, creating the folder when absent. addMarkerAndSave
 * draws the source onto a new bitmap of the same size, writes the text, and passes the result to
 * saveBitmap. saveBitmap writes a timestamp-named file and then opens ShareDialogActivity with its
 * path. saveLogoBitmap writes to the same folder under a fixed name.
 */
package com.garvefen.mobipower.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.activity.ShareDialogActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenCaptureHelper {

	/**
	 * 添加水印并保存
	 * 
	 * @param context
	 *            上下文
	 * @param bitmap
	 *            目标图片
	 */
	public void addMarkerAndSave(Context context, Bitmap bitmap) {
		String markerText = "莫比动力";
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The source is copied onto a new mutable bitmap, so drawing the watermark leaves the
		// caller's bitmap untouched; src and dst cover the full size, so no scaling occurs.
		Bitmap picture = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		Paint picturePaint = new Paint();
		picturePaint.setDither(true);
		picturePaint.setFilterBitmap(true);
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect dst = new Rect(0, 0, width, height);
		Rect textBounds = new Rect();
		canvas.drawBitmap(bitmap, src, dst, picturePaint);

		Paint textPaint = new Paint(Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(40);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(context.getResources().getColor(R.color.watermarker_gray));
		textPaint.setShadowLayer(3f, 1, 1,context.getResources().getColor(android.R.color.background_dark));
		// setAlpha comes after setColor because setColor also sets alpha from the colour; 125 out
		// of 255 makes the text about half transparent.
		textPaint.setAlpha(125);
		textPaint.getTextBounds(markerText, 0, markerText.length(), textBounds);
		int textWidth = textBounds.right - textBounds.left;
		// This centres the text horizontally and puts its baseline at three quarters of the
		// height; for a 1080 by 1920 image and a text 160 pixels wide, drawing starts at x 460, y
		// 1440.
		int startX = (width - textWidth) / 2;
		int startY = 3 * height / 4;
		canvas.drawText(markerText, startX, startY, textPaint);
		canvas.save(Canvas.ALL_SAVE_FLAG );
		canvas.restore();
		saveBitmap(context, picture);
	}

	/**
	 * 保存绘制完毕的图片
	 * 
	 * @param bitmap
	 */
	private static void saveBitmap(Context context, Bitmap bitmap) {
		try {
			SimpleDateFormat simple = new SimpleDateFormat("yyyyMMddhhmmss");
			String time = simple.format(new Date());
			String savePath = Environment.getExternalStorageDirectory()
					.toString() + File.separator
					+ "MobiPower" + File.separator
					+ "pic" + File.separator;
			File sddir = new File(savePath);
			// 判断文件夹是否存在
			if (!sddir.exists()) {
				// 创建文件夹
				sddir.mkdirs();
			}
			File file = new File(savePath + time + ".png"); // 图片文件
			String filePath = file.getAbsolutePath();
			FileOutputStream fos = new FileOutputStream(file);
			if (fos != null) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); // 保存成png格式的图片
				fos.close();
			}
			// The share dialog is only started after the file is written; any exception before
			// this point is printed and no activity opens.
			Intent intent = new Intent(context, ShareDialogActivity.class);
			intent.putExtra("filePath", filePath);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveLogoBitmap(Context context, Bitmap bitmap) {
		try {
			String savePath = Environment.getExternalStorageDirectory()
					.toString() + File.separator
					+ "MobiPower" + File.separator
					+ "pic" + File.separator;
			File sddir = new File(savePath);
			// 判断文件夹是否存在
			if (!sddir.exists()) {
				// 创建文件夹
				sddir.mkdirs();
			}
			// Because the name is fixed, each call overwrites the previous logo.png.
			File file = new File(savePath + "logo" + ".png"); // 图片文件
			FileOutputStream fos = new FileOutputStream(file);
			if (fos != null) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); // 保存成png格式的图片
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
