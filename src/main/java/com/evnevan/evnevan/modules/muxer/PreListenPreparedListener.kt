package com.evnevan.evnevan.modules.muxer

import android.media.MediaPlayer
import android.media.MediaPlayer.OnPreparedListener
import android.os.SystemClock
import java.util.Timer
import java.util.TimerTask

/**
 * After a music track is prepared, MediaPlayer object start playing after a defined preview delay time
 * and stops after the preview duration
 */
internal class PreListenPreparedListener(private val activity: MuxerActivity, private val delay: Long) : OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        // Each prepare replaces the delay timer.
        activity.songPreviewDelayTimer = Timer()
        // After delay ms the track is rewound. Playback starts only from the seek-complete
        // callback, after a further 500 ms pause; the callback then removes itself, so a later
        // rewind of the paused player does not start it again.
        activity.songPreviewDelayTimer!!.schedule(object : TimerTask() {
            override fun run() {
                activity.musicMediaPlayer?.seekTo(0)
                activity.musicMediaPlayer?.setOnSeekCompleteListener { _ ->
                    activity.musicMediaPlayer?.setOnSeekCompleteListener(null)
                    SystemClock.sleep(500)
                    activity.musicMediaPlayer?.start()
                    activity.timerPreviewMusicTrack = Timer()
                    // The preview stops 12000 ms (12 s) after playback starts.
                    activity.timerPreviewMusicTrack!!.schedule(object : TimerTask() {
                        override fun run() {
                            // The player is read again when the timer fires, so a player cleared
                            // by then is skipped.
                            if (activity.musicMediaPlayer != null) {
                                activity.musicMediaPlayer!!.stop()
                            }
                        }
                    }, 12000L)
                }
            }
        }, delay)
    }
}
