package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the hybrid engine's module base class. The engine creates a module with its activity
 * and web view, forwards the activity's onActivityResult to it, and delivers its callbacks to the
 * web view.
 */
public class MDModule {
    protected Context mContext;
    private final MDWebview mdWebview;

    public MDModule(Context context, MDWebview mdWebview) {
        this.mContext = context;
        this.mdWebview = mdWebview;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity) mContext).startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Granted when the context holds every permission, else denied with the missing ones. */
    public void setPermiss(String[] permissions, PermissionUtils.OnPermissionListener listener) {
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied.toArray(new String[0]));
        }
    }

    public void showPermissionDialog(String permissions, String message) {
        new AlertDialog.Builder(mContext)
                .setTitle("权限")
                .setMessage("请在设置中开启" + permissions + message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void excuteCallback(String callbackId, String result, String error) {
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = result;
        info.error = error;
        mdWebview.onCallback(info);
    }

    public void excuteCallbackOnMainThread(final CallbackInfo info) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mdWebview.onCallback(info);
            }
        });
    }
}
