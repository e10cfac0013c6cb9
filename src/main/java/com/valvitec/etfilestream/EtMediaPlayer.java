/*
 * Holds the playback state shared by concrete players and runs the setup sequence. initKey stores
 * the source and resets flags. For a section path containing '|', it also starts the native
 * decoder, and it registers a Handler for the decoder's callbacks. startPlay then creates the
 * player, binds the surface, and either queues the encrypted parts or sets the plain path
 * directly. setPauseOrPlay keeps isPlaying in line with the user and activity pause flags and
 * captures a cover frame when pausing. The isReleased flag makes release run only once per
 * session.
 */
package com.valvitec.etfilestream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.TextureView;

import com.zenvaro.utils.AppLog;
import com.zenvaro.utils.FileUtils;

import java.util.Locale;

public abstract class EtMediaPlayer implements IEtMediaPlayer {

    Context context;
    final String TAG = "VIDEO_PLAYER";
    /**
     * Decoder go-ahead for preparing: set at once for plain files, and by MSG_CAN_PREPARE with a
     * matching sectionId for encrypted ones.
     */
    boolean isCanPrepared;
    boolean isPreparedEd;
    boolean isReleased = false;
    boolean isPrepareAsyncEd = false;
    boolean isSetDataSourced = false;
    /**
     * The two pause reasons are tracked apart, so resuming the activity does not undo a pause the
     * user asked for.
     */
    boolean isActivityOnPause = false;
    boolean isUserPause = false;
    boolean isPlaying = false;
    float speed = 1f;
    boolean isPlaySuccess = false;
    boolean isTextureBind = false;
    TextureView textureView;
    SurfaceTexture surfaceTexture;
    /**
     * Set for each source in initKey from whether sectionPath contains '|'.
     */
    boolean isEncrypted = true;
    int videoHeight = 0;
    int videoWidth = 0;
    VideoSource videoSource;
    public OnVideoPlayListener onVideoPlayListener;
    private int displayAspectRatio = 1;

    private Handler playerHandler;

    @Override
    public void setOnVideoPlayListener(OnVideoPlayListener onVideoPlayListener) {
        this.onVideoPlayListener = onVideoPlayListener;
    }

    @Override
    public void initKey(Context context, VideoSource videoSource) {
        this.context = context;
        this.videoSource = videoSource;
        // A rate of zero or below falls back to normal speed; for example, 0 gives 1.0.
        speed = videoSource.rate > 0 ? videoSource.rate : 1f;
        resetState();
        // A '|' marks a multi-part path that goes through the native decoder; any other path is
        // handed straight to the player.
        if (videoSource.sectionPath.contains("|")) {
            isEncrypted = true;
        } else {
            isEncrypted = false;
        }
        if (isEncrypted) {
            // The decoder is created and started here, before startPlay queues any item.
            EtMediaDecoder.create_decoder(context, videoSource.userName, "aaaaa");
            EtMediaDecoder.start_decoder();
        }
        // Each initKey call, including the one inside retry, creates a new handler and registers
        // it as the decoder's only receiver.
        initHandler();
    }

    @Override
    public void startPlay() {
        // Order matters: setVideoSurface binds only to a player that exists, and setDataSource
        // uses the player just created.
        createPlayer();
        setVideoSurface();
        if (isEncrypted) {
            addPlayItemEx();
        } else {
            // Plain files need no decoder step, so the prepare gate is opened before setDataSource
            // triggers prepareAsync.
            isCanPrepared = true;
            setDataSource(videoSource.sectionPath);
        }
    }

    private void addPlayItemEx() {
        String courseId = videoSource.courseId;
        String lessonId = videoSource.lessonId;
        String sectionPath = videoSource.sectionPath;
        String sectionKey = videoSource.sectionKey;
        // split takes a regex, hence the escaped '|'; for example, "a|b" gives [a, b].
        String[] pathParts = sectionPath.split("\\|");
        // Section id and key joined by '#' form the single entry that matches the item count of 1
        // passed below.
        String otherInfo = videoSource.sectionId + "#" + sectionKey;
        String[] otherList = new String[]{otherInfo};
        EtMediaDecoder.add_decode_itemsEx(pathParts, FileUtils.getVideoPath(), FileUtils.getVideoPath(), lessonId, courseId, courseId, 1, otherList);
        AppLog.e(TAG, "课件地址: http://files.example/ftp/" + courseId + "/" + lessonId + "/" + videoSource.sectionId + "-3.etvx");
    }

    private void initHandler() {
        // Runs on the looper of the thread that calls initKey. On a thread with no looper,
        // Looper.myLooper() is null and creating the Handler throws.
        playerHandler = new Handler(Looper.myLooper(), msg -> {
            // Messages still queued when release runs are ignored.
            if (isReleased) {
                return false;
            }
            switch (msg.what) {
                case EtMediaDecoder.MSG_KEY_AVAILABLE:
                    prepareDecode();
                    break;
                case EtMediaDecoder.MSG_CAN_PREPARE:
                    // Only the current section's go-ahead opens the gate; any other sectionId
                    // leaves isCanPrepared unchanged.
                    if (videoSource.sectionId.equals(msg.obj.toString())) {
                        isCanPrepared = true;
                        prepareAsync();
                    }
                    break;
                case EtMediaDecoder.MSG_ERROR_COMES:
                    String message = (String) msg.obj;
                    int code = msg.arg1;
                    if (onVideoPlayListener != null) {
                        if (TextUtils.isEmpty(message)) {
                            message = "播放出错了";
                        }
                        onVideoPlayListener.onPlayError(code, message);
                    }
                    // Decoder errors end in release even when no listener is set.
                    release();
                    break;
            }
            return false;
        });
        EtMediaDecoder.setPlayerHandler(playerHandler);
    }

    /**
     * Clears the flags of one play session but leaves isActivityOnPause alone, since it follows
     * the host lifecycle rather than the session.
     */
    public void resetState() {
        isPreparedEd = false;
        isReleased = false;
        isUserPause = false;
        isSetDataSourced = false;
        isCanPrepared = false;
        isPlaying = false;
        isPlaySuccess = false;
        isPrepareAsyncEd = false;
        isTextureBind = false;
    }

    @Override
    public void onPause() {
        isActivityOnPause = true;
        setPauseOrPlay(true);
    }

    abstract void createPlayer();

    abstract void prepareDecode();

    abstract void setDataSource(String sectionPath);

    abstract void prepareAsync();

    abstract void setVideoSurface();

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public void onResume() {
        isActivityOnPause = false;
        // Playback resumes only if the user has not also paused it.
        setPauseOrPlay(isUserPause);
    }

    @Override
    public void pause(boolean isUserPause) {
        this.isUserPause = isUserPause;
        // Either pause reason keeps the video paused. For example, a user unpause while the
        // activity is paused records the flag but plays nothing until onResume.
        setPauseOrPlay(isUserPause || isActivityOnPause);
    }

    @Override
    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
        textureView.setKeepScreenOn(true);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The texture may arrive before or after the player exists, and whichever comes
                // second performs the bind.
                surfaceTexture = surface;
                if (isPlayerAlive()) {
                    setVideoSurface();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Clearing the flag lets a later texture bind again. Returning false tells
                // TextureView not to release the SurfaceTexture itself.
                isTextureBind = false;
                AppLog.e(" onSurfaceTextureDestroyed");
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Once new frames arrive during playback, the cover image is removed.
                if (isPlaying()) {
                    onVideoPlayListener.setCover(null);
                }
            }
        });
    }

    void onVideoSizeChanged() {
        // A zero width means the size is not known yet, so nothing is reported.
        if (videoWidth > 0) {
            onVideoPlayListener.onVideoSizeChanged(videoWidth, videoHeight);
        }
    }

    @Override
    public void retry() {
        // initKey runs resetState again and then recreates the decoder and the handler before
        // startPlay builds a new player.
        resetState();
        initKey(context, videoSource);
        startPlay();
    }

    @Override
    public void release() {
        // Runs once per session. The handler is detached before the decoder is destroyed, so any
        // later decoder callback finds no handler and is dropped.
        if (!isReleased) {
            isReleased = true;
            EtMediaDecoder.setPlayerHandler(null);
            playerHandler = null;
            EtMediaDecoder.destroy_decoder();
        }
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    void onPlayEnd() {
        // Marking the end as a user pause keeps onResume from restarting a finished video.
        isUserPause = true;
        if (onVideoPlayListener != null) {
            onVideoPlayListener.onPlayEnd();
        }
        isPlaying = false;
    }

    void onPlayStart() {
        if (onVideoPlayListener != null) {
            onVideoPlayListener.onPlayStart();
        }
    }

    void onPrepared() {
        if (onVideoPlayListener != null) {
            onVideoPlayListener.onPrepared();
        }
    }

    void onPlayError(int errorCode, String errorMsg) {
        if (onVideoPlayListener != null) {
            onVideoPlayListener.onPlayError(0, "播放出错了");
        }
        // Any player error tears everything down; playback can start again only through retry or a
        // new initKey and startPlay.
        release();
    }

    abstract boolean isPlayerAlive();

    abstract boolean canPlay();

    abstract void play();

    abstract void pause();

    void onPlayTimeChanged() {
        if (onVideoPlayListener != null) {
            if (isPlaying()) {
                // Ticks that come while paused report nothing, though the ticker keeps running.
                onVideoPlayListener.onTimeChanged(getCurrentPosition(), getDuration());
            }
        }
    }

    void setPauseOrPlay(boolean pause) {
        // Does nothing before preparation or after release. The pause flags still record the
        // request, and the prepared callback applies them later.
        if (canPlay()) {
            // Only real changes of state act, so repeated pause or play requests send no duplicate
            // listener callbacks.
            if (pause && isPlaying) {
                pause();
                // The cover is captured right after pausing, while the TextureView still holds the
                // last frame.
                pauseWithCover();
                isPlaying = false;
                AppLog.e(TAG, "mediaPlayer-----------pause");
                if (onVideoPlayListener != null) {
                    onVideoPlayListener.onPlayPause(true);
                }
            } else if (!pause && !isPlaying) {
                play();
                isPlaying = true;
                AppLog.e(TAG, "mediaPlayer-----------play");
                if (onVideoPlayListener != null) {
                    onVideoPlayListener.onPlayPause(false);
                }
            }
        }
    }

    String formatSpeed(long speed, long timeInMs) {
        if (timeInMs <= 0) {
            return "0 B/s";
        } else if (speed <= 0) {
            return "0 B/s";
        } else {
            // Scales to bytes per second using decimal units. For example, speed 3500000 over 1000
            // ms gives "3.50 MB/s", and 800 gives "800 B/s".
            float bytesPerSec = (float) speed * 1000 / timeInMs;
            if (bytesPerSec >= 1000 * 1000) {
                return String.format(Locale.US, "%.2f MB/s", bytesPerSec / 1000 / 1000);
            } else if (bytesPerSec >= 1000) {
                return String.format(Locale.US, "%.1f KB/s", bytesPerSec / 1000);
            } else {
                return String.format(Locale.US, "%d B/s", (long) bytesPerSec);
            }
        }
    }

    public void pauseWithCover() {
        // Passes null when no usable frame is found.
        Bitmap bitmap = checkBitmap();
        onVideoPlayListener.setCover(bitmap);
    }

    // Returns the current frame if any sampled pixel is neither black nor transparent, otherwise null.
    private Bitmap checkBitmap() {
        // TextureView.getBitmap returns null while no surface texture is available, which leads
        // straight to the null result.
        Bitmap bitmap = textureView.getBitmap();
        if (bitmap != null) {
            // Samples six evenly spaced columns, from 0 to the last index, on rows at one quarter,
            // one half and three quarters of the height. For example, width 101 gives a step of 20
            // and columns 0, 20, ..., 100.
            int widthD = (bitmap.getWidth() - 1) / 5;
            for (int i = 0; i <= 5; i++) {
                int color = bitmap.getPixel(i * widthD, bitmap.getHeight() / 4);
                if (Color.BLACK != color && color != 0) {
                    return bitmap;
                }
                color = bitmap.getPixel(i * widthD, bitmap.getHeight() / 2);
                if (Color.BLACK != color && color != 0) {
                    return bitmap;
                }
                color = bitmap.getPixel(i * widthD, bitmap.getHeight() / 4 * 3);
                if (Color.BLACK != color && color != 0) {
                    return bitmap;
                }
            }
        }
        return null;
    }

}
