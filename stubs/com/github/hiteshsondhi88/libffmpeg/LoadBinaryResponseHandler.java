// Stand-in for FFmpegAndroid (see FFmpeg): what loading the binary reports, each call on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
