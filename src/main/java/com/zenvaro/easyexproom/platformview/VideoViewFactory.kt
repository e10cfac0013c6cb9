/*
 * Creates the video platform views that Flutter asks for. The creation params are a map with
 * VideoSource's field names and "uniqueID", the name of the view's own method channel.
 */
package com.zenvaro.easyexproom.platformview

import android.content.Context

import com.valvitec.etfilestream.VideoSource

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class VideoViewFactory(private val messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    companion object {
        const val VIEW_TYPE = "plugins.zenvaro/video_view"

        fun registerWith(flutterEngine: FlutterEngine) {
            flutterEngine.platformViewsController.registry
                .registerViewFactory(VIEW_TYPE, VideoViewFactory(flutterEngine.dartExecutor))
        }

        /**
         * Reads a VideoSource from a map with its field names; numbers may arrive as any Number.
         */
        fun videoSource(params: Map<*, *>): VideoSource {
            val source = VideoSource()
            source.sectionKey = params["sectionKey"] as String?
            source.courseId = params["courseId"] as String?
            source.lessonId = params["lessonId"] as String?
            source.sectionPath = params["sectionPath"] as String?
            source.sectionId = params["sectionId"] as String?
            source.userName = params["userName"] as String?
            source.titleName = params["titleName"] as String?
            source.playPoint = (params["playPoint"] as Number?)?.toLong() ?: 0L
            source.rate = (params["rate"] as Number?)?.toFloat() ?: 0f
            return source
        }
    }

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as Map<*, *>
        return VideoView(context, messenger, params["uniqueID"] as String, videoSource(params))
    }
}
