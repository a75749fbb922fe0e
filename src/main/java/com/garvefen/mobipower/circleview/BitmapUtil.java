/*
 * Static helpers for loading, downsampling, scaling, cropping and rounding bitmaps, plus small
 * toast, storage, URI, stream and task utilities. The path and resource loaders decode twice: once
 * with inJustDecodeBounds to read the size, then for pixels with an inSampleSize that is raised
 * whenever decoding throws. Decoding from a path goes through getStreamFromFile, which wraps a
 * FileInputStream in FlushedInputStream, and then decodeAndClose, which closes that stream after a
 * single use, so every attempt opens the file again. The path and resource overloads of scaleImage
 * build on these loaders and then shrink the result to fit a box. Static state between calls is
 * the last Toast, kept so the next showToast can cancel it, and the public imagePath field.
 */
package com.garvefen.mobipower.circleview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.widget.Toast;

import com.garvefen.mobipower.util.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtil {
    private static final String TAG="BitmapUtil";
    public static File imagePath=null;
    /**
     * Holds the toast from the latest showToast call of either overload, so the next call can
     * cancel it before showing a new one; rapid calls replace each other instead of queuing.
     */
    private static Toast mToast = null;

    public BitmapUtil() {
        super();
    }

    /**
     * Null content shows nothing and leaves any visible toast alone; otherwise the previous toast
     * is cancelled first.
     */
    public static void showToast(Context mContext, String content) {
        if (null != content) {
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(mContext, content, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * Same replace-the-previous-toast behaviour for a string resource id; there is no null check
     * because the id is a primitive.
     */
    public static void showToast(Context mContext, int resID) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mContext, resID, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Only tests existence, so a directory at that path also returns true.
     */
    public static boolean isAvatarBitmapExists(String avatarfile){
        File file=new File(avatarfile);
        return file.exists();
    }

    /**
     * Two-pass decode of a drawable resource. A resource that yields non-positive bounds returns
     * null without a pixel decode. If the pixel decode throws (for example OutOfMemoryError), gc
     * is requested and the sample size grows by one, so an image first tried at full size is next
     * tried at inSampleSize 2, about half of each side.
     */
    public static Bitmap loadBitmapFromResource(final Resources resource, final int filename) {
        Bitmap bitmap = null;
        // Get size of bitmap.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resource, filename, options);
        if (options.outHeight <= 0 || options.outWidth <= 0)
            return bitmap;
        options.inJustDecodeBounds = false;
        // Init inSamleSize to default value(1).
        options.inSampleSize = 1;
        // Each pass ends with a break whether or not decode returned a bitmap; only a thrown error
        // leads to another pass.
        while (bitmap == null) {
            try {
                // Try to load full image.
                bitmap = BitmapFactory.decodeResource(resource, filename, options);
                if (bitmap != null) {
                    break;
                }
                break;
            } catch (final Throwable e){
                // Full image causes OutOfMemoryException.
                e.printStackTrace();
                // Collect system gc.
                System.gc();
                bitmap = null;
                // And scale down the image.
                options.inSampleSize++;
            }
        }
        return bitmap;
    }

    /** Decodes the stream (null gives null) and closes it. */
    private static Bitmap decodeAndClose(final InputStream in, final BitmapFactory.Options options) {
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // Closing in finally runs even when decoding throws, which is why each retry in the
            // loaders must open a new stream through getStreamFromFile.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * When the file cannot be opened the stack trace is printed and null is returned; passed on to
     * decodeAndClose, that null decodes to null. The wrapper makes skip() advance the full
     * requested amount.
     */
    public static InputStream getStreamFromFile(final String path) {
        FileInputStream fis = null;
        FlushedInputStream stream=null;
        try {
            fis = new FileInputStream(new File(path));
            stream = new FlushedInputStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * Same bounds-then-pixels scheme and retry-on-throw loop as loadBitmapFromResource, but read
     * from a file path. A null or empty path returns null without touching the file system.
     */
    public static Bitmap loadBitmapFromFilePath(final String filename) {
        Bitmap bitmap = null;
        // Get size of bitmap.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (!TextUtils.isEmpty(filename)) {
            decodeAndClose(getStreamFromFile(filename), options);
            if (options.outHeight <= 0 || options.outWidth <= 0)
                return bitmap;
            options.inJustDecodeBounds = false;
            // Init inSamleSize to default value(1).
            options.inSampleSize = 1;
            while (bitmap == null) {
                try {
                    // Try to load full image.
                    bitmap = decodeAndClose(getStreamFromFile(filename), options);
                    if (bitmap != null) {
                        break;
                    }
                    break;
                } catch (final Throwable e){
                    MyLog.e(TAG, "loadBitmapFromFilePath", e);
                    // Full image causes OutOfMemoryException.

                    // Collect system gc.
                    System.gc();
                    bitmap = null;
                    // And scale down the image.
                    options.inSampleSize++;
                }
            }
        }
        return bitmap;
    }

    /**
     * Chooses an inSampleSize before the pixel decode so the image is not decoded far larger than
     * the requested box, then decodes with the same retry loop as the other loaders, raising the
     * sample size after each throw.
     */
    public static Bitmap loadResizedBitmap(final String filename, final float width,
                                      final float height,final boolean exact) {


        Bitmap bitmap = null;
        // Get size of bitmap.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream is=getStreamFromFile(filename);
        // A file that cannot be opened gives a null stream and the method returns null. The stream
        // opened here is only used for the bounds pass and is closed by decodeAndClose.
        if (is != null) {
            decodeAndClose(is, options);
            if (options.outHeight <= 0 || options.outWidth <= 0)
                return bitmap;
            options.inJustDecodeBounds = false;
            // Init inSamleSize to default value(1).
            options.inSampleSize = 1;
            // Keeps increasing the sample size while both reduced sides are still more than twice
            // the target. Example: 4000x3000 with a 500x500 box: at 2 the sides are 2000 and 1500,
            // both above 1000; at 3 they are 1333 and 1000, and 1000 is not above 1000, so the
            // loop stops at 3. The side that reaches its limit first decides.
            while ((options.outWidth / options.inSampleSize > 2 * width) && (options.outHeight / options.inSampleSize > 2 * height)) {
                options.inSampleSize = options.inSampleSize + 1;
            }
            while (bitmap == null) {
                try {
                    // Try to load full image.
                    bitmap = decodeAndClose(getStreamFromFile(filename), options);
                    if (bitmap != null) {
                        break;
                    }
                    break;
                } catch (final Throwable e){
                    // Full image causes OutOfMemoryException.
                    e.printStackTrace();
                    // And scale down the image.
                    options.inSampleSize++;
                    bitmap=null;
                }
            }

            if (bitmap == null)
                return bitmap;
            else if (!exact)
                return bitmap;
            else
                return bitmap;
        } else {
            return bitmap;
        }

    }
    //as long as one edge reach the limit, just scale the image by one edge to keep high image quality.
    public static Bitmap scaleImage(final String filePath, final float maxW, final float maxH) {
        // Load the bitmap from file.
        final Bitmap image = loadResizedBitmap(filePath, (int) maxW, (int) maxH, true);
        // The image arrives already downsampled by loadResizedBitmap and is then scaled so the
        // larger overflow ratio fits. Example: a 1200x900 bitmap in a 600x600 box gives rateW 2
        // and rateH 1.5, so rate 2 and a 600x450 result.
        if (image == null)
            return null;
        else {
            // Check if scaling is needed and get the scale rate.
            Bitmap bm=image;
            float rate;
            MyLog.d(TAG, "scale image: image height "+image.getHeight()+" width "+image.getWidth());
            final float rateH = image.getHeight() / maxH;
            final float rateW = image.getWidth() / maxW;
            // Taking the larger ratio keeps both sides within the box while preserving the aspect
            // ratio.
            if (rateH < rateW)
                rate = rateW;
            else
                rate = rateH;
            // Check for rate greater than 1.
            if (rate > 1.0) {
                // Calculate new width and height.
                final float scaleH = image.getHeight() / rate;
                final float scaleW = image.getWidth() / rate;
                // Each side is clamped to at least 1 pixel, because createScaledBitmap rejects a
                // zero size. Example: a 3000x2 strip in a 300x300 box has rate 10, giving a height
                // of 0.2, which becomes 1.
                int iScaleHeight=0;
                int iScaleWidth=0;
                if((int)scaleH==0)
                    iScaleHeight=1;
                else
                    iScaleHeight=(int)scaleH;
                if((int)scaleW==0)
                    iScaleWidth=1;
                else
                    iScaleWidth=(int)scaleW;
                // Create the new bitmap and return it.
                bm=null;
                // Retries after gc whenever scaling throws. Once createScaledBitmap succeeds the
                // source is recycled, so callers must not draw the loaded image afterwards; only
                // the returned bitmap is valid.
                while(bm==null)
                {
                    try {
                        bm = Bitmap.createScaledBitmap(image, iScaleWidth, iScaleHeight, true);
                        image.recycle();
                        if (bm != null) {
                            break;
                        }
                        bm=null;
                        break;
                    } catch (final Throwable e){
                        MyLog.e(TAG, "scale image OOM:", e);
                        // Collect system gc.
                        System.gc();
                        bm=null;
                    }
                }
                if (bm == null)
                    return null;
                else
                    MyLog.d(TAG, "scale height "+bm.getHeight()+" scale width "+bm.getWidth());
                return bm;
            } else
            {
                // Rate of 1 or less: the loaded bitmap already fits and is returned unscaled.
                return bm;
            }
        }
    }

    /**
     * Same fit-inside-the-box scaling, clamping and recycling as the path overload, but the source
     * comes from loadBitmapFromResource, which starts at full size rather than a sample size
     * chosen from the box.
     */
    public static Bitmap scaleImage(final Resources resource,int resourceId, final float maxW, final float maxH) {
        // Load the bitmap from resources.
        final Bitmap image = loadBitmapFromResource(resource,resourceId);
        if (image == null)
            return null;
        else {
            // Check if scaling is needed and get the scale rate.
            Bitmap bm=image;
            float rate;
            MyLog.d(TAG, "scale image: image height "+image.getHeight()+" width "+image.getWidth());
            final float rateH = image.getHeight() / maxH;
            final float rateW = image.getWidth() / maxW;
            if (rateH < rateW)
                rate = rateW;
            else
                rate = rateH;
            // Check for rate greater than 1.
            if (rate > 1.0) {
                // Calculate new width and height.
                final float scaleH = image.getHeight() / rate;
                final float scaleW = image.getWidth() / rate;
                int iScaleHeight=0;
                int iScaleWidth=0;
                if((int)scaleH==0)
                    iScaleHeight=1;
                else
                    iScaleHeight=(int)scaleH;
                if((int)scaleW==0)
                    iScaleWidth=1;
                else
                    iScaleWidth=(int)scaleW;
                // Create the new bitmap and return it.
                bm=null;
                while(bm==null)
                {
                    try {
                        bm = Bitmap.createScaledBitmap(image, iScaleWidth, iScaleHeight, true);
                        image.recycle();
                        if (bm != null) {
                            break;
                        }
                        bm=null;
                        break;
                    } catch (final Throwable e){
                        MyLog.e(TAG, "scale image OOM:", e);
                        // Collect system gc.
                        System.gc();
                        bm=null;
                    }
                }
                if (bm == null)
                    return null;
                else
                    MyLog.d(TAG, "scale height "+bm.getHeight()+" scale width "+bm.getWidth());
                return bm;
            } else
            {
                return bm;
            }
        }
    }

    /**
     * Fits the given bitmap inside maxW by maxH keeping its aspect ratio, with no retry loop. The
     * input is not recycled, so when a new bitmap is made the caller owns both; a bitmap already
     * inside the box is returned as the same object.
     */
    public static Bitmap scaleImage(final Bitmap image, final float maxW, final float maxH) {

        if (image == null) {
            return null;
        } else {

            // Check if scaling is needed and get the scale rate.
            Bitmap bm = image;
            final float rateH = image.getHeight() / maxH;
            final float rateW = image.getWidth() / maxW;
            final float rate = (rateH < rateW) ? rateW : rateH;

            // Check for rate greater than 1.
            if (rate > 1.0) {
                // Calculate new width and height.
                final float scaleH = image.getHeight() / rate;
                final float scaleW = image.getWidth() / rate;
                bm = Bitmap.createScaledBitmap(image, (int) scaleW, (int) scaleH, true);
            }

            return bm;
        }
    }

    /**
     * Stretches to exactly width by height, ignoring aspect ratio, by applying separate x and y
     * factors through a Matrix. Example: 200x100 to 100x100 gives factors 0.5 and 1.0. The last
     * argument false turns filtering off.
     */
    public static Bitmap scaleImageToFixSize(final Bitmap image, final float width, final float height) {

        if (image == null) {
            return null;
        } else {

            float scaleWidth   = 0.0f;
            float scaleHeight  = 0.0f;

            scaleWidth   = width/image.getWidth();
            scaleHeight  = height/image.getHeight();

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            Bitmap bm = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);

            return bm;
        }
    }

    /**
     * Returns true only for the shared, removed and unmounted states; other states that are not
     * mounted, such as checking, return false, so this is not the opposite of isSDCARDMounted.
     */
    public static boolean isSdcardAbsent() {
        String Status = Environment.getExternalStorageState();
        if (Status.equals(Environment.MEDIA_SHARED)||Status.equals(Environment.MEDIA_REMOVED)||
                Status.equals(Environment.MEDIA_UNMOUNTED))
            return true;
        return false;
    }

    /**
     * Crops from the top-left corner to the largest region whose width divided by height equals
     * ratio. Example: 1000x1000 with ratio 0.5: 1000 times 0.5 is 500, not above 1000, so height
     * stays 1000 and width becomes 500. A 400x1000 bitmap with ratio 2: 2000 is above 400, so
     * width stays 400 and height becomes 200.
     */
    public static Drawable cropBackgroundImage ( Bitmap mBitmap, Activity context, float ratio) {
        Bitmap tempBitmap = null;

        int mBitmapWidth = mBitmap.getWidth();
        int mBitmapHeight = mBitmap.getHeight();
        int finalWidth;
        int finalHeight;

        if ( mBitmapHeight * ratio > mBitmapWidth ) {
            finalWidth = mBitmapWidth;
            finalHeight = (int) ((float) mBitmapWidth / ratio);
        } else {
            finalHeight = mBitmapHeight;
            finalWidth = (int) ((float) mBitmapHeight * ratio);
        }

        // Requests gc and tries again whenever createBitmap throws.
        while (tempBitmap == null) {
            try {
                tempBitmap = Bitmap.createBitmap( mBitmap, 0, 0, finalWidth, finalHeight );
            } catch ( final Throwable e ) {
                MyLog.e ( TAG, "Crop Image OOM:", e );
                System.gc();
                tempBitmap = null;
            }
        }
        // Building the drawable with the activity's resources sets its target density from the
        // screen.
        Drawable tempDrawable = new BitmapDrawable ( context.getResources(), tempBitmap );

        return tempDrawable;
    }


    /**
     * Get file in SDCARD
     */
    public static File getTempFile(String fileName) {
        // Returns null when external storage is not mounted. Otherwise it creates the fixed image
        // directory under external storage if needed and returns a File inside it; the file itself
        // is not created.
        File file = null;
        if (BitmapUtil.isSDCARDMounted()) {
            String destDirPath=Environment.getExternalStorageDirectory()+ "/weiyou/weiyou_image";
            File destDir = new File(destDirPath);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            file = new File(destDir, fileName);
        }
        return file;
    }

    /**
     * Verify SD card is mounted or not.
     */
    public static boolean isSDCARDMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Reads the size with a bounds-only decodeFile, takes a power-of-two sample size from
     * computeSampleSize, then decodes in ARGB_8888.
     */
    public static Bitmap getAcceptableBitmapFromFile(int limitWith, String pathName) {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, o);

        int scale = computeSampleSize(o, limitWith);

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        o2.inJustDecodeBounds = false;
        o2.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(pathName, o2);
    }


    /**
     * Halves both sides and doubles the scale until one more halving would bring both below
     * maxWith. Example: 3000x2000 with maxWith 800: 1500 and 1000 are not both below 800, so it
     * halves to 1500x1000 with scale 2; then 750 and 500 are both below 800, so it stops at 2 and
     * the decoded image is about 1500x1000.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int maxWith) {
        int scale = 1;
        int width_tmp = options.outWidth, height_tmp = options.outHeight;
        while (true) {
            if (width_tmp / 2 < maxWith && height_tmp / 2 < maxWith) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        return scale;
    }


    /**
     * Returns the DATA column of the first row. Any Exception, including a null cursor, a missing
     * column or an empty result that makes getString throw, is logged and leaves the result null;
     * the cursor is closed in every case.
     */
    public static String getRealPathFromURI(Uri contentUri, ContentResolver cr) {
        String res = null;
        Cursor cursor = null;

        try {
            String[] proj = new String[] {MediaColumns.DATA};
            cursor = cr.query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
            cursor.moveToFirst();

            res = (cursor.getString(column_index));

        } catch (Exception e) {
            MyLog.e(TAG, "BitmapUtil getRealPathFromURI()", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }


    /**
     * Draws an anti-aliased rounded rectangle as a mask, then draws the source through SRC_IN so
     * only pixels inside the mask keep the image and the corners stay transparent. round is the
     * corner radius in pixels on both axes. On success the source is recycled and must not be
     * reused; if an Exception is thrown the source is returned instead.
     */
    public static Bitmap getRoundedCornerBitmap(final Bitmap bitmap, final int round) {

        Bitmap output = null;

        try {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas ( output );

            Paint paint = new Paint();
            Rect rect1 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rect = new RectF(rect1);
            float roundPx = round;

            paint.setAntiAlias(true);
            // Clears the output to fully transparent so everything outside the rounded rectangle
            // has zero alpha.
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawRoundRect(rect, roundPx, roundPx, paint);

            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            PorterDuffXfermode mode1 = new PorterDuffXfermode(mode);
            paint.setXfermode(mode1);

            Rect src1 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, src1, rect1, paint);

            bitmap.recycle();

        } catch (Exception e) {
            MyLog.e(TAG, "GetRoundedCornerBitmap()", e);
            output = bitmap;
        }
        return output;
    }

    // True only when the task is still running and could not be cancelled.
    public static boolean checkTask(AsyncTask<?, ?, ?> task) {
        // A null or FINISHED task gives false at once. cancel(true) asks for the worker thread to
        // be interrupted; when it reports failure, isCancelled separates a task that was already
        // cancelled (false) from one that still cannot be stopped (true).
        if (task != null && (task.getStatus() != AsyncTask.Status.FINISHED)) {
            if (!task.cancel(true)) {
                if (task.isCancelled()) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, so the result rounds to
     * the nearest pixel. Example: 3dp at density 1.5 gives 4.5 plus 0.5, which becomes 5.
     */
    public static int getPixel(float dp, Context mContext) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        int pixel = (int)(dp * scale + 0.5f);
        return pixel;
    }

    /**
     * Takes the larger of the integer width and height ratios as the sample size. Example:
     * 4000x3000 with w and h 800: 4000/800 is 5 and 3000/800 is 3, so 5 is used; the decoder may
     * round that down to a power of two, giving 4 and a 1000x750 image.
     */
    public static Bitmap getBitmapFromFileWithWandH(int w,int h,String path){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
        int rw = opt.outWidth;
        int rh = opt.outHeight;
        MyLog.d(TAG, "rw="+rw+" rh="+rh);
        int scale=1;
        if(rw/w > rh/h){
            scale = rw/w;
        }else{
            scale = rh/h;
        }
        if(scale >1){
            opt.inSampleSize = scale;
        }else{
            opt.inSampleSize = 1;
        }
        opt.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, opt);
        return bitmap;
    }

    /**
     * Opens the file for writing, creating or truncating it, delegates to the stream copy and
     * closes the output even when copying throws; the input stream stays open for the caller.
     */
    public static long copy(InputStream in, File out) throws IOException {
        OutputStream output = new FileOutputStream( out );
        try {
            return copy(in, output);
        } finally {
            output.close();
        }
    }

    /**
     * PNG is lossless, so the quality value 100 does not affect the output; the stream is neither
     * flushed nor closed here.
     */
    public static void saveBitmap ( Bitmap bitmap , OutputStream out) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 and returns the total bytes written;
     * neither stream is closed.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Encodes as PNG into memory. The bitmap is recycled only after compress has finished, so the
     * returned bytes are complete when needRecycle is true.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Shrinks only when the image is wider than maxW, scaling height by the same factor. Example:
     * 1600x900 with maxW 800 gives rate 2 and 800x450. Narrower images come back unchanged
     * whatever their height.
     */
    public static Bitmap scaleImage(final Bitmap image, final float maxW) {
        if (image == null) {
            return null;
        } else {
            // Check if scaling is needed and get the scale rate.
            Bitmap bm = image;
            final float rateW = image.getWidth() / maxW;
            final float rate = rateW;
            // Check for rate greater than 1.
            if (rate > 1.0) {
                // Calculate new width and height.
                final float scaleH = image.getHeight() / rate;
                final float scaleW = image.getWidth() / rate;
                bm = Bitmap.createScaledBitmap(image, (int) scaleW, (int) scaleH, true);
            }
            return bm;
        }
    }
    /**
     * Makes skip() keep going until n bytes are skipped or the stream ends.
     */
    static class FlushedInputStream extends FilterInputStream {

        public FlushedInputStream(final InputStream inputStream) {
            super(inputStream);
        }


        @Override
        public long skip(final long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = this.in.skip(n - totalBytesSkipped);
                // A skip of 0 does not tell whether the stream has ended, so one byte is read: -1
                // means end of stream, anything else counts as one byte skipped.
                if (bytesSkipped == 0L) {
                    final int b = read();
                    if (b < 0) {
                        break; // we reached EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

}
