// Stand-in for FFmpegAndroid (see FFmpeg): what a command reports, each call on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler {

    void onStart();

    void onProgress(String message);

    void onSuccess(String message);

    void onFailure(String message);

    void onFinish();
}
