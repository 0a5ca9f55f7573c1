package com.aeye.face;

/** Stand-in for the face SDK's listener: the events of a live capture. */
public interface AEFaceInterface {
    void onStart(int i, String s);

    void onProcess(int i, String s);

    void onPrompt(int i, String s);

    /** i is 0 with s = {"images":{"0":"<Base64>"}} when a face was captured, negative otherwise. */
    void onFinish(int i, String s);
}
