package com.aeye.android.uitls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/** Stand-in for the face SDK's picture coding: pictures to and from Base64 text. */
public class BitmapUtils {

    /** The picture the Base64 text holds; null when it holds none. */
    public static Bitmap convertStringToBitmap(String string) {
        try {
            byte[] bytes = Base64.decode(string, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The picture as PNG, in Base64. */
    public static String convertIconToString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
