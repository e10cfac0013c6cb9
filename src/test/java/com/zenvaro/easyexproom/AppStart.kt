package com.zenvaro.easyexproom

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.zenvaro.startApp
import java.time.Duration

/**
 * The app's start (see README): Robolectric starts MainActivity; acting for Dart it sends the call
 * given as -Dcall="CHANNEL METHOD [ARGUMENT]" and prints the reply and the calls the app sent back
 * to Dart on that channel. With no call it prints the channels the app registered.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val dart = startApp().get().flutterEngine.dartExecutor
        val call = System.getProperty("call", "").trim()
        if (call.isEmpty()) {
            println("channels: ${dart.channels()}")
            return
        }
        val parts = call.split(Regex("\\s+"), 3)
        val argument = parts.getOrNull(2)?.let { it.toIntOrNull() ?: it.toDoubleOrNull() ?: it.toBooleanStrictOrNull() ?: it }
        val reply = dart.send(parts[0], parts[1], argument)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println(if (reply.replied) "reply: ${reply.value}" else "no reply")
        dart.callsToDart(parts[0]).forEach { println("to Dart: ${it.method} ${it.arguments}") }
    }
}
