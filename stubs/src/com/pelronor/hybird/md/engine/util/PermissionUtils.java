package com.pelronor.hybird.md.engine.util;

/** Stand-in for the hybrid engine's permission helper: only the listener that modules pass. */
public class PermissionUtils {

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermissions);
    }
}
