package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the hybrid engine's path helpers. fs://X is the app's folder on external storage,
 * &lt;external storage&gt;/&lt;package name&gt;/X; wgt://X is the widget's, &lt;external storage&gt;/widget/X.
 */
public class MDModlueUtil {

    public static void log(String msg) {
        Log.d("MDModule", msg);
    }

    public static String getRealFsPath(String path, Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        return new File(dir, path.substring("fs://".length())).getPath();
    }

    public static String getRealWgtPath(String path) {
        File dir = new File(Environment.getExternalStorageDirectory(), "widget");
        return new File(dir, path.substring("wgt://".length())).getPath();
    }

    /** The file at path, opened; null when it can't be opened. */
    public static InputStream getPathStream(String path, Context context) {
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }
}
