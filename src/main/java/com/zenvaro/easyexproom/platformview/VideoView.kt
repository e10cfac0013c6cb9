/*
 * Embeds a video player as a Flutter platform view and links the two sides over a method channel
 * named after the view's unique id. The constructor builds a texture view for the video with a
 * hidden cover image above it, binds the player to the texture, loads the source and starts
 * playback at once. Flutter calls arrive through onMethodCall and control speed, pause, seek,
 * retry, release and screenshots. Player callbacks go back to Flutter as channel events that carry
 * a code and a message. Once playback starts, a handler sends position and duration every 500 ms
 * until a seek, a release or dispose clears it.
 */
package com.zenvaro.easyexproom.platformview

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.valvitec.etfilestream.EtIjkMediaPlayer
import com.valvitec.etfilestream.IEtMediaPlayer
import com.valvitec.etfilestream.MeasureUtil
import com.valvitec.etfilestream.VideoSource

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.io.ByteArrayOutputStream

import kotlin.math.max
import kotlin.math.min

/**
 * 视频播放器
 * */
internal class VideoView(
    context: Context,
    binaryMessenger: BinaryMessenger,
    uniqueID: String,
    videoSource: VideoSource
) : FrameLayout(
    context
), IEtMediaPlayer.OnVideoPlayListener, PlatformView, MethodChannel.MethodCallHandler {
    //向Flutter侧发送当前播放状态信息的消息队列
    private val videoProgressHandler: Handler = Handler(object : Handler.Callback {
        // Each message sends progress and then schedules the next message, so the loop continues
        // until something clears the handler.
        override fun handleMessage(message: Message): Boolean {
            sendProgressToFlutter()
            sendVideoProgressMsg()
            return true
        }
    })

    private val methodChannel: MethodChannel
    private val mediaPlayer: IEtMediaPlayer
    private val textureView: TextureView
    /**
     * Added after the texture, so it draws above it; it stays GONE until setCover receives a
     * bitmap.
     */
    private val coverImageView: ImageView

    companion object {
        /**
         * Keys of the map sent with onPlayProgress.
         */
        private const val EMIT_CURRENT_TIME = "currentTime"
        private const val EMIT_TOTAL_TIME = "totalTime"

        /**
         * Method names invoked on the Flutter side.
         */
        private const val EMIT_BUFFER_START = "onBufferStart"
        private const val EMIT_BUFFER_END = "onBufferEnd"
        private const val EMIT_PREPARED = "onPrepared" // 准备完成
        private const val EMIT_PLAY_START = "onPlayStart" // 开始播放
        private const val EMIT_PLAY_END = "onPlayEnd" // 结束播放
        private const val EMIT_PLAY_PROGRESS = "onPlayProgress" // 播放进度
        private const val EMIT_SIZE_CHANGED = "onSizeChanged"
        private const val EMIT_PLAY_ERROR = "onPlayError"//播放错误
        private const val EMIT_SCREEN_SHOT = "onScreenShot"
    }


    init {
        // The channel name is uniqueID, so each view gets its own channel, and the Flutter side
        // has to use the same id.
        this.methodChannel = MethodChannel(binaryMessenger, uniqueID)
        methodChannel.setMethodCallHandler(this)
        mediaPlayer = EtIjkMediaPlayer()
        mediaPlayer.setOnVideoPlayListener(this)

        textureView = TextureView(context)
        mediaPlayer.setTextureView(textureView)
        var layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        layoutParams.gravity = Gravity.CENTER
        addView(textureView, layoutParams)

        coverImageView = ImageView(context)
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        layoutParams.gravity = Gravity.CENTER
        addView(coverImageView, layoutParams)
        coverImageView.visibility = View.GONE

        // Playback starts from the constructor, before Flutter has sent any call.
        mediaPlayer.initKey(context, videoSource)
        mediaPlayer.startPlay()
    }

    private fun seekTo(time: Long) {
        // Progress ticks stop for the duration of the seek; onSeekEnd starts them again.
        clearVideoProgressMsg()
        mediaPlayer.seekToTime(time)
    }

    private fun setDataSource(videoSource: VideoSource) {
        clearVideoProgressMsg()
        mediaPlayer.initKey(context, videoSource)
        // Changing the source also hides any cover left from the previous source.
        setCover(null)
    }

    private fun release() {
        // The player is released first, then any pending progress message is dropped so no tick
        // reads the released player.
        mediaPlayer.release()
        clearVideoProgressMsg()
    }

    /**
     * Passing null hides the cover; a bitmap shows it over the video.
     */
    override fun setCover(bitmap: Bitmap?) {
        if (bitmap == null) {
            coverImageView.visibility = View.GONE
        } else {
            coverImageView.setImageBitmap(bitmap)
            coverImageView.visibility = View.VISIBLE
        }
    }

    override fun onPrepared() {
        notifyFlutter(EMIT_PREPARED, 0, "")
    }

    /**
     * Every event carries a map with code and msg. For example, onPlayError(3, "x") invokes
     * onPlayError with {code: 3, msg: "x"}, and events without error details send code 0 and an
     * empty message.
     */
    private fun notifyFlutter(eventType: String, code: Int, message: String) {
        val event = HashMap<String, Any>()
        event["code"] = code
        event["msg"] = message
        this.methodChannel.invokeMethod(eventType, event)
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
        // The view's larger side is passed before its smaller side, together with the video size.
        // The returned rectangle sizes both the texture and the cover, so the two always match.
        val rectangle = MeasureUtil.measure(1, max(this.width, this.height), min(this.width, this.height), width, height)
        var params = textureView.layoutParams
        params.width = rectangle.width
        params.height = rectangle.height
        textureView.layoutParams = params
        textureView.requestLayout()

        params = coverImageView.layoutParams
        params.width = rectangle.width
        params.height = rectangle.height
        coverImageView.layoutParams = params
        coverImageView.requestLayout()
    }

    override fun onPlayError(errorType: Int, msg: String) {
        notifyFlutter(EMIT_PLAY_ERROR, errorType, msg)
    }

    override fun onPlayPause(pause: Boolean) {
    }

    override fun onPlayEnd() {
        notifyFlutter(EMIT_PLAY_END, 0, "")
    }

    /**
     * Starts the 500 ms loop and also sends one update immediately, so Flutter gets position and
     * duration without waiting for the first tick.
     */
    override fun onPlayStart() {
        sendVideoProgressMsg()
        sendProgressToFlutter()
        notifyFlutter(EMIT_PLAY_START, 0, "")
    }

    /**
     * Restarts the progress ticks that seekTo cleared.
     */
    override fun onSeekEnd() {
        sendVideoProgressMsg()
    }

    override fun onBufferStart() {
        notifyFlutter(EMIT_BUFFER_START, 0, "")
    }

    override fun onBufferEnd() {
        notifyFlutter(EMIT_BUFFER_END, 0, "")
    }

    override fun onTimeChanged(playtime: Long, totalTime: Long) {
    }

    private fun sendProgressToFlutter() { // 向Flutter侧发送当前播放的时间戳和总时长
        val params = HashMap<String, Any>()
        params[EMIT_CURRENT_TIME] = mediaPlayer.currentPosition
        params[EMIT_TOTAL_TIME] = mediaPlayer.duration
        this.methodChannel.invokeMethod(EMIT_PLAY_PROGRESS, params)
    }

    /**
     * Pending messages are removed first so that only one tick is ever queued. Repeated calls from
     * play start, seek end and each tick therefore never stack into parallel loops.
     */
    private fun sendVideoProgressMsg() {
        clearVideoProgressMsg()
        this.videoProgressHandler.sendMessageDelayed(Message.obtain(), 500L)
    }

    private fun clearVideoProgressMsg() {
        this.videoProgressHandler.removeCallbacksAndMessages(null)
    }

    //native侧的view传给flutter侧view的内容
    override fun getView(): View {
        // The layout itself is the view that Flutter embeds.
        return this
    }

    /**
     * Flutter disposes the view without always sending releasePlayer first: the player, the
     * progress loop and the channel handler go with the view.
     */
    override fun dispose() {
        release()
        methodChannel.setMethodCallHandler(null)
    }

    /**
     * Each branch casts call.arguments to the type it expects: Double for setSpeed, Boolean for
     * pause and Int for seekTo. Any other type throws a ClassCastException before a result is
     * sent.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setDataSource" -> {
                setDataSource(VideoViewFactory.videoSource(call.arguments as Map<*, *>))
                result.success("success")
            }
            "setSpeed" -> {
                mediaPlayer.setSpeed((call.arguments as Double).toFloat())
                result.success("success")
            }
            "pause" -> {
                mediaPlayer.pause(call.arguments as Boolean)
                result.success("success")
            }
            "releasePlayer" -> {
                release()
                result.success("success")
            }
            "retry" -> {
                // Release runs first, which also clears the progress loop, and then the player
                // retries.
                release()
                mediaPlayer.retry()
                result.success("success")
            }
            "seekTo" -> {
                seekTo((call.arguments as Int).toLong())
                result.success("success")
            }
            "screenShot" -> {
                val screenshotImg = mediaPlayer.screenShot()
                if (screenshotImg == null) {
                    result.success(null)
                } else {
                    val baos = ByteArrayOutputStream()
                    // Compresses to PNG, where the quality value has no effect. Flutter receives
                    // the bytes, or null when there is no frame or compression fails.
                    result.success(if (screenshotImg.compress(Bitmap.CompressFormat.PNG, 100, baos)) baos.toByteArray() else null)
                }
            }
        }
    }

    fun screenShot() {
        // 截图
    }

    private fun notifyScreenShot(status: Boolean) {

    }
}
