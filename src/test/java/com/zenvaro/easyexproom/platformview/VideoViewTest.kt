/*
 * Drives the video platform view through its Dart channel, named by the uniqueID argument, while
 * ShadowMediaPlayer scripts each player. The init block registers two media files and records
 * every MediaPlayer created, so tests can reach players by creation order. Tests create views
 * through the platform-view registry and advance the main looper with idle. They then compare the
 * calls the view sends to Dart, and its replies to calls from Dart, covering playback events,
 * sizing, controls, disposal and errors.
 */
package com.zenvaro.easyexproom.platformview

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Looper
import android.widget.FrameLayout
import com.valvitec.etfilestream.EtMediaDecoder
import com.valvitec.etfilestream.ShadowEtMediaDecoder
import com.zenvaro.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import tv.danmaku.ijk.media.player.IMediaPlayer
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoViewTest {
    /**
     * Property initializers run at construction, so each test gets a fresh app and engine before
     * init registers the media.
     */
    private val activity = startApp().get()
    private val dart = activity.flutterEngine.dartExecutor
    private val players = mutableListOf<MediaPlayer>()

    init {
        // A list index is a creation order: each retry or new source makes the next player, so
        // players[1] and players[2] are the replacements.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        for (path in listOf("/videos/a.mp4", "/videos/b.mp4")) {
            // Each file lasts 4000 ms, and rendering starts at 1 ms.
            val media = ShadowMediaPlayer.MediaInfo(4000, 0)
            media.scheduleInfoAtOffset(1, IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
            // A 300 ms underrun at 1000 ms produces the onBufferStart and onBufferEnd pair the
            // first test expects.
            media.scheduleBufferUnderrunAtOffset(1000, 300)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), media)
        }
    }

    /**
     * uniqueID names the channel the view uses, which is why calls and call address video_1.
     */
    private fun params(path: String) = hashMapOf("sectionKey" to "key", "courseId" to "c1", "lessonId" to "l1", "sectionPath" to path,
        "sectionId" to "s1", "userName" to "user", "titleName" to "Lesson 1", "playPoint" to 0, "rate" to 1.0, "uniqueID" to "video_1")

    private fun platformView(path: String) = activity.flutterEngine.platformViewsController.registry
        .createView(activity, VideoViewFactory.VIEW_TYPE, 1, params(path))!!

    /**
     * The first two children of the FrameLayout are the views resized in the first test.
     */
    private fun createView(path: String) = platformView(path).view as FrameLayout

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun calls(method: String) = dart.callsToDart("video_1").filter { it.method == method }

    private fun call(method: String, arguments: Any? = null) = dart.send("video_1", method, arguments).value

    @Test
    fun plainSourcePlaysAndReportsToDart() {
        val view = createView("/videos/a.mp4")
        view.layout(0, 0, 1280, 720)
        // 1600 ms covers the underrun at 1000 ms plus its 300 ms, so both buffer events are
        // already recorded.
        idle(1600)
        assertEquals(listOf("onPrepared", "onPlayStart", "onBufferStart", "onBufferEnd"),
            dart.callsToDart("video_1").map { it.method }.filter { it != "onPlayProgress" })
        val progress = calls("onPlayProgress")
        assertTrue(progress.size >= 3)
        // totalTime equals the 4000 ms duration given to MediaInfo, and currentTime has passed the
        // 1000 ms stall.
        assertEquals(4000L, (progress.last().arguments as Map<*, *>)["totalTime"])
        assertTrue((progress.last().arguments as Map<*, *>)["currentTime"] as Long >= 1000L)

        // The player reports the video's size: texture and cover fit 640x480 into 1280x720.
        ReflectionHelpers.getField<MediaPlayer.OnVideoSizeChangedListener>(players[0], "mOnVideoSizeChangedListener")
            .onVideoSizeChanged(players[0], 640, 480)
        // This is an aspect fit. 640x480 is 4:3 and height is the limit in 1280x720, so the width
        // is 720 * 4 / 3 = 960.
        for (child in 0..1) {
            assertEquals(960, view.getChildAt(child).layoutParams.width)
            assertEquals(720, view.getChildAt(child).layoutParams.height)
        }
        // 3000 more ms takes playback past 4000 ms, so exactly one onPlayEnd follows.
        idle(3000)
        assertEquals(1, calls("onPlayEnd").size)
    }

    @Test
    fun controlsActOnThePlayer() {
        createView("/videos/a.mp4")
        idle(100)
        ReflectionHelpers.getField<MediaPlayer.OnVideoSizeChangedListener>(players[0], "mOnVideoSizeChangedListener")
            .onVideoSizeChanged(players[0], 64, 48)
        assertEquals("success", call("setSpeed", 1.5))
        assertEquals("success", call("pause", true))
        assertFalse(players[0].isPlaying)
        assertEquals("success", call("seekTo", 2500))
        idle(100)
        // seekTo takes milliseconds, and the position updates once the looper idles.
        assertEquals(2500, players[0].currentPosition)
        // The frame is keyed by path and time in microseconds, so 2500 ms, the sought position, is
        // 2,500,000.
        ShadowMediaMetadataRetriever.addFrame("/videos/a.mp4", 2500_000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        assertTrue((call("screenShot") as ByteArray).isNotEmpty())
        assertEquals("success", call("pause", false))
        assertTrue(players[0].isPlaying)

        // retry ends the current player and makes a new one, so players[0] ends and players[1]
        // prepares and plays.
        assertEquals("success", call("retry"))
        idle(100)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        assertTrue(players[1].isPlaying)
        assertEquals(2, calls("onPrepared").size)

        // The new source is checked on the player made by the following retry.
        assertEquals("success", call("setDataSource", params("/videos/b.mp4")))
        call("retry")
        idle(100)
        assertEquals(DataSource.toDataSource("/videos/b.mp4"), shadowOf(players[2]).dataSource)
        assertTrue(players[2].isPlaying)

        // releasePlayer ends players[2] at once, with no idling needed.
        assertEquals("success", call("releasePlayer"))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[2]).state)
    }

    @Test
    fun disposeReleasesThePlayerAndTheChannel() {
        val view = platformView("/videos/a.mp4")
        idle(600)
        // After dispose, no further calls reach Dart as time passes and the player has ended. The
        // handler is also cleared, so send gets no reply.
        view.dispose()
        val sent = dart.callsToDart("video_1").size
        idle(1000)
        assertEquals(sent, dart.callsToDart("video_1").size)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        assertFalse(dart.send("video_1", "pause", true).replied)
    }

    @Test
    fun unopenableSourceAndMessagelessDecoderErrorReachDart() {
        // Opening this path throws, so the first view reports an error and its player ends.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/videos/bad.mp4"), IOException("unreadable"))
        createView("/videos/bad.mp4")
        idle(100)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        createView("/videos/a.mp4")
        // A decoder error with a null message reaches Dart with its code 7 and the same fixed
        // message as the open failure.
        EtMediaDecoder.errorComes(activity, 7, null)
        idle(100)
        assertEquals(listOf(mapOf("code" to 0, "msg" to "播放出错了"), mapOf("code" to 7, "msg" to "播放出错了")),
            calls("onPlayError").map { it.arguments })
    }

    @Test
    fun encryptedSourceIsRefused() {
        // A path containing "|" goes to EtMediaDecoder. ShadowEtMediaDecoder refuses every item
        // with ERROR_NO_DECODER and REFUSAL, so the player ends and onPrepared never comes.
        createView("/videos/a.mp4|/videos/b.mp4")
        idle(100)
        val error = calls("onPlayError").single().arguments as Map<*, *>
        assertEquals(ShadowEtMediaDecoder.ERROR_NO_DECODER, error["code"])
        assertEquals(ShadowEtMediaDecoder.REFUSAL, error["msg"])
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        assertTrue(calls("onPrepared").isEmpty())
    }
}
