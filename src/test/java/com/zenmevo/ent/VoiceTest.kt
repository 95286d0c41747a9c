/*
 * Robolectric tests of recording a voice clip on the new-card form. Microphone fakes the
 * recorder's output: the clip comes from a given file, a null file means an empty take, and the
 * stop step can be made to fail. The tests cover replaying and deleting a clip, empty and failed
 * takes, and a denied microphone permission.
 */
package com.zenmevo.ent

import android.Manifest
import com.zenmevo.ent.util.Voice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    @Test
    fun recordReplayAndDeleteClip() {
        val app = AppDriver()
        app.openNewBoard()
        Microphone.audio = testFile("take.m4a", "some audio")
        app.click("+"); app.click("录音")
        app.expect("停止 0s")
        app.click("停止 0s")
        app.expect("已录音 0s")
        app.click("播放语音")
        // The same button toggles playback: the first click starts the clip and the second click
        // stops it.
        assertTrue(Voice.isPlaying())
        app.click("播放语音")
        assertFalse(Voice.isPlaying())
        app.click("删除语音")
        assertFalse(app.has("已录音"))
        assertTrue(app.has("录音"))
    }

    @Test
    fun emptyTakeGivesNoClip() {
        val app = AppDriver()
        app.openNewBoard()
        // A null audio file makes the recording come out empty.
        Microphone.audio = null
        app.click("+"); app.click("录音"); app.click("停止 0s")
        app.expect("录音为空")
        assertFalse(app.has("已录音"))
    }

    @Test
    fun failedStopGivesNoClipAndFreesTheMicrophone() {
        val app = AppDriver()
        app.openNewBoard()
        Microphone.audio = testFile("cut.m4a", "partial audio")
        // A failing stop must still release the recorder, which is checked through the last
        // recorder's shadow state.
        Microphone.stopFails = true
        app.click("+"); app.click("录音"); app.click("停止 0s")
        app.expect("录音为空")
        assertFalse(app.has("已录音"))
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Microphone.last!!.state)
    }

    @Test
    fun deniedMicrophoneIsSaid() {
        // Only the camera permission is granted, so asking to record meets a denied microphone.
        val app = AppDriver(granted = listOf(Manifest.permission.CAMERA))
        app.openNewBoard()
        app.click("+"); app.click("录音")
        app.expect("需要麦克风权限才能录音")
        // No recording starts, so no stop button appears.
        assertFalse(app.has("停止"))
    }
}
