package com.pelronor.hybird.md.engine.entity;

/** Stand-in for the hybrid engine's callback to the web page: its id, its data and its error. */
public class CallbackInfo {
    public String callbackId;
    public String data;
    public String error;
}
