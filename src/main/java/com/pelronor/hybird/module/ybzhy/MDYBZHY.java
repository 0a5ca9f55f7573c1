/*
 * Bridges web-view calls to a face SDK and a face-recognition HTTP server: it registers the device
 * as a person, uploads and fetches a face template, takes photos, runs liveness detection and
 * verifies the face against the template, answering each call with JSON sent to a callback id.
 * Person and template replies reach handler, verification replies reach HThandler, and both branch
 * on the reply's APIID and on finalFlag, the marker of the call in progress. aliveCheck chains
 * person lookup, emptying the person, template upload, the SDK run, onFinish and verification
 * before answering. All calls share these fields, SettingData and dApplication, so a new call
 * overwrites one still running.
 */
package com.pelronor.hybird.module.ybzhy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.aeye.android.uitls.BitmapUtils;
import com.aeye.face.AEFaceInterface;
import com.aeye.face.AEFacePack;
import com.aeye.sdk.AEFaceTools;
import com.pelronor.hybird.md.engine.bridge.IPermission;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.ybzhy.data.SettingData;
import com.pelronor.hybird.module.ybzhy.http.HttpConnectionUtils;
import com.pelronor.hybird.module.ybzhy.http.HttpHandler;
import com.pelronor.hybird.module.ybzhy.ui.DemoApplication;
import com.pelronor.hybird.module.ybzhy.ui.IntroduceActivity;
import com.pelronor.hybird.module.ybzhy.utils.SHA1Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDYBZHY extends MDModule implements AEFaceInterface {
    private TelephonyManager mTelMgr;
    private String modelStr;
    private Intent recogIntent = null;
    /**
     * Set by takePhoto to the file the camera app is asked to write, and read back in
     * onActivityResult to load that photo.
     */
    private Uri mCapImage;
    private boolean needModel = false;
    /**
     * Holds the device id, the current template (model) as Base64 and the SDK's last snap data;
     * the handlers, the SDK callback and parseDisplayData all read and write it.
     */
    private DemoApplication dApplication = new DemoApplication();
    private String deviceId;
    /**
     * Callback ids saved by the web-facing methods so asynchronous replies can be answered later;
     * JMCallback serves makeModel, and HTCallback serves aliveCheck and checkAlive and also
     * receives failure replies of calls other than getUser and getModel.
     */
    private String getUserCallback;
    private String getModelCallback;
    private String JMCallback;
    private String HTCallback;
    /**
     * Result of one liveness and verification run, reset by aliveCheck and checkAlive: msgRecog
     * becomes true only after the server verifies the face, and msgAlive is 0 for a match, 1 for
     * no template or no match, -1 for a failed liveness check or server error and -2 for a
     * connection error.
     */
    private boolean msgRecog = false;
    private int msgAlive;
    private String msgAvg;
    private String msgThreshold;
    private String msgMin;
    private String msgMax;
    /**
     * Values for finalFlag; the initial -1, also restored after a getModel reply, marks no call
     * waiting for a handler reply.
     */
    private final int getUserFlag = 0;
    private final int getModleFlag = 1;
    private final int makeModleFlag = 2;
    private final int aliveCheckFlag = 3;
    private final int checkAliveFlag = 4;
    private int finalFlag = -1;
    /**
     * Template picture decoded from aliveCheck's modelPhoto; a worker thread turns it into
     * modelStr after the call returns.
     */
    private Bitmap aliveCheckBitmap;
    /**
     * Base64 face of the last SDK run, or empty; sent back as acqPhoto in every liveness answer.
     */
    private String acqPhoto = "";
    /**
     * Base64 face parsed from the snap data by displayImage; null when parsing failed, which skips
     * verification.
     */
    private String strImage;
    /**
     * Request codes for startActivityForResult; onActivityResult handles REQUEST_CAPTURE,
     * REQUEST_INTRODUCE and GET_PERSENNEL_FACE, and any other code only reaches the superclass.
     */
    static final int REQUEST_CAPTURE = 0;
    static final int REQUEST_SELECT = 1;
    static final int REQUEST_POPUP = 2;
    static final int REQUEST_INTRODUCE = 3;
    private boolean aliveT = false;
    private int MY_PERMISSIONS_REQUEST = 1;
    private boolean isCheck = true;
    /**
     * Private and never assigned, so it stays 0 and both photo branches in onActivityResult take
     * their template path.
     */
    private int mCapMode;
    /**
     * True when the template came from a file path and must be cut to 240 by 240 before encoding;
     * false for inline Base64 modelPhoto, which is encoded as it is.
     */
    private boolean compressBoolean = true;
    static final int GET_PERSENNEL_FACE = 4;
    /**
     * Callback for getPersennelFace and for checkAlive's SDK result in onFinish.
     */
    String getPsersennelFaceCallback;


    public MDYBZHY(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
    }

    /**
     * Looks up the device id, starts the face SDK, loads settings and asks the server for the
     * person whose identity card is the device id; no permission is requested here, so the caller
     * must already hold READ_PHONE_STATE, which getDeviceId needs. Init has no callback id of its
     * own.
     */
    @SuppressLint("MissingPermission")
    public void Init() {
        mTelMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = mTelMgr.getDeviceId();
        if (dApplication == null) {
            dApplication = new DemoApplication();
        }
        dApplication.setDeviceId(deviceId);
        AEFacePack.getInstance().AEYE_Init(mContext);
        SettingData.getInstance().updateData(mContext);
        try {
            // The reply (APIID 0) stores the personId, or creates the person when the server
            // returns no data.
            startQueryPerson(deviceId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for storage, phone state and camera permissions and runs iPermission only when all are
     * granted; on denial a dialog is shown and the caller's work, including its answer, never
     * runs.
     */
    public void initPermison(final IPermission iPermission) {
        setPermiss(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CAMERA},
                new PermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        iPermission.onPermissionGranted();
                    }

                    @Override
                    public void onPermissionDenied(String[] deniedPermissions) {
                        showPermissionDialog("拍照权限、读取存储权限、手机权限", "");
                    }
                });
    }

    /**
     * Repeats Init's device setup and person lookup, with getUserCallback as the id to answer.
     */
    @SuppressLint("MissingPermission")
    public void getUser(String s, String callback) {
        // finalFlag decides which callback a connection error or a failure reply in handler is sent
        // to.
        finalFlag = getUserFlag;
        getUserCallback = callback;
        mTelMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = mTelMgr.getDeviceId();
        if (dApplication == null) {
            dApplication = new DemoApplication();
        }
        dApplication.setDeviceId(deviceId);
        AEFacePack.getInstance().AEYE_Init(mContext);
        SettingData.getInstance().updateData(mContext);
        // A successful lookup only stores the personId; getUserCallback is answered only by a
        // failure reply or a connection error.
        try {
            startQueryPerson(deviceId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the stored template of the person whose personId SettingData holds, so a lookup by
     * Init or getUser must have set it; the APIID 5 reply saves the picture and answers
     * getModelCallback with its path, or with code -1 when none is stored.
     */
    public void getModel(String s, String callback) {
        getModelCallback = callback;
        finalFlag = getModleFlag;
        try {
            startGetModel();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Decodes Base64 text into a Bitmap; bad Base64 is caught and gives null, and bytes that form
     * no image also give null.
     */
    public Bitmap stringtoBitmap(String string) {
        // 将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
                    bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Loads a template picture, empties the person on the server, uploads the picture as template,
     * runs the SDK liveness check and verifies the captured face, answering callback with status,
     * msgAlive and acqPhoto. Settings from param are saved before the run.
     */
    @SuppressLint("MissingPermission")
    public void aliveCheck(final String param, final String callback) {
        // An empty param is only logged; callback is never answered.
        if (TextUtils.isEmpty(param)) {
            MDModlueUtil.log("参数能为空！");
        } else {
            initPermison(new IPermission() {
                @Override
                public void onPermissionGranted() {
                    mTelMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = mTelMgr.getDeviceId();
                    if (dApplication == null) {
                        dApplication = new DemoApplication();
                    }
                    dApplication.setDeviceId(deviceId);
                    AEFacePack.getInstance().AEYE_Init(mContext);
                    SettingData.getInstance().updateData(mContext);
                    try {
                        // Posted before the settings are read; its reply sets the personId that
                        // startDelModelAfterReplies waits for.
                        startQueryPerson(deviceId);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(param);
                        // getString throws when modelPhoto is missing, and the empty catch at the
                        // end then ends the call with no answer.
                        final String modelPhoto = jsonObject.getString("modelPhoto");
                        // optInt yields 0 for a missing or non-numeric key, so missing and
                        // out-of-range values keep the stored setting: singleAliveMotionTime 12 or
                        // absent leaves it unchanged, 5 stores 5.
                        int SingleAliveMotionTime = jsonObject.optInt("singleAliveMotionTime");
                        if (SingleAliveMotionTime >= 1 && SingleAliveMotionTime <= 10) {
                            SettingData.getInstance().setSingleAliveMotionTime(SingleAliveMotionTime);
                        }
                        // A missing cameraId also reads as 0 and passes this test, so leaving it
                        // out selects camera 0.
                        int CameraId = jsonObject.optInt("cameraId");
                        if (CameraId == 1 || CameraId == 0) {
                            SettingData.getInstance().setCameraId(CameraId);
                        }
                        int aliveMotionNum = jsonObject.optInt("aliveMotionNum");
                        if (aliveMotionNum >= 1 && aliveMotionNum <= 6) {
                            SettingData.getInstance().setAliveMotionNum(aliveMotionNum);
                        }

                        boolean introduce = jsonObject.optBoolean("Introduce", true);
                        SettingData.getInstance().setIntroduce(introduce);
                        // Saving and then reloading makes the SettingData fields match what is
                        // persisted before startRecog reads them.
                        SettingData.getInstance().saveData(mContext);
                        SettingData.getInstance().updateData(mContext);
                        // Clears the last run's result so the answer reflects only this run.
                        msgAlive = -1;
                        msgRecog = false;
                        msgThreshold = null;
                        msgMax = null;
                        msgMin = null;
                        msgAvg = null;
                        HTCallback = callback;
                        finalFlag = aliveCheckFlag;
                        /**
                         * 根据模板地址获取模板图片
                         * **/
                        compressBoolean = true;
                        if (modelPhoto.startsWith("fs://")) {
                            String path = MDModlueUtil.getRealFsPath(modelPhoto, mContext);
                            InputStream is = MDModlueUtil.getPathStream(path, mContext);
                            aliveCheckBitmap = BitmapFactory.decodeStream(is);
                        } else if (modelPhoto.startsWith("wgt://")) {
                            String path = MDModlueUtil.getRealWgtPath(modelPhoto);
                            InputStream is = MDModlueUtil.getPathStream(path, mContext);
                            aliveCheckBitmap = BitmapFactory.decodeStream(is);
                        } else if (modelPhoto.startsWith("/storage")) {
                            InputStream is = MDModlueUtil.getPathStream(modelPhoto, mContext);
                            aliveCheckBitmap = BitmapFactory.decodeStream(is);
                        } else {
                            compressBoolean = false;
                            aliveCheckBitmap = BitmapUtils.convertStringToBitmap(modelPhoto);
                        }
                        // A template picture that is missing or can't be decoded leaves nothing to
                        // check against, as when there is no template.
                        if (aliveCheckBitmap == null) {
                            JSONObject answer = new JSONObject();
                            answer.put("status", false);
                            answer.put("msgAlive", 1);
                            answer.put("acqPhoto", "");
                            handleCallback(HTCallback, answer.toString(), null);
                            return;
                        }

                        // Lets the APIID 3 and 4 replies continue the chain into template upload
                        // and recognition.
                        aliveT = true;
                        // With the introduction enabled, the chain resumes in onActivityResult
                        // under REQUEST_INTRODUCE once that screen returns RESULT_OK; any other
                        // result ends the call unanswered.
                        if (SettingData.getInstance().isIntroduce()) {
                            Intent intent = new Intent(mContext, IntroduceActivity.class);
                            startActivityForResult(intent, REQUEST_INTRODUCE);
                        } else {
                            // Cutting and encoding run off the calling thread; the chain continues
                            // through startDelModelAfterReplies.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only this branch keeps a copy of the template as capture.jpg
                                    // in the app's external folder.
                                    saveImageToGallery(mContext, "capture.jpg", aliveCheckBitmap);
                                    if (compressBoolean) {
                                        Bitmap bitmap = AEFaceTools.getInstance().AEYE_CutPic(aliveCheckBitmap, 240, 240);
                                        modelStr = BitmapUtils.convertIconToString(bitmap);
                                    } else {
                                        modelStr = BitmapUtils.convertIconToString(aliveCheckBitmap);
                                    }

                                    dApplication.setModel(modelStr);
                                    try {
                                        startDelModelAfterReplies();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

    }


    /**
     * Runs the SDK liveness check with no template upload or verification, answering callback
     * through onFinish with the SDK's snap data and a mapped code.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public void checkAlive(final String param, final String callback) {
        if (TextUtils.isEmpty(param)) {
            MDModlueUtil.log("参数能为空！");
        } else {
            initPermison(new IPermission() {
                @Override
                public void onPermissionGranted() {
                    // The same id serves as getPsersennelFaceCallback, which onFinish answers, and
                    // as HTCallback, which failure replies answer.
                    getPsersennelFaceCallback = callback;
                    mTelMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = mTelMgr.getDeviceId();
                    if (dApplication == null) {
                        dApplication = new DemoApplication();
                    }
                    dApplication.setDeviceId(deviceId);
                    AEFacePack.getInstance().AEYE_Init(mContext);
                    SettingData.getInstance().updateData(mContext);
                    try {
                        JSONObject jsonObject = new JSONObject(param);
                        // Unlike aliveCheck, singleAliveMotionTime is stored as the model timeout
                        // here.
                        int SingleAliveMotionTime = jsonObject.optInt("singleAliveMotionTime");
                        if (SingleAliveMotionTime >= 1 && SingleAliveMotionTime <= 10) {
                            SettingData.getInstance().setModelOverTime(SingleAliveMotionTime);
                        }
                        int CameraId = jsonObject.optInt("cameraId");
                        if (CameraId == 1 || CameraId == 0) {
                            SettingData.getInstance().setCameraId(CameraId);
                        }
                        // The default of 2 is in range, so a missing aliveMotionNum sets 2
                        // motions, while in aliveCheck it keeps the stored value.
                        int aliveMotionNum = jsonObject.optInt("aliveMotionNum", 2);
                        if (aliveMotionNum >= 1 && aliveMotionNum <= 6) {
                            SettingData.getInstance().setAliveMotionNum(aliveMotionNum);
                        }

                        boolean introduce = jsonObject.optBoolean("Introduce", true);
                        SettingData.getInstance().setIntroduce(introduce);
                        SettingData.getInstance().saveData(mContext);
                        SettingData.getInstance().updateData(mContext);
                        msgAlive = -1;
                        msgRecog = false;
                        msgThreshold = null;
                        msgMax = null;
                        msgMin = null;
                        msgAvg = null;
                        HTCallback = callback;
                        finalFlag = checkAliveFlag;
                        if (SettingData.getInstance().isIntroduce()) {
                            Intent intent = new Intent(mContext, IntroduceActivity.class);
                            startActivityForResult(intent, REQUEST_INTRODUCE);
                        } else {
                            // No person lookup is posted here; startRecog checks the environment
                            // and opens the SDK directly.
                            MDYBZHY.this.startRecog(false);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }

    }


    /**
     * Empties the person on the server, takes a photo and uploads its 240 by 240 face as the new
     * template; the answer reaches callback from onActivityResult and startModel.
     */
    public void makeModel(String s, final String callback) {
        initPermison(new IPermission() {
            @Override
            public void onPermissionGranted() {
                JMCallback = callback;
                finalFlag = makeModleFlag;
                // Clearing aliveT makes the handler ignore the successful APIID 3 and 4 replies
                // this call causes, so no recognition starts.
                aliveT = false;
                showAlertDialog(true);
            }
        });
    }

    /**
     * Takes a photo and returns its 240 by 240 face as Base64 to callback without contacting the
     * server.
     */
    public void getPersennelFace(String s, final String callback) {
        initPermison(new IPermission() {
            @Override
            public void onPermissionGranted() {
                getPsersennelFaceCallback = callback;
                takePhoto(GET_PERSENNEL_FACE);
            }
        });
    }

    /**
     * With false nothing happens. With true the empty request is posted and the camera opened at
     * once, without waiting for the reply.
     */
    private void showAlertDialog(boolean isupate) {
        if (isupate) {
            try {
                startDelModel();
                takePhoto(REQUEST_CAPTURE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the request that empties the person (APIID 3), using whatever personId SettingData
     * holds at that moment.
     */
    public void startDelModel() throws Exception {
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        args.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));
        args.add(new BasicNameValuePair("personId", "" + SettingData.getInstance().getPersonId()));
        // The signature is computed over the list as built so far and appended last, so a
        // parameter added afterwards would not be part of its input.
        args.add(new BasicNameValuePair("apiSign", SHA1Util.encodeSHA(args)));
        new HttpConnectionUtils(handler).post(SettingData.getInstance().getServerAddr() + "/person/empty", args, 3);
    }

    /**
     * Runs startDelModel once the replies to the requests already sent are handled, so that the
     * person lookup that aliveCheck starts has set the personId that the template chain sends.
     */
    private void startDelModelAfterReplies() {
        new HttpConnectionUtils(handler).post(new Runnable() {
            @Override
            public void run() {
                try {
                    startDelModel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the server for the person registered under id; a reply with data stores its personId,
     * one without creates the person.
     */
    public void startQueryPerson(String id) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));
        params.add(new BasicNameValuePair("identifyCard", id));
        params.add(new BasicNameValuePair("apiSign", SHA1Util.encodeSHA(params)));
        new HttpConnectionUtils(handler).post(SettingData.getInstance().getServerAddr() + "/person/get_by_identifycard", params, 0);
    }

    /**
     * Field initializers run after the superclass constructor, so mContext here is the value that
     * constructor set.
     */
    private Handler handler = new HttpHandler(mContext) {

        // Handles the replies to lookup (0), create (1), empty (3), template upload (4) and
        // template list (5); verification replies go to HThandler. Answers go through
        // handleCallbackOnUI.
        @Override
        protected void succeed(String result) {

            try {
                JSONObject mJsonObject = new JSONObject(result);
                int APIID = mJsonObject.optInt("APIID");
                int resultCode = mJsonObject.optInt("resultCode");
                // getString throws when message is absent, and the catch below then drops the
                // reply with no answer.
                String message = mJsonObject.getString("message");
                JSONObject jsonObject = new JSONObject();
                JSONObject modulObj = new JSONObject();
                if (resultCode == 0) {

                    if (APIID == 0) {
                        JSONObject obj = mJsonObject.optJSONObject("data");
                        if (obj != null) {
                            long personId = obj.optLong("personId");
                            SettingData.getInstance().setPersonId(personId);
                            SettingData.getInstance().saveData(MDYBZHY.this.mContext);
                        } else {
                            // Creates the person named "Android Mobile" with the device id as
                            // identity card; its APIID 1 reply stores the new personId.
                            startCreatePerson("Android Mobile", deviceId);
                        }

                    } else if (APIID == 5) {
                        // Only the first template in the list is used.
                        JSONArray array = mJsonObject.optJSONArray("data");
                        if (array != null && array.length() > 0) {
                            JSONObject item = array.getJSONObject(0);
                            String img = item.getString("picdata");
                            if (img != null) {
                                modelStr = img;
                                dApplication.setModel(modelStr);
                            }
                            // Only a getModel call is answered here; in other states the template
                            // is just stored.
                            if (finalFlag == getModleFlag) {
                                finalFlag = -1;
                                Bitmap bitmap = BitmapUtils.convertStringToBitmap(modelStr);
                                String path = MDModlueUtil.getRealFsPath("fs://capture.jpg", MDYBZHY.this.mContext);
                                saveImageToGallery(MDYBZHY.this.mContext, "capture.jpg", bitmap);
                                modulObj.put("status", true);
                                modulObj.put("photo", path);
                                MDYBZHY.this.handleCallbackOnUI(getModelCallback, modulObj.toString(), null);

                            }

                        } else if (finalFlag == getModleFlag) {
                            // No template is stored for the person.
                            finalFlag = -1;
                            modulObj.put("status", false);
                            modulObj.put("code", -1);
                            MDYBZHY.this.handleCallbackOnUI(getModelCallback, modulObj.toString(), null);
                        }
                    } else if (APIID == 1) {
                        // A success reply without data makes obj null, so optLong throws and the
                        // catch below drops the reply.
                        JSONObject obj = mJsonObject.optJSONObject("data");
                        long personId = obj.optLong("personId");
                        SettingData.getInstance().setPersonId(personId);
                        SettingData.getInstance().saveData(MDYBZHY.this.mContext);
                        needModel = true;
                    } else if (APIID == 3) {
                        // In the aliveCheck chain an emptied person (3) leads to uploading
                        // modelStr (4), and a stored template (4) starts the face SDK. aliveT is
                        // set in aliveCheck and cleared by makeModel, whose 3 and 4 replies are its
                        // own.
                        if (aliveT) {
                            startModelSimple(modelStr);
                        }


                    } else if (APIID == 4) {
                        if (aliveT) {
                            startRecog(false);

                        }
                    }
                } else {

                    if (APIID == 1) {
                        jsonObject.put("status", false);
                        jsonObject.put("error", message);
                    } else if (APIID == 0) {
                        jsonObject.put("status", false);
                        jsonObject.put("error", message);
                    } else if (APIID == 3) {
                        // A failed empty during aliveCheck still uploads the template and
                        // continues, without answering.
                        if (aliveT) {
                            startModelSimple(modelStr);
                            return;
                        }
                    } else if (APIID == 4 || APIID == 5) {
                        jsonObject.put("status", false);
                        jsonObject.put("error", message);
                    }
                    // Failure codes not listed above send an empty JSON object. A getUser or
                    // getModel request is answered to its own callback, anything else to HTCallback.
                    String failedCallback = finalFlag == getUserFlag ? getUserCallback
                            : finalFlag == getModleFlag ? getModelCallback : HTCallback;
                    MDYBZHY.this.handleCallbackOnUI(failedCallback, jsonObject.toString(), null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        // Every request posted through handler reports here when it cannot connect; the answer
        // carries code -2.
        @Override
        protected void connectError(Message msg) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", false);
                jsonObject.put("code", -2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // checkAliveFlag and -1 have no case, so in those states a connection error sends no
            // callback.
            switch (finalFlag) {
                case getUserFlag:
                    MDYBZHY.this.handleCallbackOnUI(getUserCallback, jsonObject.toString(), null);
                    break;
                case getModleFlag:
                    MDYBZHY.this.handleCallbackOnUI(getModelCallback, jsonObject.toString(), null);
                    break;
                case makeModleFlag:
                    MDYBZHY.this.handleCallbackOnUI(JMCallback, jsonObject.toString(), null);
                    break;
                case aliveCheckFlag:
                    MDYBZHY.this.handleCallbackOnUI(HTCallback, jsonObject.toString(), null);
                    break;
            }
        }

    };

    /**
     * Writes bmp as a JPEG at quality 100 to a folder named after the package in external storage,
     * creating the folder first; file errors are only printed. A null bmp makes compress throw a
     * NullPointerException that neither catch handles, so the caller's catch decides what happens.
     */
    public static void saveImageToGallery(Context context, String fileName, Bitmap bmp) {
        String appName = context.getPackageName();
        File appDir = new File(Environment.getExternalStorageDirectory(), appName);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the camera app, asking it to write aeye/capture.jpg in external storage;
     * onActivityResult receives requestCode back.
     */
    private void takePhoto(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File sd = Environment.getExternalStorageDirectory();
        String path = sd.getPath() + "/aeye";
        File file = new File(path);
        if (!file.exists())
            file.mkdir();

        mCapImage = Uri.fromFile(new File(file, "capture.jpg"));
        intent.putExtra("orientation", 0);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapImage);
        intent.putExtra("camerasensortype", 2);
        intent.putExtra("return-data", true); // 设置返回数据
        try {
            // Without a camera app the exception is swallowed and the pending callback is never
            // answered.
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException anfe) {
        }
    }

    /**
     * Resumes the flows started by takePhoto and IntroduceActivity; a result other than RESULT_OK
     * sends no answer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap;
        JSONObject obj;
        switch (requestCode) {
            case REQUEST_CAPTURE:
                if ((resultCode == Activity.RESULT_OK) && mCapImage != null) {
                    String cameraImage = mCapImage.toString();
                    String path = null;
                    if (cameraImage.contains("file://")) {
                        path = cameraImage.substring(7);
                    }
                    if (path == null) {
                        JSONObject errobj = new JSONObject();
                        try {
                            errobj.put("status", false);
                            errobj.put("code", -1);
                            handleCallback(JMCallback, errobj.toString(), null);
                        } catch (Exception ex) {
                        }
                        return;
                    }
                    InputStream is = MDModlueUtil.getPathStream(path, mContext);
                    bitmap = BitmapFactory.decodeStream(is);
                    if (cameraImage != null) {

                        // Lets the media scanner index the new photo.
                        MediaScannerConnection.scanFile(mContext, new String[]{cameraImage.substring(7)}, null, null);

                    }

                    // A null cut result is answered with status false and code -1.
                    Bitmap iconBitmap = AEFaceTools.getInstance().AEYE_CutPic(bitmap, 240, 240);
                    try {
                        if (iconBitmap != null) {
                            if (mCapMode == 0) {
                                modelStr = BitmapUtils.convertIconToString(iconBitmap);
                                dApplication.setModel(modelStr);
                                // Uploads the face as template and answers JMCallback with the
                                // photo path.
                                startModel(modelStr, path);
                            }
                        } else {
                            obj = new JSONObject();
                            try {
                                obj.put("status", false);
                                obj.put("code", -1);
                                handleCallback(JMCallback, obj.toString(), null);
                            } catch (Exception ex) {
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            case REQUEST_INTRODUCE:
                if (resultCode == Activity.RESULT_OK) {
                    // aliveCheck continues by building the template and emptying the person; the
                    // only other launcher of the introduction, checkAlive, starts recognition
                    // directly.
                    if (finalFlag == aliveCheckFlag) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Same template encoding as aliveCheck's no-introduction branch,
                                // without the gallery copy.
                                if (compressBoolean) {
                                    Bitmap bitmap = AEFaceTools.getInstance().AEYE_CutPic(aliveCheckBitmap, 240, 240);
                                    modelStr = BitmapUtils.convertIconToString(bitmap);
                                } else {
                                    modelStr = BitmapUtils.convertIconToString(aliveCheckBitmap);
                                }
                                dApplication.setModel(modelStr);
                                try {
                                    startDelModelAfterReplies();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        startRecog(false);

                    }
                }
                break;
            case GET_PERSENNEL_FACE:
                if (resultCode == Activity.RESULT_OK && mCapImage != null) {
                    String cameraImage = mCapImage.toString();
                    String path = null;
                    if (cameraImage.contains("file://")) {
                        path = cameraImage.substring(7);
                    }
                    if (path == null) {
                        JSONObject errobj = new JSONObject();
                        try {
                            // status is 0 on both success and failure in this branch; code tells
                            // them apart, 0 with the Base64 photo or -1 with an empty one.
                            errobj.put("status", 0);
                            errobj.put("photo", "");
                            errobj.put("code", -1);
                            handleCallback(getPsersennelFaceCallback, errobj.toString(), null);
                        } catch (Exception ex) {
                        }
                        return;
                    }
                    InputStream is = MDModlueUtil.getPathStream(path, mContext);
                    bitmap = BitmapFactory.decodeStream(is);
                    if (cameraImage != null) {

                        MediaScannerConnection.scanFile(mContext, new String[]{cameraImage.substring(7)}, null, null);

                    }

                    Bitmap iconBitmap = AEFaceTools.getInstance().AEYE_CutPic(bitmap, 240, 240);
                    try {
                        if (iconBitmap != null) {
                            if (mCapMode == 0) {
                                modelStr = BitmapUtils.convertIconToString(iconBitmap);
                                obj = new JSONObject();
                                try {
                                    obj.put("status", 0);
                                    obj.put("photo", modelStr);
                                    obj.put("code", 0);
                                    handleCallback(getPsersennelFaceCallback, obj.toString(), null);
                                } catch (Exception ex) {
                                    MDModlueUtil.log("onActivityResult" + ex.getMessage());
                                }
                            }
                        } else {
                            obj = new JSONObject();
                            try {
                                obj.put("status", 0);
                                obj.put("photo", "");
                                obj.put("code", -1);
                                handleCallback(getPsersennelFaceCallback, obj.toString(), null);
                            } catch (Exception ex) {
                                MDModlueUtil.log("onActivityResult" + ex.getMessage());
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;

        }
        // The superclass also receives every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uploads base64 as the person's template (APIID 4), keeps a copy as photo.jpg and answers
     * JMCallback with status true and pic as photo at once, before the server replies; a later
     * failure reply then goes to HTCallback, a connection error to JMCallback with code -2.
     */
    public void startModel(String base64, String pic) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));
        params.add(new BasicNameValuePair("base64Pics", base64));
        params.add(new BasicNameValuePair("personId", "" + SettingData.getInstance().getPersonId()));
        params.add(new BasicNameValuePair("bioType", "1"));
        params.add(new BasicNameValuePair("apiSign", SHA1Util.encodeSHA(params)));
        new HttpConnectionUtils(handler).post(SettingData.getInstance().getServerAddr() + "/feature/face/add", params, 4);
        Bitmap bitmap = BitmapUtils.convertStringToBitmap(base64);
        saveImageToGallery(mContext, "photo.jpg", bitmap);
        MDModlueUtil.getRealFsPath("fs://photo.jpg", mContext);
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", true);
            obj.put("code", 0);
            obj.put("photo", pic);
        } catch (Exception ex) {
        }
        handleCallback(JMCallback, obj.toString(), null);

    }

    /**
     * Same upload as startModel without the local copy or answer; used by the aliveCheck chain,
     * whose APIID 4 reply starts recognition when aliveT is set.
     */
    public void startModelSimple(String base64) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));
        params.add(new BasicNameValuePair("base64Pics", base64));
        params.add(new BasicNameValuePair("personId", "" + SettingData.getInstance().getPersonId()));
        params.add(new BasicNameValuePair("bioType", "1"));
        params.add(new BasicNameValuePair("apiSign", SHA1Util.encodeSHA(params)));
        new HttpConnectionUtils(handler).post(SettingData.getInstance().getServerAddr() + "/feature/face/add", params, 4);


    }

    /**
     * Registers a new person (APIID 1) with fixed sex and group values; identifyCard is the id
     * startQueryPerson later uses to find the same person.
     */
    public void startCreatePerson(String name, String id) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));
        params.add(new BasicNameValuePair("sex", "0"));
        params.add(new BasicNameValuePair("groupId", "666"));
        params.add(new BasicNameValuePair("personName", name));
        params.add(new BasicNameValuePair("identifyCard", id));
        params.add(new BasicNameValuePair("apiSign", SHA1Util.encodeSHA(params)));
        new HttpConnectionUtils(handler).post(SettingData.getInstance().getServerAddr() + "/person/create", params, 1);

    }

    /**
     * Requests the person's face templates (APIID 5); the handler keeps the first one's picdata as
     * modelStr.
     */
    public void startGetModel() throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));
        params.add(new BasicNameValuePair("personId", "" + SettingData.getInstance().getPersonId()));
        params.add(new BasicNameValuePair("bioType", "1"));
        params.add(new BasicNameValuePair("apiSign", SHA1Util.encodeSHA(params)));
        new HttpConnectionUtils(handler).post(SettingData.getInstance().getServerAddr() + "/feature/face/get_list", params, 5);

    }

    /**
     * Starts the SDK's capture and liveness run with parameters from SettingData; the SDK reports
     * back through this object's onFinish. When the environment check fails, a toast is shown and
     * no answer is sent.
     */
    private void startRecog(boolean onlyAlive) {


        if (!AEFacePack.getInstance().AEYE_EnvCheck(mContext, 200 * 1024 * 1024)) {
            Toast.makeText(mContext, "内存太低，请先清理下内存！", Toast.LENGTH_LONG).show();
            return;
        }

        final SettingData setting = SettingData.getInstance();
        // Reloads persisted settings so values saved by aliveCheck or checkAlive apply.
        setting.updateData(mContext);

        Bundle paras = new Bundle();
        paras.putInt("FetchImageNum", setting.getFetchImageNum());
        paras.putInt("AliveSwitch", setting.getAliveSwitch());
        paras.putInt("AliveMotionNum", setting.getAliveMotionNum());
        paras.putInt("AliveLevel", setting.getAliveLevel());
        paras.putInt("AliveFirstMotion", setting.getAliveFirstMotion());
        paras.putInt("ContinueFailDetectNum", setting.getContinueFailDetectNum());
        paras.putInt("ContinueSuccessDetectNum", setting.getContinueSuccessDetectNum());
        paras.putInt("AliveFixMotionSwitch", setting.getAliveFixMotionSwitch());
        paras.putInt("SingleAliveMotionTime", setting.getSingleAliveMotionTime());
        paras.putInt("ModelOverTime", setting.getModelOverTime());
        paras.putInt("ShowBackButton", setting.getShowBackButton());
        paras.putString("toptitle", setting.getTitleTopBar());

        paras.putInt("VoiceSwitch", setting.getVoiceSwitch());
        paras.putInt("QualitySwitch", setting.getQualitySwitch());
        paras.putInt("CameraId", setting.getCameraId());
        paras.putInt("ColorBottomBarBg", 0);
        paras.putInt("ColorTopBarBg", -299752926);
        // Written after the SettingData value under the same key, so the back button parameter is
        // always 1.
        paras.putInt("ShowBackButton", 1);
        AEFacePack.getInstance().AEYE_SetListener(this);
        AEFacePack.getInstance().AEYE_SetParameter(paras);

        //StartRecog
        AEFacePack.getInstance().AEYE_BeginRecog(mContext);


    }

    /**
     * Turns an SDK result into the liveness answer: a mapped code icode of 0 counts as alive,
     * giving msgAlive 0, or 1 when no template is held, and any other code gives -1. Verification
     * runs only when the raw SDK code min is 0 and a face was parsed; otherwise HTCallback is
     * answered at once with msgRecog still false from the reset in aliveCheck.
     */
    private void parseDisplayData(int icode, int min) {
        displayImage(dApplication.getSnapData());
        String model = dApplication.getModel();

        // A positive raw code also maps to 0 here, but since min is not 0 it is answered without
        // verification and with status false.
        if (icode == 0) {
            if (model == null) {
                msgAlive = 1;//没有模板
            } else {
                msgAlive = icode;
            }
        } else {
            msgAlive = -1; //活体检测失败
        }

        try {
            // Worked case: SDK code -9 maps to -4, so msgAlive is -1 and the answer is sent at
            // once; code 0 with a parsed face posts startVerify, whose reply in HThandler sets the
            // final values.
            if (min == 0 && strImage != null) {
                startVerify(strImage);
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", msgRecog);
                jsonObject.put("msgAlive", msgAlive);
                jsonObject.put("acqPhoto", acqPhoto);
                handleCallback(HTCallback, jsonObject.toString(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the captured face for comparison with the person's template (APIID 2), with replies
     * going to HThandler.
     */
    public void startVerify(String base64Pic) throws Exception {
        String personId = "" + SettingData.getInstance().getPersonId();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));
        params.add(new BasicNameValuePair("base64Pic", base64Pic));
        params.add(new BasicNameValuePair("personId", personId));
        params.add(new BasicNameValuePair("bioType", "1"));
        params.add(new BasicNameValuePair("apiSign", SHA1Util.encodeSHA(params)));
        new HttpConnectionUtils(HThandler).post(SettingData.getInstance().getServerAddr() + "/recognition/face/verify", params, 2);
    }

    /**
     * Answers every verification reply and connection error to HTCallback with msgRecog, msgAlive
     * and acqPhoto.
     */
    private Handler HThandler = new HttpHandler(mContext) {

        @Override
        protected void succeed(String result) {

            try {
                JSONObject mJsonObject = new JSONObject(result);
                int APIID = mJsonObject.optInt("APIID");
                // getJSONObject throws when data is missing; the values set by parseDisplayData
                // then stay and are still sent below.
                JSONObject data = mJsonObject.getJSONObject("data");
                int resultCode = mJsonObject.optInt("resultCode");
                mJsonObject.getString("message");

                // Worked: resultCode 0 with recogresult 1 gives status true and msgAlive 0;
                // recogresult 0 gives false and 1; a non-zero resultCode gives false and -1.
                if (resultCode == 0) {

                    if (APIID == 2) {
                        int recogresult = data.optInt("recogresult");
                        if (recogresult == 1) {
                            msgRecog = true;
                            msgAlive = 0;
                        } else {
                            msgRecog = false;
                            msgAlive = 1;
                        }
                    }
                } else {
                    msgRecog = false;
                    msgAlive = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", msgRecog);
                jsonObject.put("msgAlive", msgAlive);
                jsonObject.put("acqPhoto", acqPhoto);
                MDYBZHY.this.handleCallbackOnUI(HTCallback, jsonObject.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        @Override
        protected void connectError(Message msg) {
            msgRecog = false;
            msgAlive = -2;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", msgRecog);
                jsonObject.put("msgAlive", msgAlive);
                jsonObject.put("acqPhoto", acqPhoto);
                MDYBZHY.this.handleCallbackOnUI(HTCallback, jsonObject.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Expects snap data shaped like {"images":{"0":"<base64>"}}. On any parse error strImage is
     * null and acqPhoto empty, so no earlier run's face is used. The return value is always 0.
     */
    private int displayImage(String s) {
        strImage = null;
        acqPhoto = "";
        try {
            JSONObject mJsonObject = new JSONObject(s);
            JSONObject obj = mJsonObject.getJSONObject("images");
            strImage = obj.getString("0");
            BitmapUtils.convertStringToBitmap(strImage);
            acqPhoto = strImage;
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Runs the callback on the current thread; handleCallbackOnUI wraps the same data in a
     * CallbackInfo and runs it on the main thread, which the HTTP handlers use.
     */
    public void handleCallback(String callbackId, String result, String error) {
        excuteCallback(callbackId, result, error);
    }

    public void handleCallbackOnUI(String callbackId, String result, String error) {
        CallbackInfo inputInfo = new CallbackInfo();
        inputInfo.callbackId = callbackId;
        inputInfo.data = result;
        inputInfo.error = error;
        excuteCallbackOnMainThread(inputInfo);
    }

    /**
     * Progress events from the SDK are not used.
     */
    @Override
    public void onStart(int i, String s) {

    }

    @Override
    public void onProcess(int i, String s) {

    }

    @Override
    public void onPrompt(int i, String s) {

    }

    /**
     * Called by the SDK when a run ends, with its result code i and snap data s, which is kept in
     * dApplication. checkAlive is answered here with status 1 only when the mapped code is 0, the
     * raw snap data as photo and the mapped code; aliveCheck goes on to parseDisplayData.
     */
    @Override
    public void onFinish(int i, String s) {
        dApplication.setSnapData(s);
        int decodeFlag = decodeError(i);
        if (finalFlag == checkAliveFlag) {
            int flag = 0;
            if (decodeFlag == 0) {
                flag = 1;
            }
            JSONObject obj = new JSONObject();
            try {
                obj.put("status", flag);
                obj.put("photo", s);
                obj.put("code", decodeFlag);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            handleCallback(getPsersennelFaceCallback, obj.toString(), null);

        } else {
            parseDisplayData(decodeFlag, i);
        }
    }

    /**
     * Maps SDK codes to answer codes: -10 to -5, -9 to -4, -4 to -3, -1 to -1 and every other code
     * to 0.
     */
    private int decodeError(int i) {
        int decodeFlag = 0;
        switch (i) {
            case -10:
                decodeFlag = -5;
                break;
            case -9:
                decodeFlag = -4;
                break;
            case -4:
                decodeFlag = -3;
                break;
            case -1:
                decodeFlag = -1;
                break;
            default:
                if (AEFacePack.getInstance().isAliveOff()) {
                    decodeFlag = 0;
                } else {
                    decodeFlag = 0;
                }
                break;
        }
        return decodeFlag;
    }
}
