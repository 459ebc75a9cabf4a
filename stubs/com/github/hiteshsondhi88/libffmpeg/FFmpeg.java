// Stand-in for FFmpegAndroid: the served library runs an Android ffmpeg binary picked by a native arch
// check, which cannot run on this host. This one hands each command, with the same arguments, to the
// machine's own ffmpeg and reports to the handler on the main looper, as the library does.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static final String FFMPEG_BINARY = "ffmpeg";
    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean commandRunning;

    private FFmpeg() {
    }

    /**
     * The context is ignored in this stub; the library keeps it to find where its binary is
     * installed.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * This stub checks the host's ffmpeg synchronously on the calling thread and never calls
     * onFailure; the library loads in the background and reports a failed load through onFailure,
     * throwing only for an unsupported CPU.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        try {
            Process process = new ProcessBuilder(FFMPEG_BINARY, "-version").redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            if (process.waitFor() != 0) {
                throw new FFmpegNotSupportedException("ffmpeg does not run on this device");
            }
        } catch (IOException | InterruptedException e) {
            throw new FFmpegNotSupportedException("ffmpeg does not run on this device");
        }
        mainHandler.post(() -> {
            handler.onStart();
            handler.onSuccess();
            handler.onFinish();
        });
    }

    public void execute(String[] command, FFmpegExecuteResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (commandRunning) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, you are only allowed to run single command at a time");
        }
        commandRunning = true;
        List<String> arguments = new ArrayList<>();
        arguments.add(FFMPEG_BINARY);
        arguments.addAll(Arrays.asList(command));
        mainHandler.post(handler::onStart);
        new Thread(() -> run(arguments, handler), "ffmpeg").start();
    }

    private void run(List<String> arguments, FFmpegExecuteResponseHandler handler) {
        StringBuilder output = new StringBuilder();
        boolean success;
        try {
            Process process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String progress = line;
                    output.append(line).append('\n');
                    mainHandler.post(() -> handler.onProgress(progress));
                }
            }
            success = process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            output.append(e);
            success = false;
        }
        String result = output.toString();
        boolean succeeded = success;
        mainHandler.post(() -> {
            commandRunning = false;
            if (succeeded) {
                handler.onSuccess(result);
            } else {
                handler.onFailure(result);
            }
            handler.onFinish();
        });
    }
}
