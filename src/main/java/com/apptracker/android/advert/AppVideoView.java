package com.apptracker.android.advert;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.apptracker.android.module.AppAd;

/**
 * Plays the video of one ad and keeps where it was paused.
 */
public class AppVideoView extends VideoView {
    private final AppAd ad;
    private MediaPlayer mediaPlayer;
    private int lastPausedPosition = 0;

    public AppVideoView(Context context, AppAd ad) {
        super(context);
        this.ad = ad;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public int getLastPausedPosition() {
        return lastPausedPosition;
    }

    public void setLastPausedPosition(int position) {
        this.lastPausedPosition = position;
    }

    /**
     * @return the second of the video from which it may be skipped
     */
    public int getSkipAllowTime() {
        return ad.getAllowSkip();
    }

    public void onPause() {
        lastPausedPosition = getCurrentPosition();
        pause();
    }

    public void onResume() {
        seekTo(lastPausedPosition);
        start();
    }
}
