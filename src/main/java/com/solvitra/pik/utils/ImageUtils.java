/*
 * Prepares a picked photo for upload. It copies the source into a timestamped "_tmp.jpg" under a
 * folder on external storage, decodes the copy at a reduced size, rotates it upright from its EXIF
 * orientation and rewrites it as a JPEG at quality 90. If the rewrite leaves an empty file, the
 * original bytes are copied back in its place. reduceImage and fixRotation can also be used on
 * their own. fixRotation needs a path whose EXIF still describes the bitmap it is given.
 */
package com.solvitra.pik.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class ImageUtils {

    private static final String TAG = "ImageUtils";

    public static final String TEMP_SUFFIX = "_tmp";
    public static final String JPEG_EXTENSION = ".jpg";

    public static String preparePhotoToUpload(String sourcePath, String destDir) {

        String destPath = null;
        try {
            // The result of mkdirs is not checked. If the folder cannot be created, opening the
            // output stream below throws and the method returns null.
            File directory = new File(Environment.getExternalStorageDirectory()
                    + File.separator + destDir);
            directory.mkdirs();
            File tmpFile = new File(directory,
                    System.currentTimeMillis() + TEMP_SUFFIX + JPEG_EXTENSION);
            destPath = tmpFile.getAbsolutePath();

            // The copy comes first so fixRotation can read EXIF from it before the JPEG
            // re-encode overwrites the file, and Bitmap.compress writes no EXIF.
            FileChannel src = new FileInputStream(new File(sourcePath)).getChannel();
            FileChannel dest = new FileOutputStream(new File(destPath)).getChannel();
            try {
                dest.transferFrom(src, 0, src.size());
            }
            finally {
                src.close();
                dest.close();
            }

            Bitmap bitmap = reduceImage(destPath);

            Bitmap rotatedBitmap = fixRotation(destPath, bitmap);

            FileOutputStream out;
            // fixRotation returns null when no rotation applies or the EXIF read fails. In that
            // case the reduced bitmap is written unrotated.
            if (rotatedBitmap != null) {
                out = new FileOutputStream(new File(destPath));
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
            }
            else {
                out = new FileOutputStream(new File(destPath));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
            }

            // A zero-length file means the encode wrote nothing. Copying the original back gives
            // the caller an uploadable file at the same path.
            long size = new File(destPath).length();
            if (size <= 0) {
                try {
                    new File(destPath).delete();
                }
                catch (Exception e) {
                }

                FileChannel src1 = new FileInputStream(new File(sourcePath)).getChannel();
                FileChannel dest1 = new FileOutputStream(new File(destPath)).getChannel();
                try {
                    dest1.transferFrom(src1, 0, src1.size());
                }
                finally {
                    src1.close();
                    dest1.close();
                }
            }
        }
        catch (Exception e) {
            // Any exception in the steps above makes the method return null instead of a path, so
            // callers must check for null.
            destPath = null;
            Log.e(TAG, "Error preparing photo to upload", e);
        }
        return destPath;
    }

    /**
     * Reduce bitmap image size, scaling and compression
     */
    public static Bitmap reduceImage(String imagePath) {

        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated. This reads the size cheaply before a sample size is chosen.
        options.inJustDecodeBounds = true;
        options.inPurgeable = true;
        options.inInputShareable = true;
        BitmapFactory.decodeFile(imagePath, options);

        final int REQUIRED_SIZE = 400;
        int scale = 1;

        int width_tmp = options.outWidth;
        int height_tmp = options.outHeight;

        while (true) {
            // The scale doubles as long as halving both sides keeps each at 400 pixels or more.
            // For a 3000x2000 photo, 1500x1000 gives scale 2 and 750x500 gives 4; 375 is under
            // 400, so the loop stops and the image decodes at about 750x500. An image with either
            // side under 800 keeps scale 1.
            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }

            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inPurgeable = true;
        options2.inInputShareable = true;
        options2.inSampleSize = scale;
        return BitmapFactory.decodeFile(imagePath, options2);
    }

    public static Bitmap fixRotation(String path, Bitmap bitmap) {

        ExifInterface exif;
        Bitmap bmp = null;
        try {
            exif = new ExifInterface(path);
            int rotate = 0;

            // EXIF orientation 6 maps to 90 degrees, 8 to 270 and 3 to 180. Any other value leaves
            // rotate at 0 and bmp null.
            if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("6")) {
                rotate = 90;
            }
            else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("8")) {
                rotate = 270;
            }
            else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("3")) {
                rotate = 180;
            }

            if (rotate > 0) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Matrix mtx = new Matrix();
                mtx.postRotate(rotate);
                // createBitmap with the rotation matrix returns a new bitmap, with width and
                // height swapped for 90 and 270 degrees. Passing true filters the resampled
                // pixels.
                bmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, mtx, true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }
}
