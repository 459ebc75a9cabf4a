// Stand-in for FFmpegAndroid (see FFmpeg): thrown where no ffmpeg can run.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
