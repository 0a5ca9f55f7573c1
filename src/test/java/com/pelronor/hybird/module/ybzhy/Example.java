package com.pelronor.hybird.module.ybzhy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.ybzhy.data.SettingData;
import com.pelronor.hybird.module.ybzhy.ui.IntroduceActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The example host: loads the module as the hybrid engine does and answers what it starts as the
 * phone's user would. With the face server stand-in running (java stubs/FaceServer.java 8080):
 * mvn test -Dtest=Example -Dcall=NAME [-Dparam=JSON] [-Dface=FILE] [-Dphoto=FILE] [-Dfs=FILE,...]
 * [-Ddeny=true] [-Dserver=URL] [-Ddevice=ID]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** The face server's address, written to the module's settings. */
    String server = System.getProperty("server", "http://127.0.0.1:8080");
    /** The phone's device id. */
    String device = System.getProperty("device", "example-phone");
    /** The picture the face SDK's camera sees; null: no face. */
    String face = System.getProperty("face");
    /** The picture the system camera returns; null: the camera is cancelled. */
    String photo = System.getProperty("photo");
    /** Pictures put in the fs:// folder under their own names, comma-separated. */
    String fs = System.getProperty("fs");
    /** Whether the user refuses the camera permission. */
    boolean deny = Boolean.getBoolean("deny");
    /** How long to wait for the registration and for a callback. */
    int seconds = 30;

    Activity activity;
    MDWebview webview;
    MDYBZHY module;

    @Test
    public void run() throws Exception {
        start();
        for (CallbackInfo info : call(System.getProperty("call"), System.getProperty("param", ""))) {
            System.out.println("callback " + info.callbackId + " " + info.data);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog " + shadowOf(dialog).getMessage());
        }
        System.out.println("personId " + SettingData.getInstance().getPersonId());
    }

    /** Sets up the phone, loads the module with Init() and waits until this phone is registered. */
    void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        if (deny) {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(device);
        app.getSharedPreferences(SettingData.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("ServerAddr", server).commit();
        File storage = Environment.getExternalStorageDirectory();
        if (face != null) {
            copy(face, new File(storage, "aeye/face.jpg"));
        }
        if (fs != null) {
            for (String file : fs.split(",")) {
                copy(file, new File(storage, app.getPackageName() + "/" + new File(file).getName()));
            }
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webview = new MDWebview();
        module = new MDYBZHY(activity, webview);
        module.Init();
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (SettingData.getInstance().getPersonId() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Calls a JavaScript-facing method as the page would and runs until a callback arrives. */
    List<CallbackInfo> call(String name, String param) throws Exception {
        MDYBZHY.class.getMethod(name, String.class, String.class).invoke(module, param, "cb");
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (webview.callbacks.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                answer(started.intent, started.requestCode);
            }
            Thread.sleep(10);
        }
        return webview.callbacks;
    }

    /** The user's part: taps the introduction's start button, or takes the picture. */
    private void answer(Intent intent, int requestCode) throws Exception {
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            if (photo == null) {
                module.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                return;
            }
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            copy(photo, new File(output.getPath()));
            module.onActivityResult(requestCode, Activity.RESULT_OK, null);
        } else {
            Activity screen = Robolectric.buildActivity(IntroduceActivity.class, intent).setup().get();
            screen.findViewById(R.id.introduce_start).performClick();
            module.onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
    }

    private static void copy(String from, File to) throws Exception {
        to.getParentFile().mkdirs();
        Files.copy(new File(from).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
