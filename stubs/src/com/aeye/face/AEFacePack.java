package com.aeye.face;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

/**
 * Stand-in for the face SDK's live capture, which drives the phone's camera. There is no camera
 * here: the picture at &lt;external storage&gt;/aeye/face.jpg is taken as the face the camera sees.
 */
public class AEFacePack {
    private static AEFacePack instance;
    private AEFaceInterface listener;
    private Bundle parameters = new Bundle();

    public static synchronized AEFacePack getInstance() {
        if (instance == null) {
            instance = new AEFacePack();
        }
        return instance;
    }

    public void AEYE_Init(Context context) {
    }

    /** True when the app's files folder has that many bytes free. */
    public boolean AEYE_EnvCheck(Context context, long bytes) {
        return context.getFilesDir().getUsableSpace() >= bytes;
    }

    public void AEYE_SetListener(AEFaceInterface listener) {
        this.listener = listener;
    }

    public void AEYE_SetParameter(Bundle parameters) {
        this.parameters = parameters;
    }

    public boolean isAliveOff() {
        return parameters.getInt("AliveSwitch", 1) == 0;
    }

    /** Posts onFinish(0, the snap) for the captured face, or onFinish(-1, "") when there is none. */
    public void AEYE_BeginRecog(Context context) {
        int code = -1;
        String snap = "";
        File face = new File(Environment.getExternalStorageDirectory(), "aeye/face.jpg");
        try {
            String image = Base64.encodeToString(Files.readAllBytes(face.toPath()), Base64.NO_WRAP);
            snap = new JSONObject().put("images", new JSONObject().put("0", image)).toString();
            code = 0;
        } catch (Exception e) {
            // no picture: no face
        }
        final int finishCode = code;
        final String finishSnap = snap;
        final AEFaceInterface target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onFinish(finishCode, finishSnap);
            }
        });
    }
}
