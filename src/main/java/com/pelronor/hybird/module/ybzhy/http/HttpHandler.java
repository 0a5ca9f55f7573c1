package com.pelronor.hybird.module.ybzhy.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Takes what HttpConnectionUtils sends, on the main looper of the context it is made with: a reply
 * goes to succeed, a failed request to connectError.
 */
public abstract class HttpHandler extends Handler {
    static final int DID_SUCCEED = 0;
    static final int DID_ERROR = 1;

    public HttpHandler(Context context) {
        super(context.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == DID_SUCCEED) {
            succeed((String) msg.obj);
        } else {
            connectError(msg);
        }
    }

    /** result is the reply's JSON with "APIID" added. */
    protected abstract void succeed(String result);

    /** msg.obj holds the exception that ended the request. */
    protected abstract void connectError(Message msg);
}
