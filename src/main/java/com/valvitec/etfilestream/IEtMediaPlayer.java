/*
 * Declares the contract between a screen and a video player: setup, lifecycle forwarding,
 * transport control, surface binding and diagnostics. It also declares OnVideoPlayListener,
 * through which the player reports preparation, buffering, seek completion, progress, errors and
 * cover images. In EtMediaPlayer, initKey must come before startPlay, because startPlay reads the
 * source that initKey stores.
 */
package com.valvitec.etfilestream;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.TextureView;

public interface IEtMediaPlayer {

    void setOnVideoPlayListener(OnVideoPlayListener playListener);

    void initKey(Context context, VideoSource videoSource);

    void onPause();

    void startPlay();

    void retry();

    void release();

    boolean isPlaying();

    void onResume();

    /**
     * The flag records a pause asked for by the user; the activity's own pause arrives through
     * onPause instead.
     */
    void pause(boolean isPause);

    long getCurrentPosition();

    long getDuration();

    void seekToTime(long msec);

    void setSpeed(float speed);

    void setTextureView(TextureView textureView);

    String getTcpSpeed();

    Bitmap screenShot();

    interface OnVideoPlayListener {

        void onPlayStart();

        void onPrepared();

        void onVideoSizeChanged(int videoWidth, int videoHeight);

        void onPlayPause(boolean isPause);

        void onPlayEnd();

        void onBufferStart();

        void onSeekEnd();

        void onBufferEnd();

        void onTimeChanged(long currentTime, long totalTime);

        void onPlayError(int errorCode, String errorMsg);

        void setCover(Bitmap bitmap);
    }
}
