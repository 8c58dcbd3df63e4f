package com.telvenia.radioxdevel.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.telvenia.radiocafe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a photo for a fragment from the camera (its thumbnail) or from the gallery, and the helpers
 * around it: putting a logo over the photo, saving it to the pictures folder and opening a saved
 * photo in a viewer. The fragment hands its onActivityResult to handleActivityResult.
 */
public class PhotoPicker {
    private static final String TAG = PhotoPicker.class.getSimpleName();

    /**
     * These are the codes the fragment must pass back to handleActivityResult, which tells camera
     * from gallery by them.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_PICK_IMAGE = 2;

    /**
     * Picked images are decoded at most this size on their longer side.
     */
    private static final int MAX_PICKED_SIDE = 2048;

    private final Fragment fragment;

    public PhotoPicker(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Asks whether to take a photo with the camera or choose one from the gallery.
     */
    public void showPhotoDialog() {
        Context context = fragment.getContext();
        // A detached fragment has no Context. No dialog is shown then.
        if (context == null) {
            return;
        }
        final CharSequence[] options = {
                context.getString(R.string.photo_dialog_take_photo),
                context.getString(R.string.photo_dialog_choose_from_gallery)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.photo_dialog_image_option_title);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 0 is the first entry of options, so the two must stay in the same order.
                if (which == 0) {
                    takePhoto();
                } else {
                    pickImage();
                }
            }
        });
        builder.create().show();
    }

    private void takePhoto() {
        // With no output Uri set, the camera returns only a small thumbnail in the extra "data".
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            fragment.startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * ACTION_PICK on the images, or ACTION_GET_CONTENT of image/* where no gallery answers it.
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            fragment.startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());
            Intent content = new Intent(Intent.ACTION_GET_CONTENT);
            content.setType("image/*");
            content.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                fragment.startActivityForResult(content, REQUEST_PICK_IMAGE);
            } catch (ActivityNotFoundException e2) {
                // When neither intent finds an activity, nothing is started and no result arrives.
                Log.e(TAG, e2.toString());
            }
        }
    }

    /**
     * The camera's thumbnail (extra "data") or the picked image read through the
     * ContentResolver. The result's bitmap is null when the request failed or gave no image.
     */
    public PhotoResult handleActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = null;
        // A cancelled request, or one without data, yields a PhotoResult with a null bitmap.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                Bundle extras = data.getExtras();
                Object thumbnail = extras != null ? extras.get("data") : null;
                if (thumbnail instanceof Bitmap) {
                    bitmap = (Bitmap) thumbnail;
                }
            } else if (requestCode == REQUEST_PICK_IMAGE && data.getData() != null) {
                bitmap = readBitmap(data.getData());
            }
        }
        return new PhotoResult(bitmap);
    }

    private Bitmap readBitmap(Uri uri) {
        Context context = fragment.getContext();
        if (context == null) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the size. The stream cannot be rewound, so it is opened
            // again for the real decode.
            bounds.inJustDecodeBounds = true;
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            try {
                BitmapFactory.decodeStream(input, null, bounds);
            } finally {
                input.close();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Halves until the longer side fits. For example, 5000×3000 gives inSampleSize 4,
            // about 1250×750. Unreadable bounds (-1) leave it at 1.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_PICKED_SIDE) {
                options.inSampleSize *= 2;
            }
            input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            try {
                return BitmapFactory.decodeStream(input, null, options);
            } finally {
                input.close();
            }
        } catch (IOException | SecurityException | OutOfMemoryError e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    /**
     * A copy of photo with overlay drawn over it, centred horizontally along the bottom edge.
     */
    public static Bitmap overlayBitmap(Bitmap photo, Bitmap overlay) {
        // A new mutable bitmap is needed for the Canvas, since the photo itself may be immutable,
        // such as a camera thumbnail.
        Bitmap result = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(photo, 0, 0, null);
        // For example, a 400 px photo and a 100 px overlay give left 150. A wider overlay gets a
        // negative left and is cut off on both sides.
        float left = (photo.getWidth() - overlay.getWidth()) / 2f;
        // The overlay's bottom sits on the photo's bottom edge.
        float top = photo.getHeight() - overlay.getHeight();
        canvas.drawBitmap(overlay, left, top, null);
        return result;
    }

    /**
     * Writes bitmap as a JPEG into Pictures/&lt;app name&gt;, or into the app's own pictures folder
     * where the shared one cannot be written, and has the media scanner index it. Returns the file,
     * or null when it could not be written.
     */
    @SuppressWarnings("deprecation")
    public static File saveBitmapToGallery(Bitmap bitmap, Context context) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";

        // When the shared folder cannot be created or written, writeJpeg returns null and the
        // app's own folder is tried.
        File file = writeJpeg(bitmap, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName), fileName);
        if (file == null) {
            // getExternalFilesDir may return null when storage is unavailable, and writeJpeg
            // returns null for that.
            file = writeJpeg(bitmap, context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
        }
        if (file != null) {
            // Scanning runs asynchronously. No callback is registered, so the file may not be
            // indexed yet on return.
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        }
        return file;
    }

    private static File writeJpeg(Bitmap bitmap, File directory, String fileName) {
        // The directory must exist or be created before the file is opened.
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            return null;
        }
        File file = new File(directory, fileName);
        try {
            OutputStream output = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
            } finally {
                output.close();
            }
            return file;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, e.toString());
            // A partly written file is deleted so no broken JPEG is left behind.
            file.delete();
            return null;
        }
    }

    /**
     * Shows the image file in a viewer, through its MediaStore entry when it has one.
     */
    public static void openImage(Context context, File file) {
        if (file == null) {
            return;
        }
        Uri uri = findMediaUri(context, file);
        if (uri == null) {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        // The read grant lets the viewer open a content Uri it has no access to of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity Context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            // no viewer, or a file:// Uri refused on API 24 and later
            Log.e(TAG, e.toString());
        }
    }

    @SuppressWarnings("deprecation")
    private static Uri findMediaUri(Context context, File file) {
        Cursor cursor = null;
        try {
            // Looks up the image by its absolute path in the DATA column. No row means null and
            // the file Uri is used.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                    new String[]{file.getAbsolutePath()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * What a camera or gallery request gave.
     */
    public static class PhotoResult {
        private final Bitmap bitmap;

        PhotoResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
