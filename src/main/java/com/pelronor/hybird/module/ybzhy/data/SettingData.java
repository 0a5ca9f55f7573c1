/*
 * Keeps one shared instance per process whose fields mirror the keys of the SharedPreferences file
 * PREFS_NAME. Nothing is read until updateData runs, so before that the getters return the Java
 * defaults (0, false, null), not the fallbacks written in updateData. updateData overwrites every
 * field from the file, so a setter's value not yet passed to saveData is lost by a later
 * updateData. saveData writes every field, so one run before any updateData would put those Java
 * defaults in the file. From fetchImageNum on, fields have getters only and change only through
 * the file.
 */
package com.pelronor.hybird.module.ybzhy.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The module's settings: the person registered for this phone, the face server's address and the
 * parameters handed to the face SDK. updateData loads them all from one SharedPreferences file,
 * saveData writes them all back.
 */
public class SettingData {
    /**
     * Public so that other code can write into the same file directly: the example host puts
     * ServerAddr there before the module loads, and MDYBZHYTest removes PersonId to imitate a new
     * install.
     */
    public static final String PREFS_NAME = "SettingData";
    /**
     * Created on the first getInstance and never replaced, so every caller reads and writes the
     * same values.
     */
    private static SettingData instance;

    /**
     * 0 is the fallback when the file holds no PersonId, and it is what the example host waits on
     * as not yet registered; the face server numbers people from 1.
     */
    private long personId;
    private int singleAliveMotionTime;
    private int cameraId;
    private int aliveMotionNum;
    private int modelOverTime;
    private boolean introduce;
    private int fetchImageNum;
    private int aliveSwitch;
    private int aliveLevel;
    private int aliveFirstMotion;
    private int continueFailDetectNum;
    private int continueSuccessDetectNum;
    private int aliveFixMotionSwitch;
    private int showBackButton;
    private int voiceSwitch;
    private int qualitySwitch;
    private String titleTopBar;
    private String serverAddr;

    private SettingData() {
    }

    /**
     * Synchronized so that two threads calling at once can't each create an instance and then hold
     * different values.
     */
    public static synchronized SettingData getInstance() {
        if (instance == null) {
            instance = new SettingData();
        }
        return instance;
    }

    /**
     * Reads each key with a fallback used when the key is absent; a fresh file gives cameraId 1,
     * aliveMotionNum 2 and modelOverTime 30. A key stored with another type than the one asked for
     * here makes SharedPreferences throw ClassCastException.
     */
    public void updateData(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        personId = sp.getLong("PersonId", 0);
        singleAliveMotionTime = sp.getInt("SingleAliveMotionTime", 8);
        cameraId = sp.getInt("CameraId", 1);
        aliveMotionNum = sp.getInt("AliveMotionNum", 2);
        modelOverTime = sp.getInt("ModelOverTime", 30);
        introduce = sp.getBoolean("Introduce", true);
        fetchImageNum = sp.getInt("FetchImageNum", 1);
        aliveSwitch = sp.getInt("AliveSwitch", 1);
        aliveLevel = sp.getInt("AliveLevel", 1);
        aliveFirstMotion = sp.getInt("AliveFirstMotion", 0);
        continueFailDetectNum = sp.getInt("ContinueFailDetectNum", 10);
        continueSuccessDetectNum = sp.getInt("ContinueSuccessDetectNum", 1);
        aliveFixMotionSwitch = sp.getInt("AliveFixMotionSwitch", 0);
        showBackButton = sp.getInt("ShowBackButton", 1);
        voiceSwitch = sp.getInt("VoiceSwitch", 1);
        qualitySwitch = sp.getInt("QualitySwitch", 1);
        titleTopBar = sp.getString("TitleTopBar", "人脸识别");
        serverAddr = sp.getString("ServerAddr", "http://127.0.0.1:8080");
    }

    /**
     * Writes every field, including those that are only ever loaded from the file. commit blocks
     * until the write is done, so an updateData right after sees it; its boolean result is
     * dropped. A null titleTopBar or serverAddr, as before any updateData, removes that key,
     * because putString with null acts as remove.
     */
    public void saveData(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong("PersonId", personId)
                .putInt("SingleAliveMotionTime", singleAliveMotionTime)
                .putInt("CameraId", cameraId)
                .putInt("AliveMotionNum", aliveMotionNum)
                .putInt("ModelOverTime", modelOverTime)
                .putBoolean("Introduce", introduce)
                .putInt("FetchImageNum", fetchImageNum)
                .putInt("AliveSwitch", aliveSwitch)
                .putInt("AliveLevel", aliveLevel)
                .putInt("AliveFirstMotion", aliveFirstMotion)
                .putInt("ContinueFailDetectNum", continueFailDetectNum)
                .putInt("ContinueSuccessDetectNum", continueSuccessDetectNum)
                .putInt("AliveFixMotionSwitch", aliveFixMotionSwitch)
                .putInt("ShowBackButton", showBackButton)
                .putInt("VoiceSwitch", voiceSwitch)
                .putInt("QualitySwitch", qualitySwitch)
                .putString("TitleTopBar", titleTopBar)
                .putString("ServerAddr", serverAddr)
                .commit();
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public int getSingleAliveMotionTime() {
        return singleAliveMotionTime;
    }

    public void setSingleAliveMotionTime(int singleAliveMotionTime) {
        this.singleAliveMotionTime = singleAliveMotionTime;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getAliveMotionNum() {
        return aliveMotionNum;
    }

    public void setAliveMotionNum(int aliveMotionNum) {
        this.aliveMotionNum = aliveMotionNum;
    }

    public int getModelOverTime() {
        return modelOverTime;
    }

    public void setModelOverTime(int modelOverTime) {
        this.modelOverTime = modelOverTime;
    }

    public boolean isIntroduce() {
        return introduce;
    }

    public void setIntroduce(boolean introduce) {
        this.introduce = introduce;
    }

    public int getFetchImageNum() {
        return fetchImageNum;
    }

    public int getAliveSwitch() {
        return aliveSwitch;
    }

    public int getAliveLevel() {
        return aliveLevel;
    }

    public int getAliveFirstMotion() {
        return aliveFirstMotion;
    }

    public int getContinueFailDetectNum() {
        return continueFailDetectNum;
    }

    public int getContinueSuccessDetectNum() {
        return continueSuccessDetectNum;
    }

    public int getAliveFixMotionSwitch() {
        return aliveFixMotionSwitch;
    }

    public int getShowBackButton() {
        return showBackButton;
    }

    public int getVoiceSwitch() {
        return voiceSwitch;
    }

    public int getQualitySwitch() {
        return qualitySwitch;
    }

    public String getTitleTopBar() {
        return titleTopBar;
    }

    public String getServerAddr() {
        return serverAddr;
    }
}
