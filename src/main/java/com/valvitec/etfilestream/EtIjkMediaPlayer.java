/*
 * Plays a video source through an IjkMediaPlayer, supplying the player-specific hooks that
 * EtMediaPlayer calls. createPlayer builds and configures the native player and wires its
 * callbacks. setDataSource marks the source as set and calls prepareAsync, which goes ahead only
 * once the base class has also opened isCanPrepared. When the prepared callback fires, an
 * encrypted source seeks to its saved point, the listener is told, and playback starts or stays
 * paused according to the user and activity pause flags. The first rendered frame starts a handler
 * loop that reports playback time every 500 ms until releasePlayer clears it.
 */
package com.valvitec.etfilestream;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import com.zenvaro.utils.AppLog;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class EtIjkMediaPlayer extends EtMediaPlayer {

    private IjkMediaPlayer mediaPlayer;
    private Surface surface;

    /**
     * Self-rescheduling progress ticker: each message reports the time through onPlayTimeChanged
     * and queues the next one 500 ms later. The loop keeps running until clearVideoProgressMsg
     * removes the pending messages. The Handler constructor without a Looper binds to the looper
     * of the thread that creates this object.
     */
    private Handler videoProgressHandler = new Handler(msg -> {
        onPlayTimeChanged();
        sendVideoProgressMsg();
        return true;
    });

    @Override
    public void setVideoSurface() {
        // Binds at most once per texture. The base class clears isTextureBind when the
        // SurfaceTexture is destroyed, so a new texture can bind again. Both a live player and a
        // texture are needed, and this is called from startPlay and from
        // onSurfaceTextureAvailable, so whichever of the two comes second does the binding.
        if (isPlayerAlive() && !isTextureBind && surfaceTexture != null) {
            isTextureBind = true;
            //把SurfaceTexture赋值给MediaPlayer 这步操作相当关键
            surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    boolean isPlayerAlive() {
        return mediaPlayer != null;
    }

    @Override
    boolean canPlay() {
        // Player queries are made only after the prepared callback has set isPreparedEd and before
        // release. Position, duration, seek and speed return 0 or do nothing outside that window.
        return mediaPlayer != null && !isReleased && isPreparedEd;
    }

    @Override
    void play() {
        mediaPlayer.start();
    }

    @Override
    void pause() {
        mediaPlayer.pause();
    }

    @Override
    public long getCurrentPosition() {
        return canPlay() ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return canPlay() ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public void seekToTime(long seekPosition) {
        if (canPlay()) {
            // The position is narrowed to int before it is handed to the player.
            mediaPlayer.seekTo((int) seekPosition);
        }
    }

    @Override
    public void setSpeed(float speed) {
        // The rate is stored first so it survives until the player is prepared; the first-render
        // callback applies it again from this field.
        super.setSpeed(speed);
        if (canPlay()) {
            mediaPlayer.setSpeed(speed);
        }
    }

    @Override
    public void release() {
        // The isReleased guard makes repeated calls do nothing. The player is torn down before the
        // base class detaches the message handler and destroys the native decoder.
        if (!isReleased) {
            releasePlayer();
            super.release();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Stops the progress ticker so no later tick reads the player after it has been nulled.
        clearVideoProgressMsg();
    }

    @Override
    void createPlayer() {
        // Recreating discards any earlier player and releases its surface, so retry starts from a
        // fresh native instance.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            if (surface != null) {
                surface.release();
            }
        }
        // All options are set on the new instance before any listener or data source is attached.
        IjkMediaPlayer player = new IjkMediaPlayer();
        // 设置硬解码开关，1为开启，0为关闭
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
        // 准备完成后是否自动开始播放，1为开启，0为关闭
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        // 是否开启变速不变调
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100L);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1L);
        // 是否开启预缓冲，1为开启，0为关闭。如果开启在播放前会有一个预缓冲时长，以保证后续播放流畅。
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1L);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10240L);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1L);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Static call, so it sets the native log level for the whole library rather than for this
        // instance.
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_SILENT);
        mediaPlayer = player;

        mediaPlayer.setOnPreparedListener(mp -> {
            isPreparedEd = true;
            AppLog.e(TAG, "mediaPlayer.onPrepared" + isUserPause + isActivityOnPause);
            //开启断点续播
            if (isEncrypted && videoSource.playPoint > 0) {
                seekToTime(videoSource.playPoint);
            }
            onPrepared();
            // Auto-start on prepare is off, so playback begins here unless a pause is pending. For
            // example, a prepare that finishes while the activity is paused leaves the video
            // paused until onResume.
            setPauseOrPlay(isUserPause || isActivityOnPause);
        });

        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    if (onVideoPlayListener != null) {
                        onVideoPlayListener.onBufferStart();
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    if (onVideoPlayListener != null) {
                        onVideoPlayListener.onBufferEnd();
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    //第一次渲染start,需要设置倍率
                    setSpeed(speed);
                    // The flag limits onPlayStart and the progress ticker to a single start per
                    // session, since a second ticker would double the reporting rate. resetState
                    // clears it for retry.
                    if (!isPlaySuccess) {
                        isPlaySuccess = true;
                        onPlayStart();
                        sendVideoProgressMsg();
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_SEEK_RENDERING_START:
                    // seek 之后视频重新开始渲染
                    if (onVideoPlayListener != null) {
                        onVideoPlayListener.onSeekEnd();
                    }
                    break;
            }
            // Returning true marks every info event as handled, including the cases not listed
            // above.
            return true;
        });

        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // Any native error, whatever its codes, goes through onPlayError, which notifies the
            // listener and releases the player and the decoder.
            onPlayError(0, "播放出错了");
            return true;
        });

        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height, sar_num, sar_den) -> {
            // The size is stored for screenShot and then forwarded; onVideoSizeChanged reports
            // nothing while the width is still 0.
            videoWidth = width;
            videoHeight = height;
            onVideoSizeChanged();
        });

        mediaPlayer.setOnCompletionListener(mp -> {
            AppLog.e(TAG, "mediaPlayer.onCompletion");
            onPlayEnd();
        });

        mediaPlayer.setOnTimedTextListener((ijkMediaPlayer, ijkTimedText) -> {
            String text = ijkTimedText.getText();
            AppLog.e(TAG, "mediaPlayer.onCompletion" + text);
        });
    }

    @Override
    void prepareDecode() {
        AppLog.e("prepareDecode");
        // Runs when the decoder posts MSG_KEY_AVAILABLE and hands this player, the lessonId and
        // the sectionId to the native decoder. The base class then waits for MSG_CAN_PREPARE
        // before preparing.
        EtMediaDecoder.prepare_to_decode_v(this, videoSource.lessonId, videoSource.sectionId);
    }

    @Override
    void prepareAsync() {
        // Three gates: a data source is set, the decoder has given its go-ahead (set at once for
        // plain files) and no earlier call has run. Whichever of setDataSource or the can-prepare
        // message arrives last triggers the single prepareAsync.
        if (isSetDataSourced && isCanPrepared && !isPrepareAsyncEd) {
            isPrepareAsyncEd = true;
            AppLog.e(TAG, "mediaPlayer.prepareAsync");
            mediaPlayer.prepareAsync();
        }
    }

    @Override
    public String getTcpSpeed() {
        if (mediaPlayer != null && !isReleased) {
            // The raw value is passed with a 1000 ms window, so formatSpeed reads it as bytes per
            // second. For example, 250000 gives "250.0 KB/s".
            return formatSpeed(mediaPlayer.getTcpSpeed(), 1000L);
        }
        return "";
    }

    @Override
    public Bitmap screenShot() {
        // The frame size must already be known from the size-changed callback. The method returns
        // null before then, or when copying the current frame fails.
        if (mediaPlayer == null || videoWidth == 0 || videoHeight == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
        if (mediaPlayer.getCurrentFrame(bitmap)) {
            return bitmap;
        }
        return null;
    }

    @Override
    public void setDataSource(String sectionPath) {
        if (!isReleased) {
            try {
                mediaPlayer.setDataSource(sectionPath);
            } catch (IOException e) {
                // On failure the error is reported, which releases the player, and prepareAsync is
                // skipped with isSetDataSourced left false.
                e.printStackTrace();
                onPlayError(0, e.getMessage());
                return;
            }
            isSetDataSourced = true;
            prepareAsync();
        }
    }

    private void sendVideoProgressMsg() {
        if (videoProgressHandler != null) {
            Message msg = Message.obtain();
            // Each tick posts one empty message 500 ms ahead; the handler callback ignores what
            // the message holds.
            videoProgressHandler.sendMessageDelayed(msg, 500);
        }
    }

    private void clearVideoProgressMsg() {
        if (videoProgressHandler != null) {
            // A null token removes every pending message and callback of this handler.
            videoProgressHandler.removeCallbacksAndMessages(null);
        }
    }
}
