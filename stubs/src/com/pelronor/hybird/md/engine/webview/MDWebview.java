package com.pelronor.hybird.md.engine.webview;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the hybrid engine's web view. Instead of running a page's JavaScript callback it
 * keeps each callback that a module delivers, in order.
 */
public class MDWebview {
    public final List<CallbackInfo> callbacks = new ArrayList<CallbackInfo>();

    public void onCallback(CallbackInfo info) {
        callbacks.add(info);
    }
}
