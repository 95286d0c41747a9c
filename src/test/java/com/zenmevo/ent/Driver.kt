/*
 * The console driver (the host, not part of the app): starts the real MainActivity under
 * Robolectric and runs commands, one a line, from the file -Ddrive=<file> (surefire keeps the
 * test's standard input for itself, so commands come from a file):
 *   screen | type <label> = <text> | click <text> | clickafter <text> (the next clickable) | back | wait <ms> | waitfor <text>
 *   camera <text> (a QR code of text; empty: a picture with no code) | pick <file> [file…]
 *   mic <audio file> | deny <permission, e.g. RECORD_AUDIO> | sent
 * Left out of `mvn test`; run with `mvn -q test -Dtest=Driver -Ddrive=example.txt`.
 */
package com.zenmevo.ent

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Driver {
    @Test
    fun drive() {
        val input = File(System.getProperty("drive") ?: error("give the command file: -Ddrive=<file>")).bufferedReader()
        val app = AppDriver()
        input.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            val cmd = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            try {
                when (cmd) {
                    "screen" -> println(app.screen())
                    "type" -> app.type(rest.substringBefore(" = "), rest.substringAfter(" = "))
                    "click" -> app.click(rest)
                    "clickafter" -> app.clickAfter(rest)
                    "back" -> app.back()
                    "wait" -> app.idle(rest.toLong())
                    "waitfor" -> if (!app.waitFor(rest)) println("not seen: $rest")
                    "camera" -> app.camera(rest)
                    "pick" -> app.pick(rest.split(' ').filter { it.isNotEmpty() }.map { File(it) })
                    "mic" -> Microphone.audio = File(rest)
                    "deny" -> shadowOf(app.activity.application).denyPermissions("android.permission.$rest")
                    "sent" -> app.sent().forEach { println(it) }
                    else -> println("unknown command: $cmd")
                }
            } catch (e: Throwable) {
                println("failed: ${e.message}")
            }
        }
    }
}
