package com.pelronor.hybird.md.engine.bridge;

/** Stand-in for the hybrid engine's permission callback: the work to run once permissions are granted. */
public interface IPermission {
    void onPermissionGranted();
}
