/*
 * Turns a decoded bitmap upright using the EXIF orientation stored in the image file at the given
 * path. getExifOrientation reads the tag through reflection on the platform ExifInterface class
 * and falls back to 1, meaning normal, when a step fails. rotateBitmap then builds a matching
 * rotate or mirror matrix and draws a new bitmap, recycling the input. After a rotation the caller
 * must use only the returned bitmap.
 */
package team.uplink.app.model.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ExifUtil {
    public static Bitmap rotateBitmap(String src, Bitmap bitmap) {
        int orientation = getExifOrientation(src);

        // Orientation 1 needs no change, so the same bitmap comes back untouched.
        if (orientation == 1) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        // EXIF values 2 to 8 cover the mirrored and rotated layouts. For example 6 turns 90
        // degrees clockwise, 8 turns 90 degrees the other way, and 5 and 7 combine a quarter turn
        // with a horizontal flip.
        switch (orientation) {
        case 2:
            matrix.setScale(-1, 1);
            break;
        case 3:
            matrix.setRotate(180);
            break;
        case 4:
            matrix.setRotate(180);
            matrix.postScale(-1, 1);
            break;
        case 5:
            matrix.setRotate(90);
            matrix.postScale(-1, 1);
            break;
        case 6:
            matrix.setRotate(90);
            break;
        case 7:
            matrix.setRotate(-90);
            matrix.postScale(-1, 1);
            break;
        case 8:
            matrix.setRotate(-90);
            break;
        // Values outside 1 to 8, such as 0, leave the bitmap as is.
        default:
            return bitmap;
        }

        try {

            Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The source is released as soon as the rotated copy exists.
            bitmap.recycle();
            return oriented;

        } catch (OutOfMemoryError e) {

            // If memory runs out while making the copy, the original comes back unrotated and not
            // recycled.
            return bitmap;

        }
    }

    private static int getExifOrientation(String src) {
        int orientation = 1;

        try {

            // ExifInterface is accessed through reflection
            Class<?> exifInterfaceClass = Class.forName("android.media.ExifInterface");
            // Building the interface reads the file at src. If it cannot be read, the IOException
            // arrives wrapped in InvocationTargetException and is caught below, leaving
            // orientation at 1.
            Object exifInterface = exifInterfaceClass.getConstructor(new Class[] {String.class}).newInstance(new Object[] {src});

            Method getAttributeInt = exifInterfaceClass.getMethod("getAttributeInt", new Class[] {String.class, int.class});

            Field tagOrientationField = exifInterfaceClass.getField("TAG_ORIENTATION");
            String tagOrientation = (String) tagOrientationField.get(null);

            // Passes 1 as the default, so a file without the tag counts as already upright.
            orientation = (Integer) getAttributeInt.invoke(exifInterface, new Object[] {tagOrientation, 1});

        } catch (ClassNotFoundException | SecurityException | NoSuchFieldException | IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {

            e.printStackTrace();

        }

        return orientation;
    }
}
