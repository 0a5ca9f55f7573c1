package com.aeye.sdk;

import android.graphics.Bitmap;

/** Stand-in for the face SDK's picture tools. */
public class AEFaceTools {
    private static AEFaceTools instance;

    public static synchronized AEFaceTools getInstance() {
        if (instance == null) {
            instance = new AEFaceTools();
        }
        return instance;
    }

    /** The centre of bmp cut to the proportions w:h and scaled to w x h; null for a null bmp. */
    public Bitmap AEYE_CutPic(Bitmap bmp, int w, int h) {
        if (bmp == null) {
            return null;
        }
        int cutWidth = Math.min(bmp.getWidth(), bmp.getHeight() * w / h);
        int cutHeight = Math.min(bmp.getHeight(), bmp.getWidth() * h / w);
        Bitmap cut = Bitmap.createBitmap(bmp, (bmp.getWidth() - cutWidth) / 2,
                (bmp.getHeight() - cutHeight) / 2, cutWidth, cutHeight);
        return Bitmap.createScaledBitmap(cut, w, h, true);
    }
}
