package com.pelronor.hybird.module.ybzhy.ui;

import android.app.Application;

/**
 * Holds what the module keeps between its steps: the phone's device id, the face template (Base64)
 * and the face SDK's last snap data.
 */
public class DemoApplication extends Application {
    private String deviceId;
    private String model;
    private String snapData;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSnapData() {
        return snapData;
    }

    public void setSnapData(String snapData) {
        this.snapData = snapData;
    }
}
