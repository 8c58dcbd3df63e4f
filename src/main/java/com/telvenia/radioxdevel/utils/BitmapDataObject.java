/*
 * Carries a Bitmap through Java serialization as an int length followed by that many PNG bytes,
 * written after the default fields and read back in the same order.
 */
package com.telvenia.radioxdevel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable holder of a Bitmap, which itself is not Serializable: Java serialization writes the
 * bitmap as PNG bytes and reading decodes them again. The bitmap may be null.
 */
public class BitmapDataObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient Bitmap bitmap;

    public BitmapDataObject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        if (bitmap == null) {
            // A negative length marks a null bitmap, which readObject checks for before reading
            // any bytes.
            out.writeInt(-1);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument, so pixels survive the round trip.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        byte[] data = bytes.toByteArray();
        out.writeInt(data.length);
        out.write(data);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int length = in.readInt();
        if (length < 0) {
            bitmap = null;
            return;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        // decodeByteArray gives null for bytes it cannot decode, so getBitmap may return null even
        // after a bitmap was written.
        bitmap = BitmapFactory.decodeByteArray(data, 0, length);
    }
}
