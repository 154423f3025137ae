// Stand-in for com.theartofdev.edmodo:android-image-cropper (CropImageActivity), written from the
// app's callers. It has no crop UI: in onCreate it decodes the image CropImage.activity(uri) named
// (file:// or content://, sampled down to at most 2048 px a side, turned upright by its EXIF
// orientation), cuts out the centred square (fixed aspect ratio) or the whole image, less the
// padding ratio on each side, writes it as JPEG (quality 90) to a new file in the cache dir and
// finishes with RESULT_OK and that file's file:// Uri as the result Intent's data. On any failure
// it finishes with CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the exception in the
// result Intent. The manifest must declare this activity for startActivityForResult to find it.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int MAX_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
            if (source == null) {
                throw new IllegalArgumentException("no image to crop");
            }
            boolean fixAspectRatio = getIntent().getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false);
            float padding = getIntent().getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0f);
            File out = crop(source, fixAspectRatio, padding);
            result.setData(Uri.fromFile(out));
            setResult(RESULT_OK, result);
        } catch (Exception | OutOfMemoryError e) {
            result.putExtra(CropImage.EXTRA_ERROR,
                    e instanceof Exception ? (Exception) e : new IOException("out of memory", e));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private File crop(Uri source, boolean fixAspectRatio, float padding) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not an image: " + source);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = open(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + source);
        }

        int degrees = 0;
        try (InputStream in = open(source)) {
            int orientation = new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException | RuntimeException ignored) {
            // no readable EXIF: keep the image as decoded
        }

        float ratio = Math.max(0f, Math.min(0.45f, padding));
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cropW = fixAspectRatio ? Math.min(w, h) : w;
        int cropH = fixAspectRatio ? Math.min(w, h) : h;
        cropW = Math.max(1, Math.round(cropW * (1f - 2f * ratio)));
        cropH = Math.max(1, Math.round(cropH * (1f - 2f * ratio)));
        Matrix rotation = new Matrix();
        rotation.postRotate(degrees);
        Bitmap cropped = Bitmap.createBitmap(bitmap, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH,
                rotation, true);

        File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
                throw new IOException("cannot write " + out);
            }
        } finally {
            if (cropped != bitmap) {
                cropped.recycle();
            }
            bitmap.recycle();
        }
        return out;
    }

    private InputStream open(Uri uri) throws FileNotFoundException {
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("cannot open " + uri);
        }
        return in;
    }
}
